/*
 * Drives DownloaderService directly through start commands, with the test account logged in and
 * each of its pending issues stored as a library row. Every command carries a result receiver that
 * appends each result code to codes on the main looper. Tests wait on those codes, then check the
 * files under the issue's directory, the row's status in the library database and the calls the
 * server recorded. The cases are: a full download with extraction, resuming a partly written
 * archive, cancelling mid-transfer, extracting an archive already complete on disk, an add for an
 * unknown issue, and a start that queues more issues behind a running one.
 */
package com.nornetro.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.NewsstandRule;
import com.nornetro.android.app.callback.BundleCallback;
import com.nornetro.android.app.loader.ServiceStatus;
import com.nornetro.android.app.loader.UserService;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.LibraryDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import newsstand.NewsstandServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
	@Rule
	public NewsstandRule newsstand = new NewsstandRule();

	/**
	 * Holds result codes in the order the receivers delivered them. It collects from every command
	 * in a test, so later checks can see codes from earlier commands.
	 */
	private final List<Integer> codes = new ArrayList<>();
	private LibraryDatabaseHelper db;
	private LibraryItem item;
	private File rar;
	private File pdf;
	private ServiceController<DownloaderService> controller;

	@Before
	public void setUp() throws Exception {
		assertEquals("OK", NewsstandRule.login("alice", "reading-lamp", false));
		db = AppHelper.getInstance().getDatabaseHelper();
		for (LibraryItem pending : new UserService(null).queryPendingIssues(new ServiceStatus()))
			db.insertItem(pending);
		item = db.getItemByIssueId("1001");
		rar = new File(item.getFilePath("rar"));
		// The PDF is expected under the issue's directory with this fixed name once the archive is
		// extracted.
		pdf = new File(item.getDirectory() + "harbour-tales.pdf");
		// The service is only created here. Each command later calls startCommand on this same
		// instance, so a cancel reaches the service that runs the download.
		controller = Robolectric.buildService(DownloaderService.class).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void command(String command, String itemKey) {
		// Results are posted to the main looper, which NewsstandRule.waitFor drains on each pass.
		DownloadResultReceiver receiver = new DownloadResultReceiver(new Handler(Looper.getMainLooper()));
		receiver.setListener(new BundleCallback() {
			@Override
			public void onResult(int resultCode, Bundle resultData) {
				codes.add(resultCode);
			}

			@Override
			public boolean isReady() {
				return true;
			}
		});
		Intent intent = new Intent().putExtra("command", command).putExtra("item_key", itemKey).putExtra("receiver", receiver);
		// Every command uses flags 0 and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	@Test
	public void downloadsAndExtractsAnIssue() throws Exception {
		command("add", "1001");
		NewsstandRule.waitFor(() -> codes.contains(150));
		// A download from byte zero must report 170 first; the resume test below expects 190 first
		// instead.
		assertEquals(170, (int) codes.get(0));
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "US-ASCII"));
		assertTrue(new File(item.getDirectory() + "harbour-tales.xml").exists());
		// The archive file is removed once its contents are extracted.
		assertFalse(rar.exists());
		assertEquals(ItemStatus.DOWNLOADEDNEW, db.getItemByIssueId("1001").getStatus());
		assertTrue(newsstand.server.getCalls().contains("DownloadComplete 7 1001"));
		// The service stops itself once its queue is empty.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void resumesFromTheLastWholeBlock() throws Exception {
		// 8192 good bytes and a torn block that must be dropped, not kept
		ByteArrayOutputStream partial = new ByteArrayOutputStream();
		// The file on disk is 8192 + 900 = 9092 bytes. The service must cut it back to 8192 and
		// request the rest from there.
		partial.write(newsstand.server.getArchive("1001"), 0, 8192);
		partial.write(new byte[900]);
		Files.write(rar.toPath(), partial.toByteArray());
		db.updateStatus(item, ItemStatus.DOWNLOADRESUME);

		command("add", "1001");
		NewsstandRule.waitFor(() -> codes.contains(150));
		assertEquals(190, (int) codes.get(0));
		// The server logs the request's start offset. An offset of 8192 shows the 900 trailing
		// bytes were dropped rather than kept.
		assertTrue(newsstand.server.getCalls().contains("download 7 1001 from=8192"));
		assertTrue(pdf.exists());
		assertEquals(ItemStatus.DOWNLOADEDNEW, db.getItemByIssueId("1001").getStatus());
	}

	@Test
	public void cancelKeepsThePartialDownload() throws Exception {
		// A slow server keeps the transfer running long enough for the cancel to arrive while
		// bytes are still coming in.
		newsstand.server.setSlow(true);
		command("add", "1001");
		NewsstandRule.waitFor(() -> rar.length() > 0);
		command("cancel", "1001");
		NewsstandRule.waitFor(() -> codes.contains(130));
		assertEquals(ItemStatus.DOWNLOADRESUME, db.getItemByIssueId("1001").getStatus());
		// After the cancel the partial archive stays on disk, shorter than the full one, and the
		// row is marked for resume.
		assertTrue(rar.length() < newsstand.server.getArchive("1001").length);
		assertFalse(pdf.exists());
		assertFalse(codes.contains(150));
	}

	@Test
	public void extractsACompleteArchiveWithFilesInsideFolders() throws Exception {
		// the whole archive is already on the device, its PDF in a folder
		String[] names = { "pages/harbour-tales.pdf" };
		// Sizes the content so the whole archive is exactly the row's file size. An archive with
		// one empty entry measures the overhead, and the content fills the rest. For example, a
		// file size of 5000 with 120 bytes of overhead gives 4880 bytes of content.
		byte[] content = new byte[Integer.parseInt(item.getFileSize()) - NewsstandServer.rar(names, new byte[][] { new byte[0] }).length];
		Files.write(rar.toPath(), NewsstandServer.rar(names, new byte[][] { content }));
		db.updateStatus(item, ItemStatus.DOWNLOADRESUME);

		command("add", "1001");
		// Either 150 or 140 ends the wait; the check that follows looks only at the extracted
		// file.
		NewsstandRule.waitFor(() -> codes.contains(150) || codes.contains(140));
		assertEquals(content.length, new File(item.getDirectory() + "pages/harbour-tales.pdf").length());
		// No download call reached the server, so an archive already at full size is extracted
		// without fetching anything.
		assertFalse(newsstand.server.getCalls().toString().contains("download"));
	}

	@Test
	public void anAddForAnIssueWithNoRowQueuesNothing() throws Exception {
		// The add for an id with no row comes first. The add for 1001 behind it must still run to
		// the end.
		command("add", "9999");
		command("add", "1001");
		NewsstandRule.waitFor(() -> codes.contains(150));
		assertEquals(ItemStatus.DOWNLOADEDNEW, db.getItemByIssueId("1001").getStatus());
	}

	@Test
	public void aStartWhileDownloadingQueuesThePendingIssuesBehindTheRunningOne() throws Exception {
		newsstand.server.setSlow(true);
		command("add", "1001");
		NewsstandRule.waitFor(() -> rar.length() > 0);
		// A start with no item key queues the pending rows while 1001 is still downloading.
		command("start", null);
		// Three 150 codes are expected, one each for issues 1001, 1002 and 1003.
		NewsstandRule.waitFor(() -> codes.stream().filter(code -> code == 150).count() == 3);
		List<String> calls = newsstand.server.getCalls();
		// In the server's call log each issue completes before the next one's download starts, so
		// the queue runs one issue at a time.
		assertTrue(calls.indexOf("DownloadComplete 7 1001") < calls.indexOf("download 7 1002 from=0"));
		assertTrue(calls.indexOf("DownloadComplete 7 1002") < calls.indexOf("download 7 1003 from=0"));
	}
}
