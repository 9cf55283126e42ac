package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * Base fragment for the activation flow.<br>
 * Ensures that the attaching activity is a {@link ActivationScreenListener} for the fragments.
 */
public abstract class BaseActivationFragment extends Fragment {
    /** Listener for activation events, implemented by the parent activity */
    protected ActivationScreenListener listener = null;

    /**
     * Older platforms call only this Activity overload. Where both overloads run, the same host is
     * cast twice with the same result.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context)
    {
        try
        {
            listener = (ActivationScreenListener) context;
        }
        catch (ClassCastException e)
        {
            // Rethrown with the host's name so that a host lacking the interface fails at attach
            // time, not at the first callback.
            throw new ClassCastException(context.toString() + " must implement ActivationScreenListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared on detach. Every caller checks listener for null before using it.
        listener = null;
    }
}
