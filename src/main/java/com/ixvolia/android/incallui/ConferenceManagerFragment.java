/*
 * Inflates the conference layout and acts as ConferenceManagerPresenter's UI, filling five caller
 * rows as the presenter directs. Making the screen visible first asks the presenter to rebuild the
 * rows from CallList, so they are current before the view shows. Each name comes from
 * ContactInfoCache under the participant's call id.
 */
package com.ixvolia.android.incallui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The conference manager the skins extend: one row per participant of the merged call.
 */
public class ConferenceManagerFragment extends InCallFragmentBase
        implements ConferenceManagerPresenter.ConferenceManagerUi {

    /**
     * Row views by row index; rowId passed to setRowVisible and displayCallerInfo must be 0 to 4,
     * matching the presenter's limit of five.
     */
    private static final int[] CALLER_IDS = {R.id.caller0, R.id.caller1, R.id.caller2, R.id.caller3, R.id.caller4};

    @Override
    public CallPresenterBase newPresenter() {
        // Overriding createPresenter or getListener changes the presenter and UI callback this
        // fragment hands out.
        return createPresenter();
    }

    @Override
    public UiCallback getUiCallback() {
        return getListener();
    }

    public ConferenceManagerPresenter createPresenter() {
        return new ConferenceManagerPresenter();
    }

    public ConferenceManagerPresenter.ConferenceManagerUi getListener() {
        return this;
    }

    protected int getLayoutResId() {
        return R.layout.ixvolia_conference_manager_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void setConferenceVisible(boolean visible) {
        // getView is used without a null check, so the view must already have been created.
        if (visible) {
            ((ConferenceManagerPresenter) getPresenter()).init(getActivity(), CallList.getInstance());
        }
        getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isShowing() {
        return getView() != null && getView().getVisibility() == View.VISIBLE;
    }

    @Override
    public void setRowVisible(int rowId, boolean visible) {
        View row = getView().findViewById(CALLER_IDS[rowId]);
        if (row != null) {
            row.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void displayCallerInfo(int rowId, int callId, String number) {
        View row = getView().findViewById(CALLER_IDS[rowId]);
        if (row == null) {
            return;
        }
        TextView numberView = (TextView) row.findViewById(R.id.conferenceCallerNumber);
        if (numberView != null) {
            numberView.setText(number);
        }
        TextView nameView = (TextView) row.findViewById(R.id.conferenceCallerName);
        if (nameView != null) {
            // The key String.valueOf(callId) matches how ContactInfoCache.findInfo stores entries;
            // a call never looked up there shows its number as the name.
            ContactInfoCache.ContactEntry entry = ContactInfoCache.getInstance(getActivity()).getInfo(String.valueOf(callId));
            nameView.setText(entry != null && entry.name != null ? entry.name : number);
        }
    }
}
