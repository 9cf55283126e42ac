/*
 * Keeps an in-memory copy of the device address book's phone entries, indexed by contact id and by
 * phone number, and keeps it current as the provider changes. start() builds the number index, a
 * background HandlerThread for ChangeHandler, and a separate Looper thread that registers a
 * ContentObserver on the phone data URI. load() starts another HandlerThread whose LoadHandler
 * does the first full read. Each provider change is debounced by scheduleDelta(); ChangeHandler
 * then rereads everything with loadNewContacts(), and handleDatabaseUpdate() diffs the result
 * against contactsById, refills observableContacts and broadcasts ACTION_CONTACT_UPDATE. The
 * loaded, updateInProgress, updatePending and stopPending flags are shared between these threads,
 * and stop() is deferred until a running load or delta finishes.
 */
package com.selnevan.ello.ngn.sip;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnContactStore;
import com.selnevan.ello.ngn.util.Callback;
import com.selnevan.ello.ngn.util.NgnCollectionUtils;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.ObservableList;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * observableContacts, contactsById and numberToContactIds describe one snapshot of the address
 * book. On each load or delta they are refilled in place (clear, then add) rather than replaced,
 * so any caller holding these objects sees the new contents. Only stop() drops them to null.
 */
public class ContactService implements NgnContactStore {
	/**
	 * Shared contact list, also used as a lock for swaps and scans. When a method holds both this
	 * lock and contactsById, it takes this one first.
	 */
	protected ObservableList<NgnContact> observableContacts = null;
	/**
	 * Set true by loadContactsOnBackgroundThread and set back to false when loadNewContacts ends,
	 * whether it succeeds or fails; ChangeHandler reloads do not raise it.
	 */
	protected volatile boolean loading;
	/**
	 * True only when the most recent loadNewContacts finished both provider passes. It gates delta
	 * runs in triggerDeltaCalc and the diff step in ChangeHandler.
	 */
	protected volatile boolean loaded;
	/** Set when a screen changed contacts; the next load picks the changes up. */
	public static boolean contactsUpdatePending;
	/**
	 * contactObserver and observerLooper are written on the observer thread and cleared by stop().
	 * start() launches a new observer thread only while both are still null.
	 */
	protected ContentObserver contactObserver;
	protected Looper observerLooper;
	/**
	 * Set true after every handleDatabaseUpdate; nothing in this class resets it.
	 */
	public static boolean contactsUpdated = false;

	/**
	 * Set by stop() when a reload is running. Each handler calls stop() again after its reload and
	 * then clears the flag. Because the field is static, it is shared by every instance.
	 */
	private static boolean stopPending = false;
	/**
	 * True while LoadHandler or ChangeHandler is inside a full reload; it makes stop() defer and
	 * makes triggerDeltaCalc queue the change instead of starting a run.
	 */
	protected boolean updateInProgress = false;

	/**
	 * Records a change that arrived while a delta could not start. Only ChangeHandler reads it,
	 * after its own delta run, and then posts one more run.
	 */
	protected boolean updatePending = false;
	/**
	 * loadListener is called when loadNewContacts begins, numberListener once for each accepted
	 * number in its stored form, and loadedListener after the first load is published; each is
	 * skipped while null.
	 */
	private Callback<Object> loadedListener;
	private Callback<String> numberListener;
	private Callback<Object> loadListener;

	/**
	 * Maps each phone number (by NgnPhoneNumber equality) to the ids of the contacts that list it.
	 * If one contact lists the same number in two rows, its id appears twice, e.g. [12, 12].
	 */
	protected HashMap<NgnPhoneNumber, List<Integer>> numberToContactIds;
	/**
	 * Created only by getContactList() while observableContacts is null.
	 * loadContactsOnBackgroundThread and handleDatabaseUpdate synchronize on it, so it must
	 * already exist when they run.
	 */
	private HashMap<Integer, NgnContact> contactsById = null;
	/**
	 * Sorted copy handed to the UI; getAllContacts rebuilds it on every call.
	 */
	private List<NgnContact> uiContacts;
	private ChangeHandler changeHandler = null;
	private LoadHandler loadHandler = null;

	private Looper updateLooper;
	private Looper loadLooper = null;

	/**
	 * * 注册ContentObserver , 接收触发通知
	 * 
	 */
	@Override
	public boolean start() {
		AppLog.logDebug("SmartChat:NgnContactService", "starting...");
		stopPending = false;

		// The index object is created once and kept; later loads refill the same map in place, so
		// references returned by getNumberIndex stay live.
		if (numberToContactIds == null) {
			numberToContactIds = getNumberIndex();
		}

		// ChangeHandler runs reloads and diffs on this background thread, so provider queries stay
		// off the caller's thread.
		HandlerThread thread = new HandlerThread(
				"SmartChat:NgnContactService",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		updateLooper = thread.getLooper();

		changeHandler = new ChangeHandler(updateLooper);

		// observerLooper is assigned only once the new thread has started, so this check guards
		// against restarting after the observer is already set up.
		if (contactObserver == null && observerLooper == null) {
			/*
			 * Create a new thread whose sole purpose is to run the looper and
			 * hence receive callbacks for contact Observer
			 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					AppLog.logDebug("SmartChat:NgnContactService",
							"Observer Looper enter()");
					// Prepare a Looper for the current Thread
					Looper.prepare();

					// Get the looper associated with the current thread.
					observerLooper = Looper.myLooper();

					// Created after Looper.prepare(), so it is bound to observerLooper. The
					// observer built with it gets onChange on this thread, and the posted runnable
					// runs once Looper.loop() starts processing.
					Handler h = new Handler();
					h.post(new Runnable() {
						@Override
						public void run() {
							contactObserver = new ContentObserver(h) {
								@Override
								public void onChange(boolean selfChange) {
									// onChange only schedules a debounced delta; the actual
									// provider reads happen later on updateLooper.
									super.onChange(selfChange);

									AppLog.logWarning(
											"SmartChat:NgnContactService",
											"CONTACTS MODIFY  : Intent recieved @ "
													+ System
															.currentTimeMillis());
									scheduleDelta();
								}
							};
							// notifyForDescendants is false, so changes reported for URIs below
							// the phone data URI do not trigger this observer.
							AppContext
									.getContext()
									.getContentResolver()
									.registerContentObserver(
											Phone.CONTENT_URI, false,
											contactObserver);
						}
					});

					// Start looping messages for current thread
					Looper.loop();
					// Reached only after stop() quits observerLooper, which ends this thread.
					AppLog.logDebug("SmartChat:NgnContactService",
							"CONTACTS MODIFY  : Observer Looper exit()");

				}
			}).start();
		}
		// The list is taken from the call-settings store obtained through Engine, and this service
		// refills it on every load and delta.
		observableContacts = (Engine.initPlugins()).getCallSettings().getContactList();
		return true;
	}

	@Override
	public HashMap<NgnPhoneNumber, List<Integer>> getNumberIndex() {
		// Lazily created, so callers never get null from this method; stop() can null the field
		// again.
		if (numberToContactIds == null) {
			numberToContactIds = new HashMap<NgnPhoneNumber, List<Integer>>();
		}
		return numberToContactIds;
	}

	/***
	 * Called to get the Contact information from the device
	 */
	public List<NgnContact> loadNewContacts() {
		// Reads the provider in two passes. Phone rows build contacts and the number index; then
		// StructuredName rows fill in name parts for raw contacts seen in the first pass. Results
		// are kept in local maps and published only at the end (the index swap and the returned
		// list), so a failure partway leaves shared state untouched and returns an empty list.
		Long startTime = System.currentTimeMillis();
		AppLog.logWarning("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : loadNewContacts enter @ " + startTime);
		Context context = AppContext.getContext();

		List<NgnContact> contactList = new ArrayList<NgnContact>();
		Map<Integer, NgnContact> contactMap = new HashMap<Integer, NgnContact>();
		// StructuredName rows in the second pass are keyed by raw contact id, so this maps each
		// raw id to its aggregate contact id, e.g. raw 57 to contact 12.
		Map<Integer, Integer> rawContactIdMap = new HashMap<Integer, Integer>();

		HashMap<NgnPhoneNumber, List<Integer>> tempNumberMap = new HashMap<NgnPhoneNumber, List<Integer>>();

		if (loadListener != null) {
			loadListener.onResult(this);
		}

		Cursor managedCursor = null;
		Cursor displayDetailCursor = null;
		try {
			Resources res = AppContext.getContext().getResources();

			// From API 16 the projection adds NORMALIZED_NUMBER and ACCOUNT_TYPE_AND_DATA_SET. On
			// older versions their column indexes are -1 and the per-row values are null.
			final boolean sdkAtLeast16 = TelephonyUtils.isSdkAtLeast16();
			Cursor cursor;
			if (!sdkAtLeast16) {
				String[] projection = new String[] {
						Phone._ID, // 00:0 _id
						Phone.NUMBER, // 01:1 data1
						Phone.TYPE, // 02:2 data2
						Phone.LABEL, // 03:3 data3
						Phone.DISPLAY_NAME_PRIMARY, // 04:4 display_name
						Phone.PHOTO_ID, // 05:5 photo_id
						Phone.STARRED, // 06:6 starred
						Phone.CONTACT_ID, // 07:7 contact_id
						Phone.RAW_CONTACT_ID
				};
				cursor = context.getContentResolver().query(Phone.CONTENT_URI,
						projection, null, null, null); // Will return a cursor
														// which will navigate
														// in contacts
			} else {
				String[] projection = new String[] {
						Phone._ID, // _id
						Phone.NUMBER, // data1
						Phone.NORMALIZED_NUMBER, // data4
						Phone.TYPE,
						Phone.LABEL,
						Phone.DISPLAY_NAME_PRIMARY, // display_name
						Phone.PHOTO_ID, // photo_id
						Phone.STARRED, // starred
						Phone.CONTACT_ID, // contact_id
						Phone.ACCOUNT_TYPE_AND_DATA_SET,
						Phone.RAW_CONTACT_ID // raw_contact_id
				};
				cursor = context.getContentResolver().query(Phone.CONTENT_URI,
						projection, null, null, null); // Will return a cursor
															// which will
															// navigate in
															// contacts
			}
			managedCursor = cursor;

			// A null or empty cursor skips the first pass. contactMap then stays empty, and the
			// second pass still runs but matches no raw ids.
			if (managedCursor != null && managedCursor.getCount() > 0) {
				AppLog.logWarning("SmartChat:NgnContactService",
						"managedCursor.getCount() > 0"
								+ managedCursor.getCount());
				final int CONTACT_ID_IDX = managedCursor
						.getColumnIndex(Phone.CONTACT_ID);
				final int RAW_CONTACT_ID_IDX = managedCursor
						.getColumnIndex(Phone.RAW_CONTACT_ID);
				final int TYPE_IDX = managedCursor.getColumnIndex(Phone.TYPE);
				final int LABEL_IDX = managedCursor
						.getColumnIndex(Phone.LABEL);
				final int NUMBER_IDX = managedCursor
						.getColumnIndex(Phone.NUMBER);
				final int NORMALIZED_NUMBER_IDX;
				if (sdkAtLeast16) {
					NORMALIZED_NUMBER_IDX = managedCursor
							.getColumnIndex(Phone.NORMALIZED_NUMBER);
				} else {
					NORMALIZED_NUMBER_IDX = -1;
				}
				final int PHOTO_ID_IDX = managedCursor
						.getColumnIndex(Phone.PHOTO_ID);
				final int STARRED_IDX = managedCursor
						.getColumnIndex(Phone.STARRED);
				final int DISPLAY_NAME_PRIMARY_IDX = managedCursor
						.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY);
				final int ACCOUNT_TYPE_AND_DATA_SET_IDX;
				if (sdkAtLeast16) {
					ACCOUNT_TYPE_AND_DATA_SET_IDX = managedCursor.getColumnIndex(Phone.ACCOUNT_TYPE_AND_DATA_SET);
				} else {
					ACCOUNT_TYPE_AND_DATA_SET_IDX = -1;
				}
				managedCursor.moveToFirst();
				while (!managedCursor.isAfterLast()) {
					final int contactId = managedCursor
							.getInt(CONTACT_ID_IDX);
					final int rawContactId = managedCursor
							.getInt(RAW_CONTACT_ID_IDX);
					final int type = managedCursor.getInt(TYPE_IDX);
					final String label = managedCursor.getString(LABEL_IDX);
					String phoneNumber = managedCursor
							.getString(NUMBER_IDX);
					// Older devices have no normalized number column
					final String normalizedPhoneNumber = sdkAtLeast16 ? managedCursor
							.getString(NORMALIZED_NUMBER_IDX) : null;
					final int photo_id = managedCursor.getInt(PHOTO_ID_IDX);
					final int starred = managedCursor.getInt(STARRED_IDX);
					final String accountTypeAndDS = sdkAtLeast16 ? managedCursor
							.getString(ACCOUNT_TYPE_AND_DATA_SET_IDX) : null;

					TelephonyUtils telephonyUtils = new TelephonyUtils();
					// A row whose number is null or fails isPhoneNumber is dropped entirely: no
					// contact, no index entry and no raw-id mapping.
					if (phoneNumber != null
							&& telephonyUtils.isPhoneNumber(phoneNumber)) {
						if (!sdkAtLeast16) {
							AppLog.logInfo("SmartChat:NgnContactService",
									"phoneNumber : " + phoneNumber);
						}

						// A custom label wins. Otherwise the localized label for the type code is
						// used, e.g. an empty label with the mobile type code gives the system's
						// mobile string.
						String phoneType = label;
						if (NgnStringUtils.isEmpty(label)) {
							phoneType = res.getString(Phone
									.getTypeLabelResource(type));
						}

						NgnContact editableContact = contactMap.get(contactId);
						String displayNamePrimary = null;
						// The first row seen for a contact decides its name and photo. "-1" is
						// named "Unknown Number", and "-2" or the user's own number takes the
						// myself() value as its name; these special values are stored without
						// normalization. Every other number goes through
						// ProviderUtil.normalizePhoneNumber before it is stored and indexed.
						if (editableContact == null) {
                            if(phoneNumber.equals("-1")){
                                displayNamePrimary = "Unknown Number";

                            }else if(phoneNumber.equals("-2") || phoneNumber.equals(AppLibRegistry.callbacks.myself())){
                                displayNamePrimary =AppLibRegistry.callbacks.myself();

                            } else {
                                phoneNumber = ProviderUtil.normalizePhoneNumber(phoneNumber);
                                displayNamePrimary = managedCursor.getString(DISPLAY_NAME_PRIMARY_IDX);
                            }

							editableContact = createContact(contactId,
									displayNamePrimary);
							if (photo_id != 0) {
								editableContact.setPhotoId(photo_id);
							}
							AppLog.logInfo("SmartChat:NgnContactService",
									"displayName : " + displayNamePrimary);
						}
                        else {
                            // Later rows of an existing contact only normalize the number, again
                            // leaving the special values as they are; the name and photo from the
                            // first row are kept.
                            if(!phoneNumber.equals("-1") && !phoneNumber.equals("-2") && !phoneNumber.equals(AppLibRegistry.callbacks.myself())) {
                                phoneNumber = ProviderUtil.normalizePhoneNumber(phoneNumber);
                            }
                        }

						// With API 16 the provider's normalized number is stored alongside the
						// number; below API 16 only the number and label are stored.
						if (sdkAtLeast16) {
							AppLog.logWarning("SmartChat:NgnContactService", "ACCOUNT_TYPE_AND_DATA_SET: " + accountTypeAndDS);
							editableContact.addPhoneNumber(NgnPhoneNumber.typeFromCode(type),
									phoneNumber, normalizedPhoneNumber, phoneType);
						} else {
							editableContact.addPhoneNumber(NgnPhoneNumber.typeFromCode(type),
									phoneNumber, phoneType);
						}

						// Create a list of numbers which are there in address
						// book.
						NgnPhoneNumber phNumber = sdkAtLeast16 ? new NgnPhoneNumber(
								phoneNumber, normalizedPhoneNumber) : new NgnPhoneNumber(phoneNumber);
						List<Integer> contactIds = tempNumberMap.get(phNumber);
						if (contactIds == null) {
							contactIds = new ArrayList<Integer>();
						}

						// Ids are appended without a duplicate check; the list is put back into
						// the map each time, which is harmless when it was already there.
						contactIds.add(contactId);
						tempNumberMap.put(phNumber, contactIds);

						if (numberListener != null) {
							numberListener.onResult(phoneNumber);
						}

						// Every row of the contact sets starred again, so the value from the last
						// row read is kept.
						editableContact.setStarred(starred);
						contactMap.put(contactId, editableContact);
						AppLog.logInfo("SmartChat:NgnContactService", "id : "
								+ contactId + " rawConId : " + rawContactId
								+ " displayName : "
								+ editableContact.getDisplayNameByOrder());

						rawContactIdMap.put(rawContactId, contactId);
					} else {
						AppLog.logInfo("SmartChat:NgnContactService",
								"phoneNumber : " + phoneNumber + " not added");
					}

					managedCursor.moveToNext();
				}

			}
			StringBuilder contactMapSize = new StringBuilder();
			contactMapSize.append("contactMap.size() before update : ")
					.append(contactMap.size());
			AppLog.logWarning("SmartChat:NgnContactService",
					contactMapSize.toString());


			// Second query: every Data row with the StructuredName MIME type, with all columns
			// (null projection).
			String[] displayDetailMimeType = new String[] { StructuredName.CONTENT_ITEM_TYPE };
			ContentResolver cr = context.getContentResolver();
			Cursor displayDetailCursorTemp = cr.query(Data.CONTENT_URI, null,
					Data.MIMETYPE + " = ?", displayDetailMimeType, null);
			displayDetailCursor = displayDetailCursorTemp;
			if (displayDetailCursor != null && displayDetailCursor.getCount() > 0) {
				// Display Name details
				AppLog.logWarning(
						"SmartChat:NgnContactService",
						"displayDetailCursor.getCount() > 0"
								+ displayDetailCursor.getCount());
				final int RAW_CONTACT_ID_DISPLAY_UPDATE_IDX = displayDetailCursor
						.getColumnIndex(Data.RAW_CONTACT_ID);
				final int STRUCTURED_NAME_DISPLAY_NAME_UPDATE_IDX = displayDetailCursor
						.getColumnIndex(StructuredName.DISPLAY_NAME);
				final int STRUCTURED_NAME_FAMILY_NAME_UPDATE_IDX = displayDetailCursor
						.getColumnIndex(StructuredName.FAMILY_NAME);
				final int STRUCTURED_NAME_MIDDLE_NAME_UPDATE_IDX = displayDetailCursor
						.getColumnIndex(StructuredName.MIDDLE_NAME);
				final int STRUCTURED_NAME_GIVEN_NAME_UPDATE_IDX = displayDetailCursor
						.getColumnIndex(StructuredName.GIVEN_NAME);
				final int STRUCTURED_NAME_PREFIX_UPDATE_IDX = displayDetailCursor
						.getColumnIndex(StructuredName.PREFIX);
				final int STRUCTURED_NAME_SUFFIX_UPDATE_IDX = displayDetailCursor
						.getColumnIndex(StructuredName.SUFFIX);

				displayDetailCursor.moveToFirst();
				while (!displayDetailCursor.isAfterLast()) {
					final int rawContactId = displayDetailCursor
							.getInt(RAW_CONTACT_ID_DISPLAY_UPDATE_IDX);
					final String data4Value = displayDetailCursor
							.getString(STRUCTURED_NAME_PREFIX_UPDATE_IDX);
					final String data2Value = displayDetailCursor
							.getString(STRUCTURED_NAME_GIVEN_NAME_UPDATE_IDX);
					final String data3Value = displayDetailCursor
							.getString(STRUCTURED_NAME_FAMILY_NAME_UPDATE_IDX);
					final String data5Value = displayDetailCursor
							.getString(STRUCTURED_NAME_MIDDLE_NAME_UPDATE_IDX);
					final String data6Value = displayDetailCursor
							.getString(STRUCTURED_NAME_SUFFIX_UPDATE_IDX);
					final String structuredDisplayName = displayDetailCursor
							.getString(STRUCTURED_NAME_DISPLAY_NAME_UPDATE_IDX);

					// A row is skipped only when all five name parts are the literal text "null"
					// in any case. A real null column fails the != null check, so such a row is
					// not skipped.
					if (data4Value != null
							&& data4Value.equalsIgnoreCase("null")
							&& data2Value != null
							&& data2Value.equalsIgnoreCase("null")
							&& data3Value != null
							&& data3Value.equalsIgnoreCase("null")
							&& data5Value != null
							&& data5Value.equalsIgnoreCase("null")
							&& data6Value != null
							&& data6Value.equalsIgnoreCase("null")) {
						AppLog.logInfo("SmartChat:NgnContactService",
								"display entry is null. Continue the loop");
						displayDetailCursor.moveToNext();
						continue;
					}

					// Name rows are applied only for raw contacts seen in the first pass, so
					// contacts without an accepted number get no name parts. When several raw
					// contacts belong to one contact, the last row read overwrites the earlier
					// parts.
					if (rawContactIdMap.get(rawContactId) != null) {
						final int contactId = rawContactIdMap.get(rawContactId);

						NgnContact editableContact = contactMap.get(contactId);
						StringBuilder sbre = new StringBuilder();
						sbre.append("contactId : ").append(contactId)
								.append(" rawContactId : ").append(rawContactId)
								.append(" prefix : ").append(data4Value)
								.append(" firstName : ").append(data2Value)
								.append(" middleName : ").append(data5Value)
								.append(" lastName : ").append(data3Value)
								.append(" suffix : ").append(data6Value)
								.append(" structureDisplayName : ")
								.append(structuredDisplayName);
						AppLog.logInfo("SmartChat:NgnContactService", sbre.toString());

						if (editableContact != null) {
							editableContact.setPrefix(data4Value);
							editableContact.setFirstName(data2Value);
							editableContact.setMiddleName(data5Value);
							editableContact.setLastName(data3Value);
							editableContact.setSuffix(data6Value);

							contactMap.put(contactId, editableContact);
						}
					}
					displayDetailCursor.moveToNext();
				} // while loop

			} else {
				AppLog.logWarning("SmartChat:NgnContactService",
						"displayDetailCursor.getCount() less than 0");
			}
			StringBuilder sbafter = new StringBuilder();
			sbafter.append("contactMap.size() after update : ").append(
					contactMap.size());
			AppLog.logWarning("SmartChat:NgnContactService", sbafter.toString());

			// update the number index
			synchronized (numberToContactIds) {
				numberToContactIds.clear();
				numberToContactIds.putAll(tempNumberMap);
			}

			// The list follows HashMap key order, not name order; getAllContacts sorts it for the
			// UI.
			Set<Integer> idsSet = contactMap.keySet();
			for (Integer id : idsSet) {
				contactList.add(contactMap.get(id));
			}

			loading = false;
			loaded = true;
		} catch (SQLiteException e) {
			AppLog.logVerbose("SmartChat:NgnContactService", "SQLiteException : "
					+ e);
			e.printStackTrace();
			loading = false;
			loaded = false;
		} catch (Exception e) {
			AppLog.logVerbose("SmartChat:NgnContactService", "Exception : "
					+ e.toString());
			e.printStackTrace();
			loading = false;
			loaded = false;
		} finally {
			// Both cursors are closed on every path, including after an exception.
			if (managedCursor != null) {
				managedCursor.close();
			}
			if (displayDetailCursor != null) {
				displayDetailCursor.close();
			}
		}

		Long endTime = System.currentTimeMillis();
		AppLog.logWarning("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : loadNewContacts exit @ " + endTime);
		AppLog.logWarning("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : Total time in method loadNewContacts = "
						+ (endTime - startTime));
		return contactList;
	}

	/**
	 * Takes the new contact list and compares it with the cached list to
	 * determine what has changed
	 * 
	 * @param newContactList
	 */
	private void handleDatabaseUpdate(List<NgnContact> newContactList) {
		// Diffs the fresh list against contactsById (the previous snapshot). It collects new
		// contacts, vanished ids, starred changes, display-name changes, and added, removed or
		// retyped numbers. It then republishes contactsById and observableContacts from the fresh
		// list and broadcasts the result.
		Long startTime = System.currentTimeMillis();
		AppLog.logWarning("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : handleDatabaseUpdate enter @ " + startTime);

		List<NgnContact> addedContacts = new ArrayList<NgnContact>();
		List<Integer> deletedContactIds = new ArrayList<Integer>();

		HashMap<Integer, List<NgnPhoneNumber>> addedNumberList = new HashMap<Integer, List<NgnPhoneNumber>>();
		HashMap<Integer, List<NgnPhoneNumber>> removedNumberList = new HashMap<Integer, List<NgnPhoneNumber>>();
		HashMap<Integer, List<NgnPhoneNumber>> updatedPhoneNumberList = new HashMap<Integer, List<NgnPhoneNumber>>();
		HashMap<Integer, Boolean> starredContactList = new HashMap<Integer, Boolean>();
		HashMap<Integer, String> displaynamedContactList = new HashMap<Integer, String>();
		// One Bundle is shared by all contacts. Each contact that writes to it overwrites
		// "numberList" and "contactId", so the broadcast carries the last writer only.
		// contactDisplayName likewise holds only the last name change and stays null if there is
		// none.
		Bundle contactInfo = new Bundle();
		Bundle contactDisplayName = null;

		AppLog.logWarning("SmartChat:NgnContactService",
				new StringBuilder("Before deltas (Contact) : ")
						.append(addedNumberList.size()).append(" ")
						.append(removedNumberList.size()).append(" ")
						.append(starredContactList.size()).append(" ")
						.append(updatedPhoneNumberList.size()).append(" ")
						.append(addedContacts.size()).append(" ")
						.append(deletedContactIds.size()).toString());

		synchronized (observableContacts) {

			HashMap<Integer, NgnContact> tempCachedContacts = new HashMap<Integer, NgnContact>();

			// Starts with every cached id; each id found again in the new list is removed, leaving
			// only the contacts that vanished. For example, cached {1,2,3} and new {2,3,4} leave
			// deleted [1], and contact 4 becomes an added contact.
			for (NgnContact ct : observableContacts.getAll()) {
				deletedContactIds.add(ct.getContactId());
			}

			for (NgnContact contact : newContactList) {
				boolean contactExists = false;
				NgnContact cachedContact = contactsById.get(contact
						.getContactId());

				if (cachedContact != null) {
					contactExists = true;
					// Check whether its phone number or other stuff has been
					// added or removed
					// or name has been updated or starred flag has been updated
					int contactId = contact.getContactId();
					AppLog.logWarning("SmartChat:NgnContactService",
							"contactId : " + contactId);
					// Integer.valueOf makes this remove by value; passing a plain int would remove
					// by list index.
					deletedContactIds.remove(Integer.valueOf(cachedContact
							.getContactId()));
					if (cachedContact.getStarred() != contact.getStarred()) {
						// Stores the new starred state as a boolean, e.g. 0 to 1 puts true.
						starredContactList.put(contactId, contact.getStarred() != 0);
					}
					{
						// True when the two display names differ, counting null as a value: null
						// against "Ann" or "Ann" against "Anne" both count as a change, and two
						// nulls do not.
						if (cachedContact.getDisplayName() != null
								&& contact.getDisplayName() == null
								|| (cachedContact.getDisplayName() == null && contact
										.getDisplayName() != null)
								|| (cachedContact.getDisplayName() != null && !cachedContact
										.getDisplayName().equals(
												contact.getDisplayName()))) {

							// The comparison above uses getDisplayName, but the value sent uses
							// getDisplayNameByOrder, with an empty string when that is null.
							String displaynamecontact = contact
									.getDisplayNameByOrder() == null ? ""
									: contact.getDisplayNameByOrder();
							displaynamedContactList.put(contactId,
									displaynamecontact);

							ArrayList<NgnPhoneNumber> phNumberList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();
							contactDisplayName = new Bundle();
							contactDisplayName.putInt("contactId", contactId);
							contactDisplayName.putParcelableArrayList(
									"numberList", phNumberList);

						}
					}

					ArrayList<NumberEntry> deletedNumberList = new ArrayList<NumberEntry>();
					ArrayList<NumberEntry> addedList = new ArrayList<NumberEntry>();
					ArrayList<NumberEntry> updatedNumberList = new ArrayList<NumberEntry>();

					// On API 16 the entries use the three-argument NumberEntry constructor, so
					// getE164NumberStored lands in the label field. Equality still checks only
					// number and type, so a difference in that value alone is not a change.
					if (TelephonyUtils.isSdkAtLeast16()) {
						// Populate old phone list
						for (NgnPhoneNumber num : cachedContact
								.getPhoneNumbers()) {
							deletedNumberList.add(new NumberEntry(num
									.getNumber(), num.getE164NumberStored(),
									num.getType()));
						}

						// Get a list of all new numbers which have been added
						for (NgnPhoneNumber num : contact.getPhoneNumbers()) {
							addedList.add(new NumberEntry(num.getNumber(), num
									.getE164NumberStored(), num.getType()));
						}

						// remove all the numbers which match in old and new
						// list.
						// Then we would be left with only either delete
						// (deletedNumberList)
						// or added (addedList) numbers.

						matchNumberChanges(addedList, deletedNumberList,
								updatedNumberList);

						// After matchNumberChanges, addedList holds numbers only in the new list,
						// deletedNumberList numbers only in the old one, and updatedNumberList the
						// new versions of retyped numbers.
						if (addedList != null && addedList.size() > 0) {
							AppLog.logWarning("SmartChat:NgnContactService",
									new StringBuilder().append(
											"Contact id : " + contactId).append(
											" has added numbers").toString());

							// numbers have been added
							ArrayList<NgnPhoneNumber> updatedContactList = new ArrayList<NgnPhoneNumber>();
							for (NumberEntry entry : addedList) {
								// Each number is rebuilt from the entry's type, number and label
								// field, which holds the E164 value on this path.
								NgnPhoneNumber updateContactNumber = new NgnPhoneNumber(
										entry.numberType, entry.number,
										entry.label, null);
								updatedContactList.add(updateContactNumber);

								AppLog.logWarning("SmartChat:NgnContactService",
										new StringBuilder().append("number : ")
												.append(entry.number).append(
														" type: ").append(
														entry.numberType)
												.toString());
							}

							addedNumberList.put(contactId, updatedContactList);
							contactInfo.putParcelableArrayList("numberList",
									updatedContactList);
							contactInfo.putInt("contactId",
									contact.getContactId());
						}

						if (deletedNumberList != null
								&& deletedNumberList.size() > 0) {
							// number(s) have removed
							ArrayList<NgnPhoneNumber> removedContactList = new ArrayList<NgnPhoneNumber>();
							for (NumberEntry entry : deletedNumberList) {
								NgnPhoneNumber removeContactNumber = new NgnPhoneNumber(
										entry.numberType, entry.number,
										entry.label, null);
								removedContactList.add(removeContactNumber);
							}

							removedNumberList.put(contactId, removedContactList);

							ArrayList<NgnPhoneNumber> phNumberList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();
							// If any current number of the contact fails
							// TelephonyUtils.isNumberFromActiveCdv, "numberList" in the shared
							// Bundle is set to null; a later contact can still overwrite it.
							for (NgnPhoneNumber number : phNumberList) {
								if (!TelephonyUtils.isNumberFromActiveCdv(number
										.getNumber())) {
									contactInfo.putParcelableArrayList(
											"numberList", null);
								}
							}

						}

						if (updatedNumberList != null
								&& updatedNumberList.size() > 0) {
							// For a retype, the contact's whole current number list is recorded,
							// not just the changed entries.
							ArrayList<NgnPhoneNumber> phoneNumberList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();
							updatedPhoneNumberList.put(contactId,
									phoneNumberList);
							contactInfo.putParcelableArrayList("numberList",
									phoneNumberList);
							contactInfo.putInt("contactId",
									contact.getContactId());
							contactExists = true;
						}

					} else {
						// Populate old phone list
						for (NgnPhoneNumber num : cachedContact
								.getPhoneNumbers()) {
							// Below API 16 the same diff runs with two-field entries, so the label
							// stays null and the rebuilt numbers carry a null label.
							deletedNumberList.add(new NumberEntry(num
									.getNumber(), num.getType()));
						}

						// Get a list of all new numbers which have been added
						for (NgnPhoneNumber num : contact.getPhoneNumbers()) {
							addedList.add(new NumberEntry(num.getNumber(), num
									.getType()));
						}

						// remove all the numbers which match in old and new
						// list.
						// Then we would be left with only either delete
						// (deletedNumberList)
						// or added (addedList) numbers.

						matchNumberChanges(addedList, deletedNumberList,
								updatedNumberList);

						if (addedList != null && addedList.size() > 0) {
							AppLog.logWarning("SmartChat:NgnContactService",
									new StringBuilder().append(
											"Contact id : " + contactId).append(
											" has added numbers").toString());

							// numbers have been added
							ArrayList<NgnPhoneNumber> updatedContactList = new ArrayList<NgnPhoneNumber>();
							for (NumberEntry entry : addedList) {
								NgnPhoneNumber updateContactNumber = new NgnPhoneNumber(
										entry.numberType, entry.number, null);
								updatedContactList.add(updateContactNumber);

								AppLog.logWarning("SmartChat:NgnContactService",
										new StringBuilder().append("number : ")
												.append(entry.number).append(
														" type: ").append(
														entry.numberType)
												.toString());
							}

							addedNumberList.put(contactId, updatedContactList);
							contactInfo.putParcelableArrayList("numberList",
									updatedContactList);
							contactInfo.putInt("contactId",
									contact.getContactId());
						}

						if (deletedNumberList != null
								&& deletedNumberList.size() > 0) {
							// number(s) have removed
							ArrayList<NgnPhoneNumber> removedContactList = new ArrayList<NgnPhoneNumber>();
							for (NumberEntry entry : deletedNumberList) {
								NgnPhoneNumber removeContactNumber = new NgnPhoneNumber(
										entry.numberType, entry.number, null);
								removedContactList.add(removeContactNumber);
							}

							removedNumberList.put(contactId, removedContactList);

							ArrayList<NgnPhoneNumber> phNumberList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();
							for (NgnPhoneNumber number : phNumberList) {
								if (!TelephonyUtils.isNumberFromActiveCdv(number
										.getNumber())) {
									contactInfo.putParcelableArrayList(
											"numberList", null);
								}
							}

						}

						if (updatedNumberList != null
								&& updatedNumberList.size() > 0) {
							ArrayList<NgnPhoneNumber> phoneNumberList = (ArrayList<NgnPhoneNumber>) contact
									.getPhoneNumbers();
							updatedPhoneNumberList.put(contactId,
									phoneNumberList);
							contactInfo.putParcelableArrayList("numberList",
									phoneNumberList);
							contactInfo.putInt("contactId",
									contact.getContactId());
						}

					}
				}
				// A contact missing from the cache is recorded whole as added, and its numbers go
				// into the shared Bundle.
				if (!contactExists) {
					// Contact is new one
					ArrayList<NgnPhoneNumber> phNumberList = (ArrayList<NgnPhoneNumber>) contact
							.getPhoneNumbers();
					addedContacts.add(contact);
					contactInfo.putParcelableArrayList("numberList",
							phNumberList);
					contactInfo.putInt("contactId", contact.getContactId());
				}
				// Collects the new snapshot by id, so contactsById can be refilled in one step
				// below.
				tempCachedContacts.put(contact.getContactId(), contact);

			}

			// contactsById is refilled inside the observableContacts lock, so readers that take
			// both locks never see one updated without the other.
			synchronized (contactsById) {
				contactsById.clear();
				contactsById.putAll(tempCachedContacts);
			}

			observableContacts.clear();
			observableContacts.addAll(newContactList);
		}

		AppLog.logDebug("SmartChat:NgnContactService",
				"Call handleUpdatedContacts");

		// If any of these delta collections is non-empty, the detailed broadcast is sent,
		// restricted by setPackage to this app's receivers. Otherwise only contact_picture=true is
		// sent, without a package restriction.
		if ((addedNumberList != null && addedNumberList.size() > 0)
				|| (removedNumberList != null && removedNumberList.size() > 0)
				|| (starredContactList != null && starredContactList.size() > 0)
				|| (displaynamedContactList != null && displaynamedContactList
						.size() > 0)
				|| (addedContacts != null && addedContacts.size() > 0)
				|| (deletedContactIds != null && deletedContactIds.size() > 0)) {
			AppLog.logDebug("SmartChat:NgnContactService",
					"Update cache for contact update");

			Intent startingIntent = new Intent(
					"com.selnevan.ello.ACTION_CONTACT_UPDATE");
			startingIntent.setPackage(AppContext.getContext().getPackageName());
			startingIntent.putExtra("contact_update", contactInfo);
			startingIntent.putExtra("display_name_update", contactDisplayName);
			AppContext.getContext().sendBroadcast(startingIntent);
		} else {
			AppLog.logDebug("SmartChat:NgnContactService",
					"Probably contact picture has changed");

			Intent startingIntent = new Intent(
					"com.selnevan.ello.ACTION_CONTACT_UPDATE");
			startingIntent.putExtra("contact_picture", true);
			AppContext.getContext().sendBroadcast(startingIntent);
		}

		// Every delta run, including a picture-only one, ends by flagging contactsUpdated and
		// sending a notification refresh broadcast.
		contactsUpdated = true;

		MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);

		AppLog.logWarning("SmartChat:NgnContactService",
				new StringBuilder("After deltas : ").append(
						addedNumberList.size()).append(" ").append(
						removedNumberList.size()).append(" ").append(
						starredContactList.size()).append(" ").append(
						updatedPhoneNumberList.size()).append(" ").append(
						addedContacts.size()).append(" ").append(
						deletedContactIds.size()).toString());

		Long endTime = System.currentTimeMillis();
		AppLog.logDebug("SmartChat:NgnContactService",
				"CONTACTS MODIFY  : Total time in method handleDatabaseUpdate = "
						+ (endTime - startTime));
	}

	/**
	 * Stop the contact service. This involves unregistering the content
	 * observer and nullifying the variables
	 * 
	 * @return true for stopping successfully
	 */
	@Override
	public boolean stop() {
		AppLog.logDebug("SmartChat:NgnContactService", "stopping...");
		
		// While a reload runs, stop() only sets stopPending and returns false. The handler that
		// finishes the reload calls stop() again on its own thread.
		if (updateInProgress) {
			AppLog.logTrace("SmartChat:NgnContactService",
					"OOPS... Contact Cache update is inProgress and trying to stop the service. Stop the service after Contact Cache update");
			stopPending = true;
		} else {
			
			// Cancels a debounced delta that has not fired yet.
			if(scheduled){
				changeHandler.removeMessages(LOAD_SCHEDULE_MESSAGE);
				scheduled = false;
			}
			
			try {
				// Failures while unregistering or quitting the observer looper are logged and
				// swallowed, so the rest of the teardown still runs.
				if (contactObserver != null) {
					AppContext
							.getContext()
							.getContentResolver()
							.unregisterContentObserver(contactObserver);
					contactObserver = null;
				}
				if (observerLooper != null) {
					// Stop the message loop
					observerLooper.quit();
					observerLooper = null;
				}
			} catch (Exception e) {
				AppLog.logVerbose("SmartChat:NgnContactService", "Exception : "
						+ e.toString());
			}

			// After this, getContactById returns null and getContactsByNumber returns null until
			// getContactList recreates the list and map.
			observableContacts = null;
			contactsById = null;
			numberToContactIds = null;

			loading = false;
			loaded = false;

			updateInProgress = false;
			updatePending = false;

			// Quitting ends each HandlerThread once its current message finishes, which also lets
			// a handler that called stop() return normally.
			if (updateLooper != null) {
				// Stop the message loop
				updateLooper.quit();
				updateLooper = null;
			}

			if (loadLooper != null) {
				loadLooper.quit();
				loadLooper = null;
			}

			changeHandler = null;
			loadHandler = null;

			return true;
		}
		return false;
	}

	@Override
	public boolean load() {
		AppLog.logDebug("SmartChat:NgnContactService", "Enter load");
		// Each call starts a new HandlerThread. loadLooper must be set before LoadHandler is
		// built, because its constructor reads that field.
		HandlerThread thread = new HandlerThread(
				"SmartChat:NgnContactService_LoadContacts",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		loadLooper = thread.getLooper();
		loadHandler = new LoadHandler();

		// Removing first leaves a single LOAD_MESSAGE queued on this handler.
		loadHandler.removeMessages(LOAD_MESSAGE);
		loadHandler.sendEmptyMessage(LOAD_MESSAGE);

		AppLog.logDebug("SmartChat:NgnContactService", "Exit load");
		return true;
	}

	private void matchNumberChanges(ArrayList<NumberEntry> addedList,
			ArrayList<NumberEntry> deletedNumberList,
			ArrayList<NumberEntry> modifiedNumberList) {
		// The loops iterate over copies because matches are removed from the real lists; removing
		// from a list while iterating it would throw ConcurrentModificationException.
		List<NumberEntry> addedListTemp = new ArrayList<NumberEntry>();
		List<NumberEntry> deletedNumListTemp = new ArrayList<NumberEntry>();
		for (NumberEntry entry : addedList) {
			addedListTemp.add(entry);
		}

		for (NumberEntry entry : deletedNumberList) {
			deletedNumListTemp.add(entry);
		}

		// Example: old [A/mobile, B/home] and new [A/mobile, B/work]. A/mobile matches itself and
		// is removed from both lists. B/work then meets B/home with the same number but a
		// different type, so B/work moves to modifiedNumberList and both lists end up empty.
		for (NumberEntry entryNew : addedListTemp) {
			AppLog.logWarning("SmartChat:NgnContactService", "New number: "
					+ entryNew.number + " type: " + entryNew.numberType);
			for (NumberEntry entryOld : deletedNumListTemp) {
				AppLog.logWarning("SmartChat:NgnContactService", "Old number: "
						+ entryOld.number + " type: " + entryOld.numberType);
				// Entries already matched earlier are no longer in addedList and are skipped.
				if (addedList.contains(entryNew)) {
					// The old entry (same number and type) also appears among the new entries, so
					// it is unchanged and leaves both lists; remove drops the first equal element.
					if (addedList.contains(entryOld)) {
						addedList.remove(entryOld);
						deletedNumberList.remove(entryOld);

						break;
					} else if (entryOld.number.equals(entryNew.number)) {
						// type has been changed.
						AppLog.logWarning("SmartChat:NgnContactService",
								"Type updated");
						// Same number with a different type counts as a retype: the new entry is
						// recorded and both sides are dropped, so it counts as neither an add nor
						// a delete.
						modifiedNumberList.add(entryNew);
						addedList.remove(entryNew);
						deletedNumberList.remove(entryOld);

						break;
					}
				}
			}
		}
	}

	/***
	 * Refreshes the UI cached list of contacts
	 */
	public void updateContactCacheForUI() {
		AppLog.logDebug("SmartChat:NgnContactService",
				"Enter updateContactCacheForUI");
		// Sorts the current snapshot under the list lock, so the sort never sees a half-refilled
		// list.
		synchronized (observableContacts) {
			List<NgnContact> contactList = observableContacts.getAll();
			AppLog.logDebug("SmartChat:NgnContactService",
					"updateContactCacheForUI contactList size"
							+ observableContacts.getAll().size());

			// Locks the current uiContacts object and then replaces the field with the sorted
			// result from TelephonyUtils.sortContacts.
			synchronized (uiContacts) {
				uiContacts = TelephonyUtils.sortContacts(contactList);
			}
		}
		AppLog.logWarning("SmartChat:NgnContactService",
				"Exit updateContactCacheForUI");
	}

	/***
	 * Returns the UI cached list of contacts
	 */
	@Override
	public List<NgnContact> getAllContacts() {
		// A non-null list is needed first, because updateContactCacheForUI synchronizes on
		// uiContacts; it is then replaced by the sorted list that is returned.
		uiContacts = new ArrayList<NgnContact>();
		updateContactCacheForUI();
		return uiContacts;
	}

	/**
	 * Checks if class is in loading state
	 * 
	 * @return true if in loading state
	 */
	@Override
	public boolean isEmpty() {
		// Returns the loading flag: true from the start of loadContactsOnBackgroundThread until
		// its loadNewContacts call ends.
		return loading;
	}

	/**
	 * Checks if class has been loaded
	 * 
	 * @return true if in loaded state
	 */
	@Override
	public boolean hasPermission() {
		// Same value as isLoaded(): the loaded flag, which a failed provider read leaves false.
		return loaded;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public ObservableList<NgnContact> getContactList() {
		AppLog.logDebug("SmartChat:NgnContactService",
				"Enter getObservableContacts");
		// The list and contactsById are created together, so the map exists whenever the list was
		// made here.
		if (observableContacts == null) {
			observableContacts = new ObservableList<NgnContact>(true);
			contactsById = new HashMap<Integer, NgnContact>();
		}

		return observableContacts;
	}

	public NgnContact createContact(int contactId, String displayName) {
		NgnContact contact = new NgnContact(contactId, displayName);
		return contact;
	}

	@Override
	public NgnContact getContactByName(String name) {
		NgnContact ngnContact = null;
		// Falls back to getContactList(), which yields an empty list if nothing was loaded yet.
		// The search then returns the first contact that NgnContact.PhoneMatchFilter built from
		// the argument accepts.
		if (observableContacts == null) {
			AppLog.logDebug("SmartChat:NgnContactService", "mContact == null");
			observableContacts = getContactList();
		}
		synchronized (observableContacts) {
			ngnContact = NgnCollectionUtils.find(observableContacts.getAll(),
					new NgnContact.PhoneMatchFilter(name));
		}
		return ngnContact;
	}

	@Override
	public NgnContact getContactById(int id) {
		// Null before getContactList has run or after stop().
		if (contactsById == null) {
			AppLog.logTrace("SmartChat:NgnContactService", "mContactMap == null");
			return null;
		}
		synchronized (contactsById) {
			return contactsById.get(id);
		}
	}

	@Override
	public ArrayList<Integer> getContactIds(NgnPhoneNumber phoneNumber) {
		AppLog.logDebug("SmartChat:NgnContactService", "Enter getContactsByNumber");
		ArrayList<Integer> result = null;
		// Linear scan over every number of every contact. Returns null for a null argument and an
		// empty list when nothing matches; a contact listing the number twice appears twice.
		if (phoneNumber != null) {
			result = new ArrayList<Integer>();
			ObservableList<NgnContact> temp = getContactList();
			synchronized (temp) {
				for (NgnContact ngnContact : temp.getAll()) {
					for (NgnPhoneNumber phonenumberObj : ngnContact
							.getPhoneNumbers()) {
						if (phonenumberObj.equals(phoneNumber)) {
							result.add(ngnContact.getContactId());
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public ArrayList<NgnContact> getContactsByNumber(NgnPhoneNumber phoneNumber) {
		AppLog.logDebug("SmartChat:NgnContactService",
				"Enter getContactListByNumber");
		ArrayList<NgnContact> contactList = null;
		// Index-based lookup. Returns null when the argument or the index is null, or when no ids
		// are indexed for the number. Locks the index and then contactsById, so the result cannot
		// mix two snapshots of the index.
		if (phoneNumber != null && numberToContactIds != null) {
			contactList = new ArrayList<NgnContact>();
			synchronized (numberToContactIds) {
				List<Integer> contactIds = numberToContactIds.get(phoneNumber);
				if (contactIds != null && contactIds.size() != 0) {
					synchronized (contactsById) {
						for (Integer contactId : contactIds) {
							contactList.add(contactsById.get(contactId));
						}
					}
				} else {
					contactList = null;
				}
			}
		} else {
			AppLog.logDebug("SmartChat:NgnContactService",
					"number or mNumberContactMap is null");
		}
		return contactList;
	}

	private boolean loadContactsOnBackgroundThread() {
		AppLog.logDebug("SmartChat:NgnContactService", "Enter loadContactsOnBackgroundThread");
		// Runs on the load thread. Unlike ChangeHandler, it publishes the result whatever loaded
		// says, so a failed first read leaves the shared list empty.
		loading = true;
		List<NgnContact> contactsCopy = loadNewContacts();
		AppLog.logWarning("SmartChat:NgnContactService", " load contactsCopy size : " + contactsCopy.size());
		if (observableContacts == null) {
			observableContacts = (Engine.initPlugins()).getCallSettings()
					.getContactList();
		}
		// Lock order matches handleDatabaseUpdate (observableContacts, then contactsById), so the
		// two never take the same pair of locks in opposite order.
		synchronized (observableContacts) {
			synchronized (contactsById) {
				contactsById.clear();
				for (NgnContact contact : contactsCopy) {
					contactsById.put(contact.getContactId(), contact);
				}

			}
			observableContacts.clear();
			observableContacts.addAll(contactsCopy);
		}
		if (loadedListener != null) {
			loadedListener.onResult(this);
		}

		AppLog.logDebug("SmartChat:NgnContactService",
				"ContactsLoaded SEND REFRESH for UI");

		// When messaging is enabled, its contact cache is rebuilt and a refresh is requested, so
		// it picks up the names that were just loaded.
		if (AppLibRegistry.getInstance().isMessagingEnabled()) {

			Engine.initPlugins().getMessagingService().updateContactCache();
			Engine.initPlugins().getMessagingService().sendRefresh(true, true);

		}
		return true;
	}

	/*
	 * Set while a delayed delta calculation is pending
	 */
	protected boolean scheduled = false;

	class ChangeHandler extends Handler {
		public ChangeHandler(Looper looper) {
			// The looper argument is not used; the handler binds to the updateLooper field, which
			// start() sets just before building it.
			super(updateLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			AppLog.logDebug("SmartChat:NgnContactService", "CONTACTS MODIFY  : "
					+ "LoadChangeHandler = " + msg.what);

			// A debounced change message triggers triggerDeltaCalc, which either posts message 100
			// back to this handler or marks updatePending.
			if (msg.what == LOAD_SCHEDULE_MESSAGE) {
				scheduled = false;
				triggerDeltaCalc();
			} else {
				// Every other message code (100 is the one used) runs a full reload and diff on
				// this thread.
				updateInProgress = true;
				AppLog.logDebug("SmartChat:NgnContactService", "CONTACTS MODIFY  : "
						+ "start delta calc = " + msg.what);

				List<NgnContact> newContactList = loadNewContacts();
				// A failed reload returns an empty list; diffing it would report every contact
				// as removed, so the cached contacts are kept instead.
				if (loaded) {
					handleDatabaseUpdate(newContactList);
				}

				AppLog.logDebug("SmartChat:NgnContactService", "CONTACTS MODIFY  : "
						+ "end delta calc + db update = " + msg.what);

				// The messaging cache is refreshed and chats reloaded even when the diff was
				// skipped because the reload failed.
				if (AppLibRegistry.getInstance().isMessagingEnabled()) {

					Engine.initPlugins().getMessagingService()
							.updateContactCache();
					Engine.initPlugins().getMessagingService()
							.reloadChats();
				}

				updateInProgress = false;
				// A stop requested during the run is carried out now. Otherwise one extra run
				// covers every change that arrived meanwhile, because each reload reads the whole
				// address book.
				if (stopPending) {
					AppLog.logDebug("SmartChat:NgnContactService",
							"Service stop was blocked earlier due to Contact Cache update. Now stopping the service");
					stop();
					stopPending = false;
				} else if (updatePending == true) {
					AppLog.logDebug("SmartChat:NgnContactService", "CONTACTS MODIFY  : "
							+ "Received update while contacts update was in progress");
					updatePending = false;
					sendEmptyMessage(100);
				}
			}
		}
	}

	private void triggerDeltaCalc() {
		AppLog.logWarning("SmartChat:NgnContactService", "CONTACTS MODIFY  : "
				+ "triggerDeltaCalc @ " + System.currentTimeMillis());
		// Runs on updateLooper. Before the first successful load, or while a run is active, the
		// change is only remembered in updatePending, which ChangeHandler checks after its next
		// run.
		if (loaded && !updateInProgress) {
			AppLog.logDebug("SmartChat:NgnContactService",
					"CONTACTS MODIFY  : Native address book changed");
			changeHandler.sendEmptyMessage(100);
		} else {
			AppLog.logDebug("SmartChat:NgnContactService", "CONTACTS MODIFY  : "
					+ "Update already in progress");
			updatePending = true;
		}
	}

	private void scheduleDelta() {
		AppLog.logWarning("SmartChat:NgnContactService", "CONTACTS MODIFY  : "
				+ "schedule enter @ " + System.currentTimeMillis());
		// Debounce: each change cancels the pending message and posts a new one 5000 ms out.
		// Changes at 0 s, 1 s and 2 s therefore produce a single delta at 7 s.
		changeHandler.removeMessages(LOAD_SCHEDULE_MESSAGE);
		scheduled = true;
		changeHandler.sendEmptyMessageDelayed(LOAD_SCHEDULE_MESSAGE,
				5 * 1000);
		AppLog.logWarning("SmartChat:NgnContactService", "CONTACTS MODIFY  : "
				+ "schedule exit @ " + System.currentTimeMillis());
	}

	/**
	 * LoadHandler acts only on LOAD_MESSAGE. ChangeHandler treats LOAD_SCHEDULE_MESSAGE as the
	 * debounced trigger and any other code as a delta run.
	 */
	private static final int LOAD_MESSAGE = 1002;
	private static final int LOAD_SCHEDULE_MESSAGE = 1001;

	class LoadHandler extends Handler {
		public LoadHandler() {
			super(loadLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			AppLog.logDebug("SmartChat:NgnContactService", "CONTACTS LOADED  : "
					+ "LoadContactsHandler = " + msg.what);
			if (msg.what == LOAD_MESSAGE) {
				// Setting updateInProgress around the load makes a concurrent stop() defer and
				// makes triggerDeltaCalc queue its change.
				updateInProgress = true;
				loadContactsOnBackgroundThread();
				updateInProgress = false;
				if (stopPending) {
					AppLog.logDebug("SmartChat:NgnContactService",
							"Service stop was blocked earlier due to Contact Cache update. Now stopping the service");
					stop();
					stopPending = false;
				}
			}
		}
	}

	/**
	 * Lightweight number record used only for list matching in matchNumberChanges. On the API 16
	 * path, label holds the E164 value.
	 */
	private class NumberEntry {
		String number;
		NgnPhoneNumber.PhoneType numberType;
		String label;

		NumberEntry(String number, NgnPhoneNumber.PhoneType type) {
			this.number = number;
			numberType = type;
		}

		/**
		 * Parameter order is (number, label, type); the API 16 callers pass getE164NumberStored()
		 * as the label.
		 */
		NumberEntry(String number, String label, NgnPhoneNumber.PhoneType type) {
			this.number = number;
			numberType = type;
			this.label = label;
		}

		/**
		 * @return true if the number and the number type match else false;
		 */
		@Override
		public boolean equals(Object arg0) {
			// Entries are equal when number and type match; label is ignored. A null number is
			// never equal, not even to an entry with the same null number.
			if (arg0 == null || getClass() != arg0.getClass()) {
				return false;
			} else if (number == null || ((NumberEntry) arg0).number == null) {
				return false;
			} else {
				return number.equals(((NumberEntry) arg0).number)
						&& numberType.equals(((NumberEntry) arg0).numberType);
			}

		}
	}

	@Override
	public List<NgnPhoneNumber> getNumbersById(int id) {
		AppLog.logWarning("SmartChat:NgnContactService",
				"Enter getContactInformation contactId : " + id);
		// Null when the id is not in contactsById; otherwise the contact's own number list.
		NgnContact contact = getContactById(id);
		return contact == null ? null : contact.getPhoneNumbers();
	}

	/**
	 * Gets information on a specific contact from the contact provider by its
	 * phone number
	 * 
	 * @param number
	 *            - the number corresponding to the contact
	 */
	@Override
	public NgnContact findContact(String number) {
		AppLog.logWarning("SmartChat:NgnContactService",
				"Enter  getContactFromMSISDN : number : " + number);
		@SuppressWarnings("unchecked")
		ArrayList<NgnContact> contacts = Engine
				.initPlugins().getCallSettings()
				.getContactsByNumber(new NgnPhoneNumber(number));
		AppLog.logWarning("SmartChat:NgnContactService", "Enter  contacts : "
				+ contacts);
		return contacts == null ? null : contacts.get(0);
	}

	@Override
	public String getDisplayName(String msisdn) {
		AppLog.logDebug("SmartChat:NgnContactService",
				"getDisplayName for msisdn: " + msisdn);
		String displayName = null;
		// A null argument gives null. A number missing from the index gives the number itself. A
		// known number gives the ordered display name of its first indexed contact, or null if
		// that id is not in contactsById.
		if (msisdn != null) {
			HashMap<NgnPhoneNumber, List<Integer>> map = Engine
					.initPlugins().getCallSettings().getNumberIndex();

			List<Integer> contactIds = map.get(new NgnPhoneNumber(msisdn));
			if (contactIds != null && contactIds.size() != 0) {
				int contactId = contactIds.iterator().next();
				NgnContact contact = getContactById(contactId);
				if (contact != null) {
					displayName = contact.getDisplayNameByOrder();
				} else {
					displayName = null;
				}
			} else {
				// If contact not present in the address book, display MSISDN
				// itself
				displayName = msisdn;
			}
		}
		return displayName;
	}

	@Override
	public NgnContact lookupContact(String msisdn) {
		// Like getDisplayName, but returns the first indexed contact for the number, or null when
		// the number is null or unknown.
		if (msisdn != null) {
			HashMap<NgnPhoneNumber, List<Integer>> map = Engine
					.initPlugins().getCallSettings().getNumberIndex();

			List<Integer> contactIds = map.get(new NgnPhoneNumber(msisdn));
			if (contactIds != null && contactIds.size() > 0) {
				int contactId = contactIds.iterator().next();
				return getContactById(contactId);
			}
		}
		return null;
	}
}
