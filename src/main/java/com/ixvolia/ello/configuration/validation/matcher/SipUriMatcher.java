package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class SipUriMatcher implements StringMatcher{
    /**
     * Requires the sip: prefix, a user part, '@' and a host ending in a 1-4 character label.
     */
    private static final Pattern pattern = Pattern.compile("^sip\\:[A-Za-z0-9._%\\-+]+@[A-Za-z0-9.-]+\\.[a-zA-Z0-9]{1,4}$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
