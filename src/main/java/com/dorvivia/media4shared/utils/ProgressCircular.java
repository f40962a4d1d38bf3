package com.dorvivia.media4shared.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

/**
 * The circular progress view that the screens show while they load.
 */
public class ProgressCircular extends CircularProgressView {

	public ProgressCircular(Context context) {
		super(context);
	}

	public ProgressCircular(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressCircular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
