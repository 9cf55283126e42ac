/*
 * Implements dual-SIM telephony for three Samsung models, treating a subscription id as the SIM
 * slot index itself. A single instance is built lazily under the class lock, and its constructor
 * probes the call log, SMS and MMS providers once to learn which column or extra name carries the
 * SIM identity on this firmware. SMS sending goes through ISms service objects obtained by
 * getServiceInterface under the names isms and isms2, cached per slot with their reflected
 * sendText methods in static fields. Per-subscription SIM and network facts come from
 * TelephonyManager methods found by reflection, and calls are placed with an ACTION_CALL intent
 * carrying a simSlot extra.
 */
package com.selnevan.ello.telephony.samsung;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.SmsManager;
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

public class SamsungSubscriptionManager extends DeviceManager {
	/**
	 * Singleton holder, written only by getInstance6 in this class.
	 */
	static SamsungSubscriptionManager instance = null;

	/**
	 * Reflected sendText for slot 0. It is looked up on the first slot-0 send against
	 * smsService0's class and reused afterwards, and its parameter list follows the SDK branch
	 * taken at that first lookup.
	 */
	private static Method sendTextMethod0;


	private static Method sendTextMethod1;

	/**
	 * Service object for slot 0, fetched lazily on the first slot-0 send; slot 1 uses its own pair
	 * of fields with the isms2 name.
	 */
	private static Object smsService0;

	private static Object smsService1;

	/**
	 * The static context is overwritten on every call, so later telephony lookups use the most
	 * recent caller's context. Construction runs the provider probes, which use AppContext rather
	 * than this argument.
	 */
	public static synchronized DeviceManager getInstance6(Context phoneContext) {
		context = phoneContext;
		if (instance != null) {
			return instance;
		} else {
			instance = new SamsungSubscriptionManager();
			return instance;
		}
	}

	/**
	 * Name of the SMS provider column naming the SIM. It stays empty when messaging is disabled or
	 * no candidate matches.
	 */
	private String smsSubscriptionColumn = "";
	
	private String simSlotKey = "sim_slot";

	private String phoneIdKey = "phone_id";

	private String subIdKey = "sub_id";

	private String simIdKey = "sim_id";

	/**
	 * Queries every column of the SMS provider (null projection) only to read its schema, then
	 * keeps the first candidate present in the order sim_slot, phone_id, sub_id, sim_id. For
	 * example, a cursor exposing both phone_id and sub_id yields phone_id. Any failure, such as a
	 * refused query, is logged and leaves the field unchanged.
	 */
	private void readSmsSubscriptionColumn() {
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse("content://sms/");
			cursor = AppContext.getContext().getContentResolver()
					.query(uri, null, null, null, null);
			if (cursor != null) {
				int index = cursor.getColumnIndex(simSlotKey);
				int index1 = cursor.getColumnIndex(phoneIdKey);
				int index2 = cursor.getColumnIndex(subIdKey);
				int index3 = cursor.getColumnIndex(simIdKey);
				if (index != -1) {
					smsSubscriptionColumn = simSlotKey;
				} else if (index1 != -1) {
					smsSubscriptionColumn = phoneIdKey;
				} else if (index2 != -1) {
					smsSubscriptionColumn = subIdKey;
				} else if (index3 != -1) {
					smsSubscriptionColumn = simIdKey;
				}
			}
		} catch (Exception error) {
			AppLog.logVerbose("SmartChat:SamsungTDM", error.toString());
		} finally {
			// Closed in finally so the cursor is released whether probing succeeded or threw.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Call-log column naming the SIM, left empty until readCallLogSubscriptionColumn finds a
	 * match.
	 */
	private String callLogSubscriptionColumn = "";
	private String simNumKey = "simnum";

	private String subscriptionIdKey = "subscription_id";

	private String simIdAltKey = "simid";

	private String simIdFallbackKey = "sim_id";

	/**
	 * Same schema probe against the call log, with the order simnum, subscription_id, simid,
	 * sim_id.
	 */
	private void readCallLogSubscriptionColumn() {
		Cursor cursor = null;
		try {
			Uri uri = CallLog.Calls.CONTENT_URI;
			cursor = AppContext.getContext().getContentResolver()
					.query(uri, null, null, null, null);
			if (cursor != null) {
				int index = cursor.getColumnIndex(simNumKey);
				int index1 = cursor.getColumnIndex(subscriptionIdKey);
				int index2 = cursor.getColumnIndex(simIdAltKey);
				int index3 = cursor.getColumnIndex(simIdFallbackKey);
				if (index != -1) {
					callLogSubscriptionColumn = simNumKey;
				} else if (index1 != -1) {
					callLogSubscriptionColumn = subscriptionIdKey;
				} else if (index2 != -1) {
					callLogSubscriptionColumn = simIdAltKey;
				} else if (index3 != -1) {
					callLogSubscriptionColumn = simIdFallbackKey;
				}
			}
		} catch (Exception error) {
			AppLog.logVerbose("SmartChat:SamsungTDM", error.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private String mmsSubscriptionColumn = "";
	private String  mmsSimSlotKey = "sim_slot";

	private String  mmsPhoneIdKey = "phone_id";

	private String  mmsSubIdKey = "sub_id";

	private String  mmsSimIdKey = "sim_id";

	/**
	 * Same schema probe against the MMS provider, using the same candidate order as the SMS probe.
	 */
	private void readMmsSubscriptionColumn() {
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse("content://mms/");
			cursor = AppContext.getContext().getContentResolver()
					.query(uri, null, null, null, null);
			if (cursor != null) {
				int index = cursor.getColumnIndex(mmsSimSlotKey);
				int index1 = cursor.getColumnIndex(mmsPhoneIdKey);
				int index2 = cursor.getColumnIndex(mmsSubIdKey);
				int index3 = cursor.getColumnIndex(mmsSimIdKey);
				if (index != -1) {
					mmsSubscriptionColumn = mmsSimSlotKey;
				} else if (index1 != -1) {
					mmsSubscriptionColumn = mmsPhoneIdKey;
				} else if (index2 != -1) {
					mmsSubscriptionColumn = mmsSubIdKey;
				} else if (index3 != -1) {
					mmsSubscriptionColumn = mmsSimIdKey;
				}
			}
		} catch (Exception error) {
			AppLog.logVerbose("SmartChat:SamsungTDM", error.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Call-log column holding the SIM ICCID. It is empty unless an iccid column exists.
	 */
	String iccidColumn = "";
	String iccidKey = "iccid";

	private void readCallLogIccidColumn() {
		Cursor cursor = null;
		try {
			Uri uri = CallLog.Calls.CONTENT_URI;
			cursor = AppContext.getContext().getContentResolver()
					.query(uri, null, null, null, null);
			if (cursor != null) {
				int index = cursor.getColumnIndex(iccidKey);
				if (index != -1) {
					iccidColumn = iccidKey;
				}
			}
		} catch (Exception error) {
			AppLog.logVerbose("SmartChat:SamsungTDM", error.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The call-log probes always run, but the SMS and MMS probes run only when messaging is
	 * enabled, so those columns stay empty otherwise. Each probe is one full provider query, run
	 * once because the class is a singleton.
	 */
	private SamsungSubscriptionManager() {
		readCallLogSubscriptionColumn();
		if (AppLibRegistry.getAppInstance().isMessagingEnabled()) {
			readMmsSubscriptionColumn();
			readSmsSubscriptionColumn();
		}
		readCallLogIccidColumn();
	}

	@Override
	public boolean isSupported() {
		AppLog.logDebug("SmartChat:SamsungTDM", "Enter Dual SIM");
		// Brand and model are lowercased and trimmed before comparison, so a model reported as
		// SM-G7102 with trailing spaces still matches.
		return "samsung".equals(Build.BRAND.toLowerCase().trim())
				&& ("sm-g530h".equals(Build.MODEL.toLowerCase().trim()) || "gt-i9082l"
						.equals(Build.MODEL.toLowerCase().trim())
				|| "sm-g7102".equals(Build.MODEL.toLowerCase().trim()));
	}

	@Override
	public boolean sendMultipartTextMessage(String num, String smsc,
			ArrayList<String> messages,
			ArrayList<PendingIntent> sentIntentList,
			ArrayList<PendingIntent> deliveryIntentList, int sutId) {
		// Slot 0 goes through the default SmsManager in one multipart call, which does not use the
		// smsc argument. Other slots send each part as a separate sendTextMessage, so both intent
		// lists need at least as many entries as messages or get throws.
		if (sutId == 0) {
			SmsManager.getDefault().sendMultipartTextMessage(num, null,
					messages, sentIntentList, deliveryIntentList);
		} else {
			int count = messages.size();
			AppLog.logWarning("SmartChat:SamsungTDM", "Send Multipart Message : " + num + "====" + smsc);
			for (int i = 0; i < count; i++) {
				PendingIntent sentIntent = sentIntentList.get(i);
				PendingIntent deliverintent = deliveryIntentList.get(i);
				String message = messages.get(i);
				AppLog.logWarning("SmartChat:SamsungTDM", "message : " + message);
				sendTextMessage(num, smsc, message, sentIntent, deliverintent,
						sutId);
			}
		}

		// Returns true whenever no exception escapes the dispatch above.
		return true;
	}

	public boolean sendTextMessage(String num, String smsc, String message,
			PendingIntent sentIntent, PendingIntent deliverintent,
			int subscription) {
		Method method = null;
		AppLog.logDebug("SmartChat:SamsungTDM", "sendTextMessage : " + num
				+ "---" + smsc + "---" + message + " simSlot : " + subscription);
		try {
			// Only subscriptions 0 and 1 are handled; any other value skips both branches and
			// reaches return true without sending.
			if (subscription == 0) {
				if (smsService0 == null) {
					smsService0 = getServiceInterface("isms",
							"com.android.internal.telephony.ISms");
				}

				// Below API 18 sendText takes five arguments, and from 18 on it takes a leading
				// calling-package string, which is why the later branch passes
				// context.getPackageName() first. The cached method is looked up once with
				// whichever signature applies on this device.
				if (Build.VERSION.SDK_INT < 18) {
					if (sendTextMethod0 == null) {
						sendTextMethod0 = ReflectUtils.findDeclaredMethod(
								smsService0.getClass(), "sendText",
								new Class[] { String.class, String.class,
										String.class, PendingIntent.class,
										PendingIntent.class });
					}

					method = sendTextMethod0;
					method.invoke(smsService0,
							new Object[] { num, smsc, message, sentIntent,
									deliverintent });
				} else {
					if (sendTextMethod0 == null) {
						sendTextMethod0 = ReflectUtils.findDeclaredMethod(
								smsService0.getClass(), "sendText",
								new Class[] { String.class, String.class,
										String.class, String.class,
										PendingIntent.class,
										PendingIntent.class });
					}

					method = sendTextMethod0;
					AppLog.logDebug("SmartChat:SamsungTDM", "invoke Send Text");
					method.invoke(smsService0, new Object[] {
							context.getPackageName(), num, smsc, message,
							sentIntent, deliverintent });

				}
			} else if (subscription == 1) {
				// Mirror of the slot-0 path using the isms2 service and its own cached method, so
				// the two slots never share a reflected handle.
				if (smsService1 == null) {
					smsService1 = getServiceInterface("isms2",
							"com.android.internal.telephony.ISms");
				}

				if (Build.VERSION.SDK_INT < 18) {
					if (sendTextMethod1 == null) {
						sendTextMethod1 = ReflectUtils.findDeclaredMethod(
								smsService1.getClass(), "sendText",
								new Class[] { String.class, String.class,
										String.class, PendingIntent.class,
										PendingIntent.class });
					}

					method = sendTextMethod1;
					method.invoke(smsService1,
							new Object[] { num, smsc, message, sentIntent,
									deliverintent });
				} else {
					if (sendTextMethod1 == null) {
						sendTextMethod1 = ReflectUtils.findDeclaredMethod(
								smsService1.getClass(), "sendText",
								new Class[] { String.class, String.class,
										String.class, String.class,
										PendingIntent.class,
										PendingIntent.class });
					}

					method = sendTextMethod1;
					AppLog.logDebug("SmartChat:SamsungTDM", "invoke Send Text");
					method.invoke(smsService1, new Object[] {
							context.getPackageName(), num, smsc, message,
							sentIntent, deliverintent });

				}
			}
			return true;
		} catch (ClassNotFoundException error) {
			AppLog.logDebug("SmartChat:SamsungTDM", "Non-Runtime Exception");
			error.getMessage();
			throw new ReflectException(error);

		} catch (NoSuchMethodException error) {
			AppLog.logDebug("SmartChat:SamsungTDM", "Non-Runtime Exception");
			error.getMessage();

			throw new ReflectException(error);
		} catch (IllegalAccessException error) {
			AppLog.logDebug("SmartChat:SamsungTDM", "Non-Runtime Exception");
			error.getMessage();
			throw new ReflectException(error);

		} catch (InvocationTargetException error) {
			AppLog.logDebug("SmartChat:SamsungTDM", "Runtime Exception");
			error.getMessage();
			throw new RuntimeException(error.getCause());

		} catch (Exception error) {
			// Any other exception is logged and rethrown unchanged.
			AppLog.logDebug("SmartChat:SamsungTDM", "Exception");
			error.getMessage();
			throw error;

		}
	}

	@Override
	public String getCarrierName(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getLine1NumberBySubscriberId : subscriptionId : " + subId);
		return getTelephonyStringProperty("getLine1NumberForSubscriber",
				subId);
	}

	@Override
	public String getVoiceMailNumberBySubId(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getVoiceMailNumberBySubscriptionId : subscriptionId : "
						+ subId);
		return getTelephonyStringProperty("getVoiceMailNumber", subId);
	}

	@Override
	   public String getCallLogSubscriptionColumn() {
	      return this.callLogSubscriptionColumn;
	   }

	@Override
	   public String getSmsSubscriptionColumn() {
	      // Returns the SMS subscription column name, which getSubscriptionIdFromSmsIntent uses as an extra key.
	      return this.smsSubscriptionColumn;
	   }

	@Override
	   public String getCallLogIccIdColumn() {
	      return this.iccidColumn;
	   }

	@Override
	public String getSimOperatorBySubId(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getSimOperatorBySubscriptionId : subscriptionId : " + subId);
		return getTelephonyStringProperty("getSimOperator", subId);
	}

	@Override
	public String getSimCountryIsoBySubId(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getSimCountryIsoBySubscriptionId : subscriptionId : " + subId);
		return getTelephonyStringProperty("getSimCountryIso", subId);
	}

	@Override
	public String getNetworkCountryIsoBySubId(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getNetworkCountryIsoBySubscriptionId : subscriptionId : "
						+ subId);
		return getTelephonyStringProperty("getNetworkCountryIso", subId);
	}

	@Override
	public String getSimSerialNumberBySubId(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getSimSerialNumber : subscriptionId : " + subId);
		return getTelephonyStringProperty("getSimSerialNumber", subId);
	}

	@Override
	public String getNetworkOperatorBySubId(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getNetworkOperatorBySubscriptionId : subscriptionId : "
						+ subId);
		return getTelephonyStringProperty("getNetworkOperator", subId);
	}

	@Override
	public boolean isSecondSimCall(Intent intent) {
		// Reads the int simSlot extra, the same key initiateCall writes. A missing key reads as 0,
		// so such an intent counts as the first SIM.
		return intent.getExtras().getInt("simSlot") == 1;
	}

	@Override
	public void initiateCall(Context context, String number, int subscription) {
		AppLog.logWarning("SmartChat:SamsungTDM", "initiateCall : num : "
				+ number + " simSlot : " + subscription);
		if (null != number) {
			// getSubscriptionId returns its argument, so the -1 check below skips the extra only when
			// subscription itself is -1.
			int callLogSubscriptionId = getSubscriptionId(subscription);
			AppLog.logWarning("SmartChat:SamsungTDM", "callLogSubscriptionId : " + callLogSubscriptionId + " callLogSubscriptionColumn : " + getCallLogSubscriptionColumn());

			try {
				// A raw # in tel: data would start a URI fragment and cut the number short, so it
				// is percent-encoded first; for example, *123# becomes *123%23.
				if (number.contains("#")) {
					number = number.replace("#", Uri.encode("#"));
				}
				Intent intent = new Intent("android.intent.action.CALL");
				intent.setData(Uri.parse("tel:" + number));
				if (-1 != callLogSubscriptionId) {
					// The extra carries the slot index under the key that isSecondSimCall reads
					// back.
					intent.putExtra("simSlot", subscription);
				}
				// Needed because the call is started from the application context rather than an
				// activity; the context parameter is not used for launching.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getContext().startActivity(intent);
				// Logged only after startActivity returns; an ActivityNotFoundException skips it
				// and is logged instead.
				AnalyticsEvents.logCsMo();
			} catch (ActivityNotFoundException e) {
				AppLog.logVerbose(
						"Calling a Phone Number",
						"Call failed"
								+ e.toString());
			}

		}
	}

	/**
	 * Looks up, on the manager's runtime class, a method with this name taking one long, and
	 * invokes it with slotId. It returns null when the manager or method is absent or when the
	 * call fails with RemoteException or NullPointerException. Other failures inside the call
	 * become a RuntimeException around the cause, and access or argument errors become a
	 * ReflectException.
	 */
	protected String getTelephonyStringProperty(String property, long slotId) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService("phone");
		if (manager != null) {
			String result = null;
			Method method = ReflectUtils.findDeclaredMethod(manager.getClass(),
					property, new Class[] { long.class });

			if (method == null) {
				return null;
			}

			try {
				result = (String) method.invoke(
						manager,
						new Object[] { Long.valueOf(slotId) });
				return result;

			} catch (IllegalAccessException reflectiveException) {
				throw new ReflectException(reflectiveException);
			} catch (IllegalArgumentException reflectiveException) {
				throw new ReflectException(reflectiveException);

			} catch (InvocationTargetException ex) {
				Throwable exc = ex.getCause();
				if (exc instanceof RemoteException) {
					return null;
				}

				if (exc instanceof NullPointerException) {
					return null;
				}

				throw new RuntimeException(ex.getCause());

			}
		}

		return null;
	}

	@Override
	public String getSubscriberIdBySubId(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getSubscriberIdBySubscriptionId : subscriptionId : " + subId);
		return getTelephonyStringProperty("getSubscriberId", subId);
	}

	@Override
	public String getSubscriberId(long subId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getSubscriberIdBySubscriptionId : subscriptionId : " + subId);
		return getTelephonyStringProperty("getSimOperatorName", subId);
	}

	@Override
	public String getDeviceIdBySlot(int slot) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getDeviceIdBySlotId : simSlot : "
						+ slot);
		// The int slot widens to long to fit the helper's single-long lookup.
		return getTelephonyStringProperty("getDeviceId", slot);
	}

	/**
	 * Same reflective pattern as getTelephonyStringProperty, but for getSimState(int). Each
	 * swallowed failure yields 0, TelephonyManager's SIM_STATE_UNKNOWN, so callers cannot tell a
	 * missing method from an unknown state.
	 */
	@Override
	public int getSimState(int simSlot) {
		TelephonyManager manager = (TelephonyManager) this.context
				.getSystemService("phone");
		int simeState;
		if (manager == null) {
			return 0;
		} else {
			Method method = ReflectUtils.findDeclaredMethod(
					manager.getClass(), "getSimState", int.class);
			if (method == null) {
				return 0;
			} else {
				try {
					simeState = ((Integer) method.invoke(manager,
							Integer.valueOf(simSlot))).intValue();
					return simeState;
				} catch (IllegalAccessException reflectiveException) {
					throw new ReflectException(reflectiveException);
				} catch (IllegalArgumentException reflectiveException) {
					throw new ReflectException(reflectiveException);
				} catch (InvocationTargetException targetException) {
					Throwable targetException2 = targetException.getCause();
					if (targetException2 instanceof RemoteException) {
						return 0;
					} else if (targetException2 instanceof NullPointerException) {
						return 0;
					} else {
						throw new RuntimeException(
								targetException.getCause());
					}
				}
			}
		}
	}

	@Override
	public int getSlotForSubId(long subscriptionId) {
		AppLog.logDebug("SmartChat:SamsungTDM", "getSlotId : subscriptionId : " + subscriptionId);
		// Subscription ids here are slot indices, so the id is narrowed to int unchanged; for
		// example, 1 maps to slot 1.
		return (int) subscriptionId;
	}

	@Override
	public int getSubscriptionIdFromSmsIntent(Intent intent) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getSubscriptionIdFromSMSDeliverActionIntent");
		// If the intent lacks that extra, getInt yields 0, which this class treats as the first
		// slot.
		return intent.getExtras().getInt(getSmsSubscriptionColumn());
	}

	@Override
	public int getSubscriptionId(int slotId) {
		AppLog.logDebug("SmartChat:SamsungTDM",
				"getSubscriptionId : slotId : " + slotId);
		// Identity mapping and the inverse of getSlotForSubId, so slot 0 is subscription 0.
		return slotId;
	}
}
