/*
 * A ViewPager that reacts only to single-pointer touches starting in its left or right edge bands,
 * each 20% of its width. A tap in a band pages one item back or forward with a smooth scroll. A
 * GestureDetector with this view as its listener sees the down event in onInterceptTouchEvent and
 * the later events in onTouchEvent. Only onSingleTapUp acts on what it detects.
 */
package com.raltavik.commons.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class LimitedViewPager extends ViewPager implements
		GestureDetector.OnGestureListener {

	public LimitedViewPager(Context context) {
		this(context, null);
	}

	public LimitedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGestureDetector = new GestureDetector(context, this);
	}

	private GestureDetector mGestureDetector;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		mGestureDetector.onTouchEvent(ev);

		// Takes the gesture from children only when ViewPager would and the event lies in a band;
		// at width 1000 that means x < 200 or x > 800.
		return super.onInterceptTouchEvent(ev) && isTouchInRange(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Once the pager itself takes the gesture, later events skip onInterceptTouchEvent, so the
		// detector is fed here; the down has already reached it there.
		if (ev.getAction() != MotionEvent.ACTION_DOWN)
			mGestureDetector.onTouchEvent(ev);

		// A down outside the bands returns false, so the pager receives no more events of that
		// gesture; later events go to ViewPager wherever they land.
		if (isTouchInRange(ev) || ev.getAction() != MotionEvent.ACTION_DOWN)
			return super.onTouchEvent(ev);

		return false;
	}

	private boolean isTouchInRange(MotionEvent e) {

		boolean result = false;

		// Touches with two or more pointers are never in range.
		if (e.getPointerCount() == 1) {

			final float touchAreaWidth = getTouchAreaWidth();

			result = isOnLeft(e, touchAreaWidth) || isOnRight(e, touchAreaWidth);

			Log.d("LimitedViewPager", String.format("getX:%f touchAreaWidth:%f result:%s",
							e.getX(), touchAreaWidth, result));
		}

		return result;
	}

	private float getTouchAreaWidth() {

		// Each side's band is 0.2 of the current view width, so bands resize with the view.
		final float dragPortation = 0.2f;
		return (getWidth() * dragPortation);
	}

	private boolean isOnLeft(MotionEvent ev, final float touchAreaWidth) {
		return ev.getX() < touchAreaWidth;
	}

	private boolean isOnRight(MotionEvent ev, final float touchAreaWidth) {
		return ev.getX() > (getWidth() - touchAreaWidth);
	}

	@Override
	public boolean onDown(MotionEvent e) {

		// Both callers ignore the detector's return value.
		return isTouchInRange(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		// Without an adapter there are no pages to step through.
		if(getAdapter() == null){
			return false;
		}

		int currentPos = getCurrentItem();

		final float touchAreaWidth = getTouchAreaWidth();

		if (isOnLeft(e, touchAreaWidth)) {

			currentPos--;

			// A left tap on the first page or a right tap on the last page does nothing, yet the
			// method still returns true, as it does for taps in the middle.
			if (currentPos >= 0){
				setCurrentItem(currentPos,true);
			}
		} else if (isOnRight(e, touchAreaWidth)) {

			currentPos++;

			if (currentPos < getAdapter().getCount()){
				setCurrentItem(currentPos, true);
			}
		}

		return true;
	}
}
