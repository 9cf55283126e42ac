/*
 * Callback a tutorial screen uses to tell its host the user moved on.
 */
package com.ixvolia.ello.ui.tutorial;

public interface TutorialScreenListener {
    void onScreenChanged();
}
