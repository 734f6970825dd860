/*
 * Robolectric tests of two Settings actions, run against the NewsstandRule server after logging in
 * as alice through MainScreen: choosing how the library is cleared, and stopping the downloader.
 * MainScreen's constructor resets static state before starting the activity, and both tests reach
 * Settings through the drawer. Settings rows are found by their position in the preference
 * ListView.
 */
package com.nornetro.android.app.ui;

import static com.nornetro.android.app.ui.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornetro.android.app.NewsstandRule;
import com.nornetro.android.app.R;
import com.nornetro.android.app.service.DownloaderService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	/**
	 * The server the library syncs with; the tests use its server field to slow downloads and to
	 * check pending work.
	 */
	@Rule
	public NewsstandRule newsstand = new NewsstandRule();

	private MainScreen screen;

	@Before
	public void logIn() throws Exception {
		screen = new MainScreen();
		// Remember is left unchecked, and the returned toast is not checked.
		screen.logIn("alice", "reading-lamp", false);
	}

	private ListView settings() {
		return (ListView) screen.fragment("settings_fragment").getView().findViewById(android.R.id.list);
	}

	/**
	 * Reads the row's text from the list's child view, so that row must be laid out and on screen.
	 */
	private String title(int position) {
		return ((TextView) settings().getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void clearLibraryRemovesTheOlderIssues() throws Exception {
		// Opens the library first, so its three issues are synced before the clear choice is made.
		screen.openLibrary(3);
		screen.tapDrawer("Settings");
		// Row 3 is the clear-library setting; picking item 1 of its dialog stores the string "1"
		// under clear_library.
		settings().performItemClick(null, 3, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(screen.activity).getString("clear_library", null));

		// every issue of the stand-in is older than a day
		screen.tapDrawer("My Library");
		final GridView grid = (GridView) screen.activity.findViewById(R.id.library_grid);
		// Polls until getPending("7") is empty and the grid has no children, then settles the
		// remaining tasks before checking that the adapter is empty.
		waitFor(() -> newsstand.server.getPending("7").isEmpty() && grid.getChildCount() == 0);
		MainScreen.settle();
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void stopsTheDownloader() throws Exception {
		// With a slow server the download of issue 1002 is still running when Settings opens.
		newsstand.server.setSlow(true);
		MainScreen.tap(screen.openLibrary(3), "1002");
		// Tapping the cell starts DownloaderService; the test takes that Intent and runs the
		// service by hand with start id 1.
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class, add).create().startCommand(0, 1);

		screen.tapDrawer("Settings");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloader is running", title(2));
		// Row 2 shows the downloader's state; confirming its dialog stops the downloader and
		// changes the title.
		settings().performItemClick(null, 2, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloader is not running", title(2));

		// Stopping sends the service a "close" command; delivering it as start id 2 makes the
		// service stop itself.
		Intent close = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("close", close.getStringExtra("command"));
		service.withIntent(close).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
