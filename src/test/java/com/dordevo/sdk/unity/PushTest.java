/*
 * Robolectric tests of the push path. A broadcast shaped like a GCM message reaches GCMReceiver,
 * which starts GCMIntentService under a wake lock; push() then runs that service by hand. The
 * tests check the registration messages sent to the game object and the forwarding of meta and
 * object JSON as OnMessage. They also check the notification rules keyed by meta version, meta
 * resource and GCMIntentService.pause, and the tap path, which records the notification id and the
 * tapped JSON. All of this state lives in static fields of Gcm and GCMIntentService, which
 * startGame sets before each test.
 */
package com.dordevo.sdk.unity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Used as the category of the push broadcast and as the prefix of the tap and launch actions
	 * in these tests.
	 */
	private static final String PACKAGE = "jp.co.selnovex.satbox.pleaselendtome";

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void startGame() {
		UnityHost.start();
		app = RuntimeEnvironment.getApplication();
		// The notification manager's shadow lets tests count the posted notifications and read
		// their titles.
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Gcm.gameObjectName = "Push";
		// With pause true, the tests expect pushes to be notified. The last push in
		// pushRulesByVersionResourceAndPause, sent with pause false, is forwarded but adds no
		// notification.
		GCMIntentService.pause = true;
	}

	/** Sends a push as Google's server does, and runs the service that the receiver starts. */
	private void push(String meta, String object) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(PACKAGE)
				.putExtra("meta", meta)
				.putExtra("object", object);
		// Sent as an ordered broadcast because the receiver sets a result code. Idling the main
		// looper delivers it.
		app.sendOrderedBroadcast(intent, null);
		shadowOf(app.getMainLooper()).idle();
		// The receiver starts the service itself, so the test takes that intent and checks its
		// component before running it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work at once, on this thread.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		// the receiver's wake lock goes however the push was handled
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void registrationReportsTheIdOrErrors() {
		Gcm.sendID = "1234";
		Gcm.registerInBackground();
		// The expected message joins the package name and "1234" with a colon.
		assertEquals(Collections.singletonList("OnRegistered: " + PACKAGE + ":1234"), UnityHost.received("Push"));

		Gcm.gameObjectName = "Unregistered";
		Gcm.registrationID = null;
		Gcm.sendID = "";
		// With no registration id and an empty sender id, registration fails. The assertion
		// accepts one or more messages, as long as each is the same OnError.
		Gcm.registerInBackground();
		List<String> received = UnityHost.received("Unregistered");
		assertFalse(received.isEmpty());
		assertTrue(received.stream().allMatch(m -> m.equals("OnError: Push register is failed")));
	}

	@Test
	public void pushIsForwardedAndNotifiedOnce() {
		String meta = "{\"version\":0.2,\"id\":\"m1\",\"title\":\"Hello\",\"text\":\"World\"}";
		push(meta, "{\"a\":1}");
		// The second push repeats the meta id "m1"; the test expects one forwarded message and one
		// notification.
		push(meta, "{\"a\":1}");

		// The forwarded text wraps both extras in one JSON object, as {"meta":…,"object":…}.
		assertEquals(Collections.singletonList("OnMessage: {\"meta\":" + meta + ",\"object\":{\"a\":1}}"),
				UnityHost.received("Push"));
		List<Notification> posted = notifications.getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Hello", shadowOf(posted.get(0)).getContentTitle());
		assertEquals("World", shadowOf(posted.get(0)).getContentText());
	}

	@Test
	public void pushRulesByVersionResourceAndPause() {
		// an app label given as plain text, with no resource
		app.getApplicationInfo().labelRes = 0;
		// A push with version 0.1 is neither forwarded nor notified.
		push("{\"version\":0.1,\"id\":\"old\",\"title\":\"Old\"}", "{}");
		assertTrue(UnityHost.received("Push").isEmpty());
		assertEquals(0, notifications.size());

		// A match-making resource is forwarded to the game but posts no notification.
		push("{\"version\":0.2,\"id\":\"mm\",\"resource\":\"/match_making/match/9\"}", "{}");
		assertEquals(1, UnityHost.received("Push").size());
		assertEquals(0, notifications.size());

		// A group conference resource posts a notification with a fixed title, since this meta has
		// no title.
		push("{\"version\":0.2,\"id\":\"gc\",\"resource\":\"/group/7/conference\"}", "{}");
		assertEquals("Group conference created.", shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());

		GCMIntentService.pause = false;
		push("{\"version\":0.2,\"id\":\"live\",\"title\":\"Live\"}", "{}");
		assertEquals(3, UnityHost.received("Push").size());
		assertEquals(1, notifications.size());
	}

	@Test
	public void tappedNotificationIsKeptUntilCancelled() throws Exception {
		push("{\"version\":0.2,\"id\":\"tap1\",\"title\":\"Tap\"}", "{\"b\":2}");
		Notification notification = notifications.getAllNotifications().get(0);

		// Sending the content intent and idling the looper runs the tap handling, which records
		// the id and JSON and then launches the Unity activity.
		notification.contentIntent.send();
		shadowOf(app.getMainLooper()).idle();

		assertEquals("tap1", GCMIntentService.getNotificationId());
		assertEquals("{\"meta\":{\"version\":0.2,\"id\":\"tap1\",\"title\":\"Tap\"},\"object\":{\"b\":2}}",
				GCMIntentService.getTappedJson());
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals("com.unity3d.player.UnityPlayerActivity", launched.getComponent().getClassName());

		// Cancelling clears the notifications and resets both stored values to empty strings.
		GCMIntentService.notificationCancelAll();
		assertEquals("", GCMIntentService.getNotificationId());
		assertEquals("", GCMIntentService.getTappedJson());
		assertEquals(0, notifications.size());
	}

	@Test
	public void tapWithoutTheGameOpensItByAction() {
		// With no current activity, a tap broadcast launches by the NotificationAction action, and
		// exactly one activity in the test app answers that action.
		UnityPlayer.currentActivity = null;
		app.sendBroadcast(new Intent(PACKAGE + ".NotificationTap").putExtra(GCMIntentService.NOTIFICATION_ID_KEY, "t2"));
		shadowOf(app.getMainLooper()).idle();

		assertEquals("t2", GCMIntentService.getNotificationId());
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(PACKAGE + ".NotificationAction", launched.getAction());
		assertEquals(1, app.getPackageManager().queryIntentActivities(launched, 0).size());
	}
}
