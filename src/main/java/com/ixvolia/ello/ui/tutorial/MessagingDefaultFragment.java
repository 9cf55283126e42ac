/*
 * Explains why this app must be the default SMS app and, on Next, either advances or opens the
 * system prompt to change the default. The awaitingReturn flag ties the click to onResume: it is
 * set when the prompt is launched and checked when the fragment becomes visible again.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonus.wificalling.R;

public class MessagingDefaultFragment extends TutorialFragment
{
    private boolean awaitingReturn = false;

    public static MessagingDefaultFragment newInstance() {
        return new MessagingDefaultFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_messaging_default_rationale, container, false);
        TextView nextButton = (TextView) rootView.findViewById(R.id.navButton_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the system prompt is pending, so a second prompt is not
                // launched.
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

            // Advances only if the user actually made this app the default; otherwise the screen
            // stays and Next can retry.
            if (TutorialActivity.isDefaultSmsApp(getActivity())) {
                if (listener != null) {
                    listener.onScreenChanged();
                }
            }
        }
    }
}
