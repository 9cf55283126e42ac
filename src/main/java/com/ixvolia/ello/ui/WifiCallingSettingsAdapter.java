/*
 * Lists the entries of the wifi_calling_settings_menu string array as text rows, one row per
 * entry, reading the array once in the constructor. Row views are recycled through a holder kept
 * in the view tag. The icon view is looked up but never set here, so it shows whatever the layout
 * defines.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonus.wificalling.R;

public class WifiCallingSettingsAdapter extends BaseAdapter {

    private String[] items;
    private LayoutInflater inflater;

    public WifiCallingSettingsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // The array is read only here; a changed resource needs a new adapter.
        items = context.getResources().getStringArray(R.array.wifi_calling_settings_menu);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the string; callers index into the array themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsHolder holder;
        if (convertView == null) {
            // Inflating with a null parent means layout attributes on the row's root are not
            // applied.
            convertView = inflater.inflate(R.layout.list_item_icon_text, null);
            holder = new SettingsHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.text);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (SettingsHolder) convertView.getTag();
        }
        holder.titleView.setText(items[position]);
        return convertView;
    }

    static class SettingsHolder {
        TextView titleView;
        ImageView iconView;
    }
}
