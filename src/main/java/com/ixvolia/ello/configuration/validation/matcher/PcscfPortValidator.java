/*
 * Checks only the shape: the part before the colon is any mix of letters, digits, dots and
 * hyphens, so host:5060 passes while host: and host:123456 fail.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class PcscfPortValidator implements StringMatcher{

    /**
     * A host name or IPv4 address followed by ':' and a port of one to five digits, such as pcscf.example.com:5060.
     */
    private static final Pattern pattern = Pattern.compile("^[A-Za-z0-9.-]+:[0-9]{1,5}$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
