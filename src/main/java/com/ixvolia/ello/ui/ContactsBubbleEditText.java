/*
 * Shows contact tokens as bubble views and turns typed text into tokens for a BubbleEditText.
 * defaultObject searches by name when the text holds any letter, and by number otherwise. If that
 * search fails but the text passes IxvoliaAppUtils.isValidNumber and is 1 to 19 characters long,
 * it builds a token with id -1. getViewForObject inflates R.layout.contact_token for each token
 * and fills its name view from that token. A back key released while the soft keyboard is up is
 * reported to an optional EditTextImeBackListener along with the current text.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.adhoc.model.ContactToken;
import com.ixvolia.ello.ui.adhoc.custom.views.BubbleEditText;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.NgnContact;

public class ContactsBubbleEditText extends BubbleEditText {

    private static final String TAG = "SmartChat:ContactsBubbleEditText";

    /**
     * Set through setOnEditTextImeBackListener; while it is null, back presses are only passed on
     * to dispatchKeyEvent.
     */
    private EditTextImeBackListener imeBackListener = null;

    public ContactsBubbleEditText(Context context) {
        super(context);

    }

    public ContactsBubbleEditText(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ContactsBubbleEditText(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
    }

    @Override
    protected View getViewForObject(Object object) {
        AppLog.logDebug(TAG, "getViewForObject");
        ContactToken token = (ContactToken) object;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout itemView = (LinearLayout) inflater.inflate(
                R.layout.contact_token, (ViewGroup) getParent(), false);

        String name = null;
        String number = null;
        if (token != null) {
            name = token.getName();
            number = token.getNumber();
            // Only ids above zero are looked up, so tokens built from unmatched numbers, which
            // carry -1, skip the call-settings lookup.
            int contactId = token.getContactId();
            NgnContact ngnContact = null;
            if (contactId > 0) {
                ngnContact = Engine.initPlugins().getCallSettings().getContactById(contactId);
            }
            if (ngnContact != null) {
                name = ngnContact.getDisplayNameByOrder();
            }
            AppLog.logWarning(TAG, "contactName : " + name + " contactNumber : " + number);
            // The name view gets the token's name when the resolved name is non-empty, and
            // otherwise the token's number; with both empty it keeps the layout's own text.
            if (name != null && !name.isEmpty()) {
                ((TextView) itemView.findViewById(R.id.name)).setText(token.getName());
            } else if (number != null && !number.isEmpty()) {
                ((TextView) itemView.findViewById(R.id.name)).setText(token.getNumber());
            }
        }

        return itemView;
    }

    @Override
    protected Object defaultObject(String completionText) {
        AppLog.logWarning(TAG, "defaultObject : completionText : " + completionText
                + " completionText length: " + completionText.length());
        // Empty text yields null, and so does any text that neither search nor the number fallback
        // turns into a token.
        if (!completionText.isEmpty()) {
            String str = completionText;
            // Any letter at all sends the text to the name search. "Ann" stops at index 0, while
            // "+1 (555)" scans to the end and goes to the number search.
            boolean hasAlphabeticCharacter = false;
            for (int i = 0; i < completionText.length(); i++) {
                char ch = completionText.charAt(i);
                AppLog.logWarning(TAG, "char at " + i + ": " + ch);
                if (Character.isLetter(ch)) {
                    hasAlphabeticCharacter = true;
                    break;
                }
            }
            Contact cont = null;
            if (hasAlphabeticCharacter) {
                AppLog.logWarning(TAG,
                        "SearchNumberFormattingTextWatcher : searchForName : str>" + str);
                cont = IxvoliaAppUtils.searchContactByName(str);
            } else {
                AppLog.logWarning(TAG,
                        "SearchNumberFormattingTextWatcher : searchForNumber : str>" + str);
                cont = IxvoliaAppUtils.searchForNumber(str);
            }
            if (cont != null) {
                // The found Contact's priority is used as the contact id, sortKey as the name and
                // displayName as the number; a matching NgnContact then replaces the id and the
                // name.
                int contactId = cont.priority;
                String contactName = cont.sortKey;
                String contactNumber = cont.displayName;
                NgnContact ngnContact = Engine.initPlugins().getCallSettings()
                        .getContactById(contactId);
                if (ngnContact != null) {
                    contactName = ngnContact.getDisplayNameByOrder();
                    contactId = ngnContact.getContactId();
                }
                AppLog.logWarning(TAG, "contactName : " + contactName + " contactNumber : "
                        + completionText + " contactId : " + contactId);
                return new ContactToken(contactName, contactNumber, contactId);
            } else {
                if (IxvoliaAppUtils.isValidNumber(str)&& !hasAlphabeticCharacter) {
                    // Example: "12345" fails the number search, passes as a valid number of length
                    // 5, and becomes a token named "12345" with id -1 unless findContact matches
                    // it.
                    if (str.length() >= 1 && str.length() <= 19) {
                        // Handling case for non-validated for contacts
                        String contactName = str;
                        int contactId = -1;
                        NgnContact ngnContact = Engine.initPlugins().getCallSettings()
                                .findContact(str);
                        if (ngnContact != null) {
                            contactName = ngnContact.getDisplayNameByOrder();
                            contactId = ngnContact.getContactId();
                        } 
                        AppLog.logWarning(TAG,
                                "contactName : " + contactName + " contactNumber : " + str
                                        + " contactId : " + contactId);
                        return new ContactToken(contactName, str, contactId);
                    }
                }
            }
            AppLog.logDebug(TAG, "contact not found so returning null");
            // We couldn't get any token for what is in the textview,
            // so invalidate it
            return null;
        }
        return null;
    }

    protected void setOnEditTextImeBackListener(EditTextImeBackListener listner) {
        imeBackListener = listner;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
              && event.getAction() == KeyEvent.ACTION_UP) {
          if (imeBackListener != null) {
            imeBackListener.onEditTextImeBack(this, getText().toString());
          }
        } 
      return super.dispatchKeyEvent(event);
    }
}
