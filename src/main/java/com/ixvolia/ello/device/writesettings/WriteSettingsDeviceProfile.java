/*
 * Factory for Huawei devices that stores one variant in the shared DeviceProfile instance. The
 * variant uses the same needsWorkaround condition as the Sdk23 variant.
 */
package com.ixvolia.ello.device.writesettings;

import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.ui.SmartChatApplication;

public class WriteSettingsDeviceProfile extends DeviceProfile {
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
        return new WriteSettingsVariant();
    }

    public static class WriteSettingsVariant extends DefaultDeviceProfile {
        @Override
        public boolean needsWorkaround() {
            // Short-circuits in order: the messaging resource is read only on API 23, the
            // activation mode preference only when that resource is false, and canWrite last. A
            // device that may write system settings never needs the workaround.
            return Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                    && (SmartChatApplication.getBoolRes(R.bool.config_isMessagingSupported_default)
                    || !PrefsConfig.Activation.getPreferredActivationMode().equals("AOI"))
                    && !Settings.System.canWrite(SmartChatApplication.getContext());
        }
    }
}
