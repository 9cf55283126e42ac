/*
 * Error manager for the log FileHandler that writes only the first reported failure to the Android
 * system log, naming its failure code.
 */
package com.ixvolia.ello.logging;

import android.text.TextUtils;
import android.util.Log;

import java.util.logging.ErrorManager;

public class LogErrorManager extends ErrorManager {
    private static final String TAG = LogErrorManager.class.getSimpleName();

    private static final String FAILURE_NAMES[] = {"GENERIC_FAILURE", "WRITE_FAILURE",
            "FLUSH_FAILURE", "CLOSE_FAILURE", "OPEN_FAILURE", "FORMAT_FAILURE"};

    /**
     * Volatile for the unlocked fast check; the re-check inside the lock lets exactly one
     * concurrent caller through to report.
     */
    private volatile boolean reported = false;

    @Override
    public void error(final String msg, final Exception ex, final int code) {
        if (reported) {
            return; // Only the first failure is reported.
        }
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
        }

        final String codeString;

        // The six ErrorManager constants run from 0 to 5 in the same order as FAILURE_NAMES, so
        // code 4 prints OPEN_FAILURE and an unknown code 9 prints 9.
        switch (code) {
            case FLUSH_FAILURE:
            case CLOSE_FAILURE:
            case FORMAT_FAILURE:
            case OPEN_FAILURE:
            case WRITE_FAILURE:
            case GENERIC_FAILURE:
                codeString = FAILURE_NAMES[code];
                break;
            default:
                codeString = String.valueOf(code);
                break;
        }

        // The message and the exception are each included only when present.
        if (TextUtils.isEmpty(msg) && ex == null)
            Log.e(TAG, "Logging error: " + codeString);
        else if (!TextUtils.isEmpty(msg) && ex == null)
            Log.e(TAG, "Logging error: " + codeString + ", " + msg);
        else if (TextUtils.isEmpty(msg) && ex != null)
            Log.e(TAG, "Logging error: " + codeString, ex);
        else
            Log.e(TAG, "Logging error: " + codeString + ", " + msg, ex);
    }
}
