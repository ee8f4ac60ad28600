/*
 * Runs the reporter submission screen: it shows a photo supplied through setBitmap, the user's
 * avatar, pseudo and email from default shared preferences, and title and description fields. A
 * switch sets authGps, and when sending, a location is read from FLGPSTracker only if that switch
 * is on. The navigation bar's right title validates both fields and starts SendTask. That task
 * uploads the photo, text and location in the background and treats status 0 as success.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLGPSTracker;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLSettingsButton;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLLiveReporterFragment extends Fragment {

	private ImageView liveReporterAvatarImageView;
	private ImageView liveReporterPhotoImageView;
	private TextView liveReporterPseudoTextView;
	private TextView liveReporterEmailTextView;
	private EditText liveReporterTitleEditText;
	private EditText liveReporterDescriptionEditText;
	/**
	 * reloadDatas displays this bitmap once at creation and SendTask uploads it at send time, so
	 * setting it later changes what is sent but not what is shown.
	 */
	private Bitmap bitmap;
	private ImageLoader imageLoader;

	/**
	 * Mirrors the localiser switch and starts false, so no position is sent unless the user turns
	 * the switch on.
	 */
	private boolean authGps = false;
	private Location location;
	private FLGPSTracker gps;

	private FLMainActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_live_reporter, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// imageLoader is created before reloadDatas, which uses it for the avatar.
		imageLoader = new ImageLoader(activity);
		construct();
		initNavbar();
		reloadDatas();
		FLTracking.trackView(activity, "livereporter_ajout");
	}

	public void initNavbar() {
		activity.setBackButtonHidden(false, false);
		activity.setRightTitle(getResources().getString(R.string.envoyer));
		activity.setRightButtonHidden(false);
		activity.setShareHidden(true);
		activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FLUtils.hideKeyboard(activity, liveReporterDescriptionEditText);
				FLUtils.hideKeyboard(activity, liveReporterTitleEditText);
				activity.back(true);
			}
		});
		activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				envoyerAction();
			}
		});
	}

	private void construct() {
		gps = new FLGPSTracker(activity);
		liveReporterPhotoImageView = (ImageView) getView().findViewById(R.id.liveReporterPhotoImageView);
		DisplayMetrics metrics = activity.getMetrics();
		int minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Uses the same 320:200 ratio of the shorter screen side as the sign-up header, so 1080 px
		// gives 675 px.
		int heightImage = minWidth * 200 / 320;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) liveReporterPhotoImageView.getLayoutParams();
		lp.height = heightImage;
		liveReporterPhotoImageView.requestLayout();

		liveReporterTitleEditText = (EditText) getView().findViewById(R.id.liveReporterTitleEditText);
		liveReporterDescriptionEditText = (EditText) getView().findViewById(R.id.liveReporterDescriptionEditText);

		FLSettingsButton liveReporterLocaliserButton = (FLSettingsButton) getView().findViewById(R.id.liveReporterLocaliserButton);
		liveReporterLocaliserButton.init(activity, 0, getResources().getString(R.string.localisez_position), FLSettingsButton.FLSettingButtonType.TypeSwitch);
		liveReporterLocaliserButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {

			// Only switch changes matter for this button, so a plain click does nothing.
			@Override
			public void clickAction(FLSettingsButton view) {

			}

			@Override
			public void switchAction(FLSettingsButton view, boolean value) {
				authGps = value;
			}
		});

		liveReporterAvatarImageView = (ImageView) getView().findViewById(R.id.liveReporterAvatarImageView);
		liveReporterPseudoTextView = (TextView) getView().findViewById(R.id.liveReporterPseudoTextView);
		liveReporterEmailTextView = (TextView) getView().findViewById(R.id.liveReporterEmailTextView);

		TextView liveReporterAuthTextView = (TextView) getView().findViewById(R.id.liveReporterAuthTextView);
		// Replaces every @app placeholder in the consent text with the app name.
		liveReporterAuthTextView.setText(getResources().getString(R.string.en_cliquant_envoyer).replace("@app", getResources().getString(R.string.app_name)));

	}

	private void reloadDatas() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Missing preferences default to empty strings, and picture_default is passed as the
		// avatar's fallback drawable.
		String email = mPrefs.getString("email", "");
		String image = mPrefs.getString("image", "");
		String pseudo = mPrefs.getString("pseudo", "");
		liveReporterPhotoImageView.setImageBitmap(bitmap);
		imageLoader.DisplayImage(image, liveReporterAvatarImageView, R.drawable.picture_default);
		liveReporterPseudoTextView.setText(pseudo);
		liveReporterEmailTextView.setText(email);
	}

	private void envoyerAction() {
		FLUtils.hideKeyboard(activity, liveReporterDescriptionEditText);
		FLUtils.hideKeyboard(activity, liveReporterTitleEditText);

		String title = liveReporterTitleEditText.getText().toString();
		String desc = liveReporterDescriptionEditText.getText().toString();;

		// Title and description are both required; if either is empty the veuillez_renseigner
		// alert is shown and nothing is sent.
		if (title.length() == 0 || desc.length() == 0) {
			showAlert(getResources().getString(R.string.live_reporter), getResources().getString(R.string.veuillez_renseigner));
		}
		else {
			// With the switch on, a location is taken only when the tracker reports that it can
			// get one. With the switch off, location is cleared, so the report carries no
			// position.
			if (authGps) {
				if (gps.canGetLocation()) {
					if (gps != null) {
						location = gps.getLocation();
					}
				}
			}
			else {
				location = null;
			}
			// The send is tracked before the request starts, so it is counted even if the upload
			// then fails.
			FLTracking.trackView(activity, "livereporter_send");

			activity.updateLoader(true);
			SendTask sendTask = new SendTask();
			sendTask.startTask();
		}
	}

	private void showAlert(String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private class SendTask extends FLAsyncTask {

		/**
		 * sendObject stays null when the upload throws, and onPostExecute then shows the error
		 * alert.
		 */
		JSONObject sendObject = null;

		protected Void doInBackground(Void... params) {
			try {
				String title = liveReporterTitleEditText.getText().toString();
				String desc = liveReporterDescriptionEditText.getText().toString();

				// bitmap and location are read as they are when the task runs.
				sendObject = FLWebservices.liveReport(activity, bitmap, title, desc, location);
			}
			catch (Exception e) {
			}
			return null;
		}
		protected void onPostExecute(Void unused) {
			activity.updateLoader(false);
			if (sendObject != null) {
				int status = -1;
				try {
					if (sendObject.has("status")) {
						status = sendObject.getInt("status");
					}
					else {
						status = -1;
					}
				}
				catch (Exception ex) {
				}
				// Only status 0 counts as success; a missing or unreadable status stays -1 and
				// shows the error alert.
				if (status == 0) {
					// Going back is skipped if the fragment is no longer added, but the success
					// alert still shows on the activity.
					if (isAdded())
						activity.back(true);
					showAlert(activity.getResources().getString(R.string.live_reporter), activity.getResources().getString(R.string.articles_succes));
				}
				else {
					showAlert(activity.getResources().getString(R.string.live_reporter), activity.getResources().getString(R.string.erreur));
				}
			}
			else {
				showAlert(activity.getResources().getString(R.string.live_reporter), activity.getResources().getString(R.string.erreur));
			}
		}
	}

}
