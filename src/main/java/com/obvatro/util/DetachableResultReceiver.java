package com.obvatro.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * A ResultReceiver that passes results on to the Receiver currently set, and drops them with a log
 * line while none is set.
 */
public class DetachableResultReceiver extends ResultReceiver {
	private static final String TAG = "DetachableResultReceiver";

	private Receiver mReceiver;

	/**
	 * Results arrive on this handler's thread; with a null handler, on the thread that sends them.
	 */
	public DetachableResultReceiver(Handler handler) {
		super(handler);
	}

	/**
	 * Null detaches; results sent meanwhile are dropped, not kept for the next receiver.
	 */
	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		} else {
			Log.w(TAG, "Dropping result on floor for code " + resultCode + ": " + resultData);
		}
	}
}
