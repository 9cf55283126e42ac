/*
 * Detects start loops and switches the app into recovery. restartOrRecover treats a running
 * RecoveryService as the mark left by RecoveryUtilities.doAllRecovery, which starts it before
 * exiting the process. In that case it opens the launcher for the current mode, stops the service
 * and returns false. Otherwise it logs the start with StartLogger and, when too many starts are
 * seen, asks the user through RecoveryOptionUI.
 */
package com.ixvolia.ello.recovery;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.recovery.impl.RecoveryUtilities;
import com.ixvolia.ello.recovery.impl.StartLogger;
import com.ixvolia.ello.ui.MessagesLauncher;
import com.ixvolia.ello.ui.WiFiCallingLauncher;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class RecoveryService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logWarning("SmartChat:RecoveryService","Received start id : " + startId + " : " + intent);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    public static boolean restartOrRecover() {
        boolean bRet = RecoveryUtilities.isServiceRunning(RecoveryService.class);

        //RESTART
        if(bRet){
            Intent i;
            if(AppLibRegistry.getAppInstance().isMessagingMode()) {
                i = new Intent(RecoveryUtilities.getContext(), MessagesLauncher.class);
            }
            else {
                i = new Intent(RecoveryUtilities.getContext(), WiFiCallingLauncher.class);
            }
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RecoveryUtilities.getContext().startActivity(i);
            // Stopping the service clears the mark, so the next start goes through start logging
            // again.
            RecoveryUtilities.stopRecoveryService();
            return false;
        }

        //RECOVERY
        bRet = StartLogger.logStart();
        if (bRet) {
            RecoveryOptionUI.askUser();
        }
        return bRet;
    }
}
