/*
 * Fills the conference manager rows from the conference call's child calls and keeps them current
 * while the screen shows. The fragment calls init when it is made visible. After that, each
 * InCallPresenter state change either redraws the rows or hides the screen. State changes are
 * heard only between onUiReady and onUiUnready.
 */
package com.ixvolia.android.incallui;

import android.content.Context;

import com.ixvolia.android.services.telephony.common.Call;

import java.util.Map;
import java.util.TreeMap;

/**
 * Presenter of the conference manager: lists the participants of the merged call.
 */
public class ConferenceManagerPresenter extends CallPresenterBase implements InCallPresenter.StateListener {

    /** The layouts hold five caller rows. */
    private static final int MAX_CALLERS_IN_CONFERENCE = 5;

    private Context context;

    @Override
    public void onUiReady(UiCallback ui) {
        super.onUiReady(ui);
        InCallPresenter.getInstance().addStateListener(this);
    }

    @Override
    public void onUiUnready(UiCallback ui) {
        super.onUiUnready(ui);
        InCallPresenter.getInstance().removeStateListener(this);
    }

    public ConferenceManagerUi getConferenceUi() {
        return (ConferenceManagerUi) getUi();
    }

    public int getMaxCallersInConference() {
        return MAX_CALLERS_IN_CONFERENCE;
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        ConferenceManagerUi ui = getConferenceUi();
        // Hidden screens are skipped; a shown one is hidden as soon as the state leaves INCALL or
        // no conference call remains.
        if (ui != null && ui.isShowing()) {
            if (newState == InCallPresenter.InCallState.INCALL && callList.getConferenceCall() != null) {
                update(callList);
            } else {
                ui.setConferenceVisible(false);
            }
        }
    }

    public void init(Context context, CallList callList) {
        this.context = context;
        update(callList);
    }

    /** Shows one row per participant of the conference call, in call id order. */
    private void update(CallList callList) {
        ConferenceManagerUi ui = getConferenceUi();
        if (ui == null) {
            return;
        }
        Call conference = callList.getConferenceCall();
        // Copying the children into a TreeMap orders rows by call id. Children 9 and 4 put 4 in
        // row 0 and 9 in row 1, and rows 2 to 4 are hidden. With no conference call every row is
        // hidden.
        Map<Integer, String> participants = conference == null
                ? new TreeMap<Integer, String>() : new TreeMap<Integer, String>(conference.getChildCalls());
        int row = 0;
        for (Map.Entry<Integer, String> participant : participants.entrySet()) {
            // Participants past the fifth get no row.
            if (row >= MAX_CALLERS_IN_CONFERENCE) {
                break;
            }
            ui.setRowVisible(row, true);
            ui.displayCallerInfo(row, participant.getKey(), participant.getValue());
            row++;
        }
        // Rows left over from a larger conference are hidden again.
        for (; row < MAX_CALLERS_IN_CONFERENCE; row++) {
            ui.setRowVisible(row, false);
        }
    }

    /**
     * The conference manager screen.
     */
    public interface ConferenceManagerUi extends UiCallback {
        void setConferenceVisible(boolean visible);

        boolean isShowing();

        void setRowVisible(int rowId, boolean visible);

        void displayCallerInfo(int rowId, int callId, String number);
    }
}
