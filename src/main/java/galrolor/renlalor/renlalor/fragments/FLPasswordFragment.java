/*
 * Lets the user change the stored password. It sizes a header image, finds three password fields,
 * and wires the activity's shared navigation bar: its back button leaves the screen and its right
 * title, reading OK, runs okAction. okAction checks the fields locally against the MD5 hash kept
 * under the RenlaLorPassword preference, and only then shows the activity's loader and starts
 * PasswordTask. The task sends the confirmation text to FLWebservices.editPassword. On a status of
 * 0 it stores the new hash, reports success and pops the screen; every other outcome shows an
 * error alert.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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

import java.util.Locale;

import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLPasswordFragment extends Fragment {
	private FLMainActivity activity;

	private EditText passwordActuelEditText;
	private EditText passwordConfirmerEditText;
	private EditText passwordNouveauEditText;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The fragment must be attached to an FLMainActivity, or this cast throws
		// ClassCastException.
		this.activity = (FLMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_password, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.construct();
		this.initNavbar();
	}

	/**
	 * The navigation bar belongs to the activity and is shared between screens, so this replaces
	 * whatever click listeners another screen set; calling it again restores this screen's
	 * buttons.
	 */
	public void initNavbar() {
		this.activity.setBackButtonHidden(false, false);

		// The system OK string, upper-cased with French locale rules, becomes the right button's
		// text.
		this.activity.setRightTitle(getResources().getString(android.R.string.ok).toUpperCase(Locale.FRANCE));
		this.activity.setRightButtonHidden(false);

		this.activity.setShareHidden(true);

		this.activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

		this.activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okAction();
			}
		});
	}

	private void construct() {
		DisplayMetrics metrics = this.activity.getMetrics();
		int minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

		// The header keeps a 320:200 width-to-height ratio based on the shorter screen side. For a
		// 720 by 1280 screen, minWidth is 720 and the height is 720 * 200 / 320 = 450 pixels.
		int heightImage = minWidth * 200 / 320;
		ImageView passwordHeaderImageView = (ImageView) getView().findViewById(R.id.passwordHeaderImageView);
		((LinearLayout.LayoutParams) passwordHeaderImageView.getLayoutParams()).height = heightImage;
		passwordHeaderImageView.requestLayout();

		this.passwordActuelEditText = (EditText) getView().findViewById(R.id.passwordActuelEditText);
		this.passwordActuelEditText.setTypeface(Typeface.DEFAULT);
		this.passwordConfirmerEditText = (EditText) getView().findViewById(R.id.passwordConfirmerEditText);
		this.passwordConfirmerEditText.setTypeface(Typeface.DEFAULT);
		this.passwordNouveauEditText = (EditText) getView().findViewById(R.id.passwordNouveauEditText);
		this.passwordNouveauEditText.setTypeface(Typeface.DEFAULT);
	}

	/**
	 * The checks run in order, and the first one that fails shows its alert: a field is empty, the
	 * current field's hash differs from the stored hash, the new and confirmation texts differ, or
	 * the new hash equals the stored one. The request starts only when all of them pass.
	 */
	private void okAction() {
		
		// The keyboard is dismissed for each field before reading, whichever one had focus.
		FLUtils.hideKeyboard(activity, this.passwordActuelEditText);
		FLUtils.hideKeyboard(activity, this.passwordConfirmerEditText);
		FLUtils.hideKeyboard(activity, this.passwordNouveauEditText);
		
		String actuel = this.passwordActuelEditText.getText().toString();
		String confirmer = this.passwordConfirmerEditText.getText().toString();
		String nouveau = this.passwordNouveauEditText.getText().toString();
		
		if (actuel.length() != 0 && confirmer.length() != 0 && nouveau.length() != 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
			String current = sp.getString("RenlaLorPassword", "");
			
			String actuelMd5 = "";
			String confirmerMd5 = "";
			
			try {
				actuelMd5 = FLUtils.md5(actuel);
				confirmerMd5 = FLUtils.md5(confirmer);
			} catch (Exception e) {
				
			}
			
			if (!current.contentEquals(actuelMd5)) {
				this.showAlert(getResources().getString(R.string.modification_impossible), getResources().getString(R.string.votre_mot_de_passe_incorrect));
			} else if(!confirmer.contentEquals(nouveau)) {
				this.showAlert(getResources().getString(R.string.modification_impossible), getResources().getString(R.string.votre_nouveau_confirmer_error));
			} else if(confirmerMd5.contentEquals(current)) {
				this.showAlert(getResources().getString(R.string.modification_impossible), getResources().getString(R.string.votre_nouveau_identique_error));
			} else {
				// The loader stays up until onPostExecute hides it.
				this.activity.updateLoader(true);
				new PasswordTask().startTask();
			}
			
		} else {
			this.showAlert(getResources().getString(R.string.modification_impossible), getResources().getString(R.string.veuillez_renseigner));
		}
	}

	/**
	 * Shows one neutral OK button, which just cancels the dialog.
	 */
	private void showAlert(String title, String message) {
		new AlertDialog.Builder(this.activity).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	private class PasswordTask extends FLAsyncTask {
		/**
		 * Carries the reply from doInBackground to onPostExecute; it stays null if the request
		 * throws.
		 */
		JSONObject passwordObject = null;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				passwordObject = FLWebservices.editPassword(activity, passwordConfirmerEditText.getText().toString());
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.updateLoader(false);

			if (passwordObject != null) {
				// A reply with no status field, or one whose status cannot be read as an int,
				// keeps -1 and counts as a failure.
				int status = -1;

				try {
					if (passwordObject.has("status")) {
						status = passwordObject.getInt("status");
					} else {
						status = -1;
					}
				} catch (Exception e) {
				}

				if (status == 0) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor spe = sp.edit();
					// The stored password is compared as an MD5 hash in okAction
					String storedPassword = null;
					try {
						storedPassword = FLUtils.md5(passwordConfirmerEditText.getText().toString());
					} catch (Exception e) {
					}
					if (storedPassword != null) {
						spe.putString("RenlaLorPassword", storedPassword);
						spe.commit();
					}
					
					// The user may have left this screen while the request ran: the activity's
					// resources are read, and only this screen is popped.
					showAlert(activity.getResources().getString(R.string.mot_de_passe), activity.getResources().getString(R.string.modification_succes));
					if (isAdded())
						activity.back(true);
					return;
				}
			}

			// Reached for a null reply and for any status other than 0.
			showAlert(activity.getResources().getString(R.string.modification_impossible), activity.getResources().getString(R.string.erreur));
		}
	}
}
