/*
 * Text preference for float values that stores a real float rather than text. Strings from the
 * edit field are parsed and written with persistFloat, and reads turn the stored float back into a
 * string. Float.MAX_VALUE is the fallback wherever no stored value or default exists. The input
 * type allows decimals, and also a sign when the XML default is negative.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Displays an EditText for entering a float
 */
public class FloatPreference extends StringPreference {

    /**
     * Text form of Float.MAX_VALUE, returned as the default string.
     */
    protected static final String maxValueString = Float.toString(Float.MAX_VALUE);

    public FloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatPreference(Context context) {
        super(context);
    }

    public FloatPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FloatPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @NonNull
    protected String getDefaultSummary() {
        // Format pattern with one decimal place.
        return "%.1f";
    }

    @Override
    protected Object getValue() {
        return getPersistedFloat(Float.MAX_VALUE);
    }

    @NonNull
    @Override
    protected Object getDefaultValue() {
        return Float.MAX_VALUE;
    }

    @NonNull
    @Override
    protected String getDefaultStringValue() {
        return maxValueString;
    }

    @Override
    protected String getDefaultStringValue(Object defaultValue) {
        return ((Float)defaultValue).toString();
    }

    @Override
    protected int getDefaultInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    /**
     * An absent or empty XML default becomes Float.MAX_VALUE. A default such as -1.5 is parsed,
     * found negative, and adds the signed flag so the field accepts a minus sign. Non-numeric text
     * throws NumberFormatException.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String rawValue = a.getString(index);
        String defaultValue = TextUtils.isEmpty(rawValue) ? maxValueString : rawValue;
        boolean invalid = (Float.parseFloat(defaultValue) < 0);

        if (invalid) {
            mInputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }

        return Float.parseFloat(defaultValue);
    }

    @Override
    public Object getPersistedObject() {
        return getValue();
    }

    @NonNull
    @Override
    public String getPersistedString(@NonNull String defaultReturnValue) throws NumberFormatException {
        // The given default is parsed first, so it must be numeric text. The stored float is then
        // returned as text; for example 2.5f gives 2.5.
        return Float.toString(getPersistedFloat(Float.parseFloat(defaultReturnValue)));
    }

    @Override
    public boolean persistString(@NonNull String value) throws NumberFormatException {
        // A parse failure throws before anything is written.
        return persistFloat(Float.parseFloat(value));
    }

    @Override
    public boolean persistFloat(float value) {
        boolean b = super.persistFloat(value);
        // Called after every write, whatever its result, so bound views show the new value.
        notifyChanged();
        return b;
    }
}
