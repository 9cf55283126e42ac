package com.ixvolia.android.incallui;

/**
 * What a presenter talks to: the view side of a fragment.
 */
public interface UiCallback {
}
