/*
 * Posts a status with an attached image file to Twitter through twitter4j. The consumer key and
 * secret come from app resources, and the access token and secret come from TwitterLoginActivity.
 * The upload runs on a new background thread, and the outcome reaches the callback on the
 * activity's UI thread.
 */
package com.nornetro.android.app.utility;

import android.app.Activity;
import android.content.Context;

import com.nornetro.android.app.R;
import com.nornetro.android.app.ui.TwitterLoginActivity;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterShare {
	public static void shareToTwitter(final Context context,
			final Activity activity, final String fileName,
			final String message, final ResultCallback callback) {

		// When not logged in, the callback fires synchronously on the caller's thread with false,
		// and no thread is started.
		if (!TwitterLoginActivity.isLoggedIn(context)) {
			callback.onResult(false);
			return;
		}

		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(context.getResources().getString(R.string.twitter_consumer_key));
		builder.setOAuthConsumerSecret(context.getResources().getString(R.string.twitter_consumer_secret));
		builder.setOAuthAccessToken(TwitterLoginActivity
				.getAccessToken(context));
		builder.setOAuthAccessTokenSecret(TwitterLoginActivity
				.getAccessTokenSecret(context));
		Configuration configuration = builder.build();
		TwitterFactory factory = new TwitterFactory(configuration);
		final Twitter twitter = factory.getInstance();
		final File file = new File(fileName);

		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean result = false;
				try {
					// A missing file gives false without an exception; any exception thrown while
					// posting is printed and also gives false.
					if (file.exists()) {
						StatusUpdate status = new StatusUpdate(message);
						status.setMedia(file);
						twitter.updateStatus(status);
						result = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Copied into a final local so the anonymous UI-thread Runnable can capture it.
				final boolean r = result;

				// Hands the result back on the UI thread, so the callback may touch views.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(r);
					}
				});
			}
		}).start();
	}

	/**
	 * onResult receives true only when updateStatus returned without throwing.
	 */
	public static abstract class ResultCallback {
		public abstract void onResult(Boolean result);
	}
}
