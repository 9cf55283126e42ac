/*
 * Makes the base in-call dialpad fragment use its own twelve-key DTMF dialer layout resource.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.DialpadFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_DialpadFragment extends DialpadFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.ixvolia_dtmf_twelve_key_dialer_view;
    }
}
