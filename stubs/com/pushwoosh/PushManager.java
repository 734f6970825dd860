// Stand-in for the Pushwoosh push SDK (not served): no push service is reached from here; it keeps
// the notification factory and the registration state the app sets.
package com.pushwoosh;

import android.content.Context;

import com.pushwoosh.notification.NotificationFactory;

public class PushManager {
	private static PushManager instance;

	private final Context context;
	private NotificationFactory notificationFactory;
	private boolean started;
	private boolean registered;

	private PushManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushManager(context);
		}
		return instance;
	}

	public void setNotificationFactory(NotificationFactory factory) {
		factory.setContext(context);
		notificationFactory = factory;
	}

	public void onStartup(Context context) throws Exception {
		started = true;
	}

	public void registerForPushNotifications() {
		registered = started;
	}
}
