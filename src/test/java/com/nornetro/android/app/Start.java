/*
 * Opens the app's main screen once against a local newsstand server and records what it shows. The
 * server is started and set as the JVM's proxy. MainActivity is then built and resumed under
 * Robolectric, and the main looper is drained until the AsyncTask pool is idle, followed by six
 * more seconds of looper time. The decor view is drawn into a bitmap and saved as a PNG, and the
 * visible texts and pages are printed. The finally block stops the server even when a step throws.
 */
package com.nornetro.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nornetro.android.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import newsstand.NewsstandServer;

/**
 * The start (mvn -B -Pstart test): the newsstand server stand-in with the JVM's proxy settings
 * pointed at it, MainActivity opened under Robolectric and run past its splash, its screen saved as
 * target/screen.png and the texts shown printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		NewsstandServer server = new NewsstandServer();
		server.start();
		server.useAsProxy();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// the server status check, then the splash
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// Each pass sleeps and then drains the main looper. The loop repeats while any pool
			// thread is still active, so results the activity's tasks post back reach the main
			// thread before the clock moves on.
			do {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			} while (pool.getActiveCount() > 0);
			// Moves the main looper's clock forward six seconds, so messages posted with delays
			// inside that span run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and native graphics mode lets
			// Robolectric draw real pixels into it.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved as target/screen.png; texts shown:");
			print(screen);
		} finally {
			server.stop();
		}
	}

	/**
	 * Goes depth first. A view that is not shown is skipped together with its whole subtree.
	 */
	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof WebView)
			System.out.println("  [page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
