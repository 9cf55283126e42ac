/*
 * Callback that gets a text field's new selection start and end.
 */
package com.ixvolia.ello.ui;

public interface EditTextSelectionChangeListener {
    public abstract void onTextSelectionChanged(int selStart, int selEnd);
}
