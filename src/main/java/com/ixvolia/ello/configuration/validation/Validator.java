package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Interface for all preference value validators
 */
public interface Validator {

    /**
     * Validate the value of a preference
     * The value may be a String, Set<String>, or other appropriate type depending on the Preference subclass
     * @param name Preference key or other identification used by the calling function for this preference.
     * @param value The new value to validate
     * @param context Regular Android Context object
     * @return true if the value is valid, false otherwise.
     */
    public boolean validate(@NonNull String name, Object value, Context context);

    /**
     * Get a value of the appropriate type from the provided string
     * @param name Preference key or other identification used by the calling function for this preference.
     * @param stringValue The value string to be converted to a properly typed param of the appropriate type
     * @param context Regular Android Context object
     * @return The converted Object
     * @throws ValidationException if the string is not a valid value
     */
    public Object convertValue(String name, String stringValue, Context context) throws ValidationException;

}
