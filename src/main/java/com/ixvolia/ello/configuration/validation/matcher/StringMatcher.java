package com.ixvolia.ello.configuration.validation.matcher;

/**
 * Interface used by StringValidator to check various patterns and formats of Strings.
 */
public interface StringMatcher {
    /**
     * Returns true only when the whole value has the accepted format.
     */
    public boolean matches(String value);
}
