/*
 * Downloads one file over HTTP on its own thread, appending bytes to a file in the stored folder
 * and recording progress, state and error messages in the download table. onStart must be called
 * first: it loads the row for the file id, fixes the starting offset and starts the worker only
 * once per object. The worker loop shares mPaused and mPauseLock with onPause and onResume, and
 * mFinished with onStop, so other threads can park, wake or end it between chunks. Progress,
 * failures and rewritten URLs reach listeners as broadcasts.
 */
package com.dorvivia.media4shared.dm;

import android.content.Context;
import android.content.Intent;

import com.dorvivia.media4shared.db.DownloadDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadThread implements Runnable {

	private String link;
	private String filename;
	private long size;
	private String filepath;
	private long finished;
	/**
	 * The worker thread, created once in onStart and named after the file id.
	 */
	private Thread dt = null;
	private String fileid;
	private String msg = "";
	/**
	 * Cleared by any failure check before the copy loop; while false the file is never opened for
	 * writing.
	 */
	private boolean downloadFile = true;
	private String action = "START";

	private String contentType;
	private String newURL = null;
	/**
	 * getURL holds the final URL the connection reports after redirects; newURL is built from it
	 * only for the CDN download path.
	 */
	private String getURL = null;
	private int getResponseCode;

	private HashMap<String, String> downloadData;

	private Context mContext;

	private Object mPauseLock;
	private boolean mPaused;
	/**
	 * Volatile because onStop sets it from another thread and the loop reads it after each chunk
	 * without a lock.
	 */
	private volatile boolean mFinished;

	private Intent intent;

	/**
	 * Static, so every new DownloadThread replaces the helper that all instances use.
	 */
	private static DownloadDB dbHelper;

	public DownloadThread(Context context) {
		this.mContext = context;
		mPauseLock = new Object();
		mPaused = false;
		mFinished = false;
		dbHelper = new DownloadDB(mContext);
		// One ACTION_UPDATE intent is reused for every broadcast and carries only the file id,
		// with no state or progress.
		intent = new Intent (DownloadService.ACTION_UPDATE);
	}

	@Override
	public void run() {

		HttpURLConnection connection = null;
		RandomAccessFile randomAccessFile = null;
		FileOutputStream fileOutputStream = null;

		try {
			URL url = new URL(link);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			// The Range end is inclusive: finished 500 and size 1000 send bytes=500-1000, and only
			// a 206 Partial Content reply is treated as success below.
			connection.setRequestProperty("Range", "bytes=" + finished + "-" + size);

			// These calls connect the request, so getURL afterwards reflects any redirects that
			// were followed.
			contentType = connection.getContentType();
			getResponseCode = connection.getResponseCode();
			getURL = connection.getURL().toString();

			if (getURL != null) {

				// A final URL outside the CDN download path is broadcast as ACTION_LONG_URL.
				if(!StringUtils.containsIgnoreCase(getURL, "cdnfiles.4shared.com/web/cdn/popular/download/"))
					updateLongUrl();

				if(StringUtils.containsIgnoreCase(getURL, "cdnfiles.4shared.com/web/cdn/popular/download/")) {
					if (StringUtils.containsIgnoreCase(getURL, "contType") && StringUtils.contains(getURL, "contDisp=")) {
						// Example: for P?contDisp=D&contType=T the parts are P? and =T, which
						// gives P?contType=T.
						String [] newurl = StringUtils.splitByWholeSeparator(getURL,"contType");
						String [] oldurl = StringUtils.splitByWholeSeparator(getURL,"contDisp=");

						// Rebuild the URL without the content-disposition part
						newURL = oldurl[0] + "contType" + newurl[1];
					}
				}
			}

			// Any other code marks the row FAILED and broadcasts newURL as ACTION_NEW_URL when one
			// was built.
			if (getResponseCode != 206) {
				msg = getResponseCode + " || " + contentType + " || " + getURL;
				dbHelper.updateMsg(fileid, msg);
				dbHelper.updateState("FAILED", fileid);
				downloadFile = false;
				updateIntent();
				updateNewUrl();
			}

			ReadableByteChannel readableByteChannel = Channels.newChannel(connection.getInputStream());

			File dir = new File(filepath);
			if (!dir.exists()) {
				// mkdir creates only the last folder level, so a missing parent makes it fail and
				// the row is marked FAILED.
				boolean result = dir.mkdir();
				if (!result) {
					msg += "Create Directory " + dir.getPath() + " Failed";
					dbHelper.updateMsg(fileid, msg);
					dbHelper.updateState("FAILED", fileid);
					downloadFile = false;
					updateIntent();
				}
			}

			File file = new File(filepath + "/" + filename);

			// Canonical paths resolve ".." and links, so a filename such as ../x is rejected
			// before anything is written.
			if (!isInsideFolder(new File(filepath + "/"), file)) {
				msg = "File " + filename + " is outside of " + filepath;
				dbHelper.updateMsg(fileid, msg);
				dbHelper.updateState("FAILED", fileid);
				downloadFile = false;
				updateIntent();
			} else if (!mFinished && ("START".equals(action) || "RETRY".equals(action))) {
				if (file.exists()) {
					boolean result = file.delete();
					if (!result) {
						msg = "File " + filename + " exists and deleting Failed";
						dbHelper.updateMsg(fileid, msg);
						dbHelper.updateState("FAILED", fileid);
						downloadFile = false;
						updateIntent();
					}
				}
			}

			if (downloadFile) {

				// The RandomAccessFile only seeks; bytes go through the FileOutputStream opened in
				// append mode, so writes land at the end of the file.
				randomAccessFile = new RandomAccessFile(file, "rwd");
				randomAccessFile.seek(finished);
				fileOutputStream = new FileOutputStream(file, true);

				ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
				byte[] buffer;
				int length = -1;
				double progress_old = 0;
				double progress = 0;

				// The loop ends when read returns -1 at end of stream.
				while((length = readableByteChannel.read(byteBuffer)) > 0) {

					if (mFinished) {
						break;
					}

					buffer = new byte[length];
					System.arraycopy(byteBuffer.array(), 0, buffer, 0, length);
					((Buffer) byteBuffer).clear();
					finished += length;
					fileOutputStream.write(buffer, 0, length);
					// Adding 0.5 makes the int cast round: 333 of 1000 gives 33.8, recorded as 33,
					// and 335 gives 34.0, recorded as 34.
					progress = finished * 1.0d * 100 / size + 0.5d ;

					// Only report when the rounded percentage changes
					if (progress_old != (int) progress) {
						progress_old = (int) progress;
						dbHelper.updateFinished(finished, fileid);
						updateIntent();
					}

					// The worker parks here after a whole chunk while paused; onResume clears
					// mPaused and notifies, and the byte count is saved on wakeup. Interrupts are
					// swallowed, so the loop checks mPaused again and keeps waiting.
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								updateIntent();
								mPauseLock.wait();
								dbHelper.updateFinished(finished, fileid);
							} catch (InterruptedException e) { }
						}
					}

					// Reaching size marks the row FINISHED, but the loop keeps reading until the
					// stream ends.
					if ( finished == size) {
						dbHelper.updateState("FINISHED", fileid);
						updateIntent();
					}
				}

				fileOutputStream.flush();
			}
		} catch (MalformedURLException e) {
			String msgex = e.toString();
			dbHelper.updateFinished(finished, fileid);
			if (!StringUtils.containsIgnoreCase(msgex, "end of stream")) {
				msg = "" + getResponseCode + " || " + contentType + " || " + msgex;
				dbHelper.updateMsg(fileid, "1 || " + msg);
				dbHelper.updateState("FAILED", fileid);
				downloadFile = false;
				updateIntent();
				updateNewUrl();
			}

		} catch (IOException e) {
			String msgex = e.toString();
			// The bytes counted so far are saved whatever kind of error occurred.
			dbHelper.updateFinished(finished, fileid);
			// A stream that ends before every byte arrived is a failure too.
			if (finished != size || !StringUtils.containsIgnoreCase(msgex, "end of stream")) {
				msg = "" + getResponseCode + " || " + contentType + " || "  + msgex;
				dbHelper.updateMsg(fileid, "2 || " + msg);
				dbHelper.updateState("FAILED", fileid);
				downloadFile = false;
				updateIntent();
				updateNewUrl();
			}
		}
		finally {
			try {
				if (fileOutputStream != null)
					fileOutputStream.close();
				if (randomAccessFile != null)
					randomAccessFile.close();
				if (connection != null)
					connection.disconnect();
			} catch (Exception ignored) {
			}
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		// The trailing separator stops a sibling folder such as /data/dl2 from matching /data/dl.
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	public void onStart(String fileId, String act) {
		this.fileid = fileId;
		this.action = act;

		downloadData = dbHelper.getDataDownload(fileid);
		link = downloadData.get("url");
		filename = downloadData.get("filename");
		// parseLong throws NumberFormatException when size or finished is missing or not numeric,
		// before any thread starts.
		size = Long.parseLong(downloadData.get("size"));
		filepath = downloadData.get("filepath");
		finished = Long.parseLong(downloadData.get("finished"));

		if ("RESUME".equals(act)) {
			File filenew = new File(filepath + "/" + filename);
			// length is 0 when the file does not exist, so resuming a missing file starts again
			// from byte 0.
			long fileSize = filenew.length();
			if (finished != fileSize) {
				finished = fileSize;
				dbHelper.updateFinished(fileSize, fileid);
			}
		} else {
			// START and RETRY delete the file in run, so the Range request starts at 0.
			finished = 0;
			dbHelper.updateFinished(finished, fileid);
		}

		if(dt == null) { // Only if dt is null, so only once
			updateIntent();
			// The file-id name is how DownloadTask.delete finds this thread among all live
			// threads.
			dt = new Thread(this, this.fileid);
			dbHelper.updateState("DOWNLOADING", fileid);
			dt.start();
		}
	}

	public void onStop() {
		mFinished = true;
	}

	/**
	 * Only the flag changes; the worker parks after its current chunk, so a read waiting on the
	 * network keeps waiting until data arrives.
	 */
	public void onPause() {
		synchronized (mPauseLock) {
			dbHelper.updateState("PAUSE", fileid);
			updateIntent();
			mPaused = true;
		}
	}

	public void onResume() {
		synchronized (mPauseLock) {
			updateIntent();
			dbHelper.updateState("DOWNLOADING", fileid);
			mPaused = false;
			// notify is enough because the single worker thread is the only waiter on this lock.
			mPauseLock.notify();
		}
	}

	public void updateIntent() {
		intent.putExtra("fileid", fileid);
		mContext.sendBroadcast(intent);
	}

	public void updateNewUrl() {
		// Sent only when run has built a stripped URL from a CDN download address.
		if (newURL != null) {
			Intent intentNewUrl = new Intent(DownloadService.ACTION_NEW_URL);
			intentNewUrl.putExtra("fileid", fileid);
			intentNewUrl.putExtra("newurl", newURL);
			mContext.sendBroadcast(intentNewUrl);
		}
	}

	public void updateLongUrl() {
		if (getURL != null) {
			Intent intentLongUrl = new Intent(DownloadService.ACTION_LONG_URL);
			intentLongUrl.putExtra("fileid", fileid);
			intentLongUrl.putExtra("longurl", getURL);
			mContext.sendBroadcast(intentLongUrl);
		}
	}
}
