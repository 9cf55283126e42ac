/*
 * Transfer state of a call, stored and reported by AvSessionBase.
 */
package com.selnevan.ello.ngn.call;

/**
 * Whether a call was transferred (REFER) to this device.
 */
public enum ReferState {
    NONE, REFERRED
}
