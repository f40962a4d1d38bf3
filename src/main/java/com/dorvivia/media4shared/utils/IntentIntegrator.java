package com.dorvivia.media4shared.utils;

import android.app.Activity;

/**
 * Starts the barcode scanner app for a result that Main reads with parseActivityResult.
 */
public class IntentIntegrator extends com.google.zxing.integration.android.IntentIntegrator {

	public IntentIntegrator(Activity activity) {
		super(activity);
	}
}
