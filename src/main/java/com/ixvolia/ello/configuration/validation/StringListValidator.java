package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;

import junit.framework.Assert;

/**
 * The class for a StringListValidator.
 *
 * A validator for checking if a value matces one or more values defined in a string array
 * of a resource file.
 *
 */
public class StringListValidator implements Validator {

    @Override
    public Object convertValue(String param, String value, Context context)
            throws ValidationException {
        return parseString(param, value, context);
    }

    /**
     * Values found in this resource array are replaced by the entry at the same index
     * of the array having the id allowedArrayResId.
     */
    protected int arrayResId = 0;

    /**
     * The resource array id which contains the allowed values. Its entries correspond by
     * index to those of arrayResId.
     */
    protected int allowedArrayResId = 0;

    protected boolean allowNull = false;

    /**
     * Validator id.
     * Used to create useful log/errors messages.
     */
    protected int validatorId = 0;

    /**
     * Create a {@link StringListValidator}
     *
     * @param stringsArray The string resource array id whose entries map by index to those of
     * uiArray.
     * @param uiArray The string resource array id which contains the valid values.
     * @param allowNull Whether to allow null values.
     * @param validatorId ID of the validator.
     */
    public StringListValidator(@ArrayRes int stringsArray, @ArrayRes int uiArray,
                              boolean allowNull, int validatorId) {
        // fail early if the array resources don't exist
        if (stringsArray != 0) {
            // Looking the arrays up now makes a bad id throw Resources.NotFoundException from the
            // constructor instead of during validation.
            SmartChatApplication.getContext().getResources().getStringArray(stringsArray);
        }

        if (uiArray != 0) {
            SmartChatApplication.getContext().getResources()
                .getStringArray(uiArray);
        }

        this.arrayResId        = stringsArray;
        this.allowedArrayResId = uiArray;
        this.allowNull         = allowNull;
        this.validatorId       = validatorId;
    }

    /**
     * Return true if the parameter is a valid String for the validator.
     *
     * @param param The parameter name.
     * @param value The String value of the parameter.
     * @param context The context.
     *
     * @return True if the parameter is a valid String for the validator.
     */
    public boolean isValidString(String param, String value, Context context) {
        // A ValidationException becomes false with a verbose log, so this method never throws it.
        boolean isSelectedValue = false;
        try {
            parseStringValue(param, value, context);
            isSelectedValue = true;
        } catch (ValidationException e) {
            logError(param, e.getMessage());
        }

        return isSelectedValue;
    }

    @Override
    public boolean validate(@NonNull String param,
                            Object value, Context context) {

        boolean isSelectedValue = false;
        // Null is decided here without parsing, and it passes only when allowNull is set.
        if (value == null) {
            if (!allowNull) {
                logError(param, "value is null");
            } else {
                isSelectedValue = true;
            }
        } else {
            if (value instanceof String) {
                // With allowNull set, an empty or whitespace-only String also passes, because
                // parsing returns null.
                if (!isValidString(param, (String) value, context)) {
                    return isSelectedValue;
                }
            } else {
                logError(param, "Invalid type " + value.getClass().getSimpleName()
                         + " where String expected");
                return isSelectedValue;
            }
        }
        return true;
    }

    /**
     * Parse and return the string value if is among the given available options.
     *
     * @param param The parameter name.
     * @param value The string value.
     * @param context The context.
     * @return The string value.
     * @throws ValidationException
     */
    public String parseString(String param, String value, Context context)
            throws ValidationException {
        return parseStringValue(param, value, context);
    }

    protected String parseStringValue(String param, String value,
                                      Context context) throws ValidationException {
        if (value != null) {
            value = value.trim();
        }

        // Whitespace-only input counts as empty because it was trimmed above.
        if (TextUtils.isEmpty(value)) {
            if (!allowNull) {
                throw new ValidationException("String value required: param=" + param + ", value="
                        + value, param, validatorId);
            } else {
                return null;
            }
        }

        String lTxtValue = value;
        // This is the mapping step. For example, with a lookup array of {"On","Off"} and an
        // allowed array of {"1","0"}, "Off" becomes "0". Any exception leaves the value unmapped,
        // including an allowed array shorter than the lookup array.
        if (arrayResId != 0) {
            // if the value is found in arrayResId, replace it with the entry at the same
            // index of allowedArrayResId
            try {
                int index = findIndex(context, value, arrayResId);
                if (index >= 0) {
                    String[] allowedValues = context.getResources().getStringArray(
                            allowedArrayResId);
                    lTxtValue = allowedValues[index];
                }
            } catch (Exception e) {
                // not a UI string
            }
        }

        // Membership is case-sensitive. With no allowed array, any non-empty value passes, mapped
        // or not.
        if (allowedArrayResId != 0) {
            try {
                int index = findIndex(context, lTxtValue, allowedArrayResId);
                if (index >= 0) {
                        return lTxtValue;
                } else {
                    throw new ValidationException("Invalid String param=" + param + ", value="
                            + lTxtValue, param, validatorId);
                }
            } catch (Resources.NotFoundException e) {
                // A missing allowed array is reported as a validation failure, not as a resource
                // error.
                throw new ValidationException("Array resource not found. param=" + param
                        + ", value=" + lTxtValue, e, param, validatorId);
            }
        }

        return lTxtValue;
    }

    /**
     * Returns the first matching index, or -1. A failed assert raises an Error, which the catch
     * blocks in parseStringValue do not absorb.
     */
    private int findIndex(@NonNull Context context, @NonNull String paramValue,
                         @ArrayRes int stringArrayResId)
        throws Resources.NotFoundException
    {
        Assert.assertNotNull(context);
        Assert.assertNotNull(paramValue);
        Assert.assertTrue("Illegal argument value. stringArrayResId = 0", stringArrayResId > 0);

        String[] arrayStrings = context.getResources().getStringArray(stringArrayResId);
        for (int i = 0; i < arrayStrings.length; i++) {
            if (paramValue.equals(arrayStrings[i])) {
                return i;
            }
        }
        return -1;
    }

    private void logError(@NonNull String param, @NonNull String msg) {
        AppLog.logVerbose("StringListValidator", "Validation error: ID=" + validatorId + " param="
            + param + " " + msg);
    }
}
