/*
 * Reuses the base conference manager unchanged except for supplying its own ss_ layout resource.
 */
package com.ixvolia.custom.samui;

import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.R;

public class SS_ConferenceManagerFragment extends ConferenceManagerFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.ss_conference_manager_fragment;
    }
}
