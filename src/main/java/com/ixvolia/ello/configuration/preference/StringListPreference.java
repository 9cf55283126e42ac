/*
 * Single-choice list preference whose summary is a format template filled with the selected
 * entry's label. Constructors read custom XML attributes for visibility, a SIP stack restart flag
 * and the summary template, then register the preference as its own change listener. That listener
 * vetoes values equal to the persisted one, so persistString runs, and notifyChanged then redraws
 * the summary, only on a real change.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.log.AppLog;

import junit.framework.Assert;

public class StringListPreference
		extends ListPreference
		implements Preference.OnPreferenceChangeListener, DialogProvider, PersistentValue
{
	/**
	 * Copy of the last non-null summary, used by getSummary as a String.format template; null
	 * means the plain summary from the base class.
	 */
	protected String summaryFormat;
	protected boolean restartSipStackOnChange =	false;


	public StringListPreference(Context context) {
		super( context );
		applyAttributes( context, null );
	}


	public StringListPreference(Context context, AttributeSet attrs) {
		super( context, attrs );
		applyAttributes( context, attrs );
	}


	public StringListPreference(Context context, AttributeSet attrs,
	    int defStyle) {
		super( context, attrs, defStyle );
		applyAttributes( context, attrs );
	}


	public StringListPreference(Context context, AttributeSet attrs,
	    int defStyle, int defStyleRes) {
		super( context, attrs, defStyle, defStyleRes );
		applyAttributes( context, attrs );
	}


	/**
	 * Runs once per constructor; with no attributes the template stays null, but the change
	 * listener is still installed.
	 */
	private void applyAttributes(Context context, AttributeSet attrs)
	{
		if ( attrs!=null )
		{
			final TypedArray styledAttrs = context.obtainStyledAttributes( attrs,
			    R.styleable.CustomPreference );

			// Index 1 is read as visibility (default visible), 2 as the restart flag and 0 as the
			// summary template.
			setVisible( styledAttrs.getBoolean( 1,
			    true ) );
			restartSipStackOnChange = styledAttrs.getBoolean(
			    2, false );

			String summary =
			    styledAttrs.getString( 0 );
			// An absent or empty summary attribute falls back to getDefaultSummary(), "%s" here,
			// so the summary shows the selected entry.
			if ( TextUtils.isEmpty( summary ) ) {
				summary = getDefaultSummary();
			}
			setSummary( summary );

			styledAttrs.recycle();

			// Without explicit entry values the entries double as values
			if ( getEntryValues()==null )
				setEntryValues( getEntries() );
		}
		setOnPreferenceChangeListener( this );
	}


	protected String getDefaultSummary() {
		return "%s";
	}


	protected Object getDefaultValue() {
		return getValue();
	}


	/**
	 * Shown in the summary when no entry is selected.
	 */
	protected Object getDisplayDefault() {
		return getDefaultStringValue();
	}


	protected String getDefaultStringValue() {
		return "";
	}


	/**
	 * Converts the XML default for onSetInitialValue; a non-String default fails with
	 * ClassCastException.
	 */
	protected String toStringValue(Object value) {
		return (String) value;
	}



	@Override
	public void onBindViewHolder(PreferenceViewHolder view)
	{
		super.onBindViewHolder( view );
		final TextView title = (TextView) view.findViewById( android.R.id.title );
		title.setSingleLine( false );
		final TextView summary =
		    (TextView) view.findViewById( android.R.id.summary );
		summary.setMaxLines( 3 );
	}


	@Override
	public CharSequence getSummary()
	{
		try
		{
			// Example: template "Codec: %s" with selected entry "Opus" gives "Codec: Opus"; with
			// no selection getDisplayDefault() gives "Codec: ".
			if ( summaryFormat==null )
				return super.getSummary();
			else
			{
				Object obj = getEntry();
				return String.format( summaryFormat, obj==null? getDisplayDefault():obj );
			}
		}
		catch( final Exception e )
		{
			// Format errors, such as a template asking for two arguments, are logged with the key
			// and value, then rethrown unchanged.
			AppLog.logException( "StringListPreference","getSummary() Exception pref key="+getKey()+" value="+getDefaultValue(), e );
			throw e;
		}
	}



	/**
	 * Keeps summaryFormat in step with every summary set, including the one from applyAttributes;
	 * null clears the template so getSummary defers to the base class.
	 */
	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary( summary );
		if ( summary==null && summaryFormat!=null )
			summaryFormat = null;
		else if ( summary!=null && !summary.equals( summaryFormat ) )
			summaryFormat = summary.toString();
	}


	@Override
	public boolean shouldRestartSipStackOnChange() {
		return restartSipStackOnChange;
	}


	@Override
	public Object getPersistedObject() {
		return getPersistedString( getValue() );
	}



	/**
	 * Compares against the persisted string, or "" when nothing is stored; e.g. stored "a" and new
	 * "a" returns false, so the change is rejected and nothing is written.
	 */
	public boolean shouldUpdate(Object newValue)
	{
		String str = (String) newValue;
		String storedValue = getPersistedString( getDefaultStringValue() );
		return ( str==null? storedValue!=null:!str.equals( storedValue ) );
	}


	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		final String value = a.getString( index );
		// The assertion fails when the XML default resolves to no string.
		Assert.assertNotNull( "Default value for StringListPreference cannot be null: key="+getKey(), value );
		return value;
	}


	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// Restoring reads the stored value, falling back to ""; otherwise the XML default is
		// converted by toStringValue.
		setValue( restoreValue? getPersistedString( getDefaultStringValue() ):toStringValue( defaultValue ) );
		// With neither a default nor a restore, the key's stored entry is cleared.
		if ( !restoreValue && defaultValue==null )
			getPreferenceManager().getSharedPreferences().edit().putString( getKey(), null ).apply();
	}



	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return shouldUpdate( newValue );
	}



	@Override
	protected boolean persistString(String value)
	{
		// notifyChanged after persisting makes the view rebind so the summary shows the new entry.
		boolean res = super.persistString( value );
		notifyChanged();
		return res;
	}


	@NonNull
	@Override
	public PreferenceDialogFragmentCompat showDialogFragment(
		@NonNull Fragment targetFragment, int requestCode)
	{
		// The dialog looks the preference up by this key through its target fragment, so the
		// target must be set before show.
		ListPreferenceDialogFragmentCompat dialog = ListPreferenceDialogFragmentCompat.newInstance(getKey());
		dialog.setTargetFragment(targetFragment, requestCode);
		dialog.show( targetFragment.getFragmentManager(), "PreferenceDialogFragment" );
		return dialog;
	}

}
