package com.dorvivia.media4shared.utils;

import android.app.Activity;
import android.util.Log;

import com.dorvivia.media4shared.db.ConfigurationDB;

/**
 * Stand-in for Google Analytics and AdMob interstitials, which are not part of this build. It
 * logs the screen hits and shows no ad, but keeps the interstitial pacing stored in
 * ConfigurationDB's admobtime.
 */
public class GoogleLib {

	private static final String TAG = "GoogleLib";
	// At most one interstitial in this interval.
	private static final long INTERSTITIAL_INTERVAL = 5 * 60 * 1000L;

	private Activity activity;
	private ConfigurationDB config;

	public GoogleLib(Activity activity) {
		this.activity = activity;
		this.config = new ConfigurationDB(activity);
	}

	public void analistycs() {
		Log.i(TAG, "hit " + activity.getClass().getSimpleName());
	}

	public void displayInterstitial() {
		Long last = config.get_admob();
		if (last != null && System.currentTimeMillis() - last >= INTERSTITIAL_INTERVAL) {
			Log.i(TAG, "interstitial");
			config.update_admob();
		}
	}
}
