/*
 * Checks the whole string against a fixed UTC pattern, so fractional seconds or any offset other
 * than a trailing Z fail. A null value throws from Pattern.matcher.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class ExpiryValidator implements StringMatcher{

    /**
     * An expiry date in the ISO 8601 form that activation compares, yyyy-MM-ddTHH:mm:ssZ, such as 2030-01-31T23:59:59Z.
     */
    private static final Pattern pattern = Pattern.compile("^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]Z$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
