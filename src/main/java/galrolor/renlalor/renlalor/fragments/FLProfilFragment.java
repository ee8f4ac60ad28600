/*
 * Holds a profile form (first name, last name, gender, birth date, picture) that the user fills by
 * hand or from a Facebook account, then sends to a web service. After the fragment is attached and
 * its view exists, onActivityCreated sets a default birth date, wires the views in construct and
 * sets up the host's navbar. A camera or gallery picture comes back through onActivityResult,
 * where it is cropped, rotated from its EXIF tag and shown in the picture button. The navbar OK
 * button runs EditTask, which reads the views, converts gender and date, calls
 * FLWebservices.editProfil and stores the fields in default SharedPreferences on success. The
 * fields currentDate and isFacebookAvatar are written by the Facebook callbacks, the date picker
 * and the picture result, and EditTask reads both.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLSettingsButton;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLProfilFragment extends Fragment {

	/**
	 * Host activity, cast in onAttach; it supplies the metrics, navbar views, loader and back
	 * navigation used throughout.
	 */
	private FLMainActivity activity;
	
	/**
	 * Set before the camera is launched so onActivityResult can read the captured file path; a
	 * gallery result replaces it with the returned content URI.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result; other
	 * codes are ignored there.
	 */
	private final int PICK_FROM_CAMERA = 2;
	private final int PICK_FROM_FILE = 3;
	
	/**
	 * Birth date behind the date text. EditTask formats this value for the request; it reads the
	 * text view only to see whether a date was ever set.
	 */
	private Date currentDate;

	private TextView profilGenreTextView;
	private TextView profilDateTextView;
	private ImageView profilPictureButton;
	private EditText profilPrenomEditText;
	private EditText profilNomEditText;
	private ProfilePictureView profilPictureImageView;
	
	/**
	 * Chooses which view EditTask captures the avatar from: true after the Facebook picture is
	 * loaded in onActivityFinished, false after a camera or gallery picture is shown.
	 */
	private boolean isFacebookAvatar =  false;

	@Override
	public void onAttach(Activity activityToAttach) {

		super.onAttach(activityToAttach);

		// A host that is not an FLMainActivity makes this cast throw a ClassCastException.
		activity = (FLMainActivity) activityToAttach;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so layout attributes on the root of fragment_profil are not
		// applied against a container.
		return inflater.inflate(R.layout.fragment_profil, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Default date seven years before today, which the date picker opens on until the user or
		// Facebook sets another one.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -7);
		currentDate = cal.getTime();
		
		// Called here rather than in onCreateView because construct looks views up through
		// getView(), which is only set once onCreateView has returned.
		construct();

		initNavbar();

	}
	
	
	/*facebook*/
	public void loginToFacebook() {

		// Resolves a session in order: the active one, then one restored from cache, then a new
		// unopened one when none exists or it is closed, since a closed session cannot be
		// reopened. An open session gets a callback that fetches the user and fills the form;
		// otherwise a new session is opened for publish with no callback, and onActivityFinished
		// is the method here that passes activity results to the session and fills the form once
		// it is open.
		Session session = Session.getActiveSession();
		
		if(session == null)
		{
			session = Session.openActiveSessionFromCache(activity);
		}
		
		if (session == null || session.getState().isClosed()) {
			Session finalSession = new Session.Builder(activity).build();
			Session.setActiveSession(finalSession);
			session = finalSession;
		}
		
		if(session.isOpened())
		{
			
			Session.StatusCallback statusCallback = new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if(session.isOpened()) {
						
				        // make request to the /me API
				        Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

				          // callback after Graph API response with user object
				          @Override
				          public void onCompleted(GraphUser user, Response response) {

				              // A null user means the /me request gave nothing back; the form is
				              // left untouched.
				              if (user != null) {

				            	  //nom
				            	  profilNomEditText.setText(user.getLastName());
				            	  
				            	  //prenom
				            	  profilPrenomEditText.setText(user.getFirstName());
				            	  
				            	  //date de naissance 
				            	  SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
				            	  // The Graph API birthday is read as MM/dd/yyyy. A missing
				            	  // birthday or another format makes parse throw and the callback
				            	  // returns here, so names are already filled but date, gender and
				            	  // picture are not.
				            	  try {
				            	      currentDate = dateFormatter.parse(user.getBirthday());
				            		  // The display pattern replaces the parse pattern only once
				            		  // parsing succeeded, so the next step always formats with
				            		  // day, full month name and year.
				            		  dateFormatter = new SimpleDateFormat("dd MMMM yyyy");
				            	  }
				            	  catch (Exception e) { 
				            		    return;
				            	  }

				            	  // getResources throws once the fragment is detached, and a
				            	  // missing gender property throws on the cast call; this catch
				            	  // drops the remaining steps in both cases.
				            	  try {
				            	      profilDateTextView.setText(dateFormatter.format(currentDate));
					            	  profilDateTextView.setTextColor(getResources().getColor(R.color.dark_gray));
				            	  
					            	  //genre
					            	  String genre = "";
					            	  
					            	  // Only "male" and "female" map to the localized labels; any
					            	  // other value leaves the gender view as it was.
					            	  if (((String) user.getProperty("gender")).contentEquals("male")) {
					            		  
					            		  genre = getResources().getString(R.string.homme);
					            		  
					            	  } else {
					            		  
						            	  if (((String) user.getProperty("gender")).contentEquals("female")) {
						            		  
						            		  genre = getResources().getString(R.string.femme);
						            		  
						            	  } else {
						            		  
						            		  genre = "";
						            		  
						            	  }
					            		  
					            	  }
					            	  
					            	  if (genre != null && genre.length() > 0) {
					            	  
					            		  profilGenreTextView.setText(genre);
						            	  profilGenreTextView.setTextColor(getResources().getColor(R.color.dark_gray));
	
					            	  }
					            	  
					            	  //photo
					            	  profilPictureImageView.setVisibility(View.VISIBLE);
					            	  // The Facebook picture view replaces the local picture
					            	  // button, and setProfileId makes it load that user's
					            	  // picture.
					            	  profilPictureButton.setVisibility(View.GONE);
					            	  profilPictureImageView.setProfileId(user.getId());
				            	  } catch (Exception e) {
				            	  }
				              }

				          }
				        });
				      }
				}
			};
			
			// Opens the active session with login UI allowed; the callback above runs once its
			// state reports it open.
			Session.openActiveSession(activity, true, statusCallback);
			
		} else {
			
			if (!session.isOpened()) {
				
				// SUPPRESS_SSO makes the SDK log in through its web dialog instead of the Facebook
				// app, and the permission list includes user_birthday, which the callbacks need
				// for the birth date.
				Session.OpenRequest openRequest = new Session.OpenRequest(activity);
				
                openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                openRequest.setCallback(null);

                List<String> permissions = new ArrayList<String>();
                permissions.add("publish_stream");
                permissions.add("user_likes");
                permissions.add("email");
                permissions.add("user_birthday");
                permissions.add("user_about_me");
                openRequest.setPermissions(permissions);

				Session newSession = new Session.Builder(activity).build();
				Session.setActiveSession(newSession);
				// Opening for publish requests the publish permission in the list; the new session
				// is made active first so Session.getActiveSession() finds it when the login
				// result arrives.
				newSession.openForPublish(openRequest);
			}
		}
	}
	
	/**
	 * Passes the result to the active session first, so a login finished in another activity
	 * updates its state before isOpened is checked. The rest repeats the opened branch of
	 * loginToFacebook, and also sets isFacebookAvatar so EditTask uploads the Facebook picture.
	 */
	public void onActivityFinished(int requestCode, int resultCode, Intent data) {
		
		if (Session.getActiveSession() != null) {
			
			Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		}
		
		Session session = Session.getActiveSession();
		
		// With no session, or a closed one, a fresh unopened session is made active; isOpened is
		// then false and nothing else happens.
		if(session == null || session.getState().isClosed())
		{
			Session finalSession = new Session.Builder(activity).build();
			Session.setActiveSession(finalSession);
			session = finalSession;
		}
		
		if (session.isOpened()) {
			
			Session.StatusCallback statusCallback = new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if(session.isOpened()) {
						
				        // make request to the /me API
				        Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

				          // callback after Graph API response with user object
				          @Override
				          public void onCompleted(GraphUser user, Response response) {

				              if (user != null) {

				            	  //nom
				            	  profilNomEditText.setText(user.getLastName());
				            	  
				            	  //prenom
				            	  profilPrenomEditText.setText(user.getFirstName());
				            	  
				            	  //date de naissance 
				            	  SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
				            	  try {
				            	      currentDate = dateFormatter.parse(user.getBirthday());
				            		  dateFormatter = new SimpleDateFormat("dd MMMM yyyy");
				            	  }
				            	  catch (Exception e) { 
				            		    return;
				            	  }

				            	  try {
				            	      profilDateTextView.setText(dateFormatter.format(currentDate));
					            	  profilDateTextView.setTextColor(getResources().getColor(R.color.dark_gray));
				            	  
					            	  //genre
					            	  String genre = "";
					            	  
					            	  if (((String) user.getProperty("gender")).contentEquals("male")) {
					            		  
					            		  genre = getResources().getString(R.string.homme);
					            		  
					            	  } else {
					            		  
						            	  if (((String) user.getProperty("gender")).contentEquals("female")) {
						            		  
						            		  genre = getResources().getString(R.string.femme);
						            		  
						            	  } else {
						            		  
						            		  genre = "";
						            		  
						            	  }
					            		  
					            	  }
					            	  
					            	  if (genre != null && genre.length() > 0) {
					            	  
					            		  profilGenreTextView.setText(genre);
						            	  profilGenreTextView.setTextColor(getResources().getColor(R.color.dark_gray));
	
					            	  }
					            	  
					            	  //photo
					            	  profilPictureImageView.setVisibility(View.VISIBLE);
					            	  profilPictureButton.setVisibility(View.GONE);
					            	  profilPictureImageView.setProfileId(user.getId());
					            	  // From here on EditTask captures the avatar from the
					            	  // Facebook picture view instead of the local button.
					            	  isFacebookAvatar = true;
				            	  } catch (Exception e) {
				            	  }
				              }

				          }
				        });
				      }
				}
			};
			
			// Re-opens the already open session, which makes the SDK run the callback and so
			// starts the /me request.
			Session.openActiveSession(activity, true, statusCallback);
			
		}
	}
		
	/*fin facebook*/
	
	public void initNavbar() {

		// The navbar views belong to the activity and are shared, so the listeners set here
		// replace those of any earlier screen. The right title is the system OK label upper-cased
		// with the French locale.
		this.activity.setBackButtonHidden(false, false);
		this.activity.setRightTitle(getResources().getString(android.R.string.ok).toUpperCase(Locale.FRANCE));
		this.activity.setRightButtonHidden(false);
		this.activity.setShareHidden(true);

		this.activity.getNavBackButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				activity.back(true);

			}
		});
		
		// Tapping the right title submits the form through okAction.
		this.activity.getNavRightTitleTextView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				okAction();

			}
		});

	}
	
	private void construct() {
		
		// Every size below is scaled from the shorter screen side against a 320 px reference, so
		// the layout is the same in portrait and landscape. With a shorter side of 720: header
		// image 720*200/320 = 450 px, avatar 720*42/320 = 94 px.
		DisplayMetrics metrics = activity.getMetrics();
		
		int minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		
		// Multiplying before dividing keeps integer precision: 720*200 = 144000, /320 = 450.
		int heightImage = minWidth * 200 / 320;
		
		ImageView profilHeaderImageView = (ImageView) this.getView().findViewById(R.id.profilHeaderImageView);
		
		((RelativeLayout.LayoutParams)profilHeaderImageView.getLayoutParams()).height = heightImage;
		profilHeaderImageView.requestLayout();
		
		// With minWidth 720 this gives 544 px, the height of the parent header around the image.
		heightImage = minWidth * 242 / 320;
		
		RelativeLayout profilParentHeaderLayout = (RelativeLayout) this.getView().findViewById(R.id.profilParentHeader);
		
		profilParentHeaderLayout.getLayoutParams().height = heightImage;
		profilParentHeaderLayout.requestLayout();
		
		//picture
		profilPictureButton = (ImageView) this.getView().findViewById(R.id.profilPictureButton);
		profilPictureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				pictureAction();
				
			}
		});
		
		profilPictureImageView = (ProfilePictureView) this.getView().findViewById(R.id.profilPictureImageView);
		profilPictureImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				pictureAction();
				
			}
		});
		
		
		// Avatar side with 720: 30240/320 = 94.5, truncated to 94, and a bottom margin of 94/2 =
		// 47; the button and the Facebook view get the same size so swapping them keeps the layout
		// still.
		heightImage = minWidth * 42 / 320;
		
		((RelativeLayout.LayoutParams)profilPictureButton.getLayoutParams()).height = heightImage;
		((RelativeLayout.LayoutParams)profilPictureButton.getLayoutParams()).width = heightImage;
		((RelativeLayout.LayoutParams)profilPictureButton.getLayoutParams()).bottomMargin = heightImage / 2;
		
		((RelativeLayout.LayoutParams)profilPictureImageView.getLayoutParams()).height = heightImage;
		((RelativeLayout.LayoutParams)profilPictureImageView.getLayoutParams()).width = heightImage;
		((RelativeLayout.LayoutParams)profilPictureImageView.getLayoutParams()).bottomMargin = heightImage / 2;
		
		profilPictureButton.requestLayout();
		profilPictureImageView.requestLayout();
		
		//facebook
		FLSettingsButton profilFacebookButton = (FLSettingsButton) this.getView().findViewById(R.id.profilFacebookButton);
		// Sets icon, label and normal type on the Facebook row; only its click action is used, the
		// switch callback is empty.
		profilFacebookButton.init(activity, R.drawable.picto_facebook, getResources().getString(R.string.utilisez_infos_facebook), FLSettingsButton.FLSettingButtonType.TypeNormal);
		profilFacebookButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
			
			@Override
			public void clickAction(FLSettingsButton button) {
				
				facebookAction();
				
			}
			
			@Override
			public void switchAction(FLSettingsButton button, boolean value) {			
			}
		});
		
		//prenom
		profilPrenomEditText = (EditText) this.getView().findViewById(R.id.profilPrenomEditText);

		//nom
		profilNomEditText = (EditText) this.getView().findViewById(R.id.profilNomEditText);
		
		//genre
		profilGenreTextView = (TextView) this.getView().findViewById(R.id.profilGenreTextView);
		profilGenreTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				genreAction();
				
			}
		});
		
		//date
		profilDateTextView = (TextView) this.getView().findViewById(R.id.profilDateTextView);
		profilDateTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dateAction();
				
			}
		});
		
	}
	
	/*
	 * GESTION DES ACTIONS
	 */
	
	private void pictureAction()
	{
		// Both text fields are cleared of the keyboard before any dialog opens. The menu has two
		// items when a camera is available and only the library item otherwise.
		FLUtils.hideKeyboard(activity, profilNomEditText);
		FLUtils.hideKeyboard(activity, profilPrenomEditText);
		
	    final CharSequence[] items;
	    
	    CharSequence[] tmpItems = null;
	    
		if (FLUtils.isCameraAvailable(activity)) {
			
		    tmpItems = new CharSequence[] {getResources().getString(R.string.prendre_nouvelle_photo), 
		    		getResources().getString(R.string.choisir_bibliotheque)};
			
		} else {
			
		    tmpItems = new CharSequence[] {
		    		getResources().getString(R.string.choisir_bibliotheque)};
			
		}
		
		items = tmpItems;
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle(getResources().getString(R.string.photo_profil));
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	            // The item is matched by its label, not its index, because index 0 is the camera
	            // item in one list and the library item in the other.
	            if (items[item].toString().contentEquals(getResources().getString(R.string.prendre_nouvelle_photo))) {
	            	
	                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
	    			
	            	// The temp file is created up front so the camera has a target for
	            	// EXTRA_OUTPUT; the saved URI is how onActivityResult finds the photo.
	            	File file = getTmpFile();
	                mImageCaptureUri = Uri.fromFile(file);

	                try {
	                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
	                    intent.putExtra("return-data", true);
	                    
	                    // Started from the fragment, so the result comes back to this fragment's
	                    // onActivityResult with the PICK_FROM_CAMERA code.
	                    startActivityForResult(intent, PICK_FROM_CAMERA);
	                    
	                } catch (Exception e) {
	                	
	                	e.printStackTrace();
	                	
	                }
	                
	            } else {
		    		Intent intent = new Intent();
		    		intent.setType("image/*");
		    		intent.setAction(Intent.ACTION_PICK);
		    	    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		    		// Picks a local image through a chooser; the result returns with
		    		// PICK_FROM_FILE and the image URI in the intent data.
		    		startActivityForResult(Intent.createChooser(intent,  "Complete action using"), PICK_FROM_FILE);
	            }
	        }
	    }).show();

	}
	
	private void okAction()
	{
		FLUtils.hideKeyboard(activity, profilNomEditText);
		FLUtils.hideKeyboard(activity, profilPrenomEditText);
		// The loader shown here is hidden in EditTask.onPostExecute on every outcome.
		this.activity.updateLoader(true);
		(new EditTask()).startTask();
	}
	
	private void genreAction()
	{
		FLUtils.hideKeyboard(activity, profilNomEditText);
		FLUtils.hideKeyboard(activity, profilPrenomEditText);
		
		// The chosen label is stored as the view's text; EditTask turns it back into a code by
		// comparing text, so these four labels and those checks must use the same string
		// resources.
		final CharSequence[] items = {getResources().getString(R.string.femme), 
									  getResources().getString(R.string.homme), 
									  getResources().getString(R.string.transgenre), 
									  getResources().getString(R.string.non_defini)};
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle(getResources().getString(R.string.genre));
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	        	
	        	profilGenreTextView.setText(items[item].toString());
	        	profilGenreTextView.setTextColor(getResources().getColor(R.color.dark_gray));

	        }
	    }).show();
	}
	
	private void dateAction()
	{
		FLUtils.hideKeyboard(activity, profilNomEditText);
		FLUtils.hideKeyboard(activity, profilPrenomEditText);
		
        //show dialog
        final Calendar calender = Calendar.getInstance();
        
        // The picker opens on currentDate, which onActivityCreated always sets, so the today
        // fallback only applies if it were null.
        if (currentDate != null) {
        	
            calender.setTime(currentDate);
            
        }
        
        Dialog mDialog;
 
        // Before Honeycomb the constructor without a theme argument is used; later versions get
        // the light Holo theme.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            mDialog = new DatePickerDialog(activity, 
            		mDatesetListener, 
            		calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), 
            		calender.get(Calendar.DAY_OF_MONTH));
            
        } else {
            mDialog = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT, 
            		mDatesetListener, 
                        calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), 
                        calender.get(Calendar.DAY_OF_MONTH));
            
        }
        
        mDialog.show();
	}

	private void facebookAction()
	{
		FLUtils.hideKeyboard(activity, profilNomEditText);
		FLUtils.hideKeyboard(activity, profilPrenomEditText);
		this.loginToFacebook();
	}
	
    private void showAlert(String title, String message) {
	
	    // Built on the activity, so it can still be shown after EditTask has navigated away from
	    // this fragment.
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
	
	/**
	 * Resolves a gallery URI to a file path through the media DATA column. It returns null when
	 * the query gives no cursor or no row. The cursor is managed by the activity and closed with it.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		
		String[] proj = { MediaStore.Images.Media.DATA };
		String path = null;
		// The cursor is null when the provider returns none; getColumnIndexOrThrow throws if the
		// provider has no DATA column.
		Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
		
		if (cursor != null) {
			
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			
			if (cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
			
		}
		
		return path;
	}
	
    private File getTmpFile() {
        
    	// The directory is created on demand, and the same tmp.png name is reused, so each capture
    	// overwrites the previous one.
    	File dir = new File(FLUtils.TMP_PATH);
 
        if (!dir.exists()) {
        	
            dir.mkdirs();
            
        }
        
        File file = new File(FLUtils.TMP_PATH + "tmp.png");
 
        if (!file.exists()) {
        	
	        try {
	        	
	            // A failure to create the file is only logged; the file object is returned either
	            // way.
	            file.createNewFile();
	            
	        } catch (IOException ee) {
	        	
	        	ee.printStackTrace();
	        	
	        }
	        
        }

        return file;
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// The camera case reads the path saved before launch, since the capture was written to
		// EXTRA_OUTPUT. The gallery case needs the returned intent and resolves its URI to a path,
		// falling back to the URI's own path when the media query gives nothing.
		if (requestCode == PICK_FROM_CAMERA
				|| requestCode == PICK_FROM_FILE)
		{
			String path = null;
		    
			if (requestCode == PICK_FROM_CAMERA)
			{
				path = mImageCaptureUri.getPath();							
			}
			else
			{
				if (data == null)
				{
					return;
				}
				
				mImageCaptureUri = data.getData();
				path = getRealPathFromURI(mImageCaptureUri);
				
				if (path == null) {
					
					path = mImageCaptureUri.getPath();
					
				}
			}

			if (path != null && path != "")
			{
				
				// The angle stays 0 when the EXIF tag is absent, normal, of another value, or the
				// file cannot be read.
				int angle = 0;

				ExifInterface exif;
				
				try {
					
					exif = new ExifInterface(path);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						
						angle = 90;
						
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						
						angle = 180;
						
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						
						angle = 270;
						
					}
					
				} catch (IOException e) {
					
					Log.v("FLProfilFragment", "Can't read exif " + e.getMessage());
					
				}
				
				try {
				
					Bitmap bitmap;
			        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	
				    bitmap = FLUtils.loadResizedBitmap(path, 300, 300, false);
				    
					int heightBitmap = bitmap.getHeight();
					int widthBitmap = bitmap.getWidth();
					
					// crop to a centered 300x300 square
					if (widthBitmap >= 300 && heightBitmap >= 300)
					{
						// Landscape, e.g. 400x300: marginX = 50, marginY = 0, so columns 50 to 349
						// are kept.
						if (widthBitmap > heightBitmap)
						{
							int marginX = (bitmap.getWidth()-300)/2;
							int marginY = (bitmap.getHeight()-300);
							if (marginY > 0) {
								marginY = marginY / 2;
							} else {
								marginY = 0;
							}
							bitmap = Bitmap.createBitmap(bitmap, marginX, marginY, 300, 300, null, false);
						}
						else if (widthBitmap < heightBitmap)
						{
							int marginX = (bitmap.getWidth()-300);
							int marginY = (bitmap.getHeight()-300)/2;
							if (marginX > 0) {
								marginX = marginX / 2;
							} else {
								marginX = 0;
							}
							bitmap = Bitmap.createBitmap(bitmap, marginX, marginY, 300, 300, null, false);
						}
						else if (widthBitmap == heightBitmap)
						{
							// Square, e.g. 360x360: both margins are 30.
							int marginX = (bitmap.getWidth()-300);
							int marginY = (bitmap.getHeight()-300);
							if (marginY > 0) {
								marginY = marginY / 2;
							} else {
								marginY = 0;
							}
							
							if (marginX > 0) {
								marginX = marginX / 2;
							} else {
								marginX = 0;
							}
							bitmap = Bitmap.createBitmap(bitmap, marginX, marginY, 300, 300, null, false);
						}
					}
					
					//format orientation
					Matrix matrix = new Matrix();
					// Rotation runs after cropping, so a 300x300 crop stays 300x300 at 90 or 270
					// degrees.
					matrix.postRotate(angle);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
					//fin format orientation
										
			        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bytes);
			        
			        // The local button shows the new picture and the Facebook view is hidden, and
			        // the flag sends EditTask to the button's drawing cache.
			        profilPictureImageView.setVisibility(View.GONE);
			        profilPictureButton.setVisibility(View.VISIBLE);
			        
			        profilPictureButton.setImageBitmap(bitmap);
			        
			        isFacebookAvatar = false;
				}
				catch (Exception e)
				{
				}
				
				// Runs whether or not the picture was decoded, after the bitmap is already in
				// memory.
				FLUtils.deleteTmpDirectory();
			}
		}
    }
    
	/*listener*/
	private DatePickerDialog.OnDateSetListener mDatesetListener = new DatePickerDialog.OnDateSetListener() {
		
		// monthOfYear is zero-based, so 1 is added, and month and day are padded to two digits:
		// month index 2 and day 5 give "03" and "05", joined after the year for the yyyyMMdd
		// parse.
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			String monthText;
			
			String yearText = String.valueOf(year);
			
            if ((monthOfYear + 1) < 10)
            {
            	monthText = "0" + String.valueOf((monthOfYear + 1));
            }
            else
            {
            	monthText = String.valueOf((monthOfYear + 1));
            }
            
            String dayText = null;
            
            if (dayOfMonth < 10) {
            	
            	dayText = "0" + String.valueOf(dayOfMonth);
            	
            } else {
            	
            	dayText = String.valueOf(dayOfMonth);
            	
            }
            
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            
            try {
            	
    			currentDate = dateFormatter.parse(yearText + monthText + dayText);
    			
            } catch (Exception e) {
            	
            	// A parse failure falls back to the current moment.
            	currentDate = new Date();
            	
            }
            
            // The text shows day, full month name and year in the default locale; EditTask only
            // compares this text with the placeholder and sends currentDate itself.
            dateFormatter = new SimpleDateFormat("dd MMMM yyyy");
            
            profilDateTextView.setText(dateFormatter.format(currentDate));
            profilDateTextView.setTextColor(getResources().getColor(R.color.dark_gray));
            
        }
	};
	
    /**
     * The fields carry values from onPreExecute, which reads the views, to doInBackground, which
     * converts them and makes the request, to onPostExecute, which reports the result.
     */
    private class EditTask extends FLAsyncTask {
    	
		String prenom = "";
		String nom = "";
		String genre = "";
		String birth = "";

		/**
		 * Drawing cache of whichever avatar view isFacebookAvatar selects; it is passed to
		 * editProfil as the picture.
		 */
		Bitmap bitmap;

    	/**
    	 * Stays null when the request throws; onPostExecute treats null as a failure.
    	 */
    	JSONObject editObject = null;
    	
		// The views are read on the UI thread, before the request.
		@Override
		protected void onPreExecute() {
				
				if (isFacebookAvatar) {
				
					profilPictureImageView.buildDrawingCache();
					bitmap = profilPictureImageView.getDrawingCache();
					
				} else {
					
					profilPictureButton.buildDrawingCache();
					bitmap = profilPictureButton.getDrawingCache();
					
				}
				
				prenom = profilPrenomEditText.getText().toString();
				nom = profilNomEditText.getText().toString();
				genre = profilGenreTextView.getText().toString();
    			birth = profilDateTextView.getText().toString();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				
				// Each label maps to its code, "H", "F", "T" or empty for undefined; text matching
				// none of the four labels is sent as it is.
				if (genre.contentEquals(activity.getResources().getString(R.string.homme))) {
					
					genre = "H";
					
				}
				
				if (genre.contentEquals(activity.getResources().getString(R.string.femme))) {
					
					genre = "F";
					
				}
				
				if (genre.contentEquals(activity.getResources().getString(R.string.transgenre))) {
					
					genre = "T";
					
				}

				if (genre.contentEquals(activity.getResources().getString(R.string.non_defini))) {
					
					genre = "";
					
				}
				
				// Only a date that was set is reformatted from currentDate as yyyy-MM-dd; empty
				// text or the date_naissance placeholder is left as read.
				if (birth.length() > 0 && birth.contentEquals(activity.getResources().getString(R.string.date_naissance)) == false)
				{
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					birth = dateFormatter.format(currentDate);
				}
				
				// Any exception inside this block leaves editObject null.
				editObject = FLWebservices.editProfil(activity, nom, prenom, bitmap, genre, birth, null, null);
				
			} catch (Exception e) {
				
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The loader is hidden before any branch, so it never stays on after the request.
			activity.updateLoader(false);
			
			String title;
			String message;
			
			// -1 covers a missing or unreadable status; only 0 counts as success.
			int status = -1;

			if (editObject != null)
			{
				
				
				try {
					
					if (editObject.has("status")) {
						
						status = editObject.getInt("status");
						
					} else {
						
						status = -1;
						
					}
					
				} catch (Exception e) {
					
					status = -1;					
				}
				
				if (status == 0) {
					
					// A missing or unreadable image field is stored as an empty string.
					String image = "";
					
					try {
						
						if (editObject.has("image")) {
							
							image = editObject.getString("image");
							
						} else {
							
							image = "";
							
						}
						
					} catch (Exception e) {
						
						image = "";			
					}
					
					//Storing the key and its value as the data fetched from edittext 
					
				    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				    // The stored genre is the converted code, and birth the yyyy-MM-dd form or the
				    // text as read; commit writes them synchronously on the UI thread.
				    SharedPreferences.Editor editor = prefs.edit(); 
				    editor.putString("image", image);
				    editor.putString("prenom", prenom);
				    editor.putString("nom", nom);
				    editor.putString("genre", genre);
				    editor.putString("birth", birth);
				    editor.commit(); 
				    
					title = activity.getResources().getString(R.string.profil);
					message = activity.getResources().getString(R.string.modification_succes);
					
					// Goes back only while the fragment is still added; the alert is shown in
					// either case through the activity.
					if (isAdded())
						activity.back(true);

					showAlert(title, message);
					
				} else {
					
					// A non-zero status gets the same title and message as a null response below.
					title = activity.getResources().getString(R.string.modification_impossible);
					message = activity.getResources().getString(R.string.erreur);
	
					showAlert(title, message);
				}				
				
			} else {
				
				title = activity.getResources().getString(R.string.modification_impossible);
				message = activity.getResources().getString(R.string.erreur);

				showAlert(title, message);
			}
		}
	}
}
