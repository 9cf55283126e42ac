/*
 * Shows the tutorial screen on placing calls, with the icon of the device's dialer, and hands
 * control back to the hosting activity when Next is tapped.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonus.wificalling.R;

public class HowToMakeCallsFragment extends TutorialFragment
{
    public static HowToMakeCallsFragment newInstance() {
        return new HowToMakeCallsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_how_to_make_calls, container, false);

        TextView nextButton = (TextView)view.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advance();
            }
        });

        // When the user cannot use Wi-Fi calling this is the last screen, because the activity
        // finishes from here in that case, so the button reads Finish.
        if (TutorialActivity.isNotWifiCallingCapable(getActivity())){
            nextButton.setText(getActivity().getString(com.ixvolia.ello.R.string.finish));
        }

        PackageManager packageManager = getActivity().getPackageManager();
        ActivityInfo dialerActivity = ActivityResolver.findDialerActivity();

        ImageView dialerIcon = (ImageView) view.findViewById(R.id.native_dialer_icon);
        // If no dialer resolves, the image keeps whatever the layout sets.
        if (dialerActivity != null) {
            dialerIcon.setImageDrawable(dialerActivity.loadIcon(packageManager));
        }

        return view;
    }

    /**
     * Does nothing once the fragment is detached, because the listener is cleared then.
     */
    private void advance() {
        if (listener != null) {
            listener.onScreenChanged();
        }
    }
}
