/*
 * Plain field holder for one requested tone, with frequency and attenuation kept as text and
 * duration as an int.
 */
package com.selnevan.ello.ngn.events;

/**
 * A tone that a SIP INFO asks for: frequency, attenuation and duration.
 */
public class ToneInfo {
    public String frequency;
    public String attenuation;
    public int duration;
    public boolean inMilliseconds;
}
