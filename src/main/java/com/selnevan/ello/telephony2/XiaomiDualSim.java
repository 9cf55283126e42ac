/*
 * Adapts the dual-SIM device layer to one Xiaomi model. It probes the call log, SMS and MMS
 * providers for the column that records which SIM a row belongs to, places calls with a slot
 * extra, sends texts through a reflected ISms service, and reads per-subscription SIM details by
 * calling TelephonyManager methods reflectively. getInstance8 creates a single instance, and its
 * constructor runs the column probes once, so the column getters return whatever those probes
 * found. TelephonyManager lookups and the SMS package name use the context stored by getInstance8,
 * while provider queries and call launches use AppContext.
 */
package com.selnevan.ello.telephony2;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class XiaomiDualSim extends DeviceManager {
	/**
	 * Created lazily on the first getInstance8 call; the synchronized factory keeps two threads
	 * from both running the constructor's provider queries.
	 */
	static XiaomiDualSim instance = null;
	/**
	 * The reflected send method and the service object are static, so the first successful lookup
	 * is reused by every later send; the parameter list resolved depends on the SDK level, which
	 * is fixed for the process.
	 */
	private static Method sendTextMethod;
	private static Object inst;

	/**
	 * Probes run once here, and the call log is probed before the message tables. When messaging
	 * is disabled, the SMS and MMS columns keep their initial values, and
	 * getSubscriptionIdFromSmsIntent reads under that unchanged SMS key.
	 */
	private XiaomiDualSim() {
		detectCallLogSubscriptionColumn();
		if (AppLibRegistry.getAppInstance().isMessagingEnabled()) {
			detectMmsSubscriptionColumn();
			detectSmsSubscriptionColumn();
		}
		detectIccIdColumn();
	}

	public static synchronized DeviceManager getInstance8(Context context) {
		// The context is replaced on every call, even when the instance already exists, so
		// reflective TelephonyManager lookups always use the most recently passed context.
		DeviceManager.context = context;
		if (instance != null)
			return instance;
		else
			instance = new XiaomiDualSim();
		return instance;
	}

	@Override
	public boolean isSupported() {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"Enter Dual SIM");
		// Both brand and model must match, ignoring case and surrounding spaces; any other model
		// string on a Xiaomi device reports unsupported.
		if (Build.BRAND.toLowerCase().trim().equalsIgnoreCase("Xiaomi")
				&& Build.MODEL.toLowerCase().trim()
						.equalsIgnoreCase("2014818")) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the detected subscription column of the call log table.
	 */
	@Override
	public String getCallLogSubscriptionColumn() {
		return callLogSubscriptionColumn;
	}

	/**
	 * Returns the detected subscription column of the SMS table.
	 */
	@Override
	public String getSmsSubscriptionColumn() {
		return smsSubscriptionColumn;
	}

	/**
	 * Returns the detected ICCID column of the call log table.
	 */
	@Override
	public String getCallLogIccIdColumn() {
		return iccIdColumn;
	}

	/**
	 * Each detected column starts at its initial value and is replaced only when a probe finds one
	 * of its candidate keys; the candidates are tried in the order they are listed.
	 */
	private String smsSubscriptionColumn = "";
	private String smsSimSlotColumnKey = "sim_slot", smsPhoneIdColumnKey = "phone_id", smsSubIdColumnKey = "sub_id",
			smsSimIdColumnKey = "sim_id";
	private String callLogSubscriptionColumn = "", callLogSimNumColumnKey = "simnum",
			callLogSubscriptionIdColumnKey = "subscription_id", callLogSimIdColumnKey = "simid",
			callLogSimIdAltColumnKey = "sim_id";
	private String mmsSubscriptionColumn = "", mmsSimSlotColumnKey = "sim_slot", mmsPhoneIdColumnKey = "phone_id",
			mmsSubIdColumnKey = "sub_id", mmsSimIdColumnKey = "sim_id";
	String iccIdColumn = "", iccIdColumnKey = "iccid", simIdColumnKey = "simid";

	@Override
	public void initiateCall(final Context context, final String num, final int simSlot) {
		AppLog.logWarning("SmartChat:XiaomiTDM",
				"initiateCall : num : " + num + " simSlot : " + simSlot);

		if (num != null) {
			// getSubscriptionId always returns 0 here, so the simSlot extra below is always added.
			int callLogSubscriptionId = getSubscriptionId(simSlot);
			AppLog.logWarning("SmartChat:XiaomiTDM",
					"callLogSubscriptionId : " + callLogSubscriptionId
							+ " callLogSubscriptionColumn : " + getCallLogSubscriptionColumn());
			try {
				String number = num;
				// A raw '#' in a tel URI would begin a URI fragment and cut the number off there,
				// so it is percent-encoded (as %23) before parsing.
				if (number.contains("#")) {
					number = number.replace("#", Uri.encode("#"));
				}
				Intent call = new Intent(Intent.ACTION_CALL);
				call.setData(Uri.parse("tel:" + number));
				// The extra put here is the one isSecondSimCall reads back; a slot of 1 marks a
				// call placed on the second SIM.
				if (callLogSubscriptionId != -1) {
					call.putExtra("simSlot", simSlot);
				}
				// The call is started from the application context rather than the passed one, and
				// starting an activity outside an activity context requires the new-task flag.
				call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getContext().startActivity(call);
				// Logged only after startActivity returns; an ActivityNotFoundException skips the
				// analytics event and is only logged.
				AnalyticsEvents.logCsMo();
			} catch (ActivityNotFoundException e) {
				AppLog.logVerbose("Calling a Phone Number",
						"Call failed" + e.toString());
			}
		}
	}

	/**
	 * Sends a text message through the ISms service, looking up its send method
	 * by reflection.
	 */
	public boolean sendTextMessage(String mAddress, String scAddress, String mText, PendingIntent sentIntent,
			PendingIntent deliveryIntent, int simSlot) {

		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"sendTextMessage_2() : " + mAddress + "---" + scAddress + "---"
						+ mText + " simSlot : " + simSlot);

		try {
			// simSlot appears only in the log line; every message goes to the service object
			// fetched under the name isms2, looked up once and then cached.
			if (inst == null)
				inst = getServiceInterface("isms2", "com.android.internal.telephony.ISms");

			// Below SDK 18 the service method takes five arguments. From 18 on it takes a leading
			// String, filled with the calling package name, before the same five.
			if (android.os.Build.VERSION.SDK_INT < 18) {
				if (sendTextMethod == null) {
					sendTextMethod = ReflectUtils.findDeclaredMethod(inst.getClass(), "sendText", String.class,
							String.class, String.class, PendingIntent.class, PendingIntent.class);
				}

				sendTextMethod.invoke(inst, mAddress, scAddress, mText, sentIntent, deliveryIntent);
			} else {
				if (sendTextMethod == null) {
					sendTextMethod = ReflectUtils.findDeclaredMethod(inst.getClass(), "sendText", String.class,
							String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
				}

				sendTextMethod.invoke(inst, context.getPackageName(), mAddress, scAddress, mText, sentIntent,
						deliveryIntent);
			}
			// Reached only when the invocation returns without throwing, so this method either
			// reports true or throws.
			return true;
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			AppLog.logDebug("SmartChat:XiaomiTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			AppLog.logDebug("SmartChat:XiaomiTDM", "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			AppLog.logDebug("SmartChat:XiaomiTDM", "Exception");
			e.getMessage();
			throw e;
		}
	}

	@Override
	public boolean sendMultipartTextMessage(String destinationAddress, String sc,
			ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents, int simSlot) {
		boolean isSent = false;
		// The sent and delivery intent lists are indexed by part number, so each must hold at
		// least as many entries as parts.
		int i = 0, j = parts.size();

		AppLog.logWarning("SmartChat:XiaomiTDM", 
				"Send Multipart Message : " + destinationAddress
						+ "====" + sc);

		// Each part goes out as its own sendText call. Because sendTextMessage throws on failure,
		// an error stops the loop and leaves later parts unsent.
		for (i = 0; i < j; i++) {
			PendingIntent sentIntent = sentIntents.get(i);
			PendingIntent deliveryIntent = deliveryIntents.get(i);
			isSent = sendTextMessage(destinationAddress, sc, parts.get(i),
					sentIntent, deliveryIntent, simSlot);
		}

		// For an empty parts list this is false; otherwise it is the last part's result, which is
		// always true when no exception was thrown.
		return isSent;
	}

	/**
	 * Detect the manufacturers subscription column for the SMS table in the SMS
	 * database.
	 */
	private void detectSmsSubscriptionColumn() {
		Cursor cursor = null;
		try {
			// A null projection returns every column, so the cursor's column set shows which
			// manufacturer-specific keys the table has.
			cursor = AppContext.getContext().getContentResolver()
					.query(Uri.parse("content://sms/"), null, null, null, null);
			if (cursor != null) {
				int smsSimSlotColumnIndex = cursor
						.getColumnIndex(smsSimSlotColumnKey);
				int smsPhoneIdColumnIndex = cursor
						.getColumnIndex(smsPhoneIdColumnKey);
				int smsSubIdColumnIndex = cursor
						.getColumnIndex(smsSubIdColumnKey);
				int smsSimIdColumnIndex = cursor
						.getColumnIndex(smsSimIdColumnKey);

				// The first match wins: if a table has both sim_slot and sub_id, sim_slot is
				// chosen. If no candidate matches, the column keeps its previous value.
				if (smsSimSlotColumnIndex != -1) {
					smsSubscriptionColumn = smsSimSlotColumnKey;
				} else if (smsPhoneIdColumnIndex != -1) {
					smsSubscriptionColumn = smsPhoneIdColumnKey;
				} else if (smsSubIdColumnIndex != -1) {
					smsSubscriptionColumn = smsSubIdColumnKey;
				} else if (smsSimIdColumnIndex != -1) {
					smsSubscriptionColumn = smsSimIdColumnKey;
				}
			}
		} catch (Exception ex) {
			// Any query failure, such as a missing provider or permission, is only logged, leaving
			// the column at its initial value; the finally block still closes the cursor.
			AppLog.logVerbose("SmartChat:XiaomiTDM", ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Detect the manufacturers subscription column for the call log table in the
	 * phone database.
	 */
	private void detectCallLogSubscriptionColumn() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int callLogSimNumColumnIndex = cursor
						.getColumnIndex(callLogSimNumColumnKey);
				int callLogSubscriptionIdColumnIndex = cursor
						.getColumnIndex(callLogSubscriptionIdColumnKey);
				int callLogSimIdColumnIndex = cursor
						.getColumnIndex(callLogSimIdColumnKey);
				int callLogSimIdColumnIndexAlt = cursor
						.getColumnIndex(callLogSimIdAltColumnKey);

				// Same precedence scheme as the SMS probe: simnum, then subscription_id, then
				// simid, then sim_id.
				if (callLogSimNumColumnIndex != -1) {
					callLogSubscriptionColumn = callLogSimNumColumnKey;
				} else if (callLogSubscriptionIdColumnIndex != -1) {
					callLogSubscriptionColumn = callLogSubscriptionIdColumnKey;
				} else if (callLogSimIdColumnIndex != -1) {
					callLogSubscriptionColumn = callLogSimIdColumnKey;
				} else if (callLogSimIdColumnIndexAlt != -1) {
					callLogSubscriptionColumn = callLogSimIdAltColumnKey;
				}
			}
		} catch (Exception ex) {
			AppLog.logVerbose("SmartChat:XiaomiTDM", ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Detect the manufacturers subscription column for the MMS table in the SMS
	 * database.
	 */
	private void detectMmsSubscriptionColumn() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(Uri.parse("content://mms/"), null, null, null, null);
			if (cursor != null) {
				int mmsSimSlotColumnIndex = cursor
						.getColumnIndex(mmsSimSlotColumnKey);
				int mmsPhoneIdColumnIndex = cursor
						.getColumnIndex(mmsPhoneIdColumnKey);
				int mmsSubIdColumnIndex = cursor
						.getColumnIndex(mmsSubIdColumnKey);
				int mmsSimIdColumnIndex = cursor
						.getColumnIndex(mmsSimIdColumnKey);

				// Same candidate order as the SMS probe, applied to the MMS table.
				if (mmsSimSlotColumnIndex != -1) {
					mmsSubscriptionColumn = mmsSimSlotColumnKey;
				} else if (mmsPhoneIdColumnIndex != -1) {
					mmsSubscriptionColumn = mmsPhoneIdColumnKey;
				} else if (mmsSubIdColumnIndex != -1) {
					mmsSubscriptionColumn = mmsSubIdColumnKey;
				} else if (mmsSimIdColumnIndex != -1) {
					mmsSubscriptionColumn = mmsSimIdColumnKey;
				}
			}
		} catch (Exception ex) {
			AppLog.logVerbose("SmartChat:XiaomiTDM", ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Detect the ICCID column of the call log table in the phone database.
	 */
	private void detectIccIdColumn() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int iccIdColumnIndex = cursor
						.getColumnIndex(iccIdColumnKey);

				// Only the iccid key is checked; when it is absent, getCallLogIccIdColumn returns
				// the initial value.
				if (iccIdColumnIndex != -1) {
					iccIdColumn = iccIdColumnKey;
				}
			}
		} catch (Exception ex) {
			AppLog.logVerbose("SmartChat:XiaomiTDM", ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	@Override
	public int getSubscriptionId(int simSlot) {
		// No slot-to-subscription mapping is done; the slot argument is only logged.
		int subscriptionId = 0;
		AppLog.logDebug("SmartChat:XiaomiTDM",
				"getSubscriptionId : slotId : " + simSlot);


		return subscriptionId;

	}

	@Override
	public String getSubscriberIdBySubId(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getSubscriberIdBySubscriptionId : subscriptionId : " +subscriptionId);
		// Delegates to the reflective TelephonyManager lookup with the method name getSubscriberId
		// and a long parameter.
		return getTelephonyString("getSubscriberId", subscriptionId);
	}

	@Override
	public String getCarrierName(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getLine1NumberBySubscriberId : subscriptionId : "
						+ subscriptionId);
		// The value returned here is the result of getLine1NumberForSubscriber for the given
		// subscription.
		return getTelephonyString("getLine1NumberForSubscriber", subscriptionId);
	}

	@Override
	public int getSimState(int simSlot) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return 0;
		}

		// Returns 0 when the device's TelephonyManager has no getSimState(int) method, the same
		// value returned when no manager is available.
		Method method = ReflectUtils.findDeclaredMethod(
				telephonyManager.getClass(), "getSimState", int.class);
		if (method == null) {
			return 0;
		}

		int simState = -1;
		try {
			simState = (int) method.invoke(telephonyManager, simSlot);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			// A RemoteException or NullPointerException thrown inside getSimState gives 0; any
			// other cause is rethrown unchecked.
			if (e.getCause() instanceof RemoteException) {
				return 0; // Remote exception
			} else if (e.getCause() instanceof NullPointerException) {
				return 0;
			} else {
				throw new RuntimeException(e.getCause());
			}
		}

		return simState;
	}

	@Override
	public String getDeviceIdBySlot(int simSlot) {
		AppLog.logDebug("SmartChat:XiaomiTDM",
				"getDeviceIdBySlotId : simSlot : " + simSlot);
		// The int slot is widened to long, so this resolves getDeviceId(long), not an int
		// overload.
		return getTelephonyString("getDeviceId", simSlot);
	}

	@Override
	public boolean isSecondSimCall(Intent intent) {
		// getIntExtra yields 0 when the extra is absent, so only an explicit slot value of 1 is
		// supported.
		int simSlot = intent.getIntExtra("simSlot", 0);
		return simSlot == 1;
	}

	@Override
	public int getSlotForSubId(long subscriptionId) {
		// Every subscription id maps to slot 0; the argument is only logged.
		int slotId = 0;
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getSlotId : subscriptionId : " +
						subscriptionId);


		return slotId;

	}

	@Override
	public int getSubscriptionIdFromSmsIntent(Intent intent) {
		int subscriptionId = 0;
		AppLog.logDebug("SmartChat:XiaomiTDM",
				"getSubscriptionIdFromSMSDeliverActionIntent");


		Bundle bundle = intent.getExtras();
		// The extra is read under the detected SMS column name. Bundle.getInt gives 0 when that
		// key is absent, and getExtras gives null when the intent has no extras, so the intent
		// must carry extras.
		subscriptionId = bundle.getInt(getSmsSubscriptionColumn());
		// Shifts the zero-based value up by one: an extra of 0 yields 1 and an extra of 1 yields
		// 2, and a missing extra also yields 1.
		subscriptionId += 1;


		return subscriptionId;

	}

	@Override
	public String getSubscriberId(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getSubscriberIdBySubscriptionId : subscriptionId : " +subscriptionId);
		// Returns the result of getSimOperatorName for the subscription, through the same
		// reflective path as the other getters.
		return getTelephonyString("getSimOperatorName", subscriptionId);
	}

	@Override
	public String getVoiceMailNumberBySubId(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyString("getVoiceMailNumber", subscriptionId);
	}

	@Override
	public String getSimOperatorBySubId(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyString("getSimOperator", subscriptionId);
	}

	@Override
	public String getSimCountryIsoBySubId(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyString("getSimCountryIso", subscriptionId);
	}

	@Override
	public String getNetworkCountryIsoBySubId(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyString("getNetworkCountryIso", subscriptionId);
	}

	@Override
	public String getNetworkOperatorBySubId(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getNetworkOperatorBySubscriptionId : subscriptionId : "
						+ subscriptionId);
		return getTelephonyString("getNetworkOperator", subscriptionId);
	}

	@Override
	public String getSimSerialNumberBySubId(long subscriptionId) {
		AppLog.logDebug(
				"SmartChat:XiaomiTDM",
				"getSimSerialNumber : subscriptionId : " + subscriptionId);
		return getTelephonyString("getSimSerialNumber", subscriptionId);
	}

	/**
	 * Calls the TelephonyManager method named by str that takes one long, and returns its String
	 * result. Null means no manager, no such method, or a remote or null-pointer failure inside
	 * the call.
	 */
	protected String getTelephonyString(String str, long subscriptionId) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return null;
		}

		// Only an overload with exactly one long parameter matches; a method taking int or no
		// argument is not found and gives null.
		Method method = ReflectUtils.findDeclaredMethod(
				telephonyManager.getClass(), str, long.class);
		if (method == null) {
			return null;
		}

		String value = null;

		try {
			value = (String) method.invoke(telephonyManager, subscriptionId);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			// Only RemoteException and NullPointerException causes are turned into null; any other
			// cause is rethrown wrapped in a RuntimeException.
			if (e.getCause() instanceof RemoteException) {
				return null; // Remote exception
			} else if (e.getCause() instanceof NullPointerException) {
				return null;
			} else {
				throw new RuntimeException(e.getCause());
			}
		}

		return value;
	}
}
