/*
 * Base for tutorial screens that holds the hosting activity as a TutorialScreenListener between
 * attach and detach, throwing ClassCastException if the host does not implement it.
 */
package com.ixvolia.ello.ui.tutorial;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public abstract class TutorialFragment extends Fragment
{
    protected TutorialScreenListener listener;

    /**
     * Older platforms only call this overload; newer ones call the Context overload, whose
     * superclass call may invoke this one too, and reassigning the same listener is harmless.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context) {
        try {
            listener = (TutorialScreenListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TutorialScreenListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
