/*
 * List preference whose options are integers. The android:entryValues integer-array becomes string
 * values for the list, while the chosen value is stored as an int through persistInt.
 * getPersistedString and persistString convert between the list's strings and the stored ints.
 * Integer.MAX_VALUE is used wherever no value, entry or default exists. Errors while reading
 * attributes are logged and swallowed, whereas errors while reading or writing the stored value
 * are logged and rethrown.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixvolia.ello.R;

import junit.framework.Assert;

import com.selnevan.ello.log.AppLog;

public class IntegerListPreference extends StringListPreference {

    /**
     * Text form of Integer.MAX_VALUE, used as the default string when restoring.
     */
    protected static final String maxValueString = Integer.toString(Integer.MAX_VALUE);

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context,attrs);
    }

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public IntegerListPreference(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if(attrs != null){
            getEntryValues();
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListPreference);
            try {
                // A missing entryValues attribute gives resource id 0, whose lookup throws. That
                // exception is only logged, so the preference keeps whatever values the superclass
                // set.
                int entryValuesResourceId = a.getResourceId(R.styleable.CustomListPreference_android_entryValues, 0);
                int[] values = a.getResources().getIntArray(entryValuesResourceId);
                Assert.assertNotNull("Missing attribute entryValues integer-array for IntegerListPreference key= " + this.getKey(), values);
                // Each int becomes its decimal text; for example {15, 30} becomes ["15", "30"],
                // which persistString later parses back to ints.
                CharSequence[] stringValues = new CharSequence[values.length];
                for (int i = 0; i < values.length; i++) {
                    stringValues[i] = Integer.toString(values[i]);
                }
                setEntryValues(stringValues);
                // Labels from XML are kept; otherwise the numbers themselves are shown.
                if(areEntriesEmpty(getEntries())){
                    setEntries(stringValues);
                }
            } catch (Exception e) {
                AppLog.logException("IntegerListPreference", "init() IntegerListPreference key= " + this.getKey(), e);
            } finally {
                if(a != null){
                    a.recycle();
                }
            }
        }
    }

    /**
     * Treats null, a zero-length array or an array holding only null items as having no entries.
     */
    private boolean areEntriesEmpty(CharSequence[] entries){
        if(entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] != null) return false;
            }
        }
        return true;
    }

    @Override
    @NonNull
    protected String getDefaultSummary() {
        return "%s";
    }


    @Override
    public CharSequence getSummary() {
        // summaryFormat is inherited. With the format %s and the selected entry 30, the summary
        // reads 30; with no matching entry, Integer.MAX_VALUE is formatted instead.
        if(summaryFormat == null){
            return super.getSummary();
        }else{
            CharSequence entry = getEntry();
            CharSequence summary0 = String.format(summaryFormat, entry != null ? entry : getDisplayDefault());
            return summary0;
        }
    }

    @Override
    @NonNull
    protected Object getDefaultValue(){
        // Returns the stored int, or Integer.MAX_VALUE when nothing is stored.
        return getPersistedInt(Integer.MAX_VALUE);
    }

    @Override
    public Object getPersistedObject() {
        return getDefaultValue();
    }

    @Override
    @NonNull
    protected Object getDisplayDefault(){
        return Integer.MAX_VALUE;
    }

    @NonNull
    @Override
    protected String getDefaultStringValue() {
        return maxValueString;
    }

    @Override
    protected String toStringValue(Object value) {
        return ((Integer)value).toString();
    }

    /**
     * Turns the new value into an Integer and reports whether it differs from the stored int. Null
     * and empty strings map to Integer.MAX_VALUE, other strings are parsed and throw
     * NumberFormatException when not numeric, and any other type throws IllegalArgumentException.
     * With 30 stored, "30" gives false and "45" gives true.
     */
    @Override
    public boolean shouldUpdate(Object newValue) {
        Integer value;
        if(newValue != null) {
            if (newValue instanceof Integer) {
                value = (Integer) newValue;
            } else if (newValue instanceof String) {
                String s = (String) newValue;
                if (TextUtils.isEmpty(s)) {
                    value = Integer.MAX_VALUE;
                } else {
                    value = Integer.parseInt(s);
                }
            } else {
                throw new IllegalArgumentException("shouldUpdate() IntegerListPreference key= " + this.getKey() + " Wrong type: " + newValue.getClass().getSimpleName()
                        + ", " + " arg newValue must be of type Integer or String");
            }
        }else{
            value = Integer.MAX_VALUE;
        }
        // The Integer is unboxed here, so the comparison is numeric rather than by reference.
        return !(value == getPersistedInt(Integer.MAX_VALUE));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An absent XML default yields Integer.MAX_VALUE.
        return a.getInt(index, Integer.MAX_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Both branches pass setValue a decimal string: either the stored int read back, or the
        // default converted by toStringValue, which requires an Integer.
        setValue(restoreValue ? getPersistedString(getDefaultStringValue()) : toStringValue(defaultValue));
    }

    @NonNull
    @Override
    public String getPersistedString(@NonNull String defaultReturnValue) throws NumberFormatException {
        try{
            // The default text is parsed before the read, so it must be numeric or
            // NumberFormatException is logged and rethrown.
            return Integer.toString(getPersistedInt(Integer.parseInt(defaultReturnValue)));
        }catch (Exception ex){
            AppLog.logException("IntegerListPreference", "getPersistedString() IntegerListPreference key= " + this.getKey(), ex);
            throw ex;
        }
    }

    @Override
    public boolean persistString(@NonNull String value) throws NumberFormatException {
        try{
            // The list value is parsed and stored as an int, so later reads through
            // getPersistedInt find an int.
            return persistInt(Integer.parseInt(value));
        }catch (Exception ex){
            AppLog.logException("IntegerListPreference", "persistString() IntegerListPreference key= " + this.getKey(), ex);
            throw ex;
        }
    }

    @Override
    public boolean persistInt(int value) {
        try{
            boolean b = super.persistInt(value);
            // Rebinds views after each write, including one that returned false.
            notifyChanged();
            return b;
        }catch (Exception ex){
            AppLog.logException("IntegerListPreference", "persistInt() IntegerListPreference key= " + this.getKey(), ex);
            throw ex;
        }
    }
}
