/*
 * Text preference whose value is stored as a string set but edited as one comma-separated string.
 * Reads join the stored set with commas, and writes split the text on commas and commit it with
 * putStringSet, both replacing the string storage of the base class so the inherited dialog and
 * summary work on the joined text. The change listener converts text or set input to a set before
 * comparing it with the stored set.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixvolia.android.callhelpers.OrderedSet;

import java.util.Set;

public class StringSetPreference
	extends StringPreference
	implements com.ixvolia.ello.configuration.preference.DialogProvider, PersistentValue{


	public StringSetPreference( Context context )
	{
		super( context );
	}


	public StringSetPreference( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}


	public StringSetPreference( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}


	public StringSetPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super( context, attrs, defStyleAttr, defStyleRes );
	}


	@Override
	public Object getPersistedObject() {
		return getSharedPreferences().getStringSet( getKey(), null );
	}

	@Override
	protected Object getDefaultValue() {
		return null;
	}

	@SuppressWarnings( "unchecked" )
	@Override
	protected String getDefaultStringValue(Object val) {
		// Joins an XML default set for setText; a null set becomes null text.
		return joinSet( (Set<String>) val );
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public boolean shouldUpdate(Object newValue)
	{
		Set<String> newValueSet =  new OrderedSet<String>();
		// Any type other than String or Set throws, and a null value fails on getClass with
		// NullPointerException.
		if ( newValue instanceof String)
			newValueSet.addAll( splitToSet((String) newValue) );
		else if ( newValue instanceof Set)
			newValueSet.addAll( (Set<String>) newValue );
		else
			throw  new IllegalArgumentException("Wrong type: "+ newValue.getClass().getSimpleName() + ",  arg newValue must be of type Set<String> or String");
		Set<String> oldValueSet = new OrderedSet<String>();
		Set<String> storedSet = getSharedPreferences().getStringSet( getKey(), null );
		// Nothing stored yet always counts as a change.
		if ( storedSet == null )
			return true;
		oldValueSet.addAll( storedSet );
		return ( newValueSet==null? oldValueSet!=null:!newValueSet.equals( oldValueSet ) );
	}


	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing or empty array yields null, which onSetInitialValue treats as no default and
		// clears the key.
		CharSequence[] defVals = a.getTextArray( index );
		OrderedSet<String> set = null;
		if ( defVals !=null && defVals.length != 0 )
		{
			set = new OrderedSet<String>( defVals.length );
			for ( int i = 0 ; i < defVals.length; i++ )
			{
				set.add( defVals[i].toString() );
			}
		}
		return set;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// The getDefaultStringValue() argument is ignored by the overridden getPersistedString;
		// setText then writes back through persistString.
		setText(restoreValue ? getPersistedString(getDefaultStringValue()) : getDefaultStringValue(defaultValue));
		if (!restoreValue  && defaultValue == null) {
			getPreferenceManager().getSharedPreferences().edit()
				.putStringSet(getKey(), null).apply();
		}
	}

	private String joinSet(Set<String> set)
	{
		return set==null? null: TextUtils.join(",", set.toArray(new String[set.size()]));
	}

	private Set<String> splitToSet(String value)
	{
		// String.split drops trailing empty parts: "a,b," gives a and b, while "" gives one empty
		// string.
		String[] split = value.split( "," );
		Set<String> newSet = new OrderedSet<String>( split.length );
		for ( String val : split )
			newSet.add( val );
		return newSet;
	}

	// The stored string set is exposed as a comma-joined string; the default is ignored
	@SuppressWarnings( "unchecked" )
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Null when no set is stored.
		return joinSet( (Set<String>) getPersistedObject() );
	}

	@Override
	protected boolean persistString(String value)
	{
		// commit writes synchronously and its result is returned.
		boolean res = getSharedPreferences().edit().putStringSet( getKey(), splitToSet( value ) ).commit();
		notifyChanged();
		return res;
	}

}
