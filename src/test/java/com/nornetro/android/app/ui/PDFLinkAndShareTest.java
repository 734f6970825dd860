/*
 * Robolectric tests of the viewer's ways out of the page: a tapped link and a submitted form open
 * in the link fragment's WebView, the share fragment sends to Twitter and Facebook, and Twitter
 * sign-in is run on its own. Before each test twitter4j's REST and request-token URLs are pointed
 * at a local port that was just closed, and after it those properties are cleared, so the Twitter
 * paths end in their failure toasts. Where a result arrives later than one pass of the main
 * looper, waitFor polls for it.
 */
package com.nornetro.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornetro.android.app.AppConstants;
import com.nornetro.android.app.R;
import com.nornetro.android.app.TestPdf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFLinkAndShareTest {
	/**
	 * Base URL on a port nothing listens on once the socket below is closed.
	 */
	private String unreachable;

	/** Twitter can't be had here: twitter4j is pointed at a closed port on this machine. */
	@Before
	public void pointTwitterAtAClosedPort() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket right after leaves it
		// unbound, so connections to it are refused.
		ServerSocket socket = new ServerSocket(0);
		unreachable = "http://localhost:" + socket.getLocalPort() + "/";
		socket.close();
		// twitter4j reads these system properties as its configuration; they are process-wide,
		// which is why clearTwitter removes them after each test.
		System.setProperty("twitter4j.restBaseURL", unreachable);
		System.setProperty("twitter4j.oauth.requestTokenURL", unreachable + "oauth/request_token");
	}

	@After
	public void clearTwitter() {
		System.clearProperty("twitter4j.restBaseURL");
		System.clearProperty("twitter4j.oauth.requestTokenURL");
	}

	/**
	 * Unlike MainScreen.waitFor, this runs only what is already due on the main looper, sleeping
	 * 20 ms of real time between checks, and fails with "timed out" after 20 s.
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aTappedLinkOpensInTheLinkFragment() throws Exception {
		ViewerFixture viewer = new ViewerFixture();
		viewer.open();
		// A tap at page point (100, 380) opens the link fragment with TestPdf.LINK loaded, as the
		// assertion below checks.
		float[] at = viewer.onReader(0, 100, 380);
		ViewerFixture.tap(viewer.reader(), at[0], at[1]);
		LinkFragment link = (LinkFragment) viewer.activity.getSupportFragmentManager().findFragmentByTag("link_fragment");
		WebView web = (WebView) link.getView().findViewById(R.id.webViewId);
		assertEquals(TestPdf.LINK, shadowOf(web).getLastLoadedUrl());

		// Drives the WebViewClient by hand: a page start shows a dialog, and an error with code -2
		// (WebViewClient.ERROR_HOST_LOOKUP) hides it and loads the bundled fail.html instead.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, TestPdf.LINK, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(TestPdf.LINK, shadowOf(web).getLastLoadedUrl());
		client.onReceivedError(web, -2, "offline", TestPdf.LINK);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("file:///android_asset/fail.html", shadowOf(web).getLastLoadedUrl());

		// Back removes the link fragment and leaves the viewer open.
		viewer.activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(viewer.activity.getSupportFragmentManager().findFragmentByTag("link_fragment"));
	}

	/**
	 * In landscape modeButton switches to the pager, and a right-to-left drag moves it to the
	 * second page. A tap at its horizontal centre, 20 px from the top, submits the form there, and
	 * the loaded URL carries the form value as reader=Ann.
	 */
	@Test
	@Config(qualifiers = "land")
	public void aFormSubmittedInThePagerOpensItsTargetWithTheFormValues() throws Exception {
		ViewerFixture viewer = new ViewerFixture();
		viewer.open();
		viewer.click(R.id.modeButton);
		viewer.draw();
		View pager = viewer.activity.findViewById(R.id.pdf_pager);
		ViewerFixture.drag(pager, 400, 150, 300, 150, 200, 150, 100, 150);
		viewer.draw();
		ViewerFixture.tap(pager, pager.getWidth() / 2, 20);
		LinkFragment link = (LinkFragment) viewer.activity.getSupportFragmentManager().findFragmentByTag("link_fragment");
		assertEquals(TestPdf.SUBMIT + "?reader=Ann", shadowOf((WebView) link.getView().findViewById(R.id.webViewId)).getLastLoadedUrl());
	}

	/**
	 * Share opens the share fragment with the issue title and a page image; Twitter first asks for
	 * sign-in by starting TwitterLoginActivity for a result with request code 965.
	 */
	@Test
	public void sharesThePageOnTwitterAfterSigningInAndOnFacebook() throws Exception {
		ViewerFixture viewer = new ViewerFixture();
		Activity activity = viewer.open();
		activity.findViewById(R.id.shareButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View share = viewer.activity.getSupportFragmentManager().findFragmentByTag("share_fragment").getView();
		assertEquals("Harbour Gazette 12", ((TextView) share.findViewById(R.id.shareTitle)).getText().toString());
		assertNotNull(((ImageView) share.findViewById(R.id.shareImage)).getDrawable());

		share.findViewById(R.id.shareTwitterButton).performClick();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TwitterLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(965, login.requestCode);

		// Stores a token pair where sign-in would, then returns RESULT_OK. Sharing goes ahead with
		// those tokens and fails against the closed port, ending in the "Sharing failed" toast.
		activity.getSharedPreferences(AppConstants.DEMO_TWITTER_OAUTH_PREF, Context.MODE_PRIVATE).edit()
				.putString(AppConstants.DEMO_OAUTH_TOKEN, "token").putString(AppConstants.DEMO_OAUTH_TOKEN_SECRET, "secret").commit();
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
		waitFor(() -> "Sharing failed".equals(ShadowToast.getTextOfLatestToast()));

		// Clears the recorded toasts, so the next assertion can only see a toast from the Facebook
		// button.
		ShadowToast.reset();
		share.findViewById(R.id.shareFacebookButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sharing failed", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Started alone, sign-in cannot reach the closed port, so it finishes with RESULT_CANCELED and
	 * a failure toast, and no login is stored.
	 */
	@Test
	public void twitterSignInEndsCancelledWhenTwitterCannotBeReached() throws Exception {
		final TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class).setup().get();
		waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertEquals("Twitter login failed", ShadowToast.getTextOfLatestToast());
		assertFalse(TwitterLoginActivity.isLoggedIn(RuntimeEnvironment.getApplication()));
	}
}
