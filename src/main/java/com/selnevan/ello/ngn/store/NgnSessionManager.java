/*
 * Declares session-level operations on MessagingBase: account handling through
 * NgnRegistrationSession, an NgnSipStack getter, boolean lifecycle calls, and a dialog hook that
 * takes an Android Context and RegistrationRulesUtil.FeatureCaps.
 */
package com.selnevan.ello.ngn.store;

import android.content.Context;

import com.selnevan.ello.ngn.call.NgnRegistrationSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public interface NgnSessionManager extends MessagingBase {

    String[] parseRanges(String sdp, String rtpMap, int maxBitrate, int payloadType, int[] mediaFormats);

    boolean showDialog(boolean onStart, Context context, RegistrationRulesUtil.FeatureCaps caps);

    boolean handleAccount(NgnRegistrationSession factory);

    NgnSipStack getConfig();

    boolean isActive();

    boolean deRegister();

    boolean unRegister();

    boolean startStack();

    void setEmpty(boolean empty);

    boolean restoreService();

    void updateCellLocation();
}
