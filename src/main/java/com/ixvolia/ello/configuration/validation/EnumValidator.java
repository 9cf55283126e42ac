package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import junit.framework.Assert;

public class EnumValidator extends StringListValidator implements Validator {

    private String enumClassName;

    /**
     * Create a {@link EnumValidator}
     *
     * @param enumClassName The enum class name.
     * @param array The string resource array id which contains the valid values.
     * @param allowNull Wheter to allow null values.
     * @param validatorId ID of the validator.
     */
    public EnumValidator(@NonNull String enumClassName, @ArrayRes int array,
            boolean allowNull, int validatorId) {
        // The same array is passed as both the lookup array and the allowed array. The base lookup
        // therefore maps a value to itself and only checks that it is a member.
        super(array, array, allowNull, validatorId);
        Class<?> enumClass;
        // Resolving the class here makes a wrong or non-enum name fail at construction rather than
        // on the first parse.
        try {
            enumClass = Class.forName(enumClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Can't find enum: " + enumClassName, e);
        }
        if (enumClass == null || !enumClass.isEnum()) {
            throw new IllegalArgumentException("Argument enumClass: " + enumClassName
                                               + " is not an enum.");
        } else {
            this.enumClassName = enumClassName;
        }
    }

    @Override
    protected String parseStringValue(String param, String value, Context context)
            throws ValidationException {
        if (value != null) {
            value = value.trim();
        }

        if (!TextUtils.isEmpty(value)) {
            if (arrayResId > 0) {
                // if the validator was inited with an array resource see if the value is one of the
                // available UI strings (stored in the resource) and get the corresponding enum
                // name, which is returned.
                try {
                    // This throws if the value is not a UI string. The catch below absorbs that,
                    // as well as an index past the enum length, and leaves the value to be checked
                    // as an enum name.
                    String ent        = super.parseStringValue(param, value, context);

                    String[] entries  = context.getResources().getStringArray(arrayResId);
                    int i;
                    // The matching position selects the enum constant at the same index, so the
                    // array must list entries in enum declaration order. For example,
                    // {"Low","High"} with enum {LOW, HIGH} turns "High" into "HIGH".
                    for (i = 0; i < entries.length; i++) {
                        if (TextUtils.equals(ent, entries[i])) {
                            break;
                        }
                    }
                    value = getEnumNames(enumClassName)[i];
                } catch (Exception e) {
                    // not a UI string
                }
            }

            // if it's not a UI string try to find the valus in the enum names
            boolean foundInEnum = false;
            String[] allowedValues = getEnumNames(enumClassName);
            for (int i = 0; i < allowedValues.length; i++) {
                // Enum names are compared case-sensitively, so "high" would fail where "HIGH"
                // passes.
                if (value.equals(allowedValues[i])) {
                    foundInEnum = true;
                    break;
                }
            }

            if (!foundInEnum) {
                throw new
                ValidationException("Invalid String param=" + param + ", value=" + value,
                                    param,
                                    validatorId);
            }
        } else { // value null or empty
            if (!allowNull) {
                throw new ValidationException("String value required: param=" + param + ", value="
                                              + value, param, validatorId);
            } else {
                // When null is allowed, empty or whitespace-only input is normalized to null.
                value = null;
            }
        }

        return value;
    }

    /**
     * The class is resolved again on every call. Names come back in enum declaration order.
     */
    private String[] getEnumNames(@NonNull String enumClassName) {
        Assert.assertNotNull(enumClassName);

        Class<?> enumClass;
        try {
            enumClass = Class.forName(this.enumClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Can't find enum: " + this.enumClassName, e);
        }
        if (enumClass == null || !enumClass.isEnum()) {
            throw new IllegalStateException("Argument enumClass: " + this.enumClassName
                                            + " is not an enum.");
        }
        Object[] enumConstants = enumClass.getEnumConstants();
        String[] names = new String[enumConstants.length];
        for (int i = 0; i < enumConstants.length; i++) {
            final Enum<?> e = (Enum<?>) enumConstants[i];
            names[i] = e.name();
        }

        return names;
    }
}
