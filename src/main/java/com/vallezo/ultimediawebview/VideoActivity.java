/*
 * Plays the VideoView left in UltimediaWidget.videoToRead, centered with a MediaController, and
 * finishes when playback completes. Pausing stops playback and detaches the view, resuming re-adds
 * and restarts it, and destroying calls the stored fullscreen callback once.
 */
package com.vallezo.ultimediawebview;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoActivity extends Activity {

	private RelativeLayout videoLayout;
	private VideoView video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.video_activity);

		videoLayout = (RelativeLayout) findViewById(R.id.layoutVideoActivity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// videoToRead must be set, and must not already sit in another parent, before this
		// activity starts, or these calls throw.
		video = UltimediaWidget.videoToRead;
		video.setLayoutParams(layoutParams);

		MediaController mediaController = new MediaController(this);
		video.setMediaController(mediaController);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				VideoActivity.this.finish();
			}
		});
		videoLayout.addView(video);

		video.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null parent means onPause removed the view; on the first resume after onCreate it is
		// still attached, so this step is skipped.
		if (video != null && video.getParent() == null) {
			videoLayout.addView(video);
			video.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (video != null) {
			video.stopPlayback();
			videoLayout.removeView(video);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// canReset limits onCustomViewHidden to one call until it is set again, and it is cleared
		// afterward.
		if (UltimediaWidget.callback != null && UltimediaWidget.canReset == true) {
			UltimediaWidget.callback.onCustomViewHidden();
			UltimediaWidget.canReset = false;
		}
	}

}
