/*
 * onCreate backs up the system screen-off timeout, writes 0 and posts a Handler task that writes
 * the backup back and finishes the activity. The backup lives in a static field that every
 * instance in the process shares.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import com.sonus.wificalling.R;
import com.selnevan.ello.log.AppLog;

/**
 * Hack View
 * Shown over the lock screen with the screen turned on, keeping the screen_off_timeout as 0.
 * After 1000 ms, HackView restores the previous timeout and finishes itself.
 */
public class HackView extends Activity {
	/**
	 * Static, so a second launch inside the delay window still restores the first saved value.
	 */
	static int screenTimeoutBackup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLog.logWarning("SmartChat:HackView", "onCreate");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		setContentView(R.layout.hackview);
		try {
			int currentTimeout = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT);
			// A reading of 0 leaves the earlier backup in place instead of overwriting it with 0.
			// If the setting cannot be read, the backup also keeps whatever it held before.
			if (currentTimeout != 0) {
				screenTimeoutBackup = currentTimeout;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		AppLog.logWarning("SmartChat:HackView", "Screen timeout1= " + screenTimeoutBackup);
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		
		Handler handle = new Handler();
		// The saved timeout is written back whatever the setting holds at that moment. tmp is read
		// only for the log.
		handle.postDelayed(new Runnable() {
			@Override
			public void run() {
				int tmp = -1;
				try {
					tmp = Settings.System.getInt(getContentResolver(),
												Settings.System.SCREEN_OFF_TIMEOUT);
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
				AppLog.logWarning("SmartChat:HackView", "Screen timeout from = " + tmp);
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenTimeoutBackup);
				AppLog.logWarning("SmartChat:HackView", "Screen timeout2= " + screenTimeoutBackup);
				finish();
			}
		}, 1000);
	
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		AppLog.logWarning("SmartChat:HackView", "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AppLog.logWarning("SmartChat:HackView", "onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
