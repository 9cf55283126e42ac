package com.selnevan.ello.ngn.store;

import android.content.Context;

import com.selnevan.ello.ngn.call.NgnRegistrationSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public interface NgnSessionManager extends MessagingBase {

    /**
     * Arrays are passed by reference, so any change the implementation makes to mediaFormats is
     * visible to the caller.
     */
    String[] parseRanges(String sdp, String rtpMap, int maxBitrate, int payloadType, int[] mediaFormats);

    boolean showDialog(boolean onStart, Context context, RegistrationRulesUtil.FeatureCaps caps);

    boolean handleAccount(NgnRegistrationSession factory);

    NgnSipStack getConfig();

    boolean isActive();

    boolean isEnabled();

    boolean isPaused();

    boolean deRegister();

    boolean unRegister();

    boolean startStack();

    default boolean unregister() {
        return unRegister();
    }

    default NgnSipStack getStack() {
        return getConfig();
    }

    default NgnSipStack getSipStack() {
        return getConfig();
    }

    /** isActive stops the stack whatever its state. */
    default boolean stopStack() {
        return isActive();
    }

    /** A new SIM invalidates the registration: the stack stops. */
    default void onSimChanged() {
        stopStack();
    }

    /** parseRanges is the DNS query. */
    default String[] dnsQueryForIpAddress(String fqdn, String srv, int maxAddresses, int queryType, int[] ports) {
        return parseRanges(fqdn, srv, maxAddresses, queryType, ports);
    }
}
