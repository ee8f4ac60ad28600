// Stand-in for the GCM client's GCMBaseIntentService: it turns registration and message
// intents into the subclass callbacks. The push service itself is not rebuilt.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Routes registration and receive intents to the callbacks; each error goes straight to onError,
 * unlike the GCM client, which offers SERVICE_NOT_AVAILABLE to onRecoverableError and retries.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if (registrationId != null) {
                onRegistered(this, registrationId);
            } else if (error != null) {
                onError(this, error);
            } else if (unregistered != null) {
                onUnregistered(this, unregistered);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        }
    }
}
