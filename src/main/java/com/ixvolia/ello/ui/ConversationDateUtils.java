/*
 * Each call builds a new formatter, so no SimpleDateFormat instance is shared between threads; day
 * and month names follow the default locale at call time.
 */
package com.ixvolia.ello.ui;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date format of the day labels in a conversation.
 */
public final class ConversationDateUtils {

    private ConversationDateUtils() {
    }

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
    }
}
