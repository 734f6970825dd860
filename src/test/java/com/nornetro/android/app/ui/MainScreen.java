package com.nornetro.android.app.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.nornetro.android.app.AppConstants;
import com.nornetro.android.app.R;
import com.nornetro.android.app.model.NavItem;
import com.nornetro.android.app.service.DownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper: MainActivity started past its splash and driven the way a user does, against the
 * server stand-in that NewsstandRule runs.
 */
class MainScreen {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;

	MainScreen() throws Exception {
		// static state that an earlier test in the same sandbox may have left
		DownloaderService.running = false;
		LibraryFragment.setInstance(null);
		LibraryFragment.clearing = false;
		AppConstants.STATUS_INIT = 0;
		// setup() takes the activity through create, start, resume and visible. settle() then
		// waits out the AsyncTasks started on the way, and the looper clock is moved 5 s so that
		// posts delayed up to that long have run.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** Runs the main looper, 10 ms of its clock at a time, until the condition holds; fails after 20 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, not looper time, because each round moves the looper
		// clock 10 ms whether or not real time has passed.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Idling the looper only runs main-thread work, so the sleep gives AsyncTask worker
			// threads time to finish.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Waits until no AsyncTask runs and the main looper has nothing left to do. */
	static void settle() throws Exception {
		// A task counts as busy only while it runs or waits in the queue. Work it posts back to
		// the main thread is covered by the isIdle check.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	ListView drawer() {
		return (ListView) activity.findViewById(R.id.navigation_drawer);
	}

	boolean drawerShows(String label) {
		for (int i = 0; i < drawer().getAdapter().getCount(); i++)
			if (label.equals(((NavItem) drawer().getAdapter().getItem(i)).getLabel()))
				return true;
		return false;
	}

	void tapDrawer(String label) throws Exception {
		ListView list = drawer();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(((NavItem) list.getAdapter().getItem(i)).getLabel())) {
				// The clicked view is null and the item id is taken to equal the position.
				list.performItemClick(null, i, i);
				// Runs what the click posted, such as a fragment transaction, so fragment(tag)
				// finds the new screen.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no drawer item " + label);
	}

	Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	String storeUrl() {
		return shadowOf(((WebViewFragment) fragment("store_fragment")).getWebView()).getLastLoadedUrl();
	}

	/** Logs in through the drawer's Login screen; returns the toast it ends with. */
	String logIn(String name, String password, boolean remember) throws Exception {
		tapDrawer("Login");
		View form = fragment("login_fragment").getView();
		((EditText) form.findViewById(R.id.username)).setText(name);
		((EditText) form.findViewById(R.id.password)).setText(password);
		((CheckBox) form.findViewById(R.id.checkBox1)).setChecked(remember);
		form.findViewById(R.id.ok).performClick();
		// Ends at the first toast in the test, so a toast shown earlier in the same test ends this
		// wait at once.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens My Library and waits for its sync and its grid to show the given number of cells. */
	GridView openLibrary(int cells) throws Exception {
		tapDrawer("My Library");
		final GridView grid = (GridView) activity.findViewById(R.id.library_grid);
		// Counts laid-out children, not adapter rows, so the wait also covers the grid being laid
		// out.
		waitFor(() -> grid.getChildCount() == cells);
		settle();
		return grid;
	}

	void tapMenu(int id) {
		// Calls the activity's menu handler directly rather than clicking the toolbar item.
		activity.onMenuItemClick(((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The issue ids of the library grid's cells, in order. */
	static List<String> issues(GridView grid) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) grid.getAdapter().getItem(i);
			ids.add(c.getString(c.getColumnIndexOrThrow("publicationIssueID")));
		}
		return ids;
	}

	static View cell(GridView grid, String issueId) {
		// getChildAt is relative to the first visible cell. An issue that is absent or off screen
		// gives an index out of range, and so null.
		return grid.getChildAt(issues(grid).indexOf(issueId) - grid.getFirstVisiblePosition());
	}

	static void tap(GridView grid, String issueId) {
		int position = issues(grid).indexOf(issueId);
		// The position doubles as the item id.
		grid.performItemClick(cell(grid, issueId), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
