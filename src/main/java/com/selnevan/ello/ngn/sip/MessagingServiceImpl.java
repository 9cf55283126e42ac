/*
 * Keeps in-memory lists of the device's SMS and MMS in step with the system telephony content
 * provider, and pushes the differences into the app's event store. start() launches two worker
 * HandlerThreads and two plain looper threads that register ContentObservers. An SMS change queues
 * an update message at once, while each MMS change restarts a delayed one, so a burst of MMS
 * changes yields one reload. Each update rereads the provider, links multi-recipient threads to
 * app groups, compares the fresh list with the observable list by id to build add, update, read
 * and delete sets, and then replaces the list's contents. Busy and pending flags shared between
 * the observer threads and the handlers make a change that arrives during an update trigger one
 * more run afterwards, and stop() unregisters the observers and quits all four loopers.
 */
package com.selnevan.ello.ngn.sip;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.SmsSession;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;
import com.selnevan.ello.ngn.store.MessagingService;
import com.selnevan.ello.ngn.store.NgnEventStore;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.ObservableList;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.TextAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.SmsSender;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs on three kinds of thread: observer threads that only flag or queue work, worker handler
 * threads that do the provider reads and store writes, and callers of the getters and of
 * start/stop.
 */
public class MessagingServiceImpl implements MessagingService {

	/**
	 * Snapshots of the provider's messages as of the last completed update. loadSmsChange and
	 * loadMmsChange lock on the list object while they diff against it and refill it.
	 */
	protected ObservableList<NgnEventSMS> observableSms;
	protected ObservableList<NgnEventMms> observableMms;

	/**
	 * Set to true by both load methods and cleared by stop(); nothing in this class reads it.
	 */
	protected boolean loadingChanges;
	protected ContentObserver smsObserver;
	protected ContentObserver mmsObserver;
	/**
	 * Gate checked by the observers: until the matching flag is true, every change only records a
	 * pending update instead of queuing one. In this class these flags are only cleared, in
	 * stop().
	 */
	protected boolean smsReady;
	protected boolean mmsReady;
	/**
	 * True while a handler is inside loadSmsChange or loadMmsChange. An observer that sees it true
	 * records a pending update rather than queuing a second run behind the current one.
	 */
	protected boolean smsUpdating = false;
	protected boolean mmsUpdating = false;
	/**
	 * True while a delayed MMS update message sits in mmsHandler's queue. The observer uses it to
	 * drop the old message before queuing a new one, and stop() uses it to clear the queue.
	 */
	protected boolean mmsTimerActive = false;

	/**
	 * Handlers bound to the two background worker threads created in start(); every SMS or MMS
	 * reload runs on one of these threads.
	 */
	private SmsHandler smsHandler = null;
	private MmsHandler mmsHandler = null;
	private Looper smsLooper = null;
	private Looper mmsLooper = null;

	/**
	 * Loopers of the threads that own the ContentObservers. A non-null value means that thread is
	 * looping; stop() quits it so Looper.loop() returns and the thread ends.
	 */
	protected Looper smsObserverLooper;
	protected Looper mmsObserverLooper;

	/**
	 * Records that a change came in while the matching update was running or before the service
	 * was ready, so the handler reruns once when it finishes.
	 */
	private boolean smsUpdatePending = false;
	private boolean mmsUpdatePending = false;

	/**
	 * Delay before an MMS reload, used both when an MMS change is seen and when a pending MMS
	 * update is rerun; each new change restarts the full delay.
	 */
	public static int mmsUpdateDelayMs = 1000;

	/**
	 * Message codes for the update requests; removeMessages(MMS_UPDATE_WHAT) relies on the MMS
	 * code to find the queued delayed update.
	 */
	private int SMS_UPDATE_WHAT = 100;
	private int MMS_UPDATE_WHAT = 101;
	final static String[] SMS_COLUMNS = new String[] { "address",
			"delivery_status", "read_status" };
	/**
	 * Creates the list on first use, so the caller and later updates share the same instance until
	 * stop() drops it.
	 */
	public ObservableList<NgnEventSMS> getObservableSms() {
		AppLog.logDebug("SmartChat:NgnMessagingService","Enter getObservableSms");
		if (observableSms == null) {
			observableSms = new ObservableList<NgnEventSMS>(true);
		}
		return observableSms;
	}

	public ObservableList<NgnEventMms> getObservableMms() {
		AppLog.logDebug("SmartChat:NgnMessagingService","Enter getObservableMms");
		if (observableMms == null) {
			observableMms = new ObservableList<>(true);
		}
		return observableMms;
	}

	/**
	 * Each call creates two new worker threads and replaces the handler fields. An observer thread
	 * is started only when neither its observer nor its looper exists yet, so repeated starts do
	 * not register duplicate observers.
	 */
	@Override
	public boolean start() {
		AppLog.logDebug("SmartChat:NgnMessagingService", "starting...");

		if (observableSms == null) {
			observableSms = getObservableSms();
		}

		// Background-priority thread whose looper processes SMS update messages one at a time, so
		// two SMS reloads never overlap.
		HandlerThread smsThread = new HandlerThread(
				"SmartChat:NgnMessagingServiceSMS",
				Process.THREAD_PRIORITY_BACKGROUND);
		smsThread.start();
		smsLooper = smsThread.getLooper();
		// The handler must exist before any observer can fire, because onChange posts to
		// smsHandler.
		smsHandler = new SmsHandler(smsLooper);

		HandlerThread mmsThread = new HandlerThread(
				"SmartChat:NgnMessagingServiceMMS",
				Process.THREAD_PRIORITY_BACKGROUND);
		mmsThread.start();
		mmsLooper = mmsThread.getLooper();
		mmsHandler = new MmsHandler(mmsLooper);

		// start a new thread only if there the handler is not already there

		if (smsObserver == null && smsObserverLooper == null) {
			// Looper.prepare must come before new Handler() on this thread, and the looper is
			// stored so stop() can quit it.
			new Thread(new Runnable() {
				public void run() {
					AppLog.logDebug("SmartChat:NgnMessagingService","Observer Looper enter()");
					Looper.prepare();
					smsObserverLooper = Looper.myLooper();
					final Handler handler = new Handler();
					// Registration is posted rather than done inline. It runs once Looper.loop()
					// starts, so the observer is created and registered on this thread and its
					// callbacks are delivered here.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// onChange only decides whether to queue work; the reload itself runs
							// on the SMS worker thread, so this looper is never blocked by a
							// provider read.
							smsObserver = new ContentObserver(handler) {
								@Override
								public void onChange(boolean selfChange) {
									super.onChange(selfChange);
									AppLog.logDebug("SmartChat:NgnMessagingService","Sms inbox has changed");

									// do it only if the SMS client is ready
									if (smsReady && !smsUpdating) {
										// Sent without delay, so each SMS change that arrives
										// while the service is idle causes its own reload.
										smsHandler
												.sendEmptyMessage(SMS_UPDATE_WHAT);
									} else {
										// Both the not-ready and the busy case land here;
										// SmsHandler checks this flag after its current run and
										// queues one more update.
										smsUpdatePending = true;
										AppLog.logDebug("SmartChat:NgnMessagingService","Update SMS already in progress");
									}
								}
							};

							// Registered with notifyForDescendants true, so changes to any
							// individual message URI under this path also reach the observer.
							AppContext
									.getContext()
									.getContentResolver()
									.registerContentObserver(
											Uri.parse("content://sms/"),
											true, smsObserver);

							// The same observer also watches the conversation list, so
							// thread-level changes trigger an SMS reload too.
							AppContext
									.getContext()
									.getContentResolver()
									.registerContentObserver(
											Uri.parse("content://mms-sms/conversations"),
											true, smsObserver);
						}
					});
					// Blocks this thread until stop() calls quit() on the stored looper; the exit
					// log line then runs.
					Looper.loop();

					AppLog.logDebug("SmartChat:NgnMessagingService","Observer Looper exit()");
				}
			}).start();
		}

		if (observableMms == null) {
			observableMms = getObservableMms();
		}

		// Mirrors the SMS setup but with its own thread, looper and observer, so SMS and MMS
		// notifications are handled independently.
		if (mmsObserver == null && mmsObserverLooper == null) {
			new Thread(new Runnable() {
				public void run() {
					AppLog.logDebug("SmartChat:NgnMessagingService","Observer Looper enter()");
					Looper.prepare();
					mmsObserverLooper = Looper.myLooper();
					final Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							mmsObserver = new ContentObserver(handler) {
								@Override
								public void onChange(boolean selfChange) {
									super.onChange(selfChange);
									AppLog.logDebug("SmartChat:NgnMessagingService","Mms inbox has changed");

									// restart the delayed update on every change
									if (mmsReady && !mmsUpdating) {
										AppLog.logDebug("SmartChat:NgnMessagingService","updateMmsTimerRunning : "
												+ mmsTimerActive);
										// Removing the queued message before sending a new one is
										// what restarts the delay. Changes at 0 ms, 400 ms and 900
										// ms, with a delay of 1000 ms, give a single reload at
										// about 1900 ms.
										if (mmsTimerActive) {
											mmsHandler
													.removeMessages(MMS_UPDATE_WHAT);
										}
										mmsHandler.sendEmptyMessageDelayed(
												MMS_UPDATE_WHAT, mmsUpdateDelayMs);
										mmsTimerActive = true;
									} else {
										// If an update is already running or the service is not
										// ready, the change is remembered and MmsHandler
										// reschedules after its run.
										mmsUpdatePending = true;
										AppLog.logDebug("SmartChat:NgnMessagingService","Update MMS already in progress");
									}
								}
							};

							AppContext
									.getContext()
									.getContentResolver()
									.registerContentObserver(
											Uri.parse("content://mms-sms/"),
											true, mmsObserver);
						}
					});
					Looper.loop();
					AppLog.logDebug("SmartChat:NgnMessagingService","Observer Looper exit()");
				}
			}).start();
		}

		return true;
	}

	/**
	 * Exceptions while unregistering are logged and swallowed so that the flag resets and looper
	 * shutdown below still run.
	 */
	@Override
	public boolean stop() {
		AppLog.logDebug("SmartChat:NgnMessagingService", "stopping...");

		try {
			if (smsObserver != null) {
				AppContext
						.getContext()
						.getContentResolver()
						.unregisterContentObserver(smsObserver);
				smsObserver = null;
			}

			// quit() makes the observer thread's Looper.loop() return, ending that thread; nulling
			// the field lets a later start() create a fresh one.
			if (smsObserverLooper != null) {
				smsObserverLooper.quit();
				smsObserverLooper = null;
			}

			if (mmsObserver != null) {
				AppContext
						.getContext()
						.getContentResolver()
						.unregisterContentObserver(mmsObserver);
				mmsObserver = null;
			}

			if (mmsObserverLooper != null) {
				mmsObserverLooper.quit();
				mmsObserverLooper = null;
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:NgnMessagingService","Exception : " + e.toString());
		}
		loadingChanges = false;
		smsReady = false;
		mmsReady = false;

		// With the lists gone, a load that is still in progress or queued finds a null observable
		// list and returns false without touching the store.
		observableSms = null;
		observableMms = null;

		smsUpdating = false;
		mmsUpdating = false;

		// The queued delayed message is removed while mmsHandler is still set; the handler field
		// is cleared only afterwards.
		if (mmsTimerActive) {
			mmsHandler.removeMessages(MMS_UPDATE_WHAT);
			mmsTimerActive = false;
		}

		smsHandler = null;
		mmsHandler = null;

		// Quitting the worker loopers ends their threads and discards any update messages still
		// queued on them.
		if (smsLooper != null) {
			smsLooper.quit();
			smsLooper = null;
		}

		if (mmsLooper != null) {
			mmsLooper.quit();
			mmsLooper = null;
		}

		smsUpdatePending = false;
		mmsUpdatePending = false;

		return true;
	}

	/**
	 * Static caches shared by all instances. This class only adds to the two id sets, so thread
	 * ids found once stay in them for the rest of the process.
	 */
	private static HashSet<Integer> multiRecipientThreadIds;
	private static HashSet<Integer> groupThreadIds;
	/**
	 * Holds the entries of the batch currently being assembled in loadNewSms; a fresh list is
	 * assigned for each batch, and messageIdMap keeps a reference to each finished one.
	 */
	private static ArrayList<GroupSmsEntry> pendingGroupEntries;

	/**
	 * One follower message of a group-send batch, recorded against the batch's first message; its
	 * fields are copied from the SMS event, with state taken from its status.
	 */
	public class GroupSmsEntry {
		public int msgId;
		public int threadId;
		public int state;
		public String contactNumber;
	}
	/**
	 * Finds group conversations in two passes: first the threads whose recipient list has more
	 * than one id, then those of them that actually contain SMS rows. Only the second set is used
	 * by loadNewSms.
	 */
	public static void setThreadIdForGroupSms() {
		AppLog.logDebug("SmartChat:NgnMessagingService","Enter setThreadIdForGroupSms");

		Cursor groupSmsCursor = null;
		Cursor messagingAppCursor = null;
		try {
			// The provider's simple conversation list has one row per thread;
			// MessagingUtil.ALL_COLUMNS chooses the projection.
			messagingAppCursor = AppContext
					.getContext()
					.getContentResolver()
					.query(Uri.parse("content://mms-sms/conversations?simple=true"),
							MessagingUtil.ALL_COLUMNS, null, null, null);

			if(groupThreadIds == null)
				groupThreadIds = new HashSet<Integer>();

			if (messagingAppCursor != null && messagingAppCursor.getCount() > 0) {

				if(multiRecipientThreadIds == null)
					multiRecipientThreadIds = new HashSet<Integer>();

				while (messagingAppCursor.moveToNext()) {

					// recipient_ids is a space-separated list of recipient ids, so a value of "3
					// 7" splits into two entries and marks the thread as multi-recipient.
					String recipient = messagingAppCursor.getString(messagingAppCursor
							.getColumnIndex("recipient_ids"));

					int tempThreadId =  messagingAppCursor.getInt(messagingAppCursor
							.getColumnIndex("_id"));

					String[] arrRecipient = recipient.split(" ");

					if(arrRecipient != null)
					{
						if(arrRecipient.length > 1)
						{
							multiRecipientThreadIds.add(tempThreadId);
						}
					}else{
						AppLog.logWarning("SmartChat:NgnMessagingService","arrRecipient is NULL ");
					}
				}
			}
			else
			{
				AppLog.logWarning("SmartChat:NgnMessagingService","thread table messagingAppCursor1 is NULL ");
			}
			// Each candidate thread is checked against the SMS table; a thread with only MMS
			// returns no rows and is not added to groupThreadIds.
			if(multiRecipientThreadIds != null)
			{
				if(multiRecipientThreadIds.size() > 0)
				{
					Iterator<Integer> it = multiRecipientThreadIds.iterator();

					while (it.hasNext()) {
						Integer tempThreadId = it.next();

						try {
							// Each query gets its own cursor, closed in the finally block, so a
							// failure on one thread is logged and the loop moves on to the next.
							groupSmsCursor = AppContext
									.getContext()
									.getContentResolver()
									.query(Uri.parse("content://sms/"),
											null, "thread_id = ?", new String[] {
													"" + tempThreadId }, null);

							// Only the first row is read; every row of this query carries the same
							// thread_id, so one row is enough.
							if (groupSmsCursor != null && groupSmsCursor.getCount() > 0) {
								groupSmsCursor.moveToNext();
								int threadId = groupSmsCursor.getInt(groupSmsCursor
										.getColumnIndex("thread_id"));

								groupThreadIds.add(threadId);
							}
						} catch (Exception e) {
							AppLog.logVerbose("SmartChat:NgnMessagingService",e.toString());
						} finally {
							if (groupSmsCursor != null) {
								groupSmsCursor.close();
								groupSmsCursor = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:NgnMessagingService",e.toString());
		} finally {
			// The outer cursor is closed whatever happens, including when the per-thread pass
			// throws.
			if (messagingAppCursor != null) {
				messagingAppCursor.close();
			}
		}
	}

	/**
	 * Returns the list that becomes the SMS observable: every non-group SMS, plus only the first
	 * message of each group-send batch. The other messages of a batch are written to the id
	 * mapping table instead.
	 */
	private ArrayList<NgnEventSMS> loadNewSms() {

		AppLog.logDebug("SmartChat:NgnMessagingService","Enter loadNewSms");

		Cursor smsCursor = null;
		ArrayList<NgnEventSMS> groupSms = new ArrayList<>();
		HashMap<Integer,HashSet<NgnPhoneNumber>> messageIdNumberMapList = new HashMap<>();
		// The group thread ids are refreshed first, because the loop below tests each message's
		// thread against them.
		setThreadIdForGroupSms();
		ArrayList<NgnEventSMS> smsListCopy = new ArrayList<>();

		int totalSms = 0;
		// Analytics window: messages newer than the last recorded time are counted, and newestTime
		// starts at the later of today's start and that time, then grows to the newest counted
		// message.
		long oldestTime = AnalyticsEvents.getLatestSmsTime();
		long newestTime = AnalyticsManager.startOfToday().getTimeInMillis();
		try {
			smsCursor = AppContext
					.getContext()
					.getContentResolver()
					.query(Uri.parse("content://sms/"),
							null, null, null, null);

			newestTime = Math.max(newestTime, oldestTime);

			// Read once before the loop and passed to every parse call, instead of being asked
			// again for each row.
			boolean dualSim = TelephonyUtils.isDualSim();

			if (smsCursor != null && smsCursor.getCount() > 0) {
				while (smsCursor.moveToNext()) {
					// Rows the parser cannot turn into an event come back null and are skipped.
					NgnEventSMS mNgnEventSMS = MessagingUtil
							.parseSmsEvent(smsCursor,dualSim);

					if(mNgnEventSMS == null) {
						continue;
					}else if(groupThreadIds != null && groupThreadIds.size() > 0)
					{
						AppLog.logWarning("SmartChat:NgnMessagingService","threadId exists for Group SMS threadIdgroupSms.size(): " + groupThreadIds.size());

						for(Integer threadId : groupThreadIds)
						{
							int existingGroupId = 0;
							if(threadId.equals(mNgnEventSMS.threadId))
							{
								AppLog.logWarning("SmartChat:NgnMessagingService","final threadId for Group SMS: " + threadId);

								// The thread's current member numbers decide both a new group's
								// members and which numbers are new to an existing group.
								LinkedHashSet<NgnPhoneNumber> mListofNumbers = MessagingUtil.getAddressesForThreadId(threadId,0,AppContext.getContext());
								existingGroupId = ProviderUtil.getGroupIdByThreadId(AppContext
										.getContext(),
										threadId);
								AppLog.logWarning("SmartChat:NgnMessagingService","existingGroupId for Group SMS: " + existingGroupId);
								if(mListofNumbers != null )
								{
									// A group id of zero or less means no app group is linked to
									// this thread yet, so one is created from the thread's numbers
									// and its id is stored on the event.
									if (existingGroupId <= 0 && mListofNumbers != null) {
										AppLog.logWarning("SmartChat:NgnMessagingService","Group does not exist for Thread Id. Create a new Group");
										mNgnEventSMS.groupId = ProviderUtil
												.createGroupForThreadId(
														threadId,
														mListofNumbers);
									} else {
										AppLog.logWarning("SmartChat:NgnMessagingService","Group exist for Thread Id.");
										mNgnEventSMS.groupId = existingGroupId;

										// Compare the saved members of
										// existingGroupId with mListofNumbers
										// to find the new members

										HashSet<NgnPhoneNumber> newMemberList = new HashSet<NgnPhoneNumber>();
										// The saved member list of the existing group is compared
										// with the thread's numbers to find members added to the
										// thread since the group was saved.
										LinkedHashSet<NgnPhoneNumber> savedGroupMembersList = Engine.initPlugins().getChatSettings().getNumbers(existingGroupId);

										if(savedGroupMembersList != null)
										{
											AppLog.logWarning("SmartChat:NgnMessagingService","savedGroupMembersList.size(): "+savedGroupMembersList.size());
											// The thread's numbers are passed first, so
											// newMemberList gets the numbers present in the thread
											// but missing from the saved group, for example {C}
											// for thread {A,B,C} and saved {A,B}.
											collectNewMembers(mListofNumbers,
													savedGroupMembersList,
													newMemberList);

											// If there are new group members added in thread

											if (newMemberList != null
													&& newMemberList.size() > 0) {
												AppLog.logWarning("SmartChat:NgnMessagingService","newMemberList.size(): "
														+ newMemberList.size());

												Engine.initPlugins()
														.getServiceSettings()
														.markNumbersRead(
																newMemberList,
																existingGroupId,
																true);

												// Remove participant
												// entry from History Table
												Participant p = new Participant();
												// The Participant passed to removeEntry carries
												// every current thread number with a count of 1, the
												// thread id in count and the group id in id.
												p.selected = true;

												TreeMap<NgnPhoneNumber, Integer> numToId = new TreeMap<NgnPhoneNumber, Integer>();
												for (NgnPhoneNumber num : mListofNumbers) {
													numToId.put(num, 1);
												}
												p.numberCounts = numToId;
												p.count = threadId;
												p.id = existingGroupId;

												Engine.initPlugins()
														.getChatSettings()
														.removeEntry(p);
											}
										}
									}
									// Only an event that ended up with a positive group id is
									// flagged and routed to the group list below; if group
									// creation returns zero or less the message is treated as a
									// one-to-one SMS.
									if(mNgnEventSMS.groupId > 0)
									{
										mNgnEventSMS.groupFlag = 1;
										messageIdNumberMapList.put(mNgnEventSMS.groupId, mListofNumbers);
									}

								}
							}
						}
					}
					// A message whose text equals SmsSender.selfSmsLabel is deleted from the
					// provider by its id and left out of both lists and the analytics count.
					if (mNgnEventSMS.text != null && mNgnEventSMS.text.equalsIgnoreCase(SmsSender.selfSmsLabel)) {

						AppLog.logDebug("SmartChat:NgnMessagingService","Self SMS for CS procedure received delete it from native DB");
						int nRowsDel = AppContext
								.getContext()
								.getContentResolver()
								.delete(Uri.parse("content://sms/" + mNgnEventSMS.messageId),null, null);

						AppLog.logWarning("SmartChat:NgnMessagingService","nRowsDel : " + nRowsDel);

						continue;
					}
					else if (1 == mNgnEventSMS.msgType) {
						// Only messages with msgType 1 newer than the window start are counted for
						// analytics.
						if (mNgnEventSMS.timestamp > oldestTime) {
							totalSms++;
							newestTime = Math.max(newestTime, mNgnEventSMS.timestamp);
						}
					}
					// The timestamp is normalised only after the analytics check, so the count
					// compares the provider's raw value with oldestTime.
					mNgnEventSMS.timestamp = NumberUtils.normalizeTimestamp(mNgnEventSMS.timestamp);

					if(mNgnEventSMS.groupId > 0)
					{
						AppLog.logWarning("SmartChat:NgnMessagingService"," Added in mgroupSMS mNgnEventSMS.messageId: " + mNgnEventSMS.messageId);
						groupSms.add(mNgnEventSMS);

					}
					else
					{
						smsListCopy.add(mNgnEventSMS);

					}

				}

			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:NgnMessagingService",e.toString());
		} finally {
			if (smsCursor != null) {
				smsCursor.close();
				// The analytics log sits inside the cursor check, so it is skipped when the query
				// returned no cursor but still runs if parsing threw partway through.
				AnalyticsEvents.logAllSmsMo(totalSms, newestTime);
			}
		}
		if(smsListCopy != null)
			AppLog.logWarning("SmartChat:NgnMessagingService","smsEventsList.size(): "+smsListCopy.size());

		// sorting the group Sms list based on date
		Collections.sort(groupSms, new Comparator() {
			@SuppressLint("NewApi")
			public int compare(Object o1, Object o2) {
				return compareSms(((NgnEventSMS) o1), ((NgnEventSMS) o2));
			}

			@SuppressLint("NewApi")
			public int compareSms(NgnEventSMS mNgnEventSMS1, NgnEventSMS mNgnEventSMS2) {

				// Ascending by timestamp, so messages of one group send, written close together,
				// end up next to each other for the batching below.
				return Long.compare(mNgnEventSMS1.timestamp, mNgnEventSMS2.timestamp);
			}
		});


		// Maps each batch's first message id to the entries of its other messages.
		HashMap<Integer, ArrayList<GroupSmsEntry>> messageIdMap = new HashMap<Integer, ArrayList<GroupSmsEntry>>();
		int countGroupSms = 0;
		int countMap = -1;

		for(int i = 0; i <= groupSms.size() - 1; i++)
		{
			NgnEventSMS mNgnEventSMS = groupSms.get(i);

			int countGrpSize = 0;
			// countMap counts steps since the last batch began and countGroupSms counts messages
			// taken into that batch. For a batch of 3 they stand at 3 and 0, 1, 2 on the next
			// steps, so steps 1 and 2 are skipped as already handled, and at step 3 both are equal
			// and reset to 0.
			countMap++;

			// to reset countmap and countGroupSms to 0
			if(countGroupSms == countMap)
			{
				AppLog.logWarning("SmartChat:NgnMessagingService","Initialise for new Groups Sms Set");
				countMap = 0;
				countGroupSms = 0;
			}
			else if(countGroupSms > countMap)
			{
				AppLog.logWarning("SmartChat:NgnMessagingService","Set of Group Sms already handled. Skip the loop");
				continue;
			}

			// The batch size is the number of addresses in this message's thread, so a send to 3
			// recipients is expected to appear as 3 consecutive messages in the sorted list.
			HashSet<NgnPhoneNumber> mListofNumbers = MessagingUtil.getAddressesForThreadId(mNgnEventSMS.threadId,0,AppContext.getContext());
			countGrpSize = mListofNumbers.size();

			AppLog.logWarning("SmartChat:NgnMessagingService","GroupSize: "+countGrpSize);

			// A thread with no addresses starts no batch; the counters are left as they are and
			// the outer loop moves on.
			if(countGrpSize <= 0)
			{
				AppLog.logWarning("SmartChat:NgnMessagingService","Condition Inside GroupSize <=0. Skip the entry");
				continue;
			}

			int parentMsgId = -1;
			pendingGroupEntries = new ArrayList<GroupSmsEntry>();

			// Consumes messages from position i onward in time order, regardless of their thread.
			for (int j = i; j <= groupSms.size() - 1; j++) {

				NgnEventSMS mNgnEventSMS1 = groupSms.get(j);

				// The first message of a batch is the only one placed in the returned list, and
				// its id becomes the key for the rest.
				if (countGroupSms == 0) {
					smsListCopy.add(mNgnEventSMS1);

					parentMsgId = mNgnEventSMS1.messageId;

					AppLog.logWarning("SmartChat:NgnMessagingService","Inside countGroupSms == 0, Add for first entry in smsListCopy. msgId: "+parentMsgId);
					countGroupSms = countGroupSms + 1;

				} else if(countGroupSms < countGrpSize) {

					// Initialise the MessageMapEntry and add it to list (pendingList)

					GroupSmsEntry mappedMsgId = new GroupSmsEntry();
					// Each later message of the batch is recorded as a mapping entry rather than
					// listed on its own.
					mappedMsgId.msgId = mNgnEventSMS1.messageId;
					mappedMsgId.contactNumber = mNgnEventSMS1.number;
					mappedMsgId.state = mNgnEventSMS1.status;
					mappedMsgId.threadId = mNgnEventSMS1.threadId;

					pendingGroupEntries.add(mappedMsgId);

					AppLog.logWarning("SmartChat:NgnMessagingService","Inside countMap < GroupSize msgId: "+mNgnEventSMS1.messageId);
					countGroupSms = countGroupSms + 1;

					// The batch is stored only once it is full; if the sorted list ends first, the
					// first message is still listed but no mapping is saved for the others.
					if(countGroupSms == countGrpSize)
					{
						AppLog.logWarning("SmartChat:NgnMessagingService","Adding into messageIdMapList");
						messageIdMap.put(parentMsgId, pendingGroupEntries);
					}
				}
				else if(countGroupSms == countGrpSize) {
					// One message past a full batch ends the inner loop; the outer loop then skips
					// forward until countMap catches up with countGroupSms.
					AppLog.logWarning("SmartChat:NgnMessagingService","Inside countGroupSms == GroupSize");
					break;
				}
			}
		}
		// Mapping rows are written before returning, so they exist by the time the caller stores
		// the returned events.
		insertIntoSmsMessageIdMappingTable(messageIdMap);

		if(smsListCopy != null)
			AppLog.logWarning("SmartChat:NgnMessagingService","final smsEventsList.size(): "+smsListCopy.size());

		AppLog.logDebug("SmartChat:NgnMessagingService","Exit loadNewSms");

		return smsListCopy;
	}

	/**
	 * Inserts the mapped group message ids into the SmsMessageIdMapping table.
	 * @param messageIdMapList mapped entries keyed by parent message id
	 */

	private void insertIntoSmsMessageIdMappingTable(HashMap<Integer, ArrayList<GroupSmsEntry>> messageIdMapList)
	{
		AppLog.logWarning("SmartChat:NgnMessagingService","Enter insertIntoSmsMessageIdMappingTable");
		Cursor mapMsgIdCursor = null;

		// For each batch, an entry is inserted only while the table's row count for that parent
		// plus one for the parent itself is below the thread's group size.
		if(messageIdMapList != null && messageIdMapList.size() > 0)
		{
			for(Integer parentMsgId : messageIdMapList.keySet())
			{
				AppLog.logWarning("SmartChat:NgnMessagingService","loadnewSms final parentMsgId : "+parentMsgId);

				ArrayList<GroupSmsEntry> mNgnEventSmsList = messageIdMapList.get(parentMsgId);

				if(mNgnEventSmsList != null && mNgnEventSmsList.size() > 0)
				{
					int tempThreadId = mNgnEventSmsList.get(0).threadId;
					AppLog.logWarning("SmartChat:NgnMessagingService","Inside mMsgIdMapList  tempThreadId : "+tempThreadId);

					// The group size is read from the provider again, using the thread of the
					// batch's first entry.
					int grpSize = MessagingUtil.getAddressesForThreadId(tempThreadId,0,AppContext.getContext()).size();
					AppLog.logWarning("SmartChat:NgnMessagingService","Inside mMsgIdMapList  grpSize : "+grpSize);

					for (GroupSmsEntry mappedMsgId : mNgnEventSmsList) {

						// Stays -1 when the query returns no cursor, which the check below treats
						// like a complete batch.
						int mapTableGrpSize = -1;

						// query the table
						try {
							mapMsgIdCursor = AppContext.getContext().getContentResolver().query(UriContract.MsgIdMapping.contentUri, null, "msg_id = ?", new String[] {"" + parentMsgId }, null);

							if(mapMsgIdCursor != null)
							{
								mapTableGrpSize = mapMsgIdCursor.getCount();

								AppLog.logWarning("SmartChat:NgnMessagingService","mapMsgIdCursor is not null mapTableGrpSize: "+mapTableGrpSize);
							}

							if(mapTableGrpSize != -1)
							{
								// The parent message is counted here too. With a group size of 3
								// and 2 rows stored, 2 + 1 = 3 and the batch is skipped; with 0
								// rows stored, 1 is not 3 and an entry is inserted.
								mapTableGrpSize++;
							}

							// if mapTableGrpSize is available and is not equal to grpSize then only make entry in Table
							if(mapTableGrpSize == -1 || mapTableGrpSize == grpSize)
							{
								// break leaves the entry loop for this parent entirely, so no
								// further entries of that batch are inserted on this run.
								AppLog.logWarning("SmartChat:NgnMessagingService","Mapped Group Messages already exists in SmsMessageIdMapping table.Skip the entry");
								break;
							}

							AppLog.logWarning("SmartChat:NgnMessagingService","INSERT INTO SmsMessageIdMapping Table mappedMsgId.mMsgId: " + mappedMsgId.msgId);

							// Each row links the parent id to one follower message with that
							// follower's number and status.
							ContentValues values = new ContentValues();

							values.put("msg_id", parentMsgId);
							values.put("map_messageid", mappedMsgId.msgId);
							values.put("_contactnumber", mappedMsgId.contactNumber);
							values.put("_state", mappedMsgId.state);

							Uri smsIdUri = AppContext.getContext().getContentResolver().insert(UriContract.MsgIdMapping.contentUri, values);

							// The new row id is read from the last segment of the returned URI and
							// only logged; a parse failure is caught by the handler below.
							int mappedsmsId = Integer.parseInt(smsIdUri.getLastPathSegment());

							AppLog.logWarning("SmartChat:NgnMessagingService","mappedsmsId value: "+mappedsmsId);

						} catch (Exception e) {
							AppLog.logVerbose("SmartChat:NgnMessagingService",e.toString());
						} finally {
							if (mapMsgIdCursor != null) {
								mapMsgIdCursor.close();
								mapMsgIdCursor = null;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * All MMS reading and grouping happens in getMmsInformation; this only supplies the
	 * application context.
	 */
	private ArrayList<NgnEventMms> loadNewMms() {

		AppLog.logDebug("SmartChat:NgnMessagingService","Enter loadNewMms");
		return getMmsInformation(AppContext.getContext());

	}

	/**
	 * Runs on the SMS worker thread. It reads the provider before taking the list lock, diffs and
	 * refills the list while holding it, and does the event store writes after releasing it.
	 * Returns false only when stop() has already dropped the list.
	 */
	public boolean loadSmsChange() {

		AppLog.logDebug("SmartChat:NgnMessagingService","Enter loadSmsChange");

		loadingChanges = true;
		HashMap<Integer, NgnEventSMS> mSmsToBeAdded = new HashMap<>();
		HashMap<Integer, NgnEventSMS> mSmsToBeUpdated = new HashMap<>();
		HashMap<Integer, NgnEventSMS> mSmsToBeDeleted = new HashMap<>();
		HashMap<Integer, NgnEventSMS> mSmsToBeUpdatedRead = new HashMap<>();

		ArrayList<NgnPhoneNumber> mSmsNumberToBeDeleted = new ArrayList<>();

		// Initialiase list to be added into observable array
		ArrayList<NgnEventSMS> mNewNgnEventSmsList = loadNewSms();
		// The field is read once into a local, so the null check and the later lock use the same
		// list even if stop() clears the field meanwhile.
		final ObservableList<NgnEventSMS> currentSms = observableSms;

		if (currentSms == null) {
			AppLog.logDebug("SmartChat:NgnMessagingService","Failed to load SMS Change");
			return false;
		} else {

			synchronized (currentSms) {

				// Every old message starts in the delete set and is removed from it when the new
				// list still has its id; whatever remains was removed from the provider.
				ArrayList<NgnEventSMS> mOldNgnEventSmsList = new ArrayList<>(currentSms.getAll());

				for (NgnEventSMS mOldNgnEventSMS : mOldNgnEventSmsList) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mOldNgnEventSms messageId:" + mOldNgnEventSMS.messageId + " read status:" + mOldNgnEventSMS.read
							+ " old sms Path:" + mOldNgnEventSMS.path);
					mSmsToBeDeleted.put(mOldNgnEventSMS.messageId,
							mOldNgnEventSMS);
				}

				for (NgnEventSMS mNgnEventSMS : mNewNgnEventSmsList) {

					boolean isNewSms = true;
					// Matching is by messageId across the whole old list, so each new message
					// costs one pass over the old ones.
					for (NgnEventSMS mOldNgnEventSMS : currentSms.getAll()) {
						if (mNgnEventSMS.messageId == mOldNgnEventSMS.messageId) {
							//If the mNgnEventSMS.messageId == mOldNgnEventSMS.messageId
							//Dont delete it from SmsToBeDeleted and put it in other HashMap
							//Check if there is change in status/lock then only put sms in change status map
							AppLog.logWarning("SmartChat:NgnMessagingService","mNgnEventSMS.messageId == mOldNgnEventSMS.messageId");
							isNewSms = false;
							// The old path is carried over before any status check, so a message
							// keeps the path it was given when first added.
							mNgnEventSMS.path = mOldNgnEventSMS.path;
							mSmsToBeDeleted.remove(mNgnEventSMS.messageId);

							// A change in the locked value alone is enough to send the message to
							// the update set.
							if (mOldNgnEventSMS.locked != mNgnEventSMS.locked) {
								mSmsToBeUpdated.put(mNgnEventSMS.messageId,
										mNgnEventSMS);
							}

							// A read change is recorded only when the old value was not 1. Old 0
							// and new 1 is recorded; old 1 and new 0 is ignored.
							if (mOldNgnEventSMS.read != 1 &&
									mOldNgnEventSMS.read != mNgnEventSMS.read) {
								AppLog.logWarning("SmartChat:NgnMessagingService"," mNgnEventSMS.messageId:"+mNgnEventSMS.messageId);
								mSmsToBeUpdatedRead.put(mNgnEventSMS.messageId,
										mNgnEventSMS);
							}

							if (mOldNgnEventSMS.status != mNgnEventSMS.status) {
								// Ids in ProviderUtil.conversationIds are switched to path 1 here
								// and removed from that set, so the switch happens once per id.
								if(ProviderUtil.conversationIds!=null && ProviderUtil.conversationIds.contains(mNgnEventSMS.messageId))
								{
									mNgnEventSMS.path = 1;
									AppLog.logInfo("SmartChat:NgnMessagingService"," change the path to cellular for msg ID :"+mNgnEventSMS.messageId);
									ProviderUtil.conversationIds.remove(mNgnEventSMS.messageId);
								}
								// A status change is written only for path 1 messages; for other
								// paths the change is logged and dropped.
								if (mNgnEventSMS.path == 1) {

									mSmsToBeUpdated.put(mNgnEventSMS.messageId, mNgnEventSMS);

								} else {
									AppLog.logInfo("SmartChat:NgnMessagingService"," Ignore the status change as this is for Wi-Fi SMS"+
											" messageId: "+mNgnEventSMS.messageId+ " smsText : "+mNgnEventSMS.text);

								}
							}
						}
					}

					if (isNewSms) {
						// place it in SMSToBeAdded; SmsSender records a Wi-Fi SMS's id under this lock as it inserts the row
						synchronized (SmsSession.sql)
						{
							// An id found in SmsSession.sql gets path 2 and is not saved as a new
							// event; any other new id gets path 1 and is saved.
							if (SmsSession.sql.contains(mNgnEventSMS.messageId)) {
								mNgnEventSMS.path = 2;
								AppLog.logInfo("SmartChat:NgnMessagingService", " SMS to be added is of type Wi-Fi SMS , hence ignore/not add to mSmsToBeAdded");
							} else {
								mNgnEventSMS.path = 1;
								mSmsToBeAdded.put(mNgnEventSMS.messageId, mNgnEventSMS);
							}
							// The id is removed from SmsSession.sql either way, so a later reload
							// that sees the same id again treats it as an ordinary new message.
							boolean isElementRemoved = SmsSession.sql.remove(mNgnEventSMS.messageId);
							if(isElementRemoved)
                                    AppLog.logDebug("SmartChat:NgnMessagingService"," In loadSmsChange Removed mNgnEventSMS.messageId :" + mNgnEventSMS.messageId + " from mSMSSentUri : " + isElementRemoved+" smsPath:"+mNgnEventSMS.path);
						}
						AppLog.logInfo("SmartChat:NgnMessagingService","mSmsToBeAdded messageId:" + mNgnEventSMS.messageId
								+ "  Path:" + mNgnEventSMS.path);
					}
				}

				// collect the numbers of the deleted SMS
				for (int id : mSmsToBeDeleted.keySet()) {

					NgnPhoneNumber num = new NgnPhoneNumber(mSmsToBeDeleted.get(id).number);
					AppLog.logWarning("SmartChat:NgnMessagingService","phoneNumber from which SMS deleted : " + num.getNumber());
					mSmsNumberToBeDeleted.add(num);
				}

				if (mSmsToBeAdded != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mSmsToBeAdded size : " + mSmsToBeAdded.size());
				}

				if (mSmsToBeUpdated != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mSmsToBeUpdated size : " + mSmsToBeUpdated.size());
				}

				if (mSmsToBeUpdatedRead != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mSmsToBeUpdatedRead size : " + mSmsToBeUpdatedRead.size());
				}

				if (mSmsNumberToBeDeleted != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mSmsNumberToBeDeleted size : "
							+ mSmsNumberToBeDeleted.size());
				}

				if (mSmsToBeDeleted != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mSmsToBeDeleted size : " + mSmsToBeDeleted.size());
				}

				// The list is refilled with the fresh provider contents inside the lock, so
				// readers holding the lock never see a half-updated list.
				currentSms.clear();
				currentSms.addAll(mNewNgnEventSmsList);
			}

			// Store writes happen after the lock is released, so list readers are not blocked by
			// database work; each set is written only when it is not empty.
			NgnEventStore eventStore = Engine.initPlugins().getServiceSettings();
			// saving/updating/deleting sms in event DB
			if (mSmsToBeAdded != null && mSmsToBeAdded.size() > 0) {
				eventStore.saveSmsEvents(mSmsToBeAdded);
			}

			if (mSmsToBeDeleted != null && mSmsToBeDeleted.size() > 0) {
				eventStore.deleteSmsEvents(mSmsToBeDeleted);
			}

			if (mSmsToBeUpdated != null && mSmsToBeUpdated.size() > 0) {
				eventStore.setSmsEvents(mSmsToBeUpdated);
			}

			if (mSmsToBeUpdatedRead != null && mSmsToBeUpdatedRead.size() > 0) {
				eventStore.loadSmsEvents(mSmsToBeUpdatedRead);
			}

		}
		return true;
	}

	/**
	 * Same flow as loadSmsChange, but messages are keyed by msgType, which getMmsInformation fills
	 * with the provider's _id, and each delete, add and update set maps that id to a
	 * number-to-event map.
	 */
	public boolean loadMmsChange() {

		AppLog.logDebug("SmartChat:NgnMessagingService","Enter loadMmsChange");

		loadingChanges = true;
		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeAdded = new HashMap<>();
		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeUpdated = new HashMap<>();
		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeDeleted = new HashMap<>();
		HashMap<Integer, NgnEventMms> mMmsToBeUpdatedRead = new HashMap<>();
		HashSet<NgnPhoneNumber> mMmsNumberToBeDeleted = new HashSet<>();

		ArrayList<NgnEventMms> mNewNgnEventMmsList = loadNewMms();
		final ObservableList<NgnEventMms> currentMms = observableMms;
		if (currentMms == null) {
			AppLog.logDebug("SmartChat:NgnMessagingService","Falied to load MMS Change");
			return false;
		} else {
			synchronized (currentMms) {

				ArrayList<NgnEventMms> mOldNgnEventMmsList = new ArrayList<>(currentMms
						.getAll());
				// If two old events share an id, the later one in the list replaces the earlier in
				// this map.
				HashMap<Integer, NgnEventMms> existingPduIdMMSEventMap = new HashMap<Integer, NgnEventMms>();
				for (NgnEventMms mOldNgnEventMms : mOldNgnEventMmsList) {
					AppLog.logWarning("SmartChat:NgnMessagingService","existing mNgnEventMms.pduId : "+mOldNgnEventMms.msgType);
					AppLog.logWarning("SmartChat:NgnMessagingService","existing mNgnEventMms.groupId : "+mOldNgnEventMms.readReport);

					existingPduIdMMSEventMap.put(mOldNgnEventMms.msgType,
							mOldNgnEventMms);

				}

				AppLog.logDebug("SmartChat:NgnMessagingService","existing PduIdMMSEventMap.size : "+existingPduIdMMSEventMap.size());

				// Each old message is entered for deletion under its id, with its messageId
				// string, which holds a phone number, as the inner key.
				for(Map.Entry<Integer, NgnEventMms> existingPduIdNgnEventMms : existingPduIdMMSEventMap.entrySet()){
					HashMap<NgnPhoneNumber,NgnEventMms> mNumberMmsMap = mMmsToBeDeleted.get(existingPduIdNgnEventMms.getValue().msgType);
					if(mNumberMmsMap == null)
						mNumberMmsMap = new HashMap<NgnPhoneNumber,NgnEventMms>();
					mNumberMmsMap.put(new NgnPhoneNumber(existingPduIdNgnEventMms.getValue().messageId), existingPduIdNgnEventMms.getValue());
					
					mMmsToBeDeleted.put(existingPduIdNgnEventMms.getValue().msgType, mNumberMmsMap);
				}

				if (mMmsToBeDeleted != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mMmsToBeDeleted size before : " + mMmsToBeDeleted.size());
				}

				HashMap<Integer, NgnEventMms> newPduIdMMSEventMap = new HashMap<Integer, NgnEventMms>();

				for (NgnEventMms mNgnEventMms : mNewNgnEventMmsList) {
					AppLog.logWarning("SmartChat:NgnMessagingService","new mNgnEventMms.pduId : "+mNgnEventMms.msgType);
					AppLog.logWarning("SmartChat:NgnMessagingService","new mNgnEventMms.groupId : "+mNgnEventMms.readReport);
					// The new list is keyed the same way, so each id is compared once even if it
					// appears more than once.
					newPduIdMMSEventMap.put(mNgnEventMms.msgType, mNgnEventMms);
				}

                AppLog.logDebug("SmartChat:NgnMessagingService","newPduIdMMSEventMap.size : " + newPduIdMMSEventMap.size());

                for (Map.Entry<Integer, NgnEventMms> newPduIdNgnEventMms : newPduIdMMSEventMap.entrySet()) {
					boolean isNewMms = true;
					for (Map.Entry<Integer, NgnEventMms> existingPduIdNgnEventMms : existingPduIdMMSEventMap.entrySet()) {
						AppLog.logWarning("SmartChat:NgnMessagingService","newPduIdNgnEventMms.getValue().pduId : "+newPduIdNgnEventMms.getValue().msgType +" existingPduIdNgnEventMms.getValue().pduId : "+ existingPduIdNgnEventMms.getValue().msgType);

						if (newPduIdNgnEventMms.getValue().msgType == existingPduIdNgnEventMms.getValue().msgType ){
							isNewMms = false;

							// The id's deletion entry is taken out, its number removed, and the
							// remainder put back only if anything is left. If the number is
							// unchanged nothing stays; if it changed, the old number's entry
							// remains for deletion.
							HashMap<NgnPhoneNumber,NgnEventMms> mNumberMmsMap = mMmsToBeDeleted.remove(newPduIdNgnEventMms.getValue().msgType);
							if(mNumberMmsMap!=null) {
								mNumberMmsMap.remove(new NgnPhoneNumber(newPduIdNgnEventMms.getValue().messageId));
							}
							if(mNumberMmsMap!= null && mNumberMmsMap.size()>0) {
								mMmsToBeDeleted.put(newPduIdNgnEventMms.getValue().msgType, mNumberMmsMap);
							}

							// attachmentCount holds the provider's locked column, so a lock change
							// or a status change puts the message in the update set.
							if (existingPduIdNgnEventMms.getValue().attachmentCount != newPduIdNgnEventMms.getValue().attachmentCount ||
									existingPduIdNgnEventMms.getValue().status != newPduIdNgnEventMms.getValue().status) {
								mNumberMmsMap = mMmsToBeUpdated.get(newPduIdNgnEventMms.getValue().msgType);
								if(mNumberMmsMap == null)
									mNumberMmsMap = new HashMap<NgnPhoneNumber,NgnEventMms>();
								mNumberMmsMap.put(new NgnPhoneNumber(newPduIdNgnEventMms.getValue().messageId), newPduIdNgnEventMms.getValue());
								mMmsToBeUpdated.put(newPduIdNgnEventMms.getValue().msgType, mNumberMmsMap);
								AppLog.logInfo("SmartChat:NgnMessagingService", "Item has been locked/unlocked");
							}
							// As with SMS, a read change counts only when the old readStatus was
							// not 1.
							if (existingPduIdNgnEventMms.getValue().readStatus != 1 &&
									existingPduIdNgnEventMms.getValue().readStatus != newPduIdNgnEventMms.getValue().readStatus) {
								mMmsToBeUpdatedRead.put(newPduIdNgnEventMms.getValue().msgType, newPduIdNgnEventMms.getValue());
							}
						}
					}
					if (isNewMms) {

						HashMap<NgnPhoneNumber,NgnEventMms> mNumberMmsMap = mMmsToBeAdded.get(newPduIdNgnEventMms.getValue().msgType);
						if(mNumberMmsMap == null)
							mNumberMmsMap = new HashMap<NgnPhoneNumber,NgnEventMms>();
						mNumberMmsMap.put(new NgnPhoneNumber(newPduIdNgnEventMms.getValue().messageId), newPduIdNgnEventMms.getValue());
						mMmsToBeAdded.put(newPduIdNgnEventMms.getValue().msgType, mNumberMmsMap);
					}
				}

				// collect the numbers of the deleted MMS
				Iterator<Integer> it = mMmsToBeDeleted.keySet().iterator();
				// The numbers are collected into mMmsNumberToBeDeleted, which is only logged
				// below.
				while (it.hasNext()) {
					Integer pduId = it.next();
					for(NgnPhoneNumber num : mMmsToBeDeleted.get(pduId).keySet()){
						AppLog.logInfo("SmartChat:NgnMessagingService","phoneNumber from which MMS deleted : " + num.getNumber());
						mMmsNumberToBeDeleted.add(num);
					}
				}

				if (mMmsToBeAdded != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mMmsToBeAdded size : " + mMmsToBeAdded.size());
				}

				if (mMmsToBeUpdated != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mMmsToBeUpdated size : " + mMmsToBeUpdated.size());
				}

				if (mMmsNumberToBeDeleted != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mMmsNumberToBeDeleted size : "
							+ mMmsNumberToBeDeleted.size());
				}

				if (mMmsToBeDeleted != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mMmsToBeDeleted size : " + mMmsToBeDeleted.size());
				}

				if(mMmsToBeUpdatedRead != null) {
					AppLog.logWarning("SmartChat:NgnMessagingService","mMmsToBeUpdatedRead size : " + mMmsToBeUpdatedRead.size());
				}

				// Replaces the observable contents under the lock; the store writes follow outside
				// it.
				currentMms.clear();
				currentMms.addAll(mNewNgnEventMmsList);
			}

			NgnEventStore eventStore = Engine.initPlugins().getServiceSettings();
			// saving/updating/deleting mms in event DB
			if (mMmsToBeAdded != null && mMmsToBeAdded.size() > 0) {
				eventStore.saveMmsEvents(mMmsToBeAdded);
			}

			if (mMmsToBeDeleted != null && mMmsToBeDeleted.size() > 0) {
				eventStore.deleteMmsEvents(mMmsToBeDeleted);
			}

			if (mMmsToBeUpdated != null && mMmsToBeUpdated.size() > 0) {
				eventStore.addMmsEvents(mMmsToBeUpdated);
			}

			if (mMmsToBeUpdatedRead != null && mMmsToBeUpdatedRead.size() > 0) {
				eventStore.loadMmsEvents(mMmsToBeUpdatedRead);
			}

		}
		return true;
	}

	
	/**
	 * Adds to mNewMembers each number of the first set that the second set does not contain. If
	 * either set is null nothing is added, and numbers found only in the second set are never
	 * added.
	 */
	public static void collectNewMembers(LinkedHashSet<NgnPhoneNumber> existingGroupMemberList, LinkedHashSet<NgnPhoneNumber> mListofNumbers, HashSet<NgnPhoneNumber> mNewMembers)
	{
		if (existingGroupMemberList != null && mListofNumbers != null)
		{
			for (NgnPhoneNumber mSavedPhoneNumber : existingGroupMemberList)
			{
				if (!mListofNumbers.contains(mSavedPhoneNumber))
				{
					AppLog.logWarning("SmartChat:NgnMessagingService","resourceListnumber to be added: "+mSavedPhoneNumber.getNumber());
					mNewMembers.add(mSavedPhoneNumber);
				}
			}
		}
	}
	/**
	 * Builds one NgnEventMms per provider MMS row, reusing fields for other data: msgType holds
	 * the row _id, attachmentCount the locked value, errorType the thread id, readReport the group
	 * id, messageId a phone number and contentType the subject column.
	 */
	public ArrayList<NgnEventMms> getMmsInformation(Context context) {

		AppLog.logDebug("SmartChat:NgnMessagingService","Enter getMmsInformation");

		int totalMms = 0;
		// Same analytics window as for SMS: MMS rows with priority 1 dated after the last recorded
		// time are counted.
		long oldestTime = AnalyticsEvents.getLatestMmsTime();
		long newestTime = AnalyticsManager.startOfToday().getTimeInMillis();

		ArrayList<NgnEventMms> mmsList = new ArrayList<>();

		ContentResolver contentResolver = context.getContentResolver();
		final Uri rawUri = Uri.parse("content://mms/");
		// Queried only for rows in message box 4, to read their err_type.
		Uri uri = Uri.parse("content://mms-sms/pending");

		// Passed to the address lookup for every row.
		String selfNumber = AppContext.selfNumber;
		AppLog.logDebug("SmartChat:NgnMessagingService","selfNumber : "+selfNumber);

		Cursor mmsCursor = null;

		Cursor pendingMmsCursor = null;

		// stays set for the following messages until one of them reaches the end of the loop
		boolean ignoreMt = false;
		try {
			mmsCursor = contentResolver.query(rawUri, null, null, null, null);

			newestTime = Math.max(newestTime, oldestTime);

			if (mmsCursor != null && mmsCursor.getCount() > 0) {
				while (mmsCursor.moveToNext()) {

					// A fresh event per row, so fields left unset in one switch case keep their
					// defaults.
					NgnEventMms mNgnEventMms = new NgnEventMms();

					// to check if the messages are MT or MO
					int msgT = mmsCursor.getInt(mmsCursor.getColumnIndex("m_type"));
					// When TelephonyUtils.isSdkAtLeast19() is true every row is processed;
					// otherwise only rows with m_type 132 or 128 are.
					if (TelephonyUtils.isSdkAtLeast19()
							|| (msgT == 132 || msgT == 128)) {

						int pduId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
						AppLog.logWarning("SmartChat:NgnMessagingService","message id: "+ pduId);

						String contentUrl = mmsCursor.getString(mmsCursor.getColumnIndex("ct_l"));

						// defines the pduId
						mNgnEventMms.msgType = pduId;

						int attachCount = mmsCursor.getInt(mmsCursor.getColumnIndex("locked"));
						mNgnEventMms.attachmentCount = attachCount;
						AppLog.logInfo("SmartChat:NgnMessagingService","locked :  "+attachCount );
						// date in milliseconds
						mNgnEventMms.date = 1000L * mmsCursor.getLong(mmsCursor.getColumnIndex("date"));

						// fill the contentType with the subject
						mNgnEventMms.contentType = mmsCursor.getString(mmsCursor
								.getColumnIndex("sub"));

						// defines the size
						int size = mmsCursor.getInt(mmsCursor.getColumnIndex("m_size"));

						// defines the expiration time
						long expiryTime = mmsCursor.getLong(mmsCursor
								.getColumnIndex("exp"));

						// defines the message box
						int messageBox =  Integer.parseInt(mmsCursor.getString(mmsCursor.getColumnIndex("msg_box")));

						AppLog.logDebug("SmartChat:NgnMessagingService","messageBox :  " + messageBox);

						// The message box value picks the event's priority and starting status;
						// box 3 and unknown values keep the defaults and are dropped before the
						// list add below.
						switch (messageBox) {
						case 1:
							mNgnEventMms.priority = 2;

							// In box 1 any m_type other than 130 or 132 sets ignoreMt, which keeps
							// this row out of the result.
							if (msgT != 130
									&& msgT != 132) {
								ignoreMt = true;
							}

							// The m_size value is stored in the seen field, and the expiry in
							// milliseconds, for box 1 rows only.
							mNgnEventMms.seen = size;

							mNgnEventMms.expiry = expiryTime * 1000L;
							mNgnEventMms.status = 7;

							mNgnEventMms.transactionId = contentUrl;

							AppLog.logDebug("SmartChat:NgnMessagingService","size :  " + mNgnEventMms.seen
									+ " expTime :" + mNgnEventMms.expiry
									+ " eventMms.contentUrl :" + contentUrl);
							break;
						case 2:
							mNgnEventMms.priority = 1;

							mNgnEventMms.status = 1;

							break;
						case 3:
							//Do nothing and handle this in default case
							break;
						case 4:
							mNgnEventMms.status = 3;

							mNgnEventMms.priority = 1;

							// The pending query selects by this message's id; only its first row
							// is read.
							String selection = "msg_id=" + pduId;

							pendingMmsCursor = null;

							try {
								pendingMmsCursor = contentResolver.query(uri,
										null, selection, null, null);
								if (pendingMmsCursor != null && pendingMmsCursor.getCount() > 0) {
									if (pendingMmsCursor.moveToNext()) {

										int errorType = pendingMmsCursor.getInt(pendingMmsCursor.getColumnIndex("err_type"));

										AppLog.logDebug("SmartChat:NgnMessagingService","err_type : " + errorType);

										// An err_type of 10 or more turns the starting status 3
										// into 2; lower values, or no pending row, leave 3.
										if (errorType >= 10) {
											mNgnEventMms.status = 2;
										}
									}
								}
							} catch (Exception e) {
								AppLog.logVerbose("SmartChat:NgnMessagingService",e.toString());
							} finally {
								if (pendingMmsCursor != null) {
									pendingMmsCursor.close();

								}
							}
							break;
						case 5:
							mNgnEventMms.priority = 1;
							mNgnEventMms.status = 2;
							break;
						case 6:
						default:
							break;
						}

						// The date is already in milliseconds here, since the provider's value was
						// multiplied by 1000 above, and it is normalised only after the count.
						if (1 == mNgnEventMms.priority
								&& mNgnEventMms.date > oldestTime) {
							totalMms++;
							newestTime = Math.max(newestTime, mNgnEventMms.date);
						}
						mNgnEventMms.date = NumberUtils.normalizeTimestamp(mNgnEventMms.date);

						// group mms number
						LinkedHashSet<NgnPhoneNumber> num = MessagingUtil.getMmsAddresses(pduId,
								context, mNgnEventMms.priority,selfNumber);

						// A row with no addresses is skipped before the reset at the end of the
						// loop body, so a set ignoreMt also applies to the next row.
						if (num.size() < 1) {
							continue;
						}

						int tempThreadId = mmsCursor.getInt(mmsCursor.getColumnIndex("thread_id"));

						AppLog.logDebug("SmartChat:NgnMessagingService","threadId :  " + tempThreadId);
						mNgnEventMms.errorType = tempThreadId;
						// More than one address marks a group MMS. The group id is looked up by
						// thread, then by the number set, and a group is created only when both
						// return zero or less.
						if (num.size() > 1) {
							AppLog.logDebug("SmartChat:NgnMessagingService","Group MMS");

							mNgnEventMms.deliveryReport = 1;

							// Get GroupId Using the ThreadId. If not, get
							// GroupId from database using Number List

							int existingGroupId = ProviderUtil
									.getGroupIdByThreadId(context,
											tempThreadId);
							if (existingGroupId <= 0) {
								existingGroupId = Engine.initPlugins().getServiceSettings().countNumbers(context, num);
							}
							AppLog.logDebug("SmartChat:NgnMessagingService","existingGroupId : "
									+ existingGroupId);

							if (existingGroupId <= 0) {
								AppLog.logDebug("SmartChat:NgnMessagingService","Group does not exist for Thread Id. Create a new Group");
								mNgnEventMms.readReport = ProviderUtil
										.createGroupForThreadId(
												mNgnEventMms.errorType,
												num);
							} else {

								mNgnEventMms.readReport = existingGroupId;
							}
							// In both branches the event's number is the first address in the
							// set's iteration order.
							mNgnEventMms.messageId = num.iterator().next().getNumber();

						} else {
							mNgnEventMms.messageId = num.iterator().next().getNumber();
							mNgnEventMms.deliveryReport = 0;
							mNgnEventMms.readReport = -1;

						}

						AppLog.logDebug("SmartChat:NgnMessagingService","eventMms.number : "+ mNgnEventMms.messageId);
						AppLog.logDebug("SmartChat:NgnMessagingService","eventMms.status :  " + mNgnEventMms.status);
						AppLog.logDebug("SmartChat:NgnMessagingService","eventMms.mmsType :  " + mNgnEventMms.priority);

						// For rows with priority other than 2 the status is refined by
						// MessagingUtil and readStatus is fixed at 1; priority 2 rows take the
						// provider's read column.
						if(mNgnEventMms.priority != 2) {
							mNgnEventMms.status = MessagingUtil.getMmsDeliveryStatus(mNgnEventMms.status,pduId);
							mNgnEventMms.readStatus = 1;
						}
						else {
							mNgnEventMms.readStatus = mmsCursor.getInt(mmsCursor.getColumnIndex("read"));
							AppLog.logInfo("SmartChat:NgnMessagingService","eventMms.read :  " + mNgnEventMms.readStatus);
						}
						String selectionPart = "mid =" + pduId;

						// obtain subject
						StringBuffer mailSubject = new StringBuffer();

						Cursor partCursor = null;

						Uri partUri = Uri.parse("content://mms/part");

						// query the table
						try {
							// All parts of this message are read. Text parts are joined into the
							// subject, and each other recognised type replaces the attachment, so
							// the last such part wins.
							partCursor = contentResolver.query(partUri, null,
									selectionPart, null, null);
							// if exists
							if (partCursor != null && partCursor.getCount() > 0) {
								if (partCursor.moveToFirst()) {
									// obtain part type
									do {
										String partId = partCursor.getString(partCursor.getColumnIndex("_id"));
										String contentType = partCursor.getString(partCursor
												.getColumnIndex("ct"));
										AppLog.logWarning("SmartChat:NgnMessagingService","contentType : "+ contentType);
										switch (AttachmentInfo.getAttachmentType(contentType)) {
										case 4: {
											ContactAttachmentModel contactModel = new ContactAttachmentModel(
													context, partId);
											AttachmentInfo attachmentInfo = new AttachmentInfo();
											attachmentInfo.contentType = contentType;
											attachmentInfo.attachmentModel = contactModel;
											mNgnEventMms.attachment = attachmentInfo;
											// In a do-while, continue jumps to the moveToNext()
											// condition, so every case moves on to the next part.
											continue;
										}
										case 7: {
											TextAttachmentModel textModel = new TextAttachmentModel(
													context, partId);
											String textAttach = textModel
													.getText();

											// Text parts are joined with newlines in part order,
											// for example "Hi" and "See you" become "Hi\nSee you".
											if (textAttach != null) {
												if (mailSubject != null
														&& mailSubject.length() > 0) {
													mailSubject.append("\n");
												}
												mailSubject.append(textAttach);
											}
											continue;
										}
										case 2: {
											VideoAttachmentModel videoModel = new VideoAttachmentModel(
													context, partId,contentType);
											AttachmentInfo attachmentInfo = new AttachmentInfo();
											attachmentInfo.contentType = contentType;
											attachmentInfo.attachmentModel = videoModel;
											mNgnEventMms.attachment = attachmentInfo;
											continue;
										}
										case 3: {
											AudioAttachmentModel audioModel = new AudioAttachmentModel(
													context, partId,contentType);
											AttachmentInfo attachmentInfo = new AttachmentInfo();
											attachmentInfo.contentType = contentType;
											attachmentInfo.attachmentModel = audioModel;
											mNgnEventMms.attachment = attachmentInfo;
											continue;
										}
										case 1: {
											ImageAttachmentModel imageAttachmentModel = new ImageAttachmentModel(
													context, partId);
											AppLog.logWarning("SmartChat:NgnMessagingService","imageAttachmentModel.getAttachmentUri(): "+ imageAttachmentModel.getUri());
											// An image part whose model has no URI leaves any
											// earlier attachment in place.
											if (imageAttachmentModel.getUri() != null) {
												AttachmentInfo attachmentInfo = new AttachmentInfo();
												attachmentInfo.contentType = contentType;
												imageAttachmentModel
														.setContentType(contentType);
												attachmentInfo.attachmentModel = imageAttachmentModel;
												mNgnEventMms.attachment = attachmentInfo;
											}
											continue;
										}
										case 5: {
											continue;
										}
										default: {
											AppLog.logInfo("SmartChat:NgnMessagingService","Attachment type is unknown");
											continue;
										}
										}

									} while (partCursor.moveToNext());
								}
							}

							// Reached only when the part query and loop complete; an exception
							// leaves the subject as it was and the event is still added below.
							mNgnEventMms.subject = mailSubject.toString();
						} catch (Exception e) {
							AppLog.logVerbose("SmartChat:NgnMessagingService",e.toString());
						} finally {
							if (partCursor != null) {
								partCursor.close();
							}

						}

						if (messageBox != 3 && !ignoreMt) {
							mmsList.add(mNgnEventMms);
						} else {
							AppLog.logWarning("SmartChat:NgnMessagingService","Ignoring Error MT MMS with empty bubble");
						}
						// Cleared only for rows that reach this point, so the flag covers at most
						// the rows in between.
						ignoreMt = false;
					}
				}
			}
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:NgnMessagingService",e.toString());
		} finally {
			if (mmsCursor != null) {
				mmsCursor.close();
				// As with SMS, the analytics log runs only when the main cursor was obtained.
				AnalyticsEvents.logAllMmsMo(totalMms, newestTime);
			}
		}
		AppLog.logDebug("SmartChat:NgnMessagingService","Exit getMmsInformation");

		return mmsList;
	}

	/**
	 * Handles every message on the SMS worker thread the same way, whatever its code, by running
	 * one full reload.
	 */
	class SmsHandler extends Handler {
		public SmsHandler(Looper looper) {
			// Uses the smsLooper field, which start() sets to the same looper it passes in as the
			// argument.
			super(smsLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The flags bracket the reload so the observer thread can tell that an update is
			// running.
			smsUpdating = true;

			loadSmsChange();

			smsUpdating = false;

			// A change seen during the run leads to exactly one extra reload, however many changes
			// arrived meanwhile.
			if (smsUpdatePending) {
				AppLog.logWarning("SmartChat:NgnMessagingService","Received SMS update while update was in progress");
				smsUpdatePending = false;
				sendEmptyMessage(SMS_UPDATE_WHAT);
			}
		}
	}

	/**
	 * Runs queued MMS reloads on the MMS worker thread; like SmsHandler, it binds to the field set
	 * in start().
	 */
	class MmsHandler extends Handler {
		public MmsHandler(Looper looper) {
			super(mmsLooper);
		}

		@Override
		public void handleMessage(Message msg) {

			AppLog.logDebug("SmartChat:NgnMessagingService","LoadMmsChangeHandler : handleMessage");
			mmsUpdating = true;

			loadMmsChange();

			mmsUpdating = false;
			// Cleared because the delayed message that started this run has now been delivered.
			mmsTimerActive = false;

			if (mmsUpdatePending) {
				AppLog.logWarning("SmartChat:NgnMessagingService","Received MMS update while update was in progress");
				mmsUpdatePending = false;
				// A pending change is rerun after the usual delay rather than at once, and the
				// timer flag is set again so a new change can restart it.
				mmsHandler.sendEmptyMessageDelayed(MMS_UPDATE_WHAT, mmsUpdateDelayMs);
				mmsTimerActive = true;
			}
		}
	}

}
