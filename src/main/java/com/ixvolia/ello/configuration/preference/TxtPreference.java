/*
 * Password-style text preference whose value is read from and written to ScConfig instead of the
 * preference's own storage. It has no defaults or summary, and a write happens only when a display
 * name is configured, which is passed along with the value.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.ScConfig;

@Keep
public class TxtPreference extends StringPreference
	implements com.ixvolia.ello.configuration.preference.DialogProvider, PersistentValue {

	public TxtPreference(Context context) {
		super( context );
	}

	public TxtPreference(Context context, AttributeSet attrs) {
		super( context, attrs );
	}

	public TxtPreference(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
	}

	public TxtPreference(Context context, AttributeSet attrs, int defStyleAttr,
	    int defStyleRes) {
		super( context, attrs, defStyleAttr, defStyleRes );
	}

	@Override
	protected int getDefaultInputType()
	{
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	}

	@Override
	protected String getDefaultSummary()
	{
		// A null summary leaves mSummary null, so getSummary shows the base summary.
		return null;
	}

	@Override
	protected Object getDefaultValue()
	{
		return null;
	}

	@Override
	protected String getDefaultStringValue()
	{
		return null;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return null;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Without restore nothing is set or cleared.
		setText( restoreValue? getPersistedString(null):null );
	}


	@Override
	public String getPersistedString(@NonNull String defaultReturnValue) throws NumberFormatException {
		// Also used by shouldUpdate and the dialog binding, so both compare and show the ScConfig
		// value.
		return ScConfig.getInstance().readString( getKey(), defaultReturnValue );
	}


	@Override
	public boolean persistString(@NonNull String value) {
		boolean update = false;
		if ( value!=null )
		{
			String display = ScConfig.getInstance().getStringPref( ConfigDefaults.identityDisplayNameKey, ConfigDefaults.identityDisplayName );
			// With no display name nothing is written and false is returned; after a write, the
			// result is isPersistent().
			if ( !TextUtils.isEmpty(display))
			{
				ScConfig.getInstance().putConfigValue( getKey(), value, display );
				notifyChanged();
				update = isPersistent();
			}
		}
		return update;
	}

}
