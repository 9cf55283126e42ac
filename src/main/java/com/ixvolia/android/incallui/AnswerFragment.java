/*
 * Shows the ringing-call screen and passes taps to AnswerPresenter: the answer button answers, the
 * decline button declines, and the message icon asks for the canned replies. The presenter pushes
 * state back through the AnswerUi methods: whether the screen is visible, which targets it shows,
 * and the reply list to offer. Skins change the layout through getLayoutResId and the presenter or
 * UI through createPresenter and getAnswerListener.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The answer screen the skins extend: answer and decline buttons, and a list of canned text
 * replies when the call allows them.
 */
public class AnswerFragment extends InCallFragmentBase implements AnswerPresenter.AnswerUi,
        LP_GlowPadWrapper.AnswerListener {

    /**
     * The canned replies last given by the presenter; both setRespondViaSmsMessages and
     * showDeclineMessages store them here, and the reply dialog reads them.
     */
    private List<String> messages;

    /**
     * The base class asks for its presenter here; going through createPresenter lets a skin supply
     * its own AnswerPresenter subclass.
     */
    @Override
    public CallPresenterBase newPresenter() {
        return createPresenter();
    }

    @Override
    public UiCallback getUiCallback() {
        return getAnswerListener();
    }

    public AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    /**
     * Returns this fragment as the UI the presenter drives; a skin may return another AnswerUi.
     */
    public AnswerPresenter.AnswerUi getAnswerListener() {
        return this;
    }

    @Override
    public AnswerPresenter getPresenter() {
        return (AnswerPresenter) super.getPresenter();
    }

    protected int getLayoutResId() {
        return R.layout.ixvolia_answer_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every button lookup is null-checked, so a skin layout may leave out any of the three
        // buttons.
        View view = inflater.inflate(getLayoutResId(), container, false);
        View answer = view.findViewById(R.id.answerBtn);
        if (answer != null) {
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAnswer();
                }
            });
        }
        View decline = view.findViewById(R.id.delineBtn);
        if (decline != null) {
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecline();
                }
            });
        }
        View text = view.findViewById(R.id.message_icon);
        if (text != null) {
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The presenter opens the reply dialog only when a ringing call can be found,
                    // so a tap with no call does nothing.
                    respondViaSms(0, getActivity());
                }
            });
        }
        return view;
    }

    @Override
    public void setAnswerUiVisible(boolean visible) {
        // The presenter may call before the view exists or after it is gone; without a view the
        // call is ignored.
        if (getView() != null) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateTargetResources(int targetMode) {
        // The message icon shows only for target mode 1, which the presenter picks when the call
        // allows a text reply and no video request is pending; modes 0 and 4 hide it.
        if (getView() != null && getView().findViewById(R.id.message_icon) != null) {
            getView().findViewById(R.id.message_icon).setVisibility(targetMode == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showRespondViaSmsDialog() {
        // No dialog opens until the presenter has supplied a non-empty reply list.
        if (messages != null && !messages.isEmpty()) {
            // The array is captured by the click listener, so the chosen row maps to the text that
            // was shown even if the list is replaced later.
            final String[] items = messages.toArray(new String[0]);
            new android.app.AlertDialog.Builder(getActivity())
                    .setItems(items, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // Choosing a reply rejects the call and sends that text to the caller.
                            getPresenter().rejectCallWithMessage(items[which]);
                        }
                    }).show();
        }
    }

    public void showCustomMessageDialog() {
    }

    @Override
    public void dismissDialogs() {
    }

    @Override
    public void setRespondViaSmsMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public void showDeclineMessages(List<String> messages) {
        this.messages = messages;
    }

    public void onAnswerDismissed() {
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity; it is null while the fragment is not attached, and the
        // presenter then skips loading the canned replies.
        return getActivity();
    }

    @Override
    public void onAnswer() {
        getPresenter().onAnswer();
    }

    @Override
    public void onDecline() {
        getPresenter().onDecline();
    }

    @Override
    public void respondViaSms(int fragmentType, Context context) {
        getPresenter().respondViaSms(fragmentType, context);
    }
}
