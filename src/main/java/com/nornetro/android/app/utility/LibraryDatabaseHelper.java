/*
 * Stores the user's library of publication issues in a local SQLite table, libraryitems, which is
 * built from an asset SQL script when the database is created or rebuilt. The constructor opens
 * one writable handle, and every query method uses it. Rows become LibraryItem objects through
 * readItem, which looks columns up by name. Several queries depend on the LoginManager session:
 * when someone is logged in they filter by the session's user ID, and otherwise they ignore users
 * and narrow the set of statuses. IssueType and ItemStatus are stored as ordinals, so reading
 * depends on those enums keeping their declared order.
 */
package com.nornetro.android.app.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.nornetro.android.app.model.IssueType;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LibraryDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Opened once in the constructor; all query methods use this handle rather than the one passed
	 * to the open-helper callbacks.
	 */
	private SQLiteDatabase database;

	private Context context;
	/**
	 * Supplies the login state and user ID that decide how the queries filter and which user
	 * inserted rows belong to.
	 */
	private LoginManager session;

	/**
	 * Raising this number runs onUpgrade on existing installs, and lowering it runs onDowngrade.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "db.s3db";

	public LibraryDatabaseHelper(Context context, LoginManager session) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.session = session;
		// Opening the database here makes SQLiteOpenHelper run onCreate, onUpgrade or onDowngrade
		// during construction. The context must therefore be assigned before this call, because
		// onCreate reads the asset script through it.
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase arg0) {
		runScriptFromAsset(arg0, "create_new.sql");
	}

	/**
	 * Reads the whole asset into memory, splits it on semicolons and runs each nonempty piece
	 * separately, because execSQL takes a single statement. A semicolon inside a string literal or
	 * a trigger body in the script would split that statement. Any failure, such as a missing
	 * asset or bad SQL, is printed and swallowed, so earlier statements stay applied and later
	 * ones are skipped.
	 */
	private void runScriptFromAsset(SQLiteDatabase sqLiteDatabase, String name) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		AssetManager assetManager = context.getAssets();
		try {
			InputStream inputStream = assetManager.open(name);
			while ((len = inputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.close();
			inputStream.close();

			// baos.toString() sonunda ; var o yüzden
			// sorguyu çalıştırdğımız zaman sona bir tane daha ; ekliyoruz
			String[] commands = baos.toString().split(";");
			for (int i = 0; i < commands.length; i++) {
				// Trimming drops whitespace and the empty piece after the final semicolon.
				// Example: "A;\nB;\n" splits into "A", "\nB" and "\n", and the last piece trims to
				// empty and is skipped.
				String command = commands[i].trim();
				if (command.length() > 0) {
					sqLiteDatabase.execSQL(command + ";");
					Log.e("SCRIPT", command);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Update gerşekleştiği zaman veritabanını siliyoruz sonra onCreate'i
		// çağırarak veritabanını boştan oluşturuyoruz
		// 6ncı versiyondan 7nci versiyona geçişte tablolar korunuyor
		if (oldVersion != 6 || newVersion != 7) {
			db.execSQL("DROP TABLE IF EXISTS libraryitems");
			db.execSQL("DROP TABLE IF EXISTS downloadrequests");
		}
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only libraryitems is dropped here before the create script runs.
		db.execSQL("DROP TABLE IF EXISTS libraryitems");
		onCreate(db);
	}

	/**
	 * Counts rows matching the publication and issue IDs. When someone is logged in, the match
	 * also needs the session's user ID, so the same issue saved under another user does not count.
	 * Returns false if the statement fails to compile, because count then stays 0.
	 */
	public boolean containsItem(LibraryItem item) {
		String query;
		String[] args;
		if (!session.isLoggedIn()) {
			query = "SELECT count(*) FROM libraryitems WHERE publicationID = ? AND publicationIssueID = ?";
			args = new String[] { String.valueOf(item.getPbnId()),
					String.valueOf(item.getItemId()) };
		} else {
			query = "SELECT count(*) FROM libraryitems WHERE publicationID = ? AND publicationIssueID = ? and userID= ?";
			args = new String[] { String.valueOf(item.getPbnId()),
					String.valueOf(item.getItemId()),
					String.valueOf(session.getUserId()) };
		}
		SQLiteStatement statement = compileStatement(query);
		long count = 0;
		if (statement != null) {
			statement.bindAllArgsAsStrings(args);
			count = statement.simpleQueryForLong();
			statement.close();
		}
		return count != 0L;
	}

	/**
	 * Returns null instead of throwing when the SQL does not compile, so callers must check for
	 * null.
	 */
	public SQLiteStatement compileStatement(String sql) {
		SQLiteStatement statement;
		try {
			statement = database.compileStatement(sql);
		} catch (SQLiteException ex) {
			statement = null;
		}
		return statement;
	}

	/**
	 * Stamps the item with the current local time, to the millisecond, before writing, so the
	 * caller's object carries the same insert date as the row. Returns false only on SQLException.
	 * The row gets the session's user ID, not any user ID held by the item.
	 */
	public boolean insertItem(LibraryItem item) {
		boolean success = false;
		try {

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			String formatted = dateFormat.format(new Date());
			item.setInsertedDate(formatted);
			int isPdf = item.getFormatCode();

			String sql = "INSERT INTO libraryitems (publicationID, publicationIssueID, publicationName, publicationIssueTitle, publicationIssueDate, publicationIssueNumber, publisherID, publisherName, thumbURL, type, status, userID, fileURL, filesize, libraryInsertedDate,filetype) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

			// Values must follow the column order above. String.valueOf turns a null getter result
			// into the text "null" rather than SQL NULL, so readItem later sees that literal
			// string. Type and status are written as ordinals, and filetype as the raw format
			// code.
			database.execSQL(sql, new Object[] {
					String.valueOf(item.getPbnId()),
					String.valueOf(item.getItemId()),
					String.valueOf(item.getPbnName()),
					String.valueOf(item.getTitle()),
					String.valueOf(item.getDate()),
					String.valueOf(item.getIssueNo()),
					String.valueOf(item.getLibraryId()),
					String.valueOf(item.getLibraryName()),
					String.valueOf(item.getThumbnail()),
					item.getIssueType().ordinal(),
					item.getStatus().ordinal(),
					String.valueOf(session.getUserId()),
					String.valueOf(item.getUrl()),
					String.valueOf(item.getFileSize()),
					String.valueOf(item.getInsertedDate()), isPdf });
			success = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns every row regardless of user or login state, in whatever order SQLite yields them;
	 * the list is empty when the table is.
	 */
	public ArrayList<LibraryItem> getAllItems() {
		ArrayList<LibraryItem> items = new ArrayList<LibraryItem>();

		String query = String.format("Select * from libraryitems");
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LibraryItem item = new LibraryItem();
				readItem(item, cursor);
				items.add(item);
			}
			cursor.close();
		}

		return items;
	}

	/**
	 * Rebuilds a map from column name to index on every call, so the query must select columns
	 * with exactly the names looked up here. A missing column makes get return null, and unboxing
	 * that null throws. Text fields are set only when nonempty, otherwise the item keeps its
	 * defaults.
	 */
	private void readItem(LibraryItem item, Cursor cursor) {
		Map<String, Integer> mapColumnIndex = new HashMap<String, Integer>();
		String[] columnNames = cursor.getColumnNames();
		int i = 0;
		for (String name : columnNames) {
			mapColumnIndex.put(name, i);
			i++;
		}

		// The row's _id becomes the item's order index; -1 is skipped.
		int order = cursor.getInt(mapColumnIndex.get("_id"));
		if (order != -1)
			item.setOrderIndex(order);

		String pbnId = cursor.getString(mapColumnIndex.get("publicationID"));
		if (pbnId != null && pbnId.length() > 0)
			item.setPbnId(pbnId);

		String itemId = cursor.getString(mapColumnIndex
				.get("publicationIssueID"));
		if (itemId != null && itemId.length() > 0)
			item.setItemId(itemId);

		String pbnName = cursor.getString(mapColumnIndex.get("publicationName"));
		if (pbnName != null && pbnName.length() > 0)
			item.setPbnName(pbnName);

		String title = cursor.getString(mapColumnIndex
				.get("publicationIssueTitle"));
		if (title != null && title.length() > 0)
			item.setTitle(title);

		String date = cursor.getString(mapColumnIndex
				.get("publicationIssueDate"));
		if (date != null && date.length() > 0)
			item.parseDate(date);

		String issueNo = cursor.getString(mapColumnIndex
				.get("publicationIssueNumber"));
		if (issueNo != null && issueNo.length() > 0)
			item.setIssueNo(issueNo);

		String pubId = cursor.getString(mapColumnIndex.get("publisherID"));
		if (pubId != null && pubId.length() > 0)
			item.setLibraryId(pubId);

		String pubName = cursor.getString(mapColumnIndex.get("publisherName"));
		if (pubName != null && pubName.length() > 0)
			item.setLibraryName(pubName);

		String thumbnail = cursor.getString(mapColumnIndex.get("thumbURL"));
		if (thumbnail != null && thumbnail.length() > 0)
			item.setThumbnail(thumbnail);

		// Ordinals index straight into values(), so a stored number outside the enum's range
		// throws ArrayIndexOutOfBoundsException.
		item.setIssueType(IssueType.values()[cursor.getInt(mapColumnIndex
				.get("type"))]);
		item.setStatus(ItemStatus.values()[cursor.getInt(mapColumnIndex
				.get("status"))]);

		String userId = cursor.getString(mapColumnIndex.get("userID"));
		if (userId != null && userId.length() > 0)
			item.setUserId(userId);

		String fileUrl = cursor.getString(mapColumnIndex.get("fileURL"));
		if (fileUrl != null && fileUrl.length() > 0)
			item.setUrl(fileUrl);

		String fileSize = cursor.getString(mapColumnIndex.get("filesize"));
		if (fileSize != null && fileSize.length() > 0)
			item.setFileSize(fileSize);

		String inserted = cursor.getString(mapColumnIndex
				.get("libraryInsertedDate"));
		if (inserted != null && inserted.length() > 0)
			item.setInsertedDate(inserted);

		// Format code 0 means pdf and any other value means epub. For example, a row written with
		// a format code of 1 reads back as "epub".
		int fileType = cursor.getInt(mapColumnIndex.get("filetype"));
		if (fileType == 0)
			item.setFormat("pdf");
		else
			item.setFormat("epub");
	}

	/**
	 * Returns the first row with the given issue ID, ignoring publication and user. Returns null
	 * when nothing matches or the query throws.
	 */
	public LibraryItem getItemByIssueId(String id) {
		LibraryItem item = null;

		Cursor cursor = null;

		String query = "SELECT * FROM libraryitems WHERE publicationIssueID = ?";
		try {
			cursor = database.rawQuery(query,
					new String[] { String.valueOf(id) });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					if (!cursor.isAfterLast()) {
						item = new LibraryItem();
						readItem(item, cursor);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return item;
	}

	/**
	 * Returns 0 when no rows match or the query throws; the finally block closes the cursor in
	 * both cases.
	 */
	public int countByPublicationName(String name) {
		int count = 0;
		Cursor cursor = null;
		String query = "SELECT COUNT(*) FROM libraryitems WHERE publicationName = ?";
		try {
			cursor = database.rawQuery(query,
					new String[] { String.valueOf(name) });
			if (cursor != null) {
				if (cursor.moveToNext())
					count = cursor.getInt(0);
			}
		} catch (Exception ex) {
			return count;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return count;
	}

	/**
	 * index is 1-based: the cursor starts on the first row and advances index−1 times. Index 3
	 * moves twice and lands on the third row, and 0 or 1 returns the first row. An index past the
	 * row count leaves the cursor after the last row, so the method returns null.
	 */
	public LibraryItem getItemByPublicationNameAt(String name, int index) {
		int i = 1;
		LibraryItem item = null;
		Cursor cursor = null;
		String query = "SELECT * FROM libraryitems WHERE publicationName = ?";
		try {
			cursor = database.rawQuery(query,
					new String[] { String.valueOf(name) });
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast() && i < index) {
					i++;
					cursor.moveToNext();
				}
				if (!cursor.isAfterLast()) {
					item = new LibraryItem();
					readItem(item, cursor);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return item;
	}

	/**
	 * The status ordinal is formatted into the SQL text, while the issue ID is bound as a
	 * parameter. Every row with that issue ID is updated, across publications and users. Returns
	 * false on any exception.
	 */
	public boolean updateStatus(LibraryItem item, ItemStatus status) {
		boolean success = true;
		try {
			String strStatus = String
					.format("UPDATE libraryitems SET status = %d WHERE publicationIssueID = ?",
							status.ordinal());
			database.execSQL(strStatus,
					new Object[] { String.valueOf(item.getItemId()) });
		} catch (SQLException ex) {
			success = false;
		} catch (Exception ex) {
			success = false;
		}

		return success;
	}

	/**
	 * Removes rows matching both the publication ID and the issue ID for all users; a null item
	 * does nothing.
	 */
	public void deleteItem(LibraryItem item) {
		if (item != null) {
			String query = "DELETE FROM libraryitems WHERE publicationID = ? AND publicationIssueID = ?";
			database.execSQL(query,
					new Object[] { String.valueOf(item.getPbnId()),
							String.valueOf(item.getItemId()) });
		}
	}

	/**
	 * Logged in, returns the current user's items in the pending, resume and pending-resume
	 * statuses. Logged out, returns only pending items, of any user. args stays null in that case
	 * because that query has no placeholder.
	 */
	public ArrayList<LibraryItem> getPendingItems() {
		ArrayList<LibraryItem> items = new ArrayList<LibraryItem>();

		String query = String
				.format("SELECT * FROM libraryitems WHERE ((status = %d OR status = %d OR status = %d) AND userID=?)",
						ItemStatus.PENDING.ordinal(),
						ItemStatus.DOWNLOADRESUME.ordinal(),
						ItemStatus.DOWNLOADPENDINGRESUME.ordinal());

		String noSessionquery = "";
		String[] args = null;

		if (!session.isLoggedIn()) {
			noSessionquery = String.format(
					"SELECT * FROM libraryitems WHERE (status = %d )",
					ItemStatus.PENDING.ordinal());
		} else {
			noSessionquery = query;
			args = new String[] { String.valueOf(session.getUserId()) };
		}
		Cursor cursor = database.rawQuery(noSessionquery, args);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LibraryItem item = new LibraryItem();
				readItem(item, cursor);
				items.add(item);
			}
			cursor.close();
		}

		return items;
	}

	/**
	 * Logged in, the user filter applies only to pending items, so the downloaded and
	 * download-pending statuses match rows of any user. Logged out, only the two downloaded
	 * statuses are returned.
	 */
	public ArrayList<LibraryItem> getDownloadedItems() {
		ArrayList<LibraryItem> items = new ArrayList<LibraryItem>();

		String query = String
				.format("SELECT * FROM libraryitems WHERE ((status = %d AND userID=?) OR status = %d OR status = %d OR status = %d OR status=%d)",
						ItemStatus.PENDING.ordinal(),
						ItemStatus.DOWNLOADEDOLD.ordinal(),
						ItemStatus.DOWNLOADEDNEW.ordinal(),
						ItemStatus.DOWNLOADPENDING.ordinal(),
						ItemStatus.DOWNLOADPENDINGRESUME.ordinal());

		String noSessionquery = "";
		String[] args = null;

		if (!session.isLoggedIn()) {
			noSessionquery = String
					.format("SELECT * FROM libraryitems WHERE (status = %d OR status = %d)",
							ItemStatus.DOWNLOADEDOLD.ordinal(),
							ItemStatus.DOWNLOADEDNEW.ordinal());
		} else {
			noSessionquery = query;
			args = new String[] { String.valueOf(session.getUserId()) };
		}

		Cursor cursor = database.rawQuery(noSessionquery, args);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LibraryItem item = new LibraryItem();
				readItem(item, cursor);
				items.add(item);
			}
			cursor.close();
		}

		return items;
	}

	/**
	 * Moves every row with oldStatus to newStatus, across all users; errors are printed and
	 * ignored.
	 */
	public void replaceStatus(ItemStatus oldStatus, ItemStatus newStatus) {
		try {
			Log.e("RUNNING QUERY", "runningQuery");
			String query = String
					.format("UPDATE libraryitems SET status = %d WHERE status = %d",
							newStatus.ordinal(), oldStatus.ordinal());

			database.execSQL(query);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * SQLite compares the stored publicationIssueDate values with the argument. date must
	 * therefore use the same form the dates were written in, or "less than" will not mean
	 * "earlier".
	 */
	public ArrayList<LibraryItem> getItemsPublishedBefore(String date) {
		ArrayList<LibraryItem> items = new ArrayList<LibraryItem>();
		String query = "Select * from libraryitems where publicationIssueDate < ?";
		Cursor cursor = database.rawQuery(query,
				new String[] { String.valueOf(date) });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LibraryItem item = new LibraryItem();
				readItem(item, cursor);
				items.add(item);
			}
		}

		if (cursor != null)
			cursor.close();

		return items;
	}

	/**
	 * Matches the argument exactly against the stored userID column, which insertItem fills from
	 * the session's user ID.
	 */
	public ArrayList<LibraryItem> getItemsByUser(String username) {
		ArrayList<LibraryItem> items = new ArrayList<LibraryItem>();
		String query = "Select * from libraryitems where userID=?";
		Cursor cursor = database.rawQuery(query,
				new String[] { String.valueOf(username) });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LibraryItem item = new LibraryItem();
				readItem(item, cursor);
				items.add(item);
			}
			cursor.close();
		}

		return items;
	}

}
