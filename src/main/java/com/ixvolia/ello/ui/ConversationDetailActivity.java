/*
 * Drives a message thread screen for one number or a group: it rebuilds the message list on
 * background tasks, composes and sends SMS or MMS through two send buttons, and places cellular or
 * Wi-Fi calls to the thread's number. Broadcast receivers for contact, SIP, MMS and message events
 * move onto the UI thread and post codes to myViewUpdateHandler, which refreshes the list, the
 * send button and the hint text. The thread's number, thread id and load flags are static, so send
 * listeners and refresh tasks read whatever value is current when they run. A send goes from a
 * listener to sendWithRoamingCheck, then sendMessage, then sendSms or sendMms, and ends by
 * clearing the composer and deleting the stored draft. The register methods must run before events
 * can arrive, and activityFinished makes every receiver ignore intents once the screen is closing.
 */
package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.CamcorderProfile;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierCustomizeUIHelper;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.incallui.TelephoneService;
import com.ixvolia.ello.message.BaseDraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.mms.MmsSettings;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.CallState;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnContactStore;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.sip.ContactService;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.db.DbChangeType;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Implements the adapter's OnMessageActionListener through removeAt. Every receiver, handler and
 * inner class below reads and writes the fields of this activity instance, and also the static
 * fields, which stay shared across instances of the screen.
 */
public class ConversationDetailActivity extends AppCompatActivity implements ConversationDetailAdapter.OnMessageActionListener {

	protected static List<NgnPhoneNumber> savedRecipients;

	protected static List<NgnPhoneNumber> otherRecipients;

	protected static int threadColor;

	/**
	 * Static wake lock; handleDeviceDeregistered releases it and sets it to null when a call
	 * session is active at deregistration, and nothing else here touches it.
	 */
	protected static PowerManager.WakeLock wakeLock;

	/**
	 * Set by the send listeners and at the end of every refresh task. Once it is true, each later
	 * refresh selects the last list item instead of keeping the first visible position.
	 */
	protected static boolean initialLoadDone;

	/**
	 * Public static flag raised after sends, attachment removal, message-update broadcasts and a
	 * mark-as-read that changed rows, so code reading it learns that the list no longer matches
	 * storage.
	 */
	public static boolean needsListRefresh;

	protected static int lastCount;

	protected static int lastPosition;

	/**
	 * Static number of the open conversation. The send handlers read it through the class name at
	 * the moment they fire, so a contact update between click and send changes where the message
	 * goes.
	 */
	protected static String nonContactNumber = null;

	/**
	 * Static thread id used for draft deletion, mark-as-read, list rebuilds and as sourceFlags of
	 * the optimistic SMS record; it is -1 until set.
	 */
	protected static int threadId = -1;

	/**
	 * When true, a refresh that yields items turns off the adapter's refresh gate (isActive or
	 * needsRefresh), so the next refresh request for that adapter is skipped.
	 */
	protected static boolean restoring = false;

	protected static boolean stopped = false;

	protected static boolean dialogShown = false;

	protected static boolean sentFlag = false;

	protected static DialogFragment groupDialogFragment = null;

	protected static boolean initialScrollPending = false;

	protected static int position2 = 0;

	protected static AlertDialog disambiguationDialog = null;

	protected TextView characterCountView;

	protected int characterCount;

	/**
	 * Id of a message to scroll to. The rebuild compares it with each record's emailCount, and
	 * scrollToPosition resets it to INVALID_VALUE after the jump.
	 */
	protected long rowId;

	protected NgnContact contact;

	protected String displayName;

	/**
	 * Voice session this screen follows; 0 means none, and the first invite event then adopts its
	 * session id. initiateVoiceChat overwrites it with every call it starts.
	 */
	protected long sessionId;

	protected ConversationDetailAdapter conversationAdapter;

	/**
	 * Receives message 10 with a 2000 ms delay from the MMS and message-update receivers; whatever
	 * the code, its handler marks the thread read.
	 */
	protected ConversationReadHandler attachmentHandler;

	protected int[] positions;

	protected Looper handlerLooper;

	protected DraftMessageResultReceiver draftResultReceiver;

	protected CoordinatorLayout coordinatorLayout;

	protected Snackbar snackbar;

	protected String lastMessageText;

	protected RelativeLayout editTextLayout;

	/**
	 * Adapter of the group list; RefreshGCDVTask refills it and its needsRefresh flag gates group
	 * rebuilds.
	 */
	protected GroupConversationDetailAdapter groupAdapter;

	protected ArrayList<NgnPhoneNumber> groupRecipientList;

	protected String lastRecipient;

	protected Uri pendingUri;

	protected AlertDialog alertDialog;

	protected Dialog progressDialog;

	protected AlertDialog deleteImageDialog;

	protected AppCompatCheckBox selectAllCheckBox;

	protected AlertDialog invalidRecipientDialog;

	protected LinearLayout attachmentLayout;

	protected String savedText;

	protected int listPosition;

	/**
	 * Kept so onDestroy can cancel a rebuild that is still running or pending.
	 */
	protected ConversationRefreshTask refreshCDVTask;

	protected RefreshGCDVTask groupRefreshTask;

	protected View emptyView;

	/**
	 * True from the moment MSG_REFRESH_LIST is handled until a refresh task's onPostExecute runs.
	 */
	protected boolean refreshing;

	protected String pendingText;

	protected Dialog selectionDialog;

	protected ImageView attachmentPreview;

	protected TextView attachmentLabel;

	protected DraftMessageResultReceiver draftReceiver;

	protected DraftMessageResultReceiver conversationActivityResultReceiver;

	protected boolean layoutReady;

	protected CharacterCountTask characterCountTask;

	/**
	 * Message codes for myViewUpdateHandler, progressDialogHandler and the send handlers; only
	 * codes that appear in a handler's switch have an effect, all others fall to the default case.
	 */
	protected final int MSG_REGISTRATION_OK = 0;

	protected final int MSG_REGISTRATION_FAILED = 1;

	protected final int MSG_CODE_02 = 2;

	protected final int MSG_HIDE_KEYBOARD = 3;

	protected final int MSG_REFRESH_LIST = 4;

	protected final int MSG_CELLULAR_SERVICE_AVAILABLE = 5;

	protected final int MSG_CELLULAR_SERVICE_UNAVAILABLE = 6;

	/**
	 * progressDialogHandler codes: 9 shows progressDialog and 10 dismisses it if it exists.
	 */
	protected final int MSG_SHOW_PROGRESS_DIALOG = 9;

	protected final int MSG_DISMISS_PROGRESS_DIALOG = 10;

	protected final int MSG_CODE_11 = 11;

	protected final int MSG_CODE_10 = 10;

	protected final int MSG_CODE_11b = 11;

	protected final int MSG_CODE_12 = 12;

	protected final int MSG_CODE_13 = 13;

	protected final int MSG_CODE_14 = 14;

	protected final int MSG_CODE_16 = 16;

	protected final int MSG_CODE_17 = 17;

	protected final int DELAY_500MS = 500;

	protected final int SELECTED_NULL = 1;

	// 256000 bytes in Video
	protected final int SIZE_LIMIT_256000 = 256000;

	/**
	 * Field whose text CharacterCountTask measures; resetMessageComposer points it back at
	 * typeMessageField.
	 */
	protected EditTextBackEvent attachmentTextField = null;

	protected EditTextBackEvent typeMessageField = null;

	protected EditTextBackEvent textMessageAttachmentField = null;

	protected int selectedIndex = 0;

	protected final int INVALID_VALUE = -1;

	/**
	 * List index found during a rebuild for rowId; -1 means there is nothing to scroll to, and the
	 * refresh tasks only call scrollToPosition when it is above -1.
	 */
	protected int scrollPosition = -1;

	protected ListView conversationListView = null;

	/**
	 * Once true, all four receivers drop their intents with a log line and updateSendButton
	 * returns immediately.
	 */
	protected boolean activityFinished = false;

	/**
	 * Contact id of the conversation partner; -1 (or any value not above 0) means the number is
	 * not matched to a stored contact and the screen falls back to nonContactNumber.
	 */
	protected int contactId = -1;

	/**
	 * Contact store taken from the engine at construction; updateDisplayInfoOnContactUpdate looks
	 * up the contact here.
	 */
	protected NgnContactStore contactStore = Engine.initPlugins().getCallSettings();

	/**
	 * Phone numbers of the resolved contact; deleteDraftMessage and getCDVUri choose the number to
	 * use from it when it has entries.
	 */
	protected List<NgnPhoneNumber> recipientList = null;

	protected ImageButton sendButton = null;

	protected ImageButton sendButtonSecondary = null;

	/**
	 * Fallback text that sendMessage sends when both input fields are empty; it is cleared after
	 * every send and whenever the send listeners are rebound.
	 */
	protected String draftText = null;

	protected ImageView attachmentImageView = null;

	/**
	 * Single reused attachment record: createOrReplaceAttachment fills it, removeAttachment sets
	 * it to null, and sendMessage and sendMms read its model and content type.
	 */
	protected AttachmentInfo attachmentInfo = null;

	protected ImageButton callButton = null;

	/**
	 * Matches any string containing at least one Latin letter, so a display name that matches is a
	 * stored name rather than a dialled number.
	 */
	protected String numberPattern = ".*[a-zA-Z]+.*";

	/**
	 * Read when the options menu is rebuilt after invalidateOptionsMenu; true only when no stored
	 * contact has this number.
	 */
	protected boolean showAddContactOption = false;

	/**
	 * softKeyboardVisible, textInMessage and hasAttachment are the three inputs updateSendButton
	 * combines to enable or disable both send buttons.
	 */
	protected boolean softKeyboardVisible = false;

	protected boolean textInMessage = false;

	protected boolean hasAttachment = false;

	protected FrameLayout attachmentContainer = null;

	/**
	 * While true, updateSendButton keeps both send buttons disabled and skips every other rule.
	 */
	protected boolean imageCompressing = false;

	protected TextView transitionTextView = null;

	/**
	 * Rebuilt list of message records. Each rebuild replaces the reference, and the refresh tasks
	 * compare its size with the adapter's selection to decide whether select-all still holds.
	 */
	protected ArrayList<ContactRecord> conversationDetailList = new ArrayList<ContactRecord>();

	protected IAttachmentModel attachmentModel = null;

	protected IAttachmentModel pendingAttachmentModel = null;

	protected BitmapDrawable actionBarBackground = null;

	protected TextView titleView = null;

	protected TextView subtitleView = null;

	protected ImageView avatarView = null;

	protected boolean updatePending = false;

	protected int selectionCount = 0;

	protected final int INDEX_ZEROETH = 0;

	protected final int INDEX_FIRST = 1;

	protected final int INDEX_SECOND = 2;

	protected final int DELAY_200MS = 200;

	protected final int INDEX_FIRST_ALT = 1;

	protected int groupId = -1;

	protected boolean groupLoaded = false;

	protected ImageButton attachButton = null;

	protected ImageButton cameraButton = null;

	protected ImageButton micButton = null;

	protected FrameLayout bottomBarLayout = null;

	protected ImageView sendIcon = null;

	protected boolean editTextFocused = false;

	protected boolean keyboardShown = false;

	protected ContactsBubbleEditText recipientField = null;

	protected String lastSearch = null;

	protected String lastNumber = null;

	protected int recipientCount = 0;

	protected boolean recipientsChanged = false;

	protected List<NgnContact> contactList = new ArrayList<NgnContact>();

	protected boolean loadingConversations = false;

	protected boolean loadingGroup = false;

	protected boolean fullListVisible = true;

	protected ArrayList<String> attachmentPaths = new ArrayList<String>();

	protected LinkedHashSet<NgnPhoneNumber> groupMembers = new LinkedHashSet<NgnPhoneNumber>();

	protected boolean autoScroll = true;

	protected List<NgnContact> contacts = new ArrayList<NgnContact>();

	protected String pendingSubject = null;

	protected String pendingBody = null;

	protected Uri shareUri = null;

	/**
	 * When true, MSG_REFRESH_LIST does nothing and sendMessage skips the optimistic list entry for
	 * an SMS.
	 */
	protected boolean forwardSmsFlag = false;

	/**
	 * Set by the second send button and consumed once by updateConversationDetailList, so only the
	 * first MMS progress event after that click appends a record.
	 */
	protected boolean mmsFlag = false;

	protected static boolean isDtmfKeypadVisible = false;

	protected static boolean lockFlag = false;

	protected static boolean lockPending = false;

	protected LinearLayout mComposeArea;

	protected ImageButton shareButton;

	protected String selectedImagePath;

	protected int[] materialColors;

	/**
	 * Registered by registerForEvents. Every intent is handled inside runOnUiThread, so the field
	 * and view updates below happen on the UI thread.
	 */
	protected final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppLog.logDebug("SmartChat:BaseFragment", "mEventReceiver : onReceive Enter; isActivityFinished : " + activityFinished);
					if (!activityFinished) {
						String action = intent.getAction();
						AppLog.logWarning("SmartChat:BaseFragment", "mEventReceiver onReceive : action : " + action);

						// A contact change first updates contactId from the bundle, then
						// re-resolves name and number, then applies any display-name bundle; each
						// later step reads the contactId the earlier one wrote.
						if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
							ContactService.contactsUpdatePending = true;
							AppLog.logDebug("SmartChat:BaseFragment", "ACTION_CONTACT_UPDATE");
							Bundle contactUpdate = intent.getBundleExtra("contact_update");
							if (contactUpdate != null) {
								AppLog.logDebug("SmartChat:BaseFragment", "contactUpdate recieved so updating contact Id");
								int updatedContactId = contactUpdate.getInt("contactId");
								ArrayList<NgnPhoneNumber> numberList = contactUpdate.getParcelableArrayList("numberList");
								updateContactId(numberList, updatedContactId);
							}

							updateDisplayInfoOnContactUpdate();

							// This bundle is read after updateDisplayInfoOnContactUpdate has
							// finished: that method posts with runOnUiThread from the UI thread,
							// which runs the runnable immediately.
							Bundle displayNameUpdate = intent.getBundleExtra("display_name_update");
							if (displayNameUpdate != null) {
								AppLog.logWarning("SmartChat:BaseFragment", "displayNameUpdate recieved so updating contact Id : " + displayNameUpdate);

								int updatedContactId = displayNameUpdate.getInt("contactId");
								ArrayList<NgnPhoneNumber> numberList = displayNameUpdate.getParcelableArrayList("numberList");
								updateContactId(numberList, updatedContactId);
								setViewForContactOrNonContact();
							}

							if (intent.getBooleanExtra("contact_picture", false)) {
								// A contact picture change needs no action here.
							}
						} else if (action.equals("CELLULAR_SERVICE_STATUS")) {
							// The cellular flag only chooses the message code; both codes end in
							// updateSendButton.
							if (intent.getBooleanExtra("isCellularServiceAvailable", false)) {
								myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(MSG_CELLULAR_SERVICE_AVAILABLE));
							} else {
								myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(MSG_CELLULAR_SERVICE_UNAVAILABLE));
							}
						} else if (action.equals("SmartChat:PhoneStateListener.network_service_state")) {
							// The call button follows isMmsEnabled every time the network service
							// state changes; with no call button nothing happens.
							boolean mmsEnabled = isMmsEnabled();
							// Enable the call button only when MMS is available
							if ((null != callButton) && mmsEnabled) {
								callButton.setEnabled(true);
							} else if (null != callButton) {
								callButton.setEnabled(false);
							}

						} else if ((action.equals(Intent.ACTION_TIME_CHANGED))
								|| (action.equals(Intent.ACTION_DATE_CHANGED))) {
							// A clock or date change forces a full rebuild so the date-based parts
							// of the list are computed again.
							Message message = myViewUpdateHandler.obtainMessage(MSG_REFRESH_LIST);
							Bundle bundle = new Bundle();
							bundle.putBoolean("needs_refresh", true);
							message.setData(bundle);
							myViewUpdateHandler.sendMessage(message);
						}
					} else {
						AppLog.logDebug("SmartChat:BaseFragment", "mEventReceiver : out of loop :: isActivityFinished : " + activityFinished);
					}
				}
			});
		}
	};

	/**
	 * Registered by registerForSipEvents; maps SIP registration outcomes to myViewUpdateHandler
	 * codes and follows invite events for a single session.
	 */
	protected final BroadcastReceiver sipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppLog.logDebug("SmartChat:BaseFragment", "mSipReceiver : onReceive Enter; isActivityFinished : " + activityFinished);
					if (!activityFinished) {
						String action = intent.getAction();
						AppLog.logWarning("SmartChat:BaseFragment", "mSipReceiver onReceive : action : " + action);
						if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {

							final NgnRegistrationEventArgs args = intent
									.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
							if (args == null) {
								AppLog.logTrace("SmartChat:BaseFragment",
										"Invalid event args");
								return;
							}
							AppLog.logWarning("SmartChat:BaseFragment",
									"Inside onReceive event type = " + args.getEventType());
							// A failed registration and a completed unregistration both post
							// MSG_REGISTRATION_FAILED, which runs handleDeviceDeregistered; other
							// event types are ignored.
							switch (args.getEventType()) {
								case REGISTRATION_OK:
									myViewUpdateHandler
											.sendMessage(myViewUpdateHandler
													.obtainMessage(MSG_REGISTRATION_OK));
									break;
								case REGISTRATION_NOK:
									myViewUpdateHandler
											.sendMessage(myViewUpdateHandler
													.obtainMessage(MSG_REGISTRATION_FAILED));
									break;
								case UNREGISTRATION_OK:
									myViewUpdateHandler
											.sendMessage(myViewUpdateHandler
													.obtainMessage(MSG_REGISTRATION_FAILED));
									break;
								default:
									break;
							}
						} else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
							final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
							if (args == null) {
								AppLog.logTrace("SmartChat:BaseFragment", "Invalid event args");
								return;
							}

							AppLog.logWarning("SmartChat:BaseFragment", "Intent ACTION_INVITE_EVENT received for other session Id " + args.getSessionId() + " My SessionId" + sessionId);

							// Session filter example: with sessionId 0, an invite for session 42
							// is adopted; a later invite for session 43 is then ignored until
							// sessionId changes.
							if (sessionId == 0 || sessionId == args.getSessionId()) {
								if (sessionId == 0) {
									sessionId = args.getSessionId();
								}

								AppLog.logWarning("SmartChat:BaseFragment", "mediaType : " + args.getMediaType() + "args.getEventType() : " + args.getEventType());
								updateSendButton();

								switch (args.getEventType()) {
									default:
										break;
								}
							}
						}
					} else {
						AppLog.logDebug("SmartChat:BaseFragment", "mSipReceiver : out of loop :: isActivityFinished : " + activityFinished);
					}
				}
			});
		}
	};

	/**
	 * Created with no looper argument, so it binds to the looper of the thread that constructs the
	 * activity, and every code posted here is handled there.
	 */
	final Handler myViewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppLog.logWarning("SmartChat:BaseFragment", "myViewUpdateHandler handleMessage : " + msg.what);
			// Looked up on each message; only the keyboard-hiding case uses it.
			RelativeLayout buttonHolder = (RelativeLayout) findViewById(com.sonus.wificalling.R.id.editTextLayout);
			switch (msg.what) {
				case MSG_REGISTRATION_OK:
					updateMenuItemStatus(MSG_REGISTRATION_OK);
					setTransitionText();
					break;
				case MSG_REGISTRATION_FAILED:
					updateMenuItemStatus(MSG_REGISTRATION_FAILED);
					setTransitionText();
					break;
				// Hides the keyboard using whichever view is on screen, the message field first,
				// otherwise the compose bar layout.
				case MSG_HIDE_KEYBOARD:
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (typeMessageField.isShown()) {
						imm.hideSoftInputFromWindow(typeMessageField.getWindowToken(), 0);
					} else if (buttonHolder.isShown()) {
						imm.hideSoftInputFromWindow(buttonHolder.getWindowToken(), 0);
					}
					break;
				// Missing bundle keys become false, -1 or the BULK ordinal; the refresh task
				// receives these options, and the two booleans only decide which log line it
				// writes after the swap.
				case MSG_REFRESH_LIST:
					if (!forwardSmsFlag) {
						AppLog.logDebug("SmartChat:BaseFragment", "REFRESH_LIST called");
						Bundle bundle = msg.getData();
						boolean isNeedsRefresh = bundle.getBoolean("needs_refresh");
						boolean isNoRefresh = bundle.getBoolean("no_refresh");
						int eventId = bundle.getInt("event_id", -1);
						int eventType = bundle.getInt("event_type", -1);
						int dbChangeType = bundle.getInt("db_change_type", DbChangeType.BULK.ordinal());

						refreshing = true;
						refreshAllConversationDetailView(isNeedsRefresh, isNoRefresh, eventId, eventType, dbChangeType);
						AppLog.logDebug("SmartChat:BaseFragment", "REFRESH_LIST called" + "==> isNeedsRefresh==>" + isNeedsRefresh + " isNoRefresh =>" + isNoRefresh + " eventId=>" + eventId + " eventType=>" + eventType + " dbChangeType=>" + dbChangeType);
					}
					break;
				case MSG_CELLULAR_SERVICE_AVAILABLE:
					updateSendButton();
					break;
				case MSG_CELLULAR_SERVICE_UNAVAILABLE:
					updateSendButton();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Registered by registerMmsReceiver; follows the MMS library's progress, saved, sent, error,
	 * received and downloaded broadcasts on the UI thread.
	 */
	protected final BroadcastReceiver mmsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppLog.logDebug("SmartChat:BaseFragment", "mMMSUpdateReceiver : onReceive Enter; isActivityFinished : " + activityFinished);
					if (!activityFinished) {
						String action = intent.getAction();
						AppLog.logWarning("SmartChat:BaseFragment", "mMMSUpdateReceiver onReceive : action : " + action);
						if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {
							String mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
							AppLog.logWarning("SmartChat:BaseFragment", "mMMSUpdateReceiver onReceive : mmsMsgId : " + mmsMsgId);
							// A null or non-numeric id makes Integer.parseInt throw
							// NumberFormatException and becomes -1, so only positive ids reach
							// updateConversationDetailList.
							int msgId;
							try {
								msgId = Integer.parseInt(mmsMsgId);
							} catch (NumberFormatException e) {
								msgId = -1;
							}
							if (msgId > 0) {
								updateConversationDetailList(msgId);
							} else {
								AppLog.logWarning("SmartChat:BaseFragment", "Ignoring INTENT_MMS_SEND_PROGRESS as msgId is " + msgId);
							}
						} else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
							String mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
							if (mmsMsgId != null && !mmsMsgId.isEmpty()) {
								AppLog.logWarning("SmartChat:BaseFragment", "MSG_SAVED mmsMsgId : " + mmsMsgId);
							} else {
								AppLog.logWarning("SmartChat:BaseFragment", " MSG_SAVED mmsMsgId is null or empty");
							}
						} else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {
							String mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
							if (mmsMsgId != null && !mmsMsgId.isEmpty()) {
								AppLog.logWarning("SmartChat:BaseFragment", "INTENT_MMS_SENT mmsMsgId : " + mmsMsgId);
							} else {
								AppLog.logWarning("SmartChat:BaseFragment", "INTENT_MMS_SENT mmsMsgId is null or empty");
							}
						} else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
							AppLog.logWarning("SmartChat:BaseFragment", "MMS Error MMSLibWrapper.INTENT_MMS_ERROR");
							// Error codes 5310, 1520 and 5510 each choose a different toast from
							// string resources; any other code shows no toast but still runs the
							// provider update below.
							if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == 5310) {
								Toast.makeText(AppContext.getContext(),
										SmartChatApplication.getInstance().getResources().getString(R.string.toast_mms_expired_will_be_deleted),
										Toast.LENGTH_LONG).show();
							} else if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == 1520) {
								AppLog.logWarning("SmartChat:BaseFragment", "Here in MMSC_NOT_REACHABLE uri = " + intent.getStringExtra("com.ixvolia.mms.MSG_URI"));
								Toast.makeText(AppContext.getContext(),
										SmartChatApplication.getInstance().getResources().getString(R.string.toast_mmsc_not_reachable),
										Toast.LENGTH_LONG).show();
							} else if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == 5510) {
								Toast.makeText(AppContext.getContext(),
										SmartChatApplication.getInstance().getResources().getString(R.string.mms_download_err_text),
										Toast.LENGTH_LONG).show();
							}
							ContentValues values = new ContentValues();
							values.put("m_type", Integer.valueOf(7));
							AppLog.logWarning("SmartChat:BaseFragment", "MMS Error MMSLibWrapper.INTENT_MMS_ERROR conversationDetailItem.status updating result=>"
									+ AppContext.getContext().getContentResolver().update(Uri.parse("content://mms/"), values, "m_type = ? ", new String[]{"8"}));
						} else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED") || action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
							String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
							AppLog.logDebug("SmartChat:BaseFragment", "msgUri : " + msgUri);
							if (msgUri != null) {
								// The message id is the numeric last path segment of the broadcast
								// URI.
								long msgId = ContentUris.parseId(Uri.parse(msgUri));
								String selfNumber = AppContext.selfNumber;
								if (selfNumber == null) {
									selfNumber = NumberUtils.getSelfNumber();
								}
								AppLog.logDebug("SmartChat:BaseFragment", "selfNumber : " + selfNumber);
								LinkedHashSet<NgnPhoneNumber> recipients = MessagingUtil.getMmsAddresses((int) msgId, context, 2, selfNumber);
								boolean isNumberFromActiveCdv;
								// A single address is matched as one number, several addresses as
								// a group; only a match with the open conversation schedules the
								// mark-as-read two seconds later.
								if (recipients.size() == 1) {
									isNumberFromActiveCdv = TelephonyUtils.isNumberFromActiveCdv(recipients.iterator().next().getNumber());
								} else {
									isNumberFromActiveCdv = TelephonyUtils.isActiveConversation(recipients);
								}
								AppLog.logDebug("SmartChat:BaseFragment", "isNumberFromActiveCdv : " + isNumberFromActiveCdv);
								if (isNumberFromActiveCdv) {
									attachmentHandler.sendEmptyMessageDelayed(10, 2000L);
								}
							}
						}
					} else {
						AppLog.logDebug("SmartChat:BaseFragment", "mMMSUpdateReceiver : out of loop :: isActivityFinished : " + activityFinished);
					}
				}
			});
		}
	};

	/**
	 * Registered without a handler, so Android delivers it on the main thread, which is why it
	 * posts to myViewUpdateHandler without runOnUiThread.
	 */
	protected final BroadcastReceiver messageUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug("SmartChat:BaseFragment", "mMessageUpdateReceiver : onReceive Enter; isActivityFinished : " + activityFinished);
			if (!activityFinished) {
				String action = intent.getAction();
				AppLog.logWarning("SmartChat:BaseFragment", "mMessageUpdateReceiver onReceive : action : " + action);
				String messageStatus = intent.getStringExtra("message_status");
				String messageType = intent.getStringExtra("MMS");
				AppLog.logDebug("SmartChat:BaseFragment", "messageStatus : " + messageStatus);
				AppLog.logDebug("SmartChat:BaseFragment", "messageType : " + messageType);
				// An MMS that finished sending, failed or was downloaded lets registration resume
				// through RegistrationRulesUtil.onMMSProcessingEnded.
				if ("MMS".equalsIgnoreCase(messageType) && ("sent".equals(messageStatus)
						|| "error".equals(messageStatus) || "downloaded".equals(messageStatus))) {
					AppLog.logWarning("SmartChat:BaseFragment", "Start registration as MMS sent successfully");
					RegistrationRulesUtil.onMMSProcessingEnded();
				}
				if (MessagingIntents.MESSAGING_EVENT_UPDATE_INTENT.equals(action) && conversationAdapter != null) {
					needsListRefresh = true;
					Message message = myViewUpdateHandler.obtainMessage(MSG_REFRESH_LIST);
					Bundle bundle = new Bundle();
					bundle.putString("message_status", messageStatus);
					bundle.putBoolean("needs_refresh", true);
					message.setData(bundle);
					// Below API 19 both the refresh and the mark-as-read wait 2000 ms; from API 19
					// the refresh is queued with no delay and no mark-as-read is scheduled here.
					if (!TelephonyUtils.isSdkAtLeast19()) {
						attachmentHandler.sendEmptyMessageDelayed(10, 2000L);
						myViewUpdateHandler.sendMessageDelayed(message, 2000L);
					} else {
						myViewUpdateHandler.sendMessageDelayed(message, 0L);
					}
				}
			} else {
				AppLog.logTrace("SmartChat:BaseFragment", "Activity does not exists to handle the intent");
			}
		}
	};

	/**
	 * Shows or dismisses progressDialog on the thread that built the activity; showing only works
	 * if progressDialog was created before.
	 */
	protected final Handler progressDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppLog.logWarning("SmartChat:BaseFragment", "progressDialogHandler called : msg.what : " + msg.what);

			switch (msg.what) {
				case MSG_SHOW_PROGRESS_DIALOG:
					AppLog.logDebug("SmartChat:BaseFragment", "handleMessage : SHOW_PROGRESS_DIALOG");
					showProgressDialog();
					break;
				case MSG_DISMISS_PROGRESS_DIALOG:
					AppLog.logDebug("SmartChat:BaseFragment", "handleMessage : DISMISS_PROGRESS_DIALOG");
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes the camera thumbnail Bitmap from the result's "data" extra to a new JPEG at quality
	 * 90 in the cache directory and returns its file URI. An IOException yields null, and the
	 * stream is closed in every case.
	 */
	protected Uri createUriFromPhotoIntent(Intent data) {
		FileOutputStream out = null;
		AppLog.logWarning("SmartChat:BaseFragment", "createUriFromPhotoIntent");
		Uri result = null;
		try {
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
			AppLog.logWarning("SmartChat:BaseFragment", "bitmap : " + bitmap);
			File f = File.createTempFile("Photo-", ".jpg", SmartChatApplication.getContext().getCacheDir());
			out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			result = Uri.fromFile(f);
			AppLog.logWarning("SmartChat:BaseFragment", "uri : " + result);
		} catch (IOException e) {
			AppLog.logVerbose("SmartChat:BaseFragment", "Error creating temp file");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					AppLog.logVerbose("SmartChat:BaseFragment", "Error closing temp file");
				}
			}
		}
		return result;
	}

	/**
	 * Empties both input fields and forgets the draft text; a field that is already empty is not
	 * reset.
	 */
	protected void clearMessageComposer() {
		AppLog.logDebug("SmartChat:BaseFragment", "clearMessageComposer");
		if (typeMessageField != null && !typeMessageField.getText().toString().isEmpty()) {
			typeMessageField.setText("");
		}
		if (textMessageAttachmentField != null && !textMessageAttachmentField.getText().toString().isEmpty()) {
			textMessageAttachmentField.setText("");
		}
		draftText = null;
	}

	// Shows the remaining characters of the current segment and the segment count.
	private void updateCharacterCount(String msg) {
		int charCount = msg.length();

		int countPerSeg = SmsSender.getChunkSize(charCount);
		int segmentCount = 0;
		int remTextcount = 0;

		// Worked example, if getChunkSize returns 160: 200 characters give textCount 40, so 120
		// remain over 2 segments, shown as "120/2"; exactly 160 characters give textCount 0, one
		// segment and 0 remaining.
		int textCount = charCount % countPerSeg;

		if (textCount == 0) {
			segmentCount = (charCount / countPerSeg) - 1 + 1;
			remTextcount = textCount;
		} else {
			remTextcount = countPerSeg - textCount;
			segmentCount = (charCount / countPerSeg) + 1;
		}
		AppLog.logDebug("SmartChat:BaseFragment", "msg.length(): " + msg.length());
		AppLog.logDebug("SmartChat:BaseFragment", "charCount: " + charCount);
		AppLog.logDebug("SmartChat:BaseFragment", "sizePerSegment: " + countPerSeg);
		AppLog.logDebug("SmartChat:BaseFragment", "segCount: " + segmentCount);
		AppLog.logDebug("SmartChat:BaseFragment", "textCount: " + textCount);
		AppLog.logDebug("SmartChat:BaseFragment", "remTextCnt " + remTextcount);

		// A single segment shows only the remaining count, and only once it has dropped to
		// ConversationDetailUtil.pageSize or below; an empty message hides the counter.
		if (charCount != 0) {
			if (segmentCount > 1) {
				String cnt = remTextcount + "/" + segmentCount;
				AppLog.logDebug("SmartChat:BaseFragment", "cnt: " + cnt);
				characterCountView.setVisibility(View.VISIBLE);
				characterCountView.setText(cnt);
			} else if (segmentCount == 1 && remTextcount <= ConversationDetailUtil.pageSize) {
				characterCountView.setVisibility(View.VISIBLE);
				characterCountView.setText(String.valueOf(remTextcount));
			} else {
				characterCountView.setVisibility(View.GONE);
			}
		} else {
			characterCountView.setVisibility(View.GONE);
		}

	}

	/**
	 * Scrolls after a delay of i milliseconds on a Handler bound to the calling thread. A negative
	 * position does nothing, and any exception from a disposed list is logged and dropped.
	 */
	protected void scrollToPosition(long i, final int position) {
		if (position > -1) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						conversationListView.smoothScrollToPosition(position);
						conversationListView.setSelection(position);
						AppLog.logDebug("SmartChat:BaseFragment", "scroll to poistion = " + position);

						// Clearing scrollPosition and rowId after the jump keeps later rebuilds
						// from scrolling back to the same message.
						listPosition = position;
						scrollPosition = -1;
						rowId = INVALID_VALUE;
					} catch (Exception e) {
						AppLog.logDebug("SmartChat:BaseFragment", "Can't scroll in CDV because " + e.getMessage());
						// ignore if listview has already been disposed
					}
				}
			}, i);
		}

	}

	/**
	 * Adopts updatedContactId only when one of the updated numbers equals the conversation number
	 * after NgnPhoneNumber normalization and the id is positive; a null or empty list resets
	 * contactId to -1, and no match leaves it unchanged.
	 */
	private void updateContactId(ArrayList<NgnPhoneNumber> numberList, int updatedContactId) {
		AppLog.logDebug("SmartChat:BaseFragment", "updatedContactId : " + updatedContactId + " oldContactId : " + contactId);
		if (numberList != null && numberList.size() > 0) {
			for (NgnPhoneNumber newNumber : numberList) {
				String number = new NgnPhoneNumber(nonContactNumber).getNumber();
				String updateNumber = newNumber.getNumber();
				AppLog.logWarning("SmartChat:BaseFragment", "number from updateList : " + updateNumber + " current number: " + number);
				if (updateNumber.equals(number) && updatedContactId > 0) {
					contactId = updatedContactId;
					break;
				}
			}
		} else {
			contactId = -1;
		}
		AppLog.logDebug("SmartChat:BaseFragment", "Contact updated contactId: " + contactId);
	}

	/**
	 * Re-resolves contact, display name and conversation number from stored contacts, then
	 * rebuilds the title and rebinds both send buttons so they capture the new number and id.
	 */
	private void updateDisplayInfoOnContactUpdate() {
		AppLog.logDebug("SmartChat:BaseFragment", "updateDisplayInfoOnContactUpdate");

		runOnUiThread(new Runnable() {
			public void run() {
				List<Integer> contactIds = TelephonyUtils.getContactIds(new NgnPhoneNumber(nonContactNumber));

				// When several contacts share the number, the first id returned is used.
				if (contactIds != null && contactIds.size() > 0) {
					contactId = contactIds.iterator().next();
					contact = contactStore.getContactById(contactId);
					recipientList = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers();

					if (contact != null) {
						// A contact without numbers can't be messaged from here, so the screen
						// shows a toast, marks itself finished and closes.
						if (recipientList.size() == 0 || contact.getPhoneNumbers() == null || contact.getPhoneNumbers().size() == 0) {
							AppLog.logWarning("SmartChat:BaseFragment", "numberListnumberList in the contact is zero....displaying toast and exiting.");
							Toast.makeText(ConversationDetailActivity.this, getString(R.string.no_contact), Toast.LENGTH_LONG).show();
							activityFinished = true;
							finish();
							return;
						}

						displayName = contact.getDisplayName();

						// Replaces the conversation number with the contact's stored form when one
						// contains the other; e.g. stored "+15551234" contains "5551234", so the
						// number becomes "+15551234". When several entries match, the last one
						// wins.
						if (Engine.initPlugins().getCallSettings().getContactById(contactId) != null && recipientList != null && recipientList.size() > 1) {
							for (int j = 0; j < recipientList.size(); j++) {
								if (recipientList.get(j).getNumber().contains(nonContactNumber)) {
									nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers().get(j).getNumber();
								} else if (nonContactNumber.contains(recipientList.get(j).getNumber())) {
									nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers().get(j).getNumber();
								}

							}
						} else if (contactId > 0) {
							nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers().get(0).getNumber();
						}
					}
				} else {
					// No contact matches the number, so the number itself becomes the display
					// name.
					contactId = -1;
					displayName = nonContactNumber;
				}

				// Listeners capture the number and id when constructed, so they must be rebuilt
				// after either changes.
				setViewForContactOrNonContact();
				sendButton.setOnClickListener(new SendButton1Listner(nonContactNumber, contactId));
				sendButtonSecondary.setOnClickListener(new SendButton2Listner(nonContactNumber, contactId));
				draftText = null;
			}
		});
	}

	/**
	 * Registers for Android intent events.
	 */
	protected void registerForEvents() {
		AppLog.logDebug("SmartChat:BaseFragment", "registerForEvents()");

		IntentFilter intentFilter = new IntentFilter();

		// Actions with no branch in eventReceiver, such as the data connection and IP disconnect
		// actions, only reach its log lines.
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		intentFilter.addAction("ACTION_IP_DISCONNECT_EVENT");
		intentFilter.addAction("CELLULAR_SERVICE_STATUS");
		intentFilter.addAction("DATA_CONNECTION_STATUS");
		intentFilter.addAction("com.selnevan.ello.INTENT_RECEIVED_IS_COMPOSING");
		intentFilter.addAction("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
		intentFilter.addAction("SmartChat:PhoneStateListener.network_service_state");
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		registerReceiver(eventReceiver, intentFilter);
	}

	/**
	 * Registers for SIP registration and invite events.
	 */
	protected void registerForSipEvents() {
		AppLog.logDebug("SmartChat:BaseFragment", "registerForSipEvents()");
		IntentFilter intentFilter = new IntentFilter();
		// Both actions are handled by sipReceiver; registration changes become handler codes,
		// invites update the send button.
		intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		registerReceiver(sipReceiver, intentFilter);
	}

	protected void registerMmsReceiver() {
		IntentFilter mmsUpdateIntentFilter = new IntentFilter();
		// MMS_DOWNLOAD_PROGRESS has no branch in mmsUpdateReceiver, so it only produces a log
		// line.
		mmsUpdateIntentFilter.addAction("com.ixvolia.mmslib.MMS_SEND_PROGRESS");
		mmsUpdateIntentFilter.addAction("com.ixvolia.mmslib.MMS_SAVED");
		mmsUpdateIntentFilter.addAction("com.ixvolia.mmslib.MMS_SENT");
		mmsUpdateIntentFilter.addAction("com.ixvolia.mmslib.MMS_ERROR");
		mmsUpdateIntentFilter.addAction("com.ixvolia.mmslib.MMS_RECEIVED");
		mmsUpdateIntentFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOADED");
		mmsUpdateIntentFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS");

		registerReceiver(mmsUpdateReceiver, mmsUpdateIntentFilter);
	}

	/**
	 * Register for conversation update event to refresh Chat listing on incoming
	 * and outgoing message.
	 */
	protected void registerMessageUpdateReceiver() {
		AppLog.logDebug("SmartChat:BaseFragment", "registerMessageUpdateReceiver()");
		IntentFilter filter = new IntentFilter();
		// Only the messaging update action is filtered; MMS status extras arrive on the same
		// intent.
		filter.addAction(MessagingIntents.MESSAGING_EVENT_UPDATE_INTENT);
		registerReceiver(messageUpdateReceiver, filter);
	}

	/**
	 * Resolves display name and conversation number, rebinds the send buttons, sets the action-bar
	 * title and subtitle, toggles the add-contact menu entry and tints the bars; it always returns
	 * true.
	 */
	protected boolean setViewForContactOrNonContact() {
		AppLog.logDebug("SmartChat:BaseFragment", "setViewForContactOrNonContact " + contactId);
		// Only used when contactId is not positive: with more than one matching contact the first
		// one's name is shown, with one or none the raw number is.
		ArrayList<NgnContact> contactList = Engine.initPlugins().getCallSettings().getContactsByNumber(new NgnPhoneNumber(nonContactNumber));
		if (contactId > 0) {
			NgnContact contact = Engine.initPlugins().getCallSettings().getContactById(contactId);
			if (contact != null) {
				contact.getContactPhoto();
				displayName = contact.getDisplayName();
				if (Engine.initPlugins().getCallSettings().getContactById(contactId) != null) {
					recipientList = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers();
					if (recipientList != null && recipientList.size() > 1) {
						for (int j = 0; j < recipientList.size(); j++) {
							if (recipientList.get(j).getNumber().contains(nonContactNumber)) {
								nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers().get(j).getNumber();
							} else if (nonContactNumber.contains(recipientList.get(j).getNumber())) {
								nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers().get(j).getNumber();
							}
						}
					} else if (contactId > 0) {
						nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers().get(0).getNumber();
					}
				} else if (contactId > 0) {
					nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers().get(0).getNumber();
				}
				AppLog.logDebug("SmartChat:BaseFragment", "nonContactNumber :  " + nonContactNumber);
			} else {
				displayName = nonContactNumber;
			}

		} else {
			AppLog.logDebug("SmartChat:BaseFragment", "ContactId is less than 0");

			if (contactList != null && contactList.size() > 1) {

				displayName = contactList.iterator().next().getDisplayName();
				contactList.iterator().next().getContactPhoto();
				AppLog.logDebug("SmartChat:BaseFragment", "Fetching contactPhoto for Multi-Contact");
			} else {
				displayName = nonContactNumber;
			}
		}
		sendButton.setOnClickListener(new SendButton1Listner(nonContactNumber, contactId));
		sendButtonSecondary.setOnClickListener(new SendButton2Listner(nonContactNumber, contactId));
		draftText = null;

		TelephonyUtils utils = new TelephonyUtils();
		// Concatenating with "" turns a null number into the text "null" instead of throwing.
		String number = new NgnPhoneNumber("" + nonContactNumber).getNumber();

		AppLog.logDebug("SmartChat:BaseFragment", "number :  " + number);

		// Example: number "5551234" with display name "Ann" gives title "Ann", the number as
		// subtitle and no add-contact entry; a display name without letters takes the else branch
		// with the name as title.
		if (!number.matches(numberPattern) && displayName.matches(numberPattern)) {
			if (displayName.matches(numberPattern) && displayName.matches(numberPattern)) {
				getSupportActionBar().setTitle(utils.toDisplayText(displayName));
				getSupportActionBar().setSubtitle(utils.toDisplayText(number));
			} else {
				getSupportActionBar().setTitle(utils.toDisplayText(number));
			}
			showAddContactOption = false;
			invalidateOptionsMenu();
		} else {
			getSupportActionBar().setTitle(utils.toDisplayText(displayName));
			List<Integer> contactIds = TelephonyUtils.getContactIds(new NgnPhoneNumber(nonContactNumber));

			// A non-null id list counts as an existing contact even when it is empty.
			boolean isContactExists = (contactId > 0 || contactIds != null);

			AppLog.logWarning("SmartChat:BaseFragment", "isContactExists : " + isContactExists);

			/// This is done to handle multiple contacts having same number

			if (contactIds != null && contactIds.size() > 1) {
				showAddContactOption = false;
				invalidateOptionsMenu();
			} else if (isContactExists) {
				showAddContactOption = false;
				invalidateOptionsMenu();
			} else {
				showAddContactOption = true;
				invalidateOptionsMenu();
			}
		}

		// The colour TelephonyUtils.pickTableEntry chooses for the number is stored in static
		// threadColor and applied to both the action bar and the status bar.
		threadColor = TelephonyUtils.pickTableEntry(number);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(TelephonyUtils.pickTableEntry(number)));
		IxvoliaAppUtils.setStatusBarColor(this, TelephonyUtils.pickTableEntry(number));

		return true;

	}

	/**
	 * Lighter title refresh: shows the raw number, or the contact id when there is no number, and
	 * reruns the add-contact and colour rules without touching the send buttons or resolving a
	 * contact.
	 */
	protected void refreshDisplayName() {
		AppLog.logDebug("SmartChat:BaseFragment", "refreshDisplayName");
		String number;
		if (nonContactNumber != null) {
			number = new NgnPhoneNumber("" + nonContactNumber).getNumber();
		} else {
			number = new NgnPhoneNumber("" + contactId).getNumber();
		}
		TelephonyUtils utils = new TelephonyUtils();
		if (nonContactNumber != null) {
			getSupportActionBar().setTitle(utils.toDisplayText(nonContactNumber));
		} else {
			getSupportActionBar().setTitle("" + contactId);
		}

		// displayName must already be set here, since this method reads it but never assigns it.
		if (!number.matches(numberPattern) && displayName.matches(numberPattern)) {
			getSupportActionBar().setSubtitle(utils.toDisplayText(number));
			showAddContactOption = false;
			invalidateOptionsMenu();
		} else {
			List<Integer> contactIds = TelephonyUtils.getContactIds(new NgnPhoneNumber(nonContactNumber));

			boolean isContactExists = (contactId > 0 || contactIds != null);

			AppLog.logWarning("SmartChat:BaseFragment", "isContactExists : " + isContactExists);

			/// This is done to handle multiple contacts having same number

			if (contactIds != null && contactIds.size() > 1) {
				showAddContactOption = false;
				invalidateOptionsMenu();
			} else if (isContactExists) {
				showAddContactOption = false;
				invalidateOptionsMenu();
			} else {
				showAddContactOption = true;
				invalidateOptionsMenu();
			}
		}

		threadColor = TelephonyUtils.pickTableEntry(number);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(TelephonyUtils.pickTableEntry(number)));

		IxvoliaAppUtils.setStatusBarColor(this, TelephonyUtils.pickTableEntry(number));
	}

	/**
	 * Starts the picker for an attachment option, each with its own request code: camera 10,
	 * gallery 12, video capture 11, video pick 13, audio recording 16, ringtone 14, contact 17;
	 * unknown options do nothing. onActivityResult here only acts on code 100 and passes
	 * everything else to the base class.
	 */
	protected void handleShareNewOnButtonClick(int option) {

		AppLog.logDebug("SmartChat:BaseFragment", "Enter handleShareNewOnButtonClick");
		switch (option) {
			case 0:
				AppLog.logDebug("SmartChat:BaseFragment", "Take picture");
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// From API 16 the photo goes to a new MediaStore row whose URI is kept in
				// pendingUri; onSaveInstanceState keeps it if the activity is recreated while the
				// camera is in front.
				if (DeviceProfile.getInstance().hasApi16()) {
					ContentValues currentValues = new ContentValues();
					currentValues.put(MediaStore.Images.Media.TITLE, "camera.png");
					pendingUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, currentValues);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
					AppLog.logDebug("SmartChat:BaseFragment", "Take picture mImageUri" + pendingUri.getPath());
				}
				startActivityForResult(cameraIntent, 10);
				break;
			case 1:
				AppLog.logDebug("SmartChat:BaseFragment", "Choose picture");
				Intent photoPickerIntent;
				// From API 19 the document picker allows several images and asks for a persistable
				// URI permission; older versions use a plain content chooser.
				if (TelephonyUtils.isSdkAtLeast19()) {

					photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					photoPickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				} else {
					photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				}
				photoPickerIntent.setType("image/*");
				startActivityForResult(Intent.createChooser(photoPickerIntent, null), 12);

				break;
			case 2:
				AppLog.logDebug("SmartChat:BaseFragment", "Shoot Video");
				int videoDur = getVideoDurationLimit();
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// Quality 0 requests low-quality video, and the recording is capped at
				// SIZE_LIMIT_256000 bytes and at getVideoDurationLimit() seconds.
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, SIZE_LIMIT_256000);
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoDur);
				startActivityForResult(intent, 11);
				break;
			case 3:
				AppLog.logDebug("SmartChat:BaseFragment", "Choose Video");
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				startActivityForResult(Intent.createChooser(intent, null), 13);
				break;

			case 4:
				AppLog.logDebug("SmartChat:BaseFragment", "Record audio");

				intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				startActivityForResult(intent, 16);

				break;
			case 5:
				AppLog.logDebug("SmartChat:BaseFragment", "Send song");

				intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select audio");

				startActivityForResult(Intent.createChooser(intent, null), 14);

				break;
			case 6:
				AppLog.logDebug("SmartChat:BaseFragment", "Contact");
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				startActivityForResult(Intent.createChooser(intent, null), 17);
				break;
			default:
				break;

		}
	}

	/**
	 * Reuses the single AttachmentInfo, so a new pick replaces the previous attachment. Clearing
	 * source makes sendMmsAsDefaultApp take the image from the model rather than from a file path.
	 */
	protected AttachmentInfo createOrReplaceAttachment(IAttachmentModel model) {
		AppLog.logDebug("SmartChat:BaseFragment", "Enter createOrReplaceAttachment ");

		hasAttachment = true;
		if (null == attachmentInfo) {
			attachmentInfo = new AttachmentInfo();
		}
		attachmentInfo.contentType = model.getContentType();
		attachmentInfo.attachmentModel = model;
		attachmentInfo.source = null;

		return attachmentInfo;
	}

	/**
	 * hasAttachment is cleared before resetMessageComposer so that the send-button update inside
	 * it already sees no attachment.
	 */
	protected void removeAttachment() {
		AppLog.logDebug("SmartChat:BaseFragment", "Enter removeAttachment()");
		hasAttachment = false;
		resetMessageComposer();
		attachmentInfo = null;
		needsListRefresh = true;
		pendingText = null;
	}

	/**
	 * Makes the dialog non-cancelable and dims the window behind it; with no dialog created it
	 * only logs.
	 */
	public void showProgressDialog() {
		AppLog.logDebug("SmartChat:BaseFragment", "showProgressDialog()");
		if (progressDialog != null) {
			progressDialog.setCancelable(false);
			progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.show();
		} else {
			AppLog.logTrace("SmartChat:BaseFragment", "progressDialog == null : cannot show progress dialog");
		}
	}

	/**
	 * Asks before removing the attachment: yes removes it, no keeps it and clears the preview
	 * background. The key listener returns true for every key, so back can't dismiss the dialog.
	 */
	protected void deleteImage() {
		AppLog.logWarning("SmartChat:BaseFragment", "Enter deleteImage");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.delete_msg_title));

		builder.setMessage(getString(R.string.delete_msg));

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				AppLog.logDebug("SmartChat:BaseFragment", "Positive Button clicked");
				deleteImageDialog.dismiss();
				AppLog.logWarning("SmartChat:BaseFragment", "yesButton onClick");
				removeAttachment();
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				AppLog.logDebug("SmartChat:BaseFragment", "Negative Button clicked");
				deleteImageDialog.dismiss();
				attachmentImageView.setBackgroundResource(0);
			}
		});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					AppLog.logDebug("SmartChat:BaseFragment", "Back Button clicked");
				}
				return true;
			}
		});

		deleteImageDialog = builder.create();

		deleteImageDialog.show();
	}

	/**
	 * Updates the button when SIP registration events occur
	 */
	protected synchronized void updateSendButton() {
		// Rules are applied in two blocks, and the second overrides the first whenever the
		// keyboard shows or there is text or an attachment. Example on API 19+: keyboard hidden
		// and text typed, the first block disables, the second re-enables, so both buttons end
		// enabled.
		AppLog.logDebug("SmartChat:BaseFragment", "updateSendButton()");
		if (activityFinished) {
			AppLog.logTrace("SmartChat:BaseFragment",
					"Activity is finished so ignoring updating send button and returning from here");
			return;
		}

		if (imageCompressing) {
			AppLog.logDebug("SmartChat:BaseFragment", "Image compression in progress");
			sendButton.setEnabled(false);
			setSendButtonEnabled(false);
			return;
		}

		setTransitionText();

		if (!FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext())) {
			AppLog.logDebug("SmartChat:BaseFragment", "WiFiCallingFeature NOT Enabled");
			if (!TelephonyUtils.isSdkAtLeast19()) {
				if (textInMessage || hasAttachment) {
					sendButton.setEnabled(true);
					setSendButtonEnabled(true);
				} else {
					sendButton.setEnabled(false);
					setSendButtonEnabled(false);
				}
				setSendImage();
			} else {
				if (!softKeyboardVisible || (!textInMessage && !hasAttachment)) {
					sendButton.setEnabled(false);
					setSendButtonEnabled(false);
				} else {
					sendButton.setEnabled(true);
					setSendButtonEnabled(true);
				}
				setSendImage();
			}

			if (softKeyboardVisible || textInMessage || hasAttachment) {
				if (!textInMessage && !hasAttachment) {
					sendButton.setEnabled(false);
					setSendButtonEnabled(false);
				} else {
					sendButton.setEnabled(true);
					setSendButtonEnabled(true);
					setSendImage();
				}
			}
		} else {
			AppLog.logDebug("SmartChat:BaseFragment", "WiFiCallingFeature Enabled");
			AppLog.logDebug("SmartChat:BaseFragment", "isSoftKBVisible : " + softKeyboardVisible + " isTextInTypeMessage : " + textInMessage + " hasAttachment : " + hasAttachment);
			// With Wi-Fi calling on and below API 19, an attachment alone enables sending only
			// while no call session is active.
			if (!TelephonyUtils.isSdkAtLeast19()) {
				if (textInMessage || (hasAttachment && !CallControl.isActiveSession2())) {
					sendButton.setEnabled(true);
					setSendButtonEnabled(true);
				} else {
					sendButton.setEnabled(false);
					setSendButtonEnabled(false);
				}
				setSendImage();
			} else {
				if (!softKeyboardVisible || (!textInMessage && !hasAttachment)) {
					sendButton.setEnabled(false);
					setSendButtonEnabled(false);
				} else {
					sendButton.setEnabled(true);
					setSendButtonEnabled(true);
				}
				setSendImage();
			}

			if (softKeyboardVisible || textInMessage || hasAttachment) {
				if (!textInMessage && !hasAttachment) {
					sendButton.setEnabled(false);
					setSendButtonEnabled(false);
					setSendImage();
				} else {
					sendButton.setEnabled(true);
					setSendButtonEnabled(true);
					setSendImage();
				}
			}
		}
	}

	/**
	 * Registration success clears the in-progress flag and failure runs the deregistration
	 * cleanup; both then refresh the hint and the send button.
	 */
	private void updateMenuItemStatus(int status) {
		AppLog.logWarning("SmartChat:BaseFragment", "updateMenuItemStatus: " +
				"status " + status);

		switch (status) {
			case MSG_REGISTRATION_OK:
				RegistrationRulesUtil.regDeregInProgress = false;
				break;
			case MSG_REGISTRATION_FAILED:
				handleDeviceDeregistered();
				break;
			default:
				break;
		}
		setTextHintEllo();
		updateSendButton();
	}

	private void setTransitionText() {
		AppLog.logWarning("SmartChat:BaseFragment", "setTransitionText()");
		boolean groupMmsEnabled = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS", NgnConfigKeys.groupMessagingEnabled);

		AppLog.logWarning("SmartChat:BaseFragment", "isGroupMessaging : " + groupMmsEnabled + " hasAttachment : " + hasAttachment);

		// Any attachment switches the hint and banner text to the MMS wording whatever the group
		// setting; without one, the SMS wording and the registration-dependent hint are used.
		if ((groupMmsEnabled && hasAttachment)) {
			typeMessageField.setHint(R.string.text_mms_hint);
			transitionTextView.setText(R.string.transition_text_mms);
		} else if (hasAttachment) {
			typeMessageField.setHint(R.string.text_mms_hint);
			transitionTextView.setText(R.string.transition_text_mms);
		} else {
			setTextHintEllo();
			transitionTextView.setText(R.string.transition_text_sms);
		}
	}

	/**
	 * Skips the rebuild while the group adapter's needsRefresh is false; otherwise runs
	 * RefreshGCDVTask on the thread pool, which keeps only the two booleans of its arguments.
	 */
	protected void refreshGroupConversationDetailView(boolean isNeedsRefresh, boolean isNoRefresh, int eventId, int eventType, int dbChangeType) {
		AppLog.logWarning("SmartChat:BaseFragment", "refreshGroupConversationDetailView() : groupId " + groupId);

		if (!groupAdapter.needsRefresh) {
			AppLog.logWarning("SmartChat:BaseFragment", "Skip refreshing GCDV");
		} else {
			AppLog.logDebug("SmartChat:BaseFragment", "null != mmGroupConversationDetailAdapter");
			groupRefreshTask = new RefreshGCDVTask(isNeedsRefresh, isNoRefresh, eventId, eventType, dbChangeType);
			groupRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			AppLog.logWarning("SmartChat:BaseFragment", "refreshAllConversationDetailView() FINISH");
		}

	}

	protected void refreshAllConversationDetailView(boolean isNeedsRefresh, boolean isNoRefresh, int eventId, int eventType, int dbChangeType) {
		AppLog.logWarning("SmartChat:BaseFragment", "refreshAllConversationDetailView() : contactId "
				+ contactId + " nonContactNumber : " + nonContactNumber);

		// Returns only when contactId is exactly 0 and there is no number; a contactId of -1 with
		// no number still starts a rebuild.
		if (contactId == 0 && nonContactNumber == null) {
			AppLog.logTrace("SmartChat:BaseFragment", "contactId == 0 || number == null : return from here");
			return;
		}
		AppLog.logDebug("SmartChat:BaseFragment", "null != mConversationDetailAdapter");

		// The adapter's isActive flag gates rebuilding, and ConversationRefreshTask clears it
		// after a restore.
		if (!conversationAdapter.isActive) {
			AppLog.logWarning("SmartChat:BaseFragment", "Skip refreshing CDV");
		} else {
			refreshCDVTask = new ConversationRefreshTask(isNeedsRefresh, isNoRefresh, eventId, eventType, dbChangeType);
			refreshCDVTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			AppLog.logWarning("SmartChat:BaseFragment", "refreshAllConversationDetailView() FINISH");
		}

	}

	/**
	 * Appends one record for an MMS just sent from the second send button; mmsFlag makes this
	 * one-shot, and an MMS that can't be loaded leaves the list unchanged.
	 */
	private void updateConversationDetailList(int messageId) {
		AppLog.logWarning("SmartChat:BaseFragment", "mMMSFlag==>" + mmsFlag);

		if (mmsFlag) {
			mmsFlag = false;
			AppLog.logDebug("SmartChat:BaseFragment", "updateConversationDetailList : msgId : " + messageId + " mConversationDetailAdapter.getCount() : " + conversationAdapter.getCount());

			NgnEventMms mms = Engine.initPlugins().getMessagingService().getMms(AppContext.getContext(), messageId);

			if (mms != null) {
				ContactRecord contactRecord = new ContactRecord();

				// The record fields carry MMS data: emailCount and lookupFlags hold the message
				// id, createdAt the date, displayName the subject, nickname the MMS message id,
				// sourceFlags the error type, thumbnailUri the address URI and lastModified the
				// expiry.
				contactRecord.emailCount = messageId;
				contactRecord.createdAt = mms.date;
				contactRecord.accountType = 1;
				contactRecord.starredCount = 1;
				contactRecord.contactType = 3;
				contactRecord.displayName = mms.subject;
				contactRecord.groupId = 3;
				contactRecord.nickname = mms.messageId;
				contactRecord.sourceFlags = mms.errorType;
				contactRecord.thumbnailUri = mms.addressUri;
				contactRecord.lookupFlags = messageId;
				contactRecord.lastModified = mms.expiry;

				conversationAdapter.add(contactRecord);
				conversationAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Duration in seconds of the low-quality camcorder profile (quality 0) of the first
	 * back-facing camera, used as the capture time limit.
	 */
	protected int getVideoDurationLimit() {
		CamcorderProfile encoder = CamcorderProfile.get(0);
		return encoder.duration;
	}

	/**
	 * Determines if MMS attachments can be enabled under the current network conditions.
	 */
	protected boolean isMmsEnabled() {
		// Enables MMS in three cases: an MMSC URL while not registered; an MMSC URL while
		// registered with Wi-Fi MMS auth off; or a Wi-Fi MMSC URL while registered with Wi-Fi MMS
		// auth on. Registered means STATUS_REGISTERED or STATUS_REGISTERED_WIFI_OR_LTE.
		String mmscURL = PrefsConfig.Mms.MmsLimits.getMmscUrl();
		AppLog.logWarning("SmartChat:BaseFragment", "enableAttachment mmscURL: " + mmscURL);
		String wifimmscURL = PrefsConfig.Mms.MmsConnection.getWifiMmsUrl();
		AppLog.logWarning("SmartChat:BaseFragment", "enableAttachment wifimmscURL: " + wifimmscURL);

		boolean mIsMMSWiFi = PrefsConfig.Mms.MmsConnection.isWifiMmsAuth();
		AppLog.logWarning("SmartChat:BaseFragment", "enableAttachment mIsMMSWiFi: " + mIsMMSWiFi);
		RegistrationRulesUtil.RegistrationStatus RegState;

		RegState = RegistrationRulesUtil.getCurrentRegStatus();
		AppLog.logWarning("SmartChat:BaseFragment", "RegState: " + RegState);
		if (((!TextUtils.isEmpty(mmscURL)) && (RegState != RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED && RegState != RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE))
				|| ((!TextUtils.isEmpty(mmscURL)) && (!mIsMMSWiFi) && (RegState == RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED || RegState == RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE))
				|| (!TextUtils.isEmpty(wifimmscURL) && (mIsMMSWiFi) && (RegState == RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED || RegState == RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE))) {
			AppLog.logWarning("SmartChat:BaseFragment", "MMS : Enable Attachment button");
			return true;
		} else {
			AppLog.logWarning("SmartChat:BaseFragment", "MMS : Disable Attachment button");
			return false;
		}
	}

	/**
	 * Returns from the attachment layout to plain text: hides the attachment area, moves any
	 * caption into the main field, makes that field the counted one and puts the caret at the end.
	 */
	protected void resetMessageComposer() {
		if (attachmentContainer != null) {
			attachmentContainer.setVisibility(View.GONE);
		}
		if (textMessageAttachmentField != null) {
			if (textMessageAttachmentField.getText() != null && !textMessageAttachmentField.getText().toString().isEmpty()) {
				AppLog.logWarning("SmartChat:BaseFragment", "textMessageAttachment.getText().toString() : " + textMessageAttachmentField.getText().toString());
				AppLog.logWarning("SmartChat:BaseFragment", "typeMessage.getText().toString() : " + typeMessageField.getText().toString());
				String newString = textMessageAttachmentField.getText().toString();
				// Example: main text "Hi" and caption "see photo" become "Hi" and "see photo" on
				// two lines; an empty main field takes the caption without the newline.
				if (typeMessageField.getText().length() > 0) {
					typeMessageField.append("\n");
				}
				typeMessageField.append(newString);
				textMessageAttachmentField.setText("");
			}
			textMessageAttachmentField.setVisibility(View.GONE);
		}
		if (typeMessageField != null) {
			setAttachmentTextField(typeMessageField);
			typeMessageField.setVisibility(View.VISIBLE);
			// The caret goes to the end after the text is set again, so typing continues after the
			// merged text.
			typeMessageField.setText("" + typeMessageField.getText());
			int pos = typeMessageField.length();
			Editable etext = typeMessageField.getText();
			if (softKeyboardVisible) {
				updateViewFocus(typeMessageField, true);
			}
			Selection.setSelection(etext, pos);
		}
		updateSendButton();
	}

	/**
	 * Only touches the secondary button, and only while it is visible; callers set the primary
	 * button themselves.
	 */
	protected synchronized void setSendButtonEnabled(boolean enabled) {
		if (sendButtonSecondary.getVisibility() == View.VISIBLE) {
			sendButtonSecondary.setEnabled(enabled);
		}
	}

	protected void setSendImage() {
		AppLog.logWarning("SmartChat:BaseFragment", "setSendImage()");
		sendButton.setImageResource(com.sonus.wificalling.R.drawable.button_send_sms_bg);
		sendButtonSecondary.setImageResource(com.sonus.wificalling.R.drawable.button_send_sms_bg);
	}

	/**
	 * Chooses the field CharacterCountTask reads from.
	 */
	protected void setAttachmentTextField(EditTextBackEvent field) {
		this.attachmentTextField = field;
	}

	/**
	 * Restores the camera output URI if the bundle saved one; an absent key leaves pendingUri as
	 * it was.
	 */
	protected void restoreCameraPictureUri(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			AppLog.logWarning("SmartChat:BaseFragment", "savedinstance state is not null " + savedInstanceState.getParcelable("cameraPictureUri"));
			if (savedInstanceState.getParcelable("cameraPictureUri") != null) {

				pendingUri = savedInstanceState.getParcelable("cameraPictureUri");
				AppLog.logWarning("SmartChat:BaseFragment", "restoreCameraPictureUri : mCameraImageUri: " + pendingUri);
			}
		} else {
			AppLog.logWarning("SmartChat:BaseFragment", "restoreCameraPictureUri : savedinstance state is null");
		}
	}

	/**
	 * Focusing makes the view focusable and shows the keyboard only if the focus request succeeds;
	 * unfocusing hides the keyboard from whichever view currently has focus.
	 */
	protected void updateViewFocus(View editText, boolean isFocus) {
		AppLog.logWarning("SmartChat:BaseFragment", "Enter updateViewFocus view:" + editText + " enable:" + isFocus);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (isFocus) {
				editText.setFocusable(isFocus);
				editText.setFocusableInTouchMode(isFocus);
				if (editText.requestFocus())
				{
					AppLog.logWarning("SmartChat:BaseFragment", "Enter updateViewFocus requestFocus success");
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			} else {
				editText.setFocusable(isFocus);
				editText.setFocusableInTouchMode(isFocus);
				if (getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	/**
	 * With a call session active, drops the wake lock, clears the keyguard and show-when-locked
	 * window flags and releases then resets messaging resources; without one it only logs.
	 */
	protected void handleDeviceDeregistered() {
		AppLog.logDebug("SmartChat:BaseFragment", "Enter handleDeviceDeregistered");
		if (CallControl.isActiveSession2()) {
			AppLog.logDebug("SmartChat:BaseFragment", "Active Session is present, reset the resources");
			if (null != wakeLock && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			Engine.initPlugins().getMessagingService().releaseResources();
			Engine.initPlugins().getMessagingService().resetResources();
		} else {
			AppLog.logDebug("SmartChat:BaseFragment", "No Active Session");
		}
		AppLog.logDebug("SmartChat:BaseFragment", "Exit handleDeviceDeregistered");
	}

	private void setTextHintEllo() {
		AppLog.logWarning("SmartChat:BaseFragment", "setTextHintEllo()");
		// The Wi-Fi SMS hint needs all three: the wifiSms feature tag, an available call service
		// and a non-mobile interface; otherwise the hint id comes from AboutViewHelper.
		if (RegistrationRulesUtil.RegResFeatureTags.wifiSms && SipService.elloCallAvailable && RegistrationRulesUtil.getIntfType() != RegistrationRulesUtil.InterfaceType.TYPE_MOBILE) {
			AppLog.logWarning("SmartChat:BaseFragment", "setTextHintEllo() set hint text_message_hint_wifi");
			typeMessageField.setHint(R.string.text_sms_hint);
		} else {
			AppLog.logWarning("SmartChat:BaseFragment", "setTextHintEllo() set hint text_message_hint");
			typeMessageField.setHint(AboutViewHelper.getInstance((Context) this).getWifiSmsHintTextId());
		}
	}

	/**
	 * Rebuilds the one-to-one list from storage on the worker thread and finds the scroll target
	 * for rowId; the rebuild is always requested with DbChangeType.BULK.
	 */
	protected ArrayList<ContactRecord> formConversationDetailList(NgnPhoneNumber num, int eventId, int eventType, final int dbChangeType){

		AppLog.logDebug("SmartChat:BaseFragment", "Enter formConversationDetailList");
		long timeInMS1 = System.currentTimeMillis();

		if (conversationDetailList == null) {
			conversationDetailList = new ArrayList<ContactRecord>();
		}
		synchronized (conversationDetailList) {
			conversationDetailList = ConversationDetailUtil.formConversationDetailList(conversationDetailList, num, eventId, eventType, DbChangeType.BULK.ordinal(), contactId, nonContactNumber, threadId);
		}
		SimpleDateFormat formatter = ConversationDateUtils.getDateFormat();
		long previousDate = 0;
		if (conversationDetailList != null) {
			if (conversationDetailList.size() != 0) {
				int pos = 0;
				for (ContactRecord conversationDetailItem : conversationDetailList) {
					AppLog.logWarning("SmartChat:BaseFragment", "eventDirection: " + conversationDetailItem.accountType);
					// Records with accountType 3 are not counted, so pos is the index among the
					// other records when matching rowId.
					if (conversationDetailItem.accountType != 3) {
						long dateInMs = conversationDetailItem.createdAt;
						String dateText = formatter.format(new Date(dateInMs));
						if (TelephonyUtils.isDifferentDay(dateInMs, previousDate)) {
							ContactRecord dateLabel = new ContactRecord();
							dateLabel.starredCount = 2;
							dateLabel.note = dateText;
						}
						previousDate = dateInMs;

						if (rowId > 0 && rowId == conversationDetailItem.emailCount) {
							scrollPosition = pos;
							AppLog.logDebug("SmartChat:BaseFragment", "Found mRowID = " + conversationDetailItem.emailCount + " scroll to position = " + scrollPosition);
						} else {
							AppLog.logInfo("SmartChat:BaseFragment", "mRowId = " + rowId + "nativeEventId = " + conversationDetailItem.emailCount
									+ " evenId = " + conversationDetailItem.rawId + "id = " + conversationDetailItem.id
									+ "pduId = " + conversationDetailItem.lookupFlags);
						}
						pos++;

					}
				}
				AppLog.logWarning("SmartChat:BaseFragment", "mNgnConversationDetail size before updating cache : " + conversationDetailList.size());
			} else {
				AppLog.logDebug("SmartChat:BaseFragment", "Empty Thread. Displaying empty CDV");
			}
		}
		AppLog.logWarning("SmartChat:BaseFragment", "BENCHMARKING: durationAtFormCDV : Duration (ms) : " + (System.currentTimeMillis() - timeInMS1));
		AppLog.logDebug("SmartChat:BaseFragment", "Exit formConversationDetailList");
		return conversationDetailList;
	}

	/**
	 * Group version of the rebuild using groupId and groupRecipientList; for a positive groupId it
	 * tells the group adapter about the group before scanning the records.
	 */
	private ArrayList<ContactRecord> formGroupConversationDetailList() {

		AppLog.logDebug("SmartChat:BaseFragment", "formGroupConversationDetailList");
		long timeInMS1 = System.currentTimeMillis();
		if (conversationDetailList == null) {
			conversationDetailList = new ArrayList<ContactRecord>();
		}
		synchronized (conversationDetailList) {
			conversationDetailList = ConversationDetailUtil.formGroupConversationDetail(conversationDetailList, -1, -1, DbChangeType.BULK.ordinal(), groupId, groupRecipientList, threadId);
		}
		SimpleDateFormat formatter = ConversationDateUtils.getDateFormat();
		if (groupId > 0) {
			groupAdapter.onPositionChanged(groupId);
		}

		if (conversationDetailList.size() != 0) {
			long previousDate = 0;

			for (ContactRecord conversationDetailItem : conversationDetailList) {
				AppLog.logWarning("SmartChat:BaseFragment", "eventDirection: " + conversationDetailItem.accountType);
				if (conversationDetailItem.accountType != 3) {
					long dateInMs = conversationDetailItem.createdAt;
					String dateText = formatter.format(new Date(dateInMs));
					if (TelephonyUtils.isDifferentDay(dateInMs, previousDate)) {
						ContactRecord dateLabel = new ContactRecord();
						dateLabel.starredCount = 2;
						dateLabel.note = dateText;
					}
					previousDate = dateInMs;
					// For a matching rowId the scroll target is the group adapter's item count at
					// that moment, not the record's index.
					if (rowId > 0 && rowId == conversationDetailItem.emailCount) {
						scrollPosition = groupAdapter.getCount();
						AppLog.logDebug("SmartChat:BaseFragment", "Found mRowID = " + conversationDetailItem.emailCount + " scroll to position = " + scrollPosition);
					} else {
						AppLog.logInfo("SmartChat:BaseFragment", "mRowId = " + rowId + "nativeEventId = " + conversationDetailItem.emailCount
								+ " evenId = " + conversationDetailItem.rawId + "id = " + conversationDetailItem.id
								+ "pduId = " + conversationDetailItem.lookupFlags);
					}
				}
			}
		} else {
			AppLog.logDebug("SmartChat:BaseFragment", "Empty Thread. Displaying empty GCDV");
		}
		AppLog.logWarning("SmartChat:BaseFragment", "BENCHMARKING: durationAtFormCDV : Duration (ms) : " + (System.currentTimeMillis() - timeInMS1));
		AppLog.logDebug("SmartChat:BaseFragment", "Exit formConversationDetailList");
		return conversationDetailList;
	}

	/**
	 * Chooses the number used for mark-as-read: the conversation number when present, else the
	 * single contact number, else the contact's default number; it returns null when none can be
	 * found.
	 */
	private String getCDVUri() {
		String uri = null;
		AppLog.logWarning("SmartChat:BaseFragment", "Enter getCDVUri");

		if (nonContactNumber != null) {
			uri = nonContactNumber;
		} else {

			if (recipientList == null) {
				return uri;
			}

			if (recipientList.size() == 1) {
				uri = recipientList.get(0).getNumber();
			} else {
				ConversationDetailFragment.IdNumberPair defaultRecipient = IxvoliaAppUtils.getDefaultNumber(recipientList, false, true);
				if (defaultRecipient == null) {
					AppLog.logWarning("SmartChat:BaseFragment", "defaultNumber is null, not sending options request");
					return uri;
				} else {
					uri = defaultRecipient.number;
				}
			}
		}
		AppLog.logWarning("SmartChat:BaseFragment", "Exit getCDVUri: " + uri + " nonContactNumber: " + nonContactNumber);
		return uri;
	}

	// Sends right away when registered, otherwise asks for consent first if the carrier requires it.
	private void sendWithRoamingCheck(final String to, final int threadId, final int simSlot) {
		final NgnCredentials credentials = Engine.initPlugins().getAccountSettings();
		// Missing credentials count as not registered.
		final boolean isRegistered = (credentials != null) && credentials.isRegistered();
		if (isRegistered) {
			sendMessage(to, threadId, simSlot);
		} else {
			if (CarrierCustomizeUIHelper.sendMessageConsentRequired) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.roaming_charges).
						setMessage(R.string.roaming_charges_sms_warning)
						.setCancelable(false);

				// The cancel button only closes the dialog; the composer keeps its text and
				// nothing is sent.
				alertDialogBuilder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AppLog.logWarning("SmartChat:BaseFragment", "user agreed to send SMS on advise on charge alert box");
						sendMessage(to, threadId, simSlot);
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AppLog.logWarning("SmartChat:BaseFragment", "user chose not to send SMS on advise on charge alert box");
					}
				});

				alertDialogBuilder.show();
			} else {
				sendMessage(to, threadId, simSlot);
			}
		}
	}

	/**
	 * Validates the recipient, strips formatting, then sends an MMS when there is an attachment or
	 * an SMS otherwise; the SMS path also appends an optimistic sent record so the message shows
	 * before the database refresh.
	 */
	protected void sendMessage(String phoneNumber, int threadId, int simSlot) {
		AppLog.logWarning("SmartChat:BaseFragment", "sendMessage() : threadId : " + threadId + " phone number : " + phoneNumber);

		if (!IxvoliaAppUtils.isValidRecipient(phoneNumber)) {
			AppLog.logWarning("SmartChat:BaseFragment", "Invalid recipient found while sending the message");
			displayInvalidRecipientDialog();
		} else {

			phoneNumber = stripNumberFormatting(phoneNumber);
			AppLog.logWarning("SmartChat:BaseFragment", "mSipService.isRegistered() : " + Engine.initPlugins().getAccountSettings().isRegistered() + " ; NgnSipService.isAppRegistered : " + SipService.elloCallAvailable);
			// Text from both fields is joined; if both are empty the saved draft text is sent
			// instead.
			String message = typeMessageField.getText().toString() + textMessageAttachmentField.getText().toString();
			if (message.isEmpty()) {
				if (draftText != null)
					message = draftText;
			}
			// These toasts only warn; the MMS send below still runs.
			if (hasAttachment && !MmsLibWrapper.getInstance().isOverWifi()) {
				if (!MmsLibWrapper.isDefaultSmsApp(getApplicationContext())) {
					AppLog.logWarning("SmartChat:BaseFragment", "Mobile data is off");
					Toast.makeText(this, getString(R.string.toast_send_mms_with_mobile_data_disabled),
							Toast.LENGTH_LONG).show();
				} else if (NetworkUtils.isAirplaneModeOn()) {
					Toast.makeText(this, getString(R.string.toast_send_mms_with_airplane_mode), Toast.LENGTH_LONG).show();
				} else if (!PhoneStateMonitor.cellularServiceAvailable) {
					Toast.makeText(this, getString(R.string.toast_send_mms_with_no_cellular_service),
							Toast.LENGTH_LONG).show();
				}
			}
			if (hasAttachment) {
				// mDefFile depends on whether the attachment URI's path contains the marker string
				// tested here. Either way only SIM slot 0 sends; other slots get a toast and
				// return with the composer untouched.
				if (attachmentInfo.attachmentModel.getAttachmentUri().getPath().contains("com.ixvolia.ello")) {
					if (simSlot == 0) {
						sendMms(phoneNumber, true, simSlot);
					} else {
						Toast.makeText(this, getString(R.string.mms_not_supported_sim2), Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					if (simSlot == 0) {
						sendMms(phoneNumber, false, simSlot);
					} else {
						Toast.makeText(this, getString(R.string.mms_not_supported_sim2), Toast.LENGTH_LONG).show();
						return;
					}
				}

				clearInputs();
				deleteDraftMessage();
			} else {
				sendSms(phoneNumber, message, simSlot);
				needsListRefresh = true;

				AppLog.logWarning("SmartChat:BaseFragment", "mForwardSMSFlag==>" + forwardSmsFlag);
				if (!forwardSmsFlag) {
					long currentTime = System.currentTimeMillis();
					ContactRecord ngnConversationDetail = new ContactRecord();
					// Optimistic record: accountType 1 marks it sent, contactType 2 shows it as
					// SMS, created and updated now, addressed to the stripped number in the
					// current static thread.
					ngnConversationDetail.emailCount = 143;
					ngnConversationDetail.starredCount = 1;
					ngnConversationDetail.groupId = 1;
					ngnConversationDetail.accountType = 1; // sent Message
					ngnConversationDetail.displayName = message;
					ngnConversationDetail.createdAt = currentTime;
					ngnConversationDetail.updatedAt = currentTime;
					ngnConversationDetail.photoId = 0;
					ngnConversationDetail.contactType = 2; // shows sms
					ngnConversationDetail.nickname = phoneNumber;
					ngnConversationDetail.sourceFlags = ConversationDetailActivity.threadId;
					// sortKey holds the SIM identity. On dual-SIM devices it becomes 0 when the
					// subscription column is sim_slot, phone_id, sim_id or sub_id, otherwise the
					// subscription id, and 0 again when the message table has a phone_id column
					// under a different column name.
					ngnConversationDetail.sortKey = simSlot;
					if (TelephonyUtils.isDualSim()) {
						int subscriptionId = DeviceManager.getInstance(getApplicationContext()).getSubscriptionId(simSlot);
						String smsSubscriptionColumn = DeviceManager.getInstance(getApplicationContext()).getSmsSubscriptionColumn();

						AppLog.logWarning("SmartChat:BaseFragment", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);

						if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
							if (smsSubscriptionColumn.equals("sim_slot") || smsSubscriptionColumn.equals("phone_id") || smsSubscriptionColumn.equals("sim_id") || smsSubscriptionColumn.equals("sub_id")) {
								ngnConversationDetail.sortKey = 0;
							} else {
								ngnConversationDetail.sortKey = subscriptionId;
							}
						}
						if (DeviceManager.getInstance(getApplicationContext()).isPhoneIdInMessageTable()) {
							if (!smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
								AppLog.logWarning("SmartChat:BaseFragment", "Phone ID and Subscription columns are different so insert phone_id");
								ngnConversationDetail.sortKey = 0;
							}
						}
					}
					AppLog.logWarning("SmartChat:BaseFragment", "ngnConversationDetail.simSlot : " + ngnConversationDetail.sortKey);
					conversationAdapter.add(ngnConversationDetail);
					conversationAdapter.notifyDataSetChanged();
				}
				clearMessageComposer();
				deleteDraftMessage();
			}
			AppLog.logDebug("SmartChat:BaseFragment", "Exit sendMessage");
		}
	}

	/**
	 * Shows at most one dialog: nothing happens while alertDialog or invalidRecipientDialog is
	 * set, and OK clears invalidRecipientDialog so a later invalid send can show it again.
	 */
	protected void displayInvalidRecipientDialog() {
		AppLog.logWarning("SmartChat:BaseFragment", "Enter displayInvalidRecipientDialog");
		if (alertDialog == null && invalidRecipientDialog == null) {
			AppLog.logWarning("SmartChat:BaseFragment", "Creating alert dialog.");
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setMessage(R.string.str_invalid_recipient_msg).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							invalidRecipientDialog = null;
						}
					});
			invalidRecipientDialog = dlgBuilder.create();
			if (!invalidRecipientDialog.isShowing()) {
				invalidRecipientDialog.show();
			}
		}
	}

	protected void sendMms(String phoneNumber, boolean mDefFile, final int simSlot) {
		AppLog.logWarning("SmartChat:BaseFragment", "Enter sendMms for number : " + phoneNumber + " simSlot : " + simSlot);
		// Only attachment types 1, 2 and 3 are sent; any other type does nothing.
		int attachementType = AttachmentInfo.getAttachmentType(attachmentInfo.contentType);
		if (null != attachmentInfo) {
			switch (attachementType) {
				case 1:
				case 2:
				case 3:
					// On API 19+ when not the default SMS app, the attachment goes to another app
					// through a SEND intent, or SEND_MSG where AppContext requires it, carrying
					// stream, body, address and exit_on_sent; an empty body is sent as a single
					// space.
					if (TelephonyUtils.isSdkAtLeast19()) {
						if (TelephonyUtils.isDefaultSmsApp()) {
							sendMmsAsDefaultApp(phoneNumber);
						} else {
							AppLog.logWarning("SmartChat:BaseFragment", "buildModel : " + Build.MODEL);
							Intent intent = null;
							if (AppContext.requiresSendMsgAction()) {
								intent = new Intent("android.intent.action.SEND_MSG");
							} else {
								intent = new Intent(Intent.ACTION_SEND);
							}

							intent.putExtra(Intent.EXTRA_STREAM, attachmentInfo.attachmentModel.getAttachmentUri());
							String messageText = typeMessageField.getText().toString() + textMessageAttachmentField.getText().toString();
							AppLog.logWarning("SmartChat:BaseFragment", "messageText: " + messageText);
							if (!messageText.isEmpty()) {
								intent.putExtra("sms_body", messageText);
							} else {
								intent.putExtra("sms_body", " ");
							}

							intent.putExtra("address", phoneNumber);
							intent.putExtra("exit_on_sent", true);
							intent.setType(attachmentInfo.contentType);
							startActivity(intent);
							AnalyticsEvents.logMmsMo();
							AppLog.logWarning("SmartChat:BaseFragment", "mAttachmentInfo.mAttachmentModel.getAttachmentUri() :: " + attachmentInfo.attachmentModel.getAttachmentUri());
						}
					} else {
						sendMmsAsDefaultApp(phoneNumber);
					}
					attachmentModel = null;
					AnalyticsEvents.logMmsMo();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Keeps digits and '+' only: "(555) 123-4567" becomes "5551234567" and "+1 555-0100" becomes
	 * "+15550100".
	 */
	protected String stripNumberFormatting(String phoneNumber) {
		// Keeps only digits and '+'
		return phoneNumber.replaceAll("[^0-9+]", "");
	}

	/**
	 * Sends the MMS through the MMS library as the default SMS app.
	 *
	 * @param phoneNumber
	 */
	protected void sendMmsAsDefaultApp(String phoneNumber) {
		AppLog.logWarning("SmartChat:BaseFragment", "sendMMSAsDefaultApp");
		Bitmap image = null;
		String text = "";
		// With an attachment the caption field supplies the MMS text; otherwise the main field
		// does.
		if (!hasAttachment) {
			text = typeMessageField.getText().toString();
		} else {
			text = textMessageAttachmentField.getText().toString();
		}
		// A null source means the image is the attachment model's bitmap; otherwise it is decoded
		// from the stored file path.
		if (attachmentInfo.source == null) {
			AppLog.logWarning("SmartChat:BaseFragment", "mAttachmentInfo.mAttachmentImagePath is null: ");
			image = attachmentInfo.attachmentModel.getBitmap();
		} else {
			AppLog.logWarning("SmartChat:BaseFragment", "mAttachmentInfo.mAttachmentImagePath : " +
					attachmentInfo.source);
			image = IxvoliaAppUtils.getBitmapFromFile(SmartChatApplication.getContext(), attachmentInfo.source);
		}
		AppLog.logWarning("SmartChat:BaseFragment", "image : " + image);
		MmsLibWrapper wrapper = MmsLibWrapper.getInstance();
		AppLog.logDebug("SmartChat:BaseFragment", "sendMMSAsDefaultApp : this : " + this);
		// The current cellular availability flag is passed to the library together with the image,
		// number and text; the subject is null.
		wrapper.sendMMSMessage(this, image, phoneNumber, null, text, PhoneStateMonitor.cellularServiceAvailable);
	}

	/**
	 * Called after an MMS send: clears both fields, drops the attachment through removeAttachment
	 * and forgets the draft.
	 */
	private void clearInputs() {
		if (null != typeMessageField)
			typeMessageField.setText("");
		if (null != textMessageAttachmentField)
			textMessageAttachmentField.setText("");
		removeAttachment();
		draftText = null;
	}

	/**
	 * Saves the pending camera URI so the photo's location survives recreation while the camera
	 * app is in front.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingUri != null) {
			AppLog.logWarning("SmartChat:BaseFragment", "mCameraImageUri != null");
			outState.putParcelable("cameraPictureUri", pendingUri);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			pendingUri = savedInstanceState.getParcelable("cameraPictureUri");
		}

	}

	/**
	 * Chooses the route in order: emergency numbers, and '*' or '#' codes outside Wi-Fi calling,
	 * go to the dialer; an ongoing cellular call forces cellular; Wi-Fi calling with the call
	 * service available goes over Wi-Fi; Wi-Fi calling without it shows a line chooser; everything
	 * else goes cellular.
	 */
	protected void makeCall(final String number2, final int simSlot) {
		AppLog.logDebug("SmartChat:BaseFragment", "Enter  makeCall num : " + number2 + " simSlot : " + simSlot);
		boolean isWifiCallingMode = FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext()) && (RegistrationRulesUtil.RegResFeatureTags.mmtel);
		boolean isFeatureCode = number2.contains("*") || number2.contains("#");
		AppLog.logDebug("SmartChat:BaseFragment", "makeCall featureCodeDialed : " + isFeatureCode);
		CarrierRules app = AppLibRegistry.getAppInstance();
		if ((null != app && app.isEmergencyNumber(number2)) || (!isWifiCallingMode && isFeatureCode)) {
			AppLog.logDebug("SmartChat:BaseFragment", "EmergencyNumber : Place over Cellular");
			// FLAG_ACTIVITY_NEW_TASK is needed because the dialer is started from the application
			// context, not from this activity.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number2));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppContext.getContext().startActivity(intent);
		} else if (NetworkUtils.cellularCallInProgress) {
			AppLog.logWarning("SmartChat:BaseFragment", "Call established via Cellular if a cellular call is already in progress (irrespective of registered or not");
			placeCellularCall(number2, simSlot);
		} else if (isWifiCallingMode && SipService.elloCallAvailable) {
			AppLog.logDebug("SmartChat:BaseFragment", "makeCall : Wi-Fi Calling");
			initiateVoiceChat(number2, 2);
		} else if (isWifiCallingMode && RegistrationRulesUtil.RegResFeatureTags.mmtel) {
			final String[] threeLineLabels = {AppContext.getContext().getResources().getString(R.string.mobile_line, NumberUtils.getSelfNumber())};
			Bitmap[] icons = {BitmapFactory.decodeResource(getResources(), com.sonus.wificalling.R.drawable.home),
					BitmapFactory.decodeResource(getResources(), com.sonus.wificalling.R.drawable.phone)};
			disambiguationDialog = (AlertDialog) DialogFactory.createTitleAndListDialog(this, new MenuItemListAdapter(this, threeLineLabels, icons), new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
												long id) {
							// Row 0 places a cellular call and row 1 a Wi-Fi call; both close the
							// chooser.
							switch (position) {
								case 0:
									// Mobile line
									disambiguationDialog.dismiss();
									placeCellularCall(number2, simSlot);
									break;
								case 1:
									// Wi-Fi Calling
									AppLog.logDebug("SmartChat:BaseFragment", "makeCall : Wi-Fi Line Calling with Disambigous");
									initiateVoiceChat(number2, 2);
									disambiguationDialog.dismiss();

									break;
								default:
									break;
							}
						}
					}
					, getResources().getString(R.string.home_line_header));
			disambiguationDialog.show();
		} else {

			AppLog.logDebug("SmartChat:BaseFragment", "makeCall : Cellular Call");
			placeCellularCall(number2, simSlot);
		}

	}

	/** A call on the mobile line: through the SIM slot on a dual-SIM device. */
	private void placeCellularCall(String number, int simSlot) {
		// Dual-SIM devices call through DeviceManager on the given slot and reschedule an alarm;
		// single-SIM devices use initiateCall.
		if (TelephonyUtils.isDualSim()) {
			DeviceManager.getInstance(this).initiateCall(this, number, simSlot);
			TelephonyUtils.rescheduleAlarm(this);
		} else {
			initiateCall(number);
		}
	}

	/**
	 * Emergency numbers open the dialer instead of calling directly; other numbers use
	 * ACTION_CALL. '#' is percent-encoded first because an unencoded '#' in a tel: URI starts the
	 * fragment. A missing activity is logged, not thrown.
	 */
	protected void initiateCall(String number) {

		AppLog.logWarning("SmartChat:BaseFragment", "initiateCall :");
		try {

			if (null != number) {

				if (number.contains("#")) {
					number = number.replace("#", Uri.encode("#"));
				}
				if (PhoneNumberUtils.isEmergencyNumber(number)) {

					AppLog.logDebug("SmartChat:BaseFragment", "EmergencyNumber : Place over Cellular");
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppContext.getContext().startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + number));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					AppContext.getContext().startActivity(intent);

				}
				// The analytics event is logged for both dialer and direct calls, but not for a
				// null number.
				AnalyticsEvents.logCsMo();
			}
		} catch (ActivityNotFoundException e) {
			AppLog.logVerbose("Calling a Phone Number", "Call failed" + e.toString());
		}
	}

	/**
	 * Places a Wi-Fi call only while the SIP stack runs and the call service is available; it
	 * refuses a third call, calls during incoming, in-progress or hang-up states, and numbers
	 * longer than 32 characters.
	 */
	protected void initiateVoiceChat(String number, int simSlot) {
		AppLog.logWarning("SmartChat:BaseFragment", "initiateVoiceChat : Innumber : " + number);
		CarrierRules utils = AppLibRegistry.getAppInstance();

		if (NgnSipService.isStackStarted() && SipService.elloCallAvailable) {
			if (NgnAVSession.getSessionCount() == 2) {
				AppLog.logDebug("SmartChat:BaseFragment", "Can't allow more than 2 Call");
				Toast.makeText(this, getString(R.string.toast_cannot_add_call), Toast.LENGTH_LONG).show();
			} else if (CallControl.isIncomingSession() || CallControl.isInProgressSession() || RegistrationRulesUtil.isHangingUpCalls()) {
				Toast.makeText(this, getString(R.string.toast_incorrect_state), Toast.LENGTH_LONG).show();
			} else {
				if (number == null) {
					AppLog.logWarning("SmartChat:BaseFragment", "initiateVoiceChat : Innumber is null");
				} else if (number.length() > 32) {
					Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
				} else {
					// With a call already up and hold-and-call supported, a successful session is
					// put on hold and sessionId is set to 0 instead of dialling, so the service
					// below receives session id 0.
					if ((NgnAVSession.getSessionCount() >= 1) && utils.supportsHoldAndCall()) {
						long id = NgnAVSession.getSuccessSessionId();

						if (id > 0) {
							sessionId = 0;

							AppLog.logWarning("SmartChat:BaseFragment", "Active session id: " + id);
							NgnAVSession avSession = NgnAVSession.getSession(id);
							if (avSession != null) {
								avSession.holdCall();
								avSession.setState(CallState.HOLD_INPROGRESS);
							}
						} else {
							sessionId = CallControl.makeCall2(number, MediaType.Audio, simSlot, false);
						}
					} else {
						sessionId = CallControl.makeCall2(number, MediaType.Audio, simSlot, false);

					}
					// The call is handed to TelephoneService with the number and session id as
					// extras.
					final Intent placeCallIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
					placeCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
					placeCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
					placeCallIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
					SmartChatApplication.getContext().startService(placeCallIntent);
					AppLog.logDebug("SmartChat:BaseFragment", "Exit on initiateVoiceChat");
				}

			}

		} else {
			AppLog.logTrace("SmartChat:BaseFragment", "initiateVoiceChat : Stack is not started or app is not registered");
		}
	}

	/**
	 * Asks BaseDraftHelperService, with command 3, to drop the draft of this thread; the number is
	 * the thread's messaging number for a multi-number contact, the single contact number, or the
	 * conversation number.
	 */
	private void deleteDraftMessage() {
		AppLog.logWarning("SmartChat:BaseFragment", "Enter deleteDraftMessage");
		DraftsMessageModel dataModel = new DraftsMessageModel();
		dataModel.setGroupId(threadId);
		if (recipientList != null && recipientList.size() > 0 && recipientList.get(0) != null) {
			if (recipientList.size() > 1) {
				try {
					String messagingNumber = Engine.initPlugins().getMessagingService().getNumberForThread(threadId);
					AppLog.logDebug("SmartChat:BaseFragment", "getDraftMessage messagingNumber: " + messagingNumber);
					dataModel.setPhoneNumber(new NgnPhoneNumber(messagingNumber));
				} catch (NumberFormatException exception) {
					AppLog.logTrace("SmartChat:BaseFragment", "getDraftMessage Invalid thread Id so not proceeding.");
					exception.printStackTrace();
				}
			} else {
				AppLog.logDebug("SmartChat:BaseFragment", "getDraftMessage contactNumber: " + String.valueOf(recipientList.get(0)));
				dataModel.setPhoneNumber(recipientList.get(0));
			}
		} else if (nonContactNumber != null) {
			dataModel.setPhoneNumber(new NgnPhoneNumber(nonContactNumber));
		}
		Intent intent = new Intent(this, BaseDraftHelperService.class);
		intent.putExtra("command", 3);
		intent.putExtra("draftsDataModel", dataModel);
		startService(intent);
	}

	/**
	 * Numbers longer than 20 characters are refused with a toast; when this app is not the default
	 * SMS app, the text goes to the default app through an intent instead.
	 */
	protected void sendSms(final String to, String messageText, final int simSlot) {
		boolean divideText = true;
		AppLog.logDebug("SmartChat:BaseFragment", "Enter sendSMS message: " + messageText + " simSlot : " + simSlot);
		if (to.length() > 20) {
			Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
		} else if (!TelephonyUtils.isDefaultSmsApp()) {
			sendMsgAsIntent(to, messageText, simSlot);
		} else {
			// The divide flag is true only when Wi-Fi SMS is enabled and the wifiSms tag is set;
			// Wi-Fi SMS on with the tag off gives false.
			SmsSender.sendSms(this, to, messageText, ((!FeaturesUtil.isWiFiSMSEnabled(getApplicationContext()) || !RegistrationRulesUtil.RegResFeatureTags.wifiSms) ? !divideText : divideText), simSlot);
		}
	}

	/**
	 * Sends the message through SMS intent
	 */
	@SuppressLint("NewApi")
	private void sendMsgAsIntent(String to, String messageText, int simSlot) {
		AppLog.logDebug("SmartChat:BaseFragment", "Enter sendMsgAsIntent");
		String smsTo = "smsto:" + to;
		String defaultPackage = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());
		Uri uri = Uri.parse(smsTo);
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
		sendIntent.putExtra("sms_body", messageText);
		// On dual-SIM devices the subscription id is put under the device's subscription column
		// name, but only when both are known.
		if (TelephonyUtils.isDualSim()) {
			int subId = DeviceManager.getInstance(this).getSubscriptionId(simSlot);
			String subIdKey = DeviceManager.getInstance(this).getSmsSubscriptionColumn();
			if (-1 != subId && !subIdKey.equals(""))
				sendIntent.putExtra(subIdKey, subId);
		}
		// Targets the default SMS app's package so no chooser appears; without a default package
		// Android resolves the smsto: intent as usual.
		if (defaultPackage != null) {
			sendIntent.setPackage(defaultPackage);
		}

		startActivity(sendIntent);
		AppLog.logDebug("SmartChat:BaseFragment", "Exit sendMsgAsIntent");
	}

	/**
	 * Offers to make this app the default SMS app; the action stores the preference and requests
	 * the role through defaultAppSelected(true).
	 */
	protected void showDefaultAppSnackbar() {

		snackbar = Snackbar.make(coordinatorLayout, (String.format(String.format(getResources().getString(R.string.snackbar_title), getString(R.string.app_name)))), Snackbar.LENGTH_SHORT)
				.setAction(R.string.snackbar_action_button_title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						defaultAppSelected(true);
					}
				});
		snackbar.setActionTextColor(Color.YELLOW);
		View sbView = snackbar.getView();
		TextView textView = (TextView) sbView.findViewById(com.sonus.wificalling.R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(com.sonus.wificalling.R.color.light_primary_text));
		snackbar.show();
	}

	/**
	 * Camera permission snackbar; its action opens this app's settings screen with request code
	 * 100.
	 */
	protected void showCameraPermissionSnackbar() {

		snackbar = Snackbar.make(coordinatorLayout, (String.format(String.format(getResources().getString(R.string.snackbar_title_camera_perm), getString(R.string.app_name)))), Snackbar.LENGTH_LONG)
				.setAction(R.string.snackbar_action_button_title_camera_perm, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchAppPermissionSettings();
					}
				});
		snackbar.setActionTextColor(Color.YELLOW);
		View sbView = snackbar.getView();
		TextView textView = (TextView) sbView.findViewById(com.sonus.wificalling.R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(com.sonus.wificalling.R.color.light_primary_text));
		snackbar.show();
	}

	private void launchAppPermissionSettings() {
		AppLog.logDebug("SmartChat:BaseFragment", "launchApppermissionSettings");
		Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
		appSettings.addCategory(Intent.CATEGORY_DEFAULT);
		appSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(appSettings, 100);
	}

	/**
	 * Code 100 returns from the app settings screen; if camera permission is now granted, camera
	 * capture starts straight away.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (TelephonyUtils.isCameraPermGranted()) {
				handleShareNewOnButtonClick(0);
			} else {
				AppLog.logDebug("SmartChat:BaseFragment", "Permission not granted");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Records that the default-app prompt was answered, then either requests the default SMS role
	 * or applies the disabled-messaging rules.
	 */
	private void defaultAppSelected(boolean isDefaultAppSelected) {
		AppLog.logDebug("SmartChat:BaseFragment", "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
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
	}

	// Asks to make the app the default SMS app when it is not.
	@Override
	public void removeAt(int position) {
		if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
			showDefaultAppSnackbar();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Cancelling sets the static ConversationLists.sTaskIsCancled, which both refresh tasks
		// check before rebuilding; a task run while it is set returns null and so closes the
		// screen.
		if ((refreshCDVTask != null) && (refreshCDVTask.getStatus() == AsyncTask.Status.RUNNING || refreshCDVTask.getStatus() == AsyncTask.Status.PENDING)) {
			ConversationLists.sTaskIsCancled = true;
			refreshCDVTask.cancel(true);
			AppLog.logDebug("SmartChat:BaseFragment", "mRefreshCDVTask cancelled");
		} else {
			AppLog.logDebug("SmartChat:BaseFragment", "mRefreshCDVTask not cancelled");
		}
		IxvoliaAppUtils.refreshNotifications(SmartChatApplication.getContext());

	}

	@Override
	protected void onStop() {
		super.onStop();
		IxvoliaAppUtils.refreshNotifications(SmartChatApplication.getContext());

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Rebuilds the group list off the UI thread and swaps it into groupAdapter; an empty or
	 * cancelled result shows a toast and closes the screen.
	 */
	protected class RefreshGCDVTask extends AsyncTask<Void, Void, ArrayList<ContactRecord>> {

		private boolean isNeedsRefresh;

		private boolean isNoRefresh;

		RefreshGCDVTask(boolean isNeedsRefresh, boolean isNoRefresh, int eventId, int eventType, int dbChangeType) {
			this.isNeedsRefresh = isNeedsRefresh;
			this.isNoRefresh = isNoRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<ContactRecord> doInBackground(Void... params) {
			AppLog.logWarning("SmartChat:BaseFragment", "RefreshGCDVTask doInBackground ConversationLists.sTaskIsCancled : " + ConversationLists.sTaskIsCancled);
			// While the shared cancel flag is set, no rebuild happens and null is returned.
			return !ConversationLists.sTaskIsCancled ? formGroupConversationDetailList() : null;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactRecord> result) {
			super.onPostExecute(result);
			refreshing = false;
			if (result != null && result.size() > 0) {
				AppLog.logWarning("SmartChat:BaseFragment", "onPostExecute result.size() : " + result.size());
				groupAdapter.clear();
				groupAdapter.addAll(result);
				conversationListView = (ListView) findViewById(com.sonus.wificalling.R.id.group_conversation_list);
				listPosition = conversationListView.getFirstVisiblePosition();
				int index = conversationListView.getFirstVisiblePosition();
				View firstChild = conversationListView.getChildAt(0);
				int top = firstChild == null ? 0 : firstChild.getTop();
				View footer = getLayoutInflater().inflate(com.sonus.wificalling.R.layout.list_footer, null);
				AppLog.logWarning("SmartChat:BaseFragment", "listView.getFooterViewsCount() : " + conversationListView.getFooterViewsCount());
				// The footer is added only when the list has none, so repeated refreshes don't
				// stack footers.
				if (conversationListView != null && conversationListView.getFooterViewsCount() <= 0) {
					conversationListView.addFooterView(footer);
				}
				if (conversationListView != null) {
					conversationListView.setAdapter(groupAdapter);
				}
				if (groupAdapter != null) {
					if (scrollPosition > -1) {
						scrollToPosition(100L, scrollPosition);
						AppLog.logInfo("SmartChat:BaseFragment", "xxx4 setting scroll to " + scrollPosition + " adapterCount = " + groupAdapter.getCount());
					} else {
						AppLog.logWarning("SmartChat:BaseFragment", "isNeedsRefresh() " + isNeedsRefresh + " isNoRefresh : " + isNoRefresh);
						if (groupAdapter.getCount() > 0) {
							if (isNeedsRefresh) {
								AppLog.logDebug("SmartChat:BaseFragment", "setSelection # 1 @ " + groupAdapter.getCount());
							} else if (isNoRefresh) {
								AppLog.logDebug("SmartChat:BaseFragment", "index " + index + " top : " + top);
							} else {
								AppLog.logDebug("SmartChat:BaseFragment", "Scroll To Top Position Hit");
							}
						}
					}
				}
				// The selection survives the reload by matching emailCount between old selected
				// records and new ones; if it no longer covers the whole list, select-all is
				// turned off and the selection dialog closes.
				if (groupAdapter.getSelectedItems().size() > 0) {
					if (conversationDetailList.size() != groupAdapter.getSelectedItems().size()) {
						groupAdapter.selectAllFlag = false;
						if (selectAllCheckBox != null) {
							selectAllCheckBox.setChecked(false);
							if (selectionDialog != null) {
								selectionDialog.dismiss();
								selectionDialog = null;
							}
						}
					}
					// Carry the selection over to the reloaded items
					HashSet<ContactRecord> selectedItems = new HashSet<ContactRecord>();
					for (ContactRecord item : conversationDetailList) {
						HashSet<ContactRecord> previousSelection = groupAdapter.getSelectedItems();
						if (previousSelection != null && previousSelection.size() > 0) {
							for (ContactRecord selected : previousSelection) {
								if (selected.emailCount == item.emailCount) {
									selectedItems.add(item);
									item.selected = true;
								}
							}
						}
					}
					groupAdapter.clearSelectedItems();
					groupAdapter.restoreSelectedItems(selectedItems);
				}
				groupAdapter.notifyDataSetChanged();
				if (groupAdapter.getCount() != 0 && restoring) {
					groupAdapter.needsRefresh = false;
				}
				// The first load keeps the first visible position; later loads jump to the end,
				// e.g. 30 items select index 29.
				if (initialLoadDone) {
					listPosition = groupAdapter.getCount() - 1;
				}
				initialLoadDone = true;
				conversationListView.setSelection(listPosition);
			} else {
				Toast.makeText(ConversationDetailActivity.this, R.string.no_group, Toast.LENGTH_SHORT).show();
				AppLog.logDebug("SmartChat:BaseFragment", "Empty Thread. Finishing activity and returning from here");
				finish();
			}
		}
	}

	/**
	 * Rebuilds the one-to-one list on the thread pool and swaps the result into
	 * conversationAdapter; an empty or cancelled result finishes the activity.
	 */
	protected class ConversationRefreshTask extends AsyncTask<Void, Void, ArrayList<ContactRecord>> {

		private boolean isNeedsRefresh;

		private boolean isNoRefresh;

		private int eventId;

		private int eventType;

		private int dbChangeType;

		ConversationRefreshTask(boolean isNeedsRefresh, boolean isNoRefresh, int eventId, int eventType, int dbChangeType) {
			this.isNeedsRefresh = isNeedsRefresh;
			this.isNoRefresh = isNoRefresh;
			this.eventId = eventId;
			this.eventType = eventType;
			this.dbChangeType = dbChangeType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<ContactRecord> doInBackground(Void... params) {
			AppLog.logWarning("SmartChat:BaseFragment", "mRefreshCDVTask doInBackground ConversationLists.sTaskIsCancled : " + ConversationLists.sTaskIsCancled);
			ArrayList<ContactRecord> list;
			if (!ConversationLists.sTaskIsCancled) {
				NgnPhoneNumber number = new NgnPhoneNumber(nonContactNumber);
				list = formConversationDetailList(number, eventId, eventType, dbChangeType);
			} else {
				list = null;
			}
			return list;
		}

		@Override
		protected void onPostExecute(final ArrayList<ContactRecord> result) {
			super.onPostExecute(result);
			// onPostExecute already runs on the UI thread, so this runnable executes immediately.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshing = false;
					if (result != null && result.size() > 0) {
						AppLog.logWarning("SmartChat:BaseFragment", "onPostExecute result.size() : " + result.size());
						conversationAdapter.clear();
						conversationAdapter.addAll(result);
						conversationListView = (ListView) findViewById(com.sonus.wificalling.R.id.conversation_list);
						listPosition = conversationListView.getFirstVisiblePosition();
						int index = conversationListView.getFirstVisiblePosition();
						View firstChild = conversationListView.getChildAt(0);
						int top = firstChild == null ? 0 : firstChild.getTop();
						View footer = getLayoutInflater().inflate(com.sonus.wificalling.R.layout.list_footer, null);
						AppLog.logWarning("SmartChat:BaseFragment", "listView.getFooterViewsCount() : " + conversationListView.getFooterViewsCount());
						if (conversationListView != null && conversationListView.getFooterViewsCount() <= 0) {
							conversationListView.addFooterView(footer);
						}
						if (conversationListView != null) {
							conversationListView.setAdapter(conversationAdapter);
						}
						if (conversationAdapter != null) {
							if (scrollPosition > -1) {
								scrollToPosition(100L, scrollPosition);
								AppLog.logInfo("SmartChat:BaseFragment", "xxx1 setting scroll to " + scrollPosition + " adapterCount = " + conversationAdapter.getCount());
							} else {
								AppLog.logWarning("SmartChat:BaseFragment", "isNeedsRefresh() " + isNeedsRefresh + " isNoRefresh : " + isNoRefresh);
								if (conversationAdapter.getCount() > 0) {
									if (isNeedsRefresh) {
										AppLog.logDebug("SmartChat:BaseFragment", "setSelection # 1 @ " + conversationAdapter.getCount());
									} else if (isNoRefresh) {
										AppLog.logDebug("SmartChat:BaseFragment", "index " + index + " top : " + top);
									} else {
										AppLog.logDebug("SmartChat:BaseFragment", "Scroll To Top Position Hit");
									}
								}
							}
						}
						// Same selection carry-over as the group task, keyed on emailCount, using
						// the adapter's clearSelection and addSelectedItems.
						if (conversationAdapter.getSelectedItems().size() > 0) {
							if (conversationDetailList.size() != conversationAdapter.getSelectedItems().size()) {
								conversationAdapter.isSelectAll = false;
								if (selectAllCheckBox != null) {
									selectAllCheckBox.setChecked(false);
									if (selectionDialog != null) {
										selectionDialog.dismiss();
										selectionDialog = null;
									}
								}
							}
							// Carry the selection over to the reloaded items
							HashSet<ContactRecord> selectedItems = new HashSet<ContactRecord>();
							for (ContactRecord item : conversationDetailList) {
								HashSet<ContactRecord> previousSelection = conversationAdapter.getSelectedItems();
								if (previousSelection != null && previousSelection.size() > 0) {
									for (ContactRecord selected : previousSelection) {
										if (selected.emailCount == item.emailCount) {
											selectedItems.add(item);
											item.selected = true;
										}
									}
								}
							}
							conversationAdapter.clearSelection();
							conversationAdapter.addSelectedItems(selectedItems);
						}
						conversationAdapter.notifyDataSetChanged();
						// After a restore that produced items, isActive goes false, which makes
						// refreshAllConversationDetailView skip later rebuilds.
						if (conversationAdapter.getCount() != 0 && restoring) {
							conversationAdapter.isActive = false;
						}
						if (initialLoadDone) {
							listPosition = conversationAdapter.getCount() - 1;
						}
						initialLoadDone = true;
						conversationListView.setSelection(listPosition);
					} else {
						AppLog.logDebug("SmartChat:BaseFragment", "Empty Thread. Finishing activity and returning from here");
						finish();
					}
				}
			});
		}
	}

	/**
	 * Runs on the looper it is given; every message, whatever its code, marks the thread read,
	 * flags the list stale when rows changed and refreshes notifications.
	 */
	protected class ConversationReadHandler extends Handler {

		public ConversationReadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (Engine.initPlugins().getMessagingService().markAsRead(contactId, getCDVUri(), threadId) > 0) {
				needsListRefresh = true;
			}

			AppLog.logDebug("SmartChat:BaseFragment", "marked message as read conversationdetail");
			MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
			IxvoliaAppUtils.refreshNotifications(SmartChatApplication.getContext());
		}
	}

	/**
	 * Second SIM send button: plain text goes straight out over cellular on slot 1, while
	 * attachments wait 500 ms and then go through sendWithRoamingCheck with slot 1.
	 */
	protected class SendButton2Listner implements View.OnClickListener {

		private final Handler sendMMSHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AppLog.logWarning("SmartChat:BaseFragment", "sendMMSHandler called : msg.what : " + msg.what);

				switch (msg.what) {
					case MSG_CODE_11:
						AppLog.logDebug("SmartChat:BaseFragment", "handleMessage : SEND_MESSAGE2");
						// Reads the static conversation number at send time; the number captured
						// by the listener is only logged.
						sendWithRoamingCheck(ConversationDetailActivity.nonContactNumber, threadId, 1);
						break;
					default:
						super.handleMessage(msg);
						break;

				}

			}
		};

		String nonContactNumber;

		int contactId;

		protected SendButton2Listner(String number, int contactId) {
			this.nonContactNumber = number;
			this.contactId = contactId;
		}

		@Override
		public void onClick(View v) {

			AppLog.logWarning("SmartChat:BaseFragment", "SendButton2Listner : onClick() : mNonContactNumber : " + nonContactNumber + " mContactId : " + contactId);
			AppLog.logDebug("SmartChat:BaseFragment", "isSoftKBVisible : " + softKeyboardVisible + " isTextInTypeMessage : " + textInMessage + " hasAttachment : " + hasAttachment);

			if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
				showDefaultAppSnackbar();
			} else if (characterCount >= ConversationDetailUtil.maxTextLength) {
				Toast.makeText(ConversationDetailActivity.this, R.string.message_too_long_to_send, Toast.LENGTH_SHORT).show();
			} else {
				mmsFlag = true;
				String messageText = typeMessageField.getText().toString() + textMessageAttachmentField.getText().toString();
				Context mContext = AppContext.getContext();

				// Text without an attachment skips sendWithRoamingCheck entirely and goes to
				// SmsSender.sendCellularSms on slot 1.
				if (textInMessage && !hasAttachment) {
					initialLoadDone = true;
					SmsSender.sendCellularSms(mContext, ConversationDetailActivity.nonContactNumber, messageText, 1);
					clearMessageComposer();
					deleteDraftMessage();
				} else if ((hasAttachment) || (textInMessage)) {
					initialLoadDone = true;
					// An MMS during a call session is refused while MMS is restricted.
					if (CallControl.isActiveSession2() && RegistrationRulesUtil.isMmsRestricted()) {
						Toast.makeText(ConversationDetailActivity.this, R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
						AppLog.logDebug("SmartChat:BaseFragment", "MMS feature is not available during WiFi call.");
					} else {
						AppLog.logWarning("SmartChat:BaseFragment", "App registered state : " + SipService.elloCallAvailable);
						if (IxvoliaAppUtils.isValidRecipient(ConversationDetailActivity.nonContactNumber)) {
							AppLog.logWarning("SmartChat:BaseFragment", "Valid number");
						}
						Message msg = sendMMSHandler.obtainMessage(MSG_CODE_11);
						sendMMSHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					Toast.makeText(ConversationDetailActivity.this, getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Primary send button (SIM slot 0): sends at once when the registration state allows, or
	 * starts MMS processing and sends 500 ms later.
	 */
	protected class SendButton1Listner implements View.OnClickListener {

		private final Handler sendMMSHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AppLog.logWarning("SmartChat:BaseFragment", "sendMMSHandler called : msg.what : " + msg.what);

				switch (msg.what) {
					case MSG_CODE_11:
						AppLog.logDebug("SmartChat:BaseFragment", "handleMessage : SEND_MESSAGE");
						sendWithRoamingCheck(ConversationDetailActivity.nonContactNumber, threadId, 0);
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		};

		String nonContactNumber;

		int contactId;

		protected SendButton1Listner(String number, int contactId) {
			this.nonContactNumber = number;
			this.contactId = contactId;
		}

		@Override
		public void onClick(View v) {

			AppLog.logWarning("SmartChat:BaseFragment", "SendButton1Listner : onClick() : mNonContactNumber : " + nonContactNumber + " mContactId : " + contactId);
			AppLog.logDebug("SmartChat:BaseFragment", "isSoftKBVisible : " + softKeyboardVisible + " isTextInTypeMessage : " + textInMessage + " hasAttachment : " + hasAttachment);

			if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
				showDefaultAppSnackbar();
			} else if (characterCount >= ConversationDetailUtil.maxTextLength) {
				Toast.makeText(ConversationDetailActivity.this, R.string.message_too_long_to_send, Toast.LENGTH_SHORT).show();
				return;
			} else {
				// Jumps to the end of the list before sending so the new message is in view.
				conversationListView.setSelection(conversationAdapter.getCount());

				// Immediate send when: mmtel with text only, an attachment with MMS over Wi-Fi, or
				// text or attachment while mmtel is off or MMS is unrestricted. Example: mmtel on,
				// MMS restricted, an attachment and MMS not over Wi-Fi take the deferred branch.
				if ((RegistrationRulesUtil.RegResFeatureTags.mmtel && textInMessage && !hasAttachment)
						|| (hasAttachment && MmsSettings.getInstance().isMmsOverWifi())
						|| ((!RegistrationRulesUtil.RegResFeatureTags.mmtel || !RegistrationRulesUtil.isMmsRestricted())
						&& (hasAttachment || textInMessage))) {
					initialLoadDone = true;
					sendWithRoamingCheck(ConversationDetailActivity.nonContactNumber, threadId, 0);
				} else if ((RegistrationRulesUtil.RegResFeatureTags.mmtel || RegistrationRulesUtil.isMmsRestricted())
						&& (hasAttachment || textInMessage)) {
					initialLoadDone = true;
					if (CallControl.isActiveSession2() && RegistrationRulesUtil.isMmsRestricted()) {
						Toast.makeText(ConversationDetailActivity.this, R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
						AppLog.logDebug("SmartChat:BaseFragment", "MMS feature is not available during WiFi call.");
						return;
					} else {
						AppLog.logWarning("SmartChat:BaseFragment", "App registered state : " + SipService.elloCallAvailable);
						if (SipService.elloCallAvailable) {
							int type = NetworkUtils.getNetworkType();
							AppLog.logDebug("SmartChat:BaseFragment", "connNetType " + type);
							if (!TelephonyUtils.isSdkAtLeast19()) {
								AnalyticsUtil.onMmsEvent(AnalyticsUtil.CallDirection.MO, type);
							} else if (TelephonyUtils.isDefaultSmsApp()) {
								AnalyticsUtil.onMmsEvent(AnalyticsUtil.CallDirection.MO, type);
							}
						}
						// Without MMS over Wi-Fi, RegistrationRulesUtil.onMMSProcessContinuing
						// runs before the delayed send; messageUpdateReceiver calls
						// onMMSProcessingEnded once the MMS is sent, fails or is downloaded.
						if (!MmsSettings.getInstance().isMmsOverWifi()) {
							if (IxvoliaAppUtils.isValidRecipient(ConversationDetailActivity.nonContactNumber)) {
								AppLog.logWarning("SmartChat:BaseFragment", "Valid number so deregistering");
								RegistrationRulesUtil.onMMSProcessContinuing();
							}
						}
						Message msg = sendMMSHandler.obtainMessage(MSG_CODE_11);
						sendMMSHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					Toast.makeText(ConversationDetailActivity.this, getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
				}
			}
			AppLog.logDebug("SmartChat:BaseFragment", "onClick exit");
		}
	}

	/**
	 * Splits the counted field's text into SMS chunks in the background, then recomputes the
	 * counter from the field's text at completion; the chunk list itself is only logged.
	 */
	protected class CharacterCountTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... params) {
			return countCharacters(params);
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			updateCharacterCountResult(result);
		}

		protected ArrayList<String> countCharacters(ArrayList<String>... params) {

			ArrayList<String> divideText = new ArrayList<>();
			try {

				// Any exception while dividing yields an empty list instead of failing the task.
				divideText = SmsSender.divideMessageInChunks(attachmentTextField.getText().toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return divideText;
		}

		protected void updateCharacterCountResult(ArrayList<String> result) {
			super.onPostExecute(result);
			AppLog.logDebug("SmartChat:BaseFragment", "result for characterUpdate: " + result);

			String msg = attachmentTextField.getText().toString();

			updateCharacterCount(msg);
		}
	}
}
