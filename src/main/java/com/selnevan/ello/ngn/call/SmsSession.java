/*
 * Creates outgoing and incoming SMS dialogs over a stack MessagingSession and keeps them in a
 * static map by session id, under its lock, until endPagerSession removes and deletes them.
 * sendSms assigns the next RP message reference and records the message row and destination under
 * it. It then encodes the RP-DATA with SMSEncoder and sends it as the MESSAGE body to the SMSC
 * URI. The static maps, counters and row set are shared by every session and by the code that
 * handles the SMSC's answers.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.ui.util.AppLibRegistry;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.RPMessage;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An SMS over IP (3GPP TS 24.341) dialog: a MESSAGE to the SMSC carrying an RP-DATA with the
 * SMS-SUBMIT, or an incoming MESSAGE to accept or reject. The RP message reference of each sent
 * SMS maps to the message's row and destination until the SMSC's RP-ACK or RP-ERROR arrives.
 */
public class SmsSession extends NgnSessionBase {
    private static final String TAG = "SmartChat:SmsSession";
    /** Reference of concatenated messages, 1 to 255. */
    public static int referenceNumber = 1;
    /** RP message reference of the last SMS sent. */
    public static int lastMessageReference = 0;
    /**
     * Written on every send; the entry for a reference is overwritten once the counter wraps back
     * round to it.
     */
    public static final Map<Integer, Integer> mrToMessageId = new HashMap<>();
    /**
     * Guarded by its own lock, separately from mrToMessageId.
     */
    public static final Map<Integer, String> mrToDestination = new HashMap<>();
    /** Rows of messages sent over IP, which the SMS observer does not count as new. */
    public static final Set<Integer> sql = new HashSet<>();
    public static String geolocationData;
    private static final ObservableMap<Long, SmsSession> sessions = new ObservableMap<Long, SmsSession>(true);

    private final MessagingSession session;

    protected SmsSession(NgnSipStack sipStack, MessagingSession session, String toUri) {
        super(sipStack);
        // An incoming dialog reuses the stack session it arrived on, while an outgoing one gets a
        // new session; it is set before setToUri, which reaches it through getSipSession.
        this.session = session != null ? session : new MessagingSession(sipStack);
        if (toUri != null) {
            setToUri(toUri);
            setRemotePartyUri(toUri);
        }
    }

    public static SmsSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
        if (sipStack == null) {
            return null;
        }
        final SmsSession smsSession = new SmsSession(sipStack, null, toUri);
        synchronized (sessions) {
            // Registered under the stack session id so that findSession and endPagerSession can
            // reach it.
            sessions.put(smsSession.getId(), smsSession);
        }
        return smsSession;
    }

    public static SmsSession createIncoming(NgnSipStack sipStack, MessagingSession session, SipMessage message) {
        final SmsSession smsSession = new SmsSession(sipStack, session, null);
        if (message != null) {
            // "f" is the compact form of the SIP From header, so the sender becomes the remote
            // party.
            smsSession.setRemotePartyUri(message.getSipHeaderValue("f"));
        }
        synchronized (sessions) {
            sessions.put(smsSession.getId(), smsSession);
        }
        return smsSession;
    }

    public static SmsSession findSession(long id) {
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    /** An SMS dialog is a pager-mode (one MESSAGE) session. */
    public static boolean isPagerModeSession(long id) {
        return findSession(id) != null;
    }

    public static void endPagerSession(long id) {
        final SmsSession smsSession;
        synchronized (sessions) {
            // Removed under the lock, while the stack session is deleted outside it; an unknown id
            // does nothing.
            smsSession = sessions.remove(id);
        }
        if (smsSession != null) {
            smsSession.session.delete();
        }
    }

    public static String decodeUcs2(int length, byte[] bytes) {
        // The length counts bytes and is capped at the array size; every two bytes make one
        // character, so 4 bytes give 2 characters.
        return new String(bytes, 0, Math.min(length, bytes.length), StandardCharsets.UTF_16BE);
    }

    @Override
    protected SipSession getSipSession() {
        return session;
    }

    /**
     * Sends the text to this session's destination through the SMSC: RP-DATA with an SMS-SUBMIT
     * (UCS-2 when ucs2, else the 7-bit alphabet), one part of a concatenated message when total is
     * above 1.
     */
    public boolean sendSms(String text, String smscUri, int messageId, boolean ucs2, boolean retry,
            byte reference, byte sequence, byte total) {
        // The To URI cached in the base class is the recipient; the stack session's To is pointed
        // at the SMSC further down without touching that cache.
        final String destination = getToUri();
        final int mr;
        synchronized (mrToMessageId) {
            // Counts 1, 2, ... 255 and then 0, because from 255 the sum 256 & 0xff gives 0, so the
            // reference always fits in one byte.
            lastMessageReference = (lastMessageReference + 1) & 0xff;
            mr = lastMessageReference;
            mrToMessageId.put(mr, messageId);
        }
        synchronized (mrToDestination) {
            mrToDestination.put(mr, destination);
        }
        // The & 0xff turns the signed bytes into 0 to 255; for example, a byte of -1 becomes 255.
        final RPMessage rpMessage = SMSEncoder.encodeSubmit(mr, smscUri, destination, text, ucs2,
                reference & 0xff, sequence & 0xff, total);
        // The buffer is sized to the encoded payload, which is copied out before the native RP
        // message is deleted.
        final ByteBuffer payload = ByteBuffer.allocateDirect((int) rpMessage.getPayloadLength());
        final long length = rpMessage.getPayload(payload, payload.capacity());
        rpMessage.delete();

        session.setToUri(smscUri);
        session.addCaps("+g.3gpp.smsip");
        final CarrierRules carrierRules = AppLibRegistry.getAppInstance();
        // When geolocation data is sent, no Content-Type header is added here.
        if (carrierRules.isGeolocationSupported() && geolocationData != null) {
            session.setGeolocationData(geolocationData);
        } else {
            session.addHeader("Content-Type", "application/vnd.3gpp.sms");
        }
        // The ";lr" parameter marks a loose route; the header is added only when no active route
        // is known.
        if (SipService.activeRoute == null && SipService.defaultRoute != null) {
            session.addHeader("Route", SipService.defaultRoute + ";lr");
        }
        AppLog.logDebug(TAG, "sendSms mr=" + mr + " msgId=" + messageId + " retry=" + retry);
        return session.send(payload, length);
    }

    public boolean accept() {
        return session.accept();
    }

    public boolean reject(int code, String phrase) {
        final ActionConfig config = new ActionConfig();
        config.setResponseLine((short) code, phrase);
        // The action config is deleted after the reject, whatever its result.
        final boolean ret = session.reject(config);
        config.delete();
        return ret;
    }
}
