package com.evvatec.selfcare.mobile.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports a left fling through onSwipeLeft. Subclasses pass every touch to
 * gestureDitector in their onTouch. The context may be null.
 */
public class OnSwipeTouchListner implements View.OnTouchListener {

	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	protected final GestureDetector gestureDitector;

	public OnSwipeTouchListner(Context context) {
		gestureDitector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDitector.onTouchEvent(event);
	}

	/**
	 * Called on a fling that moves further left than up or down. Does nothing unless overridden.
	 */
	public void onSwipeLeft() {
	}

	private final class GestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// The fling is only reported when the gesture that starts here is consumed.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null) {
				return false;
			}
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			if (Math.abs(diffX) > Math.abs(diffY) && diffX < -SWIPE_THRESHOLD
					&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
				onSwipeLeft();
				return true;
			}
			return false;
		}
	}
}
