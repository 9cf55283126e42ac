/*
 * Matches the whole string; the realm may be a single label with no dot, like user@host, and a
 * second '@' fails. A null value throws.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class ImpiValidator implements StringMatcher{

    /**
     * A private user identity: a user part, '@' and a realm, such as user@ims.example.com.
     */
    private static final Pattern pattern = Pattern.compile("^[A-Za-z0-9._%\\-+]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
