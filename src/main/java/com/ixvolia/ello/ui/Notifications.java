package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.sonus.wificalling.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.adhoc.custom.views.CircleColorIcon;
import com.ixvolia.ello.ui.adhoc.custom.views.CircleImageIcon;
import com.ixvolia.ello.ui.adhoc.custom.views.IxvoliaMaterialLetterIcon;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Contact2;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnContactStore;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

@SuppressLint({"ResourceAsColor","NewApi"})
public class Notifications extends BroadcastReceiver
{
    private static String LOG_TAG = "SmartChat:Notifications";

    private static int SMARTCHAT_NOTIFICATION_ID = 1;
    private static int ACTIVE_CALL_NOTIFICATION_ID = 1001;
    private static NotificationManager notificationManager = null;
    private static int VOICEMAIL_NOTIFICATION_ID = 4;

    public static int unreadMessageCount = 0;

    private static int[] avatarColors = IxvoliaAppUtils.getMaterialDesignColors();
    private static String LETTER_PATTERN = ".*[a-zA-Z]+.*";
    private static String NUMBER_PATTERN = "\\+?[0-9]+";

    private static boolean notificationShown = false;

    private static int WIFI_MISSED_CALL_NOTIFICATION_ID = 4;
    private static NotificationManager wifiMissedCallNotificationManager = null;
    private static NotificationManager voiceMailNotificationManager = null;

    @SuppressLint("NewApi")
    private static void setNotificationSound(Notification.Builder mBuilder, Uri ringtone) {
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
        	mBuilder.setSound(
        			ringtone.toString().equalsIgnoreCase("Silent")?null:ringtone, 10);
        } else {
        	mBuilder.setSound(
        			!ringtone.toString().equalsIgnoreCase("Silent")?ringtone:null, AudioManager.STREAM_RING);
        }
    }
    @SuppressLint("NewApi")
    private static void setNotificationSubText(Notification.Builder mBuilder, CharSequence text) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            mBuilder.setSubText(text);
        } else {
            mBuilder.setContentInfo(text);
        }
    }

    public static Bitmap getContactPicture(Context context, String number, NgnContact contact) {
        AppLog.logWarning(LOG_TAG, "Enter getContactPicture : number : " + number );

        if(contact != null && !NgnStringUtils.isEmpty(contact.getDisplayName())) {
            Bitmap bitmap = contact.getPhoto();
            if(bitmap == null)
            {
                AppLog.logWarning(LOG_TAG, "Enter getContactPicture : number : inside " + number );
                if (contact.getDisplayName().matches(LETTER_PATTERN)) {
                    IxvoliaMaterialLetterIcon avatar = new IxvoliaMaterialLetterIcon(context);
                    avatar.setLettersNumber(1);
                    avatar.setLetterSize(20);
                    avatar.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
                    avatar.setBackground(context.getResources().getDrawable(R.drawable.ic_contact_picture));
                    NgnContactStore contactStore = Engine.initPlugins().getCallSettings();
                    String phoneNumber = null;
                    List<Integer> contactIDList = TelephonyUtils.getContactIds((new NgnPhoneNumber(contact.getPrimaryNumber())));
                    if (contactIDList!= null && contactIDList.size() >0) {
                        // Only the first matching contact id is used
                        final int id = contactIDList.iterator().next();
                        contact = contactStore.getContactById(id);
                        List<NgnPhoneNumber> numberList = Engine.initPlugins().getCallSettings().getContactById(id).getPhoneNumbers();
                        if (contact!= null) {
                            if (numberList.size() == 0 || contact.getPhoneNumbers() == null ||
                                    contact.getPhoneNumbers().size() == 0 ) {
                                AppLog.logWarning(LOG_TAG, "numberListnumberList in the contact is zero....displaying toast and exiting.");
                            }
                            NgnContactStore ngnContactStore =Engine.initPlugins().getCallSettings();
                            final NgnContact ngnContact2 = ngnContactStore.getContactById(id);
                            if ( ngnContact2 != null) {
                                if (numberList!= null && numberList.size() > 1 ) {
                                    phoneNumber = null;
                                    for (int i=0; i < numberList.size(); i++) {
                                        if (numberList.get(i).getNumber().contains(number)) {
                                            phoneNumber  = Engine.initPlugins().getCallSettings().getContactById(id).getPhoneNumbers().get(i).getNumber();
                                        } else if (number.contains(numberList.get(i).getNumber())) {
                                            phoneNumber  = Engine.initPlugins().getCallSettings().getContactById(id).getPhoneNumbers().get(i).getNumber();
                                        }
                                    }
                                } else {
                                    if(id > 0) {
                                        phoneNumber  = Engine.initPlugins().getCallSettings().getContactById(id).getPhoneNumbers().get(0).getNumber();
                                    }
                                }
                            }
                        }
                    }

                    avatar.setShapeColor(avatarColors[IxvoliaAppUtils.getUniqColorCode(context, phoneNumber)]);
                    avatar.setLetter(new TelephonyUtils().getInitials(contact.getDisplayName()));
                    bitmap = avatar.toBitmap(avatar);
                } else {
                    CircleColorIcon avatar1 = new CircleColorIcon(context);
                    avatar1.setBackground(context.getResources().getDrawable(R.drawable.ic_person_white_120dp));
                    avatar1.setColor(avatarColors[IxvoliaAppUtils.getUniqColorCode(context, contact.getPrimaryNumber())]);
                    bitmap = avatar1.toBitmap(avatar1, 300);
                }
            } else {
                Bitmap circleImage = IxvoliaAppUtils.getRoundedCornerBitmap(bitmap, bitmap.getWidth(),
                        bitmap.getHeight(), 1, 1);
                CircleImageIcon avatar = new CircleImageIcon(context);
                avatar.setImageBitmap(circleImage);
                bitmap = avatar.toBitmap(avatar);
            }
            return bitmap;
        } else { // No contact or no display name
            Bitmap bitmap;
            AppLog.logWarning(LOG_TAG, "Enter getContactPicture : number : Outside "  + number);

            String pNumber = TelephonyUtils.getContactName(number)!=null?
                                    TelephonyUtils.getContactName(number):number;
            int contactID = TelephonyUtils.getContactId(number)>=0?TelephonyUtils.getContactId(number):-1;

            if (pNumber.matches(LETTER_PATTERN)) {
                Bitmap contactBitmap = contactID!=-1?TelephonyUtils.getContactPhoto(contactID):null;
                if (contactBitmap!=null) {
                    Bitmap circleImage = IxvoliaAppUtils.getRoundedCornerBitmap(contactBitmap, contactBitmap.getWidth(),
                            contactBitmap.getHeight(), 1, 1);
                    CircleImageIcon avatar = new CircleImageIcon(context);
                    avatar.setImageBitmap(circleImage);
                    bitmap = avatar.toBitmap(avatar);
                }
                else{
                    IxvoliaMaterialLetterIcon avatar = new IxvoliaMaterialLetterIcon(context);
                    avatar.setLettersNumber(1);
                    avatar.setLetterSize(20);
                    avatar.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
                    avatar.setBackground(context.getResources().getDrawable(R.drawable.ic_contact_picture));
                    avatar.setShapeColor(avatarColors[IxvoliaAppUtils.getUniqColorCode(context,number)]);
                    avatar.setLetter(pNumber);
                    bitmap = avatar.toBitmap(avatar);
                }
            }
            else {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.ic_person_white_120dp);

                CircleColorIcon avatar = new CircleColorIcon(context);
                avatar.setImageBitmap(bitmapDrawable.getBitmap());
                avatar.setColor(avatarColors[IxvoliaAppUtils.getUniqColorCode(context, number)]);
                bitmap = avatar.toBitmap(avatar, 300);
            }
            return bitmap;
        }
    }
    private static Bitmap getGroupPicture(Context context, Contact2 event) {
    	Bitmap bitmap = null;
        AppLog.logWarning(LOG_TAG, "Enter getgroupPicture : groupId : "  + event.groupId);

        if(event.groupId <= 0)
        {
        	BitmapDrawable bitmapDrawable = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.ic_group_white_64dp);
            CircleColorIcon avatar = new CircleColorIcon(context);
            avatar.setImageBitmap(bitmapDrawable.getBitmap());
            avatar.setColor(avatarColors[IxvoliaAppUtils.getUniqColorCode(context, IxvoliaAppUtils.createGroupNameFromMemberList(event.members))]);
            bitmap = avatar.toBitmap(avatar, 300);
        }
        else
        {
        	bitmap = ProviderUtil.getGroupPhotoById(context, event.groupId);
        	if(bitmap == null)
        	{
    			BitmapDrawable bitmapDrawable = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.ic_group_white_64dp);
    			CircleColorIcon avatar = new CircleColorIcon(context);
    			avatar.setImageBitmap(bitmapDrawable.getBitmap());
    			avatar.setColor(avatarColors[IxvoliaAppUtils.getUniqColorCode(context, IxvoliaAppUtils.createGroupNameFromMemberList(event.members))]);
    			bitmap = avatar.toBitmap(avatar, 300);
        	}
        	else
        	{
        		Bitmap circleImage = IxvoliaAppUtils.getRoundedCornerBitmap(bitmap, bitmap.getWidth(),
                        bitmap.getHeight(), 1, 1);
                CircleImageIcon avatar = new CircleImageIcon(context);
                avatar.setImageBitmap(circleImage);
                bitmap = avatar.toBitmap(avatar);
        	}
        }
        AppLog.logWarning(LOG_TAG, "Exit getgroupPicture ");

    	return bitmap;
    }
    public static void initialize(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void clearSmartchatNotifications(Context context) {
        AppLog.logDebug(LOG_TAG,"Enter clearSmartchatNotifications ");

        if (CarrierRules.getInstance().isEnabledV()) {
            if(ServiceActivationUtil.isServiceActive(SmartChatApplication.getInstance()))
            {
                unreadMessageCount = Engine.initPlugins().getMessagingService().getUnreadCount();
                AppLibRegistry.callbacks.updateLabel(0L, null);
            }
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(SMARTCHAT_NOTIFICATION_ID);
        }
        createVoiceMailNotification();
    }

    public static void clearMissCallNotification(Context context) {
        AppLog.logDebug(LOG_TAG,"Enter ClearMissCallNotification ");

        if(CarrierRules.getInstance().isEnabledV())
        {
            if(ServiceActivationUtil.isServiceActive(SmartChatApplication.getInstance()))
            {
                unreadMessageCount = Engine.initPlugins().getMessagingService().getUnreadCount();
                AppLibRegistry.callbacks.updateLabel(0L, null);
            }
        }
        NgnPreferences ngnPreferences = Engine.initPlugins().getConfig();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(SMARTCHAT_NOTIFICATION_ID);
        }
    	
        ngnPreferences.putInt("NOTIFICATION_TOTAL_EVENTS", NgnConfigKeys.notificationTotalEvents);
        ngnPreferences.putString("NOTIFICATION_DISPLAY_NAME", NgnConfigKeys.notificationDisplayName);
        ngnPreferences.putLong("NOTIFICATION_TIME_STAMP", NgnConfigKeys.notificationTimeStamp);
        ngnPreferences.putString("NOTIFICATION_SNIPPET", NgnConfigKeys.notificationSnippet);
        ngnPreferences.putString("NOTIFICATION_NUMBER", NgnConfigKeys.notificationNumber);
        ngnPreferences.putBoolean("NOTIFICATION_MULTIPLE_CONTACT", NgnConfigKeys.notificationMultipleContact);
        ngnPreferences.commit();

        notificationShown = false;
        createVoiceMailNotification();
    }
    
    public static boolean isNotificationShown(){
           return notificationShown;
    }
    public static void clearActiveCallNotifications(Context context) {
        AppLog.logDebug(LOG_TAG,"Enter clearActiveCallNotifications ");

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(ACTIVE_CALL_NOTIFICATION_ID);
        }
        createVoiceMailNotification();
    }

    private static String getDisplayNameForNotification(Contact2 eventInfo) {
        AppLog.logDebug(LOG_TAG,"Enter getDisplayName ");

        NgnContactStore contactStore = Engine.initPlugins().getCallSettings();
        if(eventInfo.contactId==-1) {
            ArrayList<NgnContact> contactList = contactStore.getContactsByNumber(new NgnPhoneNumber(eventInfo.number));
            if(contactList!=null) {
                NgnContact contact = contactList.iterator().next();
                if(contact!=null){
                    if(contact.getFullName().matches(LETTER_PATTERN)) {
                        return contact.getFullName();
                    }
                    else if(TelephonyUtils.getContactName(eventInfo.number)!=null){
                        return TelephonyUtils.getContactName(eventInfo.number);
                    }
                    else{
                        return eventInfo.number;
                    }
                }
            }
        }
        else if(eventInfo.contactId >0) {
            NgnContact ngnContact = contactStore.getContactById(eventInfo.contactId);
            if(ngnContact!=null){
                if(ngnContact.getFullName().matches(LETTER_PATTERN)) {
                    return ngnContact.getFullName();
                }
                else if(TelephonyUtils.getContactName(eventInfo.number)!=null){
                    return TelephonyUtils.getContactName(eventInfo.number);
                }
                else{
                    return eventInfo.number;
                }
            }
        }
        else {
            if (eventInfo.number != null) {
                TelephonyUtils telephonyUtils = new TelephonyUtils();
                return telephonyUtils.formatNumber(eventInfo.number);
            }
        }
        return null;

    }

    public static void createNotification(Context context, boolean needToPlayNotificationTone, boolean needToShowTickerInNotification) {
        AppLog.logWarning(LOG_TAG, "createNotification : playTone : " + needToPlayNotificationTone);

        if(!Engine.initPlugins().isStarted())
        {
            return;
        }
        if(MessagesLauncher.isSerActFlag && !ServiceActivationUtil.isServiceActive(context))
        {
	        return;
        }
        if(RecoveryOptionUI.isRecoveryPending) {
            AppLog.logWarning(LOG_TAG, "Recovery confirmation from user is pending so return from here");
            return;
        }

        ArrayList<Contact2> unreadEvents = null;

        if(AppLibRegistry.getAppInstance().isEnabledV()) {
            unreadEvents = Engine.initPlugins().getMessagingService().getUnreadMessageInfo();
        }

        boolean hasMissCallOrNewMsg = (unreadEvents!= null) && (unreadEvents.size() > 0);

        if(!hasMissCallOrNewMsg) {
            clearMissCallNotification(context);
        } else {
            AppLog.logWarning(LOG_TAG, "createNotification : Inside unreadInfo.size() " + unreadEvents.size());
            long missCallOrTimeStamp = 0;
            ConversationDetailActivity.needsListRefresh = true;
            clearSmartchatNotifications(context);

            String Message = null;
            String contentTitle = null;
            String tickerText = null;
            Uri notificationUri = null;
            CharSequence contentText = null;

            Bitmap contactImage = null;
            String number = "";

            PendingIntent contentIntent = null;

            NgnPreferences ngnPreferences = Engine.initPlugins().getConfig();
            String strDefaultRing = ngnPreferences.getString("NOTIFICATION_SETTINGS_RINGTONE",
                    NgnConfigKeys.notificationSettingsRingtone);

            if (strDefaultRing.isEmpty()) {
                notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                notificationUri = Uri.parse(strDefaultRing);
            }

            int vibrateStatusFlag = ngnPreferences.getInt2("NOTIFICATION_SETTINGS_VIBRATE",
                    NgnConfigKeys.notificationSettingsVibrate);
            boolean vibStatusOffFlag = false;
            boolean vibStatusOnFlag = false;
            if (vibrateStatusFlag == 0) {
                vibStatusOffFlag = true;
            }
            if (vibrateStatusFlag == 1) {
                vibStatusOnFlag = true;
            }
            

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder mBuilder = new Notification.Builder(AppContext.getContext());
            Intent intent = new Intent(context, Notifications.class);
            intent.setAction("delete");
            mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intent, 0));
            boolean hasUnreadCount = false;
            if(AppLibRegistry.getAppInstance().isEnabledV()) {
                hasUnreadCount = Engine.initPlugins().getMessagingService().hasUnreadMessages();
                AppLog.logWarning(LOG_TAG, "createNotification hasUnreadCount: " + hasUnreadCount);
            }
            if (unreadEvents != null && unreadEvents.size() > 1) { // Multiple Msg from different contacts
                AppLog.logWarning(LOG_TAG, "createNotification : unreadInfo.size() " + unreadEvents.size());
                contentTitle = AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.str_new_messages);
                String unreadMsgNotification = AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.notification_unread_msg);

                contactImage = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.status_notification)).getBitmap();

                int actualMsgCount = 0;
                if(!hasUnreadCount) {
                    actualMsgCount = unreadEvents.size();
                    for(Contact2 uEvent: unreadEvents) {
                        if(missCallOrTimeStamp < uEvent.timestamp){
                            missCallOrTimeStamp = uEvent.timestamp;
                        }
                    }
                    Message = "";
                } else {
                    for(Contact2 uEvent: unreadEvents){
                        if(missCallOrTimeStamp < uEvent.timestamp){
                            missCallOrTimeStamp = uEvent.timestamp;
                        }
                        actualMsgCount = actualMsgCount + uEvent.unreadCount;
                    }
                    Message = "" + actualMsgCount;
                }

                contentText = String.format(unreadMsgNotification, unreadEvents.size());
                String unreadMsgTickerNotification = AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.notification_unread_ticker_msg);
                tickerText = String.format(unreadMsgTickerNotification,actualMsgCount);
                AppLog.logWarning(LOG_TAG,"createNotification tickerText: "+tickerText);

                Intent notificationIntent = new Intent("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppLog.logWarning(LOG_TAG,"notificationIntent: com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
                contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {//Single Msg
                Contact2 eventInfo = unreadEvents.get(0);
                if (eventInfo != null) {
                    if(eventInfo.contactId<0){
                        eventInfo.contactId = TelephonyUtils.getContactId(eventInfo.number)!=-1?TelephonyUtils.getContactId(eventInfo.number):-1;
                    }
                }
                AppLog.logWarning(LOG_TAG,
                        "group Id : " + eventInfo.groupId + " threadId : " + eventInfo.threadId + " contactId: " + eventInfo.contactId + " number: " + eventInfo.number + " snippet: " + eventInfo.snippet);
                String contactDisplayName = null;
                if (eventInfo.contactId > 0) { //Notification for Contact
                    AppLog.logWarning(LOG_TAG, "mNgnUnreadEventInfo.contactId : " + eventInfo.contactId);
                    NgnContact ngnContact = Engine.initPlugins().getCallSettings().getContactById(eventInfo.contactId);
                    Intent notificationIntent = null;
                    if(ngnContact != null) {
                        contentTitle = getDisplayNameForNotification(eventInfo);
                        contactDisplayName = getDisplayNameForNotification(eventInfo);
                    }
                    number = eventInfo.number;
                    notificationIntent = new Intent("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
                    contactImage = getContactPicture(context, number, ngnContact);
                    notificationIntent.putExtra("open_cdv", true);
                    notificationIntent.putExtra("contact_id", eventInfo.contactId);
                    notificationIntent.putExtra("contact_name", contactDisplayName);
                    notificationIntent.putExtra("contact_number", number);
                    notificationIntent.putExtra("thread_id", eventInfo.threadId);
                    notificationIntent.putExtra("type", "notify");
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                } else if(eventInfo.groupId > 0 || eventInfo.groupFlag == 1) { //Group Notification
                    AppLog.logWarning(LOG_TAG,
                            "group message memebers : " + eventInfo.members);
                    Intent notificationIntent = new Intent("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
                    contactImage = getGroupPicture(context, eventInfo);
                    contentTitle = IxvoliaAppUtils.createGroupNameFromMemberList(eventInfo.members);
                    AppLog.logWarning(LOG_TAG,
                            "displayName: " + contentTitle);
                    notificationIntent.putExtra("open_gcdv", true);
                    notificationIntent.putExtra("group_id", eventInfo.groupId);
                    notificationIntent.putExtra("member_list", new ArrayList<>(eventInfo.members));
                    notificationIntent.putExtra("thread_id", eventInfo.threadId);
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contactDisplayName = contentTitle;

                } else if(eventInfo.number != null || eventInfo.contactId == -1){ //Single Notification
                    AppLog.logWarning(LOG_TAG,
                            "Either non contact or multi contact number : " + eventInfo.number);
                    Intent notificationIntent = null;
                    if(eventInfo.contactId>-1){
                        TelephonyUtils telephonyUtils = new TelephonyUtils();
                        eventInfo.contactId = TelephonyUtils.getContactId(eventInfo.number)!=-1?TelephonyUtils.getContactId(eventInfo.number):-1;
                        contactDisplayName = TelephonyUtils.getContactName(eventInfo.number)!=null?TelephonyUtils.getContactName(eventInfo.number):eventInfo.number;
                        contentTitle = (TelephonyUtils.getContactName(eventInfo.number) != null) ? TelephonyUtils.getContactName(eventInfo.number) : telephonyUtils.formatNumber(eventInfo.number);
                    } else {
                        contactDisplayName = getDisplayNameForNotification(eventInfo);
                        contentTitle = getDisplayNameForNotification(eventInfo);
                    }

                    notificationIntent = new Intent("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
                    contactImage = getContactPicture(context, eventInfo.number, null);
                    notificationIntent.putExtra("open_cdv", true);
                    notificationIntent.putExtra("contact_id", eventInfo.contactId);
                    notificationIntent.putExtra("contact_name", contactDisplayName);
                    notificationIntent.putExtra("contact_number", eventInfo.number);
                    notificationIntent.putExtra("thread_id", eventInfo.threadId);
                    notificationIntent.putExtra("type", "notify");
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                missCallOrTimeStamp = eventInfo.timestamp;
                if(!hasUnreadCount) {
                    Message = "";
                } else {
                    Message = ""+eventInfo.unreadCount;
                }

                AppLog.logWarning(LOG_TAG, "eventType: "+eventInfo.eventType);
                switch(eventInfo.eventType) {
                    case 1:
                    case 4:
                    case 10: {
                        contentText = ellipsizeSnippet(eventInfo.snippet, context);
                        tickerText = contactDisplayName+": "+contentText;
                    }
                        break;
                    case 2:
                    case 5:
                    case 8: {
                        contentText = "Missed Call";
                        tickerText = contactDisplayName+": " + AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.str_missed_call);
                    }
                        break;
                    case 3:
                    case 7: {
                        if (eventInfo.snippet != null && !eventInfo.snippet.isEmpty()) {
                            contentText = eventInfo.snippet;
                            tickerText = contactDisplayName+": "+contentText;
                        } else {
                            contentText = AppContext.getContext().getResources().getString(com.ixvolia.ello.R.string.str_new_message);
                            tickerText = contactDisplayName+": "+contentText;
                        }
                    } break;
                }
            }
            if (needToPlayNotificationTone) {
                if (unreadEvents != null && unreadEvents.size() > 1) {
                    mBuilder.setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.status_notification)
                            .setContentText(contentText)
                            .setContentTitle(contentTitle)
                            .setWhen(missCallOrTimeStamp);
                } else {
                    mBuilder.setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.status_notification)
                            .setLargeIcon(contactImage)
                            .setContentText(contentText)
                            .setContentTitle(contentTitle)
                            .setWhen(missCallOrTimeStamp);
                }
                setNotificationSound(mBuilder, notificationUri);
                if (vibStatusOffFlag || (vibStatusOnFlag && (notificationUri.toString()).equalsIgnoreCase("Silent"))) {
                    AppLog.logDebug(LOG_TAG, "Set Vibration Mode");
                    mBuilder.setVibrate(new long[] { 0, 1000, -1 });
                }
            } else {
                if (unreadEvents != null && unreadEvents.size() > 1) {
                    mBuilder.setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.status_notification)
                            .setContentText(contentText)
                            .setContentTitle(contentTitle)
                            .setWhen(missCallOrTimeStamp);
                } else {
                    mBuilder.setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.status_notification)
                            .setLargeIcon(contactImage)
                            .setContentText(contentText)
                            .setContentTitle(contentTitle)
                            .setWhen(missCallOrTimeStamp);
                }
            }
            setNotificationSubText(mBuilder, Message);

            if (needToShowTickerInNotification) {
                mBuilder.setTicker(tickerText);
            }

            boolean isNotificationEnabled = ngnPreferences.getBoolean("NOTIFICATION_SETTING_STATE",
                    NgnConfigKeys.notificationSettingState);

            AppLog.logWarning(LOG_TAG, "isNotificationEnabled : " + isNotificationEnabled);

            if(isNotificationEnabled)
            {
                notificationManager.notify(SMARTCHAT_NOTIFICATION_ID, mBuilder.getNotification());
            }

            notificationShown = true;
        }
        AppLog.logDebug(LOG_TAG, "Exit createNotification");
    }
    
    private static CharSequence ellipsizeSnippet(CharSequence snippet, Context context){

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
		float screenDp = (metrics.widthPixels / (metrics.density));
		TextPaint paint = new TextPaint();
		paint.setTextSize(12);
		
		AppLog.logWarning(LOG_TAG, "Notification EventType Wifi_sms Snippet is screensize is in DP is "
						+ screenDp);
		CharSequence snippetText = TextUtils.ellipsize(snippet, paint,
				screenDp-100, TextUtils.TruncateAt.END);
		return snippetText;
    }

	public static void createVoiceMailNotification() {
        AppLog.logWarning(LOG_TAG,"createVoiceMailNotification  entered");

        NgnPreferences mPrefs = Engine.initPlugins().getConfig();
        String mwiCommand = mPrefs.getString("IMS_NETWORK_MWI_COMMAND", NgnConfigKeys.imsNetworkMwiCommand);
        String voiceMailNumber = mPrefs.getString("configAcs_VOICE_MAIL_NUMBER", NgnConfigKeys.voiceMailNumber);
        String identityImpu = mPrefs.getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu);
        boolean csFallback = mPrefs.getBoolean("configAcs_CS_FALLBACK", NgnConfigKeys.csFallback);

        boolean isVoDC = TelephonyUtils.isVoDC();
        boolean showVoiceMail = isVoDC && !csFallback;

        String selfNumber = identityImpu.substring(identityImpu.indexOf(":") + 1, identityImpu.indexOf("@"));

        boolean isValidVmailNumber= !TextUtils.isEmpty(voiceMailNumber)?voiceMailNumber.matches(NUMBER_PATTERN):false;

        AppLog.logWarning(LOG_TAG,"createVoiceMailNotification  MWI_status : "+mwiCommand+ " voice_mail_number : "+voiceMailNumber+ " self_number : "+selfNumber+
                " cs_fallback : "+csFallback+" voice_mail_number isValidVmailNumber : "+isValidVmailNumber+ " isVoDC : "+isVoDC);

        if(mwiCommand.equalsIgnoreCase("set")&&showVoiceMail){
            Notification.Builder mBuilder = new Notification.Builder(SmartChatApplication.getContext());
            mBuilder.setSmallIcon(R.drawable.ic_voicemail_white_36dp).setOngoing(true);
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            if(isValidVmailNumber) {
                callIntent.setData(Uri.parse("tel:" + voiceMailNumber));
            }
            else{
                callIntent.setData(Uri.parse("tel:" + selfNumber));
            }

            PendingIntent contentIntent = PendingIntent.getActivity(SmartChatApplication.getContext(), 0, callIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setContentTitle(SmartChatApplication.getContext().getResources().getString(com.ixvolia.ello.R.string.new_voicemail_header));
            voiceMailNotificationManager = (NotificationManager) SmartChatApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if(TelephonyUtils.isSdkAtLeast16()) {
                voiceMailNotificationManager.notify(VOICEMAIL_NOTIFICATION_ID, mBuilder.build());
            }
            else{
                voiceMailNotificationManager.notify(VOICEMAIL_NOTIFICATION_ID, mBuilder.getNotification());
            }
        }
        else{
            clearVoiceMailNotification();
        }
        AppLog.logWarning(LOG_TAG,"createVoiceMailNotification  exit");
    }

    public static void clearVoiceMailNotification() {
        AppLog.logWarning(LOG_TAG,"clearVoiceMailNotification  entered");

        voiceMailNotificationManager = (NotificationManager)
                SmartChatApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (voiceMailNotificationManager != null) {
                voiceMailNotificationManager.cancel(VOICEMAIL_NOTIFICATION_ID);
        }
        AppLog.logWarning(LOG_TAG,"clearVoiceMailNotification  exit");
    }

    @SuppressLint("NewApi")
    public static Notification buildNotification(String title, int icon, String body) {
        Notification.Builder mBuilder = new Notification.Builder(SmartChatApplication.getContext());
        mBuilder.setSmallIcon(icon).setOngoing(true);

        if (!TelephonyUtils.areAllPermsGranted() || !TelephonyUtils.isAppInWhiteList() || DeviceProfile.getInstance().needsWorkaround()) {
            Intent i = new Intent(SmartChatApplication.getContext(), AppPermissionsDozeModeRequestScreen.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(SmartChatApplication.getContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(contentIntent);
        } else {
            if (PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) {
                Intent i = new Intent(SmartChatApplication.getContext(), WiFiCallingLauncher.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(SmartChatApplication.getContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            } else {
                if (!IxvoliaAppUtils.hasPendingActivationTimer()) {
                    AppLog.logDebug(LOG_TAG, "Show wificallingsettingsscreen");
                    Intent i;
                    if (body != null && body.equalsIgnoreCase("Deactivated")) {
                        i = new Intent(SmartChatApplication.getContext(), DeactivatedActivity.class);
                    } else {
                        if (FeaturesUtil.isIPCallingEnabled()) {
                            if (TelephonyUtils.isMessagingEnabled() && (!TelephonyUtils.isDefaultSmsApp()) && (RegistrationRulesUtil.isPromoScreenEnabled())) {
                                i = new Intent(SmartChatApplication.getContext(), DefaultSMSAppPromoScreenActivity.class);
                            } else {
                                i = new Intent(SmartChatApplication.getContext(), AboutView.class);
                            }
                        } else {
                            if (TelephonyUtils.isMessagingEnabled() && (!TelephonyUtils.isDefaultSmsApp()) && (RegistrationRulesUtil.isPromoScreenEnabled())) {
                                i = new Intent(SmartChatApplication.getContext(), DefaultSMSAppPromoScreenActivity.class);
                            } else if (CarrierRules.getInstance().isWiFiCallingSettingsEnabled()) {
                                i = new Intent(SmartChatApplication.getContext(), WiFiCallingSettingsScreen.class);
                            } else {
                                i = new Intent(SmartChatApplication.getContext(), HOSettingsScreen.class);
                            }
                        }
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(SmartChatApplication.getContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                } else {
                    AppLog.logDebug(LOG_TAG, "Your token value expired. Now, instead of going to Wi-Fi calling settings screen, you will need to re-activate again");
                    Intent i = new Intent(SmartChatApplication.getContext(), HandleNotificationClick.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(SmartChatApplication.getContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                }
            }
        }
        mBuilder.setContentTitle(title);

        if (body != null && !body.isEmpty()) {
            mBuilder.setContentText(body);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.setStyle(new Notification.BigTextStyle().bigText(body));
            }
        }
        return mBuilder.build();
    }

    public static Notification getCustomNotificationNative(String title, RegistrationRulesUtil.RegistrationStatus mRegistrationStatus,
            int iconID, int appIconID, String msgToUser) {
        AppLog.logWarning(LOG_TAG, "getCustomNotificationNative() RegStatus is " + mRegistrationStatus);

        Notification notification = null;
        Intent intent = null;

        if (FeaturesUtil.isIPCallingEnabled()) {
            if (TelephonyUtils.isMessagingEnabled() && (!TelephonyUtils.isDefaultSmsApp()) && (RegistrationRulesUtil.isPromoScreenEnabled())) {
                intent = new Intent(SmartChatApplication.getContext(), DefaultSMSAppPromoScreenActivity.class);
            } else {
                intent = new Intent(SmartChatApplication.getContext(), AboutView.class);
            }
        } else {
            if (TelephonyUtils.isMessagingEnabled() && (!TelephonyUtils.isDefaultSmsApp()) && (RegistrationRulesUtil.isPromoScreenEnabled())) {
                intent = new Intent(SmartChatApplication.getContext(), DefaultSMSAppPromoScreenActivity.class);
            } else if (CarrierRules.getInstance().isWiFiCallingSettingsEnabled()) {
                intent = new Intent(SmartChatApplication.getContext(), WiFiCallingSettingsScreen.class);
            } else {
                intent = new Intent(SmartChatApplication.getContext(), HOSettingsScreen.class);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(SmartChatApplication.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        String ssid = IxvoliaAppUtils.getActiveWifiSsid();
        if (ssid == null) {
            ssid = "";
        }
        Intent buttonclickIntent = new Intent(SmartChatApplication.getContext(), Notifications.class);
        buttonclickIntent.setAction("enableWifiCall");
        PendingIntent buttonclickPending = PendingIntent.getBroadcast(SmartChatApplication.getContext(), 0, buttonclickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SmartChatApplication.getContext());

        switch (mRegistrationStatus) {
            case STATUS_CELLULAR_FIRST_NEEDED: {
                String notifMessage = msgToUser;
                String notificationButton = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.notif_body_Cellular_First);
                notifMessage = notifMessage + notificationButton;
                mBuilder.setSmallIcon(iconID).setOngoing(true)
                    .setContentTitle(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.wifi_calling_header))
                    .setContentText(msgToUser).setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notifMessage))
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            } break;

            case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE: {
                String notifMessage = msgToUser;
                String notificationButton = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.notif_body_Cellular_InProgress);
                notifMessage = notifMessage + notificationButton;
                mBuilder.setSmallIcon(iconID).setOngoing(true)
                    .setContentTitle(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.wifi_calling_header))
                    .setContentText(msgToUser).setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notifMessage))
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            } break;

            case STATUS_NOT_REGISTERED_AP_NOT_ENABLED: {
                String buttonText = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.wifi_enable_on) + " " + ssid;
                mBuilder.setSmallIcon(iconID).setOngoing(true)
                    .setContentTitle(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.wifi_calling_header))
                    .setContentText(msgToUser).setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_LIGHTS)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msgToUser))
                    .addAction(AboutViewHelper.getInstance(AppContext.getContext()).getNotificationIconId(), buttonText, buttonclickPending)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            } break;

            case STATUS_APP_NOT_DEFAULT: {
                BitmapDrawable largeIcon = (BitmapDrawable)
                        AppContext.getContext().getResources().getDrawable(iconID);
                CircleColorIcon avatar1 = new CircleColorIcon(SmartChatApplication.getContext());
                avatar1.setImageBitmap(largeIcon.getBitmap());
                avatar1.setColor(AppContext.getContext().getResources().getColor(android.R.color.darker_gray));
                Bitmap contactImage = avatar1.toBitmap(avatar1,
                        AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_40));

                Calendar cal = Calendar.getInstance();
                Date time = cal.getTime();
                SimpleDateFormat dateFormat = null;
                if (DateFormat.is24HourFormat(AppContext.getContext())) {
                    dateFormat = new SimpleDateFormat("HH:mm");
                } else {
                    dateFormat = new SimpleDateFormat("h:mm a");
                    DateFormatSymbols dfs = dateFormat.getDateFormatSymbols();
                    String[] amtoSMS = {"AM", "PM"};
                    dfs.setAmPmStrings(amtoSMS);
                    dateFormat.setDateFormatSymbols(dfs);
                }
                String snippet =dateFormat.format(time);

                RemoteViews customView = new RemoteViews(AppContext.getPackageName(),
                        R.layout.default_message_custom_notification);
                customView.setImageViewBitmap(R.id.notification_largeIcon, contactImage);
                customView.setImageViewResource(R.id.messaging_launcher_icon, appIconID);
                customView.setTextViewText(R.id.notification_default_title, title);
                customView.setTextViewText(R.id.notification_timestamp, snippet);
                customView.setTextViewText(R.id.notification_default_msg,
                        SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.default_messaging_app_notification));
                customView.setTextViewText(R.id.notification_header_text ,SmartChatApplication.getContext().getString(
                        com.ixvolia.ello.R.string.error_unable_to_register_for_service));

                customView.setOnClickPendingIntent(R.id.notification_header_layout,contentIntent);

                mBuilder.setSmallIcon(iconID).setOngoing(true)
                    .setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContent(customView).setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContent(customView);
                break;
            }
            default: {
                AppLog.logVerbose(LOG_TAG, "getCustomNotificationNative() unexpected registration status: " + mRegistrationStatus);
            }
            break;
        }
        notification = mBuilder.build();
        return notification;
    }
    
    /**
     * A notification was opened before the engine runs: the app is started through its launcher,
     * which starts the engine.
     */
    public static void handleEngineNotStarted(Context context) {
        Intent intent = new Intent(context, MessagesLauncher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void clearWiFiCallingNotification() {
        AppLog.logDebug(LOG_TAG, "clearWiFiCallingNotification()");
        int notificationId = 3;
        notificationManager = (NotificationManager) SmartChatApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            AppLog.logWarning(LOG_TAG, "mNotificationManager != null");
            notificationManager.cancel(notificationId);
        } else {
            AppLog.logWarning(LOG_TAG, "mNotificationManager is null. Notification not cleared.");
        }
        createVoiceMailNotification();
    }

    public static class WiFiMissedCallNotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.logWarning(LOG_TAG, "WiFiMissedCallNotificationBroadcastReceiver : action : " + action);
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            if (action.equals("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_NOTIFICATION_INTENT")) {
                ProviderUtil.wifiMissedCallCount = 0;
                AppLibRegistry.callbacks.updateLabel(0L, null);
                Intent intent1 = new Intent();
                intent1.setAction(Intent.ACTION_VIEW);
                intent1.setType(CallLog.Calls.CONTENT_TYPE);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            } else if (action
                    .equals("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_BACK_NOTIFICATION_INTENT")) {
                ProviderUtil.wifiMissedCallCount = 0;
                AppLibRegistry.callbacks.updateLabel(0L, null);
                String contactNumber = intent.getStringExtra("contact_number");
                initiateCall(contactNumber);
            } else if (action
                    .equals("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_MESSAGE_NOTIFICATION_INTENT")) {
                ProviderUtil.wifiMissedCallCount = 0;
                AppLibRegistry.callbacks.updateLabel(0L, null);
                initiateMessage(intent);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals("delete")) {
            AppLog.logWarning(LOG_TAG, "onReceive of Clear Notification");
            clearMissCallNotification(AppContext.getContext());
        } else if(action.equals("enableWifiCall")) {
            AppLog.logWarning(LOG_TAG, "onReceive of Enable WiFi Call  Notification");
            if(TelephonyUtils.isMessagingEnabled() && (!TelephonyUtils.isDefaultSmsApp())) {
                AppLog.logWarning(LOG_TAG, "App is not default app so resetting registration status");
                RegistrationRulesUtil.setRegistrationStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_APP_NOT_DEFAULT);
            } else  {
                WifiManager wifiMgr = (WifiManager) SmartChatApplication.getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                String ssid = null;
                if(wifiMgr != null)  {
                    if(wifiMgr.isWifiEnabled()) {
                        // WiFi adapter is ON
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        if( wifiInfo != null) {
                            ssid = FeaturesUtil.removeDoubleQuotes(wifiInfo.getSSID());
                            AppLog.logWarning(LOG_TAG, "getServiceStatus : current ssid : " + ssid);
                        }
                    }
                }

                String targetSsid = IxvoliaAppUtils.getActiveWifiSsid();
                if (targetSsid == null) {
                    targetSsid = "";
                }

                ProviderUtil.addNewApToDatabase(SmartChatApplication.getContext(), targetSsid, 1);
                 
                if(  (ssid != null ) && (targetSsid != null ) &&
                        ssid.equalsIgnoreCase(targetSsid))
                {
                    RegistrationRulesUtil.retryRegistration(false);
                }
            }

        }
    }

    private static void sendSMSViaOtherDefaultApp(String recipient) {
        AppLog.logDebug(LOG_TAG, "Enter sendSMSViaOtherDefaultApp");

        Context appContext = AppContext.getContext();
        Intent defAppIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + recipient));
        final String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(appContext);
        defAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (defaultSmsPackageName != null) {
            defAppIntent.setPackage(defaultSmsPackageName);
        }
        appContext.startActivity(defAppIntent);
        AppLog.logDebug(LOG_TAG, "Exit sendMsgAsIntent");
    }

    private static void initiateMessage(Intent intent) {
        AppLog.logWarning(LOG_TAG,"initiateMessage");
        String number = intent.getStringExtra("contact_number");

        if (number != null) {
            LinkedHashSet<NgnPhoneNumber> numberSet = new LinkedHashSet<NgnPhoneNumber>();
            numberSet.add(new NgnPhoneNumber(number));

            NgnContact ngnContact = Engine.initPlugins().getCallSettings().findContact(number);
            int id = -1;
            if(ngnContact != null) {
                id = ngnContact.getId();
            }
            AppLog.logWarning(LOG_TAG,"contactId : "+id);

            if(!TelephonyUtils.isDefaultSmsApp()) {
                sendSMSViaOtherDefaultApp(number);
            } else{
                int threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), numberSet);
                AppLog.logWarning(LOG_TAG,"threadId : "+threadId);
                if (Engine.initPlugins().getMessagingService().hasThread(threadId)) {
                    Intent newMessageIntent = new Intent(AppContext.getContext(), ConversationDetailFragment.class);
                    newMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(id>0) {
                        newMessageIntent.putExtra("contact_id", id);
                        newMessageIntent.putExtra("contact_number", number);
                        newMessageIntent.putExtra("contact_name", ngnContact.getDisplayName());
                    } else {
                        newMessageIntent.putExtra("contact_id", -1);
                        newMessageIntent.putExtra("contact_number", number);
                    }
                    newMessageIntent.putExtra("thread_id", threadId);
                    AppContext.getContext().startActivity(newMessageIntent);
                } else {
                    Intent newMessageIntent = new Intent(AppContext.getContext(), AdHocMessageFragment.class);
                    newMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newMessageIntent.putExtra("number", number);
                    newMessageIntent.putExtra("type", "smscallintent");
                    AppContext.getContext().startActivity(newMessageIntent);
                }
            }
        }
    }

    private static void initiateCall(String contactNumber) {
        AppLog.logWarning(LOG_TAG,"initiateCall : number : "+contactNumber);

        try {
            String action = Intent.ACTION_CALL;
            if (contactNumber != null) {
                Intent intent = new Intent(action);
                Uri data = Uri.parse("tel:" + (contactNumber));
                intent.setData(data);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            AppLog.logVerbose("Calling a Phone Number", "Call failed" + e.toString());
        }
    }

    private static void clearWiFiMissedCallNotifications() {
		AppLog.logDebug(LOG_TAG, "Enter clearWiFiMissedCallNotifications ");
		wifiMissedCallNotificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (wifiMissedCallNotificationManager != null) {
			wifiMissedCallNotificationManager.cancel(WIFI_MISSED_CALL_NOTIFICATION_ID);
		}
		createVoiceMailNotification();
	}

    private static PendingIntent getWiFiMissedCallPendingIntent(Context context, String action, String number) {
        Intent intent = new Intent(action);
        intent.putExtra("contact_number", number);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void addCallBackAction(Notification.Builder mBuilder, String number) {
        PendingIntent callIntent = getWiFiMissedCallPendingIntent(AppContext.getContext(),
                "com.selnevan.ello.ACTION_WIFI_MISSED_CALL_BACK_NOTIFICATION_INTENT", number);
        mBuilder.addAction(R.drawable.ic_call_black_24dp, AppContext.getContext().getText(
                com.ixvolia.ello.R.string.str_wifi_missed_call_noti_callback), callIntent);
    }

    private static void addMessageAction(Notification.Builder mBuilder, String number) {
        PendingIntent messageIntent = getWiFiMissedCallPendingIntent(AppContext.getContext(),
                "com.selnevan.ello.ACTION_WIFI_MISSED_CALL_MESSAGE_NOTIFICATION_INTENT", number);
        mBuilder.addAction(R.drawable.ic_message_black_24dp, AppContext.getContext().getText(
                com.ixvolia.ello.R.string.str_wifi_missed_call_noti_message), messageIntent);
    }

    public static void updateWiFiMissedCallNotification(long missCallTimestamp, String number) {
		AppLog.logWarning(LOG_TAG, "updateWiFiMissedCallNotification : ProviderUtil.wifiMissedCallCount : " + ProviderUtil.wifiMissedCallCount + " number : " + number);
        clearWiFiMissedCallNotifications();
		if (ProviderUtil.wifiMissedCallCount > 0) {
	        wifiMissedCallNotificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification.Builder mBuilder = new Notification.Builder(AppContext.getContext());

	        BitmapFactory.decodeResource(AppContext.getContext().getResources(),  R.drawable.ic_phone_missed_white_24dp);
	        NgnContact ngnContact = null;
	        Intent notificationIntent = null;
	        PendingIntent contentIntent = null;
	        if (ProviderUtil.wifiMissedCallCount > 1) {
	        	String contentTitle = AppContext.getContext().getResources().getString(
                        com.ixvolia.ello.R.string.str_wifi_missed_calls);
	        	String contentText = ProviderUtil.wifiMissedCallCount + " " + AppContext.getContext().getResources().getString(
                        com.ixvolia.ello.R.string.missed_wifi_calls);
	        	notificationIntent = new Intent("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_NOTIFICATION_INTENT");
	            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            contentIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	            mBuilder.setContentIntent(contentIntent)
	            .setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
	            .setContentText(contentText)
	            .setContentTitle(contentTitle)
	            .setWhen(missCallTimestamp);
	 		} else {
	            String contentTitle = AppContext.getContext().getResources().getString(
                        com.ixvolia.ello.R.string.str_wifi_missed_call);
	            ngnContact = Engine.initPlugins().getCallSettings().findContact(number);
	            notificationIntent = new Intent("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_NOTIFICATION_INTENT");

	            if (ngnContact != null) {
	                String contactDisplayName = ngnContact.getDisplayName();
	                contentIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                if (ngnContact.getPhoto() != null) {
	                	 Bitmap contactImage = ngnContact.getPhoto();
	                	 mBuilder.setContentIntent(contentIntent)
	                     .setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
	                     .setContentText(contactDisplayName)
	                     .setLargeIcon(contactImage)
	                     .setContentTitle(contentTitle)
	                     .setWhen(missCallTimestamp);
	                } else {
	                    mBuilder.setContentIntent(contentIntent)
	                    .setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
	                    .setContentText(contactDisplayName)
	                    .setContentTitle(contentTitle)
	                    .setWhen(missCallTimestamp);
	                }
	            } else if (number != null) {
	                AppLog.logWarning(LOG_TAG,"Non contact");
	                TelephonyUtils telephonyUtils = new TelephonyUtils();
	        		String formattedNumber = telephonyUtils.formatNumber(number);
	                contentIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                mBuilder.setContentIntent(contentIntent)
	                .setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
	                .setContentText(formattedNumber)
	                .setContentTitle(contentTitle)
	                .setWhen(missCallTimestamp);
	            }

                if (TelephonyUtils.isMissedCallActionsEnabled()) {
                    addCallBackAction(mBuilder, number);
                    addMessageAction(mBuilder, number);
                }
	 		}

            setNotificationSubText(mBuilder, null);
	        Notification notification = mBuilder.build();
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        wifiMissedCallNotificationManager.notify(WIFI_MISSED_CALL_NOTIFICATION_ID, notification);
		}
	}
}
