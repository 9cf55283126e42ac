/*
 * Handles a failed SIM check by logging a warning and forcing the registration status to not
 * registered.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.log.AppLog;

/**
 * What follows a failed SIM check before activation.
 */
public class SimCheckUtil {

    /** The SIM cannot be activated: any registration under way is dropped. */
    public static void onSimCheckFailed() {
        AppLog.logWarning("SmartChat:SimCheckUtil", "SIM check failed");
        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_NOT_REGISTERED);
    }
}
