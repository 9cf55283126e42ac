/*
 * Shows the conference-manager panel, binding one caller row per conference slot from the layout
 * and switching the activity's action bar along with the panel. setConferenceVisible fills the
 * presenter from CallList before showing the view, and on hide slides the action bar out of sight.
 */
package com.ixvolia.custom.lollipopui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvolia.android.contacts.common.ContactPhotoManager;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.ConferenceManagerPresenter;
import com.ixvolia.android.incallui.R;

public class LP_ConferenceManagerFragment extends ConferenceManagerFragment {
    private ContactPhotoManager contactPhotoManager;
    private int actionBarElevation;
    /**
     * One view group per conference slot, sized from the presenter's maximum caller count.
     */
    private ViewGroup[] callerViews;

    @Override
    public ConferenceManagerPresenter createPresenter() {
        return new ConferenceManagerPresenter();
    }

    @Override
    public ConferenceManagerPresenter.ConferenceManagerUi getListener() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(getLayoutResId(), container, false);
        callerViews = new ViewGroup[((ConferenceManagerPresenter) getPresenter()).getMaxCallersInConference()];
        // Only five row ids exist, so a maximum above 5 throws ArrayIndexOutOfBoundsException in
        // the loop, and a maximum below 5 leaves the later rows unbound.
        int []callerIds = {R.id.caller0, R.id.caller1, R.id.caller2, R.id.caller3, R.id.caller4};
        for (int i = 0; i < ((ConferenceManagerPresenter) getPresenter()).getMaxCallersInConference(); i++) {
            callerViews[i] = (ViewGroup) parent.findViewById(callerIds[i]);
        }

        contactPhotoManager = ContactPhotoManager.getInstance(getActivity().getApplicationContext());
        // getDimension returns pixels as a float; the cast truncates, so 4.5 px becomes 4.
        actionBarElevation = (int) getResources().getDimension(R.dimen.incall_action_bar_elevation);
        return parent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.lp_conference_manager_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setConferenceVisible(boolean visible) {
        // Show/Hide conference manager in the action bar
        final ActionBar actionBar = getActivity().getActionBar();
        // When shown, a hide offset of 0 keeps the bar fully on screen, and the presenter is
        // filled before the view turns visible.
        if (visible) {
            actionBar.setTitle(R.string.manageConferenceLabel);
            actionBar.setElevation(actionBarElevation);
            actionBar.setHideOffset(0);
            actionBar.show();

            // Fill the presenter with the current calls
            final CallList calls = CallList.getInstance();
            ((ConferenceManagerPresenter) getPresenter()).init(getActivity(), calls);
            getView().setVisibility(View.VISIBLE);
        } else {
            getView().setVisibility(View.GONE);
            // Hide action bar
            actionBar.setElevation(0);
            // When hidden, an offset equal to the bar's height moves it fully out of view, and
            // elevation 0 removes its shadow.
            actionBar.setHideOffset(actionBar.getHeight());
        }
    }

    @Override
    public boolean isShowing() {
        // Maps to Fragment.isVisible(), which requires the fragment to be added, not hidden and
        // attached to a window.
        return isVisible();
    }
}
