/*
 * Shows each page in an AsyncImageView that loads asynchronously, instead of a BitmapPageView
 * drawn in patches. getView sets a thumbnail or a loading drawable at once, then loads from the
 * LRU cache, the cached file, the photo zip or the URL, in that order, on the pool from
 * getImageDownloadThreadPool. The adapter is its own callback: decoded bitmaps are copied into the
 * cache, downloads raise the stored count, and each finish, cancel or failure lowers a loading
 * counter that drives onLoadingStatusUpdate.
 */
package com.raltavik.am730.controls.flipper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.Commons;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.parser.MobileNewsListParser;

import java.io.File;

public abstract class BitmapPageAdapterHD extends BitmapPageAdapter implements AsyncImageView.AsyncImageDownloadCallback {
	
	private final Drawable loadingDrawable;
	
	public BitmapPageAdapterHD(Context context, MobileNewsListParser.NewsList.CPDate cpDate,
			File cacheBase, File zipPhotoFile, File zipTextFile) {
		super(context, cpDate, cacheBase, zipPhotoFile, zipTextFile);

		// Replaces the parent's cache, still empty at this point, with one sized to the full heap
		// figure rather than half of it.
		lruCache = new LruCache<String, NativeBitmapCache>(Commons.getHeapSizeInBytes(context)) {
			@Override
			protected void entryRemoved(boolean evicted, String key,
					NativeBitmapCache oldValue, NativeBitmapCache newValue) {
				oldValue.release();
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
			@Override
			protected int sizeOf(String key, NativeBitmapCache value) {
				return value.getByteCount();
			}
		};
		
		loadingDrawable = context.getResources().getDrawable(R.drawable.logo_flipper_loading);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		
		// filelist isn't ready
		if (fileList == null) {
			Context context = parent.getContext();
			Bitmap thumbnail = getThumbnail(position);
			
			if (thumbnail == null) {
				// don't have thumbnail found, show loading view instead
				view = LayoutInflater.from(context).inflate(R.layout.view_loading, null);
			} else {
				// found the thumbnail in cache
				AsyncImageView imageView = new AsyncImageView(context);
				view = imageView;
				imageView.setImageBitmap(thumbnail);
			}
		} else {
			AsyncImageView pageView;
			// Reuses only an AsyncImageView; a new one gets RGB_565 decoding, a grey background
			// and bounds that follow the image.
			if (convertView != null && convertView instanceof AsyncImageView) {
				pageView = (AsyncImageView) convertView;
			} else {
				pageView = new AsyncImageView(parent.getContext());
				pageView.setAsyncPreferredBitmapConfig(Bitmap.Config.RGB_565);
				// Opaque light grey.
				pageView.setBackgroundColor(0xFFCFCFCF);
				pageView.setAdjustViewBounds(true);
			}
			
			try {
				// Each call counts one load; onFinished, onCanceled and onFailed each count one
				// back down.
				postLoading();
				
				String filename = getPositionFilename(position);
				Bitmap thumbnail = getThumbnail(position);
				
				if (thumbnail != null) {
					// The thumbnail stands in until the full image arrives; without one, the
					// loading drawable is shown.
					pageView.setImageBitmapReplacement(thumbnail);
				} else {
					pageView.setImageDrawable(loadingDrawable);
				}
				
				NativeBitmapCache cache = lruCache.get(filename);
				if (cache != null) {
					// A cache hit still goes through the pool, restoring the image from the native
					// copy.
					pageView.setAsyncImageByNativeBitmapCache(cache, filename, false, getImageDownloadThreadPool(), this);
				} else {

					final String url = fileList.get(position);
					final File fileDest = new File(cacheBase, filename);


					if (fileDest.exists()) {
						pageView.setAsyncImageByFile(fileDest, filename, getImageDownloadThreadPool(), this);
					} else if (zipPhotoFile.exists()) {
						final String filenameInZip = Uri.parse(url).getLastPathSegment();
						pageView.setAsyncImageByZipPhotoFile(zipPhotoFile, filenameInZip, filename, false, getImageDownloadThreadPool(), this);
					} else {
						pageView.setAsyncImageByUrl(url, filename, fileDest, getImageDownloadThreadPool(), this);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			view = pageView;
		}

		return view;
	}

	@Override
	public void onFinished(String key, Bitmap bitmap) {
		postLoaded();
	}

	/**
	 * Runs on the decoding thread and stores a copy only when the key is absent, so a cached page
	 * is not copied twice. A failed copy, including running out of memory, is printed, and the
	 * page stays uncached.
	 */
	@Override
	public void onBitmapDecodedThread(String key, Bitmap bitmap) {
		if (lruCache.get(key) == null)
		try {
			lruCache.put(key, NativeBitmapCache.createCopy(bitmap));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCanceled(String key) {
		postLoaded();
	}

	@Override
	public void onFailed(String key) {
		postLoaded();
	}
	
	@Override
	public void onProgress(String url, String key, long progress, long total) {
		
	}
	
	/**
	 * Counts one fetched page toward the total that isAllFromDownload checks.
	 */
	@Override
	public void onDownlaoded(String url, String key, File file, Bitmap bitmap) {
		incrementDownloadedCount();
	}
	
	private void postLoading() {
		mCurrentLoadingCount++;
		onLoadingStatusUpdate(true);
	}
	
	/**
	 * Callbacks that arrive after resetLoadingCount cannot push the counter below zero; the
	 * adapter reports loading while any load remains.
	 */
	private void postLoaded() {
		if (mCurrentLoadingCount > 0)
			mCurrentLoadingCount--;
		onLoadingStatusUpdate(mCurrentLoadingCount > 0);
	}
}
