/*
 * Holds an access point's name and enabled flag, set once in the constructor, readable only
 * through getters, with a debug log entry on each creation.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.log.AppLog;

public class AccessPointItem {
    private String name;
    private boolean enabled;

    public AccessPointItem(String name, boolean enabled) {
        // Logs before the fields are assigned, so the entry shows the raw constructor arguments; a
        // null name is printed as "null" by string concatenation.
        AppLog.logDebug("SmartChat:AccessPointItem", name + " : " + enabled);
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
