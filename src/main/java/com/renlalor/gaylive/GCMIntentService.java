/*
 * Handles Google Cloud Messaging callbacks for the app. When registration succeeds, or when
 * register finds an id already stored, the id is sent to the server on a new thread and the result
 * is kept in valide. For each incoming message, the message, image and id extras are copied into a
 * SendTask. Its doInBackground downloads the image into myBitmap, and its onPostExecute builds and
 * posts a notification that opens FLMainActivity, then broadcasts "com.app.ACTION". Errors and
 * unregistration are only logged.
 */
package com.renlalor.gaylive;

import android.annotation.SuppressLint;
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

public class GCMIntentService extends GCMBaseIntentService
{
	/**
	 * Set by onRegistered or by register before their server threads start; the thread in register
	 * reads it from here.
	 */
	private String registrationId;
	
	/**
	 * Written only by the registration threads. It stays false until a server call returns true.
	 */
	private boolean valide = false;
	
	@Override
	protected String[] getSenderIds(Context context) 
	{
		// A single sender id, read from the gcm_id string resource.
		String[] ids  = { getResources().getString(R.string.gcm_id) };
		return ids;
	}

	@Override
	protected void onRegistered(final Context context, final String registrationId)
	{
		System.out.println("GCM Push onRegistered : " + registrationId);
		this.registrationId = registrationId;
		
    	// The server call runs on its own thread, so onRegistered returns without waiting, and the
    	// outcome only reaches valide and the log.
    	Thread pushThread = new Thread()
    	{
           public void run()
           {
        	   valide = FLWebservices.registerToPushNotificationWithToken(context, registrationId);
        		
        		if(!valide)
        		{
        			System.out.println("Push Erreur lors de l'enregistrement au Google Push Notification Service.");
        		}
           }
    	};
    	pushThread.start();
	}

	@Override
	protected void onUnregistered(Context context, String regId) 
	{
		System.out.println("Push GCM Push onUnregistered");
	}
	

	@SuppressLint("NewApi")
	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		System.out.println("Push Receive GCM Push");

		// Logs only the extra keys, not their values.
		for (String key : intent.getExtras().keySet()) 
		{
	        System.out.println("key : " + key);
	    }
		
		// Any of these is null when its extra is missing. SendTask checks message and image for
		// null or empty, and treats an unparsable id as no article.
		String message = intent.getStringExtra("message");
		String image = intent.getStringExtra("image");
		String idArticle = intent.getStringExtra("id");
		
		SendTask task = new SendTask();
		task.setContext(context);
		task.setImage(image);
		task.setMessage(message);
		task.setIdArticle(idArticle);
		task.startTask();
	}
	
	private class SendTask extends FLAsyncTask
	{
		Context context;
		String image;
		String message;
		String idArticle;
		/**
		 * Stays null when there is no image URL, the download throws, or decodeStream cannot
		 * decode the data. onPostExecute checks it before using it as a picture.
		 */
		Bitmap myBitmap = null;
		
		public void setMessage(String message)
		{
			this.message = message;
		}
		
		public void setImage(String image)
		{
			this.image = image;
		}
		
		public void setIdArticle(String idArticle)
		{
			this.idArticle = idArticle;
		}
		
		public void setContext(Context context)
		{
			this.context = context;
		}
		
		protected Void doInBackground(Void... params) 
		{
			try {
				// A null or empty image extra skips the download entirely.
				if(image != null && image.length() > 0)
				{
					HttpURLConnection connection = null;
					try{
						URL url = new URL(image);
						connection = (HttpURLConnection)url.openConnection();
					    connection.setDoInput(true);
					    connection.connect();
					    InputStream in = connection.getInputStream();
					    myBitmap = BitmapFactory.decodeStream(in);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Closes the stream and the connection, whether the download worked or not.
						if (connection != null)
							connection.disconnect();
					}
				}
			} catch (Exception e) { }
		    
		    // The result is ignored; onPostExecute reads the downloaded bitmap from the myBitmap
		    // field.
		    return null;
		} 
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result)
		{
			boolean shouldDisplayArticle = false;
		    int id = -1;
			
			try {
				// For example, "42" adds the extra article=42, while null or "abc" throws, leaving
				// shouldDisplayArticle false so no extra is added.
				id = Integer.parseInt(idArticle);
				shouldDisplayArticle = true;
			} catch (Exception e) { }
			
			// Without text, nothing is posted or broadcast, even if an image was downloaded.
			if(message != null && message.length() > 0)
			{
				String title	=  context.getResources().getString(R.string.app_name);
				int icon		=  R.drawable.icon;
				
				System.out.println("Push Receive GCM Message : "+message);
				
				Intent notificationIntent = new Intent(context, FLMainActivity.class);
				if(shouldDisplayArticle)
					notificationIntent.putExtra("article", id);
				
				// Intent matching ignores extras, so a time-based unique action keeps request code
				// 0 with FLAG_UPDATE_CURRENT from reusing an earlier PendingIntent and overwriting
				// its article extra.
				notificationIntent.setAction(getResources().getString(R.string.app_bundle) + System.currentTimeMillis());
				PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification notif = null;
				
				// Adapatation du message de notification via le SDK OS de l'appelé

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					Notification.Builder notificationBuilder = new Notification.Builder(context);

					boolean bigPictureSet = false;

					notificationBuilder.setContentTitle(title);
					
					Notification.BigTextStyle bStyle = new Notification.BigTextStyle();
					bStyle = bStyle.bigText(message);

					notificationBuilder.setStyle(bStyle);

					notificationBuilder.setContentText(message);

					notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
					notificationBuilder.setAutoCancel(true);
					notificationBuilder.setContentIntent(intent);
				
					// From Lollipop on, the bitmap becomes only the large icon. bigPictureSet
					// stays false there, so the big-text builder below is built.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						icon =  R.drawable.icon_lollipop;
						notificationBuilder.setColor(context.getResources().getColor(R.color.app));
						if(image != null && image.length() > 0 && myBitmap != null)
							notificationBuilder.setLargeIcon(myBitmap);
					}
					else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					 && image != null
					 && image.length() > 0
					 && myBitmap != null)
					{
						// Reached only on API 16 to 20 with a bitmap. Here the notification is
						// built through BigPictureStyle, which replaces the big-text style, and
						// the message becomes its summary.
						notificationBuilder.setSmallIcon(icon);
						Notification.BigPictureStyle bpStyle = new Notification.BigPictureStyle(notificationBuilder);
						bpStyle.bigPicture(myBitmap);
						bpStyle.setSummaryText(message);

						notif = bpStyle.build();

						bigPictureSet = true;
					}

					if(!bigPictureSet)
					{
						notificationBuilder.setSmallIcon(icon);
						notif = notificationBuilder.build();
					}					
				}
				else
				{
					// Below API 16 the support builder gives a plain notification with no style
					// and no image.
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

					notificationBuilder.setContentTitle(title);
					notificationBuilder.setContentText(message);
					notificationBuilder.setSmallIcon(icon);
					notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
					notificationBuilder.setAutoCancel(true);
					notificationBuilder.setContentIntent(intent);

					notif = notificationBuilder.build();
				}
								
				Date date = new Date();
				// A time-seeded random id makes each post a new notification instead of replacing
				// the previous one.
				Random random = new Random(date.getTime());
				NotificationManager notificationManager  = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(random.nextInt(), notif);

				// Signale la réception du message au reste de l'application
				Intent broadIntent = new Intent("com.app.ACTION");
				sendBroadcast(broadIntent);
			}
		}
	}
	
	private void sendNotif(Context context, Intent intent)
	{		
		
	}

	
	@Override
	protected void onError(Context context, String errorId) 
	{
		System.out.println("Push Error : "+errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		System.out.println("Push onRecoverableError : "+errorId);
		// The superclass result decides whether the library retries.
		return super.onRecoverableError(context, errorId);
	}
	
	
	public void register(final Context context, String senderId)
	{
		// These checks throw when the device or the manifest does not support GCM, before any
		// registration is attempted.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		
		final String regId = GCMRegistrar.getRegistrationId(context);
		
		// An empty string means no id is stored. In that case GCM is asked to register, and
		// onRegistered later sends the id. Otherwise the stored id is sent to the server again.
		if (regId.equals("")) 
		{
			System.out.println("GCM Push Registering to GCM");
			GCMRegistrar.register(context, senderId);
        }
    	else 
    	{
    		System.out.println("GCM Push Already registered to GCM : "+regId);
    		registrationId = regId;
    		
        	Thread pushThread = new Thread()
        	{
               public void run()
               {
            	   valide = FLWebservices.registerToPushNotificationWithToken(context, registrationId);
            		
            		if(!valide)
            		{
            			System.out.println("Push Erreur lors de l'enregistrement au Google Push Notification Service.");
            		}
               }
        	};
        	pushThread.start();
		}		
	}	
}
