/*
 * Supplies thumbnail views for a page gallery or list: one loading view until a background task
 * reads page section names and thumbnail URLs from a text archive, then one row per page. Each row
 * first looks for a native bitmap copy in an in-memory LRU keyed "flip_thumb_<position>"; failing
 * that it shows a shared placeholder and decodes from a cached file, the photo archive or the URL,
 * in that order. Both view decodes, reported through onBitmapDecodedThread, and preload tasks run
 * ahead of scrolling fill that same cache on the subclass's executor. refreshFileList must run
 * before rows show real pages.
 */
package com.raltavik.am730.controls.flipper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.Commons;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.AsyncImageView.AsyncImageDownloadCallback;
import com.raltavik.am730.controls.AsyncImageView.AsyncImageDownloadCallbackHelper;
import com.raltavik.am730.fileinterpretor.ZipPhoto;
import com.raltavik.am730.fileinterpretor.ZipTextFile;
import com.raltavik.am730.parser.NewsPaperPageSecNameParser.News.PageIndex;
import com.raltavik.commons.controls.AsyncTaskCompat;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BitmapThumbnailAdapter extends BaseAdapter implements AsyncImageDownloadCallback{

	private Context		mContext;
	/**
	 * 2 on small-heap devices, else 1; used as inSampleSize, so 2 halves each bitmap dimension and
	 * quarters its memory.
	 */
	private final int sampleSize;
	/**
	 * Placeholder decoded once in the constructor and shared by every row still waiting for its
	 * thumbnail.
	 */
	private final Bitmap sharedThumbnail;
	private final File cacheBase;
	private final File zipPhotoFile;
	private final File zipTextFile;
	/**
	 * Null until the loader task succeeds; while null, getCount returns 1 and getView returns the
	 * loading view.
	 */
	private ArrayList<String> fileList;
	/**
	 * Preload tasks finished, including failures and cache hits, since it is bumped in a finally
	 * block; compared with positions to decide when to queue more.
	 */
	private AtomicInteger loadedCount = new AtomicInteger(0);
	/**
	 * Last position queued by preload, so later calls start after it.
	 */
	private int queuedIndex = 0;
	/**
	 * Values hold native copies, so anything leaving the cache must be released there.
	 */
	private final LruCache<String, NativeBitmapCache> lruCache;
	private String [] fileSectionNameList;
	private AsyncImageView		asyncLoader;
	/**
	 * Assigned only on the loader's failure path.
	 */
	private ZipPhoto zipPhoto;

	/**
	 * Executor that runs every thumbnail decode, both from rows and from preload.
	 */
	public abstract ExecutorService getImageExecutor();
	
	public BitmapThumbnailAdapter(Context context, File cacheBase, File zipPhoto, File zipTextFile)
	{
		// Must come before the cache is built, as the capacity below reads mContext.
		this.updateContextReference(context);
		this.sampleSize = Commons.isSmallHeap(context) ? 2 : 1;
		this.cacheBase = cacheBase;
		this.zipPhotoFile = zipPhoto;
		this.zipTextFile = zipTextFile;
		this.sharedThumbnail = BitmapThumbnailAdapter.getThumbnail(context, this.sampleSize);

		final int heapDivisor = Commons.isSmallHeap(context) ? 2 : 1;
		// Capacity is in bytes; a 64 MB heap figure on a small-heap device gives room for 32 MB of
		// bitmaps.
		this.lruCache = new LruCache<String, NativeBitmapCache>(Commons.getHeapSizeInBytes(mContext)/heapDivisor){
			@Override
			protected void entryRemoved(boolean evicted, String key,
					NativeBitmapCache oldValue, NativeBitmapCache newValue) {
				// LruCache calls this on eviction, on replacement by put and on evictAll, so each
				// native copy is released exactly when it leaves the cache.
				oldValue.release();
				super.entryRemoved(evicted, key, oldValue, newValue);
			}

			@Override
			protected int sizeOf(String key, NativeBitmapCache value) {
				// Byte sizes make the capacity above a byte budget rather than an entry count.
				return value.getByteCount();
			}
		};
	}
	
	public void updateContextReference(Context context)
	{
		mContext = context;
		// A helper not placed in any row, used by preload only to build decode tasks.
		asyncLoader = new AsyncImageView(context);
		asyncLoader.setAsyncImageAggresiveDecode(true);
	}
	
	@SuppressLint("NewApi")
	protected static Bitmap getThumbnail(Context context, int sampleSize) {
		Bitmap result = null;
		try {
			InputStream bitmapIS = context.getResources().openRawResource(
					R.drawable.logo_pending);
	
			// process bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			if (android.os.Build.VERSION.SDK_INT >= 10) {
				options.inPreferQualityOverSpeed = false;
			}
			// RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			result = BitmapFactory.decodeStream(bitmapIS, null, options);
			bitmapIS.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public void refreshFileList(ExecutorService executor){
		// Resets preload progress and clears the list so the loading row shows until the task
		// below delivers.
		queuedIndex = 0;
		this.loadedCount.set(0);
		this.fileList = null;
		this.notifyDataSetChanged();
		
		AsyncTaskCompat<Void, Void, ArrayList<PageIndex>> loaderTask = new AsyncTaskCompat<Void, Void, ArrayList<PageIndex>>(){
			@Override
			protected ArrayList<PageIndex> doInBackground(Void... params) {
				ArrayList<PageIndex> ret = null;
				try{
					// Reads page names off the UI thread; any failure falls through to opening the
					// photo archive instead, and the null result leaves the list unset.
					ZipTextFile zipTxt = new ZipTextFile(zipTextFile, mContext.getResources());
					ret = zipTxt.getNewsPaperNames();
				}catch (Exception ex)
				{
					ex.printStackTrace();
					try{
						if(zipPhotoFile.exists())
							zipPhoto = new ZipPhoto(zipPhotoFile);
						else
							zipPhoto = null;
					}catch (Exception ex2)
					{
						ex2.printStackTrace();
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(ArrayList<PageIndex> result) {
				super.onPostExecute(result);
				if(result != null)
				{
					try{
						fileSectionNameList = new String[result.size()];
						fileList = new ArrayList<String>();
						
						for(int i = 0 ; i < result.size() ; i++)
						{
							PageIndex index = result.get(i);
							fileSectionNameList[i] = index.PageSec;
							fileList.add(index.PageThumb);
						}
					}catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					try{
						// With more than one thread every remaining page is queued; with 20 pages
						// and nothing loaded this is preload(0, 20).
						if(Commons.getConservativeThreadCount() > 1 && loadedCount.get() < fileList.size())
							preload(loadedCount.get(), fileList.size() - loadedCount.get());
	
						notifyDataSetChanged();
					}catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		};
		loaderTask.executeOnExecutor(executor);
	}
	
	private String getThumbFilename(int position)
	{
		// Position 3 gives "flip_thumb_3", used both as cache key and as file name under
		// cacheBase.
		return String.format("flip_thumb_%d", position);
	}
	
	private void preload(int start, int count){
		// Skips positions already queued; queuedIndex 4 moves a start of 2 to 5, while queuedIndex
		// 0 leaves start 0 unchanged.
		if(start < queuedIndex)
			start = queuedIndex + 1;
		
		int end;
		// end is inclusive: 20 pages with start 0 and count 5 give end 5, six positions; count 20
		// makes 0+20 not below 20, so end is 19.
		if(start + count < fileList.size())
			end = start + count;
		else
			end = fileList.size()-1;
		
		// Queued from the far end back toward start.
		for(int position = end ; position >= start ; position--)
		{
			final String url = fileList.get(position);
			final String filename = getThumbFilename(position);
			final String filenameInZip = Uri.parse(url).getLastPathSegment();
			
			getImageExecutor().execute(new Runnable(){
				@TargetApi(10)
				@Override
				public void run() {
					try{
						// Skips positions a row decode or earlier preload has already cached.
						if(lruCache.get(filename) != null) return;
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = BitmapThumbnailAdapter.this.sampleSize;
						if (android.os.Build.VERSION.SDK_INT >= 10) {
							opts.inPreferQualityOverSpeed = false;
						}
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						
						Bitmap b = null;
						
						AsyncImageDownloadCallbackHelper callback = new AsyncImageDownloadCallbackHelper();
						
						File fileDest = new File(cacheBase, filename);
						if(fileDest.exists())
							b = asyncLoader.createFileTask(fileDest, filename, callback).decode(opts);
						else if(zipPhotoFile.exists())
							b = asyncLoader.createZipPhotoFileTask(zipPhotoFile, filenameInZip, filename, false, callback).decode(opts);
						else
							b = asyncLoader.createURLTask(url, filename, fileDest, callback).decode(opts);
						
						if(b != null){
							try{
								// The native copy lives in the cache and the Java bitmap is
								// recycled right after, so only the copy keeps the pixels.
								lruCache.put(filename, NativeBitmapCache.createCopy(b));
							}catch (Throwable e) {
								e.printStackTrace();
							}
							b.recycle();
						}
					}catch (Exception ex)
					{
						ex.printStackTrace();
					}finally{
						// Counted for every attempt, so a failing page still advances progress.
						loadedCount.incrementAndGet();
					}
				}
			});
		}
		queuedIndex = end;
	}
	
	public void clearCache()
	{
		this.lruCache.evictAll();
	}
	
	@Override
	public int getCount() {
		// The single extra item is the loading row shown while the list is null.
		return this.fileList == null ? 1 : this.fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(this.fileList == null){
			Context context = parent.getContext();
			return LayoutInflater.from(context).inflate(R.layout.view_loading, null);
		}
		
		// A recycled view is reused only when its id equals the thumbnail layout id; otherwise,
		// such as for the loading view, a fresh row is inflated and sized.
		if(convertView == null || convertView.getId() != R.layout.item_paper_thumbnails){
			LayoutInflater layoutInflater = LayoutInflater.from( mContext );
			convertView = layoutInflater.inflate( R.layout.item_paper_thumbnails, null );
			
			int flipperThumbnailWidth = mContext.getResources().getDimensionPixelSize(R.dimen.flipper_thumbnail_width);
			int flipperThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.flipper_thumbnail_height);
			int flipperThumbnailGalleryHeight = mContext.getResources().getDimensionPixelSize(R.dimen.flipper_thumbnail_gallery_height);
			
			// Layout params must be of the parent's own type, so each supported parent gets its
			// matching class.
			if(parent instanceof AbsListView){
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(flipperThumbnailWidth, flipperThumbnailGalleryHeight);
				convertView.setLayoutParams(layoutParams);
			}else if(parent instanceof Gallery){
				Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(flipperThumbnailWidth, flipperThumbnailGalleryHeight);
				convertView.setLayoutParams(layoutParams);
			}
			
			AsyncImageView imgThumb = (AsyncImageView) convertView.findViewById(R.id.imgThumb);
			imgThumb.setAsyncImageSampleSize(this.sampleSize);
			imgThumb.setAsyncImageAggresiveDecode(true);
			ViewGroup.LayoutParams layoutParam = imgThumb.getLayoutParams();
			layoutParam.height = flipperThumbnailHeight;
			imgThumb.setLayoutParams(layoutParam);
		}

		try{
			AsyncImageView imgThumb = (AsyncImageView) convertView.findViewById(R.id.imgThumb);

			final String url = this.fileList.get(position);
			final String filename = this.getThumbFilename(position);
			final File fileDest = new File(cacheBase, filename);
			final String filenameInZip = Uri.parse(url).getLastPathSegment();

			// On a miss the placeholder shows until the async decode finishes and reports back
			// through onBitmapDecodedThread.
			final Bitmap cached = this.getCache(position);
			if(cached != null){
				imgThumb.setImageBitmapReplacement(cached);
			}else{
				imgThumb.setImageBitmap(this.sharedThumbnail);
				
				if(fileDest.exists())
					imgThumb.setAsyncImageByFile(fileDest, filename, this.getImageExecutor(), this);
				else if(this.zipPhotoFile.exists())
					imgThumb.setAsyncImageByZipPhotoFile(this.zipPhotoFile, filenameInZip, filename, false, this.getImageExecutor(), this);
				else
					imgThumb.setAsyncImageByUrl(url, filename, fileDest, this.getImageExecutor(), this);
			}
			
			// With loadedCount 2 at position 10, 2 < 9 queues more: the rest of the list on
			// HD-capable heaps with several threads, else five ahead.
			if(loadedCount.get() < position - 1)
				if(Commons.isHeapSizeAllowHD(mContext) && Commons.getConservativeThreadCount() > 1)
					preload(loadedCount.get(), this.fileList.size());
				else
					preload(loadedCount.get(), 5);
			TextView txtTitle = (TextView) convertView.findViewById(R.id.txtPageNum);
			// Position 0 with section "A" shows "1(A)"; without a name it shows "1".
			if(this.fileSectionNameList != null && this.fileSectionNameList.length > position && this.fileSectionNameList[position] != null)
				txtTitle.setText(String.format("%d(%s)", position+1, this.fileSectionNameList[position]));
			else
				txtTitle.setText(String.format("%d", position+1));

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Returns a new bitmap restored from the cached native copy, or null when the list is unset or
	 * the key is absent.
	 */
	public Bitmap getCache(int position)
	{
		Bitmap ret = null;
		if(this.fileList != null){
			String key = getThumbFilename(position);
			
			// Looked up and copied under the cache's own lock, which an eviction takes to remove an
			// entry before it releases it, so a preload cannot release the copy in between.
			synchronized (lruCache) {
				if(lruCache.get(key) != null)
					ret = lruCache.get(key).restoreCopy();
			}
		}
		
		return ret;
	}

	/**
	 * Callbacks
	 * 
	 */
	@Override
	public void onBitmapDecodedThread(String filename, Bitmap bmp) {
		// The first decode for a filename wins; later ones for the same key are not stored. Runs
		// on the decode thread.
		if(this.lruCache.get(filename) == null){
			try{
				this.lruCache.put(filename, NativeBitmapCache.createCopy(bmp));
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The remaining callbacks are required by the interface and do nothing here.
	 */
	@Override
	public void onProgress(String url, String filename, long progress, long total) {
	}
	@Override
	public void onDownlaoded(String url, String filename, File file, Bitmap bm) {
	}
	@Override
	public void onFinished(String url, Bitmap bmp) {
	}
	@Override
	public void onCanceled(String url) {
	}
	@Override
	public void onFailed(String url) {
	}
	
}
