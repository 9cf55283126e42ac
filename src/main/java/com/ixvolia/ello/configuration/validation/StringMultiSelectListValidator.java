/*
 * Validates sets of choices from a multi-select list against string-array resources. Each item
 * must appear in the entries array, and when a values array is also given, the item is replaced by
 * the value at the same index. validate takes a Set and reports true or false, logging why it
 * failed. convertValue parses text such as "[a, b]" into a set and returns the mapped result. Both
 * paths end in checkSet, which reads the arrays from the passed Context on each call.
 */
package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixvolia.ello.ui.SmartChatApplication;

import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

import com.selnevan.ello.log.AppLog;

public class StringMultiSelectListValidator implements Validator {
    /**
     * Regex for splitting text: a comma followed by any amount of whitespace.
     */
    private String separator = ",\\s*";
    /**
     * Resource id of the label array; 0 means none.
     */
    protected int entriesResId = 0;
    protected int valuesResId = 0;
    protected boolean allowEmpty = false;
    protected int errorId = 0;

    public StringMultiSelectListValidator(@ArrayRes int entryResId, @ArrayRes int valueResId,
                                          boolean allowEmpty, int errorId){
        // Load the arrays once so that a missing resource fails early
        if(entryResId != 0) SmartChatApplication.getContext().getResources().getStringArray(entryResId);
        if(valueResId != 0) SmartChatApplication.getContext().getResources().getStringArray(valueResId);
        this.entriesResId = entryResId;
        this.valuesResId = valueResId;
        this.allowEmpty = allowEmpty;
        this.errorId = errorId;
    }

    @Override
    public boolean validate(@NonNull String name, Object value, Context context) {
        // A null value passes only when allowEmpty is set.
        if(value == null){
            if(!allowEmpty){
                logError(name, "value is null");
                return false;
            }
            return true;
        }

        if(!(value instanceof Set)){
            logError(name,"Invalid type " + value.getClass().getSimpleName() + " where Set<String> expected");
            return false;
        }

        try{
            // The mapped set that checkSet returns is dropped here; only success or failure
            // matters.
            checkSet(name, (Set) value, context);
        }catch (ValidationException ex){
            logError(name, ex.getMessage());
            return false;
        }

        return true;
    }

    @Override
    public Object convertValue(String name, String stringValue, Context context) throws ValidationException {
        return parseSet(name, stringValue, context);
    }

    protected Set<String> parseSet(String paramName, String value, Context context) throws ValidationException {
        if (value != null){
            value = value.trim();
        }
        Set<String> newValueSet;

        if(TextUtils.isEmpty(value)){
            if(!allowEmpty){
                throw new ValidationException("String value required: param=" + paramName + ", value=" + value,
                        paramName, errorId);
            }else{
                // An allowed empty input yields an empty set, not null.
                newValueSet = new HashSet<String>(1);
            }
        }else {
            // Parses text in the form Set.toString produces, with optional brackets and ", " or ","
            // between items. For example, "[a, b]" or "a,b" gives {a, b}. Repeated items collapse in the
            // HashSet before checkSet sees them.
            String [] items = value.trim()
                    .replaceFirst("^\\[","")
                    .replaceFirst("\\]$","")
                    .split(separator);
            Set<String> validatedSet = new HashSet<String>(items.length);

            for(String item : items){
                validatedSet.add(item);
            }
            // The returned set holds the mapped values, not the parsed items.
            newValueSet = checkSet(paramName, validatedSet, context);
        }
        return newValueSet;
    }

    /**
     * Checks every item against the entries array and returns a new HashSet of mapped values, so
     * input order is not kept. With entries [Red, Blue] and values [r, b], the set {Blue} returns
     * {b}, while {Green} throws ValidationException.
     */
    protected Set<String> checkSet(@NonNull String paramName, Set<String> set, Context context) throws ValidationException {
        String [] entries;
        String [] values = null;
        try{
            // A missing entries array throws IllegalStateException rather than
            // ValidationException, so validate does not catch it.
            entries = context.getResources().getStringArray(entriesResId);
        }catch (Resources.NotFoundException ex){
            throw new IllegalStateException("Resource not found for string-array id=" + entriesResId + "  param=" + paramName, ex);
        }

        // A set holding more items than there are entries fails before any item is checked; for
        // example three items against two entries throws.
        if(set.size() > entries.length){
            throw new ValidationException("Max set size exceeded: param=" + paramName + ", value=" + set.toString(), paramName, errorId);
        }

        // The arrays are looked up again; values stays null when no values id is set.
        if(entriesResId != 0) entries = context.getResources().getStringArray(entriesResId);
        else entries = null;
        if(valuesResId != 0) values = context.getResources().getStringArray(valuesResId);

        Set<String> newValueSet = new HashSet<String>(set.size());

        if(entriesResId != 0 && entries != null){
            for(String entry : set){
                int index = indexOf(entry, entries);
                if(index == -1){
                    throw new ValidationException("Invalid value "+ entry + " in Set<String> param=" + paramName
                            + ", value=" + set.toString(), paramName, errorId);
                }
                String value;
                if(valuesResId != 0 && values != null){
                    value = values[index];
                }else {
                    // Without a values array, the entry text itself is returned.
                    value = entry;
                }
                // Two entries sharing one value, such as entries [A, B] with values [x, x] and the
                // set {A, B}, would both map to x, so the second one throws.
                if(newValueSet.contains(value)){
                    throw new ValidationException("Multiple items in list with the same value = " + entry
                            + " : param=" + paramName + ", value=" + set.toString(), paramName, errorId);
                }else{
                    newValueSet.add(value);
                }
            }
        }else if(valuesResId != 0 && values != null){
            for(String value : set){
                if(indexOf(value, entries) == -1){
                    throw new ValidationException("Invalid value "+ value + " in Set<String> param=" + paramName
                            + ", value=" + set.toString(), paramName, errorId);
                }else{
                    if(newValueSet.contains(value)){
                        throw new ValidationException("Multiple items in list with the same value = " + value
                                + " : param=" + paramName + ", value=" + set.toString(), paramName, errorId);
                    }else{
                        newValueSet.add(value);
                    }
                }
            }
        }
        return newValueSet;
    }

    /**
     * Linear search by equals, returning the first matching index or -1 when absent.
     */
    private int indexOf(@NonNull String value, @NonNull String [] values) throws Resources.NotFoundException{
        Assert.assertNotNull(value);
        Assert.assertNotNull(values);
        for(int i = 0; i < values.length; i++){
            if(value.equals(values[i])) return i;
        }
        return -1;
    }

    /**
     * Failures are logged at verbose level with the error id and are not thrown out of validate.
     */
    private void logError(@NonNull String paramName, @NonNull String message){
        AppLog.logVerbose("StringMultiSelectListValidator","Validation error: ID=" + errorId + " param=" + paramName + " " + message);
    }
}
