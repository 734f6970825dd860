/*
 * Downloads and extracts the item handed out by a DownloadTaskListener, with the same resume,
 * request and extraction steps as FileDownloadTask. It also checks free space, publishes progress
 * only on whole-percent changes, marks extraction as running and writes the item's final status to
 * the database. While entries are extracted it sets AppHelper.sExtracting and sExtractingItemId
 * and, when the callback is a Context, the IS_EXTRACTING and ITEM_ID_EXTRACTING preferences. These
 * are cleared when downloadFile reaches its end. The item becomes DOWNLOADEDNEW on STATUS_OK and
 * DOWNLOADRESUME otherwise, and the early free-space and missing-URL returns skip that update.
 */
package com.nornetro.android.app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.UnrarCallback;
import com.github.junrar.Volume;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import com.nornetro.android.app.AppConstants;
import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.loader.ServiceStatus;
import com.nornetro.android.app.loader.UserService;
import com.nornetro.android.app.callback.DownloadCallback;
import com.nornetro.android.app.callback.DownloadTaskListener;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.LibraryDatabaseHelper;
import com.nornetro.android.app.utility.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class ServiceDownloadTask extends AsyncTask<Void, Float, String> implements
	DownloadCallback {

	/**
	 * Supplies the item at construction and receives every notification.
	 */
	private DownloadTaskListener callback;
	private LibraryItem item;	

	long totalSize;
	long downloadedBytes;
	long pendingBytes;
	/**
	 * Latest download fraction computed in onBytesRead.
	 */
	float progressFraction;
	/**
	 * Last whole percent published; starting at -1 makes the first read always publish.
	 */
	int lastPercent = -1;

	@Override
	protected void onProgressUpdate(Float... values) {
		notifyProgress(values);
	}

	@Override
	protected String doInBackground(Void... params) {
		return downloadFile(params);
	}

	@Override
	protected void onPostExecute(String result) {
		notifyFinished(result);
	}

	@Override
	protected void onCancelled(String result) {
		notifyCancelled(result);
	}

	public ServiceDownloadTask(DownloadTaskListener callback) {
		this.callback = callback;
		// The item is fixed for the task's lifetime; getItem exposes it to the owner.
		this.item = callback.takeNextItem();
	}

	@Override
	protected void onPreExecute() {
		totalSize = Long.parseLong(item.getFileSize());
		File file = new File(item.getFilePath("rar"));
		
		downloadedBytes = 0;
		if (file.exists()) {
			Log.e("TESTING D", "true");
			// For example, a 10000-byte partial file is trimmed to 8192 bytes.
			long resumeOffset = (file.length() / 8192) * 8192;
			// A complete archive is kept whole, so downloadFile extracts it without downloading.
			if (resumeOffset > 0 && file.length() != totalSize) {
				try {
					RandomAccessFile raf = new RandomAccessFile(file, "rwd");
					raf.setLength(resumeOffset);
					raf.close();
					downloadedBytes = resumeOffset;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (callback != null) {
			float val = (float) downloadedBytes / totalSize;
			// pendingBytes is still 0 here, since only the request in downloadFile sets it.
			callback.onDownloadStarted( (int) pendingBytes, val, item);
		}
		Log.e("TASK", "started service task with id=" + item.getItemId());
	}

	protected String downloadFile(Void... params) {
		Log.e("TEST", "HERE1");
		String errorCode = null;
		
		boolean extract = true;

		try {
			totalSize = Long.parseLong(item.getFileSize());
			File file = new File(item.getFilePath("rar"));
			
			downloadedBytes = 0;			
			if (file.exists())
				downloadedBytes = file.length();

			if (downloadedBytes == totalSize) {
				Log.e("TEST", "HERE");
				// File is already downloaded
			} else {
				// Already a multiple of 8192 after onPreExecute's trim; a file shorter than that
				// gives 0 and a full rewrite.
				long resumeOffset = (file.length() / 8192) * 8192;
				Map<String,String> properties = new HashMap<String, String>();
				FileOutputStream output = null;
				
				String userId = AppHelper.getInstance().getLoginManager().getUserId();
				
				if (resumeOffset > 0) {
					
					RandomAccessFile raf = new RandomAccessFile(file, "rwd");
					raf.setLength(resumeOffset);				
					raf.close();
					downloadedBytes = resumeOffset;		
					output = new FileOutputStream(file, true); // Append to the file				
				} else { 
					output = new FileOutputStream(file);
				}
				
				String url = String.format(AppHelper.getInstance().getReadUrlTemplate(), 
						(int)resumeOffset, (int)totalSize, userId);
				
				//check if there is enough space
				if (!hasEnoughSpace(totalSize)) {
					Log.e("TEST", "HERE2");
					output.close();
					return AppConstants.STATUS_FREE_SPACE_ERROR;
				}
				// A missing URL ends the task before any request is made, with
				// STATUS_FILE_PATH_ERROR.
				if (item == null || item.getUrl() == null) {
					Log.e("TEST", "HERE3");
					output.close();
					return AppConstants.STATUS_FILE_PATH_ERROR;
				}
				
				properties.put("EnaIssue", Base64.encodeToString(item.getUrl().getBytes(), Base64.NO_WRAP));	
				properties.put("Content-type", "application/x-www-form-urlencoded");
				
				Log.e("TESTING D", url);
				HttpRequest request = new HttpRequest("", this, true, url, properties, "",null);
				// Asks only for the bytes after the kept prefix.
				boolean downloaded = request.downloadTo(output, (int) (totalSize - resumeOffset));
				output.close();
				// A cancelled task gives STATUS_CANCELLED, any other failed transfer a connection
				// error; the partial file is kept in both cases.
				if (!downloaded) { // Download
					// the
					// file
					if (isCancelled(request))
						errorCode = AppConstants.STATUS_CANCELLED;
					else
						errorCode = AppConstants.STATUS_CONNECTION_ERROR;

					extract = false;
				} else {
					int responseCode = request.getResponseCode();
					if (responseCode / 100 != 2) // 2xx Success codes
					{
						errorCode = AppConstants.STATUS_CONNECTION_ERROR;
						extract = false;
					} else {
						UserService userService = new UserService(null);
						ServiceStatus status = new ServiceStatus();
						userService.downloadComplete(item, status);
	
					}
				}
			}
			
			if (extract) {
				String destPath = null;
				String entryName = null;
				Archive archive = null;
				FileHeader entry = null;
				OutputStream out = null;
				try {
					archive = new Archive(file, new UnrarCallback() {
						@Override
						public void volumeProgressChanged(long done, long total) {
						}

						@Override
						public boolean isNextVolumeReady(Volume part) {
							return false;
						}
					});
				} catch (Exception e) {
					errorCode = AppConstants.STATUS_ARCHIVE_FILE_ERROR;
				}	
				
				// The flags are written before every header read, including directory entries and
				// the final read that returns null.
				if (archive != null) {
					while (true) {
						Log.e("TASK", "EXTRACTING");
						// Mark the extraction as running before each entry is read
						if (callback instanceof Context) {
							Context context = (Context) callback;
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
							SharedPreferences.Editor edit = pref.edit();
							edit.putBoolean("IS_EXTRACTING", true);
							edit.putString("ITEM_ID_EXTRACTING", item.getItemId());
							edit.apply();
						}
						AppHelper.sExtracting = true;
						AppHelper.sExtractingItemId = item.getItemId();
						entry = archive.nextFileHeader();
						if (entry == null)
							break;
						if (entry.isDirectory()) // Not a file
							continue; 
						
						if(entry.isUnicode())
							entryName = entry.getFileNameW();
						else
							entryName = entry.getFileNameString();
						
						destPath = item.getDirectory() + entryName;					 		
						File destFile = new File(destPath);
						try {					
							// An entry outside the item's directory stops extraction and keeps the
							// archive.
							if (!isInsideDirectory(item.getDirectory(), destFile)) {
								errorCode = AppConstants.STATUS_FILE_PATH_ERROR;
								break;
							}
							// 1.1 marks the start of an entry's extraction in notifyProgress.
							publishProgress(1.1f);
							destFile.getParentFile().mkdirs();
							out = new FileOutputStream(destFile);
							archive.extractFile(entry, out);
							out.close();
						} catch (FileNotFoundException e) {						
							e.printStackTrace();
							errorCode = AppConstants.STATUS_FILE_PATH_ERROR;
							break;
						} catch (RarException e) {
							e.printStackTrace();
							errorCode = AppConstants.STATUS_ARCHIVE_EXTRACT_ERROR; 
							break;
						} catch (IOException e) {
							e.printStackTrace();
							errorCode = AppConstants.STATUS_FILE_WRITE_ERROR; 
							break;
						}		
					} 
					if (out != null)
						out.close();
					archive.close();
				}
				
				// Deletes the archive only if every entry extracted without error.
				if (errorCode == null) {
					file.delete();					
					errorCode = AppConstants.STATUS_OK;
				}
			
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			errorCode = AppConstants.STATUS_ARCHIVE_FILE_ERROR;
		} catch (IOException e1) {
			e1.printStackTrace();
			errorCode = AppConstants.STATUS_FILE_WRITE_ERROR;
		}
		// Runs after both catch blocks, whether or not extraction took place.
		if (callback instanceof Context) {
			Context context = (Context) callback;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor edit = pref.edit();
			edit.remove("IS_EXTRACTING");
			edit.remove("ITEM_ID_EXTRACTING");
			edit.apply();
		}
		AppHelper.sExtracting = false;
		AppHelper.sExtractingItemId = null;
		// Every non-OK result, including cancellation and connection errors, marks the item
		// DOWNLOADRESUME.
		if (AppConstants.STATUS_OK.equals(errorCode)) {
			LibraryDatabaseHelper downloadHelper = AppHelper.getInstance().getDatabaseHelper();
			downloadHelper.updateStatus(item, ItemStatus.DOWNLOADEDNEW);		
		} else {
			LibraryDatabaseHelper downloadHelper = AppHelper.getInstance().getDatabaseHelper();
			downloadHelper.updateStatus(item, ItemStatus.DOWNLOADRESUME);		
		}
		return errorCode;
	}
	
	@Override
	public void onContentLength(HttpRequest request, int contentLength) {

		pendingBytes = contentLength;
	}

	@Override
	public void onBytesRead(HttpRequest request, int readCount) {
		// For example, 30000 / 65536 is about 0.457, so percent 45. Later reads publish again only
		// when the value reaches 46, giving one update per whole-percent change.
		progressFraction = (float)(downloadedBytes + readCount) / totalSize;
		int percent = (int)(progressFraction * 100);
        if(percent != lastPercent) {
        	publishProgress(progressFraction);
            lastPercent = percent;
        }
	}

	@Override
	public boolean isCancelled(HttpRequest request) {
		return isCancelled();
	}

	protected void notifyProgress(Float... values) {
		if (callback != null) {
			float progress = values[0];
			// Only the 1.1 marker passes this threshold; a completed download at exactly 1.0 is
			// still progress.
			if (progress >= 1.0000001)
				callback.onExtractStarted(item);
			else
				callback.onDownloadProgress(progress, item);
		}
	}

	/**
	 * The database status was already written in downloadFile, so this method only notifies and
	 * logs.
	 */
	protected void notifyFinished(String result) {
		if (result.equals(AppConstants.STATUS_OK)) {
			if (callback != null)
				callback.onDownloadComplete(item);
		} else {
			if (callback != null)
				callback.onDownloadFailed(result, item);
		}
		Log.e("TASK", "Finished service task with id=" + item.getItemId());
	}
	
	/**
	 * AsyncTask skips onPostExecute after cancel, so the DOWNLOADRESUME status is written here as
	 * well.
	 */
	protected void notifyCancelled(String result) {
		Log.e("TASK", "Cancelled service task with id=" + item.getItemId());
		LibraryDatabaseHelper downloadHelper = AppHelper.getInstance().getDatabaseHelper();
		downloadHelper.updateStatus(item, ItemStatus.DOWNLOADRESUME);
		if (callback != null)
			callback.onDownloadCancelled(item);
	}
	
	/**
	 * Measures free space on the data partition. On API 18 and later it uses the long getters; on
	 * older versions it casts to long before multiplying, so e.g. 1,000,000 blocks of 4096 bytes
	 * do not overflow int. Equal space and size counts as not enough.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private boolean hasEnoughSpace(long size) {
		StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long bytesAvailable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}
		return bytesAvailable > size;
	}

	/**
	 * Canonical paths resolve ".." and links; the added separator stops a sibling directory that
	 * merely shares the base as a prefix from matching.
	 */
	private static boolean isInsideDirectory(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	public LibraryItem getItem() {
		return item;
	}

}
