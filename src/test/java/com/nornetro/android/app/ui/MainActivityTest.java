/*
 * Exercises MainActivity through the MainScreen helper against the local newsstand server. The
 * tests cover the store page each drawer entry loads, successful and failed login, a remembered
 * login on the next start, and logout from the store page. They also cover restoring saved state
 * after a logout, the server status check closing the app, and links carried by push
 * notifications. The store page is a WebView. Its JavaScript interface named Android is fetched
 * from Robolectric's shadow and called directly in place of page script.
 */
package com.nornetro.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.NewsstandRule;
import com.nornetro.android.app.R;
import com.nornetro.android.app.notifications.PushNotificationFactory;
import com.nornetro.android.app.ui.adapter.MenuAdapter;
import com.nornetro.android.app.ui.web.WebAppBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public NewsstandRule newsstand = new NewsstandRule();

	@Test
	public void startsAtTheStoreHomePage() throws Exception {
		MainScreen screen = new MainScreen();
		// A fresh start with nobody logged in goes past the splash to the store home page and the
		// logged-out drawer.
		assertFalse(screen.activity.isSplashShowing());
		assertFalse(screen.activity.isFinishing());
		assertEquals("http://t.newsstand.example/android/?v=2", screen.storeUrl());
		assertTrue(screen.drawerShows("Login"));
	}

	@Test
	public void drawerItemLoadsItsStorePage() throws Exception {
		MainScreen screen = new MainScreen();
		screen.tapDrawer("Books");
		assertEquals("http://t.newsstand.example/android/books?v=2", screen.storeUrl());
	}

	@Test
	public void aFailedImageKeepsTheStorePage() throws Exception {
		MainScreen screen = new MainScreen();
		screen.tapDrawer("Books");
		WebView page = ((WebViewFragment) screen.fragment("store_fragment")).getWebView();
		// A subresource request: isForMainFrame is false, as for an image inside the page.
		WebResourceRequest image = new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse("http://t.newsstand.example/android/cover.png"); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
		WebResourceError notFound = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
			public CharSequence getDescription() { return "not found"; }
		};
		// the pages the web view has shown, as it keeps them (Robolectric's keeps none)
		shadowOf(page).pushEntryToHistory("http://t.newsstand.example/android/?v=2");
		shadowOf(page).pushEntryToHistory("http://t.newsstand.example/android/books?v=2");
		shadowOf(page).getWebViewClient().onReceivedError(page, image, notFound);
		shadowOf(Looper.getMainLooper()).idle();
		// An error on a subresource must not move the view back a page. The fragment also keeps
		// the books path in its arguments.
		assertEquals(0, shadowOf(page).getGoBackInvocations());
		assertEquals("/books?v=2", screen.fragment("store_fragment").getArguments().getString("READPOINT_BURL"));
	}

	@Test
	public void logsInAndShowsTheAccountMenu() throws Exception {
		MainScreen screen = new MainScreen();
		assertEquals("Login successful", screen.logIn("alice", "reading-lamp", false));
		assertTrue(AppHelper.getInstance().getLoginManager().isLoggedIn());
		assertTrue(screen.drawerShows("Logout"));
		// After login the store URL is loaded without the version query.
		assertEquals("http://t.newsstand.example/android/", screen.storeUrl());
	}

	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception {
		MainScreen screen = new MainScreen();
		assertEquals("Login failed", screen.logIn("alice", "wrong", false));
		assertFalse(AppHelper.getInstance().getLoginManager().isLoggedIn());
		assertTrue(screen.drawerShows("Login"));
	}

	@Test
	public void remembersTheLoginForTheNextStart() throws Exception {
		MainScreen first = new MainScreen();
		first.logIn("alice", "reading-lamp", true);
		// The first activity is taken down fully before the second is built, so only the
		// remembered login can log the second one in.
		first.controller.pause().stop().destroy();

		final MainScreen second = new MainScreen();
		// The server logs one login per start. Two entries show the second start logged in from
		// the stored details.
		MainScreen.waitFor(() -> Collections.frequency(newsstand.server.getCalls(), "login alice OK") == 2);
		MainScreen.settle();
		assertTrue(AppHelper.getInstance().getLoginManager().isLoggedIn());
		assertTrue(second.drawerShows("Logout"));
	}

	@Test
	public void logoutPageLogsOut() throws Exception {
		final MainScreen screen = new MainScreen();
		screen.logIn("alice", "reading-lamp", false);
		screen.tapDrawer("Logout");
		assertEquals("http://t.newsstand.example/android/logout?v=2", screen.storeUrl());
		// the page tells the app through its JavaScript bridge
		WebView page = ((WebViewFragment) screen.fragment("store_fragment")).getWebView();
		((WebAppBridge) shadowOf(page).getJavascriptInterface("Android")).event("logout");
		MainScreen.waitFor(() -> screen.drawerShows("Login"));
		assertFalse(AppHelper.getInstance().getLoginManager().isLoggedIn());
	}

	@Test
	public void logoutWhileSettingsIsSelectedShowsTheLoginMenu() throws Exception {
		final MainScreen screen = new MainScreen();
		screen.logIn("alice", "reading-lamp", false);
		WebView page = ((WebViewFragment) screen.fragment("store_fragment")).getWebView();
		screen.tapDrawer("Settings");
		Bundle saved = new Bundle();
		// State is saved while Settings is the selected drawer entry, and the activity then
		// resumes.
		screen.controller.pause().saveInstanceState(saved).resume();
		((WebAppBridge) shadowOf(page).getJavascriptInterface("Android")).event("logout");
		MainScreen.waitFor(() -> screen.drawerShows("Login"));

		// the screen restored with Settings selected, while nobody is logged in (as after Android
		// restarts the app) opens on the logged-out menu's first page
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((MenuAdapter) ((ListView) restored.findViewById(R.id.navigation_drawer)).getAdapter()).getSelected());
	}

	@Test
	public void notOkStatusClosesTheApp() throws Exception {
		// With NOTOK from the status check, the app shows a dialog. Pressing its positive button
		// finishes the activity.
		newsstand.server.setStatus("NOTOK");
		MainScreen screen = new MainScreen();
		AlertDialog problem = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(problem.isShowing());
		problem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void noServerClosesTheApp() throws Exception {
		// The server is stopped before the activity is built, so the status check cannot connect.
		newsstand.server.stop();
		MainScreen screen = new MainScreen();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void pushWithALinkOpensIt() throws Exception {
		MainScreen screen = new MainScreen();
		Bundle push = new Bundle();
		push.putString("title", "New issue of Garden Monthly");
		push.putString("l", "http://t.newsstand.example/android/magazines?v=2");
		// The factory builds a notification whose content intent carries the push data, link
		// included.
		PushNotificationFactory factory = new PushNotificationFactory();
		factory.setContext(screen.activity);
		Notification notification = factory.onGenerateNotification(push);

		// The saved intent is delivered as a new intent, as a tap on the notification would
		// deliver it.
		screen.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://t.newsstand.example/android/magazines?v=2", screen.storeUrl());

		// a link to another host is not opened
		screen.controller.newIntent(new Intent(screen.activity, MainActivity.class).putExtra("hack", "http://elsewhere.example/android/"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://t.newsstand.example/android/magazines?v=2", screen.storeUrl());
	}
}
