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
		AppHelper.getInstance().getPreferences().setUserId("7");
		LibraryDatabaseHelper db = AppHelper.getInstance().getDownloadManager();
		for (LibraryItem item : new UserService(null).queryPendingIssues(new ServiceStatus())) {
			db.insertItem(item);
			db.updateStatus(item, ItemStatus.DOWNLOADEDOLD);
		}
		Cursor books = RuntimeEnvironment.getApplication().getContentResolver()
				.query(DatabaseProvider.FRONTPAGE_URI, null, "type = 0", null, null);
		assertEquals(1, books.getCount());
		books.moveToFirst();
		assertEquals("1001", books.getString(books.getColumnIndexOrThrow("publicationIssueID")));
	}
}
