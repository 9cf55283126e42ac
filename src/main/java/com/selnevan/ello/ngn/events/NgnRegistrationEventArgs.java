/*
 * Holds one registration outcome of a SIP session, set by the public constructor or read back from
 * a Parcel, and exposes it through getters. writeToParcel and readFromParcel must keep the same
 * field order: the session id as a long, the event type as its constant name, the code as an int,
 * then the phrase.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A registration event: the session, what happened, and the SIP code and phrase.
 */
public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_CHANGED = "SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED";

    private long sessionId;
    private RegistrationEventType eventType;
    private short sipCode;
    private String phrase;

    public NgnRegistrationEventArgs(long sessionId, RegistrationEventType eventType, short sipCode, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }

    /**
     * Only CREATOR calls this constructor, and it hands the parcel to NgnEventArgs instead of
     * setting fields here.
     */
    private NgnRegistrationEventArgs(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(in);
        }

        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };

    public long getSessionId() {
        return sessionId;
    }

    public RegistrationEventType getEventType() {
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
        // Enum.valueOf throws IllegalArgumentException for a name that is not a
        // RegistrationEventType constant and NullPointerException for a null name.
        eventType = RegistrationEventType.valueOf(in.readString());
        // writeToParcel stores the code as an int, and the cast narrows it back, so any value that
        // started as a short round-trips unchanged.
        sipCode = (short) in.readInt();
        phrase = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        // eventType must be non-null here because name() is called on it directly.
        dest.writeString(eventType.name());
        dest.writeInt(sipCode);
        dest.writeString(phrase);
    }
}
