/*
 * Builds SUBSCRIBE dialogs over a stack SubscriptionSession, choosing the Event and Accept headers
 * from the dialog type and using the same URI as both From and To. Dialogs made through create are
 * kept in a static map keyed by session id, so event handling can look them up with find or
 * getSubscription. release takes a dialog out of the map and deletes its stack session.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.services.messaging.conversation.MessagingServiceImpl;
import com.selnevan.ello.ngn.util.ObservableMap;

import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SubscriptionSession;

/**
 * A SUBSCRIBE dialog: to the own registration state ("reg") or to a conference's state.
 */
public class ConferenceDialog extends NgnSessionBase {

    public enum DialogState {
        None, Reg, Conference
    }

    /**
     * Keyed by each dialog's getId; an entry lives until release is called.
     */
    private static final ObservableMap<Long, ConferenceDialog> subscriptions = new ObservableMap<Long, ConferenceDialog>(true);
    private final SubscriptionSession session;
    private final DialogState eventType;

    protected ConferenceDialog(NgnSipStack sipStack, String toUri, DialogState eventType) {
        super(sipStack);
        // The session must be set before setToUri and setFromUri below, because the base class
        // reaches it through getSipSession; any type other than Reg, None included, gets the
        // conference headers.
        this.session = new SubscriptionSession(sipStack);
        this.eventType = eventType;
        session.addHeader("Event", eventType == DialogState.Reg ? "reg" : "conference");
        session.addHeader("Accept", eventType == DialogState.Reg ? "application/reginfo+xml" : "application/conference-info+xml");
        setToUri(toUri);
        setFromUri(toUri);
    }

    public static ConferenceDialog create(NgnSipStack sipStack, String toUri, DialogState eventType) {
        // A null stack yields null and nothing is registered.
        if (sipStack == null) {
            return null;
        }
        final ConferenceDialog dialog = new ConferenceDialog(sipStack, toUri, eventType);
        subscriptions.put(dialog.getId(), dialog);
        return dialog;
    }

    public static ConferenceDialog create(NgnSipStack sipStack, String toUri) {
        return create(sipStack, toUri, DialogState.Conference);
    }

    public static ConferenceDialog find(long id) {
        return subscriptions.get(id);
    }

    public static ConferenceDialog getSubscription(long id) {
        return find(id);
    }

    public DialogState getEventType() {
        return eventType;
    }

    public DialogState getDialogState() {
        return eventType;
    }

    @Override
    protected SipSession getSipSession() {
        return session;
    }

    public boolean subscribe() {
        return session.subscribe();
    }

    public boolean unSubscribe() {
        return session.unSubscribe();
    }

    /** Messages still in the outbox when the registration ends cannot be sent any more. */
    public void markAllOutboxSmsAsFailed() {
        MessagingServiceImpl.markAllOutboxSmsAsFailed();
    }

    public void release() {
        // The map entry goes first, then the stack session is deleted; the dialog must not be used
        // afterwards.
        subscriptions.remove(getId());
        session.delete();
    }
}
