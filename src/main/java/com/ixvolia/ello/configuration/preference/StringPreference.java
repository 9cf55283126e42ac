/*
 * Free-text preference edited in a dialog, whose summary is a format template filled with the
 * stored text. Construction builds an EditText from the same XML attributes, reads visibility, a
 * SIP stack restart flag, the summary template, input type and line count, and registers the
 * preference as its own change listener, which rejects values equal to the stored one. The nested
 * dialog swaps that EditText into its layout, then applies input type, stored text, cursor
 * position and line limits. Each persisted write calls notifyChanged so the summary redraws.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.log.AppLog;

import junit.framework.Assert;

public class StringPreference
	extends EditTextPreference
	implements Preference.OnPreferenceChangeListener, DialogProvider, PersistentValue
{
	private static final String TAG = "StringPreference";

	/**
	 * Last non-null summary, used by getSummary as a String.format template; null means the base
	 * summary.
	 */
	protected String mSummary;
	/**
	 * TYPE_NULL means the dialog keeps its own input type; it changes only when XML attributes are
	 * given.
	 */
	protected int mInputType = InputType.TYPE_NULL;
	protected int mLines = 1;
	protected boolean mRestartSipStackOnChange = false;
	/**
	 * Built from the preference's XML attributes and reused by every dialog opened for this
	 * preference.
	 */
	protected EditText mEditTextView;

	public StringPreference(Context context) {
		super( context );
	    init(context, null);
	}



	public StringPreference(Context context, AttributeSet attrs) {
		super( context, attrs );
	    init(context, attrs);
	}



	public StringPreference(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
	    init(context, attrs);

	}



	public StringPreference(Context context, AttributeSet attrs, int defStyleAttr,
	    int defStyleRes) {
		super( context, attrs, defStyleAttr, defStyleRes );
	    init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		Assert.assertNotNull( context );
		// Carries the standard edit id so the base dialog binding finds it once it is swapped into
		// the layout.
		mEditTextView = new EditText( context, attrs );
		mEditTextView.setId(android.R.id.edit);
		mEditTextView.setEnabled(true);

		if ( attrs!=null )
		{
			TypedArray styledAttrs = context.obtainStyledAttributes( attrs,
			    R.styleable.CustomPreference );

			// Index 1 is read as visibility (default visible), 2 as the restart flag and 0 as the
			// summary template.
			setVisible( styledAttrs.getBoolean( 1,
			    true ) );
			mRestartSipStackOnChange = styledAttrs.getBoolean(
			    2, false );

			String summary =
			    styledAttrs.getString( 0 );
			// A missing or empty summary uses getDefaultSummary(); setSummary mirrors the result
			// into mSummary.
			if ( TextUtils.isEmpty( summary ) ) {
				summary = getDefaultSummary();
			}
			setSummary( summary );

			styledAttrs.recycle();

			styledAttrs = context.obtainStyledAttributes( attrs,
			    R.styleable.CustomDialogPreference );

			// In the dialog styleable, index 1 is the input type (default getDefaultInputType())
			// and 0 the line count (default 1).
			mInputType = styledAttrs.getInt( 1, getDefaultInputType() );
			mLines = styledAttrs.getInt( 0, 1 );
		    styledAttrs.recycle();
		}
		setOnPreferenceChangeListener( this );
	}



	@Override
	public boolean shouldRestartSipStackOnChange() {
		return mRestartSipStackOnChange;
	}


	@Override
	public Object getPersistedObject()
	{
		return getPersistedString( getText() );
	}

	protected String getDefaultSummary() {
		return "%s";
	}


	protected Object getValue() {
		return getPersistedString(null);
	}

	protected Object getDefaultValue() {
		return "";
	}


	protected String getDefaultStringValue() {
		return "";
	}


	/**
	 * Turns the XML default into text for onSetInitialValue; subclasses override it to convert
	 * other types.
	 */
	protected String getDefaultStringValue(Object val) {
		return (String)val;
	}


	protected int getDefaultInputType()
	{
		return InputType.TYPE_CLASS_TEXT;
	}

	protected int getInputType()
	{
		return mInputType;
	}


	protected int getLines()
	{
		return mLines;
	}

	/**
	 * Example: stored "bob" and new "bob" returns false, vetoing the write; a null new value is
	 * accepted only if something non-null is stored.
	 */
	public boolean shouldUpdate(Object newValue)
	{
		String str = (String) newValue;
		String storedValue = getPersistedString( getDefaultStringValue() );
		return ( str==null? storedValue!=null:!str.equals( storedValue ) );
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// setText persists its argument, so restoring rewrites the stored value and fires
		// notifyChanged through persistString.
		setText( restoreValue? getPersistedString( getDefaultStringValue() ):getDefaultStringValue( defaultValue ) );
		// With no default, the key's stored entry is cleared.
		if ( !restoreValue && defaultValue==null )
			getPreferenceManager().getSharedPreferences().edit().putString( getKey(), null ).apply();
	}


	@Override
	protected boolean persistString(String value)
	{
		boolean res = super.persistString( value );
		notifyChanged();
		return res;
	}

	@Override
	public CharSequence getSummary()
	{
		try
		{
			// Example: template "User: %s" with stored "bob" gives "User: bob"; with nothing
			// stored it uses getDefaultValue(), "" here.
			if ( mSummary==null )
				return super.getSummary();
			else{
				Object obj = getValue();
				return String.format( mSummary, obj==null? getDefaultValue():obj );
			}
		}
		catch( final Exception e )
		{
			// Format errors are logged with the key and rethrown.
			AppLog.logException( "StringPreference","Preference exception: key = " + getKey(), e );
			throw e;
		}
	}


	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary( summary );
		if (summary==null && mSummary!=null)
			mSummary = null;
		else if ( summary!=null && !summary.equals(mSummary))
			mSummary = summary.toString();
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
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return shouldUpdate( newValue );
	}

	@NonNull
	@Override
	public PreferenceDialogFragmentCompat showDialogFragment(
		@NonNull Fragment targetFragment, int requestCode)
	{
		PreferenceDialogFragmentCompat dialog = EditTextDialog.newInstance(getKey());
		dialog.setTargetFragment(targetFragment, requestCode);
		dialog.show( targetFragment.getFragmentManager(), "PreferenceDialogFragment" );
		return dialog;
	}

	public static class EditTextDialog extends EditTextPreferenceDialogFragmentCompat
	{
		protected EditText editText;

		public static EditTextDialog newInstance(String key)
		{
			EditTextDialog fragment = new EditTextDialog();
			Bundle b = new Bundle(1);
			b.putString("key", key);
			fragment.setArguments(b);
			return fragment;
		}

		protected StringPreference getStringPreference() {
			return(StringPreference)getPreference();
		}


		// Replaces the dialog's own edit field with the preference's configured one
		@Override
		protected View onCreateDialogView( Context context )
		{
			// Requires the base layout to hold an EditText with the standard edit id; it is
			// removed and the preference's own EditText put at the same index with its layout
			// params and padding.
			View root = super.onCreateDialogView( context );
			if ( root!=null )
			{
				EditText original = (EditText) root.findViewById(android.R.id.edit);
				ViewGroup originalParent = (ViewGroup) original.getParent();
				int childIndex = originalParent.indexOfChild(original);
				originalParent.removeView(original);
				ViewGroup.LayoutParams layoutParams = original.getLayoutParams();
				getStringPreference().mEditTextView.setLayoutParams(layoutParams);
				getStringPreference().mEditTextView.setPadding( original.getPaddingLeft(), original.getPaddingTop(),
					original.getPaddingRight(), original.getPaddingBottom() );
				// A view can have only one parent, so the shared EditText is detached from any
				// earlier dialog's layout before being added.
				ViewParent oldParent = getStringPreference().mEditTextView.getParent();
				if ( oldParent!=null )
					((ViewGroup)oldParent).removeView(getStringPreference().mEditTextView);
				originalParent.addView( getStringPreference().mEditTextView, childIndex );
			}
			return root;
		}


		@Override
		protected void onBindDialogView( View view )
		{
			// Runs before the settings below so they override the base binding.
			super.onBindDialogView( view );
			editText = (EditText) view.findViewById(android.R.id.edit);
			// TYPE_NULL here means no input type was configured, so the field keeps its current
			// one.
			if ( getStringPreference().getInputType()!=InputType.TYPE_NULL )
				editText.setInputType(getStringPreference().getInputType());
			editText.setText(getStringPreference().getPersistedString( getStringPreference().getDefaultStringValue() ));
			// Posted so the cursor moves to the end after the field has taken the new text.
			editText.post( new Runnable() {
				@Override
				public void run() {
					editText.setSelection(editText.getText().length());
				}
			} );
			final int linez = getStringPreference().getLines();
			// More than one line adds multi-line text flags and turns off single-line and
			// horizontal scrolling so text wraps; e.g. 3 lines with plain text gives
			// TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE.
			if ( linez > 1 )
			{
				editText.setInputType(editText.getInputType()
					| InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE );
				editText.setSingleLine(false);
				editText.setHorizontallyScrolling(false);
				editText.setMaxWidth(editText.getWidth());
			}
			editText.setMaxLines(linez);
		}
	}
}
