/*
 * Lets a preference open its own dialog fragment, aimed at a target fragment with a request code,
 * and return it.
 */
package com.ixvolia.ello.configuration.preference;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

public interface DialogProvider
{
	@NonNull
	PreferenceDialogFragmentCompat showDialogFragment( @NonNull Fragment targetFragment, int requestCode );
}
