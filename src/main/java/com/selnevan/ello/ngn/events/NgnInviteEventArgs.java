/*
 * Carries one call event between components as a Parcelable: the session id, an EventType, the
 * media type and the SIP phrase. writeToParcel and readFromParcel must keep the same field order:
 * a long, then the event name, the media name and the phrase. Enums travel by name, so a parcel
 * holding a name that no longer exists fails in valueOf.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.media.MediaType;

/**
 * A call (INVITE) event: the session, what happened, its media and the SIP phrase.
 */
public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "SmartChat:NgnInviteEventArgs.ACTION_INVITE_EVENT";
    /**
     * The same action string under two names.
     */
    public static final String ACTION_INVITE = ACTION_INVITE_EVENT;
    public static final String EXTRA_INVITE_ARGS = EXTRA_EMBEDDED;

    /**
     * These fields have no initializers because the Parcel constructor fills them from within the
     * base class constructor.
     */
    private long sessionId;
    private EventType eventType;
    private MediaType mediaType;
    private String phrase;

    public NgnInviteEventArgs(long sessionId, EventType eventType, MediaType mediaType, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.phrase = phrase;
    }

    private NgnInviteEventArgs(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            return new NgnInviteEventArgs(in);
        }

        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };

    public long getSessionId() {
        return sessionId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getPhrase() {
        return phrase;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        sessionId = in.readLong();
        // valueOf throws IllegalArgumentException for a name with no matching constant.
        eventType = EventType.valueOf(in.readString());
        mediaType = MediaType.valueOf(in.readString());
        phrase = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        // A null media type is written as None, so it reads back as None rather than null.
        dest.writeString(mediaType == null ? MediaType.None.name() : mediaType.name());
        dest.writeString(phrase);
    }
}
