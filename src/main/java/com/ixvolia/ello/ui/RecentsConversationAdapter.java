/*
 * Adapter over Contact items that reuses a recycled row or inflates a new conversation row, then
 * hands all binding to ConversationListUtil.getView. It passes along the fragment manager,
 * inflater and item listener captured at construction. No item list is passed to the superclass,
 * so items are added later through the ArrayAdapter methods.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sonus.wificalling.R;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.Contact;

public class RecentsConversationAdapter extends ArrayAdapter<Contact> {
    private LayoutInflater inflater;
    private FragmentManager fragmentManager;
    private ConversationListUtil.ItemListener listener;

    public RecentsConversationAdapter(Context context, LayoutInflater inflater,
                                      FragmentManager fragmentManager,
                                      ConversationListUtil.ItemListener listener) {
        super(context, R.layout.conversation_list_item_layout);
        AppLog.logDebug("SmartChat:RecentsConversationAdapter", "RecentsConversationAdapter()");
        this.inflater = inflater;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppLog.logDebug("SmartChat:RecentsConversationAdapter", "getView()");
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the list, which adds the row itself.
            convertView = mInflater.inflate(R.layout.conversation_list_item_layout, parent,
                    false);
        }
        // Whatever view ConversationListUtil returns is what the list shows; this adapter is
        // passed in as well, along with the context and position.
        return ConversationListUtil.getView(getContext(), position, convertView, parent,
                this, fragmentManager, inflater, listener);
    }
}
