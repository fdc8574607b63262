/*
 * Defines the public names that code uses to address the classifieds content provider: one
 * authority, a base content URI and, for each kind of record, a nested class that combines
 * column-name constants, a collection URI, cursor MIME types, a default sort clause and helpers
 * that build or parse item URIs. Column names live in package-private interfaces that the public
 * classes implement, so the same constants are reached as, for example, Categories.NAME, and
 * ClassifiedsDatabase uses the interfaces directly to create matching tables. Build helpers append
 * an id segment to a collection URI. Parse helpers read that id back either as a path segment or
 * by splitting the URI string on slashes.
 */
package com.obvatro.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ClassifiedsContract {

    /**
     * Every URI below starts with this authority, so changing it changes all of them at once; a
     * content URI only reaches the provider when its authority matches the one the provider
     * declares.
     */
    public static final String CONTENT_AUTHORITY = "com.obvatro.provider.ClassifiedsProvider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Single path segments appended to BASE_CONTENT_URI; most equal a table name in
     * ClassifiedsDatabase, but account_listings, currentuser and watchlist match no table name.
     */
    private static final String PATH_CATEGORIES = "categories";
    private static final String PATH_LISTINGS = "listings";
    private static final String PATH_ACCOUNT_LISTINGS = "account_listings";
    private static final String PATH_LISTING_META = "listing_meta";
    private static final String PATH_PHOTOS = "photos";
    private static final String PATH_LIST_CAT = "list_cat";
    private static final String PATH_THREADS = "threads";
    private static final String PATH_MESSAGES = "messages";
    private static final String PATH_USERS = "users";
    private static final String PATH_CURRENTUSER = "currentuser";
    private static final String PATH_VIDEOS = "videos";
    private static final String PATH_WATCHLIST = "watchlist";

    public static final long UPDATED_UNKNOWN = -1L;
    public static final long UPDATED_NEVER = -2L;

    /**
     * Interface fields are implicitly public static final, so each name here is a compile-time
     * constant usable both in CREATE TABLE strings and in projections.
     */
    interface CategoryColumns {
        String NAME = "name";
        String CATEGORY_ID = "category_id";
        String SLUG = "slug";
        String DISCLAIMER = "disclaimer";
        String DEPTH = "depth";
        String PARENT_ID = "parent_id";

    }

    /**
     * Several names here (username, address, city, phone_number, is_business, is_current_user) are
     * the same strings as user columns, so any query over both the listings and users tables must
     * qualify these columns with the table name to avoid ambiguity.
     */
    interface ListingColumns {
        String LISTING_ID = "listing_id";
        String NAME = "name";
        String DETAILS = "details";
        String PRICE = "price";
        String PRICE_DETAILS = "price_details";
        String IS_FREE = "is_free";
        String IS_SOLD = "is_sold";
        String IS_BUSINESS = "is_business";
        String PRIMARY_THUMB = "primary_thumb";
        String OPTIONAL_TEXT = "optional_text";
        String PAYMENT_METHOD = "payment_method";
        String POSTED = "date_posted";
        String EXPIRES = "date_expire";
        String TIMESTAMP = "timestamp";
        String QUEUE_STATUS = "queue_status";
        String HITS = "hits";
        String USERNAME = "username";
        String USER_DATE_JOINED = "user_date_joined";
        String PHONE = "phone_number";
        String ADDRESS = "address";
        String CITY = "city";
        String IS_CURRENT_USER = "is_current_user";

    }

    interface ListingMetaColumns {
        String LISTING_ID = "listing_id";
        String CATEGORY = "category";
        String CATEGORY_ID = "category_id";
        String CATEGORY_TWO = "category_two";
        String CATEGORY_TWO_ID = "category_two_id";
        String UNIT = "unit";
        String UNIT_ID = "unit_id";
        String OPTIONAL_TEXT = "optional_text";
        String OPTIONAL_TEXT_ID = "optional_text_id";
        String PAYMENT_METHODS = "payment_methods";
        String PAYMENT_METHODS_ID = "payment_methods_id";
        String SHOW_ADDRESS = "show_address";

    }

    interface PhotoColumns {
        String PHOTO_ID = "photo_id";
        String LISTING_ID = "listing_id";
        String PRIMARY = "is_primary";
        String DATA = "data";
        String URL = "url";
        String THUMB = "thumb";
        String DELETED = "deleted";

    }

    interface ThreadColumns {
        String THREAD_ID = "thread_id";
        String LISTING_ID = "listing_id";
        String NAME = "name";
        String URL = "url";
        String CREATED = "created";
        String LATEST_SENT_AT = "latest_sent_at";
        String LATEST_READ_AT = "latest_read_at";
        String LATEST_SENDER = "latest_sender";
        String TYPE = "type";

    }

    interface MessageColumns {
        String MESSAGE_ID = "message_id";
        String THREAD_ID = "thread_id";
        String BODY = "body";
        String SENDER_ID = "sender_id";
        String SENDER_NAME = "sender_name";
        String RECIPIENT_ID = "recipient_id";
        String SENT_AT = "sent_at";
        String READ_AT = "read_at";
        String SENDER_DELETED_AT = "sender_deleted_at";
        String RECIPIENT_DELETED_AT = "recipient_deleted_at";
        String STATUS = "status";

    }

    interface UserColumns {
        String USER_ID = "user_id";
        String USERNAME = "username";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String DISPLAY_NAME = "display_name";
        String IS_BUSINESS = "is_business";

    }

    /**
     * These columns are stored in the users table alongside UserColumns rather than in a table of
     * their own; CurrentUser exposes both sets through one class.
     */
    interface CurrentUserColumns {
        String EMAIL = "email";
        String ADDRESS = "address";
        String CITY = "city";
        String PHONE = "phone_number";
        String IS_CURRENT_USER = "is_current_user";
        String RESULT_LIMIT = "result_limit";
        String SEE_BUSINESS_LISTINGS = "see_business_listings";

    }

    interface VideoColumns {
        String VIDEOS_ID = "video_id";
        String LISTING_ID = "listing_id";
        String URL = "url";
        String DELETED = "deleted";

    }

    interface WatchlistColumns {
        String WATCHLIST_ID = "watchlist_id";
        String LISTING_ID = "listing_id";

    }

    /**
     * Public, unlike the other column interfaces; among the shown classes only Listings implements
     * it, and the listings table gives this column a default of 0.
     */
    public interface SyncColumns {
        String UPDATED = "updated";
    }

    public static class Categories implements ClassifiedsContract.CategoryColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CATEGORIES)
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.category";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.category";

        public static final String DEFAULT_SORT = CategoryColumns.NAME + " ASC";

        public static Uri buildCategoryUri(String categoryId) {
            return CONTENT_URI.buildUpon().appendPath(categoryId).build();
        }

        /**
         * An item URI has the path segments [categories, id], so index 1 is the id; a collection
         * URI has only one segment, and get(1) then throws IndexOutOfBoundsException. The first
         * segment is not checked.
         */
        public static String getCategoryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            String id = uriPath[4];
            return Integer.parseInt(id);
        }
    }

    public static class Listings implements ClassifiedsContract.ListingColumns,
            ClassifiedsContract.SyncColumns,
            BaseColumns {

        /**
         * A second collection URI that uses the same listing columns and MIME types under its own
         * path segment.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_LISTINGS)
                .build();

        public static final Uri ACCOUNT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_ACCOUNT_LISTINGS)
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.listing";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.listing";

        /**
         * date_posted is a TEXT column, so this sorts in string order; the result is newest first
         * only when the stored strings sort chronologically.
         */
        public static final String DEFAULT_SORT = ListingColumns.POSTED + " DESC";

        public static Uri buildListingUri(String listingId) {
            return CONTENT_URI.buildUpon().appendPath(listingId).build();
        }

        public static String getListingId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /* Returns 0 when the path has neither five nor six segments. */
        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            int id = 0;
            if (uriPath.length == 5) {
                id = Integer.parseInt(uriPath[4]);
            }
            else if (uriPath.length == 6) {
                id = Integer.parseInt(uriPath[5]);
            }

            return id;
        }
    }

    public static class ListingMeta implements ClassifiedsContract.ListingMetaColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_LISTING_META)
                .build();

        /**
         * Same MIME strings as Listings, so a cursor's type alone cannot tell listing meta rows
         * from listing rows.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.listing";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.listing";

        public static final String DEFAULT_SORT = ListingMetaColumns.LISTING_ID + " ASC";

        public static Uri buildListingUri(String listingId) {
            return CONTENT_URI.buildUpon().appendPath(listingId).build();
        }
    }

    public static class Photos implements ClassifiedsContract.PhotoColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PHOTOS)
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.photo";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.photo";

        /**
         * Ascending on is_primary, so rows that store a larger value in that column come after
         * rows that store 0.
         */
        public static final String DEFAULT_SORT = PhotoColumns.PRIMARY + " ASC";

        public static Uri buildPhotoUri(String photoId) {
            return CONTENT_URI.buildUpon().appendPath(photoId).build();
        }

        public static String getPhotoId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            String id = uriPath[4];
            return Integer.parseInt(id);
        }
    }

    public static class Threads implements ClassifiedsContract.ThreadColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_THREADS)
                .build();

        /**
         * Three further collection URIs whose path segments are written inline rather than as
         * PATH_ constants; they share the thread columns and MIME types of CONTENT_URI.
         */
        public static final Uri CONTENT_URI_INBOX = BASE_CONTENT_URI.buildUpon()
                .appendPath("threads_inbox")
                .build();

        public static final Uri CONTENT_URI_SENT = BASE_CONTENT_URI.buildUpon()
                .appendPath("threads_sent")
                .build();

        public static final Uri CONTENT_URI_TRASH = BASE_CONTENT_URI.buildUpon()
                .appendPath("threads_trash")
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.thread";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.thread";

        /**
         * latest_sent_at is TEXT, so newest first depends on the stored strings sorting
         * chronologically.
         */
        public static final String DEFAULT_SORT = ThreadColumns.LATEST_SENT_AT + " DESC";

        public static Uri buildThreadUri(String threadId) {
            return CONTENT_URI.buildUpon().appendPath(threadId).build();
        }

        public static String getThreadId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            String id = uriPath[4];
            return Integer.parseInt(id);
        }
    }

    public static class Messages implements ClassifiedsContract.MessageColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MESSAGES)
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.message";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.message";

        /**
         * Messages are ordered oldest first by sent_at, the reverse of the thread default.
         */
        public static final String DEFAULT_SORT = MessageColumns.SENT_AT + " ASC";

        public static Uri buildMessageUri(String messageId) {
            return CONTENT_URI.buildUpon().appendPath(messageId).build();
        }

        public static String getMessageId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            String id = uriPath[4];
            return Integer.parseInt(id);
        }
    }

    public static class Users implements ClassifiedsContract.UserColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_USERS)
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.user";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.user";

        public static final String DEFAULT_SORT = UserColumns.USER_ID + " ASC";

        public static Uri buildUserUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            String id = uriPath[4];
            return Integer.parseInt(id);
        }
    }

    /**
     * Implements both CurrentUserColumns and UserColumns, whose constant names do not overlap, so
     * every user and current-user column is reachable from this one class; its MIME types equal
     * those of Users.
     */
    public static class CurrentUser implements ClassifiedsContract.CurrentUserColumns,
            ClassifiedsContract.UserColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CURRENTUSER)
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.user";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.user";

        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            String id = uriPath[5];
            return Integer.parseInt(id);
        }
    }

    public static class Videos implements ClassifiedsContract.VideoColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_VIDEOS)
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.video";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.video";

        public static Uri buildVideoUri(String videoId) {
            return CONTENT_URI.buildUpon().appendPath(videoId).build();
        }

        public static String getVideoId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            String id = uriPath[4];
            return Integer.parseInt(id);
        }
    }

    public static class Watchlists implements ClassifiedsContract.WatchlistColumns,
            BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_WATCHLIST)
                .build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.classifieds.watchlist";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.classifieds.watchlist";

        /**
         * Also reads index 5, so it has the same six-part requirement as CurrentUser.
         */
        public static int getIdFromResourceUri(String uriString) {
            String[] uriPath = uriString.split("/");
            String id = uriPath[5];
            return Integer.parseInt(id);
        }
    }

    /**
     * Offers only a URI; the list_cat table's columns reuse LISTING_ID from ListingColumns and
     * CATEGORY_ID from CategoryColumns instead of having a column interface of their own.
     */
    public static class ListCat {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_LIST_CAT)
                .build();
    }

    /**
     * Private so that the contract, which has only static members, is never instantiated.
     */
    private ClassifiedsContract() {
    }
}
