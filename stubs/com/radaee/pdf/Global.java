// Stand-in for the native PDF engine's global settings (the engine is not served): holds the values the
// viewer reads and a folder for temporary files. Init sets up that folder only; it makes no licence key.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
	public static boolean dark_mode = false;
	public static boolean debug_mode = false;
	public static int def_view = 3;
	public static float fling_dis = 1.0f;
	public static float fling_speed = 0.2f;
	public static float inkWidth = 4;
	public static int selColor = 0x400000FF;
	public static float zoomLevel = 3;
	static File tmp_dir;

	public static void Init(Context context) {
		tmp_dir = new File(context.getCacheDir(), "pdf_tmp");
		tmp_dir.mkdirs();
	}

	public static String GetTmpPath() {
		return tmp_dir.getAbsolutePath();
	}

	public static void RemoveTmp() {
		File[] files = tmp_dir == null ? null : tmp_dir.listFiles();
		if (files != null) {
			for (File f : files) f.delete();
		}
	}

	public static float sqrtf(float value) {
		return (float) Math.sqrt(value);
	}
}
