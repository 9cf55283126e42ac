/*
 * Uses the same digit rule as StiDigitsValidator but requires the lowercase prefix tel:, so
 * TEL:+1555 fails.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class StiValidator implements StringMatcher{

    /**
     * A session transfer identifier as a tel URI, such as tel:+15551234567.
     */
    private static final Pattern pattern = Pattern.compile("^tel:\\+?[0-9]{1,20}$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
