package galrolor.renlalor.renlalor.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.QueriesLibrary;
import galrolor.renlalor.renlalor.views.FLBrowserView;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLUtils {

	public static boolean fromShare = false;
	public static boolean fromBack = false;

	public static String TMP_PARENT;
	public static String TMP_PATH;
	
	public static int kAdFrequency = 7;
	public static int kNotationOuverture = 20;
	public static volatile boolean baseIsLocked = false;
	public static int kNewsPadding = 4;
	public static int kShadowSize = 2;
	
	public static String appBundle = "";
	public static String idApp = "";
	
	public static final int NEWS_LIMIT = 20;
	
	public static int sizeMax = 150;
	public static int sizeMin = 50;
	
	public static float currentRatio = 1.0f;
	
	/**
	 * Enumeration type of layout.
	 */
	public enum LayoutType {
		FrameLayout,
		RelativeLayout,
		LinearLayout,
		GridLayout,
		ViewGroupLayout
	}

	/**
	 * Enumeration type source of the article view.
	 */
	public static enum FLArticleViewSource {
		FLArticleViewSourceTimeline,
		FLArticleViewSourceKeyword,
		FLArticleViewSourceTop3,
		FLArticleViewSourcePush,
		FLArticleViewSourceALireEgalement
	}
	
	/**
	 * Init app constant's values.
	 */
	public static void initConstant (Context context) {
		// Must run before any use of the temporary paths, which stay null until then.
		appBundle = context.getResources().getString(R.string.app_bundle);
		idApp = context.getResources().getString(R.string.id_app);
		QueriesLibrary.DB_PATH = context.getDatabasePath(appBundle).getParent() + "/";
		// Paths end with a slash so file names can be appended directly, as getTmpFile does with
		// "tmp.png".
		TMP_PARENT = Environment.getExternalStorageDirectory() + "/" + appBundle + "/";
		TMP_PATH = TMP_PARENT + "img/";
	}

	/**
	 * Waits in 100 ms steps while baseIsLocked is set, then sets it: one step for all threads, so
	 * two callers never take the flag together. The holder clears it when done.
	 */
	public static synchronized void lockBase () {
		while (baseIsLocked) {
			SystemClock.sleep(100);
		}
		baseIsLocked = true;
	}

	/**
	 * Delete the temporary directory. 
	 */
	public static void deleteTmpDirectory () {
		// The img folder is emptied and removed first, because a directory is deleted only once it
		// is empty. Only direct files are removed, not nested folders. TMP_PATH and TMP_PARENT
		// must have been set by initConstant.
		File tmpDirectory = new File(TMP_PATH);
		if (tmpDirectory.exists()) {
			if (tmpDirectory.listFiles().length > 0) {
				for (File f : tmpDirectory.listFiles()) {
					f.delete();
				}
			}
			tmpDirectory.delete();
		}
		tmpDirectory = new File(TMP_PARENT);
		if (tmpDirectory.exists()) {
			if (tmpDirectory.listFiles().length > 0) {
				for (File f : tmpDirectory.listFiles()) {
					f.delete();
				}
			}
			tmpDirectory.delete();
		}
	}

	/**
	 * Hide the keyboard from layout.
	 * @param activity Activity : reference of the root view class;
	 * @param layout LinearLayout : layout whose edit texts lose the keyboard.
	 */
	public static void hideKeyboardInLayout (Activity activity, LinearLayout layout) {
		// Only direct children are checked, so edit texts inside nested layouts keep the keyboard.
		if (null != layout && layout.getChildCount() > 0) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (layout.getChildAt(i) instanceof EditText)
					hideKeyboard(activity, (EditText)layout.getChildAt(i));
			}
		}
	}

	/**
	 * Hide the keyboard from edit text.
	 * @param context Context : context from which the method is called;
	 * @param editText EditText : edit text with the focus.
	 */
	public static void hideKeyboard (Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Returns the MD5 hash of the string as hexadecimal.
	 * @param strSrc String : The string to hash.
	 */
	public static final String md5(final String strSrc) throws NoSuchAlgorithmException {
		final char hexdigits[] = {'0', '1', '2', '3','4', '5', '6', '7','8', '9', 'a','b', 'c', 'd', 'e', 'f' };
		byte[] bTemp;
		byte[] bResult;
		// Uses the platform default charset, so the same text gives the same hash only where that
		// charset matches.
		bTemp = strSrc.getBytes();
		MessageDigest mDigest = MessageDigest.getInstance("MD5");
		mDigest.update(bTemp);
		bResult = mDigest.digest();
		char[] chrResult = new char[bResult.length * 2];
		int k = 0;
		for (int i = 0; i < bResult.length; i++) {
			byte b = bResult[i];
			// The byte is sign-extended to int before the shift, so the mask keeps only the high
			// nibble. For 0xAB (-85) this gives index 10, 'a', and the next line gives 11, 'b'.
			chrResult[k++] = hexdigits[b  >>> 4 & 0xf];
			chrResult[k++] = hexdigits[b & 0xf];
		}
		return new String(chrResult);
	}

	/**
	 * Returns true if the string has email format.
	 * @param emailAddress String : The string formatted email.
	 */
	public static boolean isValidEmailAddress(String emailAddress) {
        String emailRegEx = "^[\\w\\-+]([\\.\\w\\-+]*[\\w\\-+])?@([\\w\\-]+\\.)+[A-Z]{2,}$";
		Pattern pattern = Pattern.compile(emailRegEx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

	/**
	 * Returns the string with base 64 encoding from a file.
	 * @param file File : file encode.
	 */
	public static String base64 (File file) {
		String encodedImage = "";
		if (file.exists()) {
			// The length is cast to int, and one read call fills the buffer. If reading fails, the
			// buffer keeps its zeros and is still encoded. An empty string comes back only when
			// the file does not exist.
			int filesLenght = (int)file.length();
			byte[] bytes = new byte[filesLenght];
			try {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(bytes, 0, bytes.length);
				buf.close();
			} catch (FileNotFoundException e) {
				Log.v("FLUtils", "FileNotFoundException : " + e.getMessage());
			} catch (IOException e) {
				Log.v("FLUtils", "IOException : " + e.getMessage());
			}
			byte[] encodeFile = Base64.encode(bytes, Base64.DEFAULT);
			encodedImage = new String(encodeFile);
		}
		return (encodedImage);
	}

	/**
	 * Returns the string with base 64 encoding from bitmap.
	 * @param bitmap Bitmap : picture encode.
	 */
	public static String base64 (Bitmap bitmap) {
		String encodedImage = "";
		if (bitmap != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			// Base64.DEFAULT inserts line breaks in long output, as it does in the File overload.
			encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
		}
		return (encodedImage);
	}

	/**
	 * Returns the value multiplied by the screen density.
	 * @param context Context : context from which the activity is calling;
	 * @param value int : value to scale;
	 */
	public static int getValueInDP (Context context, int value) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The product is truncated: 15 at density 1.5 gives 22.
		return (int)(value * scale);
	}

	/**
	 * Returns the string value of the json object.
	 * @param jsonObject JSONObject : json object;
	 * @param key String : key to get;
	 */
	public static String getStringValueFromJSON (JSONObject jsonObject, String key) {
		String value = "";
		try {
			// A missing key, a value the library cannot convert, or a null jsonObject all give the
			// default, since every exception is swallowed. The same holds for the getters below,
			// with defaults of 0, false or null.
			if (jsonObject.has(key)) {
				value = jsonObject.getString(key);
			}
			else {
				value = "";
			}
		}
		catch (Exception e) {}
		return (value);
	}

	/**
	 * Returns the int value of the json object.
	 * @param jsonObject JSONObject : json object;
	 * @param key String : key to get;
	 */
	public static int getIntValueFromJSON (JSONObject jsonObject, String key) {
		int value = 0;
		try {
			if (jsonObject.has(key)) {
				value = jsonObject.getInt(key);
			}
			else {
				value = 0;
			}
		}
		catch (Exception e) {}
		return (value);
	}

	/**
	 * Returns the double value of the json object.
	 * @param jsonObject JSONObject : json object;
	 * @param key String : key to get;
	 */
	public static double getDoubleValueFromJSON (JSONObject jsonObject, String key) {
		double value = 0;
		try {
			if (jsonObject.has(key)) {
				value = jsonObject.getDouble(key);
			}
			else {
				value = 0;
			}
		}
		catch (Exception e) {}
		return (value);
	}

	/**
	 * Returns the long value of the json object.
	 * @param jsonObject JSONObject : json object;
	 * @param key String : key to get;
	 */
	public static long getLongValueFromJSON (JSONObject jsonObject, String key) {
		long value = 0;
		try {
			if (jsonObject.has(key)) {
				value = jsonObject.getLong(key);
			}
			else {
				value = 0;
			}
		}
		catch (Exception e) {}
		return (value);
	}

	/**
	 * Returns the boolean value of the json object.
	 * @param jsonObject JSONObject : json object;
	 * @param key String : key to get;
	 */
	public static boolean getBooleanValueFromJSON (JSONObject jsonObject, String key) {
		boolean value = false;
		try {
			if (jsonObject.has(key)) {
				value = jsonObject.getBoolean(key);
			}
			else {
				value = false;
			}
		}
		catch (Exception e) {}
		return (value);
	}

	/**
	 * Returns the json object from another json object.
	 * @param jsonObject JSONObject : json object from which the value will be return;
	 * @param key String : key to get;
	 */
	public static JSONObject getJSONObjectFromJSON (JSONObject jsonObject, String key) {
		JSONObject value = null;
		try {
			if (jsonObject.has(key)) {
				value = jsonObject.getJSONObject(key);
			}
			else {
				value = null;
			}
		}
		catch (Exception e) {}
		return (value);
	}

	/**
	 * Returns the json array from another json object.
	 * @param jsonObject JSONObject : json object from which the value will be return;
	 * @param key String : key to get;
	 */
	public static JSONArray getJSONArrayFromJSON (JSONObject jsonObject, String key) {
		JSONArray value = null;
		try {
			if (jsonObject.has(key)) {
				value = jsonObject.getJSONArray(key);
			}
			else {
				value = null;
			}
		}
		catch (Exception e) {}
		return (value);
	}
	
	/**
	 * Call a webPage in Webview
	 * @param appContext FLMainActivity
	 * @param url String (url of the page)
	 */
	public static void webAction (FLMainActivity appContext, String url) {
		String currentUrl = url;
		if (!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://")) {
			currentUrl = "http://" + currentUrl;
		}
		RelativeLayout.LayoutParams params;
		// MATCH_PARENT for both sides, so the browser fills the popup.
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		final FLBrowserView browserView = new FLBrowserView (appContext, currentUrl);
		browserView.setLayoutParams(params);
		appContext.showPopupVertically(true, browserView);
	}
	
	/**
	 * Call a webPage in Webview
	 * @param appContext FLMainActivity
	 * @param url String (url of the page)
	 * @param news FLNews (news linked to the page)
	 */
	public static void webAction (FLMainActivity appContext, String url, FLNews news) {
		String currentUrl = url;
		if (!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://")) {
			currentUrl = "http://" + currentUrl;
		}
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		final FLBrowserView browserView = new FLBrowserView (appContext, currentUrl, news);
		browserView.setLayoutParams(params);
		appContext.showPopupVertically(true, browserView);
	}
	
	/**
	 * Check if the camera is available.
	 * @param context Context reference
	 */
	public static boolean isCameraAvailable (Context context) {
		// Any camera counts, front or back.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Get the image id from the string in drawable folder.
	 * @param context Context reference
	 * @param pDrawableName String (image name in the drawable folder)
	 */
	public static int getDrawableResourceByName (Context context, String pDrawableName) {
		String packageName = context.getPackageName();
		int resId = 0;
		try {
			// getIdentifier returns 0 when no drawable has that name.
			resId = context.getResources().getIdentifier(pDrawableName, "drawable", packageName);
		}
		catch (Exception e) {

		}
		return resId;
	}
	
	/**
	 * Load the resized bitmap.
	 * @param filename String : file path;
	 * @param width int : width;
	 * @param height int : height;
	 * @param exact boolean : exact size or not.
	 */
	public static Bitmap loadResizedBitmap (String filename, int width, int height, boolean exact) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		BitmapFactory.decodeFile(filename, options);
		// A missing or undecodable file leaves both bounds at zero or less, and null is returned.
		if (options.outHeight > 0 && options.outWidth > 0) {
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;
			// Grows the sample size while both decoded sides would still exceed the target, and
			// the decrement below steps back one. For 1000x800 into 200x200 the loop stops at 4
			// (250x200), so decoding uses 3, about 333x266.
			while (options.outWidth / options.inSampleSize > width && options.outHeight / options.inSampleSize > height) {
				options.inSampleSize++;
			}
			// If the image is already no bigger than the target on one side, the loop never runs
			// and this leaves 1, a full-size decode.
			options.inSampleSize--;
			bitmap = BitmapFactory.decodeFile(filename, options);
			// Stretches to the exact size without keeping the aspect ratio. This is skipped when
			// either target side is zero or negative.
			if (null != bitmap && exact && width > 0 && height > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);	             
			}
		}
		return bitmap;
	}
	
	/**
	 * Get the real path of the image from uri
	 * @param context Context : context from which the activity is calling;
	 * @param contentUri Uri : uri
	 */
	public static String getRealPathFromURI (Activity context, Uri contentUri) {
		String result = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle. A null or empty cursor gives
		// a null result.
		Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				result = cursor.getString(column_index);
			}
		}
		return result;
	}
	
	/**
	 * Get the temporary file
	 */
	public static File getTmpFile () {
		File tmpDirectory = new File(TMP_PATH);
		if (!tmpDirectory.exists()) {
			tmpDirectory.mkdirs();
		}
		// Every caller gets the same tmp.png, so a new image overwrites the previous one. If
		// creation fails, the File is still returned.
		File tmpFile = new File(TMP_PATH + "tmp.png");
		if (!tmpFile.exists()) {
			try {
				tmpFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tmpFile;
	}
	
	/**
	 * Builds the share texts off the main thread, then opens a chooser. news and activity must be
	 * set before startTask.
	 */
	public static class ShareTask extends FLAsyncTask {
		FLMainActivity activity;
		FLNews news;
		String url;
		
		/**
		 * @return the news
		 */
		public FLNews getNews() {
			return news;
		}

		/**
		 * @param news the news to set
		 */
		public void setNews(FLNews news) {
			this.news = news;
		}

		/**
		 * @return the activity
		 */
		public FLMainActivity getActivity() {
			return activity;
		}

		/**
		 * @param activity the activity to set
		 */
		public void setActivity(FLMainActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Prefers the editor's message URL when it is non-empty, otherwise the article
				// link, and passes either to the shortener. If anything throws, url keeps its last
				// value, which may be the unshortened link or null.
				if (news.getEditor().getMessageUrl().length() > 0) {
		        	url = news.getEditor().getMessageUrl();
		        }
		        else {
		        	url = news.getLink();
		        }
				url = FLWebservices.shorten(activity, url);
			}
			catch (Exception e) {
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result) {
			String tmpContentEmail = "";
			tmpContentEmail += news.getTitle();
			tmpContentEmail += "\n";
			tmpContentEmail += url;
			tmpContentEmail += "\n";
			tmpContentEmail += "\n";
			tmpContentEmail += "Télécharger l'application " + activity.getResources().getString(R.string.app_name) + " sur iPhone, iPad et Android";
			tmpContentEmail += "\n";
			tmpContentEmail += activity.getResources().getString(R.string.website);
			final String contentEmail = tmpContentEmail;
			final String subject = "À LIRE : " + news.getTitle();
			String tmpGenericApps = "";
			tmpGenericApps += news.getTitle();
			tmpGenericApps += "\n";
			tmpGenericApps += "via l'application #" + activity.getResources().getString(R.string.app_name);
			tmpGenericApps += "\n";
			tmpGenericApps += url;
			final String contentGeneric = tmpGenericApps;
			final Intent emailIntent = new Intent();
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_TEXT, contentEmail);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.setType("message/rfc822");
			PackageManager pm = activity.getPackageManager();
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The chooser is built on the rfc822 email intent. The text/plain query below only
			// supplies the extra entries.
			Intent openInChooser = Intent.createChooser(emailIntent, activity.getResources().getString(R.string.partager));

			final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
			List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
			for (int i = 0; i < resInfo.size(); i++) {
				// Extract the label, append it, and repackage it in a LabeledIntent
				ResolveInfo ri = resInfo.get(i);
				String packageName = ri.activityInfo.packageName;
				// Only the built-in email app narrows the main email intent. Each package matched
				// below becomes a separate LabeledIntent, shown as an extra chooser entry.
				if(packageName.contains("android.email")) {
					emailIntent.setPackage(packageName);
				} else if(packageName.contains("twitter") || packageName.contains("facebook.katana") ||
						packageName.contains("android.gm") || packageName.contains("linkedin") || packageName.contains("android.mms") || packageName.contains("android.apps.plus")) {
					Intent targetIntent = new Intent();
					targetIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
					targetIntent.setAction(Intent.ACTION_SEND);
					targetIntent.setType("text/plain");
					// Twitter is tested before Facebook and Gmail, so a package matching several
					// names takes the first branch.
					if(packageName.contains("twitter")) {
						String twitterContent = news.getTitle() + "\nvia @" + activity.getResources().getString(R.string.twitter_name);
						twitterContent += " ";
						twitterContent += url;
						targetIntent.putExtra(Intent.EXTRA_TEXT, twitterContent);
					} else if(packageName.contains("facebook")) {
						// Only the link is shared with Facebook
						targetIntent.setType("text/plain");
						// Uses the raw article link, not the shortened url from the background
						// step.
						targetIntent.putExtra(Intent.EXTRA_TEXT, news.getLink());
					} else if(packageName.contains("android.gm")) {
						targetIntent.setType("text/html");
						targetIntent.putExtra(Intent.EXTRA_TEXT, contentEmail);
						targetIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					} else if(packageName.contains("mms")) {
						String mmsContent = news.getTitle();
						mmsContent += "\n";
						mmsContent += url;
						mmsContent += "\n";
						mmsContent += "Télécharger l'application " + activity.getResources().getString(R.string.app_name) + " sur iPhone, iPad et Android";
						mmsContent += "\n";
						mmsContent += activity.getResources().getString(R.string.website);
						targetIntent.setType("image/gif");
						targetIntent.putExtra("sms_body", mmsContent);
					} else {
						targetIntent.setType("text/*");
						targetIntent.putExtra(Intent.EXTRA_TEXT, contentGeneric);
					}
					intentList.add(new LabeledIntent(targetIntent, packageName, ri.loadLabel(pm), ri.icon));
				}
			}

			LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
			openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
			// Set before the chooser starts so the activity can tell, when it resumes, that it is
			// coming back from sharing. The result arrives with request code 999.
			fromShare = true;
			activity.startActivityForResult(openInChooser, 999);
		}
	}
	
	/**
	 * Share the article to other applications
	 * @param activity FLMainActivity
	 * @param news FLNews (article to share)
	 */
	public static void shareNews (final FLMainActivity activity, final FLNews news) {
		ShareTask shareTask = new ShareTask();
		shareTask.setNews(news);
		shareTask.setActivity(activity);
		shareTask.startTask();
	}
	
	/**
	 * @return model of the device if it starts with the manufacturer, else the manufacturer
	 */
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // For manufacturer "samsung" and model "SM-G900" this returns "Samsung". For model "samsung
	  // x" it returns "Samsung x".
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) ;
	  }
	}
	
	/**
	 * @return model of the device
	 */
	public static String getDeviceModel() {
	  return Build.MODEL;
	}
	
	/**
	 * 
	 * @param s
	 * @return capitalize the parameter
	 */
	public static String capitalize(String s) {
	  // Only the first character changes. Null or empty input gives "".
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  } 
	}
	
	/**
	 * Calculate the scale according to the device
	 * @param baseSize baseSize of the element
	 * @param twoColumns displays columns
	 * @return scale of the parameter
	 */
	public static int screenRatio(Activity activity, float baseSize, boolean twoColumns) {
		float scale = 1.0f;
		// Normal and small screens keep 1. Large gives 1.75 for one column, and xlarge gives 2.5
		// for one column and 1.25 for two. For baseSize 15 on a large screen with one column, 15 *
		// 1.75 = 26.25 is returned as 26.
		if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			scale = 1.f;
		} else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (twoColumns) {
				scale = 1.f;
			} else {
				scale = 1.75f;
			}
		} else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if (twoColumns) {
				scale = 1.25f;
			} else {
				scale = 2.5f;
			}
		}
		return (int)(baseSize * scale);
	}
	
	/**
	 * Scale view according ratio
	 * @param activity Base activity of the view
	 * @param view View to scale
	 * @param twoColumns displays columns
	 * @param layoutType layout type of the view
	 */
	public static void scaleView(Activity activity, View view, LayoutType layoutType, boolean twoColumns) {
		// Only positive sizes are scaled, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) stay as they
		// are. Each call multiplies again, so a view must be scaled only once.
		if (view.getLayoutParams().width > 0) {
			view.getLayoutParams().width = screenRatio(activity, view.getLayoutParams().width, twoColumns);
		}
		if (view.getLayoutParams().height > 0) {
			view.getLayoutParams().height = screenRatio(activity, view.getLayoutParams().height, twoColumns);
		}
		// EditText padding keeps its original size.
		if (!(view instanceof EditText)) {
			view.setPadding(screenRatio(activity, view.getPaddingLeft(), twoColumns), 
					screenRatio(activity, view.getPaddingTop(), twoColumns), 
					screenRatio(activity, view.getPaddingRight(), twoColumns), 
					screenRatio(activity, view.getPaddingBottom(), twoColumns));
		}
		// The cast must match the view's real layout params, or a ClassCastException is thrown.
		// GridLayout and ViewGroupLayout leave the margins unchanged.
		switch (layoutType) {
		case FrameLayout:
			((FrameLayout.LayoutParams)view.getLayoutParams()).topMargin = screenRatio(activity, ((FrameLayout.LayoutParams)view.getLayoutParams()).topMargin, twoColumns);
			((FrameLayout.LayoutParams)view.getLayoutParams()).bottomMargin = screenRatio(activity, ((FrameLayout.LayoutParams)view.getLayoutParams()).bottomMargin, twoColumns);
			((FrameLayout.LayoutParams)view.getLayoutParams()).leftMargin = screenRatio(activity, ((FrameLayout.LayoutParams)view.getLayoutParams()).leftMargin, twoColumns);
			((FrameLayout.LayoutParams)view.getLayoutParams()).rightMargin = screenRatio(activity, ((FrameLayout.LayoutParams)view.getLayoutParams()).rightMargin, twoColumns);
			break;
		case RelativeLayout:
			((RelativeLayout.LayoutParams)view.getLayoutParams()).topMargin = screenRatio(activity, ((RelativeLayout.LayoutParams)view.getLayoutParams()).topMargin, twoColumns);
			((RelativeLayout.LayoutParams)view.getLayoutParams()).bottomMargin = screenRatio(activity, ((RelativeLayout.LayoutParams)view.getLayoutParams()).bottomMargin, twoColumns);
			((RelativeLayout.LayoutParams)view.getLayoutParams()).leftMargin = screenRatio(activity, ((RelativeLayout.LayoutParams)view.getLayoutParams()).leftMargin, twoColumns);
			((RelativeLayout.LayoutParams)view.getLayoutParams()).rightMargin = screenRatio(activity, ((RelativeLayout.LayoutParams)view.getLayoutParams()).rightMargin, twoColumns);
			break;
		case LinearLayout:
			((LinearLayout.LayoutParams)view.getLayoutParams()).topMargin = screenRatio(activity, ((LinearLayout.LayoutParams)view.getLayoutParams()).topMargin, twoColumns);
			((LinearLayout.LayoutParams)view.getLayoutParams()).bottomMargin = screenRatio(activity, ((LinearLayout.LayoutParams)view.getLayoutParams()).bottomMargin, twoColumns);
			((LinearLayout.LayoutParams)view.getLayoutParams()).leftMargin = screenRatio(activity, ((LinearLayout.LayoutParams)view.getLayoutParams()).leftMargin, twoColumns);
			((LinearLayout.LayoutParams)view.getLayoutParams()).rightMargin = screenRatio(activity, ((LinearLayout.LayoutParams)view.getLayoutParams()).rightMargin, twoColumns);
			break;
		default:
			break;
		}
		if (view instanceof TextView) {
			((TextView)view).setPaintFlags(((TextView)view).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, screenRatio(activity, (int)((TextView)view).getTextSize(), twoColumns));
		}
		else if (view instanceof EditText) {
			((EditText)view).setPaintFlags(((EditText)view).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, screenRatio(activity, (int)((EditText)view).getTextSize(), twoColumns));
		}
	}
	
	/**
	 * Return true if the device is a tablet.
	 */
	public static boolean isTablet(Context context) {
	    // SCREENLAYOUT_SIZE_XLARGE is above LARGE, so large screens count as tablets too.
	    return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
}
