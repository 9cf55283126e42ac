/*
 * Adapts a dual-SIM device abstraction for a fixed set of handsets by reaching hidden telephony
 * interfaces through reflection. A lazily created singleton probes the call log, SMS and MMS
 * providers once to learn which column records the SIM of each row, and getters hand those column
 * names to callers. Sending texts and resolving subscription ids go through the ISms and ISub
 * service proxies, whose proxies and looked-up methods are cached in static fields after first
 * use. TelephonyManager queries are found by method name on each call, and calls are placed
 * through an explicit intent that carries the chosen slot.
 */
package com.selnevan.ello.sim;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Failures while looking up services and methods surface as ReflectException, and failures raised
 * inside an invoked method surface as RuntimeException wrapping the cause. The TelephonyManager
 * helpers instead ignore remote and null-pointer causes and return their default.
 */
public class MicromaxTdmSimManager extends DeviceManager {

	/**
	 * Created on the first getInstance3 call and reused afterwards.
	 */
	static MicromaxTdmSimManager instance = null;
	/**
	 * Each group lists candidate column names. The matching *SubscriptionColumn starts empty and
	 * stays empty when the provider has none of them or when probing fails.
	 */
	private String smsSubscriptionColumn = "", smsSlotColumnName = "sim_slot",
			smsPhoneIdColumnName = "phone_id", smsSubIdColumnName = "sub_id",
			smsSimIdColumnName = "sim_id";
	private String callLogSubscriptionColumn = "", callLogSlotColumnName = "simnum",
			callLogSubIdColumnName = "subscription_id", callLogSimIdColumnName = "simid",
			callLogSimIdAltColumnName = "sim_id";
	private String mmsSubscriptionColumn = "", mmsSlotColumnName = "sim_slot",
			mmsPhoneIdColumnName = "phone_id", mmsSubIdColumnName = "sub_id",
			mmsSimIdColumnName = "sim_id";
	/**
	 * Set to "iccid" only if the call log exposes that column.
	 */
	String iccidColumn = "", iccidColumnName = "iccid";

	/**
	 * Probing runs once, in the constructor, using the app-wide context from AppContext rather
	 * than the one given to getInstance3. SMS and MMS are probed only when the app has SMS
	 * enabled, so otherwise their columns remain empty.
	 */
	private MicromaxTdmSimManager() {
		loadCallLogColumns();
		if (AppLibRegistry.getAppInstance().isSmsEnabled()) {
			loadMmsColumns();
			loadSmsColumns();
		}
		loadIccidColumn();
	}

	/**
	 * Every call replaces the shared context used by the telephony helpers, even when the instance
	 * already exists. Synchronization keeps two concurrent first calls from building two
	 * instances.
	 */
	public static synchronized DeviceManager getInstance3(Context ctx) {
		context = ctx;
		if (null != instance) {
			return instance;
		} else {
			instance = new MicromaxTdmSimManager();
			return instance;
		}
	}

	/**
	 * Brand and model are each matched case-insensitively, and any listed brand pairs with any
	 * listed model. For example, brand "sony" with model "E471" also passes, while a listed brand
	 * with an unlisted model returns false.
	 */
	@Override
	public boolean isSupported() {
		AppLog.logDebug("SmartChat:MicromaxTDM", "Enter Dual SIM");
		String deviceBrand = Build.BRAND.toLowerCase().trim();
		String deviceModel = Build.MODEL.toLowerCase().trim();
		if (("micromax".equalsIgnoreCase(deviceBrand) || "sony".equalsIgnoreCase(deviceBrand)
				|| "Intex".equalsIgnoreCase(deviceBrand) || "Asus".equalsIgnoreCase(deviceBrand)
				|| "Xiaomi".equalsIgnoreCase(deviceBrand))
				&& ("micromax e471".equalsIgnoreCase(deviceModel)
						|| "Redmi 2 Prime".equalsIgnoreCase(deviceModel)
						|| "E2363".equalsIgnoreCase(deviceModel)
						|| "E471".equalsIgnoreCase(deviceModel)
						|| "ASUS_Z00AD".equalsIgnoreCase(deviceModel)))
			return true;
		return false;
	}

	@Override
	public String getCallLogSubscriptionColumn() {
		return callLogSubscriptionColumn;
	}

	@Override
	public String getSmsSubscriptionColumn() {
		return smsSubscriptionColumn;
	}

	@Override
	public String getCallLogIccIdColumn() {
		return iccidColumn;
	}

	/**
	 * Proxy for the ISms service and its send method, fetched on the first send and shared by all
	 * later sends.
	 */
	private static Object smsService;
	private static Method sendTextMethod;

	/**
	 * Resolves the slot to a subscription id, then calls sendTextForSubscriber on the ISms proxy.
	 * Returns true when the call completes; any failure is thrown rather than reported as false.
	 */
	public boolean sendTextMessage(String destAddr, String scAddr, String msg,
			PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot) {
		AppLog.logDebug("SmartChat:MicromaxTDM", "sendTextMessage : " + destAddr + "---" + scAddr
				+ "---" + msg + " simSlot : " + simSlot);

		long subscriptionId = getSubscriptionId(simSlot);
		AppLog.logDebug("SmartChat:MicromaxTDM", "subscriptionId : " + subscriptionId);
		try {
			if (smsService == null)
				smsService = getServiceInterface("isms", "com.android.internal.telephony.ISms");
			// Before API 18 the hidden method takes no calling package, so the six-argument form
			// is used; from 18 on, the package name comes second. The SDK level does not change at
			// runtime, so only one form is ever cached.
			if (Build.VERSION.SDK_INT < 18) {
				if (sendTextMethod == null)
					sendTextMethod = ReflectUtils.findDeclaredMethod(smsService.getClass(),
							"sendTextForSubscriber", long.class, String.class, String.class,
							String.class, PendingIntent.class, PendingIntent.class);
				sendTextMethod.invoke(smsService, subscriptionId, destAddr, scAddr, msg,
						sentIntent, deliveryIntent);
			} else {
				if (sendTextMethod == null)
					sendTextMethod = ReflectUtils.findDeclaredMethod(smsService.getClass(),
							"sendTextForSubscriber", long.class, String.class, String.class,
							String.class, String.class, PendingIntent.class,
							PendingIntent.class);
				// context is the shared field set by getInstance3, so getInstance3 must have run
				// before a send on API 18 or later.
				sendTextMethod.invoke(smsService, subscriptionId, context.getPackageName(),
						destAddr, scAddr, msg, sentIntent, deliveryIntent);
			}
			return true;
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Runtime Exception");
			e.getMessage();
			// Unwraps the exception thrown inside the service method so callers see its own cause.
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Exception");
			e.getMessage();
			throw e;
		}
	}

	/**
	 * Picks the first present column in the order sim_slot, phone_id, sub_id, sim_id. For
	 * instance, a provider exposing both sub_id and sim_id yields "sub_id". Query errors are only
	 * logged and leave the column empty, and the cursor is closed on every path.
	 */
	private void loadSmsColumns() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(Uri.parse("content://sms/"), null, null, null, null);
			if (cursor != null) {
				int slotColumnIndex = cursor.getColumnIndex(smsSlotColumnName);
				int phoneColumnIndex = cursor.getColumnIndex(smsPhoneIdColumnName);
				int subColumnIndex = cursor.getColumnIndex(smsSubIdColumnName);
				int simColumnIndex = cursor.getColumnIndex(smsSimIdColumnName);
				if (slotColumnIndex != -1)
					smsSubscriptionColumn = smsSlotColumnName;
				else if (phoneColumnIndex != -1)
					smsSubscriptionColumn = smsPhoneIdColumnName;
				else if (subColumnIndex != -1)
					smsSubscriptionColumn = smsSubIdColumnName;
				else if (simColumnIndex != -1)
					smsSubscriptionColumn = smsSimIdColumnName;
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:MicromaxTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same probe over the call log, in the order simnum, subscription_id, simid, sim_id.
	 */
	private void loadCallLogColumns() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int slotColumnIndex = cursor.getColumnIndex(callLogSlotColumnName);
				int subColumnIndex = cursor.getColumnIndex(callLogSubIdColumnName);
				int simColumnIndex = cursor.getColumnIndex(callLogSimIdColumnName);
				int simAltColumnIndex = cursor.getColumnIndex(callLogSimIdAltColumnName);
				if (slotColumnIndex != -1)
					callLogSubscriptionColumn = callLogSlotColumnName;
				else if (subColumnIndex != -1)
					callLogSubscriptionColumn = callLogSubIdColumnName;
				else if (simColumnIndex != -1)
					callLogSubscriptionColumn = callLogSimIdColumnName;
				else if (simAltColumnIndex != -1)
					callLogSubscriptionColumn = callLogSimIdAltColumnName;
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:MicromaxTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same probe as loadSmsColumns, over the MMS provider.
	 */
	private void loadMmsColumns() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(Uri.parse("content://mms/"), null, null, null, null);
			if (cursor != null) {
				int slotColumnIndex = cursor.getColumnIndex(mmsSlotColumnName);
				int phoneColumnIndex = cursor.getColumnIndex(mmsPhoneIdColumnName);
				int subColumnIndex = cursor.getColumnIndex(mmsSubIdColumnName);
				int simColumnIndex = cursor.getColumnIndex(mmsSimIdColumnName);
				if (slotColumnIndex != -1)
					mmsSubscriptionColumn = mmsSlotColumnName;
				else if (phoneColumnIndex != -1)
					mmsSubscriptionColumn = mmsPhoneIdColumnName;
				else if (subColumnIndex != -1)
					mmsSubscriptionColumn = mmsSubIdColumnName;
				else if (simColumnIndex != -1)
					mmsSubscriptionColumn = mmsSimIdColumnName;
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:MicromaxTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Queries the call log a second time, separately from loadCallLogColumns, and checks only for
	 * the iccid column.
	 */
	private void loadIccidColumn() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int iccidColumnIndex = cursor.getColumnIndex(iccidColumnName);
				if (iccidColumnIndex != -1)
					iccidColumn = iccidColumnName;
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:MicromaxTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Proxy and method cached on first use. This ISub proxy is fetched separately from
	 * slotIdService below.
	 */
	private static Object subIdService;
	private static Method getSubIdMethod;

	/**
	 * Asks ISub.getSubId for the slot, which returns an array of ids, and keeps only the first
	 * entry, narrowed from long to int. A null array gives -1, while an empty array fails on the
	 * index and is rethrown by the last catch.
	 */
	@Override
	public int getSubscriptionId(int slotId) {
		AppLog.logDebug("SmartChat:MicromaxTDM", "getSubscriptionId : slotId : " + slotId);
		try {
			if (subIdService == null)
				subIdService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
			if (getSubIdMethod == null)
				getSubIdMethod = ReflectUtils.findDeclaredMethod(subIdService.getClass(),
						"getSubId", int.class);
			long[] subId = (long[]) getSubIdMethod.invoke(subIdService, slotId);
			if (subId != null) {
				// The narrowing keeps the low 32 bits, so an id outside the int range comes back
				// altered.
				long subscription = subId[0];
				return (int) subscription;
			} else {
				return -1;
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Exception");
			e.getMessage();
			throw e;
		}
	}

	private static Object slotIdService;
	private static Method getSlotIdMethod;

	/**
	 * Reverse of getSubscriptionId: asks ISub.getSlotId for the slot holding the given
	 * subscription, with the same exception mapping.
	 */
	@Override
	public int getSlotForSubId(long subId) {
		AppLog.logDebug("SmartChat:MicromaxTDM", "getSlotId : subscriptionId : " + subId);
		try {
			if (slotIdService == null)
				slotIdService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
			if (getSlotIdMethod == null)
				getSlotIdMethod = ReflectUtils.findDeclaredMethod(slotIdService.getClass(),
						"getSlotId", long.class);
			// The boxed Integer is unboxed here, so a null reply throws NullPointerException,
			// which the final catch rethrows.
			return (Integer) getSlotIdMethod.invoke(slotIdService, subId);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			AppLog.logDebug("SmartChat:MicromaxTDM", "Exception");
			e.getMessage();
			throw e;
		}
	}

	/**
	 * Sends each part as its own text message instead of one multipart submission, pairing part j
	 * with sentIntents[j] and deliveryIntents[j]. Both lists therefore need at least as many
	 * entries as messages. An empty list sends nothing and returns false. Otherwise the result is
	 * true, because sendTextMessage either returns true or throws, and a throw stops the loop at
	 * the failing part.
	 */
	@Override
	public boolean sendMultipartTextMessage(String destinationAddress, String scAddress,
			ArrayList<String> messages, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents, int simSlot) {
		boolean result = false;
		int messageCount = messages.size();
		AppLog.logWarning("SmartChat:MicromaxTDM", "Send Multipart Message : "
				+ destinationAddress + "====" + scAddress);
		for (int j = 0; j < messageCount; j++) {
			PendingIntent sentIntent = sentIntents.get(j);
			PendingIntent deliveryIntent = deliveryIntents.get(j);
			result = sendTextMessage(destinationAddress, scAddress, messages.get(j), sentIntent,
					deliveryIntent, simSlot);
		}
		return result;
	}

	/**
	 * Reads the int extra "simSlot" that initiateCall attaches. A missing extra reads as 0 and
	 * gives false, while an intent with no extras bundle throws.
	 */
	@Override
	public boolean isSecondSimCall(Intent intent) {
		int result = intent.getExtras().getInt("simSlot");
		if (result == 1)
			return true;
		else
			return false;
	}

	/**
	 * Looks up a TelephonyManager method by name that takes one long, invokes it and casts the
	 * result to String. Returns null when the service or method is absent, or when the call fails
	 * with a RemoteException or NullPointerException inside. Other failures inside are rethrown
	 * wrapped, and access or argument errors become ReflectException.
	 */
	protected String getTelephonyStringBySubscription(String methodName, long subscriptionId) {
		String result = null;
		TelephonyManager sm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (null == sm) {
			return null;
		}

		// The lookup is not cached, so every call repeats it.
		Method m = ReflectUtils.findDeclaredMethod(sm.getClass(), methodName, long.class);
		if (null == m) {
			return null;
		}

		try {
			result = (String) m.invoke(sm, subscriptionId);
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException) {
				// ignore
			} else if (e.getCause() instanceof NullPointerException) {
				// ignore
			} else {
				throw new RuntimeException(e.getCause());
			}
		}

		return result;
	}

	/**
	 * Same contract as getTelephonyStringBySubscription, for methods that take an int slot.
	 */
	protected String getTelephonyStringBySlot(String methodName, int simSlot) {
		String result = null;
		TelephonyManager sm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (null == sm) {
			return null;
		}
		Method m = ReflectUtils.findDeclaredMethod(sm.getClass(), methodName, int.class);
		if (null == m) {
			return null;
		}
		try {
			result = (String) m.invoke(sm, simSlot);
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException) {
				// ignore
			} else if (e.getCause() instanceof NullPointerException) {
				// ignore
			} else {
				throw new RuntimeException(e.getCause());
			}
		}
		return result;
	}

	/**
	 * Does nothing for a null number. The slot's subscription id is resolved first so that the
	 * extra decision below can use it.
	 */
	@Override
	public void initiateCall(Context context, String number, int simSlotId) {
		AppLog.logWarning("SmartChat:MicromaxTDM", "initiateCall : num : " + number + " simSlot : "
				+ simSlotId);
		if (number != null) {
			int callLogSubscriptionId = getSubscriptionId(simSlotId);
			AppLog.logWarning("SmartChat:MicromaxTDM", "callLogSubscriptionId : "
					+ callLogSubscriptionId + " callLogSubscriptionColumn : " + getCallLogSubscriptionColumn());
			try {
				// Uri.parse treats '#' as the start of a fragment, so it is encoded as %23. This
				// keeps a code such as *123# whole in the dialled number.
				if (number.contains("#")) {
					String numb = number.replace("#", Uri.encode("#"));
					number = numb;
				}

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// Addresses the telecom package directly, so the intent goes to that handler
				// rather than to whichever app would otherwise resolve ACTION_CALL.
				callIntent.setPackage("com.android.server.telecom");
				callIntent.setData(Uri.parse("tel:" + number));
				// The simSlot extra is added only when a subscription was found. getSubscriptionId
				// returns -1 for a null id array, which is compared here against
				// INVALID_SUBSCRIPTION_ID.
				if (android.telephony.SubscriptionManager.INVALID_SUBSCRIPTION_ID != callLogSubscriptionId)
					callIntent.putExtra("simSlot", simSlotId);
				// Needed because the activity is started from the application context rather than
				// from an activity.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getContext().startActivity(callIntent);
				AnalyticsEvents.logCsMo();
			} catch (ActivityNotFoundException e) {
				AppLog.logVerbose("Calling a Phone Number", "Call failed" + e.toString());
			}
		}
	}

	/**
	 * Delegates to TelephonyManager.getSubscriberId for the subscription. Returns null in the
	 * cases getTelephonyStringBySubscription ignores.
	 */
	@Override
	public String getSubscriberIdBySubId(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM", "getSubscriberIdBySubscriptionId : subscriptionId : "
				+ sub);
		return getTelephonyStringBySubscription("getSubscriberId", sub);
	}

	/**
	 * Returns getSimOperatorName for the subscription through the same reflective helper.
	 */
	@Override
	public String getSubscriberId(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM",
				"getSimOperatorNameBySubscriptionId : subscriptionId : " + sub);
		return getTelephonyStringBySubscription("getSimOperatorName", sub);
	}

	/**
	 * Reflectively calls TelephonyManager.getSimState(int) for the slot. The result starts as
	 * SIM_STATE_UNKNOWN and stays so when the service or method is missing or the call fails with
	 * an ignored cause.
	 */
	@Override
	public int getSimState(int simSlotId) {
		int result = TelephonyManager.SIM_STATE_UNKNOWN;
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (null == telephony) {
			return result;
		}

		Method m = ReflectUtils.findDeclaredMethod(telephony.getClass(), "getSimState", int.class);
		if (null == m) {
			return result;
		}

		try {
			result = (Integer) m.invoke(telephony, simSlotId);
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException) {
				// ignore
			} else if (e.getCause() instanceof NullPointerException) {
				// ignore
			} else {
				throw new RuntimeException(e.getCause());
			}
		}

		return result;
	}

	/**
	 * Returns getLine1NumberForSubscriber for the subscription through the shared helper.
	 */
	@Override
	public String getCarrierName(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM",
				"getLine1NumberBySubscriberId : subscriptionId : " + sub);
		return getTelephonyStringBySubscription("getLine1NumberForSubscriber", sub);
	}

	/**
	 * Per-slot lookup through getDeviceId(int), null on the helper's ignored failures.
	 */
	@Override
	public String getDeviceIdBySlot(int simSlotId) {
		AppLog.logDebug("SmartChat:MicromaxTDM", "getDeviceIdBySlotId : simSlot : " + simSlotId);
		return getTelephonyStringBySlot("getDeviceId", simSlotId);
	}

	@Override
	public String getVoiceMailNumberBySubId(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM",
				"getVoiceMailNumberBySubscriptionId : subscriptionId : " + sub);
		return getTelephonyStringBySubscription("getVoiceMailNumber", sub);
	}

	@Override
	public String getSimOperatorBySubId(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM", "getSimOperatorBySubscriptionId : subscriptionId : "
				+ sub);
		return getTelephonyStringBySubscription("getSimOperator", sub);
	}

	@Override
	public String getSimCountryIsoBySubId(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM",
				"getSimCountryIsoBySubscriptionId : subscriptionId : " + sub);
		return getTelephonyStringBySubscription("getSimCountryIso", sub);
	}

	@Override
	public String getNetworkCountryIsoBySubId(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM",
				"getNetworkCountryIsoBySubscriptionId : subscriptionId : " + sub);
		return getTelephonyStringBySubscription("getNetworkCountryIso", sub);
	}

	@Override
	public String getNetworkOperatorBySubId(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM",
				"getNetworkOperatorBySubscriptionId : subscriptionId : " + sub);
		return getTelephonyStringBySubscription("getNetworkOperator", sub);
	}

	/**
	 * Reads the long extra "subscription" and narrows it to int. A missing extra gives 0, and an
	 * intent without extras throws.
	 */
	@Override
	public int getSubscriptionIdFromSmsIntent(Intent intent) {
		return (int) intent.getExtras().getLong("subscription");
	}

	/**
	 * Returns getSimSerialNumber for the subscription, or null when the helper ignores the
	 * failure.
	 */
	@Override
	public String getSimSerialNumberBySubId(long sub) {
		AppLog.logDebug("SmartChat:MicromaxTDM", "getSimSerialNumber : subscriptionId : " + sub);
		return getTelephonyStringBySubscription("getSimSerialNumber", sub);

	}

}
