package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.log.AppLog;

/**
 * Boolean validator.
 *
 */
public class BooleanValidator implements Validator {

    /**
     * Validator id. Used to create useful log/errors messages.
     */
    private int validatorId = 0;

    /**
     * The incoming string is parsed, not merely checked, so callers get a Boolean back or a
     * ValidationException.
     */
    @Override
    public @NonNull Object convertValue(@NonNull String param, String value, 
            Context context) throws ValidationException {
        return parseBoolean(param, value, context);
    }

    /**
     * Create a {@link BooleanValidator}
     *
     * @param validatorId ID of the validator.
     */
    public BooleanValidator(int validatorId) {
        this.validatorId = validatorId;
    }

    @Override
    public boolean validate(@NonNull String param, Object value, Context context) {
        // Null is always invalid here, since this validator has no allowNull option.
        if (value == null) {
            logError(param, "value is null");
            return false;
        } else if (value instanceof Boolean) {
            return true;
        } else {
            logError(param, "Invalid type " + value.getClass().getSimpleName()
                + " where Boolean expected");
            return false;
        }
    }

    /**
     * Parse and return the string value as a Boolean.
     *
     * @param param The parameter name.
     * @param value The string value.
     * @param context The context.
     * @return The Boolean value.
     * @throws ValidationException
     */
    public @NonNull Boolean parseBoolean(@NonNull String param, String value, 
            Context context) throws ValidationException {
        return parseBooleanValue(param, value);
    }

    /*
     * Return true if value is "true" or "enabled" or "1".
     * Return false if value is "false" or "disabled" or "0".
     * Throw ValidationException if value is null or empty or doesn't match expected Boolean format.
     */
    private @NonNull Boolean parseBooleanValue(@NonNull String param, 
            String value) throws ValidationException {
        // Trimming lets " true " and "1 " parse, while whitespace-only input becomes empty and is
        // rejected below.
        if (value != null) {
            value = value.trim();
        }

        if (TextUtils.isEmpty(value)) {
            throw new ValidationException("Boolean value required: param=" + param + ", value=" 
                + value, param, validatorId);
        } else if ("true".equalsIgnoreCase(value) || "enabled".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value) || "disabled".equalsIgnoreCase(value)) {
            return false;
        } else {
            try {
                // Integer.parseInt accepts a sign, so "+1" gives true and "-0" gives false. "2"
                // parses but is rejected, and "1.0" fails to parse and is reported with the
                // NumberFormatException as its cause.
                int intValue = Integer.parseInt(value);
                switch (intValue) {
                    case 1:
                        return true;
                    case 0:
                        return false;
                    default:
                        throw new ValidationException("Invalid Boolean value:" + " param=" + param
                            + ", value=" + value, param, validatorId);
                }
            } catch (NumberFormatException e) {
                throw new ValidationException("Invalid Boolean value format: param=" + param
                    + ", value=" + value, e, param, validatorId);
            }
        }
    }

    /**
     * Only a verbose log line is written, because validate reports failure through its return
     * value.
     */
    private void logError(@NonNull String param, @NonNull String msg) {
        AppLog.logVerbose("BooleanValidator", "Validation error: ID=" + validatorId + " param=" 
            + param + " " + msg);
    }
}
