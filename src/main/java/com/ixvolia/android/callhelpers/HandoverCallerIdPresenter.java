package com.ixvolia.android.callhelpers;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.services.telephony.common.Call;

import java.util.Iterator;

/**
 * Creates temporary contacts for handed over calls that carry a CNAP name or a private
 * number, and deletes them again once the matching call log entry shows up.
 */

@TargetApi(Build.VERSION_CODES.KITKAT)
public class HandoverCallerIdPresenter implements CallList.CallListListener {

    /**
     * Holds a lazily created singleton whose state is all static; every access to handoverCalls is
     * meant to happen under lock.
     */
    private static final String TAG = "InCallUI:HandoverCallerIdPresenter";

    /**
     * Static instance used for managing the singleton object.
     */
    private static HandoverCallerIdPresenter instance;
    /**
     * The application context.
     */
    private static Context appContext;
    /**
     * Contains the list of temp contacts to be deleted once this call on the target device
     * is registered in the CallLog provider.
     */
    private static HandoverCallMap handoverCalls;
    /**
     * Used for synchronizing access to handoverCalls between the UI thread and the
     * background threads.
     */
    private static Object lock = new Object();
    /**
     * Backup structure for the call log observer. Required for unregistering.
     */
    private static CallLogObserver callLogObserver;

    // Set when a release was requested; the release happens once the map becomes empty.
    private static boolean tearDownPending;

    /**
     * Synchronized on the class so only one instance is built; the first call needs a non-null
     * context, and later calls ignore the argument.
     */
    public static synchronized HandoverCallerIdPresenter getInstance(Context context) {
        if (instance== null) {
            com.google.common.base.Preconditions.checkArgument(context != null);
            instance = new HandoverCallerIdPresenter(context);
        }
        return instance;
    }

    private HandoverCallerIdPresenter(Context context) {
        InCallLogger.getInstance().debug(TAG, "constructor");
        // Only the application context is kept, so the singleton does not hold on to an activity.
        HandoverCallerIdPresenter.appContext = context.getApplicationContext();

        // Reset so a presenter built after a release does not inherit a pending teardown.
        tearDownPending = false;

        // Allocate a map of Call information.
        handoverCalls = new HandoverCallMap(3);

        // Create a Calllog observer.
        callLogObserver = new CallLogObserver();

        // Register for call log changes.
        ContentResolver cr = context.getContentResolver();
        // Descendant URIs are included so a change to any call log row notifies the observer.
        cr.registerContentObserver(CallLog.CONTENT_URI, true, callLogObserver);
    }

    /**
     * Marks teardown as pending; if calls are still tracked, the release happens later when
     * HandoverCallMap.delete removes the last entry.
     */
    public void releaseIfIdle() {
        if (instance != null) {
            tearDownPending = true;
            // check if the handoverCalls structure is empty, if so, release immediately
            synchronized (lock) {
                if (handoverCalls != null && handoverCalls.size() == 0) {
                    release();
                }
            }
        }
    }

    /**
     * The observer is unregistered before the fields are cleared, and clearing instance lets the
     * next getInstance build a fresh presenter.
     */
    private static void release() {
        // Unregister the CallLog observer.
        if (null != callLogObserver) {
            appContext.getContentResolver().unregisterContentObserver(callLogObserver);
        }

        callLogObserver = null;
        handoverCalls = null;
        appContext = null;
        instance = null;
    }

    /**
     * True only if at least one tracked call has a temporary contact; entries without one never
     * start a BackgroundDeleter.
     */
    public static boolean hasPendingContacts() {
        if (handoverCalls != null) {
            synchronized (lock) {
                for (HandoverCallInfo handoverCallInfo : handoverCalls) {
                    if (handoverCallInfo.contactUri != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onIncomingCall(Call call) {
        InCallLogger.getInstance().debug(TAG, "onIncomingCall() callId=" + call.getCallId());

        // Calls that cannot be handed out are never tracked and never get a temporary contact.
        if (!call.canHandout()) {
            InCallLogger.getInstance().debug(TAG, "onIncomingCall() call cannot handout, returning");
            return;
        }

        synchronized (lock) {
            if (handoverCalls != null) {
                // The entry must exist before the contact thread starts, because that thread looks
                // it up by call ID to store the contact URI.
                handoverCalls.put(call.getCallId(), new HandoverCallInfo(call));
            }
        }

        // A presented CNAP name takes precedence over a restricted number; a call with neither
        // stays tracked but gets no temporary contact.
        if (call.getCnapNamePresentation() == Call.PRESENTATION_ALLOWED && !TextUtils.isEmpty(call
                .getCnapName())) {
            handleCnapCallerId2(call);
        } else if (call.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
            handlePrivateCallerId2(call);
        }
    }

    @Override
    public void onCallListChange(CallList callList) {
        InCallLogger.getInstance().debug(TAG, "onCallListChange()");

        Call call = callList.getOutgoingCall();
        if (call != null && call.canHandout()) {
            // Save the outgoing call in our map in case it is disconnected with handover
            if (handoverCalls != null) {
                synchronized (lock) {
                    HandoverCallInfo info = handoverCalls.get(call.getCallId());
                    // An existing entry is kept rather than replaced, so a contact URI already
                    // stored on it is not lost.
                    if (null == info) {
                        handoverCalls.put(call.getCallId(), new HandoverCallInfo(call));
                    } else {
                        InCallLogger.getInstance().info(TAG,
                                "Outgoing call Id=" + call.getCallId()
                                        + " is already on list of HandoverCalls");
                    }
                }
            }
        }
    }

    @Override
    public void onDisconnect(Call call) {
        InCallLogger.getInstance().debug(TAG,
                "onDisconnect() callId=" + call.getCallId() + " reason=" + call.getDisconnectCause()
                        .name());
        if (null == handoverCalls) {
            InCallLogger.getInstance().debug(TAG, "null == sHandoverCalls");
            return;
        }

        // Check if this call is in our map of call information.
        HandoverCallInfo ci = null;
        synchronized (lock) {
            ci = handoverCalls.get(call.getCallId());
        }

        // If this call is disconnecting as a result of handing over then update the call info in
        // our map so that we can delete temporary contacts when the call log changes. Otherwise
        // remove the call and its temporary contact.
        if (call.getDisconnectCause() == Call.DisconnectCause.HANDOVER) {
            // On a handover disconnect the entry stays in the map with its disconnect time, so the
            // contact is deleted only once the call log shows the call.
            if (null != ci) {
                synchronized (lock) {
                    ci.timestamp = System.currentTimeMillis();
                }
            } else {
                InCallLogger.getInstance().info(TAG,
                        "onDisconnect()call Id=" + call.getCallId() + " not on list of HandoverCalls");
                synchronized (lock) {
                    // Add the call to the map.
                    HandoverCallInfo newCi = new HandoverCallInfo(call);
                    newCi.timestamp = System.currentTimeMillis();
                    handoverCalls.put(call.getCallId(), newCi);
                }
            }
        } else /* call was disconnected, need to remove from map and clean up */
        {
            // For any other disconnect, a call with a contact is removed only after the contact is
            // deleted on a background thread; removing the last entry can trigger a pending
            // release.
            if (ci != null) {
                if (ci.contactUri != null) {
                    final HandoverCallInfo info = ci;
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            ContactsHelper.deleteContact2(appContext, info.contactUri);
                            synchronized (lock) {
                                handoverCalls.remove(call.getCallId());
                            }
                        }
                    };
                    thread.start();
                } else {
                    synchronized (lock) {
                        handoverCalls.remove(call.getCallId());
                    }
                }
            }
        }
    }

    /**
     * Finds or inserts a contact for the CNAP name and number of the call.
     * If one is returned, stores the uri in the HandoverCallInfo data structure keyed on the call ID
     */
    private void handleCnapCallerId2(final Call call) {

        InCallLogger.getInstance().debug(TAG, "handleCnapCallerId() callId=" + call.getCallId());

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Runs off the calling thread because it queries and may insert into the contacts
                // provider; nothing is stored when no URI comes back.
                Uri uri = ContactsHelper.findOrInsertCnapContact(appContext, call.getCnapName(),
                            call.getNumber());
                if (null != uri) {
                    synchronized (lock) {
                        if (handoverCalls != null) {
                            // The entry put in the map by onIncomingCall is gone once the call has
                            // ended; the contact is then deleted at once.
                            HandoverCallInfo info = handoverCalls.get(call.getCallId());
                            if (info != null) {
                                info.contactUri = uri;
                            } else {
                                ContactsHelper.deleteContact2(appContext, uri);
                            }
                        }
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Creates a temporary contact for a private number and stores its uri keyed on the call ID.
     */
    private void handlePrivateCallerId2(final Call call) {

        InCallLogger.getInstance().debug(TAG, "handlePrivateCallerId() callId=" + call.getCallId());

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Unlike the CNAP path, the result is stored even when it is null.
                Uri uri = ContactsHelper.insertPrivateNumberContact2(appContext);

                synchronized (lock) {
                    HandoverCallInfo info = handoverCalls != null
                            ? handoverCalls.get(call.getCallId()) : null;
                    if (info != null) {
                        info.contactUri = uri;
                        InCallLogger.getInstance().debug(TAG,
                                "handlePrivateCallerId() uri stored= " + info.contactUri);
                    } else if (handoverCalls != null && uri != null) {
                        // The call has ended and its entry is gone: the contact is deleted.
                        ContactsHelper.deleteContact2(appContext, uri);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Compares the newest call log entry with the list of temp contacts. If we find a match
     * we delete the contact.
     */
    private static class BackgroundDeleter extends Thread {

        /**
         * Matches only the newest call log row, deletes at most one contact per change, and takes
         * the first matching entry in map order.
         */
        private Context context;

        public BackgroundDeleter(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            // Query the call log to get the most recent call log entry.
            CallLogCursor cursor = CallLogCursor.queryLatest(context);

            if (cursor == null) {
                InCallLogger.getInstance()
                        .error(TAG, "BackgroundDeleter: CallLog query returned a null cursor.");
                return;
            }

            // Get the first (and only) row
            cursor.moveToFirst();
            // Exactly one row is expected; any other count ends the run after closing the cursor.
            if (cursor.getCount() != 1) {
                InCallLogger.getInstance().error(TAG,
                        "BackgroundDeleter: CallLog query returned unexpected number of rows" +
                                " in the cursor. count=" + cursor.getCount());

                cursor.close();
                return;
            }

            CursorDumper.dump(TAG, cursor);

            String name = "";
            String number = "";

            // Traverse data structure and attempt to match outgoing call with call log row
            // If we have a match, initiate delete of this temp contacts
            HandoverCallInfo cachedMatch = null;
            HandoverCallInfo ci = null;
            // Matching happens under lock, but the provider delete below runs after the lock is
            // released, so other threads are not blocked during the delete.
            synchronized (lock) {
                Iterator<HandoverCallInfo> iterator;
                if (handoverCalls != null) {
                    iterator = handoverCalls.iterator();
                    while (iterator.hasNext()) {
                        ci = iterator.next();
                        if (null != ci.contactUri) {
                            InCallLogger.getInstance().info(TAG,
                                    "BackgroundDeleter some temp contacts to be deleted");

                            // the contact information is stored differently
                            // depending on how it was sent from Origin device
                            if (ci.call.getCnapNamePresentation() == Call.PRESENTATION_ALLOWED && !TextUtils.isEmpty(
                                    ci.call.getCnapName())) {
                                name = ci.call.getCnapName();
                                number = ci.call.getNumber();
                            } else if (ci.call.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
                                name = context
                                        .getString(ContactsHelper.Presentation.PRIVATE.labelResId);
                                number = "0000000000";
                            }

                            InCallLogger.getInstance().info(TAG,
                                    "BackgroundDeleter name=" + name + "  number=" + number);

                            InCallLogger.getInstance().info(TAG,
                                    "BackgroundDeleter cursor.getCallType(): " + cursor.getType()
                                            + "  cursor.getCachedNumberType(): " + cursor
                                            .getNumberType()
                                            + " cursor.getCachedNumberLabel(): " + cursor
                                            .getNumberLabel() +
                                            " cursor.getCachedName(): " + cursor.getName() +
                                            " cursor.getNumber(): " + cursor.getNumber());

                            // An outgoing call has a Type of 2.
                            if ((2 == cursor.getType())
                                    && (cursor.getNumberType() == 0)
                                    && ((" ").equals(cursor.getNumberLabel()))
                                    && (name.equals(cursor.getName()))
                                    && (PhoneNumberUtils.compare(number, cursor.getNumber()))) {
                                InCallLogger.getInstance().info(TAG,
                                        "BackgroundDeleter found a match");
                                cachedMatch = ci;
                                break;
                            } else {
                                InCallLogger.getInstance().info(TAG,
                                        "BackgroundDeleter no match for name=" + name
                                                + "  number=" + number);
                            }
                        }
                    }
                }
            }

            if (null != cachedMatch) {
                InCallLogger.getInstance().info(TAG,
                        "BackgroundDeleter deleting contact=" + cachedMatch.contactUri);
                ContactsHelper.deleteContact2(context, cachedMatch.contactUri);
                // Now remove the entry from our map.
                synchronized (lock) {
                    InCallLogger.getInstance().debug(TAG,
                            "BackgroundDeleter() removing CallInfo from sHandoverCalls");
                    if (handoverCalls != null) {
                        handoverCalls.remove(cachedMatch.call.getCallId());
                    }
                }
            } else {
                InCallLogger.getInstance().info(TAG,
                        "BackgroundDeleter didn't find a match with any temp contacts");
            }

            // Every return path after the row count check reaches this close.
            cursor.close();
        }
    }

    /**
     * Observes changes to the call log DB and attemps to clean up any temporary contacts
     */
    private static class CallLogObserver extends ContentObserver {

        public CallLogObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            InCallLogger.getInstance().debug(TAG, "onChange.selfChange: " + selfChange);

            // Changes the presenter caused itself are ignored.
            if (!selfChange) {
                if (HandoverCallerIdPresenter.hasPendingContacts()) {
                    // find the call information matching the newest call log entry
                    Thread thread = new BackgroundDeleter(appContext);
                    thread.start();
                } else {
                    // There were no temp contacts we just created to delete.
                    synchronized (lock) {
                        if (handoverCalls != null) {
                            InCallLogger.getInstance().debug(TAG,
                                    "sHandoverCalls.size(): " + handoverCalls.size());
                            if (handoverCalls.size() > 0) {
                            }
                        }
                    }
                }
            }
        }
    } // CallLogObserver

    /**
     * Hold onto Call information so that we can find it later when the call log changes.
     */
    private class HandoverCallInfo {
        public Call call;
        // time at which the call was disconnected
        public long timestamp;
        // contact URI of temp handover contact on this device
        public Uri contactUri = null;

        public HandoverCallInfo(Call call) {
            // Stores a new Call built from the argument rather than the argument itself.
            this.call = new Call(call);
            timestamp = 0;
        }
    }

    /**
     * This is used to keep a list of Pending HandoverCallInfos that we need to search
     * the CallLogProvider to determine if they should be persisted to the Contacts provider.
     * Removing the last entry releases the presenter if a release is pending.
     */
    private class HandoverCallMap extends IterableSparseArray<HandoverCallInfo> {
        public HandoverCallMap(int i) {
            super(i);
        }

        /**
         * Routed through delete so every removal checks for a pending release.
         */
        @Override
        public void remove(int key) {
            delete(key);
        }

        @Override
        public void delete(int key) {
            super.delete(key);
            // Callers hold lock here, so release runs with the map already empty and no other
            // thread touching it.
            if (size() == 0 && tearDownPending) {
                release();
            }
        }
    }

}
