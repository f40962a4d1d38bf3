/*
 * Drives the download list, DownloadService and DownloadDB under Robolectric, checking rows,
 * states, pause and resume, restart recovery and database rules against real files. Before each
 * test, folders() takes the Application and makes a new "dl" folder that receives every download.
 * Downloads start through the inherited download helper and run on threads named after their file
 * id; parked and running find those threads through live stack traces, so awaits can poll until a
 * thread waits or ends before reading the DB state or a file length. Commands are handed to the
 * service by hand, because Robolectric only records started services.
 */
package com.dorvivia.media4shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.db.ConfigurationDB;
import com.dorvivia.media4shared.db.DownloadDB;
import com.dorvivia.media4shared.db.NotificationDB;
import com.dorvivia.media4shared.dm.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DownloadListTest extends AppTest {

	private Application app;
	private File dl;

	@Before
	public void folders() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new folder for each test, so the file lengths and bytes compared below can come only
		// from that test's downloads.
		dl = tmp.newFolder("dl");
	}

	@Test
	public void listShowsRowsAndRedrawsWhenThePausedDownloadEnds() throws Exception {
		Main main = startMain();
		shadowOf(main).clickMenuItem(R.id.menu_download);
		idle();
		// Before any download the list reports zero in its info line.
		assertEquals("You have 0 of download", ((TextView) main.findViewById(R.id.textinfo)).getText().toString());

		// id(name) gives the key shared by the DB row, the intent's fileid extra and the download
		// thread's name.
		String name = "Big Song.mp3", id = id(name);
		File src = portalFile(name, 300000), out = new File(dl, name);
		// The returned service is kept so that later commands reach the same instance that owns
		// the running thread.
		DownloadService service = start(name, 300000);
		// Relies on ordering: the pause reaches the thread right after its start, with no looper idle
		// between, while it is still connecting (here it always parked after its first 1 KB chunk),
		// long before it could have read 300 KB.
		service.onStartCommand(command(DownloadService.ACTION_PAUSE, id), 0, 2);
		// The length checked below holds still only once the thread waits inside
		// DownloadThread.run.
		await(() -> parked(id));
		assertEquals("PAUSE", state(id));
		// A partial file shows the pause landed mid-transfer: some bytes were written, but fewer
		// than 300000.
		assertTrue(out.length() > 0 && out.length() < 300000);

		shadowOf(main).clickMenuItem(R.id.menu_download);
		idle();
		RecyclerView list = main.findViewById(R.id.recview_filelist);
		assertEquals(1, list.getChildCount());
		assertEquals(name, text(list.getChildAt(0), R.id.name));
		assertEquals("PAUSE", text(list.getChildAt(0), R.id.state_text));
		// 300000 bytes show as 293 KB (300000 / 1024 ≈ 292.97). Only the total is checked, because
		// the downloaded part depends on where the thread parked.
		assertTrue(text(list.getChildAt(0), R.id.progress_text).endsWith(" of 293 KB"));

		// Tapping startPause on a paused row does not resume by itself; it sends an ACTION_RESUME
		// intent for that id, which the test then delivers to the same service.
		tap(list.getChildAt(0).findViewById(R.id.startPause));
		Intent resume = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.ACTION_RESUME, resume.getAction());
		assertEquals(id, resume.getStringExtra("fileid"));
		service.onStartCommand(resume, 0, 3);
		// Polls the row's text rather than the DB, so it proves the list redraws on its own when
		// the thread ends.
		await(() -> "FINISHED".equals(text(list.getChildAt(0), R.id.state_text)));
		assertEquals("293 KB", text(list.getChildAt(0), R.id.progress_text));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.processbar).getVisibility());
		// Byte equality with the source shows the resumed transfer joined the partial file into an
		// exact copy.
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void mainResumesRowsLeftDownloadingAfterARestart() throws Exception {
		String name = "Old Song.mp3", id = id(name);
		// Not served yet, so this start fails at once and leaves only the row.
		start(name, 50000);
		// Waits for the failed thread to end, so it cannot touch the file written next.
		await(() -> !running(id));
		byte[] data = Files.readAllBytes(portalFile(name, 50000).toPath());
		// The first 20000 bytes on disk plus a DOWNLOADING row recreate a download cut short by a
		// restart.
		File out = Files.write(new File(dl, name).toPath(), Arrays.copyOf(data, 20000)).toFile();
		new DownloadDB(app).updateState("DOWNLOADING", id);

		// Main must find the DOWNLOADING row at start and send one ACTION_RESUME for it; the null
		// check below shows no second intent was queued.
		Main main = startMain();
		Intent resume = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.ACTION_RESUME, resume.getAction());
		assertEquals(id, resume.getStringExtra("fileid"));
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(main).clickMenuItem(R.id.menu_download);
		idle();
		RecyclerView list = main.findViewById(R.id.recview_filelist);
		assertEquals("DOWNLOADING", text(list.getChildAt(0), R.id.state_text));
		// Shows 0 B of 48.8 KB (50000 / 1024 ≈ 48.83), so the downloaded figure does not count the
		// 20000 bytes already on disk.
		assertEquals("0 B of 48.8 KB", text(list.getChildAt(0), R.id.progress_text));
		// A DOWNLOADING row's button sends ACTION_PAUSE; the intent is only checked here, never
		// delivered.
		tap(list.getChildAt(0).findViewById(R.id.startPause));
		Intent pause = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.ACTION_PAUSE, pause.getAction());
		assertEquals(id, pause.getStringExtra("fileid"));

		// The saved resume intent runs on a new service, as after a restart; the result must match
		// all 50000 source bytes.
		Robolectric.buildService(DownloadService.class, resume).create().startCommand(0, 1);
		await(() -> "FINISHED".equals(state(id)) && !running(id));
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void downloadDbRules() throws Exception {
		DownloadDB db = new DownloadDB(app);
		// For a file id with no row, check_download gives 0, get_status gives INITIALIZE and the
		// other lookups give empty results.
		assertEquals(0, db.check_download("cafe"));
		assertEquals("INITIALIZE", db.get_status("cafe"));
		assertTrue(db.get_finished_status("cafe").isEmpty());
		assertTrue(db.get_filename_path("cafe").isEmpty());
		// Each thread is awaited before the next start, so the rows are created in the order a, b,
		// c.
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			portalFile(name, 100);
			start(name, 100);
			await(() -> !running(id(name)));
		}
		List<String> ids = new ArrayList<>(), rows = new ArrayList<>();
		for (HashMap<String, String> row : db.downloadList()) {
			ids.add(row.get("fileid"));
			rows.add(row.get("id"));
		}
		// downloadList returns the newest row first.
		assertEquals(Arrays.asList(id("c.txt"), id("b.txt"), id("a.txt")), ids);
		// For a known file id, check_download returns that row's "id" column.
		assertEquals(Integer.parseInt(rows.get(1)), db.check_download(id("b.txt")));
		// downloadProgress lists only DOWNLOADING rows; after the line below, b appears and the
		// PAUSE row c does not.
		assertTrue(db.downloadProgress().isEmpty());
		db.updateState("DOWNLOADING", id("b.txt"));
		db.updateState("PAUSE", id("c.txt"));
		assertEquals(Arrays.asList(id("b.txt")), db.downloadProgress());
		// delete works by file id; afterwards check_download gives 0 and the count drops from 3 to
		// 2.
		db.delete(id("b.txt"));
		assertEquals(0, db.check_download(id("b.txt")));
		assertEquals(2, db.count());
		// Upgrading from version 1 to 2 leaves the table empty.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertEquals(0, db.count());
	}

	@Test
	public void secondStartStopsTheFirstThread() throws Exception {
		String name = "Twice.mp3", id = id(name);
		portalFile(name, 300000);
		DownloadService service = start(name, 300000);
		// A second start for the same id while the first thread is still running.
		service.onStartCommand(startIntent(id, url(name), name, 300000, "audio/mpeg", dl), 0, 2);
		service.onStartCommand(command(DownloadService.ACTION_PAUSE, id), 0, 3);
		// parked needs every thread with this name to be waiting, so it passes only once the first
		// thread has ended; the short file shows neither thread finished.
		await(() -> parked(id));
		assertEquals("PAUSE", state(id));
		assertTrue(new File(dl, name).length() < 300000);
	}

	@Test
	public void settingsDbRules() throws Exception {
		ConfigurationDB config = new ConfigurationDB(app);
		NotificationDB notification = new NotificationDB(app);
		// Before insert, get_path falls back to the public Downloads folder, get_admob and
		// get_rate_time give null and get_rate gives "0".
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), config.get_path());
		assertNull(config.get_admob());
		assertEquals("0", notification.get_rate());
		assertNull(notification.get_rate_time());

		config.insert();
		notification.insert();
		assertEquals("0", notification.get_rate());
		// Bracketing the updates with two clock readings shows that update_admob and
		// update_rate_time store the current time in milliseconds.
		long before = System.currentTimeMillis();
		config.update_path("/sdcard/Mine");
		config.update_admob();
		notification.update_rate();
		notification.update_rate_time();
		long after = System.currentTimeMillis(), admob = config.get_admob(), rateTime = Long.parseLong(notification.get_rate_time());
		assertEquals("/sdcard/Mine", config.get_path());
		assertTrue(before <= admob && admob <= after);
		assertEquals("1", notification.get_rate());
		assertTrue(before <= rateTime && rateTime <= after);
		// Exactly one row in each table: the updates change the inserted row instead of adding
		// rows.
		assertEquals(1, DatabaseUtils.queryNumEntries(config.getReadableDatabase(), "configuration"));
		assertEquals(1, DatabaseUtils.queryNumEntries(notification.getReadableDatabase(), "notification"));
	}

	/**
	 * Every download here uses audio/mpeg and saves into dl.
	 */
	private DownloadService start(String name, long size) {
		return download(id(name), url(name), name, size, "audio/mpeg", dl);
	}

	/**
	 * Carries only the action and the fileid extra, the same key that the list's resume intent
	 * carries.
	 */
	private Intent command(String action, String fileid) {
		return new Intent(app, DownloadService.class).setAction(action).putExtra("fileid", fileid);
	}

	/** Each download thread (named after its file id) waits on its pause lock, in DownloadThread.run. */
	private static boolean parked(String fileid) {
		// Collects every live thread named after the file id; there can be more than one after a
		// second start.
		List<Map.Entry<Thread, StackTraceElement[]>> threads = Thread.getAllStackTraces().entrySet().stream()
				.filter(e -> fileid.equals(e.getKey().getName())).collect(Collectors.toList());
		// True only when at least one thread exists and each is WAITING with DownloadThread.run as
		// its first frame outside java.lang.Object, since Object.wait sits on top of a waiting
		// thread's stack.
		return !threads.isEmpty() && threads.stream().allMatch(e -> e.getKey().getState() == Thread.State.WAITING && Arrays.stream(e.getValue())
						.filter(f -> !f.getClassName().equals("java.lang.Object")).findFirst()
						.map(f -> f.getClassName().endsWith(".DownloadThread") && f.getMethodName().equals("run")).orElse(false));
	}

	private static boolean running(String fileid) {
		// A thread named after the id that is still alive, whether it is working or parked.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> fileid.equals(t.getName()) && t.isAlive());
	}
}
