/*
 * Exposes the app's SQLite-backed classified data (categories, listings, photos, message threads,
 * messages, users, watchlists, videos) through content URIs. A static UriMatcher turns each path
 * into an int code, and every operation matches the URI first, then switches on that code to pick
 * a table and any fixed filter. All operations share the one ClassifiedsDatabase helper set in
 * onCreate, so onCreate must run before any query or write. Writes notify the URI they were given,
 * plus sibling URIs that read the same table, such as the thread folders, or the watchlist after
 * listing inserts. Querying one user also starts SyncService to refresh that user, and applyBatch
 * runs a list of operations inside a single transaction.
 */
package com.obvatro.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class ClassifiedsProvider extends ContentProvider {
	
	private static final String TAG = "Classifieds";
	/**
	 * Because this is a constant true, every query, insert, bulkInsert, update and delete logs its
	 * call at verbose level; setting it false drops those branches entirely.
	 */
	private static final boolean LOGV = true;
	
	/**
	 * Assigned only in onCreate; every operation asks it for a readable or writable database.
	 */
	private ClassifiedsDatabase mOpenHelper;
	
	/**
	 * Built during static initialisation; buildUriMatcher can use the codes declared below because
	 * they are compile-time constants inlined into it.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();
	
	/**
	 * Codes only need to be distinct, and are grouped by hundreds per area; they are public, and
	 * USERS_ID is also sent to SyncService as the FEATURE extra.
	 */
	public static final int CATEGORIES = 50;
	public static final int CATEGORIES_ID = 51;

	public static final int LISTINGS = 100;
	public static final int LISTINGS_ID = 101;
	public static final int ACCOUNT_LISTINGS = 105;
	public static final int LIST_CAT = 110;
	public static final int LISTING_META = 115;
	public static final int PHOTOS = 120;
	public static final int PHOTOS_ID = 121;

	public static final int THREADS = 200;
	public static final int THREADS_ID = 201;
	public static final int THREADS_INBOX = 202;
	public static final int THREADS_SENT = 203;
	public static final int THREADS_TRASH = 204;

	public static final int MESSAGES = 210;
	public static final int MESSAGES_ID = 211;

	public static final int USERS = 300;
	public static final int USERS_ID = 301;
	public static final int CURRENTUSER = 302;

	public static final int WATCHLIST = 400;

	public static final int VIDEOS = 500;
	public static final int VIDEOS_ID = 501;
	
	/**
	 * A "*" entry matches exactly one further segment of any text, so "categories/abc" gives
	 * CATEGORIES_ID, while "categories/abc/def" or any unlisted path gives NO_MATCH (-1), which
	 * falls to each switch's default branch and throws.
	 */
	private static UriMatcher buildUriMatcher() {
	
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The URIs sent to this provider must use this same authority or none of the paths will
		// match.
		final String authority = "com.obvatro.provider.ClassifiedsProvider";
		
		matcher.addURI(authority, "categories", CATEGORIES);
		matcher.addURI(authority, "categories/*", CATEGORIES_ID);
		matcher.addURI(authority, "listings", LISTINGS);
		matcher.addURI(authority, "listings/*", LISTINGS_ID);
		matcher.addURI(authority, "account_listings", ACCOUNT_LISTINGS);
		matcher.addURI(authority, "photos", PHOTOS);
		matcher.addURI(authority, "photos/*", PHOTOS_ID);
		matcher.addURI(authority, "list_cat", LIST_CAT);
		matcher.addURI(authority, "listing_meta", LISTING_META);
		matcher.addURI(authority, "threads", THREADS);
		matcher.addURI(authority, "threads_inbox", THREADS_INBOX);
		matcher.addURI(authority, "threads_sent", THREADS_SENT);
		matcher.addURI(authority, "threads_trash", THREADS_TRASH);
		matcher.addURI(authority, "threads/*", THREADS_ID);
		matcher.addURI(authority, "messages", MESSAGES);
		matcher.addURI(authority, "messages/*", MESSAGES_ID);
		matcher.addURI(authority, "users", USERS);
		matcher.addURI(authority, "users/*", USERS_ID);
		matcher.addURI(authority, "currentuser", CURRENTUSER);
		matcher.addURI(authority, "watchlist", WATCHLIST);
		matcher.addURI(authority, "videos", VIDEOS);
		matcher.addURI(authority, "videos/*", VIDEOS_ID);

		return matcher;
		
	}

	@Override
	public boolean onCreate() {
		
		final Context context = getContext();
		// Only builds the helper; the database itself is requested per call through
		// getReadableDatabase or getWritableDatabase.
		mOpenHelper = new ClassifiedsDatabase(context);
		return true;
		
	}
	
	@Override
	public String getType(Uri uri) {
		
		final int match = sUriMatcher.match(uri);
		switch(match) {
			case LISTINGS:
				return "vnd.android.cursor.dir/vnd.classifieds.listing";
			case LISTINGS_ID:
				return "vnd.android.cursor.item/vnd.classifieds.listing";
			case ACCOUNT_LISTINGS:
				return "vnd.android.cursor.dir/vnd.classifieds.listing";
			case CATEGORIES:
				return "vnd.android.cursor.dir/vnd.classifieds.category";
			case CATEGORIES_ID:
				return "vnd.android.cursor.item/vnd.classifieds.category";
			case PHOTOS:
				return "vnd.android.cursor.dir/vnd.classifieds.photo";
			case PHOTOS_ID:
				return "vnd.android.cursor.item/vnd.classifieds.photo";
			case THREADS:
			case THREADS_INBOX:
			case THREADS_SENT:
			case THREADS_TRASH:
				return "vnd.android.cursor.dir/vnd.classifieds.thread";
			case THREADS_ID:
				return "vnd.android.cursor.item/vnd.classifieds.thread";
			case MESSAGES:
				return "vnd.android.cursor.dir/vnd.classifieds.message";
			case MESSAGES_ID:
				return "vnd.android.cursor.item/vnd.classifieds.message";
			case USERS:
				return "vnd.android.cursor.dir/vnd.classifieds.user";
			case USERS_ID:
				return "vnd.android.cursor.item/vnd.classifieds.user";
			case CURRENTUSER:
				return "vnd.android.cursor.item/vnd.classifieds.user";
			case WATCHLIST:
				return "vnd.android.cursor.dir/vnd.classifieds.watchlist";
			case VIDEOS:
				return "vnd.android.cursor.dir/vnd.classifieds.video";
			case VIDEOS_ID:
				return "vnd.android.cursor.item/vnd.classifieds.video";
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	
	}	
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		if(LOGV) Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
		
		final Context context = getContext();
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		Cursor c;
		Intent ApiIntent;
		
		final int match = sUriMatcher.match(uri);
		
		switch(match) {
			case CATEGORIES:
				qb.setTables("categories");
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case CATEGORIES_ID:
				qb.setTables("categories");
				qb.appendWhere("category_id=");
				// appendWhereEscapeString quotes the segment as an SQL string literal, so it is
				// compared as text rather than spliced into the statement.
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case LISTINGS:
				qb.setTables("listings");
				// selectionArgs carries the category slug
				c = db.rawQuery("SELECT listings.* FROM listings " +
										"INNER JOIN list_cat ON listings.listing_id = list_cat.listing_id " +
										"WHERE list_cat.category_id = (SELECT category_id FROM categories WHERE slug = ?) " +
										"ORDER BY date_posted DESC;", selectionArgs);
				break;
			case LISTINGS_ID:
				qb.setTables("listings");
				qb.appendWhere("listing_id=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				// Selection and its args are passed as null here, so only the id in the path
				// filters the rows.
				c = qb.query(db, projection, null, null, null, null, sortOrder);
				break;
			case ACCOUNT_LISTINGS:
				qb.setTables("listings");
				// The caller's clause is kept and its args are unchanged; for example "price>?"
				// becomes "is_current_user=1 AND price>?".
				selection = (selection == null) ? "is_current_user=1" : "is_current_user=1 AND " + selection;
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case LIST_CAT:
				qb.setTables("list_cat");
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case LISTING_META:
				qb.setTables("listing_meta");
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case PHOTOS:
				qb.setTables("photos");
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case PHOTOS_ID:
				qb.setTables("photos");
				qb.appendWhere("photo_id=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case THREADS:
			// All four folder codes read the whole threads table with no added filter, so which
			// folder's rows come back depends entirely on the caller's selection.
			case THREADS_INBOX:
			case THREADS_SENT:
			case THREADS_TRASH:
				qb.setTables("threads");
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case THREADS_ID:
				qb.setTables("threads");
				qb.appendWhere("thread_id=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MESSAGES:
				qb.setTables("messages");
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MESSAGES_ID:
				qb.setTables("messages");
				qb.appendWhere("message_id=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case USERS:
				qb.setTables("users");
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case USERS_ID:
				// refresh the user from the server, then return the cached row
				ApiIntent = new Intent(context,SyncService.class);
				// startService returns at once, so the cursor below holds the row as cached when
				// the query runs, not the refreshed one.
				ApiIntent.putExtra("METHOD", SyncService.GET);
				// For ".../users/7" the request path becomes "users/7/".
				ApiIntent.putExtra("URL","users/" + uri.getPathSegments().get(1) + "/");
				ApiIntent.putExtra("FEATURE", USERS_ID);
				context.startService(ApiIntent);
				qb.setTables("users");
				qb.appendWhere("user_id=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case CURRENTUSER:
				qb.setTables("users");
				// Any selection and args the caller passed are replaced, so this always returns
				// the rows flagged as the current user.
				selection = "is_current_user=?";
				selectionArgs = new String[] {"1"};
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case WATCHLIST:
				// With no projection only watchlists is read; with one, the two tables are listed
				// comma-separated, which SQLite treats as a cross join, so the caller's selection
				// must supply the condition linking them.
				if(projection == null) {
					qb.setTables("watchlists");
				} else {
					qb.setTables("listings, watchlists");
				}
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case VIDEOS:
				qb.setTables("videos");
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case VIDEOS_ID:
				qb.setTables("videos");
				qb.appendWhere("video_id=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Registers the cursor to be told of changes on the exact uri queried; the notifyChange
		// calls in the write methods target these uris, so a write notified on another uri will
		// not refresh this cursor.
		c.setNotificationUri(context.getContentResolver(), uri);
		return c;
		
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// values must be non-null here because the log line calls toString on it.
		if(LOGV) Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
		
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		
		Uri retUri;
		long _id;
		
		switch(match) {
			case LISTINGS:
				_id = db.insertWithOnConflict("listings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				retUri = ContentUris.withAppendedId(ClassifiedsContract.Listings.CONTENT_URI, _id);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case CATEGORIES:
				_id = db.insertOrThrow("categories", null, values);
				retUri = ContentUris.withAppendedId(ClassifiedsContract.Categories.CONTENT_URI, _id);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case PHOTOS:
				_id = db.insertOrThrow("photos", null, values);
				retUri = ContentUris.withAppendedId(ClassifiedsContract.Photos.CONTENT_URI, _id);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case LIST_CAT:
				_id = db.insertWithOnConflict("list_cat", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				retUri = ContentUris.withAppendedId(ClassifiedsContract.ListCat.CONTENT_URI, _id);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case LISTING_META:
				_id = db.insertWithOnConflict("listing_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				retUri = ContentUris.withAppendedId(ClassifiedsContract.ListingMeta.CONTENT_URI, _id);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case THREADS:
				_id = db.insertOrThrow("threads", null, values);
				retUri = ContentUris.withAppendedId(ClassifiedsContract.Threads.CONTENT_URI, _id);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case MESSAGES:
				_id = db.insertOrThrow("messages", null, values);
				retUri = ContentUris.withAppendedId(ClassifiedsContract.Messages.CONTENT_URI, _id);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case VIDEOS:
				_id = db.insertOrThrow("videos", null, values);
				retUri = ContentUris.withAppendedId(ClassifiedsContract.Videos.CONTENT_URI, _id);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);	
		}
		
		return retUri;
	
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		if(LOGV) Log.v(TAG, "bulkInsert(uri=" + uri + ", values=" + values.toString() + ")");
		
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		
		String table;
		
		switch(match) {
			case LISTINGS:
			case LISTINGS_ID:
				table = "listings";
				break;
			case ACCOUNT_LISTINGS:
				table = "listings";
				// This delete has no selection, so it removes every listing, not only those
				// flagged for the current user.
				db.delete(table, null, null);
				break;
			case CATEGORIES:
				table = "categories";
				break;
			case PHOTOS:
				table = "photos";
				db.delete(table, "thumb IS NOT NULL", null);
				break;
			case LISTING_META:
				table = "listing_meta";
				break;
			case THREADS:
			case THREADS_INBOX:
			case THREADS_TRASH:
				table = "threads";
				break;
			case THREADS_SENT:
				table = "threads";
				db.delete(table, null, null);
				break;
			case MESSAGES:
				table = "messages";
				break;
			case USERS:
			case CURRENTUSER:
				table = "users";
				
				// Runs for both USERS and CURRENTUSER before any user row is written.
				AnalyticsUtils.endSession();
					
				break;
			case WATCHLIST:
				table = "watchlists";
				break;
			case VIDEOS:
				table = "videos";
				db.delete(table, null, null);
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);	
		}

		// Plain inserts with no conflict handling, so a duplicate key on any row throws and stops
		// the loop.
		for(int i=0; i<values.length; i++) {
			db.insertOrThrow(table, null, values[i]);
		}		
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		// The watchlist query can join listings, so listing inserts also notify the watchlist uri
		// to refresh its cursors.
		if(match == LISTINGS || match == ACCOUNT_LISTINGS) {
			getContext().getContentResolver().notifyChange(ClassifiedsContract.Watchlists.CONTENT_URI, null);
		}
		
		// Reaching here means every row was inserted, since a failure throws, so the count is
		// simply the array length.
		return values.length;
	
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		if(LOGV) Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
		
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		
		int retVal = 0;
				
		switch(match) {
			case LISTINGS:
			case ACCOUNT_LISTINGS:
				retVal = db.update("listings",values,selection,selectionArgs);
				break;
			case THREADS:
			case THREADS_INBOX:
				retVal = db.update("threads",values,selection,selectionArgs);
				break;
			case THREADS_SENT:
				retVal = db.update("threads",values,selection,selectionArgs);
				break;
			case THREADS_TRASH:
				retVal = db.update("threads",values,selection,selectionArgs);
				break;
			case VIDEOS:
				retVal = db.update("videos",values,selection,selectionArgs);
				break;
			case PHOTOS:
				retVal = db.update("photos",values,selection,selectionArgs);
				break;
			case CURRENTUSER:
				// Selection args are null because the fixed clause has no placeholders.
				retVal = db.update("users",values,"is_current_user=1",null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		// The folder uris are separate paths over one table, so a change made through sent or
		// inbox also notifies the other folders; updates through THREADS or THREADS_TRASH notify
		// only their own uri.
		if(match == THREADS_SENT) {
			getContext().getContentResolver().notifyChange(ClassifiedsContract.Threads.CONTENT_URI_INBOX, null);
			getContext().getContentResolver().notifyChange(ClassifiedsContract.Threads.CONTENT_URI_TRASH, null);
		}
		if(match == THREADS_INBOX) {
			getContext().getContentResolver().notifyChange(ClassifiedsContract.Threads.CONTENT_URI_SENT, null);
			getContext().getContentResolver().notifyChange(ClassifiedsContract.Threads.CONTENT_URI_TRASH, null);
		}
		
		return retVal;
		
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		if(LOGV) Log.v(TAG, "delete(uri=" + uri + ")");
		
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		
		int retVal = 0;
				
		switch(match) {
			case LISTINGS:
			case ACCOUNT_LISTINGS:
				retVal = db.delete("listings",selection,selectionArgs);
				break;
			case LISTING_META:
				retVal = db.delete("listing_meta",selection,selectionArgs);
				break;
			case PHOTOS:
				retVal = db.delete("photos",selection,selectionArgs);
				break;
			case THREADS:
			case THREADS_INBOX:
			case THREADS_SENT:
			case THREADS_TRASH:
				retVal = db.delete("threads",selection,selectionArgs);
				// The folder uris are separate paths over the one table, so each is told of it.
				getContext().getContentResolver().notifyChange(ClassifiedsContract.Threads.CONTENT_URI_INBOX, null);
				getContext().getContentResolver().notifyChange(ClassifiedsContract.Threads.CONTENT_URI_SENT, null);
				getContext().getContentResolver().notifyChange(ClassifiedsContract.Threads.CONTENT_URI_TRASH, null);
				break;
			case WATCHLIST:
				retVal = db.delete("watchlists",selection,selectionArgs);
				break;
			case VIDEOS:
				retVal = db.delete("videos",selection,selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		return retVal;
		
	}
	
	/**
	 * Each operation's apply calls back into this provider's insert, update or delete, which get
	 * their database from the same helper and so run inside this transaction. Passing results and
	 * the index lets an operation refer back to an earlier operation's result.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			// Only reached if no operation threw; if one did, endTransaction in the finally block
			// rolls back every change in the batch, though change notifications already sent are
			// not withdrawn.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		
		// The match result is discarded, so every call throws regardless of the uri.
		sUriMatcher.match(uri);
		
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	
	}
	
}
