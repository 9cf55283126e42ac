/*
 * Picks the call card layout from the package name that the logger singleton reports, and supplies
 * its own picture for unknown callers.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.CallCardFragment;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.R;

public class Ixvolia_CallCardFragment extends CallCardFragment {

    @Override
    protected int getLayoutResId() {
        InCallLogger logger = InCallLogger.getInstance();
        String packageName = null;
        // With no logger instance, packageName stays null, so the equals check below is false and
        // the default call card layout is returned.
        if(logger != null) {
            logger.debug("InCallUI:Ixvolia_CallCardFragment","getLayoutResource");
            packageName = logger.getPackageName();
            logger.debug("InCallUI:Ixvolia_CallCardFragment","package name = " + packageName);
        }

        // the witalk build uses its own call card layout
        if("vn.mobifone.witalk".equals(packageName)) {
            return R.layout.ixvolia_call_card_mobi;
        } else {
            return R.layout.ixvolia_call_card;
        }
    }
    @Override
    protected int getUnknownPictureResId() {
            return R.drawable.picture_unknown;
    }
}
