/*
 * Needs at least one dot; each label starts and ends with a letter or digit and has at most 63
 * characters, so localhost and -a.com fail.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class PcscfHostValidator implements StringMatcher{

    /**
     * A host name of at least two labels, such as pcscf.example.com.
     */
    private static final Pattern pattern = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
