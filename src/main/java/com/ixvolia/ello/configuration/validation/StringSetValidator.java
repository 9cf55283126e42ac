package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/*
 * A value validator for "set" values = comma-delimited String list.
 */
public class StringSetValidator extends StringListValidator implements Validator {
    /**
     * default separator is a comma
     */
    private String separator = ",";

    /**
     * default key value separator is a double colon (::)
     */
    private String keyValueSeparator = "::";

    /**
     * Create a {@link StringSetValidator}
     *
     * @param stringsArray The string resource array id whose entries map by index to those of
     * uiArray. Its size is the maximum set size.
     * @param uiArray The string resource array id which contains the valid values.
     * @param allowNull Whether to allow null values.
     * @param validatorId ID of the validator.
     */
    public StringSetValidator(@ArrayRes int stringsArray, @ArrayRes int uiArray, boolean allowNull,
                              int validatorId) {
        super(stringsArray, uiArray, allowNull, validatorId);
    }

    @Override
    protected String parseStringValue(String param, String value,
                                      Context context) throws ValidationException {
        if (value != null) {
            value = value.trim();
        }

        if (TextUtils.isEmpty(value)) {
            if (!allowNull) {
                throw new ValidationException("String value required: param=" + param + ", value="
                                              + value, param, validatorId);
            }
            return null;
        }

        // The value is split on commas, for example "a::true,b,c::false". String.split drops
        // trailing empty items, so "a,b," gives two items, while "a,,b" keeps an empty middle
        // item.
        String[] items = value.split(separator);
        String[] allowedValues;
        try {
            // A missing array, including an id of 0, is raised as IllegalStateException rather
            // than as ValidationException.
            allowedValues = context.getResources().getStringArray(arrayResId);
        } catch (Resources.NotFoundException e) {
            throw new IllegalStateException("Resource not found for string-array id=" + arrayResId
                                            + "  param=" + param, e);
        }

        // The size of the lookup array caps the number of items. With three entries, "a,b,c,d" is
        // rejected before any item is checked.
        if (items != null && items.length > allowedValues.length) {
            throw new ValidationException("Max set size exceeded: param=" + param + ", value="
                                          + value, param, validatorId);
        }

        Set<String> keys = new HashSet<String>(items.length);
        for (String item : items) {
            // The limit of 2 keeps everything after the first "::" as the flag. So "a::b::c" has
            // the flag "b::c", which is rejected below.
            String[] info = item.split(keyValueSeparator, 2);
            // This only checks membership. The mapped result is discarded.
            super.parseStringValue(param, info[0], context);

            if (keys.contains(info[0])) {
                throw new ValidationException("Multiple items in list with the same value = "
                                              + info[0] + " : param=" + param + ", value="
                                              + value, param, validatorId);
            } else {
                keys.add(info[0]);
            }

            // The flag may be absent, empty as in "a::", or "true" or "false" in any case.
            if (info.length > 1
                    && !TextUtils.isEmpty(info[1])
                    && !info[1].equalsIgnoreCase("true")
                    && !info[1].equalsIgnoreCase("false")) {
                throw new ValidationException("Invalid list entry = " + info[1] + " : param="
                                              + param + ", value=" + value, param, validatorId);
            }
        }
        // The whole trimmed string is returned, not the mapped keys.
        return value;
    }
}
