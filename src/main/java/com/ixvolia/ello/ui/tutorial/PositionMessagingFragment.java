/*
 * Final tutorial screen: shows the icons of the dialer and of the resolved messaging app and, on
 * Finish, tells the activity, which then closes the tutorial. The button label is set to Finish in
 * code, whatever the layout says.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sonus.wificalling.R;

public class PositionMessagingFragment extends TutorialFragment
{
    public static PositionMessagingFragment newInstance() {
        return new PositionMessagingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_position_messaging, container, false);

        AppCompatButton nextButton = (AppCompatButton) view.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advance();
            }
        });
        nextButton.setText(getActivity().getString(com.ixvolia.ello.R.string.finish));

        PackageManager packageManager = getActivity().getPackageManager();
        ActivityInfo dialerActivity = ActivityResolver.findDialerActivity();

        ImageView dialerIcon = (ImageView) view.findViewById(R.id.native_dialer_icon);
        // The dialer icon is replaced only when a dialer resolves; otherwise the layout's image
        // stays.
        if (dialerActivity != null) {
            dialerIcon.setImageDrawable(dialerActivity.loadIcon(packageManager));
        }

        // Resolution prefers the system default SMS app, so while this app is not the default the
        // icon shown is that other app's.
        ActivityInfo messagingActivity = ActivityResolver.findMessagingActivity();

        ImageView messagingIcon = (ImageView) view.findViewById(R.id.native_messaging_icon);
        messagingIcon.setImageDrawable(messagingActivity.loadIcon(packageManager));

        return view;
    }

    /**
     * Skipped when detached, since the listener is null then.
     */
    private void advance() {
        if (listener != null) {
            listener.onScreenChanged();
        }
    }
}
