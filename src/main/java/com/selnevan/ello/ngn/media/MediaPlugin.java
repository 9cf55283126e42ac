/*
 * Base state shared by the audio and video plugins: the bound session id, an Android context, and
 * muted and active flags, each read and set through plain accessors.
 */
package com.selnevan.ello.ngn.media;

import android.content.Context;

/**
 * The Java side of a media plugin of the stack, bound to one call session. The engine carries no
 * media of its own: it keeps the plugin's session, context and state.
 */
public abstract class MediaPlugin {
    /**
     * -1 means no session has been bound yet, and setSessionId replaces it.
     */
    protected long sessionId = -1;
    protected Context context;
    protected boolean muted;
    protected boolean active;

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isActive() {
        return active;
    }
}
