/*
 * Keeps a synchronized map from file id to the DownloadThread serving it and turns service
 * commands into calls on those objects. Start and retry create a new thread object and replace the
 * map entry, while resume reuses an existing entry and only creates one when none is found. Delete
 * pauses and drops the entry, then searches the live JVM threads by name to interrupt the worker.
 * Removal outcomes go back to listeners as ACTION_REMOVE_DOWNLOAD_RESULT broadcasts.
 */
package com.dorvivia.media4shared.dm;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DownloadTask {

	private Context context;
	private Map<String, DownloadThread> list;

	public DownloadTask(Context context) {
		this.context = context;
		// Wrapped so that single get, put and remove calls are synchronized.
		this.list = Collections.synchronizedMap(new HashMap<String, DownloadThread>());
	}

	public void start(String fileid) {
		// A thread still running for this id stops before it deletes or writes the file again.
		if (list.get(fileid) != null) {
			list.get(fileid).onStop();
		}
		DownloadThread downloadThread = new DownloadThread(context);
		downloadThread.onStart(fileid, "START");
		list.put(fileid, downloadThread);
	}

	public void pause(String fileId) {
		for(Map.Entry<String, DownloadThread> entry : list.entrySet()) {
			DownloadThread value = entry.getValue();
			String key = entry.getKey();
			// Pause only reaches a thread already in the map; an unknown id does nothing.
			if (fileId.equals(key)) {
				value.onPause();
			}
		}
	}

	public void resume(String fileId) {
		boolean resume = false;
		for(Map.Entry<String, DownloadThread> entry : list.entrySet()) {
			DownloadThread value = entry.getValue();
			String key = entry.getKey();
			if (fileId.equals(key)) {
				value.onResume();
				resume = true;
			}
		}
		// With no entry for this id, a new thread starts in RESUME mode, which continues from the
		// file's length on disk.
		if (!resume) {
			DownloadThread downloadThread = new DownloadThread(context);
			downloadThread.onStart(fileId, "RESUME");
			list.put(fileId, downloadThread);
		}
	}

	public void retry(String fileId) {
		if (list.get(fileId) != null) {
			// The old thread object is only dropped from the map; nothing here pauses or stops it.
			list.remove(fileId);
		}

		DownloadThread downloadThread = new DownloadThread(context);
		downloadThread.onStart(fileId, "RETRY");
		list.put(fileId, downloadThread);
	}

	public void delete(String fileId) {

		Iterator<Map.Entry<String, DownloadThread>> iter = list.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, DownloadThread> entry = iter.next();
			DownloadThread value = entry.getValue();
			String key = entry.getKey();
			if (fileId.equals(key)) {
				// The worker is paused before its entry is removed, so it parks at its next loop
				// pass and can no longer be resumed through this task.
				value.onPause();
				iter.remove();
			}
		}

		// Download threads are named after their file id
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		Thread[] thread = threadSet.toArray(new Thread[threadSet.size()]);

		// Codes sent: 0 when a thread with this name reports interrupted right after interrupt(),
		// 1 when it does not, and 3 when no thread has this name.
		boolean running = false;
		for (Thread t: thread) {
			if (fileId.equals(t.getName())) {
				running = true;
				t.interrupt();
				if (t.isInterrupted()) {
					report_remove(fileId, 0);
				} else {
					report_remove(fileId, 1);
				}

			}
		}

		if (!running) {
			report_remove(fileId, 3);
		}
	}

	public void report_remove(String fileId, int result) {
		// The result code travels as a string in the info extra, so 3 is sent as "3".
		Intent intent = new Intent(DownloadService.ACTION_REMOVE_DOWNLOAD_RESULT);
		intent.putExtra("fileid", fileId);
		intent.putExtra("info", Integer.toString(result));
		context.sendBroadcast(intent);
	}
}
