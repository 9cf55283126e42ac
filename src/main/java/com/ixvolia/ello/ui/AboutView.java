/*
 * Shows the about screen only when the engine is already running; otherwise it starts
 * WiFiCallingLauncher and closes. onCreate picks a layout by screen width, then uses
 * AboutViewHelper for the view IDs and click bindings of the version text, terms link and tutorial
 * button, while the privacy policy button is wired here directly. onResume then sets the icon
 * image; it runs after onCreate on both paths, so it has to cope with a missing image view.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.ixvolia.ello.configuration.keys.PrefsConfig;

public class AboutView extends Activity {

    private static final String TAG = "SmartChat:AboutView";

    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The engine returned here decides whether the screen is shown at all.
        final Engine engine = Engine.initPlugins();

        if (!engine.isStarted()) {
            AppLog.logWarning(TAG, "Engine is not started, so exiting");
            Intent wiFiCallingLaucherIntent = new Intent(AppContext.getContext(),
                                                     WiFiCallingLauncher.class);
            startActivity(wiFiCallingLaucherIntent);
            // No layout is set on this path, and finishing keeps this activity out of the back
            // stack behind the launcher.
            finish();
        } else {

            // Do not show title
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Screens up to 480 pixels wide use the normal layout.
            int width = TelephonyUtils.getDeviceWidthPixels();
            // Example: a width of 480 takes the normal layout and 481 takes the other one.
            if (width <= 480) {
                setContentView(R.layout.about_view_layout_normal);
            } else {
                setContentView(R.layout.about_view_layout);
            }

            // The helper supplies the view IDs looked up below, so each of them must exist in
            // whichever layout was set above.
            AboutViewHelper adapter = AboutViewHelper.getInstance(this);

            TextView versionText = (TextView) findViewById(adapter.getVersionViewId());
            // Starts as a single space so the text still gets a value if the package lookup fails.
            String version = " ";
            try {
                PackageInfo pckgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pckgInfo.versionName;
                // Example: a versionName of "Android-5.0.1" becomes "5.0.1"; the first eight
                // characters are removed whenever the name contains "Android" anywhere.
                if(version.contains("Android")){
                    version = version.substring("Android-".length());
                }
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.logVerbose(TAG ,"Get version name exception");
                e.printStackTrace();
            }
            // The localized label is put in front, giving the label, a space and then for example
            // "5.0.1".
            version = getString(com.ixvolia.ello.R.string.str_version)+ " " + version;
            
            versionText.setText(version);

            TextView link = (TextView) findViewById(adapter.getTncViewId());
            adapter.bindTncClick(this, link);

            Button restoreButton = (Button) findViewById(adapter.getTutorialButtonId());
            // The tutorial button is only bound to a click when the activation preference allows
            // it; otherwise it is removed from the layout entirely.
            if (PrefsConfig.Activation.isShowTutorial()) {
                restoreButton.setVisibility(View.VISIBLE);
                adapter.bindTutorialClick(this, restoreButton);
            } else {
                restoreButton.setVisibility(View.GONE);
            }

            final Button ppView = (Button) findViewById(R.id.pp_view);
            // This button is found by a fixed ID rather than through the helper, and the null
            // check lets a layout without it still load.
            if (ppView != null) {
                ppView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The privacy policy opens only when the state is connected; any other
                        // state shows a short network error snackbar anchored on the button.
                        if (ServiceActivationUtil.getInternetConnectivity(
                                                        AboutView.this)
                                == ServiceActivationUtil.InternetConnectivityState
                                                                .ICT_CONNECTED) {
                            Intent termsAndConditions = new Intent(AboutView.this,
                                                     TermsAndConditionsActivity.class);
                            // Set to true to ask the terms activity for the privacy policy.
                            termsAndConditions.putExtra(
                                                  "display_privacy_policy", true);
                            startActivity(termsAndConditions);
                        } else {
                            Snackbar.make(ppView,
                                    com.ixvolia.ello.R.string.network_error,
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            IxvoliaAppUtils.setStatusBarColor(AboutView.this,
                    getResources().getColor(R.color.ColorPrimary));
        }

    }

    @Override
    protected void onResume() {
        AppLog.logDebug(TAG,"onResume");
        // Updating with app icon
        ImageView imageView = (ImageView) findViewById(R.id.about_screen_wifi_icon);

        // Needed because onResume still runs when the engine was not started and no layout was set
        // before finishing.
        if(imageView != null){
            // With IP calling enabled the helper chooses the icon; otherwise the fixed WiFi
            // calling launcher icon is used.
            if (FeaturesUtil.isIPCallingEnabled()) {
                AboutViewHelper adapter = AboutViewHelper.getInstance(this);
                int icon = adapter.getLauncherIconId();
                imageView.setBackgroundResource(icon);
            } else {
                imageView.setBackgroundResource(R.mipmap.ic_launcher_wifi_calling);
            }
        }
        super.onResume();
    }

}
