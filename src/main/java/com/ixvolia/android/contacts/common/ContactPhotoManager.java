/*
 * Holds one app-wide ContactPhotoManager in a static field, created lazily on the first
 * getInstance call and returned to every later caller.
 */
package com.ixvolia.android.contacts.common;

import android.content.Context;

/**
 * Hands out the one photo manager of the app; the conference manager keeps it for callers' photos.
 */
public class ContactPhotoManager {

    private static ContactPhotoManager instance;
    private final Context context;

    private ContactPhotoManager(Context context) {
        this.context = context;
    }

    public static synchronized ContactPhotoManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored instead of the one passed in, so a short-lived
            // activity is not kept alive by the static instance; only the first caller's context
            // is used.
            instance = new ContactPhotoManager(context.getApplicationContext());
        }
        return instance;
    }
}
