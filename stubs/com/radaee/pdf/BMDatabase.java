// Stand-in for the native PDF engine's bookmark database (the engine is not served): a small SQLite file
// with one record per PDF path and, per record, its bookmark items (name and page) in insertion order.
package com.radaee.pdf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BMDatabase {
	private SQLiteDatabase db;

	public boolean OpenOrCreate(String path) {
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS records (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE)");
		db.execSQL("CREATE TABLE IF NOT EXISTS items (id INTEGER PRIMARY KEY AUTOINCREMENT, record INTEGER, name TEXT, page INTEGER)");
		return true;
	}

	public void Close() {
		if (db != null) db.close();
		db = null;
	}

	public long RecOpen(String pdfPath) {
		long id = queryLong("SELECT id FROM records WHERE path = ?", pdfPath);
		if (id < 0) {
			db.execSQL("INSERT INTO records (path) VALUES (?)", new Object[] { pdfPath });
			id = queryLong("SELECT id FROM records WHERE path = ?", pdfPath);
		}
		return id;
	}

	public void RecClose(long rec) {
	}

	public int RecGetCount(long rec) {
		return (int) queryLong("SELECT COUNT(*) FROM items WHERE record = ?", String.valueOf(rec));
	}

	public int RecItemGetPage(long rec, int index) {
		return (int) queryLong("SELECT page FROM items WHERE record = ? ORDER BY id LIMIT 1 OFFSET ?",
				String.valueOf(rec), String.valueOf(index));
	}

	public boolean RecItemInsert(long rec, String name, int page) {
		db.execSQL("INSERT INTO items (record, name, page) VALUES (?, ?, ?)", new Object[] { rec, name, page });
		return true;
	}

	public boolean RecItemRemove(long rec, int index) {
		long id = queryLong("SELECT id FROM items WHERE record = ? ORDER BY id LIMIT 1 OFFSET ?",
				String.valueOf(rec), String.valueOf(index));
		db.execSQL("DELETE FROM items WHERE id = ?", new Object[] { id });
		return id >= 0;
	}

	private long queryLong(String sql, String... args) {
		Cursor cursor = db.rawQuery(sql, args);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}
}
