/*
 * Single-choice ringtone list. Each row shows a RingtoneItem title with a radio button. Tapping
 * the row or its button checks it, stops any tone already playing, plays the tapped tone on the
 * ring stream and records its position. selectedPosition is the shared state: getView reads it to
 * decide which radio is checked, and the notifyDataSetChanged call after each tap redraws every
 * row so only the new position stays checked. Callers can read or preset the position and call
 * stopRingtone to silence playback.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnConfigKeys;

public class RingtonePickerListAdapter extends ArrayAdapter<SettingsScreen.RingtoneItem>
{
	/**
	 * -1 means nothing chosen yet; while it stays negative, getView may adopt a row based on the
	 * stored ringtone setting.
	 */
	private int selectedPosition = -1;
	/**
	 * The most recently started tone, kept so the next tap or stopRingtone can stop it.
	 */
	private Ringtone ringtone = null;

	public RingtonePickerListAdapter(Context context)
	{
		super(context, R.layout.settings_list_item_ringtone_picker);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		AppLog.logWarning("SmartChat:RingtonePickerListAdapter", "getView() : position : " + position);
		final RingtoneHolder ringtoneHolder;
		if (convertView == null)
		{
			ringtoneHolder = new RingtoneHolder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.settings_list_item_ringtone_picker, parent, false);
			convertView.setTag(ringtoneHolder);
		}
		else
		{
			ringtoneHolder = (RingtoneHolder) convertView.getTag();
		}
		SettingsScreen.RingtoneItem ringtoneItem = this.getItem(position);
		// The views are looked up on every call, recycled rows included, so the holder fields are
		// always set before they are used below.
		ringtoneHolder.layout = (RelativeLayout) convertView.findViewById(R.id.ringtone_picker_layout);
		ringtoneHolder.radioButton = (RadioButton) convertView.findViewById(R.id.ringtone_picker_radio_button);
		ringtoneHolder.label = (TextView) convertView.findViewById(R.id.ringtone_picker_text);
		ringtoneHolder.label.setText(ringtoneItem.title);
		
		final String uriString = ringtoneItem.uri;
		String ringTone = Engine.initPlugins().getConfig().getString("NOTIFICATION_SETTINGS_RINGTONE", NgnConfigKeys.notificationSettingsRingtone);
		// This branch runs only while nothing is selected and the stored setting is an empty
		// string. The first row drawn in that state is checked and becomes the selection. Example:
		// with selectedPosition -1, drawing position 0 checks it and sets selectedPosition to 0,
		// so every later row takes the else branch.
		if (selectedPosition < 0 && ringTone != null && ringTone.isEmpty())
		{
			ringtoneHolder.radioButton.setChecked(true);
			selectedPosition = position;
		}
		else
		{
			// The checked state is set in both branches because a recycled row keeps whatever
			// check state it had for its previous position.
			if (position == this.selectedPosition)
			{
				ringtoneHolder.radioButton.setChecked(true);
			}
			else
			{
				ringtoneHolder.radioButton.setChecked(false);
			}
		}

		final RadioButton radioButton = ringtoneHolder.radioButton;
		// The row and the radio button get identical handlers, so tapping either selects and
		// previews the same tone.
		ringtoneHolder.layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				radioButton.setChecked(true);
				// The old tone is stopped before the field is overwritten; otherwise it would keep
				// playing with no reference left to stop it.
				stopRingtone();
				Uri sourceUri = Uri.parse(uriString);
				ringtone = RingtoneManager.getRingtone(getContext(), sourceUri);
				// RingtoneManager.getRingtone can return null for a URI it cannot resolve, in
				// which case nothing plays but the position is still selected.
				if (ringtone != null)
				{
					ringtone.setStreamType(AudioManager.STREAM_RING);
					ringtone.play();
				}
				selectedPosition = position;
				// Redrawing all rows unchecks the previously selected one, because getView now
				// compares each position against the new value.
				notifyDataSetChanged();
			}
		});
		ringtoneHolder.radioButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				radioButton.setChecked(true);
				stopRingtone();
				Uri sourceUri = Uri.parse(uriString);
				ringtone = RingtoneManager.getRingtone(getContext(), sourceUri);
				if (ringtone != null)
				{
					ringtone.setStreamType(AudioManager.STREAM_RING);
					ringtone.play();
				}
				selectedPosition = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	public void stopRingtone()
	{
		AppLog.logWarning("SmartChat:RingtonePickerListAdapter", "stopRingTonePlay");
		if (ringtone != null)
		{
			ringtone.stop();
		}
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	/**
	 * Only stores the value; the list does not redraw until notifyDataSetChanged is called.
	 */
	public void setSelectedPosition(int selectedPosition)
	{
		this.selectedPosition = selectedPosition;
	}

	private static class RingtoneHolder
	{
		RelativeLayout layout;
		RadioButton radioButton;
		TextView label;
	}
}
