// Stand-in for the video ad library's SASVideoUtil: the debug/latest player switches and logging.
package com.smartadserver.android.videolibrary;

public class SASVideoUtil {

    /** Use the development ad player server (and no web cache). */
    public static boolean debugModeEnabled = false;

    /** Use the latest ad player version instead of the current one. */
    public static boolean latestModeEnabled = false;

    public static class Log {
        public static void d(String tag, String message) {
            android.util.Log.d(tag, message);
        }
    }
}
