/*
 * Refreshes the local library from the service in the background. It fetches pending issues and
 * inserts new ones that pass a date filter. When DownloaderService is not running, it resets
 * download statuses left queued, and it downloads any missing thumbnails. The three-argument
 * constructor also shows a cancellable progress dialog, and closing that dialog asks the
 * LibraryFragment to cancel its load. The counters are filled on the worker thread and read in
 * onLoadFinished. That method compares skippedCount with the stored "old_difference" preference to
 * decide whether to report the result, then stores the new count.
 */
package com.nornetro.android.app.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nornetro.android.app.AppConstants;
import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.loader.ServiceStatus;
import com.nornetro.android.app.loader.UserService;
import com.nornetro.android.app.callback.DownloadCallback;
import com.nornetro.android.app.callback.SyncResultListener;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.service.DownloaderService;
import com.nornetro.android.app.ui.LibraryFragment;
import com.nornetro.android.app.utility.AppUtils;
import com.nornetro.android.app.utility.HttpRequest;
import com.nornetro.android.app.utility.LibraryDatabaseHelper;
import com.nornetro.android.app.utility.UrlEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PendingSyncTask extends AsyncTask<Void, Void, Void> implements
		DownloadCallback {

	private Context context;
	private SyncResultListener listener;
	/**
	 * Fragment that is asked to cancel its load and rerun its query; it is null with the
	 * one-argument constructor.
	 */
	private LibraryFragment resultListener;
	/**
	 * New issues inserted during this sync.
	 */
	private int loadedCount = 0;
	/**
	 * New issues that were not inserted because isExpired returned false.
	 */
	private int skippedCount = 0;
	/**
	 * Pending items in the database after the sync, including those just inserted.
	 */
	private int pendingTotal = 0;
	/**
	 * Set only by the three-argument constructor, so the one-argument form runs with no dialog and
	 * no listeners.
	 */
	private boolean showProgress = false;
	private ProgressDialog progressDialog;

	@Override
	protected Void doInBackground(Void... params) {
		return syncPendingItems(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onLoadFinished(result);

	}

	public PendingSyncTask(Context context) {
		this.context = context;
	}

	public PendingSyncTask(Context context, SyncResultListener listener,
			LibraryFragment resultListener) {
		super();
		this.showProgress = true;
		this.context = context;
		this.listener = listener;
		this.resultListener = resultListener;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		if (showProgress) {
			if (progressDialog != null) {
				if (!progressDialog.isShowing())
					progressDialog.show();
			} else {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("Loading...");
				// Both listeners call cancelLoad. The dismiss calls in onCancelled and
				// onLoadFinished also fire onDismiss, so cancelLoad runs on those paths too.
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (resultListener != null) {
									resultListener.cancelLoad();
								}
							}
						});
				progressDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (resultListener != null) {
									resultListener.cancelLoad();
								}
							}
						});
				progressDialog.show();
			}

		}
	}

	protected Void syncPendingItems(Void... params) {

		// When logged out nothing is synced and every counter stays 0.
		if (AppHelper.getInstance().getLoginManager().isLoggedIn()) {
			loadPendingIssues();
			// Cancellation is checked between steps; loadPendingIssues itself runs to the end once
			// started.
			if (!isCancelled()) {
				downloadMissingFiles();

				List<LibraryItem> pendings = AppHelper.getInstance()
						.getDatabaseHelper().getPendingItems();
				pendingTotal = pendings.size();
				// This only enables dialogs, so when no items are pending the choice made in
				// loadPendingIssues stands.
				if (pendingTotal > 0 && listener != null)
					listener.setDialogsEnabled(true);
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {

		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// With no download service running, queued states are reverted: DOWNLOADPENDING becomes
		// PENDING and DOWNLOADPENDINGRESUME becomes DOWNLOADRESUME.
		if (!DownloaderService.running) {
			try {
				AppHelper.getInstance().getDatabaseHelper()
						.replaceStatus(ItemStatus.DOWNLOADPENDING, ItemStatus.PENDING);
				AppHelper.getInstance().getDatabaseHelper()
						.replaceStatus(ItemStatus.DOWNLOADPENDINGRESUME, ItemStatus.DOWNLOADRESUME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (resultListener != null)
			resultListener.applyQuery("", "");
	}

	protected void onLoadFinished(Void result) {

		super.onPostExecute(result);

		if (resultListener != null)
			resultListener.applyQuery("", "");

		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// -1 when no count has been stored yet.
		int oldDifference = AppUtils.getIntPref(context, "old_difference", -1);

		Log.e("oldDifference1", loadedCount + "/" + oldDifference + "/"
				+ skippedCount);
		// Shown when at least one issue was inserted or the skipped count changed since it was
		// last stored. Loaded 0, skipped 3 and stored 3 shows nothing and leaves the preference as
		// it is. On a first run the stored -1 differs even from 0, so a result is shown.
		if (loadedCount >= 1 || skippedCount != oldDifference) {
			if (listener != null)
				listener.showSyncResult(loadedCount, pendingTotal, skippedCount);

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("old_difference", skippedCount);
			// commit writes synchronously on the main thread.
			editor.commit();
		} 
		

	}

	/**
	 * For each item whose thumbnail file is absent, fetches the thumbnail URL and saves the body,
	 * stopping at the next item once cancelled. Returns how many files were written.
	 */
	private int downloadMissingFiles() {
		List<LibraryItem> items = AppHelper.getInstance().getDatabaseHelper()
				.getAllItems();
		int result = 0;
		for (LibraryItem item : items) {
			String fileName = item.getThumbnailPath();
			File file = new File(fileName);

			if (isCancelled())
				break;

			if (!file.exists()) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				String path = buildFileUrl(item);
				HttpRequest request = new HttpRequest("", this, false, path,
						null, null, null);
				// The whole body is buffered in memory, so a non-2xx response leaves no file
				// behind.
				request.downloadTo(output);
				int responseCode = request.getResponseCode();
				if (responseCode / 100 != 2) // 2xx Success codes
					Log.d("GETPENDINGTASK",
							"Could not download " + path
									+ " ." + " ResponseStatus: "
									+ responseCode);
				else {
					try {
						OutputStream fileoutput = new FileOutputStream(file);
						try {
							output.writeTo(fileoutput);
						} finally {
							fileoutput.close();
						}

						output.close();

						result++;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return result;

	}

	private String buildFileUrl(LibraryItem item) {
		// Keeps ':' and '/' unencoded so the scheme and path separators survive; other characters
		// are handled by UrlEncoder.encodeExcept.
		char[] specialChars = { ':', '/' };
		return UrlEncoder.encodeExcept(item.getThumbnail(), specialChars);
	}

	/**
	 * Returns how many fetched issues have both a URL and an issue type. A null list from the
	 * service reverts queued statuses, when no service is running, and disables the result
	 * dialogs.
	 */
	private int loadPendingIssues() {

		ServiceStatus status = new ServiceStatus();
		UserService userService = new UserService(this);
		ArrayList<LibraryItem> allPendingIssues = userService
				.queryPendingIssues(status);

		int result = 0;
		if (allPendingIssues != null) {
			LibraryDatabaseHelper downloadHelper = AppHelper.getInstance()
					.getDatabaseHelper();

		
			for (LibraryItem pendingIssue : allPendingIssues) {
				// Entries without a URL or type are skipped without touching any counter.
				if (pendingIssue.getUrl() == null
						|| pendingIssue.getIssueType() == null) // Issue should
																// have url and
																// issueType
					continue;

				result++;

				if (!downloadHelper.containsItem(pendingIssue)) {
					// isExpired returning true means the issue is inserted and counted as loaded;
					// false only counts it as skipped.
					if (isExpired(pendingIssue)) {
						loadedCount++;
						downloadHelper.insertItem(pendingIssue);
					} else {
						skippedCount++;
					}
					continue;
				} else if (!DownloaderService.running) {
					// Update DOWNLOADPENDING, DOWNLOADPENDINGRESUME and DOWNLOADING statuses
					LibraryItem pendingItem = downloadHelper
							.getItemByIssueId(pendingIssue.getItemId());
					if (pendingItem != null) {
						if (pendingItem.getStatus() == ItemStatus.DOWNLOADPENDING) {
							downloadHelper.updateStatus(pendingItem,
									ItemStatus.PENDING);
						} else if (pendingItem.getStatus() == ItemStatus.DOWNLOADPENDINGRESUME) {
							downloadHelper.updateStatus(pendingItem,
									ItemStatus.DOWNLOADRESUME);
						} else if (pendingItem.getStatus() == ItemStatus.DOWNLOADING) {
							downloadHelper.updateStatus(pendingItem,
									ItemStatus.DOWNLOADRESUME);
						}
					}
				}
			}

			if (listener != null) {
				int oldDifference = AppUtils.getIntPref(context,
						"old_difference", -1);
				// Dialogs are disabled only when the fetched list is no larger than STATUS_INIT
				// and the skipped count matches the stored one.
				if (AppConstants.STATUS_INIT >= allPendingIssues.size()
						&& skippedCount == oldDifference) {
					listener.setDialogsEnabled(false);
				} else {
					listener.setDialogsEnabled(true);
				}
			}

		} else {
			if (!DownloaderService.running) {
				try {
					AppHelper.getInstance().getDatabaseHelper()
							.replaceStatus(ItemStatus.DOWNLOADPENDING, ItemStatus.PENDING);
					AppHelper.getInstance().getDatabaseHelper()
							.replaceStatus(ItemStatus.DOWNLOADPENDINGRESUME, ItemStatus.DOWNLOADRESUME);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (listener != null)
				listener.setDialogsEnabled(false);
		}
		return result;

	}

	/**
	 * Returns false only when the issue date falls before a cutoff picked by the "clear_library"
	 * preference: 2 gives three days back, 3 seven, 4 thirty, 5 ninety, and any other positive
	 * value one day. A null context, a value of 0 or below (default -1) or an unparseable date all
	 * give true.
	 */
	private boolean isExpired(LibraryItem pendingIssue) {
		if (context == null) {
			return true;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String configValue = AppUtils.getStringPref(context, "clear_library",
				"-1");
		int days = Integer.valueOf(configValue);

		if (days <= 0) {
			return true;
		} else {
			Calendar cal = Calendar.getInstance();
			Date today = new Date();
			cal.setTime(today);
			if (days == 2) {
				cal.add(Calendar.DAY_OF_YEAR, -3);

			} else if (days == 3) {
				cal.add(Calendar.DAY_OF_YEAR, -7);

			} else if (days == 4) {
				cal.add(Calendar.DAY_OF_YEAR, -30);

			} else if (days == 5) {
				cal.add(Calendar.DAY_OF_YEAR, -90);

			} else {
				cal.add(Calendar.DAY_OF_YEAR, -1);
			}
			Date todaysDateTime = cal.getTime();
			String dateService = sdf.format(todaysDateTime);
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// The issue date parses to midnight while the cutoff keeps the current time of
				// day, so an issue dated on the cutoff day itself also returns false.
				if (todaysDateTime.after(format.parse(pendingIssue.getDate())))
					return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Thumbnail and query requests need no progress tracking, so both callbacks are empty.
	 */
	@Override
	public void onContentLength(HttpRequest request, int contentLength) {

	}

	@Override
	public void onBytesRead(HttpRequest request, int readCount) {

	}

	@Override
	public boolean isCancelled(HttpRequest request) {
		// Lets HttpRequest stop when the task is cancelled.
		return isCancelled();
	}
}
