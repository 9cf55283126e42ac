/*
 * Points the base call button fragment at a replacement layout resource by overriding its layout
 * getter.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_CallButtonFragment extends CallButtonFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.ixvolia_call_button_fragment;
    }
}
