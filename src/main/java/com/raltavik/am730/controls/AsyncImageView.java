/*
 * An ImageView that loads one image at a time in the background, from a stream, file, zip entry,
 * URL, bitmap provider or native cache. Each setAsyncImageBy* call cancels the previous task,
 * records the request key in currentImageKey, and starts an AsyncImageTask on the given executor.
 * The task decodes with options built from the volatile settings and scales the result down to the
 * max width. It shows the bitmap only if its key still matches currentImageKey, then reports to
 * the callback. The overridden setImageBitmap and setImageDrawable cancel pending work, so a late
 * task cannot replace an image set directly.
 */
package com.raltavik.am730.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.fileinterpretor.ZipPhoto;
import com.raltavik.commons.controls.BitmapProvider;
import com.raltavik.commons.controls.URLCacheBitmapProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/***
 * 設置每次只加載一個Bitmap,並有防回收機制，
 * 
 * */
public class AsyncImageView extends ImageView {
	/**
	 * Options of the latest decode, kept so cancellation can call requestCancelDecode on them.
	 * Each buildCurrentBitmapOption call replaces them.
	 */
	private BitmapFactory.Options runningBitmapOption;
	private AsyncImageTask currentTask;
	/**
	 * Key of the image the view currently wants. Tasks compare their own key with it before
	 * decoding, after decoding and before display. Null means no request is wanted.
	 */
	private String currentImageKey;
	/**
	 * Weak, so tracking the last shown bitmap does not keep it alive on its own.
	 */
	private WeakReference<Bitmap> currentBitmapReference;
//非同步加載變數
	private volatile boolean asyncPreferQuality = true;
	/**
	 * When true, doInBackground skips its early cancel and key checks, and default cancellation
	 * uses cancel(false), letting a running decode finish.
	 */
	private volatile boolean asyncAggresiveDecode = false;
	/**
	 * Zero or negative turns off both the bounds-based subsampling in file decodes and the
	 * rescaling in checkBitmapSize.
	 */
	private volatile int asyncMaxWidth = -1;
	private volatile int asyncSampleSize = 1;
	/**
	 * Zero leaves BitmapFactory's default target density.
	 */
	private volatile int asyncTargetDensity = 0;
	/**
	 * Null keeps BitmapFactory's default config.
	 */
	private volatile Bitmap.Config preferredConfig = null;
	private volatile boolean isCurrentBitmapNonRecyclable = true;
	private volatile boolean isAutoFitByMatrix = false;
	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private final void cancelAsyncActions() {
		cancelAsyncActions(!asyncAggresiveDecode);
	}
	/**
	 * The key is cleared first, so even a task that keeps running fails its key checks and is
	 * never displayed. With bandage true, the native decode is also asked to stop and the thread
	 * is interrupted.
	 */
	private final void cancelAsyncActions(boolean bandage) {
		currentImageKey=null;
		if(currentTask!=null){
			if(bandage){
				if(this.runningBitmapOption!=null){
					this.runningBitmapOption.requestCancelDecode();
				}
				currentTask.cancel(true);
			}
			else{
				currentTask.cancel(false);
			}
		}
	}
	/**
	 * The stream is read later on the executor thread, so the caller must keep it open until the
	 * callback reports an end.
	 */
	public final void setAsyncImageByInputStream(final InputStream imageSrcIS,final String key,final boolean isPlayMode,ExecutorService executor,final AsyncInputStreamCallback callback) {
		// Must come before the key is set, because cancelling nulls currentImageKey.
		cancelAsyncActions();
		currentImageKey=key;
		currentTask= new AsyncImageTask(callback, key) {
			public Bitmap decode(BitmapFactory.Options options) throws Exception {
				return BitmapFactory.decodeStream(imageSrcIS, null, options);
			}
		};
		this.currentTask.executeOnExecutor(executor);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			// Interrupts any decode and clears the image, so a detached view neither shows a late
			// result nor holds the bitmap.
			cancelAsyncActions(true);
			setImageBitmapReplacement(null);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	public void clearCurrentImageKey() {
		currentImageKey=null;
	}
	public void setAsyncImageByFile(final File file, final String key,Executor executor,final AsyncInputStreamCallback callback) {
		cancelAsyncActions();
		currentImageKey=key;
		currentTask= createFileTask(file, key, callback);
		currentTask.executeOnExecutor(executor);
	}

	public AsyncImageTask createFileTask(final File file, final String key,final AsyncInputStreamCallback callback) {
		return new AsyncImageTask(callback,key) {
				public Bitmap decode(BitmapFactory.Options options)
						throws Exception {
					FileInputStream fis = new FileInputStream(file);
					// With a max width and no configured sample size above 1, a bounds-only pass
					// picks the sample size. The channel is then rewound so the real decode starts
					// again at byte 0.
					if(asyncMaxWidth>0 && options.inSampleSize<=1){
						options.inJustDecodeBounds=true;
						BitmapFactory.decodeStream(fis, null, options);
						options.inSampleSize=calculateInSampleSize(options, asyncMaxWidth);
						options.inJustDecodeBounds=false;
						fis.getChannel().position(0);
					}
					// Reusable 16 KB scratch buffer for the decoder.
					options.inTempStorage = new byte[16384];
					Bitmap result=null;
					try{
						result=BitmapFactory.decodeStream(fis, null, options);
					}catch(Exception ex){
						ex.printStackTrace();
					}catch(OutOfMemoryError ex){
						ex.printStackTrace();
					}
					try{
						fis.close();
					}catch(Exception ex){
						ex.printStackTrace();
					}
					return result;
				}
			};
	}
	
	/**
	 * Rounds the width ratio to the nearest integer. For example, 4000 wide against 1000 gives 4,
	 * and 2500 gives 3. At 1400 the ratio rounds to 1, so there is no subsampling and
	 * checkBitmapSize does the scaling.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
	    // Raw width of image
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (width > reqWidth) {
	        // Calculate ratio of width to requested width
	        final int widthRatio = Math.round((float)width / (float)reqWidth);
	        inSampleSize = widthRatio;
	    }
	    return inSampleSize;
	}

	public final void setAsyncImageByBitmapProvider(final BitmapProvider provider, final String key,Executor executor,final AsyncImageDownloadCallback callback) {
		cancelAsyncActions();
		this.currentImageKey=key;
		this.currentTask=createBitmapProviderTask(provider, key, callback);
		this.currentTask.executeOnExecutor(executor);
	}

	public AsyncImageTask createBitmapProviderTask(final BitmapProvider provider, final String key,final AsyncImageDownloadCallback callback) {
		return new AsyncImageTask(callback,key) {
				public Bitmap decode(BitmapFactory.Options options)
						throws Exception {
					return provider.getBitmap(options);
				}
			};
	}
	/**
	 * Exceptions while creating or starting the task are printed and swallowed, leaving
	 * currentImageKey set to key.
	 */
	public final void setAsyncURLCacheImageByBitmapProvider(final URLCacheBitmapProvider provider,final int suggestedWidth, final String key,Executor executor,final AsyncImageDownloadCallback callback) {
		cancelAsyncActions();
		try{
			this.currentImageKey=key;
			this.currentTask=createURLCacheBitmapProviderTask(provider,suggestedWidth, key, callback);
			this.currentTask.executeOnExecutor(executor);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public AsyncImageTask createURLCacheBitmapProviderTask(final URLCacheBitmapProvider provider,final int suggestedWidth, final String key,final AsyncImageDownloadCallback callback) {
		return new AsyncImageTask(callback,key) {
				public Bitmap decode(BitmapFactory.Options options)
						throws Exception {
					return provider.getBitmap(options, BitmapProvider.ScaleMode.APPROXIMATE, suggestedWidth);
				}
			};
	}
	
	/**
	 * Scales down with the aspect ratio kept. For example, 2000x1000 with max width 800 gives a
	 * ratio of 2.0 and a result of 800x400. The input is then recycled, so callers must use only
	 * the returned bitmap. Within the limit, the same object comes back.
	 */
	private Bitmap checkBitmapSize(Bitmap input) throws Exception {
		Bitmap result = input;
		if(result!=null &&  asyncMaxWidth>0 && result.getWidth()>asyncMaxWidth ){
			float w2hRatio = (float) result.getScaledWidth(result.getDensity())/result.getScaledHeight(result.getDensity());
			result = Bitmap.createScaledBitmap(result, asyncMaxWidth, (int)(((float)asyncMaxWidth)/w2hRatio), true);
			input.recycle();
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	private BitmapFactory.Options buildCurrentBitmapOption() {
		// A fresh object per decode, because an options object whose decode was cancelled must not
		// be reused.
		this.runningBitmapOption = new BitmapFactory.Options();
		// inPreferQualityOverSpeed exists only from API 10.
		if(Build.VERSION.SDK_INT >= 10){
			this.runningBitmapOption.inPreferQualityOverSpeed=this.asyncPreferQuality;
		}
		if (this.asyncTargetDensity > 0) {
			this.runningBitmapOption.inTargetDensity = this.asyncTargetDensity;
		}
		this.runningBitmapOption.inPurgeable=false;
		if (this.preferredConfig != null){
			this.runningBitmapOption.inPreferredConfig = this.preferredConfig;
		}
		// Zero or negative leaves the options' default sample size.
		if (this.asyncSampleSize >  0) {
			this.runningBitmapOption.inSampleSize = this.asyncSampleSize;
		}
		return this.runningBitmapOption;
	}
	public final void setAsyncImagePreferQuality(final boolean preferQuality) {
		this.asyncPreferQuality=preferQuality;
	}
	public final void setAsyncImageSampleSize(final int sampleSize) {
		this.asyncSampleSize=sampleSize;
	}
	public final void setAsyncImageAggresiveDecode(final boolean aggresiveDecode) {
		this.asyncAggresiveDecode=aggresiveDecode;
	}
	public final void setAsyncPreferredBitmapConfig( final Bitmap.Config config) {
		this.preferredConfig = config;
	}
	public final void setAsyncTargetDensity( final int density) {
		this.asyncTargetDensity = density;
	}
	public final void setAsyncMaxWidth(final int maxWidth) {
		asyncMaxWidth = maxWidth;
	}
	public final void setAsyncAutoFit( final boolean value) {
		this.isAutoFitByMatrix=value;
	}
	/**
	 * Tasks call the view-taking forms, which by default forward to the keyless forms, so an
	 * implementer may override either. onBitmapDecodedThread runs on the background thread, while
	 * onFinished, onFailed and onCanceled run on the UI thread through AsyncTask.
	 */
	public interface AsyncInputStreamCallback {
		public default void onFinished(AsyncImageView imageView, String localKey,Bitmap result) { onFinished(localKey, result); }
		public default void onFailed(AsyncImageView imageView, String localKey) { onFailed(localKey); }
		public default void onCanceled(AsyncImageView imageView, String localKey) { onCanceled(localKey); }
		public default void onBitmapDecodedThread(AsyncImageView imageView, String localKey,Bitmap result) { onBitmapDecodedThread(localKey, result); }
		// The older form, without the view; the forms above hand on to it.
		public default void onFinished(String localKey, Bitmap result) {}
		public default void onFailed(String localKey) {}
		public default void onCanceled(String localKey) {}
		public default void onBitmapDecodedThread(String localKey, Bitmap result) {}
	}
	
	/**
	 * onProgress and onDownloaded are called from inside decode, so they run on the background
	 * thread.
	 */
	public interface AsyncImageDownloadCallback extends AsyncInputStreamCallback {
		public default void onProgress(AsyncImageView imageView, String url,String localKey, final long percent,long totalBytes) { onProgress(url, localKey, percent, totalBytes); }
		public default void onDownloaded(AsyncImageView imageView, String url,String localKey, final File cacheFile,Bitmap result) { onDownlaoded(url, localKey, cacheFile, result); }
		public default void onProgress(String url, String localKey, long progress, long totalBytes) {}
		public default void onDownlaoded(String url, String localKey, File cacheFile, Bitmap result) {}
	}
	
	/**
	 * Concrete no-op implementations, relying entirely on the interface defaults.
	 */
	public static class AsyncInputStreamCallbackHelper implements AsyncInputStreamCallback {
	}
	
	public static class AsyncImageDownloadCallbackHelper implements AsyncImageDownloadCallback {
	}
	
	public void setAsyncImageByZipPhotoFile(final File zipFile, final String filenameInZip, final String key, boolean isPlayMode, Executor executor, final AsyncInputStreamCallback callback) {
		cancelAsyncActions();
		currentImageKey=key;
		currentTask= createZipPhotoFileTask(zipFile, filenameInZip, key, isPlayMode, callback);
		currentTask.executeOnExecutor(executor);
	}

	public AsyncImageTask createZipPhotoFileTask(final File zipFile, final String filenameInZip, final String key, boolean isPlayMode, final AsyncInputStreamCallback callback) {
		return new AsyncImageTask(callback,key) {
			public Bitmap decode(BitmapFactory.Options options) throws Exception {
				// The zip is opened per decode and closed in finally, even when decoding throws.
				ZipPhoto zipPhoto = new ZipPhoto(zipFile);
				try {
					return BitmapFactory.decodeStream(zipPhoto.getInputStream(filenameInZip), null, options);
				} finally {
					zipPhoto.close();
				}
			}
		};
	}

	public void setAsyncImageByUrl(final String url, final String key, final File fileDest, Executor executor, final AsyncImageDownloadCallback callback) {
		cancelAsyncActions();
		currentImageKey=key;
		currentTask= createURLTask(url, key, fileDest, callback);
		currentTask.executeOnExecutor(executor);
	}

	/**
	 * Downloads the image into fileDest (through a temporary file), then decodes it from there.
	 */
	public AsyncImageTask createURLTask(final String url, final String key, final File fileDest, final AsyncImageDownloadCallback callback) {
		return new AsyncImageTask(callback,key) {
			public Bitmap decode(BitmapFactory.Options options) throws Exception {
				// Downloads into a sibling file ending in ".downloading" and gives it the final
				// name only after the copy loop finishes without throwing.
				File tempFile = new File(fileDest.getParentFile(), fileDest.getName() + ".downloading");
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try {
					// getContentLength returns -1 when the length is unknown, and that value is
					// passed on as total.
					long total = connection.getContentLength();
					InputStream is = connection.getInputStream();
					FileOutputStream fos = new FileOutputStream(tempFile);
					byte[] buffer = new byte[8192];
					long progress = 0;
					int count;
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
						progress += count;
						if (callback != null)
							callback.onProgress(AsyncImageView.this, url, key, progress, total);
					}
					fos.close();
					is.close();
				} finally {
					connection.disconnect();
				}
				tempFile.renameTo(fileDest);
				// Reuses the file task's decode with the same options, so max-width subsampling
				// also applies to downloads.
				Bitmap result = createFileTask(fileDest, key, callback).decode(options);
				if (callback != null)
					callback.onDownloaded(AsyncImageView.this, url, key, fileDest, result);
				return result;
			}
		};
	}

	public void setAsyncImageByNativeBitmapCache(final NativeBitmapCache cache, final String key, boolean isPlayMode, Executor executor, final AsyncInputStreamCallback callback) {
		cancelAsyncActions();
		currentImageKey=key;
		currentTask= new AsyncImageTask(callback,key) {
			// The options are built but not used here; the bitmap comes from the cache's
			// restoreCopy.
			public Bitmap decode(BitmapFactory.Options options) throws Exception {
				return cache.restoreCopy();
			}
		};
		currentTask.executeOnExecutor(executor);
	}

	/**
	 * An inner class, so it reads the view's current settings and currentImageKey at run time
	 * rather than at creation.
	 */
	public abstract class AsyncImageTask extends AsyncTask<Void,Long,Bitmap> {
		protected final String key;
		protected final AsyncInputStreamCallback mAsyncInputStreamCallback;
		public AsyncImageTask(AsyncInputStreamCallback callback,String key) {
			this.mAsyncInputStreamCallback = callback;
			this.key = key;
		}
		public abstract Bitmap decode(BitmapFactory.Options options) throws Exception;
		protected final Bitmap doInBackground(Void... params) {
			Bitmap result= null;
			try {
				// In non-aggressive mode, a task that is cancelled or already superseded returns
				// before doing any decode work.
				if(!asyncAggresiveDecode){
					if(isCancelled()){
						return null;
					}
					if (!this.key.equals(currentImageKey)) {
						this.cancel(true);
						return null;
					}
				}
				BitmapFactory.Options options = buildCurrentBitmapOption();
				Bitmap decodebitmap = decode(options);
				if( decodebitmap!=null ) {
					result = checkBitmapSize(decodebitmap);
				}
				// Fires before the final key check, so it can receive a bitmap that is then
				// discarded.
				if(result!=null && mAsyncInputStreamCallback!=null){
					mAsyncInputStreamCallback.onBitmapDecodedThread(AsyncImageView.this, key, result);
				}
				// Superseded during decoding. Cancelling makes AsyncTask call onCancelled instead
				// of onPostExecute.
				if (!this.key.equals(currentImageKey)) {
					this.cancel(true);
					result=null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result=null;
			}
			return result;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				if ( mAsyncInputStreamCallback!=null) {
					mAsyncInputStreamCallback.onCanceled( AsyncImageView.this, key);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try {
				// The key can still change between doInBackground and this point, so it is checked
				// again before display.
				if (result!=null && !this.isCancelled() && key.equals(currentImageKey)) {
					AsyncImageView.this.setImageBitmapReplacement( result );
				}
				// onFinished is reported for any non-null result, even one that was not displayed.
				if ( mAsyncInputStreamCallback!=null) {
					if (result==null) {
						mAsyncInputStreamCallback.onFailed( AsyncImageView.this, key );
					} else {
						mAsyncInputStreamCallback.onFinished(AsyncImageView.this, key ,result);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	public final void setImageBitmapReplacement(Bitmap bitmap) {
		// Scales the bitmap to fill the view width. For example, a 540-wide bitmap in a 1080-wide
		// view gets a scale of 2.0. This is skipped before layout, while the width is still 0.
		if (bitmap!=null && this.isAutoFitByMatrix && this.getWidth()>0) {
			Matrix matrix = new Matrix();
			float scaleRatio= (float) this.getWidth() /(float) bitmap.getWidth();
			matrix.postScale(scaleRatio, scaleRatio);
			setImageMatrix(matrix);
			setScaleType(ScaleType.MATRIX);
			setAdjustViewBounds(true);
		}
		// Calls the superclass directly, so showing a task result does not cancel tasks the way
		// the override does.
		super.setImageBitmap(bitmap);
		isCurrentBitmapNonRecyclable=true;
		if(bitmap==null){
			currentBitmapReference=null;
		}
		else{
			currentBitmapReference=new WeakReference<Bitmap>(bitmap);
		}
	}
	/**
	 * Recycles the last tracked bitmap only when it is not flagged non-recyclable. In either case
	 * it drops the reference.
	 */
	private final void recycleOldAsyncBitmap() {
		if(currentBitmapReference==null){
			return;
		}
		Bitmap currentBitmap=currentBitmapReference.get();
		if(currentBitmap==null){
			return;
		}
		if(!isCurrentBitmapNonRecyclable){
			currentBitmap.recycle();
		}
		currentBitmapReference=null;
	}
	/**
	 * If replacement is the tracked bitmap, the reference is dropped so recycleOldAsyncBitmap will
	 * never recycle it, and true is returned.
	 */
	public boolean retainBitmap(Bitmap replacement) {
		boolean result=false;
		if(currentBitmapReference!=null &&  replacement.equals(currentBitmapReference.get())){
			currentBitmapReference=null;
			result=true;
		}
		return result;
	}
	// 覆寫setImageBitmap這個方法
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Cancelling here means a pending task cannot later overwrite the bitmap set directly.
		cancelAsyncActions();
		// Runs after the new image is set, so any bitmap recycled here is no longer displayed.
		recycleOldAsyncBitmap();
		isCurrentBitmapNonRecyclable=true;
	}

	// 覆寫setImageDrawable這個方法
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Setting a drawable also supersedes any pending asynchronous load.
		cancelAsyncActions();
		recycleOldAsyncBitmap();
	}
}
