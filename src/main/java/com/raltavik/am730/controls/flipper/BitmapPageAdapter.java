/*
 * Supplies newspaper page views to a flipper, backed by a list of page URLs read from a text zip.
 * refreshFileList clears the list and reloads it on an executor; until it arrives, getCount
 * reports one placeholder page, shown as a thumbnail or a loading view. After that, each page is a
 * BitmapPageView whose generator reads the shared LRU cache and, on a miss, decodes the page
 * through getFullBitmap from the cached file, the photo zip or the URL, in that order. A
 * preferences file named after the publication date stores the page total and the number of
 * downloads, which isAllFromDownload compares.
 */
package com.raltavik.am730.controls.flipper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.Commons;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.ImageDownloadThreadPoolProvider;
import com.raltavik.am730.fileinterpretor.ZipPhoto;
import com.raltavik.am730.fileinterpretor.ZipTextFile;
import com.raltavik.am730.parser.MobileNewsListParser;
import com.raltavik.am730.parser.NewsPaperPageSecNameParser;
import com.raltavik.commons.controls.AsyncTaskCompat;
import com.raltavik.commons.controls.flipper.ScaledBaseAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Subclasses must supply getThumbnail and getImageDownloadThreadPool; the second is declared by
 * the implemented interface and is not defined here.
 */
public abstract class BitmapPageAdapter extends ScaledBaseAdapter implements ImageDownloadThreadPoolProvider {
	protected final File zipTextFile;
	protected final File cacheBase;
	protected MobileNewsListParser.NewsList.CPDate cpDate;
	protected ZipPhoto zipPhoto;
	protected File zipPhotoFile;
	protected ArrayList<String> fileList;
	private final int sampleSize;
	protected ImageDownloadThreadPoolProvider threadPoolProvider;
	protected AsyncImageView asyncLoader;
	
	/**
	 * Number of page loads in flight; resetLoadingCount zeroes it, and BitmapPageAdapterHD raises
	 * and lowers it.
	 */
	protected int mCurrentLoadingCount = 0;
	
	/**
	 * Keys for the downloaded and total page counts, both kept in the preferences file for this
	 * publication date.
	 */
	private static final String DOWNLOADED_COUNT_TAG = "DownloadedCountTag";
	private static final String TOTAL_COUNT_TAG = "TotalCountTag";
	
	private final SharedPreferences mSharedPreferences;
	/**
	 * In-memory mirror of the stored downloaded count, seeded in the constructor and raised by
	 * incrementDownloadedCount.
	 */
	private int downloadedCount = 0;
	
	private Context mContext;
	
	public void resetLoadingCount() {
		mCurrentLoadingCount = 0;
	}
	
	/**
	 * Page images keyed by getPositionFilename and held as NativeBitmapCache copies; a subclass
	 * may replace this cache, as BitmapPageAdapterHD does.
	 */
	protected LruCache<String, NativeBitmapCache> lruCache;
	
	public BitmapPageAdapter(Context context, MobileNewsListParser.NewsList.CPDate cpDate, File cacheBase, File zipPhotoFile, File zipTextFile) {
		// Runs first so that mContext and asyncLoader exist before any other setup.
		updateContextReference(context);
		sampleSize = Commons.isSmallHeap(context) ? 2 : 1;
		
		// One preferences file per publication date keeps the counts of different issues apart.
		mSharedPreferences = context.getSharedPreferences(cpDate.CPubDate, Context.MODE_PRIVATE);
		
		this.zipPhotoFile = zipPhotoFile;
		this.cacheBase = cacheBase;
		this.zipTextFile = zipTextFile;
		// Capacity is half of the heap figure from Commons, in bytes, because sizeOf returns each
		// entry's byte count; a 64 MB figure allows about 32 MB of page copies.
		this.lruCache = new LruCache<String, NativeBitmapCache>(Commons.getHeapSizeInBytes(context) / 2) {

			@Override
			protected void entryRemoved(boolean evicted, String key,
					NativeBitmapCache oldValue, NativeBitmapCache newValue) {
				// The cache owns its entries, so a copy is released whenever it leaves the cache,
				// whether by eviction, replacement or evictAll.
				oldValue.release();
				super.entryRemoved(evicted, key, oldValue, newValue);
			}

			@Override
			protected int sizeOf(String key, NativeBitmapCache value) {
				return value.getByteCount();
			}

		};
		
		// Resumes from the stored value, so downloads from earlier sessions for the same date
		// still count.
		downloadedCount = mSharedPreferences.getInt(DOWNLOADED_COUNT_TAG, 0);
	}
	
	/**
	 * Notify the user of loading state update via onLoadingStatusUpdate(boolean)
	 * @param isLoading is it still loading
	 */
	public void onLoadingStatusUpdate(boolean isLoading) {}
	
	/**
	 * True only when both counts are stored, the total is positive and the downloaded count has
	 * reached it; total 24 with 24 downloaded gives true, and a total of 0 gives false.
	 */
	public static boolean isAllFromDownload(Context context, MobileNewsListParser.NewsList.CPDate cpDate) {
		boolean result = false;
		final SharedPreferences preferences = context.getSharedPreferences(cpDate.CPubDate, Context.MODE_PRIVATE);
		if (preferences.contains(TOTAL_COUNT_TAG) && preferences.contains(DOWNLOADED_COUNT_TAG)) {
			int total = preferences.getInt(TOTAL_COUNT_TAG, 0);
			int downloaded = preferences.getInt(DOWNLOADED_COUNT_TAG, 0);
			
			if (total > 0 && downloaded >= total)
				result = true;
		}
		return result;
	}
	
	/**
	 * Replaces the context and builds a new AsyncImageView loader bound to it, with aggressive
	 * decoding on; getFullBitmap decodes through this loader.
	 */
	public void updateContextReference(Context context) {
		mContext = context;
		asyncLoader = new AsyncImageView(context);
		asyncLoader.setAsyncImageAggresiveDecode(true);
	}
	
	public void refreshFileList(ExecutorService executor) {
		// wipe out previous file list
		fileList = null;
		
		// Notifying at once drops getCount to 1, so the placeholder page shows while the list
		// loads.
		notifyDataSetChanged();
		
		// The text zip is read off the UI thread, and the list is built and published in
		// onPostExecute.
		AsyncTaskCompat<Void, Void, ArrayList<NewsPaperPageSecNameParser.News.PageIndex>> loaderTask = new AsyncTaskCompat<Void, Void, ArrayList<NewsPaperPageSecNameParser.News.PageIndex>>() {
			@Override
			protected ArrayList<NewsPaperPageSecNameParser.News.PageIndex> doInBackground(
					Void... params) {
				try {
					ZipTextFile zTextFile = new ZipTextFile(zipTextFile, mContext.getResources());
					// Getting the file list
					return zTextFile.getNewsPaperNames();
				} catch (Exception ex) {
					ex.printStackTrace();
					
				}
				// A null result keeps the placeholder page in onPostExecute.
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<NewsPaperPageSecNameParser.News.PageIndex> result) {
				super.onPostExecute(result);
				// On failure the list stays null, and the adapter keeps showing its single
				// placeholder until refreshFileList runs again.
				if (result == null)
					return;

				// Keeps only each page's newspaper URL, in parser order, so position n maps to
				// list entry n.
				fileList = new ArrayList<String>(result.size());
				for (NewsPaperPageSecNameParser.News.PageIndex index : result) {
					fileList.add(index.PageNewspaper);
				}
				
				try {
					// Stores the page total that isAllFromDownload compares with the downloaded
					// count.
					mSharedPreferences.edit().putInt(TOTAL_COUNT_TAG, fileList.size()).apply();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				notifyDataSetChanged();
			}
		};
		
		loaderTask.executeOnExecutor(executor);
	}
	
	@Override
	public int getCount() {
		return fileList == null ? 1 : fileList.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Valid only once fileList has been loaded.
		return fileList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getPositionFilename(int position) {
		// Shared key for a page in the LRU cache, in the cacheBase directory and in the loader;
		// position 3 gives flip_page_3.
		return String.format("flip_page_%d", position);
	}
	
	/**
	 * Decodes a page synchronously from the first source that exists: the cached file under
	 * cacheBase, then the photo zip, then the page URL, which the loader writes to the cache file.
	 * Any exception is printed and the method returns null.
	 */
	public Bitmap getFullBitmap(final int position, BitmapFactory.Options opts) throws IOException {
		try {
			if (opts == null)
				opts = new BitmapFactory.Options();
			
			// generate bitmap
			final AsyncImageView.AsyncImageDownloadCallbackHelper callback = new AsyncImageView.AsyncImageDownloadCallbackHelper() {
				@Override
				public void onDownlaoded(String url, String key, File file, Bitmap bitmap) {
					super.onDownlaoded(url, key, file, bitmap);
					incrementDownloadedCount();
				}
			};
			final String filename = getPositionFilename(position);
			final String url = fileList.get(position);
			final File fileDest = new File(cacheBase, filename);
			
			Bitmap bitmap = null;
			if (fileDest.exists()) {
				bitmap = asyncLoader.createFileTask(fileDest, filename, callback).decode(opts);
			} else if (zipPhotoFile.exists()) {
				// Photo zip entries are named by the URL's last path segment, so a URL ending in
				// /p/A01.jpg looks up A01.jpg.
				final String filenameInZip = Uri.parse(url).getLastPathSegment();
				bitmap = asyncLoader.createZipPhotoFileTask(zipPhotoFile, filenameInZip, filename, false, callback).decode(opts);
			} else {
				bitmap = asyncLoader.createURLTask(url, filename, fileDest, callback).decode(opts);
			}
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns a small preview for the position, or null when there is none; getView then shows a
	 * loading view or the bare thumbnail instead.
	 */
	public abstract Bitmap getThumbnail(int position);
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		
		// filelist isn't ready
		if (fileList == null && position == 0) {
			Context context = parent.getContext();
			Bitmap thumbnail = getThumbnail(position);
			
			if (thumbnail == null) {
				// don't have thumbnail found, show loading view instead
				view = LayoutInflater.from(context).inflate(R.layout.view_loading, null);
			} else {
				// found the thumbnail in cache
				ImageView imageView = new ImageView(context);
				view = imageView;
				imageView.setImageBitmap(thumbnail);
			}
		} else {
			BitmapPageView pageView;
			// Reuses a recycled view only if it is a BitmapPageView; the placeholder and thumbnail
			// views are never reused for pages.
			if (convertView != null && convertView instanceof BitmapPageView) {
				pageView = (BitmapPageView) convertView;
			} else {
				// New views are sized to the parent, and their scratch bitmaps use RGB_565, which
				// takes two bytes per pixel.
				pageView = new BitmapPageView(mContext, new Point(parent.getWidth(), parent.getHeight())) {
					@Override
					protected Bitmap getBitmapSpaceAsSuggestion(int width, int height) {
						return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					}
				};
			}
			
			try {
				// Blanking first drops the view's old image if it showed a different position.
				pageView.blank(position);
				final String key = getPositionFilename(position);
				// The generator runs only when the view draws. It reads the LRU cache first, and
				// on a miss it decodes the full page and caches a copy. It always returns a
				// separate bitmap, which the view recycles after use.
				pageView.setBitmapGenerator(new BitmapPageView.BitmapGenerator() {
					
					@Override
					public Bitmap getBitmap() throws IOException {
						Bitmap bitmap = null;
						
						NativeBitmapCache bitmapCache = lruCache.get(key);
						if (bitmapCache == null) {
							// cache doesn't have, find it from download
							bitmap = getFullBitmap(position, null);
							putToCache(position, bitmap);
						} else {
							// found it, get the image copy
							bitmap = bitmapCache.restoreCopy();
						}
						
						return bitmap;
					}
				});
				Bitmap thumbnail = getThumbnail(position);
				
				// getPage() is using for identifying which bitmap to render 
				pageView.setPage(position, new PointF(1536, 1960), thumbnail);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			view = pageView;
		}

		return view;
	}
	/**
	 * Call to increment the count download by one
	 */
	protected void incrementDownloadedCount() {
		
		try {
			// The in-memory count and the stored value are updated together; apply writes the
			// preference asynchronously.
			++downloadedCount;
			mSharedPreferences.edit().putInt(DOWNLOADED_COUNT_TAG, downloadedCount).apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores a native copy under the position's key, so the caller keeps its own bitmap. Replacing
	 * an existing key releases the old copy through entryRemoved. Non-IO failures, such as running
	 * out of memory, are rethrown as a plain IOException.
	 */
	public void putToCache(int position, Bitmap bitmap) throws IOException {
		// generate the bitmap copy to cache
		
		try {
			lruCache.put(getPositionFilename(position), NativeBitmapCache.createCopy(bitmap));
		} catch (IOException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new IOException();
		}
	}
	
	public void clearCache() {
		// Eviction runs entryRemoved for every entry, which releases each native copy.
		lruCache.evictAll();
	}
}
