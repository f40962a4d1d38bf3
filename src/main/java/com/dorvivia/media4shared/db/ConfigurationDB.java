/*
 * Keeps a few app settings in a SQLite table: a millisecond timestamp (admobtime), a save
 * directory and a browser user-agent string. The constructor works out defaults: the public
 * Downloads directory and the user agent of a short-lived WebView. insert() stores these with the
 * current time as a new row. The getters read the first row the query returns and fall back to
 * those defaults, or to null for the timestamp, when the table is empty. The update methods have
 * no WHERE clause, so they rewrite every row and change nothing until insert() has added one.
 */
package com.dorvivia.media4shared.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;

public class ConfigurationDB extends SQLiteOpenHelper {

	private static String dbfile = "com.dorvivia.media4shared_configuration.db";

	/**
	 * Resolved once per instance and used twice: as the savedir written by insert() and as the
	 * fallback of get_path() when no row exists.
	 */
	File path = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	String dirpath = path.toString();
	private String userAgent;
	

	public ConfigurationDB(Context context) {
		// Schema version 2; opening a file with a lower version runs onUpgrade, which discards the
		// stored settings.
		super(context, dbfile, null, 2);
		
		// The WebView exists only to read its default user-agent string and is destroyed at once,
		// so no view outlives the constructor.
		WebView web = new WebView(context);  
		userAgent = web.getSettings().getUserAgentString();
		web.destroy();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE configuration (admobtime INTEGER DEFAULT 0,savedir TEXT,ua TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table loses the row, so the getters return the constructor defaults until
		// insert() runs again.
		db.execSQL("DROP TABLE IF EXISTS configuration");
		onCreate(db);
	}

	/**
	 * Each call appends another row, and the getters read only the first one returned, so a second
	 * insert does not change what they report.
	 */
	public void insert() {
		Long timenow = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("admobtime", timenow);
		contentValues.put("savedir", dirpath);
		contentValues.put("ua", userAgent);

		db.insert("configuration", null, contentValues);
	}

	public String get_path() {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery("SELECT savedir FROM configuration", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex("savedir"));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dirpath;
	}

	/**
	 * Returns null rather than 0 on an empty table, so a caller unboxing the Long must check for
	 * null first.
	 */
	public Long get_admob() {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery("SELECT admobtime FROM configuration", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getLong(cursor.getColumnIndex("admobtime"));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public void update_admob() {
		Long timenow = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		// Without a WHERE clause every row gets the new time, embedded as a quoted literal and
		// stored as a number by the INTEGER column.
		db.execSQL("UPDATE configuration SET admobtime = '" + timenow + "'");
	}

	public void update_path(String path) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE configuration SET savedir = ?",
				new Object[] { String.valueOf(path) });
	}

	/**
	 * Falls back to the user agent taken in the constructor, so an empty table still yields a
	 * usable string.
	 */
	public String get_ua() {
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery("SELECT ua FROM configuration", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex("ua"));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userAgent;
	}
}
