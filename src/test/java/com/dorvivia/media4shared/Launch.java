/*
 * Sets the proxy system properties to PortalStub, which runs on a free port, before Main is built,
 * so the app's HTTP requests reach it. The window is then measured and laid out at 480x800, which
 * draw needs, and its shown text is printed. The NATIVE graphics mode makes draw produce real
 * pixels for the PNG.
 */
package com.dorvivia.media4shared;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvivia.media4shared.activity.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import portal.PortalStub;

/**
 * The start command (kept out of the normal test run): serves -Dfolder through the portal
 * stand-in, launches Main under Robolectric, prints the first screen and saves target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		File folder = new File(System.getProperty("folder", "."));
		// Port 0 lets the system pick a free port, which is read back from the bound address.
		int port = PortalStub.start(0, folder).getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.out.println("Portal stand-in on 127.0.0.1:" + port + " serving " + folder.getAbsolutePath());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View root = main.getWindow().getDecorView();
		// An exact measure followed by layout gives the views their size; without these steps the
		// draw below would have nothing to paint.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("First screen:");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main.png");
	}

	/**
	 * Depth-first walk that skips a hidden view together with its whole subtree.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty TextView prints its hint in brackets, and "(null)" if it has no hint.
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
