/*
 * Picker dialogs for listing attributes, chosen by the dialogType argument that newInstance
 * stores. The unit and optional-text pickers are single choice and track the pick in checkedItem.
 * The payment picker is multiple choice and tracks the picks in selections. On OK, each picker
 * builds a display text and a 1-based id string from the chosen positions of its string array and
 * passes both to a matching ActivityCreate callback. Any dialogType other than the two named cases
 * falls through to the unit picker.
 */
package com.obvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dalvifen.android.R;

public class FragmentCreateDialog extends DialogFragment {
	/**
	 * Holds the chosen single-choice position, with -1 meaning none. It also sets the initially
	 * checked row when the dialog is built.
	 */
	int checkedItem= -1; 
	/**
	 * Holds the checked state for each payment name. The alert's list writes into this array as
	 * items are toggled, so it holds the picks when OK is pressed.
	 */
	boolean selections[];
	public static final int LISTING_UNIT = 100;
	public static final int LISTING_OPTIONAL_TEXT = 101;
	public static final int LISTING_PAYMENT_METHODS = 102;
	int[] ids;
	/**
	 * Labels of the current picker. They are set in onCreateDialog and read again by the OK
	 * handlers.
	 */
	String[] names;

	public class SingleSelectionClickHandler implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int item) {
			checkedItem = item; 
		}
	}

	public class MultiSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener{
		/**
		 * Left empty because the dialog updates selections itself.
		 */
		public void onClick(DialogInterface dialog, int item, boolean checked) {
			
		}
	}
		
	/**
	 * Stores the dialog type in the arguments bundle, where onCreateDialog reads it back.
	 */
	public static FragmentCreateDialog newInstance(int dialogType) {
        FragmentCreateDialog frag = new FragmentCreateDialog();
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        frag.setArguments(args);
        return frag;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
		final ActivityCreate activity = (ActivityCreate) getActivity();
	
		int dialogType = getArguments().getInt("dialogType");
		AlertDialog newAlert;
		
		switch (dialogType){
		  case LISTING_OPTIONAL_TEXT:
			names = getResources().getStringArray(R.array.listing_optional_text);
			newAlert = new AlertDialog.Builder(getActivity())
			         .setTitle("Optional Text")
			         .setSingleChoiceItems(names, checkedItem, new SingleSelectionClickHandler())
			         .setPositiveButton("OK", new DialogInterface.OnClickListener(){  
			        	 public void onClick(DialogInterface dialog, int clicked) 
			             {
			        		 String text;
			        		 String id;
			        		 // No choice gives the text None and an empty id. Otherwise the id is
			        		 // the position plus one, so the third item gives "3".
			        		 if (checkedItem==-1){
			        			 text = "None";
			        			 id = "";
			        		 }else{
			        			 text = names[checkedItem];
			        			 id = "" + (checkedItem+1);    			
			        		 }
			        		activity.onOptionalTextSelected(text, id);        	    	        	        				        		     
			             }		        	 	        	 
			         })
			         .create();
		   	break;
		   
		   case LISTING_PAYMENT_METHODS:
				names = getResources().getStringArray(R.array.listing_payments_accepted);
				// A fresh all-false array is made each time the dialog is built, so earlier picks
				// are not pre-checked.
				selections = new boolean[names.length];				
				newAlert = new AlertDialog.Builder(getActivity())
				         .setTitle("Payment Methods Accepted")
				         .setMultiChoiceItems(names, selections, new MultiSelectionClickHandler())
				         .setPositiveButton("OK", new DialogInterface.OnClickListener(){  
				        	 public void onClick(DialogInterface dialog, int clicked) 
				             {    		        	 
				        		String text;
				        		String id;
				        		StringBuilder textSelections = new StringBuilder();
				        		StringBuilder idSelections = new StringBuilder();
				        		String loopDelimiter ="";
				        		String delimiter =", ";
				        		for(int i=0;i<names.length;i++)
				        		{
				        			if(selections[i])
				        		    {
				        				textSelections.append(loopDelimiter);
				        				textSelections.append(names[i]);
				        				// The id list uses the delimiter trimmed to a bare comma,
				        				// while the text keeps the space. Picking items 1 and 3 of
				        				// A, B, C gives the text "A, C" and the id "1,3".
				        				idSelections.append(loopDelimiter.trim());
				        				idSelections.append(i+1);
				        				loopDelimiter = delimiter;
				        		    }
				        		}
				        		
				        		text = textSelections.toString();
				        		// Unlike the single-choice pickers, an empty selection here passes
				        		// a null id.
				        		if (text.equals("")){
				        			text = "None";
				        			id=null;
				        		}else
				        			id=idSelections.toString();
				        		
				        		activity.onPaymentMethodsSelected(text, id);        		     
				             }		        	 		        	 
				         })
				         .create();			
		    	break;
			  
		  default: 
				// This default branch serves LISTING_UNIT as well as any unknown type.
				names = getResources().getStringArray(R.array.listing_units);
				newAlert = new AlertDialog.Builder(getActivity())
				         .setTitle("Units")
				         .setSingleChoiceItems(names, checkedItem, new SingleSelectionClickHandler())
				         .setPositiveButton("OK", new DialogInterface.OnClickListener(){  
				        	 public void onClick(DialogInterface dialog, int clicked) 
				             {
				        		 String text;
				        		 String id;
				        		 if (checkedItem==-1){
				        			 text = "None";
				        			 id = "";
				        		 }else{
				        			 text = names[checkedItem];
				        			 id = "" + (checkedItem+1);    			
				        		 }
				        		 activity.onUnitSelected(text, id);        	    	        	        				        		     
				             }		        	 	        	 
				         })
				         .create();			
		    	break;      
		}
	
		return newAlert;
    }
}
