/*
 * Tests push handling end to end: the service builds a notification from a message. The
 * PushActivity that the notification's content intent opens either starts the app or hands the
 * message to the open page. Pushes switched off post nothing, and unreadable push data closes the
 * activity.
 */
package com.weldabex.glst.id.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.weldabex.glst.id.AppTest;
import com.weldabex.glst.id.activity.IntroActivity;
import com.weldabex.glst.id.activity.PushActivity;
import com.weldabex.glst.id.activity.StampActivity;
import com.weldabex.glst.id.manager.AppDataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FireBaseMessagingServiceTest extends AppTest {

	// a message through the service; the intent that its notification opens, or null without one
	private static Intent receive() {
		Robolectric.buildService(FireBaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("x@fcm")
				.addData("alertTitle", "Sale").addData("alertBody", "Today only").addData("customLink", "STAMP/main.html").build());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification means the service returned early, as it does with pushes off.
		if (shadowOf(manager).size() == 0) return null;
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Sale", shadowOf(notification).getContentTitle());
		// The saved intent carries the PUSH_DATA extra that PushActivity reads.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void pushWithNoPageOpensTheApp() throws Exception {
		// With no page open, PushActivity starts IntroActivity, keeps the message fields in
		// AppDataManager's in-memory map, and finishes.
		PushActivity push = open(receive());
		assertEquals(IntroActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Today only", AppDataManager.getInstance().getData("alertBody"));
		assertTrue(push.isFinishing());
	}

	@Test
	public void pushReachesThePageBelow() throws Exception {
		// With a page open, the push is delivered by loading getPushMessages() into that page's
		// web view.
		StampActivity page = firstPage();
		PushActivity push = open(receive());
		assertEquals("javascript:getPushMessages();", loaded(page));
		assertEquals("STAMP/main.html", AppDataManager.getInstance().getData("customLink"));
		assertTrue(push.isFinishing());
	}

	@Test
	public void offpushPostsNoNotification() throws Exception {
		// The context must be set before saveData, because the service sets it only when a message
		// arrives.
		AppDataManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		AppDataManager.getInstance().saveData("pushYn", "N");
		assertEquals(null, receive());
	}

	@Test
	public void badPushDataCloses() throws Exception {
		// Both text that is not JSON and JSON without the expected fields make PushActivity
		// finish.
		for (String data : new String[] { "not json", "{\"alertTitle\":\"Sale\"}" }) {
			PushActivity push = open(new Intent(RuntimeEnvironment.getApplication(), PushActivity.class).putExtra("PUSH_DATA", data));
			assertTrue(push.isFinishing());
		}
	}
}
