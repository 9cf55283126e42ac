package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnLocationInfo;

/**
 * The device's last known location, for the geolocation that emergency and SMS requests carry.
 */
public class NgnLocationService implements NgnLocationInfo {
    private static final String TAG = "SmartChat:NgnLocationService";
    private Location location;
    private String provider;

    @Override
    public boolean start() {
        AppLog.logDebug(TAG, "starting...");
        refresh();
        return true;
    }

    @Override
    public boolean stop() {
        AppLog.logDebug(TAG, "stopping...");
        return true;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    /** 1 when a location is known, 0 otherwise. */
    @Override
    public int getStatus() {
        return location != null ? 1 : 0;
    }

    /** Reads the newest last-known location of the enabled providers. */
    @Override
    public void refresh() {
        final LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            for (String name : lm.getProviders(true)) {
                final Location last = lm.getLastKnownLocation(name);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                    provider = name;
                }
            }
        } catch (SecurityException e) {
            AppLog.logDebug(TAG, "location permission not granted");
        }
    }
}
