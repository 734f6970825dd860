/*
 * Downloads one library item's RAR archive in the background, resuming from a partial file when
 * one exists, then extracts the archive's entries into the item's directory and deletes the
 * archive on success. onPreExecute trims any partial file and reports the starting fraction.
 * downloadFile checks the file again, streams the remaining bytes through HttpRequest with this
 * task as its DownloadCallback, and then extracts. Published values below 1 are download
 * fractions, and the marker 1.1 published before each entry signals extraction. The returned
 * status string reaches the listener through notifyFinished, which also clears the task from its
 * DownloadController.
 */
package com.nornetro.android.app.download;

import android.os.AsyncTask;
import android.util.Base64;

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
import com.nornetro.android.app.callback.IssueDownloadListener;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.DownloadController;
import com.nornetro.android.app.utility.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class FileDownloadTask extends AsyncTask<Void, Float, String> implements
DownloadCallback {

	/**
	 * Handed back in every listener call, and told to drop its task once the task finishes without
	 * being cancelled.
	 */
	DownloadController taskHolder;
	/**
	 * May be null or swapped through setListener, so each notification checks it first.
	 */
	IssueDownloadListener listener;

	String sourceUrl;
	LibraryItem item;

	/**
	 * Parsed from the item's size string; it is the divisor of every progress fraction.
	 */
	long totalSize;
	/**
	 * Bytes already on disk when the request starts; onBytesRead adds the request's count to this
	 * value.
	 */
	long downloadedBytes;

	/**
	 * Set only by a request made in downloadFile, so it is still 0 when onPreExecute passes it to
	 * onDownloadStarted.
	 */
	long pendingBytes;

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
		// AsyncTask calls this instead of onPostExecute after cancel, so notifyFinished and
		// taskHolder.setTask(null) do not run on that path.
		notifyCancelled(result);
	}

	public FileDownloadTask(DownloadController taskHolder,
			IssueDownloadListener listener, LibraryItem item) {
		this.taskHolder = taskHolder;
		this.listener = listener;
		this.item = item;	}

	public void setListener(IssueDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		totalSize = Long.parseLong(item.getFileSize());
		File file = new File(item.getFilePath("rar"));
		
		downloadedBytes = 0;
		if (file.exists()) {
			// Rounds the partial file down to a whole multiple of 8192 bytes, e.g. 20000 bytes
			// becomes 16384, so a resume starts from a block boundary and any trailing partial
			// block is discarded. A complete archive is kept whole, so it is extracted without
			// downloading.
			long resumeOffset = (file.length() / 8192) * 8192;
			// A file shorter than 8192 bytes gives offset 0 and is left as is; downloadFile then
			// rewrites it from the start.
			if (resumeOffset > 0 && file.length() != totalSize) {
				try {
					RandomAccessFile raf = new RandomAccessFile(file, "rwd");
					raf.setLength(resumeOffset);
					raf.close();
					// If truncation throws, downloadedBytes stays 0 and the starting fraction is
					// reported as 0.
					downloadedBytes = resumeOffset;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (listener != null) {
			// For example, 16384 bytes kept of 65536 gives a starting fraction of 0.25.
			float val = (float) downloadedBytes / totalSize;
			listener.onDownloadStarted(taskHolder, (int) pendingBytes, val, item);
		}
	}

	/**
	 * Returns a status constant: STATUS_OK after a complete extraction, otherwise the code of the
	 * first failure recorded. It does not return null when it returns normally.
	 */
	protected String downloadFile(Void... params) {
		String errorCode = null;
		
		boolean extract = true;

		try {
			// Read again because onPreExecute may have trimmed the file, and a complete file must
			// still be detected here.
			totalSize = Long.parseLong(item.getFileSize());
			File file = new File(item.getFilePath("rar"));
			
			downloadedBytes = 0;			
			if (file.exists())
				downloadedBytes = file.length();

			// A file of exactly the expected length skips the network and goes straight to
			// extraction, as after an earlier run whose extraction failed.
			if (downloadedBytes == totalSize) {
				// File is already downloaded
			} else {
				// After onPreExecute's trim the length is already a multiple of 8192, so the
				// offset is unchanged. A file shorter than 8192 bytes gives 0 and is rewritten
				// through the non-append stream.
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
				
				// The template receives the offset, the total size and the user id, with both
				// sizes cast to int.
				String url = String.format(AppHelper.getInstance().getReadUrlTemplate(), 
						(int)resumeOffset, (int)totalSize, userId);
				// The item URL is sent base64-encoded without line breaks in the EnaIssue header.
				properties.put("EnaIssue", Base64.encodeToString(item.getUrl().getBytes(), Base64.NO_WRAP));	
				properties.put("Content-type", "application/x-www-form-urlencoded");
				
				HttpRequest request = new HttpRequest("", this, true, url, properties, "",null);
				// Asks for only the missing bytes, e.g. 65536 - 16384 = 49152.
				boolean downloaded = request.downloadTo(output, (int) (totalSize - resumeOffset));
				output.close();
				// A failed transfer counts as cancelled only if the task's cancel flag is set.
				// Either way nothing is extracted and the partial file stays on disk for a later
				// resume.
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
					// Integer division groups codes by class: 206 / 100 = 2 passes, 404 / 100 = 4
					// fails.
					if (responseCode / 100 != 2) // 2xx Success codes
					{
						errorCode = AppConstants.STATUS_CONNECTION_ERROR;
						extract = false;
					} else {
						// The status filled in by this call is not inspected, so a failure here
						// does not change the task's result.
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
					// Returning false from isNextVolumeReady tells junrar that no further volume
					// is available.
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
					// A failed open leaves archive null, so the loop is skipped and the error code
					// keeps the archive file on disk.
					errorCode = AppConstants.STATUS_ARCHIVE_FILE_ERROR;
				}	
				
				if (archive != null) {
					while ((entry = archive.nextFileHeader()) != null) {
						
						if (entry.isDirectory()) // Not a file
							continue; 
						
						if(entry.isUnicode())
							entryName = entry.getFileNameW();
						else
							entryName = entry.getFileNameString();
						
						// The entry name is concatenated to the directory string without adding a
						// separator.
						destPath = item.getDirectory() + entryName;					 		
						File destFile = new File(destPath);
						try {					
							// Entries whose canonical path leaves the item's directory, such as
							// names with ".." segments, stop the loop with STATUS_FILE_PATH_ERROR.
							if (!isInsideDirectory(item.getDirectory(), destFile)) {
								errorCode = AppConstants.STATUS_FILE_PATH_ERROR;
								break;
							}
							// Published once per file entry; 1.1 is above notifyProgress's
							// threshold, so it reports extraction rather than download progress.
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
					// Each successful entry already closed its stream; this close covers an entry
					// that failed part way through.
					if (out != null)
						out.close();
					archive.close();
				}
				
				// The archive is deleted only when every entry was extracted. Any error keeps it,
				// so a later run finds it complete and retries extraction without downloading.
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
		return errorCode;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * keeps a sibling such as "/lib/item2" from matching the base "/lib/item". An IOException from
	 * canonicalization ends up as STATUS_FILE_WRITE_ERROR in downloadFile.
	 */
	private static boolean isInsideDirectory(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	protected void notifyProgress(Float... values) {
		if (listener != null) {
			float progress = values[0];
			// The threshold sits just above 1 so that a finished download at exactly 1.0 still
			// counts as progress and only the 1.1 marker starts extraction.
			if (progress >= 1.0000001)
				listener.onExtractStarted(taskHolder, item);
			else
				listener.onDownloadProgress(taskHolder, progress, item);
		}
	}

	@Override
	public void onContentLength(HttpRequest request, int contentLength) {

		pendingBytes = contentLength;
	}

	@Override
	public void onBytesRead(HttpRequest request, int readCount) {
		// For example, 16384 bytes kept plus a readCount of 8192 gives 24576 / 65536 = 0.375.
		float val = (float) (downloadedBytes + readCount) / totalSize;
		publishProgress(val);
	}

	@Override
	public boolean isCancelled(HttpRequest request) {
		// Lets HttpRequest poll the AsyncTask cancel flag and stop transferring.
		return isCancelled();
	}

	protected void notifyCancelled(String result) {
		if (listener != null)
			listener.onDownloadCancelled(taskHolder, item);
	}

	protected void notifyFinished(String result) {
		// Relies on downloadFile returning a non-null status.
		if (result.equals(AppConstants.STATUS_OK)) {
			if (listener != null)
				listener.onDownloadComplete(taskHolder, item);
		} else {
			if (listener != null)
				listener.onDownloadFailed(taskHolder, result, item);
		}
		taskHolder.setTask(null);
	}

}
