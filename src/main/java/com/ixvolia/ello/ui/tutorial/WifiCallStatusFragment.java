/*
 * First tutorial screen, describing the Wi-Fi call status indicator. Next hands control to the
 * activity, which picks the settings or calling screen. When the user is not Wi-Fi calling
 * capable, the messaging launcher icon is hidden, because in that case the activity ends the
 * tutorial before the messaging screens.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sonus.wificalling.R;

/*-------------------------------------------------------------*
|  WifiCallStatusFragment  -  The WiFi Call Status Indicator   |
 *-------------------------------------------------------------*/

public class WifiCallStatusFragment  extends  TutorialFragment
{
    public static WifiCallStatusFragment newInstance() {
        return new WifiCallStatusFragment();
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.tutorial_wifi_call_status_indicator, container, false);

        AppCompatButton nextButton = (AppCompatButton) view.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener(){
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
     * Does nothing once detached, since TutorialFragment clears the listener in onDetach.
     */
    private void advance() {
        if (listener != null) {
            listener.onScreenChanged();
        }
    }
}
