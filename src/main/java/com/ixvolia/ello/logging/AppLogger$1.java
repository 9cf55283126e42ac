/*
 * Dialog click listener that truncates the private log, showing its toast through the context
 * field, then dismisses the dialog.
 */
package com.ixvolia.ello.logging;

import android.content.Context;
import android.content.DialogInterface;

final class AppLogger$1 implements DialogInterface.OnClickListener {
    Context context;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLogger.clearLog(context);
        dialog.dismiss();
    }
}
