/*
 * Runs as a foreground service that sends one locally stored listing to a REST API, then uploads
 * or deletes its photos and videos while keeping an ongoing notification up to date.
 * onStartCommand reads the listing id and starts a PostListing task. In the background the task
 * builds a JSON body from the listing and meta rows and sends it with an OAuth-signed POST or PUT.
 * On success it walks the photo and video cursors, sending one request per item. onProgressUpdate
 * moves the notification's progress bar, and onPostExecute shows any error text and stops the
 * service. The service and task share the notification object, its pending intent, and the text
 * color and size found by extractColors, which onCreate runs before any upload notification is
 * built.
 */
package com.obvatro.rest;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatro.ActivityCreate;
import com.obvatro.ActivityDashBoard;
import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.CustomMultiPartEntity;
import com.dalvifen.android.R;

import java.io.File;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceUploadListing extends Service {
    /**
     * One Notification object is reused: onCreate sets its standard content, and the task replaces
     * its contentView for each item and posts it again under ONGOING_NOTIFICATION.
     */
    private Notification notification;
    PendingIntent pendingIntent;
    /**
     * Stays null until extractColors finds the sample title's color or falls back to black; while
     * it is null, the upload rows keep the layout's own text color.
     */
    private Integer notification_text_color = null;
    /**
     * Text size in sp applied to the custom status text; 11 is used unless recurseGroup measures
     * the platform's notification title.
     */
    private float notification_text_size = 11;
    private static final int ONGOING_NOTIFICATION = 1;

    /**
     * Marker text placed as the title of a throwaway notification, so recurseGroup can tell which
     * TextView renders the title.
     */
    private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";
    /**
     * Searches gp depth first for the TextView whose text equals the marker; on a match it stores
     * that view's default color and its size converted to sp, and returns true. A nested
     * ViewGroup's result is returned at once, so the search ends at the first child group met,
     * whether or not that group held the marker, and later siblings are not visited.
     */
    private boolean recurseGroup(ViewGroup gp) {
        for (int i = 0, count = gp.getChildCount(); i < count; ++i) {
            if (gp.getChildAt(i) instanceof TextView) {
                TextView text = (TextView) gp.getChildAt(i);
                String szText = text.getText().toString();
                if (COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
                    notification_text_color = text.getTextColors().getDefaultColor();
                    notification_text_size = text.getTextSize();
                    // convert to sp
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager systemWM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                    Display disp = systemWM.getDefaultDisplay();
                    disp.getMetrics(metrics);
                    // Dividing pixels by scaledDensity gives sp. For example, 33 px at a
                    // scaledDensity of 3.0 gives 11 sp, the unit TextView.setTextSize(float) takes
                    // when setFloat calls it later.
                    notification_text_size /= metrics.scaledDensity;

                    return true;
                }
            } else if (gp.getChildAt(i) instanceof ViewGroup) {
                return recurseGroup((ViewGroup) gp.getChildAt(i));
            }
        }

        return false;
    }

    /**
     * Builds a standard notification with the marker as its title and inflates it into a temporary
     * LinearLayout, so later custom views can copy the system text style. The work runs only while
     * the color is still null, so repeated calls do nothing once a color is set.
     */
    private void extractColors() {
        if (notification_text_color == null) {
            try {
                Notification ntf = new Notification();
                ntf.setLatestEventInfo(ServiceUploadListing.this, COLOR_SEARCH_RECURSE_TIP, "Utest", null);

                LinearLayout group = new LinearLayout(ServiceUploadListing.this);
                // apply inflates the RemoteViews into real views with group as parent, giving
                // recurseGroup a view tree it can walk.
                ViewGroup event = (ViewGroup) ntf.contentView.apply(ServiceUploadListing.this, group);
                recurseGroup(event);
                // The temporary views are only needed for measuring, so they are detached once the
                // search is done.
                group.removeAllViews();
            } catch (Exception ex) {
                // On any failure the text falls back to black.
                notification_text_color = getResources().getColor(android.R.color.black);
            }
        }
    }

    @Override
    public void onCreate() {
        // Must run before the upload loop builds its notifications, because those read the color
        // and size fields.
        extractColors();
        notification = new Notification(android.R.drawable.stat_sys_upload, getString(R.string.app_name), System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, ActivityDashBoard.class);
        // Tapping the notification opens the dashboard; the same intent is attached again to each
        // upload notification.
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, getString(R.string.app_name), "Creating your listing", pendingIntent);
        // Puts the service in the foreground with the starting message, so it keeps running
        // through long uploads.
        startForeground(ONGOING_NOTIFICATION, notification);
    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        // The caller must supply an int listing_id extra; Bundle.getInt yields 0 when the key is
        // absent.
        int listingId = intent.getExtras().getInt("listing_id");
        // Each start command launches its own task; the network work runs off the main thread.
        new PostListing().execute(listingId);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // resume the upload.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
    }

    /**
     * Input is the listing id; progress values are percentages from 0 to 100; the result is an
     * error text, or null on success.
     */
    private class PostListing extends AsyncTask<Integer, Integer, String> {
        /**
         * Byte length of the multipart body being sent, read by the progress listener; set again
         * before each file goes out.
         */
        long totalSize;

        @Override
        protected String doInBackground(final Integer... listingId) {
            HttpClient httpClient = SyncService.getHttpClient(getBaseContext());
            OAuthConsumer consumer = Oauth.getConsumer(getBaseContext());
            String listingUrl = getString(R.string.api_base) + "account/listings/";
            String photoUrl = getString(R.string.api_base) + "photos/";
            String videoUrl = getString(R.string.api_base) + "videos/";
            String listingPath = null;
            // One selection serves the meta, photo and video queries and the local deletes after a
            // new listing is created.
            String where = "listing_id=?";
            String[] whereArgs = new String[]{ listingId[0].toString() };
            Cursor listing = getContentResolver().query(ClassifiedsContract.Listings.buildListingUri(listingId[0].toString()), null, null, null, null);
            Cursor meta = getContentResolver().query(ClassifiedsContract.ListingMeta.CONTENT_URI, null, where, whereArgs, null);
            Cursor photos = getContentResolver().query(ClassifiedsContract.Photos.CONTENT_URI, null, where, whereArgs, null);
            Cursor videos = getContentResolver().query(ClassifiedsContract.Videos.CONTENT_URI, null, where, whereArgs, null);
            // Every cursor is moved to its first row: the listing fields below come from that row,
            // and the photo and video loops start from it.
            listing.moveToFirst();
            meta.moveToFirst();
            photos.moveToFirst();
            videos.moveToFirst();
            try {
                JSONObject listingJson = new JSONObject();
                listingJson.put("name", listing.getString(listing.getColumnIndex("name")));
                // Categories are sent as an array holding the single stored category id.
                listingJson.put("categories", new JSONArray().put(meta.getString(meta.getColumnIndex("category_id"))));
                listingJson.put("details", listing.getString(listing.getColumnIndex("details")));
                listingJson.put("price", listing.getString(listing.getColumnIndex("price")));
                listingJson.put("free", listing.getInt(listing.getColumnIndex("is_free")));
                listingJson.put("unit", meta.getString(meta.getColumnIndex("unit_id")));
                listingJson.put("optional_text", meta.getString(meta.getColumnIndex("optional_text_id")));
                JSONArray paymentMethodsJson = new JSONArray();
                // Ids are stored comma separated: "3,7" becomes ["3","7"], and a null column gives
                // an empty array.
                String paymentMethods = meta.getString(meta.getColumnIndex("payment_methods_id"));
                if (paymentMethods != null) {
                    String[] paymentMethodIds = paymentMethods.split(",");
                    for (int i = 0; i < paymentMethodIds.length; i++) {
                        paymentMethodsJson.put(paymentMethodIds[i]);
                    }
                }
                listingJson.put("payment_method", paymentMethodsJson);
                listingJson.put("address", listing.getString(listing.getColumnIndex("address")));
                listingJson.put("city", listing.getString(listing.getColumnIndex("city")));
                listingJson.put("phone_number", listing.getString(listing.getColumnIndex("phone_number")));
                listingJson.put("show_street", meta.getInt(meta.getColumnIndex("show_address")));
                HttpResponse listingResponse;

                // An id of 1 is sent as a new listing, POSTed to the collection URL; any other id
                // is PUT to its own URL with the sold flag added.
                if (listingId[0] == 1) {
                    HttpPost listingPost = new HttpPost(listingUrl);
                    StringEntity payload = new StringEntity(listingJson.toString(), "UTF-8");
                    payload.setContentType("application/json");
                    listingPost.setHeader("Content-Type", "application/json;charset=UTF-8");
                    listingPost.setEntity(payload);
                    consumer.sign(listingPost);
                    listingResponse = httpClient.execute(listingPost);
                } else {
                    listingJson.put("sold", listing.getInt(listing.getColumnIndex("is_sold")));
                    HttpPut listingPut = new HttpPut(listingUrl + listingId[0] + "/");
                    StringEntity payload = new StringEntity(listingJson.toString(), "UTF-8");
                    payload.setContentType("application/json");
                    listingPut.setHeader("Content-Type", "application/json;charset=UTF-8");
                    listingPut.setEntity(payload);
                    consumer.sign(listingPut);
                    listingResponse = httpClient.execute(listingPut);
                }

                int statusCode = listingResponse.getStatusLine().getStatusCode();
                // 201 Created and 204 No Content both count as success; any other status returns
                // the body as the task's error.
                if (statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_NO_CONTENT) {
                    // Releases the client's single connection for the uploads below.
                    EntityUtils.consume(listingResponse.getEntity());
                    if (listingId[0] == 1) {
                        // The event value is the length of the details text.
                        AnalyticsUtils.getInstance(getBaseContext()).trackEvent("Create", "New Listing", null, listing.getString(listing.getColumnIndex("details")).length());
                        // The new listing's path comes from the Location header; each photo and
                        // video below is linked to the listing by this path.
                        listingPath = Uri.parse(listingResponse.getLastHeader("Location").getValue()).getPath();
                        // Remove local listing
                        getBaseContext().getContentResolver().delete(ClassifiedsContract.Listings.CONTENT_URI, where, whereArgs);
                        getBaseContext().getContentResolver().delete(ClassifiedsContract.ListingMeta.CONTENT_URI, where, whereArgs);


                    } else {
                        AnalyticsUtils.getInstance(getBaseContext()).trackEvent("Create", "Edit Listing", null, listing.getString(listing.getColumnIndex("details")).length());
                        // For an edit, the path is built from the id itself, so no header is read.
                        listingPath = "/api/v1/account/listings/" + listingId[0] + "/";
                    }


                } else {
                    // On an unexpected status the whole task ends, so no photo or video is uploaded
                    // or removed locally; onPostExecute shows the server's body.
                    return EntityUtils.toString(listingResponse.getEntity());
                }
            } catch(Exception e) {
                e.printStackTrace();
                // Without the listing there is nothing to link the photos and video to.
                return e.toString();
            }

            // The count is taken first because the do-while reads a row before checking for more;
            // with zero photos the loop is skipped.
            int count = photos.getCount();
            if (count != 0) {
                int delete_count = 0;
                AnalyticsUtils.getInstance(getBaseContext()).trackEvent("Create", "Upload Photos", null, count);
                do {
                    // Position is one-based, for the "n of count" text shown in the notification.
                    int position = photos.getPosition() + 1;
                    // Each item gets a fresh RemoteViews, so its progress bar starts at 0 and the
                    // text names the current item.
                    notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_uploading_listing);
                    notification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.stat_sys_upload);
                    notification.contentView.setTextViewText(R.id.status_text, "Uploading photo (" + position + " of " + count +")");
                    if (notification_text_color != null) {
                        notification.contentView.setTextColor(R.id.status_text, notification_text_color);
                    }
                    notification.contentView.setFloat(R.id.status_text, "setTextSize", notification_text_size);
                    notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
                    notification.contentIntent = pendingIntent;
                    // Calling startForeground again with the same id replaces the notification on
                    // screen.
                    startForeground(ONGOING_NOTIFICATION, notification);

                    Uri photoUri = Uri.parse(photos.getString(photos.getColumnIndex("url")));
                    try {
                        // A url with the http scheme is already on the server and is only deleted
                        // there when flagged. Any other scheme is a local file: it is uploaded
                        // unless flagged deleted, and a flagged one is only counted.
                        if (photoUri.getScheme().equalsIgnoreCase("http")) {
                            if (photos.getInt(photos.getColumnIndex("deleted")) == 1) {
                                HttpDelete httpDelete = new HttpDelete(photoUrl + photos.getString(photos.getColumnIndex("photo_id")) + "/");
                                consumer.sign(httpDelete);
                                HttpResponse response = httpClient.execute(httpDelete);
                                delete_count += 1;
                                // The body is read in full, which also frees the connection before
                                // the next request.
                                String serverResponse = EntityUtils.toString(response.getEntity());
                                Log.d("Classifieds", serverResponse);
                            }
                        } else {
                            if (photos.getInt(photos.getColumnIndex("deleted")) != 1) {
                                HttpPost httpPost = new HttpPost(photoUrl);
                                CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

                                    @Override
                                    public void transferred(long num) {
                                        // Percent sent: 250,000 of 1,000,000 bytes publishes 25.
                                        publishProgress((int) ((num / (float) totalSize) * 100));
                                    }
                                });
                                // The first photo that is uploaded gets the primary flag. Rows 1
                                // and 2 flagged deleted and row 3 local: at position 3
                                // delete_count is 2, and 3 - 2 = 1, so row 3 is primary. A kept
                                // http row adds nothing to delete_count, so a local row after it
                                // is never primary.
                                if (position - delete_count == 1) {
                                    multipartContent.addPart("primary", new StringBody("true"));
                                }
                                multipartContent.addPart("listing", new StringBody(listingPath));
                                String filePath = getPath(photoUri);
                                multipartContent.addPart("photo", new FileBody(new File(filePath)));
                                // Set before execute, so the listener divides by this body's
                                // length and not the previous file's.
                                totalSize = multipartContent.getContentLength();

                                httpPost.setEntity(multipartContent);
                                consumer.sign(httpPost);
                                HttpResponse response = httpClient.execute(httpPost);
                                String serverResponse = EntityUtils.toString(response.getEntity());
                                Log.d("Classifieds", serverResponse);
                            } else {
                                delete_count++;
                            }
                        }
                        // The local row is removed once the item is handled, whether it was
                        // uploaded, deleted remotely or skipped; an exception before this line
                        // leaves the row in place.
                        ActivityCreate.deletePhoto(getBaseContext(), photos.getString(photos.getColumnIndex("photo_id")));
                    } catch (Exception e) {
                        // A failure affects only this item, and the loop goes on to the next row.
                        e.printStackTrace();
                    }

                } while(photos.moveToNext());

            }

            int video_count = videos.getCount();
            if (video_count != 0) {
                int vid_delete_count = 0;
                AnalyticsUtils.getInstance(getBaseContext()).trackEvent("Create", "Upload Videos", null, video_count);
                do {
                    // Videos follow the same path as photos, except that the file goes in the
                    // origin_file part and no primary flag is sent.
                    int position = videos.getPosition() + 1;
                    notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_uploading_listing);
                    notification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.stat_sys_upload);
                    notification.contentView.setTextViewText(R.id.status_text, "Uploading video (" + position + " of " + video_count +")");
                    if (notification_text_color != null) {
                        notification.contentView.setTextColor(R.id.status_text, notification_text_color);
                    }
                    notification.contentView.setFloat(R.id.status_text, "setTextSize", notification_text_size);
                    notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
                    notification.contentIntent = pendingIntent;
                    startForeground(ONGOING_NOTIFICATION, notification);

                    Uri videoUri = Uri.parse(videos.getString(videos.getColumnIndex("url")));
                    try {
                        if (videoUri.getScheme().equalsIgnoreCase("http")) {
                            if (videos.getInt(videos.getColumnIndex("deleted")) == 1) {
                                HttpDelete httpDelete = new HttpDelete(videoUrl + videos.getString(videos.getColumnIndex("video_id")) + "/");
                                consumer.sign(httpDelete);
                                HttpResponse response = httpClient.execute(httpDelete);
                                vid_delete_count += 1;
                                String serverResponse = EntityUtils.toString(response.getEntity());
                                Log.d("Classifieds", serverResponse);
                            }
                        } else {
                            if (videos.getInt(videos.getColumnIndex("deleted")) != 1) {
                                HttpPost httpPost = new HttpPost(videoUrl);
                                CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

                                    @Override
                                    public void transferred(long num) {
                                        publishProgress((int) ((num / (float) totalSize) * 100));
                                    }
                                });
                                // Links the uploaded video to the listing path set after the
                                // listing request succeeded.
                                multipartContent.addPart("listing", new StringBody(listingPath));
                                String filePath = getPath(videoUri);
                                multipartContent.addPart("origin_file", new FileBody(new File(filePath)));
                                totalSize = multipartContent.getContentLength();

                                httpPost.setEntity(multipartContent);
                                consumer.sign(httpPost);
                                HttpResponse response = httpClient.execute(httpPost);
                                String serverResponse = EntityUtils.toString(response.getEntity());
                                Log.d("Classifieds", serverResponse);
                            } else {
                                vid_delete_count++;
                            }
                        }
                        // The local video row is removed once handled, the same rule as for
                        // photos.
                        ActivityCreate.deleteVideo(getBaseContext(), videos.getString(videos.getColumnIndex("video_id")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while(videos.moveToNext());

            }
            // The cursors are closed only on this path; the early returns after a failed listing
            // request leave them open.
            listing.close();
            meta.close();
            photos.close();
            videos.close();

            // null tells onPostExecute that the listing request succeeded; item failures are only
            // logged.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread; it updates the bar in the current item's contentView and
            // posts the notification again.
            notification.contentView.setProgressBar(R.id.status_progress, 100, progress[0], false);
            startForeground(ONGOING_NOTIFICATION, notification);
        }

        @Override
        protected void onPostExecute(String arg) {
            // An early return hands back what went wrong, shown here on the main thread.
            if (arg != null) {
                Toast.makeText(getBaseContext(), arg, Toast.LENGTH_LONG).show();
            }
            // The notification is removed and the service ends once the task finishes, on success
            // or error alike.
            stopForeground(true);
            stopSelf();
        }

        /**
         * Turns a content Uri into a file path through the MediaStore DATA column, which is also
         * used here for videos. When the query returns null, it falls back to the Uri's own path.
         */
        public String getPath(Uri uri) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String path = cursor.getString(column_index);
                // The cursor is closed before returning, so only the path string leaves this
                // method.
                cursor.close();
                return path;
            } else {
                return uri.getPath();
            }
        }
    }
}
