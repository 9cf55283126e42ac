/*
 * Declares access to an Android Location, its provider String and an int status, with refresh as
 * the only void method.
 */
package com.selnevan.ello.ngn.store;

import android.location.Location;

public interface NgnLocationInfo extends MessagingBase {

    Location getLocation();

    String getProvider();

    int getStatus();

    void refresh();
}
