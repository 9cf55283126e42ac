/*
 * Sends a text reply to a caller. respondViaSms hands the number and message to the default SMS
 * app through a SENDTO intent when this app is not the default. When it is the default, the text
 * goes out through SmsSender, or, if no text was given, awaitingRejectMessage is set and
 * AdHocMessageFragment is opened to compose one. allowRespondViaSms decides whether a reply may be
 * offered for a call. loadCannedResponses2 supplies the list of ready-made reply texts.
 */
package com.ixvolia.ello.incallui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.InCallLayouts;
import com.ixvolia.ello.ui.AdHocMessageFragment;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.SmsSender;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;

public class RespondViaSmsHelper {

	private static final String PREFS_NAME = null;
	private static final String TAG = RespondViaSmsHelper.class.getSimpleName();

	/**
	 * Set to true just before the custom composer is launched; the shown code never sets it back
	 * to false.
	 */
	public static boolean awaitingRejectMessage = false;


	/**
	 * Takes the prototypes from AppLibRegistry, falling back to the layout resource array when
	 * that is null or empty. Slot i is then replaced by the preference stored under
	 * "KEY_CANNED_RESPONSE_PREF_" + i, if one exists. For example, with 4 prototypes and only key
	 * _2 saved, entry 2 comes from prefs and the rest from prototypes. The result always has
	 * exactly prototypes.length entries.
	 */
	public static ArrayList<String> loadCannedResponses2() {
		log("loadCannedResponses()...");

		final SharedPreferences prefs =
				SmartChatApplication.getInstance().getSharedPreferences(PREFS_NAME, 0);

		final Resources res = SmartChatApplication.getInstance().getResources();
		String[] prototypes = AppLibRegistry.getAppInstance().getCannedResponses();
		if (prototypes == null || prototypes.length < 1) {
			prototypes = res.getStringArray(InCallLayouts.getCannedResponsesRes());
		}

		// Try to load settings for each message.
		// Note: Prefs are unordered, so we need to store
		// the position explicitly in the prefs key.

		final ArrayList<String> responses = new ArrayList<String>(prototypes.length);
		for (int i = 0; i < prototypes.length; i++) {
			final String key = "KEY_CANNED_RESPONSE_PREF_" + i;
			// Index i always equals the current list size, so add(i, …) appends in order.
			responses.add(i, prefs.getString(key, prototypes[i]));
		}
		return responses;
	}

	public static void respondViaSms(final String number, final String message) {
		// Only the default SMS app may write messages itself, so any other case hands off to that
		// app.
		if(!TelephonyUtils.isDefaultSmsApp()) {
			sendMsgAsIntent(number, message);
		} else  {
			if(message != null) {
				AppLog.logDebug(TAG, "message != null");
				sendSMS(number, message);
			} else {
				AppLog.logDebug(TAG, "message == null");
				// The flag is raised before the composer starts, so it is already set once the
				// compose screen is up.
				awaitingRejectMessage = true;
				Intent intent = new Intent(SmartChatApplication.getContext(), AdHocMessageFragment.class);
				intent.putExtra("number", number);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.setAction("intent_custom_reject_message");
				SmartChatApplication.getContext().startActivity(intent);
			}

		}
	}


	/**
	 * Checks are applied in order and the first failure returns false: null call, state other than
	 * 3 or 4, empty number, then restricted presentation. A call passing all four returns true.
	 */
	public static boolean allowRespondViaSms(Call call) {
		log("allowRespondViaSmsForCall(" + call + ")...");

		// First some basic sanity checks:
		if (call == null) {
			AppLog.logTrace(TAG,"allowRespondViaSmsForCall: null ringingCall!");
			return false;
		}

		final int state = call.getState();
		if (!(state == 3 || state == 4)) {
			AppLog.logTrace(TAG,"allowRespondViaSmsForCall: ringingCall not ringing! state = " + state);
			return false;
		}

		final String number = call.getNumber();
		log("- number: '" + number + "'");


		if (TextUtils.isEmpty(number)) {
			AppLog.logTrace(TAG, "allowRespondViaSmsForCall: no incoming number!");
			return false;
		}

		final int presentation = call.getNumberPresentation();
		log("- presentation: " + presentation);
		if (presentation == Call.PRESENTATION_RESTRICTED) {
			AppLog.logDebug(TAG,"allowRespondViaSmsForCall: PRESENTATION_RESTRICTED.");
			return false;
		}
		return true;
	}

	private static void log(String msg) {
		AppLog.logWarning(TAG, msg);
	}

	private static void sendSMS(final String number, String message) {
		AppLog.logDebug(TAG, "Enter sendSMS message: " + message);
		// The fourth argument is true only when Wi-Fi SMS is enabled in FeaturesUtil and
		// SipService.elloCallAvailable is set. The trailing 0 is passed through as given.
		SmsSender.sendSms(SmartChatApplication.getContext(), number, message, 
				FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext()) 
				&& SipService.elloCallAvailable, 0);
	}

	/**
	 * Telephony.Sms.getDefaultSmsPackage needs API 19, and the annotation silences the lint check
	 * for newer APIs.
	 */
	@SuppressLint("NewApi")
	private static void sendMsgAsIntent(final String number, String message) {
		AppLog.logDebug(TAG, "Enter sendMsgAsIntent");
		final String uri = "smsto:" + number;
		// This can return null when no default SMS app is set. In that case the intent is left
		// unpinned below.
		final String smsDefaultPackage = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());
		final Uri address = Uri.parse(uri);
		final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, address);
		// With a null message, the SMS app opens addressed to the number with an empty body.
		if (message != null) {
			smsIntent.putExtra("sms_body", message);
		}

		 if(smsDefaultPackage != null) {
			smsIntent.setPackage(smsDefaultPackage);
		}

		smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SmartChatApplication.getContext().startActivity(smsIntent);
		AppLog.logDebug(TAG, "Exit sendMsgAsIntent");
	}
}
