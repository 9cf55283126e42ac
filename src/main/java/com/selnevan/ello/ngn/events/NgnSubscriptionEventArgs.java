/*
 * Holds one subscription outcome of a SIP session: the event kind, the response code and phrase,
 * the raw NOTIFY body with its content type, and a conference dialog state. It is built by the
 * public constructor or read back from a Parcel, and read through getters. writeToParcel and
 * readFromParcel must keep the same field order.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.call.ConferenceDialog;

/**
 * A subscription event: the session, what happened, the SIP code and phrase, the NOTIFY body and
 * the kind of dialog.
 */
public class NgnSubscriptionEventArgs extends NgnEventArgs {
    public static final String ACTION_SUBSCRIBTION_EVENT = "SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT";

    private long sessionId;
    private SubscriptionEventType eventType;
    private short sipCode;
    private String phrase;
    private byte[] content;
    private String contentType;
    /**
     * The constructor accepts null here, and writeToParcel turns a null into None.
     */
    private ConferenceDialog.DialogState dialogState;

    public NgnSubscriptionEventArgs(long sessionId, SubscriptionEventType eventType, short sipCode, String phrase,
            byte[] content, String contentType, ConferenceDialog.DialogState dialogState) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
        this.content = content;
        this.contentType = contentType;
        this.dialogState = dialogState;
    }

    /**
     * Only CREATOR calls this constructor, and it passes the parcel to NgnEventArgs.
     */
    private NgnSubscriptionEventArgs(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NgnSubscriptionEventArgs> CREATOR = new Parcelable.Creator<NgnSubscriptionEventArgs>() {
        public NgnSubscriptionEventArgs createFromParcel(Parcel in) {
            return new NgnSubscriptionEventArgs(in);
        }

        public NgnSubscriptionEventArgs[] newArray(int size) {
            return new NgnSubscriptionEventArgs[size];
        }
    };

    public long getSessionId() {
        return sessionId;
    }

    public SubscriptionEventType getEventType() {
        return eventType;
    }

    public short getSipCode() {
        return sipCode;
    }

    public String getPhrase() {
        return phrase;
    }

    /**
     * Returns the stored array itself, so a caller that changes its bytes changes this event.
     */
    public byte[] getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public ConferenceDialog.DialogState getDialogState() {
        return dialogState;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        sessionId = in.readLong();
        eventType = SubscriptionEventType.valueOf(in.readString());
        sipCode = (short) in.readInt();
        phrase = in.readString();
        // createByteArray gives null when writeByteArray was given null, so a missing body stays
        // missing after the round trip.
        content = in.createByteArray();
        contentType = in.readString();
        // writeToParcel always writes a name here, so a copy read back this way never holds a null
        // dialog state; valueOf still throws on a name that is not a DialogState constant.
        dialogState = ConferenceDialog.DialogState.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        // Unlike dialogState, eventType gets no null check and must be set before parceling.
        dest.writeString(eventType.name());
        dest.writeInt(sipCode);
        dest.writeString(phrase);
        dest.writeByteArray(content);
        dest.writeString(contentType);
        // A null state is written as None, so the reading side's valueOf always gets a real
        // constant name.
        dest.writeString(dialogState == null ? ConferenceDialog.DialogState.None.name() : dialogState.name());
    }
}
