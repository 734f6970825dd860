package com.nornetro.android.app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pushwoosh.notification.NotificationFactory;
import com.nornetro.android.app.R;
import com.nornetro.android.app.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a received push into a notification that opens MainActivity: a push with a link ("l")
 * hands it on as the "hack" extra to navigate to, any other push goes as PUSH_RECEIVE_EVENT (the
 * push data as JSON, its custom data under "u").
 */
public class PushNotificationFactory extends NotificationFactory {

	@Override
	public Notification onGenerateNotification(Bundle pushData) {
		Context context = getContext();

		Intent intent = new Intent(context, MainActivity.class);
		// With SINGLE_TOP, a MainActivity already on top gets the intent instead of a second one
		// being started.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// A link wins, and none of the other push fields are then handed on.
		if (pushData.getString("l") != null) {
			intent.putExtra("hack", pushData.getString("l"));
		} else {
			JSONObject event = new JSONObject();
			try {
				for (String key : pushData.keySet()) {
					// Every value is stored as its string form, so numbers and bundles arrive as
					// text.
					event.put(key, String.valueOf(pushData.get(key)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("PUSH_RECEIVE_EVENT", event.toString());
		}

		// Every notification uses request code 0, so FLAG_UPDATE_CURRENT puts the latest push's
		// extras into all earlier ones too.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		return new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher_1)
				.setContentTitle("Pageshelf")
				.setContentText(pushData.getString("title"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
	}
}
