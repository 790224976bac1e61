/*
 * Turns each incoming data message into a notification unless pushes are switched off. The
 * message's data map is serialized as JSON into a PUSH_DATA extra on an intent for PushActivity,
 * and tapping the notification opens that activity.
 */
package com.weldabex.glst.id.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldabex.glst.id.R;
import com.weldabex.glst.id.activity.PushActivity;
import com.weldabex.glst.id.manager.AppDataManager;

import org.json.JSONObject;

import java.util.Map;

public class FireBaseMessagingService extends FirebaseMessagingService {
	private static final String CHANNEL_ID = "push";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		AppDataManager adm = AppDataManager.getInstance();
		// The service may run with no activity alive, so it sets the context that loadData needs.
		adm.setContext(getApplicationContext());
		// Only an explicit "N" stops the notification; an unset value reads as "" and lets it
		// through.
		if (adm.loadData("pushYn").equals("N")) {
			return;
		}

		Map<String, String> data = remoteMessage.getData();
		Intent intent = new Intent(this, PushActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("PUSH_DATA", new JSONObject(data).toString());
		// Request code 0 with FLAG_UPDATE_CURRENT means a newer message replaces the extras of an
		// older one's pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists leaves it as it is, so this can run on every
			// message.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(data.get("alertTitle"))
				.setContentText(data.get("alertBody"))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// A fixed id of 0 makes each notification replace the previous one.
		manager.notify(0, builder.build());
	}
}
