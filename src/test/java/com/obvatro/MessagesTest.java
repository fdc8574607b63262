/*
 * Exercises ActivityThreads and ActivityMessages against the StandInApi server after a sign-in.
 * setUp opens the threads screen from the dashboard's Messages button and runs the queued
 * services, so each test starts with its folders synced into the content provider. The folders are
 * ListFragments in a ViewPager, found by their switcher tags; position 1 is the inbox and 2 the
 * trash. The helpers build row views straight from an adapter, read a TextView by id, and fire the
 * long-click listener directly.
 */
package com.obvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.android.R;
import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.rest.SyncService;
import com.obvatro.util.DateHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInApi;

/** The message folders, and reading, answering and deleting a thread. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Set by setUp for each test; folder() looks up the pager's fragments in this activity's
	 * fragment manager.
	 */
	ActivityThreads threads;

	@Before
	public void setUp() throws Exception {
		Jobs.standIn();
		Jobs.signIn();
		threads = Jobs.fromDashboard("Messages", ActivityThreads.class);
		// Runs the syncs that opening the folders queued, so folder() can wait for the adapters to
		// fill.
		Jobs.runServices();
	}

	@Test
	public void foldersShowThreadsAndLongPressMovesToTrash() throws Exception {
		ViewPager pager = (ViewPager) threads.findViewById(R.id.messages_pager);
		View refresh = threads.findViewById(R.id.threads_refresh);
		// The pager opens on position 1, the inbox, not on the first page.
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(Jobs.withText(threads, "Sent"));
		assertNotNull(Jobs.withText(threads, "Trash"));
		// The refresh view has been given a RotateAnimation, yet getAnimation() is null, so none
		// is attached to the view at this point.
		assertTrue(shadowOf(refresh).getAnimations().get(0) instanceof RotateAnimation);
		assertNull(refresh.getAnimation());

		ListView inbox = folder(1);
		assertEquals("[Mountain bike, Dell laptop]", names(inbox));
		// The unread thread in item_thread_unread (its background), the read one in item_thread_read.
		assertNull(row(inbox, 0).getBackground());
		assertNotNull(row(inbox, 1).getBackground());
		assertEquals("Plains Auto & Electronics", text(row(inbox, 0), R.id.thread_latest_sender));
		assertEquals("[Dell laptop]", names(folder(0)));
		assertEquals("[Welcome]", names(folder(2)));

		// Long-press Dell laptop in the Inbox, confirm.
		longPress(inbox, 1);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(threads.getString(R.string.messages_delete_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
		// Running the services sends the move to the server; the inbox then drops to one thread,
		// and the server lists that thread under trash and no longer under inbox.
		Jobs.runServices();
		Jobs.waitFor(() -> inbox.getAdapter().getCount() == 1);
		assertTrue(StandInApi.get("threads/?type=trash&limit=0").toString().contains("Dell laptop"));
		assertFalse(StandInApi.get("threads/?type=inbox&limit=0").toString().contains("Dell laptop"));

		// The indicator's next title moves to Trash, whose refresh syncs the trash.
		Jobs.click(threads, "Trash");
		assertEquals(2, pager.getCurrentItem());
		refresh.performClick();
		// peekNextStartedService reads the intent the refresh queued without removing it from the
		// queue.
		assertTrue(shadowOf(threads).peekNextStartedService().getStringExtra("URL").startsWith("threads/?type=trash"));
		Jobs.runServices();
		ListView trash = folder(2);
		// The trash holds 2: the thread it already held plus the one just moved there.
		Jobs.waitFor(() -> trash.getAdapter().getCount() == 2);
		longPress(trash, 0);
		// A long press in the trash yields the threads_no_trash_del toast.
		assertEquals(threads.getString(R.string.threads_no_trash_del), ShadowToast.getTextOfLatestToast());

		// The previous title goes back.
		Jobs.click(threads, "Inbox");
		assertEquals(1, pager.getCurrentItem());

		// With nothing stored, away and back while the first sync runs (it has reported running): the
		// folder shows once it ends.
		threads.getContentResolver().delete(ClassifiedsContract.Threads.CONTENT_URI, null, null);
		// With every stored thread deleted the activity starts empty; it is only created here, so
		// the running status can reach its receiver before start and resume.
		ActivityController<ActivityThreads> again = Robolectric.buildActivity(ActivityThreads.class).create();
		Jobs.idle();
		// STATUS_RUNNING is sent to mStatus.mReceiver by hand, in the form SyncService reports it;
		// the folder must then stay hidden through pause and resume until the sync ends.
		again.get().mStatus.mReceiver.send(SyncService.STATUS_RUNNING, null);
		Jobs.idle();
		again.start().postCreate(null).resume().visible().pause().resume();
		View folder = ((ListFragment) again.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.messages_pager + ":1")).getListView();
		// While the sync runs, the folder's container is GONE rather than shown empty.
		assertEquals(View.GONE, ((View) folder.getParent()).getVisibility());
		Jobs.runServices();
		// The folder becomes visible once the sync ends, even though the activity went through
		// pause and resume after the running status.
		Jobs.waitFor(() -> ((View) folder.getParent()).getVisibility() == View.VISIBLE);
	}

	@Test
	public void threadOpensOldestFirstAndTakesReplyAndDelete() throws Exception {
		ListView inbox = folder(1);
		// Clicks the second inbox row (position 1, id 0); the activity it starts is then built
		// from that intent.
		inbox.performItemClick(row(inbox, 1), 1, 0);
		ActivityMessages messages = Robolectric.buildActivity(ActivityMessages.class,
				shadowOf(threads).getNextStartedActivity()).setup().get();
		Jobs.runServices();
		ListView list = ((ListFragment) messages.getSupportFragmentManager().findFragmentByTag(FragmentMessages.TAG)).getListView();
		// Waits until the thread's messages are stored and the adapter shows all three rows.
		Jobs.waitFor(() -> list.getAdapter().getCount() == 3);
		// The ad header, then the two messages oldest first.
		View first = row(list, 1);
		View second = row(list, 2);
		assertEquals("Jane D.", text(first, R.id.message_user));
		assertEquals("Is the laptop still available?", text(first, R.id.message_body));
		assertEquals("Yes, it is. Come by any time.", text(second, R.id.message_body));
		JSONArray sent = StandInApi.get("messages/?thread=301&limit=0").getJSONArray("objects");
		// The row's date must equal the server's sent_at for the second message, passed through
		// DateHelper.formatFromString.
		assertEquals(DateHelper.formatFromString(sent.getJSONObject(1).getString("sent_at")), text(second, R.id.message_date));
		// Opening the thread marks it read: its inbox row loses the unread background, and the
		// server then holds a latest_read_at for it.
		Jobs.waitFor(() -> row(inbox, 1).getBackground() == null);
		assertFalse(StandInApi.get("threads/?type=inbox&limit=0").getJSONArray("objects").getJSONObject(1)
				.isNull("latest_read_at"));

		((TextView) messages.findViewById(R.id.messages_reply_text)).setText("Tomorrow at noon?");
		// The reply goes to the server only when the services run.
		Jobs.click(messages, "Send");
		Jobs.runServices();
		// The reply at the foot, under the user's display name.
		View foot = row(list, list.getAdapter().getCount() - 1);
		assertEquals("Tomorrow at noon?", text(foot, R.id.message_body));
		assertEquals("Jane D.", text(foot, R.id.message_user));
		assertTrue(StandInApi.get("messages/?thread=301&limit=0").toString().contains("Tomorrow at noon?"));

		// A reply to a message the server no longer holds is refused: it is not shown as sent.
		ContentValues gone = new ContentValues();
		// Builds a message row for thread 301 whose other ids and status are all 999, ids the
		// server does not hold; its late sent_at places it after the real messages if they are
		// ordered by date.
		for (String column : new String[] { "message_id", "thread_id", "sender_id", "recipient_id", "status" }) {
			gone.put(column, column.equals("thread_id") ? 301 : 999);
		}
		gone.put("body", "Deleted since");
		gone.put("sent_at", "2099-01-01 00:00:00");
		messages.getContentResolver().insert(ClassifiedsContract.Messages.CONTENT_URI, gone);
		// shown is the count with the inserted row; after the refused send the count must still
		// equal it, so the reply was not added.
		int shown = list.getAdapter().getCount() + 1;
		Jobs.waitFor(() -> list.getAdapter().getCount() == shown);
		((TextView) messages.findViewById(R.id.messages_reply_text)).setText("Still there?");
		Jobs.click(messages, "Send");
		Jobs.runServices();
		assertEquals(shown, list.getAdapter().getCount());
		// The toast text carries the HTTP status 400 of the refused reply.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("400"));

		Jobs.click(messages, "Delete");
		// Confirms the delete dialog; the activity finishes at once, before any service runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
		assertTrue(messages.isFinishing());
		Jobs.runServices();
		assertTrue(StandInApi.get("threads/?type=trash&limit=0").toString().contains("Dell laptop"));
		// Thread 301 must also be gone from the local provider, not only moved to the trash on the
		// server.
		Cursor left = messages.getContentResolver().query(ClassifiedsContract.Threads.CONTENT_URI, null, "thread_id=?",
				new String[] { "301" }, null);
		assertEquals(0, left.getCount());
		left.close();
	}

	/** The list of the folder at this pager position, once its threads are loaded. */
	ListView folder(int position) throws Exception {
		// Looks the page up by the tag android:switcher:<pager id>:<position> and waits for a
		// non-empty adapter, so callers only ever get a folder that has threads.
		ListFragment fragment = (ListFragment) threads.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.messages_pager + ":" + position);
		Jobs.waitFor(() -> fragment.getListAdapter().getCount() > 0);
		return fragment.getListView();
	}

	/**
	 * Builds a fresh row view from the adapter with no convertView, so it shows the current data
	 * even for a row off screen; it is not the view the list itself shows.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** What a long press on the row does: the list's item long-click listener. */
	static void longPress(ListView list, int position) {
		// Calls the listener directly with id 0 rather than simulating a touch; Jobs.idle follows
		// so the listener's work has settled before the caller checks for dialogs or toasts.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		Jobs.idle();
	}

	static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Joins each row's thread_name with ", " and wraps the result in brackets, so rows A
			// and B give [A, B] and no rows give [].
			names.append(names.length() == 0 ? "" : ", ").append(text(row(list, i), R.id.thread_name));
		}
		return "[" + names + "]";
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
