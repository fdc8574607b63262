/*
 * A dialog for the video step of listing creation, chosen by the "type" argument using
 * FragmentCreate5's DELETE and ADD codes. DELETE asks for confirmation and flags the video row as
 * deleted. ADD lists two choices from string resources, and each dismisses the dialog and starts
 * the activity's record or pick flow.
 */
package com.obvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obvatro.provider.ClassifiedsContract;
import com.dalvifen.android.R;

public class FragmentCreate5Dialog extends DialogFragment {
	static String videoId;
		
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
		final ActivityCreate activity = (ActivityCreate) getActivity();		
        int type = getArguments().getInt("type");
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		switch (type){
		  case FragmentCreate5.DELETE:
			  // Read from the arguments set by FragmentCreate5's click listener. This local is the
			  // value the OK handler captures.
			  final String videoId = getArguments().getString("video_id");
			  alert.setIcon(android.R.drawable.ic_dialog_alert)
			   .setTitle("Remove Video")
		       .setMessage("Are you sure you want to remove this video from your listing?")
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {		        	
		        	   // Sets deleted=1 for the matching video_id, which drops the row from
		        	   // FragmentCreate5's loader query.
		        	   String where = "video_id=?";
		        	   String[] whereArgs = new String [] { videoId };
		        	   ContentValues values = new ContentValues();
		        	   values.put("deleted", 1);
		        	   activity.getContentResolver().update(ClassifiedsContract.Videos.CONTENT_URI, values, where, whereArgs);
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		               // User cancelled the dialog
		           }
		       });		
			  break;
		  case FragmentCreate5.ADD: 	  
				final CharSequence[] items = {getResources().getString(R.string.video_new),
						                      getResources().getString(R.string.video_existing)};			 
				alert.setTitle("Add Video");			
				alert.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {	  
				    	// Index 0 records a new video, and any other index picks an existing one.
				    	// The dialog is dismissed first in both cases.
				    	if (item == 0) {
				    		FragmentCreate5Dialog.this.dismiss();
				    		activity.takeVideo();
				    	}
				    	else {
				    		FragmentCreate5Dialog.this.dismiss();
				    		activity.selectVideo();			    	
				    	}
				    }
				});		    	
		    	break;
		}
	
			return alert.create();
    }

}
