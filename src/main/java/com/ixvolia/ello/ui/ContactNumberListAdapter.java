/*
 * Shows two parallel string lists as two-line rows, one row per entry of the first list. The
 * constructor keeps both lists by reference, and getView reads the same index from each, passing
 * the first through TelephonyUtils.reformatNumber before display. Row views are recycled through a
 * holder stored as the view tag.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;

public class ContactNumberListAdapter extends BaseAdapter
{
	private ArrayList<String> contactNames = new ArrayList<String>();
	private ArrayList<String> contactNumbers;

	public ContactNumberListAdapter(Context con, ArrayList<String> contractName, ArrayList<String> contractNumber)
	{
		contactNames.clear();
		// The field now points at the caller's list, so later edits by the caller appear here once
		// the list view is refreshed.
		contactNames = contractName;

		contactNumbers = new ArrayList<String>();
		contactNumbers.clear();
		contactNumbers = contractNumber;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ContactHolder holder = null;
		AppLog.logDebug("SmartChat:ContactNumListAdapter", "Enter getView");
		if (convertView == null)
		{
			holder = new ContactHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means layout attributes on the row's root are not
			// applied.
			convertView = inflater.inflate(R.layout.textview_for_contact_number_list, null);
			holder.title = (TextView) convertView.findViewById(R.id.listTextView1);
			holder.subtitle = (TextView) convertView.findViewById(R.id.listTextView2);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ContactHolder) convertView.getTag();
		}

		TelephonyUtils telephonyUtils = new TelephonyUtils();

		// Both lists are read at the same index, so the numbers list needs at least as many
		// entries as the names list, or this throws IndexOutOfBoundsException.
		holder.title.setText(telephonyUtils.reformatNumber(contactNames.get(position)));
		holder.subtitle.setText(contactNumbers.get(position));

		return convertView;
	}

	@Override
	public int getCount()
	{
		// The row count comes from the names list only.
		return contactNames.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the string shown in that row.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	private class ContactHolder
	{
		TextView title;
		TextView subtitle;
	}
}
