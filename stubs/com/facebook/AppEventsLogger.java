// Stand-in for the Facebook SDK 3 AppEventsLogger: app activation events are accepted and not sent.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
