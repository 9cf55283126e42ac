/*
 * Declares accessors on MessagingBase for String credentials and identities, several boolean state
 * checks, a SipService.AlarmHandler getter, and handin and handout calls that return boolean.
 */
package com.selnevan.ello.ngn.store;

import com.selnevan.ello.ngn.sip.SipService;

public interface NgnCredentials extends MessagingBase {
    String getPassword();

    boolean isSecure();

    boolean isAuthenticated();

    boolean isRoaming();

    SipService.AlarmHandler getListener();

    boolean isRegistered();

    boolean hasWlanConnection();

    boolean hasMobileConnection();

    boolean handin();

    boolean handout();

    String getDefaultIdentity();

    String getPAssociatedUri();
}
