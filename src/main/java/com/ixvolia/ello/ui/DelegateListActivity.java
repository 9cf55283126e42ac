/*
 * Gives a ListActivity an app-compat action bar by forwarding to one AppCompatDelegate. The
 * forwarded calls are content-view calls, the menu inflater, title changes, configuration changes,
 * menu invalidation and lifecycle callbacks. getDelegate creates the delegate on first use, and
 * the same instance serves every later call.
 */
package com.ixvolia.ello.ui;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link ListActivity} that routes its content and lifecycle through an
 * {@link AppCompatDelegate} to provide a compatible action bar.
 */
public abstract class DelegateListActivity extends ListActivity
{
	private AppCompatDelegate		delegate;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// installViewFactory and the delegate's onCreate run before super.onCreate, so the
		// delegate's view factory is installed before any layout is inflated.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
		// For the later lifecycle steps, the platform method runs first and the delegate follows.
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	/**
	 * Returns the action bar managed by the delegate rather than the platform one.
	 */
	public ActionBar getSupportActionBar2() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public MenuInflater getMenuInflater () {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView (@LayoutRes int layoutResID) {
		// Content goes through the delegate so it is placed inside the delegate's decor along with
		// the compatible action bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView (View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView (View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView (View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onPostResume () {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged (CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop () {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu () {
		getDelegate().invalidateOptionsMenu();
	}

	/**
	 * Created on the first call with no AppCompatCallback; every later call returns the same
	 * instance.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}
}
