/*
 * Shows a list of blocked phone numbers, each formatted for the country of SIM index 0, with a
 * delete icon that passes its number to a listener supplied by the blocked-numbers screen. getView
 * inflates a row or reuses one with its holder, formats the number at that position, and attaches
 * a new click listener. The adapter does not remove the number itself; what a delete does is up to
 * the listener.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.List;

public class BlockedNumberListAdapter extends ArrayAdapter<String> {

    private static final String TAG = "SmartChat:BlockedNumberListAdapter";

    /**
     * getCount uses the size of this list. The caller's list is stored by reference, so changes
     * made to it later change the row count.
     */
    private List<String> numbers = new ArrayList<>();
    private BlockedNumbersListScreen.OnNumberDeleteListener deleteListener;

    public BlockedNumberListAdapter(Context context, List<String> numbers,
            BlockedNumbersListScreen.OnNumberDeleteListener listener) {
        super(context, R.layout.blocked_number_list_item_layout);
        this.numbers = numbers;
        deleteListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppLog.logDebug(TAG, "getView()");

        BlockedNumberViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.blocked_number_list_item_layout, parent, false);

            holder = new BlockedNumberViewHolder();
            holder.numberText = (TextView) convertView.findViewById(R.id.bloked_num);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_btn);
            convertView.setTag(holder);
        } else {
            holder = (BlockedNumberViewHolder) convertView.getTag();
        }

        final String blockedNumber = getItem(position);

        AppLog.logDebug(TAG, "blockedNumber : " + blockedNumber);
        // _suidOne is 0, so the country ISO is always requested for index 0. The ISO is
        // upper-cased before it is passed to formatNumber.
        int _suidOne = 0;
        String countryIso = TelephonyUtils.getCountryIsoForSim(_suidOne);
        holder.numberText.setText(ServiceActivationUtil.formatNumber(blockedNumber, countryIso.toUpperCase()));

        // A new listener is set on every bind, so a recycled row's delete button reports the
        // number it shows now, not the one it held before. blockedNumber is final so that the
        // anonymous class can capture it.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.logWarning(TAG, "deleteView clicked for number : blockedNumber : " + blockedNumber);
                deleteListener.onNumberSelected(blockedNumber);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list changes.
        return position;
    }

    /**
     * Caches the number text and the delete icon of one row so that rebinding needs no view
     * lookups.
     */
    static class BlockedNumberViewHolder {
        TextView numberText;
        ImageView deleteButton;
    }
}
