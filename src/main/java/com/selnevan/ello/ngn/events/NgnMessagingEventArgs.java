/*
 * Carries one MESSAGE event as a Parcelable: the session id, the event type, the SIP phrase, the
 * raw payload and its content type. The write and read methods must handle the fields in the same
 * order: a long, then the event name, the phrase, the byte array and the content type.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A messaging (MESSAGE) event: the session, what happened, the SIP phrase and the payload.
 */
public class NgnMessagingEventArgs extends NgnEventArgs {
    public static final String ACTION_MESSAGING_EVENT = "SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";

    /**
     * These fields have no initializers because the Parcel constructor fills them from within the
     * base class constructor.
     */
    private long sessionId;
    private MessageEventType eventType;
    private String phrase;
    /**
     * Held exactly as passed in and returned as is by the getter, so a caller's changes to the
     * array show up here.
     */
    private byte[] payload;
    private String contentType;

    public NgnMessagingEventArgs(long sessionId, MessageEventType eventType, String phrase, byte[] payload, String contentType) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.phrase = phrase;
        this.payload = payload;
        this.contentType = contentType;
    }

    private NgnMessagingEventArgs(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
        public NgnMessagingEventArgs createFromParcel(Parcel in) {
            return new NgnMessagingEventArgs(in);
        }

        public NgnMessagingEventArgs[] newArray(int size) {
            return new NgnMessagingEventArgs[size];
        }
    };

    public long getSessionId() {
        return sessionId;
    }

    public MessageEventType getEventType() {
        return eventType;
    }

    public String getPhrase() {
        return phrase;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        sessionId = in.readLong();
        eventType = MessageEventType.valueOf(in.readString());
        phrase = in.readString();
        // createByteArray reads back what writeByteArray wrote, so a null payload comes back as
        // null.
        payload = in.createByteArray();
        contentType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        // The event type must be set, since its name is what gets written.
        dest.writeString(eventType.name());
        dest.writeString(phrase);
        dest.writeByteArray(payload);
        dest.writeString(contentType);
    }
}
