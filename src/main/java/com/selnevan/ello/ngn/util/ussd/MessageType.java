package com.selnevan.ello.ngn.util.ussd;

/**
 * Kind of a USSD response the stack reports: the last one, one that asks for a reply, or a failure.
 */
public enum MessageType {
    Success,
    Intermediate,
    Failure
}
