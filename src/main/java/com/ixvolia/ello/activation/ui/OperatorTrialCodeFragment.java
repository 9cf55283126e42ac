/*
 * Collects an operator trial code and, once it is non-empty, stores it lowercased as the
 * OPERATOR_ID configuration value before asking the host activity to continue activation. While
 * the user types, an icon layout and a text layout are hidden. The Enter key, the IME back key,
 * the continue button and pausing bring them back, and the button and pause also close the
 * keyboard. Both layouts are found through the host activity, so these callbacks need the fragment
 * to be attached.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.EditTextImeBackListener;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;

/**
 * fragment responsible to input the operator trial code from user.
 *
 * @see ActivationScreenListener#onActivationRequested(Bundle, ActivationStartActivity.ActivationFlow)
 */
public class OperatorTrialCodeFragment extends BaseActivationFragment {
    /**
     * Edit text that reports the IME back key through EditTextImeBackListener; it is assigned
     * after the button listener is created, which works because that listener only reads it on
     * click.
     */
    private EditTextBackEvent trialCodeEditText;
    /**
     * Last code read on a continue tap, already lowercased; it is set on every tap, even when the
     * entry is empty.
     */
    private String trialCode = null;

    /**
     * @return new fragment instance
     */
    public static OperatorTrialCodeFragment newInstance()
    {
        return new OperatorTrialCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activation_operator_trial_code, container, false);

        final Button trialOkButton = (Button) view.findViewById(R.id.btn_operator_trial_continue);
        trialOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the hidden layouts first, so they come back whether or not the code
                // turns out valid.
                setTrialCodeLayoutVisible(getActivity(), true);
                InputMethodManager inputMethodeManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodeManager.hideSoftInputFromWindow(trialCodeEditText.getApplicationWindowToken(), 0);

                // Lowercasing means a typed Op42X is stored and logged as op42x.
                trialCode = trialCodeEditText.getText().toString().toLowerCase();

                AppLog.logWarning("SmartChat:ActivationFragmentOperatorTrialCodeScreen",
                        "Operator Trial code:: " + trialCode);

                // Only an empty entry is rejected; spaces or any other text pass through
                // unchanged.
                if (trialCodeEditText == null || trialCodeEditText.getText() == null || trialCodeEditText.getText().toString().equals("")) {
                    Snackbar.make(trialOkButton, com.ixvolia.ello.R.string.alert_trial_code_invalid, Snackbar.LENGTH_SHORT).show();
                } else {
                    // Commits right after the put, so the operator id is written before activation
                    // is requested.
                    Engine.initPlugins().getConfig().putString("OPERATOR_ID", trialCode);
                    Engine.initPlugins().getConfig().commit();
                    IxvoliaAppUtils.appendOpTrialCode(trialCode);

                    proceedActivation();
                }


            }
        });

        trialCodeEditText = (EditTextBackEvent) view.findViewById(R.id.editCode);
        trialCodeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLog.logWarning("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "mEditTextPhoneNumber OnTouch");
                int eventAction = event.getAction();

                // KeyEvent.ACTION_UP has the same value as MotionEvent.ACTION_UP, so this branch
                // runs when the finger lifts from the field.
                if (eventAction == KeyEvent.ACTION_UP) {
                    AppLog.logWarning("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "KeyEvent.ACTION_UP");

                    setTrialCodeLayoutVisible(getActivity(), false);
                }

                // Returning false lets the edit text handle the touch as well, so it still takes
                // focus and brings up the keyboard.
                return false;
            }
        });

        trialCodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                AppLog.logWarning("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "typeMessage OnKey");

                // Only the key code is tested, so both the down and the up event of Enter can
                // arrive here; the visibility check stops the second one from repeating the work.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    AppLog.logWarning("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "KeyEvent.KEYCODE_ENTER");

                    if (!isTrialCodeIconVisible(getActivity())) {
                        setTrialCodeLayoutVisible(getActivity(), true);
                    }
                }

                // False keeps normal key handling, so typed characters still reach the field.
                return false;
            }
        });

        trialCodeEditText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onEditTextImeBack(EditText ctrl, String text) {
                AppLog.logWarning("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "onImeBack");
                // The keyboard was closed with Back, so the hidden layouts are shown again.
                if (!isTrialCodeIconVisible(getActivity())) {
                    setTrialCodeLayoutVisible(getActivity(), true);
                }
            }
        });
        return view;
    }

    /**
     * Hands off to the host with no bundle and ACTIVATION_NONE; nothing happens once onDetach has
     * cleared the listener.
     */
    private void proceedActivation()
    {
        if (listener != null) {
            listener.onActivationRequested(null, ActivationStartActivity.ActivationFlow.ACTIVATION_NONE);
        }
    }


    /**
     * Always switches both layouts together, which keeps them in the same state;
     * isTrialCodeIconVisible relies on that and checks only the icon layout.
     */
    private void setTrialCodeLayoutVisible(Activity activity, boolean visible) {
        AppLog.logDebug("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "updateOperatorTrialCodeLayout : visiblility : " + visible);
        LinearLayout infoLayout = (LinearLayout) activity.findViewById(R.id.service_activation_operator_trial_icons_layout);
        LinearLayout textLayout = (LinearLayout) activity.findViewById(R.id.service_activation_operator_trial_text_layout);

        if (visible) {
            infoLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
        } else {
            infoLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only VISIBLE counts as visible; INVISIBLE and GONE are both reported as hidden.
     */
    private boolean isTrialCodeIconVisible(Activity activity) {
        boolean isIconVisible = false;

        LinearLayout infoIcon = (LinearLayout) activity.findViewById(R.id.service_activation_operator_trial_icons_layout);

        if (infoIcon.getVisibility() == View.VISIBLE)
            isIconVisible = true;

        AppLog.logDebug("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "getOperatorTrialCodeIconVisibility : isIconVisible : " + isIconVisible);

        return isIconVisible;
    }


    @Override
    public void onPause() {
        AppLog.logDebug("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "onPause Enter");
        // Runs only while the icon layout is visible; it re-applies visibility to both layouts and
        // closes the keyboard before the fragment pauses.
        if (isTrialCodeIconVisible(getActivity())) {
            setTrialCodeLayoutVisible(getActivity(), true);
            InputMethodManager inputMethodeManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodeManager.hideSoftInputFromWindow(trialCodeEditText.getApplicationWindowToken(), 0);
        }
        super.onPause();
    }
}
