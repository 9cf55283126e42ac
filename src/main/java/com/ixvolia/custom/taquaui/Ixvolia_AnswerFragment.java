/*
 * Makes the base answer fragment inflate its own layout by overriding the layout resource getter.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_AnswerFragment extends AnswerFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.ixvolia_answer_fragment;
    }
}
