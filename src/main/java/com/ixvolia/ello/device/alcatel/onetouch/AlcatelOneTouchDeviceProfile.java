/*
 * Profile variant whose factory returns the stored shared instance if one is set, otherwise a new
 * object that it leaves the caller to store.
 */
package com.ixvolia.ello.device.alcatel.onetouch;

import android.support.annotation.NonNull;

import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.device.alcatel.AlcatelDeviceProfile;

public class AlcatelOneTouchDeviceProfile extends AlcatelDeviceProfile.AlcatelVariant {
    private AlcatelOneTouchDeviceProfile() {
    }

    @NonNull
    public static synchronized DeviceProfile createForDevice() {
        return instance == null ? new AlcatelOneTouchDeviceProfile() : instance;
    }

    @Override
    public boolean isNotBuggyRelease() {
        // Reports every release as buggy.
        return false;
    }
}
