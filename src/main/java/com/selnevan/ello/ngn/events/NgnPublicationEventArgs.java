/*
 * Carries one PUBLISH outcome as a Parcelable: the session id, the event type, the SIP code and
 * the phrase. The write and read methods must handle the fields in the same order: a long, then
 * the event name, an int and the phrase.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A publication event: the session, what happened, and the SIP code and phrase.
 */
public class NgnPublicationEventArgs extends NgnEventArgs {
    public static final String ACTION_PUBLICATION_EVENT = "SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT";

    /**
     * These fields have no initializers because the Parcel constructor fills them from within the
     * base class constructor.
     */
    private long sessionId;
    private PublicationEventType eventType;
    private short sipCode;
    private String phrase;

    public NgnPublicationEventArgs(long sessionId, PublicationEventType eventType, short sipCode, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }

    private NgnPublicationEventArgs(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NgnPublicationEventArgs> CREATOR = new Parcelable.Creator<NgnPublicationEventArgs>() {
        public NgnPublicationEventArgs createFromParcel(Parcel in) {
            return new NgnPublicationEventArgs(in);
        }

        public NgnPublicationEventArgs[] newArray(int size) {
            return new NgnPublicationEventArgs[size];
        }
    };

    public long getSessionId() {
        return sessionId;
    }

    public PublicationEventType getEventType() {
        return eventType;
    }

    public short getSipCode() {
        return sipCode;
    }

    public String getPhrase() {
        return phrase;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        sessionId = in.readLong();
        // valueOf throws IllegalArgumentException for a name with no matching constant.
        eventType = PublicationEventType.valueOf(in.readString());
        // The code travels as an int and is cast back, so a value such as 200 or 486 comes back
        // unchanged.
        sipCode = (short) in.readInt();
        phrase = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeInt(sipCode);
        dest.writeString(phrase);
    }
}
