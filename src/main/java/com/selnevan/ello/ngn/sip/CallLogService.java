/*
 * Mirrors the device's native call log into an observable in-memory list and pushes the
 * differences to the app's event store. start creates the list, a handler thread that runs syncs,
 * and a second looper thread whose ContentObserver turns each call-log change into a handler
 * message; load then does the first full read and turns those updates on. Each sync rereads the
 * native log, diffs it by call id against the list, merges additions, deletions and read-status
 * changes, replaces the list, and resets missed-call badge state when no new missed calls remain.
 * The updating and pendingUpdate flags, shared by the observer and handler threads, fold a burst
 * of changes into at most one follow-up sync. stop unregisters the observer, quits both loopers
 * and resets the lists, flags and handler so start can run again.
 */
package com.selnevan.ello.ngn.sip;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.core.log.Logger;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.CallService;
import com.selnevan.ello.ngn.store.NgnEventStore;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.Callback;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.ObservableList;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.util.ArrayList;
import java.util.HashMap;

public class CallLogService implements CallService {
    /**
     * Snapshot of the last native call-log read; it is also the lock that guards every comparison
     * and replacement, so it must be non-null before load or syncCallLog runs.
     */
    protected ObservableList<NgnEventCall> callList;
    protected ObservableList<NgnEventCall> pendingCallList;

    private Callback<Object> preLoadListener;
    private Callback<Object> postLoadListener;
    protected ContentObserver callLogObserver;
    /**
     * True while a sync is queued or running; the observer checks it to avoid queueing a second
     * sync.
     */
    protected boolean updating = false;
    protected boolean loading;
    public CallUpdateTask updateTask = null;
    /**
     * Stays false until the first load or sync finishes, so observer callbacks before then only
     * set pendingUpdate.
     */
    protected boolean updatesEnabled;
    private Looper handlerLooper;
    protected Looper observerLooper;
    private CallLogHandler handler = null;
    /**
     * Set when a change arrives during a sync (or before updates are enabled); the handler uses it
     * to queue exactly one more sync.
     */
    private boolean pendingUpdate = false;
    /**
     * The message code used for every sync request on the handler.
     */
    private int updateMessage = 100;

    @Override
    public boolean start() {
        Logger.d("SmartChat:NgnCallService", "starting...");
        if (callList == null) {
            callList = getObservableCalls();
        }
        // A dedicated thread, started with priority 10, runs syncCallLog so the native log queries
        // and merges stay off the caller's thread.
        HandlerThread looperThread = new HandlerThread("SmartChat:NgnCallServiceCALL", 10);
        looperThread.start();
        handlerLooper = looperThread.getLooper();
        handler = new CallLogHandler(handlerLooper);
        // Both fields are nulled in stop, so after a stop a new start creates a fresh observer
        // thread; a second start without a stop reuses the existing observer.
        if (callLogObserver == null && observerLooper == null) {
            new Thread(new Runnable() {
                public void run() {
                    Logger.d("SmartChat:NgnCallService", "Observer Looper enter()");
                    // The thread needs its own Looper so the observer's Handler has a queue to
                    // deliver onChange callbacks on.
                    Looper.prepare();
                    observerLooper = Looper.myLooper();
                    final Handler replyThread = new Handler();
                    // Registration is posted rather than done inline so that it runs inside the
                    // loop that Looper.loop starts below, on the same thread the callbacks use.
                    replyThread.post(new Runnable() {
                        public void run() {
                            callLogObserver = new ContentObserver(replyThread) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    super.onChange(selfChange);
                                    Logger.d("SmartChat:NgnCallService", "Call logs have changed");
                                    // Example: two changes arrive close together; the first sets
                                    // updating and queues message 100, and the second finds
                                    // updating true and only sets pendingUpdate, which the handler
                                    // turns into a single extra sync.
                                    if (updatesEnabled && !updating) {
                                        updating = true;
                                        Logger.d("SmartChat:NgnCallService", "Native call logs have changed");
                                        handler.sendEmptyMessage(updateMessage);
                                    } else {
                                        pendingUpdate = true;
                                        Logger.d("SmartChat:NgnCallService", "Update already in progress");
                                    }
                                }
                            };
                            // The second argument true makes changes to any URI under the call
                            // log's content URI also trigger onChange.
                            AppContext.getContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
                            Logger.d("SmartChat:NgnCallService", "Call logs have changed initially");
                        }
                    });
                    // Blocks here delivering callbacks until stop calls quit on observerLooper.
                    Looper.loop();
                    Logger.d("SmartChat:NgnCallService", "Observer Looper exit()");
                }
            }).start();
        }
        return true;
    }

    /**
     * Called after each sync; it only clears the badge, setting the Wi-Fi missed-call count and
     * label to zero when no new missed calls are left or the query returned no cursor. It never
     * raises the count.
     */
    private void updateMissedCalls() {
        Cursor nativeMissedCallCursor = null;
        try {

            //filtering only missed calls in call logs
            nativeMissedCallCursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                    CallLog.Calls.TYPE + " = " + 3 + " AND NEW = 1", null, null);

            if (nativeMissedCallCursor != null) {
                Logger.d("SmartChat:NgnCallService", "nativeMissedCallCursor.getCount() : " + nativeMissedCallCursor.getCount());
                if (nativeMissedCallCursor.getCount() <= 0) {
                    //Reset badge count to 0, no unread missed calls are left in the native call logs
                    ProviderUtil.wifiMissedCallCount = 0;
                    AppLibRegistry.SmartChatConfig.updateLabel(0L, null);
                }
            } else {
                Logger.t("SmartChat:NgnCallService", "nativeMissedCallCursor is null");
                ProviderUtil.wifiMissedCallCount = 0;
                AppLibRegistry.SmartChatConfig.updateLabel(0L, null);
            }
        } catch (Exception e) {
            Logger.v("SmartChat:NgnCallService", e.toString());
        } finally {
            if (nativeMissedCallCursor != null) {
                nativeMissedCallCursor.close();
            }
        }
    }

    @Override
    public boolean stop() {
        Logger.d("SmartChat:NgnCallService", "stopping...");
        try {
            // The observer is unregistered before handler is nulled below, so no new change
            // callback is registered to reach a handler that is gone.
            if (callLogObserver != null) {
                AppContext.getContext().getContentResolver().unregisterContentObserver(callLogObserver);
                callLogObserver = null;
            }
            if (observerLooper != null) {
                observerLooper.quit();
                observerLooper = null;
            }
        } catch (Exception e) {
            Logger.v("SmartChat:NgnCallService", "Exception : " + e.toString());
        }
        // Resetting the flags means a later start must run load again before change callbacks
        // queue syncs.
        loading = false;
        updatesEnabled = false;
        callList = null;
        pendingCallList = null;
        updating = false;
        updateTask = null;
        handler = null;
        if (handlerLooper != null) {
            handlerLooper.quit();
            handlerLooper = null;
        }
        pendingUpdate = false;
        return true;
    }

    /**
     * Runs syncs one at a time on the handler thread, in the order their messages were queued.
     */
    class CallLogHandler extends Handler {

        // Always bound to the service's handler looper, the argument is not used
        public CallLogHandler(Looper looper) {
            super(handlerLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Set here too because a re-queued message after pendingUpdate arrives with updating
            // already false.
            updating = true;
            syncCallLog();
            updateMissedCalls();
            updating = false;
            // A change seen during this sync may not be in the data just read, so one more sync is
            // queued; several such changes collapse into that single request.
            if (pendingUpdate) {
                Logger.w("SmartChat:NgnCallService", "Received Call update while update was in progress");
                pendingUpdate = false;
                sendEmptyMessage(updateMessage);
            }
        }
    }

    /**
     * Does the first full read; callList must already exist, which start or getObservableCalls
     * ensures, otherwise the synchronized block throws.
     */
    @Override
    public boolean load() {
        Logger.d("SmartChat:NgnCallService", "Enter load");

        loading = true;
        if (preLoadListener != null) {
            preLoadListener.onResult(this);
        }

        ArrayList<NgnEventCall> newCalls = loadNewCalls2();
        // update list
        synchronized (callList) {
            callList.clear();
            callList.addAll(newCalls);
        }


        loading = false;
        // Only after this first fill do observer callbacks start queuing syncs instead of just
        // setting pendingUpdate.
        updatesEnabled = true;
        if (postLoadListener != null) {
            postLoadListener.onResult(this);
        }

        if (callList != null) {
            Logger.w("SmartChat:NgnCallService", "mCallList size : " + callList.getAll().size());
        }

        Logger.d("SmartChat:NgnCallService", "Update DB for call update on reboot");
        // The stored-database reconciliation runs only when the ACTIVATION_STATUS config flag is
        // true.
        if (Engine.initPlugins().getConfig().getBoolean("ACTIVATION_STATUS", ConfigDefaults.activationStatus)) {
            updateCallsOnReboot();
        }

        Logger.d("SmartChat:NgnCallService", "Exit load");
        return true;
    }

    /**
     * Reconciles the stored call table with the freshly loaded callList by call id; when the
     * stored table has no rows, nothing is diffed.
     */
    private void updateCallsOnReboot() {
        Logger.d("SmartChat:NgnCallService", "Enter handleUpdateCallOnReboot");
        Cursor c = null;
        try {
            c = AppContext.getContext().getContentResolver().query(UriContract.Call2.contentUri, null, null,
                    null, null);
            if (c != null && c.getCount() > 0) {
                // Maps each stored call id to its stored read flag.
                HashMap<Integer, Integer> dbListMap = new HashMap<Integer, Integer>();
                HashMap<Integer, NgnEventCall> nativeListAddedMap = new HashMap<Integer, NgnEventCall>();
                // Every stored id starts out as a deletion; ids found again in callList are
                // removed below, leaving only calls gone from the native log.
                HashMap<Integer, NgnEventCall> nativeListDeletedMap = new HashMap<Integer, NgnEventCall>();

                ArrayList<NgnEventCall> modifiedList = new ArrayList<NgnEventCall>();
                NgnEventCall ngnEventCall;

                int callId, read;

                //add entries in DB to dbListMap
                while (c.moveToNext()) {
                    callId = c.getInt(c.getColumnIndex("call_id"));
                    read = c.getInt(c.getColumnIndex("read"));
                    dbListMap.put(callId, read);
                    ngnEventCall = new NgnEventCall();
                    ngnEventCall.callId = callId; //only the callId is set, it identifies the entry to delete
                    nativeListDeletedMap.put(callId, ngnEventCall);
                }

                //split the native calls into added ones and ones whose read status changed
                synchronized (callList) {
                    for (NgnEventCall nativeECall : callList.getAll()) {
                        // Example: stored {5: read 0, 7: read 1}, native calls 5 (read 1) and 9
                        // give modified [5], added {9} and deleted {7}.
                        if (dbListMap.containsKey(nativeECall.callId)) { //if native call log call is already present in DB
                            // Removing the id from dbListMap as well means a later native call
                            // with the same id is added instead of compared again.
                            int status_read = dbListMap.remove(nativeECall.callId);
                            nativeListDeletedMap.remove(nativeECall.callId);
                            if (status_read != nativeECall.isRead) {
                                modifiedList.add(nativeECall);
                            }
                        } else {
                            nativeListAddedMap.put(nativeECall.callId, nativeECall);
                        }
                    }
                }

                Logger.w("SmartChat:NgnCallService", "Before deltas (Call) : " + nativeListAddedMap.size() + "; " +
                        nativeListDeletedMap.size() + "; " + modifiedList.size());

                Engine engine = Engine.initPlugins();
                NgnEventStore eventStore = engine.getServiceSettings();
                Logger.d("SmartChat:NgnCallService", "Update DB for calls update");
                eventStore.diffCallEvents(nativeListAddedMap, nativeListDeletedMap, modifiedList);
            }
        } catch (Exception e) {
            Logger.v("SmartChat:NgnCallService", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Logger.d("SmartChat:NgnCallService", "Exit handleUpdateCallOnReboot");
    }

    /**
     * Reads the whole native call log into new NgnEventCall objects and, as a side effect, counts
     * outgoing calls for analytics.
     */
    private ArrayList<NgnEventCall> loadNewCalls2() {
        Logger.w("SmartChat:NgnCallService", "loadNewCalls()");
        ArrayList<NgnEventCall> callList = new ArrayList<NgnEventCall>();
        Cursor cursor = null;
        ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        int mocsCount = 0;
        long lastTime = AnalyticsEvents.getLatestCsTime();
        // The reported time never goes below the start of today or the last recorded time.
        long mocsTime = Math.max(AnalyticsManager.startOfToday().getTimeInMillis(), lastTime);
        try {
            cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    NgnEventCall ngnEventCall = parseCall(cursor);
                    if (ngnEventCall != null) {
                        // outgoing calls newer than the last counted one
                        if (2 == ngnEventCall.contactId && ngnEventCall.timestamp > lastTime) {
                            mocsCount++;
                            mocsTime = Math.max(mocsTime, ngnEventCall.timestamp);
                        }
                        // Normalization happens only after the analytics comparison, so later
                        // stages see the normalized value.
                        ngnEventCall.timestamp = NumberUtils.normalizeTimestamp(ngnEventCall.timestamp);
                        callList.add(ngnEventCall);
                    }
                }
            }
        } catch (Exception e) {
            Logger.v("SmartChat:NgnCallService", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
                // Analytics are logged whenever a cursor was obtained, even if parsing stopped
                // early on an exception, with whatever was counted up to that point.
                AnalyticsEvents.logAllCsMo(mocsCount, mocsTime);
            }
        }

        return callList;
    }

    /**
     * Compares a fresh read of the native log against callList, then keeps the fresh read in
     * callList. Calls missing from the fresh read become deletions, read-status changes become
     * updates, and unknown calls become additions.
     */
    public boolean syncCallLog() {
        // Called on the handler thread from handleMessage, and also from CallUpdateTask.
        Logger.d("SmartChat:NgnCallService", "loadToSmartCacheAndDB");
        loading = true;
        HashMap<Integer, NgnEventCall> mCallsToBeAdded = new HashMap<Integer, NgnEventCall>();
        HashMap<Integer, NgnEventCall> mCallsToBeDeleted = new HashMap<Integer, NgnEventCall>();
        ArrayList<NgnEventCall> mCallsToBeUpdated = new ArrayList<NgnEventCall>();
        ArrayList<NgnPhoneNumber> mCallsNumberToBeDeleted = new ArrayList<NgnPhoneNumber>();
        // The fresh read happens before the lock is taken, so the native query does not hold up
        // readers of callList.
        ArrayList<NgnEventCall> newCalls = loadNewCalls2();
        //To compare
        synchronized (callList) {
            Logger.d("SmartChat:NgnCallService", "starting call comparison");

            // Every call in the old snapshot starts as a deletion; matches found in the fresh read
            // are removed from this map below.
            for (NgnEventCall nativeECall : callList.getAll()) {
                mCallsToBeDeleted.put(nativeECall.callId, nativeECall);
            }
            for (NgnEventCall mNgnEventCall : newCalls) {
                // Stays true only when no call in the old snapshot has this call id, so true means
                // the call is new.
                boolean ifExists = true;

                // Each new call is compared against the whole old list, so the cost grows with the
                // product of both sizes.
                for (NgnEventCall nativeECallListItem : callList.getAll()) {
                    if (mNgnEventCall.callId == nativeECallListItem.callId) {
                        ifExists = false;
                        mCallsToBeDeleted.remove(mNgnEventCall.callId);
                        // A matched call is queued as an update only when its read flag differs
                        // from the snapshot.
                        if (mNgnEventCall.isRead != nativeECallListItem.isRead) {
                            mCallsToBeUpdated.add(mNgnEventCall);
                            Logger.w("SmartChat:NgnCallService", "mNgnEventCall.callId to be updated : " + mNgnEventCall.callId);
                        }
                    }
                }
                if (ifExists) {
                    // The voicemail number and the pending call preferences are read once for each
                    // new call, not once for the whole sync.
                    String voiceMailNumber = TelephonyWrapper.getInstance(AppContext.getContext()).getVoiceMailNumber(0);

                    NgnPreferences prefs = Engine.initPlugins().getConfig();
                    String remoteParty = prefs.getString(
                            "CALL_STN_REMOTENUMBER",
                            NgnConfigKeys.callStnRemoteNumber);
                    long duration = prefs.getLong2("CALL_DURATION",
                            NgnConfigKeys.callDuration);
                    boolean direction = prefs.getBoolean(
                            "CALL_DIRECTION",
                            NgnConfigKeys.callDirection);
                    Logger.d("SmartChat:NgnCallService", "remotePArty: : " + remoteParty);
                    Logger.d("SmartChat:NgnCallService", "duration : " + duration + " Direction: " + direction);
                    // The stored duration is in milliseconds and is turned into seconds here; zero
                    // is left as it is.
                    if (duration != 0) {
                        duration = duration / 1000;
                        Logger.d("SmartChat:NgnCallService", "duration : " + duration);

                    }

                    // A new native entry whose number matches the stored remote party is merged
                    // into one Wi-Fi call event instead of being added to the recents.
                    if (!NgnStringUtils.isEmpty(remoteParty) && mNgnEventCall.number.equalsIgnoreCase(remoteParty)) {
                        int cellular_dura = 0;
                        Cursor contactCursor = null;
                        ContentResolver contentresolver = AppContext.getContext().getContentResolver();
                        String[] projection = {"duration", "_id"};
                        // The lookup uses this call's own native _id, so it reads back at most the
                        // one row just seen.
                        String[] selectionArgs = {mNgnEventCall.callId + ""};
                        try {
                            contactCursor = contentresolver.query(CallLog.Calls.CONTENT_URI,
                                    projection, "_id = ?", selectionArgs,
                                    "date DESC");

                            if (contactCursor != null) {
                                if (contactCursor.getCount() > 0) {


                                    Logger.d("SmartChat:NgnCallService", "contactCursor.getCount() found : "
                                            + contactCursor.getCount() + " colom count: " + contactCursor.getColumnCount());

                                    contactCursor.moveToNext();
                                    int indexForDuration = contactCursor.getColumnIndex("duration");
                                    cellular_dura = contactCursor.getInt(indexForDuration);
                                    Logger.d("SmartChat:NgnCallService", "dur : " + cellular_dura);
                                }
                            }
                        } catch (Exception e) {
                            Logger.v("SmartChat:NgnCallService", e.toString());
                        } finally {
                            if (contactCursor != null) {
                                contactCursor.close();
                            }
                        }
                        // The native row is deleted before the merged event is inserted, so the
                        // merged event takes its place in the native log.
                        AppContext.getContext().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id" + " = ?", new String[]{mNgnEventCall.callId + ""});
                        // Example: native duration 30 seconds plus a stored 45000 ms (45 seconds)
                        // gives 75 seconds.
                        mNgnEventCall.duration = (int) (cellular_dura + duration);

                        // The stored direction picks the same contactId code parseCall uses: 1 for
                        // incoming, 2 for outgoing.
                        if (direction) { //incoming call
                            mNgnEventCall.contactId = 1;
                        } else {  //outgoing call
                            mNgnEventCall.contactId = 2;
                        }

                        Logger.d("SmartChat:NgnCallService", "Cellular Call duration before update: " + cellular_dura + " modify duration: " + duration);
                        Logger.d("SmartChat:NgnCallService", "Call duration before update: " + mNgnEventCall.duration);
                        ProviderUtil.insertWiFiCallEventToNative(mNgnEventCall);
                        // The three pending call preferences are cleared and committed so the next
                        // new call with this number is not merged again.
                        prefs.putString(
                                "CALL_DURATION", null);
                        prefs.putString(
                                "CALL_STN_REMOTENUMBER", null);
                        prefs.putString(
                                "CALL_DIRECTION", null);
                        prefs.commit();
                    } else if (!PhoneNumberUtils.compare(mNgnEventCall.number, voiceMailNumber)) { //check if the new call number is the mail box number
                        mCallsToBeAdded.put(mNgnEventCall.callId, mNgnEventCall);
                        Logger.w("SmartChat:NgnCallService", "mCallsToBeAdded.size() : " + mCallsToBeAdded.size());
                    } else {
                        Logger.d("SmartChat:NgnCallService", "newCall is voiceMailNum do not add to recent list");
                    }
                }
            }

            for (Integer callId : mCallsToBeDeleted.keySet()) {
                mCallsNumberToBeDeleted.add(new NgnPhoneNumber(mCallsToBeDeleted.get(callId).number));
            }

            if (mCallsToBeAdded != null) {
                Logger.w("SmartChat:NgnCallService", "mCallsToBeAdded size : " + mCallsToBeAdded.size());
            }
            if (mCallsNumberToBeDeleted != null) {
                Logger.w("SmartChat:NgnCallService", "mCallsNumberToBeDeleted size : " + mCallsNumberToBeDeleted.size());
            }
            if (mCallsToBeDeleted != null) {
                Logger.w("SmartChat:NgnCallService", "mCallsToBeDeleted size : " + mCallsToBeDeleted.size());
            }
            if (mCallsToBeUpdated != null) {
                Logger.w("SmartChat:NgnCallService", "mCallsToBeUpdated size : " + mCallsToBeUpdated.size());
            }
            // The fresh read replaces the snapshot even for calls merged or skipped above, so the
            // next sync compares against exactly what was read now.
            callList.clear();
            callList.addAll(newCalls);
        }
        Engine engine = Engine.initPlugins();
        NgnEventStore eventStore = engine.getServiceSettings();
        //Adding to DB and etc...
        if (mCallsToBeAdded.size() > 0 || mCallsToBeDeleted.size() > 0 || mCallsToBeUpdated.size() > 0) {
            eventStore.mergeCallEvents(mCallsToBeAdded, mCallsToBeDeleted, mCallsToBeUpdated);
        } else {
            Logger.d("SmartChat:NgnCallService", "Do not send Call update");
        }
        loading = false;
        // Set here too so that syncs started through CallUpdateTask also turn on observer-driven
        // updates.
        updatesEnabled = true;

        if (postLoadListener != null) {
            postLoadListener.onResult(this);
        }
        return true;
    }

    /**
     * Returns null to skip a row whose logtype column exists but is not 100; when that column is
     * missing, the exception is caught and the row is kept.
     */
    private NgnEventCall parseCall(Cursor cursor) {
        NgnEventCall call = new NgnEventCall();

        try {
            Integer type = cursor.getInt(cursor.getColumnIndexOrThrow("logtype"));
            if (type != 100) {
                return null;
            }
        } catch (Exception e) {
            Logger.t("SmartChat:NgnCallService", " column logType not found");
        }

        call.callId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));

        call.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        // "-1" and "-2" are handled as special number values: the first becomes a fixed label, and
        // the second, like the configured voicemail number, becomes the voicemail number; every
        // other number is normalized.
        if (call.number.equals("-1")) {
            call.number = "Unknown number";
        } else if (call.number.equals("-2") || call.number.equals(AppLibRegistry.SmartChatConfig.getVoicemailNumber())) {
            call.number = AppLibRegistry.SmartChatConfig.getVoicemailNumber();
        } else {
            call.number = ProviderUtil.normalizePhoneNumber(call.number);
        }
        call.duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
        call.timestamp = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        call.accountId = 1;

        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        // A call is marked read when the native NEW flag is 0.
        call.isRead = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW)) == 0 ? 1 : 0;

        Logger.i("SmartChat:NgnCallService", "mNgnEventCall.read : " + call.isRead + " callType: " + callType);
        // contactId holds the direction code: 2 for outgoing, 3 for missed, and 1 for incoming and
        // every other type. Only missed calls keep the read flag from NEW, so only they can be
        // unread.
        switch (callType) {
            case CallLog.Calls.OUTGOING_TYPE:
                call.contactId = 2;
                call.isRead = 1;
                break;
            case CallLog.Calls.INCOMING_TYPE:
                call.contactId = 1;
                call.isRead = 1;
                break;
            case CallLog.Calls.MISSED_TYPE:
                call.contactId = 3;
                break;
            default:
                call.contactId = 1;
                call.isRead = 1;
        }

        return call;
    }

    /**
     * Creates the list lazily so start and any earlier caller share the same instance.
     */
    public ObservableList<NgnEventCall> getObservableCalls() {
        Logger.d("SmartChat:NgnCallService", "Enter getObservableCalls");
        if (callList == null) {
            callList = new ObservableList<NgnEventCall>(true);
        }
        return callList;
    }

    /**
     * Runs a sync off the main thread and then clears updating; callLogService must be assigned
     * before the task is executed.
     */
    class CallUpdateTask extends AsyncTask<Void, Void, Void> {
        CallLogService callLogService;

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d("SmartChat:NgnCallService", "CallUpdateTask doInBackground:");
            callLogService.syncCallLog();
            callLogService.updating = false;
            return null;

        }
    }
}
