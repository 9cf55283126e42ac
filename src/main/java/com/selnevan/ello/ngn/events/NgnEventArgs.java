/*
 * Base class for engine events that travel as Parcelables. The protected Parcel constructor calls
 * readFromParcel before the subclass constructor body runs. Subclasses therefore restore their
 * fields there and must leave those fields without initializers, which would overwrite the values
 * just read.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the event arguments that the engine broadcasts; they travel in an intent's extras under
 * EXTRA_EMBEDDED (the other extra names are the same key).
 */
public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "SmartChat:NgnEventArgs.EXTRA_EMBEDDED";
    public static final String EXTRA_ARGS = EXTRA_EMBEDDED;
    public static final String EXTRA_EVENT_ARGS = EXTRA_EMBEDDED;

    protected NgnEventArgs() {
    }

    protected NgnEventArgs(Parcel in) {
        readFromParcel(in);
    }

    protected abstract void readFromParcel(Parcel in);

    @Override
    public int describeContents() {
        // These events carry no file descriptors.
        return 0;
    }
}
