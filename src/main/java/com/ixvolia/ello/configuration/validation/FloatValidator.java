package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.log.AppLog;

/**
 * Float validator.
 *
 */
public class FloatValidator implements Validator {

    /**
     * When true, both validate and parsing accept null or empty input.
     */
    private boolean allowNull = false;

    /**
     * Minimum value allowed.
     */
    private float minValue = Float.MIN_VALUE;

    /**
     * The incoming string is parsed into a Float, or a ValidationException is thrown.
     */
    @Override
    public Object convertValue(String param, String value, Context context)
            throws ValidationException {
        return parseFloat(param, value, context);
    }

    /**
     * Maximum value allowed.
     */
    private float maxValue = Float.MAX_VALUE;

    /**
     * Validator id. Used to create useful log/errors messages.
     */
    private int validatorId = 0;

    /**
     * Create a {@link FloatValidator}
     *
     * @param minValue The minimum value allowed.
     * @param maxValue The maximum value allowed.
     * @param allowNull Whether to allow null values.
     * @param validatorId ID of the validator.
     */
    public FloatValidator(float minValue, float maxValue, boolean allowNull, int validatorId) {
        this.minValue = minValue;
        this.maxValue = maxValue;

        // Equal bounds are accepted and give a one-value range.
        if (this.minValue > this.maxValue) {
            throw new IllegalArgumentException(
                "Argument error for FloatValidator: maxValue ( "
                + this.maxValue + ") must be greater than minValue ( "
                + this.minValue + ")");
        }

        this.allowNull = allowNull;

        this.validatorId = validatorId;
    }

    @Override
    public boolean validate(@NonNull String param,
                            Object value, Context context) {

        // Null is valid only when allowNull is set. Otherwise it is logged and rejected.
        if (value == null) {
            if (!allowNull) {
                logError(param, "value is null");
                return false;
            }
        } else {
            // Only Float instances pass, so a Double such as 1.5 is rejected even when it lies
            // inside the range.
            if (value instanceof Float) {
                if ((Float) value < minValue || (Float) value > maxValue) {
                    logError(param, "value " + (Float) value + " out of range min=" + minValue
                             + " max=" + maxValue);
                    return false;
                }
            } else {
                logError(param, "Invalid type " + value.getClass().getSimpleName()
                         + " where Float expected");
                return false;
            }
        }
        return true;
    }

    /**
     * Parse and return the string value as a float.
     *
     * @param param The parameter name.
     * @param value The string value.
     * @param context The context.
     * @return The float value.
     * @throws ValidationException
     */
    public Float parseFloat(String param, String value, Context context) throws
        ValidationException {
        return parseFloatValue(param, value, context);
    }

    /*
     * Return a float if it matches the minValue and maxValue taken into
     * consideration.
     * Throw ValidationException if value is null or empty or doesn't match
     * expected float format or is out of range.
     */
    private Float parseFloatValue(String param, String value,
                                  Context context) throws ValidationException {
        if (value != null) {
            value = value.trim();
        }
        // Empty or whitespace-only input returns null, but only when allowNull is set.
        if (TextUtils.isEmpty(value)) {
            if (!allowNull) {
                throw new ValidationException("Float value required: param=" + param + ", value="
                                              + value, param, validatorId);
            }

            return null;
        }

        try {
            // Float.valueOf also accepts forms such as "1e3" and "2.5f". The result is boxed to
            // Float when passed to validate, so the type check there holds.
            float val = Float.valueOf(value);

            // validate logs the specific reason, and the exception reports the allowed range. Both
            // bounds are inclusive, so with min 0 and max 1, "1" passes and "1.01" throws.
            if (!validate(param, val, context)) {
                throw new ValidationException("Invalid float. Value must be between " + minValue
                                              + " and " + maxValue + ": param=" + param
                                              + ", value=" + value, param, validatorId);
            }
            return val;
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid float value format: param=" + param + ", value="
                                          + value, e, param, validatorId);
        }
    }

    private void logError(@NonNull String param, @NonNull String msg) {
        AppLog.logVerbose("BooleanValidator", "Validation error: ID=" + validatorId + " param="
            + param + " " + msg);
    }
}
