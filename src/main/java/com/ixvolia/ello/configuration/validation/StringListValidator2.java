/*
 * Validates a comma-separated list of strings, checking each item with the inherited
 * StringValidator rules and capping the list at 256 items. validate accepts either the text or a
 * Set, joining a Set with commas first. convertValue checks the text and returns the items as an
 * ordered set. Because checkString is overridden, the inherited validate path through
 * isValidString also runs this list check.
 */
package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixvolia.ello.configuration.validation.matcher.StringMatcher;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class StringListValidator2 extends StringValidator implements Validator{

    private String separator = ",";

    public StringListValidator2(int minLength, int maxLength, boolean allowEmpty, int errorId, StringMatcher... matchers) {
        super(minLength, maxLength, allowEmpty, errorId, matchers);
    }

    /** A set, as StringSetPreference stores the list, is checked as its comma-joined form. */
    @Override
    public boolean validate(@NonNull String name, Object newValue, Context context) {
        return super.validate(name, newValue instanceof Set ? TextUtils.join(separator, (Set<?>) newValue) : newValue, context);
    }

    /** The checked list is returned as the set that StringSetPreference stores. */
    @Override
    public Object convertValue(String name, String stringValue, Context context) throws ValidationException {
        String value = checkString(name, stringValue);
        // Splitting also removes spaces around commas, and the LinkedHashSet keeps first-seen
        // order while dropping repeats: " a , b,a " is trimmed, split into [a, b, a] and returned
        // as {a, b}. An empty input that is allowed returns null.
        return value == null ? null : new LinkedHashSet<String>(Arrays.asList(value.split("\\s*" + separator + "\\s*")));
    }

    @Override
    protected String checkString(String paramName, String value) throws ValidationException {
        if (value != null){
            value = value.trim();
        }

        if(TextUtils.isEmpty(value)){
            if(!allowEmpty){
                throw new ValidationException("String value required: param=" + paramName + ", value=" + value,
                        paramName, errorId);
            }else{
                value = null;
            }
        }else {
            // Items are split on bare commas here. Each item is trimmed by the inherited check, so
            // the length limits apply per item, and an empty item such as the middle of "a,,b"
            // fails unless empty values are allowed.
            String[] items = value.split(separator);
            if(items != null && items.length > 256) {
                throw new ValidationException("Max set size exceeded: param=" + paramName + ", value=" + value,
                        paramName, errorId);
            }

            for (String item : items) {
                super.checkString(paramName, item);
            }
        }

        return value;
    }

}
