/*
 * Checks single string preference values. The text is trimmed, then tested for emptiness, then for
 * a length between minLength and maxLength, then against optional pattern matchers, any one of
 * which must accept it. checkString throws ValidationException carrying the error id. validate and
 * isValidString turn that exception into false plus a verbose log entry, while convertValue
 * returns the trimmed string. Subclasses can override checkString to change what every entry point
 * checks.
 */
package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixvolia.ello.configuration.validation.matcher.StringMatcher;

import com.selnevan.ello.log.AppLog;

public class StringValidator implements Validator {

    protected int minLength = 0;
    protected int maxLength = 1024;
    protected boolean allowEmpty = false;
    protected int errorId = 0;
    /**
     * When null or empty, no pattern check runs.
     */
    protected StringMatcher[] matchers;

    public StringValidator(int minLength, int maxLength, boolean allowEmpty, int errorId, StringMatcher... matchers){
        this.minLength = minLength;
        this.maxLength = maxLength;
        // Equal bounds are allowed, which requires an exact length.
        if(this.minLength > this.maxLength){
            throw new IllegalArgumentException("Argument argument error for StringValidator: maxLength ( "
                    + this.maxLength + ") must be greater than minLength ( " + this.minLength + ")" );
        }
        this.allowEmpty = allowEmpty;
        this.errorId = errorId;
        this.matchers = matchers;
    }

    /**
     * Returns false instead of throwing, so the reason reaches only the log.
     */
    public boolean isValidString(String paramName, String value, Context context){
        try{
            checkString(paramName, value);
        }catch (ValidationException ex){
            logError(paramName, ex.getMessage());
            return false;
        }

        return true;
    }

    @Override
    public boolean validate(@NonNull String name, Object newValue, Context context) {
        if(newValue == null){
            if(!allowEmpty){
                logError(name, "value is null");
                return false;
            }
            return true;
        }

        // Only String values are accepted; a Set or a number returns false.
        if(!(newValue instanceof String)){
            logError(name,"Invalid type " + newValue.getClass().getSimpleName() + " where String expected");
            return false;
        }

        return isValidString(name, (String) newValue, context);
    }

    @Override
    public Object convertValue(String name, String stringValue, Context context) throws ValidationException {
        return checkString(name, stringValue);
    }

    /**
     * Length is measured after trimming: with minLength 3, "  ab " becomes "ab" of length 2 and
     * throws. When empty values are allowed, null input returns null and blank input returns "";
     * otherwise both throw. Empty strings skip the length and pattern checks, so minLength does
     * not apply to them.
     */
    protected String checkString(String paramName, String value) throws ValidationException {
        if (value != null){
            value = value.trim();
        }

        if(value == null){
            if(!allowEmpty){
                throw new ValidationException("String value required: param=" + paramName + ", value=" + value,
                        paramName, errorId);
            }else{
                value = null;
            }
        }else if(TextUtils.isEmpty(value)){
            if(!allowEmpty){
                throw new ValidationException("String value required: param=" + paramName + ", value=" + value,
                        paramName, errorId);
            }else{
                value = "";
            }
        }else if(value.length() < minLength){
            throw new ValidationException("Invalid string. Length must be between " + minLength + " and "
                    + maxLength + ": param=" + paramName + ", value=" + value,
                    paramName, errorId);
        }else if(value.length() > maxLength){
            throw new ValidationException("Invalid string. Length must be between " + minLength + " and "
                    + maxLength + ": param=" + paramName + ", value=" + value,
                    paramName, errorId);
        }else if(matchers != null && matchers.length > 0 && !matchesAny(value, matchers)){
            // Reached only when matchers exist and none of them accepted the value.
            throw new ValidationException("Invalid string param=" + paramName + ", value=" + value,
                    paramName, errorId);
        }

        return value;
    }

    /**
     * Stops at the first matcher that accepts; returns false for an empty array.
     */
    protected boolean matchesAny(@NonNull String value, @NonNull StringMatcher[] matchers){
        for(StringMatcher matcher : matchers){
            if(matcher.matches(value)) return true;
        }
        return false;
    }

    private void logError(@NonNull String paramName, @NonNull String message){
        AppLog.logVerbose("StringValidator","Validation error: ID=" + errorId + " param=" + paramName + " " + message);
    }
}
