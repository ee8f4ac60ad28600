/*
 * Full-screen player that plays the URL from the "url" extra in the ad-enabled SASVideoView. It
 * closes with a slide animation when playback completes or the done label is tapped, and finishes
 * at once without animation if there are no extras. The playback position is saved with the
 * instance state and restored by seeking.
 */
package galrolor.renlalor.renlalor.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.smartadserver.android.videolibrary.SASMediaController;
import com.smartadserver.android.videolibrary.SASPlayerAdConfig;
import com.smartadserver.android.videolibrary.SASVideoView;

import galrolor.renlalor.renlalor.R;

public class FLPlayerActivity extends FLActivity {

	/**
	 * Position in milliseconds, written only when the state is restored.
	 */
	private int position = 0;
	private SASVideoView mainMediaVideoView;
	private TextView mainMediaDoneTextView;
	private SASPlayerAdConfig mPlayerAdConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		mainMediaVideoView = (SASVideoView) findViewById(R.id.mainMediaVideoView);
		// PlayerAd configuration
		mPlayerAdConfig = new SASPlayerAdConfig(1936, 114535, "688912", 41850, "");

		final SASMediaController mMediaController = new SASMediaController(FLPlayerActivity.this);
		mainMediaVideoView.setMediaController(mMediaController);

		mainMediaDoneTextView = (TextView)findViewById(R.id.mainMediaDoneTextView);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String url = extras.getString("url");
			showVideo(url);
		} else {
			this.finish();
			this.overridePendingTransition(0, 0);
		}	

		mainMediaVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});

		mainMediaDoneTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current position in milliseconds under "Position", which
		// onRestoreInstanceState reads to seek back.
		outState.putInt("Position", mainMediaVideoView.getCurrentPosition());
	}

	@Override 
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mainMediaVideoView != null) {
			position = savedInstanceState.getInt("Position");
			mainMediaVideoView.seekTo(position);	
		}
	}

	/**
	 * Method for show the video
	 * 
	 * @param url
	 */
	public void showVideo(final String url) {
		Uri videoUri = Uri.parse(url);
		// Replaces the SASMediaController that onCreate attached with a plain MediaController.
		mainMediaVideoView.setMediaController(new MediaController(this));
		// On the UI thread this runs at once, so from onCreate the path is set and playback starts
		// synchronously.
		runOnUiThread(new Runnable() {
			public void run() {
				mainMediaVideoView.setVideoPath(url, mPlayerAdConfig);
				mainMediaVideoView.start();
			}
		});
		// When called from onCreate, the listener set there afterwards replaces this one; both
		// close the activity the same way.
		mainMediaVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the video view's own resources once the activity is being destroyed.
		mainMediaVideoView.onDestroy();
	}
}
