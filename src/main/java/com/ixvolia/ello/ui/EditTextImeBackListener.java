/*
 * Callback for a back key released while the keyboard is showing.
 */
package com.ixvolia.ello.ui;

import android.widget.EditText;

public interface EditTextImeBackListener {
  public abstract void onEditTextImeBack(EditText ctrl, String text);
}
