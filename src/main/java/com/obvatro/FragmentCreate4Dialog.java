/*
 * Builds the photo dialog for the listing editor from the "type" argument, which the caller must
 * supply. DELETE asks for confirmation and flags the photo row as deleted. ADD offers to take or
 * pick a photo by calling back into ActivityCreate. Any other type yields a blank alert.
 */
package com.obvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obvatro.provider.ClassifiedsContract;

public class FragmentCreate4Dialog extends DialogFragment {
	/**
	 * These are the codes expected in the "type" argument, numerically equal to FragmentCreate5's
	 * constants of the same names.
	 */
	public static final int DELETE = 0;
	public static final int ADD = 1;
		
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
		final ActivityCreate activity = (ActivityCreate) getActivity();
		final AlertDialog.Builder alertD = new AlertDialog.Builder(activity);
        int type = getArguments().getInt("type");

		switch (type){
		  case DELETE:
			  final String photoId = getArguments().getString("photo_id");
			  alertD.setIcon(android.R.drawable.ic_dialog_alert)
			   .setTitle("Remove Photo")
		       .setMessage("Are you sure you want to remove this photo from your listing?")
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		        	   // The row matched by photo_id is flagged deleted=1 through the content
		        	   // resolver rather than removed.
		        	   String where = "photo_id=?";
		        	   String[] whereArgs = new String [] { photoId };
		        	   ContentValues values = new ContentValues();
		        	   values.put("deleted", 1);
		        	   activity.getContentResolver().update(ClassifiedsContract.Photos.CONTENT_URI, values, where, whereArgs);
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		               // User cancelled the dialog
		           }
		       });		
			  break;
		  case ADD: 	  
				final CharSequence[] items = {"Take a new photo", "Choose an existing photo"};			 
				alertD.setTitle("Add Photo");			
				alertD.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {	  
				    	// Index 0, the first item, takes a new photo, and any other index selects
				    	// an existing one. In both cases the dialog is dismissed before the
				    	// activity starts that flow.
				    	if (item == 0) {
				    		FragmentCreate4Dialog.this.dismiss();
				    		activity.takePhoto();
				    	}
				    	else {
				    		FragmentCreate4Dialog.this.dismiss();
				    		activity.selectPhoto();			    	
				    	}
				    }
				});
		    	break;
		}
	
			return alertD.create();
    }

}
