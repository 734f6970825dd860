// Stand-in for the Pushwoosh notification factory base (not served): an app subclass turns the data of
// a received push into the Notification to show.
package com.pushwoosh.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

public abstract class NotificationFactory {
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public abstract Notification onGenerateNotification(Bundle pushData);
}
