/*
 * Prompts the user to add the app to a system manager's protected-apps list, then moves on to the
 * tutorial or welcome step. On creation it first checks runtime permissions, the whitelist and a
 * device workaround, and sends the user to the permission and doze screen if any of them still
 * need attention. The settings button launches the protect activity through a shell am command
 * that carries the current user's serial number. It also sets a flag, so the next onResume after
 * the user returns starts the tutorial and closes this screen. If no such activity exists, the
 * screen moves on at once.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.log.AppLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class ServiceActivationProtectedScreen extends Activity {

    /**
     * Set just before the shell command runs; onResume reads it to tell that the user has been
     * sent to the settings screen.
     */
    private boolean mProtectedAppsAdded = false;
    private Button mSettings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Enter onCreate()");
        super.onCreate(savedInstanceState);

        if (TelephonyUtils.needsRuntimePermissions()) {
            // A missing permission, a missing whitelist entry or a needed device workaround each
            // send the user to the permission screen and end this one before any layout is set.
            if (!TelephonyUtils.areAllPermsGranted() || !TelephonyUtils.isAppInWhiteList() || DeviceProfile.getInstance().needsWorkaround()) {
                AppLog.logTrace("SmartChat:ServiceActivationProtectedScreen",
                        "All permissions are not granted/ App is not in whitelist.");
                IxvoliaAppUtils.showPermissionRequestDozeModeScreen(this, "");
                finish();
                return;
            }
        }
        IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
        // Screens 480 pixels wide or less get the compact layout; for example a width of 480 picks
        // it and 720 picks the normal one.
        if (TelephonyUtils.getDeviceWidthPixels() <= 480) {
            setContentView(R.layout.service_activation_protected_welcome_screen);
        } else {
            setContentView(R.layout.service_activation_protected_welcome_screen_normal);
        }

        mSettings = (Button) findViewById(R.id.btn_settings);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "onClick() mSettings");
                openProtectedAppsSettings(ServiceActivationProtectedScreen.this);
            }
        });

    }

    /**
     * Gets the current user's serial number through reflection, calling Process.myUserHandle and
     * then UserManager.getSerialNumberForUser, and returns it as decimal text such as "0". It
     * returns an empty string when the service is absent, when the call yields null, or when any
     * reflective step throws.
     */
    private String getUserSerial() {

        //noinspection ResourceType
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        AppLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Enter getUserSerial");
        String userSerial = "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle");
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);

            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userHandle = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userHandle != null) {
                userSerial = String.valueOf(userHandle);
            } else {
                userSerial = "";
            }

        } catch (Exception e) {
            AppLog.logWarning("SmartChat:ServiceActivationProtectedScreen", "Exception in getting user serial " + e.getMessage());
        }
        return userSerial;
    }

    /**
     * Uses an explicit component, so the check below tests for exactly that system activity.
     */
    private void openProtectedAppsSettings(Context ctx) {
        Intent localIntent = new Intent();
        localIntent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // The settings screen is opened only when the activity resolves; otherwise this screen
        // skips straight to the next step and finishes.
        if(isCallable(localIntent)) {
            AppLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Activities present for the given intent");
            huaweiProtectedApps();
        } else {
            AppLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Activities not present for the given intent");
            if(PrefsConfig.Activation.isShowTutorial()) {
                startTutorial();
            } else {
                // With the tutorial turned off, this activity is passed to
                // ActivationWelcomeFragment.attachListener instead.
                ActivationWelcomeFragment.attachListener(this);
            }
            ServiceActivationProtectedScreen.this.finish();
        }
    }

    private boolean isCallable(Intent intent) {
        AppLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Enter isCallable");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category; an
        // empty list means nothing can be started.
        return list.size() > 0;
    }

    private void huaweiProtectedApps() {
        try {
            AppLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Enter huaweiProtectedApps");
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            // From API 17 on, the command names the user; for example serial 0 gives "...
            // ProtectActivity --user 0".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String userSerial = getUserSerial();
                cmd += " --user " + userSerial;
            }
            // The flag is set before exec; if exec throws, the catch block moves on to the
            // tutorial and closes the screen instead.
            mProtectedAppsAdded = true;
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            AppLog.logWarning("SmartChat:ServiceActivationProtectedScreen", "Exception in sending to protected apps " + e.getMessage());
            startTutorial();
            finish();
        }
    }

    @Override
    public void onResume() {
        AppLog.logDebug("SmartChat:ServiceActivationProtectedScreen", "Enter onResume()");
        super.onResume();
        // The flag is false on the first resume after creation, so the screen stays up until the
        // settings button has sent the user away.
        if (mProtectedAppsAdded) {
            startTutorial();
            finish();
        }
    }

    private void startTutorial() {
        Intent tutorialIntent = new Intent(this, TutorialActivity.class);
        tutorialIntent.setAction("action_start_from_activation");
        startActivity(tutorialIntent);
    }
}
