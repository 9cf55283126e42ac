/*
 * Adapts the app's dual-SIM device layer to one ZTE handset, and isSupported is true only for that
 * brand and model. A single instance is built through getInstance10. Its constructor probes the
 * call log, MMS and SMS content providers once and records which column name each uses for the
 * SIM, which the column getters then return. Outgoing texts go through a hidden SMS service
 * reached by reflection, with the service proxy and its sendText method cached in static fields.
 * Per-subscription and per-slot telephony queries call hidden TelephonyManager getters by
 * reflection, turning remote or null-pointer failures inside them into null or 0.
 */
package com.selnevan.ello.telephony.sim2;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ZteDualSimManager extends DeviceManager {
	/**
	 * Holds the one instance built by getInstance10; it stays null until the first call.
	 */
	static com.selnevan.ello.telephony.sim2.ZteDualSimManager instance = null;

	/**
	 * Each *SubIdColumn field holds the chosen column name, or stays empty when detection found
	 * none of its candidate keys or its query failed; the key fields after it are the candidates,
	 * tried in the order they are declared.
	 */
	private String smsSubIdColumn = "";
	private String smsSimSlotKey = "sim_slot";
	private String smsPhoneIdKey = "phone_id";
	private String smsSubIdKey = "sub_id";
	private String smsSimIdKey = "sim_id";

	private String callLogSubIdColumn = "";
	private String callLogSimNumKey = "simnum";
	private String callLogSubscriptionIdKey = "subscription_id";
	private String callLogSimIdKey = "simid";
	private String callLogSimIdAltKey = "sim_id";

	private String mmsSubIdColumn = "";
	private String mmsSimSlotKey = "sim_slot";
	private String mmsPhoneIdKey = "phone_id";
	private String mmsSubIdKey = "sub_id";
	private String mmsSimIdKey = "sim_id";
	/**
	 * Set to iccidKey only when the call log exposes that column; otherwise it stays empty.
	 */
	String callLogIccidColumn = "";
	String iccidKey = "iccid";
	String simIdKey = "simid";

	/**
	 * Shared by every call once filled; the SDK branch that first fills sendTextMethod fixes which
	 * parameter list it has, and the SDK level does not change while the process runs.
	 */
	private static Method sendTextMethod = null;
	private static Object smsServiceInstance = null;

	/**
	 * Detection runs once per process, on AppContext's resolver rather than the Context passed to
	 * getInstance10; when messaging is disabled the MMS and SMS columns are never probed and stay
	 * empty.
	 */
	private ZteDualSimManager() {
		detectCallLogSubIdColumn();
		if (AppLibRegistry.getAppInstance().isMessagingEnabled()) {
			detectMmsSubIdColumn();
			detectSmsSubIdColumn();
		}
		detectIccidColumn();
	}

	public static synchronized DeviceManager getInstance10(final Context ctx) {
		// The static context is replaced on every call, even after the instance exists, so the
		// reflective telephony calls use the Context from the latest call.
		context = ctx;
		if (instance != null) {
			return instance;
		}
		instance = new com.selnevan.ello.telephony.sim2.ZteDualSimManager();
		return instance;
	}

	@Override
	public boolean isSupported() {
		AppLog.logDebug("SmartChat:ZTETDM", "Enter Dual SIM");
		// Both values are lowercased and then compared ignoring case, so only this exact brand and
		// model, in any letter case and with outer spaces trimmed, return true.
		final String brand = Build.BRAND.toLowerCase().trim();
		final String model = Build.MODEL.toLowerCase().trim();
		if ("ZTE".equalsIgnoreCase(brand) && "ZTE Blade S6 Plus".equalsIgnoreCase(model)) {
			return true;
		}
		return false;
	}

	@Override
	public String getCallLogSubscriptionColumn() {
		return callLogSubIdColumn;
	}

	@Override
	public String getSmsSubscriptionColumn() {
		// Returns the detected SMS column name, which getSubscriptionIdFromSmsIntent uses as an extras key.
		return smsSubIdColumn;
	}

	@Override
	public String getCallLogIccIdColumn() {
		return callLogIccidColumn;
	}

	// Sends through the second SIM's hidden ISms service ("isms2") via reflection.
	public boolean sendTextMessage(final String targetAddress, final String sentFromAddress, final String messageBody,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int simSlot) {
		AppLog.logDebug("SmartChat:ZTETDM", "sendTextMessage_2() : " + targetAddress + "---" + sentFromAddress + "---" + messageBody + " simSlot : " + simSlot);
		try {
			// The proxy is fetched on the first send and kept in the static field for every later
			// send.
			if (smsServiceInstance == null) {
				smsServiceInstance = getServiceInterface("isms2", "com.android.internal.telephony.ISms");
			}

			// Below API 18 the five-argument sendText is looked up; from 18 on, the six-argument
			// form whose first argument is the calling package name.
			if (Build.VERSION.SDK_INT < 18) {
				if (sendTextMethod == null) {
					sendTextMethod = ReflectUtils.findDeclaredMethod(smsServiceInstance.getClass(), "sendText", String.class, String.class,
							String.class, PendingIntent.class, PendingIntent.class);
				}
				sendTextMethod.invoke(smsServiceInstance, new Object[] { targetAddress, sentFromAddress, messageBody, sentIntent, deliveryIntent });
			} else {
				// Newer releases take the calling package as the first argument.
				if (sendTextMethod == null) {
					sendTextMethod = ReflectUtils.findDeclaredMethod(smsServiceInstance.getClass(), "sendText", String.class, String.class, String.class,
							String.class, PendingIntent.class, PendingIntent.class);
				}
				sendTextMethod.invoke(smsServiceInstance, new Object[] { context.getPackageName(), targetAddress, sentFromAddress, messageBody, sentIntent,
						deliveryIntent });
			}
		}

		catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ex) {
			AppLog.logDebug("SmartChat:ZTETDM", "Non-Runtime Exception");
			ex.getMessage();
			throw new ReflectException(ex);
		} catch (InvocationTargetException ite) {
			AppLog.logDebug("SmartChat:ZTETDM", "Runtime Exception");
			ite.getMessage();
			throw new RuntimeException(ite.getCause());
		} catch (Exception e) {
			AppLog.logDebug("SmartChat:ZTETDM", "Exception");
			e.getMessage();
			throw e;
		}
		// Reached only when invoke returned normally.
		return true;
	}

	// Finds which column of the SMS provider holds the SIM slot.
	private void detectSmsSubIdColumn() {

		Cursor cursor = null;
		try {
			// The whole table is queried with no projection only to read its column names; no rows
			// are read.
			final Uri smsUri = Uri.parse("content://sms/");

			final ContentResolver cr = AppContext.getContext().getContentResolver();

			cursor = cr.query(smsUri, null, null, null, null);

			if (cursor != null) {

				final int simSlotColumnIndex = cursor.getColumnIndex(smsSimSlotKey);
				final int phoneIdColumnIndex = cursor.getColumnIndex(smsPhoneIdKey);
				final int subIdColumnIndex = cursor.getColumnIndex(smsSubIdKey);
				final int simIdColumnIndex = cursor.getColumnIndex(smsSimIdKey);
				// The first match wins in the order sim_slot, phone_id, sub_id, sim_id: a table
				// with both phone_id and sim_id yields phone_id.
				if (simSlotColumnIndex != -1) {
					smsSubIdColumn = smsSimSlotKey;
				} else if (phoneIdColumnIndex != -1) {
					smsSubIdColumn = smsPhoneIdKey;
				} else if (subIdColumnIndex != -1) {
					smsSubIdColumn = smsSubIdKey;
				} else if (simIdColumnIndex != -1) {
					smsSubIdColumn = smsSimIdKey;
				}
			}
		}

		catch (final Exception ex) {
			AppLog.logVerbose("SmartChat:ZTETDM", ex.toString());
		} finally {
			// Closing in finally releases the cursor whether detection succeeded or threw.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Finds which column of the call log holds the subscription.
	private void detectCallLogSubIdColumn() {
		Cursor cursor = null;
		try {
			final Uri callLogUri = CallLog.Calls.CONTENT_URI;
			final ContentResolver cr = AppContext.getContext().getContentResolver();

			cursor = cr.query(callLogUri, null, null, null, null);

			if (cursor != null) {

				final int simnumColumnIndex = cursor.getColumnIndex(callLogSimNumKey);
				final int subscriptionIdColumnIndex = cursor.getColumnIndex(callLogSubscriptionIdKey);
				final int simidColumnIndex = cursor.getColumnIndex(callLogSimIdKey);
				final int simIdAltColumnIndex = cursor.getColumnIndex(callLogSimIdAltKey);
				// The order here is simnum, subscription_id, simid, sim_id; a log with both
				// subscription_id and simid reports subscription_id.
				if (simnumColumnIndex != -1) {
					callLogSubIdColumn = callLogSimNumKey;
				} else if (subscriptionIdColumnIndex != -1) {
					callLogSubIdColumn = callLogSubscriptionIdKey;
				} else if (simidColumnIndex != -1) {
					callLogSubIdColumn = callLogSimIdKey;
				} else if (simIdAltColumnIndex != -1) {
					callLogSubIdColumn = callLogSimIdAltKey;
				}
			}
		} catch (final Exception ex) {
			AppLog.logVerbose("SmartChat:ZTETDM", ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Finds which column of the MMS provider holds the SIM slot.
	private void detectMmsSubIdColumn() {
		Cursor cursor = null;
		try {
			final Uri mmsUri = Uri.parse("content://mms/");
			final ContentResolver cr = AppContext.getContext().getContentResolver();

			cursor = cr.query(mmsUri, null, null, null, null);

			if (cursor != null) {
				final int simSlotColumnIndex = cursor.getColumnIndex(mmsSimSlotKey);
				final int phoneIdColumnIndex = cursor.getColumnIndex(mmsPhoneIdKey);
				final int subIdColumnIndex = cursor.getColumnIndex(mmsSubIdKey);
				final int simIdColumnIndex = cursor.getColumnIndex(mmsSimIdKey);
				// Same order as the SMS probe, but the result goes to the separate MMS field.
				if (simSlotColumnIndex != -1) {
					mmsSubIdColumn = mmsSimSlotKey;
				} else if (phoneIdColumnIndex != -1) {
					mmsSubIdColumn = mmsPhoneIdKey;
				} else if (subIdColumnIndex != -1) {
					mmsSubIdColumn = mmsSubIdKey;
				} else if (simIdColumnIndex != -1) {
					mmsSubIdColumn = mmsSimIdKey;
				}
			}
		} catch (final Exception ex) {
			AppLog.logVerbose("SmartChat:ZTETDM", ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Checks whether the call log has an ICCID column.
	private void detectIccidColumn() {
		Cursor cursor = null;
		try {
			final Uri iccidUri = CallLog.Calls.CONTENT_URI;
			final ContentResolver cr = AppContext.getContext().getContentResolver();

			cursor = cr.query(iccidUri, null, null, null, null);

			// Only the iccid key is tried; without it the ICCID column stays empty.
			if (cursor != null) {
				final int uiccIdColumnIndex = cursor.getColumnIndex(iccidKey);
				if (uiccIdColumnIndex != -1) {
					callLogIccidColumn = iccidKey;
				}
			}
		} catch (final Exception ex) {
			AppLog.logVerbose("SmartChat:ZTETDM", ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public int getSubscriptionId(final int simSlot) {
		// Every slot maps to 0, whatever simSlot is.
		int index = 0;
		AppLog.logDebug("SmartChat:ZTETDM", "getSubscriptionId : slotId : " + simSlot);
		return index;
	}

	@Override
	public int getSlotForSubId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getSlotId : subscriptionId : " + subscriptionId);
		// Every subscription id maps to slot 0.
		final int index = 0;
		return index;
	}

	@Override
	public boolean sendMultipartTextMessage(final String to, final String from, final ArrayList<String> smsParts, final ArrayList<PendingIntent> pIndents,
			final ArrayList<PendingIntent> prIntents, final int simSlot) {
		// Each part is sent as a separate sendTextMessage call with the intents at the same index,
		// so both intent lists need at least as many entries as smsParts.
		final int messageCount = smsParts.size();
		AppLog.logWarning("SmartChat:ZTETDM", "Send Multipart Message : " + to + "====" + from);
		boolean isSuccess = false;
		for (int i = 0; i < messageCount; i++) {
			PendingIntent sentIntent = null;
			PendingIntent deliveryIntent = null;

			sentIntent = pIndents.get(i);
			deliveryIntent = prIntents.get(i);
			// isSuccess keeps only the last call's value; because a failed send throws, a
			// non-empty list returns true and an empty one returns false without sending anything.
			isSuccess = sendTextMessage(to, from, smsParts.get(i), sentIntent, deliveryIntent, simSlot);
		}
		return isSuccess;
	}

	@Override
	public boolean isSecondSimCall(final Intent intent) {
		// The intent must carry extras, since getExtras returns null otherwise; an absent simSlot
		// key reads as 0, so only slot 1 counts as the second SIM.
		int value = intent.getExtras().getInt("simSlot");
		return value == 1;
	}

	// Calls a hidden TelephonyManager getter that takes a subscription id.
	protected String invokeTelephonyStringByLong(final String methodName, final long value) {
		String string = null;
		TelephonyManager manager = null;
		// "phone" is the telephony system service name.
		manager = (TelephonyManager) context.getSystemService("phone");
		if (manager == null) {
			return null;
		}
		Method method = null;
		// The getter must take exactly one primitive long; if the manager lacks it, the method
		// returns null instead of throwing.
		method = ReflectUtils.findDeclaredMethod(manager.getClass(), methodName, Long.TYPE);
		if (method == null) {
			return null;
		}
		try {
			string = (String) method.invoke(manager, new Object[] { Long.valueOf(value) });
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException ite) {
			// A RemoteException or NullPointerException raised inside the getter becomes a null
			// result; any other cause is rethrown inside a RuntimeException.
			if ((ite.getCause() instanceof RemoteException)) {
				string = null;
			} else if ((ite.getCause() instanceof NullPointerException)) {
				string = null;
			} else {
				throw new RuntimeException(ite.getCause());
			}
		} catch (IllegalArgumentException iae) {
			throw new ReflectException(iae);
		}
		return string;
	}

	// Calls a hidden TelephonyManager getter that takes a slot index.
	protected String invokeTelephonyStringByInt(final String methodName, final int slot) {
		String string = null;
		TelephonyManager manager = null;
		manager = (TelephonyManager) context.getSystemService("phone");
		if (manager == null) {
			return null;
		}
		Method method = null;
		// Same flow as the long variant, but the getter must take a primitive int slot.
		method = ReflectUtils.findDeclaredMethod(manager.getClass(), methodName, Integer.TYPE);
		if (method == null) {
			return null;
		}
		try {
			string = (String) method.invoke(manager, new Object[] { Integer.valueOf(slot) });
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException ite) {
			if ((ite.getCause() instanceof RemoteException)) {
				string = null;
			} else if ((ite.getCause() instanceof NullPointerException)) {
				string = null;
			} else {
				throw new RuntimeException(ite.getCause());
			}
		} catch (IllegalArgumentException iae) {
			throw new ReflectException(iae);
		}
		return string;
	}

	@Override
	public void initiateCall(final Context context, final String phoneNumber, final int simSlot) {
		AppLog.logWarning("SmartChat:ZTETDM", "initiateCall : num : " + phoneNumber + " simSlot : " + simSlot);
		// A null number skips everything: no intent is started and no analytics event is logged.
		if (phoneNumber != null) {
			final int callLogSubscriptionId = getSubscriptionId(simSlot);
			AppLog.logWarning("SmartChat:ZTETDM", "callLogSubscriptionId : " + callLogSubscriptionId + " callLogSubscriptionColumn : " + getCallLogSubscriptionColumn());

			String sendNum = phoneNumber;
			try {
				// A raw # would start the fragment of the tel: URI and cut the number short, so it
				// is percent-encoded: *123# becomes *123%23.
				if (phoneNumber.contains("#")) {
					sendNum = phoneNumber.replace("#", Uri.encode("#"));
				}

				final Intent callIntent = new Intent("android.intent.action.CALL");
				callIntent.setData(Uri.parse("tel:" + sendNum));
				// getSubscriptionId always returns 0 here, so the simSlot extra is always added.
				if (-1 != callLogSubscriptionId) {
					callIntent.putExtra("simSlot", simSlot);
				}
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an Activity.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getContext().startActivity(callIntent);
				// Logged only after startActivity returned; when no app handles the intent, the
				// catch skips it.
				AnalyticsEvents.logCsMo();
			} catch (android.content.ActivityNotFoundException ex) {
				AppLog.logVerbose("Calling a Phone Number", "Call failed" + ex.toString());
			}
		}
	}

	@Override
	public String getSubscriberIdBySubId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
		// Reads the hidden getSubscriberId getter that takes the id as a long.
		return invokeTelephonyStringByLong("getSubscriberId", subscriptionId);
	}

	@Override
	public String getSubscriberId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
		// Returns what the hidden getSimOperatorName getter gives for this id.
		return invokeTelephonyStringByLong("getSimOperatorName", subscriptionId);
	}

	@Override
	public int getSimState(final int simSlot) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
		if (manager == null) {
			// 0 is TelephonyManager.SIM_STATE_UNKNOWN, returned when the manager or the int-taking
			// getSimState is unavailable.
			return 0;
		}
		Method method = ReflectUtils.findDeclaredMethod(manager.getClass(), "getSimState", Integer.TYPE);
		if (method == null) {
			return 0;
		}

		int value;
		try {
			// The boxed Integer result is unboxed here; remote and null-pointer failures inside
			// the call fall back to 0, as the string getters fall back to null.
			value = (Integer) method.invoke(manager, new Object[] { Integer.valueOf(simSlot) });
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException ite) {
			if ((ite.getCause() instanceof RemoteException)) {
				value = 0;
			} else if ((ite.getCause() instanceof NullPointerException)) {
				value = 0;
			} else {
				throw new RuntimeException(ite.getCause());
			}
		} catch (IllegalArgumentException iae) {
			throw new ReflectException(iae);
		}
		return value;
	}

	@Override
	public String getCarrierName(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getLine1NumberBySubscriberId : subscriptionId : " + subscriptionId);
		// Returns the line number that the hidden getLine1NumberForSubscriber getter gives for
		// this id.
		return invokeTelephonyStringByLong("getLine1NumberForSubscriber", subscriptionId);
	}

	@Override
	public String getDeviceIdBySlot(final int simSlot) {
		AppLog.logDebug("SmartChat:ZTETDM", "getDeviceIdBySlotId : simSlot : " + simSlot);
		// The slot is passed as an int, so the int-taking getDeviceId overload is required.
		return invokeTelephonyStringByInt("getDeviceId", simSlot);
	}

	@Override
	public String getVoiceMailNumberBySubId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
		return invokeTelephonyStringByLong("getVoiceMailNumber", subscriptionId);
	}

	@Override
	public String getSimOperatorBySubId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		return invokeTelephonyStringByLong("getSimOperator", subscriptionId);
	}

	@Override
	public String getSimCountryIsoBySubId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		return invokeTelephonyStringByLong("getSimCountryIso", subscriptionId);
	}

	@Override
	public String getNetworkCountryIsoBySubId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		return invokeTelephonyStringByLong("getNetworkCountryIso", subscriptionId);
	}

	@Override
	public String getNetworkOperatorBySubId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		return invokeTelephonyStringByLong("getNetworkOperator", subscriptionId);
	}

	@Override
	public int getSubscriptionIdFromSmsIntent(final Intent intent) {
		AppLog.logDebug("SmartChat:ZTETDM", "getSubscriptionIdFromSMSDeliverActionIntent");
		// The extra under the detected SMS column is read and shifted by one: 0 gives 1 and 1
		// gives 2; when the extra is absent, getInt yields 0, so the result is 1.
		final int simSlot = intent.getExtras().getInt(getSmsSubscriptionColumn()) + 1;
		return simSlot;
	}

	@Override
	public String getSimSerialNumberBySubId(final long subscriptionId) {
		AppLog.logDebug("SmartChat:ZTETDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
		// Yields null when the manager has no getSimSerialNumber(long) or the call fails remotely
		// or with a null pointer.
		return invokeTelephonyStringByLong("getSimSerialNumber", subscriptionId);
	}
}
