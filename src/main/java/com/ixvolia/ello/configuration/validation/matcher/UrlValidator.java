/*
 * The scheme is matched letter by letter in either case. The path starts at the first '/' and
 * holds no whitespace, and a query with no path, like host?x=1, fails.
 */
package com.ixvolia.ello.configuration.validation.matcher;

import java.util.regex.Pattern;

public class UrlValidator implements StringMatcher{

    /**
     * An http or https URL with a host, an optional port and an optional path, such as https://acs.example.com:443/config.
     */
    private static final Pattern pattern = Pattern.compile("^[Hh][Tt][Tt][Pp][Ss]?://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[^\\s]*)?$");

    public boolean matches(String value){
        return pattern.matcher(value).matches();
    }
}
