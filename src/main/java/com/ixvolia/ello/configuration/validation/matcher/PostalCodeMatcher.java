/*
 * Accepts exactly five or six digits and nothing else, such as 12345 or 123456.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class PostalCodeMatcher implements StringMatcher{
    private static final Pattern pattern = Pattern.compile("^\\d{5,6}$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
