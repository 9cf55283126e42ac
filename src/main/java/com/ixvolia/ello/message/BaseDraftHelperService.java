/*
 * Runs draft-message commands on an IntentService worker thread. Each intent's extras supply an
 * int "command" (-1 when absent), a ResultReceiver under "receiver" and a DraftsMessageModel under
 * "draftsDataModel". These are passed to a freshly constructed DraftsMessageHelper. Any exception
 * during unpacking or handling is logged and swallowed, so a caller waiting on the receiver gets
 * nothing back.
 */
package com.ixvolia.ello.message;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import com.selnevan.ello.log.AppLog;

public class BaseDraftHelperService extends IntentService {

	/**
	 * The no-argument form is what the system uses to instantiate the service; the string names
	 * the worker thread.
	 */
	public BaseDraftHelperService()
	{
		this("BaseDraftHelperService");
	}

	public BaseDraftHelperService(final String name) {
		super(name);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		AppLog.logWarning("SmartChat:BaseDraftHelperService", "BaseDraftHelperService onStartCommand called...");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		AppLog.logWarning("SmartChat:BaseDraftHelperService","BaseDraftHelperService service started...");
		// Lowers the IntentService worker thread's priority so draft work yields to foreground
		// threads.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (intent != null) {

			int command;
			ResultReceiver receiver;
			final Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					// Without this loader the bundle cannot unmarshal the DraftsMessageModel
					// parcelable it carries.
					bundle.setClassLoader(DraftsMessageModel.class.getClassLoader());

					command = bundle.getInt("command", -1);
					AppLog.logWarning("SmartChat:BaseDraftHelperService","command: "+command);
					receiver = bundle.getParcelable("receiver");

					final DraftsMessageModel draftsDataModel = bundle.<DraftsMessageModel>getParcelable("draftsDataModel");

					// The helper is built with new and used only for its methods; it is not
					// started as a service.
					final DraftsMessageHelper helper = new DraftsMessageHelper();
					helper.handleCommand(command, receiver, draftsDataModel);
					AppLog.logWarning("SmartChat:BaseDraftHelperService","BaseDraftHelper service ended...");
				} catch (final Exception e) {
					AppLog.logVerbose("SmartChat:BaseDraftHelperService", e.toString());
				}
			} else {
				AppLog.logWarning("SmartChat:BaseDraftHelperService","BaseDraftHelperService intent bundle is null");
			}
		}
		else {
			AppLog.logWarning("SmartChat:BaseDraftHelperService","BaseDraftHelperService service intent is null");
		}
	}
}
