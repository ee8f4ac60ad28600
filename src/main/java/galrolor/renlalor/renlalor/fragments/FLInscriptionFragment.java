/*
 * Runs the sign-up screen: it sizes the header image, removes a sign-in screen from the activity's
 * history, and collects email, pseudo and password. Tapping the navigation bar's right title
 * validates the input and starts InscriptionTask. That task posts the three fields in the
 * background, then reads a numeric status from the JSON reply on the UI thread. On success it
 * stores the account in default shared preferences, drops sign-up and reporter screens from
 * history and pushes the profile screen; any other outcome shows an alert.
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
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLFavorites;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLInscriptionFragment extends Fragment {

	private EditText inscriptionEmailEditText;
	private EditText inscriptionPasswordEditText;
	private EditText inscriptionPseudoEditText;

	private FLSettingsFragment settingsFragment;
	private FLMainActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails unless the host is an FLMainActivity, and every later call on activity
		// relies on it.
		this.activity = (FLMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the root
		// view.
		return inflater.inflate(R.layout.fragment_inscription, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// construct must run here rather than in onCreateView because it uses getView(); it also
		// finds the edit texts that validAction reads when the navbar button is tapped.
		construct();
		initNavbar();
	}

	/**
	 * Reconfigures the activity's shared navigation bar for this screen: back is shown and goes
	 * back, the right title shows the validate label and triggers validAction, and share is
	 * hidden. These listeners replace whatever a previous screen set on the same views.
	 */
	public void initNavbar() {
		activity.setBackButtonHidden(false, false);
		activity.setRightTitle(getResources().getString(R.string.valider));
		activity.setRightButtonHidden(false);
		activity.setShareHidden(true);
		activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
		activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validAction();
			}
		});
	}

	private void construct() {
		DisplayMetrics metrics = activity.getMetrics();
		int minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		// The header keeps a 320:200 ratio of the shorter screen side, so its height is the same
		// in portrait and landscape; a 1080×1920 screen gives 1080 * 200 / 320 = 675 px, and
		// multiplying before dividing limits integer truncation.
		int heightImage = minWidth * 200 / 320;
		ImageView inscriptionHeaderImageView = (ImageView) getView().findViewById(R.id.inscriptionHeaderImageView);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) inscriptionHeaderImageView.getLayoutParams();
		lp.height = heightImage;
		inscriptionHeaderImageView.requestLayout();

		// Delete connexion fragment
		Fragment fragmentToDelete = null;
		// Only the first FLConnexionFragment found in history is removed; any later match stays.
		if (activity.getHistoryFragment() != null && activity.getHistoryFragment().size() > 0) {
			for (Fragment f : activity.getHistoryFragment()) {
				if (f instanceof FLConnexionFragment) {
					fragmentToDelete = f;
					break;
				}
			}
			if (fragmentToDelete != null) {
				activity.removeFragment(fragmentToDelete, true);
			}
		}

		TextView inscriptionPrivacyTextView = (TextView) getView().findViewById(R.id.inscriptionPrivacyTextView);
		String less = getResources().getString(R.string.votre_adresse_privee);
		String more = getResources().getString(R.string.votre_adresse_privee_underline);

		SpannableString spanString = new SpannableString(less);
		// The underline covers the first occurrence of the underline string inside the full
		// sentence, so that string must be a substring of it.
		spanString.setSpan(new UnderlineSpan(), less.indexOf(more), less.indexOf(more) + more.length(), 0);
		inscriptionPrivacyTextView.setText(spanString);
		inscriptionPrivacyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacyAction();
			}
		});

		inscriptionEmailEditText = (EditText) getView().findViewById(R.id.inscriptionEmailEditText);
		inscriptionPseudoEditText = (EditText) getView().findViewById(R.id.inscriptionPseudoEditText);
		inscriptionPasswordEditText = (EditText) getView().findViewById(R.id.inscriptionPasswordEditText);
		// Resets the password field to the default typeface, which a password input type may
		// otherwise replace with monospace.
		inscriptionPasswordEditText.setTypeface(Typeface.DEFAULT);
	}

	private void privacyAction() {
		String url = getResources().getString(R.string.k_url_cgu);
		// Builds the query string for the terms page, for example
		// ?os=android&lang=fr&isTheme=<theme>&idApp=<id>, with the language fixed to fr; the
		// webview fragment gets the URL and this query separately.
		String post = "?os=android&lang=";
		post += "fr";
		post += "&isTheme=";
		post += getResources().getString(R.string.theme_app);
		post += "&idApp=";
		post += getResources().getString(R.string.id_app);
		FLWebviewFragment fragment = new FLWebviewFragment();
		fragment.setPost(post);
		fragment.setUrl(url);
		activity.pushFragment(fragment, true);
	}

	private void validAction() {
		FLUtils.hideKeyboard(activity, inscriptionEmailEditText);
		FLUtils.hideKeyboard(activity, inscriptionPasswordEditText);
		FLUtils.hideKeyboard(activity, inscriptionPseudoEditText);

		String email = inscriptionEmailEditText.getText().toString();
		String pseudo = inscriptionPseudoEditText.getText().toString();
		String password = inscriptionPasswordEditText.getText().toString();

		// The email format is checked first, so an invalid email reports email_incorrect even when
		// the other fields are empty. The request starts only when the email is valid and both
		// pseudo and password are non-empty; a pseudo of a single space counts as filled.
		if (!FLUtils.isValidEmailAddress(email)) {
			showAlert(getResources().getString(R.string.email_incorrect));
		}
		else if (pseudo.length() != 0 && password.length() != 0) {
			// The loader shown here is hidden in InscriptionTask.onPostExecute on every outcome.
			activity.updateLoader(true);
			InscriptionTask inscriptionTask = new InscriptionTask();
			inscriptionTask.startTask();
		}
		else {
			showAlert(getResources().getString(R.string.veuillez_renseigner));
		}
	}

	/**
	 * Every alert on this screen uses the inscription_impossible title; the OK button only
	 * dismisses it.
	 */
	private void showAlert(String alert) {
		new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.inscription_impossible)).setMessage(alert).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * inscriptionObject carries the server reply from doInBackground to onPostExecute; it stays
	 * null when the call throws.
	 */
	private class InscriptionTask extends FLAsyncTask {

		JSONObject inscriptionObject = null;

		protected Void doInBackground(Void... params) {
			try {
				// The fields are read again here instead of being passed in from validAction.
				inscriptionObject = FLWebservices.inscriptionWithEmail(activity, inscriptionEmailEditText.getText().toString(), inscriptionPasswordEditText.getText().toString(), inscriptionPseudoEditText.getText().toString());
			}
			catch (Exception e) {
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			activity.updateLoader(false);
			if (inscriptionObject != null) {
				// status stays -1 when the key is missing or its value cannot be read as an int,
				// and -1 leads to the generic error alert.
				int status = -1;
				try {
					if (inscriptionObject.has("status")) {
						status = inscriptionObject.getInt("status");
					}
					else {
						status = -1;
					}
				}
				catch (Exception ex) {
				}

				if (status != -1) {
					// Codes are compared with enum ordinals: 0 is success and 1 means the account
					// already exists; any other value shows the generic error.
					if (status == FLInscriptionStatus.FLInscriptionStatusSuccess.ordinal()) {
						SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("email", inscriptionEmailEditText.getText().toString());
						editor.putString("pseudo", inscriptionPseudoEditText.getText().toString());
						try {
							// The password is stored as the result of FLUtils.md5. If hashing
							// throws, email and pseudo are still committed, without a password.
							editor.putString("RenlaLorPassword", FLUtils.md5(inscriptionPasswordEditText.getText().toString()));
						}
						catch (Exception e) {

						}
						// commit writes synchronously, so the values are stored before the profile
						// screen is pushed.
						editor.commit();

						JSONArray favoritesJsonArray = null;
						try {
							if (inscriptionObject.has("favorites")) {
								favoritesJsonArray = inscriptionObject.getJSONArray("favorites");
							}
							else {
								favoritesJsonArray = null;
							}
						}
						catch (Exception e) {
						}
						ArrayList<FLFavorites> favoritesArray = new ArrayList<FLFavorites>();

						// Entries that cannot be read as ints leave idFavorite at -1 and are
						// skipped, so [3, "x", 7] yields favorites 3 and 7.
						if (favoritesJsonArray != null) {
							for (int i = 0; i < favoritesJsonArray.length(); i++) {
								int idFavorite = -1;
								try {
									idFavorite = favoritesJsonArray.getInt(i);
								}
								catch (Exception e) {

								}
								if (idFavorite != -1) {
									FLFavorites favorite = new FLFavorites(idFavorite);
									favoritesArray.add(favorite);
								}
							}
						}
						Fragment f;
						// Removes every sign-up and reporter fragment from history, this one
						// included, before pushing the profile screen on top.
						if (activity.getHistoryFragment() != null && activity.getHistoryFragment().size() > 0) {
							for (Iterator<Fragment> it = activity.getHistoryFragment().iterator(); it.hasNext();) {
								f = it.next();
								if (f instanceof FLInscriptionFragment || f instanceof FLReporterFragment) {
									activity.removeFragment(f, true);
								}
							}
						}

						FLProfilFragment fragment = new FLProfilFragment();
						activity.pushFragment(fragment, true);
					}
					else if (status == FLInscriptionStatus.FLInscriptionStatusAccountExist.ordinal()) {
						showAlert(activity.getResources().getString(R.string.email_exist));
					}
					else {
						showAlert(activity.getResources().getString(R.string.erreur));
					}
				}
				else {
					showAlert(activity.getResources().getString(R.string.erreur));
				}
			}
			else {
				showAlert(activity.getResources().getString(R.string.erreur));
			}
		}
	}

	public FLSettingsFragment getSettingsFragment() {
		return settingsFragment;
	}

	public void setSettingsFragment(FLSettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}

	/**
	 * Declaration order matters, because each constant's ordinal is compared with the server's
	 * status integer.
	 */
	public enum FLInscriptionStatus {
		FLInscriptionStatusSuccess, FLInscriptionStatusAccountExist
	}
}
