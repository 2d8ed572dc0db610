/*
 * Registers the device with GCM under sendID, trying up to three times, and reports each outcome
 * to the Unity object named gameObjectName.
 */
package com.dordevo.sdk.unity;

import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class Gcm{
	public static String sendID;
	public static String registrationID;
	public static String apiKey;
	public static String gameObjectName;
	
	public static void registerInBackground() {
		int retry = 0;
		while(retry < 3){
			try{	
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
				registrationID = gcm.register(sendID);
			}catch(Throwable e){
				// A thrown exception counts as one failed try: an earlier registrationID is not
				// reported, and the check below is skipped.
				UnityPlayer.UnitySendMessage(gameObjectName, "OnError", "Push register is failed");
				Log.d("Unity","Push register is failed");
				retry++;
				continue;
			}
			
			// A null or empty id counts as failure: OnError is sent and the loop retries, so up to
			// three OnError messages can arrive before OnRegistered or giving up.
			if(registrationID != null && registrationID.equals("")==false){
				UnityPlayer.UnitySendMessage(gameObjectName, "OnRegistered", registrationID);
				break;
			}	else{
				UnityPlayer.UnitySendMessage(gameObjectName, "OnError", "Push register is failed");
			}
			retry++;
		}
	}
}
