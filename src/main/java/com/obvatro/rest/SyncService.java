/*
 * Runs queued API requests on a background worker thread and stores the replies locally. Each
 * intent names a path relative to the api_base string resource, an HTTP method code and a feature
 * code. onCreate builds one HttpClient, and every intent this instance handles reuses it.
 * onHandleIntent signs each request with the OAuth consumer and executes it. For a 200 reply it
 * parses the JSON body into ContentValues rows and bulk-inserts them through the content resolver,
 * with the feature code choosing the table and the field mapping. An optional ResultReceiver hears
 * RUNNING first, ERROR when an exception escapes, and FINISHED in every case, while a 401 reply
 * clears the stored OAuth credentials and web view data and reopens the dashboard.
 */
package com.obvatro.rest;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.obvatro.ActivityDashBoard;
import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.dalvifen.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that performs a signed request against the remote API
 * and stores the returned data in the local content provider. Reports its
 * progress through the {@link ResultReceiver} passed in
 * {@link #EXTRA_STATUS_RECEIVER}.
 */
public class SyncService extends IntentService {

	private static final String TAG = "SyncService";

	/**
	 * Intent extra key for the caller's ResultReceiver; without it the request still runs, but
	 * nothing is reported back.
	 */
	public static final String EXTRA_STATUS_RECEIVER = "com.obvatro.rest.STATUS_RECEIVER";

	/**
	 * Result codes sent to the receiver: RUNNING before any network work, ERROR only when an
	 * exception reaches the outer catch, and FINISHED last in every case, even after ERROR.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_FINISHED = 3;

	/**
	 * Values for the METHOD extra; a missing extra reads as GET, and an unrecognised value is also
	 * sent as a GET.
	 */
	public static final int GET = 1;
	public static final int PUT = 2;
	public static final int POST = 3;
	public static final int DELETE = 4;

	/**
	 * Intent extra keys: FEATURE holds a ClassifiedsProvider match code that picks the parser and
	 * target table, URL is appended to api_base, PAYLOAD is the JSON body for PUT and POST, and
	 * METHOD is one of the codes above.
	 */
	public static final String FEATURE = "FEATURE";
	public static final String URL = "URL";
	public static final String PAYLOAD = "PAYLOAD";
	public static final String METHOD = "METHOD";

	/** Set of {@link SharedPreferences} keys to persist */
	private interface Prefs {
		String CLASSIFIEDS_SYNC = "classifieds_sync";
		String LOCAL_VERSION = "local_version";
	}

	/** Version value indicating no previous data */
	private static final int VERSION_NONE = 0;

	/** Current data version */
	private static final int VERSION_CURRENT = 11;

	/**
	 * Shared by every intent this instance handles; IntentService delivers intents one at a time
	 * on its worker thread, so two requests never use the client at once.
	 */
	private HttpClient mHttpClient;

	public SyncService() {
		super("SyncService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built once here rather than per intent, so its parameters and connections carry over
		// between queued intents.
		mHttpClient = getHttpClient(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The client's connections go with the instance that made it.
		mHttpClient.getConnectionManager().shutdown();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.d(TAG, "onHandleIntent(intent=" + intent.toString() + ")");
		final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
		// Sent before signing or connecting, so a listener can show progress at once.
		if (receiver != null) receiver.send(STATUS_RUNNING, Bundle.EMPTY);

		// Read only in the 401 branch, which removes the stored OAuth token and secret.
		final SharedPreferences settings = getSharedPreferences("com.obvatro.settings", Context.MODE_PRIVATE);

		try {
			long startRemote = System.currentTimeMillis();

			// A failure in getting the consumer or in signing lands in the outer catch and is
			// reported as STATUS_ERROR.
			final OAuthConsumer consumer = Oauth.getConsumer(this);
			final String api_base = getString(R.string.api_base);
			// No separator is inserted, so the URL extra and api_base must join correctly exactly
			// as given.
			final String url = api_base + intent.getStringExtra(SyncService.URL);

			int method = intent.getIntExtra(SyncService.METHOD, GET);
			HttpResponse resp = null;
			// Each branch signs only after the entity and headers are set, so the signature is
			// computed over the request as it will be sent.
			switch (method) {
			case GET:
				final HttpGet get = new HttpGet(url);
				consumer.sign(get);
				resp = mHttpClient.execute(get);
				break;
			case PUT:
				final HttpPut put = new HttpPut(url);
				// The PAYLOAD extra becomes a UTF-8 string entity, and the request also gets an
				// explicit JSON content-type header that states the charset.
				final StringEntity putEntity = new StringEntity(
						intent.getStringExtra(SyncService.PAYLOAD), HTTP.UTF_8);
				putEntity.setContentType(APPLICATION_JSON);
				put.setHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8");
				put.setEntity(putEntity);
				consumer.sign(put);
				resp = mHttpClient.execute(put);
				break;
			case POST:
				// POST builds its body exactly like PUT.
				final HttpPost post = new HttpPost(url);
				final StringEntity postEntity = new StringEntity(
						intent.getStringExtra(SyncService.PAYLOAD), HTTP.UTF_8);
				postEntity.setContentType(APPLICATION_JSON);
				post.setHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8");
				post.setEntity(postEntity);
				consumer.sign(post);
				resp = mHttpClient.execute(post);
				break;
			case DELETE:
				final HttpDelete delete = new HttpDelete(url);
				consumer.sign(delete);
				resp = mHttpClient.execute(delete);
				break;
			// Unknown method codes fall back to a signed GET.
			default:
				final HttpGet defaultGet = new HttpGet(url);
				consumer.sign(defaultGet);
				resp = mHttpClient.execute(defaultGet);
				break;
			}
			// Stays empty unless the status is 200.
			String respString = "";
			// Releases the client's single connection where the body is not read below.
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) EntityUtils.consume(resp.getEntity());
			// Only a 200 reply reads the body; 201, 202, 204, 409 and 410 are accepted with no
			// further work, 401 clears credentials, and any other status throws.
			switch (resp.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				respString = EntityUtils.toString(resp.getEntity());
				// The body must be a JSON object; list replies carry their rows in an "objects"
				// array, while the current-user reply is a single object read directly from obj.
				final JSONObject obj = new JSONObject(respString);
				final JSONArray json = obj.optJSONArray("objects");

				// One slot per array element, or a single slot when there is no "objects" array,
				// which is the shape the CURRENTUSER branch fills at index 0.
				ContentValues[] values = new ContentValues[json == null ? 1 : json.length()];
				// FEATURE defaults to 0, and any code without a case reaches the default branch,
				// which throws and reports STATUS_ERROR.
				switch (intent.getIntExtra(FEATURE, 0)) {
				// Categories arrive as a tree up to three levels deep and are flattened
				// depth-first, so each parent row is followed directly by its children and their
				// children.
				case ClassifiedsProvider.CATEGORIES:
					// One entry per "resource_uri" occurrence across all category levels
					ContentValues[] valuesCategories = new ContentValues[respString.split("resource_uri").length-1];
					// Next free slot in valuesCategories. For example, a body with three
					// "resource_uri" occurrences splits into four pieces and gives three slots,
					// and place runs 0, 1, 2 as a parent and two children are written.
					int place = 0;
					for (int i = 0; i < json.length(); i++) {
						ContentValues category = new ContentValues();
						category.put("category_id",
								ClassifiedsContract.Categories.getIdFromResourceUri(json.getJSONObject(i).getString("resource_uri")));
						category.put("name", json.getJSONObject(i).getString("name").toString());
						category.put("slug", json.getJSONObject(i).getString("slug").toString());
						category.put("disclaimer", json.getJSONObject(i).getString("disclaimer").toString());
						// Top-level rows get parent_id 0 and depth 1, while nested rows take their
						// parent id from their "parent" URI.
						category.put("parent_id", 0);
						category.put("depth", 1);
						valuesCategories[place] = category;
						place++;
						try{
							// A missing "subcategories" key throws JSONException, which ends this
							// category's nesting and is only logged; rows already written stay in
							// the array.
							JSONArray secondLevel = json.getJSONObject(i).getJSONArray("subcategories");
							for (int i2 = 0; i2 < secondLevel.length(); i2++) {
								ContentValues category2 = new ContentValues();
								category2.put("category_id",
										ClassifiedsContract.Categories.getIdFromResourceUri(secondLevel.getJSONObject(i2).getString("resource_uri")));
								category2.put("name", secondLevel.getJSONObject(i2).getString("name").toString());
								category2.put("slug", secondLevel.getJSONObject(i2).getString("slug").toString());
								category2.put("disclaimer", secondLevel.getJSONObject(i2).getString("disclaimer").toString());
								category2.put("parent_id",
										Integer.parseInt(secondLevel.getJSONObject(i2).getString("parent").toString().split("/")[4]));
								category2.put("depth", 2);
								valuesCategories[place] = category2;
								place++;
								try{
									// At the third level a missing "subcategories" array is
									// swallowed silently.
									JSONArray thirdLevel = secondLevel.getJSONObject(i2).getJSONArray("subcategories");
									for (int i3 = 0; i3 < thirdLevel.length(); i3++) {
										ContentValues category3 = new ContentValues();
										category3.put("category_id",
												ClassifiedsContract.Categories.getIdFromResourceUri(thirdLevel.getJSONObject(i3).getString("resource_uri")));
										category3.put("name", thirdLevel.getJSONObject(i3).getString("name").toString());
										category3.put("slug", thirdLevel.getJSONObject(i3).getString("slug").toString());
										category3.put("disclaimer", thirdLevel.getJSONObject(i3).getString("disclaimer").toString());
										category3.put("parent_id",
												Integer.parseInt(thirdLevel.getJSONObject(i3).getString("parent").toString().split("/")[4]));
										category3.put("depth", 3);
										valuesCategories[place] = category3;
										place++;
									}
								}catch (JSONException e3){
								}
							}
						}catch (JSONException e2){
							Log.d("Classifieds", e2.toString());
						}
					}
					// All levels go in one bulk insert, and only after the whole tree has been
					// walked.
					this.getContentResolver().bulkInsert(ClassifiedsContract.Categories.CONTENT_URI, valuesCategories);
					break;
				// A list request and a single-listing request share the same parser and table.
				case ClassifiedsProvider.LISTINGS:
				case ClassifiedsProvider.LISTINGS_ID:
					for (int i = 0; i < json.length(); i++) {
						ContentValues value = JsonHandler.parseListing(json.getJSONObject(i));
						values[i] = value;
					}
					this.getContentResolver().bulkInsert(ClassifiedsContract.Listings.CONTENT_URI, values);
					break;
				case ClassifiedsProvider.ACCOUNT_LISTINGS:
					// Parallel to values: index i in both arrays describes the same listing.
					ContentValues[] valuesMeta = new ContentValues[json == null ? 1 : json.length()];
					for (int i = 0; i < json.length(); i++) {
						ContentValues value = JsonHandler.parseListing(json.getJSONObject(i));
						ContentValues meta = JsonHandler.parseListingMeta(json.getJSONObject(i),this.getContentResolver());
						// Marks the row as belonging to the signed-in user; queue_status reads as
						// 0 when the field is absent.
						value.put("is_current_user", 1);
						value.put("queue_status", json.optJSONObject(i).optInt("queue_status"));
						values[i] = value;
						valuesMeta[i] = meta;
					}
					// Meta rows are inserted before the listing rows.
					this.getContentResolver().bulkInsert(ClassifiedsContract.ListingMeta.CONTENT_URI, valuesMeta);
					this.getContentResolver().bulkInsert(ClassifiedsContract.Listings.ACCOUNT_URI, values);
					break;
				case ClassifiedsProvider.PHOTOS:
					for (int i = 0; i < json.length(); i++) {
						ContentValues value = new ContentValues();
						value.put("photo_id", ClassifiedsContract.Photos.getIdFromResourceUri(json.getJSONObject(i).getString(
								"resource_uri")));
						value.put("listing_id", ClassifiedsContract.Listings.getIdFromResourceUri(json.getJSONObject(i).getString(
								"listing")));
						// The boolean "primary" is stored as 1 or 0.
						value.put("is_primary", json.getJSONObject(i).getBoolean("primary") ? 1 : 0);
						value.put("url", json.getJSONObject(i).getString("photo").toString());
						value.put("thumb", json.getJSONObject(i).getString("thumbnail").toString());
						values[i] = value;
					}
					this.getContentResolver().bulkInsert(ClassifiedsContract.Photos.CONTENT_URI, values);
					break;
				case ClassifiedsProvider.CURRENTUSER:
					ContentValues value = new ContentValues();
					// Fields come from the top-level object rather than from "objects", with the
					// profile fields read from its nested object; any missing key throws, and the
					// receiver gets STATUS_ERROR.
					value.put("user_id", ClassifiedsContract.CurrentUser.getIdFromResourceUri(obj.getString("resource_uri")));
					value.put("username", obj.getString("username"));
					value.put("email", obj.getString("email"));
					value.put("first_name", obj.getString("first_name"));
					value.put("last_name", obj.getString("last_name"));
					final JSONObject profile = obj.getJSONObject("profile");
					value.put("display_name", profile.getString("display_name"));
					value.put("address", profile.getString("address"));
					value.put("city", profile.getString("city"));
					value.put("phone_number", profile.getString("phone_number"));
					value.put("is_business", profile.getBoolean("is_business") ?
							1 : 0);
					value.put("result_limit", profile.getString("result_limit"));
					// The JSON key "see_business_ads" is stored under the column
					// see_business_listings.
					value.put("see_business_listings", profile.getString("see_business_ads"));
					value.put("is_current_user", 1);
					values[0] = value;
					this.getContentResolver().bulkInsert(ClassifiedsContract.CurrentUser.CONTENT_URI, values);
					break;
				case ClassifiedsProvider.THREADS:
					// The thread type comes from the request's "type" query parameter
					Uri thread_uri = Uri.parse(url);
					String thread_type = thread_uri.getQueryParameter("type");
					// Every thread row stores the same type, read once from the request URL before
					// the loop.
					for (int i = 0; i < json.length(); i++) {
						ContentValues thread = new ContentValues();
						thread.put("thread_id", ClassifiedsContract.Threads.getIdFromResourceUri(json.getJSONObject(i).getString(
								"resource_uri")));
						String listing_uri = json.getJSONObject(i).getString("listing");
						// getString returns a JSON null as the text "null", so it is compared as a
						// string here.
						if(listing_uri.equalsIgnoreCase("null")) {
							// Don't try and parse null into an int
							thread.put("listing_id", 0);
						} else {
							thread.put("listing_id", ClassifiedsContract.Listings.getIdFromResourceUri(listing_uri));
						}
						thread.put("name", json.getJSONObject(i).getString("name"));
						thread.put("url", json.getJSONObject(i).getString("url"));
						thread.put("created", json.getJSONObject(i).getString("created"));
						thread.put("latest_read_at", json.getJSONObject(i).getString("latest_read_at"));
						thread.put("latest_sent_at", json.getJSONObject(i).getString("latest_sent_at"));
						final JSONObject jsonLatestSender = json.getJSONObject(i).optJSONObject("latest_sender");
						// The sender name is empty when "latest_sender" is missing or is not an
						// object.
						thread.put("latest_sender", jsonLatestSender == null ?
								"" : jsonLatestSender.optString("display_name"));
						thread.put("type", thread_type);
						values[i] = thread;
					}
					// The target path is "threads_" plus the type, so a request without a type
					// parameter concatenates to "threads_null".
					this.getContentResolver().bulkInsert(ClassifiedsContract.BASE_CONTENT_URI.buildUpon().appendPath("threads_" + thread_type).build(), values);
					break;
				case ClassifiedsProvider.MESSAGES:
					for (int i = 0; i < json.length(); i++) {
						ContentValues message = new ContentValues();
						message.put("message_id", ClassifiedsContract.Messages.getIdFromResourceUri(json.getJSONObject(i).getString(
								"resource_uri")));
						message.put("thread_id", ClassifiedsContract.Listings.getIdFromResourceUri(json.getJSONObject(i).getString(
								"thread")));
						message.put("body", json.getJSONObject(i).getString("body").toString());
						final JSONObject jsonSender = json.getJSONObject(i).getJSONObject("sender");
						message.put("sender_id", ClassifiedsContract.Users.getIdFromResourceUri(jsonSender.getString("resource_uri")));
						message.put("sender_name", jsonSender.getString("display_name").toString());
						message.put("recipient_id", ClassifiedsContract.Users.getIdFromResourceUri(json.getJSONObject(i).getString(
								"recipient")));
						message.put("sent_at", json.getJSONObject(i).getString("sent_at").toString());
						message.put("read_at", json.getJSONObject(i).getString("read_at").toString());
						message.put("sender_deleted_at", json.getJSONObject(i).getString("sender_deleted_at").toString());
						message.put("recipient_deleted_at", json.getJSONObject(i).getString("recipient_deleted_at").toString());
						// status is read as an int, so a non-numeric value throws and the whole
						// batch is reported as an error.
						message.put("status", json.getJSONObject(i).getInt("status"));
						values[i] = message;
					}
					this.getContentResolver().bulkInsert(ClassifiedsContract.Messages.CONTENT_URI, values);
					break;
				case ClassifiedsProvider.VIDEOS:
					for (int i = 0; i < json.length(); i++) {
						ContentValues vid = new ContentValues();
						// The video id comes from the numeric "id" field, not from a resource URI.
						vid.put("video_id", json.getJSONObject(i).getInt("id"));
						vid.put("listing_id", ClassifiedsContract.Listings.getIdFromResourceUri(json.getJSONObject(i).getString(
								"listing")));
						vid.put("url", "http://"+json.getJSONObject(i).getString("mp4_file").toString());
						values[i] = vid;
					}
					this.getContentResolver().bulkInsert(ClassifiedsContract.Videos.CONTENT_URI, values);
					break;
				case ClassifiedsProvider.WATCHLIST:
					ContentValues[] valuesFullListing = new ContentValues[json == null ? 1 : json.length()];
					// Only an "objects" array that is present and empty selects the deletion
					// branch.
					if((json == null ? 1 : json.length()) == 0) {
						// An empty watchlist response removes the listing given in the request URL
						String[] parts = url.split("=");
						// The listing id is the text after the first "=", so
						// "watchlist/?listing=42" gives "42"; a URL with no "=" deletes nothing.
						if (parts.length > 1) {
							String[] selectionArgs = { parts[1] };
							this.getContentResolver().delete(ClassifiedsContract.Watchlists.CONTENT_URI, "listing_id=?", selectionArgs);
						}
					} else {
						for (int i = 0; i < json.length(); i++) {
						ContentValues entry = new ContentValues();
						// listing_id is piece 4 of the listing URI and watchlist_id is piece 5 of
						// the resource URI, both split on "/" as for the category parent ids.
						entry.put("listing_id", json.getJSONObject(i).getString("listing").split("/")[4]);
						entry.put("watchlist_id", json.getJSONObject(i).getString("resource_uri").split("/")[5]);
						values[i] = entry;
						// Each entry's embedded "full_listing" object is parsed as an ordinary
						// listing row.
						ContentValues fullListing = JsonHandler.parseListing(json.optJSONObject(i).optJSONObject("full_listing"));
						valuesFullListing[i] = fullListing;
						}
						// Watchlist entries are inserted first, then their full listings go into
						// the general listings table.
						this.getContentResolver().bulkInsert(ClassifiedsContract.Watchlists.CONTENT_URI, values);
						this.getContentResolver().bulkInsert(ClassifiedsContract.Listings.CONTENT_URI, valuesFullListing);
					}
					break;
				default: {
					throw new IllegalArgumentException("Unknown URI ");
				}
				}
				break;
			case HttpStatus.SC_CREATED:
				break; // good
			case HttpStatus.SC_ACCEPTED:
				break;
			case HttpStatus.SC_GONE:
				// Ad is no longer available
				break;
			case HttpStatus.SC_CONFLICT:
				break;
			case HttpStatus.SC_NO_CONTENT:
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				// Drop the stored OAuth token and web session data, then return to the dashboard
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("oauth_token");
				editor.remove("oauth_token_secret");
				editor.commit();
				this.deleteDatabase("webview.db");
				this.deleteDatabase("webviewCache.db");
				this.deleteDatabase("webview.db-shm");
				this.deleteDatabase("webview.db-wal");
				this.deleteDatabase("webviewCookiesChromium.db");
				this.deleteDatabase("webviewCookiesChromiumPrivate.db");
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// service context; CLEAR_TOP removes any activities above an existing dashboard.
				final Intent main = new Intent(this, ActivityDashBoard.class);
				main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(main);
				break;
			default:
				// The exception carries the status line, and the catch below sends it to the
				// receiver as STATUS_ERROR.
				throw new Exception("Unexpected server response " + resp.getStatusLine());
			}

			// Logged only when the whole request and parse succeed; any exception skips it.
			Log.d(TAG, "remote sync took " + (System.currentTimeMillis() - startRemote) + "ms");
		} catch (Exception e) {
			Log.e(TAG, "Problem while syncing", e);
			if (receiver != null) {
				// Pass back error to surface listener
				final Bundle bundle = new Bundle();
				// The receiver gets the exception's toString under EXTRA_TEXT.
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(STATUS_ERROR, bundle);
			}
		}
		// Announce completion to any surface listener
		Log.d(TAG, "sync finished");

		// Sent after ERROR as well, so listeners should treat FINISHED as the end of the run
		// whatever its outcome.
		if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);
	}

	/**
	 * A decorator for an existing HttpEntity. Overrides
	 * {@link HttpEntityWrapper#getContent()} to provide on-the-fly gzip
	 * decompression.
	 */
	private static class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call wraps a fresh stream from the wrapped entity and decompresses it as it is
			// read.
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// -1 reports the length as unknown, because the wrapped entity's length is the
			// compressed size and not the number of bytes this stream yields.
			return -1;
		}
	}

	/** Header naming the accepted response type */
	private static final String HEADER_ACCEPT = "Accept";

	/** Value indicating JSON encoding */
	private static final String APPLICATION_JSON = "application/json";

	/** Number of milliseconds in a second. */
	private static final int SECOND_IN_MILLIS = 1000;

	/**
	 * Generate and return a {@link HttpClient} configured for general use,
	 * including setting an application-specific user-agent string.
	 */
	public static HttpClient getHttpClient(Context context) {
		final HttpParams params = new BasicHttpParams();

		// Twenty seconds each for opening the connection and for waiting on data from the socket.
		HttpConnectionParams.setConnectionTimeout(params, 20 * SECOND_IN_MILLIS);
		HttpConnectionParams.setSoTimeout(params, 20 * SECOND_IN_MILLIS);

		// Socket buffer of 8192 bytes.
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// buildUserAgent can return null, and that value is passed on unchanged.
		HttpProtocolParams.setUserAgent(params, buildUserAgent(context));

		final DefaultHttpClient client = new DefaultHttpClient(params);

		// The interceptor runs on every request this client sends, including the signed ones
		// above.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) {
				// Ask for JSON unless the request already sets an Accept header
				if (!request.containsHeader(HEADER_ACCEPT)) {
					request.addHeader(HEADER_ACCEPT, APPLICATION_JSON);
				}
			}
		});

		return client;
	}

	/**
	 * Build and return a user-agent string that can identify this application
	 * to remote servers. Contains the package name and version code.
	 */
	private static String buildUserAgent(Context context) {
		try {
			final PackageManager manager = context.getPackageManager();
			final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

			// For example, package "pkg" with version name "1.0" and version code 5 gives "pkg/1.0
			// (5) (gzip)".
			return info.packageName + "/" + info.versionName + " (" + info.versionCode + ") (gzip)";
		} catch (PackageManager.NameNotFoundException e) {
			// Returns null when the package info can't be found, and getHttpClient passes that
			// null on to setUserAgent.
			return null;
		}
	}
}
