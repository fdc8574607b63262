/*
 * Asks the user to confirm deleting one message thread and, on OK, both sends a DELETE request
 * through SyncService and moves the thread to trash in the local content provider. newInstance
 * packs the thread id and folder name into the arguments, and onCreateDialog reads them back and
 * picks the content URI for that folder. Cancel does nothing.
 */
package com.obvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.rest.SyncService;
import com.dalvifen.android.R;

public class FragmentThreadsDialog extends DialogFragment {
	
	/**
	 * The constant names must equal the folder strings passed in, because onCreateDialog converts
	 * the string with valueOf.
	 */
	public enum ThreadType {inbox, sent}
	
	Integer threadId;
	String threadType;
	Uri contentUri;
	
	public static FragmentThreadsDialog newInstance(int threadId,
			String threadType) {
		FragmentThreadsDialog fragment = new FragmentThreadsDialog();
		Bundle args = new Bundle();
		args.putInt("threadId", threadId);
		args.putString("threadType", threadType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final ActivityThreads activity = (ActivityThreads) getActivity();

		threadId = getArguments().getInt("threadId");
		threadType = getArguments().getString("threadType");
		
		// valueOf accepts only "inbox" or "sent"; any other name throws IllegalArgumentException
		// and a null name throws NullPointerException.
		switch ( ThreadType.valueOf(threadType) ) {
		    case inbox:
		    	contentUri = ClassifiedsContract.Threads.CONTENT_URI_INBOX;			
		        break;
		    case sent:
		    	contentUri = ClassifiedsContract.Threads.CONTENT_URI_SENT;			
		        break;
		    default:			
		    	break;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.messages_delete)
				.setMessage(R.string.messages_delete_confirm)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Make the API call
						Intent ApiIntent = new Intent(activity,
								SyncService.class);
						// No status receiver is attached to this request, so the status fragment
						// gets no progress for it.
						ApiIntent.putExtra("METHOD", SyncService.DELETE);
						ApiIntent.putExtra("URL", "threads/"
								+ threadId + "/");
						activity.startService(ApiIntent);

						// Update DB
						ContentValues typeTrash = new ContentValues();
						// The local row is updated rather than deleted: setting type to "trash"
						// moves it from its folder into the trash folder. For threadId 42 the
						// request goes to "threads/42/" and the update matches thread_id "42".
						typeTrash.put("type", "trash");

						String where = "thread_id=?";
						String[] whereArgs = { Integer.toString(threadId) };

						activity.getContentResolver().update(contentUri,
								typeTrash, where, whereArgs);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});

		return alert.create();
	}

}
