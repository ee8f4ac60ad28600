/*
 * Login screen that sizes a header image, underlines the forgotten-password link and sends the
 * entered email and password to the login web service from the navigation bar's confirm button.
 * validAction checks both inputs, shows the loader and starts ConnexionTask. The task's background
 * step calls FLWebservices.loginWithEmail, and its onPostExecute hides the loader and branches on
 * the integer status in the JSON reply, which it compares with FLConnexionStatus ordinals. On
 * success the profile fields, email and password md5 go into the default SharedPreferences and the
 * favorites array goes to FLArticleDAO, and then the user is sent back. Other statuses show alerts
 * that can open the password-reset web page or the sign-up screen.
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

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLFavorites;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLConnexionFragment extends Fragment{
	
	private FLMainActivity activity;
	
	private EditText connexionPasswordEditText;
	
	private EditText connexionEmailEditText;
	
	private FLSettingsFragment settingsFragment;
	
	/**
	 * The server status is matched by ordinal, so the order matters: success is 0, wrong password
	 * 1, unknown account 2. Reordering or inserting constants changes which reply means what.
	 */
	public enum FLConnexionStatus {
	    FLConnexionStatusSuccess,
	    FLConnexionStatusWrongPassword,
	    FLConnexionStatusAccountUnkown,
	}
	
	/**
	 * The cast means the host must be an FLMainActivity, otherwise attaching throws
	 * ClassCastException.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FLMainActivity) activity;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_connexion, null);
    }
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// construct runs first, so the edit text fields are found before the confirm button's
		// listener can read them.
		construct();
		
		initNavbar();
	}
	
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
	  	// Keeps the 320:200 width-to-height ratio based on the shorter screen side, with the
	  	// multiply done before the integer divide; a 720-pixel side gives 720*200/320 = 450.
	  	int heightImage = minWidth * 200/320;
	  	
	  	ImageView connexionHeaderImageView = (ImageView) getView().findViewById(R.id.connexionHeaderImageView);
	  	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) connexionHeaderImageView.getLayoutParams();
	  	lp.height = heightImage;
	  	connexionHeaderImageView.requestLayout();
	  	
	  	///UNDERLINE
	  	TextView connexionForgetTextView = (TextView) getView().findViewById(R.id.connexionForgetTextView);
	  	String value = getResources().getString(R.string.mot_de_passe_oublie);
	  	SpannableString content = new SpannableString(value);
	  	// Underlines the whole string, from index 0 to its length.
	  	content.setSpan(new UnderlineSpan(), 0, value.length(), 0);
	  	connexionForgetTextView.setText(content);
	  	connexionForgetTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				forgetAction();
			}
		});
	  	
	  	connexionEmailEditText = (EditText) getView().findViewById(R.id.connexionEmailEditText);
	  	connexionPasswordEditText = (EditText) getView().findViewById(R.id.connexionPasswordEditText);
	  	
	  	// Resets the typeface, which applies the default font to the password field.
	  	connexionPasswordEditText.setTypeface(Typeface.DEFAULT);
	}
	
	private void forgetAction() {
		FLUtils.hideKeyboard(activity, connexionEmailEditText);
  		FLUtils.hideKeyboard(activity, connexionPasswordEditText);
  		
  		// Builds the query separately from the base URL and passes both to the web view fragment.
  		// It holds the os, a fixed "fr" language, the theme and the app id, giving something like
  		// "?os=android&lang=fr&isTheme=T&idApp=N".
  		String urlString = getResources().getString(R.string.k_url_password);
  		String postString = "?os=android&lang=";
  		postString += "fr";
  		postString += "&isTheme=";
  		postString += getResources().getString(R.string.theme_app);
  		postString += "&idApp=";
  		postString += getResources().getString(R.string.id_app);
  		
  		
  		FLWebviewFragment fragment = new FLWebviewFragment();
  		fragment.setPost(postString);
  		fragment.setUrl(urlString);
  		
  		activity.pushFragment(fragment, true);
  		
  		// The view is tracked only after the web view fragment has been pushed.
  		FLTracking.trackView(activity, "password");
	}
	
	private void validAction() {
		FLUtils.hideKeyboard(activity, connexionEmailEditText);
		FLUtils.hideKeyboard(activity, connexionPasswordEditText);
		
		String email = connexionEmailEditText.getText().toString();
    	String password = connexionPasswordEditText.getText().toString();
    
    	// The email is checked first, so an empty password is reported only once the email is
    	// valid. Only input that passes both checks shows the loader and starts a request.
    	if (!FLUtils.isValidEmailAddress(email)) {
    		showAlert(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.email_incorrect));
    	}
    	else {
    		if (password.length() == 0) {
    			showAlert(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_renseigner));
    		}
    		else {
    			activity.updateLoader(true);
    			
    			new ConnexionTask().startTask();
    		}
    	}
	}
	
	private void showAlert(String title, String message) {
		new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            }
        })
        .show();
	}
	
	private class ConnexionTask extends FLAsyncTask {

		/**
		 * Stays null when the web service call throws, and onPostExecute then shows the generic
		 * error alert.
		 */
		JSONObject connexionObject = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// The fields are read again here, not when the button was pressed, so the text at
				// the time the task runs is what gets sent.
				connexionObject = FLWebservices.loginWithEmail(activity, connexionEmailEditText.getText().toString(), connexionPasswordEditText.getText().toString());
			} catch (Exception e) {
				
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			
			// The loader is hidden first, so it is cleared on every outcome, including a null
			// reply.
			activity.updateLoader(false);
			
			if (connexionObject != null) {
				// -1 marks a missing or unreadable status and leads to the generic error alert.
				int status = -1;
	    		try {
	    			if (connexionObject.has("status")) {
	    				status = connexionObject.getInt("status");
	    			}
	    			else {
	    				status = -1;
	    			}
	    		} catch (Exception e) {}
	    		
	    		if (status != -1) {
	    			if (status == FLConnexionStatus.FLConnexionStatusSuccess.ordinal()) {
	    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    		    	SharedPreferences.Editor editor = prefs.edit();
	    				
	    				
	    				String birth = "";
	    				String genre = "";
	    				String image = "";
	    				String nom = "";
	    				String prenom = "";
	    				String pseudo = "";
	    				// Each field that is absent is stored as an empty string. If one getString
	    				// throws, the fields read after it keep the empty value they were declared
	    				// with.
	    				try {
	    					if (connexionObject.has("birth")) {
	    						birth = connexionObject.getString("birth");
	    					}
	    					else {
	    						birth = "";
	    					}
	    					
	    					if (connexionObject.has("genre")) {
	    						genre = connexionObject.getString("genre");
	    					}
	    					else {
	    						genre = "";
	    					}
	    					
	    					if (connexionObject.has("image")) {
	    						image = connexionObject.getString("image");
	    					}
	    					else {
	    						image = "";
	    					}
	    					
	    					if (connexionObject.has("nom")) {
	    						nom = connexionObject.getString("nom");
	    					}
	    					else {
	    						nom = "";
	    					}
	    					
	    					if (connexionObject.has("prenom")) {
	    						prenom = connexionObject.getString("prenom");
	    					}
	    					else {
	    						prenom = "";
	    					}
	    					
	    					if (connexionObject.has("pseudo")) {
	    						pseudo = connexionObject.getString("pseudo");
	    					}
	    					else {
	    						pseudo = "";
	    					}
	    					
	    				} catch (Exception e) {}
	    				
	    				editor.putString("birth", birth);
	    				editor.putString("genre", genre);
	    				editor.putString("image", image);
	    				editor.putString("nom", nom);
	    				editor.putString("prenom", prenom);
	    				editor.putString("pseudo", pseudo);
	    				editor.putString("email", connexionEmailEditText.getText().toString());
	    				try {
	    					// The password is stored as the md5 computed by FLUtils.md5. If that
	    					// throws, no password entry is written, but the other entries are
	    					// still committed.
	    					editor.putString("RenlaLorPassword", FLUtils.md5(connexionPasswordEditText.getText().toString()));
	    				} catch (Exception e) {}
	    		    	editor.commit();
	    		    	
	    		    	
	    		    	///FAVORITES
	    		    	JSONArray favoritesJsonArray = null;
	    		    	try {
	    		    		if (connexionObject.has("favorites")) {
	    		    			favoritesJsonArray = connexionObject.getJSONArray("favorites");
	    		    		}
	    		    		else {
	    		    			favoritesJsonArray = null;
	    		    		}
	    		    	} catch (Exception e) {}
	    		    	
	    		    	ArrayList<FLFavorites> favorites = new ArrayList<FLFavorites>();
	    		    	if (favoritesJsonArray != null) {
		    		    	// Entries that cannot be read as an int leave id at -1 and are
		    		    	// skipped.
		    		    	for (int i = 0; i < favoritesJsonArray.length(); i ++) {
		    		    		int id = -1;
		    		    		try {
		    		    			id = favoritesJsonArray.getInt(i);
		    		    		} catch (Exception e) {}
		    		    		
		    		    		if (id != -1) {
		    		    			FLFavorites favorite = new FLFavorites(id);
		    		    			favorites.add(favorite);
		    		    		}
		    		    	}
	    		    	}
	    		    	// The raw JSON array is passed on and may be null when the reply had no
	    		    	// favorites key.
	    		    	FLArticleDAO.saveFavorites(activity, favoritesJsonArray);
	    		    	
	    		    	showAlert(activity.getResources().getString(R.string.bienvenue) + " " + pseudo, activity.getResources().getString(R.string.connexion_succes));
	    		    	
	    		    	// If the fragment is no longer attached by the time the reply arrives, the
	    		    	// welcome alert still shows but no navigation happens.
	    		    	if (!isAdded())
	    		    		return;
	    		    	Fragment lastFragment = null;
	    		    	// Takes the entry just below the last one in the history, which needs at
	    		    	// least two entries. With only one, lastFragment stays null and the user
	    		    	// is sent to the first screen.
	    		    	if (activity.getHistoryFragment() != null && activity.getHistoryFragment().size() > 1) {
	    		    		lastFragment = activity.getHistoryFragment().get(activity.getHistoryFragment().size() - 2);
	    		    	}
	    		    	
	    		    	// Login started from the settings screen returns one step to it, and any
	    		    	// other origin returns to the first screen.
	    		    	if (lastFragment instanceof FLSettingsFragment) {
	    		    		activity.back(true);
	    		    	}
	    		    	else {
	    		    		activity.backToFirst(true);
	    		    	}
	    		    	
	    			}
	    			else if (status == FLConnexionStatus.FLConnexionStatusWrongPassword.ordinal()) {
	    				
	    				new AlertDialog.Builder(activity)
	    		        .setTitle(activity.getResources().getString(R.string.connexion_impossible))
	    		        .setMessage(activity.getResources().getString(R.string.mot_de_passe_incorrect))
	    		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int which) {
	    		            	dialog.cancel();
	    		            }
	    		        })
	    		        .setNegativeButton(activity.getResources().getString(R.string.mot_de_passe_oublie) + " ?", new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int which) {
	    		            	// Lets the user go straight to the password-reset page from the
	    		            	// wrong-password alert.
	    		            	forgetAction();
	    		            }
	    		        })
	    		        .show();
	    				
	    			}
	    			else if (status == FLConnexionStatus.FLConnexionStatusAccountUnkown.ordinal()) {
	    				new AlertDialog.Builder(activity)
	    		        .setTitle(activity.getResources().getString(R.string.connexion_impossible))
	    		        .setMessage(activity.getResources().getString(R.string.aucun_profil))
	    		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int which) {
	    		            	dialog.cancel();
	    		            }
	    		        })
	    		        .setNegativeButton(R.string.s_inscrire, new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int which) {
	    		            	// Opens the sign-up screen on top of this one, so this login
	    		            	// screen stays in the history.
	    		            	FLInscriptionFragment fragment = new FLInscriptionFragment();
	    	  	        		activity.pushFragment(fragment, true);
	    		            }
	    		        })
	    		        .show();
	    			}
	    			else {
	    				// A status that is readable but is not one of the three known ordinals
	    				// gets the same generic error as an unreadable one.
	    				showAlert(activity.getResources().getString(R.string.connexion_impossible), activity.getResources().getString(R.string.erreur));
	    			}
	    		}
	    		else {
	    			showAlert(activity.getResources().getString(R.string.connexion_impossible), activity.getResources().getString(R.string.erreur));
	    		}
			}
			else {
				showAlert(activity.getResources().getString(R.string.connexion_impossible), activity.getResources().getString(R.string.erreur));
			}
			
	    }
	}
	
	//Getter-Setter
	
	public FLSettingsFragment getSettingsFragment() {
		return settingsFragment;
	}

	public void setSettingsFragment(FLSettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}
	
}
