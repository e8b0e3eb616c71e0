/*
 * A View that draws one bitmap, scaled to fit inside its padding and centred, and can load that
 * bitmap in the background from a URL (optionally saved to a file), from a file, or from an input
 * stream. Each async load first cancels the previous one through cancelAsyncActions, then starts a
 * new AsyncImageTask that decodes with options from buildCurrentBitmapOption. The task's
 * onPostExecute reports to the callback and installs the result through setAsyncImageBitmap, which
 * recycles the bitmap loaded before. The manual setters also cancel pending loads before replacing
 * mBitmap. Layout recomputes mMatrix from the bitmap size, and onDraw draws through it.
 */
package com.raltavik.commons.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class SimpleImageView extends View {
	public SimpleImageView(Context context) {
		this(context, null);
	}

	public SimpleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Filtering smooths the bitmap whenever the matrix scales it up or down.
		mPaint.setFilterBitmap(true);
	}

	/**
	 * The only load whose result is wanted; each setAsyncImage call replaces it.
	 */
	private volatile AsyncImageTask currentTask;
	/**
	 * URL that a URL load must still match when it finishes; cancelling sets it to null, so any
	 * URL task that completes afterwards is discarded.
	 */
	private volatile String currentImageURL = null;
	private volatile boolean asyncPreferQuality = true;
	private volatile int asyncSampleSize = 1;
	/**
	 * Options of the most recent decode, kept so cancelAsyncActions can ask BitmapFactory to abort
	 * that decode.
	 */
	private volatile BitmapFactory.Options runningBitmapOption = null;
	private volatile boolean memorySafeDecode = false;
	private volatile Bitmap.Config preferredConfig = null;
	/**
	 * Static, so when memory-safe decoding is on, decodes from all instances run one at a time.
	 */
	private final static Object decodeLocker = new Object();

	/** 取消正在进行的操作 */
	private final void cancelAsyncActions() {
		// Clearing the URL first makes a URL task that still completes fail the equality check in
		// its onPostExecute.
		currentImageURL = null;
		if (currentTask != null) {
			if (runningBitmapOption != null) {
				// cancel(false) does not interrupt the worker, so a download only stops at its
				// next isCancelled check; requestCancelDecode asks a running decode to stop early.
				runningBitmapOption.requestCancelDecode();
			}
			currentTask.cancel(false);
		}
	}

	/** 回收异步加载的图片 */
	private final void recycleAsyncImage() {
		// Only the bitmap this view loaded asynchronously is tracked and recycled; the weak
		// reference may already be cleared.
		if (mAsyncBitmap != null && mAsyncBitmap.get() != null) {
			mAsyncBitmap.get().recycle();
		}
		mAsyncBitmap = null;
	}

	private final void setImageBitmapDirect(Bitmap bitmap) {
		mBitmap = bitmap;
		// The hook's default requestLayout makes onLayout rerun updateMatrix for the new bitmap's
		// size.
		onImageBitmapSet(bitmap);
		invalidate();
	}

	protected void onImageBitmapSet(Bitmap bitmap) {
		requestLayout();
	}

	private abstract class AsyncImageTask extends AsyncTaskCompat<ExecutorService, Long, Bitmap> {
		@Override
		protected final Bitmap doInBackground(ExecutorService... params) {
			// With a running ExecutorService argument, the work is handed to that executor and
			// this thread blocks until BackgroundRunnable notifies; with a shut-down executor the
			// result is null; with no argument the subclass's doInBackground runs on this thread.
			if (params != null && params.length > 0) {
				Bitmap result = null;
				if (!params[0].isShutdown()) {
					// 在指定线程池中执行，并等待结果
					BackgroundRunnable run = new BackgroundRunnable();
					try {
						// The lock is taken before execute, and run must take the same lock to
						// notify, so notifyAll cannot fire before wait has released it.
						synchronized (run) {
							params[0].execute(run);
							run.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// After an interrupt this reads the result without waiting, so it may still be
					// null.
					result = run.result;
				}
				return result;
			} else {
				return doInBackground();
			}
		}

		final class BackgroundRunnable implements Runnable {
			Bitmap result = null;

			@Override
			public void run() {
				try {
					result = AsyncImageTask.this.doInBackground();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					synchronized (this) {
						notifyAll();
					}
				}
			}
		}

		public ExecutorService cachedExecutor = null;

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			if(cachedExecutor!=null){
				cachedExecutor.shutdownNow();
			}
		}
		
		protected abstract Bitmap doInBackground();
	}

	public static interface AsyncInputStreamCallback {
		/** 正常结束 */
		void onFinished(String key, Bitmap result);

		/** 取消 */
		void onCanceled(String key);

		/** 未获得 */
		void onFailed(String key);
	}

	public static interface AsyncImageDownloadCallback extends AsyncInputStreamCallback {
		/** 已下载到文件 */
		void onDownlaoded(String url, File file, Bitmap result);

		/** 取消 */
		void onCanceled(String url);

		/** 正常结束 */
		void onFinished(String url, Bitmap result);

		/** 未获得 */
		void onFailed(String url);

		/** 下载中 */
		void onProgress(String url, long position, long total);
	}

	public final void setAsyncImageByUrl(String url, ExecutorService executor) {
		setAsyncImageByUrl(url, null, executor);
	}

	public final void setAsyncImageByUrl(String url, File fileDest) {
		setAsyncImageByUrl(url, fileDest, null);
	}

	public final void setAsyncImageByUrl(final String url, final File fileDest, ExecutorService executor) {
		setAsyncImageByUrl(url, fileDest, executor, null);
	}

	/** 若不设置缓存文件或缓存文件不存在做临时文件并不缓存，只返回内存的图片 */
	public final void setAsyncImageByUrl(final String url, final File fileDest, ExecutorService executor, final AsyncImageDownloadCallback callback) {
		// Cancel runs before the new URL is stored, because cancelling clears currentImageURL.
		cancelAsyncActions();
		currentImageURL = url;
		currentTask = new AsyncImageTask() {
			@Override
			protected Bitmap doInBackground() {
				if (isCancelled())
					return null;
				HttpURLConnection conn = null;
				InputStream imageSrcIS = null;
				try {
					try {
						URL imageUrl = new URL(url);
						conn = (HttpURLConnection) imageUrl.openConnection();
						imageSrcIS = new BufferedInputStream(conn.getInputStream());
						// The connection is opened even when fileDest already exists; in that case
						// the existing file is decoded instead of the network stream.
						if (fileDest != null) {
							if (!fileDest.exists()) {
								// 先写入临时文件
								File downlaodingFile = null;
								Random r = new Random();
								// Picks random names in the destination's folder until one does
								// not collide with an existing file.
								while (downlaodingFile == null || downlaodingFile.exists()) {
									downlaodingFile = new File(fileDest.getParentFile(), String.format("%d.downloading", r.nextInt()));
								}

								FileOutputStream fos = new FileOutputStream(downlaodingFile);

								try {
									// The buffer is sized from available(), with 8 KiB used when
									// that reports 0 or less.
									int av = imageSrcIS.available();
									if (av <= 0)
										av = 8 * 1024;
									long total = 0L;
									byte[] buf = new byte[av];
									// Content length is -1 when the server sends none, and it
									// reaches onProgress unchanged as the total.
									long cl = conn.getContentLength();
									int thisRead = 0;
									while ((thisRead = imageSrcIS.read(buf)) > 0) {
										if (isCancelled()) {
											downlaodingFile.delete();
											return null;
										}
										fos.write(buf, 0, thisRead);
										total += thisRead;
										publishProgress(total, cl);
									}
									fos.close();
									// Bytes go to a temporary file that is renamed when complete,
									// so an existing fileDest is treated as a finished download.
									downlaodingFile.renameTo(fileDest);
								} catch (Exception ex) {
									if (downlaodingFile != null && downlaodingFile.exists()) {
										downlaodingFile.delete();
									}
									return null;
								} finally {
									fos.close();
									imageSrcIS.close();
								}
							}
							// Recorded so onPostExecute and onCancelled can report the saved file.
							downlaodedFile = fileDest;
							imageSrcIS = new FileInputStream(fileDest);
						}

						if (isCancelled())
							return null;

						Bitmap result;
						// Memory-safe mode serialises decodes on the shared static lock.
						if (memorySafeDecode) {
							synchronized (decodeLocker) {
								// buildCurrentBitmapOption also publishes these options for
								// cancellation.
								result = BitmapFactory.decodeStream(imageSrcIS, null, buildCurrentBitmapOption());
							}
						} else {
							result = BitmapFactory.decodeStream(imageSrcIS, null, buildCurrentBitmapOption());
						}

						return result;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} finally {
					try {
						if (imageSrcIS != null) {
							imageSrcIS.close();
						}
						conn.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
			//记录下载下来的文件
			private File downlaodedFile=null;
			
			@Override
			protected void onProgressUpdate(Long... values) {
				super.onProgressUpdate(values);
				try {
					if (callback != null) {
						// values[0] is bytes read so far; values[1] is the content length.
						callback.onProgress(url, values[0], values[1]);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				try {
					if (callback != null) {
						if(downlaodedFile!=null){
							// The saved file is reported with a null bitmap before onCanceled.
							callback.onDownlaoded(url, downlaodedFile, null);
						}
						callback.onCanceled(url);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				try {
					// Only the most recently requested URL may set the bitmap; a stale result
					// takes the cancel path, so the callback gets onCanceled.
					if (!url.equals(currentImageURL)) {
						// url已过期，直接按照取消处理
						onCancelled();
					} else {
						if (callback != null) {
							if(downlaodedFile!=null){
								callback.onDownlaoded(url, downlaodedFile, result);
							}
							if (result == null) {
								callback.onFailed(url);
							} else {
								callback.onFinished(url, result);
							}
						}
						if (result != null) {
							setAsyncImageBitmap(result);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		currentTask.executeOnExecutor(executor);
	}

	public final void setAsyncImageByFile(File file, ExecutorService executor) {
		setAsyncImageByFile(file, executor, null);
	}

	public final void setAsyncImageByFile(File file, ExecutorService executor, AsyncInputStreamCallback callback) {
		// The key is computed before opening the file, so onFailed gets the same absolute-path key
		// when the file is missing.
		String key = getFileKey(file);
		try {
			FileInputStream fis = new FileInputStream(file);
			setAsyncImageByInputStream(fis, key, false, executor, callback);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onFailed(key);
			}
		}
	}

	public static final String getFileKey(File file) {
		String key = file.getAbsolutePath();// 全路径作为key
		return key;
	}

	public final void setAsyncImageByInputStream(final InputStream imageSrcIS, final String key, final boolean leavelStreamOpen, ExecutorService executor, final AsyncInputStreamCallback callback) {
		cancelAsyncActions();
		currentTask = new AsyncImageTask() {
			@Override
			protected Bitmap doInBackground() {
				Bitmap result;
				try {
					// Checked before decoding so a task cancelled while queued does no work.
					if (isCancelled())
						return null;
					if (memorySafeDecode) {
						synchronized (decodeLocker) {
							result = BitmapFactory.decodeStream(imageSrcIS, null, buildCurrentBitmapOption());
						}
					} else {
						result = BitmapFactory.decodeStream(imageSrcIS, null, buildCurrentBitmapOption());
					}
					return result;
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// The stream is closed after decoding, whether the decode succeeded or threw.
					try {
						if (imageSrcIS != null)
							imageSrcIS.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				try {
					if (callback != null) {
						callback.onCanceled(key);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				try {
					if (callback != null) {
						// A null decode result (unreadable data or an exception) is reported as
						// onFailed.
						if (result == null) {
							callback.onFailed(key);
						} else {
							callback.onFinished(key, result);
						}
					}
					if (result != null) {
						setAsyncImageBitmap(result);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		currentTask.executeOnExecutor(executor);
	}

	/**设置异步的图片是否要求品质(并不是绝对)
	 * 
	 * @param preference
	 */
	public final void setAsyncImagePreferQuality(boolean preference) {
		asyncPreferQuality = preference;
	}
	
	/**设置异步加载的图片分辨率降低的比例
	 * 
	 * @param sampleSize
	 */
	public final void setAsyncImageSampleSize(int sampleSize) {
		asyncSampleSize = sampleSize;
	}

	/**异步解码时是否需要线程同步
	 * @param enable
	 */
	public final void setAsyncMemorySafeDecode(boolean enable) {
		memorySafeDecode = enable;
	}
	
	/**在异步加载的时候，优先使用的配置
	 * 
	 */
	public final void setAsyncPreferredBitmapConfig(Bitmap.Config config){
		this.preferredConfig = config;
	}
	
	private WeakReference<Bitmap> mAsyncBitmap;

	private final void setAsyncImageBitmap(Bitmap bitmap) {
		// The previous async bitmap is recycled before the weak reference is pointed at the new
		// one.
		recycleAsyncImage();
		mAsyncBitmap = new WeakReference<Bitmap>(bitmap);
		setImageBitmapDirect(bitmap);
	}
	
	@SuppressLint("NewApi")
	private BitmapFactory.Options buildCurrentBitmapOption() {
		// Each call creates fresh options and stores them where cancelAsyncActions can reach them.
		runningBitmapOption = new BitmapFactory.Options();
		// inPreferQualityOverSpeed exists only from API level 10.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			runningBitmapOption.inPreferQualityOverSpeed = asyncPreferQuality;
		}
		runningBitmapOption.inPurgeable = true;

		if (preferredConfig != null) {
			runningBitmapOption.inPreferredConfig = preferredConfig;
		}

		// For example, 2 decodes at half width and half height; 0 or negative leaves the option's
		// default.
		if (asyncSampleSize > 0) {
			runningBitmapOption.inSampleSize = asyncSampleSize;
		}
		return runningBitmapOption;
	}

	/** 让加载图片操作与当前状态同步(手动调用) */
	public final void setImageBitmap(Bitmap bitmap) {
		// Cancelling keeps a pending load from overwriting this bitmap later, and the previously
		// loaded async bitmap is recycled.
		cancelAsyncActions();
		recycleAsyncImage();
		setImageBitmapDirect(bitmap);
	}
	
	/**不触发任何事件*/
	public final void setImageBitmapNoTriggers(Bitmap bitmap) {
		cancelAsyncActions();
		recycleAsyncImage();
		setImageBitmapDirectNoTriggers(bitmap);
	}
	
	/**不触发任何事件*/
	private final void setImageBitmapDirectNoTriggers(Bitmap bitmap) {
		// Without requestLayout or invalidate, the matrix and the screen keep the old state until
		// the next layout or draw.
		mBitmap = bitmap;//not call invalidate();
	}

	/** 让加载图片操作与当前状态同步(手动调用) */
	public final void releaseImageBitmapNoRedraw() {
		cancelAsyncActions();
		recycleAsyncImage();
		// Cleared without invalidate, so the old image stays on screen until the next redraw.
		mBitmap = null;
	}

	/** 让加载图片操作与当前状态同步(手动调用) */
	public final void releaseImageBitmap() {
		// Passing null through setImageBitmap triggers a relayout and a redraw that draws nothing.
		setImageBitmap(null);
	}
	
	
	private Bitmap mBitmap;
	/**
	 * getImageMatrix hands out this live instance; changes to it affect drawing until the next
	 * updateMatrix.
	 */
	private Matrix mMatrix = new Matrix();
	private Paint mPaint = new Paint();

	public final Bitmap getImageBitmap() {
		return mBitmap;
	}

	public final Matrix getImageMatrix() {
		return mMatrix;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// These sizes include padding, which updateMatrix subtracts.
		int width = right - left;
		int height = bottom - top;
		updateMatrix(width, height);
	}

	protected final void updateMatrix(int width, int height) {
		// With no bitmap, the matrix keeps its previous value.
		if (mBitmap != null) {
			Bitmap bitmap=mBitmap;
			RectF drawableRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF viewRect = new RectF(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
			// CENTER keeps the aspect ratio and fits the whole bitmap: a 200x100 bitmap in a
			// 100x100 area is scaled 0.5 to 100x50 and offset 25 down.
			mMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing a recycled bitmap throws, so a recycled bitmap is skipped.
		if (mBitmap != null&&!mBitmap.isRecycled()) {
			Bitmap _mbitmap=mBitmap;
			canvas.save();
			canvas.drawBitmap(_mbitmap, mMatrix, mPaint);
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		getMeasuredHeight();
	}
}
