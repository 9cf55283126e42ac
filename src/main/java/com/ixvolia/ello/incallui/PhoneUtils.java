/*
 * Starts phone activities through SmartChatApplication's context: the dialer in add-call mode, and
 * an ACTION_CALL that routes a number through a gateway URI. Both helpers add
 * FLAG_ACTIVITY_NEW_TASK because they launch from that context rather than from an activity. Each
 * returns false only when startActivity throws ActivityNotFoundException.
 */
package com.ixvolia.ello.incallui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Misc utilities for the phone app.
 */
public class PhoneUtils {

	/**
	 * Opens the dialer in add-call mode.
	 * @param call The current call (not used).
	 * @return True if the dialer activity was started.
	 */
	static boolean startNewCall(CallModeler call) {
		AppLog.logDebug("SmartChat:PhoneUtils","startNewCall");
		boolean result = true;

		final Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The dialer reads this boolean extra to open in add-call mode instead of as a plain
		// dialer.
		intent.putExtra("add_call_mode", true);
		try {
			SmartChatApplication.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppLog.logVerbose("SmartChat:PhoneUtils", "Activity for adding calls isn't found.");
			result = false;
		}

		return result;
	}

	/**
	 * Places the call through the given gateway number. If exactly one responder other than
	 * the listed VoIP apps handles the call intent, it is targeted directly.
	 */
	public static boolean handoutCall(final String number, final String stn) {
		AppLog.logWarning("SmartChat:PhoneUtils","handoutCall : number : "+number+" stn : "+stn);
		final Intent intent = new Intent(Intent.ACTION_CALL, 
				Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The gateway extras name this app's own package as the provider and give "tel:" + stn as
		// the gateway address, alongside the dialed number in the data URI.
		intent.putExtra("com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE", SmartChatApplication.getContext().getPackageName());
		intent.putExtra("com.android.phone.extra.GATEWAY_URI", "tel:"+stn);

		final PackageManager pm = SmartChatApplication.getContext().getPackageManager();
		// Flags 0 means every activity that matches the intent, extras included, is listed,
		// whether or not it is the default.
		final List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);

		final List<ResolveInfo> filtered = new ArrayList<ResolveInfo>();

		boolean result = true;

		for (final ResolveInfo ri : ris) {
			AppLog.logWarning("SmartChat:PhoneUtils",
					"Action call responder package name = " + ri.activityInfo.packageName);
			// A responder is dropped when its lower-cased package name contains any of the four
			// substrings, so the match is case-insensitive and partial.
			if (!ri.activityInfo.packageName.toLowerCase()
					.contains("skype") 
					&& !ri.activityInfo.packageName.toLowerCase()
					.contains("whatsapp") 
					&& !ri.activityInfo.packageName.toLowerCase()
					.contains("talkatone")
					&& !ri.activityInfo.packageName.toLowerCase()
					.contains("dingtone")) {
				filtered.add(ri);
			}
		}
		
		// The intent is pinned only when exactly one responder survives. For example, a dialer
		// plus one excluded VoIP app leaves one entry, and the call goes straight to the dialer.
		// With zero or two or more survivors, the intent stays implicit and the system resolves
		// it.
		if(filtered.size() == 1) {			
			ResolveInfo info = filtered.get(0);
			final String tempPack = info.activityInfo.packageName;
			final String tempClass = info.activityInfo.name;
			intent.setComponent(new ComponentName(tempPack, tempClass));
			AppLog.logWarning("SmartChat:PhoneUtils", "launching ACTION_CALL with package = "+tempPack+" "+tempClass);
		}

		try {
			SmartChatApplication.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppLog.logVerbose("SmartChat:PhoneUtils", "Activity for placing calls isn't found.");
			result = false;
		}

		return result; 
	}


}
