/*
 * Gives the app a random UUID that stays the same for the whole installation. The first call
 * writes it to a file in the app's files directory, and later calls read the static cache or that
 * file.
 */
package com.nornetro.android.app.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
	private static String cachedId = null;
	private static final String FILE_NAME = "_INSTALLATION";

	/**
	 * Synchronized so two threads cannot both find the file missing and write different ids. IO
	 * failures are rethrown as RuntimeException.
	 */
	public synchronized static String getInstallationId(Context context) {
		if (cachedId == null) {
			File installation = new File(context.getFilesDir(), FILE_NAME);
			try {
				if (!installation.exists())
					writeNewId(installation);
				cachedId = readId(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return cachedId;
	}

	private static void writeNewId(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	private static String readId(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The whole file is read back; the file holds only the UUID text written by writeNewId.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}
}
