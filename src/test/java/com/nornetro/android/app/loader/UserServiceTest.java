/*
 * Checks UserService against the local newsstand server while the test account is logged in. The
 * tests cover the pending-issue query and how an Issue element becomes a LibraryItem, the generic
 * error code for an unrecognised status message, and denying an issue. JUnit runs the rule around
 * the @Before method, so the server is reset and started before the login. Every test therefore
 * begins with the same three pending issues.
 */
package com.nornetro.android.app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.nornetro.android.app.NewsstandRule;
import com.nornetro.android.app.model.IssueType;
import com.nornetro.android.app.model.LibraryItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
	@Rule
	public NewsstandRule newsstand = new NewsstandRule();

	@Before
	public void logIn() throws Exception {
		assertEquals("OK", NewsstandRule.login("alice", "reading-lamp", false));
	}

	@Test
	public void readsThePendingIssues() {
		ServiceStatus status = new ServiceStatus();
		List<LibraryItem> items = new UserService(null).queryPendingIssues(status);
		assertEquals(ServiceStatus.CODE_OK, status.getCode());
		assertEquals(3, items.size());
		// Taking index 2 as issue 1003 relies on the query keeping the order in which the server
		// lists the issues.
		LibraryItem paper = items.get(2);
		assertEquals("1003", paper.getItemId());
		assertEquals("Coastal Daily", paper.getPbnName());
		assertEquals(IssueType.NEWSPAPER, paper.getIssueType());
		assertEquals("coastal-daily-4521", paper.getUrl());
		assertEquals("2026-01-15", paper.getDate());
		// The size is a string, compared against the byte count of the archive the server holds
		// for that issue.
		assertEquals(String.valueOf(newsstand.server.getArchive("1003").length), paper.getFileSize());
		assertEquals("http://t.newsstand.example/thumbs/coastal-daily-4521.png", paper.getThumbnail());
		// the decrypted list is neither logged nor left in shared storage
		assertFalse(new File(Environment.getExternalStorageDirectory(), "test/testlogf.txt").exists());
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("DECRYPTED"))
			assertFalse(log.msg.contains("Coastal Daily"));
	}

	@Test
	public void readsAnIndentedIssueAndAnUnknownError() throws Exception {
		// The File child sits on its own indented line, so whitespace text nodes lie between the
		// elements. The URL must still come from the File element.
		Element issue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<Issue id=\"1003\" issuetype=\"newspaper\">\n  <File url=\"coastal-daily-4521\"/>\n</Issue>"))).getDocumentElement();
		assertEquals("coastal-daily-4521", new LibraryItem(issue).getUrl());
		ServiceStatus status = new ServiceStatus();
		// A message the status does not recognise still maps to the generic error code.
		status.setMessage("Service Unavailable");
		assertEquals(ServiceStatus.CODE_GENERIC_ERROR, status.getCode());
	}

	@Test
	public void deniedIssueLeavesThePendingList() {
		UserService service = new UserService(null);
		ServiceStatus status = new ServiceStatus();
		assertTrue(service.denyIssue(1002, status));
		assertEquals(ServiceStatus.CODE_OK, status.getCode());
		// The server's pending list for user id 7, the logged-in account, no longer holds 1002.
		// The next query sees only the remaining two issues.
		assertEquals("[1001, 1003]", newsstand.server.getPending("7").toString());
		assertEquals(2, service.queryPendingIssues(new ServiceStatus()).size());

		// a second denial finds nothing to deny
		status = new ServiceStatus();
		assertFalse(service.denyIssue(1002, status));
		assertEquals(ServiceStatus.CODE_NOT_FOUND, status.getCode());
	}
}
