/*
 * A content provider that answers only queries against the libraryitems table; delete, update,
 * insert and getType do nothing. onCreate initialises AppHelper and takes its database helper.
 * query has two paths. URIs ending in "/FRONTPAGE" get a filter that depends on login state from
 * the LoginManager, plus optional grouping. Every other URI, GROUP_URI included, is a plain table
 * query.
 */
package com.nornetro.android.app.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.nornetro.android.app.AppHelper;

/**
 * Read-only {@link ContentProvider} over the library items table.
 */
public class DatabaseProvider extends ContentProvider {
	private static final String AUTHORITY = "com.nornetro.android.app.utility.DatabaseProvider";
	private static final String TABLE_NAME =  "libraryitems";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	public static final Uri GROUP_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/GROUP");
	public static final Uri FRONTPAGE_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/FRONTPAGE");

	/**
	 * Set in onCreate, which Android calls before any query reaches this provider.
	 */
	private LibraryDatabaseHelper databaseHelper;
	
	/**
	 * Nothing is deleted and 0 rows are reported. The same holds for update.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		AppHelper.init(getContext());
		databaseHelper = AppHelper.getInstance().getDatabaseHelper();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder myCursor = new SQLiteQueryBuilder();
		Cursor cr;
		if(uri.toString().endsWith("/FRONTPAGE")){	
			myCursor.setTables(TABLE_NAME + " as l");
			String args = "";
			LoginManager my = AppHelper.getInstance().getLoginManager();
			// Logged-out users see only rows with status 4 or 5. Logged-in users see only rows
			// with their own userID, quoted as an SQL string literal.
			if(!my.isLoggedIn()){
				args += "(l.status = 4 or l.status = 5) ";
			}
			else{
				args += "l.userID =" + DatabaseUtils.sqlEscapeString(String.valueOf(my.getUserId()));
			}
			// This string only feeds the log line below; the cursor comes from the separate
			// myCursor.query call.
			String query = "";
			if(!my.isLoggedIn()){
				if(sortOrder != null && sortOrder.contains("publicationName")){
					// The caller's selection is parenthesised and ANDed before these clauses, so an
					// OR in the selection stays inside the filter.
					query = myCursor.buildQuery(projection, selection == null ? args : ("(" + selection + ") and ").concat(args), "publicationName", null, sortOrder, null);
				}
				else{
					query = myCursor.buildQuery(projection, selection == null ? args : ("(" + selection + ") and ").concat(args), null, null, sortOrder, null);
				}
				
			}else{
				if(sortOrder != null && sortOrder.contains("publicationName")){
					query = myCursor.buildQuery(projection, selection == null ? args : ("(" + selection + ") and ").concat(args), "publicationName", null, sortOrder, null);
				}
				else{
					query = myCursor.buildQuery(projection, selection == null ? args : ("(" + selection + ") and ").concat(args), null, null, sortOrder, null);
				}
			}
			Log.e("QUERY", query);
			myCursor.setStrict(true);
			// When sortOrder mentions publicationName, rows are grouped by it, giving one row per
			// publication. Example: logged out, with selection "a=1" and sortOrder
			// "publicationName ASC", the WHERE is "(a=1) and (l.status = 4 or l.status = 5) "
			// GROUP BY publicationName.
			cr = myCursor.query(databaseHelper.getReadableDatabase(), projection,
					selection == null ? args : ("(" + selection + ") and ").concat(args), selectionArgs,
					sortOrder != null && sortOrder.contains("publicationName") ? "publicationName" : null,
					null, sortOrder);
		}
		else{
			myCursor.setTables(TABLE_NAME);
			cr = myCursor.query(databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
			// Only the plain-table cursor watches CONTENT_URI for changes; front-page cursors get
			// no notification URI.
			cr.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		}
		return cr;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
