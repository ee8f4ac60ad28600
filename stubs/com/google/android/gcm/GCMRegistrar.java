// Stand-in for the GCM client's GCMRegistrar. The push service is not rebuilt: registering
// gives this install a random id, kept in the app's preferences, and hands it to the app's
// GCMIntentService as GCM would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    /** Any device runs the stand-in, so there is nothing to check. */
    public static void checkDevice(Context context) {
    }

    /** No GCM receiver or permission is needed by the stand-in, so there is nothing to check. */
    public static void checkManifest(Context context) {
    }

    /** The stored registration id, or "" when this install is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        prefs(context).edit().putString("regId", registrationId).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra("registration_id", registrationId);
        context.startService(intent);
    }
}
