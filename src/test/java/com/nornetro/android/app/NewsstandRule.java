package com.nornetro.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

import newsstand.NewsstandServer;

/**
 * Shared test setup: the newsstand server stand-in (stubs/newsstand) started for each test with its
 * data as the files give it, the JVM's proxy settings pointing the app's hosts at it, and free space on
 * the device for downloads. Use: {@code @Rule public NewsstandRule newsstand = new NewsstandRule();}
 * then {@code newsstand.server} (see NewsstandServer for what it holds: users alice/reading-lamp (7),
 * bob/paper-boat (8), carol/tea-and-toast (9); issues 1001-1004).
 */
public class NewsstandRule extends ExternalResource {
	/**
	 * One server for the whole JVM. The first test creates it and every later test reuses the same
	 * instance, so state must be cleared in before(), not by building a new one.
	 */
	private static NewsstandServer shared;
	public NewsstandServer server;

	@Override
	protected void before() throws Exception {
		if (shared == null)
			shared = new NewsstandServer();
		server = shared;
		// Reset comes before start, so each test begins from the data as the files give it,
		// whatever an earlier test changed.
		server.reset();
		server.start();
		server.useAsProxy();
		// Registers 10000 total, free and available blocks for the data directory, so the app
		// finds room for downloads.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs the callbacks already posted to the main looper, so the condition
			// sees their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// The short sleep lets worker threads move on between checks.
			Thread.sleep(10);
		}
	}

	/** Logs in through the app's LoginManager and returns the result it hands its handler. */
	public static String login(String name, String password, boolean remember) throws Exception {
		// A one-element array, because the lambda needs an effectively final variable. It stays
		// null until the handler runs, and waitFor waits for that.
		final String[] result = new String[1];
		Handler handler = new Handler(Looper.getMainLooper(), msg -> {
			result[0] = msg.getData().getString("result");
			return true;
		});
		AppHelper.getInstance().getLoginManager().login(name, password, remember, true, RuntimeEnvironment.getApplication(), handler);
		waitFor(() -> result[0] != null);
		return result[0];
	}
}
