/*
 * Checks whether a newer release of the app is published than the installed one, and tells a
 * listener if so. checkVersion starts a task whose doInBackground fetches JSON from a remote
 * market lookup keyed by the package name and keeps its "version" field. onPostExecute then
 * compares that string with the installed versionName part by part (major, then minor, then build)
 * and calls updateAvailable when the remote one is higher. Any failure along the way leaves no
 * callback. The listener is read only when the task finishes, so it must be set by then to be
 * notified.
 */
package galrolor.renlalor.renlalor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLCheckVersion {

	public interface FLCheckVersionListener{

		public void updateAvailable(FLCheckVersion checkVersionTask);
	}

	private FLCheckVersionListener onCheckVersionListener;

	public FLCheckVersionListener getOnCheckVersionListener() {
		return onCheckVersionListener;
	}

	public void setOnCheckVersionListener(
			FLCheckVersionListener onCheckVersionListener) {
		this.onCheckVersionListener = onCheckVersionListener;
	}

	private static final String APP_VERSION_URL = "https://androidquery.appspot.com/api/market?app=";

	public void checkVersion(Context context){
		GetCurrentVersionTask  getCurrentVersionTask = new GetCurrentVersionTask();
		getCurrentVersionTask.setContext(context);
		getCurrentVersionTask.startTask();	
	}

	/**
	 * Returns the remote version string, or an empty string when the response is empty, has no
	 * "version" key, or any step throws.
	 */
	private static String getCurrentVersion(Context context) {
		String currentVersion = "";
		PreferenceManager.getDefaultSharedPreferences(context);
		try {
			HttpResponse httpResponse=FLWebservices.callHttp(APP_VERSION_URL + context.getPackageName(),null);
			BufferedReader rd = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent() ));
			StringBuilder sb = new StringBuilder();
			String lineString =  null;
			while ((lineString = rd.readLine()) != null)
				sb.append( lineString );
			String responseString = sb.toString();
			if ((responseString != null) &&(responseString.length()>0)) {
				JSONObject responseJSON=new JSONObject(responseString);
				if (responseJSON.has("version")){
					currentVersion=responseJSON.getString("version");
				}
			}
		} catch (Exception e)
		{
		}
		return currentVersion;
	}

	private class GetCurrentVersionTask extends FLAsyncTask{

		private String currentVersion = "";
		private Context context;
		
		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				currentVersion = getCurrentVersion(context);
			}catch (Exception e){

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// An empty version means the fetch produced nothing usable, so no comparison is made.
			int length = currentVersion.length();  
			try {
				if(length > 0){
					boolean newVersion = false;
					// Splitting is on a literal dot; e.g. remote "2.1.0" against installed "2.0.5"
					// ties on major 2, then minor 1 > 0 sets newVersion, and build parts are never
					// read.
					String[]  versionTab = currentVersion.split("\\.");
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					String[]  appVersionTab = pInfo.versionName.split("\\.");

					if((versionTab.length > 0) && (appVersionTab.length > 0)){

						// A non-numeric part such as "2b" makes parseInt throw; the catch at the
						// end swallows it and no update is reported.
						int majorVersionInt = Integer.parseInt(versionTab[0]);
						int majorAppVersionInt = Integer.parseInt(appVersionTab[0]);

						if(majorVersionInt > majorAppVersionInt){
							newVersion = true;
						}else if(majorVersionInt == majorAppVersionInt){
							//Same major version number
							if(versionTab.length > 1){
								
								//Minor version exist
								if(appVersionTab.length > 1){
									int minorVersionInt = Integer.parseInt(versionTab[1]);
									int minorAppVersionInt = Integer.parseInt(appVersionTab[1]);

									if(minorVersionInt > minorAppVersionInt){
										newVersion = true;
									}else if(minorVersionInt == minorAppVersionInt){
										//Same minor version number

										if(versionTab.length > 2){
											//Build version exist
											
											if(appVersionTab.length > 2){
												int buildVersionInt = Integer.parseInt(versionTab[2]);
												int buildAppVersionInt = Integer.parseInt(appVersionTab[2]);

												if(buildVersionInt > buildAppVersionInt){
													newVersion = true;
												}
											}else{
												// The remote version has a build part that the
												// installed one lacks, e.g. "1.2.3" against "1.2",
												// and this counts as newer.
												newVersion = true;
											}
										}
									}
								}else{
									// The remote version has a minor part that the installed one
									// lacks, e.g. "1.1" against "1", and this counts as newer; "1"
									// against "1.1" stays false.
									newVersion = true;
								} 
							}
						}
					}
					
					if(newVersion){
						// Passes the outer checker, so the listener knows which instance fired.
						onCheckVersionListener.updateAvailable(FLCheckVersion.this);
					}
				}	
			}catch (Exception e) {}
		}
	}
}
