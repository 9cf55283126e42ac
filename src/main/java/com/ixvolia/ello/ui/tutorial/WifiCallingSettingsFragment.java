/*
 * Tutorial screen about Wi-Fi calling settings, shown by the activity only when Wi-Fi calling,
 * calling over cellular or the matching handout status is available; Next always leads to the
 * calling screen. The messaging launcher icon is hidden for users who are not Wi-Fi calling
 * capable.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonus.wificalling.R;

public class WifiCallingSettingsFragment extends TutorialFragment
{
    public static WifiCallingSettingsFragment newInstance() {
        return new WifiCallingSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_wifi_calling_settings, container, false);

        // The Next control is cast to TextView, so the layout may use either a button or plain
        // text for it.
        TextView nextButton = (TextView) view.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advance();
            }
        });

        /*-------------------------------------------------------------------*
         |  User not qualified: hide the messaging launcher icon             |
         *-------------------------------------------------------------------*/
        if (TutorialActivity.isNotWifiCallingCapable(getActivity())){
            ImageView messagingImage = (ImageView)view.findViewById(R.id.messages_launcher_icon);
            messagingImage.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Guards against taps after detach, when the listener has been cleared.
     */
    private void advance() {
        if (listener != null) {
            listener.onScreenChanged();
        }
    }

}
