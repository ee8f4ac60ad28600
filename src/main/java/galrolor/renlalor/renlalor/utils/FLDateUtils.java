/*
 * Turns a publication date into a short "time ago" string in seconds, minutes or hours. Once a day
 * or more has passed, it falls back to a French day-and-month date.
 */
package galrolor.renlalor.renlalor.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import galrolor.renlalor.renlalor.R;

public class FLDateUtils {

	private static SimpleDateFormat dayMonthDateFormatter = null;
	
	public static String getTimeAgoString(Context context, Date publicationDate)
	{
		// The difference is truncated to whole seconds. A future date gives a negative count and
		// the a_l_instant string resource.
		int timeAgoInSeconds = (int)((new Date().getTime() - publicationDate.getTime())/1000);
		String timeAgo = "";

		if(timeAgoInSeconds < 0){
			timeAgo = context.getResources().getString(R.string.a_l_instant);
		}else if(timeAgoInSeconds < 60){
			timeAgo = timeAgoInSeconds+" sec" ; 
		}else if(timeAgoInSeconds < 3600){
			timeAgo = (timeAgoInSeconds/60)+" min" ; 
		}else if(timeAgoInSeconds < 24*3600){
			// For example, 7250 seconds is under a day and gives 7250/3600 = "2 h".
			timeAgo = (timeAgoInSeconds/3600) + " h" ; 
		}else {
			// The formatter is created on first use and reused by later calls.
			if(dayMonthDateFormatter == null){
				dayMonthDateFormatter = new SimpleDateFormat("d MMMM", Locale.FRANCE);
			}
			timeAgo = dayMonthDateFormatter.format(publicationDate);
		}
		return timeAgo;
	}
	
}
