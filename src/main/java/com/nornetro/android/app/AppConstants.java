/*
 * Shared string and integer constants, grouped into nested holder classes for fragment tags,
 * preference keys and extra keys, with the remaining values at top level. Every member is static,
 * so callers read them as AppConstants.X or AppConstants.Group.X and never create an instance. A
 * key only matches stored or passed data when it is spelled exactly as here, so renaming a value
 * breaks lookups of anything saved under the old string.
 */
package com.nornetro.android.app;

public class AppConstants {
	
	/**
	 * String tags, one per fragment kind; all eleven values differ, so no two tags collide.
	 */
	public static class FragmentTags {
		public static final String STORE_FRAGMENT_TAG = "store_fragment";
		public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
		public static final String LOGIN_FRAGMENT_TAG = "login_fragment";
		public static final String LIBRARY_FRAGMENT_TAG = "library_fragment";
		public static final String SETTINGS_FRAGMENT_TAG = "settings_fragment";

		public static final String LIBRARY_FILTERS_FRAGMENT_TAG = "library_filters_fragment";
		public static final String LIBRARY_SORT_FRAGMENT_TAG = "library_sort_fragment";

		public static final String GRIDVIEW_FRAGMENT_TAG = "gridview_fragment";
		public static final String SHARE_FRAGMENT_TAG = "share_fragment";
		public static final String LINK_FRAGMENT_TAG = "link_fragment";
		public static final String PAGER_FRAGMENT_TAG = "pager_fragment";
	}

	/**
	 * Keys for stored preferences. The values mix upper-case names with a READPOINT_ prefix and
	 * lower-case or camel-case names, so each key must be used exactly as written.
	 */
	public static class PreferenceKeys {
		/**
		 * Callers reach this key as PreferenceKeys.EXTRA_LIBRARY_EDIT_MODE, not through ExtraKeys.
		 */
		public static final String EXTRA_LIBRARY_EDIT_MODE = "LIBRARY_EDIT_MODE";
		
		public static final String PREF_USER_ID = "READPOINT_USERID";
		public static final String PREF_USER_NAME = "READPOINT_USERNAME";
		public static final String PREF_PASSWORD = "READPOINT_PASSWORD";
		public static final String PREF_REMEMBER = "READPOINT_REMEMBER";

		public static final String PREF_CURRENT_URL = "READPOINT_CURRENT_URL";

		public static final String PREF_SORT_BY_SELECTION = "sortBySelection";
		public static final String PREF_FILTER_TYPE_SELECTION = "filter_type_selection";
		public static final String PREF_FILTER_YEAR_SELECTION = "filter_year_selection";
		public static final String PREF_FILTER_MONTH_SELECTION = "filter_month_selection";

		public static final String PREF_SHOULD_DISPLAY_FILTERS = "shouldDisplayFilters";
		public static final String PREF_SHOULD_DISPLAY_SORT = "shouldDisplaySort";

		public static final String PREF_DISPLAYED_CHILD = "READPOINT_DISPLAYED_CHILD";

		public static final String PREF_ENDPOINT_ARN = "ENDPOINT_ARN";
		public static final String PREF_TOKEN_SENT = "TOKEN_SENT";
		public static final String PREF_GCM_TOKEN = "GCM_TOKEN";

		/**
		 * Unlike the other members of this group, these two values carry no PREF_ prefix.
		 */
		public static final String FILTER_TODAY = "filter_today";
		public static final String FILTER_DAY = "filter_day";
	}

	/**
	 * Only three keys live in this group; the issue and viewer EXTRA_ keys sit at the top level of
	 * AppConstants.
	 */
	public static class ExtraKeys {
		public static final String EXTRA_BURL = "READPOINT_BURL";
		public static final String EXTRA_ORDER_BY = "ORDERBY";
		public static final String EXTRA_WHERE = "WHERE";
	}

	/**
	 * Names for the demo Twitter OAuth flow: a preference name, keys for the stored token and
	 * secret, a callback URL, and the standard OAuth query parameter names oauth_verifier and
	 * oauth_token.
	 */
	public static final String DEMO_TWITTER_OAUTH_PREF = "demo_twitter_oauth";
	public static final String DEMO_OAUTH_TOKEN_SECRET = "demo_oauth_token_secret";
	public static final String DEMO_OAUTH_TOKEN = "demo_oauth_token";
	public static final String DEMO_TWITTER_CALLBACK_URL = "x-demo-twitter://demotwitterlogin";
	public static final String AUTH_URL_KEY = "auth_url";
	public static final String OAUTH_VERIFIER_KEY = "oauth_verifier";
	public static final String OAUTH_TOKEN_KEY = "oauth_token";

	public static final String DOWNLOAD_RECEIVER_KEY = "download_receiver";

	public static final int STATE_PAUSED = 3;
	public static final int STATE_COMPLETE = 4;

	public static final String API_KEY = "YOUR_API_KEY";
	/**
	 * 5 * 1000 gives 5000 milliseconds, a five-second timeout.
	 */
	public static final int TIMEOUT_MS = 5 * 1000;
	
	/**
	 * Same values as BuildConfig.VERSION_NAME and VERSION_CODE, 2.9.2 and 29; changing one pair
	 * without the other makes them disagree.
	 */
	public static final String VERSION_NAME = "2.9.2";
	public static final int VERSION_CODE = 29;
	public static final String BASE_URL = "http://t.newsstand.example/android";
	public static final int REQUEST_CODE_PDF = 9000;
	/**
	 * STATUS_OK is "OK", while every failure status below starts with ERROR_, so checking for that
	 * prefix separates failures from success.
	 */
	public static String STATUS_OK = "OK";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static String STATUS_CANCELLED = "ERROR_CANCELLED";
	public static String STATUS_ARCHIVE_ERROR = "ERROR_ARCHIVE";
	public static String STATUS_ARCHIVE_FILE_ERROR = "ERROR_ARCHIVE_FILE";
	public static String STATUS_ARCHIVE_EXTRACT_ERROR = "ERROR_ARCHIVE_EXTRACT";
	public static String STATUS_CONNECTION_ERROR = "ERROR_CONNECTION";
	public static String STATUS_FILE_PATH_ERROR = "ERROR_FILE_PATH";
	public static String STATUS_FILE_WRITE_ERROR = "ERROR_FILE_WRITE";
	public static String STATUS_FREE_SPACE_ERROR = "ERROR_FREE_SPACE";
	/**
	 * STATUS_INIT is an int, unlike the String statuses above, so it cannot be compared with them
	 * directly.
	 */
	public static int STATUS_INIT = 0;

	public static final int NO_VALUE = -1;
	public static String DEFAULT_VALUE = "";

	/**
	 * The issue and viewer extras all start with READPOINT_; the issue name and id keys add PUB_
	 * after it.
	 */
	public static final String EXTRA_ISSUE_FILENAME = "READPOINT_ISSUE_FILENAME";
	public static final String EXTRA_ISSUE_NAME = "READPOINT_PUB_ISSUE_NAME";
	public static final String EXTRA_ISSUE_ID = "READPOINT_PUB_ISSUE_ID";
	public static final String EXTRA_ISSUE_PAGE = "READPOINT_ISSUE_PAGE";

	public static final String EXTRA_VIEWER_FRAGMENT_SHOWN = "READPOINT_VIEWER_FRAGMENT_SHOWN";
	public static final String EXTRA_VIEWER_ORIENTATION = "READPOINT_VIEWER_ORIENTATION";
	public static final String EXTRA_VIEWER_LINK_URL = "READPOINT_VIEWER_LINK_URL";

	public static final int DISPLAY_MODE_DOUBLE = 2;
}
