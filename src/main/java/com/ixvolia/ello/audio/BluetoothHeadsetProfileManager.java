/*
 * Tracks Bluetooth headset, adapter and audio state for the in-call screen and tells registered
 * listeners when the on-screen Bluetooth indicator should be refreshed. The constructor requests a
 * headset profile proxy and registers a broadcast receiver; the proxy callback seeds the cached
 * states, and later broadcasts update them. From the cached connection state and the current
 * foreground call a show-indicator flag is derived, after which listeners get
 * onBluetoothIndicationChanged. Callers must pair construction with tearDown, which closes the
 * proxy, and unregisterReceiver, which drops the receiver. Some query methods return cached fields
 * while others ask the proxy live about the first connected device.
 */
package com.ixvolia.ello.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Preconditions;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.collections.ListenerRegistry;
import com.ixvolia.ello.incallui.CallModeler;
import com.selnevan.ello.log.AppLog;

import java.util.List;

/**
 * Bluetooth Headset interface
 */
public class BluetoothHeadsetProfileManager
{

    /**
     * Both callbacks run on the thread that invokes notifyListeners or
     * notifyUIToDismissSettingsScreen, so a listener fired from a broadcast runs on the receiver's
     * thread.
     */
    protected interface IndicatorListener
    {
        /**
         * Callback from BluetoothHeadsetProfileManager when Bluetooth headset state changes.
         */
        void onBluetoothIndicationChanged (boolean delayed);

        /**
         * Fired only from a connection-state broadcast that reports connected or disconnected,
         * right after onBluetoothIndicationChanged(true).
         */
        void onSettingsScreenDismiss ();
    }

    // Bluetooth headset connection state (see BluetoothHeadset.STATE_*)
    private int headsetConnectionState;

    // Bluetooth adapter state (see BluetoothAdapter.STATE_*)
    private int adapterState;

    // Bluetooth headset audio state (see BluetoothHeadset.STATE_*)
    private int audioState;
    // Update the Bluetooth indication in incall screen.
    private boolean showBluetoothIndication;
    // Instance of Bluetooth headset profile.
    private BluetoothHeadset headset;

    // List of IndicatorListener notified of changes in the Bluetooth state
    private final List<IndicatorListener> indicatorListeners;

    /**
     * Null on hardware without Bluetooth; init then skips the proxy request, so headset stays null
     * and the headset-guarded paths never reach this field.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private final Context context;

    /**
     * Created in the constructor and registered in init; only unregisterReceiver releases it.
     */
    private BroadcastReceiver receiver;
    /**
     * Supplies the foreground call that shouldShowBluetoothIndication checks.
     */
    private final CallModeler callManager;
    // BluetoothHeadset service profile proxy connection listener.
    private BluetoothProfile.ServiceListener profileListener =
            new BluetoothProfile.ServiceListener ()
    {
        // Arrives asynchronously after getProfileProxy; the cast holds because only the HEADSET
        // profile is requested.
        @Override
        public void onServiceConnected (int profile, BluetoothProfile proxy)
        {
            headset = (BluetoothHeadset) proxy;
            AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "onServiceConnected - Got BluetoothHeadset: " + headset);
            // Reads current states here because the receiver reports only changes made after it
            // was registered.
            setBluetoothStates ();
        }

        @Override
        public void onServiceDisconnected (int profile)
        {
            AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "onServiceDisconnected");
            // From here on, the live query methods return false and tearDown skips closing the
            // proxy.
            headset = null;
        }
    };

    /**
     * The defaults make every query report off or disconnected until a broadcast or the proxy
     * callback supplies real values.
     */
    public BluetoothHeadsetProfileManager (Context context, CallModeler callManager)
    {
        indicatorListeners = ListenerRegistry.createListenerList ();
        headsetConnectionState = BluetoothHeadset.STATE_DISCONNECTED;
        adapterState = BluetoothAdapter.STATE_OFF;
        audioState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED;
        showBluetoothIndication = false;

        this.context = context;
        this.callManager = callManager;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
        receiver = new BluetoothStateReceiver ();
        // Must run last, because init uses the adapter and the receiver assigned just above.
        init (this.context);
    }

    private void init (Context context)
    {
        // Throws NullPointerException on a null context before any registration happens.
        Preconditions.checkNotNull (context);
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "init called...");
        if (bluetoothAdapter != null)
        {
            // Non-blocking; the proxy is delivered later to profileListener.onServiceConnected.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        }
        else
        {
            AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "Bluetooth is not supported!");
        }

        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction (BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        // Registered whether or not an adapter exists, so unregisterReceiver stays valid to call
        // once.
        context.registerReceiver(receiver, filter);
    }

    /**
     * Releases only the profile proxy; the broadcast receiver remains registered until
     * unregisterReceiver is called.
     */
    protected void tearDown ()
    {
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "tearDown");
        if (headset != null)
        {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
    }
    protected void unregisterReceiver()
    {
        // Android throws IllegalArgumentException if this receiver is not currently registered,
        // for example on a second call.
        context.unregisterReceiver(receiver);
    }

    private class BluetoothStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // The filter admits only the three actions tested below, so one branch matches each
            // delivered intent.
            String action = intent.getAction ();
            AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "mReceiver, action: " + action);
            if (action.equals (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
            {
                headsetConnectionState = intent.getIntExtra (BluetoothProfile.EXTRA_STATE,
                                                             BluetoothHeadset.STATE_DISCONNECTED);
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager",
                            "ACTION_CONNECTION_STATE_CHANGED");
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager",
                            "new bluetoothheadset connection state: " + headsetConnectionState);
                // Intermediate states such as connecting or disconnecting update the cached field
                // but notify no one; only settled states recompute the indicator.
                if (headsetConnectionState == BluetoothHeadset.STATE_CONNECTED || headsetConnectionState == BluetoothHeadset.STATE_DISCONNECTED)
                {
                    updateBluetoothIndication (true);
                    notifyUIToDismissSettingsScreen();
                }
            }
            else if (action.equals (BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // Only cached; no listener is told. isBluetoothTurnedOn reads it later.
                adapterState = intent.getIntExtra (BluetoothAdapter.EXTRA_STATE,
                                                   BluetoothAdapter.STATE_OFF);
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "ACTION_STATE_CHANGED");
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "new bluetooth adapter state: " + adapterState);
            }
            else if (action.equals (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))
            {
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "ACTION_AUDIO_STATE_CHANGED");
                // Cached without recomputing the indicator, which does not depend on audio state
                // in any case.
                audioState = intent.getIntExtra (BluetoothHeadset.EXTRA_STATE,
                                                  BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "new bluetoothheadset audio state: " + audioState);
            }
        }
    }

    /**
     * Reads the current headset and adapter states and notifies the listeners.
     */
    private void setBluetoothStates ()
    {
        // If the proxy is absent or reports no devices, the connection state and indicator keep
        // their previous values, and only the adapter state is refreshed.
        if (headset != null)
        {
            List<BluetoothDevice> devices = headset.getConnectedDevices ();

            if (devices.size () > 0)
            {
                // Only the first connected device is considered; any others are ignored.
                BluetoothDevice headsetlocal = devices.get(0);
                boolean connected = false;
                connected |= headset.getConnectionState (headsetlocal) == BluetoothProfile.STATE_CONNECTED;
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates  - headset state = " + headset.getConnectionState (headsetlocal));
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates  - headset address: " + headsetlocal);
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates  - isConnected: " + connected);

                // Overwrites the broadcast-derived value with the proxy's live answer for that
                // device.
                headsetConnectionState = headset.getConnectionState (headsetlocal);
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates - mBluetoothHeadsetConnectionState: " + headsetConnectionState
                              + " mBluetoothHeadsetAudioState: " + audioState);
                showBluetoothIndication = shouldShowBluetoothIndication (headsetConnectionState, audioState, callManager);
            }
        }

        // Safe to dereference here, since this method runs only from onServiceConnected, which
        // requires a non-null adapter.
        adapterState = bluetoothAdapter.getState ();

        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "setBluetoothStates - mBluetoothAdapterState: " + adapterState);
        // The connection result is passed as the delayed flag: a connected headset yields
        // onBluetoothIndicationChanged(true), anything else false.
        notifyListeners ((headsetConnectionState == BluetoothHeadset.STATE_CONNECTED));
    }

    private boolean shouldShowBluetoothIndication (int bluetoothState, int bluetoothAudioState,
            CallModeler callModeler)
    {
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "shouldShowBluetoothIndication, bluetoothState: " + bluetoothState
                      + " bluetoothAudioState: " + bluetoothAudioState);
        // Bluetooth indication logic
        boolean shouldShowBluetoothIndication = false;
        // Null when no call is in the foreground, which leaves the result false.
        Call foregroundCall = callModeler.getCurrentForegroundCall (1);
        if (foregroundCall == null)
        {
            AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "shouldShowBluetoothIndication no calls in foreground.");
        }
        else
        {
            // For call states 2 through 6 the result follows the headset connection alone; for
            // example state 3 with STATE_CONNECTED gives true, while state 7 or state 3 while
            // disconnected gives false. bluetoothAudioState is only logged.
            switch (foregroundCall.getState ()) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    shouldShowBluetoothIndication = (bluetoothState == BluetoothHeadset.STATE_CONNECTED);
                    break;
                default:
                    break;
            }
        }
        return shouldShowBluetoothIndication;
    }

    /**
     * Queries the proxy live instead of the cached headsetConnectionState; returns false when the
     * proxy is not connected or no device is connected.
     */
    public boolean isBluetoothHeadSetConnected2 ()
    {
        boolean connected = false;
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothHeadSetConnected()...");
        if (headset != null)
        {
            List<BluetoothDevice> devices = headset.getConnectedDevices ();
            if (devices.size () > 0)
            {
                BluetoothDevice headsetlocal = devices.get(0);
                connected |= headset.getConnectionState (headsetlocal) == BluetoothHeadset.STATE_CONNECTED;
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "headset state = " + headset.getConnectionState (headsetlocal));
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "headset address: " + headsetlocal);
            }
        }
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothHeadSetConnected: " + connected);
        return connected;
    }
    protected boolean isBluetoothHeadsetAudioOn ()
    {
        // Reflects only audio broadcasts; it starts false because the constructor sets
        // STATE_AUDIO_DISCONNECTED.
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothHeadsetAudioOn: " + (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED));
        return (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED);
    }

    protected boolean isBluetoothTurnedOn ()
    {
        boolean isBluetoothOn = false;
        // OR-ing into false gives the same result as plain assignment; it is true only for
        // STATE_ON, not for turning on or off.
        isBluetoothOn |= (adapterState == BluetoothAdapter.STATE_ON);
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothTurnedOn: " + isBluetoothOn);
        return isBluetoothOn;
    }

    /**
     * Live counterpart of isBluetoothHeadsetAudioOn: asks the proxy whether the first connected
     * device has audio, and returns false with no proxy or no device.
     */
    protected boolean isBluetoothAudioConnected ()
    {
        boolean isAudioOn = false;
        if (headset == null)
        {
            AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothAudioConnected: ==> FALSE (null mBluetoothHeadset)");
        }
        else
        {
            List<BluetoothDevice> devices = headset.getConnectedDevices ();
            if (devices.isEmpty ())
            {
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothAudioConnected no connected devices.");
            }
            else
            {
                BluetoothDevice device = devices.get(0);
                isAudioOn = headset.isAudioConnected (device);
                AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "isBluetoothAudioConnected: ==> isAudioOn = " + isAudioOn);
            }
        }
        return isAudioOn;
    }

    /**
     * Returns the last computed flag; it changes only when setBluetoothStates or
     * updateBluetoothIndication runs, not when the call state changes alone.
     */
    protected boolean getBluetoothIndication ()
    {
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "getBluetoothIndication: ==> mShowBluetoothIndication = " + showBluetoothIndication);
        return showBluetoothIndication;
    }

    /**
     * Callers invoke this when call state changes so the flag tracks the new foreground call;
     * listeners always receive the given delayed value.
     */
    protected void updateBluetoothIndication (boolean delayed)
    {
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "updateBluetoothIndication called...");
        showBluetoothIndication = shouldShowBluetoothIndication (headsetConnectionState, audioState,
                                                                 callManager);
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "updateBluetoothIndication, mShowBluetoothIndication: " + showBluetoothIndication);
        notifyListeners (delayed);
    }

    /**
     * Adds a IndicatorListener.
     * @param listener the listener that needs to be notified of changes in Bluetooth state
     */
    protected void addBluetoothIndicatorListener (IndicatorListener listener)
    {
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "addBluetoothIndicatorListener...");
        // Guards against duplicates, so adding the same listener twice registers it once and it is
        // notified once per event.
        if (!indicatorListeners.contains (listener))
        {
            indicatorListeners.add (listener);
        }
    }

    /**
     * Removes a IndicatorListener.
     * @param listener the listener that no longer needs to be notified of changes in Bluetooth state
     */
    protected void removeBluetoothIndicatorListener (IndicatorListener listener)
    {
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "removeBluetoothIndicatorListener...");
        // Removing a listener that was never added does nothing.
        if (indicatorListeners.contains (listener))
        {
            indicatorListeners.remove (listener);
        }
    }

    private void notifyUIToDismissSettingsScreen()
    {
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "notifyUIToDismissSettingsScreen");
        // Listeners are called in the order they were registered.
        for (int i = 0; i < indicatorListeners.size (); i++)
        {
            indicatorListeners.get (i).onSettingsScreenDismiss();
        }
    }

    /**
     * Calls onBluetoothIndicationChanged() on all listeners when the Bluetooth State changes.
     */
    private void notifyListeners (boolean delayed)
    {
        AppLog.logWarning ("SmartChat:BluetoothHeadsetProfileManager", "notifyListeners");
        // Every registered listener is called with the same delayed value, even when the flag did
        // not change.
        for (int i = 0; i < indicatorListeners.size (); i++)
        {
            indicatorListeners.get (i).onBluetoothIndicationChanged (delayed);
        }
    }

}
