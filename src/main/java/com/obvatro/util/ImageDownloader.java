package com.obvatro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images off the main thread and sets them on ImageViews. The view's tag holds the url
 * last asked for, so when a recycled view is asked for another image the newer request wins.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	/**
	 * Call on the main thread: it changes the view and starts an AsyncTask.
	 */
	public void download(String url, ImageView view) {
		view.setTag(url);
		// Clears the old picture, so a recycled view shows nothing rather than an earlier image
		// while this one loads.
		view.setImageDrawable(null);
		new DownloadTask(url, view).execute();
	}

	/**
	 * Static, so a task holds only its url and view.
	 */
	private static class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView view;

		DownloadTask(String url, ImageView view) {
			this.url = url;
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream in = new URL(url).openStream();
				try {
					// decodeStream gives null for data it cannot decode, and the view is then left
					// empty.
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Could not download " + url + ": " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Dropped when the view has been asked for another image since.
			if (bitmap != null && url.equals(view.getTag())) {
				view.setImageBitmap(bitmap);
			}
		}
	}
}
