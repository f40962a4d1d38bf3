package com.dorvivia.media4shared.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;

/**
 * Small helpers shared by the screens: sizes, number checks, network state and the keyboard.
 */
public class GlobalFunction {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	// For example 512 gives "512 B", 2048 gives "2 KB" and 1572864 gives "1.5 MB".
	public String readableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + UNITS[group];
	}

	// True only for a non-empty run of digits.
	public boolean isNumeric(String str) {
		return str != null && str.matches("\\d+");
	}

	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public void HideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
