/*
 * Receives push registration and message callbacks from the GCM client library, sends the
 * registration token to the app's web service, and turns each incoming message into a system
 * notification. A token reaches the web service by one of two paths. register() reuses a token
 * already stored by GCMRegistrar, or asks GCM for one, and the answer then arrives in
 * onRegistered. Both paths post the token from a new thread and store the result in valide.
 * onMessage copies the message, image and id extras into a SendTask, which downloads the optional
 * image in doInBackground and then builds and posts the notification in onPostExecute.
 */
package galrolor.renlalor.renlalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Random;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Token from the last onRegistered call or found by register(); the posting thread reads it
     * from this field.
     */
    private String registrationId;
    /**
     * Holds whatever registerToPushNotificationWithToken last returned; it is written from a
     * background thread and is false until a call succeeds.
     */
    private boolean valide = false;

    /**
     * The GCM library asks for the sender ids; there is a single one, read from the gcm_id string
     * resource.
     */
    @Override
    protected String[] getSenderIds(Context context){
        String[] ids = { getResources().getString(R.string.gcm_id) }; 
        return ids;
    }

    /**
     * The web-service call runs on its own thread so this callback returns at once; a failed
     * registration is only logged.
     */
    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        System.out.println("GCM Push onRegistered : "+registrationId);
        this.registrationId = registrationId;
        Thread pushThread = new Thread() {
            @Override public void run() {
                valide = FLWebservices.registerToPushNotificationWithToken(context, registrationId);
                if (!valide)
                    System.out.println("Push Erreur lors de l'enregistrement au Google Push Notification Service.");
            }
        };
        pushThread.start();
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        System.out.println("Push GCM Push onUnregistered");
    }

    /**
     * Any of the three extras may be absent. SendTask copes with each case: with no image it skips
     * the download, a missing or non-numeric id opens no article, and an empty message shows
     * nothing.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        System.out.println("Push Receive GCM Push");
        for (String entry : intent.getExtras().keySet())
            System.out.println("key : "+entry);
        String message = intent.getStringExtra("message");
        String image = intent.getStringExtra("image");
        String id = intent.getStringExtra("id");
        SendTask task = new SendTask();
        task.setContext(context);
        task.setImage(image);
        task.setMessage(message);
        task.setIdArticle(id);
        task.startTask();
    }

    @Override
    protected void onError(Context context, String errorId) {
        System.out.println("Push Error : "+errorId);
    }

    /**
     * Logs the error, then lets the library's default decide whether to retry.
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        System.out.println("Push onRecoverableError : "+errorId);
        return super.onRecoverableError(context, errorId);
    }

    private void sendNotif(Context context, final Intent intent) {
    }

    /**
     * Checks the device and the manifest before reading the stored token, then either requests a
     * token or resends the stored one.
     */
    public void register(final Context context, final String senderId) {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        // An empty stored id means no token is held yet; GCMRegistrar.register starts the request,
        // and the token comes back later through onRegistered.
        if (regId.equals("")) {
            System.out.println("GCM Push Registering to GCM");
            GCMRegistrar.register(context, senderId);
        } else {
            // A token is already stored, so it is posted to the web service again on every call,
            // on its own thread, as onRegistered does.
            System.out.println("GCM Push Already registered to GCM : "+regId);
            registrationId = regId;
            Thread pushThread = new Thread() {
                @Override public void run() {
                    valide = FLWebservices.registerToPushNotificationWithToken(context, registrationId);
                    if (!valide)
                        System.out.println("Push Erreur lors de l'enregistrement au Google Push Notification Service.");
                }
            };
            pushThread.start();
        }
    }

    /**
     * Carries one push message from onMessage to the notification. All setters must be called
     * before startTask, because doInBackground and onPostExecute read these fields directly.
     */
    private class SendTask extends FLAsyncTask {

        String message;
        String image;
        /**
         * Stays null when there is no image URL or the download fails, and the notification is
         * then built without a picture.
         */
        Bitmap myBitmap = null;
        Context context;
        String idArticle;

        public void setMessage(String message) { this.message = message; }
        public void setImage(String image) { this.image = image; }
        public void setIdArticle(String idArticle) { this.idArticle = idArticle; }
        public void setContext(Context context) { this.context = context; }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // Download image
                if (image != null && image.length() > 0) {
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(image);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        // BitmapFactory returns null for data it cannot decode, which also leads
                        // to a text-only notification.
                        myBitmap = BitmapFactory.decodeStream(input);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the stream and the connection, whether the download worked or not.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            } catch (Exception e) {}
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            // A null or non-numeric idArticle makes parseInt throw, so autoShowArticle stays false
            // and the notification just opens the main activity; an id of "42" puts 42 in the
            // "article" extra.
            boolean autoShowArticle = false;
            int articleId = -1;
            try {
                articleId = Integer.parseInt(idArticle);
                autoShowArticle = true;
            } catch (Exception e) {}

            // Without message text, neither a notification nor the broadcast is produced.
            if (message != null && message.length() > 0) {
                String title = context.getResources().getString(R.string.app_name);
                int icon = R.drawable.icon;
                System.out.println("Push Receive GCM Message : " + message);

                Intent notificationIntent = new Intent(context, FLMainActivity.class);
                if (autoShowArticle) {
                    notificationIntent.putExtra("article", articleId);
                }

                // unique action so each notification keeps its own pending intent
                notificationIntent.setAction(getResources().getString(R.string.app_bundle)+System.currentTimeMillis());
                // Every notification uses request code 0; FLAG_UPDATE_CURRENT writes this intent's
                // extras into any matching pending intent.
                PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notif = null;
                // From Jelly Bean the platform builder is used with big-text style. Below that,
                // the support-library builder shows plain text and never uses the image.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Notification.Builder notificationBuilder = new Notification.Builder(context);
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(message));
                    notificationBuilder.setContentText(message);
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setContentIntent(intent);

                    boolean isImage = false;
                    // On Lollipop and later, an alternate icon and the app colour are used, and
                    // the downloaded image becomes the large icon while the big-text style is
                    // kept.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = R.drawable.icon_lollipop;
                        notificationBuilder.setColor(context.getResources().getColor(R.color.app));
                        if (image != null && image.length() > 0 && myBitmap != null) {
                            notificationBuilder.setLargeIcon(myBitmap);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (image != null && image.length() > 0 && myBitmap != null) {
                            isImage = true;
                            notificationBuilder.setSmallIcon(icon);
                            notif = new Notification.BigPictureStyle(notificationBuilder).bigPicture(myBitmap).setSummaryText(message).build();
                        }
                    }

                    // The small icon is set here, after the version checks, so the Lollipop icon
                    // chosen above is the one applied.
                    if(!isImage) {
                        notificationBuilder.setSmallIcon(icon);
                        notif = notificationBuilder.build();
                    }
                } else {
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(message);
                    notificationBuilder.setSmallIcon(icon);
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setContentIntent(intent);
                    notif = notificationBuilder.build();
                }

                // The id comes from a Random seeded with the current time, so each push normally
                // gets a fresh id and does not replace an earlier notification.
                Date date = new Date();
                Random randomNum = new Random(date.getTime());
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(randomNum.nextInt(), notif);

                // Broadcasts the "com.app.ACTION" action with no extras once a notification is
                // posted, so registered receivers can react.
                Intent broadcastIntent = new Intent("com.app.ACTION");
                sendBroadcast(broadcastIntent);
            }
        }
    }

}
