/*
 * Shows the list of recent conversations and keeps it current. onCreate registers a receiver for
 * cache, contact, time and error broadcasts, builds the views, requests drafts and does the first
 * load. Each later broadcast or resume can call updateConversationList, which rebuilds both the
 * conversations field and the RecentsConversationAdapter. Selection for deletion is stored in
 * static fields of ConversationListUtil; this class, its adapter callbacks and
 * DeleteConversationsTask all read and write them. On API 19 and later, compose, delete,
 * mark-all-read, blocked numbers and long press show a snackbar unless the app is the default SMS
 * app.
 */
package com.ixvolia.ello.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.ixvolia.ello.message.BaseDraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.ContactService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The activity is its own click listener for the compose button and the listener for draft service
 * results. It is also the ItemListener that the adapter calls back for row taps and checkbox
 * changes.
 */
public class ConversationLists extends AppCompatActivity implements View.OnClickListener,
        DraftMessageResultReceiver.ResultListener, ConversationListUtil.ItemListener {
    /**
     * This static flag lets code outside read visibility without holding an instance. It is set
     * true in onStart and in onCreate once the engine is ready. It is set false in onStop,
     * onDestroy and finishConversationLists.
     */
    public static boolean isActive = false;
    /** Set when a detail screen is destroyed while its refresh task is pending; the task then skips its load. */
    public static boolean sTaskIsCancled = false;
    /**
     * The field is static, so every instance shares it. It starts true, becomes false in onStart,
     * onNewIntent, onCreate and onResume, and becomes true again in onStop. sipReceiver ignores
     * broadcasts while it is true.
     */
    private static boolean isActivityFinished = true;
    private ListView conversationListView = null;
    private FloatingActionButton composeButton = null;

    /**
     * Holds the most recent delete confirmation dialog, so that resetConversationView can close it
     * if it is still showing.
     */
    private Dialog deleteDialog;
    /**
     * These are views of the custom selection-mode action bar. They are null until
     * setMultiSelectionDeleteView first inflates it and are replaced on every later call. That is
     * why updateConversationList checks selectAllCheckBox for null before using it.
     */
    protected AppCompatCheckBox selectAllCheckBox;
    protected ImageView deleteButton;
    protected TextView selectionTitleView;
    protected TextView selectionCountView;
    private Dialog loadingDialog;

    /**
     * Holds the rows in adapter order. updateConversationList replaces it with a new list on every
     * reload. The long-click, item-click and check-change handlers index it by list position, so a
     * position only matches a row until the next reload.
     */
    private List<Contact> conversations;
    /**
     * The adapter is created empty in onCreate and is emptied and refilled from conversations by
     * each updateConversationList.
     */
    private RecentsConversationAdapter conversationAdapter = null;
    /**
     * A new receiver is created on every loadDraftRecents call. onDestroy detaches the listener
     * only from the receiver held at that moment.
     */
    private DraftMessageResultReceiver draftResultReceiver;
    /**
     * True only when the most recent matching cache broadcast was a contact update.
     * updateConversationList reads it to decide whether to set ContactService.contactsUpdated.
     */
    private boolean contactsChanged;
    /**
     * These flags record whether each receiver is registered. Calling unregisterReceiver for a
     * receiver that is not registered throws, so onStop and onDestroy check them first.
     */
    private boolean isReceiverRegistered = false;
    private boolean isDraftReceiverRegistered = false;
    /**
     * Set with ConversationListUtil.deleteMode by setMultiSelectionDeleteView. When true,
     * onCreateOptionsMenu hides search and returns false, so no options menu is shown.
     */
    private boolean isMultiSelectMode = false;
    protected boolean deleteLockedMessages = false;
    /**
     * Scroll position restored after reloads, on resume and on leaving selection mode. onPause
     * captures it, and the scroll listener updates it while the adapter has six or more rows.
     */
    private int firstVisiblePosition;
    /**
     * Number of spaces padLeft puts before the title once isTitlePadded is set. For example, a
     * title of length 8 is padded to width 10.
     */
    private int titlePadding = 2;
    /**
     * Set true when the selection action bar view turns out to sit inside a Toolbar. After that,
     * every plain title shown has titlePadding leading spaces until onCreate resets the flag.
     */
    private boolean isTitlePadded = false;


    private RelativeLayout defaultSmsBanner;
    private ImageView defaultSmsBannerIcon;
    private TextView defaultSmsBannerTitle;
    private TextView defaultSmsBannerSubtitle;

    /**
     * Settings.Secure key read by showDefaultSmsBanner to get the package name of the current
     * default SMS app for the banner icon.
     */
    private String defaultSmsSettingName = "sms_default_application";

    ///////////Client expiry logic/////////////////////////
    private static NotificationManager notificationManager = null;
    /**
     * Both expiry dialogs are kept so that repeated resumes reuse a dialog already showing instead
     * of stacking new ones. The dismiss helpers null them once closed.
     */
    private AlertDialog expiryWarningDialog = null;
    private AlertDialog expiredDialog = null;

    public static boolean isLoaded = false;
    /**
     * Static so that updateConversationList can enable or disable the item after a reload. It
     * stays null until onCreateOptionsMenu first runs, which is why the reload checks for null.
     */
    public static MenuItem markAllReadMenuItem = null;

    /**
     * Set just before onCreate's own load, so the first matching cache broadcast afterwards is
     * consumed instead of reloading again. That broadcast clears the flag, so at most one
     * broadcast is dropped.
     */
    private boolean suppressNextRefresh = false;

    /**
     * Handles an intent delivered to an already running instance. The new intent replaces the one
     * getIntent returns, and the menu is rebuilt so its items reflect the current state.
     */
    @Override
    public void onNewIntent(Intent intent) {
        AppLog.logDebug("SmartChat:ConversationLists", "onNewIntent()");
        isActivityFinished = false;
        setIntent(intent);
        invalidateOptionsMenu();
    }

    /**
     * Because super is not called, the framework's default saving of view hierarchy state is
     * skipped as well.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        AppLog.logDebug("SmartChat:ConversationLists", "onSaveInstanceState()");
        // Nothing is saved across configuration changes.
    }

    @Override
    protected void onResume() {
        AppLog.logDebug("SmartChat:ConversationLists", "onResume()");
        super.onResume();

        // onResume already runs on the main thread, so runOnUiThread executes this block at once
        // rather than posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isActivityFinished = false;

                // If another app holds the default SMS role, any open delete dialog and selection
                // mode are cleared before the list is shown again.
                if (!TelephonyUtils.isDefaultSmsApp()) {
                    resetConversationView();
                }
                // The list reloads only when a detail screen flagged it as stale or the contact
                // service reported updated contacts. Otherwise the rows from the last load stay.
                if (ConversationDetailActivity.needsListRefresh || ContactService.contactsUpdated) {
                    AppLog.logDebug("SmartChat:ConversationLists", "marked message as read conversationdetail need refresh ");
                    updateConversationList(false);
                } else {
                    AppLog.logDebug("SmartChat:ConversationLists", "No need refresh ");
                }
                // Restores the scroll position captured in onPause, whether or not a reload just
                // ran.
                conversationListView.setSelection(firstVisiblePosition);

                // The client version check runs on every resume, so a warning or expired dialog
                // can appear as soon as the user returns to the list.
                showClientVersionPopUp(ConversationLists.this);
                RegistrationRulesUtil.roveInWhenSMSoIPNotEnabled();

                //Checking if smartchat app is default message app
                if (TelephonyUtils.isSdkAtLeast19()) {
                    // On API 19 and later, the banner appears and delete mode is switched off
                    // whenever another app is the default SMS app. Below 19 the banner is always
                    // hidden.
                    if (!TelephonyUtils.isDefaultSmsApp()) {
                        showDefaultSmsBanner();
                        ConversationListUtil.deleteMode = false;
                    } else {
                        hideDefaultSmsBanner();
                    }
                } else {
                    hideDefaultSmsBanner();
                }

                //Remove that progress bar from here if Loading...
                if (loadingDialog != null) {
                    // A loading dialog left over is closed here and its reference dropped, so it
                    // is dismissed at most once.
                    AppLog.logWarning("SmartChat:ConversationLists", "Dismiss CLV progressbar from here");
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }


                AppLog.logWarning("SmartChat:ConversationLists", "Exit onResume()");
            }
        });
    }

    //Handling default app selection of app
    private void handleDefaultAppSelection(boolean isDefaultAppSelected) {
        // Both branches store true for USER_CONF_DEFAULT_SMS_SETTING_PREFS and commit it. When
        // true, it asks TelephonyUtils to request the default SMS role and then puts the
        // play-tone/vibrate preference. When false, it hands off to RegistrationRulesUtil. Both
        // paths end with the doze-mode permission check.
        AppLog.logWarning("SmartChat:ConversationLists", "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
        if (isDefaultAppSelected) {

            Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            Engine.initPlugins().getConfig().commit();

            TelephonyUtils.requestDefaultSmsApp(this);
            Engine.initPlugins().getConfig().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);

        } else {
            Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            Engine.initPlugins().getConfig().commit();

            RegistrationRulesUtil.onDefaultMessagingDisabled(this);
        }
        IxvoliaAppUtils.checkDozeModePermissions(SmartChatApplication.getContext());
    }


    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the screen
     * is stopped in the background. Cache, event, contact, settings and time/date actions reload
     * from ProviderUtil unless suppressed. The initial cache action reloads from the messaging
     * service. A database error swaps the list for the error layout.
     */
    private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.logWarning("SmartChat:ConversationLists",
                    "updateConversationList Task mEventReceiver onReceive : action : " + action);
            if (action.equals("com.selnevan.ello.ACTION_CACHE_UPDATE") || action.equals("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE") ||
                    action.equals("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE") || action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")
                    || action.equals("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE") || action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_DATE_CHANGED) || action.equals(MessagingIntents.CONVERSATION_CACHE_UPDATE_INTENT)) {
                // Consumes the one-time suppression set in onCreate. This broadcast is skipped and
                // the flag cleared, so the next matching broadcast reloads normally.
                if (!suppressNextRefresh) {
                    updateConversationList(false);
                } else {
                    suppressNextRefresh = false;
                }

                // These flags are set after the reload above. They therefore affect the next
                // updateConversationList call, not the one just made. A contact update clears the
                // detail screen's refresh request and records that contacts changed.
                if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                    AppLog.logDebug("SmartChat:ConversationLists",
                            "Call handleUpdatedContacts ConversationListUtil.mLruCache ACTION_CONTACT_UPDATE : ");
                    ConversationDetailActivity.needsListRefresh = false;
                    contactsChanged = true;
                } else
                    contactsChanged = false;


            } else if (action.equals(MessagingIntents.CONVERSATION_INITIAL_CACHE_UPDATE_INTENT)) {
                // Reads straight from the messaging service instead of ProviderUtil. With
                // contactsChanged false and needsListRefresh true, the check in
                // updateConversationList is false, so ContactService.contactsUpdated is left as it
                // was.
                AppLog.logDebug("SmartChat:ConversationLists",
                        "BENCHMARKING: loadRecentsConversationsDataFromNative INTENT_CONVERSATION_INITIAL_CACHE_UPDATE");
                contactsChanged = false;
                ConversationDetailActivity.needsListRefresh = true;
                updateConversationList(true);

            } else if (action.equals(MessagingIntents.DB_ERROR_INTENT)) {
                // Hides both the list and its empty view and shows the error layout in their
                // place.
                AppLog.logDebug("SmartChat:ConversationLists", "received INTENT_SHOW_DB_ERROR");
                conversationListView.getEmptyView().setVisibility(View.GONE);
                conversationListView.setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.mLyl_empty)).setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * Closes this screen when finishConversationLists broadcasts. It is registered only between
     * onStart and onStop, so only a started instance receives the broadcast.
     */
    private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppLog.logWarning("SmartChat:ConversationLists", "Enter finishActivityReceiver");
            finish();
        }
    };

    private final BroadcastReceiver sipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logWarning("SmartChat:ConversationLists",
                    "mSipReceiver : onReceive Enter; isActivityFinished : " + isActivityFinished);
            // Events are ignored while isActivityFinished is true, that is, after onStop and
            // before the next start or resume.
            if (!isActivityFinished) {
                String action = intent.getAction();
                AppLog.logWarning("SmartChat:ConversationLists",
                        "mSipReceiver onReceive : action : " + action);
                // Registration Event

                if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
                    // For a registration change, the event arguments come from the
                    // NgnEventArgs.EXTRA_ARGS parcelable. A missing extra is logged and the method
                    // returns.
                    NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
                    if (args == null) {
                        AppLog.logTrace("SmartChat:ConversationLists", "Invalid event args");
                        return;
                    }
                }

            } else {
                AppLog.logWarning("SmartChat:ConversationLists",
                        "mSipReceiver : out of loop :: isActivityFinished : " + isActivityFinished);
            }
        }
    };

    /**
     * Retrieve the unsent draft messages
     */
    private void loadDraftRecents() {
        // Starts BaseDraftHelperService with command 4 and a new DraftMessageResultReceiver whose
        // listener is this activity. The receiver's Handler is created on the calling thread,
        // which is the main thread for all callers here, so replies reach onResult on that thread.
        AppLog.logWarning("SmartChat:ConversationLists", "getUpdatedRecentsForDraft");
        draftResultReceiver = new DraftMessageResultReceiver(new Handler());
        draftResultReceiver.setListener(this);

        final Intent serviceIntent = new Intent(ConversationLists.this, BaseDraftHelperService.class);
        serviceIntent.putExtra("command", 4);
        serviceIntent.putExtra("receiver", draftResultReceiver);

        startService(serviceIntent);
    }

    /**
     * Registered for the draftscreated and draftsrefresh actions. draftscreated also shows the
     * saved-as-draft toast. Either action re-queries drafts through loadDraftRecents.
     */
    private final BroadcastReceiver draftEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logWarning("SmartChat:ConversationLists", "mDraftEventReceiver : onReceive Enter==>" + intent.getAction());
            if (intent != null && intent.getAction().equals("com.selnevan.ello.draftscreated")) {
                Toast.makeText(ConversationLists.this, com.ixvolia.ello.R.string.str_toast_saved_as_draft, Toast.LENGTH_SHORT).show();
            }
            loadDraftRecents();
        }
    };


    @Override
    public void onBackPressed() {
        AppLog.logWarning("SmartChat:ConversationLists", "Back button pressed");
        // In selection mode, Back leaves the mode and rebuilds the menu instead of closing the
        // screen.
        if (ConversationListUtil.deleteMode) {
            exitMultiSelectionMode();
            invalidateOptionsMenu();
        }
        else
            super.onBackPressed();
    }


    @Override
    protected void onPause() {
        AppLog.logDebug("SmartChat:ConversationLists", "onPause()");
        super.onPause();
        // Saves the scroll position for onResume and the next reload. Clearing needsListRefresh
        // here means only a detail screen opened after this pause can request a reload on the next
        // resume.
        firstVisiblePosition = conversationListView.getFirstVisiblePosition();
        ConversationDetailActivity.needsListRefresh = false;
    }

    @Override
    protected void onStart() {

        AppLog.logDebug("SmartChat:ConversationLists", "onStart()");
        super.onStart();
        isActive = true;
        isActivityFinished = false;

        // These two receivers are meant to work only while the screen is started. onStop removes
        // both, guarded by isReceiverRegistered.
        registerReceiver(finishActivityReceiver, new IntentFilter(
                "com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS"));

        registerForSipEvents();
        isReceiverRegistered = true;


    }

    @Override
    protected void onStop() {
        AppLog.logDebug("SmartChat:ConversationLists", "onStop()");
        super.onStop();

        isActivityFinished = true;
        isActive = false;
        // The flag keeps a stop without a matching start from calling unregisterReceiver on
        // receivers that are not registered.
        if (isReceiverRegistered) {
            unregisterReceiver(finishActivityReceiver);
            unregisterReceiver(sipReceiver);
            isReceiverRegistered = false;
        }
        IxvoliaAppUtils.checkDozeModePermissions(SmartChatApplication.getContext());
    }

    /**
     * Builds the filter for conversationUpdateReceiver. It is called only from onCreate, and the
     * registration lasts until onDestroy.
     */
    private void registerConversationUpdateReceiver() {
        AppLog.logWarning("SmartChat:ConversationLists", "register for converaation cache Update");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE");
        intentFilter.addAction("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE");
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        intentFilter.addAction("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE");
        intentFilter.addAction(MessagingIntents.CONVERSATION_CACHE_UPDATE_INTENT);
        intentFilter.addAction("CELLULAR_SERVICE_STATUS");
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(MessagingIntents.CONVERSATION_INITIAL_CACHE_UPDATE_INTENT);
        intentFilter.addAction(MessagingIntents.DB_ERROR_INTENT);
        registerReceiver(conversationUpdateReceiver, intentFilter);
    }

    /**
     * Function to display client expiry warning pop-up if the current client is in expiry warning period or client expired pop-up if client version
     * expired
     *
     * @param activity the current Activity
     */
    private boolean showClientVersionPopUp(final Context activity) {
        // Checks three exclusive states in order: warning period, expired, then valid. In the
        // warning period it closes any expired dialog and shows the notification. When expired, it
        // closes the warning and shows the expired notification. When valid, it cancels the
        // notification and closes both dialogs. Returns true only when it showed a new dialog on
        // this call.
        AppLog.logWarning("SmartChat:ConversationLists", "inside displayClientVersionPopUp()");

        if (ClientVersionExpiryUtils.isInClientVersionExpiryWarningPeriod()) {
            AppLog.logWarning("SmartChat:ConversationLists",
                    "displayClientVersionPopUp()  Client is in version expiry warning period");
            dismissExpiredDialog();
            ClientVersionExpiryUtils.showVersionExpiryNotification();

            if (ClientVersionExpiryUtils.shouldShowWarningPopup()) {
                AppLog.logWarning("SmartChat:ConversationLists",
                        "displayClientVersionPopUp()  ok to show warning pop-up");
                // A warning dialog is created only if the helper allows it and none is showing.
                // The current date is then recorded as the popup display date.
                if (expiryWarningDialog == null || !expiryWarningDialog.isShowing()) {
                    expiryWarningDialog = ClientVersionExpiryUtils
                            .createVersionExpiryWarningPopup((Context) activity);
                    ClientVersionExpiryUtils.setPopupDisplayDate(ClientVersionExpiryUtils.getCurrentDate());
                    expiryWarningDialog.show();
                    return true;
                }
            }
        } else {
            if (ClientVersionExpiryUtils.isClientVersionExpired2()) {
                AppLog.logWarning("SmartChat:ConversationLists",
                        "displayClientVersionPopUp()  Client version expired");
                dismissExpiryWarning();
                ClientVersionExpiryUtils.showExpiredNotification();
                if (expiredDialog == null || !expiredDialog.isShowing()) {
                    AppLog.logWarning("SmartChat:ConversationLists",
                            "displayClientVersionPopUp()  unRegistering");
                    // The SIP stack is unregistered only when SipService.elloCallAvailable is set.
                    // This happens before the expired dialog is created.
                    if (SipService.elloCallAvailable) {
                        Engine.initPlugins().getStackSettings().unRegister();
                    }
                    AppLog.logWarning("SmartChat:ConversationLists",
                            "displayClientVersionPopUp()  showing client expired pop-up");
                    expiredDialog = ClientVersionExpiryUtils
                            .createClientVersionExpiredPopup2(activity);
                    // Returning true consumes every key, so keys cannot close the dialog on their
                    // own. Back finishes this activity and dismisses the dialog.
                    expiredDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {

                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                finish();
                                dialog.dismiss();
                            }
                            return true;
                        }
                    });
                    expiredDialog.show();
                    return true;
                }
            } else {
                AppLog.logWarning("SmartChat:ConversationLists",
                        "displayClientVersionPopUp()  Client version check is ok");
                // Incase if the version upgraded then clear the notification
                ClientVersionExpiryUtils.cancelVersionExpiryNotification();
                dismissExpiryWarning();
                dismissExpiredDialog();
            }
        }
        return false;
    }

    /**
     * The reference is dropped only after a showing dialog is dismissed. A dialog that exists but
     * is not showing keeps its reference, and showClientVersionPopUp treats it like none because
     * it also checks isShowing. dismissExpiredDialog follows the same rule.
     */
    private void dismissExpiryWarning() {
        if (expiryWarningDialog != null && expiryWarningDialog.isShowing()) {
            expiryWarningDialog.dismiss();
            expiryWarningDialog = null;
        }
    }

    private void dismissExpiredDialog() {
        if (expiredDialog != null && expiredDialog.isShowing()) {
            expiredDialog.dismiss();
            expiredDialog = null;
        }
    }

    /**
     * Cancels the notification with ClientVersionExpiryUtils.notificationId through the static
     * notificationManager. Does nothing while that field is null.
     */
    public static void clearNotification() {
        AppLog.logWarning("SmartChat:ConversationLists", "clearNotification()");
        if (notificationManager != null) {
            notificationManager.cancel(ClientVersionExpiryUtils.notificationId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        AppLog.logWarning("SmartChat:ConversationLists", "onConfigurationChanged()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("SmartChat:ConversationLists", "onCreate()");
        super.onCreate(savedInstanceState);

        // If phase two of the engine has not started, the screen starts MessagesLauncher and
        // finishes, and none of the views or receivers below are set up. onDestroy checks the same
        // condition before unregistering.
        if (!Engine.initPlugins().isPhase2Started()) {
            AppLog.logWarning("SmartChat:ConversationLists",
                    "Engine is not started, so exiting");
            Intent i = new Intent(AppContext.getContext(), MessagesLauncher.class);
            startActivity(i);
            finish();
        } else {
            registerConversationUpdateReceiver();
            isActive = true;

            isTitlePadded = false;
            setContentView(R.layout.conversation_list_view_layout);

            defaultSmsBanner = (RelativeLayout) findViewById(R.id.mRel_default_sms_banner);
            defaultSmsBannerIcon = (ImageView) findViewById(R.id.mImg_default_sms_banner_icon);
            defaultSmsBannerTitle = (TextView) findViewById(R.id.mTxt_default_sms_banner_title);
            defaultSmsBannerSubtitle = (TextView) findViewById(R.id.mTxt_default_sms_banner_subtitle);

            composeButton = (FloatingActionButton) findViewById(R.id.mFab_compose);
            composeButton.setOnClickListener(this);
            // Tints the compose button with the accent color: through the view's own setter on
            // Lollipop and later, and through ViewCompat on older versions.
            if (FeatureChecker.isLollipopOrLater()) {
                composeButton.setBackgroundTintList(ColorStateList.valueOf(AppContext.getContext()
                        .getResources().getColor(R.color.colorAccent)));
            } else {
                ViewCompat.setBackgroundTintList(composeButton, ColorStateList.valueOf(AppContext.getContext()
                        .getResources().getColor(R.color.colorAccent)));
            }

            Notifications.initialize(ConversationLists.this);

            conversationListView = (ListView) findViewById(R.id.conversation_list);

            conversationListView.setEmptyView((LinearLayout) findViewById(android.R.id.empty));
            // The adapter starts empty. It is filled by updateConversationList and redrawn with
            // notifyDataSetChanged after selection changes.
            conversationAdapter = new RecentsConversationAdapter(this, getLayoutInflater(), getSupportFragmentManager(), this);
            conversationListView.setAdapter(conversationAdapter);
            conversationAdapter.notifyDataSetChanged();
            loadDraftRecents();
            isActivityFinished = false;


            conversationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, View v,
                                               int position, long id) {
                    // On API 19 and later without the default SMS role, a long press only shows
                    // the snackbar. Otherwise, outside delete mode and with rows loaded, it checks
                    // the pressed row and enters selection mode.
                    if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                        showActionSnackbar();
                    } else {

                        if (!ConversationListUtil.deleteMode && conversations != null && conversations.size() > 0) {
                            Contact tempConv = conversations.get(position);
                            AppLog.logWarning("SmartChat:ConversationLists",
                                    "tempConv onItemLongClick isChecked: " + tempConv.isChecked + " tempConv.snippet: " + tempConv.snippet);

                            tempConv.isChecked = true;
                            setMultiSelectionDeleteView();
                            conversationAdapter.notifyDataSetChanged();
                        }
                    }

                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

            conversationListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Tracks the position only when the adapter holds at least six rows. For
                    // example, with four rows the value captured in onPause stays in use.
                    if (conversationAdapter.getCount() >= 6) {
                        firstVisiblePosition = firstVisibleItem;
                        AppLog.logWarning("SmartChat:ConversationLists",
                                "listView.setOnScrollListener onScroll firstVisibleItem==>" + firstVisiblePosition);
                    }
                }
            });

            IxvoliaAppUtils.setStatusBarColor(ConversationLists.this, getResources().getColor
                    (R.color.primary));

            // Suppression is set before this first load so the first matching broadcast does not
            // reload again. exitMultiSelectionMode must come after the load, because it iterates
            // the conversations list that the load assigns. It clears any selection left in
            // ConversationListUtil's static state.
            suppressNextRefresh = true;
            updateConversationList(false);
            exitMultiSelectionMode();

            // The draft receiver is registered only here; onDestroy unregisters it when
            // isDraftReceiverRegistered is set.
            registerForDraftEvents();
            isDraftReceiverRegistered = true;

            invalidateOptionsMenu();

        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showDefaultSmsBanner() {
        // Makes the banner visible first, then fills it from the current default SMS app. The icon
        // comes from the package in the Settings.Secure key, and the label from
        // Telephony.Sms.getDefaultSmsPackage. All of it is skipped when the key yields no package
        // name.
        defaultSmsBanner.setVisibility(View.VISIBLE);

        Drawable defaultSmsPackageImage = null;
        String defaultSmsPkgName = Settings.Secure.getString(ConversationLists.this.getContentResolver(), defaultSmsSettingName);
        AppLog.logWarning("SmartChat:ConversationLists", "Default SMS app PkgName: " + defaultSmsPkgName);
        if (defaultSmsPkgName != null) {
            try {
                // If the package cannot be found, the exception is printed and the icon keeps its
                // previous image. The label lookup below still runs.
                defaultSmsPackageImage = this.getPackageManager().getApplicationIcon(defaultSmsPkgName);
                defaultSmsBannerIcon.setImageDrawable(defaultSmsPackageImage);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            PackageManager pm = getApplicationContext().getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(Telephony.Sms.getDefaultSmsPackage(getApplicationContext()), 0);
                // The label falls back to the unknown string in parentheses when no
                // ApplicationInfo is returned. A NameNotFoundException skips both texts, leaving
                // the title and subtitle as they were.
                final String defaultSmsPkgLabel = (String) ((ai != null) ? pm.getApplicationLabel(ai) :
                        String.format("(%s)", this.getString(com.ixvolia.ello.R.string
                                .unknown)));
                defaultSmsBannerTitle.setText(String.format(this.getResources().getString(com.ixvolia.ello.R.string.mTxt_default_sms_banner_title), defaultSmsPkgLabel));
                defaultSmsBannerSubtitle.setText(String.format(String.format(this.getResources().getString(com.ixvolia.ello.R.string.mTxt_default_sms_banner_subtitle),
                        this.getString(com.ixvolia.ello.R.string
                                .messaging_app_name))));
            } catch (PackageManager.NameNotFoundException e) {
                // Banner texts stay unchanged
            }
        }

        // The click listener is installed again on each call. Tapping the banner starts the
        // default-app request.
        defaultSmsBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDefaultAppSelection(true);
            }
        });
    }

    private void hideDefaultSmsBanner() {
        defaultSmsBanner.setVisibility(View.GONE);
    }

    /**
     * Shown wherever an action needs the default SMS role. Its action button starts the same
     * request as the banner. The app name is formatted into the title, the action text is yellow,
     * and the message text uses light_primary_text.
     */
    private void showActionSnackbar() {
        Snackbar snackbar = Snackbar
                .make((CoordinatorLayout) findViewById(R.id.mCoordinatorLayout), String.format(String.format(this.getResources().getString(com.ixvolia.ello.R.string
                        .snackbar_title), this
                        .getString(com.ixvolia.ello.R.string.app_name))), Snackbar.LENGTH_LONG)
                .setAction(com.ixvolia.ello.R.string.snackbar_action_button_title, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleDefaultAppSelection(true);
                    }
                });
        snackbar.setActionTextColor(Color.YELLOW);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().
                getColor(R.color.light_primary_text));
        snackbar.show();
    }

    /**
     * Runs again on every invalidateOptionsMenu. Visibility and enabled state are recomputed each
     * time from conversations, the unread state, the API level, the hardware menu key and
     * isMultiSelectMode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conversation_list, menu);

        MenuItem mInitDeleteHistory = menu.findItem(R.id.action_delete);
        MenuItem mInitSearch = menu.findItem(R.id.action_search);

        final MenuItem blockNumberMenuItem = menu.findItem(R.id.action_blocked_numbers);
        markAllReadMenuItem = menu.findItem(R.id.action_mark_all_as_read);
        // The blocked numbers item is hidden below API 19.
        if (!TelephonyUtils.isSdkAtLeast19()) {
            AppLog.logWarning("SmartChat:ConversationLists",
                    "It is kit-kat and below device so not showing block number menu");
            blockNumberMenuItem.setVisible(false);
        }

        // Collapse the search on devices with a hardware menu key.
        if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
            AppLog.logWarning("SmartChat:ConversationLists",
                    "OS less than kitkat. Disabling search on Actionbar.");
            mInitSearch.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        // Delete is shown only when at least one conversation is loaded.
        if (conversations != null && conversations.size() > 0) {

            mInitDeleteHistory.setVisible(true);
        } else {
            mInitDeleteHistory.setVisible(false);
        }

        //To enable/disable mark_all_as_read menu item
        if (Engine.initPlugins().getMessagingService().hasUnreadMessages()) {
            // The mark-all-read item is enabled only while the messaging service reports unread
            // messages. updateConversationList repeats this check after each reload.
            markAllReadMenuItem.setEnabled(true);
        } else {
            markAllReadMenuItem.setEnabled(false);
        }

        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(this.getComponentName()));
        // Custom cursor drawable for the search field
        AppCompatAutoCompleteTextView searchTextView = (AppCompatAutoCompleteTextView) searchView
                .findViewById(R.id.search_src_text);
        // Uses reflection on TextView's private mCursorDrawableRes field to set the search cursor
        // drawable. Any exception is logged and the default cursor remains.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
        } catch (Exception e) {
            AppLog.logWarning("SmartChat:ConversationLists", " Error " + e.toString());
        }
        // In selection mode, search is hidden and false is returned, so the framework shows no
        // menu. Otherwise the superclass result decides.
        if (isMultiSelectMode) {
            mInitSearch.setVisible(false);
            return false;
        } else {
            mInitSearch.setVisible(true);
            return super.onCreateOptionsMenu(menu);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // Every handled id returns true. Home is accepted but does nothing, and unknown ids go
            // to the superclass.
            case android.R.id.home:
                break;

            case R.id.action_settings:
                AppLog.logWarning("SmartChat:ConversationLists", "Settings");
                ConversationListUtil.launchActivity(ConversationLists.this, 6, 0);
                break;
            case R.id.action_mark_all_as_read:
                AppLog.logWarning("SmartChat:ConversationLists", "Mark all as read");

                // On API 19 and later, marking needs the default SMS role; below 19 it always
                // proceeds. After marking, a notification update broadcast goes out with all three
                // flags false and a toast confirms.
                if (TelephonyUtils.isSdkAtLeast19()) {
                    if (!TelephonyUtils.isDefaultSmsApp()) {
                        showActionSnackbar();
                    } else {
                        Engine.initPlugins().getMessagingService().markAllAsRead();
                        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
                        Toast.makeText(ConversationLists.this, this.getResources().getString(com.ixvolia.ello.R.string
                                .toast_mark_clv_messages_as_read_done), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Engine.initPlugins().getMessagingService().markAllAsRead();
                    MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
                    Toast.makeText(ConversationLists.this, this.getResources().getString(com.ixvolia.ello.R.string
                            .toast_mark_clv_messages_as_read_done), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_delete:
                AppLog.logWarning("SmartChat:ConversationLists", "action_delete");
                // The delete item toggles selection mode when rows exist. In delete mode it leaves
                // and rebuilds the menu. Otherwise it enters through setMultiSelectionDeleteView,
                // which rebuilds the menu itself.
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showActionSnackbar();
                } else {
                    if (conversations != null && conversations.size() > 0) {
                        if (ConversationListUtil.deleteMode) {
                            exitMultiSelectionMode();
                            invalidateOptionsMenu();
                        } else {
                            setMultiSelectionDeleteView();

                        }
                        conversationAdapter.notifyDataSetChanged();

                    }
                }
                break;
            case R.id.action_blocked_numbers:
                AppLog.logWarning("SmartChat:ConversationLists", "action_blocked_numbers");
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showActionSnackbar();
                } else {
                    Intent blockedListScreen = new Intent(AppContext.getContext(), BlockedNumbersListScreen.class);
                    startActivity(blockedListScreen);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Called from onResume when another app holds the default SMS role. Closes a showing delete
     * dialog, leaves selection mode and refreshes the menu.
     */
    private void resetConversationView() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        exitMultiSelectionMode();
        invalidateOptionsMenu();
    }

    /**
     * Builds a new confirmation dialog on each call and replaces deleteDialog. With select-all
     * checked, the text says all threads will go. One selection uses the single-conversation text.
     * Otherwise the count comes first, so 3 selections give "3 " followed by the plural string.
     * deleteLockedMessages starts false each time and follows the locked checkbox.
     */
    private void showDeleteConfirmDialog() {
        deleteLockedMessages = false;
        deleteDialog = new Dialog(this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.custom_dialog_delete_conversation);
        TextView mTxt2 = (TextView) deleteDialog.findViewById(R.id.mTxt2);

        if (selectAllCheckBox.isChecked()) {
            mTxt2.setText(this.getResources().getString(com.ixvolia.ello.R.string.all_threads_will_be_deleted));
        } else {
            int deleteConCount = ConversationListUtil.getSelectedConversations().size();
            if (deleteConCount == 1)
                mTxt2.setText(this.getResources().getString(com.ixvolia.ello.R.string.this_conv_will_be_deleted));
            else {
                mTxt2.setText(ConversationListUtil.getSelectedConversations().size() + " " + this.getResources().getString(com.ixvolia.ello.R.string
                        .conversations_will_be_deleted));
            }
        }

        Button mDialogCancelBtn = (Button) deleteDialog.findViewById(R.id.dialog_cancel_btn);
        Button mDialogDeleteBtn = (Button) deleteDialog.findViewById(R.id.dialog_delete_btn);
        final CheckBox mLockMsgChk = (CheckBox) deleteDialog.findViewById(R.id.mChk_locked);

        // The locked checkbox appears only if the messaging service finds locked messages in the
        // current selection. While it is hidden, deleteLockedMessages stays false.
        boolean hasLockedMessages = Engine.initPlugins().getMessagingService().hasLockedMessages(ConversationListUtil.getSelectedConversations());

        AppLog.logWarning("SmartChat:ConversationLists",
                "show_delete_all_popup onClick isLocked: " + hasLockedMessages);
        if (hasLockedMessages) {
            mLockMsgChk.setVisibility(View.VISIBLE);

        } else {
            mLockMsgChk.setVisibility(View.GONE);
        }


        mLockMsgChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deleteLockedMessages = true;
                } else {
                    deleteLockedMessages = false;
                }
            }
        });

        mDialogCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        mDialogDeleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                AppLog.logWarning("SmartChat:ConversationLists",
                        "onClick deleteLockedMsg: " + deleteLockedMessages + " mChk_all.isChecked(): " + selectAllCheckBox.isChecked());
                try {
                    // Only exceptions raised while building or starting the task reach this catch.
                    // A failed deletion instead arrives as a false result in onPostExecute.
                    new DeleteConversationsTask(deleteLockedMessages, selectAllCheckBox.isChecked()).execute();
                } catch (Exception e) {
                    AppLog.logWarning("SmartChat:ConversationLists",
                            "Exception in deleting messages: " + e.getMessage());
                    Toast.makeText(ConversationLists.this,
                            ConversationLists.this.getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages), Toast.LENGTH_SHORT).show();
                }
            }
        });
        deleteDialog.show();
    }

    /**
     * Sends one BaseDraftHelperService request with command 3 per selected conversation. Each
     * request carries a DraftsMessageModel keyed by group id. The loop iterates a copy of the set.
     * It runs on the delete task's background thread.
     */
    private void deleteDraftMessages(HashSet<Contact> selectedConvs) {
        AppLog.logWarning("SmartChat:ConversationLists", "Enter deleteDraftMessages");

        NgnPhoneNumber number = null;

        CopyOnWriteArrayList<Contact> tempData = new CopyOnWriteArrayList<Contact>
                (selectedConvs);

        if (tempData != null && tempData.size() > 0) {
            for (Contact tempConv : tempData) {
                DraftsMessageModel draftsData = new DraftsMessageModel();
                draftsData.setGroupId(tempConv.groupId);
                // Picks the draft's number. With several numbers, the number comes from the
                // messaging service for the thread. With exactly one, that number is used. With
                // none, the raw address is used if present; otherwise no number is set.
                number = (tempConv.phoneNumbers != null && tempConv.phoneNumbers.size() > 0)
                        ? tempConv.phoneNumbers.iterator().next() : null;
                if (tempConv.phoneNumbers != null && tempConv.phoneNumbers.size() > 0
                        && number != null) {
                    if (tempConv.phoneNumbers.size() > 1) {
                        try {
                            String messagingNumber = Engine.initPlugins().getMessagingService().getNumberForThread(tempConv.threadId);
                            AppLog.logDebug("SmartChat:ConversationLists", "getDraftMessage messagingNumber: " +
                                    messagingNumber);
                            draftsData.setPhoneNumber(new NgnPhoneNumber(messagingNumber));
                        } catch (NumberFormatException e) {
                            // The request below is still sent after this exception, only without a
                            // phone number in the model.
                            AppLog.logTrace("SmartChat:ConversationLists",
                                    "getDraftMessage Invalid thread Id so not proceeding.");
                            e.printStackTrace();
                        }
                    } else {
                        AppLog.logDebug("SmartChat:ConversationLists", "getDraftMessage contactNumber: "
                                + number);
                        draftsData.setPhoneNumber(number);
                    }
                } else if (tempConv.address != null) {
                    draftsData.setPhoneNumber(new NgnPhoneNumber(tempConv.address));
                }
                Intent i = new Intent(ConversationLists.this, BaseDraftHelperService.class);
                i.putExtra("command", 3);
                i.putExtra("draftsDataModel", draftsData);
                startService(i);
            }
        }
    }

    /**
     * Runs draft cleanup and then conversation deletion off the UI thread behind a progress dialog
     * that cannot be canceled. On success it resets selection state, empties the adapter when
     * nothing remains, and reloads. On failure it only shows an error toast, leaving selection
     * mode as it was.
     */
    private class DeleteConversationsTask extends AsyncTask<Void, Void, Boolean> {
        private Dialog progressDialog = null;
        private boolean deleteLocked;
        private boolean selectAll;
        // Copied on the UI thread, which rebuilds the shared selection when the list updates.
        private final HashSet<Contact> selectedConversations =
                new HashSet<Contact>(ConversationListUtil.getSelectedConversations());

        DeleteConversationsTask(boolean deleteLockedMsg, boolean selectAllMsg) {
            this.deleteLocked = deleteLockedMsg;
            this.selectAll = selectAllMsg;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(ConversationLists.this, ConversationLists.this.getResources().getString
                    (com.ixvolia.ello.R.string.deleting_messages));
            if (progressDialog != null) {
                // A null dialog from DialogFactory is logged, and the task continues without a
                // progress indicator.
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else {
                AppLog.logTrace("SmartChat:ConversationLists",
                        "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Drafts are removed before the conversations, both from the copied selection, so
            // later changes to the shared selection do not affect this delete.
            deleteDraftMessages(selectedConversations);

            return deleteConversations(deleteLocked, selectAll, selectedConversations);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            AppLog.logWarning("SmartChat:ConversationLists",
                    "Enter onPostExecute deleteSuccess: " + result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On success, the shared selection and mode flags are reset here directly instead of
            // through exitMultiSelectionMode. The reload below restores the normal action bar
            // because deleteMode is already false by then.
            if (result) {
                composeButton.setVisibility(View.VISIBLE);
                ConversationListUtil.selectAllChecked = false;
                ConversationListUtil.clearSelection();
                ConversationListUtil.deleteMode = false;
                isMultiSelectMode = false;
                invalidateOptionsMenu();
                Toast.makeText(ConversationLists.this,
                        ConversationLists.this.getResources().getString(com.ixvolia.ello.R.string.delete_messages_success), Toast.LENGTH_SHORT).show();

                // Only a select-all delete that also covered locked messages is treated as having
                // removed every thread. In any other case threadExists decides whether the adapter
                // is cleared before the reload.
                boolean isDeleteSelectAllSuccess = (deleteLocked && selectAll);

                if (isDeleteSelectAllSuccess) {
                    AppLog.logWarning("SmartChat:ConversationLists",
                            "SelectAllDeleteMessages Success. Clear all mRecentsConversationAdapter");
                    conversationAdapter.clear();
                } else {
                    boolean isThreadDoesNotExists = !Engine
                            .initPlugins().getMessagingService().threadExists();

                    AppLog.logWarning("SmartChat:ConversationLists", "isThreadDoesNotExists: "
                            + isThreadDoesNotExists);

                    if (isThreadDoesNotExists) {
                        conversationAdapter.clear();
                    }
                }


                // The reload always rebuilds the adapter from the provider, so clearing it above
                // only matters until this call runs.
                updateConversationList(false);
            } else {
                AppLog.logWarning("SmartChat:ConversationLists", "DeleteMessages Failed");
                Toast.makeText(ConversationLists.this,
                        ConversationLists.this.getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages), Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

    /*
     * Deletes the selected conversations, or all of them
     */
    private boolean deleteConversations(boolean deleteLockedMsg, boolean selectAllMsg, HashSet<Contact> selectedConversations) {
        // Picks the full delete or the delete of the given set, and passes deleteLockedMsg through
        // as the service's locked flag. A full delete also marks everything read. The notification
        // broadcast and result log run only when deleteLockedMsg is false. For example, true with
        // false calls deleteSelected(set, true) and returns its result without broadcasting.
        AppLog.logWarning("SmartChat:ConversationLists",
                "handledeleteConversation deleteLockedMsg: " + deleteLockedMsg +
                        " selectAllMsg: " + selectAllMsg);
        boolean isDeleteSuccess;
        if (deleteLockedMsg) {
            if (selectAllMsg) {
                isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteAllConversations(true);
                Engine.initPlugins().getMessagingService().markAllAsRead();

            } else {
                isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteSelected(selectedConversations, true);
            }
        } else {
            if (selectAllMsg) {
                isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteAllConversations(false);
                Engine.initPlugins().getMessagingService().markAllAsRead();
            } else {
                isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteSelected(selectedConversations, false);
            }
            MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);

            AppLog.logWarning("SmartChat:ConversationLists",
                    "handledeleteConversation isDeleteSuccess: " + isDeleteSuccess);
        }

        return isDeleteSuccess;
    }

    /**
     * Rebuilds the list on the UI thread and fills both the adapter and a new conversations list.
     * The source is the messaging service when sendInitialCacheUpdate is true and ProviderUtil
     * otherwise. A null result hides the list and leaves conversations empty. With data, it
     * re-applies delete-mode selection or restores the normal action bar, updates
     * ContactService.contactsUpdated, restores the scroll position and syncs the mark-all-read
     * item.
     */
    private void updateConversationList(final boolean sendInitialCacheUpdate) {
        AppLog.logWarning("SmartChat:ConversationLists", "updateConversationList()");
        long startTime = System.currentTimeMillis();
        // conversations gets a new list rather than being changed in place. Code that indexes it
        // by position must read the field again after a reload.
        conversationAdapter.clear();

        conversations = new ArrayList<Contact>();
        conversations.clear();

        List<Contact> recentsData = null;
        if (sendInitialCacheUpdate) {
            recentsData = Engine.initPlugins().getMessagingService().getRecentConversations();
        } else {
            recentsData = ProviderUtil.getRecentConversations();
        }
        if (recentsData != null) {
            conversations.addAll(recentsData);
            if (conversations != null) {
                conversationAdapter.addAll(conversations);
            }

            // An empty result hides the list so the empty view shows instead. Rows make the list
            // visible again if something hid it.
            if (conversations.size() > 0) {
                if (conversationListView.getVisibility() == View.GONE) {
                    conversationListView.setVisibility(View.VISIBLE);
                }
            } else {
                conversationListView.setVisibility(View.GONE);
            }

            // Reloaded rows are new Contact objects, so the old selection is matched by threadId.
            // For example, if threads 5 and 9 were selected and the reload returns 5, 7 and 9, the
            // new 5 and 9 are checked and become the selection. A selected thread that no longer
            // exists drops out.
            if (ConversationListUtil.deleteMode) {
                if (ConversationListUtil.getSelectedConversations().size() > 0) {
                    // Select-all is cleared when the counts differ. For example, 3 rows with 2
                    // selections unchecks it, while equal counts leave it as it was.
                    if (conversations.size() != ConversationListUtil.getSelectedConversations().size()) {
                        ConversationListUtil.selectAllChecked = false;
                        if (selectAllCheckBox != null)
                            selectAllCheckBox.setChecked(false);
                    }

                    // Every row is compared with every selected contact, so the work grows with
                    // rows times selections. Matches go to a new set, which then replaces the
                    // shared selection.
                    HashSet<Contact> tempData = new HashSet<Contact>();
                    // Sets the selection of item on update conversation
                    final Iterator<Contact> convIterator = conversations.iterator();
                    while (convIterator.hasNext()) {
                        final Contact conv = convIterator.next();

                        HashSet<Contact> selectedData = ConversationListUtil.getSelectedConversations();
                        if (selectedData != null && selectedData.size() > 0)
                        {
                            for (Contact contact : selectedData) {
                                if (contact.threadId == conv.threadId) {
                                    tempData.add(conv);
                                    conv.isChecked = true;
                                }
                            }
                        }
                    }

                    ConversationListUtil.clearSelection();
                    ConversationListUtil.addAllSelected(tempData);
                }
            } else {
                // Outside delete mode, this restores the same plain action bar as
                // exitMultiSelectionMode, with the title padded once isTitlePadded is set.
                composeButton.setVisibility(View.VISIBLE);
                if (isTitlePadded) {
                    String title = this.getResources().getString(com.ixvolia.ello.R.string
                            .messages_app_name);
                    String paddedTitle = padLeft(title, title.length() + titlePadding);
                    getSupportActionBar().setTitle(paddedTitle);
                } else {
                    getSupportActionBar().setTitle(this.getResources().getString(com.ixvolia.ello.R.string
                            .messages_app_name));
                }
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources()
                        .getColor(R.color.ColorPrimary)));
                IxvoliaAppUtils.setStatusBarColor(ConversationLists.this, getResources()
                        .getColor(R.color.ColorPrimary));
            }
            // contactsUpdated is set unless a detail screen requested this refresh without a
            // contact change. For example, needsListRefresh true and contactsChanged false leaves
            // it alone, as on the initial cache update.
            if (!ConversationDetailActivity.needsListRefresh || contactsChanged) {
                ContactService.contactsUpdated = true;
            }

            conversationAdapter.notifyDataSetChanged();
            conversationListView.setSelection(firstVisiblePosition);

            if (Engine.initPlugins().getMessagingService().hasUnreadMessages()) {
                if (markAllReadMenuItem != null) {
                    markAllReadMenuItem.setEnabled(true);
                }
            } else {
                if (markAllReadMenuItem != null) {
                    markAllReadMenuItem.setEnabled(false);
                }
            }

            long endTime = System.currentTimeMillis();
            AppLog.logWarning("SmartChat:ConversationLists",
                    "updateConversationList() BENCHMARKING: CLV LOAD Duration (ms) : "
                            + (endTime - startTime));
        } else {
            conversationListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mFab_compose:
                AppLog.logWarning("SmartChat:ConversationLists", "onClick : AdHoc Message");
                // The compose button needs the default SMS role on API 19 and later. Otherwise it
                // shows the snackbar.
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showActionSnackbar();
                } else {
                    ConversationListUtil.launchActivity(ConversationLists.this, 3, 0);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.logDebug("SmartChat:ConversationLists", "onDestroy()");
        isActive = false;

        super.onDestroy();

        // The receivers were registered only if onCreate saw phase two started. The same check
        // here keeps a redirected instance from unregistering what it never registered.
        if (Engine.initPlugins().isPhase2Started()) {
            if (draftResultReceiver != null) {
                draftResultReceiver.setListener(null);
            }

            ProviderUtil.getRecentConversations();

            // Unregister failures are logged and ignored. The field is nulled so that a second
            // pass skips the call.
            try {
                if (conversationUpdateReceiver != null) {
                    unregisterReceiver(conversationUpdateReceiver);
                    conversationUpdateReceiver = null;
                }
            } catch (Exception e) {
                AppLog.logWarning("SmartChat:ConversationLists",
                        "exception in onDestroy. ignoring it...  " + e.getMessage());
            }
            if (isDraftReceiverRegistered) {
                unregisterReceiver(draftEventReceiver);
                isDraftReceiverRegistered = false;
            }
        }
    }

    /**
     * Static entry point that closes the list screen from elsewhere. It clears isActive at once
     * and broadcasts the finish intent, which only an instance between onStart and onStop
     * receives. Always returns true.
     */
    public static boolean finishConversationLists(Context context) {
        AppLog.logWarning("SmartChat:ConversationLists", "Enter done");
        isActive = false;

        context.sendBroadcast(new Intent(
                "com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS"));

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registers sipReceiver for registration changes. onStop unregisters it together with
     * finishActivityReceiver.
     */
    private void registerForSipEvents() {
        AppLog.logWarning("SmartChat:ConversationLists", "registerForSipEvents()");

        // Event registration
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        registerReceiver(sipReceiver, intentFilter);

    }

    /**
     * Registers the receiver for draft creation and refresh actions. It is called once from
     * onCreate and undone in onDestroy.
     */
    private void registerForDraftEvents() {
        AppLog.logWarning("SmartChat:ConversationLists", "Enter registerForDraftEvents");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.draftscreated");
        intentFilter.addAction("com.selnevan.ello.draftsrefresh");
        registerReceiver(draftEventReceiver, intentFilter);
    }

    /**
     * Replies from the draft service started by loadDraftRecents arrive here; only the result code
     * is logged.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        AppLog.logWarning("SmartChat:ConversationLists", "Enter onReceiveResult resultCode: " +
                resultCode);
    }


    /**
     * Outside delete mode a tap does nothing here. In delete mode it flips the row's isChecked and
     * redraws. ConversationListUtil's selected set is not changed by this method.
     */
    @Override
    public void onItemClick(int position) {

        AppLog.logWarning("SmartChat:ConversationLists", "onCustomClick: position: " + position);
        if (ConversationListUtil.deleteMode) {
            if (conversations != null && conversations.size() > 0) {
                Contact tempConv = conversations.get(position);
                if (tempConv.isChecked) {
                    tempConv.isChecked = false;
                } else {
                    tempConv.isChecked = true;
                }
                conversationAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Enters selection mode. It inflates a custom action bar view with a select-all checkbox,
     * delete icon, title and count, hides the compose button, and hides search through
     * isMultiSelectMode. It runs again on every check change from onItemCheckChanged, each time
     * inflating a fresh view and reading the count from the shared selection.
     */
    private void setMultiSelectionDeleteView() {
        AppLog.logWarning("SmartChat:ConversationLists", "setMultiSelectionDeleteView");
        composeButton.setVisibility(View.GONE);
        isMultiSelectMode = true;
        invalidateOptionsMenu();
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.custom_actionbar_conversation_delete, null);

        selectAllCheckBox = (AppCompatCheckBox) v.findViewById(R.id.mChk_all);
        deleteButton = (ImageView) v.findViewById(R.id.mImg_delete);
        selectionTitleView = (TextView) v.findViewById(R.id.mTxt_title);
        selectionCountView = (TextView) v.findViewById(R.id.mTxt_count);

        selectionTitleView.setText(this.getResources().getString(com.ixvolia.ello.R.string.select_conversation));

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setCustomView(v);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        int selectedCount = ConversationListUtil.getSelectedConversations().size();
        selectionCountView.setText(selectedCount + "");

        // Once the custom view sits in a Toolbar, its content insets are zeroed and isTitlePadded
        // stays set. Every plain title shown afterwards then gets titlePadding leading spaces.
        Toolbar parentToolbar = (Toolbar) v.getParent();
        if (parentToolbar != null) {
            isTitlePadded = true;
            parentToolbar.setContentInsetsAbsolute(0, 0);
        }

        ConversationListUtil.deleteMode = true;
        // Hands the new checkbox and count view to ConversationListUtil, so selection changes
        // handled there can update this action bar.
        ConversationListUtil.setSelectionViews(selectAllCheckBox, selectionCountView);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checking selects every loaded row; with 7 rows, the count shows 7 and the set
                // holds all 7. Unchecking clears the marks and the set, and blanks the count
                // instead of showing 0. Both branches apply the same tint on Lollipop and later.
                if (selectAllCheckBox.isChecked()) {
                    ConversationListUtil.clearSelection();
                    ConversationListUtil.selectAllChecked = true;
                    selectionCountView.setText(conversations.size() + "");
                    ConversationListUtil.addAllSelected(new HashSet<Contact>(conversations));
                    for (final Contact conv : conversations) {
                        conv.isChecked = true;
                    }
                    if (FeatureChecker.isLollipopOrLater())
                        selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor
                                (R.color.background_light)));
                } else {
                    for (final Contact conv : conversations) {
                        conv.isChecked = false;
                    }
                    ConversationListUtil.selectAllChecked = false;
                    selectionCountView.setText("");
                    ConversationListUtil.clearSelection();
                    if (FeatureChecker.isLollipopOrLater())
                        selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor
                                (R.color.background_light)));
                }
                conversationAdapter.notifyDataSetChanged();
            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation opens only with at least one selected conversation. Otherwise a
                // toast asks the user to select some.
                if (ConversationListUtil.getSelectedConversations().size() > 0) {
                    showDeleteConfirmDialog();
                } else
                    Toast.makeText(ConversationLists.this,
                            ConversationLists.this.getResources().getString(com.ixvolia.ello.R.string.delete_messages_select), Toast.LENGTH_SHORT)
                            .show();
            }
        });

    }

    /**
     * Leaves selection mode: unchecks every row and clears ConversationListUtil's select-all flag,
     * selection and delete mode. It then shows the compose button and restores the plain title,
     * colors and status bar. conversations must not be null. The method does not rebuild the
     * options menu itself, so callers follow it with invalidateOptionsMenu.
     */
    private void exitMultiSelectionMode() {
        final Iterator<Contact> convIterator = conversations.iterator();
        while (convIterator.hasNext()) {
            final Contact conv = convIterator.next();
            conv.isChecked = false;
        }
        ConversationListUtil.selectAllChecked = false;
        ConversationListUtil.clearSelection();

        ConversationListUtil.deleteMode = false;

        isMultiSelectMode = false;
        composeButton.setVisibility(View.VISIBLE);
        if (isTitlePadded) {
            String title = this.getResources().getString(com.ixvolia.ello.R.string
                    .messages_app_name);
            String paddedTitle = padLeft(title, title.length() + titlePadding);
            getSupportActionBar().setTitle(paddedTitle);
        } else {
            getSupportActionBar().setTitle(this.getResources().getString(com.ixvolia.ello.R.string
                    .messages_app_name));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.ColorPrimary)));
        IxvoliaAppUtils.setStatusBarColor(ConversationLists.this, getResources()
                .getColor(R.color.ColorPrimary));
        conversationAdapter.notifyDataSetChanged();
        conversationListView.setSelection(firstVisiblePosition);
    }

    /**
     * Called by the adapter when a row's checkbox changes, and acts only in delete mode with rows
     * loaded. flipRequired true toggles the row's isChecked here; false leaves it as it is. Either
     * way, the action bar view is rebuilt so its count follows the shared selection.
     */
    @Override
    public void onItemCheckChanged(final int pos, boolean flipRequired) {
        AppLog.logWarning("SmartChat:ConversationLists",
                "setTextCount : pos : " + pos + " isTogglingRequired : " + flipRequired);
        if (ConversationListUtil.deleteMode) {
            if (conversations != null && conversations.size() > 0) {
                if (flipRequired) {
                    Contact tempConv = conversations.get(pos);
                    if (tempConv.isChecked) {
                        tempConv.isChecked = false;
                    } else {
                        tempConv.isChecked = true;
                    }
                }
                setMultiSelectionDeleteView();
                conversationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Right-aligns s to width n by adding spaces in front. For example, "abc" with n 5 gives two
     * spaces followed by "abc". Returns s unchanged when n is not greater than its length, and
     * null for null.
     */
    private static String padLeft(String s, int n) {
        if (s == null) {
            return null;
        }
        int add = n - s.length();
        if (add <= 0) {
            return s;
        }
        StringBuilder str = new StringBuilder(n);
        for (int i = 0; i < add; i++) {
            str.append(" ");
        }
        str.append(s);
        return str.toString();
    }
}
