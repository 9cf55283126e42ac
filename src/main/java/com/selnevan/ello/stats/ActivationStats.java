/*
 * Records in a process-wide static field the network type passed at activation, logging each value
 * at debug level.
 */
package com.selnevan.ello.stats;

import com.selnevan.ello.log.AppLog;

/**
 * Keeps the network type the service was activated over.
 */
public class ActivationStats {

    /**
     * Holds -1 until recordNetworkType is first called; later calls overwrite it.
     */
    private static int activationNetworkType = -1;

    public static void recordNetworkType(int networkType) {
        activationNetworkType = networkType;
        AppLog.logDebug("SmartChat:ActivationStats", "activation network type : " + networkType);
    }
}
