/*
 * Handles incoming GCM intents: for messages of type gcm it parses the meta and object extras,
 * drops a message whose meta id repeats the previous one, and for meta version 0.2 forwards a
 * combined JSON string to the Unity object's OnMessage. While pause is true it also posts a system
 * notification whose tap sends a broadcast carrying the meta id and that JSON. The static tapped
 * fields are shared with the tap receiver, read by the getters and cleared by
 * notificationCancelAll.
 */
package com.dordevo.sdk.unity;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GCMIntentService extends IntentService {

	/**
	 * Only gates the notification; the Unity forward happens whether or not this is true.
	 */
	public static boolean pause = true;
	
	public GCMIntentService(){
		super("GCMIntentService");
	}
	
	
	
	/**
	 * Only the last id is kept, so a repeat is caught only when it directly follows its original;
	 * ids A, B, A all pass.
	 */
	private static String processedId = "";
	
	
	/**
	 * Written by the tap receiver, read by getNotificationId and getTappedJson, reset by
	 * notificationCancelAll.
	 */
	public static String tappedId = "";
	public static String tappedJson = "";
	
	public final static String NOTIFICATION_ID_KEY = "NotificationID";
	public final static String NOTIFICATION_JSON_KEY = "NotificationJSON";
	
	
	
	public static int iconBgColor = android.graphics.Color.BLACK;
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			if (!extras.isEmpty()){
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
				String messageType = gcm.getMessageType(intent);
			
				if ("gcm".equals(messageType)){
		
					// Without a meta version the value stays 0.1, and since both the forward and
					// the notification need exactly 0.2, such a message only updates processedId.
					double version = 0.1;
					JSONObject mObj = null;
					String json = "";
					try {
						String mString = extras.getString("meta");
						String oString = extras.getString("object");
						if(mString!=null){
							mObj = new JSONObject(mString);
							if(mObj.has("version")){
								version = mObj.getDouble("version");
							}
							if(mObj.has("id")){
								String currentID = mObj.getString("id");
								if(currentID.equals(processedId)) return;
								processedId = currentID;
							}
						}
	
						if(version == 0.2){
							// Plain concatenation: meta {"id":"a"} and object {"x":1} give
							// {"meta":{"id":"a"},"object":{"x":1}}; a missing object becomes the
							// text null.
							json = "{\"meta\":"+mString+",\"object\":"+oString+"}";
							if(UnityPlayer.currentActivity!=null ){
								UnityPlayer.UnitySendMessage(Gcm.gameObjectName, "OnMessage", json);
							}
							
						}
				
					} catch (Exception e) {
						// Any parse failure ends handling, so no notification is posted.
						Log.e("Unity", "Extras parse error" ,e);
						return;
					}
				
					if(pause){
						try{
							Context context = getApplicationContext();
							if(context==null){
								Log.d("Unity", "context == null");
								return;
							}
						
							if( version == 0.2){
						
								if(mObj==null) return;
								String title = 	"";
								String text = "";
								// Narrowing the clock to int keeps its low 32 bits and may go
								// negative; as both request code and notify id it keeps each
								// notification and its tap intent separate.
								int id = (int) System.currentTimeMillis();
						        if(mObj.has("resource")){
						        	String resource = mObj.getString("resource");
					        	
						        	// For example a resource of groups/7/conference sets this
						        	// default title, which a meta title still overrides below;
						        	// match-making resources post nothing, although they were
						        	// already forwarded to Unity.
						        	if(resource.indexOf("group")>=0&&resource.indexOf("conference")>=0){
						        		title = "Group conference created.";					        		
						        	}else if(resource.indexOf("match_making/context")>=0 || resource.indexOf("match_making/match")>=0 ){
						        		// match making messages get no notification
						        		return;
						        	}
						        }
					        
						        if(mObj.has("title"))
									title = mObj.getString("title");
								if(mObj.has("text"))
									text = mObj.getString("text");
							
							
					            int stringId = context.getApplicationInfo().labelRes;
					            // A label given as plain text has no resource id.
					            if (stringId != 0)
					            	context.getString(stringId);
					            Resources res = context.getResources();
							
								// If neither icon name exists the id stays 0 and setSmallIcon is
								// skipped.
								int small_icon_id = res.getIdentifier("ic_stat_notify", "drawable", getPackageName());
								if(small_icon_id==0){
									small_icon_id = res.getIdentifier("ic_stat_notify_small", "drawable", getPackageName());
								}
							
								int large_icon_id = res.getIdentifier("ic_launcher_notify", "drawable", getPackageName());
							
								// The large icon is optional: both its id and the decoded bitmap
								// must be present.
								Bitmap _bmLargeIcon = null;
								if(large_icon_id!=0){
									_bmLargeIcon = BitmapFactory.decodeResource(getResources(), large_icon_id);
								}
							
			                    String tapAction = context.getPackageName() + ".NotificationTap";
			                    Intent notificationIntent = new Intent(tapAction);
			                    if(mObj != null){
			                    	if(mObj.has("id"))
			                    		notificationIntent.putExtra(NOTIFICATION_ID_KEY, mObj.getString("id"));
			                    	notificationIntent.putExtra(NOTIFICATION_JSON_KEY,json);
			                    }
				                // FLAG_ONE_SHOT lets the tap fire this broadcast once; the tap
				                // goes to a receiver, not straight to an activity.
				                PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			                
				                // From API 16 the platform builder is used, adding the accent
				                // color from API 21; older releases use the support builder with
				                // the same fields.
				                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				                {
				                    Notification.Builder builder = new Notification.Builder(context);
				                    builder.setTicker(text);
				                    builder.setContentTitle(title);
				                    builder.setContentText(text);
				                    builder.setContentInfo("info");
				                    builder.setWhen(System.currentTimeMillis());
				                    builder.setContentIntent(contentIntent);
				                    if (small_icon_id != 0)
				                        builder.setSmallIcon(small_icon_id);
			                    
				                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				                        builder.setColor(iconBgColor);
			                    
				                    if (large_icon_id != 0 && _bmLargeIcon != null)
				                    {
					                    builder.setLargeIcon( _bmLargeIcon);
				                    }
			                    
				                    Notification notification = builder.build();
				                    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				                    // Assigning rather than OR-ing makes auto-cancel the only
				                    // flag, so a tap dismisses the notification; vibrate and sound
				                    // are added to the defaults.
				                    notification.flags = Notification.FLAG_AUTO_CANCEL;
				                    notification.defaults |= Notification.DEFAULT_VIBRATE;
				                    notification.defaults |= Notification.DEFAULT_SOUND;
				                    manager.notify(context.getPackageName() + "AppSteroid", id, notification);
				                }
				                else
				                {
				                    // use old api
				                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				                    builder.setTicker(text);
				                    builder.setContentTitle(title);
				                    builder.setContentText(text);
				                    builder.setContentInfo("info");
				                    builder.setWhen(System.currentTimeMillis());
				                    builder.setContentIntent(contentIntent);
				                    if (small_icon_id != 0)
				                        builder.setSmallIcon(small_icon_id);
			                    
				                   if (large_icon_id != 0 && _bmLargeIcon != null)
				                    {
					                   builder.setLargeIcon(_bmLargeIcon);
				                    }
			                    
				                    Notification notification = builder.build();
				                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				                    notification.flags = Notification.FLAG_AUTO_CANCEL;
				                    notification.defaults |= Notification.DEFAULT_VIBRATE;
				                    notification.defaults |= Notification.DEFAULT_SOUND;
				                    manager.notify(context.getPackageName() + "AppSteroid", id, notification);
				                }
		 
		                    
							}
						}catch (Exception e) {
							// Any failure while building or posting is logged and drops only the
							// notification.
							Log.e("Unity", "message" ,e);
							return;
						}
					}
				}
			}
		} finally {
			// Every way out, the early returns too, lets the receiver's wake lock go.
			GCMReceiver.completeWakefulIntent(intent);
		}
			
	}
	
	
	static void unregisterLocalBroadcastManager(){
	}
	
	/**
	 * Needs a live Unity activity to reach the notification service; it clears every notification
	 * this app posted and empties the tapped fields so the getters return empty strings.
	 */
	static void notificationCancelAll(){
	    NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancelAll();
	    Log.d("Unity", "notificationCancelAll");
		tappedJson = "";
		tappedId = "";
	}
	
	static String getNotificationId(){
		return tappedId;
	}
	
	static String getTappedJson(){
		return tappedJson;
	}
}
