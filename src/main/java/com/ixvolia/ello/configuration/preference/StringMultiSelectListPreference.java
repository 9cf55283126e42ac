/*
 * Multi-choice list preference storing a string set, whose summary is a format template filled
 * with the selected values joined by commas. Custom attributes set visibility, a SIP stack restart
 * flag and the template, and the preference becomes its own change listener. That listener accepts
 * a new set only when it differs from the current values. Stored values are read straight from the
 * shared preferences, tolerating a key that holds another type.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v4.app.Fragment;
import android.support.v7.preference.MultiSelectListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixvolia.ello.R;

import java.util.Set;

import junit.framework.Assert;

public class StringMultiSelectListPreference
	extends MultiSelectListPreference
	implements Preference.OnPreferenceChangeListener, DialogProvider, PersistentValue {

	/**
	 * Last non-null summary, used as the String.format template; null leaves the base summary.
	 */
	protected String summaryFormat = null;
	protected boolean restartSipStackOnChange =	false;

	public StringMultiSelectListPreference(Context context) {
		super( context );
		applyAttributes( context, null );
	}


	public StringMultiSelectListPreference(Context context, AttributeSet attrs) {
		super( context, attrs );
		applyAttributes( context, attrs );
	}


	public StringMultiSelectListPreference(Context context, AttributeSet attrs,
		int defStyleAttr) {
		super( context, attrs, defStyleAttr );
		applyAttributes( context, attrs );
	}


	public StringMultiSelectListPreference(Context context, AttributeSet attrs,
		int defStyleAttr, int defStyleRes) {
		super( context, attrs, defStyleAttr, defStyleRes );
		applyAttributes( context, attrs );
	}


	private void applyAttributes(Context context, AttributeSet attrs)
	{
		Assert.assertNotNull( context );
		if ( attrs!=null )
		{
			final TypedArray styledAttrs = context.obtainStyledAttributes( attrs,
				R.styleable.CustomPreference );
			setVisible( styledAttrs.getBoolean( 1,
				true ) );
			restartSipStackOnChange = styledAttrs.getBoolean(
				2, false );

			String summary =
				styledAttrs.getString( 0 );
			if ( TextUtils.isEmpty( summary ) ) {
				summary = getDefaultSummary();
			}
			setSummary( summary );

			styledAttrs.recycle();
		}
		setOnPreferenceChangeListener( this );
	}


	@Override
	@SuppressWarnings( "unchecked" )
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// Restoring falls back to the current values when nothing is stored; the default must
		// already be a Set<String> or the cast fails.
		setValues( (Set<String>) (restoreValue? getPersistedStringSet( getValues() ):defaultValue) );
		// Without a default the stored entry for the key is cleared.
		if ( !restoreValue && defaultValue==null )
		{
			getPreferenceManager().getSharedPreferences().edit()
				.putStringSet( getKey(), null ).apply();
		}
	}


	@Override
	public Set<String> getPersistedStringSet(Set<String> set)
	{
		// Reads only when the preference persists; otherwise the argument is returned as given.
		if ( shouldPersist() )
		{
			try {
				set = getPreferenceManager().getSharedPreferences()
					.getStringSet( getKey(), set );
			} catch( final ClassCastException e ) {
				// stored value is not a string set, keep the given default
			}
		}
		return set;
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return shouldUpdate( newValue );
	}

	/**
	 * Compares with the in-memory values, not the stored ones; an equal set returns false and the
	 * change is rejected.
	 */
	@SuppressWarnings( "unchecked" )
	public boolean shouldUpdate(Object newValue)
	{
		Set<String> newValueSet = (Set<String>) newValue;
		Set<String> oldValueSet = getValues();
		return ( newValueSet==null? oldValueSet!=null:!newValueSet.equals( oldValueSet ) );
	}

	@Override
	public boolean shouldRestartSipStackOnChange() {
		return restartSipStackOnChange;
	}


	protected String getDefaultSummary() {
		return "%s";
	}


	@Override
	public Object getPersistedObject() {
		// Null when the key has no stored set.
		return getSharedPreferences().getStringSet( getKey(), null );
	}

	/**
	 * Fills the template only when the value set is null; an empty set joins to "" and does not
	 * use this.
	 */
	protected Object getDefaultDisplayValue() {
		return null;
	}

	@Override
	public CharSequence getSummary()
	{
		if ( summaryFormat==null )
			return super.getSummary();
		else{
			// Example: template "%s" with values a and b shows "a, b", in the set's iteration
			// order.
			Object obj = joinValues( getValues() );
			return String.format( summaryFormat, obj==null? getDefaultDisplayValue():obj );
		}
	}

	private String joinValues(Set<String> values) {
		return ( values==null ? null:TextUtils.join( ", ", (values.toArray( new String[values.size()] ))) );
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary( summary );
		if (summary==null && summaryFormat!=null)
			summaryFormat = null;
		else if ( summary!=null && !summary.equals(summaryFormat))
			summaryFormat = summary.toString();
	}

	@NonNull
	@Override
	public PreferenceDialogFragmentCompat showDialogFragment(
		@NonNull Fragment targetFragment, int requestCode)
	{
		// The subclass only adds a static factory; the dialog resolves the preference through the
		// target fragment by key.
		PreferenceDialogFragmentCompat dialog = MultiSelectDialog.newInstance(getKey());
		dialog.setTargetFragment(targetFragment, requestCode);
		dialog.show( targetFragment.getFragmentManager(), "PreferenceDialogFragment" );
		return dialog;
	}

	public static class MultiSelectDialog extends MultiSelectListPreferenceDialogFragmentCompat {

		/**
		 * Stores the key under "key", the argument the base dialog fragment reads to find its
		 * preference.
		 */
		public static MultiSelectDialog newInstance(String key)
		{
			MultiSelectDialog fragment = new MultiSelectDialog();
			Bundle b = new Bundle(1);
			b.putString("key", key);
			fragment.setArguments(b);
			return fragment;
		}
	}

}
