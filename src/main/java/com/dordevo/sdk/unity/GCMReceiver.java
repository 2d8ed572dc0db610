package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push broadcast and hands it to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is pointed at GCMIntentService by class name and keeps its action and extras.
		ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
		// Pushes arrive as an ordered broadcast, and this sets that broadcast's result code.
		setResultCode(Activity.RESULT_OK);
	}
}
