/*
 * Picks the SIM slot and subscription for calls, SMS and device queries on a handful of dual-SIM
 * handsets whose brand and model strings are matched in isSupported. A single instance is built
 * through getInstance4; its constructor probes the call log, SMS and MMS providers once to learn
 * which column records the SIM. Slot-to-subscription mapping, text sending and per-subscription
 * TelephonyManager queries all go through reflection on hidden telephony interfaces. The Method
 * objects and service objects found by reflection sit in static fields, are filled on first use
 * and are then reused for the life of the process.
 */
package com.selnevan.ello.telephony.sim;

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

import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Singleton DeviceManager: the private constructor runs only inside getInstance4, so the column
 * probes happen once per process.
 */
public class MotorolaDualSimManager extends DeviceManager {
	/**
	 * Reflection caches, null until the first call that needs them; static, so they outlive any
	 * one instance.
	 */
	private static Method                 getSlotIdMethod     = null;
    private static Method                 getSubIdMethod      = null;
    private static Method 				  sendTextMethod      = null;
    /**
     * Detected SMS column, left empty unless loadSmsSubscriptionColumn finds one of the four
     * candidate names below.
     */
    private String smsSubscriptionColumn				  = "";
    private String smsSimSlotColumn					  = "sim_slot";
    private String smsPhoneIdColumn					  = "phone_id";
    private String smsSubIdColumn					  = "sub_id";
    private String smsSimIdColumn					  = "sim_id";
    /**
     * Detected call-log SIM column; the next four fields are the candidates, tried in the order
     * they are declared.
     */
    private String callLogColumn 					  = "";
    private String callSimNumColumn 					  = "simnum";
    private String callSubscriptionIdColumn 			  = "subscription_id";
    private String callSimIdColumn 					  = "simid";
    private String callSimIdAltColumn 				  = "sim_id";
    private String mmsSubscriptionColumn				  = "";
    private String mmsSimSlotColumn					  = "sim_slot";
    private String mmsPhoneIdColumn					  = "phone_id";
    private String mmsSubIdColumn					  = "sub_id";
    private String mmsSimIdColumn					  = "sim_id";
    /**
     * Hidden service objects from getServiceInterface, each created lazily by the first method
     * that needs it.
     */
    private static Object  smsService                           = null;
    private static Object             subService         = null;
    private static Object                 subServiceForSlot   = null;

    /**
     * Set to iccidColumnName only when the call log exposes that column; otherwise it keeps its
     * empty initial value.
     */
    String iccidColumn = "";
    String iccidColumnName = "iccid";
        
	static MotorolaDualSimManager instance = null;
    
  public static synchronized DeviceManager getInstance4(Context context) {
    
	  // The context is stored on every call, even when the instance already exists, so later
	  // telephony lookups use the context from the latest caller.
	  MotorolaDualSimManager.context=context;
    if (MotorolaDualSimManager.instance != null) {
      return MotorolaDualSimManager.instance;
    }
    
    MotorolaDualSimManager.instance = new MotorolaDualSimManager();
    return MotorolaDualSimManager.instance;
  }
  
  /**
   * The call-log and ICCID probes always run; the SMS and MMS providers are queried only when the
   * app registry reports messaging as enabled.
   */
  private MotorolaDualSimManager() {
	  loadCallLogColumn();
	  if(AppLibRegistry.getAppInstance().isMessagingEnabled()){
		  loadMmsSubscriptionColumn();
		  loadSmsSubscriptionColumn();
	  }
	  loadIccidColumn();
}
  
  @Override
  public boolean isSupported() {
	  
	  AppLog.logDebug("SmartChat:MotorolaTDM", "Enter Dual SIM");
	  // Brand and model are lower-cased and trimmed before comparison. The check passes only when
	  // one of the listed brands and one of the listed models both match; any brand can pair with
	  // any model.
	  return ("motorola".equals(Build.BRAND.toLowerCase().trim())|| "intex".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) 	
			 || "Gionee".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
                             && ("xt1068".equals(Build.MODEL.toLowerCase().trim())||"motoe2(4g-lte)".equals(Build.MODEL.toLowerCase().trim())||"cloud 4g star".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())||"F103".equalsIgnoreCase(Build.MODEL.toLowerCase().trim()));
    }   
   
   @Override
   public String getCallLogSubscriptionColumn(){      
      return callLogColumn;
  }
    
  @Override
  public String getSmsSubscriptionColumn(){
    return smsSubscriptionColumn;
  }
  

  @Override
  public String getCallLogIccIdColumn() {
        return iccidColumn;
    }
    	
  public boolean sendTextMessage(String destAddress, String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent, int simSlot) {
        AppLog.logDebug("SmartChat:MotorolaTDM", "sendTextMessage : " + destAddress + "---" + scAddress + "---" + text + " simSlot : " + simSlot);
        // Runs before the try block, so a reflection failure while resolving the subscription
        // reaches the caller from getSubscriptionId itself.
        long subscriptionId = this.getSubscriptionId(simSlot);
        AppLog.logDebug("SmartChat:MotorolaTDM", "subscriptionId : " + (subscriptionId));
        try {
            // The ISms object is fetched once and shared by every later send.
            if (smsService == null) {
                smsService = getServiceInterface("isms", "com.android.internal.telephony.ISms");
            }
            // From SDK 18 on, sendTextForSubscriber also takes the calling package name
            if (Build.VERSION.SDK_INT < 18) {
                // Only one of the two branches can run in a given process, because SDK_INT does
                // not change, so the cached Method always has the signature that branch expects.
                if (sendTextMethod == null) {
                    sendTextMethod = ReflectUtils.findDeclaredMethod(smsService.getClass(), "sendTextForSubscriber", long.class, String.class, String.class,
                                                                String.class, PendingIntent.class, PendingIntent.class);
                }
                // Arguments go in the order of the six-parameter signature looked up just above:
                // subscription id first, then addresses, text and the two intents.
                sendTextMethod.invoke(smsService, subscriptionId, destAddress, scAddress, text, sentIntent, deliveryIntent);
            } else {
                if (sendTextMethod == null) {
                    sendTextMethod = ReflectUtils.findDeclaredMethod(smsService.getClass(), "sendTextForSubscriber", long.class, String.class, String.class,
                                                                String.class, String.class, PendingIntent.class, PendingIntent.class);
                }
                // The seven-parameter form adds the calling package name as the second argument,
                // right after the subscription id.
                sendTextMethod.invoke(smsService, subscriptionId, context.getPackageName(), destAddress, scAddress, text, sentIntent, deliveryIntent);
            }
            // Reaching this line means the hidden call returned without throwing; whether the
            // message was actually sent is reported only through sentIntent.
            return true;
        } catch (ClassNotFoundException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            // Checked reflection failures are wrapped in ReflectException so callers only have to
            // deal with unchecked exceptions.
            throw new ReflectException(e);
        } catch (NoSuchMethodException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            throw new ReflectException(e);
        } catch (IllegalAccessException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Runtime Exception");e.getMessage();
            // An exception thrown inside the service call is unwrapped and its cause rethrown
            // inside a RuntimeException.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Exception");e.getMessage();
            throw e;
        }
    }
   
  
  // Finds which SIM column the SMS provider of this device has
  private void loadSmsSubscriptionColumn(){
	    Cursor cursor = null;
		try {
			// A null projection returns every column, so getColumnIndex can report each candidate
			// name as present or missing (-1).
			cursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
			if (cursor != null) {
				int smSlotIndex = cursor.getColumnIndex(smsSimSlotColumn);
				int phoneIdIndex = cursor.getColumnIndex(smsPhoneIdColumn);
				int subIdIndex = cursor.getColumnIndex(smsSubIdColumn);
				int simIdIndex = cursor.getColumnIndex(smsSimIdColumn);
				
				// Candidates are checked in a fixed priority. If a provider had both sim_slot and
				// sub_id, sim_slot wins and sub_id is never chosen.
				if (smSlotIndex != -1) {
					this.smsSubscriptionColumn = smsSimSlotColumn;
				} else if (phoneIdIndex != -1) {
					this.smsSubscriptionColumn = smsPhoneIdColumn;
				} else if (subIdIndex != -1) {
					this.smsSubscriptionColumn = smsSubIdColumn;
				} else if (simIdIndex != -1) {
					this.smsSubscriptionColumn = smsSimIdColumn;
				}
			}
		} catch (Exception e) {
			// Any failure, such as a denied provider query, is only logged at verbose level, and
			// the column keeps its previous value.
			AppLog.logVerbose("SmartChat:MotorolaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
   }
  
  // Finds which SIM column the call log of this device has
  private void loadCallLogColumn(){
	  Cursor cursor = null;
		try {
			// Queries the call log separately from loadIccidColumn, so building the instance opens
			// this provider twice.
			cursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int smSlotIndex = cursor.getColumnIndex(callSimNumColumn);
				int phoneIdIndex = cursor.getColumnIndex(callSubscriptionIdColumn);
				int subIdIndex = cursor.getColumnIndex(callSimIdColumn);
				int simIdIndex = cursor.getColumnIndex(callSimIdAltColumn);
				// Priority order here is simnum, subscription_id, simid, then sim_id; the local
				// index names come from the SMS version and do not match these columns.
				if (smSlotIndex != -1) {
					this.callLogColumn = callSimNumColumn;
				} else if (phoneIdIndex != -1) {
					this.callLogColumn = callSubscriptionIdColumn;
				} else if (subIdIndex != -1) {
					this.callLogColumn = callSimIdColumn;
				} else if (simIdIndex != -1) {
					this.callLogColumn = callSimIdAltColumn;
				}
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:MotorolaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
  }
  
  // Finds which SIM column the MMS provider of this device has
  private void loadMmsSubscriptionColumn(){
	    Cursor cursor = null;
		try {
			// Same detection as for SMS, but against the MMS provider; the result goes into
			// mmsSubscriptionColumn.
			cursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
			if (cursor != null) {
				int smSlotIndex = cursor.getColumnIndex(mmsSimSlotColumn);
				int phoneIdIndex = cursor.getColumnIndex(mmsPhoneIdColumn);
				int subIdIndex = cursor.getColumnIndex(mmsSubIdColumn);
				int simIdIndex = cursor.getColumnIndex(mmsSimIdColumn);
				
				if (smSlotIndex != -1) {
					this.mmsSubscriptionColumn = mmsSimSlotColumn;
				} else if (phoneIdIndex != -1) {
					this.mmsSubscriptionColumn = mmsPhoneIdColumn;
				} else if (subIdIndex != -1) {
					this.mmsSubscriptionColumn = mmsSubIdColumn;
				} else if (simIdIndex != -1) {
					this.mmsSubscriptionColumn = mmsSimIdColumn;
				}
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:MotorolaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
 }
  
  // Checks whether the call log has an ICCID column
  private void loadIccidColumn(){
	  Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				// Only one name is probed; when it is absent, getCallLogIccIdColumn returns the
				// empty initial value.
				int iccidIdIndex = cursor.getColumnIndex(iccidColumnName);
				if (iccidIdIndex != -1) {
					this.iccidColumn = iccidColumnName;
				}
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:MotorolaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
 }
  
  
  @Override
  public int getSubscriptionId(int slotId) {
      AppLog.logDebug("SmartChat:MotorolaTDM", "getSubscriptionId : slotId : " + slotId);
    	try{
    		
          long[] subscriptionId;
          // This ISub object is separate from subServiceForSlot, so the first call of each method
          // fetches the service once.
          if (subService == null) {
              subService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
          }
          if (getSubIdMethod == null) {
              getSubIdMethod  =  ReflectUtils.findDeclaredMethod(subService.getClass(), "getSubId", int.class);
          }
          // getSubId takes a slot and returns an array of subscription ids; only the first element
          // is used, narrowed from long to int.
          subscriptionId  = (long[]) getSubIdMethod.invoke(subService, slotId);
          if(subscriptionId != null) {
        	  return (int)subscriptionId[0];
          } else {
        	  // -1 is what initiateCall tests for when deciding whether to add the simSlot extra.
        	  return -1;
          }
    	} catch (ClassNotFoundException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            throw new ReflectException(e);
        } catch (NoSuchMethodException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            throw new ReflectException(e);
        } catch (IllegalAccessException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Runtime Exception");e.getMessage();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Exception");e.getMessage();
            throw e;
        }
    	}

  	/**
  	 * Maps a subscription id back to a slot through ISub.getSlotId. It uses its own cached service
  	 * object, separate from getSubscriptionId.
  	 */
  	@Override
  	public int getSlotForSubId(long slotId) {
        AppLog.logDebug("SmartChat:MotorolaTDM", "getSlotId : subscriptionId : " + slotId);
    	try{
          // Lazily fetched and kept in its own static field, even though it is the same isub
          // interface used by getSubscriptionId.
          if (subServiceForSlot == null) {
              subServiceForSlot = getServiceInterface("isub", "com.android.internal.telephony.ISub");
          }
          if (getSlotIdMethod == null) {
              getSlotIdMethod  =  ReflectUtils.findDeclaredMethod(subServiceForSlot.getClass(), "getSlotId", long.class);
          }
          // The long argument is passed through unchanged, and the boxed Integer result is unboxed
          // into the int return value.
          return (Integer) getSlotIdMethod.invoke(subServiceForSlot, slotId);
            
    	} catch (ClassNotFoundException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            throw new ReflectException(e);
        } catch (NoSuchMethodException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            throw new ReflectException(e);
        } catch (IllegalAccessException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Non-Runtime Exception");e.getMessage();
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Runtime Exception");e.getMessage();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            AppLog.logDebug("SmartChat:MotorolaTDM", "Exception");e.getMessage();
            throw e;
        }
  	}

	@Override
	public boolean sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int simSlot) {
		
		// Stays false only when parts is empty, because sendTextMessage either returns true or
		// throws.
		boolean result = false;
		int numParts = parts.size();
        int i = 0;
        AppLog.logWarning("SmartChat:MotorolaTDM", "Send Multipart Message : " + destinationAddress + "====" + scAddress);
        // Each part is sent as a separate single text through sendTextMessage, not as one
        // multipart submission. With three parts there are three sends, and the method returns the
        // last result. sentIntents and deliveryIntents must hold at least as many entries as
        // parts, or get(i) throws.
        for( i = 0; i < numParts; i++){
            PendingIntent sentIntent = sentIntents.get(i);
            PendingIntent deliveryIntent = deliveryIntents.get(i);
            result = sendTextMessage(destinationAddress, scAddress, parts.get(i), sentIntent, deliveryIntent, simSlot);
        }
		return result;
	}
	
  @Override
  public boolean isSecondSimCall(Intent intent) {
    
    // Slots count from 0, so 1 means the second SIM. A missing simSlot extra reads as 0, but the
    // intent must carry an extras bundle.
    return intent.getExtras().getInt("simSlot")==1;  
  }
  
  /**
   * Looks up a TelephonyManager method that takes a long and calls it on each use. Nothing is
   * cached, unlike the ISms and ISub calls.
   */
  protected String invokeTelephonyStringLong(String methodName, long subscriptionId) {
    
    TelephonyManager telephonyManager      = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String value = null;
    
    if (telephonyManager == null) {
      return value;
    }
    
    // A null lookup result makes the method return null instead of throwing.
    Method getSubStateMethod = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), methodName, long.class);
    if (getSubStateMethod == null) {
      return value;
    } else {
      try {
        value = (String) getSubStateMethod.invoke(telephonyManager, subscriptionId);
      } catch (IllegalAccessException e) {
        throw new ReflectException(e);
      } catch (IllegalArgumentException e) {
        throw new ReflectException(e);
      } catch (InvocationTargetException e) {
        // A RemoteException or NullPointerException raised inside the call becomes a null result.
        // Any other cause is rethrown wrapped in a RuntimeException.
        if (e.getCause() instanceof RemoteException) {
          value = null;
        } else if (e.getCause() instanceof NullPointerException) {
          value = null;
        } else {
          throw new RuntimeException(e.getCause());          
        }
      }
    }

    return value;
  }
  
  /**
   * Same flow as invokeTelephonyStringLong, but it looks up and passes an int parameter;
   * getDeviceIdBySlot uses it with a slot number.
   */
  protected String invokeTelephonyStringInt(String methodName, int subscriptionId) {
    TelephonyManager telephonyManager      = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String value = null;
    
    if (telephonyManager == null) {
      return value;
    }
        
    Method getSubStateMethod = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), methodName, int.class);
    if (getSubStateMethod == null) {
      return value;
    } else {
      try {
        value = (String) getSubStateMethod.invoke(telephonyManager, subscriptionId);        
      } catch (IllegalAccessException e) {
        throw new ReflectException(e);
      } catch (IllegalArgumentException e) {
        throw new ReflectException(e);
      } catch (InvocationTargetException e) {
        if (e.getCause() instanceof RemoteException) {
          value = null;
        } else if (e.getCause() instanceof NullPointerException) {
          value = null;
        } else {
          throw new RuntimeException(e.getCause());          
        }
      }
    }

    return value;
  }
	    
	
  @Override
  public void initiateCall(Context context, String number, int callSlot) { 
    AppLog.logWarning("SmartChat:MotorolaTDM", "initiateCall : num : " + number + " simSlot : " + callSlot);
    	if (number != null) {
    		// A -1 here means getSubId returned null for this slot; the call is still placed, just
    		// without a slot hint.
    		int callLogSubscriptionId = this.getSubscriptionId(callSlot);
    		
            AppLog.logWarning("SmartChat:MotorolaTDM", "callLogSubscriptionId : " + callLogSubscriptionId + " callLogSubscriptionColumn : " + getCallLogSubscriptionColumn()); 
    		try {
                String updatedNumber = number;
                // A raw '#' in a tel URI would start the fragment and cut off the number. For
                // example, "*123#" becomes "*123%23" before parsing.
                if (number.contains("#")) {
                    updatedNumber = number.replace("#", Uri.encode("#"));
                }
    
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + updatedNumber));
                // The simSlot extra uses the same key that isSecondSimCall reads.
                if (-1 != callLogSubscriptionId) {
                    intent.putExtra("simSlot", callSlot);
                }
    			// NEW_TASK is required because the activity is started from the application
    			// context rather than from an activity.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			AppContext.getContext().startActivity(intent);
    			// The analytics event is logged only after startActivity returns without throwing.
    			AnalyticsEvents.logCsMo();
    			} catch (ActivityNotFoundException activityException) {
    			// Only a missing dialer activity is caught. Other failures, such as a
    			// SecurityException from ACTION_CALL, propagate to the caller.
    			AppLog.logVerbose("Calling a Phone Number", "Call failed" + activityException.toString());
    		}
    	}
  }


  @Override
  public String getSubscriberIdBySubId(long subscriptionId) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
      // Delegates to invokeTelephonyStringLong, so a missing method or a remote failure gives
      // null.
      return invokeTelephonyStringLong("getSubscriberId", subscriptionId);
  }


  @Override
  public String getSubscriberId(long subscriptionId) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
      return invokeTelephonyStringLong("getSimOperatorName", subscriptionId);
  }


  @Override
  public int getSimState(int simSlot) {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      
      // 0 is returned when the manager or method is unavailable or the call fails remotely. It
      // matches TelephonyManager.SIM_STATE_UNKNOWN.
      int value = 0;
      
      if (telephonyManager == null) {
        return value;
      }
          
      Method getSubStateMethod = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), "getSimState", int.class);
      if (getSubStateMethod == null) {
        return value;
      } else {
        try {
          // The hidden getSimState(int) is called with a slot index, not a subscription id; its
          // boxed Integer result is unboxed here.
          value = (Integer) getSubStateMethod.invoke(telephonyManager, simSlot);        
        } catch (IllegalAccessException e) {
          throw new ReflectException(e);
        } catch (IllegalArgumentException e) {
          throw new ReflectException(e);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof RemoteException) {
            value = 0;
          } else if (e.getCause() instanceof NullPointerException) {
            value = 0;
          } else {
            throw new RuntimeException(e.getCause());          
          }
        }
      }

      return value;
  }


  @Override
  public String getCarrierName(long subscriptionId) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getLine1NumberBySubscriberId : subscriptionId : " + subscriptionId);
      return invokeTelephonyStringLong("getLine1NumberForSubscriber", subscriptionId);
  }


  @Override
  public String getDeviceIdBySlot(int simSlot) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getDeviceIdBySlotId : simSlot : " + simSlot);
      return invokeTelephonyStringInt("getDeviceId", simSlot);
  }


  @Override
  public String getVoiceMailNumberBySubId(long subscriptionId) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subscriptionId);
      return invokeTelephonyStringLong("getVoiceMailNumber", subscriptionId);
  }


  @Override
  public String getSimOperatorBySubId(long subscriptionId) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
      return invokeTelephonyStringLong("getSimOperator", subscriptionId);
  }


  @Override
  public String getSimCountryIsoBySubId(long subscriptionId) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
      return invokeTelephonyStringLong("getSimCountryIso", subscriptionId);
  }


  @Override
  public String getNetworkCountryIsoBySubId(long subscriptionId) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
      return invokeTelephonyStringLong("getNetworkCountryIso", subscriptionId);
  }


  @Override
  public String getNetworkOperatorBySubId(long subscriptionId) {
	  
      AppLog.logDebug("SmartChat:MotorolaTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
      return invokeTelephonyStringLong("getNetworkOperator", subscriptionId);
  }

  @Override
  public int getSubscriptionIdFromSmsIntent(Intent intent) {
    // A missing "subscription" extra reads as 0L. Values beyond the int range are truncated by the
    // cast on the next line.
    long subscriptionId= intent.getExtras().getLong("subscription");
    return (int) subscriptionId;    
  }

  @Override
  public String getSimSerialNumberBySubId(long subscriptionId) {
      
      AppLog.logDebug("SmartChat:MotorolaTDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
      // Same delegation as the other per-subscription getters; the ICCID string comes back null
      // when the lookup or call fails as handled there.
      return invokeTelephonyStringLong("getSimSerialNumber", subscriptionId);
  }
}
