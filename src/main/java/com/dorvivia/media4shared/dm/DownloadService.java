/*
 * Receives commands as Intent actions and routes them to the one DownloadTask this service keeps
 * for its lifetime. A start command first inserts a download row, skipped when a row for that file
 * id already exists, and then hands the id to the task. A retry writes the new URL to the database
 * before the task builds a fresh thread, because that thread reads its link from the row. The
 * action constants are shared with DownloadTask and DownloadThread, which broadcast progress, URLs
 * and removal results under them.
 */
package com.dorvivia.media4shared.dm;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.dorvivia.media4shared.db.DownloadDB;

public class DownloadService extends Service {

	private Context context = this;
	/**
	 * The database helper and the task both use this service as their context; the task keeps one
	 * download thread per file id across commands.
	 */
	private DownloadDB dbHelper = new DownloadDB(context);
	private DownloadTask downloadTask = new DownloadTask(context);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Intents with no action, or with an action not handled below, do nothing;
		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing it.
		if (intent != null && intent.getAction() != null) {
			if (ACTION_START.equals(intent.getAction())) {
				// The extra must be a serialized FileInfo; its file id keys both the database row
				// and the task's thread map.
				FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");

				addDownload(fileInfo);

				downloadTask.start(fileInfo.getFileId());
			} else if (ACTION_PAUSE.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");

				downloadTask.pause(fileid);
			} else if (ACTION_RESUME.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");

				downloadTask.resume(fileid);

			} else if (ACTION_RETRY.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");
				String url = intent.getStringExtra("url");

				// The URL must be stored first, since the new thread's onStart loads its link from
				// the database row.
				dbHelper.updateUrl(url, fileid);
				downloadTask.retry(fileid);

			} else if (ACTION_REMOVE_DOWNLOAD.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");

				downloadTask.delete(fileid);
			}
		}
		return Service.START_NOT_STICKY ;
	}

	public void addDownload(FileInfo fileInfo) {
		// The row is inserted only when check_download reports 0, so starting an id that already
		// has a row keeps that row's URL and path, while the thread still resets finished to 0 for
		// START.
		if (dbHelper.check_download(fileInfo.getFileId()) == 0) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("fileid", fileInfo.getFileId());
			values.put("url", fileInfo.getUrl());
			values.put("filename", fileInfo.getFileName());
			values.put("tumbnail", fileInfo.getTumbnail());
			values.put("size", fileInfo.getSize());
			values.put("icon", fileInfo.getIcon());
			values.put("filepath", fileInfo.getFilePath());
			// New rows begin in INITIALIZE with zero bytes finished; DownloadThread sets
			// DOWNLOADING when its worker starts.
			values.put("state", "INITIALIZE");
			values.put("finished", 0);
			values.put("mime", fileInfo.getMime());
			db.insert("download", null, values);
		}
	}

	public static final String ACTION_START = "ACTION_START";
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	public static final String ACTION_NEW_URL = "ACTION_NEW_URL";
	public static final String ACTION_LONG_URL = "ACTION_LONG_URL";
	public static final String ACTION_PAUSE = "ACTION_PAUSE";
	public static final String ACTION_RESUME = "ACTION_RESUME";
	public static final String ACTION_RETRY = "ACTION_RETRY";
	public static final String ACTION_REMOVE_DOWNLOAD = "ACTION_REMOVE_DOWNLOAD";
	public static final String ACTION_REMOVE_DOWNLOAD_RESULT = "ACTION_REMOVE_DOWNLOAD_RESULT";
	public static final String ACTION_FINISH = "ACTION_FINISH";
	public static final int MSG_INIT = 0;
}
