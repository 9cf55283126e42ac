/*
 * Checkbox preference that, when built from XML, reads two custom attributes: visibility and
 * restartOnChange. It writes its default value into storage on first setup and lets the title wrap
 * and the summary run to three lines. After every boolean write it calls notifyChanged so that
 * bound views refresh.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvolia.ello.R;

import junit.framework.Assert;

public class BooleanPreference extends CheckBoxPreference implements PersistentValue {
    /**
     * Set from the restartOnChange attribute and reported only through
     * shouldRestartSipStackOnChange; stays false when the preference is built in code without
     * attributes.
     */
    protected boolean restartOnChange = false;

    public BooleanPreference(Context context) {
        super(context);
        applyAttributes(context,null);
    }

    public BooleanPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public BooleanPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    public BooleanPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        Assert.assertNotNull(context);
        if(attrs != null) {
            // The obtained attributes are recycled once read. Visibility defaults to visible when
            // the attribute is absent.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
            setVisible(a.getBoolean(R.styleable.CustomPreference_android_visibility, true));
            restartOnChange = a.getBoolean(R.styleable.CustomPreference_restartOnChange,false);
            a.recycle();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // When nothing is restored, the default is written explicitly, but only when the checkbox
        // state set by the superclass equals it. The casts require the default to be a Boolean:
        // null fails on unboxing and other types fail the cast.
        if(!restoreValue){
            if(isChecked() == (Boolean) defaultValue){
                persistBoolean((Boolean)defaultValue);
            }
        }
    }

    @Override
    public boolean shouldRestartSipStackOnChange() {
        return restartOnChange;
    }

    @Override
    public Object getPersistedObject() {
        // Reports false when nothing is stored under the key.
        return getPersistedBoolean(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setSingleLine(false);
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setMaxLines(3);

    }

    @Override
    public boolean persistBoolean(boolean value) {
        // notifyChanged runs even when the write returned false, so views rebind after each
        // attempt.
        boolean b = super.persistBoolean(value);
        notifyChanged();
        return b;
    }
}
