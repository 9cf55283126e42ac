/*
 * Stores and reads the app's conversation events (SMS, MMS, calls, chats, long chats, voice chats,
 * deferred messages, drafts and groups) through the app's content provider, mostly via
 * ProviderUtil. Write requests from the NgnEventStore methods are packed into Bundles and posted
 * with a numeric what code to a Handler on one background HandlerThread.
 * DatabaseHandler.handleMessage then passes each message to the matching handle method, which
 * updates rows, refreshes the history store returned by getChatSettings(), and sends UI and
 * notification broadcasts. Lookups, draft handling, group creation and diffCallEvents instead run
 * on the caller's thread and query the ContentResolver directly. start() must run before any
 * queueing method, because it creates the static handler they all post to.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;
import com.selnevan.ello.ngn.store.NgnEventStore;
import com.selnevan.ello.ngn.store.NgnHistoryStore;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.db.DbChangeType;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.log.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Queued handlers run one at a time on the single background thread, so writes are applied in the
 * order they were posted. The synchronous lookups, draft methods and diffCallEvents do not go
 * through that queue, and they can run at the same time as queued work.
 */
public class NgnDatabaseService implements NgnEventStore {
	private static final String TAG = "SmartChat:NgnDatabaseService";

	/**
	 * Looper of the background thread created in start(). stop() quits it and then clears this
	 * field, so a second stop() does nothing.
	 */
	private Looper looper;
	/**
	 * Static and reassigned on every start(), so all instances post to the most recently started
	 * thread. It is null until start() runs, and every queueing method dereferences it without a
	 * check.
	 */
	private static DatabaseHandler handler;

	@Override
	public boolean start() {
		AppLog.logDebug(TAG, "Enter start");
		// Start looper
		HandlerThread thread = new HandlerThread(
				TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// getLooper() waits until the started thread has prepared its Looper. Called before
		// thread.start() it would return null, so the order of these two lines matters.
		looper = thread.getLooper(); 
		// Every message posted through handler runs on this background thread at
		// THREAD_PRIORITY_BACKGROUND, off the caller's thread.
		handler = new DatabaseHandler(looper);

		return true;
	}

	@Override
	public boolean stop() {
		if (looper != null) {
			// quit() discards messages still waiting in the queue, so writes queued before stop()
			// but not yet handled are not applied. The static handler still points at this looper,
			// and sendMessage on a quit looper returns false instead of throwing.
			looper.quit();
			looper = null;
		}
		return true;
	}

	/**
	 * Runs for what code 111. Missing keys read as 0 or false from the Bundle, so a message
	 * without "isLocked" is passed on as an unlock request.
	 */
	public void handleLockUnlock(Message msg) {
		AppLog.logDebug(TAG, "Enter handleLockUnlock");
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleLockUnlock");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "data is null in handleLockUnlock");
			return;
		}

		int eventId = bundle.getInt("eventId");
		int eventType = bundle.getInt("eventType");
		boolean isLocked = bundle.getBoolean("isLocked");
		boolean isSendingNativeEventId = bundle.getBoolean("isSendingNativeEventId");
		ProviderUtil.updateLockUnlockToEvent(AppContext.getContext(), eventId, eventType, isLocked, isSendingNativeEventId);
	}

	/**
	 * Runs for what code 115. A groupId of exactly -1 selects the single-conversation path. Any
	 * other value goes to the group path, including 0 when the "groupId" key is missing.
	 */
	public void handleDeleteEvent(Message msg) {
		AppLog.logDebug(TAG, "Enter handleDeleteEvent");
		if (msg == null) {
			AppLog.logDebug(TAG,"message is null in handleDeleteEvent");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG,"data is null in handleDeleteEvent");
			return;
		}

		String msgNumber = null;
		int rowId = bundle.getInt("deleteEventId");
		int conversationEventType = bundle.getInt("deleteEventType");
		int contactId = bundle.getInt("contactId");
		String number = bundle.getString("number");
		int groupId = bundle.getInt("groupId");
		boolean isDeleteUsingNativeMessageId = bundle.getBoolean("isSendingNativeEventId");
		ConversationEvent event = null;

		if (groupId == -1) {
			// Search in database by native msg id if needed
			if (isDeleteUsingNativeMessageId) {
				// Replaces rowId with the app's event id mapped from the native id. The number
				// lookup, the delete and the broadcast below then all use that same id.
				rowId = ProviderUtil.getEventIdByNativeId2(AppContext.getContext(), rowId, conversationEventType);
			}
			// Looked up after the native-id mapping above, so it always receives the app's own id.
			msgNumber = getNumberForEvent(rowId, conversationEventType);
			AppLog.logWarning(TAG, "num: " + msgNumber);

			// contactId and number come straight from the bundle. The return value is the number
			// of rows removed, and 0 skips both the history store call and the UI broadcast below.
			int rowsDeleted = ProviderUtil.deleteEventFromDB(AppContext.getContext(), contactId, number, 
					rowId, conversationEventType, false, true);

			// Delete the entry from cache also
			if (msgNumber != null && rowsDeleted > 0) {
				AppLog.logWarning(TAG, "deleteEventFromCache");
				Engine.initPlugins().getChatSettings().addNumber(new NgnPhoneNumber(msgNumber));
			}

			// Send broadcast for UI update
			if (rowsDeleted > 0) {
				sendDBUpdateBroadcast(false, true, msgNumber, -1, false, rowId, conversationEventType, DbChangeType.DELETE);
			}
		} else {
			event = ProviderUtil.deleteGroupEventFromDB(AppContext.getContext(), groupId, rowId, conversationEventType);
			// Only event types 1, 3, 4, 7 and 10 update the group's history entry and send the UI
			// broadcast. For other types the row is still deleted but neither step runs. A null
			// event returned by the delete also skips both.
			if (event != null && (conversationEventType == 4 ||
					conversationEventType == 7 ||
					conversationEventType == 3 || 
					conversationEventType == 10 ||
					conversationEventType == 1)) {
				Engine.initPlugins().getChatSettings().updateEntry(groupId, event);
				sendDBUpdateBroadcast(false, true, null, groupId, false, rowId, conversationEventType, DbChangeType.DELETE);
			}
		} 
		// Sent on both paths, even when nothing was deleted.
		MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
	}

	/*
	 * Queue Sms updates
	 */
	@Override
	public void setSmsEvents(HashMap<Integer, NgnEventSMS> addHashMap) {
		// Packs the map under key "update" and posts what code 103, which handleSmsUpdate2 applies
		// later on the handler thread. The caller returns before any row changes. loadSmsEvents
		// packs the map the same way but posts 131.
		AppLog.logDebug(TAG, "Enter updateDBForSmsUpdate ");

		Bundle bundle = prepareSmsBundle(addHashMap, "update");
		Message message = handler.obtainMessage(103);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public void saveSmsEvents(HashMap<Integer, NgnEventSMS> saveHashMap) {
		// Posts what code 104 under key "add". handleSmsAddUsingBundle then decides for each
		// message whether to insert, update or skip it.
		AppLog.logDebug(TAG, "Enter updateDBForSmsAdd ");

		Bundle bundle = prepareSmsBundle(saveHashMap, "add");
		Message message = handler.obtainMessage(104);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	@Override
	public void deleteSmsEvents(HashMap<Integer, NgnEventSMS> deleteHashMap) {
		// Posts what code 105 under key "delete". The handler treats the map keys as native
		// message ids and maps them to the app's event ids before deleting.
		AppLog.logDebug(TAG, "Enter updateDBForSmsDelete");

		Bundle bundle = prepareSmsBundle(deleteHashMap, "delete");
		Message message = handler.obtainMessage(105);
		message.setData(bundle);
		handler.sendMessage(message);

	}

	/*
	 * Handle Sms Update in DB
	 * @param Message
	 */
	private void handleSmsUpdate2(Message msg) {
		// Runs for what code 103. A message with null data is dropped without logging; only a null
		// message is logged.
		AppLog.logDebug(TAG, "Enter handleSmsUpdate(message)");

		if (msg != null) {
			if (msg.getData() != null) {
				handleSmsUpdateUsingBundle(msg.getData());
			}
		} else {
			AppLog.logTrace(TAG, "handleSmsUpdate(message) message is null");
		}
	}

	/*
	 * Handle Sms Update in DB
	 * @param Bundle
	 */
	private void handleSmsUpdateUsingBundle(Bundle bundle) {
		// Only the "update" key is read. The inner keys are the decimal strings prepareSmsBundle
		// wrote, and Integer.valueOf parses them back, so the map is keyed by the same ids the
		// caller supplied.
		AppLog.logDebug(TAG, "Enter handleSmsUpdateUsingBundle");
		HashMap<Integer, NgnEventSMS> mSMSToBeUpdated = new HashMap<Integer, NgnEventSMS>();
		for (String key : bundle.keySet()) {
			if (key.equals("update")) {
				Bundle smsBundle = bundle.getBundle(key);
				for (String msg_id : smsBundle.keySet()) {
					NgnEventSMS ngnEventSMS = smsBundle.getParcelable(msg_id);
					mSMSToBeUpdated.put(Integer.valueOf(msg_id), ngnEventSMS);
				}
			}
		}

		// An empty "update" bundle skips both the row updates and the notification broadcast.
		if (mSMSToBeUpdated != null && mSMSToBeUpdated.size() > 0) {
			AppLog.logWarning(TAG, "mSMSToBeUpdated.size() : " + mSMSToBeUpdated.size());
			for(Integer messageId : mSMSToBeUpdated.keySet()) {
				NgnEventSMS ngnEventSMS = mSMSToBeUpdated.get(messageId);
				ProviderUtil.updateSmsEvent(AppContext.getContext(), ngnEventSMS, false);
			}
			// One notification broadcast per batch, sent after all rows are updated.
			MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
		}

		AppLog.logDebug(TAG, "Exit handleSmsUpdateUsingBundle");
	}

	/**
	 * Runs for what code 131, which loadSmsEvents posts.
	 */
	private void handleSmsUpdateRead2(Message msg) {
		AppLog.logDebug(TAG, "Enter handleSmsUpdateRead(message)");

		if (msg != null && msg.getData() != null) {
			handleSmsUpdateReadUsingBundle(msg.getData());
		}
	}

	/**
	 * Unpacks the bundle the same way as the plain update path. For each event whose read update
	 * changed at least one row, it also adds that event's unreadCount to a total for its number.
	 * The totals are then passed to the history store in one addCounts call. Example: two updated
	 * events for the same number with unreadCount 1 and 2 give a single entry of 3.
	 */
	private void handleSmsUpdateReadUsingBundle(Bundle aBundle) {
		AppLog.logDebug(TAG, "Enter handleSmsUpdateReadUsingBundle");
		HashMap<Integer, NgnEventSMS> mSMSToBeUpdated = new HashMap<Integer, NgnEventSMS>();
		for (String key : aBundle.keySet()) {
			if (key.equals("update")) {
				Bundle smsBundle = aBundle.getBundle(key);
				for (String msg_id : smsBundle.keySet()) {
					NgnEventSMS ngnEventSMS = smsBundle.getParcelable(msg_id);
					mSMSToBeUpdated.put(Integer.valueOf(msg_id), ngnEventSMS);
				}
			}
		}

		if (mSMSToBeUpdated != null && mSMSToBeUpdated.size() > 0) {
			AppLog.logWarning(TAG, "mSMSToBeUpdated.size() : " + mSMSToBeUpdated.size());
			HashMap<NgnPhoneNumber, Integer> unreadCountMap = new HashMap<NgnPhoneNumber, Integer>();
			for(Integer messageId : mSMSToBeUpdated.keySet()) {
				NgnEventSMS ngnEventSMS = mSMSToBeUpdated.get(messageId);
				int success = ProviderUtil.updateSmsReadEvent(AppContext.getContext(), ngnEventSMS);
				if (success > 0) {
					// Unlike handleSmsUpdateUsingBundle, the notification broadcast goes out once
					// for each updated event, not once per batch.
					MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
					NgnPhoneNumber key = new NgnPhoneNumber(ngnEventSMS.number);
					Integer unreadCtn = unreadCountMap.get(key);
					if (unreadCtn == null){
						unreadCtn = 0;
					}
					unreadCountMap.put(key, unreadCtn + ngnEventSMS.unreadCount);
				}
			}
			// addCounts is skipped entirely when no read update changed a row.
			if (unreadCountMap.size() > 0) {
				Engine.initPlugins().getChatSettings().addCounts(unreadCountMap);
			}
		}
		AppLog.logDebug(TAG, "Exit handleSmsUpdateReadUsingBundle");
	}

	/*
	 * Handle Sms add in DB
	 * @param Message
	 */
	private void handleSmsAdd2(Message msg) {
		// Runs for what code 104, which saveSmsEvents posts.
		AppLog.logDebug(TAG, "Enter handleSmsAdd(message)");

		if (msg != null && msg.getData() != null) {
			handleSmsAddUsingBundle(msg.getData());
		}
	}

	/*
	 * Handle Sms add in DB
	 * @param bundle
	 */
	private void handleSmsAddUsingBundle(Bundle bundle) {
		// For each message id, chatMessageStatus picks the action: 0 inserts a new row, 1 updates
		// the existing row, and any other value leaves the stored row untouched. Unlike the update
		// and delete paths, this path sends no broadcast and makes no history store call.
		AppLog.logDebug(TAG, "Enter handleSmsAddUsingBundle ");
		HashMap<Integer, NgnEventSMS> mSMSToBeAdded = new HashMap<Integer, NgnEventSMS>();
		for (String key : bundle.keySet()) {
			if (key.equals("add")) {
				Bundle smsBundle = bundle.getBundle(key);
				for (String msg_id : smsBundle.keySet()) {
					NgnEventSMS ngnEventSMS = smsBundle.getParcelable(msg_id);
					mSMSToBeAdded.put(Integer.valueOf(msg_id), ngnEventSMS);
				}
			}
		}

		if (mSMSToBeAdded != null && mSMSToBeAdded.size() > 0) {
			AppLog.logWarning(TAG, "mSMSToBeAdded.size() : " + mSMSToBeAdded.size());

			for(Integer messageId : mSMSToBeAdded.keySet()) {
				NgnEventSMS ngnEventSMS = mSMSToBeAdded.get(messageId);
				AppLog.logWarning(TAG, " SMSToBeAdded messageId: " + messageId + " sms.number :"+ngnEventSMS.number);
				// The map key is passed as the message id, together with the event's number and
				// status, so the status check works on the id the caller used as the key.
				int success = ProviderUtil.chatMessageStatus(AppContext.getContext(), messageId, ngnEventSMS.number, ngnEventSMS.status);

				if (success == 0) { // add
					ProviderUtil.insertSmsEventToDB(AppContext.getContext(), ngnEventSMS, ngnEventSMS.number);
				} else if (success == 1) { // update
					ProviderUtil.updateSmsEvent(AppContext.getContext(), ngnEventSMS, false);
				} else {
					AppLog.logWarning(TAG, "Skip adding as EVENT_PRESENT_STATUS_MATCH for  messageId " + messageId);
				}
			}
		}

		AppLog.logDebug(TAG, "Exit handleSmsAddUsingBundle ");
	}

	/*
	 * Handle Sms delete in DB
	 * @param Message
	 */
	private void handleSmsDelete2(Message msg) {
		// Runs for what code 105, which deleteSmsEvents posts.
		AppLog.logDebug(TAG, "Enter handleSmsDelete(message)");

		if (msg != null && msg.getData() != null) {
			handleSmsDeleteUsingBundle(msg.getData());
		}
	}

	/*
	 * Handle Sms delete in DB
	 * @param bundle
	 */
	private void handleSmsDeleteUsingBundle(Bundle bundle) {
		// Each map key is a native id that is mapped to an app event id with event type 1. Events
		// with a positive groupId are deleted through the group path using the SMS table's row id.
		// All other events go through the single-conversation path after the stored event type is
		// looked up.
		AppLog.logDebug(TAG, "Enter handleSmsDeleteUsingBundle");

		HashMap<Integer, NgnEventSMS> mSMSToBeDeleted = new HashMap<Integer, NgnEventSMS>();
		for (String key : bundle.keySet()) {
			if (key.equals("delete")) {
				Bundle smsBundle = bundle.getBundle(key);
				for (String msg_id : smsBundle.keySet()) {
					NgnEventSMS ngnEventSMS = smsBundle.getParcelable(msg_id);
					mSMSToBeDeleted.put(Integer.valueOf(msg_id), ngnEventSMS);
				}
			}
		}

		if (mSMSToBeDeleted != null && mSMSToBeDeleted.size() > 0) {
			AppLog.logWarning(TAG, "mSMSToBeDeleted.size() : " + mSMSToBeDeleted.size());

			for(Integer messageId : mSMSToBeDeleted.keySet()) {
				NgnEventSMS ngnEventSMS = mSMSToBeDeleted.get(messageId);
				// This eventId is matched against message_id in the SMS table on the group path
				// and against event_id in the conversation detail table on the other path.
				int eventId = ProviderUtil.getSmartChatEventIdFromNativeId(AppContext.getContext(), messageId, 
						1, null);

				// groupId comes from the parcelled event. Both 0 and negative values select the
				// single-conversation path.
				if (ngnEventSMS.groupId > 0) {
					Cursor smsCursor = null;
					ConversationEvent event;
					try {
						smsCursor = AppContext.getContext().getContentResolver().query(UriContract.Sms.contentUri, null, "message_id = ?",
								new String[] { eventId+""}, null);
						if (smsCursor != null) {
							AppLog.logWarning(TAG, "handleSmsDeleteUsingBundle SMS smsCursor.getCount() : " + smsCursor.getCount());
						}
						if (smsCursor != null && smsCursor.getCount() > 0) {
							smsCursor.moveToFirst();

							// Only the first matching row is used. Its _id, not eventId, is what
							// deleteGroupEventFromDB receives, while the broadcast below still
							// reports eventId.
							int rowId = smsCursor.getInt(smsCursor.getColumnIndex("_id"));

							AppLog.logWarning(TAG, "handleSmsDeleteUsingBundle SMS eventId : " + rowId);

							event = ProviderUtil.deleteGroupEventFromDB(AppContext.getContext(),
									ngnEventSMS.groupId, rowId, 1);
							Engine.initPlugins().getChatSettings().updateEntry(ngnEventSMS.groupId, event);
							sendDBUpdateBroadcast(false, true, null, ngnEventSMS.groupId, false, eventId, 1, DbChangeType.DELETE);
						}
					} catch (Exception e) {
						AppLog.logVerbose(TAG, e.toString());
					} finally {
						if (smsCursor != null) {
							smsCursor.close();
						}
					}
				} else {
					// Stays 0 when the conversation detail query finds no row of type 1 or 10, or
					// when it throws. In that case 0 is passed as the event type to the delete
					// below.
					int eventType = 0;
					Cursor smsCursor = null;
					try {
						smsCursor = AppContext.getContext().getContentResolver().query(UriContract.ConversationDetail.contentUri, null, "event_id = ? and (event_type=? or event_type=?)",
								new String[] { eventId+"", "1", "10"}, null);

						if (smsCursor != null && smsCursor.getCount() > 0) {
							smsCursor.moveToFirst();
							eventType = smsCursor.getInt(smsCursor.getColumnIndex("event_type"));
						}
					} catch (Exception e) {
						AppLog.logVerbose(TAG, e.toString());
					} finally {
						if (smsCursor != null) {
							smsCursor.close();
						}
					}
					
					// Delete entry from DB
					int rowsDeleted = ProviderUtil.deleteEventFromDB(AppContext.getContext(), -1, 
							ngnEventSMS.number, eventId, eventType, false, false);
					
					
					// Delete entry from Cache
					if (ngnEventSMS.number != null && rowsDeleted > 0) {
						// The history store call, the UI broadcast and the notification broadcast
						// all require a number and at least one removed row. The broadcast always
						// reports type 1, even when the stored type was 10.
						Engine.initPlugins().getChatSettings().addNumber(new NgnPhoneNumber(ngnEventSMS.number));

						sendDBUpdateBroadcast(false, true, ngnEventSMS.number, -1, false, eventId, 1, DbChangeType.DELETE);
						MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
					}
				}
			}
		}

		AppLog.logDebug(TAG, "Exit handleSmsDeleteUsingBundle");
	}

	/*
	 * Handle Mms update in DB
	 * @param Message
	 */
	private void handleMmsUpdate2(Message msg) {
		// Runs for what code 106, which addMmsEvents posts.
		AppLog.logDebug(TAG, "Enter handleMmsUpdate()");

		if (msg != null && msg.getData() != null) {
			Bundle mmsToBeUpdated = msg.getData();

			handleMmsUpdateUsingBundle(mmsToBeUpdated);
		}
	}

	/*
	 * Handle Mms update in DB
	 * @param Bundle
	 */
	private void handleMmsUpdateUsingBundle(Bundle mmsToBeUpdated) {
		// Walks every top-level key because prepareMmsBundle keys the outer bundle by message id
		// and each inner bundle by phone number string. Every inner value is cast to NgnEventMms
		// and updated. The notification broadcast is sent once at the end, even when the bundle is
		// empty.
		AppLog.logDebug(TAG, "Enter handleMmsUpdateUsingBundle");
		for (String key : mmsToBeUpdated.keySet()) {
			// The cast expects each top-level value to be a Bundle, as prepareMmsBundle writes it;
			// any other value type would throw ClassCastException on the handler thread.
			Bundle mmsBundle = (Bundle) mmsToBeUpdated.get(key);
			for (String number : mmsBundle.keySet()) {
				NgnEventMms ngnEventMms = (NgnEventMms) mmsBundle.get(number);
				ProviderUtil.updateMmsEvent(AppContext.getContext(), ngnEventMms);
			}
		}

		MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
		AppLog.logDebug(TAG, "Exit handleMmsUpdateUsingBundle");
	}

	/*
	 * Handle Mms Update Read 
	 * @param Message
	 */
	private void handleMmsUpdateRead2(Message msg) {
		// Runs for what code 132, which loadMmsEvents posts.
		AppLog.logDebug(TAG, "Enter handleMmsUpdateRead()");

		if (msg != null && msg.getData() != null) {
			handleMmsUpdateReadUsingBundle(msg.getData());
		}
	}

	/*
	 * Handle Mms Update Read 
	 * @param Bundle
	 */
	private void handleMmsUpdateReadUsingBundle(Bundle mmsToBeUpdated) {
		// loadMmsEvents builds this bundle with prepareMmsUpdateReadBundle, so the outer key is
		// "update" and the inner keys are message ids. For each event whose read update changed a
		// row, the totals are keyed by the event's messageId field wrapped in NgnPhoneNumber, and
		// they add up its readStatus field. The totals then go to the history store in one call.
		AppLog.logDebug(TAG, "Enter handleMmsUpdateReadUsingBundle");
		HashMap<NgnPhoneNumber, Integer> unreadCountMap = new HashMap<NgnPhoneNumber, Integer>();
		for (String key : mmsToBeUpdated.keySet()) {
			Bundle mmsBundle = (Bundle) mmsToBeUpdated.get(key);
			for (String number : mmsBundle.keySet()) {
				NgnEventMms ngnEventMms = (NgnEventMms) mmsBundle.get(number);
				int success = ProviderUtil.updateMmsReadEvent(AppContext.getContext(), ngnEventMms);
				if (success > 0){
					// Sent once per updated event, the same as on the SMS read path.
					MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
					NgnPhoneNumber n = new NgnPhoneNumber(ngnEventMms.messageId);
					Integer unreadCtn = unreadCountMap.get(n);
					if (unreadCtn == null){
						unreadCtn = 0;
					}
					unreadCountMap.put(n, unreadCtn + ngnEventMms.readStatus);
				}
			}
		}
		if (unreadCountMap.size() > 0) {
			Engine.initPlugins().getChatSettings().addCounts(unreadCountMap);
		}
		AppLog.logDebug(TAG, "Exit handleMmsUpdateReadUsingBundle");
	}

	/*
	 * Handle mms add in DB
	 * @param Message
	 */
	private void handleMmsAdd2(Message msg) {
		// Runs for what code 107, which saveMmsEvents posts.
		AppLog.logDebug(TAG, "Enter handleMmsAdd()");

		if (msg != null && msg.getData() != null) {
			handleMmsAddUsingBundle(msg.getData());
		}
	}

	/*
	 * Handle mms add in DB 
	 * @param Bundle
	 */
	private void handleMmsAddUsingBundle(Bundle mmsToBeAdded) {
		// Inserts every MMS without the existing-row check the SMS add path makes, and sends no
		// broadcast. The event's messageId field is passed as the last argument to
		// insertMmsEventToDB.
		AppLog.logDebug(TAG, "Enter handleMmsAddUsingBundle");

		for (String key : mmsToBeAdded.keySet()) {
			Bundle mmsBundle = (Bundle) mmsToBeAdded.get(key);
			for (String number : mmsBundle.keySet()) {
				NgnEventMms ngnEventMms = (NgnEventMms) mmsBundle.get(number);
				ProviderUtil.insertMmsEventToDB(AppContext.getContext(), ngnEventMms, ngnEventMms.messageId);
			}
		}
		AppLog.logDebug(TAG, "Enter handleMmsAddUsingBundle");
	}

	/*
	 * Handle mms delete in DB
	 * @param Message
	 */
	private void handleMmsDelete2(Message msg) {
		// Runs for what code 108, which deleteMmsEvents posts.
		AppLog.logDebug(TAG, "Enter handleMmsDelete()");

		if (msg != null && msg.getData() != null) {
			handleMmsDeleteUsingBundle(msg.getData());
		}
	}

	/*
	 * Handle mms delete in DB
	 * @param Bundle
	 */
	private void handleMmsDeleteUsingBundle(Bundle mmsToBeDeleted) {
		// The outer key is parsed as the native id, and the inner key is passed with it when
		// mapping to the app's event id with type 3. A readReport of 0 or less takes the
		// single-conversation path, which uses the event's messageId field as the number. A
		// positive readReport is used as the group id for the group path.
		AppLog.logDebug(TAG, "Enter handleMmsDeleteUsingBundle");

		for (String key : mmsToBeDeleted.keySet()) {
			Bundle mmsBundle = (Bundle) mmsToBeDeleted.get(key);
			for (String messageId : mmsBundle.keySet()) {
				NgnEventMms ngnEventMms = (NgnEventMms) mmsBundle.get(messageId);
				// Integer.parseInt throws NumberFormatException on a non-numeric outer key.
				// prepareMmsBundle always writes the Integer id as its decimal string.
				int eventId = ProviderUtil.getSmartChatEventIdFromNativeId(AppContext.getContext(), Integer.parseInt(key), 3,
						messageId);

				if (ngnEventMms.readReport <= 0) {
					int rowsDeleted = ProviderUtil.deleteEventFromDB(AppContext.getContext(), -1, 
							ngnEventMms.messageId, eventId, 3, false, false);

					// The history store call and both broadcasts need a non-null messageId and at
					// least one removed row.
					if (ngnEventMms.messageId != null && rowsDeleted > 0) {
						Engine.initPlugins().getChatSettings().addNumber(new NgnPhoneNumber(ngnEventMms.messageId));
						sendDBUpdateBroadcast(false, true, ngnEventMms.messageId, -1, false, eventId, 3, DbChangeType.DELETE);
						MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
					}
				} else {
					// Unlike the SMS group delete, this path does not query for an existing row
					// first. The history entry and the UI broadcast are updated with whatever the
					// delete returns.
					ConversationEvent event = ProviderUtil.deleteGroupEventFromDB(AppContext.getContext(), ngnEventMms.readReport, eventId, 
							3);
					Engine.initPlugins().getChatSettings().updateEntry(ngnEventMms.readReport, event);
					sendDBUpdateBroadcast(false, true, null, ngnEventMms.readReport, false, eventId, 3, DbChangeType.DELETE);
				}
			}
		}
		AppLog.logDebug(TAG, "Exit handleMmsDeleteUsingBundle");
	}

	/**
	 * Runs for what code 110. A positive groupId erases the group's history and stores the
	 * returned value as the group's entry. Otherwise, including a missing groupId that reads as 0,
	 * the contactId and number pair is erased, and setLabel runs only when at least one row
	 * changed.
	 */
	public void handleEraseHistory(Message msg) {
		AppLog.logDebug(TAG, "Enter handleEraseHistory");
		NgnHistoryStore historyService = Engine.initPlugins().getChatSettings();
		if (msg == null) {
			AppLog.logDebug(TAG,"message is null in handleEraseHistory");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleEraseHistory");
			return;
		}

		int groupId = bundle.getInt("groupId");
		if (groupId > 0) {
			historyService.putEntry(groupId, ProviderUtil.eraseGroupHistory(AppContext.getContext(), groupId, false));
		} else {
			int contactId = bundle.getInt("contactId");
			String number = bundle.getString("number");
			int itemsUpdated = ProviderUtil.eraseHistory(AppContext.getContext(), contactId, number);
			if (itemsUpdated > 0){
				historyService.setLabel(contactId, number);
			}
		}
	}

	/**
	 * Runs for what code 119. A missing "long_chat" entry makes getParcelable return null, and
	 * that null is passed on to ProviderUtil unchanged.
	 */
	private void handleInsertLongChatEvent(Message msg) {
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleInsertLongChatEvent");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleInsertLongChatEvent");
			return;
		}

		NgnEventLongChat dbEntry = bundle.getParcelable("long_chat");
		ProviderUtil.insertLongChatEventToDB(AppContext.getContext(), dbEntry, true);
	}

	/**
	 * Runs for what code 121. This handler reads "chatStatus" and "retryCnt", whereas
	 * handleChatStatusUpdate reads "status" and "retrycnt". Senders must use the spelling of the
	 * handler they target, or the value reads as 0.
	 */
	private void handleLongChatStatusUpdate(Message msg) {
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleLongChatStatusUpdate");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleLongChatStatusUpdate");
			return;
		}
		String msgId = bundle.getString("messageId");
		int status = bundle.getInt("chatStatus");
		int retryCnt = bundle.getInt("retryCnt");
		ProviderUtil.updateLongChatMessageStatus(AppContext.getContext(), msgId, status, retryCnt);
	}

	/**
	 * Runs for what code 113. The event is read from the "chat" key and inserted with the flag
	 * true.
	 */
	private void handleInsertChatEvent(Message msg) {
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleInsertChatEvent");
			return;
		}
		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleInsertChatEvent");
			return;
		}

		NgnEventChat event = bundle.getParcelable("chat");
		ProviderUtil.insertChatEventToDB(AppContext.getContext(), event, true);
	}


	/**
	 * Runs for what code 133. Records delivery for one message from one sender, identified by the
	 * messageId and fromUri strings.
	 */
	private void handleGroupDeliveryStatusUpdate(Message msg) {
		AppLog.logWarning(TAG, "Enter handleGroupDeliveryStatusUpdate");
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleChatStatusUpdate");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleChatStatusUpdate");
			return;
		}

		String msgId = bundle.getString("messageId");
		String fromUri = bundle.getString("fromUri");
		ProviderUtil.updateGroupDeliveryMessageStatus(AppContext.getContext(), msgId, fromUri);
	}

	/**
	 * Runs for what code 116. Missing int keys read as 0, so a sender that omits "retrycnt"
	 * records a retry count of 0.
	 */
	private void handleChatStatusUpdate(Message msg) {
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleChatStatusUpdate");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleChatStatusUpdate");
			return;
		}

		String msgId = bundle.getString("messageId");
		int status = bundle.getInt("status");
		int retryCnt = bundle.getInt("retrycnt");
		ProviderUtil.updateChatMessageStatus(AppContext.getContext(), msgId, status, retryCnt);
	}

	/**
	 * Runs for what code 117. A missing "isDeliveredStatus" key reads as false.
	 */
	private void handleChatNotificationStatusUpdate(Message msg) {
		if (msg == null) {
			AppLog.logDebug(TAG,"message is null in handleChatNotificationStatusUpdate");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG,"bundle is null in handleChatNotificationStatusUpdate");
			return;
		}

		String msgId = bundle.getString("messageId");
		boolean deliveryD = bundle.getBoolean("isDeliveredStatus");
		int status = bundle.getInt("status");
		ProviderUtil.updateChatNotificationStatus(AppContext.getContext(), msgId, deliveryD, status);
	}

	@Override
	public void addMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> addHashMap) {
		// Despite the add name, this posts what code 106, which handleMmsUpdate2 applies as
		// updates. saveMmsEvents is the method whose code leads to inserts.
		Message message = handler.obtainMessage(106);
		message.setData(prepareMmsBundle(addHashMap));
		handler.sendMessage(message);
	}

	@Override
	public void saveMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> saveHashMap) {
		// Posts what code 107, whose handler inserts every MMS in the map.
		AppLog.logWarning(TAG, "Enter updateDBForMmsAdd");
		Message message = handler.obtainMessage(107);
		message.setData(prepareMmsBundle(saveHashMap));
		handler.sendMessage(message);
	}

	@Override
	public void deleteMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> deleteHashMap) {
		// Posts what code 108. The handler parses the outer keys as native ids and the inner keys
		// go along with them into the event id lookup.
		Message message = handler.obtainMessage(108);
		message.setData(prepareMmsBundle(deleteHashMap));
		handler.sendMessage(message);
	}

	/**
	 * Runs synchronously on the caller's thread. It summarizes the newest chat row for the number
	 * outside any group (group_id -1). It returns null when there is no such row or the first
	 * query fails before the event is built.
	 */
	@Override
	public ConversationEvent getEventByKey(String number_key) {
		int unreadCount = 0;
		Cursor chatCursor = null;
		ConversationEvent chatEvent = null;
		AppLog.logWarning(TAG, "Enter getLastChatEventForNumber number : " + number_key);

		try {
			chatCursor = AppContext.getContext().getContentResolver().query(UriContract.Chat.contentUri, null,
					"number = ? AND group_id = ?", new String[] { number_key, "-1"}, "timestamp DESC");

			if (chatCursor != null && chatCursor.getCount() > 0) {
				chatCursor.moveToFirst();

				chatEvent = new ConversationEvent();
				chatEvent.reason = 0;
				// duration is set to 4 on this path (7 for long chat, 3 for MMS, 1 or 10 for SMS),
				// and callId holds the row's locked column.
				chatEvent.duration = 4;
				chatEvent.state = chatCursor.getInt(chatCursor.getColumnIndex("chat_type"));
				chatEvent.direction = 1;
				chatEvent.label = chatCursor.getString(chatCursor.getColumnIndex("chat_text"));
				chatEvent.timestamp = chatCursor.getLong(chatCursor.getColumnIndex("timestamp"));
				chatEvent.callId = chatCursor.getInt(chatCursor.getColumnIndex("locked"));
				// The read column is inverted into a fallback unread value: read 1 gives 0, any
				// other value gives 1. That fallback is kept only if the unread-count query below
				// returns no row.
				int ct = chatCursor.getInt(chatCursor.getColumnIndex("read"));
				if (ct == 1){
					ct = 0;
				}else{
					ct = 1;
				}
				unreadCount = ct;

				Cursor chatUnreadCursor = null;
				try {
					// A failure in this query is logged, and the fallback taken from the read
					// column stays in place.
					chatUnreadCursor = AppContext.getContext().getContentResolver().query(UriContract.chatUnreadCountUri, null, 
							null, new String[] { number_key }, null);

					if (chatUnreadCursor != null && chatUnreadCursor.getCount() > 0) {
						chatUnreadCursor.moveToFirst();
						unreadCount = chatUnreadCursor.getInt(chatUnreadCursor.getColumnIndex("unread_count"));
					}
				} catch (Exception e) {
					AppLog.logVerbose(TAG, e.toString());
				} finally {
					if (chatUnreadCursor != null) {
						chatUnreadCursor.close();
					}
				}

				chatEvent.unread = unreadCount;
			}
		} catch (Exception e) {
			AppLog.logVerbose(TAG, e.toString());
		} finally {
			if (chatCursor != null) {
				chatCursor.close();
			}
		}

		AppLog.logWarning(TAG, "Exit getLastChatEventForNumber unreadCount : " + unreadCount);
		return chatEvent;
	}

	/**
	 * Same shape as getEventByKey but for the long chat table, with name matched against the
	 * number column. reason is set twice and ends up as the attachment type derived from
	 * content_type. An exception from the unread-count query reaches the outer catch, and the
	 * event built so far is still returned, without its unread value set.
	 */
	@Override
	public ConversationEvent getEventByName(String name) {
		AppLog.logWarning(TAG, "Enter getLastLongChatEventForNumber number : " + name);
		int unreadCount = 0;
		Cursor longChatCursor = null;
		ConversationEvent longChatEvent = null;

		try {
			longChatCursor = AppContext.getContext().getContentResolver().query(UriContract.LongChat.contentUri, null,
					"number = ? AND group_id = ? ", new String[] { name, "-1" }, "timestamp DESC");

			if (longChatCursor != null && longChatCursor.getCount() > 0) {
				longChatCursor.moveToFirst();
				longChatEvent = new ConversationEvent();
				longChatEvent.reason = 0;
				longChatEvent.duration = 7;
				longChatEvent.state = longChatCursor.getInt(longChatCursor.getColumnIndex("chat_type"));
				longChatEvent.direction = 1;
				longChatEvent.label = longChatCursor.getString(longChatCursor.getColumnIndex("chat_text"));
				longChatEvent.timestamp = longChatCursor.getLong(longChatCursor.getColumnIndex("timestamp"));
				longChatEvent.reason = AttachmentInfo.getAttachmentType(longChatCursor.getString(longChatCursor
						.getColumnIndex("content_type")));
				longChatEvent.callId = longChatCursor.getInt(longChatCursor.getColumnIndex("locked"));
				// Same inversion as for chat: read 1 gives a fallback of 0 and any other value
				// gives 1, until the count query replaces it.
				int read = longChatCursor.getInt(longChatCursor.getColumnIndex("read"));
				if (read == 1){
					read = 0;
				}else{
					read = 1;
				}
				unreadCount = read;
				Cursor longChatUnreadCursor = AppContext.getContext().getContentResolver().query(UriContract.longchatUnreadCountUri,
						null, null, new String[] { name }, null);
				try {
					if (longChatUnreadCursor != null && longChatUnreadCursor.getCount() > 0) {
						longChatUnreadCursor.moveToFirst();
						unreadCount = longChatUnreadCursor.getInt(longChatUnreadCursor
								.getColumnIndex("unread_count"));
					}
				} finally {
					if (longChatUnreadCursor != null) {
						longChatUnreadCursor.close();
					}
				}
				longChatEvent.unread = unreadCount;
			}
		} catch (Exception e) {
			AppLog.logVerbose(TAG, e.toString());
		} finally {
			if (longChatCursor != null) {
				longChatCursor.close();
			}
		}

		AppLog.logWarning(TAG, "Exit getLastLongChatEventForNumber unreadCount : " + unreadCount);
		return longChatEvent;
	}

	/*
	 * Handle default number update for sms and mms both under contact
	 */
	private void handleDefaultNumUpdate(Message msg) {
		// Runs for what code 112. After the provider update it broadcasts
		// ACTION_DEFAULT_NUMBER_UPDATE with no extras; the number and contact are not carried in
		// the intent.
		AppLog.logDebug(TAG, "Enter handleDefaultNumUpdate");
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleDefaultNumUpdate");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleDefaultNumUpdate");
			return;
		}

		String number = bundle.getString("number");
		int contactId = bundle.getInt("contactId");
		boolean isDefNumber = bundle.getBoolean("isDefaultMessagingNumber");
		ProviderUtil.updateDefaultNumberForContact(AppContext.getContext(), number, contactId, isDefNumber);
		Intent intent = new Intent("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE");
		AppContext.getContext().sendBroadcast(intent);
	}


	/**
	 * Public and synchronous. handleDeleteEvent calls it before deleting the row, so the lookup
	 * runs while the event still exists.
	 */
	public String getNumberForEvent(int id, int type) {
		return ProviderUtil.getNumberByEventId(AppContext.getContext(), id, type);
	}

	/**
	 * Runs for what code 124. It reads the same bundle keys and sends the same broadcast as
	 * handleDefaultNumUpdate, but removes the default number instead of setting it.
	 */
	private void handleRemoveDefaultNumber(Message msg) {
		AppLog.logWarning(TAG, "Enter handleRemoveDefaultNumber : message : " + msg);
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleRemoveDefaultNumber");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG,"bundle is null in handleRemoveDefaultNumber");
			return;
		}

		String number = bundle.getString("number");
		int contactId = bundle.getInt("contactId");
		boolean isDefNumber = bundle.getBoolean("isDefaultMessagingNumber");
		ProviderUtil.removeDefaultNumberForContact(AppContext.getContext(), number, contactId, isDefNumber);
		Intent intent = new Intent("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE");
		AppContext.getContext().sendBroadcast(intent);
	}

	/**
	 * Runs for what code 125. The history store's label update runs after the provider marks the
	 * rows read, and the notification broadcast comes last.
	 */
	private void handleMarkAllAsRead(Message msg) {
		AppLog.logWarning(TAG, "Enter handleMarkAllAsRead");
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleMarkAllAsRead");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG,"bundle is null in handleMarkAllAsRead");
			return;
		}
		String number = bundle.getString("number");
		int contactId = bundle.getInt("contactId");

		ProviderUtil.markAllAsRead(AppContext.getContext(), number, contactId);
		Engine.initPlugins().getChatSettings().updateLabel(contactId, number);
		MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
	}

	/**
	 * Runs for what code 129. Unlike handleMarkAllAsRead, no history store update is made here.
	 */
	private void handleMarkAllAsReadForGroup(Message msg) {
		AppLog.logWarning(TAG, "Enter handleMarkAllAsReadForGrp");
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleMarkAllAsReadForGrp");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleMarkAllAsReadForGrp");
			return;
		}

		int groupId = bundle.getInt("groupId");
		ProviderUtil.markAllEventForGrpAsRead(AppContext.getContext(), groupId);
		MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
	}

	/**
	 * 
	 * @param key The key is a number.
	 * @return The event.
	 */
	@Override
	public ConversationEvent findEvent(String key) {
		// Synchronous lookup of the newest SMS row whose number equals key. Unlike the chat, long
		// chat and MMS lookups, the query has no group_id filter, so group rows are included.
		// duration is 10 when sms_path is 2 and 1 otherwise.
		AppLog.logWarning(TAG, "Enter getLastSmsEventForNumber number : " + key);
		ConversationEvent smsEvent = null;
		int unreadCount = 0;

		Cursor smsCursor = null;
		try {
			smsCursor = AppContext.getContext().getContentResolver().query(UriContract.Sms.contentUri, null, "number = ? ",
					new String[] { key }, "timestamp DESC");

			if (smsCursor != null && smsCursor.getCount() > 0) {
				smsCursor.moveToFirst();
				smsEvent = new ConversationEvent();
				smsEvent.reason = 0;
				smsEvent.reason = 0;
				smsEvent.state = smsCursor.getInt(smsCursor.getColumnIndex("sms_type"));
				smsEvent.direction = 1;
				smsEvent.label = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));
				smsEvent.timestamp = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));
				smsEvent.callId = smsCursor.getInt(smsCursor.getColumnIndex("locked"));
				// This fallback unread value from the read column is replaced by the count from
				// smsUnreadCountUri whenever that query returns a row.
				int value =  smsCursor.getInt(smsCursor.getColumnIndex("read"));

				if (value == 1){
					value = 0;
				}else{
					value = 1;
				}

				unreadCount = value;
				if (smsCursor.getInt(smsCursor.getColumnIndex("sms_path")) == 2) {
					smsEvent.duration = 10;
				} else {
					smsEvent.duration = 1;
				}

				Cursor smsUnreadCursor = AppContext.getContext().getContentResolver()
						.query(UriContract.smsUnreadCountUri, null, null, new String[] { key }, null);

				try {
					if (smsUnreadCursor != null && smsUnreadCursor.getCount() > 0) {
						smsUnreadCursor.moveToFirst();
						unreadCount = smsUnreadCursor.getInt(smsUnreadCursor.getColumnIndex("unread_count"));
					}
				} finally {
					if (smsUnreadCursor != null) {
						smsUnreadCursor.close();
					}
				}
				smsEvent.unread = unreadCount;
			}
		} catch (Exception e) {
			AppLog.logVerbose(TAG, e.toString());
		} finally {
			if (smsCursor != null) {
				smsCursor.close();
			}
		}

		AppLog.logWarning(TAG, "Exit getLastSmsEventForNumber unreadCount : " + unreadCount);
		return smsEvent;
	}

	/**
	 * 
	 * @param key The key is a number.
	 * @return The event.
	 */
	@Override
	public ConversationEvent removeEvent(String key) {
		// Despite its name this only reads and deletes nothing. It summarizes the newest MMS row
		// for key outside any group. There is no read-column fallback here, so unread stays 0 when
		// the count query returns no row.
		AppLog.logWarning(TAG, "Enter getLastMmsEventForNumber number : " + key);
		int unreadCount = 0;
		Cursor mmsCursor = null;
		ConversationEvent mmsEvent = null;

		try {
			mmsCursor = AppContext.getContext().getContentResolver().query(UriContract.Mms.contentUri, null,
					"number = ? AND group_id = ?", new String[] { key, "-1" }, "timestamp DESC");

			if (mmsCursor != null && mmsCursor.getCount() > 0) {
				mmsCursor.moveToFirst();
				mmsEvent = new ConversationEvent();
				mmsEvent.duration = 3;
				mmsEvent.state = mmsCursor.getInt(mmsCursor.getColumnIndex("mms_type"));
				mmsEvent.direction = 1;
				String mmsSubject = mmsCursor.getString(mmsCursor.getColumnIndex("mms_sub"));
				String mmsText = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));
				// With a subject the label is the subject followed directly by the text, so
				// subject "Hi" and text "there" give "Hithere". An empty or null subject leaves
				// the text alone.
				if (mmsSubject != null && !mmsSubject.isEmpty()) {
					mmsText = mmsSubject;
					mmsText += mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));
				}
				mmsEvent.label = mmsText;
				mmsEvent.timestamp = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));
				mmsEvent.callId = mmsCursor.getInt(mmsCursor.getColumnIndex("locked"));
				String attachmentTypeTxt = mmsCursor.getString(mmsCursor.getColumnIndex("attachment_ct"));
				// When attachment_ct is null, reason is left at whatever value ConversationEvent
				// starts with.
				if (attachmentTypeTxt != null) {
					mmsEvent.reason = AttachmentInfo.getAttachmentType(attachmentTypeTxt);
				}
				Cursor mmsUnreadCursor = AppContext.getContext().getContentResolver()
						.query(UriContract.mmsUnreadCountUri, null, null, new String[] { key }, null);
				try {
					if (mmsUnreadCursor != null) {
						if (mmsUnreadCursor.getCount() > 0) {
							mmsUnreadCursor.moveToFirst();
							unreadCount = mmsUnreadCursor.getInt(mmsUnreadCursor.getColumnIndex("unread_count"));
						}
					}
				} finally {
					if (mmsUnreadCursor != null) {
						mmsUnreadCursor.close();
					}
				}
				mmsEvent.unread = unreadCount;
			}
		} catch (Exception e) {
			AppLog.logVerbose(TAG, e.toString());
		} finally {
			if (mmsCursor != null) {
				mmsCursor.close();
			}
		}

		AppLog.logWarning(TAG, "Exit getLastMmsEventForNumber unreadCount : " + unreadCount);
		return mmsEvent;
	}

	/**
	 * Runs for what code 126; it takes no bundle data.
	 */
	private void handleMarkSendingMessagesAsFailed() {
		AppLog.logDebug(TAG, "Enter handleMarkSendingMessagesAsFailed");
		ProviderUtil.markAllSendingMessagesAsFailed(AppContext.getContext());
	}

	@Override
	public int createGroup(Participant participant) {
		// Synchronous: it calls ProviderUtil.createGroup directly, without the handler, and
		// returns the id it produces.
		AppLog.logDebug(TAG, "Enter createGroup");
		int groupId = ProviderUtil.createGroup(AppContext.getContext(), participant);
		return groupId;
	}

	@Override
	public void markNumbersRead(HashSet<NgnPhoneNumber> members, int groupId, boolean shouldAdd) {
		// Despite the name, this adds or removes group members. shouldAdd is passed to
		// updateGroupMembers together with the set and the group id, synchronously on the caller's
		// thread.
		AppLog.logWarning(TAG, "Enter updateGroupMembers groupId: " + groupId + " Add:" + shouldAdd);
		ProviderUtil.updateGroupMembers(AppContext.getContext(), members, groupId, shouldAdd);
	}

	private void sendDBUpdateBroadcast(boolean is_db_reset, boolean is_delete, String number,
			int groupId, boolean is_contact_update, int event_id, int event_type, DbChangeType dbChngType) {
		// Sends ACTION_DB_UPDATE only when TelephonyUtils reports the conversation as active. A
		// positive groupId is checked as a group, otherwise a non-null number is checked, and with
		// neither nothing is sent. Every caller in this class passes is_delete true, which adds
		// "no_refresh".
		AppLog.logDebug(TAG, "Enter sendDBUpdateBroadcast");
		Intent intent;

		boolean isNumberFromActiveCdv = false;
		if (groupId > 0) {
			isNumberFromActiveCdv = TelephonyUtils.isGroupIdFromActiveGCdv(groupId);
		} else if (number != null){
			isNumberFromActiveCdv = TelephonyUtils.isNumberFromActiveCdv(number);
		}
		if (isNumberFromActiveCdv) {
			AppLog.logDebug(TAG, "isNumberFromActiveCDV");
			intent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE");

			if (is_db_reset) {
				intent.putExtra("needs_refresh", true);
			}
			if (is_delete) {
				intent.putExtra("no_refresh", true);
			}
			// Any positive groupId marks the broadcast as group related, the same test used above
			// to choose which active check runs.
			intent.putExtra("is_group_rltd_update", groupId > 0 ? true : false);
			intent.putExtra("is_contact_update", is_contact_update);
			intent.putExtra("event_id", event_id);
			intent.putExtra("event_type", event_type);
			// Sent as the enum ordinal, so reordering DbChangeType changes the number receivers
			// get.
			intent.putExtra("db_change_type", dbChngType.ordinal());

			AppContext.getContext().sendBroadcast(intent);
		}
	}

	private void handleInsertDeferredMessage(Message msg) {
		// Runs for what code 130. The entry is read from "deferred_message", and a missing entry
		// passes null on to ProviderUtil.
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleInsertLongChatEvent");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleInsertLongChatEvent");
			return;
		}

		NgnEventDeferred dbEntry = bundle.getParcelable("deferred_message");
		ProviderUtil.insertDeferredMessage(AppContext.getContext(), dbEntry);
	}

	@Override
	public void loadSmsEvents(HashMap<Integer, NgnEventSMS> addHashMap) {
		// Shares prepareSmsBundle and the "update" key with setSmsEvents but posts what code 131,
		// so handleSmsUpdateReadUsingBundle applies read-state updates and totals the unread
		// counts.
		AppLog.logDebug(TAG, "Enter updateDBForSmsReadUpdate ");
		Bundle bundle = prepareSmsBundle(addHashMap, "update");
		Message message = handler.obtainMessage(131);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public void loadMmsEvents(HashMap<Integer, NgnEventMms> addHashMap) {
		// Posts what code 132 with the flat bundle from prepareMmsUpdateReadBundle, which is one
		// level shallower than the nested bundles prepareMmsBundle builds for the other MMS paths.
		AppLog.logDebug(TAG, "Enter updateDBForSmsReadUpdate ");
		Bundle bundle = prepareMmsUpdateReadBundle(addHashMap);
		Message message = handler.obtainMessage(132);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Puts each event into an inner bundle under the decimal string of its id, then nests that
	 * bundle under flag. A null or empty map still yields the flag key with an empty inner bundle,
	 * which the handlers treat as nothing to do. Example: {42 -> sms} with flag "add" becomes
	 * {"add": {"42": sms}}.
	 */
	private Bundle prepareSmsBundle(HashMap<Integer, NgnEventSMS> addHashMap, String flag) {
		AppLog.logDebug(TAG, "Enter prepareSmsBundle ");
		Bundle smsEventBundle = new Bundle();
		Bundle tempBundle = new Bundle();

		if (addHashMap != null && addHashMap.size() > 0) {
			for(Integer messageId : addHashMap.keySet()) {
				NgnEventSMS ngnEventSMS = addHashMap.get(messageId);
				smsEventBundle.putParcelable(messageId+"", ngnEventSMS);
			}
		}
		tempBundle.putBundle(flag, smsEventBundle);

		AppLog.logDebug(TAG, "Exit prepareSmsBundle ");
		return tempBundle;
	}

	/**
	 * Builds a two-level bundle: outer keys are decimal id strings, and inner keys are each
	 * NgnPhoneNumber's getNumber() string. The map must be non-null because it is iterated
	 * directly. Numbers whose getNumber() strings are equal collapse into one inner entry.
	 */
	private Bundle prepareMmsBundle(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> addHashMap) {
		AppLog.logWarning(TAG, "Enter prepareMmsBundle");
		Bundle addMmsBundle = new Bundle();
		for(Integer messageId : addHashMap.keySet()) {
			HashMap<NgnPhoneNumber, NgnEventMms> map = addHashMap.get(messageId);
			Bundle nestedBundle = new Bundle();
			for (NgnPhoneNumber number : map.keySet()) {
				nestedBundle.putParcelable(number.getNumber(), map.get(number));
			}
			// The nested Bundle is stored as a Parcelable, and the MMS handlers read it back with
			// get() and a Bundle cast.
			addMmsBundle.putParcelable(messageId+"", nestedBundle);
		}
		AppLog.logWarning(TAG, "Exit prepareMmsBundle");
		return addMmsBundle;
	}

	/**
	 * Example: {7 -> mms} becomes {"update": {"7": mms}}. A null or empty map gives an empty
	 * "update" bundle.
	 */
	private Bundle prepareMmsUpdateReadBundle(HashMap<Integer, NgnEventMms> addHashMap) {
		AppLog.logDebug(TAG, "Enter prepareMmsUpdateReadBundle ");
		Bundle mmsEventBundle = new Bundle();
		Bundle tempBundle = new Bundle();

		if (addHashMap != null && addHashMap.size() > 0) {
			for(Integer messageId : addHashMap.keySet()) {
				NgnEventMms ngnEventMms = addHashMap.get(messageId);
				mmsEventBundle.putParcelable(messageId+"", ngnEventMms);
			}
		}

		tempBundle.putBundle("update", mmsEventBundle);

		AppLog.logDebug(TAG, "Exit prepareMmsUpdateReadBundle ");

		return tempBundle;
	}

	@Override
	public void mergeCallEvents( HashMap<Integer, NgnEventCall> addHashMap, 
			HashMap<Integer, NgnEventCall> deleteHashMap, ArrayList<NgnEventCall> updateCallLog) {
		// Posts what code 102. The handler applies the three collections together, in the fixed
		// order adds, deletes, then updates.
		AppLog.logWarning(TAG, "Enter updateDBForCallUpdate");

		Bundle bundle = prepareCallUpdateBundle(addHashMap, deleteHashMap, updateCallLog);
		Message message = handler.obtainMessage(102);
		message.setData(bundle);
		handler.sendMessage(message);

		AppLog.logWarning(TAG, "Exit updateDBForCallUpdate");
	}

	@Override
	public void diffCallEvents(HashMap<Integer, NgnEventCall> addHashMap, HashMap<Integer, NgnEventCall> deleteHashMap,
			ArrayList<NgnEventCall> updateCallLog) {
		// Builds the same bundle as mergeCallEvents but applies it right away on the caller's
		// thread, bypassing the queue. It can therefore run at the same time as a queued call
		// update.
		AppLog.logWarning(TAG, "Enter updateDBForCallUpdateOnReboot");

		Bundle bundle = prepareCallUpdateBundle(addHashMap, deleteHashMap, updateCallLog);

		if (bundle != null) {
			handleCallUpdateUsingBundle(bundle);
		}

		AppLog.logWarning(TAG, "Exit updateDBForCallUpdateOnReboot");
	}

	/**
	 * Always writes all three keys, each possibly empty. Adds and deletes are keyed by their map
	 * keys. Updates are keyed by each event's direction field, so two update events with the same
	 * direction keep only the later one.
	 */
	private Bundle prepareCallUpdateBundle(HashMap<Integer, NgnEventCall> addHashMap,
			HashMap<Integer, NgnEventCall> deleteHashMap, ArrayList<NgnEventCall> updateCallLog) {
		AppLog.logWarning(TAG, "Enter prepareCallUpdateBundle");
		Bundle callsToBeAddedBundle = new Bundle();
		Bundle callsToBeDeletedBundle = new Bundle();
		Bundle callsToBeUpdatedBundle = new Bundle();
		Bundle tempBundle = new Bundle();

		if (addHashMap != null && addHashMap.size() > 0) {
			for(Integer messageId : addHashMap.keySet()) {
				NgnEventCall ngnEventCall = addHashMap.get(messageId);
				callsToBeAddedBundle.putParcelable(messageId+"", ngnEventCall);
			}
		}

		tempBundle.putBundle("add", callsToBeAddedBundle);

		if (deleteHashMap != null && deleteHashMap.size() > 0) {
			for(Integer messageId : deleteHashMap.keySet()) {
				NgnEventCall ngnEventCall = deleteHashMap.get(messageId);
				callsToBeDeletedBundle.putParcelable(messageId+"", ngnEventCall);
			}
		}

		tempBundle.putBundle("delete", callsToBeDeletedBundle);

		if (updateCallLog != null && updateCallLog.size() > 0) {
			for (NgnEventCall ngnEventCall : updateCallLog) {
				callsToBeUpdatedBundle.putParcelable(ngnEventCall.direction+"", ngnEventCall);
			}
		}

		tempBundle.putBundle("update", callsToBeUpdatedBundle);
		AppLog.logWarning(TAG, "Exit prepareCallUpdateBundle");

		return tempBundle;
	}

	/*
	 * Handle Call Update in DB
	 * @param Message
	 */
	private void handleCallUpdate2(Message msg) {
		// Runs for what code 102, which mergeCallEvents posts.
		AppLog.logDebug(TAG, "handleCallUpdate(message)");
		if (msg != null && msg.getData() != null) {
			handleCallUpdateUsingBundle(msg.getData());
		}
	}

	/**
	 * Any key other than "add" or "delete" is read as the update list, which matches the three
	 * keys prepareCallUpdateBundle writes.
	 */
	private void handleCallUpdateUsingBundle(Bundle bundle) {
		AppLog.logWarning(TAG, "Enter handleCallUpdateUsingBundle");

		HashMap<Integer, NgnEventCall> addEventCallMap = new HashMap<Integer, NgnEventCall>();
		HashMap<Integer, NgnEventCall> deleteEventCallMap = new HashMap<Integer, NgnEventCall>();
		ArrayList<NgnEventCall> UpdateEventCallList = new ArrayList<NgnEventCall>();

		for (String key : bundle.keySet()) {
			if (key.equals("add")) {
				Bundle callsToBeAddedBundle = bundle.getBundle(key);
				for (String msg_id : callsToBeAddedBundle.keySet()) {
					NgnEventCall ngnEventCall = callsToBeAddedBundle.getParcelable(msg_id);
					addEventCallMap.put(Integer.valueOf(msg_id), ngnEventCall);
				}
			} else if (key.equals("delete")) {
				Bundle callsToBeDeletedBundle = bundle.getBundle(key);
				for (String msg_id : callsToBeDeletedBundle.keySet()) {
					NgnEventCall ngnEventCall = callsToBeDeletedBundle.getParcelable(msg_id);
					deleteEventCallMap.put(Integer.valueOf(msg_id), ngnEventCall);
				}
			} else {
				Bundle callsToBeUpdatedBundle = bundle.getBundle(key);
				for (String msg_id : callsToBeUpdatedBundle.keySet()) {
					NgnEventCall ngnEventCall = callsToBeUpdatedBundle.getParcelable(msg_id);
					UpdateEventCallList.add(ngnEventCall);
				}
			}
		}

		if (addEventCallMap != null && addEventCallMap.size() > 0) {
			for(Integer messageId : addEventCallMap.keySet()) {
				NgnEventCall ngnEventCall = addEventCallMap.get(messageId);
				AppLog.logInfo(TAG, "Call event added for number : " + ngnEventCall.number);

				// While the local call log cache is not empty, added calls are not inserted
				if (NativeService.callLogIds != null && NativeService.callLogIds.size() > 0) {
					// Only the contains-and-remove pair runs under the set's lock. The id looked
					// up is the event's direction field. While the set holds any id, every add in
					// the batch is skipped, whether or not its own id is found.
					synchronized (NativeService.callLogIds) {
						if (NativeService.callLogIds.contains(ngnEventCall.direction)) {
							AppLog.logDebug(TAG, "mNgnEventCall.callId " + ngnEventCall.direction + " found in local cache, removing it");
							NativeService.callLogIds.remove(ngnEventCall.direction);
							AppLog.logWarning(TAG, "NativeService.mCallLogUri.size() : " + NativeService.callLogIds.size());
						}
					}
					continue;
				}

				// Only events with accountId 1 are inserted here; every other event is logged and
				// skipped.
				if (ngnEventCall.accountId == 1) {
					ProviderUtil.insertCallEventToDB(AppContext.getContext(), ngnEventCall, ngnEventCall.number);
				} else {
					AppLog.logInfo(TAG, "Call Path is not Cellular which is already inserted");
				}
			}
		}

		if (deleteEventCallMap != null && deleteEventCallMap.size() > 0) {
			for(Integer messageId : deleteEventCallMap.keySet()) {
				// Map keys are native ids, mapped here to app event ids with type 2.
				int eventId = ProviderUtil.getSmartChatEventIdFromNativeId(AppContext.getContext(), messageId, 
						2, null);

				NgnEventCall ngnEventCall = deleteEventCallMap.get(messageId);

				// Stays 0 if no conversation detail row is found or the query throws, and 0 is
				// then passed as the event type to the delete.
				int eventType = 0;
				Cursor callsCursor = null;
				try {
					callsCursor = AppContext.getContext().getContentResolver().query(UriContract.ConversationDetail.contentUri, 
							null, "event_id = ? and (event_type=? or event_type=? or event_type=?)",
							new String[] { eventId+"", "2", "8"}, null);

					if (callsCursor != null && callsCursor.getCount() > 0) {
						callsCursor.moveToFirst();
						eventType = callsCursor.getInt(callsCursor.getColumnIndex("event_type"));
						AppLog.logDebug(TAG, "CallsToBeDeleted eventType " + eventType);
					}
				} catch (Exception e) {
					AppLog.logVerbose(TAG, e.toString());
				} finally {
					if (callsCursor != null) {
						callsCursor.close();
					}
				}

				// Call events always belong to a single-number conversation
				int rowsDeleted = ProviderUtil.deleteEventFromDB(AppContext.getContext(), -1, 
						ngnEventCall.number, eventId, eventType, false, false);

				// The history store call and both broadcasts need a number and at least one
				// removed row. The broadcast reports type 2 whatever type was stored.
				if (ngnEventCall.number != null && rowsDeleted > 0) {
					Engine.initPlugins().getChatSettings().addNumber(new NgnPhoneNumber(ngnEventCall.number));
					sendDBUpdateBroadcast(false, true, ngnEventCall.number, -1, false, eventId, 2, DbChangeType.DELETE);
					MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
				}
			}
		}

		if (UpdateEventCallList != null && UpdateEventCallList.size() > 0) {
			HashMap<NgnPhoneNumber, Integer> unreadCountMap = new HashMap<NgnPhoneNumber, Integer>();
			for(NgnEventCall call : UpdateEventCallList) {
				// For each call whose read update changed a row, its isRead value is added to the
				// total for its number, and the totals go to the history store in one call.
				// Example: two updated calls for one number, each with isRead 1, give a total of
				// 2.
				int success = ProviderUtil.updateCallReadStatus(AppContext.getContext(), call);
				if (success > 0) {
					MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
					NgnPhoneNumber key = new NgnPhoneNumber(call.number);
					Integer unreadCount = unreadCountMap.get(key);
					if (unreadCount == null){
						unreadCount = 0;
					}
					unreadCountMap.put(key, unreadCount + call.isRead);
				}
			}
			if (unreadCountMap.size() > 0) {
				Engine.initPlugins().getChatSettings().addCounts(unreadCountMap);
			}
		}

		AppLog.logWarning(TAG, "Exit handleCallUpdateUsingBundle");
	}

	@Override
	public void addVoiceEvent(NgnEventVoiceChat dbEntry) {
		// GENERAL_EVENT_UPDATED is read with NgnConfigKeys.generalEventUpdated as its default.
		// When the flag is false the row is inserted synchronously with flag false. When it is
		// true the entry is queued as what code 118 and inserted on the handler thread with flag
		// true.
		if (!Engine.initPlugins().getConfig().getBoolean("GENERAL_EVENT_UPDATED", NgnConfigKeys.generalEventUpdated)) {
			// Insert directly when the flag is off
			ProviderUtil.insertVoiceChatEventToDB(AppContext.getContext(), dbEntry, false);
		} else {
			Message message = handler.obtainMessage(118);
			Bundle bundle = new Bundle();
			bundle.putParcelable("voice_chat", dbEntry);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	@Override
	public void addCallEvent(NgnEventCall dbEntry) {
		// Same switch as addVoiceEvent: the row is inserted synchronously when the flag is off, or
		// queued as what code 135 under "wifi_call" when it is on. Both branches call
		// insertCallEventToDB with the same arguments.
		if (!Engine.initPlugins().getConfig().getBoolean("GENERAL_EVENT_UPDATED", NgnConfigKeys.generalEventUpdated)) {
			// Insert directly when the flag is off
			ProviderUtil.insertCallEventToDB(AppContext.getContext(), dbEntry, dbEntry.number);
		} else {
			Message message = handler.obtainMessage(135);
			Bundle bundle = new Bundle();
			bundle.putParcelable("wifi_call", dbEntry);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * Runs for what code 118. This is the only path that inserts a voice chat with the flag true.
	 */
	private void handleInsertVoiceChatEvent(Message msg) {
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleInsertVoiceChatEvent");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleInsertVoiceChatEvent");
			return;
		}

		NgnEventVoiceChat dbEntry = bundle.getParcelable("voice_chat");
		ProviderUtil.insertVoiceChatEventToDB(AppContext.getContext(), dbEntry, true);
	}

	/**
	 * Runs for what code 135. When the "wifi_call" parcel is missing, dbEntry is null and reading
	 * dbEntry.number throws NullPointerException on the handler thread.
	 */
	private void handleInsertWifiCallEvent(Message msg) {
		if (msg == null) {
			AppLog.logDebug(TAG, "message is null in handleInsertVoiceChatEvent");
			return;
		}

		Bundle bundle = msg.getData();

		if (bundle == null) {
			AppLog.logDebug(TAG, "bundle is null in handleInsertVoiceChatEvent");
			return;
		}

		NgnEventCall dbEntry = bundle.getParcelable("wifi_call");
		ProviderUtil.insertCallEventToDB(AppContext.getContext(), dbEntry, dbEntry.number);
	}
	
	@Override
	public int countNumbers(Context context, LinkedHashSet<NgnPhoneNumber> normalizedSetOfMembers) {
		// Despite the name, this returns the id of an existing group whose member numbers exactly
		// match the given set, or -1 when no group does. It first loads every group_id from the
		// members table, then compares each distinct group's stored numbers with the given ones.
		// The first match found wins, and HashSet iteration order is unspecified.
		AppLog.logDebug(TAG, "getGroupIdWithSameMembers");
		HashSet<String> tempMemberList = new HashSet<String>();
		for (NgnPhoneNumber str : normalizedSetOfMembers) {
			AppLog.logDebug(TAG, "recepient member : " + str.getNumber());
			tempMemberList.add(str.getNumber());
		}
		boolean areMembersMatching = false;
		HashSet<Integer> groupIdSet = new HashSet<Integer>();
		// Logic to compare existing groups with current selection.
		Cursor groupIDCursor = null;
		try {
			groupIDCursor = context.getContentResolver().query(UriContract.GroupMembers.contentUri,
					new String[] { "group_id" }, null, null, null);
			AppLog.logDebug(TAG, "groupMemberIDCursor.getCount() : " + groupIDCursor.getCount());
			// A failure of this first query leaves groupIdSet empty, so the method returns -1.
			if (groupIDCursor != null && groupIDCursor.getCount() > 0) {
				// GroupId list Collection
				while (groupIDCursor.moveToNext()) {
					int memberGroupId = groupIDCursor.getInt(groupIDCursor.getColumnIndex("group_id"));
					AppLog.logDebug(TAG, "memberGroupId : " + memberGroupId);
					groupIdSet.add(memberGroupId);
				}
				AppLog.logDebug(TAG, "groupIdSet Size : " + groupIdSet.size());
			}
		} catch (Exception e) {
			AppLog.logVerbose(TAG, e.toString());
		} finally {
			if (groupIDCursor != null) {
				groupIDCursor.close();
			}
		}

		int groupId = -1;
		if (groupIdSet != null && groupIdSet.size() > 0) {
			for (Integer memberGroupID : groupIdSet) {
				Cursor groupMemberCursor = null;
				try {
					groupMemberCursor = context.getContentResolver().query(UriContract.GroupMembers.contentUri,
							new String[] { "number" },
							"group_id = ?", new String[] { memberGroupID + "" }, null);
					AppLog.logDebug(TAG, "groupMemberCursor.getCount() : " + groupMemberCursor.getCount()
							+ " for Group Id : " + memberGroupID);
					if (groupMemberCursor != null && groupMemberCursor.getCount() > 0) {
						HashSet<String> numberList = new HashSet<String>();
						while (groupMemberCursor.moveToNext()) {
							String number = groupMemberCursor.getString(groupMemberCursor.getColumnIndex("number"));
							AppLog.logDebug(TAG, "member : " + number);
							// Stored numbers pass through NgnPhoneNumber.getNumber() just like the
							// given members, so both sides are compared in the same form.
							NgnPhoneNumber key = new NgnPhoneNumber(number);
							numberList.add(key.getNumber());
						}
						AppLog.logDebug(TAG, "numberList.size() : " + numberList.size());
						AppLog.logDebug(TAG, "tempMemberList.getCount() : " + tempMemberList.size());
						// Both sides are sets, so equal sizes plus containsAll means the sets are
						// equal. For example, {A,B} does not match a group {A,B,C}, because the
						// sizes already differ.
						if (numberList.size() == tempMemberList.size()) {
							areMembersMatching = numberList.containsAll(tempMemberList);
							AppLog.logDebug(TAG, "areMembersMatching : " + areMembersMatching);
							if (areMembersMatching) {
								AppLog.logDebug(TAG, "member matching found for group Id : " + memberGroupID);
								groupId = memberGroupID;
								break;
							}
						}
					}
				} catch (Exception e) {
					AppLog.logVerbose(TAG, e.toString());
				} finally {
					if (groupMemberCursor != null) {
						groupMemberCursor.close();
					}
				}
			}
		}
		AppLog.logDebug(TAG, "groupId : " + groupId);
		return groupId;
	}

	@Override
	public ContactRecord getDraftConversationDetailForGroup(int groupId) {
		// Looks for the group's draft in the MMS table (status 9) first and falls back to the SMS
		// table (status 7) only when none is found. Only the first row of the query that matches
		// is read. Returns null when neither table has a row or both queries fail.
		AppLog.logWarning(TAG, "Enter getDraftConversationDetailForGroup groupId: " + groupId);
		Cursor mmsCursor = null;
		Cursor smsCursor = null;
		ContactRecord record = null;

		try {
			mmsCursor = AppContext.getContext().getContentResolver().query(UriContract.Mms.contentUri, null,
					"group_id = ? AND status = ? ", new String[] { groupId + "", "9" }, null);

			if (mmsCursor != null && mmsCursor.getCount() > 0) {
				AppLog.logWarning(TAG, "getDraftConversationDetailForGroup drafts from mms table");
				record = new ContactRecord();
				mmsCursor.moveToNext();
				int mmsId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
				AppLog.logWarning(TAG, "mmsId : " + mmsId);
				record.rawId = mmsId;
				record.createdAt = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));
				// Fields of ContactRecord are reused here. rawId holds the row id, photoId the
				// locked flag, website the attachment content type, displayName the text and
				// organization the subject. groupId is set to 3, the value the MMS delete paths
				// pass as event type.
				record.accountType = 3;
				record.contactType = 1;
				record.photoId = mmsCursor.getInt(mmsCursor.getColumnIndex("locked"));
				record.groupId = 3;
				record.website = mmsCursor.getString(mmsCursor.getColumnIndex("attachment_ct"));
				String stringUri = mmsCursor.getString(mmsCursor.getColumnIndex("attachment_uri"));
				if (stringUri != null) {
					record.photoUri = Uri.parse(stringUri);
				
				}
				record.displayName = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));
				record.organization = mmsCursor.getString(mmsCursor.getColumnIndex("mms_sub"));
				record.phoneNumbers = numberSet(mmsCursor.getString(mmsCursor.getColumnIndex("number")));
			}
		} catch (Exception e) {
			AppLog.logVerbose(TAG, e.toString());
		} finally {
			if (mmsCursor != null) {
				mmsCursor.close();
			}
		}

		if (record == null) {
			try {
				smsCursor = AppContext.getContext().getContentResolver().query(UriContract.Sms.contentUri, null,
						"group_id = ? AND status = ? ", new String[] { groupId + "", "7" }, null);

				if (smsCursor != null && smsCursor.getCount() > 0) {
					AppLog.logWarning(TAG, "getDraftConversationDetailForGroup drafts from sms table");
					record = new ContactRecord();
					smsCursor.moveToNext();
					int smsId = smsCursor.getInt(smsCursor.getColumnIndex("_id"));
					AppLog.logWarning(TAG, "smsId : " + smsId);
					record.rawId = smsId;
					record.createdAt = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));
					record.accountType = 3;
					record.contactType = 1;
					record.photoId = smsCursor.getInt(smsCursor.getColumnIndex("locked"));

					// groupId is 10 when sms_path is 2 and 1 otherwise, the same rule findEvent
					// uses for duration.
					if (smsCursor.getInt(smsCursor.getColumnIndex("sms_path")) == 2) {
						record.groupId = 10;
					} else {
						record.groupId = 1;
					}
					record.displayName = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));
					record.phoneNumbers = numberSet(smsCursor.getString(smsCursor.getColumnIndex("number")));
				}
			} catch (Exception e) {
				AppLog.logVerbose(TAG, e.toString());
			} finally {
				if (smsCursor != null) {
					smsCursor.close();
				}
			}
		}
		if (record != null) {
			return record;
		}

		AppLog.logDebug(TAG, "Exit getDraftConversationDetailForGroup");
		return record;
	}

	@Override
	public ContactRecord getDraftConversationDetail(int contactId, NgnPhoneNumber mDefaultNumber) {
		// Returns null when mDefaultNumber or its number is null. Otherwise the number is
		// normalized with ProviderUtil.normalizePhoneNumber and then NgnPhoneNumber before the
		// lookup, and drafts are searched in MMS first (status 9), then SMS (status 7). contactId
		// is only logged and is not used in either query.
		AppLog.logWarning(TAG, "Enter getDraftConversationDetail contactId: " + contactId);
		Cursor mmsCursor = null;
		Cursor smsCursor = null;
		ContactRecord record = null;
		AppLog.logWarning(TAG, "getDraftConversationDetail number: "
				+ (mDefaultNumber != null ? mDefaultNumber.getNumber() : "null"));
		String number = null;
		if (mDefaultNumber != null) {
			if (mDefaultNumber.getNumber() != null) {
				number = mDefaultNumber.getNumber();
			}
		}
		if (number == null) {
			AppLog.logDebug(TAG, "getDraftConversationDetail number is null");
			return record;
		}
		String normalizedNumber = ProviderUtil.normalizePhoneNumber(number);
		NgnPhoneNumber phoneNumber = new NgnPhoneNumber(normalizedNumber);
		String userNumber = phoneNumber.getNumber();
		AppLog.logWarning(TAG, "userNumber : " + userNumber);
		try {
			mmsCursor = AppContext.getContext().getContentResolver().query(UriContract.Mms.contentUri, null,
					"number = ? AND status = ?", new String[] { userNumber + "", "9"}, null);

			AppLog.logWarning(TAG, "mmsCursor.getCount() : " + mmsCursor.getCount());

			if (mmsCursor != null && mmsCursor.getCount() > 0) {
				record = new ContactRecord();
				mmsCursor.moveToNext();
				record.rawId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
				record.status = mmsCursor.getInt(mmsCursor.getColumnIndex("status"));
				record.accountType = 3;
				record.website = mmsCursor.getString(mmsCursor.getColumnIndex("attachment_ct"));
				String stringUri = mmsCursor.getString(mmsCursor.getColumnIndex("attachment_uri"));
				// phoneNumbers holds the normalized number on this branch, while the SMS branch
				// uses the row's own number column.
				record.phoneNumbers = numberSet(userNumber);
				record.createdAt = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));
				record.groupId = 3;
				record.contactType = 1;
				if (stringUri != null) {
					record.photoUri = Uri.parse(stringUri);
				}
				record.displayName = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));
				record.organization = mmsCursor.getString(mmsCursor.getColumnIndex("mms_sub"));

				AppLog.logInfo(TAG, "getDraftConversationDetail mmsSubject: " + record.organization + " mmsText : " + record.displayName);
			}
		} catch (Exception e) {
			AppLog.logVerbose(TAG, e.toString());
		} finally {
			if (mmsCursor != null) {
				mmsCursor.close();
			}
		}

		if (record == null) {
			try {
				smsCursor = AppContext.getContext().getContentResolver().query(UriContract.Sms.contentUri, null,
						"number = ? AND status = ?", new String[] { userNumber + "", "7" }, null);

				AppLog.logWarning(TAG, "smsCursor.getCount() : " + smsCursor.getCount());

				if (smsCursor != null && smsCursor.getCount() > 0) {
					record = new ContactRecord();
					smsCursor.moveToNext();
					record.rawId = smsCursor.getInt(smsCursor.getColumnIndex("_id"));
					record.status = smsCursor.getInt(smsCursor.getColumnIndex("status"));
					record.accountType = 3;
					record.displayName = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));

					if (smsCursor.getInt(smsCursor.getColumnIndex("sms_path")) == 2) {
						record.groupId = 10;
					} else {
						record.groupId = 1;
					}
					record.contactType = 1;
					record.displayName = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));
					record.phoneNumbers = numberSet(smsCursor.getString(smsCursor.getColumnIndex("number")));
					record.createdAt = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));
				}
			} catch (Exception e) {
				AppLog.logVerbose(TAG, e.toString());
			} finally {
				if (smsCursor != null) {
					smsCursor.close();
				}
			}
			if (record != null) {
				return record;
			}

			AppLog.logDebug(TAG, "Exit getDraftConversationDetail");
		}

		return record;
	}

	/**
	 * Finds the draft for a group or a single number and deletes it. Returns the row count for a
	 * contact, 1 for a group whenever a draft id was found, and -1 when no draft was found or the
	 * number is null. Unlike getDraftConversationDetailForGroup, the group and contact lookups search SMS before MMS.
	 */
	@Override
	public int deleteDraftEvent(int contactId, NgnPhoneNumber mDefaultNumber, int groupId) {
		AppLog.logWarning(TAG, "Enter deleteDraftEvent.. contactId: " + contactId + " groupId: " + groupId);
		Cursor mmsCursor = null;
		Cursor smsCursor = null;

		int eventId = -1;
		int eventType = -1;
		AppLog.logWarning(TAG, "deleteDraftEvent number: "
				+ (mDefaultNumber != null ? mDefaultNumber.getNumber() : "null"));
		String number = null;
		if (mDefaultNumber != null) {
			if (mDefaultNumber.getNumber() != null) {
				number = mDefaultNumber.getNumber();
			}
		}
		AppLog.logWarning(TAG, "userNumber : " + number);

		// Group drafts are matched by group_id only; number and contactId play no part in finding
		// them.
		if (groupId > 0) {
			boolean draftsFoundForGroup = false;
			try {
				smsCursor = AppContext.getContext().getContentResolver().query(UriContract.Sms.contentUri, null,
						"group_id = ? AND status = ? ", new String[] { groupId + "", "7" }, null);

				if (smsCursor != null && smsCursor.getCount() > 0) {
					AppLog.logWarning(TAG, "deleteDraftEvent for group in sms table.");
					draftsFoundForGroup = true;
					smsCursor.moveToNext();
					eventId = smsCursor.getInt(smsCursor.getColumnIndex("_id"));
					// Type 10 is used for every SMS draft found in this method, whatever the row's
					// sms_path.
					eventType = 10;
				}
			} catch (Exception e) {
				AppLog.logVerbose(TAG, e.toString());
				eventId = -1;
				eventType = -1;
			} finally {
				if (smsCursor != null) {
					smsCursor.close();
				}
			}

			if (!draftsFoundForGroup) {
				try {
					mmsCursor = AppContext.getContext().getContentResolver().query(UriContract.Mms.contentUri, null,
							"group_id = ? AND status = ? ", new String[] { groupId + "", "9" }, null);
					if (mmsCursor != null && mmsCursor.getCount() > 0) {
						AppLog.logWarning(TAG, "deleteDraftEvent for group in mms table.");
						mmsCursor.moveToNext();
						eventId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
						eventType = 3;
					}
				} catch (Exception e) {
					AppLog.logVerbose(TAG, e.toString());
				} finally {
					if (mmsCursor != null) {
						mmsCursor.close();
					}
				}
			}
		} else {
			if (number == null) {
				AppLog.logDebug(TAG, "deleteDraftEvent number is null");
				return -1;
			}
			// Normalized the same way as in getDraftConversationDetail, so the draft found there is the one
			// deleted here.
			String normalizedNumber = ProviderUtil.normalizePhoneNumber(number);
			NgnPhoneNumber phoneNumber = new NgnPhoneNumber(normalizedNumber);
			// number now holds the normalized form, and that form is what the delete below
			// receives.
			number = phoneNumber.getNumber();

			boolean drafsFoundForContact = false;
			try {
				smsCursor = AppContext.getContext().getContentResolver().query(UriContract.Sms.contentUri, null,
						"number = ? AND status = ?", new String[] { number + "", "7" }, null);
				if (smsCursor != null && smsCursor.getCount() > 0) {
					AppLog.logWarning(TAG, "deleteDraftEvent from sms table for contact.");
					drafsFoundForContact = true;
					smsCursor.moveToNext();
					eventId = smsCursor.getInt(smsCursor.getColumnIndex("_id"));
					eventType = 10;
				}
			} catch (Exception e) {
				AppLog.logVerbose(TAG, e.toString());
				if (smsCursor != null) {
					eventId = -1;
					eventType = -1;
				}
			} finally {
				if (smsCursor != null) {
					smsCursor.close();
				}
			}

			if (!drafsFoundForContact) {
				try {
					mmsCursor = AppContext.getContext().getContentResolver().query(UriContract.Mms.contentUri, null,
							"number = ? AND status = ?", new String[] { number + "", "9" }, null);
					if (mmsCursor != null && mmsCursor.getCount() > 0) {
						AppLog.logWarning(TAG, "deleteDraftEvent from mms table for contact.");
						mmsCursor.moveToNext();
						eventId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
						eventType = 3;
					}
				} catch (Exception e) {
					AppLog.logVerbose(TAG, e.toString());
				} finally {
					if (mmsCursor != null) {
						mmsCursor.close();
					}
				}
			}
		}
		AppLog.logWarning(TAG, "deleteDraftEvent eventId : " + eventId);

		// deleting draft from DB
		int rowsDeleted = -1;
		// Zero is a valid row id here; only the -1 value, meaning no draft was found, skips the
		// delete.
		if (eventId > -1) {
			if (groupId <= 0) {
				AppLog.logWarning(TAG, "deleteDraftEvent from DB for contact");
				// Both contactId and the normalized number are passed, together with the type
				// chosen by whichever table held the draft.
				rowsDeleted = ProviderUtil.deleteEventFromDB(AppContext.getContext(), contactId, number, eventId, eventType, false, false);
			} else {
				AppLog.logWarning(TAG, "deleteDraftEvent from DB for group");
				rowsDeleted = 1;
				ProviderUtil.deleteGroupEventFromDB(AppContext.getContext(), groupId, eventId, eventType);
			}
		}
		return rowsDeleted;
	}

	/**
	 * Bound to the background looper from start(). Each what code maps to exactly one handle
	 * method, and unknown codes are ignored.
	 */
	public final class DatabaseHandler extends Handler {
		public DatabaseHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Each handle method reads its own bundle keys. A message posted with one code but
			// another code's bundle layout is still unpacked as if it matched, and missing keys
			// read as 0, false or null.
			switch (msg.what) {
			case 110:
				handleEraseHistory(msg);
				break;
			case 103:
				handleSmsUpdate2(msg);
				break;
			case 104:
				handleSmsAdd2(msg);
				break;
			case 105:
				handleSmsDelete2(msg);
				break;
			case 106:
				handleMmsUpdate2(msg);
				break;
			case 107:
				handleMmsAdd2(msg);
				break;
			case 108:
				handleMmsDelete2(msg);
				break;
			case 113:
				handleInsertChatEvent(msg);
				break;
			case 116:
				handleChatStatusUpdate(msg);
				break;
			case 117:
				handleChatNotificationStatusUpdate(msg);
				break;
			case 111:
				handleLockUnlock(msg);
				break;
			case 112:
				handleDefaultNumUpdate(msg);
				break;
			case 115:
				handleDeleteEvent(msg);
				break;
			case 102:
				handleCallUpdate2(msg);
				break;
			case 124:
				handleRemoveDefaultNumber(msg);
				break;
			case 125:
				handleMarkAllAsRead(msg);
				break;
			case 119:
				handleInsertLongChatEvent(msg);
				break;
			case 121:
				handleLongChatStatusUpdate(msg);
				break;
			case 129:
				handleMarkAllAsReadForGroup(msg);
				break;
			case 126:
				handleMarkSendingMessagesAsFailed();
				break;
			case 130:
				handleInsertDeferredMessage(msg);
				break;
			case 131:
				handleSmsUpdateRead2(msg);
				break;
			case 132:
				handleMmsUpdateRead2(msg);
				break;
			case 133:
				handleGroupDeliveryStatusUpdate(msg);
				break;
			case 118:
				handleInsertVoiceChatEvent(msg);
				break;
			case 135 :
				handleInsertWifiCallEvent(msg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns an empty set for a null number, so the draft records built above always get a
	 * non-null phoneNumbers set.
	 */
	private static LinkedHashSet<NgnPhoneNumber> numberSet(String number) {
		final LinkedHashSet<NgnPhoneNumber> numbers = new LinkedHashSet<NgnPhoneNumber>();
		if (number != null) {
			numbers.add(new NgnPhoneNumber(number));
		}
		return numbers;
	}
}
