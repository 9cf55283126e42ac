/*
 * Holds the version 36 upgrade step, which only writes a debug log line naming itself.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.log.AppLog;

/**
 * Work that goes with a database upgrade and lies outside the database's own tables.
 */
public class UpgradeTasks {

    /** Version 36 changes no table of the helper; there is nothing beyond it to move. */
    public static void runVersion36Upgrade() {
        AppLog.logDebug("SmartChat:UpgradeTasks", "runVersion36Upgrade");
    }
}
