/*
 * Gives presenters one UI slot, which onUiReady fills and onUiUnready empties. It also holds a
 * shared rule for which call a screen shows, built from the CallList state getters in a fixed
 * order.
 */
package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Base of the in-call presenters: holds the UI callback between onUiReady and onUiUnready and
 * picks the call a fragment shows.
 */
public abstract class CallPresenterBase {

    private UiCallback ui;

    public void onUiReady(UiCallback ui) {
        this.ui = ui;
    }

    public void onUiUnready(UiCallback ui) {
        // The argument is not compared: any onUiUnready clears the current UI.
        this.ui = null;
    }

    public UiCallback getUi() {
        return ui;
    }

    /**
     * The call to show: the active call, then (unless skipDisconnected) a disconnected one, then
     * the held one; a call equal to ignore is passed over.
     */
    public static Call getCallToDisplay(CallList callList, Call ignore, boolean skipDisconnected) {
        // Comparison with ignore is by reference. If the active call is ignore, a disconnecting,
        // then disconnected, then held call is tried. With skipDisconnected true only the held
        // call remains, giving null when it too is ignore or absent.
        Call retval = callList.getActiveCall();
        if (retval != null && retval != ignore) {
            return retval;
        }
        if (!skipDisconnected) {
            retval = callList.getDisconnectingCall();
            if (retval != null && retval != ignore) {
                return retval;
            }
            retval = callList.getDisconnectedCall();
            if (retval != null && retval != ignore) {
                return retval;
            }
        }
        retval = callList.getBackgroundCall();
        if (retval != null && retval != ignore) {
            return retval;
        }
        return null;
    }

    public static Call findCall(CallList callList, Call ignore, boolean skipDisconnected) {
        return getCallToDisplay(callList, ignore, skipDisconnected);
    }
}
