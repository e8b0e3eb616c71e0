package com.raltavik.commons.controls.flipper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;

/**
 * One page of a ReaderView. The page is fitted into the parent's size; it shows the page's
 * thumbnail (or a render of the whole page) stretched to its size, and once settled (addHq) a sharp
 * render of the part on screen, which subclasses draw in drawPage.
 */
public abstract class PageView extends View {

	private final Point mParentSize;
	/**
	 * Filtering smooths the thumbnail when it is stretched to the view's size.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * -1 means no page has been assigned yet.
	 */
	private int mPage = -1;
	private PointF mPageSize;
	private Bitmap mEntire;
	private Bitmap mPatch;
	private Rect mPatchArea;
	private AsyncTask<Void, Void, Bitmap> mPatchTask;

	public PageView(Context c, Point parentSize) {
		super(c);
		mParentSize = parentSize;
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * Draws into bm the part of the page at (patchX, patchY), patchWidth by patchHeight, of the page
	 * scaled to sizeX by sizeY.
	 */
	protected abstract void drawPage(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY,
			int patchWidth, int patchHeight);

	protected abstract LinkInfo[] getLinkInfo();

	/** The bitmap to draw a patch of the given size into. */
	protected Bitmap getBitmapSpaceAsSuggestion(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public int getPage() {
		return mPage;
	}

	/** Clears the view for the given page until setPage gives it content. */
	public void blank(int page) {
		// Resources go first so the old page's thumbnail and patch are never drawn under the new
		// page number.
		releaseResources();
		mPage = page;
		invalidate();
	}

	public void setPage(int page, PointF size, Bitmap thumbnail) {
		mPage = page;
		mPageSize = size;
		// The thumbnail stays the caller's: releaseResources only drops the reference, while
		// patches are recycled by this view.
		mEntire = thumbnail;
		// The page size drives onMeasure, so a new size needs a new layout.
		requestLayout();
		invalidate();
	}

	/** Renders the part of the page on screen at the current size. */
	public void addHq() {
		final int width = getWidth();
		final int height = getHeight();
		// Nothing can be rendered before a page size is set, after release, or before the view has
		// a size.
		if (mPageSize == null || width <= 0 || height <= 0)
			return;
		final Rect area = new Rect(0, 0, width, height);
		View parent = (View) getParent();
		// Clips to the parent's visible part in this view's coordinates: a view 2000 wide at left
		// -200 in a parent 1080 wide gives area 200..1280; nothing visible means no render.
		if (parent != null && !area.intersect(-getLeft(), -getTop(), parent.getWidth() - getLeft(), parent.getHeight() - getTop()))
			return;
		// cancel(false) lets a running render finish, but a cancelled task's onPostExecute is not
		// called, so its bitmap is never shown.
		if (mPatchTask != null)
			mPatchTask.cancel(false);
		mPatchTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// This runs off the UI thread, so drawPage must not touch views.
				Bitmap bm = getBitmapSpaceAsSuggestion(area.width(), area.height());
				// The scale is the view's full size and the patch only its visible part, so the
				// patch lines up with the stretched thumbnail.
				drawPage(bm, width, height, area.left, area.top, area.width(), area.height());
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Recycles the previous patch before the new one takes its place.
				removeHq();
				mPatch = result;
				mPatchArea = area;
				invalidate();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void removeHq() {
		if (mPatchTask != null) {
			mPatchTask.cancel(false);
			mPatchTask = null;
		}
		if (mPatch != null) {
			mPatch.recycle();
			mPatch = null;
		}
		mPatchArea = null;
		invalidate();
	}

	public void releaseResources() {
		removeHq();
		mEntire = null;
		mPageSize = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// ReaderView measures its children exactly, which wins; otherwise the page is fitted to
		// the parent keeping its ratio: page 800x1200 in 1080x1920 scales by 1.35 to 1080x1620.
		if (mPageSize == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float scale = Math.min(mParentSize.x / mPageSize.x, mParentSize.y / mPageSize.y);
		setMeasuredDimension((int) (mPageSize.x * scale), (int) (mPageSize.y * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A recycled thumbnail is skipped, since drawing a recycled bitmap throws.
		if (mEntire != null && !mEntire.isRecycled())
			canvas.drawBitmap(mEntire, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
		// The sharp patch is drawn over the thumbnail at the area it was rendered for.
		if (mPatch != null && mPatchArea != null)
			canvas.drawBitmap(mPatch, null, mPatchArea, mPaint);
	}
}
