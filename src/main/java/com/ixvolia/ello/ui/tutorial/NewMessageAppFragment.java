/*
 * Introduces this app as the messaging app and, on Next, asks to become the default SMS app. The
 * layout is trimmed at creation time: instruction and spacer views are hidden depending on the
 * platform version, whether this app is already default, and whether launcher setup is needed.
 * After the change-default prompt returns it advances regardless of the answer, and
 * TutorialActivity then routes to MessagingDefaultFragment if the app is still not the default.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.widget.SpacerView;
import com.ixvolia.ello.widget.StringResourceEvaluatingTextView;

public class NewMessageAppFragment extends TutorialFragment
{
    private boolean awaitingReturn = false;
    private View rootView;

    public static NewMessageAppFragment newInstance() {
        return new NewMessageAppFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_new_message_app, container, false);
        this.rootView = rootView;

        // Before KitKat there is no default SMS app setting, so the jellybean instruction text is
        // used and the must-be-default note is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            StringResourceEvaluatingTextView spacerTextView = (StringResourceEvaluatingTextView) rootView.findViewById(R.id.make_messaging_default_textview);
            spacerTextView.setTextAndEvaluate(com.ixvolia.ello.R.string.tutorial_messaging_use_instructions_jellybean);

            SpacerView spacerView1 = (SpacerView) rootView.findViewById(R.id.messaging_must_be_default_spacer);
            spacerView1.setVisibility(View.GONE);

            StringResourceEvaluatingTextView textView = (StringResourceEvaluatingTextView) rootView.findViewById(R.id.messaging_must_be_default_textview);
            textView.setVisibility(View.GONE);
        }

        // The select-yes hint only applies when the system prompt will actually appear, that is
        // from KitKat on and while another app is default.
        if (TutorialActivity.isDefaultSmsApp(getActivity()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            SpacerView spacerView2 = (SpacerView) rootView.findViewById(R.id.select_yes_spacer);
            spacerView2.setVisibility(View.GONE);

            StringResourceEvaluatingTextView textView = (StringResourceEvaluatingTextView) rootView.findViewById(R.id.select_yes_textview);
            textView.setVisibility(View.GONE);
        }

        // Hides the same must-be-default views as the pre-KitKat branch; hiding them twice is
        // harmless.
        if (TutorialActivity.needsLauncherSetup(getActivity())) {
            SpacerView spacerView1 = (SpacerView) rootView.findViewById(R.id.messaging_must_be_default_spacer);
            spacerView1.setVisibility(View.GONE);

            StringResourceEvaluatingTextView textView = (StringResourceEvaluatingTextView) rootView.findViewById(R.id.messaging_must_be_default_textview);
            textView.setVisibility(View.GONE);
        }

        TextView nextButton = (TextView)rootView.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!awaitingReturn) {
                    advanceOrOpenSettings();
                }
            }
        });

        return rootView;
    }

    private void advanceOrOpenSettings() {
        if (TutorialActivity.isDefaultSmsApp(getActivity())) {
            if (listener != null) {
                listener.onScreenChanged();
            }
        } else {
            TutorialActivity.requestDefaultSmsApp(getActivity());
            awaitingReturn = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (awaitingReturn) {
            awaitingReturn = false;

            // Example: the user declines the prompt, onResume advances, the activity sees
            // isDefaultSmsApp false and shows MessagingDefaultFragment, unless launcher setup is
            // needed.
            if (listener != null) {
                listener.onScreenChanged();
            }
        }
    }

}
