package com.selnevan.ello.ngn.model;

/**
 * An MMS handed back to the app to be restored into its store.
 */
public class MmsMessage {
}
