/*
 * A flipper page that keeps its full image as a NativeBitmapCache copy and draws each requested
 * patch by cropping that copy. The image is produced on the first draw by the BitmapGenerator from
 * setBitmapGenerator; the generated bitmap is copied, then recycled. Drawing and generation run
 * under one lock shared by all instances, so they never overlap across pages. The copy is released
 * when the page changes, when the generator is replaced, on detach and on finalization.
 */
package com.raltavik.am730.controls.flipper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.commons.controls.flipper.LinkInfo;
import com.raltavik.commons.controls.flipper.PageView;

import java.io.IOException;

public abstract class BitmapPageView extends PageView {

	protected BitmapGenerator mBitmapGenerator;
	/**
	 * Shared by every instance, so decoding and cropping of different pages never run at the same
	 * time.
	 */
	public static final Object globalLock = new Object();
	
	private Paint mPaint = new Paint();
	/**
	 * Native copy of the current page image; null until it is generated, or after it is released.
	 */
	private NativeBitmapCache mNativeBitmap;
	
	@SuppressLint("NewApi")
	public BitmapPageView(Context c, Point parentSize) {
		super(c, parentSize);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
		
		// render without an offscreen layer on Honeycomb and above
		if (Build.VERSION.SDK_INT >= 11)
			setLayerType(LAYER_TYPE_NONE, mPaint);
	}
	
	/**
	 * Dropping the old copy makes the new generator run on the next draw.
	 */
	public void setBitmapGenerator(BitmapGenerator bitmapGenerator) {
		mBitmapGenerator = bitmapGenerator;
		try {
			setImageCopy(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases any previous copy before making the new one, so two full copies are never held at
	 * once; passing null only releases. A non-IO failure, such as running out of memory, becomes a
	 * plain IOException and leaves the field null.
	 */
	public void setImageCopy(Bitmap src) throws IOException {
		// first release previous bitmap cache to free up memory space
		if (mNativeBitmap != null) {
			mNativeBitmap.release();
			mNativeBitmap = null;
		}
		// then generate the bitmap cache copy
		if (src != null) {
			try {
				mNativeBitmap = NativeBitmapCache.createCopy(src);
			} catch (IOException ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new IOException();
			}
		}
	}
	
	/**
	 * The view owns the returned bitmap and recycles it once it has been copied to native memory,
	 * so a generator must return a bitmap nothing else uses.
	 */
	private void callBitmapGenerator() {
		final long start = System.currentTimeMillis();
		try {
			Bitmap src = mBitmapGenerator.getBitmap();

			setImageCopy(src);
			src.recycle();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		try {
			setImageCopy(null);
			releaseResources();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void drawPage(Bitmap bm, int sizeX, int sizeY, int patchX,
			int patchY, int patchWidth, int patchHeight) {
		
		// Nothing can be drawn without a generator or an existing copy.
		if (this.mBitmapGenerator == null && mNativeBitmap == null)
			return;
		
		synchronized (globalLock) {
			if (mNativeBitmap == null) callBitmapGenerator();

			// Skips drawing if the target was recycled or generation left no copy.
			if (!bm.isRecycled() && mNativeBitmap != null) {
				final NativeBitmapCache.Size size = mNativeBitmap.getSize();
				// Subsampling factor for the crop is the number of source pixels per drawn pixel
				// across the full width, at least 1; a 3072-wide image drawn at sizeX 1536 gives
				// 2.
				int samples = (int) Math.floor((float) size.getWidth() / sizeX);
				if (samples < 1)
					samples = 1;
				// Scale from source pixels to drawn size; dividing the patch offset by it maps the
				// patch origin back to source pixels, so patchX 768 at scale 0.5 becomes source x
				// 1536.
				float scaleX = (float) sizeX / size.getWidth();
				float scaleY = (float) sizeY / size.getHeight();

				float estCropOffsetX = patchX / scaleX;
				float estCropOffsetY = patchY / scaleY;

				// By default the crop runs from the offset to the image's right and bottom edges.
				float estCropRightX = size.getWidth();
				float estCropRightY = size.getHeight();

				double estWidth = estCropRightX - estCropOffsetX;
				double estHeight= estCropRightY - estCropOffsetY;
				
				// When the patch is narrower than the full drawn width, the crop width is the
				// source width divided by that ratio, clipped at the right edge; source width 3072
				// with sizeX 3072 and patchWidth 1536 gives ratio 2 and a width of 1536.
				double ratioX = (double) sizeX / patchWidth;
				if (ratioX > 1.0) {
					estWidth = Math.floor(estCropRightX / ratioX);
					
					if (estCropOffsetX + estWidth >= estCropRightX) {
						estWidth = estCropRightX - estCropOffsetX;
					}
				}
				
				
				// Same rule vertically, using the patch height.
				double ratioY = (double) sizeY / patchHeight;
				if (ratioY > 1.0) {
					estHeight = Math.floor(estCropRightY / ratioY);
					
					if (estCropOffsetY + estHeight >= estCropRightY) {
						estHeight = estCropRightY - estCropOffsetY;
					}
				}
				
				Bitmap croppedBitmap = null;
				
				try {
					croppedBitmap = mNativeBitmap.cropCopy(
							(int) estCropOffsetX, (int) estCropOffsetY, 
							(int) estWidth, (int) estHeight, 
							samples);
					
					Log.d("BitmapPageView", String.format("drawPage() estWidth:%.2f estHeight:%.2f scale:%.2f sample:%d -> bitmap:%dx%d", estWidth, estHeight, scaleX, samples, croppedBitmap.getWidth(), croppedBitmap.getHeight()));

					Canvas canvas = new Canvas(bm);
					Matrix matrix = new Matrix();
					RectF srcRectF = new RectF(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
					RectF dstRectF = new RectF(0, 0, bm.getWidth(), bm.getHeight());
					// FILL stretches the crop over the whole target bitmap, so rounding in the
					// crop size is absorbed by scaling.
					matrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.FILL);
					canvas.drawBitmap(croppedBitmap, matrix, mPaint);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// The crop is temporary and is recycled even after a drawing error.
					if (croppedBitmap != null)
						croppedBitmap.recycle();
				}
			}	
		}
		
	}

	@Override
	public void blank(int page) {
        // Blanking the same page keeps the copy, so it need not be generated again; only a
        // different page releases it.
        if (getPage() != page) {
    		if (mNativeBitmap != null)
    			mNativeBitmap.release();
    		mNativeBitmap = null;
        }
        
        super.blank(page);
	}

	@Override
	protected LinkInfo[] getLinkInfo() {
		return null;
	}
	
	public static interface BitmapGenerator {
		Bitmap getBitmap() throws IOException;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			Log.i("BitmapPageView", "finalize");
			setImageCopy(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.finalize();
	}
}
