/*
 * Composes a new message to one or more recipients entered as tokens in a contact field, with at
 * most one attachment, and hands it to the SMS, MMS or group-send path before opening the matching
 * conversation screen. onCreate wires the recipient field, a plain text field and an attachment
 * caption field, and routes share, forward and call-reject intents into the composer. A 200 ms
 * debounced watcher on the recipient field searches contacts by name or number into a suggestion
 * list. Attachments from pickers or share intents go through displayAttachmentView, which swaps
 * the plain field for the caption field. Token callbacks keep sendToName, sendToNumber,
 * sendToContactId, the title bar and the hint in sync, and receivers registered in onResume are
 * removed in onPause.
 */
package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatTextView;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.ixvolia.android.contacts.common.ContactListUtils;
import com.ixvolia.ello.carrier.CarrierCustomizeUIHelper;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.message.MessageSender;
import com.ixvolia.ello.ui.adhoc.custom.views.BubbleEditText;
import com.ixvolia.ello.ui.adhoc.model.ContactToken;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.core.ServerSettings;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnContactStore;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.ObservableList;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AppException;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Runs as an Activity through ConversationDetailActivity, which supplies the shared composer
 * fields used here (recipientField, typeMessageField, textMessageAttachmentField, attachmentInfo,
 * hasAttachment, textInMessage, softKeyboardVisible, alertDialog and others). As the recipient
 * field's TokenListener it is told when tokens are added, removed, clicked, duplicated or
 * validated, or when the count changes. It rebuilds the title bar and send mode from those
 * callbacks.
 */
public class AdHocMessageFragment extends ConversationDetailActivity implements View.OnClickListener,
        BubbleEditText.TokenListener {

    /**
     * Log tag shared by every log call in this class. The search watcher declares its own tag.
     */
    private static final String TAG = "SmartChat:AdHocMessageFragment";

    /**
     * Display name of the current single recipient. It is null when the recipient is a bare
     * number, and then callers fall back to sendToNumber as the conversation title.
     */
    private String sendToName;
    /**
     * Number passed to the single-recipient send paths and matched against contacts. onTokenAdded
     * and onTokenRemoved overwrite it, and with several tokens it ends up holding the last token's
     * number.
     */
    private String sendToNumber;
    /**
     * Contact id of the current recipient. -1 means nothing has been chosen yet, and 0 is written
     * after clearing or when a number has no contact. The contact-update receiver treats any value
     * <= 0 as not linked to a contact.
     */
    private int sendToContactId = -1;
    /**
     * Written by onRecipientValidated and set back to false when sendMessage rejects a number. It
     * gates the share button, group sends and the delayed focus work in onWindowFocusChanged.
     */
    private boolean isValidRecipient = false;
    /**
     * Only ever holds true in this class, so whether the invalid-recipient dialog shows depends on
     * isValidRecipient and on the dialog fields alone.
     */
    private boolean isDialogAllowed = true;
    /**
     * Remembers that the converting-to-multimedia toast has already been shown, so
     * onRecipientCountChanged and CompressImageTask show it only once. It is cleared when the
     * attachment is removed with at most one recipient, or when a token is removed while there is
     * no attachment.
     */
    private boolean isConvertedToMms = false;
    /**
     * Only ever holds false in this class, so both search methods always run their search branch.
     */
    private boolean isContactButtonVisible = false;
    private boolean isMessageSending = false;
    private boolean isSendPending = false;
    /**
     * Set by sendMms when the MMS is handed to another messaging app. The next onResume then opens
     * the conversation and finishes this screen.
     */
    private boolean isSentViaExternalApp = false;
    /**
     * The three registration flags let clearInputs unregister only the receivers that were
     * actually registered. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isEngineReceiverRegistered = false;
    private boolean isEventReceiverRegistered = false;
    private boolean isSipReceiverRegistered = false;
    /**
     * Colour used to tint the image-source bar. It starts as the primary colour, onTokenRemoved
     * replaces it with the remaining recipient's colour, and it returns to primary when the last
     * token goes.
     */
    private int themeColor;
    /**
     * The forward fields come from the forward_* extras read in onCreate. forwardSmsMediaUri also
     * stops onWindowFocusChanged from stealing focus for a forwarded attachment.
     */
    private String forwardSmsSnippet;
    private String forwardSmsMediaType;
    private String forwardSmsMediaUri;
    /**
     * Parsed form of forwardSmsMediaUri. It stays null when no media was forwarded, which makes
     * forwardSmsOrMms put the snippet in the plain text field.
     */
    private Uri forwardSmsMediaUriParsed;
    /**
     * Kept as a field so its Yes/No handlers can dismiss it. A new instance replaces it each time
     * showDiscardDialog runs.
     */
    private AlertDialog discardDialog;
    /**
     * Backs the suggestion ListView. Both search methods clear and refill it, and picking an entry
     * calls SearchListener.onSearch.
     */
    private AdHocMessageListAdapter suggestionAdapter;
    /**
     * Scratch list reused by both search methods. It is cleared at the start of each search before
     * results are added and de-duplicated.
     */
    private ArrayList<Contact> searchResults = new ArrayList<Contact>();
    /**
     * Numbers of all recipient tokens, appended to by sendGroupMms just before it builds the array
     * handed to MessageSender.
     */
    private ArrayList<String> recipientList2 = new ArrayList<String>();

    /**
     * Debounces recipient-field edits and sends them to name or number search. It is built with
     * the country code from PrefsConfig.
     */
    private SearchNumberFormattingTextWatcher numberFormattingWatcher;
    /**
     * Created only in onCreate, for a share intent that arrives before the engine has started.
     * While it is null, registerEngineReceiver does nothing and clearInputs skips it.
     */
    private BroadcastReceiver engineStateReceiver;
    /**
     * On finger lift, marks the keyboard as visible and focuses the recipient field with the
     * cursor at the end. Returning false lets the view's own touch handling still run.
     */
    private final View.OnTouchListener searchContactTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                AppLog.logDebug(TAG, "onSearchContactTouchListener: onTouchListener() onTouch");
                /* Make soft keyboard visible. */
                softKeyboardVisible = true;
                updateAdHocViewFocus(recipientField, true);
            }
            return false;
        }
    };
    /**
     * Reacts to contact edits while the composer is open. It reloads the shared contact list and
     * checks whether the current recipient number still belongs to its contact, re-resolving it by
     * number if it does not.
     */
    private final BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "mEventReceiver : onReceive Enter");
            final String action = intent.getAction();
            AppLog.logWarning(TAG, "mEventReceiver onReceive : action : " + action);
            if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                AppLog.logWarning(TAG, "ACTION_CONTACT_UPDATE sendTocontactId : " + sendToContactId +
                        "  sendToNumber:" + sendToNumber);
                // Reloads the shared contact list off the UI thread so that later name and number
                // searches see the edit. The list is cleared and refilled in place rather than
                // replaced.
                final Runnable taskToExecute = new Runnable() {
                    public void run() {
                        List<NgnContact> theContacts = Engine.initPlugins().getCallSettings()
                                .getAllContacts();

                        contacts.clear();
                        contacts.addAll(theContacts);

                    }
                };

                Thread m = new Thread(taskToExecute);
                m.start();

                // No linked contact yet. getConversationUri looks the number up in the number
                // index and adds a token for it.
                if (sendToContactId <= 0) {
                    getConversationUri();
                } else {
                    // Searches the linked contact for the same number, using NgnPhoneNumber
                    // equality rather than raw string comparison.
                    boolean numExists = false;
                    NgnContact aContact = Engine.initPlugins().getCallSettings().getContactById(
                            sendToContactId);
                    if (aContact != null) {
                        NgnPhoneNumber num = new NgnPhoneNumber(sendToNumber);
                        for (NgnPhoneNumber uri : aContact.getPhoneNumbers()) {
                            if (num.equals(uri)) {
                                numExists = true;
                            }
                        }
                        // If the number was removed from the contact, it is re-resolved through
                        // the number index, which may find another contact or fall back to the
                        // bare number.
                        if (!numExists) {
                            AppLog.logDebug(TAG, "User has removed the number from contact");
                            getConversationUri();
                        } else {
                            AppLog.logDebug(TAG, "User has not been removed the number from" +
                                    " contact");
                            // Number still present, so only the display name is refreshed, for
                            // example after a rename. No new token is added here.
                            sendToName = aContact.getDisplayNameByOrder();
                        }
                    } else {
                        // If the contact itself was deleted, it falls back to resolving the bare
                        // number.
                        AppLog.logDebug(TAG, "Contcat has been deleted");
                        getConversationUri();
                    }
                }
            }
        }
    };
    /**
     * Handles message 11 (logged as SEND_MESSAGE), which onClick posts with a 500 ms delay after
     * its MMS preparation. It re-reads the recipient count when the message arrives, so tokens
     * changed during the delay decide between the group and single path.
     */
    private final Handler sendMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppLog.logWarning(TAG, "sendMMSHandler called : msg.what : " + msg.what);
            int recipientsCount = recipientField.getRecipientsCount();
            AppLog.logWarning(TAG, "recipientsCount : " + recipientsCount);
            switch (msg.what) {
                case 11:
                    AppLog.logDebug(TAG, "handleMessage : SEND_MESSAGE");
                    // With more than one token, a group send is attempted only after the field has
                    // reported every recipient as valid. Otherwise the error dialog is shown.
                    if (recipientsCount > 1) {
                        AppLog.logWarning(TAG, "isValidRecipient: " + isValidRecipient);
                        if (isValidRecipient) {
                            AppLog.logWarning(TAG, "Send_message to group");
                            sendGroupWithRoamingCheck(0);
                        } else {
                            //Send failed, show error msg
                            AppLog.logWarning(TAG, "Invalid recipient found while sending the " +
                                    "message");
                            displayInvalidRecipientDialog2();
                        }
                    } else {
                        AppLog.logWarning(TAG, "sendMMSHandler sendMessage to : " + sendToNumber);
                        // Single-recipient path. It sends the plain field's text to sendToNumber
                        // on SIM slot 0, and sendMessage picks SMS or MMS from hasAttachment.
                        sendWithRoamingCheck(sendToNumber,
                                typeMessageField.getText().toString(), 0);
                    }
                    break;
                default:
                    // Any other code goes to the default Handler processing.
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    // Receiver that listens for the SIP registration events.
    private final BroadcastReceiver sipRegistrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Entry log for the SIP registration receiver. Its state is checked first because
            // broadcasts can still arrive after onDestroy.
            AppLog.logDebug(TAG, "mSipReceiver : onReceive Enter; isActivityFinished : "
                    + activityFinished);
            // onDestroy sets activityFinished, and the receiver stops here so no views of a
            // finished screen are touched.
            if (activityFinished) {
                AppLog.logDebug(TAG, "mSipReceiver : out of loop :: isActivityFinished : "
                        + activityFinished);
                return;
            }
            final String action = intent.getAction();
            AppLog.logWarning(TAG, "mSipReceiver onReceive : action : "
                    + action);
            // Registration Event
            if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
                NgnRegistrationEventArgs args = intent
                        .getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
                // Broadcasts without the parcelable event args are ignored.
                if (args == null) {
                    AppLog.logVerbose(TAG, "Invalid event args");
                    return;
                }

                AppLog.logWarning(
                        TAG, "Inside onReceive event type = "
                                + args.getEventType());
                // A successful registration posts message 0, while a failed registration or an
                // unregistration posts 1. viewUpdateHandler2 handles both the same way, by
                // refreshing the hint and transition text, which depend on registration feature
                // flags.
                switch (args.getEventType()) {
                    case REGISTRATION_OK:
                        viewUpdateHandler2.sendMessage(viewUpdateHandler2.obtainMessage(0));
                        break;

                    case REGISTRATION_NOK:
                        viewUpdateHandler2.sendMessage(viewUpdateHandler2.obtainMessage(1));
                        break;

                    case UNREGISTRATION_OK:
                        viewUpdateHandler2.sendMessage(viewUpdateHandler2.obtainMessage(1));
                        break;

                    default:
                        break;
                }
            }
        }
    };
    /**
     * Moves SIP registration results onto its Handler before touching views. Codes 0 and 1 both
     * call setTransitionText3, and other codes are ignored.
     */
    final Handler viewUpdateHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppLog.logWarning(TAG, "myViewUpdateHandler handleMessage : " + msg.what);

            switch (msg.what) {
                case 0:
                    setTransitionText3();
                    break;

                case 1:
                    setTransitionText3();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Shared by the search watcher's afterTextChanged, which cancels and reposts searchRunnable,
     * and by onDestroy, which removes it so no search runs after the screen is gone.
     */
    private final Handler searchHandler = new Handler();
    /**
     * Runs the actual contact search for the latest recipient-field text once 200 ms pass without
     * another edit.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            numberFormattingWatcher.formatSearchInput();
        }
    };
    /**
     * Shows (message 9) or dismisses (message 10) the thumbnail progress dialog.
     * CreateThumbnailTask sends 9 before it decodes and 10 when it finishes.
     */
    private final Handler progressDialogHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppLog.logWarning(TAG, "progressDialogHandler called : msg.what : " + msg.what);
            switch (msg.what) {
                case 9:
                    AppLog.logDebug(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog();
                    break;
                case 10:
                    AppLog.logDebug(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
                    // The dialog is created in onCreate but may be missing if setup stopped early,
                    // so it is checked before dismissing.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Entry log for activity creation.
        AppLog.logDebug(TAG, "onCreate called");
        // The theme is set before super.onCreate and setContentView so the inflated layout and
        // action bar use it.
        setTheme(R.style.MyMaterialTheme);

        super.onCreate(savedInstanceState);

        // Without an initialized engine, the activity finishes before any view is inflated.
        // Finishing inside onCreate skips onStart and onResume, so no receivers are registered for
        // this instance.
        if (!Engine.initPlugins().isInitialized()) {
            AppLog.logDebug(TAG, "onCreate() called while Engine has not started.");
            finish();
            return;
        }

        final Intent adhocIntent = getIntent();
        // Starts with no attachment state, so a reused AttachmentInfo from earlier use of the
        // shared field is not carried over.
        attachmentInfo = null;

        materialColors = IxvoliaAppUtils.getMaterialDesignColors();
        // Only for share intents (ACTION_SEND). Two preconditions are checked before the
        // attachment is accepted.
        if (adhocIntent != null && adhocIntent.getAction() != null &&
                adhocIntent.getAction().equals(Intent.ACTION_SEND)) {
            // When the server has no MMS support, a non-cancelable dialog is shown but setup
            // continues underneath it. Pressing OK finishes the activity.
            if (!isMmsEnabled()) {
                AppLog.logDebug(TAG, "MMSCURL null/empty. MMS not supported on this server. ");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AdHocMessageFragment.this);
                alertDialogBuilder
                        .setTitle(R.string.MMS_not_supported_title)
                        .setMessage(R.string.MMS_not_supported_body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            // On a share, when the app is not the default SMS app, a toast is shown and the
            // activity finishes at once, before the layout is set.
            boolean isDefaultApp = TelephonyUtils.isDefaultSmsApp();
            if (!isDefaultApp) {
                AppLog.logDebug(TAG, "Attachments are being shared using SC and SC" +
                        " is not default app." +
                        "show toast and return ");
                Toast.makeText(AdHocMessageFragment.this, getResources()
                        .getString(R.string.toast_ello_is_not_a_default_app),
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // Re-armed for this instance so the SIP receiver processes events until onDestroy.
        activityFinished = false;
        // Restores the camera output URI saved before a process restart, so a camera result can
        // still be found in pendingUri.
        restoreCameraPictureUri(savedInstanceState);
        // Created once up front and reused by showProgressDialog and progressDialogHandler2 for
        // every thumbnail build.
        progressDialog = DialogFactory.createProgressDialog(AdHocMessageFragment.this,
                getResources().getString(R.string.progress_creating_thumbnail));
        setContentView(R.layout.ad_hoc_message_layout);

        mComposeArea = (LinearLayout) findViewById(R.id.mLin_composearea);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);
        // Lollipop and later can tint the background directly. Older versions go through the
        // helper that wraps and tints the drawable.
        if (FeatureChecker.isLollipopOrLater()) {
            mComposeArea.setBackgroundTintList(ColorStateList.valueOf(AppContext.getContext()
                    .getResources().getColor(R.color.white)));
        } else {
            IxvoliaAppUtils.setAndTintViewBackground(mComposeArea,
                    mComposeArea.getBackground(), AppContext.getContext().getResources().getColor(R.color
                            .white));
        }

        getSupportActionBar().setTitle(getResources().getString(R.string.new_message));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));

        // A fresh composer has not handed anything to an external app yet.
        isSentViaExternalApp = false;
        themeColor = getResources().getColor(R.color.ColorPrimary);

        // The share button opens the camera and gallery source bar. onResume hides it again when
        // MMS is not enabled.
        shareButton = (ImageButton) findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(View.VISIBLE);

        sendButton = (ImageButton) findViewById(R.id.send_message);
        sendButton.setOnClickListener(this);

        // Second-SIM send button. Its handler sends only SMS to a single recipient.
        sendButtonSecondary = (ImageButton) findViewById(R.id.send_message_sim2);
        sendButtonSecondary.setOnClickListener(this);
        transitionTextView = (TextView) findViewById(R.id.transition_text_adhoc);
        characterCountView = (TextView) findViewById(R.id.char_count);

        // Called by the suggestion adapter when a suggestion is picked. It turns the picked
        // contact into a recipient token.
        SearchListener searchListner = new SearchListener() {
            @Override
            public void onSearch(String name, String number, int contactId) {
                setNumberForToField(name, number, contactId);
            }
        };
        suggestionAdapter = new AdHocMessageListAdapter(this, searchListner);

        final ListView resultsList = (ListView) findViewById(android.R.id.list);

        resultsList.setAdapter(suggestionAdapter);

        // The recipient field scrolls vertically so long token lists stay reachable within its
        // height.
        recipientField = (ContactsBubbleEditText) findViewById(R.id.search_contact);
        recipientField.setTokenListener(this);
        recipientField.setVerticalScrollBarEnabled(true);
        recipientField.setMovementMethod(ScrollingMovementMethod.getInstance());

        numberFormattingWatcher =
                new SearchNumberFormattingTextWatcher();
        recipientField.addTextChangedListener(numberFormattingWatcher);

        // Back with the keyboard open on the recipient field marks the keyboard hidden. With an
        // attachment, it also pins the suggestion list back above the bottom options.
        recipientField.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onEditTextImeBack(final EditText ctrl, final String text) {
                AppLog.logDebug(TAG, "searchContact onImeBack");
                softKeyboardVisible = false;
                if (hasAttachment) {
                    handleDefaultAppSelected(true);
                }
            }
        });

        recipientField.setOnTouchListener(searchContactTouchListener);

        typeMessageField = (EditTextBackEvent) findViewById(R.id.editText);
        // Lets the IME's next action jump from recipients to the message when the plain field is
        // showing.
        if (typeMessageField.getVisibility() == View.VISIBLE) {
            recipientField.setNextFocusForwardId(R.id.editText);
        }

        // On KitKat and later, when the app is not the default SMS app, long press is turned off
        // so no text selection or paste menu opens in a field that cannot send.
        if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
            typeMessageField.setLongClickable(false);
        } else {
            typeMessageField.setLongClickable(true);
        }

        // The tag holds a Boolean meaning "a text selection was made". The selection listener sets
        // it and the IME back handler and onWindowFocusChanged clear it.
        typeMessageField.setTag(false);
        typeMessageField.setSelection(typeMessageField.getText().length());

        // Each tap re-checks default-app status, so a user who changed the default app while this
        // screen was open gets long press back.
        typeMessageField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not the default app: the keyboard is hidden and the snackbar explains why typing
                // will not send.
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(typeMessageField.getWindowToken(), 0);
                    showDefaultAppSnackbar();
                    typeMessageField.setLongClickable(false);
                } else {
                    typeMessageField.setLongClickable(true);
                }
            }
        });

        // Keeps textInMessage in step with the plain field, which updateSendButton and onClick
        // read.
        typeMessageField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editStr) {
                AppLog.logDebug(TAG, "typeMessage afterTextChanged");
                if (editStr != null && !editStr.toString().isEmpty()) {
                    textInMessage = true;
                } else {
                    textInMessage = false;
                }
                updateSendButton();

                // Starts a new background task on every edit. The task's results are not read in
                // this class.
                deleteDraftMessage();
            }
        });

        // Same touch handling as the recipient field: on finger lift, the keyboard is marked
        // visible and this field gets focus with the cursor at the end.
        typeMessageField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    softKeyboardVisible = true;
                    updateAdHocViewFocus(typeMessageField, true);
                }
                return false;
            }
        });

        // Back on the plain field. If a selection was just made, the tag is cleared and focus and
        // keyboard are kept so the selection menu can be used. Otherwise the field loses focus and
        // the keyboard is hidden.
        typeMessageField.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onEditTextImeBack(final EditText ctrl, final String text) {
                AppLog.logDebug(TAG, "typeMessage onImeBack");

                if (typeMessageField.getTag() != null && (boolean) typeMessageField.getTag()) {
                    AppLog.logDebug(TAG, "typeMessage has been long pressed");
                    typeMessageField.setTag(false);
                    updateAdHocViewFocus(typeMessageField, true);
                } else if (softKeyboardVisible) {
                    updateAdHocViewFocus(typeMessageField, false);
                    softKeyboardVisible = false;
                }
            }
        });

        // A selection whose start differs from its end means the user long-pressed or dragged
        // handles. This is remembered for the IME back handler.
        typeMessageField.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
            @Override
            public void onTextSelectionChanged(int selStart, int selEnd) {
                AppLog.logWarning(TAG, "Enter onTextSelectionChange : typeMessage selectionStart: "
                        + selStart + " selectionEnd: " + selEnd);

                if (selStart != selEnd) {
                    typeMessageField.setTag(true);
                }
            }
        });

        // A click on the thumbnail is handled by onClick. A long press highlights it and asks to
        // delete the attachment.
        attachmentImageView = (ImageView) findViewById(R
                .id.attached_thumbnail);
        attachmentImageView.setOnClickListener(this);

        // Returns false, so the long press is not consumed and the platform can still deliver a
        // click afterwards.
        attachmentImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppLog.logWarning(TAG, "attachedThumbnail onLongClick");
                attachmentImageView.setBackgroundResource(R.drawable
                        .attachment_imageview_highlighted);
                deleteImage();
                return false;
            }
        });

        // The caption field replaces the plain field while an attachment is shown. It uses the
        // same Boolean selection tag.
        textMessageAttachmentField = (EditTextBackEvent) findViewById(R.id.editTextAttach);
        textMessageAttachmentField.setTag(false);

        // Two-press delete for the attachment. With an empty caption or the cursor at position 0,
        // the first DEL moves the counter from 0 to 1 and highlights the thumbnail, and the second
        // moves it from 1 to 0 and removes the attachment.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            int deletePressCount = 0;
            int cursorPosition = 0;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            AppLog.logWarning(TAG, "KEYCODE_DEL : deletePressed : "
                                    + deletePressCount);
                            // The cursor position is read before the check, so DEL at the start of
                            // a non-empty caption also counts toward removal.
                            cursorPosition = textMessageAttachmentField.getSelectionStart();
                            AppLog.logWarning(TAG, "Cursor Position :: " + cursorPosition);
                            if (textMessageAttachmentField != null && (textMessageAttachmentField
                                    .getText().toString().isEmpty() || cursorPosition
                                    == 0)) {
                                if (deletePressCount == 0) {
                                    AppLog.logDebug(TAG, "Highlight image");
                                    deletePressCount++;
                                    ImageView at = (ImageView) findViewById(R.id.attached_thumbnail);
                                    at.setBackgroundResource(R.drawable
                                            .attachment_imageview_highlighted);
                                } else if (deletePressCount == 1) {
                                    AppLog.logDebug(TAG, "Remove attachment");
                                    deletePressCount = 0;
                                    // Removing the attachment moves any caption text back into the
                                    // plain field, so the cursor there is put at the start.
                                    removeAdHocAttachment();
                                    if (typeMessageField != null) {
                                        AppLog.logDebug(TAG, "Set selection at start");
                                        typeMessageField.setSelection(0);
                                    }
                                } else {
                                    AppLog.logDebug(TAG, "KEYCODE_DEL : Do nothing");
                                }
                            } else {
                                AppLog.logDebug(TAG, "KEYCODE_DEL : textMessageAttachment is not" +
                                        " empty");
                            }
                            break;
                        default:
                            break;
                    }

                }

                // Never consumes the key, so DEL still deletes text in the caption field when
                // there is some.
                return false;
            }
        };

        textMessageAttachmentField.setOnKeyListener(keyListener);

        // Typing into the caption restores the thumbnail's normal background and clears the look
        // of a pending delete. The press counter in the key listener is left as it was.
        textMessageAttachmentField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable editStr) {
                if (editStr != null && !editStr.toString().isEmpty()) {
                    final ImageView at = (ImageView) findViewById(R.id.attached_thumbnail);
                    at.setBackgroundResource(R.drawable.attachment_imageview_normal);
                }
                deleteDraftMessage();
            }
        });

        // Same focus-on-lift behaviour as the other fields, for the caption.
        textMessageAttachmentField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AppLog.logDebug(TAG, "textMessageAttachment : onTouchListener() onTouch");
                    softKeyboardVisible = true;
                    updateAdHocViewFocus(textMessageAttachmentField, true);
                }
                return false;
            }
        });
        // Back on the caption field. A fresh selection keeps focus as in the plain field.
        // Otherwise only the keyboard flag is cleared, and focus stays on the caption.
        textMessageAttachmentField.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onEditTextImeBack(final EditText ctrl, final String text) {
                AppLog.logDebug(TAG, "textMessageAttachment onImeBack");

                if (textMessageAttachmentField.getTag() != null && (boolean) textMessageAttachmentField
                        .getTag()) {
                    AppLog.logDebug(TAG, "textMessageAttachment has been long pressed");
                    textMessageAttachmentField.setTag(false);
                    updateAdHocViewFocus(textMessageAttachmentField, true);
                } else if (softKeyboardVisible) {
                    softKeyboardVisible = false;
                }

            }
        });

        // Records that a selection was made in the caption, for the IME back handler above.
        textMessageAttachmentField.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener
                () {
            @Override
            public void onTextSelectionChanged(int selStart, int selEnd) {
                AppLog.logWarning(TAG, "Enter onTextSelectionChange : " +
                        "textMessageAttachment selectionStart: "
                        + selStart + " selectionEnd: " + selEnd);

                if (selStart != selEnd) {
                    textMessageAttachmentField.setTag(true);
                }
            }
        });

        // Starts pointing at the plain field. onWindowFocusChanged posts work to it, so it must be
        // set before the first window focus change.
        attachmentTextField = typeMessageField;
        // Initial composer state: keyboard expected, no attachment, not yet MMS.
        // resetMessageComposer then makes the plain field the visible one.
        softKeyboardVisible = true;
        hasAttachment = false;
        isConvertedToMms = false;
        resetMessageComposer();
        updateSendButton();

        // Routes the launching intent. A share (ACTION_SEND) prefills an attachment. The custom
        // reject-message action, and an action-less intent with extra type "smscallintent",
        // prefill the recipient from the "number" extra.
        if (adhocIntent != null) {
            if (adhocIntent.getAction() != null) {
                AppLog.logWarning(TAG, "intent.getAction()");
                if (adhocIntent.getAction().equals(Intent.ACTION_SEND)) {

                    // If the engine is not running yet, the share is handled only after the engine
                    // broadcasts a state event.
                    if (!Engine.initPlugins().isStarted()) {
                        AppLog.logTrace(TAG, "Engine not started, start the Engine");

                        // The receiver processes the share on a state event only while the app is
                        // still the default SMS app. It stays registered until onPause, so each
                        // state event received before then runs handleSendIntent.
                        engineStateReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                final String action = intent.getAction();
                                AppLog.logDebug(TAG, "onReceive()");
                                if (NativeService.ACTION_STATE_EVENT.equals(action)) {
                                    AppLog.logDebug(TAG, "ACTION_STATE_EVENT");
                                    if (TelephonyUtils.isDefaultSmsApp()) {
                                        handleSendIntent(adhocIntent);
                                    }
                                }
                            }
                        };

                        // Registered before start() so the first state event from the start cannot
                        // be missed.
                        registerEngineReceiver();
                        Engine.initPlugins().start();

                    } else {
                        handleSendIntent(adhocIntent);
                    }
                } else if (adhocIntent.getAction().equals("intent_custom_reject_message")) {
                    handleActionMainIntent(adhocIntent);
                }
            } else if (adhocIntent.getExtras() != null) {
                String type = adhocIntent.getExtras().getString("type");
                AppLog.logWarning(TAG, "AdHoc type : " + type);
                if (type != null && type.equals("smscallintent")) {
                    handleActionMainIntent(adhocIntent);
                }
            }
        }
        // Lays out the SIM rows after the intent handling above.
        setTextHintEllo2();
        if (adhocIntent != null) {
            forwardSmsFlag = adhocIntent.getBooleanExtra("forward_message_flag", false);
            // A forwarded message carries its text and optional media in extras. With no media
            // URI, all attachment state is cleared so only the text is forwarded.
            if (forwardSmsFlag) {
                forwardSmsSnippet = adhocIntent.getStringExtra("forward_sms_snippet");
                forwardSmsMediaType = adhocIntent.getStringExtra("forward_sms_media_type");
                forwardSmsMediaUri = adhocIntent.getStringExtra("forward_sms_media_uri");
                if (forwardSmsMediaUri != null) {
                    forwardSmsMediaUriParsed = Uri.parse(forwardSmsMediaUri);
                } else {
                    forwardSmsMediaUri = null;
                    forwardSmsMediaType = null;
                    attachmentInfo = null;
                }
                // Called for both cases. A null parsed URI makes forwardSmsOrMms treat the forward
                // as plain text.
                forwardSmsOrMms(forwardSmsMediaUriParsed, forwardSmsSnippet,
                        forwardSmsMediaType);
            }
        }
    }

    /*
    * Forward the sms or mms
    * */

    private void forwardSmsOrMms(Uri attachmentUri, String messageText, String mediaType) {
        // Existing comment aside: with media, the text goes to the caption and the attachment is
        // shown using the type derived from the media type. Without media, the text goes to the
        // plain field. Both text fields are then made non-focusable and focus moves to the
        // recipient field, so a forward starts by choosing who receives it.
        AppLog.logWarning(TAG, "forwordSMS_MMS()");
        isSendPending = false;
        if (attachmentUri != null) {
            AppLog.logWarning(TAG, "conversationDetailItem.attachmentUri : " + attachmentUri);

            if (messageText != null) {
                textMessageAttachmentField.setText(messageText);
            }
            displayAttachmentView(attachmentUri, AttachmentInfo.getAttachmentType(mediaType));
        } else {
            typeMessageField.setText(messageText);
        }

        textMessageAttachmentField.setFocusable(false);
        typeMessageField.setFocusable(false);
        typeMessageField.clearFocus();
        textMessageAttachmentField.clearFocus();

        recipientField.setFocusable(true);
        recipientField.setFocusableInTouchMode(true);
        recipientField.requestFocus();
        updateAdHocViewFocus(recipientField, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the composer menu (settings and discard). The super call keeps any items the base
        // class adds.
        getMenuInflater().inflate(R.menu.menu_adhoc, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        // Home and discard both go through showDiscardDialog, which asks for confirmation only
        // when there is text or an attachment and otherwise finishes straight away.
        int id = mi.getItemId();
        switch (id) {

            case R.id.action_settings:
                AppLog.logDebug(TAG, "Settings");
                ConversationListUtil.launchActivity(AdHocMessageFragment.this, 6, 0);
                return true;

            case android.R.id.home:
                AppLog.logDebug(TAG, "home");
                showDiscardDialog();
                return true;
            case R.id.action_discard:
                AppLog.logDebug(TAG, "action_discard");
                showDiscardDialog();
                return true;
        }
        return super.onOptionsItemSelected(mi);
    }

    /**
     * On dual-SIM devices, each SIM's input row and coloured label are shown only while that SIM
     * is ready. When both are ready, the plain field gets the taller dual minimum height. A
     * single-SIM device hides the second row and both labels and fixes the first row's height.
     */
    private void setTextHintEllo2() {
        RelativeLayout v1 = (RelativeLayout) findViewById(R.id.editTextLayout);

        RelativeLayout v2 = (RelativeLayout) findViewById(R.id.editTextLayout_1);

        RelativeLayout v3 = (RelativeLayout) findViewById(R.id.editTextLayout_2);

        AppCompatTextView s = (AppCompatTextView) findViewById(R.id.sim1_label);

        final AppCompatTextView s2 = (AppCompatTextView) findViewById(R.id.sim2_label);

        // The SIM state is queried separately for each decision, so a SIM that changes state in
        // between can give mixed results for one layout pass.
        if (TelephonyUtils.isDualSim()) {
            if (TelephonyWrapper.getInstance(AdHocMessageFragment.this)
                    .getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                v2.setVisibility(View.VISIBLE);
                s.setVisibility(View.VISIBLE);
                s.setSupportBackgroundTintList(ColorStateList.valueOf(AppContext.getContext()
                        .getResources().getColor(R.color.sim1_color)));
            } else {
                v2.setVisibility(View.GONE);
                s.setVisibility(View.GONE);
            }

            if (TelephonyWrapper.getInstance(AdHocMessageFragment.this)
                    .getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                v3.setVisibility(View.VISIBLE);
                s2.setVisibility(View.VISIBLE);
                s2.setSupportBackgroundTintList(ColorStateList.valueOf(AppContext.getContext()
                        .getResources().getColor(R.color.sim2_color)));
            } else {
                v3.setVisibility(View.GONE);
                s2.setVisibility(View.GONE);
            }

            if (TelephonyWrapper.getInstance(AdHocMessageFragment.this)
                    .getSimState(0) == TelephonyManager.SIM_STATE_READY &&
                    TelephonyWrapper.getInstance(AdHocMessageFragment.this)
                            .getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                typeMessageField.setMinimumHeight((int) getResources()
                        .getDimension(R.dimen.input_bar_edit_box_height_dual));
            } else {
                typeMessageField.setMinimumHeight((int) getResources()
                        .getDimension(R.dimen.input_bar_edit_box_height));
            }
        } else {
            v3.setVisibility(View.GONE);
            v1.getLayoutParams().height = (int) getResources()
                    .getDimension(R.dimen.input_bar_edit_box_height);
            s.setVisibility(View.GONE);
            s2.setVisibility(View.GONE);
        }
    }

    /**
     * Prefills the recipient from the intent's "number" extra. getContactByName is called with the
     * number. If that contact still lists the number, a token with the contact's display name is
     * added. Otherwise getConversationUri resolves the number through the number index.
     */
    private void handleActionMainIntent(final Intent actionMainIntent) {
        AppLog.logWarning(TAG, "Enter handleActionMainIntent");
        String phnum = actionMainIntent.getExtras().getString("number");
        AppLog.logDebug(TAG, "phnum : " + phnum);

        sendToNumber = phnum;

        NgnContact contact = Engine.initPlugins().getCallSettings()
                .getContactByName(sendToNumber);
        if (contact != null) {
            boolean numExists = false;
            NgnPhoneNumber num = new NgnPhoneNumber(sendToNumber);
            for (NgnPhoneNumber numFromContact :
                    contact.getPhoneNumbers()) {
                // The loop keeps going after a match. With duplicate entries of the same number,
                // the id is set again to the same contact's id.
                if (num.equals(numFromContact)) {
                    sendToContactId = contact.getContactId();
                    numExists = true;
                }
            }

            AppLog.logDebug(TAG, "numExists : " + numExists);
            if (!numExists) {
                AppLog.logDebug(TAG, "User has removed the number from contact");
                getConversationUri();
                // In every outcome, the message field gets focus and the keyboard, so the user can
                // type right away.
                updateAdHocViewFocus(typeMessageField, true);
            } else {
                AppLog.logDebug(TAG, "User has not been removed the number from contact");
                sendToName = contact.getDisplayNameByOrder();
                AppLog.logDebug(TAG, "sendToName : " + sendToName);
                ContactToken t = new ContactToken(sendToName, sendToNumber,
                        sendToContactId);
                recipientField.addObject(t);
                updateAdHocViewFocus(typeMessageField, true);
            }
        } else {
            AppLog.logDebug(TAG, "Contact has been deleted");
            getConversationUri();
            updateAdHocViewFocus(typeMessageField, true);
        }
    }

    /**
     * Called on each onResume. clearInputs unregisters it in onPause, so register and unregister
     * stay paired within one resume cycle.
     */
    private void registerAdHocForEvents() {
        AppLog.logDebug(TAG, "registerAdHocForEvents()");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");

        registerReceiver(contactUpdateReceiver, filter);
        isEventReceiverRegistered = true;
    }

    /**
     * Resolves sendToNumber to a recipient token through the engine's number index. If the index
     * lists contact ids, the first one and its display name are used. With a non-null number and
     * no entry, a token named by the number itself is added and the fields are then reset to 0 and
     * null. With a null number, nothing is added.
     */
    private void getConversationUri() {
        AppLog.logDebug(TAG, "Enter UpdatetheNameForNewContact");
        HashMap<NgnPhoneNumber, List<Integer>> numberIndex =
                Engine.initPlugins().getCallSettings().getNumberIndex();

        NgnContactStore contactStore = Engine.initPlugins().getCallSettings();
        // The number index is a shared map that the contact store also uses, so it is locked while
        // the lookup and token creation run.
        synchronized (numberIndex) {
            NgnPhoneNumber num = new NgnPhoneNumber(sendToNumber);
            List<Integer> contactIds = numberIndex.get(num);

            if (contactIds != null && contactIds.size() > 0) {
                // A number saved in several contacts uses whichever id the index lists first.
                sendToContactId = contactIds.iterator().next();
                sendToName = contactStore.getContactById(
                        sendToContactId).getDisplayNameByOrder();

                ContactToken t = new ContactToken(sendToName, sendToNumber,
                        sendToContactId);
                recipientField.addObject(t);

                AppLog.logDebug(TAG, "number has been added to contact");
            } else if (sendToNumber == null) {
                AppLog.logWarning(TAG, "no number so not updating the edittext!");
            } else {
                sendToName = sendToNumber;

                ContactToken t = new ContactToken(sendToName, sendToNumber,
                        sendToContactId);
                recipientField.addObject(t);
                // These are reset after the token is built, so later code sees the recipient as
                // not linked to a contact.
                sendToContactId = 0;
                sendToName = null;

                AppLog.logDebug(TAG, "number does not belong to contact");
            }
        }
    }

    @Override
    protected void onPause() {
        // Entry log for onPause.
        AppLog.logDebug(TAG, "onPause called ");
        // Unregisters the receivers registered in onResume. The text fields are not touched.
        clearInputs();
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLog.logDebug(TAG, "onResume called ");
        // Reloads contacts on every resume so edits made in other apps show up in searches. The
        // search methods read the same list.
        final Runnable taskToExecute = new Runnable() {
            public void run() {
                List<NgnContact> theContacts = Engine.initPlugins().getCallSettings()
                        .getAllContacts();
                contacts.clear();
                contacts.addAll(theContacts);
            }
        };
        Thread m = new Thread(taskToExecute);
        m.start();
        // The share button is shown only when MMS is enabled. Otherwise it is hidden, which also
        // hides the route to the camera and gallery.
        boolean shouldEnableShareButton = isMmsEnabled();
        if (shareButton != null && shouldEnableShareButton) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // Coming back from the external messaging app after an MMS hand-off, the matching
        // conversation is opened from the saved recipient fields and this screen closes.
        if (isSentViaExternalApp == true) {
            Contact contact = new Contact();
            if (sendToName == null) {
                contact.sortKey = sendToNumber;
            } else {
                contact.sortKey = sendToName;
            }
            contact.priority = sendToContactId;
            contact.displayName = sendToNumber;
            showConversationDetail(contact);
            isSentViaExternalApp = false;
            finish();
        }

        // Refreshes the send state, which also redraws the hint and transition text for any
        // registration change made while paused.
        updateSendButton();
        if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
            showDefaultAppSnackbar();
        }

        // registerEngineReceiver only acts while a share is waiting for engine start. The other
        // two receivers are registered on every resume.
        registerEngineReceiver();
        registerAdHocForEvents();
        registerAdHocForSipEvents2();
        super.onResume();
    }

    private void clearInputs() {
        // Each receiver is unregistered only if its flag shows it was registered, and the flag is
        // cleared so a second pause does not unregister twice.
        if (isSipReceiverRegistered) {
            unregisterReceiver(sipRegistrationReceiver);
            isSipReceiverRegistered = false;
            AppLog.logDebug(TAG, "Unregistered mSipReceiver");
        }

        if (isEventReceiverRegistered) {
            unregisterReceiver(contactUpdateReceiver);
            isEventReceiverRegistered = false;
            AppLog.logDebug(TAG, "Unregistered mEventReceiver");
        }

        // The engine receiver exists only for share launches, so both the flag and the instance
        // are checked.
        if (isEngineReceiverRegistered == true && engineStateReceiver != null) {
            unregisterReceiver(engineStateReceiver);
            isEngineReceiverRegistered = false;
            AppLog.logDebug(TAG, "Unregistered mBroadCastRecv");
        }
    }

    /**
     * Starts a new background task on each text edit. It is synchronized with the cancel in
     * onDestroy, so the field is not replaced while it is being cancelled.
     */
    private synchronized void deleteDraftMessage() {
        characterCountTask = new CharacterCountTask();
        characterCountTask.execute(new ArrayList[0]);
    }

    @Override
    protected void onDestroy() {
        AppLog.logDebug(TAG, "onDestroy called");
        // Entry log for onDestroy.
        sendToContactId = 0;
        sendToName = null;
        sendToNumber = null;
        isContactButtonVisible = false;
        // Makes the SIP receiver ignore any broadcast delivered after this point.
        activityFinished = true;

        // Holds the same lock as deleteDraftMessage, so the task being cancelled is the latest one
        // started.
        synchronized (this){
            if (null != characterCountTask) {
                characterCountTask.cancel(true);
            }
        }
        // Drops any pending debounced search so formatSearchInput does not run against views of a
        // destroyed activity.
        searchHandler.removeCallbacks(searchRunnable);

        isSendPending = false;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        AppLog.logDebug(TAG, "onStop called");
        super.onStop();
    }

    @Override
    protected void onStart() {
        // The lifecycle overrides below only log and pass through to the base class.
        AppLog.logDebug(TAG, "onStart called");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        AppLog.logDebug(TAG, "onRestart called");
        super.onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 125 is the one passed by the camera-source click handler in onClick. Other codes go
        // to the base class.
        switch (requestCode) {
            case 125: {
                AppLog.logDebug(TAG, "onRequestPermissionsResult");
                // When access is granted, the camera flow (source 0) starts and the source bar is
                // toggled closed. When it is denied, nothing happens here.
                if (TelephonyUtils.isCameraPermGranted()) {
                    AppLog.logDebug(TAG, "Requested camera permission granted");
                    handleShareNewOnButtonClick(0);
                    launchAppPermissionSettings();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        // Dispatches the share button and the two SIM send buttons. Views not listed are ignored.
        switch (v.getId()) {
            case R.id.share_button:
                AppLog.logDebug(TAG, "Share button clicked");
                // During an active WiFi call with pull-back service enabled, attachments are
                // blocked, because MMS is not available over that call.
                if (CallControl.isActiveSession2() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
                    Toast.makeText(this,
                            R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT)
                            .show();
                    AppLog.logDebug(TAG, "MMS feature is not available during WiFi call.");
                    return;
                }

                // Not the default SMS app on KitKat or later: the snackbar is reset so a fresh one
                // is built and shown, and nothing else happens.
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    snackbar = null;
                    showDefaultAppSnackbar();
                    return;
                }

                // Clears focus from the recipient field so the field can finish and validate any
                // typed text before isValidRecipient is read.
                recipientField.clearFocus();
                if (isValidRecipient) {
                    AppLog.logWarning(TAG, "isValidRecipient: " + isValidRecipient +
                            "handleShareButtonClick");
                    // Toggles the image-source bar. The camera and gallery buttons inside it are
                    // given new listeners on each press.
                    launchAppPermissionSettings();

                    final ImageButton f = (ImageButton) findViewById(R
                            .id.camera_source_button);

                    final ImageButton g = (ImageButton) findViewById(R
                            .id.gallery_source_button);

                    f.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Camera access is requested through the system dialog the first time
                            // and whenever a rationale is due. Once the first-request preference
                            // is false and no rationale is offered, the user chose not to be asked
                            // again, so a snackbar is shown instead.
                            if (!TelephonyUtils.isCameraPermGranted()) {
                                NgnPreferences mPrefs =
                                        Engine.initPlugins().getConfig();

                                boolean isCamPerFirstTime =
                                        mPrefs.getBoolean("CAMERA_PERMISSION_REQ_FIRST_TIME",
                                                NgnConfigKeys.cameraPermissionReqFirstTime);
                                AppLog.logWarning(TAG,
                                        "isCameraPerReqFirstTime: " + isCamPerFirstTime);

                                if (shouldShowRequestPermissionRationale(
                                        "android.permission.CAMERA") || isCamPerFirstTime) {
                                    //Permission will be asked by Android System now
                                    requestPermissions(
                                            new String[]{"android.permission.CAMERA"},
                                            125);
                                    // Recorded after the first request, so later denials fall to
                                    // the snackbar branch.
                                    mPrefs.putBoolean
                                            ("CAMERA_PERMISSION_REQ_FIRST_TIME",
                                                    false);
                                    mPrefs.commit();
                                } else {
                                    //Rationale is not available because user has selected
                                    // Never ask again option and clicked Denied

                                    AppLog.logWarning(TAG,
                                            "Never Ask Again selected for Manifest" +
                                                    ".permission.CAMERA");

                                    snackbar = null;
                                    showCameraPermissionSnackbar();
                                }
                            } else {
                                // Access already granted: the camera flow (source 0) starts and
                                // the source bar is toggled closed.
                                handleShareNewOnButtonClick(0);
                                launchAppPermissionSettings();
                            }
                        }
                    });
                    g.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The gallery needs no runtime permission here. It starts source 1 and
                            // toggles the bar closed.
                            handleShareNewOnButtonClick(1);
                            launchAppPermissionSettings();
                        }
                    });

                } else {
                    AppLog.logWarning(TAG, "isValidRecipient: " + isValidRecipient +
                            "not handling handleShareButtonClick");

                    // Without a valid recipient list, the attachment sources are not offered and
                    // the error dialog is shown.
                    displayInvalidRecipientDialog2();
                }
                break;
            // Send on the first SIM. It clears the pending flag, requires default-app status,
            // clears recipient focus so typed text is tokenized, then checks the length before
            // choosing a send path.
            case R.id.send_message:
                isSendPending = false;
                AppLog.logWarning(TAG, "send message button clicked");
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showDefaultAppSnackbar();
                    return;
                }

                recipientField.clearFocus();
                int recipientsCount = recipientField.getRecipientsCount();

                // Refuses to send once characterCount reaches maxTextLength. The same limit is
                // checked for SIM 2.
                if (characterCount >= ConversationDetailUtil.maxTextLength) {
                    Toast.makeText(AdHocMessageFragment.this, R.string.message_too_long_to_send,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                AppLog.logWarning(TAG, "recipientsCount : " + recipientsCount);

                // Group messaging is a server-configurable setting, read fresh on each send.
                boolean isGroupMessaging = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS",
                        NgnConfigKeys.groupMessagingEnabled);

                // Sends immediately in two cases. The first is when mmtel is registered and the
                // message is text only with group messaging off. The second is when mmtel is
                // missing or pull-back is disabled and there is anything to send.
                if ((RegistrationRulesUtil.RegResFeatureTags.mmtel && textInMessage
                        && !hasAttachment && !isGroupMessaging)
                        || ((!RegistrationRulesUtil.RegResFeatureTags.mmtel
                        || !RegistrationRulesUtil.isPullBackServiceEnabled())
                        && (hasAttachment || textInMessage))) {
                    if (recipientsCount > 1) {
                        AppLog.logWarning(TAG, "isValidRecipient: " + isValidRecipient);
                        if (isValidRecipient) {
                            AppLog.logWarning(TAG, "Send_message to group");
                            sendGroupWithRoamingCheck(0);
                        } else {
                            //Send failed, show error msg
                            AppLog.logWarning(TAG, "Invalid recipient found while sending the " +
                                    "message");
                            displayInvalidRecipientDialog2();
                        }
                    } else {
                        AppLog.logWarning(TAG, "sendMessage to : " + sendToNumber);
                        sendWithRoamingCheck(sendToNumber, typeMessageField.getText().toString(), 0);
                    }
                } else if ((!RegistrationRulesUtil.RegResFeatureTags.mmtel
                        && !RegistrationRulesUtil.isPullBackServiceEnabled())
                        || (!hasAttachment && !textInMessage)) {
                    Toast.makeText(AdHocMessageFragment.this, getString(R.string
                            .str_attachments_not_supported), Toast.LENGTH_SHORT).show();
                } else {
                    // MMS preparation runs only for an attachment with at least one recipient, or
                    // for group text to more than one recipient.
                    if ((hasAttachment && recipientField.getRecipientsCount() >= 1) ||
                            (isGroupMessaging && textInMessage && recipientField
                                    .getRecipientsCount() > 1)) {
                        // If received the active WiFi call, do not send MMS and show toast
                        if (CallControl.isActiveSession2() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
                            Toast.makeText(this,
                                    R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT)
                                    .show();
                            AppLog.logDebug(TAG, "MMS feature is not available during WiFi call.");
                            return;
                        }

                        AppLog.logWarning(TAG, "App id register: " + SipService.elloCallAvailable);
                        // The outgoing-MMS analytics event is logged only while the app's call
                        // service is available and, on KitKat and later, only when the app is the
                        // default SMS app.
                        if (SipService.elloCallAvailable) {
                            int connNetType = NetworkUtils.getNetworkType();
                            AppLog.logDebug(TAG, "connNetType " + connNetType);
                            if (TelephonyUtils.isSdkAtLeast19()) {
                                if (TelephonyUtils.isDefaultSmsApp()) {
                                    AnalyticsUtil.onMmsEvent(AnalyticsUtil.CallDirection.MO, connNetType);
                                }
                            } else {
                                AnalyticsUtil.onMmsEvent(AnalyticsUtil.CallDirection.MO, connNetType);
                            }
                        }

                        // On cellular data, the registration timer for MMS is started. Over WiFi,
                        // registration rules are left as they are.
                        if (!MmsLibWrapper.getInstance().isOverWifi()) {
                            RegistrationRulesUtil.startMMSDownloadTimer();
                        } else {
                            AppLog.logWarning(TAG, "We are going on WiFi. No need to meddle with " +
                                    "RegistrationRules.");
                        }
                    }

                    // The actual send happens 500 ms later in sendMessageHandler, which re-reads
                    // the recipients when it runs.
                    Message sendMessage = sendMessageHandler.obtainMessage(11);

                    sendMessageHandler.sendMessageDelayed(sendMessage, 500);
                }
                break;
            // Send on the second SIM. It is limited to SMS: several valid recipients get the
            // not-supported toast and the composer is cleared, while a single recipient is sent on
            // slot 1.
            case R.id.send_message_sim2:
                isSendPending = false;
                AppLog.logWarning(TAG, "send message button2 clicked");
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    showDefaultAppSnackbar();
                    return;
                }

                int recipientsCountSim2 = recipientField.getRecipientsCount();
                if (characterCount >= ConversationDetailUtil.maxTextLength) {
                    Toast.makeText(AdHocMessageFragment.this, R.string.message_too_long_to_send,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (recipientsCountSim2 > 1) {
                    if (isValidRecipient) {
                        AppLog.logWarning(TAG, "MMS not processed on SIM 2");
                        Toast.makeText(AdHocMessageFragment.this,
                                getString(R.string.mms_not_supported_sim2), Toast.LENGTH_LONG).show();
                        clearInput();
                        handleDefaultAppSelected(true);
                    } else {
                        //Send failed, show error msg
                        AppLog.logWarning(TAG, "Invalid recipient found while sending the " +
                                "message");
                        displayInvalidRecipientDialog2();
                    }
                } else {
                    sendWithRoamingCheck(sendToNumber, typeMessageField.getText().toString(), 1);
                }
                break;
        }
    }

    /**
     * Toggles the camera and gallery source bar and colours it from themeColor, so it matches the
     * current recipient's colour. The share flow calls it once to open the bar and again after a
     * source is chosen to close it.
     */
    private void launchAppPermissionSettings() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.bottom_image_source_bar);
        rl.setBackgroundColor(IxvoliaAppUtils.darkenColor(themeColor));

        if (FeatureChecker.isLollipopOrLater()) {
            rl.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        }

        if (rl.getVisibility() == View.VISIBLE) {
            rl.setVisibility(View.GONE);
        } else {
            rl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        AppLog.logWarning(TAG, "Enter onActivityResult : requestCode : " + requestCode
                + " resultCode : " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Contact picker result. The picked contact becomes the recipient, and a chooser
                // opens when the contact has several numbers.
                case 1: {
                    AppLog.logWarning(TAG, "Action Get Content : 1");
                    Uri contactData = data.getData();
                    Cursor c = null;

                    try {
                        c = getContentResolver().query(contactData, null, null,
                                null, null);

                        // With an empty cursor the name is null, and the getInt that follows
                        // throws. The outer catch logs it and no token is added.
                        sendToName = c.moveToFirst()
                                ? c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                                : null;

                        sendToContactId = c.getInt(c.getColumnIndexOrThrow(ContactsContract
                                .Contacts._ID));
                        NgnContact adhocContact = Engine.initPlugins().getCallSettings()
                                .getContactById(sendToContactId);

                        List<NgnPhoneNumber> contactNumbers = null;
                        if (adhocContact != null) {
                            contactNumbers = adhocContact.getPhoneNumbers();
                        }

                        // A contact with several numbers gets a dialog listing each formatted
                        // number with a HOME, WORK, MOBILE or OTHER label. Choosing one normalizes
                        // it and goes through setNumberForToField.
                        if (contactNumbers != null && contactNumbers.size() > 1) {
                            AppLog.logDebug(TAG, "multi number for a contact");

                            final ArrayList<String> numbers = new ArrayList<String>();
                            final ArrayList<String> labels = new ArrayList<String>();

                            for (NgnPhoneNumber phoneNumber : contactNumbers) {
                                String numberAsString = null;
                                String label = null;

                                numberAsString = phoneNumber.getNumber();

                                if (numberAsString == null) {
                                    AppLog.logDebug(TAG, " phoneNumber.getNumber() is " +
                                            "null");
                                    // Stops at the first number without digits, so the dialog
                                    // lists only the numbers before it.
                                    break;
                                }
                                if (phoneNumber.getType() == NgnPhoneNumber
                                        .PhoneType.HOME) {
                                    label = "HOME";
                                } else if (phoneNumber.getType()
                                        == NgnPhoneNumber.PhoneType.WORK) {
                                    label = "WORK";
                                } else if (phoneNumber.getType()
                                        == NgnPhoneNumber.PhoneType.MOBILE) {
                                    label = "MOBILE";
                                } else {
                                    AppLog.logDebug(TAG, "contact type is not valid");
                                    label = "OTHER";
                                }
                                numbers.add(PhoneNumberUtils.formatNumber(numberAsString));
                                labels.add(label);
                            }

                            // Stored in the shared alertDialog field. While it is showing,
                            // displayInvalidRecipientDialog2 holds back its own dialog.
                            alertDialog = (AlertDialog) DialogFactory.createTitledListDialog(
                                    AdHocMessageFragment.this,
                                    new ContactNumberListAdapter(AdHocMessageFragment.this,
                                            numbers, labels), new AdapterView
                                            .OnItemClickListener() {

                                        public void onItemClick(AdapterView<?> parent,
                                                                View view, int position,
                                                                long id) {
                                            String num = ProviderUtil.normalizePhoneNumber
                                                    (numbers.get(position));
                                            setNumberForToField(sendToName, num, sendToContactId);
                                            alertDialog.dismiss();
                                        }

                                    }, sendToName, getString(R.string.select_messaging_number));

                            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            AppLog.logDebug(TAG, "mAlertDialog.show()");

                            alertDialog.show();
                        } else {
                            // Zero or one number: the phone table is read for this contact id. If
                            // several rows exist, the loop keeps the last one.
                            int has = Integer.parseInt(c.getString(c.getColumnIndex
                                    (ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                            if (has > 0) {
                                Cursor qursor = null;
                                try {
                                    qursor = getContentResolver().query(
                                            ContactsContract.CommonDataKinds.Phone
                                                    .CONTENT_URI, null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                    + " = ?", new String[]{
                                                    String.valueOf
                                                            (sendToContactId)}, null);

                                    while (qursor.moveToNext()) {
                                        // Strips parentheses, whitespace and hyphens. For example,
                                        // "(555) 123-4567" becomes "5551234567".
                                        sendToNumber = qursor.getString(qursor.getColumnIndex
                                                (ContactsContract.CommonDataKinds
                                                        .Phone.NUMBER)).replaceAll("[()\\s-]+", "");
                                    }
                                } catch (Exception e) {
                                    AppLog.logVerbose(TAG, e.toString());
                                } finally {
                                    if (qursor != null) {
                                        qursor.close();
                                    }
                                }
                            }

                            AppLog.logWarning(TAG, "Name: " + sendToName + "---Number: " +
                                    sendToNumber + "---ContactId: " + sendToContactId);
                            ContactToken t = new ContactToken(sendToName, sendToNumber,
                                    sendToContactId);
                            // Only shows a toast when the token is already present. addObject is
                            // still called, and the field applies its own duplicate handling.
                            handleDuplicateRecipient(t);
                            recipientField.addObject(t);
                        }
                    } catch (Exception e) {
                        AppLog.logVerbose(TAG, e.toString());
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    break;
                }
                // Camera result. Many camera apps return no data for a photo saved to the URI
                // supplied at launch, so pendingUri is used then and cleared afterwards.
                case 10: {
                    Uri uri;
                    if (data == null || (data != null && data.getData() == null)) {
                        uri = pendingUri;
                        AppLog.logWarning(TAG, "REQUEST_CODE_TAKE_PICTURE uri with data null: " +
                                uri);
                        pendingUri = null;
                    } else {
                        AppLog.logWarning(TAG, "REQUEST_CODE_TAKE_PICTURE uri with data not null: " +
                                data.getData());
                        uri = data.getData();
                        if (uri == null && data != null && data.getExtras() != null && data
                                .getExtras().get("data") instanceof Bitmap) {
                            AppLog.logWarning(TAG, "imageUri = null, Create URI from Intent");
                            uri = createUriFromPhotoIntent(data);
                        }
                    }

                    AppLog.logWarning(TAG, "REQUEST_CODE_TAKE_PICTURE uri : " + uri);
                    // Type 1 starts the asynchronous thumbnail and compression path.
                    displayAttachmentView(uri, 1);
                    break;
                }
                // Recording and choosing a video both give a content URI in data and are shown as
                // type 2.
                case 11: //Fall though
                case 13: {
                    Uri videoUri = data.getData();
                    AppLog.logWarning(TAG, "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: " +
                            "videoUri : " + videoUri);
                    displayAttachmentView(videoUri, 2);
                    break;
                }
                case 12: {
                    Uri imageUri = data.getData();
                    AppLog.logWarning(TAG, "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + imageUri);

                    // A multi-select picker may return items only in ClipData. Only the first item
                    // is kept, with a toast when more than one was chosen.
                    if (imageUri == null && data.getClipData() != null) {
                        ClipData clipData = data.getClipData();

                        if (clipData.getItemCount() > 1) {
                            AppLog.logWarning(TAG, "Show Toast");
                            Toast.makeText(AdHocMessageFragment.this, getResources().getString
                                    (R.string
                                            .only_one_attachment_allowed), Toast.LENGTH_SHORT).show();
                        }

                        ClipData.Item itemAt = clipData.getItemAt(0);
                        imageUri = itemAt.getUri();
                    }

                    // With no URI from either source, the result is logged and no attachment is
                    // added.
                    if (imageUri != null) {

                        displayAttachmentView(imageUri, 1);
                    } else {
                        AppLog.logVerbose(TAG, "REQUEST_CODE_CHOOSE_PHOTO; imageUri is NULL");
                    }
                    break;
                }
                case 14: {

                    // Ringtone picker result. The picked URI is in an extra rather than in data.
                    Uri uri = (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    AppLog.logWarning(TAG, "REQUEST_CODE_SEND_SONG: uri : " + uri);
                    // Picking the system default ringtone entry adds no attachment.
                    if (Settings.System.DEFAULT_RINGTONE_URI.equals(uri)) {
                        AppLog.logDebug(TAG, "Settings.System.DEFAULT_RINGTONE_URI.equals" +
                                "(audioUri)");
                        return;
                    }
                    displayAttachmentView(uri, 3);
                    break;
                }
                // Audio picker result, shown as an audio (type 3) attachment.
                case 16: {
                    Uri audioUri = data.getData();
                    AppLog.logWarning(TAG, "audioUri : " + audioUri);

                    displayAttachmentView(audioUri, 3);
                    break;
                }
                case 17: {
                    // Shared contact result. Its URI is attached as a contact card (type 4).
                    AppLog.logDebug(TAG, "REQUEST_CODE_SHARE_CONTACT");
                    AppLog.logWarning(TAG, "contact data : " + data.getData());
                    displayAttachmentView(data.getData(), 4);
                    break;
                }
                // Result from the contact selection screen, returned as name, number and contactId
                // extras and added as a token.
                case 20: {
                    sendToName = data.getStringExtra("name");
                    sendToNumber = data.getStringExtra("number");
                    sendToContactId = data.getIntExtra("contactId", 0);
                    AppLog.logWarning(TAG, "Select Contact : name : " + sendToName
                            + " sendToNumber : " + sendToNumber
                            + " SendToConactId: " +
                            sendToContactId);
                    ContactToken t = new ContactToken(sendToName, sendToNumber,
                            sendToContactId);
                    handleDuplicateRecipient(t);
                    recipientField.addObject(t);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Shows a new attachment by type: 1 image (asynchronous), 2 video, 3 audio, 4 contact card, 5
     * current location. Every other value changes nothing except the focus and send-button refresh
     * at the end. For the synchronous types, the plain field is hidden, its text moves into the
     * caption, the caption becomes the active field, and a long press on the preview opens it in a
     * viewer.
     */
    private void displayAttachmentView(final Uri uri, int attachmentType) {
        AppLog.logWarning(TAG, "Enter displayAttachmentView attachmentUri: " + uri
                + " attachmentType : " + attachmentType);

        ImageView attachmentImageView;

        attachmentImageView = (ImageView) findViewById(R.id.attached_thumbnail);
        FrameLayout attachmentLayout = (FrameLayout) findViewById(R.id
                .attachment_layout);
        final ImageView videoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);

        switch (attachmentType) {
            case 1:
                // The image is decoded and sized off the UI thread. CreateThumbnailTask then shows
                // it and may compress it.
                AttachmentUriHolder attachmentUriholder = new AttachmentUriHolder(uri);

                CreateThumbnailTask t = new CreateThumbnailTask();
                t.execute(attachmentUriholder);

                // onPreExecute has already run inside execute() and set imageCompressing, so this
                // refresh keeps the send button disabled until the thumbnail is ready.
                updateSendButton();
                break;

            case 2:
                // The video model supplies the thumbnail bitmap and the content type used both for
                // sending and for the viewer intent.
                final VideoAttachmentModel model = new VideoAttachmentModel(this, uri);
                createAdHocAttachment(model);
                attachmentImageView.setImageBitmap(model.getThumbnail());
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);

                if (typeMessageField != null) {
                    typeMessageField.setVisibility(View.GONE);
                    typeMessageField.setFocusable(false);
                    // Existing plain text moves into the caption so it is sent with the
                    // attachment, and the plain field is emptied so the text is not sent twice.
                    if (!typeMessageField.getText().toString().isEmpty() &&
                            textMessageAttachmentField != null) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }

                if (textMessageAttachmentField != null) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setCurrentEditText(textMessageAttachmentField);
                }
                if (videoPlayIcon != null) {
                    videoPlayIcon.setVisibility(View.VISIBLE);
                }

                if (attachmentLayout != null) {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    // A long press opens the clip in whatever app handles its type, and a toast is
                    // shown when none is installed. Returning true consumes the press.
                    attachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
                            playVideoIntent.setDataAndType(uri, model.getContentType());
                            try {
                                startActivity(playVideoIntent);
                            } catch (ActivityNotFoundException exception) {
                                AppLog.logVerbose(TAG, "Could not play video : " +
                                        exception.toString());
                                Toast.makeText(AdHocMessageFragment.this, getText(R.string
                                                .toast_activity_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                }
                break;
            case 3:
                // Audio shows a fixed song icon instead of a thumbnail.
                AudioAttachmentModel audioattachment = new AudioAttachmentModel(
                        this, uri);
                createAdHocAttachment(audioattachment);
                attachmentImageView.setImageResource(R.drawable.ic_event_attachment_song_small);
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);
                final AudioAttachmentModel audioAttachmentModel = audioattachment;

                if (audioattachment.getName() == null) {
                }
                if (typeMessageField != null) {
                    typeMessageField.setVisibility(View.GONE);
                    typeMessageField.setFocusable(false);
                    if (!typeMessageField.getText().toString().isEmpty() &&
                            textMessageAttachmentField != null) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }

                if (textMessageAttachmentField != null) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setCurrentEditText(textMessageAttachmentField);
                }

                if (attachmentLayout != null) {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    attachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(android.view.View v) {
                            Intent playSongIntent = new Intent(
                                    Intent.ACTION_VIEW);
                            playSongIntent.setDataAndType(uri,
                                    audioAttachmentModel.getContentType());
                            try {
                                startActivity(playSongIntent);
                            } catch (ActivityNotFoundException exception) {
                                AppLog.logVerbose(TAG, "ActivityNotFoundException : " +
                                        exception.toString());
                                Toast.makeText(
                                        AdHocMessageFragment.this,
                                        getText(R.string.toast_activity_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                }

                if (videoPlayIcon != null) {
                    videoPlayIcon.setVisibility(View.GONE);
                }
                break;
            case 4:
                // A contact card shows a fixed vCard icon. A long press opens the contact URI
                // itself.
                attachmentImageView.setImageResource(R.drawable.ic_event_attachment_vcard_small);
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);

                ContactAttachmentModel vModel = new ContactAttachmentModel(this, uri);
                createAdHocAttachment(vModel);

                if (vModel.getName() == null) {
                    AppLog.logTrace(TAG, "contactName == null");
                }
                if (typeMessageField != null) {
                    typeMessageField.setVisibility(View.GONE);
                    typeMessageField.setFocusable(false);
                    if (!typeMessageField.getText().toString().isEmpty() &&
                            textMessageAttachmentField != null) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }

                if (textMessageAttachmentField != null) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setCurrentEditText(textMessageAttachmentField);
                }

                if (attachmentLayout != null) {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    attachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(android.view.View v) {
                            Intent displayContactIntent = new Intent(
                                    Intent.ACTION_VIEW);
                            displayContactIntent.setData(uri);
                            try {
                                startActivity(displayContactIntent);
                            } catch (ActivityNotFoundException exception) {
                                AppLog.logVerbose(TAG, "Could not display contact : " +
                                        exception.toString());
                                Toast.makeText(AdHocMessageFragment.this, getText(R.string
                                                .toast_activity_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                }

                if (videoPlayIcon != null) {
                    videoPlayIcon.setVisibility(View.GONE);
                }
                break;
            case 5:
                // The location model reads the current position itself and takes no URI. A null
                // name means no location was found, and then no attachment is created.
                LocationAttachmentModel locationAttachment = new LocationAttachmentModel(
                        AdHocMessageFragment.this);
                if (locationAttachment.getName() == null) {
                    Toast.makeText(AdHocMessageFragment.this, getString(R.string
                                    .location_not_detected),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                createAdHocAttachment(locationAttachment);
                attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);
                if (typeMessageField != null) {
                    typeMessageField.setVisibility(View.GONE);
                    typeMessageField.setFocusable(false);
                    if (!typeMessageField.getText().toString().isEmpty() &&
                            textMessageAttachmentField != null) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }

                if (attachmentLayout != null) {
                    attachmentLayout.setVisibility(View.VISIBLE);
                }

                if (textMessageAttachmentField != null) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    setCurrentEditText(textMessageAttachmentField);
                }

                if (videoPlayIcon != null) {
                    videoPlayIcon.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }

        // Whichever type was added, focus goes to the caption once it is visible, so typing
        // continues there.
        if (textMessageAttachmentField != null && textMessageAttachmentField.getVisibility() ==
                View.VISIBLE) {
            textMessageAttachmentField.setFocusable(true);
            textMessageAttachmentField.setFocusableInTouchMode(true);
            textMessageAttachmentField.requestFocus();
        }

        updateSendButton();
    }

    /**
     * Marks the composer as holding an attachment and focuses the caption. A single AttachmentInfo
     * is kept: it is created on first use, and a later attachment replaces its model and content
     * type in place.
     */
    private AttachmentInfo createAdHocAttachment(IAttachmentModel model) {
        AppLog.logDebug(TAG, "Enter createOrReplaceAdHocAttachment ");

        hasAttachment = true;
        textMessageAttachmentField.setFocusable(true);
        textMessageAttachmentField.setFocusableInTouchMode(true);
        textMessageAttachmentField.requestFocus();

        if (attachmentInfo == null) {
            attachmentInfo = new AttachmentInfo();
        }
        attachmentInfo.contentType = model.getContentType();
        attachmentInfo.attachmentModel = model;

        return attachmentInfo;
    }

    /**
     * Keeps the MMS flag when more than one recipient remains, because the message stays
     * multimedia for a group. resetMessageComposer moves the caption text back into the plain
     * field before attachmentInfo is dropped.
     */
    private void removeAdHocAttachment() {
        AppLog.logDebug(TAG, "Enter removeAdHocAttachment");
        if (recipientField.getObjects().size() <= 1) {
            isConvertedToMms = false;
        }
        hasAttachment = false;

        resetMessageComposer();
        attachmentInfo = null;
    }

    @Override
    protected void resetMessageComposer() {
        final FrameLayout al = (FrameLayout) findViewById(R.id.attachment_layout);
        if (al != null) {
            al.setVisibility(View.GONE);
        }

        if (textMessageAttachmentField != null) {
            if (textMessageAttachmentField.getText() != null &&
                    !textMessageAttachmentField.getText().toString().isEmpty()) {
                AppLog.logWarning(TAG, "textMessageAttachment.getText().toString() ; "
                        + textMessageAttachmentField.getText().toString());
                AppLog.logWarning(TAG, "typeMessage.getText().toString() ; "
                        + typeMessageField.getText().toString());
                String attachText = textMessageAttachmentField.getText().toString();

                if (typeMessageField.getText().length() > 0) {
                    typeMessageField.append("\n");
                }
                typeMessageField.append(attachText);
                textMessageAttachmentField.setText("");

            }
            textMessageAttachmentField.setVisibility(View.GONE);
        }

        if (typeMessageField != null) {
            typeMessageField.setVisibility(View.VISIBLE);
            setCurrentEditText(typeMessageField);
            // Setting the text again fires the plain field's watcher, which recomputes
            // textInMessage and the send button for the merged text.
            typeMessageField.setText("" + typeMessageField.getText());
        }
        updateSendButton();
    }

    @Override
    protected void updateSendButton() {
        AppLog.logDebug(TAG, "updateSendButton");

        setTransitionText3();
        if (imageCompressing) {
            AppLog.logDebug(TAG, "Image compression in progress");
            sendButton.setEnabled(false);
            setSendButtonEnabled(false);
        } else if (textInMessage || hasAttachment) {
            sendButton.setEnabled(true);
            setSendButtonEnabled(true);
        } else {
            sendButton.setEnabled(false);
            setSendButtonEnabled(false);
        }
    }

    /**
     * Name search for the recipient field. It does a case-insensitive substring match on each
     * contact's display name in the user's name order. Each matching contact adds one suggestion
     * per distinct number.
     */
    private void updateCharacterCount(String stringInput) {
        AppLog.logDebug(TAG, "Enter searchForName : stringInput : " + stringInput);

        if (isContactButtonVisible) {
            AppLog.logWarning(TAG, " return searchForName isContButtonVisible");
            recipientField.setFocusable(false);
        } else {
            searchResults.clear();
            String strToSearchName = stringInput.toUpperCase();

            // The contact list is reloaded on background threads, so iteration is done under the
            // list's lock.
            synchronized (contacts) {
                HashSet<NgnPhoneNumber> numberList = new HashSet<NgnPhoneNumber>();
                for (NgnContact contact : contacts) {
                    String sortSource = null;
                    if (TelephonyUtils.isViewContactNameAsFirstNameFirst()) {
                        sortSource = contact.getDisplayNameByFirstName();
                    } else {
                        sortSource = contact.getDisplayNameByLastName();
                    }

                    String sortString = sortSource.toUpperCase();

                    if (sortString.contains(strToSearchName)) {
                        // The set is reused per contact and removes repeated numbers within that
                        // contact only.
                        numberList.clear();

                        numberList.addAll(contact.getPhoneNumbers());

                        for (NgnPhoneNumber a : numberList) {
                            // Contact fields are reused for suggestions: priority holds the
                            // contact id, displayName the formatted number, address the number
                            // label, website the typed query and sortKey the name.
                            Contact result = new Contact();
                            result.sourceFlags = 15;
                            result.website = stringInput;
                            result.sortKey = sortSource;
                            result.priority = contact.getContactId();
                            result.thumbnail = contact.getPhoto();
                            result.displayName = PhoneNumberUtils
                                    .formatNumber(a.getNumber());
                            result.address = getAddressNumberLabel(a);
                            result.contactType = contact.getPhoneKey();

                            searchResults.add(result);
                        }
                    }
                }
            }

            AppLog.logWarning(TAG, "searchResults size before : "
                    + searchResults.size());

            // Duplicates across contacts are then dropped before the adapter is filled.
            ContactListUtils.removeDuplicates(searchResults, null);

            AppLog.logWarning(TAG, "searchResults size after : "
                    + searchResults.size());

            suggestionAdapter.clear();
            suggestionAdapter.addAll(searchResults);

            suggestionAdapter.notifyDataSetChanged();

            // With an attachment, the list sits above the input row when there are results and
            // above the bottom options when there are none.
            if (hasAttachment) {
                if (searchResults.size() > 0) {
                    handleDefaultAppSelected(false);
                } else {
                    handleDefaultAppSelected(true);
                }
            }

            AppLog.logDebug(TAG, "Exit searchForName ");
        }
    }

    /**
     * Number search for the recipient field. The input is normalized and also tried with a leading
     * "+". For example, "555 12" becomes "55512" and "+55512". Each contact with a positive id
     * adds at most one suggestion, for its first number containing either form.
     */
    private void searchForNumber(String tmpString) {
        AppLog.logDebug(TAG, "Enter searchForNumber for numberSearched : " + tmpString);
        String numModified;

        String numberDialed = replaceExtraInput(tmpString);

        ObservableList<NgnContact> contacts = Engine.initPlugins().getCallSettings().getContactList();

        if (!isContactButtonVisible) {
            if (!numberDialed.startsWith("+")) {
                numModified = "+" + numberDialed;
            } else {
                numModified = numberDialed;
            }

            AppLog.logWarning(TAG, "searchForNumber for numberDialed : " + numberDialed
                    + " numModified : " + numModified);
            searchResults.clear();
            synchronized (contacts) {
                if (TelephonyUtils.isViewContactNameAsFirstNameFirst()) {
                    Contact searchResult = null;
                    // The name shown follows the user's first-name-first setting. The two branches
                    // differ only in that sortKey.
                    for (NgnContact contact : this.contacts) {
                        int contactId = contact.getContactId();
                        if (contactId > 0) {
                            for (NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
                                String number = phoneNumber.getNumber();
                                if (number.contains(numModified) || number.contains(numberDialed)) {
                                    searchResult = new Contact();
                                    searchResult.sourceFlags = 20;
                                    searchResult.priority = contactId;
                                    searchResult.thumbnail = contact.getPhoto();
                                    //Show the contact number to the extent user has typed in in
                                    // the suggestion list

                                    if (number.startsWith(numModified)) {
                                        searchResult.displayName = number;
                                        searchResult.website = numModified;
                                    } else {
                                        searchResult.displayName = number;
                                        searchResult.website = numberDialed;
                                    }
                                    searchResult.sortKey = contact.getDisplayNameByFirstName();
                                    searchResult.priority = contactId;
                                    searchResult.thumbnail = contact.getPhoto();
                                    searchResult.contactType = contact.getPhoneKey();
                                    searchResults.add(searchResult);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    Contact searchResult = null;
                    for (NgnContact contact : this.contacts) {
                        int contactId = contact.getContactId();
                        if (contactId > 0) {
                            for (NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
                                String number = phoneNumber.getNumber();
                                if (number.contains(numModified) || number.contains(numberDialed)) {
                                    searchResult = new Contact();
                                    searchResult.sourceFlags = 20;
                                    searchResult.priority = contactId;
                                    searchResult.thumbnail = contact.getPhoto();
                                    //Show the contact number to the extent user has typed in in
                                    // the suggestion list

                                    if (number.startsWith(numModified)) {
                                        searchResult.displayName = number;
                                        searchResult.website = numModified;
                                    } else {
                                        searchResult.displayName = phoneNumber.getNumber();
                                        searchResult.website = numberDialed;
                                    }
                                    searchResult.sortKey = contact.getDisplayNameByLastName();
                                    searchResult.priority = contactId;
                                    searchResult.thumbnail = contact.getPhoto();
                                    searchResult.contactType = contact.getPhoneKey();
                                    searchResults.add(searchResult);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            AppLog.logWarning(TAG, "searchResults size before : "
                    + searchResults.size());
            ContactListUtils.removeDuplicates(searchResults, null);

            AppLog.logWarning(TAG, "searchResults size after : "
                    + searchResults.size());

            suggestionAdapter.clear();
            suggestionAdapter.addAll(searchResults);

            suggestionAdapter.notifyDataSetChanged();

            // With an attachment, the list is always placed above the bottom options after a
            // number search.
            if (hasAttachment) {
                AppLog.logWarning(TAG, " Adapter Index is " + -1);
                handleDefaultAppSelected(true);
            }

            AppLog.logDebug(TAG, "Exit searchForNumber");
        }
    }

    /**
     * Maps a phone type to the fixed label shown in suggestions. Every type other than home, work
     * and mobile becomes OTHER.
     */
    private String getAddressNumberLabel(NgnPhoneNumber phoneNumber) {
        if (phoneNumber.getNumber() == null) {
            AppLog.logDebug(TAG, " phoneNumber.getNumber() is null");
        }

        String label = null;
        if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.HOME) {
            label = "HOME";
        } else if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.WORK) {
            label = "WORK";
        } else if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.MOBILE) {
            label = "MOBILE";
        } else {
            AppLog.logDebug(TAG, "contact type is not valid");
            label = "OTHER";
        }
        return label;
    }

    /**
     * Keeps only digits and restores a leading plus. For example, "+1 (555) 12-3" becomes
     * "+1555123" and "555-12" becomes "55512".
     */
    private String replaceExtraInput(String numberSearched) {

        String temp = new String(numberSearched);
        AppLog.logWarning(TAG, "replaceExtraInput: numberSearched >" + numberSearched + "<");
        temp = temp.replaceAll("\\s", "").replaceAll("\\D+", "");

        AppLog.logWarning(TAG, "replaceExtraInput: returning temp >" + temp + "<");

        if (numberSearched.startsWith("+")) {
            temp = "+" + temp;
            AppLog.logWarning(TAG, "replaceExtraInput: after adding plus >" + temp + "<");
        }

        return temp;
    }

    /**
     * Commits a chosen suggestion as a token. The contact is handed to the field with
     * setSearchedContact just for the performCompletion call, then cleared so later completions do
     * not reuse it. The suggestion list is emptied and placed above the bottom options.
     */
    public void setNumberForToField(final String contactName, final String contactNumber, final
    int contactId) {
        AppLog.logWarning(TAG, "Enter setNumberForTofield with name : " + contactName
                + " & number : " + contactNumber);

        sendToName = contactName;
        sendToNumber = contactNumber;
        sendToContactId = contactId;

        ContactToken t = new ContactToken(sendToName, sendToNumber, sendToContactId);
        recipientField.setSearchedContact(t);
        recipientField.performCompletion();
        recipientField.setSearchedContact(null);

        suggestionAdapter.clear();

        handleDefaultAppSelected(true);
    }

    /**
     * Called on each onResume and paired with the unregister in clearInputs. The action string
     * must match the one checked in sipRegistrationReceiver.
     */
    private void registerAdHocForSipEvents2() {
        AppLog.logDebug(TAG, "registerAdHocForSipEvents()");
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2
                .addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        registerReceiver(sipRegistrationReceiver, intentFilter2);

        isSipReceiverRegistered = true;
    }

    /**
     * Registers the engine-state receiver only while a share is waiting for engine start and it is
     * not already registered. This makes the calls from onCreate and onResume safe to repeat.
     */
    private void registerEngineReceiver() {
        if (isEngineReceiverRegistered == false && engineStateReceiver != null) {
            AppLog.logDebug(TAG, "registerBroadcastReceiver()");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
            // Android 13 added the exported flag for runtime receivers, and apps targeting Android
            // 14 must pass it. NOT_EXPORTED limits delivery to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(engineStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(engineStateReceiver, intentFilter);
            }

            isEngineReceiverRegistered = true;
        }
    }

    /**
     * Chooses the plain-text hint. When the WiFi SMS feature is registered and the call service is
     * available but the user's WiFi SMS setting is off, the plain SMS hint is used. In every other
     * case, the hint comes from AboutViewHelper.
     */
    private void setTextHintEllo4() {
        AppLog.logWarning(TAG, "setTextHintEllo() " + FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext()));
        if (RegistrationRulesUtil.RegResFeatureTags.wifiSms && SipService.elloCallAvailable &&
                !FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext())) {
            AppLog.logWarning(TAG, "setTextHintEllo() set hint text_message_hint_wifi");
            typeMessageField.setHint(R.string.text_sms_hint);
        } else {
            AppLog.logWarning(TAG, "setTextHintEllo() set hint text_message_hint");
            typeMessageField.setHint(AboutViewHelper
                    .getInstance((Context) this).getWifiSmsHintTextId());
        }
    }

    /**
     * Sets the hint and the transition label from the send mode. It shows MMS wording when there
     * is an attachment, or when group messaging is on and there is more than one recipient.
     * Otherwise it shows SMS wording.
     */
    private void setTransitionText3() {
        AppLog.logWarning(TAG, "setTransitionText()");

        boolean isGroupMessaging = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS",
                NgnConfigKeys.groupMessagingEnabled);
        AppLog.logWarning(TAG, "isGroupMessaging : " + isGroupMessaging + " hasAttachment : " +
                hasAttachment + " searchContact.getRecipientsCount() : " +
                recipientField.getRecipientsCount());
        if (isGroupMessaging && (hasAttachment || recipientField.getRecipientsCount() > 1)) {
            typeMessageField.setHint(R.string.text_mms_hint);
            transitionTextView.setText(R.string.transition_text_mms);
        } else if (hasAttachment) {
            typeMessageField.setHint(R.string.text_mms_hint);
            transitionTextView.setText(R.string.transition_text_mms);
        } else {
            setTextHintEllo4();
            transitionTextView.setText(R.string.transition_text_sms);
        }
    }

    /**
     * Sends at once when the account credentials are secure. Otherwise, a carrier that requires
     * consent first gets a non-cancelable charges dialog. Cancel there sends nothing and leaves
     * the composer as it was.
     */
    private void sendWithRoamingCheck(String num, String msgToSend, int simId) {
        NgnCredentials uri = Engine.initPlugins().getAccountSettings();
        boolean bSecure = false;
        if (uri != null && uri.isSecure()) {
            bSecure = true;
        }

        if (bSecure) {
            sendMessage(num, msgToSend, simId);
        } else {
            if (CarrierCustomizeUIHelper.sendMessageConsentRequired) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AdHocMessageFragment.this);
                alertDialogBuilder
                        .setTitle(R.string.roaming_charges)
                        .setMessage(R.string.roaming_charges_sms_warning)
                        .setCancelable(false);

                alertDialogBuilder.setPositiveButton(R.string.send,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                AppLog.logWarning(TAG, "user agreed to send SMS on advise" +
                                        " on charge alert box");
                                sendMessage(num, msgToSend, simId);
                            }
                        });

                alertDialogBuilder.setNegativeButton(R.string.cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                AppLog.logWarning(TAG, "user chose not to send SMS on" +
                                        " advise on charge alert box");
                            }
                        });
                alertDialogBuilder.show();
            } else {
                sendMessage(num, msgToSend, simId);
            }
        }
    }

    private void sendMessage(String number, String messageToSend, int simSlot) {
        // Checks MMS connectivity, then sends to one number. The toasts about mobile data,
        // airplane mode and missing cellular service are warnings only, and the send still goes
        // ahead after them.
        isMessageSending = true;
        AppLog.logWarning(TAG, "Enter sendMessage for number : " + number + " message ; " +
                messageToSend);
        int recipientsCount = recipientField.getRecipientsCount();
        boolean isGroupMessaging = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS",
                NgnConfigKeys.groupMessagingEnabled);
        AppLog.logWarning(TAG, "recipientsCount : " + recipientsCount +
                " isGroupMessaging : " + isGroupMessaging);
        // Over WiFi, the cellular checks are skipped, because MMS then does not depend on mobile
        // data.
        if ((hasAttachment || (recipientsCount > 1 &&
                isGroupMessaging)) && !MmsLibWrapper.getInstance().isOverWifi()) {
            if (!MmsLibWrapper.isKitKatOrLater(getApplicationContext())) {
                AppLog.logWarning(TAG, "Mobile data is off");
                Toast.makeText(AdHocMessageFragment.this,
                        getString(R.string.toast_send_mms_with_mobile_data_disabled),
                        Toast.LENGTH_LONG).show();
            } else if (NetworkUtils.isAirplaneModeOn()) {
                Toast.makeText(AdHocMessageFragment.this,
                        getString(R.string.toast_send_mms_with_airplane_mode),
                        Toast.LENGTH_LONG).show();
            } else if (!PhoneStateMonitor.cellularServiceAvailable) {
                Toast.makeText(AdHocMessageFragment.this,
                        getString(R.string.toast_send_mms_with_no_cellular_service),
                        Toast.LENGTH_LONG).show();
            }
        }
        // Requires both a number accepted by isValidNumber and a field-validated recipient list. A
        // failure sets isValidRecipient to false and shows the error dialog.
        if (IxvoliaAppUtils.isValidNumber(number) && isValidRecipient) {
            if (hasAttachment) {
                // MMS only goes out on slot 0. Slot 1 with an attachment gets a toast and returns
                // with the composer unchanged.
                if (simSlot == 0) {
                    sendMms(number, simSlot);
                } else {
                    Toast.makeText(AdHocMessageFragment.this, getString(R.string
                                    .mms_not_supported_sim2),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                sendAdHocSms(number, messageToSend, simSlot);
            }
            // Both send methods call finish, which does not return early, so this cleanup still
            // runs on the closing screen.
            clearInput();
            handleDefaultAppSelected(true);
            AppLog.logDebug(TAG, " Message is sent, close Activity");
        } else {
            AppLog.logWarning(TAG, "Invalid recipient found while sending the message");
            isValidRecipient = false;
            displayInvalidRecipientDialog2();
        }
    }

    /**
     * Empties both fields before resetMessageComposer, so no caption text is merged back into the
     * plain field. Then the attachment state is dropped.
     */
    private void clearInput() {
        if (typeMessageField != null) {
            typeMessageField.setText("");
        }

        if (textMessageAttachmentField != null) {
            textMessageAttachmentField.setText("");
        }
        hasAttachment = false;
        resetMessageComposer();
        removeAdHocAttachment();
    }

    /*
     * Function is used to send normal SMS(Text)
     */
    private void sendAdHocSms(final String numberToSend, final String messageToSend, int simSlot) {
        // Numbers longer than 20 characters are refused with a toast and the screen stays open.
        // Otherwise the SMS goes out, and the activity finishes in both branches.
        AppLog.logDebug(TAG, "Enter sendAdHocSMS");

        if (numberToSend.length() > 20) {
            Toast.makeText(AdHocMessageFragment.this, getResources()
                    .getString(R.string.str_max_digit_crossed),
                    Toast.LENGTH_LONG).show();
        } else {
            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                // Not the default SMS app: the message is prefilled in the default messaging app
                // instead of being sent here.
                sendSmsAsIntent(numberToSend, messageToSend, simSlot);
            } else {
                // WiFi delivery is requested only when the user's WiFi SMS setting is on and the
                // call service is available.
                SmsSender.sendSms(this, numberToSend, messageToSend,
                        (FeaturesUtil.isWiFiSMSEnabled(getApplicationContext())
                                && SipService.elloCallAvailable), simSlot);

                // The conversation is opened using Contact fields: sortKey holds the title (the
                // name, or the number when there is no name), priority the contact id, displayName
                // the number and missedCalls the thread id, which is created if it does not exist.
                Contact contact = new Contact();

                if (sendToName == null) {
                    contact.sortKey = sendToNumber;
                } else {
                    contact.sortKey = sendToName;
                }
                contact.priority = sendToContactId;
                contact.displayName = sendToNumber;
                LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
                NgnPhoneNumber number = new NgnPhoneNumber(sendToNumber);
                recipients.add(number);

                contact.missedCalls = MessagingUtil.getOrCreateThreadId(AppContext.getContext(),
                        recipients);
                showConversationDetail(contact);
            }
            finish();
        }
    }

    /*
     * Function is used to send SMS through Messaging Application(Other Application then ello)
     */
    @SuppressLint("NewApi")
    private void sendSmsAsIntent(String numberToSend, String messageToSend, int simSlot) {
        // Opens a "smsto:" compose screen with the body prefilled and aims it at the default SMS
        // app when one is set. On dual SIM, the subscription for the chosen slot is added under
        // the column name from DeviceManager.
        AppLog.logDebug(TAG, "Enter sendMsgAsIntent");

        String uri = "smsto:" + numberToSend;
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());
        Uri smsUri = Uri.parse(uri);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        sendIntent.putExtra("sms_body", messageToSend);
        if (TelephonyUtils.isDualSim()) {
            int subscriptionId = DeviceManager.getInstance(AdHocMessageFragment.this).getSubscriptionId
                    (simSlot);
            String smsSubscriptionColumn = DeviceManager.getInstance(AdHocMessageFragment.this)
                    .getSmsSubscriptionColumn();
            // The extra is added only when a subscription was found and the column name is known.
            if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                sendIntent.putExtra(smsSubscriptionColumn, subscriptionId);
            }
        }
        if (defaultSmsPackage != null) {
            sendIntent.setPackage(defaultSmsPackage);
        }
        startActivity(sendIntent);

        AppLog.logDebug(TAG, "Exit sendMsgAsIntent");
    }

    private void sendMmsAsDefaultApp2(String groupId) {
        // Sends the MMS through the MMS library using the text of both fields joined without a
        // separator. The image is read back from the compressed file when one was written,
        // otherwise the model's thumbnail is used.
        AppLog.logWarning(TAG, "sendAdHocMMSAsDefaultApp");

        String messageText = typeMessageField.getText().toString()
                + textMessageAttachmentField.getText().toString();
        Bitmap image;

        if (attachmentInfo.source == null) {
            AppLog.logWarning(TAG, "mAttachmentInfo.mAttachmentImagePath is null: ");
            image = attachmentInfo.attachmentModel.getThumbnail();
        } else {
            AppLog.logWarning(TAG, "mAttachmentInfo.mAttachmentImagePath : "
                    + attachmentInfo.source);
            image = IxvoliaAppUtils.getBitmapFromFile(SmartChatApplication.getContext(),
                    attachmentInfo.source);
        }
        AppLog.logWarning(TAG, "image : " + image);
        MmsLibWrapper.getInstance().sendMMSMessage(this, image, groupId, null,
                messageText, PhoneStateMonitor.cellularServiceAvailable);

        // Outgoing MMS analytics are recorded only while the call service is available.
        if (SipService.elloCallAvailable) {
            int connNetType = NetworkUtils.getNetworkType();
            AppLog.logDebug(TAG, "connNetType " + connNetType);
            AnalyticsUtil.onMmsEvent(AnalyticsUtil.CallDirection.MO, connNetType);
        }
    }

    private void sendMms(String groupId, int slot) {
        // Sends the attachment (image, video, audio or contact card types) to one number. As
        // default app, it sends directly and opens the conversation. Otherwise the attachment,
        // text and address go to another messaging app, and onResume finishes once the user
        // returns. The activity finishes either way.
        AppLog.logWarning(TAG, "Enter sendMms for number : " + groupId);
        String message;
        int attachmentType = AttachmentInfo.getAttachmentType(attachmentInfo.contentType);

        if (attachmentInfo != null) {
            switch (attachmentType) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (TelephonyUtils.isSdkAtLeast19()) {
                        if (TelephonyUtils.isDefaultSmsApp()) {
                            sendMmsAsDefaultApp2(groupId);

                            Contact contact = new Contact();

                            if (sendToName == null) {
                                contact.sortKey = sendToNumber;
                            } else {
                                contact.sortKey = sendToName;
                            }
                            contact.priority = sendToContactId;
                            contact.displayName = sendToNumber;
                            LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
                            NgnPhoneNumber number = new NgnPhoneNumber(sendToNumber);
                            recipients.add(number);

                            contact.missedCalls = MessagingUtil.getOrCreateThreadId(AppContext.getContext(),
                                    recipients);
                            showConversationDetail(contact);
                        } else {
                            AppLog.logWarning(TAG, "buildModel : " + Build.MODEL);
                            Intent sendIntent;
                            // Some devices need the custom SEND_MSG action instead of ACTION_SEND,
                            // and AppContext decides which one to use.
                            if (AppContext.requiresSendMsgAction()) {
                                sendIntent = new Intent("android.intent.action.SEND_MSG");
                            } else {
                                sendIntent = new Intent(Intent.ACTION_SEND);
                            }

                            sendIntent.putExtra(Intent.EXTRA_STREAM,
                                    attachmentInfo.attachmentModel.getUri());
                            message = typeMessageField.getText().toString()
                                    + textMessageAttachmentField.getText().toString();
                            AppLog.logWarning(TAG, "messageText: " + message);
                            // An empty body is replaced by a single space before being put in the
                            // extra.
                            if (!message.isEmpty()) {
                                sendIntent.putExtra("sms_body", message);
                            } else {
                                sendIntent.putExtra("sms_body", " ");
                            }
                            // "exit_on_sent" asks the receiving app to close after sending, so the
                            // user returns here and onResume can open the conversation.
                            sendIntent.putExtra("address", groupId);
                            sendIntent.putExtra("exit_on_sent", true);
                            sendIntent.setType(attachmentInfo.contentType);
                            startActivity(sendIntent);

                            AnalyticsEvents.logMmsMo();

                            AppLog.logWarning(TAG, "mAttachmentInfo.mAttachmentModel" +
                                    ".getAttachmentUri() " + "::" +
                                    " " + attachmentInfo.attachmentModel.getUri());

                            isSentViaExternalApp = true;
                        }
                    } else {
                        sendMmsAsDefaultApp2(groupId);
                        Contact contact = new Contact();

                        if (sendToName == null) {
                            contact.sortKey = sendToNumber;
                        } else {
                            contact.sortKey = sendToName;
                        }
                        contact.priority = sendToContactId;
                        contact.displayName = sendToNumber;
                        LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
                        NgnPhoneNumber number = new NgnPhoneNumber(sendToNumber);
                        recipients.add(number);

                        contact.missedCalls = MessagingUtil.getOrCreateThreadId(AppContext.getContext(),
                                recipients);
                        showConversationDetail(contact);
                    }
                    AnalyticsEvents.logMmsMo();
                    break;

                default:
                    break;
            }
        }
        finish();
    }

    /**
     * Opens the single-recipient conversation from the reused Contact fields described in
     * sendAdHocSms. A missing contact id is looked up by number. A forwarded message opens
     * nothing, and the caller finishes.
     */
    private void showConversationDetail(Contact contact) {
        AppLog.logWarning(TAG, "number : " + contact.displayName + " " +
                "contactId : " + contact.priority + " " +
                "threradId : " + contact.missedCalls);

        int contactId = contact.priority;

        if (contactId <= 0) {
            NgnContact ngnContact = Engine.initPlugins().getCallSettings().getContactByName(contact.displayName);
            if (ngnContact != null) {
                contactId = ngnContact.getContactId();
                AppLog.logWarning(TAG, "contactId from contact : " + contactId);
            }
        }

        AppLog.logWarning(TAG, "contactId : " + contactId);

        try {
            // Set before the launch even when forwarding skips it.
            isMessageSending = true;
            if (forwardSmsFlag == false) {
                Intent i = new Intent(AdHocMessageFragment.this, ConversationDetailFragment.class);
                i.putExtra("contact_name", contact.sortKey);
                i.putExtra("contact_number", contact.displayName);
                i.putExtra("contact_id", contactId);
                i.putExtra("thread_id", contact.missedCalls);
                startActivity(i);
            }
        } catch (ActivityNotFoundException e) {
            AppLog.logVerbose(TAG, "showConversationDetailScreen: " + e.toString());
        }
    }

    /**
     * Places the suggestion list above the bottom options when true, or above the first input row
     * when false. addRule replaces the earlier ABOVE anchor instead of adding a second one.
     */
    public void handleDefaultAppSelected(boolean isDefault) {
        AppLog.logWarning(TAG, "AdjustListViewLayout " + isDefault);

        ListView resultsList = (ListView) findViewById(android.R.id.list);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) resultsList.getLayoutParams();

        if (isDefault) {
            lp.addRule(RelativeLayout.ABOVE, R.id.bottom_options_view);
        } else {
            lp.addRule(RelativeLayout.ABOVE, R.id.editTextLayout_1);
        }
        resultsList.setLayoutParams(lp);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // The keyboard closes before Back reaches the activity, so the flag is cleared here and
        // onWindowFocusChanged does not reopen it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppLog.logDebug(TAG, "onKeyDown: KEYCODE_BACK");
            softKeyboardVisible = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebug(TAG, "Enter onBackPressed");
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.bottom_image_source_bar);
        if (rl.getVisibility() == View.VISIBLE) {
            rl.setVisibility(View.GONE);
        } else {
            showDiscardDialog();
        }
    }

    /**
     * Records which field is active, either the plain field or the caption. onWindowFocusChanged
     * focuses that field.
     */
    private void setCurrentEditText(EditTextBackEvent view) {
        attachmentTextField = view;
        if (TelephonyUtils.isSdkAtLeast19()) {
            AppLog.logDebug(TAG, " KitKat device Adhoc 2");
        }
    }

    /**
     * true makes the view focusable, focuses it, shows the keyboard if focus was taken, and moves
     * the cursor to the end. The view must be an EditTextBackEvent or a ContactsBubbleEditText, or
     * the cast fails. false makes it unfocusable and hides the keyboard from whichever view is
     * focused.
     */
    private void updateAdHocViewFocus(View view, boolean flag) {
        final InputMethodManager im = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);

        if (flag) {

            view.setFocusable(flag);
            view.setFocusableInTouchMode(flag);

            if (view.requestFocus()) {
                AppLog.logWarning(TAG, "Enter updateAdHocViewFocus requestFocus success");
                im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }

            if (view instanceof EditTextBackEvent) {
                ((EditTextBackEvent) view).setSelection(((EditTextBackEvent) view).getText()
                        .toString().length());
            } else {
                ((ContactsBubbleEditText) view).setSelection(((ContactsBubbleEditText) view)
                        .getText().toString().length());
            }

        } else {

            view.setFocusable(flag);
            view.setFocusableInTouchMode(flag);
            // The keyboard is hidden only when an input method subtype exists and some view still
            // has focus, since both are needed for the call.
            if (im != null && im.getCurrentInputMethodSubtype() != null && getCurrentFocus() !=
                    null) {
                AppLog.logWarning(TAG, "updateAdHocViewFocus hide soft input");
                im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppLog.logDebug(TAG, "Enter onWindowFocusChanged, hasFocus: " + hasFocus +
                " isSoftKBVisible:" + softKeyboardVisible);

        // Lets list items in other screens react again once this window's focus changes.
        ConversationListUtil.resetItemClickable();
        // Runs 200 ms later so the window and layout have settled before focus and the keyboard
        // are forced.
        if (hasFocus && softKeyboardVisible) {
            AppLog.logDebug(TAG, "onWindowFocusChanged");

            attachmentTextField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isValidRecipient) {
                        // For an attachment that was not forwarded, a synthetic tap at (0,0) on
                        // the active field brings up the keyboard, because requestFocus alone may
                        // not show it.
                        if (hasAttachment && forwardSmsMediaUri == null) {
                            attachmentTextField.requestFocus();
                            attachmentTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock
                                    .uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent
                                    .ACTION_DOWN, 0, 0, 0));
                            attachmentTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock
                                    .uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent
                                    .ACTION_UP, 0, 0, 0));
                        }
                        // The cursor is moved to the end and both selection tags are cleared, so
                        // the IME back handlers start from a clean state.
                        int currentLenOfText = attachmentTextField.length();

                        Selection.setSelection(attachmentTextField.getText(), currentLenOfText);

                        textMessageAttachmentField.setTag(false);
                        typeMessageField.setTag(false);
                    } else {
                        AppLog.logWarning(TAG,
                                "not processing onwindowfocuschange as recipient is not valid.");
                    }
                }
            }, 200);
        } else {
            AppLog.logDebug(TAG, "Return onWindowFocusChanged, hasFocus false");
        }
    }

    /**
     * Prefills the composer from a share. The text comes from sms_body, or from EXTRA_TEXT, which
     * is put in the plain field. The attachment comes from EXTRA_STREAM. Nothing is attached
     * unless an MMSC URL is configured.
     */
    public void handleSendIntent(final Intent sendIntent) {
        AppLog.logDebug(TAG, "handleSendIntent");
        String type = sendIntent.getType();
        String messageText = sendIntent.getStringExtra("sms_body");

        if (messageText == null) {
            messageText = sendIntent.getStringExtra(Intent.EXTRA_TEXT);

            if (typeMessageField != null) {

                if (messageText != null) {
                    typeMessageField.setText(messageText);
                } else {
                    typeMessageField.setText("");
                }
            }
        }
        String number = sendIntent.getStringExtra("address");
        String subject = sendIntent.getStringExtra("subject");
        Uri imageUri = (Uri) sendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        long fileSize = 0;
        ServerSettings serverSettings = new ServerSettings();
        if (imageUri != null) {
            // The size is measured only when a stream is present. Otherwise it stays 0 and passes
            // the limit checks below.
            fileSize = TelephonyUtils
                    .getFileSize2(getContentResolver(), imageUri, false);
        }

        // The configured limit is in kilobytes. For example, 300 becomes 307200 bytes.
        int mmsMaxFileSizeinBytes = (PrefsConfig.Mms.MmsLimits.getMmsMaxFileSize()) * 1024;

        AppLog.logDebug(TAG, "type : " + type + " messageText : " + messageText
                + " number : " + number + " subject : " + subject + " imageUri : " +
                imageUri + " fileSize : " + fileSize +
                " mmsMaxFileSize: " + mmsMaxFileSizeinBytes);

        if (serverSettings.mmscUrl != null && !serverSettings.mmscUrl.isEmpty()) {

            int attachmentType = 0;

            if (type != null) {
                // Images skip the size check here, because CreateThumbnailTask compresses large
                // ones. Audio and video over the limit are refused with a toast.
                if (type.startsWith("image/")) {
                    attachmentType = 1;
                } else if (type.startsWith("audio/")) {
                    if (fileSize > mmsMaxFileSizeinBytes) {
                        Toast.makeText(AdHocMessageFragment.this, R.string
                                        .toast_file_not_supported,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    attachmentType = 3;
                } else if (type.startsWith("video/")) {
                    if (fileSize > mmsMaxFileSizeinBytes) {
                        Toast.makeText(AdHocMessageFragment.this, R.string
                                        .toast_file_not_supported,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    attachmentType = 2;

                } else if (type.startsWith("text/")) {
                    AppLog.logWarning(TAG, "the  content type is text!");
                    return;
                } else {
                    Toast.makeText(AdHocMessageFragment.this, R.string
                                    .toast_file_not_supported,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // A share without a MIME type is given type 6, which displayAttachmentView does
                // not show.
                attachmentType = 6;
            }

            if (imageUri != null) {
                displayAttachmentView(imageUri, attachmentType);
            }

            // The text moves to the caption field and the plain field is emptied, so the text is
            // sent as the attachment's caption.
            if (messageText != null && textMessageAttachmentField != null) {
                textMessageAttachmentField.setText(messageText);
                typeMessageField.setText("");
            }
        } else {
            AppLog.logDebug(TAG, "Preventing from adding MMS since server doesnt support");

        }
    }

    @Override
    public void showProgressDialog() {
        AppLog.logDebug(TAG, "showProgressDialog()");
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        } else {
            AppLog.logTrace(TAG, "progressDialog == null : cannot show progress mAlertDialog");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the recipient tokens as a serializable list under "searchContact". ContactToken
        // must therefore be Serializable for the state to be written.
        AppLog.logWarning(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        if (recipientField != null) {
            ArrayList<ContactToken> contacts =
                    new ArrayList<ContactToken>();
            for (Object contact : recipientField.getObjects()) {
                contacts.add((ContactToken) contact);
            }
            outState.putSerializable("searchContact", contacts);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the token field from the saved list. Clearing the text first avoids duplicates,
        // and each addObject fires onTokenAdded, which restores the title bar.
        super.onRestoreInstanceState(savedInstanceState);

        ArrayList<ContactToken> contacts = null;

        if (savedInstanceState != null) {
            contacts = (ArrayList<ContactToken>) savedInstanceState.
                    getSerializable("searchContact");

            if (contacts != null) {
                recipientField.setText("");
                for (ContactToken contact : contacts) {
                    recipientField.addObject(contact);
                }
            }
        }
    }

    @Override
    public void onTokenAdded(final Object number) {
        TelephonyUtils tu = new TelephonyUtils();
        AppLog.logWarning(TAG, "onTokenAdded number of recipients : " +
                recipientField.getObjects().size());

        if (recipientField.getObjects().size() == 1) {
            sendToName = ((ContactToken) number).getName();
            sendToContactId = ((ContactToken) number).getContactId();
            sendToNumber = ((ContactToken) number).getNumber();
            NgnContact ngnContact = null;
            if (sendToContactId > 0) {
                ngnContact = Engine.initPlugins()
                        .getCallSettings().getContactById(sendToContactId);
            }

            // The stored name is replaced by the contact's current display name, so renames made
            // since the token was created are shown.
            if (ngnContact != null) {
                sendToName = ngnContact.getDisplayNameByOrder();
                sendToContactId = ngnContact.getContactId();
            }

            AppLog.logWarning(TAG, "onTokenAdded sendToName: " + sendToName + " sendToNumber: "
                    + sendToNumber + " sendTocontactId: " + sendToContactId);
            NgnPhoneNumber phoneNumber = new NgnPhoneNumber(sendToNumber);
            String displayNameStr = phoneNumber.getNumber();
            getSupportActionBar().setTitle(tu.toDisplayText(sendToName));

            // The number appears as a subtitle only when the name itself looks like a number,
            // matching numberPattern.
            if (sendToName.matches(numberPattern)) {
                getSupportActionBar().setSubtitle(tu.toDisplayText(displayNameStr));
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable
                    (TelephonyUtils.pickTableEntry(displayNameStr)));
            IxvoliaAppUtils.setStatusBarColor(this, TelephonyUtils
                    .pickTableEntry(displayNameStr));
        }

        // set multi name of a group
        ArrayList<String> bgColor = new ArrayList<>();
        // With several tokens, sendToName and sendToNumber end as the last token's values.
        // sendToContactId is not changed by this loop.
        if (recipientField.getObjects().size() > 1) {
            StringBuffer sb = new StringBuffer();

            for (Object obj : recipientField.getObjects()) {
                final Object contact = obj;

                sendToName = ((ContactToken) contact).getName();
                sendToNumber = ((ContactToken) contact).getNumber();
                String trimmed = TelephonyUtils.stripFormatting(sendToNumber);
                AppLog.logDebug(TAG, "sentToNumber is = " + sendToNumber +
                        " formatted is = " + trimmed);

                String mainCompare = IxvoliaAppUtils.extractDigits(trimmed);
                AppLog.logDebug(TAG, "Extracted Digits are " + mainCompare);
                bgColor.add(mainCompare);
                NgnContact adhocConact = Engine.initPlugins().getCallSettings()
                        .getContactByName(sendToNumber);
                if (adhocConact != null) {
                    sendToName = adhocConact.getDisplayNameByOrder();
                }

                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(sendToName);
            }

            // The colour comes from the recipients' digits joined in sorted order, so the same
            // group gets the same colour whatever order they were added in.
            final String appendedBGColor = IxvoliaAppUtils.getAppendedSortedStringForColor(bgColor);
            getSupportActionBar().setTitle(tu.toDisplayText(sb.toString()));
            setRecipientColor(appendedBGColor);
        }

        setTransitionText3();
    }

    private void setRecipientColor(final String textToPick) {
        // The hash remainder lies between -(length-1) and length-1, and negatives are flipped. For
        // example, with 10 colours and a hash of -23, -23 % 10 = -3, which becomes 3.
        int index = textToPick.hashCode() % materialColors.length;

        if (index < 0) {
            AppLog.logDebug(TAG, "index=>" + index * -1);
            index *= -1;
        } else {
            AppLog.logDebug(TAG, "index=>" + index);
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(materialColors[index]));
        // The subtitle shows the recipient count, for example "3 people", using the localized
        // word.
        getSupportActionBar().setSubtitle(
                recipientField.getObjects().size() + " " + getResources().getString(R.string
                        .people));
        IxvoliaAppUtils.setStatusBarColor(this, materialColors[index]);
    }

    @Override
    public void onTokenRemoved(final Object mObject) {
        TelephonyUtils tu = new TelephonyUtils();
        AppLog.logWarning(TAG, "onTokenRemoved number of recipients: " +
                recipientField.getObjects().size());

        // Without an attachment, dropping a recipient may end group MMS, so the one-time
        // converting toast may show again.
        if (!hasAttachment) {
            isConvertedToMms = false;
        }

        if (mObject != null) {

            sendToName = ((ContactToken) mObject).getName();
            sendToNumber = ((ContactToken) mObject).getNumber();
            sendToContactId = ((ContactToken) mObject).getContactId();

            // The removed token's contact id is refreshed first. The loop below then overwrites
            // the fields from the remaining tokens.
            NgnContact adhocConact = Engine.initPlugins().getCallSettings()
                    .getContactByName(sendToNumber);
            if (adhocConact != null) {
                sendToName = adhocConact.getDisplayNameByOrder();
                sendToContactId = adhocConact.getContactId();
            }

            AppLog.logWarning(TAG, "onTokenRemoved sendToName: " + sendToName + " sendToNumber: "
                    + sendToNumber + " sendTocontactId: " + sendToContactId);

            StringBuffer sb = new StringBuffer();

            // The header is rebuilt from the remaining tokens. The sendTo* fields end as the
            // last remaining token's, and the colour uses that token's number.
            for (Object object : recipientField.getObjects()) {
                final Object contact = object;

                sendToName = ((ContactToken) contact).getName();
                sendToNumber = ((ContactToken) contact).getNumber();
                sendToContactId = ((ContactToken) contact).getContactId();

                adhocConact = Engine.initPlugins().getCallSettings()
                        .getContactByName(((ContactToken) contact).getNumber());
                if (adhocConact != null) {
                    sendToName = adhocConact.getDisplayNameByOrder();
                    sendToContactId = adhocConact.getContactId();
                }

                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(sendToName);
            }
            // The colour and themeColor follow the last remaining token's number, so the
            // image-source bar matches the title bar.
            getSupportActionBar().setTitle(tu.toDisplayText(sb.toString()));
            NgnPhoneNumber phoneNumber = new NgnPhoneNumber(sendToNumber);
            String displayNameStr = phoneNumber.getNumber();

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable
                    (TelephonyUtils.pickTableEntry(displayNameStr)));
            IxvoliaAppUtils.setStatusBarColor(this, TelephonyUtils
                    .pickTableEntry(displayNameStr));
            themeColor = TelephonyUtils.pickTableEntry(displayNameStr);
            // One remaining token shows its number as the subtitle, and several show the count.
            if (recipientField.getObjects().size() == 1) {
                getSupportActionBar().setSubtitle(tu.toDisplayText(new NgnPhoneNumber(sendToNumber).
                        getNumber()));
            } else if (recipientField.getObjects().size() > 1) {
                getSupportActionBar().setSubtitle(recipientField.getObjects().size() + " " +
                        getResources().getString(R.string.people));
            }

        } else {
            sendToName = null;
            sendToNumber = null;
            sendToContactId = 0;
            getSupportActionBar().setTitle(getResources().getString(R.string.new_message));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(null);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources()
                    .getColor(R.color.ColorPrimary)));
            IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color
                    .ColorPrimary));
            themeColor = getResources().getColor(R.color.ColorPrimary);
        }

        setTransitionText3();
    }

    @Override
    public void onTokenClicked(final Object aObject) {

        final String[] menu = getResources().getStringArray(R.array.adhoc_message_contact);
        final Bitmap[] menuIcons = new Bitmap[] {
                BitmapFactory.decodeResource(getResources(), R.drawable
                        .ic_menu_delete),
                BitmapFactory.decodeResource(getResources(), R.drawable
                        .ic_menu_contact),
        };

        // Stored in the shared alertDialog, so the invalid-recipient dialog is held back while
        // this menu is showing.
        alertDialog = (AlertDialog) DialogFactory.createTitleAndListDialog(
                AdHocMessageFragment.this, new MenuItemListAdapter(
                        AdHocMessageFragment.this, menu, menuIcons),
                new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {

                        switch (position) {
                            case 0:
                                recipientField.removeObject(aObject);
                                alertDialog.dismiss();
                                break;
                            case 1:
                                if (aObject != null) {
                                    ContactToken contact = (ContactToken) aObject;
                                    String number = contact.getNumber();
                                    int contactId = contact.getContactId();

                                    AppLog.logWarning(TAG, "ACTION_INSERT_OR_EDIT numberDialed : "
                                            + number
                                            + " toString : " + number);
                                    AppLog.logWarning(
                                            TAG, "ACTION_INSERT_OR_EDIT sendTocontactId:" +
                                                    contactId);
                                    if (contactId > 0) {
                                        try {
                                            Uri contactUri = ContentUris.withAppendedId(
                                                    ContactsContract.Contacts
                                                            .CONTENT_URI, contactId);
                                            Intent smsIntent = new Intent(
                                                    Intent.ACTION_VIEW, contactUri);
                                            startActivity(smsIntent);
                                        } catch (ActivityNotFoundException e) {
                                            AppLog.logVerbose(TAG, "showAddContactActivity: " +
                                                    e.toString());
                                        }
                                    } else {
                                        Intent i = new Intent(
                                                Intent.ACTION_INSERT_OR_EDIT);

                                        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                                        i.putExtra(ContactsContract.Intents.Insert
                                                .PHONE, number);
                                        startActivity(i);
                                    }
                                    alertDialog.dismiss();
                                }
                                alertDialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }, null);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
        setTransitionText3();
    }

    /**
     * Same security and consent gate as sendWithRoamingCheck, leading to sendGroupMms with the
     * chosen SIM number.
     */
    private void sendGroupWithRoamingCheck(int simNo) {
        NgnCredentials uri = Engine.initPlugins().getAccountSettings();
        boolean bSecure = false;
        if (uri != null &&
                uri.isSecure()) {
            bSecure = true;
        } else {
            bSecure = false;
        }

        if (bSecure) {
            sendGroupMms(simNo);
        } else {
            if (CarrierCustomizeUIHelper.sendMessageConsentRequired) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AdHocMessageFragment.this);
                alertDialogBuilder
                        .setTitle(R.string.roaming_charges)
                        .setMessage(R.string.roaming_charges_sms_warning)
                        .setCancelable(false);

                alertDialogBuilder.setPositiveButton(R.string.send,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                AppLog.logWarning(TAG, "user agreed to send SMS on advise" +
                                        " on charge alert box");
                                sendGroupMms(simNo);
                            }
                        });

                alertDialogBuilder.setNegativeButton(R.string.cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                AppLog.logWarning(TAG, "user chose not to send SMS on" +
                                        " advise on charge alert box");
                            }
                        });
                alertDialogBuilder.show();
            } else {
                sendGroupMms(simNo);
            }
        }
    }

    public void sendGroupMms(int simNo) {
        // Sends one message to every token. It gives the same connectivity warnings as
        // sendMessage, sends through MessageSender, clears the composer, opens the group
        // conversation and finishes.
        isMessageSending = true;
        AppLog.logWarning(TAG, "sendGroupMms");
        List<Object> contactObjs = recipientField.getObjects();
        int recipientsCount = recipientField.getRecipientsCount();

        boolean isGroupMessaging =
                Engine.initPlugins().getConfig()
                        .getBoolean("MMS_GROUP_MMS", NgnConfigKeys.groupMessagingEnabled);
        AppLog.logWarning(TAG, "recipientsCount : " + recipientsCount
                + " isGroupMessaging : " + isGroupMessaging);
        if ((hasAttachment || ((recipientsCount > 1) &&
                isGroupMessaging)) && !MmsLibWrapper.getInstance().isOverWifi()) {
            if (!MmsLibWrapper.isKitKatOrLater(getApplicationContext())) {
                AppLog.logWarning(TAG, "Mobile data is off");
                Toast.makeText(AdHocMessageFragment.this,
                        getString(R.string.toast_send_mms_with_mobile_data_disabled),
                        Toast.LENGTH_LONG).show();
            } else if (NetworkUtils.isAirplaneModeOn()) {
                Toast.makeText(AdHocMessageFragment.this,
                        getString(R.string.toast_send_mms_with_airplane_mode),
                        Toast.LENGTH_LONG).show();
            } else if (!PhoneStateMonitor.cellularServiceAvailable) {
                Toast.makeText(AdHocMessageFragment.this,
                        getString(R.string.toast_send_mms_with_no_cellular_service),
                        Toast.LENGTH_LONG).show();
            }
        }

        AppLog.logWarning(TAG, "contactObjs.size() : " + contactObjs.size());
        // Collects every token's number. The array below is built from the whole list.
        for (Object obj : contactObjs) {
            recipientList2.add(((ContactToken) obj).getNumber());
        }

        AppLog.logDebug(TAG, "recipientList.size : " + recipientList2.size());

        String[] recepientList2 = new String[recipientList2.size()];
        recepientList2 = recipientList2.toArray(recepientList2);

        String messageToSend = typeMessageField.getText().toString()
                + textMessageAttachmentField.getText().toString();

        AppLog.logWarning(TAG, "messageText : " + messageToSend);
        Bitmap image = null;
        // The image is sent only with an attachment. It is the compressed file when one was
        // written, otherwise the model's thumbnail.
        if (hasAttachment && attachmentInfo != null) {
            if (attachmentInfo.source == null) {
                AppLog.logWarning(TAG, "mAttachmentInfo.mAttachmentImagePath is null: ");
                image = attachmentInfo.attachmentModel.getThumbnail();
            } else {
                AppLog.logWarning(TAG, "mAttachmentInfo.mAttachmentImagePath : "
                        + attachmentInfo.source);
                image = IxvoliaAppUtils.getBitmapFromFile(SmartChatApplication.getContext(),
                        attachmentInfo.source);
            }
            AppLog.logWarning(TAG, "image : " + image);
        }

        List<String> validPhoneNumbersList = new ArrayList<String>();

        // groupMembers is filled here before showGroupConversationDetail reads it to find the
        // thread.
        for (String phoneNumber : recipientList2) {
            AppLog.logWarning(TAG, "recipient : " + phoneNumber);
            groupMembers.add(new NgnPhoneNumber(phoneNumber));
            validPhoneNumbersList.add(phoneNumber);
        }

        String[] recipientList = validPhoneNumbersList.toArray(new String[validPhoneNumbersList
                .size()]);

        AppLog.logWarning(TAG, "recepientList.length : " + recipientList.length);
        MessageSender.getInstance().sendMessage(this, image,
                recipientList, null, messageToSend, simNo);
        // The composer is cleared after the send call, because the message text was already read
        // from both fields.
        clearInput();

        showGroupConversationDetail();

        finish();
    }

    private void showGroupConversationDetail() {
        AppLog.logWarning(TAG, "showGroupConversationDetailFragment");
        // The members are copied into an ArrayList so they can go into the intent as a
        // serializable extra.
        ArrayList<NgnPhoneNumber> members = new ArrayList<NgnPhoneNumber>(groupMembers);
        try {
            isMessageSending = true;
            if (forwardSmsFlag == false) {
                Intent i = new Intent(AdHocMessageFragment.this, GroupConversationDetailFragment
                        .class);
                i.putExtra("group_id", groupId);
                i.putExtra("member_list", members);
                // Finds or creates the thread for this exact member set, so repeated sends to the
                // same group open the same thread.
                int threadid = MessagingUtil.getOrCreateThreadId(AppContext
                        .getContext(), groupMembers);

                AppLog.logWarning(TAG, "the thread id for adhoc = " + threadid);
                i.putExtra("thread_id", threadid);
                startActivity(i);
            }
        } catch (ActivityNotFoundException e) {
            AppLog.logVerbose(TAG, "showGroupConversationDetailFragment: " + e.toString());
        }
    }

    @Override
    public void onMaximumRecipientLimitReached(int a) {
        AppLog.logWarning(TAG, "onMaximumRecipientLimitReached recipientCount: " + a);

        AppLog.logDebug(TAG, "MaxGroupUsers : " + Engine
                .initPlugins().getConfig().getInt2(
                        "ACTIVATION_MAX_GROUP_RECIPIENTS",
                        NgnConfigKeys.activationMaxGroupRecipients));
    }

    @Override
    public void handleDuplicateRecipient(Object obj) {
        // Only gives feedback. It relies on ContactToken equality to notice that the same
        // recipient is already present.
        AppLog.logWarning(TAG, "handleDuplicateRecipient " + obj);
        if (recipientField.getObjects().contains(obj)) {
            Toast.makeText(AdHocMessageFragment.this, getString(R.string
                    .str_duplicate_recipient), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDuplicateRecipient() {
        Toast.makeText(AdHocMessageFragment.this, getString(R.string
                .str_duplicate_recipient), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRecipientValidated(boolean valid) {
        isValidRecipient = valid;
        displayInvalidRecipientDialog2();
    }

    @Override
    public void onRecipientCountChanged() {
        boolean isGroupMessaging = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS",
                NgnConfigKeys.groupMessagingEnabled);
        AppLog.logWarning(TAG, "isGroupMessaging : " + isGroupMessaging + " hasAttachment : " +
                hasAttachment + " searchContact.getRecipientsCount() : " +
                recipientField.getRecipientsCount());


        if (isGroupMessaging && (hasAttachment || recipientField.getRecipientsCount() > 1)) {
            if (recipientField.getRecipientsCount() == 2) {
                if (!isConvertedToMms) {
                    Toast.makeText(AppContext.getContext(),
                            R.string.toast_converting_to_mm_message, Toast.LENGTH_SHORT)
                            .show();
                    isConvertedToMms = true;
                }
            }
        }
    }

    private void displayInvalidRecipientDialog2() {
        // Entry log for the invalid-recipient dialog.
        AppLog.logWarning(TAG, "Enter displayAdHocInvalidRecipientDialog");


        // At most one dialog at a time: it is skipped while mAlertDialog2 exists or mAlertDialog
        // is showing. OK clears mAlertDialog so a later invalid recipient can show it again.
        if ((!isValidRecipient) && isDialogAllowed) {
            if (invalidRecipientDialog == null && (alertDialog == null || !alertDialog.isShowing())) {
                AppLog.logWarning(TAG, "Creating alert mAlertDialog.");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AdHocMessageFragment.this);
                // The dialog cannot be cancelled. OK re-enables the recipient field and focuses it
                // so the bad entry can be fixed.
                alertDialogBuilder
                        .setMessage(R.string.str_error_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.dismiss();
                                        recipientField.setEnabled(true);
                                        recipientField.requestFocus();
                                        alertDialog = null;
                                    }
                                });

                // Kept in the shared alertDialog field, which the number chooser and the token
                // menu also use, so only one of them is shown at a time.
                alertDialog = alertDialogBuilder.create();

                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }
        } else {
            AppLog.logWarning(TAG, "Not displaying alert mAlertDialog.");
        }
    }

    private void showDiscardDialog() {
        // Asks before discarding when either field has text or an attachment is present, and
        // finishes at once otherwise.
        AppLog.logWarning(TAG, "Enter showDiscardDialog..");
        String msg;

        msg = typeMessageField.getText().toString() + textMessageAttachmentField.getText().toString();

        if ((msg != null && !msg.isEmpty()) || hasAttachment == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AdHocMessageFragment.this);
            builder.setTitle(getResources().getString(R.string.str_discard_dialog_title));
            builder.setMessage(getResources().getString(R.string.str_discard_dialog_message));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.logDebug(TAG, "Positive Button clicked");
                    discardDialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.logDebug(TAG, "Negative Button clicked");
                    discardDialog.dismiss();
                }
            });
            // Returning true for every key stops Back from dismissing the dialog, so the user must
            // choose Yes or No.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AppLog.logDebug(TAG, "Back Button clicked");
                    }
                    return true;
                }
            });

            discardDialog = builder.create();
            discardDialog.show();
        } else {
            finish();
        }
    }

    /**
     * Wraps the picked URI so it can be passed as the thumbnail task's parameter.
     */
    private class AttachmentUriHolder {
        Uri mAttachmentUri;

        public AttachmentUriHolder(Uri attachmentUri) {
            mAttachmentUri = attachmentUri;
            AppLog.logDebug(TAG, "DisplayAttachmentInfo: mAttachmentUri : "
                    + mAttachmentUri);
        }

    }


    /**
     * Builds the image attachment off the UI thread. onPreExecute marks compression as running and
     * shows the progress dialog. doInBackground decodes the image. onPostExecute either shows it
     * or rejects it, and starts compression when the image is over the MMS size limit.
     */
    private class CreateThumbnailTask extends AsyncTask<AttachmentUriHolder,
            Void, ImageAttachmentModel> {

        /**
         * Kept so the long-press viewer in onPostExecute and the compression step can use the
         * source URI.
         */
        Uri attachmentUri = null;

        @Override
        protected void onPreExecute() {
            AppLog.logDebug(TAG, "CreateImageThumbnail: onPreExecute() ");
            // Disables sending until onPostExecute or CompressImageTask clears it.
            imageCompressing = true;
            progressDialogHandler2.sendMessage(progressDialogHandler2
                    .obtainMessage(9));
            super.onPreExecute();
        }

        @Override
        protected ImageAttachmentModel doInBackground(AttachmentUriHolder... params) {
            AppLog.logDebug(TAG, "CreateImageThumbnail: doInBackground()");
            attachmentUri = params[0].mAttachmentUri;
            // Decoding the image and reading its size may be slow, so it runs here rather than on
            // the UI thread.
            return new ImageAttachmentModel(
                    AdHocMessageFragment.this, params[0].mAttachmentUri);
        }

        @Override
        protected void onPostExecute(final ImageAttachmentModel result) {
            AppLog.logDebug(TAG, "CreateImageThumbnail: onPostExecute() ");
            progressDialogHandler2.sendMessage(progressDialogHandler2
                    .obtainMessage(10));
            final ImageView at = (ImageView) findViewById(R.id.attached_thumbnail);
            final ImageView videoIcon = (ImageView) findViewById(R.id.video_play_icon);
            FrameLayout attachmentLayout = (FrameLayout) findViewById(R.id
                    .attachment_layout);
            String contentType = result.getContentType();
            Bitmap bitmap = result.getThumbnail();
            // Accepts the result only when it has an image content type, a positive size and a
            // decoded bitmap. Anything else gets a toast and re-enables the send button.
            if ((contentType != null) && (ImageAttachmentModel.isImageType(contentType)) &&
                    (result.getSize() > 0) && bitmap != null) {
                createAdHocAttachment(result);
                int screenWidth = TelephonyUtils.getDeviceScaledWidth(AdHocMessageFragment.this);
                int screenHeight = TelephonyUtils.getDeviceScaledHeight(AdHocMessageFragment.this);
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                int targetImageWidth = screenWidth; //view width
                int targetImageHeight = screenHeight; //view height
                // Determine how much to scale down the image
                if (imageWidth > imageHeight) {
                    targetImageHeight = (imageHeight * targetImageWidth) / imageWidth;
                } else {
                    targetImageWidth = (imageWidth * targetImageHeight) / imageHeight;
                }
                AppLog.logWarning(TAG, "imageWidth : " + imageWidth + " imageHeight : " +
                        imageHeight + " targetImageWidth : "
                        + targetImageWidth + " targetImageHeight : " + targetImageHeight);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                        (targetImageWidth, targetImageHeight);

                //Image Layout
                at.setLayoutParams(layoutParams);
                at.setImageBitmap(bitmap);
                at.setBackgroundResource(R.drawable.attachment_imageview_normal);

                if (typeMessageField != null) {
                    typeMessageField.setVisibility(View.GONE);
                    typeMessageField.setFocusable(false);
                    if (!typeMessageField.getText().toString().isEmpty() &&
                            textMessageAttachmentField != null) {
                        textMessageAttachmentField.setText(typeMessageField.getText());
                        typeMessageField.setText("");
                    }
                }

                if (textMessageAttachmentField != null) {
                    textMessageAttachmentField.setVisibility(View.VISIBLE);
                    // Marks the caption as the active field, like setCurrentEditText does for the
                    // other attachment types.
                    setAttachmentTextField(textMessageAttachmentField);
                }

                if (videoIcon != null) {
                    videoIcon.setVisibility(View.GONE);
                }

                if (attachmentLayout != null) {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    attachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(android.view.View v) {
                            Intent displayImageIntent = new Intent(Intent.ACTION_VIEW);
                            displayImageIntent.setDataAndType(attachmentUri, result
                                    .getContentType());
                            try {
                                startActivity(displayImageIntent);
                            } catch (ActivityNotFoundException exception) {
                                AppLog.logVerbose(TAG, "Could not display image : " +
                                        exception.toString());
                                Toast.makeText(AdHocMessageFragment.this, getText(R.string
                                                .toast_activity_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });

                    int mmsMaxFileSize = (PrefsConfig.Mms.MmsLimits.getMmsMaxFileSize()) * 1024;

                    AppLog.logWarning(TAG, "result.getAttachmentSize() : " + result.getSize());
                    // Over the limit, a compressed copy is written under files/MMSAttachment,
                    // named by a unique id with the extension taken from the content type. For
                    // example, "image/jpeg" gives "jpeg". attachmentInfo.source then points to
                    // that file, and the send paths read it instead of the thumbnail.
                    if (result.getSize() > mmsMaxFileSize) {

                        String aTempStrSplitter = "/";
                        String fileExtension = contentType.substring(contentType.indexOf
                                (aTempStrSplitter) + 1, contentType.length());

                        long uniqueNumber = NumberUtils.nextUniqueId();

                        AppLog.logWarning(TAG, "contentType = " + contentType
                                + " fileExtension = " + fileExtension);
                        String dirPath = getFilesDir().getAbsolutePath() + File.separator +
                                "MMSAttachment";

                        AppLog.logWarning(TAG, "getAbsolutePath = " + getFilesDir()
                                .getAbsolutePath() + " dirPath = " + dirPath);

                        File directory = new File(dirPath);
                        // mkdirs creates the directory on first use. Later images reuse it.
                        if (!directory.exists()) {
                            directory.mkdirs();
                        } else {
                            AppLog.logDebug(TAG, "directory already exists");
                        }

                        String fileName = uniqueNumber + "." + fileExtension;
                        attachmentInfo.source = directory + "/" + fileName;

                        AppLog.logWarning(TAG, "mAttachmentInfo.mAttachmentImagePath  : " +
                                attachmentInfo.source);
                        File outputFilePath = new File(attachmentInfo.source);

                        CompressionParams params = new CompressionParams(attachmentUri,
                                outputFilePath, true, result);
                        CompressImageTask compressImageTask = new CompressImageTask();
                        compressImageTask.execute(params);
                        // The send button stays disabled until CompressImageTask finishes.
                        imageCompressing = true;
                    } else {
                        // Small enough to send as is, so sending is enabled now.
                        imageCompressing = false;
                        updateSendButton();
                        AppLog.logDebug(TAG, "doInBackground size of the image = "
                                + result.getSize());
                    }
                }
            } else {
                AppLog.logTrace(TAG, "The ImageAttachmentModel is null");
                Toast.makeText(AdHocMessageFragment.this, R.string
                                .toast_file_not_supported, Toast.LENGTH_SHORT)
                        .show();
                imageCompressing = false;
                updateSendButton();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Bundles the source URI, the output file, the overwrite flag and the model for
     * CompressImageTask.
     */
    private class CompressionParams {
        // All the input parameters send to the function will be in this class.
        Uri uri;
        File file;
        boolean overwrite;
        ImageAttachmentModel attachment;

        public CompressionParams(Uri uri, File file, boolean overwrite,
                                 ImageAttachmentModel attachment) {
            this.uri = uri;
            this.file = file;
            this.overwrite = overwrite;
            this.attachment = attachment;
        }
    }

    /**
     * Writes the compressed copy through the model's copyFile. The toasts show progress, and on
     * failure the attachment is removed. Either way, compression is marked finished and the
     * converting toast is shown once.
     */
    private class CompressImageTask extends AsyncTask<CompressionParams, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            AppLog.logDebug(TAG, " doInBackground onPreExecute(): ");
            imageCompressing = true;
            Toast toastMessage;
            toastMessage = Toast.makeText(AdHocMessageFragment.this, getString(R.string
                            .toast_compression_inprogress),
                    Toast.LENGTH_LONG);
            // While the keyboard is up, the toast is centred so it is not covered by it.
            if (softKeyboardVisible) {
                toastMessage.setGravity(Gravity.CENTER, 0, 0);
            }
            toastMessage.show();

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(CompressionParams... params) {
            // Without a source URI nothing is copied and the result still counts as success.
            if (params[0].uri != null) {
                AppLog.logWarning(TAG, " doInBackground params[0].mFile = " + params[0].file);
                try {

                    params[0].attachment.copyFile(AdHocMessageFragment.this,
                            params[0].uri,
                            params[0].file,
                            params[0].overwrite);
                } catch (AppException e) {
                    // A failed copy is reported as false, and onPostExecute removes the
                    // attachment.
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only logs on success. attachmentInfo.source already names the written file.
            if (result) {
                AppLog.logDebug(TAG, " Image comprssed successfully ");
            } else {

                Toast toastMessage;
                toastMessage = Toast.makeText(AdHocMessageFragment.this, getString(R.string
                                .toast_compression_fail),
                        Toast.LENGTH_LONG);

                if (softKeyboardVisible) {
                    toastMessage.setGravity(Gravity.CENTER, 0, 0);
                }
                toastMessage.show();
                //Image compression failed.
                //Request user to select other image as we can not attach this image
                removeAdHocAttachment();
            }
            // Runs on both outcomes, so the send button reflects the final state after a failure
            // as well.
            imageCompressing = false;
            updateSendButton();
            if (isConvertedToMms == false) {
                Toast.makeText(AppContext.getContext(),
                        R.string.toast_converting_to_mm_message, Toast.LENGTH_SHORT)
                        .show();
                isConvertedToMms = true;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Debounces recipient-field edits and sends each settled text to name or number search. The
     * text is not reformatted.
     */
    private class SearchNumberFormattingTextWatcher
            implements TextWatcher {

        private static final String TAG = "SmartChat:SearchNumberFormattingTextWatcher";

        /**
         * No code in this class sets this flag to true.
         */
        private boolean selfChanging = false;
        /**
         * Latest Editable from afterTextChanged. formatSearchInput reads it when the debounced run
         * fires.
         */
        private Editable s;
        private boolean stopFormatting;
        private final com.google.i18n.phonenumbers.AsYouTypeFormatter mFormatter;


        /**
         * The country code must not be null, and passing null throws IllegalArgumentException.
         */
        public SearchNumberFormattingTextWatcher(String countryCode) {
            AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher called : countryCode : "
                    + countryCode);
            // The passed in country code can't be null.
            if (countryCode == null) {
                throw new IllegalArgumentException();
            }
            mFormatter = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
        }

        /**
         * Constructor.
         */
        public SearchNumberFormattingTextWatcher() {
            // Uses the user's configured country code.
            this(PrefsConfig.Identity.getCountryCode());
            AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher called");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged >"
                    + s);
            // Both flags stay false in this class, so this early return is not taken.
            if (selfChanging || stopFormatting) {
                AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged" +
                        " > return = " + selfChanging + " - " + stopFormatting);
                return;
            }
            // If the user manually deleted any non-dialable characters, stop
            // formatting
            if (count > 0 && containsNonSeparator(s, start, count)) {
                AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged" +
                        " > mStopFormatting");
                stopFormatting();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : onTextChanged >"
                    + s);
            if (selfChanging || stopFormatting) {
                AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : onTextChanged >" +
                        " return");
                return;
            }
            // If the user inserted any non-dialable characters, stop formatting
            if (count > 0 && containsNonSeparator(s, start, count)) {
                AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : onTextChanged >" +
                        " mStopFormatting");
                stopFormatting();
            } else {
                handleDefaultAppSelected(true);
            }
        }

        private void stopFormatting() {
            // Intentionally does nothing.
        }

        /**
         * Determines if the specified range of text contains a separator character.
         *
         * @param text The text to check.
         * @param start The start position.
         * @param count The number of characters to check.
         * @return True if the specified range of text contains a separator character.
         */
        private boolean containsNonSeparator(CharSequence text, int start, int count) {
            // Returns true at the first character in the range that
            // PhoneNumberUtils.isNonSeparator rejects, such as a letter or a space. A range of
            // only digits, "+", "*", "#" and similar characters returns false.
            final int end = start + count;
            for (int i = start; i < end; i++) {
                if (!PhoneNumberUtils.isNonSeparator(text.charAt(i))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            // Each edit cancels the pending search and posts a new one 200 ms later, so a burst of
            // typing such as "ab" in quick succession runs only one search, for "ab".
            this.s = s;
            searchHandler.removeCallbacks(searchRunnable);
            searchHandler.postDelayed(searchRunnable, 200);
        }
        private void formatSearchInput() {
            AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : afterTextChanged >"
                    + s);
            // Suggestions are cleared first, so emptying the field leaves the list empty without
            // running a search.
            suggestionAdapter.clear();

            if (s.toString().isEmpty()) {
                AppLog.logDebug(TAG, "searchContact afterTextChanged string is empty");
            } else {
                String temp = s.toString().trim();

                // Every ",," pair is removed before searching, and the text is trimmed again.
                if (temp.contains(",,")) {
                    AppLog.logWarning(TAG, "contains the pattern.");
                    temp = temp.replaceAll(",,", "").trim();
                }

                String str = temp;
                AppLog.logWarning(TAG, "str: " + str);

                AppLog.logWarning(TAG, "str length: " + str.length());

                if (!str.isEmpty()) {
                    boolean containNumber = false;
                    AppLog.logDebug(TAG,
                            "SearchNumberFormattingTextWatcher : checking : str >" + str);

                    // containNumber becomes true as soon as any letter is found. Text with a
                    // letter runs the name search, and text without one runs the number search.
                    for (int i = 0; i < str.length(); i++) {
                        if (Character.isLetter(str.charAt(i))) {
                            containNumber = true;
                            break;
                        }
                    }

                    if (containNumber) {
                        AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : searchForName : str>"
                                + str);
                        updateCharacterCount(new String(str));
                        return;
                    } else {
                        AppLog.logDebug(TAG, "SearchNumberFormattingTextWatcher : searchForNumber : str>"
                                + str);
                        searchForNumber(new String(str));
                    }
                }

                if (stopFormatting) {
                    // Only stop reformatting if we did not destroy the formatting
                    // buffer.
                    stopFormatting = str.length() != 0;
                    AppLog.logDebug(TAG,
                            "SearchNumberFormattingTextWatcher : mStopFormatting");
                } else if (selfChanging) {
                    AppLog.logDebug(TAG,
                            "SearchNumberFormattingTextWatcher : mSelfChange");

                }
            }
        }
    }

    interface SearchListener {
        void onSearch(String tempStr, String number, int contactId);
    }

}
