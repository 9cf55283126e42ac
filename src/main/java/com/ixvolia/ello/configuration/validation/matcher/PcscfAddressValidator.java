package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class PcscfAddressValidator implements StringMatcher{

    /**
     * An IPv4 address such as 10.0.0.1, or an IPv6 address in hex groups, such as 2001:db8::1.
     */
    private static final Pattern pattern = Pattern.compile("^((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])$|^[0-9A-Fa-f:]*:[0-9A-Fa-f:]*$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
