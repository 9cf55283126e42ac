/*
 * Turns a list of integer option codes into text-only menu rows, reusing the icon-and-text layout
 * with its icon area hidden and its divider shown. The constructor maps each code, in order, to a
 * string resource, building a label array the same length as the code list. getView shows the
 * label at each position.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;

import java.util.ArrayList;

/**
 * Menu item list adapter
 */
public class MessageOptionsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] mTextLabels;
    private ArrayList<Integer> mDataList = null;

    /**
     * Codes 0 to 5, 7 and 8 map to save, resend, view conversation, delete, lock, unlock, copy and
     * forward. Any other code, such as 6, leaves a null label in its slot, but j still advances,
     * so each label stays at the same index as its code.
     */
    public MessageOptionsAdapter(Context context, ArrayList<Integer> optionsList) {
        mInflater = LayoutInflater.from(context);

        mTextLabels = new String[optionsList.size()];

        int j = 0;
        // Kept so that getView can record each row's option code in its holder.
        mDataList = optionsList;
        for (Integer i : optionsList) {
            switch (i) {
            case 0:
                mTextLabels[j] = context.getResources().getString(R.string.menu_save);
                break;
            case 1:
                mTextLabels[j] = context.getResources().getString(R.string.menu_resend);
                break;
            case 2:
                mTextLabels[j] = context.getResources().getString(R.string.menu_view_conversation);
                break;
            case 3:
                mTextLabels[j] = context.getResources().getString(R.string.menu_delete);
                break;
            case 4:
                mTextLabels[j] = context.getResources().getString(R.string.menu_lock);
                break;
            case 5:
                mTextLabels[j] = context.getResources().getString(R.string.menu_unlock);
                break;
            case 7:
                mTextLabels[j] = context.getResources().getString(R.string.menu_copy);
                break;
            case 8:
                mTextLabels[j] = context.getResources().getString(R.string.menu_forward);
                break;
            }
            j++;
        }
    }

    @Override
    public int getCount() {
        return mTextLabels.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageOptionViewHolder holder;
        if (convertView == null) {
            // The row is inflated with a null parent, so the layout params on the XML root are not
            // applied.
            convertView = mInflater.inflate(com.sonus.wificalling.R.layout.list_item_icon_text, null);

            holder = new MessageOptionViewHolder();
            holder.labelText = (TextView) convertView.findViewById(com.sonus.wificalling.R.id.text);
            holder.iconLayout = (LinearLayout) convertView.findViewById(com.sonus.wificalling.R.id.mLyl_icon);
            holder.iconLayout.setVisibility(View.GONE);
            holder.divider = convertView.findViewById(com.sonus.wificalling.R.id.mView_divider);
            holder.divider.setVisibility(View.VISIBLE);

            // Records the option code of this position in the holder. For example, the list [3, 7]
            // gives 7 at position 1.
            if (mDataList != null) {
                int x = mDataList.get(position);
                holder.position = x;
            }

            convertView.setTag(holder);
        } else {
            holder = (MessageOptionViewHolder) convertView.getTag();
        }

        // The label is set on every call, because a recycled row still carries its old text.
        holder.labelText.setText(mTextLabels[position]);

        return convertView;
    }

    /**
     * Internal helper class to hold Views
     */
    static class MessageOptionViewHolder {
        TextView labelText;
        LinearLayout iconLayout;
        View divider;
        public int position;
    }
}
