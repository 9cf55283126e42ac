/*
 * List preference whose choices come from a Java enum named by the eclass XML attribute. The
 * enum's constant names become the stored entry values, and also the shown entries unless the XML
 * already supplies labels. Construction throws when the attribute is missing, the class cannot be
 * loaded, it is not an enum, or labels and values differ in count. Every constructor then
 * registers the preference as its own change listener.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixvolia.ello.R;

import com.selnevan.ello.device.ReflectException;

public class EnumPreference extends StringListPreference {

    public EnumPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    public EnumPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    public EnumPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public EnumPreference(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.EnumPreference);
            String enumClassName = a.getString(R.styleable.EnumPreference_eclass);
            a.recycle();

            if(TextUtils.isEmpty(enumClassName)){
                throw new IllegalArgumentException("Attribute enumClass cannot be null or empty");
            }

            Class<?> enumClass;
            try {
                enumClass = Class.forName(enumClassName);
            } catch (ClassNotFoundException e) {
                throw new ReflectException("Can't find enum: " + enumClassName, e);
            }

            if (!enumClass.isEnum()) {
                throw new IllegalArgumentException("Attribute enumClass: " + enumClassName + " is not an enum.");
            }

            String names[];
            // Constant names are taken in declaration order, so an enum with RED and GREEN yields
            // the values [RED, GREEN].
            Object[] enumConstants = enumClass.getEnumConstants();
            names = new String[enumConstants.length];

            for (int i = 0; i < enumConstants.length; i++) {
                names[i] = ((Enum) enumConstants[i]).name();
            }

            // Labels from XML are kept as they are; they must then match the enum in count, or the
            // check below throws.
            if(areEntriesEmpty(getEntries())){
                setEntries(names);
            }

            setEntryValues(names);

            if (getEntries().length != getEntryValues().length) {
                throw new IllegalStateException("entries and entryValues arrays must be the same length");
            }
        }

        // Runs even without attributes, so instances built in code get the listener too.
        setOnPreferenceChangeListener(this);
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
}
