/*
 * Process-wide holder that builds and shares one set of services: a LoginManager, a java.net
 * CookieManager installed as the default CookieHandler, the WebView cookie manager with cookies
 * accepted, a request counter, and a LibraryDatabaseHelper given the same LoginManager. The
 * constructor stores itself in the static instance, so getInstance returns null until the
 * constructor or init has run. It also carries UI state shared across screens: the current issue,
 * search results and selected items. Static helpers combine display rotation with width and height
 * to work out the screen orientation.
 */
package com.nornetro.android.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.model.PageInfo;
import com.nornetro.android.app.utility.DownloadController;
import com.nornetro.android.app.utility.LibraryDatabaseHelper;
import com.nornetro.android.app.utility.LoginManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AppHelper {
	/**
	 * Assigned by the constructor, so any later construction replaces the instance that init
	 * created.
	 */
	private static AppHelper instance;
	/**
	 * Public static fields, read and written directly rather than through the instance.
	 */
	public static boolean sExtracting = false;
	public static String sExtractingItemId = null;

	private LoginManager loginManager;

	private Context context;

	CookieSyncManager cookieSyncManager;
	CookieManager cookieManager;
	android.webkit.CookieManager webCookieManager;

	/**
	 * Starts at -1, so the first incrementAndGet returns 0.
	 */
	private AtomicInteger requestCounter;

	private LibraryDatabaseHelper databaseHelper;	

	private ArrayList<PageInfo> searchResults;

	private DownloadController currentIssue;

	private ArrayList<LibraryItem> selectedItems;

	public AppHelper(Context context) {
		this.context = context;

		loginManager = new LoginManager(this.context);

		cookieManager = new CookieManager();
		// As the JVM-wide default handler, this manager stores and sends cookies for
		// HttpURLConnection requests.
		CookieHandler.setDefault(cookieManager);
		// createInstance has to run before any CookieSyncManager.getInstance call.
		cookieSyncManager = CookieSyncManager.createInstance(context);
		webCookieManager = android.webkit.CookieManager.getInstance();
		webCookieManager.setAcceptCookie(true);

		requestCounter = new AtomicInteger(-1);	

		// Receives the same LoginManager object that getLoginManager hands out.
		databaseHelper = new LibraryDatabaseHelper(context, loginManager);

		selectedItems = new ArrayList<LibraryItem>();
		instance  = this;
	}	

	/**
	 * Builds an instance only if none exists; a second call with another context keeps the first
	 * instance and its context.
	 */
	public static void init(Context context) {
		if(instance == null) {
			instance = new AppHelper(context);
		}
	}	

	/**
	 * @return a singleton instance of this class
	 */
	public static AppHelper getInstance() {
		return instance;
	}

	public LoginManager getLoginManager() {
		return loginManager;
	}

	public Context getContext() {
		return context;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	public android.webkit.CookieManager getWebCookieManager() {
		return webCookieManager;
	}

	public LibraryDatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}	

	public String getDocumentsPath() {
		// getDir creates the private directory if it is missing; the trailing slash lets callers
		// append a file name directly.
		return context.getDir("documents",Context.MODE_PRIVATE).getAbsolutePath()+"/";
	}

	public AtomicInteger getRequestCounter() {
		return requestCounter;
	}

	public DownloadController getCurrentIssue() {
		return currentIssue;
	}

	public void setCurrentIssue(DownloadController currentIssue) {
		this.currentIssue = currentIssue;
	}

	public String getReadUrlTemplate() {
		// Format string taking two integers (from, then to) and then a string id, in that order.
		return "http://www.newsstand.example/mobile/dfproc_bin.aspx?type=android&from=%d&to=%d&id=%s";	
	}
	
	public static int getOrientation(Context context) {
	    // Default used by the first branch when the rotation matches no case; the second branch
	    // sets landscape in that case instead.
	    int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	    DisplayMetrics dm = getDisplayMetrics(context);
	    int rotation = getRotation(context);
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	    // Tall at rotation 0 or 180, or wide at 90 or 270, means the device is portrait-natural;
	    // otherwise it is landscape-natural and each rotation maps a quarter turn further. For
	    // example, a tablet at ROTATION_0 reporting 1280x800 fails the test and yields LANDSCAPE.
	    if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
	        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
	        // Example: a phone at ROTATION_90 reporting 1920x1080 has width > height, so this
	        // branch yields LANDSCAPE.
	        switch(rotation) {
	            case Surface.ROTATION_0:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;
	            case Surface.ROTATION_90:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                break;
	            case Surface.ROTATION_180:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                break;
	            case Surface.ROTATION_270:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                break;
	            default:
	                break;
	        }
	    } else {
	        // On a landscape-natural device, ROTATION_90 means it is held upright, so it maps to
	        // PORTRAIT.
	        switch(rotation) {
	            case Surface.ROTATION_0:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                break;
	            case Surface.ROTATION_90:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;
	            case Surface.ROTATION_180:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                break;
	            case Surface.ROTATION_270:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                break;
	            default:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                break;
	        }
	    }
	    return orientation;
	}

	private static DisplayMetrics getDisplayMetrics(Context context) {
	    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    // The metrics describe the default display in its current rotation, which is why width and
	    // height swap as the device turns.
	    windowManager.getDefaultDisplay().getMetrics(dm);
	    return dm;
	}

	public static int getRotation(Context context){
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    return display.getRotation();
	}

	public ArrayList<PageInfo> getSearchResults() {
		return searchResults;
	}

	/**
	 * Null and empty lists are both stored as null, so getSearchResults returns either null or a
	 * non-empty copy; later changes to the argument do not reach the stored list.
	 */
	public void setSearchResults(ArrayList<PageInfo> searchResults) {
		if(searchResults == null) {
			this.searchResults = null;
		} else if(searchResults.size() == 0) {
			this.searchResults = null;
		} else {
		this.searchResults = new ArrayList<PageInfo>();
			this.searchResults.addAll(searchResults);
		}
	}

	public ArrayList<LibraryItem> getSelectedItems() {
		return selectedItems;
	}

	/**
	 * Stores the caller's list itself; a null argument makes clearSelectedItems throw.
	 */
	public void setSelectedItems(ArrayList<LibraryItem> selectedItems) {
		this.selectedItems = selectedItems;
	}

	public void clearSelectedItems() {
		// Empties the shared list in place, so anyone holding the list returned by
		// getSelectedItems also sees it empty.
		selectedItems.clear();
	}
}
