/*
 * Shows one message thread in a list fragment and lets the user post a reply or delete the whole
 * thread. A reply goes to SyncService as a POST and carries the receiver of a headless
 * FragmentStatus, so progress comes back through updateStatus. When the send finishes without
 * error, a row built from the current user's display name and the sent text is appended under the
 * list. The text passes from onSendButtonClick to updateStatus through replyMessage, and mFailed
 * carries an error from one status call to the next. Deleting goes through a confirmation dialog
 * that sends a DELETE, removes the thread's local inbox rows and closes the activity.
 */
package com.obvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.DateHelper;
import com.dalvifen.android.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMessages extends FragmentActivity implements FragmentStatus.OnStatusListener{

    /**
     * Last syncing flag reported by the status fragment.
     */
    boolean mSyncing;
    /**
     * Latches an error result; cleared only when a new sync starts.
     */
    boolean mFailed;
    FragmentStatus mStatus;

    FragmentManager fm;
    Bundle extras;
    ProgressBar progressBar;
    /**
     * Text of the most recent reply, kept after the input is cleared so the footer row can show it
     * once the send finishes; empty before the first send.
     */
    String replyMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        progressBar = (ProgressBar) findViewById(R.id.messages_reply_progress);
        fm = getSupportFragmentManager();
        
        extras = getIntent().getExtras();

        // Looking the status fragment up by tag reuses the one the fragment manager restores after
        // recreation, so only one receiver is attached.
        mStatus = (FragmentStatus) fm.findFragmentByTag(FragmentStatus.TAG);

        if (mStatus == null) {
            mStatus = new FragmentStatus();
            // Added without a container id, so it has no view and only relays sync status.
            fm.beginTransaction().add(mStatus, FragmentStatus.TAG).commit();
        }

        FragmentTransaction xact = fm.beginTransaction();

        FragmentMessages messagesFragment = (FragmentMessages) fm.findFragmentByTag(FragmentMessages.TAG);
        // Created only on first launch; the intent extras become its arguments, and a restored
        // fragment keeps the arguments it already had.
        if (messagesFragment == null) {
            messagesFragment = new FragmentMessages();
            messagesFragment.setArguments(extras);
            xact.add(R.id.messages_content, messagesFragment, FragmentMessages.TAG);
        }
        xact.commit();
    }

    @Override
    public void updateStatus(boolean syncing, int result) {
        mSyncing = syncing;
        if (syncing) {
            mFailed = false;
            progressBar.setVisibility(View.VISIBLE);
        } else if (!syncing) {
            progressBar.setVisibility(View.INVISIBLE);
            // A failed send reports an error, then finished: neither adds the reply.
            mFailed |= result == SyncService.STATUS_ERROR;
            if (mFailed) return;

            FragmentMessages messagesFragment = (FragmentMessages) fm.findFragmentByTag(FragmentMessages.TAG);
            // The current user row supplies the display name shown on the locally built reply row.
            Cursor user = managedQuery(ClassifiedsContract.CurrentUser.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
            user.moveToFirst();

            // The reply row is built locally and dated now, instead of reloading the thread, so
            // the sent text appears as soon as the POST completes.
            View footerView = getLayoutInflater().inflate(R.layout.item_message, null);
            ((TextView) footerView.findViewById(R.id.message_date)).setText(DateHelper.format(new Date()));
            ((TextView) footerView.findViewById(R.id.message_user)).setText(user.getString(user.getColumnIndex("display_name")));
            ((TextView) footerView.findViewById(R.id.message_body)).setText(replyMessage);

            // Each successful send adds one more footer, so several replies stack below the list
            // in the order they were sent.
            messagesFragment.getListView().addFooterView(footerView);
        }

    }
    
    public void onHomeButtonClick(View v){
    	AnalyticsUtils.getInstance(this).trackEvent("Messages", "Goto Dashboard", null, 0);
		Intent intent = new Intent(this, ActivityDashBoard.class);
		// CLEAR_TOP finishes any activities above an existing dashboard in the task and brings
		// that dashboard forward.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }    
    
    public void onDeleteButtonClick(View v){
    	AnalyticsUtils.getInstance(this).trackEvent("Messages", "Delete Message", null, 0);    	
        // Id 1 is the only case onCreateDialog builds; the activity caches that dialog after its
        // first use.
        showDialog(1);
    }

    /**
     * The reply targets the last item in the adapter. For message_id 42, the payload is
     * {"message":"/api/v1/messages/42/","body":text}, posted to "messages/".
     */
    public void onSendButtonClick(View v){
    	
		EditText replyText = (EditText) findViewById(R.id.messages_reply_text);
		// Stored before the field is cleared below, so updateStatus can still show the text.
		replyMessage = replyText.getText().toString();
    	JSONObject payload = new JSONObject();
    	
    	FragmentMessages messagesFragment = (FragmentMessages) fm.findFragmentByTag(FragmentMessages.TAG);
        Cursor cursor = (Cursor) messagesFragment.adapter.getItem(messagesFragment.adapter.getCount()-1);
        String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
    			
		try {
			String messageUri = "/api/v1/messages/"+messageId+"/";
			payload.put("message", messageUri);
			payload.put("body", replyMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// The analytics value is the reply length in characters.
    	AnalyticsUtils.getInstance(this).trackEvent("Messages", "Send Reply", null, replyMessage.length());
    	
		Intent ApiIntent = new Intent(this, SyncService.class);
        ApiIntent.putExtra("METHOD", SyncService.POST);
		ApiIntent.putExtra("URL", "messages/");
		ApiIntent.putExtra("PAYLOAD", payload.toString());
		// Passing the status fragment's receiver is what makes SyncService's progress arrive in
		// updateStatus.
		ApiIntent.putExtra("com.obvatro.rest.STATUS_RECEIVER", mStatus.mReceiver);
		startService(ApiIntent);

		// Clears the input and hides the soft keyboard once the request has been queued.
		replyText.setText("");
		replyText.clearFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyText.getWindowToken(), 0);        

    }
	
	@Override
	protected Dialog onCreateDialog(int id){
		// Any id other than 1 returns null.
		Dialog dialog = null;
		
        AlertDialog.Builder alert;
		
		switch(id) {
	    case 1: 
	        alert = new AlertDialog.Builder(this);

	        alert.setIcon(android.R.drawable.ic_dialog_alert)
	        	 .setTitle(R.string.messages_delete)
	             .setMessage(R.string.messages_delete_confirm)
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		 public void onClick(DialogInterface dialog, int whichButton) {
			 	    	 // thread_id comes from the extras this activity was started with.
			 	    	 String threadId = extras.getString("thread_id");
			 	    	 
			 				Intent ApiIntent = new Intent(getBaseContext(), SyncService.class);
			 				ApiIntent.putExtra("METHOD", SyncService.DELETE);
			 				ApiIntent.putExtra("URL", "threads/"+threadId+"/");
			 				// No status receiver is attached, so the DELETE result never reaches
			 				// updateStatus; local rows are removed and the screen closes without
			 				// waiting for it.
			 				startService(ApiIntent);
			 				
							String where = "thread_id=?";
							String[] whereArgs = new String[] { threadId };
							getContentResolver().delete(ClassifiedsContract.Threads.CONTENT_URI_INBOX, where, whereArgs);
							finish();

		    		 }
		    	 })
	             .setNegativeButton("Cancel",
	                 new DialogInterface.OnClickListener() {
	                     // Cancel does nothing beyond the dismissal the dialog performs on any
	                     // button.
	                     public void onClick(DialogInterface dialog, int whichButton) {

	                     }
	                 });
	            
            dialog = alert.create();
            break;			
		} 
		return dialog;
	}

}
