/*
 * Adapts telephony operations to a dual-SIM handset by reaching hidden platform services and
 * TelephonyManager methods through reflection. When the single instance is first built, it queries
 * the call log, SMS and MMS providers once to learn which column records the SIM, and getters
 * later hand those names to callers. SMS sending, slot-to-subscription mapping and
 * per-subscription lookups each pick a path by API level: on API 21 they go through the ISms and
 * ISub services, and elsewhere through ISmsMSim, with a subscription id equal to the slot plus
 * one. getInstance9 must run first, because it stores the Context the reflection helpers read.
 * Services and Method objects are cached in static fields after their first lookup.
 */
package com.selnevan.ello.telephony3;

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
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DualSimManager extends DeviceManager {

	/**
	 * Singleton created lazily by getInstance9. Because that method is synchronized on the class,
	 * at most one instance is built.
	 */
	static DualSimManager instance = null;

	/**
	 * Stays empty when SMS is disabled in the app registry, when the provider query fails, or when
	 * none of the four candidate columns exists. getSmsSubscriptionColumn and
	 * getSubscriptionIdFromSmsIntent use whatever value it holds.
	 */
	private String smsSimColumn="";
	private String smsSlotKey = "sim_slot";
	private String smsPhoneIdKey = "phone_id";
	private String smsSubIdKey = "sub_id";
	private String smsSimIdKey = "sim_id";

	/**
	 * Filled once by loadCallLogSimColumn and returned by getCallLogSubscriptionColumn.
	 * initiateCall uses it as the extra key for the chosen SIM.
	 */
	private String callLogSimColumn="";
	private String callLogSimNumKey = "simnum";
	private String callLogSimIdKey = "simid";
	private String callLogSimIdAltKey = "sim_id";
	private String callLogSubscriptionKey = "subscription_id";

	private String mmsSimColumn="";
	private String mmsSlotKey = "sim_slot";
	private String mmsPhoneIdKey = "phone_id";
	private String mmsSubIdKey = "sub_id";
	private String mmsSimIdKey = "sim_id";
	
	/**
	 * Shared by both sending branches. After the first successful lookup the same Method is reused
	 * for every later send, so the signature picked on that first call is kept for the life of the
	 * process.
	 */
	private static Method sendTextMethod = null;
	/**
	 * Lazily obtained service objects, kept for the process lifetime. subService and
	 * subSlotService each hold their own ISub lookup.
	 */
	private static Object smsMsimService = null;
	private static Object smsService = null;
	private static Object subService = null;
	private static Object subSlotService = null;
	private static Method getSubIdMethod = null;
	private static Method getSlotIdMethod = null;

	/**
	 * Set to "iccid" only when the call log provider exposes that column. Otherwise it stays
	 * empty.
	 */
	String iccidColumn = "";
	String iccidKey = "iccid";

	/**
	 * Probes run only once, on the first getInstance9 call, and they run on that caller's thread.
	 * The SMS and MMS providers are queried only when the app has SMS enabled, so their column
	 * fields stay empty otherwise.
	 */
	private DualSimManager(){
		loadCallLogSimColumn();
		if(AppLibRegistry.getAppInstance().isSmsEnabled()){
			loadMmsSimColumn();
			loadSmsSimColumn();
		}
		loadIccidColumn();
	}


	/**
	 * The stored context is replaced on every call, even when the instance already exists. Later
	 * reflective lookups therefore use the most recently passed Context.
	 */
	public static synchronized DeviceManager getInstance9(Context ctx){
		context=ctx;
		if(instance != null){
			return instance;
		}
		instance = new DualSimManager();
		return instance;
	}

	@Override
	public boolean isSupported(){

		AppLog.logDebug("SmartChat:YurekaTDM","Enter Dual SIM");
		// Returns true only when the trimmed brand and model both match these strings, ignoring
		// case. Any other handset gets false.
		if("YU".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) && "YU5510A".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())){
			return true;
		}
		return false;

	}

	/**
	 * Reads only the column names. The query has a null projection, so it returns every column,
	 * and no rows are read. The first match wins, in the order sim_slot, phone_id, sub_id, sim_id.
	 * Any exception, such as a missing permission, is logged, and smsSimColumn keeps its previous
	 * value.
	 */
	private void loadSmsSimColumn(){

		Cursor c = null;
		try{
			c = AppContext.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
			if(c!=null){
				final int simSlot_idx = c.getColumnIndex(smsSlotKey);
				final int phoneId_idx = c.getColumnIndex(smsPhoneIdKey);
				final int subId_idx = c.getColumnIndex(smsSubIdKey);
				final int simId_idx = c.getColumnIndex(smsSimIdKey);

				if (simSlot_idx != -1) {
					//it's sim_slot
					smsSimColumn = smsSlotKey;
				}
				else if (phoneId_idx != -1 ) {
					//it's phone_id
					smsSimColumn = smsPhoneIdKey;
				}
				else if (subId_idx != -1) {
					//it's sub_id
					smsSimColumn = smsSubIdKey;
				}
				else if (simId_idx != -1) {
					//it's sim_id
					smsSimColumn = smsSimIdKey;
				}
			}

		}catch(Exception ex){
			AppLog.logVerbose("SmartChat:YurekaTDM", ex.toString());
		}finally{
			// Closing in finally releases the cursor both after a successful probe and after an
			// exception.
			if(c!=null){
				c.close();
			}	
		}
	}


	/**
	 * Same probing scheme applied to the call log, with the priority simnum, simid, sim_id,
	 * subscription_id. For example, a provider exposing both simid and subscription_id yields
	 * "simid".
	 */
	private void loadCallLogSimColumn(){

		Cursor c = null;
		try{
			c = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if(c!=null){
				final int simnum_idx = c.getColumnIndex(callLogSimNumKey);
				final int simid_idx = c.getColumnIndex(callLogSimIdKey);
				final int sim_id_idx = c.getColumnIndex(callLogSimIdAltKey);
				final int subscription_id_idx = c.getColumnIndex(callLogSubscriptionKey);

				if (simnum_idx != -1) {
					// it's simnum
					callLogSimColumn = callLogSimNumKey;
				} else if (simid_idx != -1) {
					// it's simid
					callLogSimColumn = callLogSimIdKey;
				} else if (sim_id_idx != -1) {
					// it's sim_id
					callLogSimColumn = callLogSimIdAltKey;
				} else if (subscription_id_idx != -1) {
					callLogSimColumn = callLogSubscriptionKey;
				}

			}

		}catch(Exception ex){
			AppLog.logVerbose("SmartChat:YurekaTDM", ex.toString());
		}finally{
			if(c!=null){
				c.close();
			}	
		}


	}

	/**
	 * Mirrors loadSmsSimColumn for the MMS provider, with the same priority order, and writes
	 * mmsSimColumn.
	 */
	private void loadMmsSimColumn(){

		Cursor c = null;
		try{
			c = AppContext.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
			if(c!=null){
				final int simSlot_idx = c.getColumnIndex(mmsSlotKey);
				final int phoneId_idx = c.getColumnIndex(mmsPhoneIdKey);
				final int subId_idx = c.getColumnIndex(mmsSubIdKey);
				final int simId_idx = c.getColumnIndex(mmsSimIdKey);
				if (simSlot_idx != -1) {
					//it's sim_slot
					mmsSimColumn = mmsSlotKey;
				}
				else if (phoneId_idx != -1) {
					//it's phone_id
					mmsSimColumn = mmsPhoneIdKey;
				}
				else if (subId_idx != -1) {
					//it's sub_id
					mmsSimColumn = mmsSubIdKey;
				}
				else if (simId_idx != -1) {
					//it's sim_id
					mmsSimColumn = mmsSimIdKey;
				}
			}

		}catch(Exception ex){
			AppLog.logVerbose("SmartChat:YurekaTDM", ex.toString());
		}finally{
			if(c!=null){
				c.close();
			}	
		}


	}

	/**
	 * Reuses a call-log query to detect an iccid column. It is separate from loadCallLogSimColumn,
	 * so a device can report both a SIM column and an ICCID column.
	 */
	private void loadIccidColumn(){

		Cursor c = null;
		try{

			c = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if(c!=null){
				final int iccid_idx = c.getColumnIndex(iccidKey);
				if (iccid_idx != -1) {
					iccidColumn = iccidKey;
				}

			}

		}catch(Exception ex){
			AppLog.logVerbose("SmartChat:YurekaTDM", ex.toString());
		}finally{
			if(c!=null){
				c.close();
			}	
		}

	}



	@Override
	public String getCallLogSubscriptionColumn (){
		return callLogSimColumn;
	}

	@Override
	public String getSmsSubscriptionColumn(){
		return smsSimColumn;
	}

	@Override
	public String getCallLogIccIdColumn(){
		return iccidColumn;
	}

	/**
	 * Looks up the "isms_msim" service on first use and caches it. Checked reflection failures are
	 * wrapped in ReflectException, while an InvocationTargetException is wrapped in a plain
	 * RuntimeException.
	 */
	private Object getSmsMsimService() { 
		try { 
			if (smsMsimService == null) { 
				smsMsimService = getServiceInterface("isms_msim", "com.android.internal.telephony.msim.ISmsMSim"); 
			} 
			return smsMsimService; 
		} catch (ClassNotFoundException e) { 
			throw new ReflectException(e); 
		} catch (NoSuchMethodException e1) { 
			throw new ReflectException(e1); 
		} catch (IllegalAccessException e2) { 
			throw new ReflectException(e2); 
		} catch (InvocationTargetException e3) { 
			throw new RuntimeException(e3); 
		} 
	}

	/**
	 * Returns true whenever no exception escapes. Failures reach the caller as exceptions, never
	 * as false, and send and delivery outcomes arrive only through the two PendingIntents. On API
	 * 21 the slot is first turned into a subscription id, and otherwise the raw slot is passed to
	 * ISmsMSim as the last argument.
	 */
	public boolean sendTextMessage(String addr, String scaddr, String txt, PendingIntent sentIntent, PendingIntent deliveryIntent,int simSlot){
		AppLog.logDebug("SmartChat:YurekaTDM", "sendTextMessage : " + addr + "---" + scaddr + "---" + txt + " simSlot : " + simSlot);
		if(Build.VERSION.SDK_INT == 21){
			// API 21 sends through the subscription-based ISms service
			long subscriptionId = getSubscriptionId(simSlot);
			AppLog.logDebug("SmartChat:YurekaTDM", "subscriptionId : " + subscriptionId);
			try {
				if(smsService == null)
					smsService = getServiceInterface("isms", "com.android.internal.telephony.ISms");
				if(Build.VERSION.SDK_INT < 18){
					if(sendTextMethod == null)
						sendTextMethod = ReflectUtils.findDeclaredMethod(smsService.getClass(),"sendTextForSubscriber", long.class,String.class, 
                                String.class,String.class, PendingIntent.class, PendingIntent.class);
					sendTextMethod.invoke(smsService, subscriptionId, addr,scaddr, txt, sentIntent, deliveryIntent);
				} else {
					if(sendTextMethod == null)
						sendTextMethod = ReflectUtils.findDeclaredMethod(smsService.getClass(),"sendTextForSubscriber", long.class,String.class,
                                String.class,String.class, String.class, PendingIntent.class, PendingIntent.class);
	    			// This signature takes the calling package name right after the subscription
	    			// id, ahead of the address.
	    			sendTextMethod.invoke(smsService, subscriptionId, context.getPackageName(), addr, scaddr, txt, sentIntent, deliveryIntent);
				} 
			} catch (ClassNotFoundException e) {
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e); 
			} catch (NoSuchMethodException e1) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e1.getMessage();
				throw new ReflectException(e1); 
			} catch (IllegalAccessException e2) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e2.getMessage();
				throw new ReflectException(e2); 
			} catch (InvocationTargetException e3) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Runtime Exception");
				e3.getMessage();
				// The cause is unwrapped, so the caller sees the service's own exception wrapped
				// once rather than the reflection wrapper.
				throw new RuntimeException(e3.getCause()); 
			}	catch(Exception ex){
				AppLog.logDebug("SmartChat:YurekaTDM", "Exception");
				ex.getMessage();
				throw ex;
			}
		} else {
			try {
				if(Build.VERSION.SDK_INT < 18){
					if(sendTextMethod == null)
						sendTextMethod = ReflectUtils.findDeclaredMethod(getSmsMsimService().getClass(),"sendText", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
					sendTextMethod.invoke(getSmsMsimService(), addr,scaddr, txt, sentIntent, deliveryIntent, simSlot);
				} else {
					if(sendTextMethod == null)
						sendTextMethod = ReflectUtils.findDeclaredMethod(getSmsMsimService().getClass(),"sendText", String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
					// The ISmsMSim signature with a package name puts it first and the slot last.
					sendTextMethod.invoke(getSmsMsimService(), context.getPackageName(), addr,scaddr, txt, sentIntent, deliveryIntent, simSlot);
				} 
			} catch (IllegalAccessException e) { 
				throw new ReflectException(e); 
			} catch (ReflectException e) { 
				throw e; 
			} catch (InvocationTargetException e) { 
				throw new RuntimeException(e); 
			}
		}
		return true; 
	}

	/**
	 * On API 21, ISub.getSubId returns an array for the slot, and its first element becomes the id
	 * after a cast to int. A null array leaves -1, and an empty array throws
	 * ArrayIndexOutOfBoundsException, which the final catch rethrows.
	 */
	@Override
	public int getSubscriptionId(int slotId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSubscriptionId : slotId : " + slotId);
		int subscriptionId = -1;
		if(Build.VERSION.SDK_INT == 21){
			try {
				if(subService == null)
					subService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
				if(getSubIdMethod == null)
				getSubIdMethod = ReflectUtils.findDeclaredMethod(subService.getClass(),"getSubId", int.class);
				long[] subIdArray = (long[])getSubIdMethod.invoke(subService,slotId);
				if(subIdArray != null)
					subscriptionId = (int) subIdArray[0];
			} catch (ClassNotFoundException e) {
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e); 
			} catch (NoSuchMethodException e1) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e1.getMessage();
				throw new ReflectException(e1); 
			} catch (IllegalAccessException e2) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e2.getMessage();
				throw new ReflectException(e2); 
			} catch (InvocationTargetException e3) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Runtime Exception");
				e3.getMessage();
				throw new RuntimeException(e3.getCause()); 
			}	catch(Exception ex){
				AppLog.logDebug("SmartChat:YurekaTDM", "Exception");
				ex.getMessage();
				throw ex;
			}
		} else {
			// Outside API 21, subscription ids are the slot plus one: slot 0 gives 1 and slot 1
			// gives 2. getSlotForSubId and getSubscriptionIdFromSmsIntent rely on this offset.
			subscriptionId = slotId + 1;
		}
		AppLog.logDebug("SmartChat:YurekaTDM", "getSubscriptionIdBySlotId subscriptionId: " + subscriptionId);
		return subscriptionId;
	}

	/**
	 * On API 21 the ISub lookup result replaces the computed slot. On other levels, subscription 1
	 * gives slot 0.
	 */
	@Override
	public int getSlotForSubId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSlotId : subscriptionId : " + subscriptionId);
		// This is the inverse of getSubscriptionId's offset: subscription 2 gives slot 1. The cast
		// applies before the subtraction. On API 21 the value is replaced by ISub.getSlotId.
		int slotId = (int) subscriptionId - 1;
		if(Build.VERSION.SDK_INT == 21){
			try {
				if(subSlotService == null)
					subSlotService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
				if(getSlotIdMethod == null)
				getSlotIdMethod = ReflectUtils.findDeclaredMethod(subSlotService.getClass(),"getSlotId", long.class);
				// The boxed Integer returned by the reflected call is unboxed into slotId.
				slotId = (Integer)getSlotIdMethod.invoke(subSlotService,subscriptionId);
			} catch (ClassNotFoundException e) {
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e); 
			} catch (NoSuchMethodException e1) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e1.getMessage();
				throw new ReflectException(e1); 
			} catch (IllegalAccessException e2) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e2.getMessage();
				throw new ReflectException(e2); 
			} catch (InvocationTargetException e3) { 
				AppLog.logDebug("SmartChat:YurekaTDM", "Runtime Exception");
				e3.getMessage();
				throw new RuntimeException(e3.getCause());
			}	catch(Exception ex){
				AppLog.logDebug("SmartChat:YurekaTDM", "Exception");
				ex.getMessage();
				throw ex;
			}
		}
		 return slotId;
	}


	/**
	 * Each part is sent as an independent text message, paired with the PendingIntents at the same
	 * index. The lists of intents must be at least as long as msgs, or get throws
	 * IndexOutOfBoundsException. The result reflects only the last part, and an empty msgs list
	 * returns false.
	 */
	@Override
	public boolean sendMultipartTextMessage(String addr, String scaddr, ArrayList<String> msgs,ArrayList<PendingIntent> sentIntents, 
			ArrayList<PendingIntent> deliveryIntents, int simSlot){
		boolean status=false;
		final int size = msgs.size();
		AppLog.logWarning("SmartChat:YurekaTDM","Send Multipart Message : "+addr+"===="+scaddr);
		for (int i = 0; i < size; i++) {
			PendingIntent sentIntent = sentIntents.get(i);
			PendingIntent deliveryIntent = deliveryIntents.get(i);

			status = sendTextMessage(addr, scaddr,msgs.get(i), sentIntent, deliveryIntent, simSlot);
		}
		return status;

	}

	/**
	 * Requires the intent to carry an extras bundle. A missing "simSlot" extra reads as 0, and
	 * only slot 1 returns true.
	 */
	@Override
	public boolean isSecondSimCall(Intent i){
		int slot = i.getExtras().getInt("simSlot");
		if(slot == 1){
			return true;
		}
		return false;
	}

	/**
	 * Finds a TelephonyManager method by name that takes a long and invokes it with the
	 * subscription id. It returns null when the service or method is unavailable, or when the
	 * invoked method throws RemoteException or NullPointerException. Access and argument errors
	 * become ReflectException, and any other cause is rethrown wrapped in RuntimeException.
	 */
	protected String getTelephonyStringBySubscriptionId(String methodName, long subscriptionId) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		if(telephonyManager == null)
			return null;
		Method method = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), methodName, long.class);
		if(method == null) {
			return null;
		}
		try {
			return (String) method.invoke(telephonyManager, Long.valueOf(subscriptionId));
		} catch (IllegalAccessException e) {
			throw new ReflectException(e); 
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e); 
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException) {
				return null;
			}
			if (e.getCause() instanceof NullPointerException) {
				return null;
			}
			throw new RuntimeException(e.getCause());
		}
	}

/**
 * Same contract as getTelephonyStringBySubscriptionId, but it looks up the variant that takes an
 * int slot.
 */
protected String getTelephonyStringBySlotId(String methodName, int slotId) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		if(telephonyManager == null)
			return null;
		Method method = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), methodName, int.class);
		if(method == null) {
			return null;
		}
		try {
			return (String) method.invoke(telephonyManager,slotId);
		} catch (IllegalAccessException e) {
			throw new ReflectException(e); 
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e); 
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException) {
				return null;
			}
			if (e.getCause() instanceof NullPointerException) {
				return null;
			}
			throw new RuntimeException(e.getCause());
		}
	}
	
	/**
	 * Identity mapping: the slot is returned unchanged. initiateCall therefore puts the raw slot
	 * (0 or 1) in the call extra, unlike getSubscriptionId, which adds one outside API 21.
	 */
	public int getSlotSubscriptionId(int slotId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSubscriptionId : slotId : " + slotId);
		return slotId;
	}

	/**
	 * A null number is ignored. The SIM extra is keyed by the call-log column reported by
	 * DeviceManager.getInstance(context), and it is added only when the id is not -1, which with
	 * the identity mapping means a slot of -1 skips it. If no activity handles the call, the error
	 * is logged, and the analytics event is recorded only after startActivity returns.
	 */
	@Override
	public void initiateCall(Context context,String num, int simSlot){
	
					AppLog.logWarning("SmartChat:YurekaTDM", "initiateCall : num : " + num+" simSlot : "+simSlot);
					if(num==null) return;

					int callLogSubscriptionId = getSlotSubscriptionId(simSlot);
					String callLogSubscriptionColumn = DeviceManager.getInstance(context).getCallLogSubscriptionColumn();
					AppLog.logWarning("SmartChat:YurekaTDM", "callLogSubscriptionId : " + callLogSubscriptionId+" callLogSubscriptionColumn : "+callLogSubscriptionColumn);

					try {
						if( num.contains( "#" ) )
						{
							// Uri.encode turns "#" into "%23". Without it, Uri.parse would treat
							// everything after "#" as a fragment, and that text would drop out of
							// the dialled number.
							num = num.replace( "#", Uri.encode( "#" ) );
						}


						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + num));
						if(-1 != callLogSubscriptionId){
							
							callIntent.putExtra(callLogSubscriptionColumn,callLogSubscriptionId);
							
						}
						// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
						// the application context rather than from an Activity.
						callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						AppContext.getContext().startActivity(callIntent);
						AnalyticsEvents.logCsMo();
					}
					catch (ActivityNotFoundException activityException) {
						AppLog.logVerbose("Calling a Phone Number", "Call failed" + activityException.toString());
					}

	}
	
	@Override
	public String getSubscriberIdBySubId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getSubscriberId", subscriptionId);
	}
	
	@Override
	public String getCarrierName(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSimOperatorNameBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getSimOperatorName", subscriptionId);
	}
	
	/**
	 * Reflectively calls getSimState(int) for the slot. It returns 0, the value of
	 * TelephonyManager.SIM_STATE_UNKNOWN, when the service or method is missing or when the call
	 * fails with RemoteException or NullPointerException.
	 */
	@Override
	public int getSimState(int slotId){
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		if(telephonyManager == null)
			return 0;
		Method method = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), "getSimState", int.class);
		if(method == null) {
			return 0;
		}
		try {
			return (Integer) method.invoke(telephonyManager,slotId);
		} catch (IllegalAccessException e) {
			throw new ReflectException(e); 
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e); 
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException) {
				return 0;
			}
			if (e.getCause() instanceof NullPointerException) {
				return 0;
			}
			throw new RuntimeException(e.getCause());
		}
	}
	
	/**
	 * Returns the result of getLine1NumberForSubscriber for the subscription, with the helper's
	 * null cases.
	 */
	@Override
	public String getSubscriberId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getLine1NumberBySubscriberId : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getLine1NumberForSubscriber", subscriptionId);
	}
	
	/**
	 * Up to API 19 the slot is widened to long and passed where the helper expects a subscription
	 * id. Above API 19 it goes to the int-slot variant.
	 */
	@Override
	public String getDeviceIdBySlot(int simSlot){
		AppLog.logDebug("SmartChat:YurekaTDM", "getDeviceIdBySlotId : simSlot : " + simSlot);
		// Up to API 19 the long-parameter variant is used
		if (Build.VERSION.SDK_INT <= 19){
			return getTelephonyStringBySubscriptionId("getDeviceId", simSlot);
		}
		else
			return getTelephonyStringBySlotId("getDeviceId", simSlot);
	}
	
	/**
	 * This getter and the ones after it only choose which TelephonyManager method to call. Their
	 * null results and exceptions come from getTelephonyStringBySubscriptionId.
	 */
	@Override
	public String getVoiceMailNumberBySubId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getVoiceMailNumber", subscriptionId);
	}
	
	@Override
	public String getSimOperatorBySubId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getSimOperator", subscriptionId);
	}
	
	@Override
	public String getSimCountryIsoBySubId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getSimCountryIso",subscriptionId);
	}
	
	@Override
	public String getNetworkCountryIsoBySubId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getNetworkCountryIso",subscriptionId);
	}
	
	@Override
	public String getNetworkOperatorBySubId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getNetworkOperator",subscriptionId);
	}
	
	@Override
	public int getSubscriptionIdFromSmsIntent(Intent intent){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSubscriptionIdFromSMSDeliverActionIntent");
		// On API 21 the intent carries a long "subscription" extra. Otherwise the slot is read
		// from the int extra named by the SMS SIM column and shifted by one, so slot 0 becomes 1,
		// matching getSubscriptionId. A missing extra reads as 0 and yields 1.
		return Build.VERSION.SDK_INT == 21?(int)intent.getExtras().getLong("subscription"):intent.getExtras().getInt(getSmsSubscriptionColumn()) + 1;
	}
	
	/**
	 * Reads the SIM serial through getSimSerialNumber(long), returning null in the same failure
	 * cases as the other per-subscription getters.
	 */
	@Override
	public String getSimSerialNumberBySubId(long subscriptionId){
		AppLog.logDebug("SmartChat:YurekaTDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
		return getTelephonyStringBySubscriptionId("getSimSerialNumber", subscriptionId);
	}
}
