/*
 * Reads and writes four boolean user settings in the app's default SharedPreferences. Each setting
 * has a named getter and setter that pass a fixed key string to the shared helpers boolForKey and
 * setBool. A getter and its setter must use the same literal key to reach the same value.
 */
package galrolor.renlalor.renlalor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FLSettingsManager  {
	
	public static boolean boolForKey(Context context, String key){
		SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
		// A key that was never stored reads as true, so every setting starts enabled until it is
		// explicitly set to false.
		return sharedPreferences.getBoolean(key, true);
	}
	
	/**
	 * The value comes before the key here; the named setters below supply the key for callers.
	 */
	public static void setBool(Context context,boolean active, String key){
		
		SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, active);
		// commit writes the change synchronously before returning, so a read right after this call
		// sees the new value.
		editor.commit();
	}
	
	public static boolean pushNotification(Context context){
		return boolForKey(context, "pushNotification");
	}
	
	public static boolean videoAutoplay(Context context){
		return boolForKey(context, "videoAutoplay");
	}
	
	public static boolean fullscreenReading(Context context){
		return boolForKey(context, "fullscreenReading");
	}
	
	public static boolean imageAnimation(Context context){
		return boolForKey(context, "imageAnimation");
	}
	
	public static void setPushNotification(Context context, boolean active){
		setBool(context, active, "pushNotification");
	}
	
	public static void setVideoAutoplay(Context context, boolean active){
		setBool(context, active, "videoAutoplay");
	}
	
	public static void setFullscreenReading(Context context, boolean active){
		setBool(context, active, "fullscreenReading");
	}
	
	public static void setImageAnimation(Context context, boolean active){
		setBool(context, active, "imageAnimation");
	}
}
