/*
 * Matches 1 to 20 digits after an optional '+' in the whole string; spaces, dashes or a tel:
 * prefix fail, since StiValidator takes the tel form.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class StiDigitsValidator implements StringMatcher{

    /**
     * A session transfer identifier as digits, with an optional leading '+', such as +15551234567.
     */
    private static final Pattern pattern = Pattern.compile("^\\+?[0-9]{1,20}$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
