/*
 * Sends Google Analytics screen views and events through the EasyTracker instance for the given
 * context, prefixing the screen name or event category with "/Android_". Each hit is first echoed
 * to standard output.
 */
package galrolor.renlalor.renlalor.tracker;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class FLTracking {

	public static void trackView(Context context, String gaView){
		System.out.println("GA TRACKING : " + gaView);
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		// The screen name is set on the tracker itself, so later hits sent through the same
		// tracker carry it until it is set again.
		v3EasyTracker.set(Fields.SCREEN_NAME, "/Android_"+gaView);
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}

	public static void trackEvent(Context context, String category, String action , String label, long value){
		System.out.println("GA TRACKING EVENT category : " + category   + "  action : "+action +"  label : "+ label + "  value : "+ value);
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		v3EasyTracker.send(MapBuilder.createEvent("/Android_"+category, 
				action, label, value).build() );
	}
}
