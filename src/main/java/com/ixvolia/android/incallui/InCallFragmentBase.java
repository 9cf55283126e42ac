package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the in-call fragments: creates the fragment's presenter and hands it the fragment's
 * UI callback once the view exists, and takes it back when the view goes.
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
        if (presenter == null) {
            presenter = newPresenter();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
