package com.selnevan.ello.ngn.sip;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.Uri;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.call.SmsSession;
import com.selnevan.ello.ngn.events.MessageEventType;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnDateTimeUtils;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.RemoteTesterReporter;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.MessagingEvent;
import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.RPMessage;
import org.fenvavia.tinyWRAP.SMSData;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_message_event_type_t;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.twrap_sms_type_t;

public class SipService implements NgnCredentials, tinyWRAPConstants {
   private static long lastEventTime;
   public static ConferenceDialog sipStack;
   public static NetworkRequest networkRequest;
   public static ConnectivityManager.NetworkCallback networkCallback;
   private static int retryCounter = 0;
   private static int failureCounter = 0;
   public static boolean elloCallAvailable = false;
   public static String contactUri = null;
   /**
    * When null, the RP replies built below add an explicit Route of defaultRoute with ";lr".
    */
   public static String activeRoute = null;
   public static String defaultRoute = null;
   private static int lastConnectionId = -1;
   public static int errorCount = 0;
   private static CarrierRules appContext = null;
   private final SipService.AlarmHandler dialogHandler = new SipService.AlarmHandler(this);
   private final NgnPreferences configStore = Engine.initPlugins().getConfigurationService();

   /**
    * Receives messaging events for its SipService and answers incoming SMS over IP at both the SIP
    * and RP level.
    */
   public static class AlarmHandler {

      /**
       * Maps a message reference to the Call-ID of the MESSAGE sent with a "SUB" branch. An entry
       * is removed when the RP-ACK for that reference arrives. It is static and shared by every
       * handler.
       */
      private static final ObservableMap<Integer, String> phraseCache = new ObservableMap<>(true);
      private final SipService service;

      public AlarmHandler(SipService service) {
         this.service = service;
      }

      /**
       * Handles MESSAGE events from the stack: responses to our own MESSAGEs (tsip_ao_message) and
       * incoming MESSAGEs (tsip_i_message). It returns 0 except when session ownership cannot be
       * taken.
       */
      public int onMessagingEvent(MessagingEvent e) {
         tsip_message_event_type_t type = e.getType();
         ByteArrayOutputStream textContent = new ByteArrayOutputStream();
         AppLog.logWarning("SmartChat:NgnSipService", "OnMessagingEvent : type : " + type);
         switch(type) {
         case tsip_ao_message: {
            MessagingSession smsSession = e.getSession();
            SipMessage text3gpp = e.getSipMessage();
            short code = e.getCode();
            String toUriPhrase = e.getPhrase();
            // Used when the branch has no "." or "SUB", or is null.
            int intMr = SmsSession.lastMessageReference;
            AppLog.logWarning("SmartChat:NgnSipService", "OnMessagingEvent phrase: " + toUriPhrase);
            String branch;
            // A transport error carries no usable SIP message, so the branch is not read and stays
            // null.
            if(!toUriPhrase.equalsIgnoreCase("Transport_error")) {
               branch = text3gpp.getBranchValue();
               if(branch != null) {
                  // The message reference follows "." or "SUB" in the branch value
                  if(branch.contains(".")) {
                     // The message reference is the text after the first dot and must be all
                     // digits, or parseInt throws. Example: a branch ending ".17" gives 17.
                     intMr = Integer.parseInt(branch.substring(branch.indexOf(".") + 1, branch.length()));
                  }

                  AppLog.logDebug("SmartChat:NgnSipService", "OnMessageEvent: mrNum: " + intMr + "  retryAck: " + SipService.lastConnectionId);
                  if(branch.contains("SUB")) {
                     // Parsed after the dot case, so a "SUB" reference wins when both are present.
                     // Example: a branch ending "SUB42" gives 42, and its Call-ID is kept under
                     // 42.
                     intMr = Integer.parseInt(branch.substring(branch.indexOf("SUB") + 3, branch.length()));
                     String callID = text3gpp.getSipHeaderValue("call-ID");
                     phraseCache.put(Integer.valueOf(intMr), callID);
                  }
               }
            } else {
               branch = null;
            }

            // A transport error skips error-code handling, the status broadcast and the RP-ACK
            // timer. Instead, every pending Wi-Fi SMS is resent.
            if(toUriPhrase.equalsIgnoreCase("Transport_error")) {
               if(RemoteTestUtil.isRemoteTestInProgress()) {
                  RemoteTesterReporter.reportResult("timeout");
               }

               AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - Transport_error");
               SmsSender.resendAllPendingWiFiSms();
               return 0;
            }

            // Any code other than 200 goes here, including other 2xx codes, which still count as
            // SUCCESS in the broadcast below.
            if(code != 200) {
               SipService.processErrorCodes(code, tsip_request_type_t.tsip_MESSAGE, text3gpp.getSipHeaderValue("Content-Type"), text3gpp);
            }

            // Only final responses are broadcast: 2xx as SUCCESS, 300 and above as FAILURE.
            // Provisional 1xx responses are not broadcast.
            if(smsSession != null && code >= 200 && text3gpp != null) {
               AppLog.logDebug("SmartChat:NgnSipService", "OnMessageEvent Broadcast event");
               this.service.broadcastMessagingEvent(new NgnMessagingEventArgs(smsSession.getId(), code >= 200 && code <= 299 ? MessageEventType.SUCCESS : MessageEventType.FAILURE, e.getPhrase(), new byte[0], null), text3gpp.getSipHeaderValue("f"), NgnDateTimeUtils.now());
            }

            // With a negative reference nothing is marked failed, but the branch still breaks, so
            // no RP-ACK timer is started.
            if(smsSession != null && code > 299 && text3gpp != null) {
               if(intMr >= 0) {
                  AppLog.logWarning("SmartChat:NgnSipService", "tsip_ao_message :  branch:" + branch + "  intMr:" + intMr);
                  int msgId = 0;
                  // Lookup and removal happen under one lock so a message id is consumed once.
                  // msgId stays 0 when the reference is unknown.
                  synchronized(SmsSession.mrToMessageId) {
                     if(!SmsSession.mrToMessageId.isEmpty() && SmsSession.mrToMessageId.containsKey(Integer.valueOf(intMr))) {
                        msgId = SmsSession.mrToMessageId.get(Integer.valueOf(intMr)).intValue();
                        SmsSession.mrToMessageId.remove(Integer.valueOf(intMr));
                     }
                  }

                  AppLog.logWarning("SmartChat:NgnSipService", "Error response for msg-Id: " + msgId);
                  if(SmsSender.groupSendState != null) {
                     SmsSender.updateWiFiSmsAsFailed(msgId, SmsSender.groupSendState.groupId, SmsSender.groupSendState.currentNumber, SmsSender.groupSendState.messageText);
                     SmsSender.updateBroadcastSmsStatus(msgId, 2, -1);
                     // A size of 1 or less means the failed member was the last one, so the whole
                     // group is marked done and the cache cleared.
                     if(SmsSender.groupSendState.memberList.size() <= 1) {
                        SmsSender.updateBroadcastWiFiSmsStateSent(SmsSender.groupSendState.groupId, msgId);
                        SmsSender.groupSendState = null;
                        AppLog.logWarning("SmartChat:NgnSipService", "Clear the Wifi group cache");
                     } else {
                        // Drops the member at the head of the set's iteration order, taken to be
                        // the one just attempted.
                        SmsSender.groupSendState.memberList.remove(SmsSender.groupSendState.memberList.iterator().next());
                     }

                     AppLog.logWarning("SmartChat:NgnSipService", "Received error response for Broadcast message");
                  } else {
                     SmsSender.markWiFiSmsAsFailed(msgId);
                     if(RemoteTestUtil.isRemoteTestInProgress()) {
                        RemoteTesterReporter.reportResult("non-2xx");
                     }
                  }

                  // 128 is the same code the RP-ERROR path stores. Success paths store -1.
                  Engine.initPlugins().getSmsService().updateErrorCode(msgId, 128);
                  AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - error code > 299");
                  SmsSender.resendAllPendingWiFiSms();
               }

               AppLog.logWarning("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");
               break;
            }

            // Reached for every response that is not a transport error and did not take the
            // failure branch above. A 2xx to MESSAGE only means the network took the SMS; the
            // outcome comes later as an incoming RP-ACK or RP-ERROR, so a timer now guards that
            // wait.
            AppLog.logWarning("SmartChat:NgnSipService", "received success response for message");
            // The configured value is in seconds, e.g. 30 becomes 30000 ms. The multiplication is
            // done in int before widening, so the setting must stay below 2147484 seconds.
            long expires = Engine.initPlugins().getConfigurationService().getInt2("configAcs_RP_ACK_TIMER_CONFIG_PREFS", NgnConfigKeys.DEFAULT_RP_ACK_TIMER) * 1000;
            AppLog.logWarning("SmartChat:NgnSipService", "rpack_timeout" + expires);
            TimerHandler.getInstance().manageWifiRpAckTimer(true, expires);
            break;
         }
         // Checks run in this order: target identity, session ownership, SMS-over-IP registration,
         // body and Content-Type, then dispatch on the RP message type.
         case tsip_i_message: {
            AppLog.logWarning("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");
            SipMessage text3gpp1 = e.getSipMessage();
            if(text3gpp1 == null) {
               return 0;
            }

            // "t", "f" and "c" are the SIP compact forms of To, From and Content-Type.
            String toUri = text3gpp1.getSipHeaderValue("t");
            String toNumber = NumberUtils.toNormalizedNumber(toUri);
            String selfNumUri = Engine.initPlugins().getConfigurationService().getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.DEFAULT_IDENTITY_IMPU);
            String selfNum = NumberUtils.toNormalizedNumber(selfNumUri);
            String passocNumberUri;
            // Without a P-Associated-URI the IMPU is used again, so both checks below then compare
            // against the same number.
            if(Engine.initPlugins().getAccountService().getPAssociatedUri() == null) {
               passocNumberUri = NumberUtils.toSipUri(Engine.initPlugins().getConfigurationService().getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.DEFAULT_IDENTITY_IMPU));
            } else {
               passocNumberUri = Engine.initPlugins().getAccountService().getPAssociatedUri();
            }

            String passocNumber = NumberUtils.toNormalizedNumber(passocNumberUri);
            AppLog.logWarning("SmartChat:NgnSipService", "To Uri:" + toUri);
            AppLog.logWarning("SmartChat:NgnSipService", "To Number:" + toNumber);
            AppLog.logWarning("SmartChat:NgnSipService", "selfNumUri:" + selfNumUri);
            AppLog.logWarning("SmartChat:NgnSipService", "selfNum:" + selfNum);
            AppLog.logWarning("SmartChat:NgnSipService", "passocNumberUri:" + passocNumberUri);
            AppLog.logWarning("SmartChat:NgnSipService", "passocNumber:" + passocNumber);
            MessagingSession text3gppSession = e.getSession();
            // If the event carries no session, the stack's session is taken over. Failing that is
            // the only case that returns -1.
            if(text3gppSession == null) {
               text3gppSession = e.takeSessionOwnership();
            }

            if(text3gppSession == null) {
               AppLog.logTrace("SmartChat:NgnSipService", "Failed to take session ownership");
               return -1;
            }

            // Every accept and reject below is sent through this session.
            SmsSession smsSession1 = SmsSession.createIncoming(Engine.initPlugins().getSipService().getSipStack(), text3gppSession, text3gpp1);
            String fromUri = text3gpp1.getSipHeaderValue("f");
            String contentType = text3gpp1.getSipHeaderValue("c");
            byte[] content = text3gpp1.getSipContent();
            byte[] text3gpp2 = null;
            String callID1 = text3gpp1.getSipHeaderValue("call-id");
            AppLog.logDebug("SmartChat:NgnSipService", "Call-ID for received message: " + callID1);
            // An unregistered client rejects with 488 before the body is looked at.
            if(!RegistrationRulesUtil.isWifiSmsRegistered()) {
               AppLog.logDebug("SmartChat:NgnSipService", "Sending 4xx response as we are not registered for SMSoIP");
               smsSession1.reject(488, "Not Acceptable");
               return 0;
            }

            // An empty body ends at the 486 reject and close at the bottom. A non-3GPP
            // Content-Type ends at 415.
            if(content != null && content.length != 0) {
               if(contentType != null && NgnStringUtils.equalsOptionalCase(contentType, "application/vnd.3gpp.sms", true)) {
                  // A message addressed to neither the IMPU nor the P-Associated number is dropped
                  // with no SIP response at all.
                  if(selfNum.compareTo(toNumber) != 0 && passocNumber.compareTo(toNumber) != 0) {
                     AppLog.logDebug("SmartChat:NgnSipService", "OnMessagingEvent: The TO-URI address is not equivalent to IMPU or P-Associated, dropping message");
                     return 0;
                  }

                  if(NgnStringUtils.equalsOptionalCase(contentType, "application/vnd.3gpp.sms", true)) {
                     AppLog.logDebug("SmartChat:NgnSipService", " received SMS_3GPP message ");
                     ActionConfig status2 = new ActionConfig();
                     // decode reads exactly capacity() bytes, which equals the body length.
                     ByteBuffer errorMsg = ByteBuffer.allocateDirect(content.length);
                     errorMsg.put(content);
                     // The SMSC address comes from P-Asserted-Identity. Only the RP-DATA branch
                     // falls back to the RCS_SMSC setting; the RP-ACK and RP-ERROR branches reject
                     // with 400 when it is absent.
                     String smscUri = text3gpp1.getSipHeaderValue("P-Asserted-Identity");
                     AppLog.logDebug("SmartChat:NgnSipService", "SMSC from PAI: " + smscUri);
                     // A null result or an unhandled RP type ends the event without any SIP
                     // response from here.
                     SMSData decodedData = SMSEncoder.decode(errorMsg, errorMsg.capacity(), false);
                     if(decodedData != null) {
                        twrap_sms_type_t smsType = decodedData.getType();
                        if(smsType == twrap_sms_type_t.twrap_sms_type_rpdata) {
                           long payLength = decodedData.getPayloadLength();
                           AppLog.logWarning("SmartChat:NgnSipService", "payLength" + payLength);
                           String origPhoneNumber = decodedData.getOA();
                           AppLog.logWarning("SmartChat:NgnSipService", "OrigPhoneNumber = " + origPhoneNumber);
                           boolean isMWI = decodedData.getMwiMsg();
                           int wMsgClass = decodedData.getMsgClass();
                           int wDCS = decodedData.getDcs();
                           int wPID = decodedData.getPid();
                           int pushPortNo = decodedData.getPortNumber();
                           String MWICommandString = null;
                           // An indicator of 0 means clear and 1 means set. Any other value leaves
                           // the command null.
                           if(isMWI) {
                              AppLog.logDebug("SmartChat:NgnSipService", " MWI Received ");
                              int mwiSetIndicator = decodedData.getMWISetIndicator();
                              if(mwiSetIndicator == 0) {
                                 MWICommandString = "clear";
                              } else if(mwiSetIndicator == 1) {
                                 MWICommandString = "set";
                              }

                              AppLog.logDebug("SmartChat:NgnSipService", " mwiIndicator =  " + mwiSetIndicator);
                           }

                           AppLog.logDebug("SmartChat:NgnSipService", "SMS-DELIVER Pid: " + wPID + "DCS = " + wDCS + " portNo: " + pushPortNo + " isMWI " + isMWI);
                           // The originator from the decoded SMS is preferred and rewritten as the
                           // From URI. Otherwise it is taken from From. If neither gives a number,
                           // the event ends with no SIP response.
                           if(origPhoneNumber != null) {
                              fromUri = NumberUtils.toSipUri(origPhoneNumber);
                           } else {
                              origPhoneNumber = NumberUtils.toPhoneNumber(fromUri);
                              if(origPhoneNumber == null) {
                                 AppLog.logDebug("SmartChat:NgnSipService", "Invalid destination address");
                                 return 0;
                              }
                           }

                           AppLog.logDebug("SmartChat:NgnSipService", "3GPP SMSIP MsgClass: " + wMsgClass);
                           String serviceCenetrTimeStampInHeader = new String(textContent + "");
                           if(serviceCenetrTimeStampInHeader.length() > 40) {
                              String sCTime = serviceCenetrTimeStampInHeader.substring(32, 38);
                              AppLog.logDebug("SmartChat:NgnSipService", "Service center timestamp from header: " + sCTime);
                           }

                           if(smscUri == null) {
                              smscUri = Engine.initPlugins().getConfigurationService().getString("RCS_SMSC", NgnConfigKeys.DEFAULT_RCS_SMSC);
                           }

                           AppLog.logWarning("SmartChat:NgnSipService", " SMSCPhoneNumber: " + smscUri);
                           AppLog.logDebug("SmartChat:NgnSipService", "SMS-DELIVER Pid: " + wPID + "DCS = " + wDCS + " portNo: " + pushPortNo);
                           // RP cause 143 when the PID is not supported, 255 otherwise
                           int errorCause;
                           if(!this.service.isPidSupported(wPID)) {
                              errorCause = 143;
                           } else {
                              errorCause = 255;
                           }

                           // Checked after the config fallback, since the setting can still be
                           // null or a non-SIP value. Either way the result is 400.
                           if(smscUri == null) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           if(!smscUri.contains("sip:")) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           // An MWI message is handled entirely in this block and always returns.
                           // It is supported only when RATs are enabled over cellular and CS
                           // fallback is off.
                           if(isMWI) {
                              boolean supportMwi;
                              if(TelephonyUtils.isRatsEnabledOverCellular() && !Engine.initPlugins().getConfigurationService().getBoolean("configAcs_CS_FALLBACK", NgnConfigKeys.DEFAULT_CS_FALLBACK)) {
                                 supportMwi = true;
                              } else {
                                 supportMwi = false;
                              }

                              AppLog.logDebug("SmartChat:NgnSipService", "support_mwi : " + supportMwi);
                              if(supportMwi) {
                                 // Accepted at SIP level first. The RP-ACK then goes to the SMSC
                                 // as a new MESSAGE, with In-Reply-To carrying the incoming
                                 // Call-ID.
                                 smsSession1.accept();
                                 if(this.service.isPidSupported(wPID)) {
                                    AppLog.logWarning("SmartChat:NgnSipService", "isPidSupported is true");
                                    SipService.appContext = AppLibRegistry.getAppInstance();
                                    // The ACK must echo the message reference of the RP-DATA it
                                    // answers.
                                    RPMessage pduMessage = SMSEncoder.encodeACK(decodedData.getMR(), smscUri, origPhoneNumber, false);
                                    if(pduMessage != null) {
                                       long pduMsgLength = pduMessage.getPayloadLength();
                                       if(pduMsgLength > 0L) {
                                          ByteBuffer pdu = ByteBuffer.allocateDirect((int)pduMsgLength);
                                          long payloadLength = pduMessage.getPayload(pdu, pdu.capacity());
                                          MessagingSession textMessagingSession = new MessagingSession(Engine.initPlugins().getSipService().getSipStack());
                                          textMessagingSession.setToUri(smscUri);
                                          textMessagingSession.addHeader("In-Reply-To", callID1);
                                          textMessagingSession.addCaps("+g.3gpp.smsip");
                                          // Either geolocation data is attached or an explicit
                                          // Content-Type header is added, never both.
                                          if(SipService.appContext.isGeolocationEnabled() && SmsSession.geolocationData != null) {
                                             AppLog.logDebug("SmartChat:NgnSipService", "sendTextMessage:Geolocation Enabled");
                                             textMessagingSession.setGeolocationData(SmsSession.geolocationData);
                                          } else {
                                             textMessagingSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                          }

                                          // Only without an active route is an explicit
                                          // loose-routing Route to the default route added.
                                          if(SipService.activeRoute == null) {
                                             textMessagingSession.addHeader("Route", SipService.defaultRoute + ";lr");
                                          }

                                          textMessagingSession.send(pdu, payloadLength, status2);
                                          // Each reply session is created for one send and
                                          // released right after it.
                                          textMessagingSession.delete();
                                       }

                                       pduMessage.delete();
                                       // Class 0 with PID 64 is acknowledged only. It is never
                                       // notified or written to the database.
                                       if(wMsgClass == 0 && wPID == 64) {
                                          AppLog.logWarning("SmartChat:NgnSipService", "isPIDSupported is true  and message class is 0 , returning , without processing MT SMS further/updating DB");
                                          return 0;
                                       }
                                    }
                                 }
                              } else if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
                                 smsSession1.reject(480, "Temporarily Unavailable");
                                 RegistrationRulesUtil.onRPError();
                              } else {
                                 smsSession1.reject(488, "Not Acceptable");
                              }

                              // A null command is stored as is and leads to the clear path. Only
                              // "set" shows the notification.
                              if(supportMwi) {
                                 Engine.initPlugins().getConfigurationService().putString("IMS_NETWORK_MWI_COMMAND", MWICommandString);
                                 Engine.initPlugins().getConfigurationService().commit();
                                 if(MWICommandString != null && MWICommandString.equalsIgnoreCase("set") && AppLibRegistry.callbacks != null) {
                                    AppLibRegistry.callbacks.showVoicemailNotification();
                                 } else if(AppLibRegistry.callbacks != null) {
                                    AppLibRegistry.callbacks.clearVoicemailNotification();
                                 } else {
                                    AppLog.logDebug("SmartChat:NgnSipService", "something went wrong while invoking voice mail notification");
                                 }
                              }

                              // This broadcast goes out even when MWI was rejected, and its extra
                              // may be null.
                              Intent voicemailIntent = new Intent("com.ixvolia.wificalling.intent.action.VOICEMAIL");
                              voicemailIntent.putExtra("com.ixvolia.wificalling.intent.extra.MESSAGE_WAITING_INDICATOR", MWICommandString);
                              AppContext.getContext().sendBroadcast(voicemailIntent);
                              return 0;
                           }

                           // Any cause other than 255 means the PID is not supported, so the
                           // message is rejected without any RP reply.
                           if(errorCause != 255) {
                              AppLog.logDebug("SmartChat:NgnSipService", "Message Received with Error");
                              if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
                                 smsSession1.reject(480, "Temporarily Unavailable");
                                 RegistrationRulesUtil.onRPError();
                              } else {
                                 smsSession1.reject(488, "Not Acceptable");
                              }

                              return 0;
                           }

                           // Class 2 messages are accepted only on port 2948.
                           if(wMsgClass == 2 && pushPortNo != 2948) {
                              AppLog.logDebug("SmartChat:NgnSipService", "Unsupported msg class received");
                              if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
                                 smsSession1.reject(480, "Temporarily Unavailable");
                                 RegistrationRulesUtil.onRPError();
                                 return 0;
                              }

                              smsSession1.reject(488, "Not Acceptable");
                              return 0;
                           }

                           // The 200 OK only answers the SIP MESSAGE. The RP-level answer (RP-ACK
                           // or RP-ERROR) goes to the SMSC in a separate MESSAGE built below.
                           smsSession1.accept();
                           // When this app is not the default SMS app, the message is accepted at
                           // SIP level and answered with RP-ERROR, but it is not stored.
                           // errorCause is always 255 here, because any other value returned
                           // above.
                           if(!TelephonyUtils.isDefaultSmsApp()) {
                              AppLog.logWarning("SmartChat:NgnSipService", "Not default SMS app and we got a message");
                              RPMessage errorPdu = SMSEncoder.encodeError(decodedData.getMR(), smscUri, origPhoneNumber, false, errorCause);
                              if(errorPdu != null) {
                                 long errorPduLength = errorPdu.getPayloadLength();
                                 if(errorPduLength > 0L) {
                                    ByteBuffer pdu = ByteBuffer.allocateDirect((int)errorPduLength);
                                    long payloadLength = errorPdu.getPayload(pdu, pdu.capacity());
                                    MessagingSession errorSession = new MessagingSession(Engine.initPlugins().getSipService().getSipStack());
                                    errorSession.setToUri(smscUri);
                                    errorSession.addHeader("Transfer-Encoding", "binary");
                                    errorSession.addCaps("+g.3gpp.smsip");
                                    if(SipService.activeRoute == null) {
                                       errorSession.addHeader("Route", SipService.defaultRoute + ";lr");
                                    }

                                    AppLog.logDebug("SmartChat:NgnSipService", "NgnSipService.RouteHeader in RPACK response is " + SipService.contactUri);
                                    errorSession.addHeader("In-Reply-To", callID1);
                                    if(SipService.appContext.isGeolocationEnabled() && SmsSession.geolocationData != null) {
                                       AppLog.logDebug("SmartChat:NgnSipService", "sendTextMessage:Geolocation Enabled");
                                       errorSession.setGeolocationData(SmsSession.geolocationData);
                                    } else {
                                       errorSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                    }

                                    errorSession.send(pdu, payloadLength, status2);
                                    errorSession.delete();
                                 }

                                 errorPdu.delete();
                              }
                           } else if(this.service.isPidSupported(wPID)) {
                              AppLog.logWarning("SmartChat:NgnSipService", "isPidSupported is true");
                              SipService.appContext = AppLibRegistry.getAppInstance();
                              RPMessage ackPdu = SMSEncoder.encodeACK(decodedData.getMR(), smscUri, origPhoneNumber, false);
                              if(ackPdu != null) {
                                 long ackPduLength = ackPdu.getPayloadLength();
                                 if(ackPduLength > 0L) {
                                    ByteBuffer pdu = ByteBuffer.allocateDirect((int)ackPduLength);
                                    long payloadLength = ackPdu.getPayload(pdu, pdu.capacity());
                                    MessagingSession ackSession = new MessagingSession(Engine.initPlugins().getSipService().getSipStack());
                                    ackSession.setToUri(smscUri);
                                    ackSession.addHeader("In-Reply-To", callID1);
                                    ackSession.addCaps("+g.3gpp.smsip");
                                    if(SipService.appContext.isGeolocationEnabled() && SmsSession.geolocationData != null) {
                                       AppLog.logDebug("SmartChat:NgnSipService", "sendTextMessage:Geolocation Enabled");
                                       ackSession.setGeolocationData(SmsSession.geolocationData);
                                    } else {
                                       ackSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                    }

                                    if(SipService.activeRoute == null) {
                                       ackSession.addHeader("Route", SipService.defaultRoute + ";lr");
                                    }

                                    ackSession.send(pdu, payloadLength, status2);
                                    ackSession.delete();
                                 }

                                 ackPdu.delete();
                                 if(wMsgClass == 0 && wPID == 64) {
                                    AppLog.logWarning("SmartChat:NgnSipService", "isPIDSupported is true  and message class is 0 , returning , without processing MT SMS further/updating DB");
                                    return 0;
                                 }
                              }

                              // The ACK is already sent, so an empty payload is acknowledged but
                              // not stored.
                              if(payLength <= 0L) {
                                 AppLog.logDebug("SmartChat:NgnSipService", "payLength is zero ");
                                 return 0;
                              }

                              // All three are -1 when the message is not part of a concatenated
                              // set.
                              int partId = decodedData.getPartId();
                              int numParts = decodedData.getNumParts();
                              int refId = decodedData.getRefId();
                              // The buffers are sized by the declared length. The copies below use
                              // the count getPayload actually returned, which must not exceed it.
                              ByteBuffer payloadBuffer = ByteBuffer.allocateDirect((int)payLength);
                              byte[] ucs2Bytes = new byte[(int)payLength];
                              long payload = decodedData.getPayload(payloadBuffer, payloadBuffer.capacity());
                              String payloadContentType = decodedData.getContentType();
                              AppLog.logDebug("SmartChat:NgnSipService", "SMS-DELIVER payload contentType : " + payloadContentType);
                              String messageBody;
                              // DCS 2 is decoded as UCS-2. DCS 1 with an MMS content type, or a
                              // concatenated part on port 2948, is kept as binary. Everything else
                              // is read as text in the platform default charset.
                              if(wDCS == 2) {
                                 payloadBuffer.get(ucs2Bytes, 0, (int)payload);
                                 messageBody = SmsSession.decodeUcs2((int)payload, ucs2Bytes);
                                 AppLog.logDebug("SmartChat:NgnSipService", "SMS-DELIVER payload buffer after ucs2: " + messageBody);
                                 text3gpp2 = null;
                              } else if(wDCS == 1 && (payloadContentType != null && payloadContentType.contains("vnd.wap.mms-message") || pushPortNo == 2948 && partId != -1 && numParts != -1 && refId != -1)) {
                                 AppLog.logDebug("SmartChat:NgnSipService", "receive MT MMS");
                                 if(payload > 0L) {
                                    text3gpp2 = new byte[(int)payload];
                                    payloadBuffer.get(text3gpp2, 0, (int)payload);
                                 } else {
                                    text3gpp2 = null;
                                 }

                                 for(int index = 0; index < payload; index++) {
                                    AppLog.logInfo("SmartChat:NgnSipService", "content : " + String.format("%02x", Integer.valueOf(text3gpp2[index] & 0xff)));
                                 }

                                 // A push without concatenation data goes straight to push
                                 // handling and is not stored as an SMS.
                                 if(partId == -1 && numParts == -1 && refId == -1) {
                                    SipService.processPushData(text3gpp2);
                                    return 0;
                                 }

                                 // Concatenated push parts are stored as hex text so they can be
                                 // kept with the other parts.
                                 messageBody = SipService.toHexString(text3gpp2);
                              } else {
                                 ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                                 if(payload <= 0L) {
                                    AppLog.logDebug("SmartChat:NgnSipService", "received Wi-Fi Msg : pay load Length is ZERO");
                                    return 0;
                                 }

                                 text3gpp2 = new byte[(int)payload];
                                 payloadBuffer.get(text3gpp2, 0, (int)payload);
                                 bodyStream.write(text3gpp2, 0, (int)payload);
                                 messageBody = bodyStream.toString();
                              }

                              // Reserved texts are dropped after the RP-ACK, so the network sees
                              // them as delivered.
                              if(SipService.isReservedText(messageBody)) {
                                 AppLog.logWarning("SmartChat:NgnSipService", "received a reserverd text: " + messageBody);
                                 return 0;
                              }

                              // MMS payloads are not counted as received SMS in analytics.
                              if(payloadContentType == null || !payloadContentType.contains("vnd.wap.mms-message")) {
                                 int connNetType = NetworkUtils.getConnectedNetworkType();
                                 AppLog.logDebug("SmartChat:NgnSipService", "connNetType " + connNetType);
                                 AnalyticsUtil.onSmsSent(AnalyticsUtil.CallDirection.MT, connNetType);
                                 AppLog.logDebug("SmartChat:NgnSipService", "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
                              }

                              long currentTimeMillis = System.currentTimeMillis();
                              boolean isVisibleCdv = TelephonyUtils.isNumberFromVisibleCdv(origPhoneNumber);
                              if(partId != -1 && numParts != -1 && refId != -1) {
                                 if(!Engine.initPlugins().getSmsService().containsConcatenatedMessage(origPhoneNumber, refId) && !Engine.initPlugins().getSmsService().isIncomingInProgress()) {
                                    Engine.initPlugins().getSmsService().setIncomingInProgress(true);
                                 }

                                 Engine.initPlugins().getSmsService().storeMessagePart(origPhoneNumber, messageBody, currentTimeMillis, partId, numParts, refId, pushPortNo);
                                 if(!Engine.initPlugins().getSmsService().allPartsReceived(origPhoneNumber, numParts)) {
                                    AppLog.logDebug("SmartChat:NgnSipService", "Not all parts have received");
                                 } else {
                                    Engine.initPlugins().getSmsService().setIncomingInProgress(false);
                                 }

                                 return 0;
                              }

                              if(!Engine.initPlugins().getSmsService().isIncomingInProgress()) {
                                 Engine.initPlugins().getSmsService().setIncomingInProgress(true);
                              }

                              ContentValues values = new ContentValues();
                              // Messages from blocked numbers go to the spam list already marked
                              // read, with no notification.
                              if(Engine.initPlugins().getSmsService().isBlockedNumber(origPhoneNumber)) {
                                 AppLog.logWarning("SmartChat:NgnSipService", "Message from blocked number add to spam message list");
                                 ContentValues SPAM_SMS_URI = new ContentValues();
                                 SPAM_SMS_URI.put("number", origPhoneNumber);
                                 SPAM_SMS_URI.put("timestamp", Long.valueOf(currentTimeMillis));
                                 SPAM_SMS_URI.put("body", messageBody);
                                 SPAM_SMS_URI.put("message_type", Integer.valueOf(1));
                                 SPAM_SMS_URI.put("message_path", Integer.valueOf(2));
                                 Calendar calendar = Calendar.getInstance();
                                 calendar.setTimeInMillis(currentTimeMillis);
                                 SPAM_SMS_URI.put("display_time", TelephonyUtils.getDisplayDateTime(calendar.getTime()));
                                 // If the reported column name is one of the four listed, 0 is
                                 // stored instead of the slot status. A slot status of -1 adds no
                                 // slot column.
                                 if(TelephonyUtils.isDualSim()) {
                                    int subscriptionId = DeviceManager.getInstance(AppContext.getContext()).getSlotStatus(0);
                                    String smsSubscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getLine1Number();
                                    AppLog.logWarning("SmartChat:NgnSipService", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                                    if(-1 != subscriptionId) {
                                       if(!smsSubscriptionColumn.equals("sim_slot") && !smsSubscriptionColumn.equals("phone_id") && !smsSubscriptionColumn.equals("sim_id") && !smsSubscriptionColumn.equals("sub_id")) {
                                          SPAM_SMS_URI.put("slot_id", Integer.valueOf(subscriptionId));
                                       } else {
                                          SPAM_SMS_URI.put("slot_id", Integer.valueOf(0));
                                       }
                                    }
                                 }

                                 SPAM_SMS_URI.put("read", Integer.valueOf(1));
                                 Engine.initPlugins().getSmsService().insertSpamMessage(SPAM_SMS_URI);
                              } else {
                                 AppLog.logDebug("SmartChat:NgnSipService", "isNumberFromVisibleCdv : " + isVisibleCdv);
                                 values.put("address", origPhoneNumber);
                                 values.put("date", Long.valueOf(currentTimeMillis));
                                 // Messages from a visible CDV number are stored read and raise no
                                 // notification.
                                 if(isVisibleCdv) {
                                    values.put("read", "1");
                                 } else {
                                    values.put("read", "0");
                                 }

                                 values.put("type", Integer.valueOf(1));
                                 values.put("body", messageBody);
                                 values.put("service_center", smscUri);
                                 values.put("protocol", "0");
                                 values.put("status", "-1");
                                 if(TelephonyUtils.isDualSim()) {
                                    int subscriptionId = DeviceManager.getInstance(AppContext.getContext()).getSlotStatus(0);
                                    String smsSubscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getLine1Number();
                                    AppLog.logWarning("SmartChat:NgnSipService", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                                    if(-1 != subscriptionId) {
                                       if(!smsSubscriptionColumn.equals("sim_slot") && !smsSubscriptionColumn.equals("phone_id") && !smsSubscriptionColumn.equals("sim_id") && !smsSubscriptionColumn.equals("sub_id")) {
                                          values.put(smsSubscriptionColumn, Integer.valueOf(subscriptionId));
                                       } else {
                                          values.put(smsSubscriptionColumn, Integer.valueOf(0));
                                       }

                                       // phone_id is written as 0 only when the table has that
                                       // column and it is not the subscription column already set.
                                       if(DeviceManager.getInstance(AppContext.getContext()).isPhoneIdInMessageTable() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                                          AppLog.logWarning("SmartChat:NgnSipService", "Phone ID and Subscription columns are different so insert phone_id");
                                          values.put("phone_id", Integer.valueOf(0));
                                       }
                                    }
                                 }

                                 Uri uri = Uri.parse("content://sms/");
                                 int msgId = Integer.parseInt(AppContext.getContext().getContentResolver().insert(uri, values).getLastPathSegment());
                                 Engine.initPlugins().getSmsService().updateMessageStatus(msgId, 0, -1);
                                 MessagingUtil.sendDBUpdateBroadcast(origPhoneNumber, "received", "SMS");
                                 if(!isVisibleCdv) {
                                    if(Engine.initPlugins().getConfigurationService().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.DEFAULT_PLAYTONE_VIBRATE_SMSMMS)) {
                                       MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
                                    } else {
                                       MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
                                    }
                                 }

                                 if(RemoteTestUtil.isRemoteTestInProgress()) {
                                    RemoteTesterReporter.reportReceivedMessage(origPhoneNumber, messageBody);
                                 }
                              }
                           } else {
                              RPMessage errorPdu = SMSEncoder.encodeError(decodedData.getMR(), smscUri, origPhoneNumber, false, errorCause);
                              if(errorPdu != null) {
                                 long errorPduLength = errorPdu.getPayloadLength();
                                 if(errorPduLength > 0L) {
                                    ByteBuffer pdu = ByteBuffer.allocateDirect((int)errorPduLength);
                                    long payloadLength = errorPdu.getPayload(pdu, pdu.capacity());
                                    MessagingSession errorSession = new MessagingSession(Engine.initPlugins().getSipService().getSipStack());
                                    errorSession.setToUri(smscUri);
                                    if(SipService.activeRoute == null) {
                                       errorSession.addHeader("Route", SipService.defaultRoute + ";lr");
                                    }

                                    errorSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                    errorSession.addHeader("Transfer-Encoding", "binary");
                                    errorSession.addHeader("In-Reply-To", callID1);
                                    errorSession.addCaps("+g.3gpp.smsip");
                                    errorSession.send(pdu, payloadLength, status2);
                                    errorSession.delete();
                                 }

                                 errorPdu.delete();
                              }
                           }

                           status2.delete();
                        } else if(smsType == twrap_sms_type_t.twrap_sms_type_ack) {
                           // This is an RP-ACK for a message we sent. Its reference is matched
                           // against SmsSession state.
                           int mr = decodedData.getMR();
                           AppLog.logDebug("SmartChat:NgnSipService", "RP-ACK/SUBMIT REPORT  mrNum : " + mr + "replyTo: " + text3gpp1.getSipHeaderValue("In-Reply-To"));
                           // The Call-ID recorded for this reference from a "SUB" branch is no
                           // longer needed.
                           if(!phraseCache.isEmpty()) {
                              phraseCache.remove(Integer.valueOf(mr));
                           }

                           if(smscUri == null) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           if(!smscUri.contains("sip:")) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           // RP-ACK is matched only against the last message reference sent. Any
                           // other reference gets 488 and leaves the reference maps untouched, so
                           // only one mobile-originated SMS can be confirmed at a time.
                           if(SmsSession.lastMessageReference != mr) {
                              AppLog.logDebug("SmartChat:NgnSipService", "RP-ACK/SUBMIT REPORT  TP-MR = " + mr + " expected MR = " + SmsSession.lastMessageReference);
                              smsSession1.reject(488, "Not Acceptable");
                              return 0;
                           }

                           String destination;
                           // Destination and message id are both consumed here. msgId is 0 and
                           // destination null when unknown.
                           synchronized(SmsSession.mrToDestination) {
                              if(!SmsSession.mrToDestination.isEmpty() && SmsSession.mrToDestination.containsKey(Integer.valueOf(mr))) {
                                 destination = SmsSession.mrToDestination.get(Integer.valueOf(mr));
                                 SmsSession.mrToDestination.remove(Integer.valueOf(mr));
                              } else {
                                 destination = null;
                              }
                           }

                           int msgId;
                           synchronized(SmsSession.mrToMessageId) {
                              if(!SmsSession.mrToMessageId.isEmpty() && SmsSession.mrToMessageId.containsKey(Integer.valueOf(mr))) {
                                 msgId = SmsSession.mrToMessageId.get(Integer.valueOf(mr)).intValue();
                                 SmsSession.mrToMessageId.remove(Integer.valueOf(mr));
                              } else {
                                 msgId = 0;
                              }
                           }

                           AppLog.logWarning("SmartChat:NgnSipService", "DStnumber for RP-ACK: " + destination);
                           boolean ackComplete = true;
                           SipService.isAuthenticated();
                           // During a chunked send, each ACK only triggers the next chunk. No
                           // per-message status is written here.
                           if(SmsSender.chunkMessages != null) {
                              smsSession1.accept();
                              SmsSender.sendNextChunkSms();
                              return 0;
                           }

                           int groupId = 0;
                           // For a group send the acknowledged member is removed. If members
                           // remain, the next one is sent and final handling is skipped. After the
                           // last member, the group id is kept so the block below marks the group
                           // as sent.
                           if(SmsSender.groupSendState != null) {
                              SmsSender.groupSendState.memberList.remove(SmsSender.groupSendState.memberList.iterator().next());
                              AppLog.logWarning("SmartChat:NgnSipService", "Broadcast message memberList: " + SmsSender.groupSendState.memberList);
                              SmsSender.updateBroadcastSmsStatus(msgId, 2, -1);
                              Engine.initPlugins().getSmsService().updateErrorCode(msgId, -1);
                              if(SmsSender.groupSendState.memberList.size() > 0) {
                                 smsSession1.accept();
                                 SmsSender.sendSmsToNextGroupMember(false);
                                 ackComplete = false;
                              } else {
                                 groupId = SmsSender.groupSendState.groupId;
                                 SmsSender.groupSendState = null;
                                 SmsSender.updateBroadcastWiFiSmsStateSent(groupId, msgId);
                              }
                           } else {
                              AppLog.logWarning("SmartChat:NgnSipService", "Wifi Group cache is null");
                           }

                           AppLog.logWarning("SmartChat:NgnSipService", "Wifi messaage GroupID " + groupId);
                           if(ackComplete && SmsSession.lastMessageReference == mr) {
                              smsSession1.accept();
                              // groupId is above 0 only when the last group member was just
                              // acknowledged.
                              if(groupId > 0) {
                                 SmsSender.updateBroadcastSmsStatus(msgId, 2, -1);
                                 SmsSender.updateBroadcastWiFiSmsStateSent(groupId, msgId);
                              } else {
                                 SmsSender.updateWiFiSmsStateSent(msgId);
                              }

                              if(RemoteTestUtil.isRemoteTestInProgress()) {
                                 RemoteTesterReporter.reportResult("success");
                              }

                              // An error code of -1 marks success.
                              Engine.initPlugins().getSmsService().updateErrorCode(msgId, -1);
                              int connNetType = NetworkUtils.getConnectedNetworkType();
                              AppLog.logDebug("SmartChat:NgnSipService", "connNetType " + connNetType);
                              AnalyticsUtil.onSmsSent(AnalyticsUtil.CallDirection.MO, connNetType);
                              AppLog.logDebug("SmartChat:NgnSipService", "Analytical for wifiUsage, Wifi SMS sent Sucessfully is updated");
                              AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - SUCCESS");
                              SmsSender.resendAllPendingWiFiSms();
                           }

                           text3gpp2 = null;
                        } else if(smsType == twrap_sms_type_t.twrap_sms_type_error) {
                           // Unlike RP-ACK, RP-ERROR is not checked against the last message
                           // reference.
                           int mr = decodedData.getMR();
                           int cause = decodedData.getCause();
                           AppLog.logDebug("SmartChat:NgnSipService", "RP-ERROR/SUBMIT ERROR : mrNum : " + mr + " Error Cause: " + cause);
                           if(smscUri == null) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           if(!smscUri.contains("sip:")) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           smsSession1.accept();
                           String destination = null;
                           synchronized(SmsSession.mrToDestination) {
                              if(!SmsSession.mrToDestination.isEmpty() && SmsSession.mrToDestination.containsKey(Integer.valueOf(mr))) {
                                 destination = SmsSession.mrToDestination.get(Integer.valueOf(mr));
                                 SmsSession.mrToDestination.remove(Integer.valueOf(mr));
                              }

                              AppLog.logDebug("SmartChat:NgnSipService", "Dst number for RP-Error: " + destination);
                              // With no mapped destination, %s renders as "null" in the toast
                              // text.
                              if(cause == 10) {
                                 String msg = String.format("Message are barred to %s", destination);
                                 Intent barredIntent = new Intent("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
                                 barredIntent.putExtra("display-text", msg);
                                 AppContext.getContext().sendBroadcast(barredIntent);
                              }
                           }

                           if(RemoteTestUtil.isRemoteTestInProgress()) {
                              RemoteTesterReporter.reportResult("non-2xx");
                           }

                           int msgId;
                           synchronized(SmsSession.mrToMessageId) {
                              if(!SmsSession.mrToMessageId.isEmpty() && SmsSession.mrToMessageId.containsKey(Integer.valueOf(mr))) {
                                 msgId = SmsSession.mrToMessageId.get(Integer.valueOf(mr)).intValue();
                                 SmsSession.mrToMessageId.remove(Integer.valueOf(mr));
                              } else {
                                 msgId = 0;
                              }
                           }

                           // An RP-ERROR stops any chunked send in progress.
                           if(SmsSender.chunkMessages != null) {
                              AppLog.logDebug("SmartChat:NgnSipService", "Resetting mChunkmessages if it is not null ,when RP error is received");
                              SmsSender.chunkMessages = null;
                           }

                           SipService.isAuthenticated();
                           Engine.initPlugins().getSmsService().updateErrorCode(msgId, 128);
                           // The failed member is recorded, its retry count reset, and the next
                           // member tried. After the last member, the group is closed and pending
                           // messages are resent.
                           if(SmsSender.groupSendState != null) {
                              AppLog.logDebug("SmartChat:NgnSipService", "Failed for group member");
                              String failedNumber = SmsSender.groupSendState.currentNumber;
                              int groupId = SmsSender.groupSendState.groupId;
                              AppLog.logWarning("SmartChat:NgnSipService", "Failed Number: " + failedNumber + " groupId " + groupId);
                              AppLog.logDebug("SmartChat:NgnSipService", "Received error for group messages");
                              SmsSender.updateWiFiSmsAsFailed(msgId, groupId, failedNumber, SmsSender.groupSendState.messageText);
                              SmsSender.updateBroadcastSmsStatus(msgId, 5, 128);
                              SmsSender.groupSendState.retryCount = 0;
                              SmsSender.groupSendState.memberList.remove(SmsSender.groupSendState.memberList.iterator().next());
                              AppLog.logWarning("SmartChat:NgnSipService", "memberList size: " + SmsSender.groupSendState.memberList.size());
                              if(SmsSender.groupSendState.memberList.size() >= 1) {
                                 SmsSender.sendSmsToNextGroupMember(false);
                              } else {
                                 SmsSender.updateBroadcastWiFiSmsStateSent(SmsSender.groupSendState.groupId, msgId);
                                 SmsSender.groupSendState = null;
                                 AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - FAILED, Group Message");
                                 SmsSender.resendAllPendingWiFiSms();
                              }

                              text3gpp2 = null;
                           } else {
                              AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - FAILED, Single Message");
                              SmsSender.markWiFiSmsAsFailed(msgId);
                              SmsSender.resendAllPendingWiFiSms();
                              text3gpp2 = null;
                           }
                        } else {
                           text3gpp2 = null;
                        }
                     } else {
                        text3gpp2 = null;
                     }

                     // Set only by the MMS and plain-text decode paths. UCS-2, RP-ACK and RP-ERROR
                     // leave it null, so nothing is broadcast for them.
                     if(text3gpp2 != null) {
                        this.service.broadcastMessagingEvent(new NgnMessagingEventArgs(text3gppSession.getId(), MessageEventType.INCOMING, e.getPhrase(), text3gpp2, contentType), fromUri, NgnDateTimeUtils.now());
                     }

                     break;
                  }

                  AppLog.logDebug("SmartChat:NgnSipService", "Enter else case");
                  return 0;
               }

               AppLog.logDebug("SmartChat:NgnSipService", "Unsupported Media Type");
               // The body exists but is not application/vnd.3gpp.sms.
               smsSession1.reject(415, "Unsupported Media Type");
               return 0;
            }

            // A MESSAGE with an empty body is rejected with 486 and its session closed.
            AppLog.logDebug("SmartChat:NgnSipService", "Invalid MESSAGE");
            smsSession1.reject(486, "Rejected");
            smsSession1.close();
            return 0;
         }
         default:
            break;
         }

         return 0;
      }
   }
}
