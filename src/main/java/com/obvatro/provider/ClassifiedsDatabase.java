/*
 * Creates and rebuilds the on-device SQLite database that stores the records described by
 * ClassifiedsContract. SQLiteOpenHelper calls onCreate when classifieds.db does not yet exist, and
 * calls onUpgrade when the stored version is lower than DATABASE_VERSION. onUpgrade drops every
 * table and calls onCreate again, so any upgrade discards all stored rows. Each table has a local
 * autoincrement _id plus a UNIQUE key on the record's own id, or on a pair of columns, declared ON
 * CONFLICT REPLACE, so inserting a row whose key already exists overwrites the old row instead of
 * failing.
 */
package com.obvatro.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class ClassifiedsDatabase extends SQLiteOpenHelper {

    private static final String TAG = "ClassifiedsDatabase";

    private static final String DATABASE_NAME = "classifieds.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * wipes every table; opening an existing database whose stored version is higher fails in
     * SQLiteOpenHelper's default onDowngrade, which throws.
     */
    private static final int DATABASE_VERSION = 26;

    /**
     * Most of these names equal contract path segments, but WATCHLISTS is watchlists while the URI
     * path is watchlist, so table names cannot be derived from URI paths.
     */
    interface Tables {
        String CATEGORIES = "categories";
        String LISTINGS = "listings";
        String LISTING_META = "listing_meta";
        String PHOTOS = "photos";
        String LIST_CAT = "list_cat";
        String THREADS = "threads";
        String MESSAGES = "messages";
        String USERS = "users";
        String VIDEOS = "videos";
        String WATCHLISTS = "watchlists";
    }

    /**
     * A null cursor factory selects the default one; the file is only opened on the first
     * getReadableDatabase or getWritableDatabase call, and that is when onCreate or onUpgrade
     * runs.
     */
    public ClassifiedsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // ON CONFLICT REPLACE on a UNIQUE constraint deletes the existing row and inserts the new
        // one. Re-inserting category 5 therefore gives it a fresh _id, and columns left out of the
        // new insert become NULL or their default instead of keeping their old values. The same
        // holds for every table below.
        db.execSQL("CREATE TABLE " + Tables.CATEGORIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.CategoryColumns.CATEGORY_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.CategoryColumns.NAME + " TEXT,"
                + ClassifiedsContract.CategoryColumns.SLUG + " TEXT,"
                + ClassifiedsContract.CategoryColumns.DISCLAIMER + " TEXT,"
                + ClassifiedsContract.CategoryColumns.DEPTH + " INTEGER,"
                + ClassifiedsContract.CategoryColumns.PARENT_ID + " INTEGER,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.CategoryColumns.CATEGORY_ID + ") ON CONFLICT REPLACE)");

        // updated and the is_ flags default to 0, so inserts may omit them; price and every date
        // column are TEXT, so comparisons and sorts on them are string comparisons.
        db.execSQL("CREATE TABLE " + Tables.LISTINGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + ClassifiedsContract.SyncColumns.UPDATED + " INTEGER NOT NULL DEFAULT 0,"
                + ClassifiedsContract.ListingColumns.LISTING_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.ListingColumns.NAME + " TEXT,"
                + ClassifiedsContract.ListingColumns.DETAILS + " TEXT,"
                + ClassifiedsContract.ListingColumns.PRICE + " TEXT,"
                + ClassifiedsContract.ListingColumns.PRICE_DETAILS + " TEXT,"
                + ClassifiedsContract.ListingColumns.IS_FREE + " INTEGER NOT NULL DEFAULT 0,"
                + ClassifiedsContract.ListingColumns.IS_SOLD + " INTEGER NOT NULL DEFAULT 0,"
                + ClassifiedsContract.ListingColumns.IS_BUSINESS + " INTEGER NOT NULL DEFAULT 0,"
                + ClassifiedsContract.ListingColumns.PRIMARY_THUMB + " TEXT,"
                + ClassifiedsContract.ListingColumns.OPTIONAL_TEXT + " TEXT,"
                + ClassifiedsContract.ListingColumns.PAYMENT_METHOD + " TEXT,"
                + ClassifiedsContract.ListingColumns.POSTED + " TEXT,"
                + ClassifiedsContract.ListingColumns.EXPIRES + " TEXT,"
                + ClassifiedsContract.ListingColumns.TIMESTAMP + " TEXT,"
                + ClassifiedsContract.ListingColumns.QUEUE_STATUS + " INTEGER,"
                + ClassifiedsContract.ListingColumns.HITS + " INTEGER,"
                + ClassifiedsContract.ListingColumns.USERNAME + " TEXT,"
                + ClassifiedsContract.ListingColumns.USER_DATE_JOINED + " TEXT,"
                + ClassifiedsContract.ListingColumns.PHONE + " TEXT,"
                + ClassifiedsContract.ListingColumns.ADDRESS + " TEXT,"
                + ClassifiedsContract.ListingColumns.CITY + " TEXT,"
                + ClassifiedsContract.ListingColumns.IS_CURRENT_USER + " INTEGER NOT NULL DEFAULT 0,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.ListingColumns.LISTING_ID + ") ON CONFLICT REPLACE)");

        // Holds at most one meta row per listing. show_address defaults to 1 rather than 0.
        // payment_methods_id has TEXT affinity unlike the other id columns, so numbers stored
        // there are converted to text.
        db.execSQL("CREATE TABLE " + Tables.LISTING_META + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.ListingMetaColumns.LISTING_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.ListingMetaColumns.CATEGORY + " TEXT,"
                + ClassifiedsContract.ListingMetaColumns.CATEGORY_ID + " INTEGER,"
                + ClassifiedsContract.ListingMetaColumns.CATEGORY_TWO + " TEXT,"
                + ClassifiedsContract.ListingMetaColumns.CATEGORY_TWO_ID + " INTEGER,"
                + ClassifiedsContract.ListingMetaColumns.UNIT + " TEXT,"
                + ClassifiedsContract.ListingMetaColumns.UNIT_ID + " INTEGER,"
                + ClassifiedsContract.ListingMetaColumns.OPTIONAL_TEXT + " TEXT,"
                + ClassifiedsContract.ListingMetaColumns.OPTIONAL_TEXT_ID + " INTEGER,"
                + ClassifiedsContract.ListingMetaColumns.PAYMENT_METHODS + " TEXT,"
                + ClassifiedsContract.ListingMetaColumns.PAYMENT_METHODS_ID + " TEXT,"
                + ClassifiedsContract.ListingMetaColumns.SHOW_ADDRESS + " INTEGER NOT NULL DEFAULT 1,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.ListingMetaColumns.LISTING_ID + ") ON CONFLICT REPLACE)");

        // is_primary is NOT NULL with no default, so every photo insert must supply it or SQLite
        // rejects the row; deleted defaults to 0.
        db.execSQL("CREATE TABLE " + Tables.PHOTOS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.PhotoColumns.PHOTO_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.PhotoColumns.LISTING_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.PhotoColumns.PRIMARY + " INTEGER NOT NULL,"
                + ClassifiedsContract.PhotoColumns.URL + " TEXT,"
                + ClassifiedsContract.PhotoColumns.THUMB + " TEXT,"
                + ClassifiedsContract.PhotoColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.PhotoColumns.PHOTO_ID + ") ON CONFLICT REPLACE)");

        // A listing may be linked to many categories and a category to many listings, but each
        // pair is stored once; re-inserting the same pair replaces its row.
        db.execSQL("CREATE TABLE " + Tables.LIST_CAT + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.ListingColumns.LISTING_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.CategoryColumns.CATEGORY_ID + " INTEGER NOT NULL,"

                +"UNIQUE (" + ClassifiedsContract.ListingColumns.LISTING_ID + ", "
                + ClassifiedsContract.CategoryColumns.CATEGORY_ID + ") ON CONFLICT REPLACE)");

        // The key is thread_id together with type, so the same thread id can be stored once for
        // each distinct type; inserting the same pair again replaces the earlier row.
        db.execSQL("CREATE TABLE " + Tables.THREADS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.ThreadColumns.THREAD_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.ThreadColumns.LISTING_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.ThreadColumns.NAME + " TEXT,"
                + ClassifiedsContract.ThreadColumns.URL + " TEXT,"
                + ClassifiedsContract.ThreadColumns.CREATED + " TEXT,"
                + ClassifiedsContract.ThreadColumns.LATEST_SENT_AT + " TEXT,"
                + ClassifiedsContract.ThreadColumns.LATEST_READ_AT + " TEXT,"
                + ClassifiedsContract.ThreadColumns.LATEST_SENDER + " TEXT,"
                + ClassifiedsContract.ThreadColumns.TYPE + " TEXT,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.ThreadColumns.THREAD_ID + ", "
                + ClassifiedsContract.ThreadColumns.TYPE + ") ON CONFLICT REPLACE)");

        // sender_id, recipient_id and status are NOT NULL without defaults, so an insert that
        // lacks any of them fails with a constraint error.
        db.execSQL("CREATE TABLE " + Tables.MESSAGES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.MessageColumns.MESSAGE_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.MessageColumns.THREAD_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.MessageColumns.BODY + " TEXT,"
                + ClassifiedsContract.MessageColumns.SENDER_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.MessageColumns.SENDER_NAME + " TEXT,"
                + ClassifiedsContract.MessageColumns.RECIPIENT_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.MessageColumns.SENT_AT + " TEXT,"
                + ClassifiedsContract.MessageColumns.READ_AT + " TEXT,"
                + ClassifiedsContract.MessageColumns.SENDER_DELETED_AT + " TEXT,"
                + ClassifiedsContract.MessageColumns.RECIPIENT_DELETED_AT + " TEXT,"
                + ClassifiedsContract.MessageColumns.STATUS + " INTEGER NOT NULL,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.MessageColumns.MESSAGE_ID + ") ON CONFLICT REPLACE)");

        // One table holds both ordinary user columns and current-user columns. is_current_user is
        // NOT NULL with no default, so every insert must set it. result_limit and
        // see_business_listings are stored as TEXT.
        db.execSQL("CREATE TABLE " + Tables.USERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.UserColumns.USER_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.UserColumns.USERNAME + " TEXT,"
                + ClassifiedsContract.CurrentUserColumns.EMAIL + " TEXT, "
                + ClassifiedsContract.UserColumns.FIRST_NAME + " TEXT,"
                + ClassifiedsContract.UserColumns.LAST_NAME + " TEXT,"
                + ClassifiedsContract.UserColumns.DISPLAY_NAME + " TEXT,"
                + ClassifiedsContract.CurrentUserColumns.ADDRESS + " TEXT,"
                + ClassifiedsContract.CurrentUserColumns.CITY + " TEXT,"
                + ClassifiedsContract.CurrentUserColumns.PHONE + " TEXT,"
                + ClassifiedsContract.UserColumns.IS_BUSINESS + " INTEGER NOT NULL DEFAULT 0,"
                + ClassifiedsContract.CurrentUserColumns.RESULT_LIMIT + " TEXT,"
                + ClassifiedsContract.CurrentUserColumns.SEE_BUSINESS_LISTINGS + " TEXT,"
                + ClassifiedsContract.CurrentUserColumns.IS_CURRENT_USER + " INTEGER NOT NULL,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.UserColumns.USER_ID + ") ON CONFLICT REPLACE)");

        // Keyed on video_id; deleted defaults to 0.
        db.execSQL("CREATE TABLE " + Tables.VIDEOS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.VideoColumns.VIDEOS_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.VideoColumns.LISTING_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.VideoColumns.URL + " TEXT,"
                + ClassifiedsContract.VideoColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.VideoColumns.VIDEOS_ID + ") ON CONFLICT REPLACE)");

        // The UNIQUE key is listing_id, not watchlist_id, so a listing has at most one row here;
        // inserting another row for the same listing replaces it even when its watchlist_id
        // differs.
        db.execSQL("CREATE TABLE " + Tables.WATCHLISTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClassifiedsContract.WatchlistColumns.LISTING_ID + " INTEGER NOT NULL,"
                + ClassifiedsContract.WatchlistColumns.WATCHLIST_ID + " INTEGER NOT NULL,"

                /* On Conflict Replace resolution */
                + "UNIQUE (" + ClassifiedsContract.WatchlistColumns.LISTING_ID + ") ON CONFLICT REPLACE)");

    }

    /**
     * Ignores both version numbers: every upgrade drops all ten tables and recreates them empty,
     * so no stored data survives.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // IF EXISTS lets each drop succeed even when that table is absent from the existing file.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LISTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LISTING_META);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PHOTOS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LIST_CAT);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.THREADS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.WATCHLISTS);

        // Recreating the tables through onCreate keeps a single schema definition.
        // SQLiteOpenHelper runs onUpgrade inside a transaction, so an exception here rolls the
        // drops back and leaves the old version number in place.
        onCreate(db);
    }
}
