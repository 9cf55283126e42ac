/*
 * Factory for Samsung devices that stores one variant in the shared DeviceProfile instance,
 * differing from the default only in its API check.
 */
package com.ixvolia.ello.device.sdk24;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixvolia.ello.device.DeviceProfile;

public class Sdk24DeviceProfile extends DeviceProfile {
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
        return new Sdk24Variant();
    }

    public static class Sdk24Variant extends DefaultDeviceProfile {
        @Override
        public boolean hasApi16() {
            // Raises the threshold from 16 to 24, so an API 23 device reports false.
            return Build.VERSION.SDK_INT >= 24;
        }
    }
}
