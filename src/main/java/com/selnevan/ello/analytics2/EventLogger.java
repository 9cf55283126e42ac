package com.selnevan.ello.analytics2;

import android.content.Context;

/**
 * Base type for analytics backends. It holds the API key given at construction and the user id for
 * subclasses to use.
 */
public abstract class EventLogger {

    protected String apiKey = null;
    /**
     * Stays null until a subclass sets it, usually through setUserId.
     */
    protected String userId = null;

    public EventLogger(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Performs tracking of an event
     * 
     * @param count - Value of the event
     * @param names - String array of parameters. How the parameters are used depends on
     *            the subclass.
     */
    public abstract void logEvent(Long count, String... names);

    /**
     * Perform actions at the start of an application session
     * 
     * @param context - the context of the application
     * @param force - start flag; how it is used depends on the subclass
     */
    public abstract void startSession(Context context, boolean force);

    /**
     * Perform actions at the end of an application session
     * 
     * @param context - the context of the application
     */
    public abstract void endSession(Context context);

    /**
     * Allows setting a unique user identifier
     * 
     * @param id - the unique identifier
     */
    public abstract void setUserId(String id);

}
