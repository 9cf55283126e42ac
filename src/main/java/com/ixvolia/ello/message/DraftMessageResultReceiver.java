/*
 * Forwards each result delivered to this ResultReceiver to one settable listener. Results run on
 * the Handler given to the constructor. If no listener is set when a result arrives, the result is
 * dropped.
 */
package com.ixvolia.ello.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.selnevan.ello.log.AppLog;

public class DraftMessageResultReceiver extends ResultReceiver {

	public interface ResultListener {
		public void onResult(int result, Bundle resultData);
	};

	/**
	 * Holds only one listener; setListener replaces any earlier one, and passing null stops
	 * forwarding.
	 */
	private ResultListener listener;

	
	public DraftMessageResultReceiver(final Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(final int resultCode, final Bundle resultData) {
		AppLog.logWarning("SmartChat:DraftMessageResultReceiver","onReceiveResult called..");
		super.onReceiveResult(resultCode, resultData);
		if(listener != null) {
			AppLog.logWarning("SmartChat:DraftMessageResultReceiver","mReceiver not null result sent...");
			listener.onResult(resultCode, resultData);
		}
	}

	public void setListener(final ResultListener listener) {
		this.listener = listener;
	}

}
