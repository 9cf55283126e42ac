/*
 * Supplies the MMS library's Wi-Fi MMS settings by overriding WifiMmsSettings getters. The values
 * come from PrefsConfig, the account settings and engine services. The library queries them on
 * demand; the only state kept is the singleton instance field.
 */
package com.ixvolia.ello.mms;

import android.content.Context;

import com.ixvolia.mmslib.WifiMmsSettings;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.InputStream;

public class MmsSettings extends WifiMmsSettings {
    private static MmsSettings instance;
    /**
     * The constructor records the instance itself, so getInstance returns the same object after
     * the first call.
     */
    private MmsSettings(){
        instance = this;
    }
    public static MmsSettings getInstance() {
        if(instance==null)
            instance = new MmsSettings();
        return instance;
    }

    @Override
    public boolean isWifiMmsEnabled() {
        NgnCredentials accountSettings = Engine.initPlugins().getAccountSettings();
        // Both the Wi-Fi MMS auth preference and a secure account are required; if either is
        // false, Wi-Fi MMS is disabled.
        return  PrefsConfig.Mms.MmsConnection.isWifiMmsAuth() && accountSettings.isSecure();
    }

    @Override
    public boolean isWifiMmsSupported() {
        // Support is reported unconditionally; whether the feature is on is decided by
        // isWifiMmsEnabled.
        return true;
    }

    @Override
    public String getWifiMmsUsername() {
        return PrefsConfig.Mms.MmsConnection.getWifiMmsUsername();
    }

    @Override
    public String getWifiMmsPassword() {
        return PrefsConfig.Mms.MmsConnection.getWifiMmsPassword();
    }

    @Override
    public boolean isTlsEnabled() {
        // The match is exact and case-sensitive: "TLS" gives true, while "tls" or a null protocol
        // gives false.
        return (("TLS".equals(PrefsConfig.Mms.MmsConnection.getWifiMmsProto()))?true:false);
    }

    @Override
    public boolean isHostnameCheckDisabled() {
        return PrefsConfig.Mms.MmsConnection.isDisableHostnameCheck4Mms();
    }

    @Override
    public boolean isCertCheckDisabled() {
        return PrefsConfig.Mms.MmsConnection.isDisableCertCheck4Mms();
    }

    @Override
    public String getMsisdnHeaderName() {
        return PrefsConfig.Mms.MmsConnection.getMmsMsisdnHeaderName();
    }

    @Override
    public boolean isPermissionRequired() {
        if (TelephonyUtils.needsRuntimePermissions())
            return true;
        return false;
    }

    @Override
    public InputStream getWifiMmsStream(Context context) {
        // The trust store stream comes from AppLibRegistry's attachment stream reader.
        return AppLibRegistry.AttachmentStreamReader.openTrustStoreStream(context);
    }

    @Override
    public boolean isWifiMmsAllowed(String from) {
        // Whether a sender may use Wi-Fi MMS is delegated to the messaging service's number check.
        return Engine.initPlugins().getMessagingService().isNumberAllowed(from);
    }

    @Override
    public void deliverPushData(byte[] pushData) {
        // The raw push bytes are forwarded to IxvoliaAppUtils for spam-message handling.
        IxvoliaAppUtils.updateSpamMessageForMms(pushData);
    }
}
