package com.dorvivia.media4shared.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout that draws a short ripple from the point of a tap and, when the ripple ends, tells its
 * OnRippleCompleteListener. Taps on a child such as a Button are seen in onInterceptTouchEvent.
 */
public class RippleView extends RelativeLayout {

	private static final int FRAME_MS = 10;
	private static final int FRAMES = 20;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRippleCompleteListener onCompletionListener;
	private float x, y;
	private int frame = 0;

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			if (++frame < FRAMES) {
				postDelayed(this, FRAME_MS);
			} else {
				frame = 0;
				if (onCompletionListener != null) {
					onCompletionListener.onComplete(RippleView.this);
				}
			}
			invalidate();
		}
	};

	public interface OnRippleCompleteListener {
		void onComplete(RippleView rippleView);
	}

	public RippleView(Context context) {
		this(context, null);
	}

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0x40000000);
	}

	public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
		this.onCompletionListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A child that took the touch still lets the lift reach the ripple.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			startRipple(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			startRipple(event);
		}
		return true;
	}

	private void startRipple(MotionEvent event) {
		if (!isEnabled() || frame != 0) {
			return;
		}
		x = event.getX();
		y = event.getY();
		frame = 1;
		postDelayed(nextFrame, FRAME_MS);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (frame != 0) {
			canvas.drawCircle(x, y, Math.max(getWidth(), getHeight()) * frame / (float) FRAMES, paint);
		}
	}
}
