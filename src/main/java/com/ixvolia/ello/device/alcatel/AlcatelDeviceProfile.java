/*
 * Factory for TCT devices that stores its choice in the shared DeviceProfile instance: one exact
 * model gets the One Touch profile, and all others get a variant with default behaviour.
 */
package com.ixvolia.ello.device.alcatel;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.device.alcatel.onetouch.AlcatelOneTouchDeviceProfile;

public abstract class AlcatelDeviceProfile extends DeviceProfile {
    @NonNull
    public static synchronized DeviceProfile createForDevice() {
        if (instance == null) {
            instance = buildInstance();
        }
        return instance;
    }

    @NonNull
    private static DeviceProfile buildInstance() {
        DeviceProfile instance;

        String model = Build.MODEL.toUpperCase().trim();
        // Exact match after upper-casing, so "Alcatel One Touch 7047A" matches, but any extra
        // suffix does not.
        if ("ALCATEL ONE TOUCH 7047A".equals(model)) {
            instance = AlcatelOneTouchDeviceProfile.createForDevice();
        } else {
            instance = new AlcatelVariant();
        }

        return instance;
    }

    public static class AlcatelVariant extends DefaultDeviceProfile {
    }
}
