/*
 * Reads per-SIM-slot telephony values (subscriber id, operator, country codes, SIM serial,
 * voicemail and line number, device id) through one process-wide instance. getSubscriberId2 picks
 * its path by API level: public subscription APIs from 22 up, hidden methods reached by reflection
 * on 21, and DeviceManager below that. On dual-SIM devices at API 21 or higher, most per-slot
 * getters call getSubscriberId2 first and query DeviceManager only when it returns non-null.
 * Otherwise they read the default TelephonyManager. The system managers are fetched lazily from
 * the application context and cached in the instance fields.
 */
package com.selnevan.ello.device;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.logging.AppLogger;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import junit.framework.Assert;

public class TelephonyWrapper {

	/**
	 * getInstance overwrites this on every call, but the manager lookups below take their context
	 * from SmartChatApplication.getContext(), not from this field.
	 */
	protected static Context context;
	/**
	 * Built once on the first getInstance call and returned to every later caller; getInstance is
	 * synchronized, so concurrent first calls cannot build two.
	 */
	protected static TelephonyWrapper instance;

	SubscriptionManager subscriptionManager;
	TelephonyManager telephonyManager;

	private TelephonyWrapper() {
		// Filled eagerly because several getters read the field directly rather than through
		// getTelephonyManager; their null checks cover a null from getSystemService.
		telephonyManager  = getTelephonyManager();
	}

	/**
	 * The passed context only replaces the static field; an existing instance is returned
	 * unchanged and keeps its cached managers.
	 */
	public static synchronized TelephonyWrapper getInstance(Context context) {
		TelephonyWrapper.context = context;

		TelephonyWrapper result;
		if (instance != null) {
			result = instance;
		} else {
			instance = new TelephonyWrapper();
			result = instance;
		}
		return result;
	}

	/**
	 * Caches the first non-null result; if getSystemService returns null, the lookup is retried on
	 * the next call.
	 */
	private TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			Context context = SmartChatApplication.getContext();
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}

	/**
	 * Only reached on the API 22 and higher branches, the level at which the subscription service
	 * and SubscriptionManager exist.
	 */
	private SubscriptionManager getSubscriptionManager() {
		if (subscriptionManager == null) {
			Context context = SmartChatApplication.getContext();
			subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		}
		return subscriptionManager;
	}

	/**
	 * Zero or more is valid, so 0 gives true and -1 gives false. The same rule also serves for
	 * subscription ids below.
	 */
	public static boolean isValidSlotIndex(int invalidSlot) {
		return invalidSlot > -1;
	}

	/**
	 * Same test as isValidSlotIndex: 0 and up pass, -1 fails.
	 */
	public static boolean isValidSubscriptionId(int invalidSlot) {
		return invalidSlot > -1;
	}


	/**
	 * Any exception from the three API-level branches is caught, so the lookup result stays null
	 * and only the length filter and the single-SIM fallback below decide what is returned.
	 */
	public String getSubscriberId2(int slotId) {
		String subscriberId = null;

		try {
			if (Build.VERSION.SDK_INT >= 22) {
				SubscriptionManager subscriptionManager = getSubscriptionManager();
				// slotId is a SIM slot index here; it is mapped to its active subscription, and
				// that subscription id goes to getSubscriberId(int), found by reflection.
				SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
				int subscriptionId;
				// subscriptionId is assigned inside the condition and then checked with the
				// slot-index rule, so only subscription ids of 0 or more are passed on.
				if (subscriptionInfo != null && isValidSlotIndex((subscriptionId = subscriptionInfo.getSubscriptionId()))) {
					Method method = ReflectUtils.findDeclaredMethod(getTelephonyManager().getClass(), "getSubscriberId",
							int.class);
					subscriberId = (String) method.invoke(getTelephonyManager(), subscriptionId);
				}
			}  else if (Build.VERSION.SDK_INT == 21) {
				// On API 21 the slot is mapped to a subscription through the static hidden
				// SubscriptionManager.getSubId, invoked with a null receiver.
				Class<?> subscriptionClass = ReflectUtils.findClass("android.telephony.SubscriptionManager");
				Method method1 = ReflectUtils.findDeclaredMethod(subscriptionClass, "getSubId", int.class);
				// On API 21 the hidden getSubId returns a long[], and only its first element is
				// used.
				long[] subId1 = (long[]) method1.invoke(null, slotId);
				if (subId1 != null) {
					Method method2 = ReflectUtils.findDeclaredMethod(getTelephonyManager().getClass(), "getSubscriberId",
							long.class);
					// An empty array makes subId1[0] throw, and the catch below turns that into a
					// null lookup result.
					subscriberId =    (String) method2.invoke(getTelephonyManager(), subId1[0]);
				}
			} else {
				// previous api code
				DeviceManager mDeviceManager = DeviceManager.getInstance(NgnApplication.getContext());
				long subId;
				// The long subscription id is cast to int before the check, so only values of 0 or
				// more go on to getSubscriberIdBySubId.
				if (mDeviceManager != null && isValidSlotIndex((int) (subId = mDeviceManager.getSubscriptionId(slotId)))) {
					subscriberId = mDeviceManager.getSubscriberIdBySubId(subId);
				}
			}

		} catch (Exception e) {
			if (AppLogger.logEnabled) {
				AppLogger.logError("SmartChat:IxvoliaTelephonyManager",
						"getSubscriberId() API level = " + Build.VERSION.SDK_INT + ". " + e.getMessage());
			}
		}

		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getSubscriberId() subscriberId=" + subscriberId + " for slotId=" + slotId);

		// A subscriber id of six characters or fewer is treated as absent. For example, "12345" is
		// dropped, as if none was read.
		if (subscriberId != null && !(subscriberId.length() > 6)) {
			subscriberId = null;
		}

		// On a dual-SIM device the result is null when no subscriber id was read for this slot, so
		// callers that test for null can detect an empty slot. With one SIM, the default line's
		// subscriber id stands in.
		return (null != subscriberId || TelephonyUtils.isDualSim()) ? subscriberId : getTelephonyManager().getSubscriberId();
	}

	/**
	 * The subscription id is read before the gate, even when the slot later proves empty.
	 * DeviceManager is queried only when getSubscriberId2 reports a subscriber id for this slot.
	 */
	public String getSimOperatorName(int slotId) {
		String simOperatorName = null;
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			long subId = DeviceManager.getInstance(NgnApplication.getContext()).getSubscriptionId(slotId);
			String subscriberId = getSubscriberId2(slotId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simOperatorName = DeviceManager.getInstance(NgnApplication.getContext()).getSubscriberId(subId);
			}
		} else {
			if (telephonyManager != null) {
				simOperatorName = telephonyManager.getSimOperatorName();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getSIMOperatorName : simOperatorName : " + simOperatorName + " for slotId : " + slotId);
		return simOperatorName;
	}

	/**
	 * Starts at SIM_STATE_UNKNOWN, so an empty slot on a dual-SIM device reports unknown.
	 * DeviceManager is queried by slot index, not by subscription id.
	 */
	public int getSimState(int slotId) {
		int simState = TelephonyManager.SIM_STATE_UNKNOWN;
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			String subscriberId = getSubscriberId2(slotId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simState = DeviceManager.getInstance(NgnApplication.getContext()).getSimState(slotId);
			}
		} else {
			if (telephonyManager != null) {
				simState = telephonyManager.getSimState();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "getSimState : simState : " + simState + " for slotId : " + slotId);
		return simState;
	}


	@Nullable
	public String getLine1Number2(int subId) {
		String number = null;
		// A negative argument such as -1 fails the check and throws junit's AssertionFailedError
		// before any lookup runs.
		Assert.assertTrue("Invalid SIM slot ID: " + subId, isValidSubscriptionId(subId));
		if (Build.VERSION.SDK_INT >= 24) {
			SubscriptionManager subscriptionManager = getSubscriptionManager();
			SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(subId);
			if (subscriptionInfo == null) {
				if (AppLogger.logEnabled) {
					AppLogger.logError("SmartChat:IxvoliaTelephonyManager",
							"getLine1Number() SubscriptionInfo is null for SIM slot index " + subId);
				}
			} else {
				int subscriptionId = subscriptionInfo.getSubscriptionId();
				if (!isValidSlotIndex(subscriptionId)) {
					if (AppLogger.logEnabled) {
						AppLogger.logError("SmartChat:IxvoliaTelephonyManager", "getLine1Number() SubscriptionId "
								+ subscriptionId + " is invalid for SIM slot index " + subId);
					}
				} else {

					// createForSubscriptionId returns a manager bound to that subscription, so
					// getLine1Number reads that SIM's number instead of the default line's.
					TelephonyManager telMgr = getTelephonyManager().createForSubscriptionId(subscriptionId);
					if (telMgr == null) {
						if (AppLogger.logEnabled) {
							AppLogger.logError("SmartChat:IxvoliaTelephonyManager", "getLine1Number() TelephonyManager is null for SubscriptionId "
									+ subscriptionId + "SIM slot index " + subId);
						}
					} else {
						number = telMgr.getLine1Number();
					}
				}
			}
		} else {
			if (Build.VERSION.SDK_INT >= 22) {
				SubscriptionManager subscriptionManager = getSubscriptionManager();
				SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(subId);
				if (subscriptionInfo == null) {
					if (AppLogger.logEnabled) {
						AppLogger.logError("SmartChat:IxvoliaTelephonyManager",
								"getLine1Number() SubscriptionInfo is null for SIM slot index " + subId);
					}
				} else {
					// On API 22 and 23 the number comes from SubscriptionInfo itself, with no
					// further telephony call.
					number = subscriptionInfo.getNumber();
				}
			}
			else if (Build.VERSION.SDK_INT == 21) {
				// The inner catches log access and invocation failures. The outer Throwable catch
				// silences everything else, such as a missing method or an empty subId1 array, and
				// number stays null.
				try {
					try {
						Class<?> subscriptionClass = ReflectUtils.findClass("android.telephony.SubscriptionManager");
						Method method1 = ReflectUtils.findDeclaredMethod(subscriptionClass, "getSubId", int.class);
						long[] subId1 = (long[]) method1.invoke(null, subId);
						Method method2 = ReflectUtils.findDeclaredMethod(getTelephonyManager().getClass(),
								"getLine1NumberForSubscriber", long.class);
						number = (String) method2.invoke(getTelephonyManager(), subId1[0]);

					} catch (IllegalAccessException e) {
						if (AppLogger.logEnabled) {
							AppLogger.logError("SmartChat:IxvoliaTelephonyManager", "getLine1Number() API level = " + Build.VERSION.SDK_INT + ". " + e.getMessage());
						}
					} catch (InvocationTargetException e) {
						if (AppLogger.logEnabled) {
							AppLogger.logError("SmartChat:IxvoliaTelephonyManager", "getLine1Number() API level = " + Build.VERSION.SDK_INT + ". "  + e.getMessage());
						}
					}
				} catch (Throwable  e1) {
					// any other reflection failure leaves the number unset
				}
			} else {
				// previous api code
				try {
					// Below API 21 the number is taken from DeviceManager.getCarrierName for the
					// slot's subscription id. A thrown exception is logged, and the null that
					// results leads to the fallback below.
					DeviceManager mDeviceManager = DeviceManager.getInstance(SmartChatApplication.getContext());
					if (mDeviceManager != null) {
						long subscriptionId = mDeviceManager.getSubscriptionId(subId);

						number = mDeviceManager.getCarrierName(subscriptionId);
					}
				} catch (Exception e) {
					if (AppLogger.logEnabled) {
						AppLogger.logError("SmartChat:IxvoliaTelephonyManager", "getLine1Number() API level = " + Build.VERSION.SDK_INT + ". "  + e.getMessage());
					}
				}

				if (number == null) {
					// Fallback to the default line's number when DeviceManager produced nothing,
					// so single-line results still come through.
					number = getTelephonyManager().getLine1Number();
				}
			}
		}

		return number;
	}

	/**
	 * On dual-SIM devices at API 21 or higher the id is read only when the slot has a subscriber
	 * id, and is null otherwise. The result is then normalised to 15 characters when it has 14 or
	 * 15.
	 */
	public String getDeviceId(int mSimId) {
		String deviceId = null;
		// The dual-SIM path passes the slot id straight to DeviceManager. The other per-slot
		// getters pass the subscription id instead.
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			String subscriberId = getSubscriberId2(mSimId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				deviceId = DeviceManager.getInstance(NgnApplication.getContext()).getDeviceIdBySlot(mSimId);
			}
		} else {
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "getDeviceIdBySlotId : deviceId : " + deviceId + " for slotId : " + mSimId);

		// append 0 when device id is of length 14, replace the last digit with 0 when it is of length 15.
		if (null != deviceId && 14 == deviceId.length()) {
			deviceId = deviceId + "0";
		} else if (null != deviceId && 15 == deviceId.length()) {
			// For example, "123456789012345" keeps its first 14 characters and becomes
			// "123456789012340", while a 14-character id just gains a trailing "0". Any other
			// length passes unchanged.
			deviceId = deviceId.substring(0, 14) + "0";
		}
		return deviceId;
	}

	/**
	 * Follows the same gate as the other per-slot getters: empty slot on a dual-SIM device gives
	 * null; otherwise the default line's voicemail number is used.
	 */
	public String getVoiceMailNumber(int slotId) {
		String voiceMailNumber = null;
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			long subId = DeviceManager.getInstance(NgnApplication.getContext()).getSubscriptionId(slotId);
			String subscriberId = getSubscriberId2(slotId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				voiceMailNumber = DeviceManager.getInstance(NgnApplication.getContext()).getVoiceMailNumberBySubId(subId);
			}
		} else {
			if (telephonyManager != null) {
				voiceMailNumber = telephonyManager.getVoiceMailNumber();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getVoiceMailNumber : voiceMailNumber : " + voiceMailNumber + " for slotId : " + slotId);
		return voiceMailNumber;
	}


	/**
	 * Always reads the default line's call state; slotId appears only in the log message. The
	 * result is CALL_STATE_IDLE when no manager is available.
	 */
	public int getCallState(int slotId) {
		int callState = TelephonyManager.CALL_STATE_IDLE;
		if (telephonyManager != null) {
			callState = telephonyManager.getCallState();
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getCallState : callState : " + callState + " for slotId : " + slotId);
		return callState;
	}

	/**
	 * Returns the SIM operator code for the slot's subscription from DeviceManager, or the default
	 * line's value when the device is not dual-SIM or is below API 21.
	 */
	public String getSimOperator(int slotId) {
		String simOperator = null;
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			long subId = DeviceManager.getInstance(NgnApplication.getContext()).getSubscriptionId(slotId);
			String subscriberId = getSubscriberId2(slotId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simOperator = DeviceManager.getInstance(NgnApplication.getContext()).getSimOperatorBySubId(subId);
			}
		} else {
			if (telephonyManager != null) {
				simOperator = telephonyManager.getSimOperator();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getSimOperator : simOperator : " + simOperator + " for slotId : " + slotId);

		return simOperator;
	}

	/**
	 * The country code comes from the SIM for the slot's subscription; an empty slot on a dual-SIM
	 * device yields null rather than the default line's value.
	 */
	public String getSimCountryIso(int slotId) {
		String simCountryIso = null;
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			long subId = DeviceManager.getInstance(NgnApplication.getContext()).getSubscriptionId(slotId);
			String subscriberId = getSubscriberId2(slotId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simCountryIso = DeviceManager.getInstance(NgnApplication.getContext()).getSimCountryIsoBySubId(subId);
			}
		} else {
			if (telephonyManager != null) {
				simCountryIso = telephonyManager.getSimCountryIso();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getSimCountryIso : simCountryIso : " + simCountryIso + " for slotId : " + slotId);
		return simCountryIso;
	}

	/**
	 * Same gate as getSimCountryIso, but reads the country of the registered network rather than
	 * of the SIM.
	 */
	public String getNetworkCountryIso(int slotId) {
		String networkCountryIso = null;
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			long subId = DeviceManager.getInstance(NgnApplication.getContext()).getSubscriptionId(slotId);
			String subscriberId = getSubscriberId2(slotId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				networkCountryIso = DeviceManager.getInstance(NgnApplication.getContext()).getNetworkCountryIsoBySubId(subId);
			}
		} else {
			if (telephonyManager != null) {
				networkCountryIso = telephonyManager.getNetworkCountryIso();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getNetworkCountryIso : networkCountryIso : " + networkCountryIso + " for slotId : " + slotId);
		return networkCountryIso;
	}

	/**
	 * Same gate again, reading the registered network's operator code for the slot's subscription.
	 */
	public String getNetworkOperator(int slotId) {
		String networkOperator = null;
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			long subId = DeviceManager.getInstance(NgnApplication.getContext()).getSubscriptionId(slotId);
			String subscriberId = getSubscriberId2(slotId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				networkOperator = DeviceManager.getInstance(NgnApplication.getContext()).getNetworkOperatorBySubId(subId);
			}
		} else {
			if (telephonyManager != null) {
				networkOperator = telephonyManager.getNetworkOperator();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getNetworkOperator : networkOperator : " + networkOperator + " for slotId : " + slotId);
		return networkOperator;
	}

	/**
	 * Not per slot: reads the default manager only, and is null when no manager is cached.
	 */
	public CellLocation getCellLocation() {
		CellLocation cellLocation = null;
		if (telephonyManager != null) {
			cellLocation = telephonyManager.getCellLocation();
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getCellLocation : cellLocation : " + cellLocation);

		return cellLocation;
	}

	/**
	 * PHONE_TYPE_NONE is returned when no manager is cached.
	 */
	public int getPhoneType() {
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		if (telephonyManager != null) {
			phoneType = telephonyManager.getPhoneType();
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getPhoneType : phoneType : " + phoneType);
		return phoneType;
	}

	/**
	 * Unlike the other getters, nothing is logged; null is returned when no manager is cached or
	 * the platform returns none.
	 */
	public List<CellInfo> getAllCellInfo() {
		List<CellInfo> cellInfolist = null;
		if (telephonyManager != null) {
			cellInfolist = telephonyManager.getAllCellInfo();
		}
		return cellInfolist;
	}


	/**
	 * SIM serial for the slot's subscription from DeviceManager, gated like the other per-slot
	 * getters; the log message reuses the operator-name wording.
	 */
	public String getSimSerialNumber(int slotId) {
		String simSerialNumber = null;
		if (TelephonyUtils.isDualSim() && (Build.VERSION.SDK_INT >= 21)) {
			long subId = DeviceManager.getInstance(NgnApplication.getContext()).getSubscriptionId(slotId);
			String subscriberId = getSubscriberId2(slotId);
			AppLog.logDebug("SmartChat:IxvoliaTelephonyManager", "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simSerialNumber = DeviceManager.getInstance(NgnApplication.getContext()).getSimSerialNumberBySubId(subId);
			}
		} else {
			if (telephonyManager != null) {
				simSerialNumber = telephonyManager.getSimSerialNumber();
			}
		}
		AppLog.logDebug("SmartChat:IxvoliaTelephonyManager",
				"getSIMOperatorName : simOperatorName : " + simSerialNumber + " for slotId : " + slotId);
		return simSerialNumber;
	}

	// The names other callers use for the lookups above.
	public String getSubscriberId(int slotId) {
		return getSubscriberId2(slotId);
	}

	/**
	 * Delegates to getLine1Number2, which treats the argument as a slot index and asserts it is 0
	 * or more.
	 */
	public String getLine1Number(int slotId) {
		return getLine1Number2(slotId);
	}

	/**
	 * Returns the same value as getLine1Number for the slot, including the assertion on a negative
	 * argument.
	 */
	public String getMsisdn(int slotId) {
		return getLine1Number2(slotId);
	}

	/**
	 * Same result as getSimSerialNumber for the slot.
	 */
	public String getIccId(int slotId) {
		return getSimSerialNumber(slotId);
	}
}
