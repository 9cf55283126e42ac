package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.log.AppLog;

/**
 * Integer validator.
 *
 */
public class IntegerValidator implements Validator {

    /**
     * Minimum value allowed.
     */
    private int minValue = Integer.MIN_VALUE;

    /**
     * Maximum value allowed.
     */
    private int maxValue = Integer.MAX_VALUE;

    private boolean allowNull = false;

    /**
     * Validator id. Used to create useful log/errors messages.
     */
    private int validatorId = 0;

    /**
     * The incoming string is parsed into an Integer, or a ValidationException is thrown.
     */
    @Override
    public Object convertValue(String param, String value,
            Context context) throws ValidationException {
        return parseInteger(param, value, context);
    }

    /**
     * Create a {@link IntegerValidator}
     *
     * @param minValue The minimum value allowed.
     * @param maxValue The maximum value allowed.
     * @param allowNull Whether to allow null values.
     * @param validatorId ID of the validator.
     */
    public IntegerValidator(int minValue, int maxValue, boolean allowNull, int validatorId) {
        this.minValue = minValue;
        this.maxValue = maxValue;

        // Equal bounds are accepted, which allows exactly one value.
        if (this.minValue > this.maxValue) {
            throw new IllegalArgumentException("Argument error for IntegerValidator: "
                + "maxValue ( "
                + this.maxValue + ") must be greater than minValue ( "
                + this.minValue + ")");
        }

        this.allowNull = allowNull;

        this.validatorId = validatorId;
    }

    @Override
    public boolean validate(@NonNull String param,
                            Object value, Context context) {

        // Null passes only when allowNull is set, and it skips the range check.
        if (value == null) {
            if (!allowNull) {
                logError(param, "value is null");
                return false;
            }
        } else {
            // Only Integer is accepted, so a Long or a Short is rejected even when it lies inside
            // the range.
            if (value instanceof Integer) {
                if ((Integer) value < minValue || (Integer) value > maxValue) {
                    logError(param, "value " + (Integer) value + " out of range min=" + minValue
                             + " max=" + maxValue);
                    return false;
                }
            } else {
                logError(param, "Invalid type " + value.getClass().getSimpleName()
                         + " where Integer expected");
                return false;
            }
        }
        return true;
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
    public Integer parseInteger(String param, String value,
            Context context) throws ValidationException {
        return parseIntegerValue(param, value, context);
    }

    /*
     * Return an integer if it matches the minValue and maxValue taken into
     * consideration.
     * Throw ValidationException if value is null or empty or doesn't match
     * expected integer format or is out of range.
     */
    private Integer parseIntegerValue(String param, String value,
                                      Context context) throws ValidationException {
        if (value != null) {
            value = value.trim();
        }
        // Whitespace-only input is treated as empty here because it was trimmed above.
        if (TextUtils.isEmpty(value)) {
            if (!allowNull) {
                throw new ValidationException("Integer value required: param=" + param + ", value="
                                              + value, param, validatorId);
            } else {
                return null;
            }
        }

        try {
            // Values outside int range, such as "3000000000", throw NumberFormatException and
            // surface as a format error rather than a range error.
            int intValue = Integer.valueOf(value);
            // Both bounds are inclusive. For example, with min 1 and max 10, "10" returns 10 and
            // "11" throws. validate also logs the reason.
            if (!validate(param, intValue, context)) {
                throw new ValidationException("Invalid integer. Value must be between " + minValue
                                              + " and " + maxValue + ": param=" + param
                                              + ", value=" + value, param, validatorId);
            }
            return intValue;
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid integer value format: param=" + param + ", value="
                                          + value, e, param, validatorId);
        }
    }

    private void logError(@NonNull String param, @NonNull String msg) {
        AppLog.logVerbose("IntegerValidator", "Validation error: ID=" + validatorId + " param="
            + param + " " + msg);
    }
}
