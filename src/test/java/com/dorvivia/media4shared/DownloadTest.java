/*
 * Drives the file page, the download flow, the download list's row menu and the media players
 * through Main under Robolectric. Each test calls start() to launch Main and point
 * ConfigurationDB's save path at a new dl folder; @Before sets the static Main.downloadAdapter to
 * null first. A download either begins with a tap on the file page and runs through runService, or
 * runs through fetch, which waits until the DB state is FINISHED or FAILED. Checks then read
 * toasts, queued intents, DB rows and the bytes in dl.
 */
package com.dorvivia.media4shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.db.ConfigurationDB;
import com.dorvivia.media4shared.db.DownloadDB;
import com.dorvivia.media4shared.dm.DownloadService;
import com.dorvivia.media4shared.fragment.FragmentViewFiles;
import com.dorvivia.media4shared.utils.AudioPlayer;
import com.dorvivia.media4shared.utils.VideoPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class DownloadTest extends AppTest {

	/**
	 * The MIME type given to downloads of plain binary files.
	 */
	private static final String BIN = "application/octet-stream";
	private final Application app = RuntimeEnvironment.getApplication();
	private Main main;
	private File dl;

	@Before
	public void noOldList() {
		Main.downloadAdapter = null;
	}

	/**
	 * Must run before any download: it creates dl, and downloads started from the file page save
	 * to the configured path, so that path is set to dl.
	 */
	private void start() throws Exception {
		main = startMain();
		dl = tmp.newFolder("dl");
		new ConfigurationDB(main).update_path(dl.getPath());
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * The latest toast's text, or null when none has been shown.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types a link naming the id into FragmentTransload and taps Transload. */
	private void transload(String fid) {
		((TextView) main.findViewById(R.id.editTextTransload)).setText("http://www.4shared.com/mp3/" + fid + "/f.htm");
		tap(main.findViewById(R.id.ripple_buttonTransload));
	}

	/** The file page in frame_viewfile, once its answer is shown. */
	private View page() throws Exception {
		// Ends when the page shows either its content or its info message, so the same helper
		// serves both found and not-found answers.
		await(() -> pageView() != null && (pageView().findViewById(R.id.viewfile_content).isShown() || pageView().findViewById(R.id.info).isShown()));
		return pageView();
	}

	private View pageView() {
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frame_viewfile);
		// Null until a fragment is placed in frame_viewfile.
		return f == null ? null : f.getView();
	}

	private static int resId(View v, int id) {
		// The resource id the image's drawable was built from, which lets icons be compared as
		// R.drawable values.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Starts a download through DownloadService and waits for it to end. */
	private String fetch(String fid, String url, String name, long size, String mime) throws Exception {
		download(fid, url, name, size, mime, dl);
		// The regex matches either end state, so a failure ends the wait as well as a success.
		await(() -> state(fid).matches("FINISHED|FAILED"));
		return state(fid);
	}

	private String fetch(String name, String mime) throws Exception {
		// The size passed in is the served file's length.
		return fetch(id(name), url(name), name, new File(files, name).length(), mime);
	}

	private RecyclerView downloadList() {
		// The menu click puts the list in frame_container, and idle lets it bind its rows before
		// they are read.
		shadowOf(main).clickMenuItem(R.id.menu_download);
		idle();
		return main.findViewById(R.id.recview_filelist);
	}

	/** Opens the row menu and taps one of its entries. */
	private static void rowMenu(RecyclerView list, int row, int item) {
		View v = list.getChildAt(row);
		// Clicking the row's content opens its menu, whose entries are then clicked in the same
		// row view.
		v.findViewById(R.id.layout_content).performClick();
		v.findViewById(item).performClick();
		idle();
	}

	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String msg(String fid) {
		// The msg column of the download's DB row, which holds the failure reason.
		return new DownloadDB(app).getDataDownload(fid).get("msg");
	}

	@Test
	public void transloadOpensFilePageOrToastsServerMsg() throws Exception {
		portalFile("Song.mp3", 100);
		start();
		transload("deadbeef");
		// An id the server does not know gives a toast with the server's message and places no
		// page.
		await(() -> "Invalid or unknown 4shared link".equals(toast()));
		assertNull(pageView());
		transload(id("Song.mp3"));
		View page = page();
		// The file page takes frame_viewfile and hides the fragment in frame_container.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_viewfile) instanceof FragmentViewFiles);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container).isHidden());
		assertEquals("Song.mp3", text(page, R.id.name));
	}

	@Test
	public void filePageShowsDetailsOrServerMsg() throws Exception {
		// 1536 bytes shows as 1.5 KB; the second file is deleted later so the server answers that
		// it is missing.
		portalFile("talk one.mp3", 1536);
		File gone = portalFile("talk two.txt", 10);
		start();
		((TextView) main.findViewById(R.id.search_query)).setText("talk");
		shadowOf(main).clickMenuItem(R.id.menu_search4shared);
		idle();
		RecyclerView list = main.findViewById(R.id.recview_filelist);
		// The "talk" query must list both files.
		await(() -> list.getAdapter() != null && list.getChildCount() == 2);
		tap(list.getChildAt(0).findViewById(R.id.rippleview));
		View page = page();
		assertEquals("talk one.mp3", text(page, R.id.name));
		assertEquals("1.5 KB", text(page, R.id.size));
		// An mp3 gets the file_unknown thumbnail and a visible play button.
		assertEquals(R.drawable.file_unknown, resId(page, R.id.thumb));
		assertTrue(page.findViewById(R.id.ripple_play).isShown());
		// Back to the result list before opening the second row.
		main.getSupportFragmentManager().popBackStackImmediate();
		idle();
		assertTrue(gone.delete());
		tap(list.getChildAt(1).findViewById(R.id.rippleview));
		page = page();
		// A missing file shows the server's "File not found" message and hides the page content.
		assertEquals("File not found: " + id("talk two.txt"), text(page, R.id.textinfo));
		assertFalse(page.findViewById(R.id.viewfile_content).isShown());
	}

	@Test
	public void downloadSavesWholeFileOnce() throws Exception {
		byte[] data = bytes(portalFile("Song.mp3", 70000));
		start();
		transload(id("Song.mp3"));
		View page = page();
		tap(page.findViewById(R.id.ripple_download));
		// The tap adds the row and toasts before any transfer; runService then delivers the queued
		// start.
		assertEquals("Song.mp3 added to download list", toast());
		runService();
		await(() -> "FINISHED".equals(state(id("Song.mp3"))));
		assertArrayEquals(data, bytes(new File(dl, "Song.mp3")));
		tap(page.findViewById(R.id.ripple_download));
		// A second tap on a file that is already listed only toasts and queues no service start.
		assertEquals("Song.mp3 is already in download list", toast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void retryOfFailedRowDownloadsAgain() throws Exception {
		File served = portalFile("Clip.mp4", 5000);
		byte[] data = bytes(served);
		String fid = id("Clip.mp4");
		start();
		transload(fid);
		tap(page().findViewById(R.id.ripple_download));
		// Deleting the served file makes the first run fail.
		assertTrue(served.delete());
		runService();
		await(() -> "FAILED".equals(state(fid)));
		// The file is served again and the DB now records 2000 bytes finished, matching the 2000
		// bytes written to disk, so the retry starts from a partial file.
		portalFile("Clip.mp4", 5000);
		Files.write(new File(dl, "Clip.mp4").toPath(), java.util.Arrays.copyOf(data, 2000));
		new DownloadDB(app).updateFinished(2000L, fid);
		RecyclerView list = downloadList();
		assertEquals("FAILED", text(list.getChildAt(0), R.id.state_text));
		// On a FAILED row, startPause opens the file page again; its download button then sends
		// ACTION_RETRY with the file's URL.
		list.getChildAt(0).findViewById(R.id.startPause).performClick();
		tap(page().findViewById(R.id.ripple_download));
		assertEquals("Retrying Clip.mp4", toast());
		// peek leaves the intent queued, so runService can deliver it.
		Intent retry = shadowOf(app).peekNextStartedService();
		assertEquals(DownloadService.ACTION_RETRY, retry.getAction());
		assertEquals(url("Clip.mp4"), retry.getStringExtra("url"));
		runService();
		await(() -> "FINISHED".equals(state(fid)));
		// The retried file must match all 5000 source bytes.
		assertArrayEquals(data, bytes(new File(dl, "Clip.mp4")));
	}

	@Test
	public void discardRemovesFileRowAndListRow() throws Exception {
		portalFile("Done.mp3", 3000);
		start();
		assertEquals("FINISHED", fetch("Done.mp3", "audio/mpeg"));
		// Broken.mp3 is never served, so its download fails.
		assertEquals("FAILED", fetch("Broken.mp3", "audio/mpeg"));
		// A leftover partial file, which discarding must remove.
		File part = Files.write(new File(dl, "Broken.mp3").toPath(), new byte[100]).toFile();
		RecyclerView list = downloadList();
		// Newest row first, so row 0 is Broken.mp3.
		rowMenu(list, 0, R.id.discard_text);
		yes();
		// Discarding an unfinished row goes through ACTION_REMOVE_DOWNLOAD; the service's toast
		// reports that the thread was removed and then that the file was deleted.
		assertEquals(DownloadService.ACTION_REMOVE_DOWNLOAD, shadowOf(app).peekNextStartedService().getAction());
		runService();
		idle();
		assertTrue(toast(), toast().startsWith("Removing Download Thread "));
		assertTrue(toast(), toast().endsWith("Deleting Broken.mp3 success\n"));
		assertFalse(part.exists());
		assertEquals(0, new DownloadDB(app).check_download(id("Broken.mp3")));
		assertEquals(1, list.getChildCount());
		assertEquals("Done.mp3", text(list.getChildAt(0), R.id.name));

		// Discarding a finished row deletes the file and the row directly, with no service start.
		rowMenu(list, 0, R.id.discard_text);
		yes();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Deleting Done.mp3 success\n", toast());
		assertFalse(new File(dl, "Done.mp3").exists());
		assertEquals(0, new DownloadDB(app).count());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void finishedRowsOpenAndPlay() throws Exception {
		portalFile("Tune.mp3", 2000);
		portalFile("Clip.mp4", 2000);
		start();
		fetch("Tune.mp3", "audio/mpeg");
		fetch("Clip.mp4", "video/mp4");
		String tune = dl.getPath() + "/Tune.mp3", clip = dl.getPath() + "/Clip.mp4";
		RecyclerView list = downloadList();
		rowMenu(list, 1, R.id.play_text);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(AudioPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(tune, play.getStringExtra("audiourl"));
		list.getChildAt(1).findViewById(R.id.open_with_text).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file://" + tune, open.getDataString());
		assertEquals("audio/*", open.getType());
		rowMenu(list, 0, R.id.play_text);
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals(clip, video.getStringExtra("videourl"));
		list.getChildAt(0).findViewById(R.id.open_with_text).performClick();
		assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());

		// Registers the tune's path with ShadowMediaPlayer, giving a 1000 ms duration and no
		// preparation delay, so the player can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tune), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, play).setup().get();
		idle();
		// mediaPlayer is read by reflection; a STARTED player and the pause icon show that
		// playback began.
		MediaPlayer mp = ReflectionHelpers.getField(player, "mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		assertEquals(R.drawable.ic_action_pause, resId(player.getWindow().getDecorView(), R.id.play_pause));
		// The clip's path has no registered media info, so playing it through AudioPlayer must end
		// in the error toast.
		Robolectric.buildActivity(AudioPlayer.class, new Intent(play).putExtra("audiourl", clip)).setup();
		assertTrue(toast(), toast().startsWith("Can not play this file\n"));
	}

	@Test
	public void recycledRowHolderShowsOnlyItsOwnRow() throws Exception {
		portalFile("Tune.mp3", 2000);
		portalFile("b.bin", 2000);
		start();
		fetch("Tune.mp3", "audio/mpeg");
		fetch("b.bin", BIN);
		new DownloadDB(app).updateState("PAUSE", id("b.bin"));
		RecyclerView list = downloadList();
		// Row 0 is the PAUSE row b.bin and row 1 is the FINISHED Tune.mp3.
		RecyclerView.ViewHolder paused = list.getChildViewHolder(list.getChildAt(0)), tune = list.getChildViewHolder(list.getChildAt(1));
		// The tune's holder is rebound to the paused row: it must show the progress bar and
		// button, and its play entry must start nothing.
		list.getAdapter().bindViewHolder(tune, 0);
		assertEquals(View.VISIBLE, tune.itemView.findViewById(R.id.processbar).getVisibility());
		assertEquals(View.VISIBLE, tune.itemView.findViewById(R.id.startPause).getVisibility());
		tune.itemView.findViewById(R.id.play_text).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(new File(dl, "Tune.mp3").delete());
		// The paused holder is rebound to the finished row whose file was just deleted; its button
		// must start no service.
		list.getAdapter().bindViewHolder(paused, 1);
		paused.itemView.findViewById(R.id.startPause).performClick();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void playOnFilePageStreamsVideo() throws Exception {
		portalFile("Clip.mp4", 1000);
		start();
		transload(id("Clip.mp4"));
		tap(page().findViewById(R.id.ripple_play));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(url("Clip.mp4"), intent.getStringExtra("videourl"));
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		// The VideoView is the content view's first child and must be given the stream URL.
		VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url("Clip.mp4"), shadowOf(view).getVideoPath());
	}

	@Test
	public void answerOtherThanPartialFails() throws Exception {
		start();
		String fid = id("page.bin");
		// This URL answers with a page instead of the file, so the download fails.
		assertEquals("FAILED", fetch(fid, "http://files-portal.example/4sharedpremium/4shared_v1_1.php", "page.bin", 10, "text/plain"));
		// The message begins with the HTTP status 200 and the separator, and no file is created.
		assertTrue(msg(fid), msg(fid).startsWith("200 || "));
		assertFalse(new File(dl, "page.bin").exists());
	}

	@Test
	public void nameClimbingOutOfFolderFails() throws Exception {
		portalFile("x.bin", 500);
		start();
		File outside = Files.write(new File(dl.getParentFile(), "x.bin").toPath(), "keep".getBytes()).toFile();
		// "../x.bin" would resolve to dl's parent; the download must fail with a message
		// mentioning outside, and the file already there must keep its bytes.
		assertEquals("FAILED", fetch(id("x.bin"), url("x.bin"), "../x.bin", 500, BIN));
		assertTrue(msg(id("x.bin")), msg(id("x.bin")).contains("outside"));
		assertArrayEquals("keep".getBytes(), bytes(outside));
	}

	@Test
	public void startReplacesOldFile() throws Exception {
		byte[] data = bytes(portalFile("a.bin", 3000));
		start();
		// A 9000-byte file, larger than the 3000-byte source, already sits at the target.
		Files.write(new File(dl, "a.bin").toPath(), new byte[9000]);
		assertEquals("FINISHED", fetch("a.bin", BIN));
		// The result equals the source exactly, so a start overwrites the old file instead of
		// resuming from it.
		assertArrayEquals(data, bytes(new File(dl, "a.bin")));
	}

	@Test
	public void finishedRowWithMissingFileShowsError() throws Exception {
		portalFile("a.bin", 3000);
		start();
		fetch("a.bin", BIN);
		assertTrue(new File(dl, "a.bin").delete());
		RecyclerView list = downloadList();
		View row = list.getChildAt(0);
		assertEquals("FINISHED", text(row, R.id.state_text));
		// A FINISHED row whose file is gone shows the error icon, and tapping it toasts that the
		// file was removed or moved.
		assertEquals(R.drawable.ic_action_error, resId(row, R.id.startPause));
		row.findViewById(R.id.layout_content).performClick();
		assertEquals("File has removed or moved to another folder", toast());
	}
}
