/*
 * Chooses one device-specific profile from the build brand, manufacturer and model, and keeps it
 * in a static field that every subclass shares. getInstance runs the selection only while that
 * field is null. The vendor factories it calls also check and assign the same field, so the
 * profile stored first is the one returned afterwards. Base methods give API-level defaults that
 * the variants override.
 */
package com.ixvolia.ello.device;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixvolia.ello.device.alcatel.AlcatelDeviceProfile;
import com.ixvolia.ello.device.legacy.LegacyDeviceProfile;
import com.ixvolia.ello.device.restricted.RestrictedDeviceProfile;
import com.ixvolia.ello.device.sdk23.Sdk23DeviceProfile;
import com.ixvolia.ello.device.sdk24.Sdk24DeviceProfile;
import com.ixvolia.ello.device.writesettings.WriteSettingsDeviceProfile;
import com.selnevan.ello.log.AppLog;

public abstract class DeviceProfile {
    protected static DeviceProfile instance;

    @NonNull
    public static synchronized DeviceProfile getInstance() {
        if (instance == null) {
            instance = createForDevice();
        }
        return instance;
    }

    @NonNull
    private static DeviceProfile createForDevice() {
        DeviceProfile instance;
        // Upper-casing and trimming lets values such as "Samsung " match the constants;
        // Build.MODEL further down is compared exactly as reported.
        String brand = Build.BRAND.toUpperCase().trim();
        String manufacturer = Build.MANUFACTURER.toUpperCase().trim();
        AppLog.logDebug("SonusDevice", "brand=" + brand + " manufacturer=" + manufacturer + " model=" + Build.MODEL
                + " product=" + Build.PRODUCT + " device=" + Build.DEVICE);
        // Google, or any Motorola or Moto device except the exact models MotoG3 and XT1063, gets
        // the default profile. Those two models fall through to the next branch, e.g. brand MOTO
        // with model XT1063 yields the Sdk23 profile.
        if ("GOOGLE".equals(brand)
                || (("MOTOROLA".equals(brand) || "MOTOROLA".equals(manufacturer) || "MOTO".equals(brand) || "MOTO".equals(manufacturer)) && (!"MotoG3".equals(Build.MODEL) && !"XT1063".equals(Build.MODEL)))) {
            AppLog.logDebug("SonusDevice", "Returning Default Device instance");
            instance = new DefaultDeviceProfile();
        } else if ("MOTOROLA".equals(brand) || "MOTOROLA".equals(manufacturer)
                || "MOTO".equals(brand) || "MOTO".equals(manufacturer)) {
            AppLog.logDebug("SonusDevice", "Returning Motorola Device instance");
            instance = Sdk23DeviceProfile.createForDevice();
        } else if ("HUAWEI".equals(brand) || "HUAWEI".equals(manufacturer)) {
            instance = WriteSettingsDeviceProfile.createForDevice();
        } else if ("LG".equals(brand) || "LG".equals(manufacturer)
                || "LGE".equals(brand) || "LGE".equals(manufacturer)) {
            instance = RestrictedDeviceProfile.createForDevice();
        } else if ("SAMSUNG".equals(brand) || "SAMSUNG".equals(manufacturer)) {
            instance = Sdk24DeviceProfile.createForDevice();
        } else if ("SONY".equals(brand) || "SONY".equals(manufacturer)) {
            instance = LegacyDeviceProfile.createForDevice();
        } else if ("TCT".equals(brand) || "TCT".equals(manufacturer)) {
            instance = AlcatelDeviceProfile.createForDevice();
        } else {
            instance = new DefaultDeviceProfile();
        }

        return instance;
    }

    public boolean isNotBuggyRelease() {
        // False only on API 25 with a release string of exactly 7.1.1; API 25 reporting 7.1.2
        // returns true.
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1
                || !"7.1.1".equals(Build.VERSION.RELEASE);
    }

    public boolean hasApi16() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public boolean needsWorkaround() {
        return false;
    }


    public static class DefaultDeviceProfile extends DeviceProfile {
        protected DefaultDeviceProfile() {
        }
    }
}
