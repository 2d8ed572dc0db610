/*
 * Handles the broadcast sent when a posted notification is tapped: it copies the notification's id
 * and JSON into GCMIntentService's static tapped fields, then brings the app forward, through the
 * launcher intent if a Unity activity exists and otherwise through the package's
 * .NotificationAction action.
 */
package com.dordevo.sdk.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BcReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Unity", "onReceive");
		String id = intent.getStringExtra(GCMIntentService.NOTIFICATION_ID_KEY);
		String json = intent.getStringExtra(GCMIntentService.NOTIFICATION_JSON_KEY);
		
		// Storing these before launching lets Unity read them through getNotificationId and
		// getTappedJson once it runs.
		GCMIntentService.tappedId = id;
		GCMIntentService.tappedJson = json;
		
		if(UnityPlayer.currentActivity!=null ){
			PackageManager packageManager = context.getPackageManager();
			
			Intent unityOpenIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
			context.startActivity(unityOpenIntent);
		}
		else{
			Intent unityOpenIntent = new Intent(context.getPackageName()+".NotificationAction");
			unityOpenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(unityOpenIntent);
			
			
			if(UnityPlayer.currentActivity!=null ){
				UnityPlayer.UnitySendMessage(Gcm.gameObjectName, "OnMessage", json);
			}
				
				
			
		}
	}

}
