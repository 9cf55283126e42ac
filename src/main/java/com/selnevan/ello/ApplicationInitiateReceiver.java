/*
 * Handles broadcasts that start or keep the app running. Every broadcast first reads
 * DEACTIVATE_SC_VOLTE_COEXISTS from the Engine config into RegistrationRulesUtil.appDeactivated
 * and returns at once when it is true. Boot broadcasts start NativeService, marked as from boot,
 * only when ACTIVATION_STATUS is set. The restart-timer broadcast either ends the process or
 * starts the Engine when it is not running.
 */
package com.selnevan.ello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class ApplicationInitiateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		
		AppLog.logWarning("SmartChat:ApplicationInitiateReceiver","Enter onReceive : Action : " + action);
		// The shared static flag is written before any action check, so it is refreshed on every
		// broadcast, whatever its action.
		RegistrationRulesUtil.appDeactivated = Engine.initPlugins().getConfig().getBoolean("DEACTIVATE_SC_VOLTE_COEXISTS", 
				NgnConfigKeys.deactivateScVolteCoexists);
		if(RegistrationRulesUtil.appDeactivated) {
			return;
		}
		
		if(Intent.ACTION_BOOT_COMPLETED.equals(action) || 
				"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
			// NativeService starts at boot only once activation has set ACTIVATION_STATUS. The
			// boot_complete extra marks the start as coming from boot.
			if(Engine.initPlugins().getConfig().getBoolean("ACTIVATION_STATUS", 
					ConfigDefaults.activationStatus)) {
				AppLog.logDebug("SmartChat:ApplicationInitiateReceiver", "Starting NativeService");
				Intent nativeServiceIntent=new Intent(context,NativeService.class);
				nativeServiceIntent.putExtra("boot_complete", true);
				context.startService(nativeServiceIntent);
			}
			else {
				AppLog.logDebug("SmartChat:ApplicationInitiateReceiver", "ACTIVATION_STATUS not set");
			}
		}//End if clause
		
		else if(action.equals("com.selnevan.ello.ALARM_APP_RESTART_TIMER")){
			AppLog.logDebug("SmartChat:ApplicationInitiateReceiver", "Enter onReceive : INTENT_APP_RESTART_TIMER");
			AppLog.logWarning("SmartChat:ApplicationInitiateReceiver", "AppRestart fired");
			// When a restart is required the process ends here with System.exit(0), so the Engine
			// check below runs only when no restart is required.
			if(AppLibRegistry.callbacks.isAppRestartRequired()) {
				AppLog.logWarning("SmartChat:ApplicationInitiateReceiver", "System exit is called");
				System.exit(0);
			}
			if(!Engine.initPlugins().isStarted()) {
				AppLog.logWarning("SmartChat:ApplicationInitiateReceiver", "Engine not started, start the Engine");
				Engine.initPlugins().start();
			}
		}
	}//End method onReceive()

}//End of class ApplicationInitiateReceiver
