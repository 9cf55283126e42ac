/*
 * Factory reached for the Motorola models excluded from the default profile. It stores one variant
 * in the shared DeviceProfile instance, and that variant changes only needsWorkaround.
 */
package com.ixvolia.ello.device.sdk23;

import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.ui.SmartChatApplication;

public class Sdk23DeviceProfile extends DeviceProfile {
    @NonNull
    public static synchronized DeviceProfile createForDevice() {
        if (instance == null) {
            instance = buildInstance();
        }
        return instance;
    }

    @NonNull
    private static DeviceProfile buildInstance() {
        String model = Build.MODEL.toUpperCase().trim();
        return new Sdk23Variant();
    }

    public static class Sdk23Variant extends DefaultDeviceProfile {
        @Override
        public boolean needsWorkaround() {
            // True only when all three hold: API 23; messaging supported by default or a preferred
            // activation mode other than AOI; and no permission to write system settings. E.g. API
            // 23 with messaging off and mode AOI gives false without checking the permission.
            return Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                    && (SmartChatApplication.getBoolRes(R.bool.config_isMessagingSupported_default)
                    || !PrefsConfig.Activation.getPreferredActivationMode().equals("AOI"))
                    && !Settings.System.canWrite(SmartChatApplication.getContext());
        }
    }
}
