/*
 * Logs the page view, then reads the URL string from the launching intent's extras and starts
 * streaming it in the layout's VideoView, with a MediaController attached for play, pause and
 * seek.
 */
package com.obvatro;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

/**
 * Plays the listing's video from the "videoUrl" extra in a VideoView with media controls.
 */
public class ActivityVideos extends Activity {

	VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videos);
		AnalyticsUtils.getInstance(this).trackPageView("/listings/video");

		// The launching intent must carry extras, since getExtras() returns null when it has none.
		Bundle extras = getIntent().getExtras();
		String videoUrl = extras.getString("videoUrl");

		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(videoUrl));
		videoView.start();
	}
}
