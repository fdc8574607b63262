package com.obvatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.obvatro.rest.SyncService;
import com.obvatro.util.DetachableResultReceiver;

/**
 * Fragment that receives updates on the status of long- running background
 * operations.
 */
public final class FragmentStatus extends Fragment implements
		DetachableResultReceiver.Receiver {

	public static final String TAG = FragmentStatus.class
			.getName();

	/**
	 * Implemented by the host activity, which gets the current syncing flag and the raw result
	 * code after every result.
	 */
	public interface OnStatusListener {
		public void updateStatus(boolean syncing, int resultCode);
	}

	OnStatusListener mListener;
	private boolean mSyncing = false;
	DetachableResultReceiver mReceiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast makes a host that does not implement OnStatusListener fail as soon as it
			// attaches.
			mListener = (OnStatusListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnStatusListener");
		}
	}

	/**
	 * We retain our instance across configuration changes and use it to store
	 * out {@link DetachableResultReceiver}, which allows our connection to the
	 * event {@link Handler} to be severed during rotation.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setRetainInstance(true);

		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(this);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Results that arrive before attach or while no listener is set are dropped and leave
		// mSyncing unchanged.
		if (mListener != null) {
			switch (resultCode) {
			case SyncService.STATUS_RUNNING:
				mSyncing = true;			
				break;
			case SyncService.STATUS_ERROR:
				mSyncing = false;
				// Only an error result reads the bundle, so the other codes may pass a null
				// bundle; a missing error text just skips the toast.
				final String error = resultData
						.getString(Intent.EXTRA_TEXT);
				if (error != null) {
					Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
				}
				break;
			case SyncService.STATUS_FINISHED:
				mSyncing = false;
				break;
			}
			// Codes other than 1, 2 and 3 still reach the listener, with the syncing flag left as
			// it was.
			mListener.updateStatus(mSyncing, resultCode);
		}
	}
	
}
