/*
 * Keeps a rating-prompt record in a SQLite table: a rate flag and the time, in milliseconds, of
 * its last change. insert() adds a row with rate "0" and the current time. update_rate() sets the
 * flag to '1', and update_rate_time() stamps a new time. Both updates rewrite every row and do
 * nothing before insert() has run. The getters read the first row, returning "0" for rate and null
 * for ratetime when the table is empty.
 */
package com.dorvivia.media4shared.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDB extends SQLiteOpenHelper {

	private static String dbfile = "com.dorvivia.media4shared_notification.db";

	public NotificationDB(Context context) {
		// Schema version 2; onUpgrade drops the table, so a raised version resets the flag and the
		// time.
		super(context, dbfile, null, 2);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE notification (rate TEXT,ratetime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS notification");
		onCreate(db);
	}

	public void insert() {
		Long timenow = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("rate", "0");
		// ratetime is a TEXT column, so the long is stored as a digit string and get_rate_time
		// hands it back as text for the caller to parse.
		contentValues.put("ratetime", timenow);

		db.insert("notification", null, contentValues);
	}

	public String get_rate() {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery("SELECT rate FROM notification", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex("rate"));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// An empty table gives the same "0" as a freshly inserted row, so callers cannot tell the
		// two apart.
		return "0";
	}

	public void update_rate() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE notification SET rate = '1'");
	}
	
	public String get_rate_time() {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery("SELECT ratetime FROM notification", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex("ratetime"));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Null means no row exists yet, unlike get_rate, which falls back to "0".
		return null;
	}

	public void update_rate_time() {
		Long timenow = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		// Without a WHERE clause every row gets the same timestamp, written as a quoted literal
		// into the TEXT column.
		db.execSQL("UPDATE notification SET ratetime = '" + timenow + "'");
	}
}
