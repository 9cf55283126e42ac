/*
 * Presents the incoming-call answer screen as a glow-pad widget and forwards answer, decline and
 * text-reply choices to an AnswerPresenter. The constructor publishes the instance through a
 * static field on InCallActivity. onCreateView inflates the pad and subscribes to its answer
 * events, and updateTargetResources swaps the pad's target set by call mode. Quick replies arrive
 * through setRespondViaSmsMessages, which must run before showRespondViaSmsDialog because the list
 * adapter is built there. Picking the last list entry opens one of two free-text dialogs, chosen
 * by layout width, and both share the customMessageDialog field.
 */
package com.ixvolia.custom.lollipopui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.base.Preconditions;
import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.AnswerPresenter;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.LP_GlowPadWrapper;
import com.ixvolia.android.incallui.R;
import com.ixvolia.custom.InCallLayouts;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment which shows the UI which lets the user answer or reject
 * a call
 */
public class LP_AnswerFragment extends AnswerFragment implements LP_GlowPadWrapper.AnswerListener {

    /**
     * Root view returned by onCreateView, set there and cleared in onDestroyView;
     * setAnswerUiVisible and updateTargetResources use it without a null check, so they need the
     * view to exist.
     */
    private LP_GlowPadWrapper answerGlowPad;
    /**
     * Quick-reply list dialog; null whenever it is not on screen, because every dismissal path
     * also clears it.
     */
    private Dialog respondViaSmsDialog = null;
    /**
     * Holds whichever free-text dialog was built last, from either showCustomMessageDialog or
     * showRespondViaSmsCustomMessageDialog, so one field tracks both variants.
     */
    private AlertDialog customMessageDialog = null;
    /**
     * Input field of the layout-based dialog, read by that dialog's send button.
     */
    private EditText customMessageEditText;
    /**
     * Backing list for messageAdapter; it is final and refilled in place so the adapter keeps
     * reading the same list instance.
     */
    private final List<String> respondViaSmsMessages = new ArrayList<String>();
    /**
     * Built on the first setRespondViaSmsMessages call and reused after that.
     */
    private ArrayAdapter<String> messageAdapter;

    public LP_AnswerFragment() {
        // The instance is published as soon as it is constructed, before onCreateView has run, so
        // readers of that static field can see it without a view.
        InCallActivity.answerFragment = this;
    }

    @Override
    public AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    @Override
    public AnswerPresenter.AnswerUi getAnswerListener() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root element must be an LP_GlowPadWrapper, otherwise this cast throws
        // ClassCastException.
        answerGlowPad = (LP_GlowPadWrapper) inflater.inflate(getLayoutResId(), container, false);
        InCallLogger.getInstance().debug("InCallUI:LP_AnswerFragment", "Creating view for answer fragment : " + this);
        InCallLogger.getInstance().debug("InCallUI:LP_AnswerFragment", "Created from activity : " + getActivity());
        // Subscribing here routes glow-pad gestures into onAnswer and onDecline, which pass them
        // to the presenter.
        answerGlowPad.setAnswerListener(this);
        return answerGlowPad;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.lp_answer_fragment;
    }

    @Override
    public void onDestroyView() {
        InCallLogger.getInstance().debug("InCallUI:LP_AnswerFragment", "onDestroyView");
        if (answerGlowPad != null) {
            // The animation is stopped before the reference is cleared, because after that no
            // method here can reach the pad to stop it.
            answerGlowPad.stopTargetAnimation();
            answerGlowPad = null;
        }
        super.onDestroyView();
    }

    @Override
    public void setAnswerUiVisible(boolean state) {
        // getView() is the glow pad itself, so this hides the whole answer UI, and the animation
        // is started or stopped to match the new visibility.
        getView().setVisibility(state ? View.VISIBLE : View.GONE);
        InCallLogger.getInstance().debug("InCallUI:LP_AnswerFragment", "Show answer UI : " + state);
        if (state) {
            answerGlowPad.startTargetAnimation();
        } else {
            answerGlowPad.stopTargetAnimation();
        }
    }
    /**
     * Each mode picks four resources together: target icons, target descriptions, direction
     * descriptions and the handle drawable; any value other than 1 to 4, such as 0 or -1, falls to
     * the audio set without text replies.
     */
    @Override
    public void updateTargetResources(int targetmode) {
        int newResId;
        int newDescrResId;
        int newDirectionResId;
        int newAnswerIconId;

        switch (targetmode) {
            case 1:
                // Audio with respond via SMS options
                newResId = R.array.incoming_call_widget_audio_with_sms_targets;
                newDescrResId =
                        R.array.incoming_call_widget_audio_with_sms_target_descriptions;
                newDirectionResId =
                        R.array.incoming_call_widget_audio_with_sms_direction_descriptions;
                newAnswerIconId = R.drawable.ic_incall_audio_handle;
                break;

            case 2:
                // Video without SMS options
                newResId = R.array.incoming_call_widget_video_without_sms_targets;
                newDescrResId =
                        R.array.incoming_call_widget_video_without_sms_target_descriptions;
                newDirectionResId =
                        R.array.incoming_call_widget_video_without_sms_direction_descriptions;
                newAnswerIconId = R.drawable.ic_incall_video_handle;
                break;

            case 3:
                // Video with SMS options
                newResId = R.array.incoming_call_widget_video_with_sms_targets;
                newDescrResId =
                        R.array.incoming_call_widget_video_with_sms_target_descriptions;
                newDirectionResId =
                        R.array.incoming_call_widget_video_with_sms_direction_descriptions;
                newAnswerIconId = R.drawable.ic_incall_video_handle;
                break;

            case 4:
                // Video upgrade request
                newResId = R.array.incoming_call_widget_video_upgrade_request_targets;
                newDescrResId =
                        R.array.incoming_call_widget_video_upgrade_request_target_descriptions;
                newDirectionResId =
                        R.array.incoming_call_widget_video_upgrade_request_target_direction_descriptions;
                newAnswerIconId = R.drawable.ic_incall_video_handle;
                break;

            default:
                // Audio without SMS options
                newResId = R.array.incoming_call_widget_audio_without_sms_targets;
                newDescrResId =
                        R.array.incoming_call_widget_audio_without_sms_target_descriptions;
                newDirectionResId =
                        R.array.incoming_call_widget_audio_without_sms_direction_descriptions;
                newAnswerIconId = R.drawable.ic_incall_audio_handle;
                break;
        }

        // Only the target array id is compared; each case has its own targets array, so a change
        // there means a mode change. For example, calling with mode 3 while the mode 3 targets are
        // already shown skips all five calls below, including reset.
        int currResId = answerGlowPad.getTargetResourceId();
        if (newResId != currResId) {
            // Update the GlowPad TargetResources
            answerGlowPad.setTargetResources(newResId);
            answerGlowPad.setTargetDescriptionsResourceId(newDescrResId);
            answerGlowPad.setDirectionDescriptionsResourceId(newDirectionResId);
            answerGlowPad.setHandleDrawable(newAnswerIconId);
            // reset runs after all four setters, so the pad restarts with the complete new set.
            answerGlowPad.reset(false);
        }
    }

    @Override
    public void showRespondViaSmsDialog() {
        // setRespondViaSmsMessages must have run first; without it this throws
        // NullPointerException and no dialog is built.
        Preconditions.checkNotNull(messageAdapter);

        ListView list = new ListView(getActivity());
        list.setAdapter(messageAdapter);
        list.setOnItemClickListener(new RespondViaSmsItemClickListener());
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        b.setCancelable(true);
        b.setView(list);

        b.setCancelable(true)
                .setView(list)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Runs when the dialog is cancelled, for example by the back key: the
                            // glow-pad animation restarts if the view still exists, the field is
                            // cleared and the presenter is told.
                            @Override public void onCancel(DialogInterface dialog) {
                                if (answerGlowPad != null) {
                                    answerGlowPad.startTargetAnimation();
                                }
                                LP_AnswerFragment.this.dismissRespondViaSmsDialog();
                                getPresenter()
                                        .onDismissDialog();
                            }
                        });

        respondViaSmsDialog = b.create();
        final Window window = respondViaSmsDialog.getWindow();
        // This dialog may show over the top of the (locked) lock screen
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        respondViaSmsDialog.show();
    }

    private boolean isRespondViaSmsDialogShowing() {
        return respondViaSmsDialog != null && respondViaSmsDialog.isShowing();
    }

    private boolean isCustomMessageDialogShowing() {
        return customMessageDialog != null && customMessageDialog.isShowing();
    }

    /**
     * Dismissing and nulling together makes a repeated call a no-op and makes
     * isRespondViaSmsDialogShowing return false afterwards.
     */
    private void dismissRespondViaSmsDialog() {
        if (respondViaSmsDialog != null) {
            respondViaSmsDialog.dismiss();
            respondViaSmsDialog = null;
        }
    }

    private void dismissCustomMessageDialog() {
        if (customMessageDialog != null) {
            customMessageDialog.dismiss();
            customMessageDialog = null;
        }
    }

    @Override
    public void dismissDialogs() {
        // Each dialog is dismissed only while it is showing; one that was created but is no longer
        // visible keeps its field reference.
        if (isRespondViaSmsDialogShowing()) {
            dismissRespondViaSmsDialog();
        }
        if (isCustomMessageDialogShowing()) {
            dismissCustomMessageDialog();
        }
    }

    @Override
    public void showCustomMessageDialog() {
        InCallLogger.getInstance().debug("InCallUI:LP_AnswerFragment", "Enter showCustomMessageDialog");
        // The dialog content comes from a layout with its own send and cancel buttons rather than
        // the builder's buttons, so their listeners are attached by hand below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.custom_alertdailog_two_button, null);
        builder.setView(layout);

        final Button sendButton = (Button)layout.findViewById(R.id.default_send);
        // Send starts disabled because the input field starts empty.
        sendButton.setEnabled(false);
        Button cancelButton = (Button)layout.findViewById(R.id.default_cancel);

        // Input field
        customMessageEditText = (EditText)layout.findViewById(R.id.mEdt_message);
        customMessageEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Whitespace-only input such as "   " trims to length 0 and keeps Send disabled in the
            // lighter teal. Any other text enables it in the darker teal.
            public void afterTextChanged(Editable s) {
                if (null != sendButton){
                    if (s != null && s.toString().trim().length() != 0){
                        sendButton.setEnabled(true);
                        sendButton.setTextColor(getResources().getColor(R.color.material_deep_teal_500));
                    }else{
                        sendButton.setEnabled(false);
                        sendButton.setTextColor(getResources().getColor(R.color.material_deep_teal_200));
                    }
                }
            }
        });

        // Send
        sendButton.setText(R.string.custom_message_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != customMessageEditText) {
                    // The dialog is dismissed before the text is read; customMessageEditText still
                    // points at the field, so getText works and the trimmed text goes to
                    // rejectCallWithMessage.
                    dismissCustomMessageDialog();
                    final String msg = customMessageEditText.getText().toString().trim();
                    getPresenter().rejectCallWithMessage(msg);
                }
            }
        });

        // Cancel
        cancelButton.setText(R.string.custom_message_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissCustomMessageDialog();
                getPresenter().onDismissDialog();
            }
        });

        customMessageDialog = builder.create();

        final Window window = customMessageDialog.getWindow();
        // Show the soft keyboard with the dialog
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        customMessageDialog.show();

        // The listener is attached after show(). Returning true for the back key consumes it, so
        // this branch (dismiss, then notify the presenter) replaces the default cancel; any other
        // key returns false and is handled normally.
        customMessageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismissCustomMessageDialog();
                        getPresenter().onDismissDialog();
                        InCallLogger.getInstance().debug("InCallUI:LP_AnswerFragment", "Debug_SSS Back key is pressed");
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Variant used for wide layouts. It uses the builder's positive and negative buttons and a
     * plain EditText, with a title tinted by a span.
     */
    public void showRespondViaSmsCustomMessageDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        final EditText et = new EditText(b.getContext());
        et.setTextColor(Color.WHITE);
        final String warn = getResources().getString(R.string.respond_via_sms_custom_message);
        Spannable colorWarn = new SpannableString(warn);
        // The span covers from 0 to warn.length(), so the whole title takes the color.
        colorWarn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_background)), 0,
                warn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setCancelable(true).setView(et)
                .setPositiveButton(R.string.custom_message_send,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is read before the dismissal so the trimmed message is
                                // captured first.
                                final String msg = et.getText().toString().trim();
                                dismissCustomMessageDialog();
                                getPresenter().rejectCallWithMessage(msg);
                            }
                        }
                )
                .setNegativeButton(R.string.custom_message_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissCustomMessageDialog();
                                getPresenter().onDismissDialog();
                            }
                        }
                ).setTitle(colorWarn);
        customMessageDialog = b.create();

        // Enable the send button only when something is entered
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // The positive button only exists once the dialog has been shown; edits can only
                // happen after that, so this lookup finds it.
                customMessageDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(s != null && s.toString().trim().length() != 0);
            }
        });

        final Window window = customMessageDialog.getWindow();
        // Show the soft keyboard with the dialog
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        customMessageDialog.show();

        // Send is disabled only after show(), because before that getButton has no button to
        // return; it stays off until the watcher sees non-blank text.
        customMessageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The list is replaced in place. The first call builds the adapter from getActivity(), so the
     * fragment must be attached then; later calls only notify. For example, ["A","B","Custom"]
     * followed by ["C","Custom"] leaves two rows in the same adapter.
     */
    @Override
    public void setRespondViaSmsMessages(List<String> messages) {
        respondViaSmsMessages.clear();
        respondViaSmsMessages.addAll(messages);
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        } else {
            messageAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                    android.R.id.text1,
                    respondViaSmsMessages);
        }
    }

    /**
     * Returns the hosting activity, which is null while the fragment is detached;
     * showCustomMessageDialog relies on it for its builder and inflater.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void respondViaSms(int fragment_type, Context c) {
        getPresenter().respondViaSms(fragment_type, c);
    }

    @Override
    public void onAnswer() {
        getPresenter().onAnswer();
    }

    @Override
    public void onDecline() {
        getPresenter().onDecline();
    }

    /**
     * The last row always opens a free-text dialog, whatever its text says. With four rows,
     * position 3 opens the dialog and positions 0 to 2 reject the call with their own text.
     */
    public class RespondViaSmsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InCallLogger.getInstance().debug("InCallUI:LP_AnswerFragment", "RespondViaSmsItemClickListener.onItemClick("
                    + position + ")...");
            String message = (String) parent.getItemAtPosition(position);
            InCallLogger.getInstance().error("InCallUI:LP_AnswerFragment", "- message: '" + message + "'");
            // The list dialog is closed first, so the rejection or the follow-up dialog happens
            // with it off screen.
            dismissRespondViaSmsDialog();

            // The last item opens the custom message dialog.
            if (position == (parent.getCount() - 1)) {
                if (InCallLayouts.isWideLayout()) {
                    showRespondViaSmsCustomMessageDialog();
                } else {
                    showCustomMessageDialog();
                }
            } else {
                getPresenter().rejectCallWithMessage(message);
            }
        }
    }
}
