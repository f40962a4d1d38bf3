package com.dorvivia.media4shared;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.db.DownloadDB;
import com.dorvivia.media4shared.dm.DownloadService;
import com.dorvivia.media4shared.dm.FileInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

/** Starts the portal stand-in over a fresh folder, reached through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File files;
	protected HttpServer server;

	@Before
	public void startServer() throws Exception {
		files = tmp.newFolder("portal");
		server = PortalStub.start(0, files);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected File portalFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31 + name.length());
		}
		return Files.write(new File(files, name).toPath(), data).toFile();
	}

	protected static String id(String name) {
		return PortalStub.id(name);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected Main startMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	protected static String url(String name) {
		return "http://files-portal.example/download/" + id(name) + "/" + name;
	}

	/**
	 * Sends a new DownloadService an ACTION_START, as the system does (ServiceController.startCommand
	 * would then idle the main looper until the download ends), and returns it for later commands.
	 */
	protected static DownloadService download(String fid, String url, String name, long size, String mime, File folder) {
		Intent intent = startIntent(fid, url, name, size, mime, folder);
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	protected static Intent startIntent(String fid, String url, String name, long size, String mime, File folder) {
		return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
				.setAction(DownloadService.ACTION_START)
				.putExtra("fileInfo", new FileInfo(fid, url, name, "", size, "file_x", folder.getPath(), mime));
	}

	/** Runs the next command that the app sent to DownloadService. */
	protected static DownloadService runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
	}

	protected static String state(String fileid) {
		return new DownloadDB(RuntimeEnvironment.getApplication()).get_status(fileid);
	}
}
