package com.ixvolia.ello.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.ello.carrier.CarrierCustomizeUIHelper;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.message.BaseDraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.message.MessageSender;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.navigation.Navigator;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.db.DbChangeType;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AppException;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Group Conversation Details View
 */

@SuppressLint("ValidFragment")
public class GroupConversationDetailFragment extends ConversationDetailActivity implements View.OnClickListener,
        DraftMessageResultReceiver.ResultListener
{

    private static final String TAG = "SmartChat:GroupConversationDetailFragment";

    /**
     * Group id of the screen currently in the foreground, or -1 when there is none. onResume sets
     * it to groupId and onDestroy sets it back to -1. Because it is static and shared, it holds
     * whatever the last instance to resume or be destroyed wrote.
     */
    public static int activeGroupId = -1;
    /** True from onResume to onPause, read by the app interface. */
    public static boolean isVisible = false;
    /**
     * Group the composer content belongs to. onNewIntent compares it with the incoming group_id
     * and clears the composer when they differ. onResume sets it to groupId and onStop sets it to
     * 0, so an Intent that arrives after onStop clears the composer unless its group_id is also 0.
     */
    private int mCurrentGroupId = -1;
    /**
     * Event id recorded by displayAttachmentView for an image attachment that carries a type
     * string and is not a resend.
     */
    private int event_id;
    /**
     * Search text from the highlight_str extra. It is read again in onNewIntent and handed to
     * every adapter that newGroupAdapter builds.
     */
    private String highlightString;
    /**
     * Set to true once onCreate has registered the four receivers. onDestroy unregisters only
     * while it is true and then clears it. An early return from onCreate, for example when the
     * thread is missing, leaves it false, so nothing is unregistered that was never registered.
     */
    private boolean receiversRegistered = false;
    /**
     * While true, uiHandler drops list refresh requests (what 4). No other message code is
     * affected.
     */
    private boolean refreshPaused = false;
    /**
     * True from the first part of onResume until onPause. It is set before onResume's engine
     * check, so it becomes true even when the rest of onResume is skipped.
     */
    private boolean resumed = false;
    /**
     * Stays 0 until the first onResume that finds a non-empty adapter. That resume performs the
     * initial scroll (to scrollPosition or to the last row) and sets it to 1, so later resumes
     * only restore listPosition.
     */
    private int resumeCount = 0;
    private boolean sendRequested = false;
    /**
     * Mirrors the locked-message checkbox in the delete dialog. showDeleteConfirmDialog resets it
     * to false every time it builds the dialog, and the Delete button passes it to
     * DeleteMessagesTask.
     */
    private boolean deleteLockedMsg = false;
    /**
     * Set to null when the share flow stops at the default-app snackbar or the camera-permission
     * snackbar.
     */
    private Integer pendingAttachmentOption;
    /**
     * Custom action bar layout inflated when selection mode starts. The select-all listener falls
     * back to it to find the count view when selectionCountView is not set yet.
     */
    private View customActionBarView;
    private ImageView deleteButton;
    private TextView selectionCountView;
    /**
     * Play overlay drawn over the thumbnail. displayAttachmentView shows it for video and hides it
     * for the other attachment types.
     */
    private ImageView videoPlayIcon;
    /**
     * Root layout whose background shows the wallpaper image picked with request code 1.
     */
    private RelativeLayout conversationBackground;

    /**
     * Compose bar. onCreate tints it white, using the tint-list API on Lollipop and later and a
     * tinted background drawable on older versions.
     */
    private LinearLayout composeArea;
    /**
     * Background-priority thread started in onCreate and quit in onDestroy.
     */
    private HandlerThread backgroundThread;
    /**
     * Thread whose looper runs attachmentHandler. It is started in onCreate and quit in onDestroy.
     */
    private HandlerThread markAsReadThread;

    /**
     * Receives messaging update broadcasts; refreshContactInfo registers it. Broadcasts that
     * arrive after onDestroy has set activityFinished are only logged.
     */
    protected final BroadcastReceiver messageUpdateReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "mGCDVMessageUpdateReceiver : onReceive Enter; "
                    + "isGroupActivityFinished : " + activityFinished);

            if(!activityFinished) {
                String action = intent.getAction();
                AppLog.logWarning(TAG, "mGCDVMessageUpdateReceiver onReceive : action : " + action);

                String messageStatus = intent.getStringExtra("message_status");
                AppLog.logDebug(TAG, "messageStatus : " + messageStatus);
                // Whatever the action, a status of sent, error or downloaded ends MMS processing
                // in RegistrationRulesUtil, which the log ties to registration starting again.
                if (messageStatus.equals("sent")
                        || messageStatus.equals("error")
                        || messageStatus.equals("downloaded")) {
                    AppLog.logWarning(TAG,"Start registration as MMS sent successfully");
                    RegistrationRulesUtil.onMMSProcessingEnded();
                }
                // An update Intent becomes a what 4 refresh that carries the status and
                // needs_refresh. Below API level 19 both the refresh and what 10 on
                // attachmentHandler are delayed by 2000 ms; from level 19 on, the refresh is
                // posted at once. Nothing happens while groupAdapter is still null.
                if (action.equals(MessagingIntents.MESSAGING_EVENT_UPDATE_INTENT)) {
                    if (groupAdapter != null) {
                        needsListRefresh = true;
                        Message mmtelMessage = uiHandler.obtainMessage(4);
                        Bundle c = new Bundle();
                        c.putString("message_status", messageStatus);
                        c.putBoolean("needs_refresh", true);
                        mmtelMessage.setData(c);
                        if (!TelephonyUtils.isSdkAtLeast19()) {
                            attachmentHandler.sendEmptyMessageDelayed(10, 2000L);
                            uiHandler.sendMessageDelayed(mmtelMessage, 2000L);
                        } else {
                            AppLog.logDebug(TAG, "no need to handle for kit kat, marked bas read by library.");
                            uiHandler.sendMessage(mmtelMessage);
                        }
                    }
                } else if (action.equals(Intent.ACTION_TIME_CHANGED)
                        || action.equals(Intent.ACTION_DATE_CHANGED)) {
                    Message mmtelMessage = uiHandler.obtainMessage(4);
                    Bundle c = new Bundle();
                    c.putBoolean("needs_refresh", true);
                    mmtelMessage.setData(c);
                    uiHandler.sendMessage(mmtelMessage);
                }
            } else {
               AppLog.logTrace(TAG, "Activity does not exists to handle the intent");
            }
        }
    };

    /**
     * Receives events registered by setTransitionText2: contact, connectivity, composing, voice
     * chat, service state and clock actions. Of these it acts only on ACTION_CONTACT_UPDATE, which
     * rebuilds the title, subtitle and bar colour from groupRecipientList. Every other action is
     * logged and ignored.
     */
    protected final BroadcastReceiver eventReceiver2 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "mGCDVEventReceiver : onReceive Enter; "
                    + "isGroupActivityFinished : " + activityFinished);

            if(!activityFinished) {
                String action = intent.getAction();
                AppLog.logWarning(TAG, "onReceive : action : " + action);
                if (!action.equals("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE")
                        && action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                    AppLog.logDebug(TAG, "ACTION_CONTACT_UPDATE");
                    updateTitleForMembers(groupRecipientList);
                }
            }
        }
    };

    /**
     * Receives SIP registration and invite events registered by setTextHintEllo2. Handling stops
     * early when the embedded event argument is missing.
     */
    protected final BroadcastReceiver sipReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "mGCDVEventReceiver : onReceive Enter; "
                        + "isGroupActivityFinished : " + activityFinished);

            if (!activityFinished) {
                String action = intent.getAction();
                AppLog.logWarning(TAG, "onReceive : action : " + action);

                if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
                    final NgnRegistrationEventArgs args = intent
                            .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        AppLog.logTrace(TAG, "Invalid event args");
                        return;
                    }
                    AppLog.logWarning(TAG, "Inside onReceive event type = " + args.getEventType());
                    // REGISTRATION_OK posts what 0, which also updates whether the share button is
                    // visible. REGISTRATION_NOK and UNREGISTRATION_OK post what 1, which only
                    // recomputes the send buttons.
                    switch (args.getEventType()) {
                        case REGISTRATION_OK:
                            uiHandler.sendMessage(uiHandler.obtainMessage(0));
                            break;

                        case REGISTRATION_NOK:
                            uiHandler.sendMessage(uiHandler.obtainMessage(1));
                            break;

                        case UNREGISTRATION_OK:
                            uiHandler.sendMessage(uiHandler.obtainMessage(1));
                            break;

                        default:
                            break;
                    }
                } else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                    NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        AppLog.logTrace(TAG, "Invalid event args");
                        return;
                    }
                    AppLog.logWarning(TAG, "mediaType : " + args.getMediaType());
                    AppLog.logWarning(TAG, "args.getEventType() : " + args.getEventType());

                    switch (args.getEventType()) {
                        default:
                            break;
                    }
                }
            } else {
                AppLog.logDebug(TAG, "mGCDVSipReceiver : out of loop :: "
                        + "isGroupActivityFinished : " + activityFinished);
            }
        }
    };

    /**
     * Receives the seven MMS library actions registered by launchAppPermissionSettings. Unlike the
     * other three receivers, it does not check activityFinished before acting.
     */
    protected final BroadcastReceiver mmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "mGCDVMMSUpdateReceiver : onReceive Enter");

            String action = intent.getAction();
            AppLog.logWarning(TAG, "mGCDVMMSUpdateReceiver onReceive : action : " + action);

            // The send-progress action carries the message id as a string. It is parsed to an int;
            // a positive id is looked up and appended to the list by updateMenuItemStatus, and
            // zero or negative ids are only logged.
            if(action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {
                String mmsMsgId;
                mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
                AppLog.logWarning(TAG, "mGCDVMMSUpdateReceiver onReceive : mmsMsgId : " + mmsMsgId);

                int msgId = Integer.parseInt(mmsMsgId);

                if(msgId > 0) {
                    updateMenuItemStatus(msgId);
                } else {
                    AppLog.logWarning(TAG, "Ignoring INTENT_MMS_SEND_PROGRESS as msgId is " + msgId);
                }
            } else if(action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
                String mmsMsgId;
                mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
                if(mmsMsgId != null && !mmsMsgId.isEmpty()) {
                    AppLog.logWarning(TAG, "MSG_SAVED mmsMsgId : " + mmsMsgId);
                } else {
                    AppLog.logWarning(TAG, " MSG_SAVED mmsMsgId is null or empty");
                }
            } else if(action.equals("com.ixvolia.mmslib.MMS_SENT")) {
                String mmsMsgId;
                mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
                if(mmsMsgId != null && !mmsMsgId.isEmpty()) {
                    AppLog.logWarning(TAG, "INTENT_MMS_SENT mmsMsgId : " + mmsMsgId);
                } else {
                    AppLog.logWarning(TAG, "INTENT_MMS_SENT mmsMsgId is null or empty");
                }
            } else if(action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
                if((intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE",0) == 5310)) {
                    Toast.makeText(AppContext.getContext(),SmartChatApplication.getInstance()
                            .getResources().getString(com.ixvolia.ello.R.string.toast_mms_expired_will_be_deleted),Toast.LENGTH_LONG).show();
                } else if(intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE",0) == 1520) {
                    Toast.makeText(AppContext.getContext(),SmartChatApplication.getInstance()
                            .getResources().getString(com.ixvolia.ello.R.string.toast_mmsc_not_reachable),Toast.LENGTH_LONG).show();
                }
            } else if(action.equals("com.ixvolia.mmslib.MMS_RECEIVED")) {
            } else if(action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
            } else if(action.equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {
            }
        }
    };

    /**
     * Main-thread handler that carries out the receivers' work in order. What 0 and 1 come from
     * registration events, 3 hides the soft keyboard, and 4 refreshes the conversation list using
     * values carried in the message Bundle.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            AppLog.logWarning(TAG, "handleMessage : " + message.what);
            switch (message.what) {
                case 0:
                    updateConversationDetailList(0);
                    break;
                case 1:
                    updateConversationDetailList(1);
                    break;
                // The keyboard is hidden through the main text field's window when that field is
                // shown, and otherwise through the edit layout's window if the layout is shown.
                case 3: {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.group_editTextLayout);
                    if (typeMessageField.isShown()) {
                        mgr.hideSoftInputFromWindow(typeMessageField.getWindowToken(), 0);
                        break;
                    }
                    if (layout.isShown()) {
                        mgr.hideSoftInputFromWindow(layout.getWindowToken(), 0);
                    }
                    break;
                }
                // Missing Bundle entries default to false for both flags, -1 for the event id and
                // type, and the BULK ordinal for the change type. A Bundle carrying only
                // needs_refresh is therefore treated as a bulk change.
                case 4:
                    if (!refreshPaused) {
                        AppLog.logDebug(TAG, "REFRESH_LIST called");
                        Bundle data = message.getData();
                        boolean needsRefresh = data.getBoolean("needs_refresh");
                        boolean noRefresh = data.getBoolean("no_refresh");
                        int eventId = data.getInt("event_id", -1);
                        int eventType = data.getInt("event_type", -1);
                        int dbChangeType = data.getInt("db_change_type", DbChangeType.BULK.ordinal());
                        refreshGroupConversationDetailView(needsRefresh, noRefresh, eventId, eventType, dbChangeType);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Delays the send on the primary button's MMS path. What 11 is posted 500 ms after the click
     * and sends on slot 0 through confirmRoamingAndSend; any other code goes to the default
     * Handler behaviour.
     */
    private final Handler mmsHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            AppLog.logWarning(TAG, "sendMMSHandler called : msg.what : " + message.what);
            switch (message.what) {
                case 11:
                    AppLog.logDebug(TAG, "handleMessage : SEND_MESSAGE");
                    confirmRoamingAndSend(0);
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    };

    /**
     * No state is set here; all setup happens in onCreate once the engine check has passed.
     */
    public GroupConversationDetailFragment() {
        AppLog.logDebug(TAG, "GroupConversationDetailFragment()");
    }

    /**
     * Turns picker and camera results into attachments according to the request code: 1 wallpaper,
     * 10 camera photo, 12 chosen photo, 11 and 13 video, 14 ringtone picker, 16 audio, 17 contact,
     * and 200 a result that asks to finish or to open another group. The type numbers passed to
     * displayAttachmentView are 1 image, 2 video, 3 audio and 4 contact. Any result code other
     * than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logWarning(TAG, "Enter onActivityResult : requestCode : " + requestCode);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The chosen image's file path is saved under PREF_SELECTED_WALLPAPER and then
                    // decoded as this screen's background.
                    selectedImagePath = getRealPathFromUri(data.getData());
                    if (null != selectedImagePath) {
                        AppLog.logWarning(TAG, "selectedImagePath : " + selectedImagePath);
                        NgnPreferences preferences = Engine.initPlugins().getConfig();
                        preferences.putString("PREF_SELECTED_WALLPAPER", selectedImagePath);
                        preferences.commit();
                        // Decoding a full-size bitmap can run out of memory. The decode is tried
                        // up to three times with a garbage collection between attempts; if the
                        // third attempt fails too, it is only logged and the old background stays.
                        try {
                            BitmapDrawable b = new BitmapDrawable(selectedImagePath);
                            conversationBackground.setBackgroundDrawable(b);
                        } catch (OutOfMemoryError e) {
                            AppLog.logVerbose(TAG, "OutOfMemoryError : " + e.toString());
                            System.gc();
                            try {
                                BitmapDrawable b = new BitmapDrawable(selectedImagePath);
                                conversationBackground.setBackgroundDrawable(b);
                            } catch(OutOfMemoryError error) {
                                AppLog.logVerbose(TAG, "OutOfMemoryError : " + e.toString());
                                System.gc();
                                try {
                                    BitmapDrawable b = new BitmapDrawable(selectedImagePath);
                                    conversationBackground.setBackgroundDrawable(b);
                                } catch (OutOfMemoryError lastError) {
                                    AppLog.logVerbose(TAG, "OutOfMemoryError : " + lastError.toString());
                                }
                            }
                        }
                    } else {
                        AppLog.logDebug(TAG, "selectedImagePath is null");
                    }
                    break;
                case 10:
                    Uri imageUri;
                    // When the result Intent carries a data Uri, that Uri is the photo. A null
                    // Intent, or one without a Uri, falls back to pendingUri, which is then
                    // cleared so a later result cannot reuse it.
                    if(data != null && (data == null ||  data.getData() != null)) {
                        imageUri = data.getData();
                        if(imageUri == null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap ) {
                            AppLog.logWarning(TAG, "imageUri = null, Create URI from Intent");
                            imageUri = createUriFromPhotoIntent(data);
                        }
                    } else {
                        imageUri = pendingUri;
                        AppLog.logWarning(TAG, "REQUEST_CODE_TAKE_PICTURE uri with data null: " + imageUri);
                        pendingUri = null;
                    }
                    AppLog.logWarning(TAG, "imageUri : " + imageUri);
                    displayAttachmentView(imageUri, 1, false, null, 0);
                    break;
                case 12:
                    // A single pick arrives in getData, while multi-select pickers fill ClipData
                    // instead. Only the first ClipData item is used, and a toast says one
                    // attachment is allowed when more than one was chosen.
                    imageUri = data.getData();
                    if(imageUri == null && data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        if(clipData.getItemCount() > 1) {
                            AppLog.logWarning(TAG, "Show Toast");
                            Toast.makeText(GroupConversationDetailFragment.this,
                                    getResources().getString(com.ixvolia.ello.R.string.only_one_attachment_allowed), Toast.LENGTH_SHORT).show();
                        }
                        imageUri = clipData.getItemAt(0).getUri();
                    }
                    AppLog.logWarning(TAG, "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + imageUri);
                    displayAttachmentView(imageUri, 1, false, null, 0);
                    break;
                case 11:
                case 13:
                    Uri videoUri = data.getData();

                    AppLog.logWarning(TAG, "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : "
                            + videoUri);

                    displayAttachmentView(videoUri, 2, false, null, 0);
                    break;

                case 14:
                    // The ringtone picker returns its Uri as an extra rather than as data. Picking
                    // the system default ringtone adds no attachment.
                    Uri audioUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    AppLog.logWarning(TAG, "REQUEST_CODE_SEND_SONG: uri : "
                            + audioUri);

                    if(Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)) {
                        AppLog.logDebug(TAG, "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
                    } else {
                        displayAttachmentView(audioUri, 3, false, null, 0);
                    }
                    break;
                case 16:
                    // Audio chosen from a file picker arrives as the result's data Uri and becomes
                    // a type 3 attachment.
                    audioUri = data.getData();

                    AppLog.logWarning(TAG, "audioUri : " +audioUri);

                    displayAttachmentView(audioUri, 3, false, null, 0);
                    break;
                case 17:
                    AppLog.logDebug(TAG, "REQUEST_CODE_SHARE_CONTACT");
                    AppLog.logWarning(TAG, "contact data : " +data.getData());
                    // The picked contact's Uri becomes a type 4 attachment, shown as a vCard icon.
                    displayAttachmentView(data.getData(), 4, false, null, 0);
                    break;
                case 200:
                    // A type of finish closes this screen. Otherwise a positive group_id opens
                    // that group's conversation, while 0 or a missing id (read as 0) does nothing.
                    Bundle bundle = data.getExtras();
                    String type = bundle.getString("type");
                    int groupId = bundle.getInt("group_id");
                    if ( type != null && type.equalsIgnoreCase("finish")) {
                        finish();
                        return;
                    }
                    AppLog.logWarning(TAG, "groupId : " +groupId);

                    if (groupId > 0) {
                        Navigator.showGroupConversation(this, groupId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves a content Uri to a file path from the MediaStore DATA column of the first row. It
     * returns null when the query returns no cursor or when any step throws, for example on an
     * empty result or a missing column. The cursor is closed in every case through finally.
     */
    private String getRealPathFromUri(Uri contentUri) {
        final ContentResolver resolver = getContentResolver();
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = resolver.query(contentUri, proj, null, null, null);
            if (cursor == null)
                return null;
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } catch (Exception e) {
            AppLog.logVerbose(TAG, e.toString());
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.logDebug(TAG, "onConfigurationChanged()");
    }

    /**
     * Registers messageUpdateReceiver2 for the messaging update action only. onCreate calls it
     * last among the four registrations, just before setting receiversRegistered.
     */
    protected void refreshContactInfo() {
        AppLog.logDebug(TAG, "registerGCDVMessageUpdateReceiver()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(MessagingIntents.MESSAGING_EVENT_UPDATE_INTENT);
        registerReceiver(messageUpdateReceiver2, filter);
    }

    /**
     * Registers eventReceiver2 for contact updates, IP disconnect, cellular and data status,
     * composing indications, voice chat end, network service state, and date and time changes.
     */
    protected void setTransitionText2() {
        AppLog.logDebug(TAG, "registerGCDVForEvents()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        intentFilter.addAction("ACTION_IP_DISCONNECT_EVENT");
        intentFilter.addAction("CELLULAR_SERVICE_STATUS");
        intentFilter.addAction("DATA_CONNECTION_STATUS");
        intentFilter.addAction("com.selnevan.ello.INTENT_RECEIVED_IS_COMPOSING");
        intentFilter.addAction("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
        intentFilter.addAction("SmartChat:PhoneStateListener.network_service_state");
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        registerReceiver(eventReceiver2, intentFilter);
    }

    /**
     * Registers sipReceiver2 for registration changes and invite events.
     */
    protected void setTextHintEllo2() {
        AppLog.logDebug(TAG, "registerGCDVForSipEvents()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);

        registerReceiver(sipReceiver2, intentFilter);
    }

    /**
     * Opens RecipientFragment with the group id and the current member list. The recipient-list
     * menu item calls it.
     */
    private void clearInputs() {
        AppLog.logDebug(TAG, "showRecipientActivity()");
        Intent intent = new Intent(this, RecipientFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("member_list", groupRecipientList);
        startActivity(intent);
    }

    /**
     * Builds the screen in a fixed order. The engine must be started and the thread must exist,
     * otherwise the activity finishes before any receiver or thread is created. Next the four
     * receivers are registered, the two worker threads started, the layout inflated, listeners
     * wired to both text fields, and the adapter built and filled. Everything after setContentView
     * runs only when a support action bar exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setTheme(R.style.MyMaterialTheme);
        materialColors = IxvoliaAppUtils.getMaterialDesignColors();
        restoreCameraPictureUri(savedInstanceState);
        if (!Engine.initPlugins().isStarted()) {
            AppLog.logDebug(TAG, "onCreate() called while Engine has not started.");
            Toast.makeText(this, com.ixvolia.ello.R.string.toast_app_not_started, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        activityFinished = false;

        // The launching Intent must carry extras. member_list is read with the NgnPhoneNumber
        // class loader so its parcelables can be rebuilt, and thread_id and group_id read as 0
        // when they are absent.
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        b.setClassLoader(NgnPhoneNumber.class.getClassLoader());
        ArrayList<NgnPhoneNumber> phoneNumber = new ArrayList<NgnPhoneNumber>();
        ArrayList<NgnPhoneNumber> recipient = b.getParcelableArrayList("member_list");
        threadId = b.getInt("thread_id");
        groupId = b.getInt("group_id");
        highlightString = getIntent().getStringExtra("highlight_str");
        rowId = getIntent().getLongExtra("scroll_to_row_id", 0L);
        AppLog.logWarning(TAG, "mThreadId : " + threadId);
        // A thread that no longer exists finishes the activity here, before any registration, so
        // receiversRegistered stays false and onDestroy skips unregistering.
        if(checkThreadExists()) {
            return;
        }

        setTransitionText2();
        setTextHintEllo2();
        launchAppPermissionSettings();
        refreshContactInfo();
        receiversRegistered = true;

        // Both threads run at background priority. attachmentHandler is bound to the second
        // thread's looper, so the what 10 messages sent from onStart, onNewIntent and the refresh
        // paths run off the main thread.
        backgroundThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        // The thumbnail progress dialog is only created here; it is not shown.
        progressDialog = DialogFactory.createProgressDialog(GroupConversationDetailFragment.this,
                getResources().getString(com.ixvolia.ello.R.string.progress_creating_thumbnail));
        final HandlerThread thread = new HandlerThread("MarkAsReadThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        markAsReadThread = thread;
        final Looper looper = thread.getLooper();
        attachmentHandler = new ConversationReadHandler(looper);

        AppLog.logWarning(TAG, "picking mmtel layout : width greater than 480");
        setContentView(R.layout.group_conversation_detail_layout);

        if (null == getSupportActionBar()) {
            AppLog.logTrace(TAG, "null == getSupportActionBar");
        } else {

            composeArea = (LinearLayout) findViewById(R.id.mLin_composearea);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);

            if(FeatureChecker.isLollipopOrLater()) {
                composeArea.setBackgroundTintList(ColorStateList
                        .valueOf(AppContext.getContext().getResources().getColor(R.color.white)));
            } else {
                IxvoliaAppUtils.setAndTintViewBackground(composeArea, composeArea.getBackground(),
                        AppContext.getContext().getResources().getColor(R.color.white));
            }

            /** Show the Up button in the action bar. */
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
            IxvoliaAppUtils.setStatusBarColor(GroupConversationDetailFragment.this, getResources().getColor(R.color.ColorPrimary));

            conversationBackground = (RelativeLayout) findViewById(R.id.group_conversation_detail_bg);
            draftText = null;
            typeMessageField = (EditTextBackEvent) findViewById(R.id.group_editText);
            AppLog.logWarning(TAG, "NgnSipService.isAppRegistered : " + "typeMessage : " + typeMessageField);

            transitionTextView = (TextView) findViewById(R.id.transition_text_gcdv);
            characterCountView = (TextView) findViewById(R.id.char_count);
            // Receivers are already registered at this point and are released by onDestroy.
            if (!loadGroupMembers(recipient)) {
                return;
            }

            // The title depends on groupRecipientList, so it must come after loadGroupMembers has
            // filled the list.
            updateTitleForMembers(groupRecipientList);

            shareButton = (ImageButton) findViewById(R.id.group_share_button);
            shareButton.setOnClickListener(this);
            shareButton.setVisibility(View.VISIBLE);
            /** Code for sending MMS */
            sendButton = (ImageButton) findViewById(R.id.group_send_message1);
            sendButton.setOnClickListener(this);

            // for dual sim
            sendButtonSecondary = (ImageButton) findViewById(R.id.group_send_message2);
            sendButtonSecondary.setOnClickListener(this);

            attachmentContainer = (FrameLayout) findViewById(R.id.group_attachment_layout);
            // A long press on either send button only hides the keyboard. Returning false leaves
            // the event unconsumed, so normal long-click handling still follows.
            sendButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    AppLog.logDebug(TAG, "Call: showDialog in onLongClick");
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.group_editTextLayout);
                    InputMethodManager mgr = (InputMethodManager) GroupConversationDetailFragment.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (typeMessageField.isShown()) {
                        mgr.hideSoftInputFromWindow(typeMessageField.getWindowToken(), 0);
                    } else if (layout.isShown()) {
                        mgr.hideSoftInputFromWindow(layout.getWindowToken(), 0);
                    }
                    return false;
                }
            });
            sendButtonSecondary.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    AppLog.logDebug(TAG, "Call: showDialog in onLongClick");
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.group_editTextLayout);
                    InputMethodManager mgr = (InputMethodManager) GroupConversationDetailFragment.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (typeMessageField.isShown()) {
                        mgr.hideSoftInputFromWindow(typeMessageField.getWindowToken(), 0);
                    } else if (layout.isShown()) {
                        mgr.hideSoftInputFromWindow(layout.getWindowToken(), 0);
                    }
                    return false;
                }
            });

            // From API level 19, long-press on the text field is turned off while this app is not
            // the default SMS app, and turned on otherwise.
            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                typeMessageField.setLongClickable(false);
            } else {
                typeMessageField.setLongClickable(true);
            }

            attachmentTextField = typeMessageField;
            typeMessageField.setTag(false);
            // A tap on the field while this app is not the default SMS app hides the keyboard,
            // shows the snackbar about becoming the default app, and keeps long-press off.
            typeMessageField.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                        InputMethodManager mgr = (InputMethodManager) GroupConversationDetailFragment.this.
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(typeMessageField.getWindowToken(), 0);
                        showDefaultAppSnackbar();
                        typeMessageField.setLongClickable(false);
                    } else {
                        typeMessageField.setLongClickable(true);
                    }
                }
            });

            // When a touch lifts, the screen records that the keyboard is up, resets the text
            // colour and gives the field focus. Returning false lets the EditText handle the touch
            // as usual.
            typeMessageField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    AppLog.logDebug(TAG, "typeMessage onTouch event.getAction(): " + event.getAction());
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        softKeyboardVisible = true;
                        typeMessageField.setTextColor(getResources().getColor(R.color.message_input_text));
                        setViewFocusable(typeMessageField, true);
                    }
                    return false;
                }
            });

            // The Boolean tag marks an active text selection. A back press during a selection only
            // clears the tag and keeps focus; without a selection, the back press means the
            // keyboard was dismissed.
            typeMessageField.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onEditTextImeBack(EditText v, String text) {
                    AppLog.logDebug(TAG, "typeMessage onImeBack");
                    if(typeMessageField.getTag() != null && (boolean)typeMessageField.getTag() == true) {
                        AppLog.logDebug(TAG, "typeMessage has been long pressed");
                        typeMessageField.setTag(false);
                        setViewFocusable(typeMessageField, true);
                    } else {
                        softKeyboardVisible = false;
                    }
                }
            });

            /** Text change listener */
            typeMessageField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().length() == 0) {
                        AppLog.logDebug(TAG, "Text length 0");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // After each edit, textInMessage records whether the field holds text. A
                    // pending attachment model is dropped when no attachment is shown, the send
                    // buttons are recomputed, and a new CharacterCountTask recounts the
                    // characters.
                    if ((s != null) && ( !(s.toString().isEmpty()))) {
                        textInMessage = true;
                        AppLog.logDebug(TAG, "Call sendIsComposing true : typeMessage");
                    } else {
                        textInMessage = false;
                        if (hasAttachment != true) {
                            AppLog.logDebug(TAG, "Call sendIsComposing false when hasAttachment != true : typeMessage");
                        }

                    }

                    if (false == hasAttachment) {
                        pendingAttachmentModel = null;
                    }

                    updateSendButton();

                    characterCountTask = new CharacterCountTask();
                    characterCountTask.execute(new ArrayList[]{});
                }
            });

            typeMessageField.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
                @Override
                public void onTextSelectionChanged(int selStart, int selEnd) {
                    AppLog.logWarning(TAG, "Enter onTextSelectionChange : typeMessage"
                            + " selectionStart: " + selStart + " selectionEnd: " + selEnd );
                    // A non-empty selection, where start and end differ, sets the tag that the
                    // back listener checks and counts as the keyboard being visible.
                    if(selStart !=selEnd) {
                        softKeyboardVisible = true;
                        typeMessageField.setTag(true);
                    }
                }
            });


            attachmentImageView = (ImageView) findViewById(R.id.group_attached_thumbnail);
            attachmentImageView.setOnClickListener(this);
            // A long press on the thumbnail highlights it, opens the remove-attachment dialog, and
            // sends command 3 to the draft service through saveDraftMessageModel.
            attachmentImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    AppLog.logWarning(TAG, "attachedThumbnail onLongClick");
                    attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_highlighted);
                    formGroupConversationDetailList();
                    saveDraftMessageModel();
                    return false;
                }
            });

            textMessageAttachmentField = (EditTextBackEvent) findViewById(R.id.group_editTextAttach);
            textMessageAttachmentField.setTag(false);
            // First delete at the start of the text highlights the attachment, the second one removes it
            View.OnKeyListener messageComposerFieldsOnKeyListener = new View.OnKeyListener() {
                // The counter belongs to this listener object, so it survives between key events.
                // It goes from 0 to 1 on the first delete at the start of the caption, and back to
                // 0 when the second delete removes the attachment.
                int deletePressCount = 0;
                int cursorPosition = 0;

                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only the key-down half of a delete is handled, and only when the caption is
                    // empty or the caret is at position 0, so deleting inside text never touches
                    // the attachment. Returning false lets the key still edit the text.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                        AppLog.logWarning(TAG, "KEYCODE_DEL : deletePressed:: " + deletePressCount);
                        cursorPosition = textMessageAttachmentField.getSelectionStart();
                        AppLog.logWarning(TAG, "Cursor Position :: " + cursorPosition);
                        if( null != textMessageAttachmentField &&
                                (textMessageAttachmentField.getText().toString().isEmpty() || cursorPosition == 0)) {

                            if (deletePressCount == 0) {

                                AppLog.logDebug(TAG, "Highlight image");
                                deletePressCount++;
                                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_highlighted);

                            } else if (deletePressCount == 1) {
                                AppLog.logDebug(TAG, "Remove attachment");
                                deletePressCount = 0;
                                removeAttachment();

                                if(typeMessageField != null) {
                                    AppLog.logDebug(TAG, "Set selection at start");
                                    typeMessageField.setSelection(0);
                                }
                            } else {
                                AppLog.logDebug(TAG, "KEYCODE_DEL : Do nothing");
                            }
                        } else {
                            AppLog.logDebug(TAG, "KEYCODE_DEL : textMessageAttachment is not empty");
                        }
                    }
                    return false;
                }
            };
            textMessageAttachmentField.setOnKeyListener(messageComposerFieldsOnKeyListener);
            textMessageAttachmentField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing a caption removes the highlight left by a first delete press. Every
                    // change also starts a fresh character count.
                    if ((s != null) && ( !(s.toString().isEmpty()))) {
                        attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);
                    }
                    characterCountTask = new CharacterCountTask();
                    characterCountTask.execute(new ArrayList[]{});
                }
            });
            // A lifted touch on the caption field marks the keyboard visible and focuses the
            // field, the same way the main field's touch listener does.
            textMessageAttachmentField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    AppLog.logDebug(TAG, "textMessageAttachment onTouch");
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {
                        softKeyboardVisible = true;
                        setViewFocusable(textMessageAttachmentField, true);
                    }
                    return false;
                }
            });
            // Same selection-tag rule as the main field: a back press during a selection keeps
            // focus, otherwise it marks the keyboard hidden.
            textMessageAttachmentField.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onEditTextImeBack(EditText v, String text) {
                    AppLog.logDebug(TAG, "textMessageAttachment onImeBack");
                    if(textMessageAttachmentField.getTag() != null && (boolean)textMessageAttachmentField.getTag() == true) {
                        textMessageAttachmentField.setTag(false);
                        setViewFocusable(textMessageAttachmentField, true);
                    } else {
                        softKeyboardVisible = false;
                    }
                }
            });

            textMessageAttachmentField.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
                @Override
                public void onTextSelectionChanged(int selStart, int selEnd) {
                    AppLog.logWarning(TAG, "Enter onTextSelectionChange : textMessageAttachment"
                            + " selectionStart: " + selStart + " selectionEnd: " + selEnd );
                    if(selStart !=selEnd) {
                        textMessageAttachmentField.setTag(true);
                    }
                }
            });

            videoPlayIcon = (ImageView)findViewById(R.id.group_video_play_icon);

            conversationListView = (ListView) findViewById(R.id.group_conversation_list);
            // The adapter is built after the views it needs. loadConversationList2 then fills the
            // list, the composer starts without an attachment, and deleteDraftMessage lays out the
            // SIM input rows.
            groupAdapter = newGroupAdapter();

            loadConversationList2();
            hasAttachment = false;
            refreshAttachmentView();
            updateSendButton();
            deleteDraftMessage();
        }
    }

    /**
     * Shows the yes/no dialog for removing the current attachment. Yes removes it and No clears
     * the thumbnail highlight. The key listener returns true for every key, so back and other keys
     * cannot dismiss the dialog; one of the two buttons has to be used.
     */
    protected void formGroupConversationDetailList() {
        AppLog.logWarning(TAG, "Enter deleteImage");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(com.ixvolia.ello.R.string.delete_msg_title));
        builder.setMessage(getString(com.ixvolia.ello.R.string.delete_msg));
        builder.setPositiveButton(com.ixvolia.ello.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLog.logDebug(TAG, "Positive Button clicked");
                deleteImageDialog.dismiss();
                AppLog.logWarning(TAG, "yesButton onClick");
                removeAttachment();
            }
        });

        builder.setNegativeButton(com.ixvolia.ello.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLog.logDebug(TAG, "Negative Button clicked");
                deleteImageDialog.dismiss();
                attachmentImageView.setBackgroundResource(0);
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    AppLog.logDebug(TAG, "Back Button clicked");
                }
                return true;
            }
        });

        deleteImageDialog = builder.create();
        deleteImageDialog.show();
    }

    /**
     * Lays out the input rows for the number of SIMs. On a dual-SIM device, each SIM's row and
     * label are shown, tinted in that SIM's colour, only when the slot reports SIM_STATE_READY.
     * The edit box gets the taller dual height only when both slots are ready. On a single-SIM
     * device the second row and both labels are hidden and the edit box height is set directly
     * through its layout params.
     */
    private void deleteDraftMessage() {
        RelativeLayout editTextLayout1 = (RelativeLayout) findViewById(R.id.editTextLayout_1);
        RelativeLayout editTextLayout2 = (RelativeLayout) findViewById(R.id.editTextLayout_2);
        RelativeLayout editTextLayout3 = (RelativeLayout) findViewById(R.id.group_editTextLayout);
        AppCompatTextView txtSIM1 = (AppCompatTextView) findViewById(R.id.sim1_label);
        AppCompatTextView txtSIM2 = (AppCompatTextView) findViewById(R.id.sim2_label);

        if (TelephonyUtils.isDualSim()) {
            // SIM1
            if (TelephonyWrapper.getInstance(this).getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                editTextLayout1.setVisibility(View.VISIBLE);
                txtSIM1.setVisibility(View.VISIBLE);
                txtSIM1.setSupportBackgroundTintList(ColorStateList
                        .valueOf(AppContext.getContext().getResources().getColor(R.color.sim1_color)));
            } else {
                editTextLayout1.setVisibility(View.GONE);
                txtSIM1.setVisibility(View.GONE);
            }
            // SIM2
            if (TelephonyWrapper.getInstance(this).getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                editTextLayout2.setVisibility(View.VISIBLE);
                txtSIM2.setVisibility(View.VISIBLE);

                txtSIM2.setSupportBackgroundTintList(ColorStateList
                        .valueOf(AppContext.getContext().getResources().getColor(R.color.sim2_color)));
            } else {
                editTextLayout2.setVisibility(View.GONE);
                txtSIM2.setVisibility(View.GONE);
            }
            if (TelephonyWrapper.getInstance(this).getSimState(0) == TelephonyManager.SIM_STATE_READY &&
                    TelephonyWrapper.getInstance(this).getSimState(1) == TelephonyManager.SIM_STATE_READY ) {
                editTextLayout3.setMinimumHeight((int) getResources().
                                getDimension(R.dimen.input_bar_edit_box_height_dual));
            } else {
                editTextLayout3.setMinimumHeight((int) getResources().
                        getDimension(R.dimen.input_bar_edit_box_height));
            }
        } else {
            editTextLayout2.setVisibility(View.GONE);
            editTextLayout3.getLayoutParams().height = (int) getResources()
                    .getDimension(R.dimen.input_bar_edit_box_height);
            txtSIM1.setVisibility(View.GONE);
            txtSIM2.setVisibility(View.GONE);
        }
    }

    /**
     * Registers mmsReceiver for the seven MMS library actions: send progress, saved, sent, error,
     * received, downloaded and download progress.
     */
    private void launchAppPermissionSettings() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvolia.mmslib.MMS_SEND_PROGRESS");
        intentFilter.addAction("com.ixvolia.mmslib.MMS_SAVED");
        intentFilter.addAction("com.ixvolia.mmslib.MMS_SENT");
        intentFilter.addAction("com.ixvolia.mmslib.MMS_ERROR");
        intentFilter.addAction("com.ixvolia.mmslib.MMS_RECEIVED");
        intentFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOADED");
        intentFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS");
        registerReceiver(mmsReceiver, intentFilter);
    }

    /**
     * Appends a row for an MMS in progress, but only while mmsFlag is set, which both send buttons
     * do. The event is read by id and its fields are copied into a ContactRecord: the id into
     * emailCount and lookupFlags, date into createdAt, text into displayName, sender into
     * nickname, flags into sourceFlags and content Uri into thumbnailUri, with fixed values for
     * the type fields. If no event is found, nothing is added.
     */
    private void updateMenuItemStatus(int msgId) {
        AppLog.logWarning(TAG, "mMMSFlag==>" + mmsFlag);
        if (mmsFlag) {
            mmsFlag = true;
            AppLog.logDebug(TAG, "updateGroupConversationDetailList : msgId : " + msgId
                    + " mGroupConversationDetailAdapter.getCount() : " + groupAdapter.getCount());

            NgnEventMms mmsEvent = Engine.initPlugins().getMessagingService().getMms(AppContext.getContext(), msgId);

            if (null != mmsEvent) {
                ContactRecord item = new ContactRecord();
                item.emailCount = msgId;
                item.createdAt = mmsEvent.date;
                item.accountType = 1;
                item.starredCount = 1;
                item.contactType = 3;
                item.displayName = mmsEvent.text;
                item.groupId = 3;
                item.nickname = mmsEvent.sender;
                item.sourceFlags = mmsEvent.flags;
                item.thumbnailUri = mmsEvent.contentUri;
                item.lookupFlags = msgId;
                groupAdapter.add(item);
                groupAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reuses this instance for another group or the same one. The extras are read again as in
     * onCreate, a new adapter is built, and the composer is cleared only when the group differs
     * from mCurrentGroupId. Then the delete dialog is closed and selection mode is left, and the
     * bar colour is restored from threadColor as set by updateTitleForMembers.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.logDebug(TAG, "Enter onNewIntent");

        // Without a started engine the screen closes at once, before any extras are read.
        if (!Engine.initPlugins().isStarted()) {
            AppLog.logDebug(TAG, "onCreate() called while Engine has not started.");
            finish();
            return;
        }
        Bundle b = intent.getExtras();
        String type = b.getString("type");
        highlightString = intent.getStringExtra("highlight_str");
        rowId = intent.getLongExtra("scroll_to_row_id", 0L);
        b.setClassLoader(NgnPhoneNumber.class.getClassLoader());
        ArrayList<NgnPhoneNumber> recipient = b.getParcelableArrayList("member_list");
        threadId = b.getInt("thread_id");
        groupId = b.getInt("group_id");
        if (!loadGroupMembers(recipient)) {
            return;
        }
        groupAdapter = newGroupAdapter();

        AppLog.logWarning(TAG, "type : " + type + " groupId :" + groupId + " search str = " + highlightString +
                " rowId = " + rowId);

        if(mCurrentGroupId != groupId) {
            AppLog.logWarning(TAG, "group ID is different clear composer");
            clearMessageComposer();
            clearComposer();
        }
        mCurrentGroupId = groupId;

        updateTitleForMembers(groupRecipientList);
        AppLog.logWarning(TAG, "NgnSipService.isAppRegistered : "
                + SipService.elloCallAvailable);

        typeMessageField = (EditTextBackEvent) findViewById(R.id.group_editText);
        loadConversationList2();
        hasAttachment = false;
        refreshAttachmentView();
        updateSendButton();
        draftText = null;
        // Schedules what 10 on the background handler again for the group now shown, as onStart
        // does.
        attachmentHandler.sendEmptyMessage(10);
        if (null != selectionDialog) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        enableInput();
        // Clears the per-row mark (isDefault) that select-all sets, so no row shows as selected
        // after the switch.
        Iterator<ContactRecord> iter = conversationDetailList.iterator();
        while (iter.hasNext()) {
            ContactRecord element = iter.next();
            element.isDefault = false;
        }
        groupAdapter.selectAllFlag = false;
        groupAdapter.clearSelectedItems();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(threadColor));
        IxvoliaAppUtils.setStatusBarColor(GroupConversationDetailFragment.this,threadColor);
        groupAdapter.selectionMode = false;
        invalidateOptionsMenu();
    }

    /**
     * Members from the intent win; without them they are looked up from the thread id. A null
     * member list closes the screen, and the result is then false.
     */
    private boolean loadGroupMembers(ArrayList<NgnPhoneNumber> recipient) {
        if (null == recipient) {
            groupRecipientList = MessagingUtil.getAddressesFromThreadId(threadId);
        } else {
            groupRecipientList = recipient;
        }
        if ( null == groupRecipientList) {
            Toast.makeText(GroupConversationDetailFragment.this, com.ixvolia.ello.R.string.no_group, Toast.LENGTH_SHORT).show();
            AppLog.logTrace(TAG, "Invalid Member List");
            finish();
            return false;
        }
        return true;
    }

    /** The list's adapter for the current group; a failed message is resent from it. */
    private GroupConversationDetailAdapter newGroupAdapter() {
        ConversationDetailFragment.ConversationItemListener ngnConversationItemListener =
                new ConversationDetailFragment.ConversationItemListener() {
            @Override
            public void onResendRequested(ContactRecord conversationDetailItem) {
                resendMessage5(conversationDetailItem);
            }
        };
        return new GroupConversationDetailAdapter(this,
                groupId, ngnConversationItemListener, getSupportFragmentManager(),
                highlightString, this);
    }

    /**
     * Sets the title to the sorted member names and the subtitle to the member count, then picks a
     * colour for the action bar and status bar. The digits of each member number are joined into a
     * sorted string whose hashCode, taken modulo the index table length, indexes materialColors.
     * Java's % keeps the sign, so a negative remainder is negated: a hash of -23 with a table
     * length of 10 gives -3 and then 3. The same set of numbers therefore gets the same colour
     * each time, and the chosen colour is kept in threadColor.
     */
    private void updateTitleForMembers(ArrayList<NgnPhoneNumber> recipient) {
        String appendedSortedString = IxvoliaAppUtils
                .getSortedMemberNames(new LinkedHashSet<NgnPhoneNumber>(recipient));
        getSupportActionBar().setTitle(appendedSortedString);
        getSupportActionBar().setSubtitle(recipient.size() + " " +  getResources().getString(com.ixvolia.ello.R.string.people));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ArrayList<String> contactIds = new ArrayList<String>();
        StringBuffer nameBuffer = new StringBuffer();
        for (NgnPhoneNumber ngnPhoneNumber : recipient) {
            nameBuffer.append(ngnPhoneNumber.getNumber());
            String extractedDigits = IxvoliaAppUtils.extractDigits(TelephonyUtils
                    .stripFormatting(ngnPhoneNumber.getNumber()));
            AppLog.logDebug(TAG, "Extracted Digits are : " + extractedDigits);
            // Numbers that contain no digits are left out of the colour key.
            if (extractedDigits != null && !extractedDigits.isEmpty()) {
                contactIds.add(extractedDigits);
            }
        }

        final String appendedSortedStringNew = IxvoliaAppUtils
                .getAppendedSortedStringForColor(contactIds);
        AppLog.logDebug(TAG, "appendedSortedString ==>" + appendedSortedStringNew);
        AppLog.logWarning(TAG, "nameBuffer=>" + nameBuffer);
        int index = (appendedSortedStringNew.hashCode())
                % (TelephonyUtils.getIndexTable().length);

        if (index < 0) {
            AppLog.logWarning(TAG, "index=>" + (index * (-1)));
            index = index * (-1);
        } else {
            AppLog.logWarning(TAG, "index=>" + (index));
        }

        threadColor = materialColors[index];
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(materialColors[index]));
        IxvoliaAppUtils.setStatusBarColor(GroupConversationDetailFragment.this,materialColors[index]);
    }

    /**
     * Leaves selection mode without restoring the bar colour. It closes the delete confirmation
     * and the adapter's locked and MMS delete dialogs if they are showing, re-enables input,
     * clears every row's mark and the adapter's selection, and redraws the list. onResume calls it
     * whenever this app is not the default SMS app.
     */
    private void disableInputRefresh() {

        if ((null != selectionDialog) && (selectionDialog.isShowing())) {
            selectionDialog.dismiss();
        }

        if ((null != groupAdapter.lockedDeleteDialog) && (groupAdapter.lockedDeleteDialog.isShowing())) {
            groupAdapter.lockedDeleteDialog.dismiss();
        }

        if ((null != groupAdapter.mmsDeleteDialog) && (groupAdapter.mmsDeleteDialog.isShowing())) {
            groupAdapter.mmsDeleteDialog.dismiss();
        }

        enableInput();
        Iterator<ContactRecord> iter = conversationDetailList.iterator();
        while (iter.hasNext()) {
            ContactRecord element = iter.next();
            element.isDefault = false;
        }
        groupAdapter.selectAllFlag = false;
        groupAdapter.clearSelectedItems();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        groupAdapter.selectionMode = false;
        invalidateOptionsMenu();
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_groupconversation_detailview, menu);

        // The menu is inflated on every call. In selection mode it returns false, so no menu is
        // shown while the custom delete bar is up.
        if (true == groupAdapter.selectionMode) {
            return false;
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                AppLog.logDebug(TAG, "home");
                finish();
                return true;
            }
            case R.id.action_settings: {
                AppLog.logDebug(TAG, "Settings");
                // Settings opens through ConversationListUtil with target code 6.
                ConversationListUtil.launchActivity(this, 6, 0);
                return true;
            }
            case R.id.action_deletemessage: {
                AppLog.logDebug(TAG, "action_deletemessage");
                // From API level 19, deleting requires this app to be the default SMS app;
                // otherwise only the snackbar is shown.
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showDefaultAppSnackbar();
                    return true;
                }
                // The delete item toggles selection mode. Leaving it re-enables input, clears the
                // marks and the selection, and restores the bar colour. Entering it disables
                // input, replaces the action bar with the custom delete view with zero insets,
                // hands the select-all checkbox and count view to the adapter, and wires both
                // controls.
                if (groupAdapter.selectionMode == true) {
                    enableInput();
                    Iterator<ContactRecord> iter = conversationDetailList.iterator();
                    while (iter.hasNext()) {
                        ContactRecord element = iter.next();
                        element.isDefault = false;
                    }
                    groupAdapter.selectAllFlag = false;
                    groupAdapter.clearSelectedItems();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(threadColor));
                    IxvoliaAppUtils.setStatusBarColor(GroupConversationDetailFragment.this,threadColor);
                    groupAdapter.selectionMode = false;
                    invalidateOptionsMenu();
                } else {
                    disableInput();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    LayoutInflater inflater = LayoutInflater.from(this);
                    customActionBarView = inflater.inflate(R.layout.custom_actionbar_conversation_delete, null);

                    selectAllCheckBox = (AppCompatCheckBox)customActionBarView.findViewById(R.id.mChk_all);
                    deleteButton = (ImageView) customActionBarView.findViewById(R.id.mImg_delete);
                    selectionCountView = (TextView)customActionBarView.findViewById(R.id.mTxt_count);
                    getSupportActionBar().setCustomView(customActionBarView);
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    Toolbar parent =(Toolbar)customActionBarView.getParent();
                    if (parent != null) {
                        parent.setContentInsetsAbsolute(0,0);
                    }
                    groupAdapter .selectionMode = true;
                    invalidateOptionsMenu();
                    groupAdapter.bindSelectionViews(selectAllCheckBox, selectionCountView);

                    selectAllCheckBox.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(final View v) {
                            // Select-all replaces the adapter's selection with every list row and
                            // marks each row. The count view is looked up again from the custom
                            // bar if it is not set yet. Unchecking clears the marks, the count
                            // text and the selection.
                            if(selectAllCheckBox.isChecked()) {
                                groupAdapter.clearSelectedItems();
                                groupAdapter.selectAllFlag = true;
                                if(null != selectionCountView) {
                                    selectionCountView.setText("" + conversationDetailList.size());
                                } else if(null !=customActionBarView) {
                                    selectionCountView = (TextView) customActionBarView.findViewById(R.id.mTxt_count);
                                    selectionCountView.setText("" + conversationDetailList.size());
                                }
                                groupAdapter.restoreSelectedItems(new HashSet<ContactRecord>
                                        (conversationDetailList));
                                Iterator<ContactRecord> iter = conversationDetailList.iterator();
                                while (iter.hasNext()) {
                                    ContactRecord element = iter.next();
                                    element.isDefault = true;
                                }
                            } else {
                                Iterator<ContactRecord> iter = conversationDetailList.iterator();
                                while (iter.hasNext()) {
                                    ContactRecord element = iter.next();
                                    element.isDefault = false;
                                }
                                groupAdapter.selectAllFlag = false;
                                selectionCountView.setText("");
                                groupAdapter.clearSelectedItems();
                            }

                            groupAdapter.notifyDataSetChanged();
                        }
                    });

                    deleteButton.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(final View v) {
                            // Delete with nothing selected only shows a toast asking the user to
                            // select messages.
                            if(groupAdapter.getSelectedItems().size() > 0) {
                                showDeleteConfirmDialog();
                            } else {
                                Toast.makeText(GroupConversationDetailFragment.this,
                                        getResources().getString(com.ixvolia.ello.R.string.delete_messages_select),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                groupAdapter.notifyDataSetChanged();

                return true;
            }
            case R.id.action_view_recipient_list: {
                AppLog.logDebug(TAG, "action_view_recipient_list");
                AppLog.logDebug(TAG, "VIEW_GROUP_PROFILE/RECIPIENT_LIST");
                clearInputs();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Back is handled in three steps: first it leaves selection mode, then it closes the image
     * source bar, and only after that does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        AppLog.logDebug(TAG, "onBackPressed");
        RelativeLayout bottomCameraBar = (RelativeLayout) findViewById(R.id.bottom_image_source_bar);
        if (groupAdapter.selectionMode == true) {
            Iterator<ContactRecord> iter = conversationDetailList.iterator();
            while (iter.hasNext()) {
                ContactRecord element = iter.next();
                element.isDefault = false;
            }
            groupAdapter.selectAllFlag = false;
            groupAdapter.clearSelectedItems();
            enableInput();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(threadColor));
            IxvoliaAppUtils.setStatusBarColor(GroupConversationDetailFragment.this,threadColor);
            groupAdapter.selectionMode = false;
            invalidateOptionsMenu();
            groupAdapter.notifyDataSetChanged();

        } else if (bottomCameraBar.getVisibility() == View.VISIBLE) {
            bottomCameraBar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the delete confirmation. The message reflects select-all, one message, or N messages;
     * with 3 selected it reads as the number 3 followed by the plural string. The locked checkbox
     * appears only when the selection contains a locked message. Delete closes the dialog and
     * starts DeleteMessagesTask with the locked flag and the select-all state; an exception while
     * starting the task shows the error toast instead.
     */
    private void showDeleteConfirmDialog() {
        deleteLockedMsg = false;
        selectionDialog = new Dialog(GroupConversationDetailFragment.this);
        selectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectionDialog.setContentView(R.layout.custom_dialog_delete_conversation);
        TextView mTxt2 = (TextView) selectionDialog.findViewById(R.id.mTxt2);
        if (selectAllCheckBox.isChecked()) {
            mTxt2.setText(getResources().getString(com.ixvolia.ello.R.string.this_conv_will_be_deleted));
        } else if (groupAdapter.getSelectedItems().size() == 1){
            mTxt2.setText(getResources().getString(com.ixvolia.ello.R.string.onemessage_will_be_deleted));
        } else {
            mTxt2.setText(groupAdapter.getSelectedItems().size() +
                    " " + getResources().getString(com.ixvolia.ello.R.string.messages_will_be_deleted));
        }

        Button mBtn_cancle = (Button) selectionDialog.findViewById(R.id.dialog_cancel_btn);
        Button mBtn_delete = (Button) selectionDialog.findViewById(R.id.dialog_delete_btn);
        CheckBox mChk_locked = (CheckBox) selectionDialog.findViewById(R.id.mChk_locked);

        boolean isLocked = IxvoliaAppUtils.containsLockedMessage(groupAdapter.getSelectedItems());
        AppLog.logWarning(TAG, "show_delete_all_popup onClick isLocked: " + isLocked);

        if (isLocked) {
            mChk_locked.setVisibility(View.VISIBLE);
        } else {
            mChk_locked.setVisibility(View.GONE);
        }

        mChk_locked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deleteLockedMsg = true;
                } else {
                    deleteLockedMsg = false;
                }
            }
        });

        mBtn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionDialog.dismiss();
            }
        });

        mBtn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionDialog.dismiss();
                AppLog.logWarning(TAG, "onClick deleteLockedMsg: " + deleteLockedMsg
                        + " mChk_all.isChecked(): " + selectAllCheckBox.isChecked());
                try {
                    new DeleteMessagesTask(deleteLockedMsg, selectAllCheckBox.isChecked())
                            .execute();
                } catch (Exception e) {
                    AppLog.logVerbose(TAG, "Exception in deleting messages: " +  e.getMessage());
                    Toast.makeText(GroupConversationDetailFragment.this, getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        selectionDialog.show();

    }

    /**
     * Runs on the DeleteMessagesTask worker thread. Select-all removes events through
     * deleteThreadMessages; otherwise deleteSelectedMessages is used. In both cases deleteLockedMsg is
     * passed through as the locked flag.
     */
    private boolean deleteMessages(boolean deleteLockedMsg, boolean selectAllMsg) {
        AppLog.logWarning(TAG, "handledeleteMessages deleteLockedMsg: " + deleteLockedMsg
                + " selectAllMsg: " + selectAllMsg);
        boolean isDeleteSuccess = false;
        // The last row's emailCount (the same field updateMenuItemStatus fills with the message
        // id) is passed as a string to deleteSelectedMessages.
        int lastItemPosition = groupAdapter.getCount() - 1;
        ContactRecord lastItem =
                groupAdapter
                        .getItem(lastItemPosition);
        String lastOccurenceItem = String.valueOf
                (lastItem.emailCount);

        if (deleteLockedMsg) {
            if (selectAllMsg) {
                isDeleteSuccess =
                        Engine.initPlugins().getMessagingService().deleteThreadMessages
                                (groupAdapter.getSelectedItems(),
                                        threadId, true, true);
            } else {
                isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteSelectedMessages(
                        groupAdapter.getSelectedItems(), true,
                        true, lastOccurenceItem);

            }
        } else {
            if (selectAllMsg) {
                isDeleteSuccess =
                        Engine.initPlugins().getMessagingService().deleteThreadMessages
                                (groupAdapter.getSelectedItems(),
                                        threadId, false, true);
            } else {
                isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteSelectedMessages(
                        groupAdapter.getSelectedItems(), true,
                        false, lastOccurenceItem);
            }
            AppLog.logWarning(TAG, "handleMessageBatchDelete Unlocked isDeleteSuccess: " + isDeleteSuccess);
        }
        return isDeleteSuccess;
    }

    /**
     * Back clears softKeyboardVisible before default handling; menu key presses are only logged.
     * Both pass on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            AppLog.logDebug(TAG, "Enter onKeyDown: KEYCODE_MENU");
        } else if (keyCode == KeyEvent.KEYCODE_BACK){
            AppLog.logDebug(TAG, "onKeyDown: KEYCODE_BACK");
            softKeyboardVisible = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tears down in order. The worker threads quit first, and if the engine is not started the
     * method returns there. Otherwise draftText becomes both fields' text joined, for example "Hi"
     * and "" give "Hi", unless the result is empty. The receivers are unregistered once,
     * activeGroupId is reset, the progress dialog is closed and any running character count is
     * cancelled.
     */
    @Override
    protected void onDestroy() {
        AppLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
        if (null != backgroundThread) {
            backgroundThread.quit();
        }
        if (null != markAsReadThread) {
            markAsReadThread.quit();
        }

        if(!Engine.initPlugins().isStarted()) {
            AppLog.logDebug(TAG, "onStart() called while Engine has not started.");
            return ;
        }

        activityFinished = true;
        if (null != typeMessageField && null != typeMessageField.getText()
                && null != textMessageAttachmentField && null != textMessageAttachmentField.getText()) {
            String temp = typeMessageField.getText().toString() +
                    textMessageAttachmentField.getText().toString();
            if(!temp.isEmpty()) {
                draftText = temp;
            }
        }
        if(receiversRegistered) {
            unregisterReceiver(sipReceiver2);
            unregisterReceiver(eventReceiver2);
            unregisterReceiver(messageUpdateReceiver2);
            unregisterReceiver(mmsReceiver);
            receiversRegistered = false;
        }

        activeGroupId = -1;

        AppLog.logDebug(TAG,"cancelling timertask and timerincall");
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(null != characterCountTask) {
            characterCountTask.cancel(true);
        }
    }

    /**
     * Runs on every return to the screen. It marks the screen visible, refreshes the hint and
     * transition text, asks for the draft, rebuilds the title and sets the share button's
     * visibility. After the engine check it records the active group and restores the list
     * position.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebug(TAG, "onResume()");
        isVisible = true;
        updateTransitionText();
        // Drafts are requested again on every resume; the answer arrives in onResult.
        getDraftMessage();


        // When this app is not the default SMS app, any open delete dialogs are closed and
        // selection mode is left.
        if (!TelephonyUtils.isDefaultSmsApp()) {
            disableInputRefresh();
        }

        updateTitleForMembers(groupRecipientList);
        boolean isMmsEnabled = isMmsEnabled();

        // The share button is shown only when MMS is enabled.
        if(shareButton != null && isMmsEnabled) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        resumed = true;
        if (!Engine.initPlugins().isStarted()) {
            AppLog.logDebug(TAG, "onResume() called while Engine has not started.");
            return;
        }

        mCurrentGroupId = groupId;
        activeGroupId = groupId;
        // Only the first resume that has rows scrolls: to scrollPosition when it is 0 or more
        // (after a 100 ms delay), otherwise to the last row. For example, with 25 rows and
        // scrollPosition -1 the selection becomes 24.
        if ((resumeCount == 0) && (null != groupAdapter)
                && (groupAdapter.getCount() != 0)) {
            if (scrollPosition > -1) {
                scrollToPosition(100L, scrollPosition);
                AppLog.logInfo(TAG, "xxx2 setting scroll to "+scrollPosition +" adapterCount = "+groupAdapter.getCount());
            } else {
                int size = groupAdapter.getCount() - 1;
                AppLog.logDebug(TAG, "onResume() ::timesEntered == 0:size: " + size);
                if (null != conversationListView)
                    conversationListView.setSelection(size);
            }
            resumeCount = 1;
        }
        // Every resume with rows then jumps to listPosition, the first visible row saved in
        // onPause.
        if ((null != groupAdapter) && (groupAdapter.getCount() != 0) && (null != conversationListView)) {
            conversationListView.setSelection(listPosition);
        }
    }


    /**
     * Once the engine runs, each start posts what 10 to the background handler if it exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppLog.logDebug(TAG, "onStart()");

        if(!Engine.initPlugins().isStarted()) {
            AppLog.logDebug(TAG, "onStart() called while Engine has not started.");
            return ;
        }

        if(attachmentHandler != null) {
            attachmentHandler.sendEmptyMessage(10);
        }

        AppLog.logWarning(TAG, "groupId :"+ mCurrentGroupId);
    }
    /**
     * Leaving the screen resets mCurrentGroupId to 0 and detaches the draft result listener, so a
     * draft answer that arrives late does not fill the fields. The draft is stored only when the
     * list has at least one row.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logDebug(TAG, "onStop()");

        if(!Engine.initPlugins().isStarted()) {
            AppLog.logDebug(TAG, "onStart() called while Engine has not started.");
            return ;
        }

        mCurrentGroupId = 0;
        if(null != draftResultReceiver) {
            draftResultReceiver.setListener(null);
        }
        if(groupAdapter.getCount() > 0) {
            saveDraftMessage();
        } else {
            AppLog.logTrace(TAG, "No Group Conversations exists for the thread. So don't store draft message");
        }
    }

    /**
     * Code 125 answers the camera request made from the share bar. When permission is granted, the
     * camera option is launched and the source bar toggled, as a direct tap would do. Other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 125:
                AppLog.logDebug(TAG, "onRequestPermissionsResult");
                if (TelephonyUtils.isCameraPermGranted()) {
                    AppLog.logDebug(TAG, "Requested camera permission granted");
                    handleShareNewOnButtonClick(0);
                    toggleImageSourceBar();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }

    /**
     * Handles the share button and the two send buttons. Every send goes through the default-app
     * check and the length limit before one of the MMS paths is chosen.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        AppLog.logWarning(TAG, "onClick(View " + view + ", id " + viewId + ")...");
        switch(viewId) {
            case R.id.group_share_button: {
                AppLog.logDebug(TAG, "Share button clicked");

                // Adding an attachment is refused during an active Wi-Fi call while the pull-back
                // service is enabled.
                if (CallControl.isActiveSession2() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
                    Toast.makeText(this, com.ixvolia.ello.R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
                    AppLog.logDebug(TAG, "MMS feature is not available during WiFi call.");
                    return;
                }

                if(TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    pendingAttachmentOption = null;
                    showDefaultAppSnackbar();
                    return;
                }
                toggleImageSourceBar();
                ImageButton cameraSourceButton = (ImageButton) findViewById(R.id.camera_source_button);
                ImageButton gallerySourceButton = (ImageButton) findViewById(R.id.gallery_source_button);

                // Camera permission is asked for at most once by default. If the system would not
                // show a rationale and the first-time preference is already false, the user has
                // chosen not to be asked again, so a snackbar is shown instead of the request.
                // Otherwise the permission is requested with code 125 and the preference is
                // cleared.
                cameraSourceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TelephonyUtils.isCameraPermGranted() == false) {
                            NgnPreferences mPreferences = Engine.initPlugins().getConfig();
                            boolean isCameraPerReqFirstTime = mPreferences.getBoolean("CAMERA_PERMISSION_REQ_FIRST_TIME",
                                            NgnConfigKeys.cameraPermissionReqFirstTime);

                            AppLog.logWarning(TAG, "isCameraPerReqFirstTime: " + isCameraPerReqFirstTime);

                            if ((shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) == false) && (isCameraPerReqFirstTime == false)) {
                                AppLog.logWarning(TAG, "Never Ask Again selected for Manifest.permission.CAMERA");
                                pendingAttachmentOption = null;
                                showCameraPermissionSnackbar();
                            } else {
                                requestPermissions(new String[]{Manifest.permission.CAMERA},
                                        125);
                                mPreferences.putBoolean("CAMERA_PERMISSION_REQ_FIRST_TIME", false);
                                mPreferences.commit();
                            }
                        } else {
                            handleShareNewOnButtonClick(0);
                            toggleImageSourceBar();
                        }
                    }
                });
                gallerySourceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleShareNewOnButtonClick(1);
                        toggleImageSourceBar();
                    }
                });
                break;
            }
            case R.id.group_send_message1: {
                // mmsFlag makes send-progress broadcasts add rows through updateMenuItemStatus.
                mmsFlag = true;
                AppLog.logWarning(TAG, "group_send_message clicked");
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showDefaultAppSnackbar();
                    return;
                }

                boolean isGroupMessaging = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS",
                                                                    NgnConfigKeys.groupMessagingEnabled);
                // The count computed by CharacterCountTask must stay below
                // ConversationDetailUtil.maxTextLength, or only a toast is shown.
                if (characterCount >= ConversationDetailUtil.maxTextLength) {
                    Toast.makeText(this, com.ixvolia.ello.R.string.message_too_long_to_send, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The direct path sends at once on slot 0. It is taken for plain text when mmtel
                // is on, there is no attachment and group messaging is off, or whenever mmtel or
                // pull-back is off and there is text or an attachment. For example, with mmtel and
                // pull-back on, text only and group messaging off, this path sends.
                if (RegistrationRulesUtil.RegResFeatureTags.mmtel && textInMessage && !hasAttachment && !isGroupMessaging
                        || (!RegistrationRulesUtil.RegResFeatureTags.mmtel || !RegistrationRulesUtil.isPullBackServiceEnabled())
                        && (hasAttachment || textInMessage)) {
                    AppLog.logWarning(TAG, "GCDV sendGroupMms");
                    sendRequested = true;
                    confirmRoamingAndSend(0);
                    break;
                }
                // Refused when mmtel and pull-back are both off, or when there is neither text nor
                // an attachment. With both flags off and content present the previous branch has
                // already sent, so in practice this catches an empty composer.
                if (!RegistrationRulesUtil.RegResFeatureTags.mmtel && !RegistrationRulesUtil.isPullBackServiceEnabled()
                        || !hasAttachment && !textInMessage) {
                    Toast.makeText(this, getString(com.ixvolia.ello.R.string.str_attachments_not_supported),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // What remains is mmtel and pull-back both on with an attachment, or with text
                // while group messaging is on. This path is blocked during an active Wi-Fi call.
                sendRequested = true;
                if (CallControl.isActiveSession2() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
                    Toast.makeText(this, com.ixvolia.ello.R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
                    AppLog.logDebug(TAG, "MMS feature is not available during WiFi call.");
                    break;
                }
                // Outside Wi-Fi the MMS download timer starts first; the send itself waits 500 ms
                // on mmsHandler.
                if (MmsLibWrapper.getInstance().isOverWifi() == false) {
                    RegistrationRulesUtil.startMMSDownloadTimer();
                }
                Message message = mmsHandler.obtainMessage(11);
                mmsHandler.sendMessageDelayed(message, 500L);
                break;
            }
            case R.id.group_send_message2:
                // The SIM 2 button follows the same rules as the primary button without the group
                // messaging term, and sends on slot 1. Its final branch is reached only when mmtel
                // and pull-back are both on and an attachment is present, and it shows the toast
                // saying MMS is not supported on SIM 2.
                mmsFlag = true;
                AppLog.logWarning(TAG, "group_send_message2 clicked");
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showDefaultAppSnackbar();
                    return;
                }
                if (characterCount >= ConversationDetailUtil.maxTextLength) {
                    Toast.makeText(this, com.ixvolia.ello.R.string.message_too_long_to_send, Toast.LENGTH_SHORT).show();
                } else if (RegistrationRulesUtil.RegResFeatureTags.mmtel && textInMessage && !hasAttachment
                        || (!RegistrationRulesUtil.RegResFeatureTags.mmtel || !RegistrationRulesUtil.isPullBackServiceEnabled())
                        && (hasAttachment || textInMessage)) {
                    AppLog.logWarning(TAG, "GCDV sendGroupMms from sim1");
                    sendRequested = true;
                    confirmRoamingAndSend(1);
                } else if (!RegistrationRulesUtil.RegResFeatureTags.mmtel && !RegistrationRulesUtil.isPullBackServiceEnabled()
                        || !hasAttachment && !textInMessage) {
                    Toast.makeText(this, getString(com.ixvolia.ello.R.string.str_attachments_not_supported),
                            Toast.LENGTH_SHORT).show();
                } else {
                    AppLog.logWarning(TAG, "MMS not processed on SIM 2");
                    Toast.makeText(this, getString(com.ixvolia.ello.R.string.mms_not_supported_sim2),
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows or hides the camera/gallery bar below the composer, coloured from a darkened
     * threadColor and, on Lollipop and later, tinted with threadColor.
     */
    private void toggleImageSourceBar() {
        RelativeLayout bottomCameraBar = (RelativeLayout) findViewById(R.id.bottom_image_source_bar);
        bottomCameraBar.setBackgroundColor(IxvoliaAppUtils.darkenColor(threadColor));
        if(FeatureChecker.isLollipopOrLater()) {
            bottomCameraBar.setBackgroundTintList(ColorStateList.valueOf(threadColor));
        }
        if (bottomCameraBar.getVisibility() == View.VISIBLE) {
            bottomCameraBar.setVisibility(View.GONE);
        } else {
            bottomCameraBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refills the composer from a failed message for sending again. A message with an attachment
     * puts its text into the caption field and rebuilds the attachment as a resend, taking the
     * type from the record's website field; a text-only message goes into the main field.
     */
    private void resendMessage5(ContactRecord conversationDetailItem) {
        AppLog.logDebug(TAG, "resendMessage()");

        if( null != conversationDetailItem.photoUri ) {
            AppLog.logWarning(TAG, "conversationDetailItem.attachmentUri : " + conversationDetailItem.photoUri);
            if(null != conversationDetailItem.displayName) {
                textMessageAttachmentField.setText(conversationDetailItem.displayName);
            }

            AppLog.logDebug(TAG, "resendMessage  MMS event ");
            displayAttachmentView(conversationDetailItem.photoUri, AttachmentInfo.getAttachmentType(conversationDetailItem.website),
                    true, conversationDetailItem.website,0);
        } else {
            typeMessageField.setText(conversationDetailItem.displayName);
        }
    }

    /**
     * Registration result handling: 0 updates whether the share button is shown from the MMS
     * setting, and every status then recomputes the send buttons.
     */
    private void updateConversationDetailList(int loadType) {

        AppLog.logWarning(TAG, "updateGCDVMenuItemStatus: status " + loadType);
        switch (loadType) {
            case 0:
                boolean isMmsEnabled = isMmsEnabled();

                if(shareButton != null && isMmsEnabled) {
                    shareButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        updateSendButton();
    }

    /**
     * Sends straight away when the account credentials are secure, or when the carrier does not
     * require consent. Otherwise a dialog that cannot be cancelled warns about roaming charges,
     * and only its Send button sends; Cancel drops the message and leaves the composer as it was.
     */
    private void confirmRoamingAndSend(final int simSlotOwn) {
        NgnCredentials credentials = Engine.initPlugins().getAccountSettings();
        if (credentials != null && credentials.isSecure()) {
            sendGroupMms(simSlotOwn);
        } else {
            if (CarrierCustomizeUIHelper.sendMessageConsentRequired) {
                AlertDialog.Builder roamingChargeAlert = new AlertDialog.Builder(GroupConversationDetailFragment.this);
                roamingChargeAlert.setTitle(com.ixvolia.ello.R.string.roaming_charges).
                        setMessage(com.ixvolia.ello.R.string.roaming_charges_sms_warning).setCancelable(false);
                roamingChargeAlert.setPositiveButton(com.ixvolia.ello.R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AppLog.logWarning(TAG, "user agreed to send SMS on advise on charge alert box");
                        sendGroupMms(simSlotOwn);
                    }
                });
                roamingChargeAlert.setNegativeButton(com.ixvolia.ello.R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AppLog.logWarning(TAG, "user chose not to send SMS on advise on charge alert box");
                    }
                });

                roamingChargeAlert.show();
            } else {
                sendGroupMms(simSlotOwn);
            }
        }

    }

    /**
     * Sends the composed message to every member. When the message needs MMS (an attachment, or
     * group MMS enabled) and is not going over Wi-Fi, the first matching toast explains a likely
     * problem: not the default SMS app, airplane mode, or no cellular service. The send goes ahead
     * anyway. The text comes from the caption field when there is an attachment and from the main
     * field otherwise, falling back to draftText when empty. The attachment image is the
     * compressed copy at attachmentInfo.source when there is one, and the model's thumbnail
     * otherwise.
     */
    private void sendGroupMms(final int simSlotOwn) {
        needsListRefresh = true;
        AppLog.logDebug(TAG, "Enter sendGroupMMS simSlot: " + simSlotOwn);

        // Show toast appropriately when cellular data is turned off for MMS
        boolean groupMms = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS",
                                                        NgnConfigKeys.groupMessagingEnabled);
        if ((hasAttachment || groupMms) && MmsLibWrapper.getInstance().isOverWifi() == false) {
            if (!MmsLibWrapper.isDefaultSmsApp(getApplicationContext())){
                AppLog.logWarning(TAG,"Mobile data is off");
                Toast.makeText(this,getString(com.ixvolia.ello.R.string.toast_send_mms_with_mobile_data_disabled),
                        Toast.LENGTH_LONG).show();
            } else if (NetworkUtils.isAirplaneModeOn()) {
                Toast.makeText(this,getString(com.ixvolia.ello.R.string.toast_send_mms_with_airplane_mode),
                        Toast.LENGTH_LONG).show();
            } else if (!PhoneStateMonitor.cellularServiceAvailable) {
                Toast.makeText(this,getString(com.ixvolia.ello.R.string.toast_send_mms_with_no_cellular_service),
                        Toast.LENGTH_LONG).show();
            }
        }

        String text;
        if(!hasAttachment) {
            text = typeMessageField.getText().toString();
        } else {
            text = textMessageAttachmentField.getText().toString();
        }

        if(text.isEmpty() && draftText != null) {
            text = draftText;
        }


        if(null != groupRecipientList) {
            ArrayList<String> recipient = new ArrayList<String>();
            for (NgnPhoneNumber ngnPhoneNumber : groupRecipientList) {
                recipient.add(ngnPhoneNumber.getNumber());
            }
            AppLog.logDebug(TAG, "recipientsList.size : " + recipient.size());
            String[] adressList = recipient.toArray(new String[recipient.size()]);
            AppLog.logDebug(TAG, "adressList.length : " + adressList.length);
            for (String address : adressList) {
                AppLog.logDebug(TAG, "recipient : " + address);
            }

            byte[] postedMessageSubject = text.getBytes();
            if (postedMessageSubject.length < 0) {
                clearMessageComposer();
                saveDraftMessageModel();
            } else {
                Bitmap image = null;
                if (hasAttachment) {
                    if(attachmentInfo.source == null) {
                        AppLog.logWarning(TAG, "mGroupAttachmentInfo.mAttachmentImagePath is null: ");
                        image = attachmentInfo.attachmentModel.getThumbnail();
                    } else {
                        AppLog.logWarning(TAG, "mGroupAttachmentInfo.mAttachmentImagePath : "
                                + attachmentInfo.source);
                        image = IxvoliaAppUtils.getBitmapFromFile(SmartChatApplication.getContext(),
                                attachmentInfo.source);
                    }
                    AppLog.logWarning(TAG, "image : " + image);
                }
                // Slot 1 cannot carry MMS: with an attachment or group MMS enabled, only a toast
                // is shown and nothing is sent. The composer is still cleared afterwards.
                if(simSlotOwn == 1 && (groupMms || hasAttachment)) {
                    Toast.makeText(this, getString(com.ixvolia.ello.R.string.mms_not_supported_sim2),
                            Toast.LENGTH_LONG).show();
                } else {
                    MessageSender.getInstance().sendMessage(this, image, adressList, null, text,
                            simSlotOwn);
                }
                // Clears the composer and sends draft command 3 after every attempt, whether or
                // not the slot check let the message through.
                clearComposer();
                saveDraftMessageModel();
            }
        } else {
            AppLog.logTrace(TAG, "groupMembersList is Null");
        }
        pendingAttachmentModel = null;
        AppLog.logDebug(TAG, "Exit sendMessage");
    }

    /**
     * Empties both fields and drops the attachment. The fields are emptied first so that
     * refreshAttachmentView finds no caption to move back into the main field; clearing draftText
     * last keeps sendGroupMms and onDestroy from reusing old text.
     */
    private void clearComposer() {
        if(null != typeMessageField) {
            typeMessageField.setText("");
        }
        if(null != textMessageAttachmentField) {
            textMessageAttachmentField.setText("");
        }
        hasAttachment = false;

        refreshAttachmentView();
        removeAttachment();

        // remove draft message string
        draftText = null;
    }

    /**
     * Hides the attachment area (moving any caption back into the main field) and clears the
     * attachment info and last message text. It marks the list for refresh.
     */
    protected void removeAttachment() {
        AppLog.logDebug(TAG, "Enter removeGCDVAttachment()");

        hasAttachment = false;
        refreshAttachmentView();
        attachmentInfo = null;
        needsListRefresh = true;
        lastMessageText = null;
    }

    /**
     * Shows an attachment by type: 1 image, 2 video, 3 audio, 4 contact, 5 location. Images are
     * decoded on ThumbnailTask with both send buttons disabled until it finishes. The other types
     * are built at once: text typed in the main field moves into the caption field, which then
     * takes the place of the main field, and a long press on the attachment opens a viewer. The
     * send buttons are recomputed at the end.
     */
    private void displayAttachmentView(Uri attachmentUri, int attachmentType,
                                       final boolean isMMSResend, String attachTypeString, int eventId) {
        AppLog.logWarning(TAG, "Enter displayAttachmentView attachmentUri : "
                + attachmentUri + " attachmentType : " + attachmentType);

        switch(attachmentType) {
            case 1:
                // Command 3 goes to the draft service before a new image is decoded.
                saveDraftMessageModel();

                if (attachTypeString != null && !isMMSResend) {
                    event_id = eventId;
                    AppLog.logWarning(TAG, "event_Id : "+ event_id);
                }

                AppLog.logWarning(TAG, "attachTypeString = "+ attachTypeString+" IsMMSResend = "+isMMSResend +" attachmentUri = " + attachmentUri);
                DisplayAttachmentInfo attachmentInfo1 = new DisplayAttachmentInfo(
                        attachTypeString, isMMSResend, attachmentUri);

                new ThumbnailTask().execute(attachmentInfo1);
                /** Disable Send button till thumbnail for image is decoded and displayed **/
                sendButton.setEnabled(false);
                sendButtonSecondary.setEnabled(false);
                break;
            case 2:
                // The video model becomes the pending model that drafts store, and the play
                // overlay is shown over its thumbnail.
                final VideoAttachmentModel videoAttachmentModel = new VideoAttachmentModel(this, attachmentUri);
                pendingAttachmentModel = videoAttachmentModel;
                createOrReplaceAttachment(videoAttachmentModel);

                attachmentImageView.setImageBitmap(videoAttachmentModel.getThumbnail());
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);
                if (null != typeMessageField) {
                    typeMessageField.setVisibility(View.GONE);
                    String conversationText = typeMessageField.getText().toString();
                    if (!conversationText.isEmpty() && null != textMessageAttachmentField) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }
                if (null != textMessageAttachmentField) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setFocusedEditText(textMessageAttachmentField);
                }
                if (null != videoPlayIcon) {
                    videoPlayIcon.setVisibility(View.VISIBLE);
                }
                if (null != attachmentContainer) {
                    attachmentContainer.setVisibility(View.VISIBLE);
                    attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            // A long press opens the video with any app that can view its Uri and
                            // content type; with no such app a toast is shown.
                            Intent videoPlayerIntent = new Intent(Intent.ACTION_VIEW);
                            videoPlayerIntent.setDataAndType(attachmentUri,videoAttachmentModel.getContentType());

                            try {
                                startActivity(videoPlayerIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                AppLog.logVerbose(TAG, "Could not play video : " + e.toString());
                                Toast.makeText(GroupConversationDetailFragment.this,getText(com.ixvolia.ello.R.string.toast_activity_not_found),Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                }
                break;
            case 3:
                // Audio shows a fixed song icon in place of a thumbnail; a long press opens it in
                // a viewer for its content type.
                final AudioAttachmentModel audioAttachmentModel = new AudioAttachmentModel(this, attachmentUri);

                pendingAttachmentModel = audioAttachmentModel;
                createOrReplaceAttachment(audioAttachmentModel);
                attachmentImageView.setImageResource(R.drawable.ic_attachement_song);
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);

                if(null == audioAttachmentModel.getName()) {
                }

                if (null != typeMessageField) {
                    typeMessageField.setVisibility(View.GONE);
                    String conversationText = typeMessageField.getText().toString();
                    if (!conversationText.isEmpty() && null != textMessageAttachmentField) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }
                if (null != textMessageAttachmentField) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setFocusedEditText(textMessageAttachmentField);
                }
                if (null != attachmentContainer) {
                    attachmentContainer.setVisibility(View.VISIBLE);
                    attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            Intent videoPlayerIntent = new Intent(Intent.ACTION_VIEW);
                            videoPlayerIntent.setDataAndType(attachmentUri, audioAttachmentModel.getContentType());

                            try {
                                startActivity(videoPlayerIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                AppLog.logVerbose(TAG, "Could not play audio : " + e.toString());
                                Toast.makeText(GroupConversationDetailFragment.this, getText(com.ixvolia.ello.R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                }
                if(null != videoPlayIcon) {
                    videoPlayIcon.setVisibility(View.GONE);
                }
                break;
            case 4:
                attachmentImageView.setImageResource(R.drawable.ic_event_attachment_vcard_small);
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);

                // A contact card shows a vCard icon; its long press opens the contact Uri without
                // a content type.
                ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(this, attachmentUri);

                pendingAttachmentModel = contactAttachmentModel;
                createOrReplaceAttachment(contactAttachmentModel);
                if(null == contactAttachmentModel.getName()) {
                }

                if (null != typeMessageField) {
                    typeMessageField.setVisibility(View.GONE);
                    String conversationText = typeMessageField.getText().toString();
                    if (!conversationText.isEmpty() && null != textMessageAttachmentField) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }
                if (null != textMessageAttachmentField) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setFocusedEditText(textMessageAttachmentField);
                }
                if (null != attachmentContainer) {
                    attachmentContainer.setVisibility(View.VISIBLE);
                    attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            Intent videoPlayerIntent = new Intent(Intent.ACTION_VIEW);
                            videoPlayerIntent.setData(attachmentUri);

                            try {
                                startActivity(videoPlayerIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                AppLog.logVerbose(TAG, "Could not display contact : " + e.toString());
                                Toast.makeText(GroupConversationDetailFragment.this, getText(com.ixvolia.ello.R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                }
                if(null != videoPlayIcon) {
                    videoPlayIcon.setVisibility(View.GONE);
                }
                break;
            case 5:
                // The location is read when the model is built. A model without a name means no
                // location was found, so a toast is shown and nothing is attached. This type sets
                // no long-press viewer and leaves pendingAttachmentModel as it was.
                LocationAttachmentModel locationModel = new LocationAttachmentModel(this);
                if(null == locationModel.getName()) {
                    Toast.makeText(this, SmartChatApplication.getInstance().getResources()
                            .getString(com.ixvolia.ello.R.string.toast_location_could_not_be_detected), Toast.LENGTH_SHORT).show();
                    break;
                }

                createOrReplaceAttachment(locationModel);
                attachmentImageView.setImageResource(R.drawable.ic_event_attachment_location_small);
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);

                if (null != typeMessageField) {
                    typeMessageField.setVisibility(View.GONE);
                    String conversationText = typeMessageField.getText().toString();
                    if (!conversationText.isEmpty() && null != textMessageAttachmentField) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }
                if (null != attachmentContainer) {
                    attachmentContainer.setVisibility(View.VISIBLE);
                }
                if (null != textMessageAttachmentField) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setFocusedEditText(textMessageAttachmentField);
                }
                if(null != videoPlayIcon) {
                    videoPlayIcon.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        updateSendButton();
    }

    /**
     * Hides the attachment area and folds any caption back into the main field, separated by a
     * newline when the main field already has text: "Hi" and "see pic" become "Hi\nsee pic". The
     * main field is shown again, its text is reset to itself, the caret goes to the end, and focus
     * is requested only when the keyboard was visible.
     */
    private void refreshAttachmentView() {
        if (null != attachmentContainer) {
            attachmentContainer.setVisibility(View.GONE);
        }

        if(null != textMessageAttachmentField) {
            if (null != textMessageAttachmentField.getText() && !textMessageAttachmentField.getText().toString().isEmpty()) {
                AppLog.logWarning(TAG, "textMessageAttachment.getText().toString() : " + textMessageAttachmentField.getText().toString());
                AppLog.logWarning(TAG, "typeMessage.getText().toString() : " + typeMessageField.getText().toString());

                String conversationText = textMessageAttachmentField.getText().toString();
                if (typeMessageField.getText().length() > 0) {
                    typeMessageField.append("\n");
                }
                typeMessageField.append(conversationText);
                textMessageAttachmentField.setText("");
            }
            textMessageAttachmentField.setVisibility(View.GONE);
        }

        if(null != typeMessageField) {
            setFocusedEditText(typeMessageField);
            typeMessageField.setVisibility(View.VISIBLE);
            typeMessageField.setText(""+typeMessageField.getText());
            int pos = typeMessageField.length();
            Editable etext = typeMessageField.getText();
            if(softKeyboardVisible == true) {
                setViewFocusable(typeMessageField, true);
            }
            Selection.setSelection(etext, pos);
        }
        updateSendButton();
    }

    /**
     * Recomputes both send buttons. While an image is decoding or compressing, both stay disabled;
     * otherwise both are enabled exactly when there is text or an attachment. It also refreshes
     * the hint and transition text first.
     */
    protected synchronized void updateSendButton() {
        AppLog.logDebug(TAG,"updateGCDVSendButton()");
        updateTransitionText();
        if (imageCompressing) {
            AppLog.logDebug(TAG, "Image compression in progress");
            sendButton.setEnabled(false);
            sendButtonSecondary.setEnabled(false);
            return;
        }
        sendButton.setEnabled(false);
        boolean enableSendButton = (textInMessage || (hasAttachment));
        if(enableSendButton) {
            sendButton.setEnabled(true);
            sendButtonSecondary.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
            sendButtonSecondary.setEnabled(false);
        }
    }

    /**
     * Records which field onWindowFocusChanged should refocus. Only this reference changes; focus
     * itself does not move.
     */
    private void setFocusedEditText(EditTextBackEvent editText) {
        attachmentTextField = editText;
    }

    /**
     * Making a view focusable also requests focus for it; making it unfocusable leaves current
     * focus alone.
     */
    private void setViewFocusable(View view, boolean focusable) {
        if(focusable) {
            view.setFocusable(focusable);
            view.setFocusableInTouchMode(focusable);
            view.requestFocus();
        } else {
            view.setFocusable(focusable);
            view.setFocusableInTouchMode(focusable);
        }
    }

    /**
     * Restores the keyboard when the window regains focus while it was visible before, but only
     * from API level 19 and only when this app is the default SMS app. The work is posted 200 ms
     * later on the field last passed to setFocusedEditText.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        AppLog.logDebug(TAG, "Enter onWindowFocusChanged, hasFocus: " + hasFocus
                + " isSoftKBVisible:" + softKeyboardVisible);
        // ConversationListUtil.resetItemClickable runs on every focus change, whether focus was
        // gained or lost.
        ConversationListUtil.resetItemClickable();

        if(hasFocus && softKeyboardVisible) {
            AppLog.logDebug(TAG, "onWindowFocusChanged");
            if(TelephonyUtils.isSdkAtLeast19() && TelephonyUtils.isDefaultSmsApp()) {
                // Re-open the soft keyboard on the focused field by simulating a tap
                attachmentTextField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attachmentTextField.requestFocus();
                        attachmentTextField.dispatchTouchEvent(
                                MotionEvent.obtain(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                        attachmentTextField.dispatchTouchEvent(
                                MotionEvent.obtain(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_UP, 0, 0, 0));
                        // After the synthetic tap the caret goes to the end of the text, and both
                        // selection tags are cleared.
                        int pos = attachmentTextField.length();
                        Editable etext = attachmentTextField.getText();
                        Selection.setSelection(etext, pos);
                        textMessageAttachmentField.setTag(false);
                        typeMessageField.setTag(false);
                    }
                }, 200L);
            }
        } else {
            AppLog.logDebug(TAG, "Return onWindowFocusChanged, hasFocus false");
        }

    }

    /**
     * Records the first visible row so onResume can restore the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        isVisible = false;
        if(null != conversationListView) {
            listPosition = conversationListView.getFirstVisiblePosition();
        }
    }

    /**
     * Chooses the main field's hint. status true with the chat feature enabled gives the chat
     * hint. Otherwise Wi-Fi SMS support with a call service available and IP calling off gives the
     * SMS hint, and anything else uses the hint id from AboutViewHelper.
     */
    private void handleDefaultAppSelected(boolean status) {
        AppLog.logWarning(TAG, "setTextHintEllo() " + status);
        if(status && FeaturesUtil.isChatFeatureEnabled(AppContext.getContext())) {
            typeMessageField.setHint(com.ixvolia.ello.R.string.text_message_hint_ello);
        } else if (RegistrationRulesUtil.RegResFeatureTags.wifiSms && SipService.elloCallAvailable
                && FeaturesUtil.isIPCallingEnabled() == false) {
            AppLog.logWarning(TAG, "setTextHintEllo() set hint text_message_hint_wifi");
            typeMessageField.setHint(com.ixvolia.ello.R.string.text_sms_hint);
        } else {
            AppLog.logWarning(TAG, "setTextHintEllo() set hint text_message_hint");
            typeMessageField.setHint(AboutViewHelper.getInstance((Context) this).getWifiSmsHintTextId());
        }
    }

    /**
     * Chooses between SMS and MMS wording for the hint and the transition label. MMS wording is
     * used when group messaging is on, or when there is an attachment; the one exception is an
     * attachment during an active session with group messaging off, which shows the MMS hint
     * through the other branch. Without an attachment and with group messaging off, the SMS label
     * is shown and the hint comes from handleDefaultAppSelected.
     */
    private void updateTransitionText() {
        AppLog.logWarning(TAG, "setTransitionText()");
        boolean isGroupMessaging = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS",
                                                                NgnConfigKeys.groupMessagingEnabled);
        AppLog.logWarning(TAG,"isGroupMessaging : " + isGroupMessaging + " hasAttachment : " + hasAttachment);

        if (!isGroupMessaging && (!hasAttachment || CallControl.isActiveSession2())) {
            if (hasAttachment) {
                typeMessageField.setHint(com.ixvolia.ello.R.string.text_mms_hint);
                transitionTextView.setText(com.ixvolia.ello.R.string.transition_text_mms);
            } else {
                handleDefaultAppSelected(false);
                transitionTextView.setText(com.ixvolia.ello.R.string.transition_text_sms);
            }
        } else {
            typeMessageField.setHint(com.ixvolia.ello.R.string.text_mms_hint);
            transitionTextView.setText(com.ixvolia.ello.R.string.transition_text_mms);
        }
    }

    /**
     * Receives the draft service's answer to getDraftMessage. Result code 2 carries the stored
     * draft as a serialised ContactRecord; other codes are ignored.
     */
    @Override
    public void onResult(int resultCode, Bundle data) {
        AppLog.logWarning(TAG, "Enter onReceiveResult..");
        AppLog.logWarning(TAG, "resultCode : " + resultCode);

        switch(resultCode) {
            case 2:
                ContactRecord draftsDataModel =
                        (ContactRecord) data.getSerializable("ngnConversationDetail");
                displayDraftMessage(draftsDataModel);
                break;
            default:
                break;
        }
    }

    /**
     * Sends command 3 with this thread's id, used as the group id, and the member list to
     * BaseDraftHelperService, without a result receiver.
     */
    private void saveDraftMessageModel(){
        AppLog.logWarning(TAG, "Enter deleteGCDVDraftMessage");

        DraftsMessageModel draftsMessageModel = new DraftsMessageModel();
        draftsMessageModel.setGroupId(threadId);
        draftsMessageModel.setRecipients(groupRecipientList);
        Intent intent = new Intent(this, BaseDraftHelperService.class);
        intent.putExtra("command", 3);
        intent.putExtra("draftsDataModel", draftsMessageModel);
        startService(intent);
    }

    /**
     * Restores a stored draft: a non-empty snippet fills the main field, and an attachment Uri is
     * shown again with the type derived from the record's website field, as a fresh attachment
     * rather than a resend.
     */
    private void displayDraftMessage(ContactRecord draftsMessageModel) {
        AppLog.logWarning(TAG, "Enter displayDraftMessage..");
        if(null != draftsMessageModel) {
            String snippet = draftsMessageModel.displayName;
            if (null != snippet && !snippet.isEmpty()) {
                AppLog.logWarning(TAG, "snippet: " + snippet);
                typeMessageField.setText(draftsMessageModel.displayName);
            }

            Uri uri = draftsMessageModel.photoUri;
            if (null != uri) {
                AppLog.logWarning(TAG, "attachmentUri: " + uri);
                displayAttachmentView(uri, AttachmentInfo.getAttachmentType(draftsMessageModel.website),
                        false, null,0);
            }
        }
    }

    /**
     * Sends command 2 to the draft service with a new result receiver that runs on the main
     * thread. The answer reaches onResult only while the listener is attached; onStop detaches it.
     */
    private void getDraftMessage() {
        AppLog.logWarning(TAG, "Enter getDraftMessage..");
        draftResultReceiver = new DraftMessageResultReceiver(new Handler());
        draftResultReceiver.setListener(this);
        DraftsMessageModel draftsMessageModel = new DraftsMessageModel();
        draftsMessageModel.setGroupId(threadId);
        draftsMessageModel.setRecipients(groupRecipientList);
        Intent intent = new Intent(this, BaseDraftHelperService.class);
        intent.putExtra("command", 2);
        intent.putExtra("receiver", draftResultReceiver);
        intent.putExtra("draftsDataModel", draftsMessageModel);
        startService(intent);
    }

    /**
     * Stores the composer as a draft for this thread. It does nothing when the thread no longer
     * exists or the member list is empty. The text is trimmed and taken from the caption field
     * when there is an attachment; the pending model's Uri and content type are added when there
     * is one. Command 3 is sent first, then command 1 carrying the new draft.
     */
    private void saveDraftMessage() {
        AppLog.logWarning(TAG, "Enter saveDraftsMessage..");
        boolean isThreadExists = Engine.initPlugins().getMessagingService().hasThread(threadId);

        if (isThreadExists == false) {
            AppLog.logWarning(TAG,"Thread does not exists. Do not save any draft message");
            return;
        }

        if(null != groupRecipientList && groupRecipientList.size() > 0) {
            AppLog.logWarning(TAG, "groupId: " + groupId);
            DraftsMessageModel draftsMessageModel = new DraftsMessageModel();
            draftsMessageModel.setGroupId(threadId);
            draftsMessageModel.setRecipients(groupRecipientList);
            String message;
            if(!hasAttachment) {
                message = typeMessageField.getText().toString().trim();
            } else {
                message = textMessageAttachmentField.getText().toString().trim();
            }

            AppLog.logWarning(TAG, "message: " + message);
            draftsMessageModel.setMessage(message);
            if (null != pendingAttachmentModel) {
                AppLog.logWarning(TAG, "attachmentUri: " + pendingAttachmentModel.getUri()
                        + " attachment contentType: " + pendingAttachmentModel.getContentType());
                draftsMessageModel.setAttachmentUri(pendingAttachmentModel.getUri());
                draftsMessageModel.setAttachmentType(pendingAttachmentModel.getContentType());
            }
            saveDraftMessageModel();
            Intent intent = new Intent(this, BaseDraftHelperService.class);
            intent.putExtra("command", 1);
            intent.putExtra("draftsDataModel", draftsMessageModel);
            startService(intent);
        } else{
            AppLog.logWarning(TAG, "no group members found!");
        }
    }

    /**
     * Returns true when the thread does not exist, after showing a toast and finishing; callers
     * return when it is true.
     */
    private boolean checkThreadExists() {
        boolean isThreadDoesNotExists =
                !Engine.initPlugins().getMessagingService().hasThread(threadId);
        AppLog.logWarning(TAG, "isThreadDoesNotExists: " + isThreadDoesNotExists);
        if (isThreadDoesNotExists) {
            Toast.makeText(this, getString(com.ixvolia.ello.R.string.toast_no_conversation),
                    Toast.LENGTH_LONG).show();
            finish();
        }
        return isThreadDoesNotExists;
    }

    /**
     * Reloads the list after a delete and restores the normal action bar. The refresh carries
     * status delete; below API level 19 it and what 10 on the background handler are delayed by
     * 2000 ms.
     */
    private void refreshAfterDelete() {
        if(null != groupAdapter) {
            Message mmtelMessage = uiHandler.obtainMessage(4);
            Bundle c = new Bundle();
            c.putBoolean("needs_refresh", true);
            c.putString("message_status", "delete");
            mmtelMessage.setData(c);
            if (TelephonyUtils.isSdkAtLeast19() != true) {
                attachmentHandler.sendEmptyMessageDelayed(10, 2000L);
                uiHandler.sendMessageDelayed(mmtelMessage, 2000L);
            } else {
                AppLog.logDebug(TAG, "no need to handle for kit kat, marked bas read by library.");
                uiHandler.sendMessage(mmtelMessage);
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(threadColor));
        IxvoliaAppUtils.setStatusBarColor(GroupConversationDetailFragment.this,threadColor);
        groupAdapter.selectionMode = false;
        invalidateOptionsMenu();
    }

    /**
     * Locks the composer while in selection mode: the text field, share button and both send
     * buttons are disabled.
     */
    private void disableInput() {
        if (typeMessageField != null) {
            typeMessageField.setEnabled(false);
        }
        if (shareButton != null) {
            shareButton.setEnabled(false);
        }
        sendButton.setEnabled(false);
        sendButtonSecondary.setEnabled(false);
    }

    /**
     * Unlocks the text field and share button. The send buttons are left to updateSendButton, so
     * they turn on only when there is content to send.
     */
    private void enableInput() {
        if (typeMessageField != null) {
            typeMessageField.setEnabled(true);
        }

        if (shareButton != null) {
            shareButton.setEnabled(true);
        }
        updateSendButton();
    }

    /**
     * Triggers a full load of the conversation: the shared ConversationLists.isLoaded flag is
     * cleared and a refresh runs with no event id or type and change type 3.
     */
    private void loadConversationList2() {
        AppLog.logWarning(TAG, "Enter handleConvDetailListForming ");

        sendRequested = true;
        ConversationLists.isLoaded = false;
        refreshGroupConversationDetailView(true, false, -1, -1, 3);
        AppLog.logWarning(TAG, "Exit handleConvDetailListForming ");
    }

    /**
     * Arguments for ThumbnailTask: the image Uri, whether this is a resend, and the stored
     * attachment type string.
     */
    private class DisplayAttachmentInfo {
        Uri attachmentUri;
        boolean isMmsResend;
        String attachTypeString;

        public DisplayAttachmentInfo(String attachTypeString, boolean isMmsResend, Uri attachmentUri) {
            this.attachmentUri = attachmentUri;
            this.isMmsResend = isMmsResend;
            this.attachTypeString = attachTypeString;
            AppLog.logDebug(TAG, "DisplayAttachmentInfo: mAttachmentUri=" + this.attachmentUri
                    + " mIsMMSResend=" + this.isMmsResend + " mAttachTypeString= " + this.attachTypeString);
        }
    }

    /**
     * Decodes an image attachment off the main thread. While it runs the send button is disabled
     * and the progress dialog shown; the result decides whether the image is attached, and whether
     * it must first be compressed.
     */
    private class ThumbnailTask extends AsyncTask<DisplayAttachmentInfo, Void, ImageAttachmentModel> {
        Uri attachmentUri = null;

        @Override
        protected ImageAttachmentModel doInBackground(DisplayAttachmentInfo... params) {
            AppLog.logDebug(TAG, "CreateImageThumbnail: doInBackground()");
            ImageAttachmentModel model;
            // The Uri is kept on the task so the long-press viewer set in onPostExecute can open
            // the same image.
            attachmentUri = params[0].attachmentUri;

            // A resend builds the model from the Uri's last path segment and the stored type
            // string; a type string without a resend uses the full Uri with that string; otherwise
            // the model is built from the Uri alone.
            if (null != params[0].attachTypeString) {
                if (params[0].isMmsResend) {
                    AppLog.logDebug(TAG, "Resend the MMS message");
                    model = new ImageAttachmentModel(GroupConversationDetailFragment.this, params[0].attachmentUri.getLastPathSegment(),
                            params[0].attachTypeString);
                } else {
                    model = new ImageAttachmentModel(GroupConversationDetailFragment.this, params[0].attachmentUri,
                            params[0].attachTypeString);
                }
            } else {
                model = new ImageAttachmentModel(GroupConversationDetailFragment.this, params[0].attachmentUri);
            }
            return model;
        }

        @Override
        protected void onPostExecute(final ImageAttachmentModel model) {
            AppLog.logDebug(TAG, "CreateImageThumbnail: onPostExecute() ");

            // What 10 on progressDialogHandler ends the progress shown by onPreExecute's what 9.
            progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(10));

            String contentType = model.getContentType();
            Bitmap attachmentThumbnail = model.getThumbnail();

            // An image is attached only when its content type is an image type, its size is above
            // 0 and a thumbnail was produced; anything else shows the file-not-supported toast.
            if ((contentType != null)
                    && (ImageAttachmentModel.isImageType(contentType))
                    && (0 < model.getSize()) && (null != attachmentThumbnail)) {

                pendingAttachmentModel = model;
                createOrReplaceAttachment(model);
                int scaledWidth = TelephonyUtils.getDeviceScaledWidth(GroupConversationDetailFragment.this);
                int scaledHeight = TelephonyUtils.getDeviceScaledHeight(GroupConversationDetailFragment.this);
                int imageWidth = attachmentThumbnail.getWidth();
                int imageHeight = attachmentThumbnail.getHeight();
                int targetImageWidth,targetImageHeight;
                // The thumbnail is scaled to fill the device width when landscape and the height
                // otherwise, keeping the aspect ratio with integer maths. For a 400 by 300 image
                // and a scaled width of 720, the height is 300*720/400 = 540; a square image takes
                // the height branch.
                if(imageWidth > imageHeight ) {
                    targetImageWidth = scaledWidth;
                    targetImageHeight = (imageHeight * targetImageWidth)/imageWidth;
                } else {
                    targetImageHeight = scaledHeight;
                    targetImageWidth = (imageWidth * targetImageHeight)/imageHeight;
                }
                AppLog.logWarning(TAG, "imageWidth : "
                        + imageWidth +" imageHeight : "
                        + imageHeight + " targetImageWidth : "
                        + targetImageWidth +" targetImageHeight : "
                        + targetImageHeight);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
                attachmentImageView.setLayoutParams(lp);
                attachmentImageView.setImageBitmap(attachmentThumbnail);
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);

                if (null != typeMessageField) {
                    typeMessageField.setVisibility(View.GONE);
                    String conversationText = typeMessageField.getText().toString();
                    if (!conversationText.isEmpty() && null != textMessageAttachmentField) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }
                if (null != textMessageAttachmentField) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setFocusedEditText(textMessageAttachmentField);
                }
                if(null != videoPlayIcon) {
                    videoPlayIcon.setVisibility(View.GONE);
                }
                if (null != attachmentContainer) {
                    attachmentContainer.setVisibility(View.VISIBLE);

                    attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            Intent imageViewerIntent = new Intent(Intent.ACTION_VIEW);
                            imageViewerIntent.setDataAndType(attachmentUri,
                                    model.getContentType());
                            try {
                                startActivity(imageViewerIntent);
                            } catch (ActivityNotFoundException e) {
                                AppLog.logVerbose(TAG, "Could not display image : " + e.toString());
                                Toast.makeText(GroupConversationDetailFragment.this, getText(com.ixvolia.ello.R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });


                    // Images above the MMS size limit are compressed into a private copy
                    int maxFileSize = PrefsConfig.Mms.MmsLimits.getMmsMaxFileSize() * 1024;
                    // The limit setting times 1024 is compared with the model size, so a setting
                    // of 300 gives 307200. The copy is named with a unique id and the subtype of
                    // the content type, for example image/jpeg gives id.jpeg, in MMSAttachment
                    // under the app's files directory, and attachmentInfo.source points at it so
                    // sendGroupMms reads the compressed copy.
                    if (model.getSize() > maxFileSize) {
                        String ext = contentType.substring(contentType.
                                indexOf("/") + 1, contentType.length());

                        long i = NumberUtils.nextUniqueId();
                        AppLog.logWarning(TAG, "contentType = " + contentType + " fileExtension = " + ext);

                        String strDir = GroupConversationDetailFragment.this.getFilesDir().getAbsolutePath() + File.separator + "MMSAttachment";
                        AppLog.logWarning(TAG, "getAbsolutePath = " + GroupConversationDetailFragment.this.getFilesDir().getAbsolutePath() + " dirPath = " + strDir);

                        File dir = new File(strDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        } else {
                            AppLog.logDebug(TAG, "directory already exists");
                        }

                        String fileName = i + "." + ext;
                        attachmentInfo.source = dir + "/" + fileName;
                        AppLog.logWarning(TAG, "mAttachmentInfo.mAttachmentImagePath  : " + attachmentInfo.source);

                        File newFile = new File(attachmentInfo.source);

                        CompressParams compressParams = new CompressParams(attachmentUri, newFile, true, model);
                        CompressTask compressTask = new CompressTask();
                        compressTask.execute(compressParams);
                        imageCompressing = true;
                        sendButton.setEnabled(false);
                    } else {
                        // An image within the limit needs no copy, so the send buttons can be
                        // enabled at once.
                        imageCompressing = false;
                        updateSendButton();
                        AppLog.logDebug(TAG, " doInBackground size of the image = " + model.getSize());
                    }
                }
            } else {
                AppLog.logTrace(TAG, "The  ImageAttachmentModel is null");
                Toast.makeText(GroupConversationDetailFragment.this, com.ixvolia.ello.R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
                imageCompressing = false;
                updateSendButton();
            }
            super.onPostExecute(model);
        }

        @Override
        protected void onPreExecute() {
            AppLog.logDebug(TAG, "CreateImageThumbnail: onPreExecute() ");
            sendButton.setEnabled(false);
            imageCompressing = true;
            progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(9));
            super.onPreExecute();
        }
    }

    /**
     * Arguments for CompressTask: source Uri, destination file, whether to compress, and the image
     * model that performs the copy.
     */
    private class CompressParams {
        Uri attachUri;
        File destFile;
        boolean compress;
        ImageAttachmentModel attachmentModel;

        public CompressParams(Uri uri, File file, boolean needsCompress, ImageAttachmentModel model) {
            attachUri = uri;
            destFile = file;
            compress = needsCompress;
            attachmentModel = model;
        }
    }

    /**
     * Copies the image into the destination file on a worker thread, compressing when asked. A
     * missing Uri counts as success without copying; an AppException during the copy counts as
     * failure.
     */
    private class CompressTask extends AsyncTask<CompressParams, Void, Boolean> {

        @Override
        protected Boolean doInBackground(CompressParams... params) {
            Boolean isSuccess = true;

            if(params[0].attachUri != null ) {
                AppLog.logWarning(TAG, " doInBackground params[0].mFile = " + params[0].destFile);
                try {
                    params[0].attachmentModel.copyFile(GroupConversationDetailFragment.this, params[0].attachUri,
                            params[0].destFile, params[0].compress);
                } catch (AppException e) {
                    isSuccess = false;
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            AppLog.logDebug(TAG, " doInBackground onPreExecute(): ");
            sendButton.setEnabled(false);
            imageCompressing = true;
            Toast.makeText(GroupConversationDetailFragment.this, com.ixvolia.ello.R.string.toast_compression_inprogress , Toast.LENGTH_LONG).show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed copy shows a toast and drops the attachment completely. Either way
            // compression ends and the send buttons are recomputed.
            if (result) {
                AppLog.logDebug(TAG, " Image comprssed successfully ");
            } else {
                Toast.makeText(GroupConversationDetailFragment.this, com.ixvolia.ello.R.string.toast_compression_fail, Toast.LENGTH_LONG).show();
                hasAttachment = false;
                refreshAttachmentView();
                removeAttachment();
            }
            imageCompressing = false;
            updateSendButton();
            // With group MMS off, which is the default read here, a toast says the message is
            // being converted to a multimedia message.
            if(!Engine.initPlugins().getConfig().getBoolean(
                    "MMS_GROUP_MMS", false)) {
                Toast.makeText(AppContext.getContext(), com.ixvolia.ello.R.string.toast_converting_to_mm_message, Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Deletes the chosen messages through deleteMessages on a worker thread, behind a dimmed
     * progress dialog that cannot be cancelled. The result on the main thread decides whether the
     * screen refreshes or closes.
     */
    private class DeleteMessagesTask extends AsyncTask<Void, Void, Boolean> {

        private Dialog progressDialog = null;
        private boolean deleteLockedMsg;
        private boolean selectAllMsg;

        DeleteMessagesTask (boolean deleteLockedMsg, boolean selectAllMsg) {
            this.deleteLockedMsg = deleteLockedMsg;
            this.selectAllMsg = selectAllMsg;
        }

        @Override
        protected void onPreExecute () {
            progressDialog =
                    DialogFactory.createProgressDialog(GroupConversationDetailFragment.this,
                            getResources().getString(com.ixvolia.ello.R.string.deleting_messages));

            if(null != progressDialog) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else {
                AppLog.logTrace(TAG, "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean isDeleteSuccess = deleteMessages(deleteLockedMsg, selectAllMsg);

            return isDeleteSuccess;
        }
        @Override
        protected void onPostExecute(Boolean isDeleteSuccess) {
            AppLog.logWarning(TAG, "Enter onPostExecute deleteSuccess: " + isDeleteSuccess);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On success the selection is cleared, input comes back and a success toast is shown.
            if (isDeleteSuccess) {
                needsListRefresh = true;

                groupAdapter.selectAllFlag = false;
                groupAdapter.clearSelectedItems();
                enableInput();

                Toast.makeText(GroupConversationDetailFragment.this, getResources().getString(com.ixvolia.ello.R.string.delete_messages_success),
                        Toast.LENGTH_SHORT).show();

                // Deleting locked messages with select-all empties the thread, so the list and
                // composer are cleared, draft command 3 is sent and the screen closes.
                if (deleteLockedMsg
                        && selectAllMsg) {
                    AppLog.logDebug(TAG,
                            "SelectAllDeleteMessages Success. Finish and close the activity");
                    groupAdapter.clear();
                    saveDraftMessageModel();
                    clearMessageComposer();
                    clearComposer();
                    finish();
                    return;
                }

                // Any other delete that leaves the thread without messages closes the screen the
                // same way; otherwise the list is refreshed and the normal action bar restored.
                boolean isThreadDoesNotExists =
                        !Engine.initPlugins().getMessagingService().hasThread(threadId);
                AppLog.logWarning(TAG, "isThreadDoesNotExists: " + isThreadDoesNotExists);
                if (isThreadDoesNotExists) {
                    groupAdapter.clear();
                    saveDraftMessageModel();
                    clearMessageComposer();
                    clearComposer();
                    finish();
                    return;
                }
                refreshAfterDelete();
            } else {
                AppLog.logTrace(TAG, "DeleteMessages Failed");
                Toast.makeText(GroupConversationDetailFragment.this, getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages),
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(isDeleteSuccess);
        }
    }

}
