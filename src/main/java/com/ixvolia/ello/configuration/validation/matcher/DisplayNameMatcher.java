/*
 * Accepts up to 1024 ASCII letters, digits, whitespace characters, dots, at signs and plus signs,
 * including the empty string.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class DisplayNameMatcher implements StringMatcher{
    private static final Pattern pattern = Pattern.compile("^[.@+\\p{Alnum}\\p{Space}]{0,1024}$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
