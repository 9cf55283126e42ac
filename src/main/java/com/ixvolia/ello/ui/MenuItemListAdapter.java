/*
 * Binds two parallel arrays, labels and bitmaps, to rows of an icon-and-text layout, one row per
 * label. getView reuses rows through a holder stored in the view tag and fills in the label and
 * icon at the same index. The icons array must therefore have at least as many entries as labels.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.log.AppLog;

/**
 * Menu item list adapter
 */
public class MenuItemListAdapter extends BaseAdapter {

    private static final String TAG = "SmartChat:MenuItemListAdapter";

    private final String[] labels;
    private final Bitmap[] icons;

    /**
     * The context argument is not stored; getView inflates rows from the parent's context.
     */
    public MenuItemListAdapter(Context context, String[] labels, Bitmap[] icons) {
        this.labels = labels;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppLog.logDebug(TAG, "Enter getView");

        MenuItemViewHolder holder;

        if (convertView == null) {
            // The row is inflated with a null parent, so the layout params on the XML root are not
            // applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_icon_text, null);
            holder = new MenuItemViewHolder();
            holder.labelText = (TextView) convertView.findViewById(R.id.text);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (MenuItemViewHolder) convertView.getTag();
        }

        holder.labelText.setText(labels[position]);
        holder.iconView.setImageBitmap(icons[position]);

        return convertView;
    }

    @Override
    public int getCount() {
        // The row count follows labels alone.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than a label or an icon.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Internal helper class to hold Views
     */
    private static class MenuItemViewHolder {
        TextView labelText;
        ImageView iconView;
    }

}
