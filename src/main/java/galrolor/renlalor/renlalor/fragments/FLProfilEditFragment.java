/*
 * Lets the user edit their profile: the fields and the picture are filled from the default
 * SharedPreferences, and a new picture can be taken with the camera or picked from the gallery.
 * The picture is cropped and rotated, then shown in the picture button. On OK, the pseudo and
 * email are checked and EditTask sends all the fields together with the button's drawing cache.
 * The URI chosen in pictureAction is kept in mImageCaptureUri until onActivityResult reads it. On
 * status 0 the same preference keys that reloadDatas reads are overwritten.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLProfilEditFragment extends Fragment {

	/**
	 * Set in onAttach by casting the host, so the host must be an FLMainActivity or a
	 * ClassCastException is thrown; every later method uses it for the nav bar, resources and
	 * preferences.
	 */
	private FLMainActivity activity;
	private EditText profilEditPseudoEditText;
	private EditText profilEditNomEditText;
	private EditText profilEditPrenomEditText;
	private EditText profilEditEmailEditText;
	/**
	 * Set to the temp file before the camera is launched so onActivityResult can find the photo's
	 * path; a gallery result replaces it with the picked content URI.
	 */
	private Uri mImageCaptureUri;
	private ImageView profilEditPictureButton;
	private ImageLoader imageLoader;
	/**
	 * Request codes that onActivityResult matches; results with any other code are ignored.
	 */
	private final int PICK_FROM_CAMERA = 2;
	private final int PICK_FROM_FILE = 3;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profil_edit, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: construct assigns the view fields and imageLoader must exist before
		// reloadDatas uses both.
		this.imageLoader = new ImageLoader(activity);
		construct();
		initNavbar();
		reloadDatas();
	}
		
	/**
	 * Reads the keys image, prenom, nom, pseudo and email with empty-string defaults; EditTask
	 * writes these same keys after a successful save, so this screen shows the last saved values.
	 */
	private void reloadDatas(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		String image = settings.getString("image","");
		String prenom = settings.getString("prenom", "");
		String nom = settings.getString("nom", "");
		String pseudo = settings.getString("pseudo", "");
		String email = settings.getString("email", "");
		
		imageLoader.DisplayImage(image, profilEditPictureButton,R.drawable.picture_button);
		profilEditPrenomEditText.setText(prenom);
		profilEditNomEditText.setText(nom);
		profilEditPseudoEditText.setText(pseudo);
		profilEditEmailEditText.setText(email);
	}
	
	/**
	 * Reconfigures the activity's shared nav bar and replaces its listeners. The OK label is
	 * uppercased with the French locale. Back leaves without saving, and OK runs validation and
	 * upload.
	 */
	public void initNavbar(){
		activity.setBackButtonHidden(false, false);
		activity.setRightTitle(getResources().getString(android.R.string.ok).toUpperCase(Locale.FRANCE));
		activity.setRightButtonHidden(false);
		activity.setShareHidden(true);
		
		activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.back(true);
			}
		});
		
		activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				okAction();
			}
		});
	}
	
	private void construct(){
		DisplayMetrics metrics = activity.getMetrics();
		// All sizes scale from the shorter screen side against a 320 base. For example, with 720
		// the header image is 720*200/320 = 450, the parent header is 720*242/320 = 544 (integer
		// division) and the picture button is 720*42/320 = 94.
		int minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		
		
		int heightImage = minWidth * 200 / 320;
		ImageView profilEditHeaderImageView = (ImageView)getView().findViewById(R.id.profilEditHeaderImageView);
		RelativeLayout.LayoutParams headerImageParam = (RelativeLayout.LayoutParams) profilEditHeaderImageView.getLayoutParams();
		headerImageParam.height = heightImage;
		profilEditHeaderImageView.requestLayout();
		
		heightImage = minWidth * 242 / 320;
		RelativeLayout profilEditParentHeader = (RelativeLayout)getView().findViewById(R.id.profilEditParentHeader);
		LinearLayout.LayoutParams headerParam = (LinearLayout.LayoutParams) profilEditParentHeader.getLayoutParams();
		headerParam.height = heightImage;
		profilEditParentHeader.requestLayout();
		
		TextView profilEditPictureTextView = (TextView)getView().findViewById(R.id.profilEditPictureTextView);
		profilEditPictureButton = (ImageView)getView().findViewById(R.id.profilEditPictureButton);
		profilEditPictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pictureAction();
			}
		});
		heightImage = minWidth * 42 / 320;
		RelativeLayout.LayoutParams pictureParam = (RelativeLayout.LayoutParams)profilEditPictureButton.getLayoutParams();
		pictureParam.height = heightImage;
		RelativeLayout.LayoutParams textParam = (RelativeLayout.LayoutParams)profilEditPictureTextView.getLayoutParams();
		textParam.height = heightImage/2;
		
		// This is the same LayoutParams object as pictureParam, so the button ends up square,
		// heightImage by heightImage, and is raised by half its height (47 in the 720 example).
		RelativeLayout.LayoutParams buttonParam = (RelativeLayout.LayoutParams)profilEditPictureButton.getLayoutParams();
		buttonParam.width = heightImage;
		buttonParam.bottomMargin = heightImage/2;
		
		profilEditPictureButton.requestLayout();
		profilEditPictureTextView.requestLayout();
		
		profilEditNomEditText = (EditText)getView().findViewById(R.id.profilEditNomEditText);
		profilEditPrenomEditText = (EditText)getView().findViewById(R.id.profilEditPrenomEditText);
		profilEditPseudoEditText = (EditText)getView().findViewById(R.id.profilEditPseudoEditText);
		profilEditEmailEditText = (EditText)getView().findViewById(R.id.profilEditEmailEditText);
	}
	
	/**
	 * Hides the soft keyboard for every field before a dialog opens or the form is submitted.
	 */
	private void hideKeyboards(){
		FLUtils.hideKeyboard(activity, profilEditNomEditText);
		FLUtils.hideKeyboard(activity, profilEditPrenomEditText);
		FLUtils.hideKeyboard(activity, profilEditPseudoEditText);
		FLUtils.hideKeyboard(activity, profilEditEmailEditText);
	}
	/**
	 * Offers the camera option only when a camera is available, so the gallery option is at index
	 * 1 or index 0. The click handler therefore compares the chosen label text, not the index.
	 */
	private void pictureAction() {
		hideKeyboards();
		final CharSequence[] items ;
		if(FLUtils.isCameraAvailable(activity)){
			items = new CharSequence[]{getResources().getString(R.string.prendre_nouvelle_photo),getResources().getString(R.string.choisir_bibliotheque)};
		}
		else{
			items = new CharSequence[]{getResources().getString(R.string.choisir_bibliotheque)};
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getResources().getString(R.string.photo_profil));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {

		    if (items[item].toString().contentEquals(getResources().getString(R.string.prendre_nouvelle_photo))) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
				// The camera writes to this temp file through EXTRA_OUTPUT, and onActivityResult
				// later reads it by path.
				File file = FLUtils.getTmpFile();
				mImageCaptureUri = Uri.fromFile(file); 

				try {
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					intent.putExtra("return-data", true);
					startActivityForResult(intent, PICK_FROM_CAMERA);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// Picks a local image through a system chooser; the result comes back with the
				// PICK_FROM_FILE code.
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
			}
		    }
		}).show();
	}
	
	/**
	 * Only pseudo and email are required; the name fields may be empty. The loader turned on here
	 * is turned off in EditTask.onPostExecute.
	 */
	private void okAction(){
		hideKeyboards();
		String pseudo = profilEditPseudoEditText.getText().toString();
		String email = profilEditEmailEditText.getText().toString();
		
		if(pseudo.length()!=0 && email.length()!=0){
			activity.updateLoader(true);
			new EditTask().startTask();
		}
		else{
			String title = getResources().getString(R.string.modification_impossible);
			String message = getResources().getString(R.string.email_pseudo_obligatoires);
			showAlert(title,message);
		}
	}
	
	/**
	 * Builds the dialog on the activity rather than the fragment, so EditTask can show it after
	 * going back.
	 */
	private void showAlert(String title, String message){
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setMessage(message)
		.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.cancel();
			}
		})
		.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	    // The camera path is the temp file's path. For a gallery pick, a null Intent returns at
	    // once; otherwise the content URI is resolved to a file path, with the URI's own path used
	    // as a fallback.
	    if (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE ) {
	    	
	    	String path = null;

	        if (requestCode == PICK_FROM_CAMERA){
	        	path = mImageCaptureUri.getPath(); 
	        }
	        else {
	        	if(data == null)
	        		return;
	        	mImageCaptureUri = data.getData();
	        	path = FLUtils.getRealPathFromURI(activity,mImageCaptureUri); 
	        	if(path == null){
	        		path = mImageCaptureUri.getPath();
	        	}
	        }
		   if(path == null || path== "")
			   return;

	    // The EXIF orientation is turned into 90, 180 or 270 degrees; any other value, or an
	    // unreadable file, leaves it at 0.
	    int rotate = 0;
		try{
		    ExifInterface exif;
		    try {
		        exif = new ExifInterface(path);
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		                rotate = 90;
		            } 
		            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		                rotate = 180;
		            } 
		            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
		                rotate = 270;
		            }  
		    } catch (IOException e) {
		    	 Log.v("FLProfilFragment","Can't read exif " + e.getMessage());
		    }
		    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    Bitmap bitmap=FLUtils.loadResizedBitmap(path, 300, 300,false);
		    int heightBitmap  = bitmap.getHeight();
		    int widthBitmap = bitmap.getWidth();
		       
		    // The image is center-cropped to 300x300 only when both sides are at least 300. For
		    // example, 400x300 gives startX = 50 and startY = 0. Smaller bitmaps are kept whole.
		    if(widthBitmap >= 300 && heightBitmap >= 300){
		    	int startX,startY;
		    	if(widthBitmap > heightBitmap){
		    		startX = (bitmap.getWidth()- 300)/2;
		    		startY = (bitmap.getHeight()- 300)>0?(bitmap.getHeight()- 300)/2:0;
		            
		            bitmap = Bitmap.createBitmap(bitmap, startX, startY,300, 300, null, false);
		        }
		        else if(widthBitmap < heightBitmap){
		        	startX = (bitmap.getWidth()- 300)>0?(bitmap.getWidth()- 300)/2:0;
		            startY = (bitmap.getHeight()- 300)/2;
		            bitmap = Bitmap.createBitmap(bitmap, startX, startY,300, 300, null, false);
		        }
		        else if(widthBitmap == heightBitmap){
		        	startX =(bitmap.getWidth()- 300)>0?(bitmap.getWidth()- 300)/2:0;
		            startY = (bitmap.getHeight()- 300)>0?(bitmap.getHeight()- 300)/2:0;
		            bitmap = Bitmap.createBitmap(bitmap, startX, startY,300, 300, null, false);
		        }
		    }
		    
		    // The rotation is applied after the crop, so the result is 300x300 or the smaller
		    // original, turned upright.
		    Matrix matrix = new Matrix(); 
		    matrix.postRotate(rotate); 

		    int width = bitmap.getWidth(); 
		    int height = bitmap.getHeight();
		    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true); 
			   
		    bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
		    // setImageResource(0) clears the earlier drawable before the new bitmap is shown.
		    // EditTask uploads this view's drawing cache, so the image shown here is the one that
		    // is sent.
		    profilEditPictureButton.setVisibility(View.VISIBLE);
		    profilEditPictureButton.setImageResource(0);
		    profilEditPictureButton.setImageBitmap(bitmap);
		} 
		catch (Exception e) {}	
	        FLUtils.deleteTmpDirectory();
	    }
	}
	
	/**
	 * Takes a snapshot of the form on the UI thread, sends it in the background, then maps the
	 * response status to an alert and, on success, to saved preferences.
	 */
	private class EditTask extends FLAsyncTask{
		String prenom = "";
		String nom = "";
		String pseudo = "";
		String email = "";
		Bitmap bitmap = null;
		JSONObject editObject = null;
		
		// The views are read on the UI thread, before the request.
		@Override
		protected void onPreExecute() {
			profilEditPictureButton.buildDrawingCache();
			bitmap = profilEditPictureButton.getDrawingCache();
			
			prenom = profilEditPrenomEditText.getText().toString();
			nom = profilEditNomEditText.getText().toString();
			pseudo = profilEditPseudoEditText.getText().toString();
			email  = profilEditEmailEditText.getText().toString();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// Any exception leaves editObject null, which leads to the generic error alert.
				editObject = FLWebservices.editProfil(activity, nom, prenom, bitmap, null, null, pseudo, email);
			} catch (Exception e) {}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			activity.updateLoader(false);
			String title="";
			String message="";
			if(editObject != null){
				// A missing or unparsable status stays at -1, which falls through to the generic
				// error.
				int status = -1;
				try{
					if(editObject.has("status"))
						status = editObject.getInt("status");
				}
				catch(Exception e){
					status = -1;
				}
				
				// Status 0 means success: a missing image value is stored as an empty string, and
				// commit writes the preferences synchronously before the alert.
				if(status == 0){
					String image = "";
					try{
						if(editObject.has("image"))
							image = editObject.getString("image");
					}
					catch(Exception e){}
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor preferencesEditor = settings.edit();
					preferencesEditor.putString("image", image);
					preferencesEditor.putString("prenom", prenom);
					preferencesEditor.putString("nom", nom);
					preferencesEditor.putString("pseudo", pseudo);
					preferencesEditor.putString("email", email);
					preferencesEditor.commit();
					
					title = activity.getResources().getString(R.string.profil);
					message = activity.getResources().getString(R.string.modification_succes);
					// Goes back, unless the user has already left this screen, before showing the alert;
					// the alert is built on the activity, so it stays up after this fragment leaves.
					if (isAdded())
						activity.back(true);
					showAlert(title, message);
					
					return;
				}
				else if(status == 4){
					title = activity.getResources().getString(R.string.modification_impossible);
					message = activity.getResources().getString(R.string.email_exist);
					showAlert(title, message);
					return;
				}
			}
			// Reached when there is no response or when the status is anything other than 0 or 4.
			title = activity.getResources().getString(R.string.modification_impossible);
			message = activity.getResources().getString(R.string.erreur);
			showAlert(title, message);
			
		}
	}
}
