/*
 * Hosts the tutorial and moves the user between its screens. Each fragment calls onScreenChanged
 * when the user moves on. The activity reads the class name of the fragment in the container and
 * replaces it with the next screen, pushing every transition after the first onto the back stack.
 * The path runs from Wi-Fi call status, optionally through Wi-Fi calling settings, to making
 * calls, then to the messaging screens, and ends by finishing; the intent action decides extra
 * steps such as rove-in or going home.
 */
package com.ixvolia.ello.ui.tutorial;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.sonus.wificalling.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

public class TutorialActivity extends AppCompatActivity implements TutorialScreenListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tutorial_activity);

        // After recreation the fragment manager restores the current screen itself, so the first
        // screen is added only on a fresh start. It gets no back stack entry, so Back on it leaves
        // the activity.
        if (savedInstanceState == null) {
            showFragment(WifiCallStatusFragment.newInstance(), false);
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.logWarning("SmartChat:TutorialActivity","onBackPressed()");

        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onScreenChanged() {
        // The simple name matches the tag given in showFragment. It is read once, so the screen
        // pushed by one branch below cannot trigger another branch in the same call.
        String topFragmentTag = getFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName();

        AppLog.logWarning("SmartChat:TutorialActivity","topFragmentTag : "+topFragmentTag);

        if (WifiCallStatusFragment.class.getSimpleName().equals(topFragmentTag)) {
            boolean isWiFiCallingNetworkSupported = CarrierRules.getInstance().isWifiCallingCapable();
            boolean isVoDC = FeaturesUtil.isWiFiCallingEnabledOverCellular();
            int hoStatus = Engine.initPlugins().getConfig().getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);

            AppLog.logWarning("SmartChat:TutorialActivity","isWiFiCallingNetworkSupported : "+isWiFiCallingNetworkSupported+
                    " isVoDC : "+isVoDC+" hoStatus : "+hoStatus);

            // The settings screen is shown if any of three checks holds: carrier support, calling
            // over cellular, or the handout status equal to MODE_ONE; otherwise it is skipped.
            if (isWiFiCallingNetworkSupported || isVoDC || hoStatus == CallControl.MODE_ONE) {
                showFragment(WifiCallingSettingsFragment.newInstance(), true);
            } else {
                showFragment(HowToMakeCallsFragment.newInstance(), true);
            }
        }

        if (WifiCallingSettingsFragment.class.getSimpleName().equals(topFragmentTag)) {
            showFragment(HowToMakeCallsFragment.newInstance(), true);
        }

        if (HowToMakeCallsFragment.class.getSimpleName().equals(topFragmentTag)) {
            // When the user does not qualify, the tutorial ends here and the messaging screens are
            // never shown.
            if (isNotWifiCallingCapable(TutorialActivity.this)){
                if ("action_start_from_about_screen".equals(getIntent().getAction())) {
                    finish();
                } else if ("action_start_from_activation".equals(getIntent().getAction())) {
                    // Send the user to the Android home screen when qualification fails
                    TutorialActivity.goToHomeScreen(TutorialActivity.this);
                    finish();
                } else {
                    AppLog.logVerbose("SmartChat:TutorialActivity", "Error. Tutorial was started with an unknown intent: action = " + getIntent().getAction());
                    finish();
                }
            } else {
                showFragment(NewMessageAppFragment.newInstance(), true);
            }
        }

        if (NewMessageAppFragment.class.getSimpleName().equals(topFragmentTag)) {
            // Goes straight to the last screen when the app is already default or launcher setup
            // is needed; otherwise the default-SMS rationale comes first.
            if (isDefaultSmsApp(this) || needsLauncherSetup(this)) {
                if ("action_start_from_activation".equals(getIntent().getAction())) {
                    RegistrationRulesUtil.triggerRoveIn();
                }

                showFragment(PositionMessagingFragment.newInstance(), true);
            } else {
                showFragment(MessagingDefaultFragment.newInstance(), true);
            }
        }

        if (MessagingDefaultFragment.class.getSimpleName().equals(topFragmentTag)) {
            // Removes the rationale screen from the back stack before pushing the last screen, so
            // Back from there returns to NewMessageAppFragment.
            getFragmentManager().popBackStack();
            if ("action_start_from_activation".equals(getIntent().getAction())) {
                RegistrationRulesUtil.triggerRoveIn();
            }

            showFragment(PositionMessagingFragment.newInstance(), true);
        }

        if (PositionMessagingFragment.class.getSimpleName().equals(topFragmentTag)) {
            if ("action_start_from_about_screen".equals(getIntent().getAction())) {
                finish();
            } else if ("action_start_from_activation".equals(getIntent().getAction())) {
                finish();
                AppLog.logVerbose("SmartChat:TutorialActivity","finish and display homescreen ");
            } else {
                AppLog.logVerbose("SmartChat:TutorialActivity", "Error. Tutorial was started with an unknown intent: action = " + getIntent().getAction());
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logWarning("SmartChat:TutorialActivity","onDestroy()");
        super.onDestroy();
    }

    /**
     * Each fragment's simple class name serves as both its tag and its back stack name, which
     * onScreenChanged relies on.
     */
    private void showFragment(TutorialFragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        }

        fragmentTransaction.commit();
    }

    public static boolean isDefaultSmsApp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        }

        // Before KitKat there is no default SMS app, so every app counts as default and the
        // messaging default step is skipped.
        return true;
    }

    public static void requestDefaultSmsApp(Context context) {
        // Opens the system dialog asking the user to make this package the default SMS app; the
        // answer is seen only later, when the calling fragment resumes.
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
        context.startActivity(intent);
    }

    public static boolean needsLauncherSetup(Context context) {
        return !RegistrationRulesUtil.isPullBackServiceEnabled();
    }

    public static boolean isNotWifiCallingCapable(Context context){
        return !(AppLibRegistry.getAppInstance().isWifiCallingCapable());
    }

    public static void goToHomeScreen(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
