package com.ixvolia.ello.configuration.validation;

import android.text.TextUtils;

import com.ixvolia.ello.configuration.validation.matcher.StringMatcher;

/**
 * Checks a comma-separated list of at most 256 items. Each item goes through the parent rules for
 * emptiness, length and matchers.
 */
public class StringListValidator2 extends StringValidator implements Validator{

    private String separator = ",";

    public StringListValidator2(int minLength, int maxLength, boolean allowEmpty, int errorId, StringMatcher... matchers) {
        super(minLength, maxLength, allowEmpty, errorId, matchers);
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
                // Unlike the parent, an allowed empty value converts to null.
                value = null;
            }
        }else {
            // split drops trailing empty items, so "a,b," gives two items. Only the whole trimmed
            // list is returned.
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
