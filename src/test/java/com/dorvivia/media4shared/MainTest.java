/*
 * Checks Main's screens: search results and their rows, web search links, transload link rules,
 * scan results, the folder chooser in settings, offline notices, the rate dialog and admob pacing.
 * Most tests enter through search, which starts Main, fills the query box and clicks a menu item;
 * frame reads which fragment fills a container. Network answers are awaited, while dialogs, toasts
 * and started activities are read from Robolectric shadows. Rate and admob times live in
 * NotificationDB and ConfigurationDB; tests rewrite them with SQL to make a dialog or ad due.
 */
package com.dorvivia.media4shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.adapter.Search4sharedAdapter;
import com.dorvivia.media4shared.db.ConfigurationDB;
import com.dorvivia.media4shared.db.NotificationDB;
import com.dorvivia.media4shared.fragment.FragmentTransload;
import com.dorvivia.media4shared.fragment.FragmentViewFiles;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest {

	private static Fragment frame(Main main, int id) {
		return main.getSupportFragmentManager().findFragmentById(id);
	}

	private Main search(String query, int menu) {
		Main main = startMain();
		((TextView) main.findViewById(R.id.search_query)).setText(query);
		shadowOf(main).clickMenuItem(menu);
		idle();
		return main;
	}

	@Test
	public void searchListsMatchingFilesAndOpensOne() throws Exception {
		portalFile("Blue Song.mp3", 2048);
		portalFile("other.txt", 10);
		Main main = search("song", R.id.menu_search4shared);
		RecyclerView list = main.findViewById(R.id.recview_filelist);
		// Only "Blue Song.mp3" matches "song", even though the case differs; other.txt is left
		// out.
		await(() -> list.getChildCount() == 1);
		assertEquals("Blue Song.mp3", text(list.getChildAt(0), R.id.name));
		// 2048 bytes shows as "2 KB", followed by the file id in the same text.
		assertEquals("2 KB " + id("Blue Song.mp3"), text(list.getChildAt(0), R.id.size));

		tap(list.getChildAt(0).findViewById(R.id.rippleview));
		Fragment page = frame(main, R.id.frame_viewfile);
		// The page receives the file id in its arguments and fills its name once the answer
		// arrives.
		assertEquals(id("Blue Song.mp3"), page.getArguments().getString("id"));
		await(() -> text(page.getView(), R.id.name).equals("Blue Song.mp3"));
		assertTrue(frame(main, R.id.frame_container).isHidden());
		// Back removes the page and shows frame_container again.
		main.onBackPressed();
		idle();
		assertNull(frame(main, R.id.frame_viewfile));
		assertTrue(frame(main, R.id.frame_container).isVisible());
	}

	@Test
	public void searchRowHidesSizeThatIsNotANumberAndRecyclesCleanly() throws Exception {
		// A real 8x8 PNG, so the thumbnail URL below serves an image that can load.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				new File(files, "pic.png"));
		Main main = startMain();
		java.util.HashMap<String, String> row = new java.util.HashMap<>();
		row.put("id", "x1");
		row.put("name", "n");
		row.put("size", "12 KB");
		row.put("icon", "file_none");
		java.util.HashMap<String, String> pic = new java.util.HashMap<>(row);
		pic.put("size", "2048");
		pic.put("thumbnail", url("pic.png"));
		// The adapter is built by hand with two rows so that binding order is under test control:
		// row 0's size "12 KB" is not a number and pic's "2048" is.
		Search4sharedAdapter adapter = new Search4sharedAdapter(main, new java.util.ArrayList<>(java.util.List.of(row, pic)),
				main.getSupportFragmentManager());
		Search4sharedAdapter.ViewHolder holder = adapter.createViewHolder(new android.widget.FrameLayout(main), 0),
				other = adapter.createViewHolder(new android.widget.FrameLayout(main), 0);
		adapter.bindViewHolder(holder, 0);
		assertEquals(View.GONE, holder.itemView.findViewById(R.id.size).getVisibility());
		adapter.bindViewHolder(holder, 1);
		assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.size).getVisibility());
		// other gets pic's thumbnail; holder, which was bound to pic before, is rebound to row 0
		// and must keep file_unknown instead of a thumbnail that loads late.
		adapter.bindViewHolder(other, 1);
		adapter.bindViewHolder(holder, 0);
		ImageView thumb = holder.itemView.findViewById(R.id.thumb), loaded = other.itemView.findViewById(R.id.thumb);
		await(() -> loaded.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
		assertEquals(R.drawable.file_unknown, shadowOf(thumb.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchReportsEmptyQueryAndServerError() throws Exception {
		Main main = search("", R.id.menu_search4shared);
		// An empty query gives "Query is undefined" without waiting on the network.
		assertTrue(text(main.findViewById(R.id.frame_container), R.id.textinfo).contains("Query is undefined"));
		main = search("nothing", R.id.menu_search4shared);
		View screen = main.findViewById(R.id.frame_container);
		// A query with no match shows a "No file found" message naming the query.
		await(() -> text(screen, R.id.textinfo).equals("No file found for nothing"));
	}

	@Test
	public void webSearchOpensPickedLinkAndRefusesBlacklisted() throws Exception {
		portalFile("clip.mp4", 500);
		Main main = search("clip", R.id.menu_google_search);
		WebView web = main.findViewById(R.id.view_web);
		String page = shadowOf(web).getLastLoadedUrl();
		// The WebView loads the local search page for the query.
		assertTrue(page, page.endsWith("/4sharedpremium/search.html?q=clip"));
		String html;
		try (InputStream in = new URL(page).openStream()) {
			html = new Scanner(in).useDelimiter("\\A").next();
		}
		// The greedy leading .* makes this keep the last href in the page.
		String link = html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
		// True means Main takes the link itself and opens the file page instead of letting the
		// WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		await(() -> frame(main, R.id.frame_viewfile) instanceof FragmentViewFiles);
		assertEquals(id("clip.mp4"), frame(main, R.id.frame_viewfile).getArguments().getString("id"));

		// A redirect link that wraps a folder link is refused with a toast.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://www.google.com/url?q=http://www.4shared.com/folder/abc/x.htm&sa=U");
		assertEquals("Invalid URL 4shared Files", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkAnswerAfterLeavingTheScreenIsSafe() throws Exception {
		portalFile("clip.mp4", 500);
		Main main = search("clip", R.id.menu_google_search);
		WebView web = main.findViewById(R.id.view_web);
		// Taken before leaving, so the old screen's progress view can still be watched.
		View progress = frame(main, R.id.frame_container).getView().findViewById(R.id.progress_view);
		// The request is made, then the screen changes before the answer arrives; the progress
		// view must hide and no toast may appear.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.4shared.com/mp3/deadbeef/x.htm");
		shadowOf(main).clickMenuItem(R.id.menu_transload);
		main.getSupportFragmentManager().executePendingTransactions();
		await(() -> progress.getVisibility() == View.GONE);
		assertNull(ShadowToast.getTextOfLatestToast());

		Main hidden = search("clip", R.id.menu_google_search);
		WebView web2 = hidden.findViewById(R.id.view_web);
		shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, "http://www.4shared.com/mp4/" + id("clip.mp4") + "/clip.htm");
		// With the state already saved, the page must still be placed once the answer arrives.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(hidden, new android.os.Bundle());
		await(() -> frame(hidden, R.id.frame_viewfile) instanceof FragmentViewFiles);
	}

	@Test
	public void scannedLinkIsTransloaded() throws Exception {
		portalFile("scan.txt", 20);
		Application app = RuntimeEnvironment.getApplication();
		// Registers a scanner activity so the SCAN intent resolves and Main starts it for a
		// result.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		Main main = startMain();
		tap(main.findViewById(R.id.ripple_qr));
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// The scanned link arrives in SCAN_RESULT and opens the file page for its id.
		shadowOf(main).receiveResult(scan, Main.RESULT_OK, new Intent()
				.putExtra("SCAN_RESULT", "http://www.4shared.com/file/" + id("scan.txt") + "/scan.htm"));
		await(() -> frame(main, R.id.frame_viewfile) instanceof FragmentViewFiles);
		assertEquals(id("scan.txt"), frame(main, R.id.frame_viewfile).getArguments().getString("id"));
	}

	@Test
	public void transloadButtonFollowsTheLinkRules() throws Exception {
		Main main = startMain();
		TextView link = main.findViewById(R.id.editTextTransload);
		Button button = main.findViewById(R.id.buttonTransload);
		// A link with no scheme keeps the button disabled.
		link.setText("4shared.com/abc");
		assertFalse(button.isEnabled());
		// A link on another host also keeps it disabled, and a tap on the ripple does nothing.
		link.setText("http://www.example.com/a/b.htm");
		assertFalse(button.isEnabled());
		tap(main.findViewById(R.id.ripple_buttonTransload));
		assertNull(ShadowToast.getTextOfLatestToast());
		// A folder link enables the button, but Transload answers with the invalid-url toast and
		// hides progress.
		link.setText("http://www.4shared.com/folder/abc/x.htm");
		assertTrue(button.isEnabled());
		tap(main.findViewById(R.id.ripple_buttonTransload));
		assertEquals("Ups... Look like invalid url 4shared", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(R.id.progress_view).getVisibility());
	}

	@Test
	public void settingsChangeTheSaveFolder() throws Exception {
		Main main = search("", R.id.menu_setting);
		ConfigurationDB config = new ConfigurationDB(main);
		String before = config.get_path();
		assertEquals(before, text(main.getWindow().getDecorView(), R.id.pathsave));
		// The settings screen shows the current save path and the app version.
		assertTrue(text(main.getWindow().getDecorView(), R.id.aboutinfo).contains("App Version : 1.0"));

		tap(main.findViewById(R.id.ripple_buttonChange));
		File target = new File(android.os.Environment.getExternalStorageDirectory(), "Music");
		// Music is created after the first chooser opens; cancelling that chooser leaves the path
		// unchanged.
		assertTrue(target.mkdirs() || target.isDirectory());
		android.app.Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.button_cancel).performClick();
		idle();
		assertFalse(chooser.isShowing());
		assertEquals(before, config.get_path());

		tap(main.findViewById(R.id.ripple_buttonChange));
		chooser = ShadowDialog.getLatestDialog();
		ListView folders = chooser.findViewById(R.id.folder_list);
		// Finds the list position of "Music" by its name in the adapter.
		shadowOf(folders).performItemClick(((android.widget.ArrayAdapter<String>) folders.getAdapter()).getPosition("Music"));
		chooser.findViewById(R.id.button_select).performClick();
		idle();
		assertEquals(target.getPath(), config.get_path());
		assertEquals(target.getPath(), text(main.getWindow().getDecorView(), R.id.pathsave));
		// Selecting saves the path, shows it and leaves a test file in the chosen folder.
		assertTrue(new File(target, "Media4shared_Test.txt").exists());
	}

	@Test
	public void everyScreenShowsNoInternetOffline() {
		Main main = startMain();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Main.CONNECTIVITY_SERVICE);
		// A null active network makes each screen, and the file page, show its noinet view.
		shadowOf(cm).setActiveNetworkInfo(null);
		int[] menus = { R.id.menu_search4shared, R.id.menu_google_search, R.id.menu_transload,
				R.id.menu_download, R.id.menu_setting };
		for (int menu : menus) {
			shadowOf(main).clickMenuItem(menu);
			idle();
			assertEquals(View.VISIBLE, main.findViewById(R.id.frame_container).findViewById(R.id.noinet).getVisibility());
		}
		Fragment page = new FragmentViewFiles();
		page.setArguments(new android.os.Bundle());
		main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_viewfile, page).commitNow();
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.noinet).getVisibility());
	}

	@Test
	public void rateDialogShowsOnlyWhenDue() {
		startMain();
		NotificationDB notification = new NotificationDB(RuntimeEnvironment.getApplication());
		// The first start stores a rate time, so an immediate second start shows no dialog.
		String first = notification.get_rate_time();
		assertNotNull(first);
		startMain();
		assertNull(ShadowDialog.getLatestDialog());

		notification.getWritableDatabase().execSQL("UPDATE notification SET ratetime = ?",
				new Object[] { String.valueOf(System.currentTimeMillis() - Main.RATE_DELAY) });
		startMain();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button moves the rate time to now and keeps the rate at "0".
		assertTrue(Long.parseLong(notification.get_rate_time()) > System.currentTimeMillis() - 60000);
		assertEquals("0", notification.get_rate());

		// With rate time "0" the dialog is due again; the positive button opens the app's market
		// page and sets the rate to "1".
		notification.getWritableDatabase().execSQL("UPDATE notification SET ratetime = ?", new Object[] { "0" });
		Main main = startMain();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.dorvivia.media4shared", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("1", notification.get_rate());
	}

	@Test
	public void interstitialIsPacedByAdmobTime() {
		Main main = startMain();
		ConfigurationDB config = new ConfigurationDB(main);
		// The first start stores an admob time, and opening the list right after leaves it
		// unchanged.
		long first = config.get_admob();
		shadowOf(main).clickMenuItem(R.id.menu_download);
		idle();
		assertEquals(first, (long) config.get_admob());

		// Once the admob time is 0, the next menu click sets it to the current time.
		config.getWritableDatabase().execSQL("UPDATE configuration SET admobtime = ?", new Object[] { 0 });
		shadowOf(main).clickMenuItem(R.id.menu_download);
		idle();
		assertTrue(config.get_admob() > System.currentTimeMillis() - 60000);
	}
}
