/*
 * Drives the library screen of MainActivity through the MainScreen helper, after a start that logs
 * in. The tests cover the grid of issues after sync; downloading, cancelling and opening an issue;
 * filtering and sorting; stacks of one publication's issues; the clear-library setting; the today
 * filter; and deleting. A tap on a cell makes the app start DownloaderService, which Robolectric
 * only records. runService takes that recorded intent and runs it on a real service, so any test
 * that taps a downloadable cell must also call runService. Extra issues of one publication are
 * made by copying 1002's row and cover under a new id.
 */
package com.nornetro.android.app.ui;

import static com.nornetro.android.app.ui.MainScreen.cell;
import static com.nornetro.android.app.ui.MainScreen.issues;
import static com.nornetro.android.app.ui.MainScreen.settle;
import static com.nornetro.android.app.ui.MainScreen.tap;
import static com.nornetro.android.app.ui.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.NewsstandRule;
import com.nornetro.android.app.R;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.service.DownloaderService;
import com.nornetro.android.app.ui.adapter.FilterListAdapter;
import com.nornetro.android.app.ui.web.WebAppBridge;
import com.nornetro.android.app.utility.LibraryDatabaseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
	@Rule
	public NewsstandRule newsstand = new NewsstandRule();

	private MainScreen screen;
	private LibraryDatabaseHelper db;

	@Before
	public void logIn() throws Exception {
		screen = new MainScreen();
		screen.logIn("alice", "reading-lamp", false);
		db = AppHelper.getInstance().getDatabaseHelper();
	}

	/**
	 * Reads the row from the database on every call, so a waitFor condition sees status changes
	 * the service makes on its own thread.
	 */
	private ItemStatus status(String issueId) {
		return db.getItemByIssueId(issueId).getStatus();
	}

	/** Hands the service command the library just sent to DownloaderService. */
	private ServiceController<DownloaderService> runService(ServiceController<DownloaderService> service) {
		// Takes the oldest intent the app started that no earlier call has taken, so each tap that
		// starts the service should be matched by one call here.
		Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// With no service yet, one is built from the intent, created and started with id 1.
		// Otherwise the intent goes to the existing instance with start id 2, so a cancel reaches
		// the service running the download.
		if (service == null)
			return Robolectric.buildService(DownloaderService.class, command).create().startCommand(0, 1);
		return service.withIntent(command).startCommand(0, 2);
	}

	private void download(final GridView grid, String issueId) throws Exception {
		tap(grid, issueId);
		runService(null);
		// Ends only when the row is DOWNLOADEDNEW and the cell's new marker is visible. Checking
		// both makes sure the grid has redrawn, not just the database.
		waitFor(() -> status(issueId) == ItemStatus.DOWNLOADEDNEW && cell(grid, issueId).findViewById(R.id.newThumb).getVisibility() == View.VISIBLE);
	}

	@Test
	public void myLibraryShowsTheUsersIssuesAfterSync() throws Exception {
		GridView grid = screen.openLibrary(3);
		// The TreeSet sorts the ids, so the check does not depend on the grid's sort order.
		assertEquals("[1001, 1002, 1003]", new TreeSet<>(issues(grid)).toString());
		assertEquals("Download", ((TextView) cell(grid, "1002").findViewById(R.id.itemStatusText)).getText().toString());
		// The dialog shown after sync reports how many issues were added.
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("3 new documents were added to your library.", message.getText().toString());

		// the store pages ask the app which issues it holds
		screen.tapDrawer("Featured");
		WebView page = ((WebViewFragment) screen.fragment("store_fragment")).getWebView();
		// The bridge returns the held ids with a comma after each one, the last included.
		assertEquals("1001,1002,1003,", ((WebAppBridge) shadowOf(page).getJavascriptInterface("Android")).getlibraryitems());
	}

	@Test
	public void downloadsAnIssueByTapUntilItShowsAsNew() throws Exception {
		GridView grid = screen.openLibrary(3);
		download(grid, "1002");
		// Once the download finishes, the progress holder is hidden as well.
		assertEquals(View.GONE, cell(grid, "1002").findViewById(R.id.progressHolder).getVisibility());
	}

	@Test
	public void tapOnADownloadingIssueCancelsIt() throws Exception {
		// A slow server keeps 1002 in DOWNLOADING long enough for the second tap.
		newsstand.server.setSlow(true);
		final GridView grid = screen.openLibrary(3);
		tap(grid, "1002");
		ServiceController<DownloaderService> service = runService(null);
		waitFor(() -> status("1002") == ItemStatus.DOWNLOADING);

		// A second tap on a downloading cell sends the service a cancel command, which runService
		// hands to the running instance.
		tap(grid, "1002");
		runService(service);
		waitFor(() -> status("1002") == ItemStatus.DOWNLOADRESUME);
		// Settling lets the grid rebind before the status text is read.
		settle();
		assertEquals("Resume", ((TextView) cell(grid, "1002").findViewById(R.id.itemStatusText)).getText().toString());
	}

	@Test
	public void opensADownloadedIssueInTheViewer() throws Exception {
		GridView grid = screen.openLibrary(3);
		download(grid, "1002");
		tap(grid, "1002");
		waitFor(() -> shadowOf(screen.activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("1002", viewer.getStringExtra("READPOINT_PUB_ISSUE_ID"));
		assertEquals("garden-monthly-11", viewer.getStringExtra("READPOINT_ISSUE_FILENAME"));
		assertEquals("November 2025", viewer.getStringExtra("READPOINT_PUB_ISSUE_NAME"));
		// Opening an issue in the viewer marks it as no longer new.
		assertEquals(ItemStatus.DOWNLOADEDOLD, status("1002"));
	}

	@Test
	public void filtersByType() throws Exception {
		final GridView grid = screen.openLibrary(3);
		screen.tapMenu(R.id.filter_button);
		View filters = screen.fragment("library_filters_fragment").getView();
		((ListView) filters.findViewById(R.id.filterMainList)).performItemClick(null, 1, 1);
		((ListView) filters.findViewById(R.id.filterTypeList)).performItemClick(null, 1, 1);
		// Back is pressed twice, once more than in the year and month test, after picks in two
		// nested lists.
		screen.activity.onBackPressed();
		screen.activity.onBackPressed();
		waitFor(() -> grid.getChildCount() == 1);
		assertEquals(Arrays.asList("1001"), issues(grid));
	}

	@Test
	public void filtersByYearAndMonth() throws Exception {
		final GridView grid = screen.openLibrary(3);
		screen.tapMenu(R.id.filter_button);
		View filters = screen.fragment("library_filters_fragment").getView();
		ListView years = (ListView) filters.findViewById(R.id.filterYearList);
		// The position comes from the adapter rather than a fixed index, so the pick still finds
		// 2025 whatever other years the list holds.
		int year2025 = ((FilterListAdapter) years.getAdapter()).positionForYear(2025);
		years.performItemClick(null, year2025, year2025);
		((ListView) filters.findViewById(R.id.filterMonthsList)).performItemClick(null, 11, 11);
		screen.activity.onBackPressed();
		waitFor(() -> grid.getChildCount() == 1);
		assertEquals(Arrays.asList("1002"), issues(grid));
	}

	@Test
	public void issuesOlderThanTheClearLibrarySettingAreNotTaken() throws Exception {
		// With clear_library set to "1", all three synced issues fall outside the setting. The
		// dialog counts them and the grid stays empty.
		PreferenceManager.getDefaultSharedPreferences(screen.activity).edit().putString("clear_library", "1").commit();
		screen.tapDrawer("My Library");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("3 documents not available any more.", message.getText().toString());
		assertEquals(0, ((GridView) screen.activity.findViewById(R.id.library_grid)).getAdapter().getCount());
	}

	@Test
	public void sortsByIssueDate() throws Exception {
		final GridView grid = screen.openLibrary(3);
		screen.tapMenu(R.id.sort_buton);
		((ListView) screen.fragment("library_sort_fragment").getView().findViewById(R.id.sortOptionsListView)).performItemClick(null, 3, 3);
		waitFor(() -> issues(grid).equals(Arrays.asList("1003", "1002", "1001")));
		screen.tapMenu(R.id.sort_buton);
		((ListView) screen.fragment("library_sort_fragment").getView().findViewById(R.id.sortOptionsListView)).performItemClick(null, 2, 2);
		waitFor(() -> issues(grid).equals(Arrays.asList("1001", "1002", "1003")));
	}

	@Test
	public void opensAndLeavesAPublicationStack() throws Exception {
		final GridView grid = screen.openLibrary(3);
		// A second row of the same publication turns that publication's cell into a stack with a
		// count of 2.
		addGardenMonthly("1005");
		assertEquals("2", ((TextView) sortByPublication(grid).findViewById(R.id.groupNumber)).getText().toString());

		// The middle cell is the stack. Tapping it shows only that publication's two issues.
		tap(grid, issues(grid).get(1));
		waitFor(() -> issues(grid).size() == 2);
		assertEquals("[1002, 1005]", new TreeSet<>(issues(grid)).toString());

		// Back leaves the stack, brings back all three cells and restores the library title.
		screen.activity.onBackPressed();
		waitFor(() -> issues(grid).size() == 3);
		assertEquals("My Library", ((TextView) screen.activity.findViewById(R.id.toolbar_title)).getText().toString());
	}

	/** Another issue of Garden Monthly in alice's library, with a copy of 1002's cover. */
	private File addGardenMonthly(String issueId) throws Exception {
		LibraryItem issue = db.getItemByIssueId("1002");
		// The cover path is read before the id changes. After setItemId the same row gives the new
		// issue's thumbnail path, which is where the copy goes, and the copy is returned.
		File cover = new File(issue.getThumbnailPath());
		issue.setItemId(issueId);
		db.insertItem(issue);
		return Files.copy(cover.toPath(), Paths.get(issue.getThumbnailPath())).toFile();
	}

	/** Sorts by publication; returns the middle cell of Coastal Daily, the Garden Monthly stack, Harbour Tales. */
	private View sortByPublication(final GridView grid) throws Exception {
		screen.tapMenu(R.id.sort_buton);
		((ListView) screen.fragment("library_sort_fragment").getView().findViewById(R.id.sortOptionsListView)).performItemClick(null, 0, 0);
		// Waits until three cells are bound and the middle one shows its stack images.
		waitFor(() -> grid.getChildCount() == 3 && grid.getChildAt(1).findViewById(R.id.stackImages).getVisibility() == View.VISIBLE);
		return grid.getChildAt(1);
	}

	/** The stack cell's cover in that slot: the resource it shows, or -1 for a decoded cover. */
	private static int cover(View stack, int slot) {
		return shadowOf(((ImageView) stack.findViewById(slot)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aRecycledStackShowsNoMarkerOrCoverOfAnotherRow() throws Exception {
		final GridView grid = screen.openLibrary(3);
		// 1002's cell shows the new marker, and is bound again as the Garden Monthly stack
		download(grid, "1002");
		File second = addGardenMonthly("1005");
		View stack = sortByPublication(grid);
		assertEquals(View.GONE, stack.findViewById(R.id.newThumb).getVisibility());
		// The value -1 means the second slot shows the copied cover decoded from its file.
		assertEquals(-1, cover(stack, R.id.stackImgSecond));

		// the second issue's cover is gone when the grid binds its cells again
		second.delete();
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		// Idling lets the rebind run. The second slot then falls back to the default thumbnail
		// because its file is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.default_lib_thumb, cover(stack, R.id.stackImgSecond));

		// a stack of three whose third cover is gone
		addGardenMonthly("1006").delete();
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", ((TextView) stack.findViewById(R.id.groupNumber)).getText().toString());
		assertEquals(R.drawable.default_lib_thumb, cover(stack, R.id.stackImgThird));
	}

	@Test
	public void todayFilterWithNoSavedYearTakesThisYear() throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(screen.activity);
		preferences.edit().putBoolean("filter_today", true).commit();
		screen.openLibrary(0);
		// With the today filter on and no year saved before, opening the library stores a year
		// selection of 1.
		assertEquals(1, preferences.getInt("filter_year_selection", 0));
	}

	@Test
	public void deletesAnIssue() throws Exception {
		final GridView grid = screen.openLibrary(3);
		int position = issues(grid).indexOf("1002");
		// The long press is fired through the grid's listener at the cell's position, which opens
		// the confirm dialog.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, "1002"), position, position);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
		waitFor(() -> grid.getChildCount() == 2);
		settle();
		// The delete also reaches the server, which drops 1002 from user 7's pending list, and the
		// row is removed.
		assertEquals("[1001, 1003]", newsstand.server.getPending("7").toString());
		assertNull(db.getItemByIssueId("1002"));
	}

	@Test
	public void deletesTheIssuesMarkedInEditMode() throws Exception {
		final GridView grid = screen.openLibrary(3);
		// The first tap on the delete button enters edit mode, where taps mark cells. The second
		// tap deletes the marked cells.
		screen.tapMenu(R.id.delete_buton);
		tap(grid, "1001");
		tap(grid, "1003");
		assertEquals(View.VISIBLE, cell(grid, "1003").findViewById(R.id.setDeleted).getVisibility());
		screen.tapMenu(R.id.delete_buton);
		waitFor(() -> grid.getChildCount() == 1);
		settle();
		assertEquals(Arrays.asList("1002"), issues(grid));
		assertEquals("[1002]", newsstand.server.getPending("7").toString());
	}
}
