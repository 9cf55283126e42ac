/*
 * Provides dual-SIM calls, SMS and SIM queries for one phone model: isSupported matches the brand
 * and model, and the other methods target a chosen slot or subscription. A single instance is
 * built through getInstance2, which records the context in the shared context field that later
 * methods read. The constructor probes the call log, SMS and MMS providers once to learn which
 * column names carry the SIM identity. On API level 21, sending and the mapping between slot and
 * subscription go through hidden subscription and SMS services, obtained by getServiceInterface
 * and invoked by reflection; other levels use the multi-SIM SMS service, keyed by slot. Per-SIM
 * strings and SIM state come from TelephonyManager methods looked up by name, and services and
 * Method objects that resolve are cached in static fields and reused by later calls.
 */
package com.selnevan.ello.e.sim;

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
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/*
 * [Description]: This class handles methods specific for Lenovo A6000
 */
public class LenovoSimManager extends DeviceManager{
	/*
	 * Methods used in sendTextMessage.
	 */
	private static Object smsMsimService;
	/**
	 * Hidden SMS service used only on API level 21; sendTextMessage fills it lazily and reuses it
	 * afterwards.
	 */
	private static Object smsService;
	/**
	 * Cached Method for whichever send variant the first send resolved; both branches of
	 * sendTextMessage share this one field, and the SDK level of the running device decides which
	 * branch runs.
	 */
	private static Method sendTextMethod;
	/*
	 * Methods used to get SubscriptionId.
	 */
	private static Object subIdService;
	/**
	 * ISub getSubId(int), resolved on first use in getSubscriptionId.
	 */
	private static Method getSubIdMethod;
	/*
	 * Methods used to get SlotId.
	 */
	private static Object slotIdService;
	/**
	 * ISub getSlotId(long); slotIdService holds its own handle to the same isub service name that
	 * subIdService uses.
	 */
	private static Method getSlotIdMethod;
	/*
	 * Singleton Object
	 */
	static LenovoSimManager instance = null;
	/**
	 * Empty until getSMSColumn finds one of the four SMS candidates below; it stays empty when
	 * messaging is disabled or the probe fails.
	 */
	private String smsSubscriptionColumn = "";
	private String smsSlotColumn = "sim_slot";
	private String smsPhoneIdColumn = "phone_id";
	private String smsSubIdColumn = "sub_id";
	private String smsSimIdColumn = "sim_id";
	private String callLogSubscriptionColumn = "";
	/**
	 * Call-log candidates, listed in the order getCallLogColumn prefers them; the first one
	 * present wins.
	 */
	private String callSimNumColumn = "simnum";
	private String callSimIdAltColumn = "simid";
	private String callSimIdColumn = "sim_id";
	private String callSubscriptionIdColumn = "subscription_id";
	private String mmsSubscriptionColumn = "";
	private String mmsSlotColumn = "sim_slot";
	private String mmsPhoneIdColumn = "phone_id";
	private String mmsSubIdColumn = "sub_id";
	private String mmsSimIdColumn = "sim_id";
	/**
	 * Becomes iccidColumnName once the call log is seen to have that column, otherwise stays
	 * empty; getCallLogIccIdColumn returns it.
	 */
	String iccidColumnValue = "";
	String iccidColumnName = "iccid";
	/**
	 * Private, so only getInstance2 builds it; the provider probes run once and synchronously, on
	 * whichever thread first asks for the instance.
	 */
	private LenovoSimManager() {
		        // The call log is always probed; SMS and MMS are probed only when messaging is
		        // enabled, so otherwise smsSubscriptionColumn stays empty for getSmsSubscriptionColumn() and
		        // getSubscriptionIdFromSmsIntent().
		        getCallLogColumn();
				if (AppLibRegistry.getAppInstance().isMessagingEnabled()) {
					getMMSColumn();
					getSMSColumn();
				}
				// The ICCID probe runs whatever the messaging setting is.
				getICCIDColumn();
	}
    /**
     * Synchronized so that concurrent first calls create one instance; the context is replaced on
     * every call, even when the existing instance is returned.
     */
    public synchronized static DeviceManager getInstance2(Context ctx) {
		context = ctx;
		if (instance != null) {
			return instance;
		}
		instance = new LenovoSimManager();
		return instance;
	}
	@Override
	public boolean isSupported() {
		AppLog.logDebug("SmartChat:LenovoTDM","Enter Dual SIM");
		// Brand and model are lowercased and trimmed, then compared exactly, so a model string
		// carrying any extra suffix does not match.
		return "lenovo".equals(Build.BRAND.toLowerCase().trim())
				&& "lenovo a6000".equals(Build.MODEL.toLowerCase().trim());
	}
	/**
	 * Queries the SMS provider with a null projection only to read its column names; the first
	 * present among slot, phone id, sub id and SIM id becomes smsSubscriptionColumn. Example: a
	 * provider exposing both sub_id and sim_id yields sub_id. Any exception is logged at verbose
	 * level and leaves the column empty, and the cursor is closed in either case.
	 */
	private void getSMSColumn() {
        Cursor cursor = null;
	          try {
	        	  cursor= com.selnevan.ello.ngn.AppContext.getContext().getContentResolver()
	                      .query(Uri.parse("content://sms/"), null, null, null, null);
	        	  if (cursor != null)
	                  {
	                      final int slotIndex = cursor.getColumnIndex(smsSlotColumn);
	                      final int phoneIndex = cursor.getColumnIndex(smsPhoneIdColumn);
	                      final int subIdIndex = cursor.getColumnIndex(smsSubIdColumn);
	                      final int simIndex = cursor.getColumnIndex(smsSimIdColumn);
	                      if (slotIndex != -1) {
	                    	  smsSubscriptionColumn = smsSlotColumn;
	                      }
	                      else if (phoneIndex != -1)
	                          smsSubscriptionColumn = smsPhoneIdColumn;
	                      else if (subIdIndex != -1)
	                    	  smsSubscriptionColumn = smsSubIdColumn;
	                      else if (simIndex != -1)
	                    	  smsSubscriptionColumn = smsSimIdColumn;
	                  }
		          }
		          catch (final Exception e) {
	                  AppLog.logVerbose("SmartChat:LenovoTDM", e.toString());
	              }
		          finally {
		                if (cursor != null) {
		                    cursor.close();
		                }
		            }
	    }
	/**
	 * Same probe against the call log, preferring simnum, then simid, sim_id and subscription_id;
	 * the local index names follow the SMS probe, so slotIndex here holds the index of simnum.
	 */
	private void getCallLogColumn() {
		        Cursor cursor = null;
		          try {
		        	  cursor= com.selnevan.ello.ngn.AppContext.getContext().getContentResolver()
		                      .query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		        	  if (cursor != null)
		                  {
		                      final int slotIndex = cursor.getColumnIndex(callSimNumColumn);
		                      final int phoneIndex = cursor.getColumnIndex(callSimIdAltColumn);
		                      final int subIdIndex = cursor.getColumnIndex(callSimIdColumn);
		                      final int simIndex = cursor.getColumnIndex(callSubscriptionIdColumn);
		                      if (slotIndex != -1) {
		                    	  callLogSubscriptionColumn = callSimNumColumn;
		                      }
		                      else if (phoneIndex != -1)
		                          callLogSubscriptionColumn = callSimIdAltColumn;
		                      else if (subIdIndex != -1)
		                    	  callLogSubscriptionColumn = callSimIdColumn;
		                      else if (simIndex != -1)
		                    	  callLogSubscriptionColumn = callSubscriptionIdColumn;
		                  }
			          }
			          catch (final Exception e) {
		                  AppLog.logVerbose("SmartChat:LenovoTDM", e.toString());
		              }
			          finally {
			                if (cursor != null) {
			                    cursor.close();
			                }
			            }
		    }
		    /**
		     * Same probe against the MMS provider, with the SMS preference order, filling
		     * mmsSubscriptionColumn.
		     */
		    private void getMMSColumn() {
		        Cursor cursor = null;
			          try {
			        	  cursor= com.selnevan.ello.ngn.AppContext.getContext().getContentResolver()
			                      .query(Uri.parse("content://mms/"), null, null, null, null);
			        	  if (cursor != null)
			                  {
			                      final int slotIndex = cursor.getColumnIndex(mmsSlotColumn);
			                      final int phoneIndex = cursor.getColumnIndex(mmsPhoneIdColumn);
			                      final int subIdIndex = cursor.getColumnIndex(mmsSubIdColumn);
			                      final int simIndex = cursor.getColumnIndex(mmsSimIdColumn);
			                      if (slotIndex != -1) {
			                    	  mmsSubscriptionColumn = mmsSlotColumn;
			                      }
			                      else if (phoneIndex != -1)
			                          mmsSubscriptionColumn = mmsPhoneIdColumn;
			                      else if (subIdIndex != -1)
			                    	  mmsSubscriptionColumn = mmsSubIdColumn;
			                      else if (simIndex != -1)
			                    	  mmsSubscriptionColumn = mmsSimIdColumn;
			                  }
				          }
				          catch (final Exception e) {
			                  AppLog.logVerbose("SmartChat:LenovoTDM", e.toString());
			              }
				          finally {
				                if (cursor != null) {
				                    cursor.close();
				                }
				            }
		    }
		    /**
		     * Queries the call log a second time, checking only whether an iccid column exists;
		     * errors are logged and leave iccidColumnValue empty.
		     */
		    private void getICCIDColumn() {
		    	 Cursor cursor = null;
			          try {
			        	  cursor= com.selnevan.ello.ngn.AppContext.getContext().getContentResolver()
			                      .query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			        	  if (cursor != null)
			                  {
			                      final int iccidIndex = cursor.getColumnIndex(iccidColumnName);
			                      if (iccidIndex != -1) {
			                    	  iccidColumnValue = iccidColumnName;
			                    }
			            }
			        	   } catch (final Exception e) {
						            AppLog.logVerbose("SmartChat:LenovoTDM", e.toString());
						        } finally {
						            if (cursor != null) {
						                cursor.close();
						            }
						        }
			          }
			  
			/**
			 * Returns the column chosen by getCallLogColumn, or the empty string when none of its
			 * candidates was found.
			 */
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
				return iccidColumnValue;
			}
			 /**
			  * Fetches and caches the multi-SIM SMS service on first use. Reflection failures
			  * become ReflectException, while an exception thrown inside the invoked code is
			  * wrapped in a plain RuntimeException.
			  */
			 private Object getSmsMsimService() {
        /*
         * Returns iSmsMsim Interface
         */
        try {
            if (smsMsimService == null) {
                smsMsimService = getServiceInterface("isms_msim",
                        "com.android.internal.telephony.msim.ISmsMSim");
                return smsMsimService;
            }

            return smsMsimService;
        } catch (final ClassNotFoundException e) {
            throw new ReflectException(e);
        } catch (final NoSuchMethodException e) {
            throw new ReflectException(e);
        } catch (final IllegalAccessException e) {
            throw new ReflectException(e);
        } catch (final InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
			    /**
			     * Sends one SMS from the given slot. On API 21 the slot is first turned into a
			     * subscription id and the text goes through ISms sendTextForSubscriber; on other
			     * levels it goes through ISmsMSim sendText, with the slot itself as the last
			     * argument. True means only that the reflective call returned without throwing;
			     * the outcome of sending and delivery arrives later through the pending intents.
			     */
			    public boolean sendTextMessage(final String address, final String scAddress, final String textMessage,
			            final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotID) {
			        AppLog.logDebug("SmartChat:LenovoTDM","sendTextMessage : " + address + "---" + scAddress + "---" + textMessage +" simSlot : "+slotID);
			        if (Build.VERSION.SDK_INT == 21) {
			            // This resolution can throw on its own; getSubscriptionId describes how.
			            long subId = getSubscriptionId(slotID);
			            AppLog.logDebug("SmartChat:LenovoTDM","subscriptionId : " + subId);
			            try {
			                if (smsService == null) {
			                    smsService = getServiceInterface("isms", "com.android.internal.telephony.ISms");
			                }
			                if (Build.VERSION.SDK_INT < 18) {
			                    if (sendTextMethod == null) {
			                        sendTextMethod = ReflectUtils.findDeclaredMethod(smsService.getClass(),
			                                "sendTextForSubscriber", long.class, String.class, String.class, String.class,
			                                PendingIntent.class, PendingIntent.class);
			                    }
			                    /*
			                     * Method Invoke.
			                     */
			                    sendTextMethod.invoke(smsService, subId, address, scAddress, textMessage, sentIntent,
			                            deliveryIntent);
			                } else {
			                    // This variant takes the calling package name as its second
			                    // argument, right after the subscription id.
			                    if (sendTextMethod == null) {
			                        sendTextMethod = ReflectUtils.findDeclaredMethod(smsService.getClass(),
			                                "sendTextForSubscriber", long.class, String.class, String.class, String.class,
			                                String.class, PendingIntent.class, PendingIntent.class);
			                    }
			                    /*
			                     * Method Invoke.
			                     */
			                    sendTextMethod.invoke(smsService, subId, context.getPackageName(), address, scAddress,
			                            textMessage, sentIntent, deliveryIntent);
			                }
			                return true;
			            } catch (final ClassNotFoundException e) {
			                AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
			                e.getMessage();
			                throw new ReflectException(e);
			            } catch (final NoSuchMethodException e) {
			                AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
			                e.getMessage();
			                throw new ReflectException(e);
			            } catch (final IllegalAccessException e) {
			                AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
			                e.getMessage();
			                throw new ReflectException(e);
			            } catch (final InvocationTargetException e) {
			                AppLog.logDebug("SmartChat:LenovoTDM","Runtime Exception");
			                e.getMessage();
			                // The service's own exception is unwrapped and placed as the cause of
			                // a RuntimeException, so callers see the service error directly
			                // beneath it.
			                throw new RuntimeException(e.getCause());
			            } catch (final Exception e) {
			                // Anything else, such as a runtime exception from the lookups, is
			                // logged and rethrown unchanged.
			                AppLog.logDebug("SmartChat:LenovoTDM","Exception");
			                e.getMessage();
			                throw e;
			            }
			        } else {
			            // Only IllegalAccessException and InvocationTargetException are caught on
			            // this path; a ReflectException from getSmsMsimService passes straight
			            // through to the caller.
			            try {
			                if (Build.VERSION.SDK_INT < 18) {
			                    if (sendTextMethod == null) {
			                        sendTextMethod = ReflectUtils.findDeclaredMethod(getSmsMsimService().getClass(),
			                                "sendText", String.class, String.class, String.class, PendingIntent.class,
			                                PendingIntent.class, int.class);
			                    }
			                    /*
			                     * Method Invoke.
			                     */
			                    sendTextMethod.invoke(getSmsMsimService(), address, scAddress, textMessage, sentIntent,
			                            deliveryIntent, slotID);
			                } else {
			                    // From API 18 the package name comes first and the slot index
			                    // last.
			                    if (sendTextMethod == null) {
			                        sendTextMethod = ReflectUtils.findDeclaredMethod(getSmsMsimService().getClass(),
			                                "sendText", String.class, String.class, String.class, String.class,
			                                PendingIntent.class, PendingIntent.class, int.class);
			                    }
			                    /*
			                     * Method Invoke.
			                     */
			                    sendTextMethod.invoke(getSmsMsimService(), context.getPackageName(), address, scAddress,
			                            textMessage, sentIntent, deliveryIntent, slotID);
			                }
			                return true;

			            } catch (final IllegalAccessException e) {
			                throw new ReflectException(e);
			            } catch (final InvocationTargetException e) {
			                throw new RuntimeException(e);
			            }
			        }
			    }
			   /**
			    * Maps a slot index to a subscription id. Off API 21 it is the slot plus one, so
			    * slot 0 gives 1 and slot 1 gives 2. On API 21, ISub getSubId(slot) is called and
			    * the first entry of the returned long array is narrowed to int; a null array gives
			    * -1, and an empty array raises ArrayIndexOutOfBoundsException, which the last
			    * catch logs and rethrows.
			    */
			   @Override
			    public int getSubscriptionId (final int simSlot) {
				   AppLog.logDebug("SmartChat:LenovoTDM","getSubscriptionId : slotId : "
					        + simSlot);
					int subId = simSlot + 1;
					if (Build.VERSION.SDK_INT == 21) {
					try {
					if (subIdService == null) {
					subIdService = getServiceInterface("isub",
							"com.android.internal.telephony.ISub");
					}
					if (getSubIdMethod == null) {
					getSubIdMethod = ReflectUtils.findDeclaredMethod(
							subIdService.getClass(), "getSubId", int.class);
					}
					/*
					* Method Invoke.
					*/
					final long[] subIds = (long[]) getSubIdMethod.invoke(
							subIdService, (simSlot));
					if(subIds!=null) {
					subId = (int) subIds[0];
					} else {
					subId = -1;
					}
					} catch (final ClassNotFoundException e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
					e.getMessage();
					throw new ReflectException(e);
					} catch (final NoSuchMethodException e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
					e.getMessage();
					throw new ReflectException(e);
					} catch (final IllegalAccessException e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
					e.getMessage();
					throw new ReflectException(e);
					} catch (final InvocationTargetException e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Runtime Exception");
					e.getMessage();
					throw new RuntimeException(e.getCause());
					} catch (final Exception e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Exception");
					e.getMessage();
					throw e;
					}
					}
					AppLog.logDebug("SmartChat:LenovoTDM","getSubscriptionIdBySlotId subscriptionId: "
					+ subId);
					return subId;
					}
			   /*
			 	 * [Description]: Get slot Id for the particular subscription id * subscription: sim1/sim2
			 	 * Value: long subId
			 	 */

			    @Override
			 	public int getSlotForSubId(final long subId) {
				AppLog.logDebug("SmartChat:LenovoTDM","getSlotId : subscriptionId : " + subId);
				// The cast binds before the subtraction, so subId 2 becomes slot 1; this is the
				// inverse of the default in getSubscriptionId().
				int slotId = (int) subId-1;
					// On API 21 the slot comes from ISub getSlotId(subId) instead; the reflective
					// result must unbox as an Integer for the cast to succeed, and failures follow
					// the logging and rethrow pattern of getSubscriptionId.
					if (Build.VERSION.SDK_INT == 21) {
					try {
					if (slotIdService == null) {
					slotIdService = getServiceInterface("isub",
					"com.android.internal.telephony.ISub");
					}
					if (getSlotIdMethod == null) {
					getSlotIdMethod = ReflectUtils.findDeclaredMethod(
					slotIdService.getClass(), "getSlotId", long.class);
					}
					slotId = (int) getSlotIdMethod.invoke(slotIdService, subId);
					} catch (final ClassNotFoundException e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
					e.getMessage();
					throw new ReflectException(e);
					} catch (final NoSuchMethodException e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
					e.getMessage();
					throw new ReflectException(e);
					} catch (final IllegalAccessException e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Non-Runtime Exception");
					e.getMessage();
					throw new ReflectException(e);
					} catch (final InvocationTargetException e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Runtime Exception");
					e.getMessage();
					throw new RuntimeException(e.getCause());
					} catch (final Exception e) {
						AppLog.logDebug("SmartChat:LenovoTDM","Exception");
					e.getMessage();
					throw e;
					}
					}
					return slotId;
			}
			    /**
			     * Sends each part as its own text message from the same slot, pairing part i with
			     * entry i of both intent lists, so each list needs at least as many entries as
			     * there are parts. The result is that of the last part only, false for an empty
			     * list, and an exception on any part stops the parts after it.
			     */
			    @Override
			    public boolean sendMultipartTextMessage(final String address, final String scAddress, final ArrayList<String> messages,
			            final ArrayList<PendingIntent> sendIntents, final ArrayList<PendingIntent> deliveryIntents, final int slotID) {
			     boolean sendResult = false;
			     final int length = messages.size();
				 AppLog.logWarning("SmartChat:LenovoTDM", "Send Multipart Message : " + address + "====" + scAddress);
			     for (int i = 0; i < length; i++) {
			      final PendingIntent sendIntent = sendIntents.get(i);
			      final PendingIntent deliveryIntent = deliveryIntents.get(i);
			      sendResult = sendTextMessage(address, scAddress, messages.get(i), sendIntent, deliveryIntent, slotID);
			     }
			           return sendResult;
			  }
			   /**
			    * True only when the simSlot extra is exactly 1; a missing extra reads as 0 and
			    * gives false, and an intent without extras throws NullPointerException.
			    */
			   @Override
			   public boolean isSecondSimCall(final Intent intent) {
			     return ((intent.getExtras()).getInt("simSlot") == 1 ) ? true : false;
			   }
			   /*
			      * [Description]: Used to get phone operator, device id, subscriber id, * voice mail, country, country iso
			     * network operator, network country iso, sim serial number of particular * subscription id (subscriptionId)
			     */
			    protected String getSubscriptionString(final String methodName,
			  final long subscriptionId) {
			    // Calls the TelephonyManager String getter named methodName that takes a long
			    // subscription id. It returns null when there is no TelephonyManager, when
			    // findDeclaredMethod returns null, or when the call fails with RemoteException or
			    // NullPointerException. Other failures inside the call surface as
			    // RuntimeException, and access or argument errors as ReflectException.
			    final TelephonyManager telephonyManager = (TelephonyManager) context
			    .getSystemService(Context.TELEPHONY_SERVICE);
			    String ret;

			    if (telephonyManager == null) {
			    return null;
			    }

			    final Method method = ReflectUtils.findDeclaredMethod(
			    telephonyManager.getClass(), methodName, long.class);
			    if (method == null) {
			    return null;
			    }

			    try {
			    ret = (String) method.invoke(telephonyManager,
			   subscriptionId);
			    } catch ( final IllegalAccessException e) {
			    throw new ReflectException(e);
			    } catch ( final IllegalArgumentException e) {
			    throw new ReflectException(e);
			    } catch (final InvocationTargetException e) {
			    if ((e.getCause() instanceof RemoteException)) {
			    ret = null;
			    } else if ((e.getCause() instanceof NullPointerException)) {
			    ret = null;
			    } else {
			    throw new RuntimeException(e.getCause());
			    }
			    }
			    return ret;
			    }
			  /*
			    * [Description]: Invokes the given TelephonyManager String getter
			    * for a particular slot Id (simSlot)
			    */
			  protected String getSimStringBySlot (final String methodName, final int simSlot) {
			 // Same pattern as getSubscriptionString, except that the getter is looked up with an
			 // int parameter and receives the slot index.
			 final TelephonyManager telephonyManager = (TelephonyManager) context
			 .getSystemService(Context.TELEPHONY_SERVICE);
			 String ret;

			 if (telephonyManager == null) {
			 return null;
			 }

			  final Method method = ReflectUtils.findDeclaredMethod(
			  telephonyManager.getClass(), methodName, int.class);
			  if (method == null) {
			  return null;
			  }

			  try {
			   ret = (String) method.invoke(telephonyManager, simSlot);
			  } catch (final IllegalAccessException e) {
				throw new ReflectException(e);
			  } catch (final IllegalArgumentException e) {
				throw new ReflectException(e);
			  } catch (final InvocationTargetException e) {
				if ((e.getCause() instanceof RemoteException)) {
					ret = null;
				} else if ((e.getCause() instanceof NullPointerException)) {
					ret = null;
				} else {
					throw new RuntimeException(e.getCause());
				}
			  }
			  return ret;
		}
		        /**
		         * initiateCall uses this to fill its intent extra; it only logs and returns its
		         * argument.
		         */
		        public int getSlotAsSubscriptionId(final int simSlot) {
		       AppLog.logDebug("SmartChat:LenovoTDM","getSubscriptionId : slotId : "
		        + simSlot);
		     // Unlike getSubscriptionId(), the slot is returned unchanged: slot 1 stays 1.
		     final int subId = simSlot;
		     return subId;
		     }
		    @Override
		    public void initiateCall(final Context context, final String num, final int simSlot) {
		    	AppLog.logWarning("SmartChat:LenovoTDM","initiateCall : num : "
		        + num+" simSlot : "+simSlot);
		    	// A null number places no call and logs nothing beyond the entry line.
		    	if (num != null) {
		    	final int callLogSubscriptionId = getSlotAsSubscriptionId(simSlot);
		        // The column name comes from the instance DeviceManager.getInstance returns, not
		        // from this object's own field.
		        final DeviceManager deviceManager = DeviceManager
		        .getInstance(context);
		        final String callLogSubscriptionColumn = deviceManager.getCallLogSubscriptionColumn();
		        	AppLog.logWarning("SmartChat:LenovoTDM","callLogSubscriptionId : "
		            + callLogSubscriptionId + " callLogSubscriptionColumn : "
		            + callLogSubscriptionColumn);
		        		try {
		        			String encodedNumber = num;
		        			// A literal # in a tel URI would begin the fragment and cut off the
		        			// number, so it is percent-encoded first; for example *123# becomes
		        			// *123%23.
		        			if (encodedNumber.contains("#")) {
		        				encodedNumber = encodedNumber.replace("#", Uri.encode("#"));
		        				}
		        				final Intent callIntent = new Intent(
		        				"android.intent.action.CALL");
		        				callIntent.setData(Uri.parse("tel:" + encodedNumber));
		        				// The slot passes through unchanged, so the extra is left out only
		        				// when the slot is -1.
		        				if (-1 != callLogSubscriptionId) {
		        				// The extra key is the call-log column name returned by
		        				// getCallLogSubscriptionColumn(), and its value is the slot.
		        				callIntent.putExtra(callLogSubscriptionColumn,
		        				callLogSubscriptionId);
		        				}
		        				// The call is started from the application context, which has no
		        				// task of its own, so NEW_TASK is required.
		        				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        				com.selnevan.ello.ngn.AppContext.getContext().startActivity(callIntent);
		        				// The analytics event is logged only after startActivity returns;
		        				// an ActivityNotFoundException skips it and is logged at verbose
		        				// level.
		        				AnalyticsEvents.logCsMo();
		        				} catch (final ActivityNotFoundException e) {
		        				AppLog.logVerbose("Calling a Phone Number",
		        				"Call failed" + e.toString());
		        				}
		        				}
		        		}
		    /**
		     * Reads the subscriber id through the long-parameter getter, with null under the
		     * getSubscriptionString rules.
		     */
		    @Override
			public String getSubscriberIdBySubId(final long subId) {
				AppLog.logDebug("SmartChat:LenovoTDM","getSubscriberIdBySubscriptionId : subscriptionId : "
						+ subId);
				return getSubscriptionString("getSubscriberId", subId);
			}
			    /**
			     * The carrier name is the SIM operator name of the subscription.
			     */
			    @Override
			    public String getCarrierName(final long subId) {
			    	AppLog.logDebug("SmartChat:LenovoTDM","getSimOperatorNameBySubscriptionId : subscriptionId : "
			    			 + subId);
			    			 		return getSubscriptionString("getSimOperatorName", subId);
			}
			    /**
			     * Reads one slot's state through a getSimState(int) lookup, with the result
			     * unboxed from Integer. It returns 0 when there is no manager or no method, or
			     * when the call fails with RemoteException or NullPointerException.
			     */
			    @Override
			    public int getSimState(final int simSlot) {
			     final TelephonyManager telephonyManager = (TelephonyManager) context
			       .getSystemService(Context.TELEPHONY_SERVICE);
			     int ret;

			     if (telephonyManager == null) {
			      return 0;
			     }

			     final Method method = ReflectUtils.findDeclaredMethod(
			       telephonyManager.getClass(), "getSimState", int.class);
			     if (method == null) {
			      return 0;
			     }

			     try {
			      ret = (Integer) method.invoke(telephonyManager, simSlot);
			     } catch (final IllegalAccessException e) {
			      throw new ReflectException(e);
			     } catch (final IllegalArgumentException e) {
			      throw new ReflectException(e);
			     } catch (final InvocationTargetException e) {
			      if ((e.getCause() instanceof RemoteException)) {
			       ret = 0;
			      } else if ((e.getCause() instanceof NullPointerException)) {
			       ret = 0;
			      } else {
			       throw new RuntimeException(e.getCause());
			      }
			     }
			     return ret;
			    }
			    /**
			     * Returns the line number read through getLine1NumberForSubscriber for the
			     * subscription.
			     */
			    @Override
			    public String getSubscriberId(final long subId) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getLine1NumberBySubscriberId : subscriptionId : "
			       + subId);
			     return getSubscriptionString("getLine1NumberForSubscriber", subId);

			    }
			    /**
			     * Up to API 19 the slot is widened to long and passed to the long-parameter
			     * getDeviceId; later levels look up the int-parameter getDeviceId, so the same
			     * slot reaches different overloads depending on SDK level.
			     */
			    @Override
			    public String getDeviceIdBySlot(final int simSlot) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getDeviceIdBySlotId : simSlot : "
			       + simSlot);
			     if (Build.VERSION.SDK_INT <= 19) {
			      return getSubscriptionString("getDeviceId", simSlot);
			     } else {
			      return getSimStringBySlot("getDeviceId", simSlot);
			     }
			    }
			    /**
			     * Voicemail number of the subscription, or null under the getSubscriptionString
			     * rules.
			     */
			    @Override
			    public String getVoiceMailNumberBySubId(final long subId) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getVoiceMailNumberBySubscriptionId : subscriptionId : "
			       + subId);
			     return getSubscriptionString("getVoiceMailNumber", subId);
			    }
			    /**
			     * SIM operator code of the subscription, read the same way.
			     */
			    @Override
			    public String getSimOperatorBySubId(final long subId) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getSimOperatorBySubscriptionId : subscriptionId : "
			       + subId);
			     return getSubscriptionString("getSimOperator", subId);

			    }
			    /**
			     * ISO country code of the SIM, read the same way.
			     */
			    @Override
			    public String getSimCountryIsoBySubId(final long subId) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getSimCountryIsoBySubscriptionId : subscriptionId : "
			       + subId);
			     return getSubscriptionString("getSimCountryIso", subId);

			    }
			    /**
			     * ISO country code of the current network for the subscription.
			     */
			    @Override
			    public String getNetworkCountryIsoBySubId(final long subId) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getNetworkCountryIsoBySubscriptionId : subscriptionId : "
			       + subId);
			     return getSubscriptionString("getNetworkCountryIso", subId);
			    }
			    /**
			     * Operator code of the current network for the subscription.
			     */
			    @Override
			    public String getNetworkOperatorBySubId(final long subId) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getNetworkOperatorBySubscriptionId : subscriptionId : "
			       + subId);
			     return getSubscriptionString("getNetworkOperator", subId);

			    }
			    /**
			     * On API 21 the long subscription extra is narrowed to int, and a missing extra
			     * reads as 0. Extras must be present on both paths, or NullPointerException is
			     * thrown.
			     */
			    @Override
			    public int getSubscriptionIdFromSmsIntent(final Intent intent) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getSubscriptionIdFromSMSDeliverActionIntent");
			     if (Build.VERSION.SDK_INT == 21) {
			      final long subId = ((intent.getExtras()).getLong("subscription"));
			      return (int) subId;
			     } else {
			      // Other versions key the slot by the SMS column found at construction; adding 1
			      // matches the getSubscriptionId() default, so slot 0 gives 1.
			      final int simSlot = intent.getExtras().getInt(getSmsSubscriptionColumn());
			      return simSlot + 1;
			     }

			    }
			    /**
			     * Reads the SIM serial number of the subscription, with null under the
			     * getSubscriptionString rules.
			     */
			    @Override
			    public String getSimSerialNumberBySubId(final long subId) {
			     AppLog.logDebug("SmartChat:LenovoTDM","getSimSerialNumber : subscriptionId : "
			       + subId);
			     return getSubscriptionString("getSimSerialNumber", subId);
			    }
		
}
