/*
 * Robolectric tests that fill the library database with the items that
 * UserService.queryPendingIssues returns, under one user id or two. They then read the rows back
 * through the content resolver at DatabaseProvider.FRONTPAGE_URI with the caller's own selection,
 * and check which rows the front-page query lets through.
 */
package com.nornetro.android.app.utility;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.NewsstandRule;
import com.nornetro.android.app.loader.ServiceStatus;
import com.nornetro.android.app.loader.UserService;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {
	@Rule
	public NewsstandRule newsstand = new NewsstandRule();

	@Test
	public void frontPageFilterHoldsForDownloadedIssuesWhenLoggedOut() {
		// alice's three issues, downloaded earlier, seen with nobody logged in
		AppHelper.getInstance().getLoginManager().setUserId("7");
		LibraryDatabaseHelper db = AppHelper.getInstance().getDatabaseHelper();
		for (LibraryItem item : new UserService(null).queryPendingIssues(new ServiceStatus())) {
			db.insertItem(item);
			// Each row moves to DOWNLOADEDOLD right after its insert, so the query below runs over
			// downloaded items only.
			db.updateStatus(item, ItemStatus.DOWNLOADEDOLD);
		}
		Cursor books = RuntimeEnvironment.getApplication().getContentResolver()
				.query(DatabaseProvider.FRONTPAGE_URI, null, "type = 0", null, null);
		assertEquals(1, books.getCount());
		// A cursor starts before its first row, so this move must come before any read;
		// getColumnIndexOrThrow then fails the test loudly if the column is missing.
		books.moveToFirst();
		assertEquals("1001", books.getString(books.getColumnIndexOrThrow("publicationIssueID")));
	}

	@Test
	public void frontPageKeepsAnOrSelectionToTheSignedInUsersRows() throws Exception {
		// bob's book 1001 and periodical 1004 stored earlier, then alice's three issues
		AppHelper.getInstance().getLoginManager().setUserId("8");
		LibraryDatabaseHelper db = AppHelper.getInstance().getDatabaseHelper();
		// These rows are stored while the id is 8; the second loop, after the login, stores the
		// service's items again under the id that login sets.
		for (LibraryItem item : new UserService(null).queryPendingIssues(new ServiceStatus()))
			db.insertItem(item);
		assertEquals("OK", NewsstandRule.login("alice", "reading-lamp", false));
		for (LibraryItem item : new UserService(null).queryPendingIssues(new ServiceStatus()))
			db.insertItem(item);
		Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
				.query(DatabaseProvider.FRONTPAGE_URI, null, "type = 0 or type = 2", null, null);
		// Rows from both passes are in the table, yet only two are expected, so matching type 2
		// must not bring in rows stored under the earlier user.
		assertEquals(2, rows.getCount());
		// an issue read back keeps its publisher
		assertEquals("Coastal News", db.getItemByIssueId("1003").getLibraryName());
	}
}
