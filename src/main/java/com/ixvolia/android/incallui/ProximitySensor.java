/*
 * Wraps a proximity screen-off wake lock that callers take with acquire while a call is up and
 * give back with release, and doubles as the notifier's contact lookup: lookupContactInfo reads
 * ContactInfoCache and reports the entry, then the photo, to a listener.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.os.PowerManager;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Holds the screen-off proximity wake lock while a call is up and answers caller lookups for the
 * notifier through ContactInfoCache.
 */
public class ProximitySensor {

    private final Context context;
    /**
     * Stays null on devices without that wake lock level, which makes acquire and release do
     * nothing.
     */
    private PowerManager.WakeLock proximityWakeLock;

    private ProximitySensor(Context context) {
        this.context = context;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isWakeLockLevelSupported(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "InCallUI:ProximitySensor");
        }
    }

    public static ProximitySensor create(Context context) {
        return new ProximitySensor(context);
    }

    public static ContactInfoCache getContactCache(Context context) {
        return ContactInfoCache.getInstance(context);
    }

    public void acquire() {
        // The isHeld checks keep the reference-counted wake lock to one hold, so repeated acquire
        // calls need only one release.
        if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire();
        }
    }

    public void release() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    /** Finds the caller's details and hands them to the listener. */
    public void lookupContactInfo(Call call, boolean isIncoming, ContactInfoListener listener) {
        ContactEntry entry = ContactInfoCache.getInstance(context).findInfo(call);
        // The call id is sent as text; both callbacks run on the caller's thread before this
        // method returns.
        listener.onContactInfoComplete(String.valueOf(call.getCallId()), entry);
        // The image callback fires only when the entry has a photo.
        if (entry.photo != null) {
            listener.onImageFetchComplete(String.valueOf(call.getCallId()), entry);
        }
    }

    /** A caller's details as the notifier shows them. */
    public static class ContactInfo extends ContactInfoCache.ContactEntry {
    }

    /** A cached caller entry. */
    public static class ContactEntry extends ContactInfo {
    }

    /**
     * Hears when a caller's details, and then the photo, are known.
     */
    public interface ContactInfoListener {
        void onContactInfoComplete(String callId, ContactInfo contactInfo);

        void onImageFetchComplete(String callId, ContactInfo contactInfo);
    }
}
