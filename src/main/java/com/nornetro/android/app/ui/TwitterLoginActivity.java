/*
 * Both OAuth network calls run on new threads, and each result comes back through runOnUiThread,
 * since the WebView, toasts, setResult and finish belong on the main thread. The request token
 * made in onCreate is kept in a field and read again by verify. The page that can lead to verify
 * loads only after that field is set. The static helpers read the same private preferences, so
 * other screens can check for a stored token, as ShareFragment does before sharing.
 */
package com.nornetro.android.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nornetro.android.app.AppConstants;
import com.nornetro.android.app.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with OAuth: gets a request token, shows Twitter's sign-in page, and when that
 * page goes to DEMO_TWITTER_CALLBACK_URL trades the verifier for an access token, kept in the
 * DEMO_TWITTER_OAUTH_PREF preferences. Ends with RESULT_OK once signed in, RESULT_CANCELED when
 * Twitter refuses or can't be reached.
 */
public class TwitterLoginActivity extends Activity {
	/**
	 * Built in onCreate from the consumer key and secret resources and used by both token calls.
	 */
	private Twitter twitter;
	/**
	 * Written on the background thread before the sign-in page is loaded, so it is set by the time
	 * verify reads it.
	 */
	private RequestToken requestToken;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_login);
		webView = (WebView) findViewById(R.id.twitterWebView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every page other than the callback loads in the WebView as usual.
				if (!url.startsWith(AppConstants.DEMO_TWITTER_CALLBACK_URL)) return false;
				// The callback URL itself is never loaded; its oauth verifier query parameter is
				// traded for the access token instead.
				verify(Uri.parse(url).getQueryParameter(AppConstants.OAUTH_VERIFIER_KEY));
				return true;
			}
		});
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
		builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
		twitter = new TwitterFactory(builder.build()).getInstance();
		// Android forbids network calls on the main thread, so the token request runs on a thread
		// of its own.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The callback URL given here is where Twitter sends the browser after
					// sign-in, and the WebViewClient above intercepts it.
					requestToken = twitter.getOAuthRequestToken(AppConstants.DEMO_TWITTER_CALLBACK_URL);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(requestToken.getAuthenticationURL());
						}
					});
				} catch (TwitterException e) {
					fail(e);
				}
			}
		}).start();
	}

	private void verify(final String verifier) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
					// Token and secret are stored before RESULT_OK is set, so isLoggedIn is
					// already true when the caller retries the share; commit writes synchronously,
					// here off the main thread.
					preferences(TwitterLoginActivity.this).edit()
							.putString(AppConstants.DEMO_OAUTH_TOKEN, token.getToken())
							.putString(AppConstants.DEMO_OAUTH_TOKEN_SECRET, token.getTokenSecret())
							.commit();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_OK);
							finish();
						}
					});
				} catch (TwitterException e) {
					fail(e);
				}
			}
		}).start();
	}

	/**
	 * Handles a failure of either token call and reports it on the main thread.
	 */
	private void fail(TwitterException e) {
		e.printStackTrace();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TwitterLoginActivity.this, R.string.twitter_login_failed, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private static SharedPreferences preferences(Context context) {
		// One private preferences file serves both the writes in verify and the static reads.
		return context.getSharedPreferences(AppConstants.DEMO_TWITTER_OAUTH_PREF, Context.MODE_PRIVATE);
	}

	public static boolean isLoggedIn(Context context) {
		// Only the token is checked; the secret is read separately by getAccessTokenSecret.
		return getAccessToken(context) != null;
	}

	public static String getAccessToken(Context context) {
		// Null until a sign-in has completed.
		return preferences(context).getString(AppConstants.DEMO_OAUTH_TOKEN, null);
	}

	public static String getAccessTokenSecret(Context context) {
		return preferences(context).getString(AppConstants.DEMO_OAUTH_TOKEN_SECRET, null);
	}
}
