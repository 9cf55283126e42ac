/*
 * Overrides the base conference manager fragment's layout lookup so that it inflates a customized
 * layout resource instead.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_ConferenceManagerFragment extends ConferenceManagerFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.ixvolia_conference_manager_fragment;
    }
}
