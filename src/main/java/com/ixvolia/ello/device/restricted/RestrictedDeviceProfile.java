/*
 * Factory for LG and LGE devices that stores a single variant in the shared DeviceProfile
 * instance. The variant differs from the default only by reporting no API 16 support.
 */
package com.ixvolia.ello.device.restricted;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixvolia.ello.device.DeviceProfile;

public class RestrictedDeviceProfile extends DeviceProfile {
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
        return new RestrictedVariant();
    }

    public static class RestrictedVariant extends DefaultDeviceProfile {
        @Override
        public boolean hasApi16() {
            // Returns false whatever the device's SDK level is.
            return false;
        }
    }
}
