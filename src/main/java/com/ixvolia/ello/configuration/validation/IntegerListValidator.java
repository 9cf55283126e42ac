package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;

/**
 * A validator for checking if a value matces one or more values defined in an integer array
 * of a resource file.
 *
 */
public class IntegerListValidator implements Validator {

    @Override
    public Object convertValue(String param, String value, Context context)
            throws ValidationException {
        return parseInteger(param, value, context);
    }

    /**
     * The integer resource array id which contains the valid values.
     */
    private @ArrayRes int arrayResId = 0;

    private boolean allowNull = false;

    /**
     * Validator id.
     * Used to create useful log/errors messages.
     */
    private int validatorId = 0;

    /**
     * Create a {@link IntegerListValidator}
     *
     * @param array The integer resource array id which contains the valid values.
     * @param allowNull Whether to allow null values.
     * @param validatorId ID of the validator.
     */
    public IntegerListValidator(@ArrayRes int array, boolean allowNull, int validatorId) {
        if (array != 0) {
            // fails early if the array resource doesn't exist
            SmartChatApplication.getContext().getResources().getIntArray(array);
        }
        this.arrayResId = array;
        this.allowNull = allowNull;
        this.validatorId = validatorId;
    }

    @Override
    public boolean validate(@NonNull String param,
                            Object value, Context context) {

        boolean isSelectedValue = false;
        // Null counts as a selected value only when allowNull is set.
        if (value == null) {
            if (!allowNull) {
                logError(param, "value is null");
            } else {
                isSelectedValue = true;
            }
        } else {
            if (value instanceof Integer) {
                int intValue = (Integer) value;
                int[] selectedValues;
                try {
                    // The array is read from the passed context on each call, not from the one
                    // used in the constructor.
                    selectedValues = context.getResources().getIntArray(arrayResId);
                } catch (Resources.NotFoundException e) {
                    logError(param, "Resource not found for integer-array id=" + arrayResId);
                    // A missing resource yields false rather than an exception, so
                    // parseIntegerValue reports it as an invalid integer. An id of 0 skips the
                    // constructor check and ends up here.
                    return isSelectedValue;
                }
                for (int i = 0; i < selectedValues.length; i++) {
                    if (intValue == selectedValues[i]) {
                        isSelectedValue = true;
                        break;
                    }
                }
                if (!isSelectedValue) {
                    logError(param, "Invalid parameter value=" + value);
                }
                return isSelectedValue;
            } else {
                // Only Integer is accepted, so a Long 5L fails even when 5 is in the array.
                logError(param, "Invalid type " + value.getClass().getSimpleName()
                         + " where Integer expected");
            }
        }
        return isSelectedValue;
    }

    /**
     * Parse and return the string value as an Integer.
     *
     * @param param The parameter name.
     * @param value The string value.
     * @param context The context.
     * @return The Integer value.
     * @throws ValidationException
     */
    public Integer parseInteger(String param, String value, Context context) throws
        ValidationException {
        return parseIntegerValue(param, value, context);
    }

    /*
     * Return an integer if it is one of the values defined in the integer array
     * of the resources file.
     * Throw ValidationException if value is null or empty or doesn't match
     * expected integer format or is out of range.
     */
    private Integer parseIntegerValue(String param, String value,
                                      Context context) throws ValidationException {
        if (value != null) {
            value = value.trim();
        }

        // Whitespace-only input is treated as empty.
        if (TextUtils.isEmpty(value)) {
            if (!allowNull) {
                throw new ValidationException("String value required: param=" + param + ", value="
                                              + value, param, validatorId);
            }
            return null;
        }

        try {
            // A value beyond int range, such as "2147483648", throws NumberFormatException and is
            // reported as a format error, not as a value not in the list.
            int intValue = Integer.valueOf(value);
            // For example, with the array {0, 5, 10}, "5" returns 5 and "7" throws.
            if (!validate(param, intValue, context)) {
                throw new ValidationException("Invalid integer param=" + param + ", value=" + value,
                                              param, validatorId);
            }
            return intValue;
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid integer value format: param=" + param + ", value="
                                          + value, e, param, validatorId);
        }
    }

    private void logError(@NonNull String param, @NonNull String msg) {
        AppLog.logVerbose("IntegerListValidator", "Validation error: ID=" + validatorId + " param="
            + param + " " + msg);
    }
}
