/*
 * An EditText that reports a released back key, caught before the keyboard takes it, to an
 * EditTextImeBackListener with the current text. It also forwards every selection change to an
 * EditTextSelectionChangeListener. Each listener is optional; while one is null, its event only
 * gets the default handling.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.selnevan.ello.log.AppLog;

public class EditTextBackEvent extends EditText {

    private EditTextImeBackListener imeBackListener = null;
    private EditTextSelectionChangeListener selectionChangeListener = null;
    
    public EditTextBackEvent(Context context) {
        super(context);
    }
    
    public EditTextBackEvent(Context context, AttributeSet attr) {
        super(context, attr);        
    }

    public EditTextBackEvent(Context context, AttributeSet attr, int i) {
        super(context, attr, i);  
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        AppLog.logDebug("SmartChat:EditTextBackEvent", "onKeyPreIme");
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
                && event.getAction() == KeyEvent.ACTION_UP) {
            AppLog.logDebug("SmartChat:EditTextBackEvent", "onKeyPreIme KEYCODE_BACK");
            if (imeBackListener != null) {
                imeBackListener.onEditTextImeBack(this, getText().toString());
            }
        }
       
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listner) {
        imeBackListener = listner;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        AppLog.logWarning("SmartChat:EditTextBackEvent",
                "onSelectionChanged selStart: " + selStart + " selEnd: " + selEnd);
        if (selectionChangeListener != null) {
            selectionChangeListener.onTextSelectionChanged(selStart, selEnd);
        }
    }

    public void setOnTextSelectionChangeListener(EditTextSelectionChangeListener listner) {
        selectionChangeListener = listner;
    }
}
