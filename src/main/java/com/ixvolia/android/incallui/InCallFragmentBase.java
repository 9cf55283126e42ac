/*
 * Ties each fragment to one presenter made by the subclass's newPresenter, in onCreate or, failing
 * that, in onActivityCreated. The presenter outlives view recreation: every new view announces
 * itself with onUiReady and every destroyed view with onUiUnready, each passing whatever
 * getUiCallback returns at that moment.
 */
package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of the in-call fragments: creates the fragment's presenter and hands it the fragment's
 * UI callback once the screen exists, and takes it back when the view goes.
 */
public abstract class InCallFragmentBase extends Fragment {

    private CallPresenterBase presenter;

    public abstract CallPresenterBase newPresenter();

    public abstract UiCallback getUiCallback();

    public CallPresenterBase getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a single presenter across repeated onCreate calls on the same
        // instance.
        if (presenter == null) {
            presenter = newPresenter();
        }
    }

    /** The presenter gets the UI once the whole screen, skin views included, exists. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (presenter == null) {
            presenter = newPresenter();
        }
        presenter.onUiReady(getUiCallback());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onUiUnready(getUiCallback());
        }
    }
}
