/*
 * Records downloads in a SQLite table, one row per insert, looked up by the text column fileid,
 * which has no unique constraint. The read methods turn rows into HashMaps from column name to
 * String, so numeric columns such as id, size and finished come back as text. Single-row reads
 * copy only the first row that matches a fileid. The update and delete methods change every
 * matching row. Download progress is tracked in the free-text state column: downloadProgress()
 * looks for 'DOWNLOADING', and get_status() reports 'INITIALIZE' when no row exists.
 */
package com.dorvivia.media4shared.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "com.dorvivia.media4shared_download.db";
	private static final int VERSION = 1;

	public DownloadDB(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT ids start at 1 and are not reused after a delete; check_download relies on
		// 0 never being a real id.
		db.execSQL("CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT,fileid TEXT,url TEXT,filename TEXT,tumbnail TEXT,size INTEGER,icon TEXT,filepath TEXT,state TEXT,msg TEXT,mime TEXT,finished INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs only if VERSION is raised, and it discards every download record before rebuilding
		// the empty table.
		db.execSQL("DROP TABLE IF EXISTS download");
		onCreate(db);
	}

	/**
	 * The '=' match is case-sensitive, so only rows whose state is exactly 'DOWNLOADING' are
	 * listed; the list is empty, not null, when none match.
	 */
	public ArrayList<String> downloadProgress() {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<String> listprogress = new ArrayList<String>();
		try {
			cursor = db.rawQuery(
					"SELECT fileid FROM download WHERE state = 'DOWNLOADING'",
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						listprogress.add(cursor.getString(cursor
								.getColumnIndex("fileid")));
						cursor.moveToNext();
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return listprogress;

	}

	/**
	 * id DESC puts the newest download first. Every column is read with getString, so a size
	 * stored as 1048576 comes back as "1048576", and NULL columns map to null values.
	 */
	public ArrayList<HashMap<String, String>> downloadList() {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<HashMap<String, String>> downloadItems = new ArrayList<HashMap<String, String>>();
		try {
			cursor = db.rawQuery("SELECT * FROM download ORDER BY id DESC",
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						HashMap<String, String> downloadMap = new HashMap<String, String>();

						downloadMap.put("id", cursor.getString(cursor
								.getColumnIndex("id")));
						downloadMap.put("fileid", cursor.getString(cursor
								.getColumnIndex("fileid")));
						downloadMap.put("url",
								cursor.getString(cursor.getColumnIndex("url")));
						downloadMap
								.put("filename", cursor.getString(cursor
										.getColumnIndex("filename")));
						downloadMap.put("tumbnail", cursor.getString(cursor
								.getColumnIndex("tumbnail")));
						downloadMap.put("size", cursor.getString(cursor
								.getColumnIndex("size")));
						downloadMap.put(
								"icon",
								cursor.getString(cursor.getColumnIndex("icon")));
						downloadMap.put("filepath", cursor.getString(cursor
								.getColumnIndex("filepath")));
						downloadMap.put("state", cursor.getString(cursor
								.getColumnIndex("state")));
						downloadMap.put("msg",
								cursor.getString(cursor.getColumnIndex("msg")));
						downloadMap.put("mime", cursor.getString(cursor
								.getColumnIndex("mime")));
						downloadMap.put("finished", cursor.getString(cursor
								.getColumnIndex("finished")));

						downloadItems.add(downloadMap);
						cursor.moveToNext();
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadItems;
	}
	
	
	/**
	 * Returns an empty map when no row matches, so callers should test isEmpty() or a null
	 * get("id") rather than null. When several rows share the fileid, only the first is copied.
	 */
	public HashMap<String, String> getDataDownload(String fileid) {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		HashMap<String, String> downloadMap = new HashMap<String, String>();
		try {
			cursor = db.rawQuery("SELECT * FROM download WHERE fileid= ?", new String[] { String.valueOf(fileid) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
						downloadMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
						downloadMap.put("fileid", cursor.getString(cursor.getColumnIndex("fileid")));
						downloadMap.put("url",cursor.getString(cursor.getColumnIndex("url")));
						downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
						downloadMap.put("tumbnail", cursor.getString(cursor.getColumnIndex("tumbnail")));
						downloadMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
						downloadMap.put("icon",cursor.getString(cursor.getColumnIndex("icon")));
						downloadMap.put("filepath", cursor.getString(cursor.getColumnIndex("filepath")));
						downloadMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
						downloadMap.put("msg",cursor.getString(cursor.getColumnIndex("msg")));
						downloadMap.put("mime", cursor.getString(cursor.getColumnIndex("mime")));
						downloadMap.put("finished", cursor.getString(cursor.getColumnIndex("finished")));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadMap;
	}

	public int count() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts all rows whatever their state, finished ones included.
		return (int) DatabaseUtils.queryNumEntries(db, "download");
	}

	/**
	 * The Long is embedded as a quoted literal and stored as a number by the INTEGER column, so 42
	 * is written as '42' and stored as 42. The fileid is bound as a parameter.
	 */
	public void updateFinished(Long finished, String fileid) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE download SET finished = '" + finished
				+ "' WHERE fileid = ?", new Object[] { String.valueOf(fileid) });
	}

	/**
	 * String.valueOf on a null reference yields the text "null", so a null msg is stored as "null"
	 * and a null fileid matches only rows whose fileid is "null". The same holds in the other
	 * update methods.
	 */
	public void updateMsg(String fileid, String msg) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE download SET msg = ? WHERE fileid = ?",
				new Object[] { String.valueOf(msg), String.valueOf(fileid) });
	}

	public void updateState(String state, String fileid) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE download SET state = ? WHERE fileid = ?",
				new Object[] { String.valueOf(state), String.valueOf(fileid) });
	}

	public void updateUrl(String url, String fileid) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE download SET url = ? WHERE fileid = ?",
				new Object[] { String.valueOf(url), String.valueOf(fileid) });
	}

	/**
	 * Returns the id of the first matching row, or 0 when none exists. Because ids start at 1, 0
	 * always means absent.
	 */
	public int check_download(String fileid) {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery(
					"SELECT id FROM download WHERE fileid = ? LIMIT 1",
					new String[] { String.valueOf(fileid) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					return cursor.getInt(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Removes every row, but SQLite keeps the AUTOINCREMENT counter, so ids of later rows keep
	 * growing instead of restarting at 1.
	 */
	public void delete_all() {
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("DELETE FROM download");
	}

	/**
	 * A missing fileid and a row whose state is 'INITIALIZE' give the same answer. A row whose
	 * state is NULL returns null.
	 */
	public String get_status(String fileid) {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery(
					"SELECT state FROM download WHERE fileid = ? LIMIT 1",
					new String[] { String.valueOf(fileid) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					return cursor.getString(cursor.getColumnIndex("state"));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return "INITIALIZE";
	}

	/**
	 * Copies only filename and filepath from the first match; the map is empty when the fileid is
	 * unknown.
	 */
	public HashMap<String, String> get_filename_path(String fileid) {
		Cursor cursor = null;
		HashMap<String, String> downloadMap = new HashMap<String, String>();
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery("SELECT filename, filepath FROM download WHERE fileid = ? LIMIT 1",new String[] { String.valueOf(fileid) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
						downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
						downloadMap.put("filepath", cursor.getString(cursor.getColumnIndex("filepath")));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadMap;
	}
	
	/**
	 * Deletes every row carrying this fileid, not only the first one.
	 */
	public void delete(String fileid) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM download WHERE fileid = ?", new Object[] { String.valueOf(fileid) });

	}
	
	/**
	 * Both values are read as Strings, so finished comes back as digits text; the map is empty
	 * when no row matches.
	 */
	public HashMap<String, String> get_finished_status(String fileid){
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		HashMap<String, String> downloadMap = new HashMap<String, String>();
		try {
			cursor = db.rawQuery("SELECT finished, state FROM download WHERE fileid = ? LIMIT 1",new String[] { String.valueOf(fileid) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
						downloadMap.put("finished", cursor.getString(cursor.getColumnIndex("finished")));
						downloadMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadMap;
		
	}
}
