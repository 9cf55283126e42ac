/*
 * Holds one timestamped start record with its state, which StartLogger stores as a Gson list.
 * timeString mirrors timeInMs as formatted text and stays in step only through setTimeInMs, which
 * the constructor also uses.
 */
package com.ixvolia.ello.recovery.impl;

import com.selnevan.ello.DateFormats;

import java.util.Date;

public class StartState {

    public enum State {
        START,
        RECOVERY,
        DONTSTART
    }

    private long timeInMs;
    private String timeString;

    private State state;

    public StartState(long timeInMs, State state) {
        setTimeInMs(timeInMs);
        this.state = state;
    }

    public long getTimeInMs() {
        return timeInMs;
    }

    public void setTimeInMs(long timeInMs) {
        this.timeInMs = timeInMs;
        this.timeString = DateFormats.isoFormatMillis.format(new Date(timeInMs));
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
