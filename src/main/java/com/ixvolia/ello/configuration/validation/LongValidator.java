package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.log.AppLog;

/**
 * Long validator.
 *
 */
public class LongValidator implements Validator {

    private boolean allowNull = false;

    /**
     * Minimum value allowed.
     */
    private long minValue = Long.MIN_VALUE;

    /**
     * Maximum value allowed.
     */
    private long maxValue = Long.MAX_VALUE;

    /**
     * Validator id. Used to create useful log/errors messages.
     */
    private int validatorId = 0;

    /**
     * The incoming string is parsed into a Long, or a ValidationException is thrown.
     */
    @Override
    public Object convertValue(String param, String value, Context context)
            throws ValidationException {
        return parseLong(param, value, context);
    }

    /**
     * Create a {@link LongValidator}
     *
     * @param minValue The minimum value allowed.
     * @param maxValue The maximum value allowed.
     * @param allowNull Whether to allow null values.
     * @param validatorId ID of the validator.
     */
    public LongValidator(long minValue, long maxValue, boolean allowNull, int validatorId) {
        this.minValue = minValue;
        this.maxValue = maxValue;

        // Equal bounds are accepted and allow a single value.
        if (this.minValue > this.maxValue) {
            throw new IllegalArgumentException(
                "Argument error for LongValidator: maxValue ( "
                + this.maxValue + ") must be greater than minValue ( "
                + this.minValue + ")");
        }

        this.allowNull = allowNull;

        this.validatorId = validatorId;
    }

    @Override
    public boolean validate(@NonNull String param,
                            Object value, Context context) {

        // Null passes only when allowNull is set.
        if (value == null) {
            if (!allowNull) {
                logError(param, "value is null");
                return false;
            }
        } else {
            // Only Long is accepted, so an Integer 5 is rejected even when 5 is within the range.
            if (value instanceof Long) {
                if ((Long) value < minValue || (Long) value > maxValue) {
                    logError(param, "value " + (Long) value + " out of range min=" + minValue
                             + " max=" + maxValue);
                    return false;
                }
            } else {
                logError(param, "Invalid type " + value.getClass().getSimpleName()
                         + " where Long expected");
                return false;
            }
        }
        return true;
    }

    /**
     * Parse and return the string value as a Long.
     *
     * @param param The parameter name.
     * @param value The string value.
     * @param context The context.
     * @return The Long value.
     * @throws ValidationException
     */
    public Long parseLong(String param, String value, Context context) throws
        ValidationException {
        return parseLongValue(param, value, context);
    }

    /*
     * Return a long if it matches the minValue and maxValue taken into
     * consideration.
     * Throw ValidationException if value is null or empty or doesn't match
     * expected long format or is out of range.
     */
    private Long parseLongValue(String param, String value,
                                Context context) throws ValidationException {
        if (value != null) {
            value = value.trim();
        }
        // Input that is empty after trimming returns null, but only when allowNull is set.
        if (TextUtils.isEmpty(value)) {
            if (!allowNull) {
                throw new ValidationException("Long value required: param=" + param + ", value="
                                              + value, param, validatorId);
            }

            return null;
        }

        try {
            // The parsed long is boxed back to Long when passed to validate, so the type check
            // passes. A suffix such as "10L", or anything beyond the long range, throws
            // NumberFormatException.
            long longValue = Long.valueOf(value);

            // Both bounds are inclusive. For example, with min 0 and max 100, "100" passes and
            // "101" throws, after validate has logged the reason.
            if (!validate(param, longValue, context)) {
                throw new ValidationException("Invalid long. Value must be between " + minValue
                                              + " and " + maxValue + ": param=" + param
                                              + ", value=" + value, param, validatorId);
            }
            return longValue;
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid long value format: param=" + param + ", value="
                                          + value, e, param, validatorId);
        }
    }

    private void logError(@NonNull String param, @NonNull String msg) {
        AppLog.logVerbose("LongValidator", "Validation error: ID=" + validatorId + " param="
            + param + " " + msg);
    }
}
