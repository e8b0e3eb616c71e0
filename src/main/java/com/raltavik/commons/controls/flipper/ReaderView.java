/*
 * Lays out the adapter's item at mCurrent, scaled by mScale and offset by mXScroll and mYScroll.
 * At scale 1 it also lays out the previous and next items on either side, so a horizontal drag
 * slides them in. Touch handlers only change the scale, the offsets or mCurrent and then request a
 * layout; onLayout applies the change. Moving to another item saves the leaving item's scale and
 * offset and restores the new item's.
 */
package com.raltavik.commons.controls.flipper;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.LinkedList;

/**
 * Shows one item of its adapter at a time, with its neighbours beside it: a horizontal drag or
 * fling moves to the next or previous item, a pinch zooms the shown item and a drag pans it while
 * zoomed. With restore values on and a ScaledBaseAdapter, each item keeps its own scale and
 * offset. onSettle and onUnsettle tell subclasses when an item comes to rest or leaves.
 */
public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Scale 1 means unzoomed. Only at that scale are the neighbours shown and page turns allowed.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 5.0f;
	/**
	 * A fling faster than this, in pixels per second, turns the page.
	 */
	private static final int FLING_VELOCITY = 500;

	private Adapter mAdapter;
	private int mCurrent;
	private boolean mUseRestoreValue;
	/**
	 * Keyed by adapter index. After each layout it holds only the current item and its two
	 * neighbours.
	 */
	private final SparseArray<View> mChildViews = new SparseArray<View>(3);
	/**
	 * Views taken off screen, handed back to the adapter as convertView.
	 */
	private final LinkedList<View> mViewCache = new LinkedList<View>();
	private float mScale = MIN_SCALE;
	/** Pan of the shown item while zoomed, and the page drag while not. */
	private int mXScroll, mYScroll;
	/**
	 * Set while a pinch is in progress, so the gesture detector gets no events and a pinch neither
	 * pans nor flings.
	 */
	private boolean mScaling;
	/**
	 * While a finger is down, onLayout defers settling the current item.
	 */
	private boolean mTouching;
	private View mSettled;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetChildren();
		}

		@Override
		public void onInvalidated() {
			resetChildren();
		}
	};

	public ReaderView(Context context) {
		this(context, null, 0);
	}

	public ReaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ReaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// A new adapter starts at its first item. Cached views are dropped because they belong to
		// the old adapter.
		mCurrent = 0;
		mViewCache.clear();
		resetChildren();
		restoreScale();
	}

	@Override
	public View getSelectedView() {
		return mChildViews.get(mCurrent);
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	public void setDisplayedViewIndex(int index) {
		// Out-of-range and unchanged indexes do nothing, so moveToNext on the last item stays put.
		if (mAdapter == null || index < 0 || index >= mAdapter.getCount() || index == mCurrent)
			return;
		// The order matters: the old item's scale is saved under the old mCurrent before the new
		// item's scale is loaded.
		saveScale();
		mCurrent = index;
		restoreScale();
		resetChildren();
		notifySelected();
	}

	public void moveToNext() {
		setDisplayedViewIndex(mCurrent + 1);
	}

	public void moveToPrevious() {
		setDisplayedViewIndex(mCurrent - 1);
	}

	public void setUseRestoreValue(boolean useRestoreValue) {
		mUseRestoreValue = useRestoreValue;
	}

	protected void onSettle(View v) {
	}

	protected void onUnsettle(View v) {
	}

	private ScaledBaseAdapter getScaledAdapter() {
		return mUseRestoreValue && mAdapter instanceof ScaledBaseAdapter ? (ScaledBaseAdapter) mAdapter : null;
	}

	private void saveScale() {
		ScaledBaseAdapter adapter = getScaledAdapter();
		// Offsets are stored as fractions of the view size so they survive a resize. For example,
		// mXScroll -540 on a width of 1080 is stored as -0.5.
		if (adapter != null && mCurrent < adapter.viewScaler.size()) {
			adapter.setScaler(mCurrent, mScale);
			adapter.setOffsetScaler(mCurrent, getWidth() == 0 ? 0 : (float) mXScroll / getWidth(),
					getHeight() == 0 ? 0 : (float) mYScroll / getHeight());
		}
	}

	private void restoreScale() {
		ScaledBaseAdapter adapter = getScaledAdapter();
		if (adapter == null) {
			mScale = MIN_SCALE;
			mXScroll = mYScroll = 0;
		} else {
			mScale = adapter.getScaler(mCurrent);
			float[] offset = adapter.getOffsetScaler(mCurrent);
			// Before the first layout the width is 0, so a restored offset then comes out as 0.
			mXScroll = (int) (offset[0] * getWidth());
			mYScroll = (int) (offset[1] * getHeight());
		}
	}

	private void notifySelected() {
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null && mAdapter != null)
			listener.onItemSelected(this, getSelectedView(), mCurrent, mAdapter.getItemId(mCurrent));
	}

	private void resetChildren() {
		// The settled item is unsettled before its view is recycled.
		if (mSettled != null) {
			onUnsettle(mSettled);
			mSettled = null;
		}
		for (int i = 0; i < mChildViews.size(); i++)
			mViewCache.add(mChildViews.valueAt(i));
		mChildViews.clear();
		removeAllViewsInLayout();
		// If the item count shrinks, mCurrent is clamped to the last item. For example, a count of
		// 3 with mCurrent 5 gives 2, and an empty adapter gives 0.
		if (mAdapter != null && mCurrent >= mAdapter.getCount())
			mCurrent = Math.max(0, mAdapter.getCount() - 1);
		requestLayout();
	}

	private View getOrCreateChild(int index) {
		View child = mChildViews.get(index);
		if (child == null) {
			// The first cached view, if any, is passed to the adapter for reuse.
			child = mAdapter.getView(index, mViewCache.isEmpty() ? null : mViewCache.removeFirst(), this);
			LayoutParams params = child.getLayoutParams();
			if (params == null)
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addViewInLayout(child, 0, params, true);
			mChildViews.append(index, child);
		}
		return child;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null || mAdapter.getCount() == 0)
			return;
		final int width = right - left;
		final int height = bottom - top;

		// drop the children that are no longer the shown item or its neighbours
		for (int i = mChildViews.size() - 1; i >= 0; i--) {
			int index = mChildViews.keyAt(i);
			if (index < mCurrent - 1 || index > mCurrent + 1) {
				View v = mChildViews.valueAt(i);
				removeViewInLayout(v);
				mViewCache.add(v);
				mChildViews.removeAt(i);
			}
		}

		View current = getOrCreateChild(mCurrent);
		// For example, a 1080 by 1920 view at scale 2 gives a 2160 by 3840 child.
		int childWidth = (int) (width * mScale);
		int childHeight = (int) (height * mScale);
		current.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		if (mScale > MIN_SCALE) {
			// keep the zoomed item covering the view
			mXScroll = Math.max(width - childWidth, Math.min(0, mXScroll));
			mYScroll = Math.max(height - childHeight, Math.min(0, mYScroll));
		} else {
			// Unzoomed, only horizontal drag counts, and mXScroll holds the page drag.
			mYScroll = 0;
		}
		int cl = mXScroll;
		current.layout(cl, mYScroll, cl + childWidth, mYScroll + childHeight);

		// Neighbours sit against the current item's edges, shifted by the same drag.
		if (mScale <= MIN_SCALE) {
			if (mCurrent > 0) {
				View previous = getOrCreateChild(mCurrent - 1);
				previous.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				previous.layout(cl - width, 0, cl, height);
			}
			if (mCurrent + 1 < mAdapter.getCount()) {
				View next = getOrCreateChild(mCurrent + 1);
				next.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				next.layout(cl + childWidth, 0, cl + childWidth + width, height);
			}
		}

		// An item settles only once no finger is down and a layout lands on a new current view.
		// The previous view is unsettled first.
		if (!mTouching && current != mSettled) {
			if (mSettled != null)
				onUnsettle(mSettled);
			mSettled = current;
			onSettle(current);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event, so that it can tell when a pinch begins or ends.
		mScaleGestureDetector.onTouchEvent(event);
		if (!mScaling)
			mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			// A drag past a third of the width turns the page. On a width of 1080, a drag of -400
			// passes -360 and moves to the next item. Shorter drags snap back because mXScroll is
			// reset to 0.
			if (mScale <= MIN_SCALE && mXScroll != 0) {
				// a drag past a third of the width turns the page
				int dragged = mXScroll;
				mXScroll = 0;
				if (dragged < -getWidth() / 3)
					moveToNext();
				else if (dragged > getWidth() / 3)
					moveToPrevious();
			}
			// The scale and offset are saved at the end of each touch, so they are kept even
			// without a page change.
			saveScale();
			requestLayout();
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		mXScroll -= (int) distanceX;
		if (mScale > MIN_SCALE)
			mYScroll -= (int) distanceY;
		requestLayout();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Zoomed items and slow flings fall through to the drag handling in onTouchEvent. A
		// leftward fling has a negative velocity and moves to the next item.
		if (mScale > MIN_SCALE || Math.abs(velocityX) < FLING_VELOCITY)
			return false;
		mXScroll = 0;
		if (velocityX < 0)
			moveToNext();
		else
			moveToPrevious();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float previous = mScale;
		// The scale is clamped to the range 1 to 5.
		mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
		// zoom about the focus point
		float factor = mScale / previous;
		// This keeps the point under the fingers still. With focus 500, mXScroll 0 and factor 2,
		// mXScroll becomes 500 - 500 * 2 = -500.
		mXScroll = (int) (detector.getFocusX() - (detector.getFocusX() - mXScroll) * factor);
		mYScroll = (int) (detector.getFocusY() - (detector.getFocusY() - mYScroll) * factor);
		requestLayout();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaling = true;
		// At scale 1 mXScroll may still hold an unfinished page drag, so the zoom starts from no
		// offset.
		if (mScale <= MIN_SCALE)
			mXScroll = mYScroll = 0;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mScaling = false;
	}
}
