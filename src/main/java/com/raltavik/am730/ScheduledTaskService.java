/*
 * Downloads the current paper in the background and reports the outcome through a notification. On
 * its first start the service binds to DownloaderService. Once the binding connects, an intent
 * with the background-download action checks the network and the Wi-Fi-only preference, then
 * fetches the news list and downloads the files for the first listed date into its cache folder.
 * Shared counters track these downloads. When all of them succeed, the category zip is parsed on
 * the thread pool, category caches are refilled, and the result is saved. Success, failure and
 * cancellation each replace the one notification and stop the service.
 */
package com.raltavik.am730;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.raltavik.am730.fileinterpretor.ZipTextFile;
import com.raltavik.am730.fragments.SectionGridFragment;
import com.raltavik.am730.fragments.SplashFragment;
import com.raltavik.am730.parser.CategoryContentParser;
import com.raltavik.am730.parser.MobileNewsListParser;
import com.raltavik.am730.parser.PreloadResult;
import com.raltavik.commons.controls.AsyncTaskCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ScheduledTaskService extends Service {
	/**
	 * onServiceConnected compares the first start intent's action with this value to decide
	 * whether to run the download.
	 */
	private static final String INTENT_ACTION_BACKGROUND_DOWNLOAD = "BACKGROUND_DOWNLOAD";
	private static final String BUDLE_EXTRA_SKIP_WIFI_CHECKING = "WiFiCheckingSkip";
	/**
	 * Every notification uses this tag with id 0, so each new status replaces the previous one.
	 */
	private static final String NOTIFICATION_BACKGROUND_DOWNLOAD_TAG = "BackgroundDownload";
	
	/**
	 * Set only in onServiceConnected, so it is null until the binding completes;
	 * performBackgroundDownload runs only after that point.
	 */
	DownloaderService downloadService;
	/**
	 * Non-null after the first start, so later start commands neither bind again nor start another
	 * download while this instance lives.
	 */
	ServiceConnection downloadServiceConenction;
	
	/**
	 * Runs the zip-parsing and cache-prefill task; onDestroy shuts it down with shutdownNow, which
	 * interrupts any task still running.
	 */
	ExecutorService mThreadPool;

	/**
	 * Passing true for skipWifiChecking bypasses only the Wi-Fi-only preference; having no active
	 * network still cancels the download.
	 */
	public static Intent getBackgroundDownloadIntent(Context context, boolean skipWifiChecking) {
		Intent intent = new Intent(context, ScheduledTaskService.class);
		intent.setAction(INTENT_ACTION_BACKGROUND_DOWNLOAD);
		intent.putExtra(BUDLE_EXTRA_SKIP_WIFI_CHECKING, skipWifiChecking);
		return intent;
	}
	
	public static Intent getBackgroundDownloadIntent(Context context) {
		return getBackgroundDownloadIntent(context, false);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mThreadPool = Executors.newFixedThreadPool(Commons.getConservativeThreadCount());
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		try {
			
			// The intent and action of this first start are captured by the connection below; any
			// later intent is ignored.
			if (downloadServiceConenction == null) {
				// A null intent makes this call throw, and the catch block then stops the service.
				final String ACTION_NAME = intent.getAction();
				downloadServiceConenction = new ServiceConnection() {

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {				
						downloadService = ((DownloaderService.Binder)service).getService();
						
						//Services according to intent action
						if (INTENT_ACTION_BACKGROUND_DOWNLOAD.equals(ACTION_NAME)) {
							performBackgroundDownload(intent.getBooleanExtra(BUDLE_EXTRA_SKIP_WIFI_CHECKING, false));
						}
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {}
				
				};
				// BIND_AUTO_CREATE creates DownloaderService if needed; the actual work starts
				// asynchronously in onServiceConnected.
				bindService(new Intent(this, DownloaderService.class), downloadServiceConenction, BIND_AUTO_CREATE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A start that fails here, such as a sticky restart with no intent, has no work.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Unbinds only when a binding was attempted, since a start that never reached bindService
		// leaves the connection null.
		mThreadPool.shutdownNow();
		if (downloadServiceConenction != null)
			unbindService(downloadServiceConenction);
		super.onDestroy();
	}


	/**
	 * Decides whether to download: with skip=false, Wi-Fi-only on and an active mobile network, it
	 * cancels as not on Wi-Fi. A null active network skips the first branch because of its null
	 * check and is cancelled as no network, whatever the skip flag says.
	 */
	private void performBackgroundDownload(boolean skipWiFiNetworkCheck) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean onlyWifiSetting = sharedPreferences.getBoolean(getString(R.string.key_wifi_only), false);

		if (skipWiFiNetworkCheck == false && onlyWifiSetting == true && networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
			onCancledBackgroundDownload(getString(R.string.background_not_wifi));		
		} else if (networkInfo == null) {
			onCancledBackgroundDownload(getString(R.string.background_no_network));
		} else {
			boolean downloadFlipper = sharedPreferences.getBoolean(getString(R.string.key_download_flipper), false);
			boolean loadImages2 = sharedPreferences.getBoolean(getString(R.string.key_load_images), false);
			// Shared by every callback below: todayFiles and categoriesZipFile are filled here,
			// and the rest is filled later by fillZipContentToPreloadResult.
			final PreloadResult preloadResult = new PreloadResult();
			
			// Posted as ongoing, so it stays until a success or cancel notification replaces it.
			showBackgroundDownloadNotification(getString(R.string.background_downloading), true);
			downloadService.downloadNewsList(new DownloaderService.NewsListCallbackHelper() {
				// totalCounter holds how many downloads must finish. Each file already in the
				// cache lowers it, and checkProgress compares it with the success and failure
				// counts.
				AtomicInteger totalCounter = new AtomicInteger(0);
				AtomicInteger successCounter = new AtomicInteger(0);
				AtomicInteger failedCounter = new AtomicInteger(0);
				
				@Override
				public void onFailed() {
					onCancledBackgroundDownload(getString(R.string.background_failed));
				}
				
				@Override
				public void onNewsCatelogReceived(MobileNewsListParser.NewsList newsList) {
					try {
						// Item 0 of the list is treated as the current paper. An empty list
						// throws, and the catch below ends the download as a failure.
						MobileNewsListParser.NewsList.CPDate currentPaper = newsList.items.get(0);
						
						//Clear old cache
						SplashFragment.performScheduledClearCache(ScheduledTaskService.this, currentPaper);
						preloadResult.todayFiles = currentPaper;
						
						final File CACHE_FOLDER = Commons.getCacheFolderByCPubDate(ScheduledTaskService.this, currentPaper);
						
						//Cover Image + Category
						totalCounter.set(2);
						
						//Page Thumbnail + Whole Paper
						if (downloadFlipper)
							totalCounter.addAndGet(2);
						//Photo + Text Thumbnail
						if (loadImages2)
							totalCounter.addAndGet(2);

						//Download cover
						File coverImage = new File(CACHE_FOLDER, "cover_image");
						// An existing file counts as done and is not downloaded again; no success
						// is recorded for it.
						if (coverImage.exists()) {
							totalCounter.decrementAndGet();
						} else {
							downloadService.downloadCoverImage(currentPaper, new DownloaderService.HTTPDownloaderCallbackHelper() {
								@Override
								public void onFailed() {
									super.onFailed();
									failedCounter.incrementAndGet();
									checkProgress();
								}
								@Override
								public void onSuccessDownloaded(File loadedFile) {
									super.onSuccessDownloaded(loadedFile);
									successCounter.incrementAndGet();
									checkProgress();
								}
							}, false, null);
						}
						
						//Download Category
						File categoryFile = new File(CACHE_FOLDER, "text_content.zip");
						if (categoryFile.exists()) {
							// A cached zip is used as it is, so the later parsing step always gets
							// a file.
							preloadResult.categoriesZipFile = categoryFile;
							totalCounter.decrementAndGet();
						} else {
							downloadService.downloadZipText(currentPaper, new DownloaderService.HTTPDownloaderCallbackHelper() {
								@Override
								public void onFailed() {
									super.onFailed();
									failedCounter.incrementAndGet();
									checkProgress();
								}
								@Override
								public void onSuccessDownloaded(File loadedFile) {
									super.onSuccessDownloaded(loadedFile);
									preloadResult.categoriesZipFile = loadedFile;
									successCounter.incrementAndGet();
									checkProgress();
								}
							}, false, null);
						}
						
						if (loadImages2) {
							//Download Text Thumbnail
							File textThumbnailZip = new File(CACHE_FOLDER, "text_content_thumbnail.zip");
							if (textThumbnailZip.exists()) {
								totalCounter.decrementAndGet();
							} else {
								downloadService.downloadTextThumbnail(currentPaper, new DownloaderService.HTTPDownloaderCallbackHelper() {
									@Override
									public void onFailed() {
										super.onFailed();
										failedCounter.incrementAndGet();
										checkProgress();
									}
									@Override
									public void onSuccessDownloaded(File loadedFile) {
										super.onSuccessDownloaded(loadedFile);	
										successCounter.incrementAndGet();
										checkProgress();
									}
								}, false, null);
							}

							//Download Text Photo
							File textPhotoZip = new File(CACHE_FOLDER, "text_content_photo.zip");
							if (textPhotoZip.exists()) {
								totalCounter.decrementAndGet();
							} else {
								downloadService.downloadTextPhoto(currentPaper, new DownloaderService.HTTPDownloaderCallbackHelper() {
									@Override
									public void onFailed() {
										super.onFailed();
										failedCounter.incrementAndGet();
										checkProgress();
									}
									@Override
									public void onSuccessDownloaded(File loadedFile) {
										super.onSuccessDownloaded(loadedFile);
										successCounter.incrementAndGet();
										checkProgress();
									}
								}, false, null);
							}
						}

						//Download whole paper
						if (downloadFlipper) {
							//Download Paper Thumbnail
							downloadService.downloadPaperThumbnail(currentPaper, new DownloaderService.HTTPDownloaderCallbackHelper() {
								@Override
								public void onFailed() {
									super.onFailed();
									failedCounter.incrementAndGet();
									checkProgress();
								}
								@Override
								public void onSuccessDownloaded(File loadedFile) {
									super.onSuccessDownloaded(loadedFile);
									successCounter.incrementAndGet();
									checkProgress();
								}
							}, false, null);

							//Download Paper Photo
							downloadService.downloadPaperPhoto(currentPaper, new DownloaderService.HTTPDownloaderCallbackHelper() {
								@Override
								public void onFailed() {
									super.onFailed();
									failedCounter.incrementAndGet();
									checkProgress();
								}
								@Override
								public void onSuccessDownloaded(File loadedFile) {
									super.onSuccessDownloaded(loadedFile);
									successCounter.incrementAndGet();
									checkProgress();
								}
							}, false, null);	
						}
						
						// A zero total means every needed file was already cached, so there is
						// nothing new to fetch.
						if (totalCounter.get() == 0) {
							//No update, cancel
							onCancledBackgroundDownload(getString(R.string.background_no_update));
						} else {
							// The date list is stored only when something is being fetched;
							// checkProgress then re-evaluates against the final total.
							Commons.setDateList(ScheduledTaskService.this, newsList.items);
							checkProgress();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						// An empty list or a failed step ends the download as a failure.
						onCancledBackgroundDownload(getString(R.string.background_failed));
					}
				}
				
				// When successes equal the total, the total is set to -1 so no later call can
				// match either branch again, and parsing starts. If all downloads are done but
				// some failed, for example total 4, success 3, failed 1, the download is
				// cancelled. Otherwise it keeps waiting.
				public void checkProgress() {
					if (totalCounter.get() == successCounter.get()) {
						totalCounter.set(-1);
						fillZipContentToPreloadResult(preloadResult);
					} else if (totalCounter.get() == successCounter.get() + failedCounter.get()) {
						onCancledBackgroundDownload(getString(R.string.background_failed));
					}
				}
			});
		}
	}
	
	/**
	 * Runs on mThreadPool. A saved preload result for the cache folder is reused if one exists;
	 * otherwise the category zip is parsed. Each category's cache is then cleaned and reloaded.
	 * Errors during the prefill are only logged, while any other error is stored in exception.
	 */
	private void fillZipContentToPreloadResult(PreloadResult preloadResult) { 
		new AsyncTaskCompat<PreloadResult, Integer, PreloadResult>() {
			@Override
			protected PreloadResult doInBackground(PreloadResult... params) {
				PreloadResult preLoadResult = params[0];
				try {
					File cacheFile = Commons.getCacheFolderByCPubDate(ScheduledTaskService.this, preLoadResult.todayFiles);
					
					PreloadResult pResult = Commons.getPreloadResultByPath(cacheFile);
					if (pResult == null) {
						ZipTextFile mZipTextFile = new ZipTextFile(preLoadResult.categoriesZipFile, getResources());
						preLoadResult.pageIndexes = mZipTextFile.getNewsIndex();
						preLoadResult.categories = mZipTextFile.getCompactCategories();
					} else {
						// Copies the saved lists into new ArrayLists rather than sharing them with
						// the stored result.
						preLoadResult.pageIndexes = new ArrayList<>(pResult.pageIndexes);
						preLoadResult.categories = new ArrayList<CategoryContentParser.CategoryCompact>(pResult.categories);
					}
					
					try {
						//Prefill caching
						for (CategoryContentParser.CategoryCompact cc : preLoadResult.categories) {
							SectionGridFragment.cleanCategoryCache(ScheduledTaskService.this, preLoadResult.todayFiles, preLoadResult.categoriesZipFile, cc.zipPath);
							SectionGridFragment.loadCategoryWithCaching(ScheduledTaskService.this, preLoadResult.todayFiles, preLoadResult.categoriesZipFile, cc.zipPath);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} catch (Exception ex) {
					preLoadResult.exception = ex;
				}
				return params[0];
			}
			
			@Override
			protected void onPostExecute(PreloadResult result) {
				super.onPostExecute(result);
				// Success is judged only by having at least one category; a null or empty list
				// counts as a failure even when no exception was stored.
				if (result.categories != null && result.categories.size() > 0)
					onReceivedResult(result);
				else 
					onCancledBackgroundDownload(getString(R.string.background_failed));
			}				
		}.executeOnExecutor(mThreadPool, preloadResult);
	}
	
	private void showBackgroundDownloadNotification(String text, boolean onGoing) {
		showBackgroundDownloadNotification(text, onGoing, null);
	}
	
	private void showBackgroundDownloadNotification(String text, boolean onGoing, PendingIntent pendingIntent) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Without a caller-supplied intent, a tap sends a broadcast with a fixed action;
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for it.
		if (pendingIntent == null) {
			Intent startIntent = new Intent("com.raltavik.am730.notification.background.clicked");
			pendingIntent = PendingIntent.getBroadcast(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		notificationBuilder.setContentIntent(pendingIntent);
		
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setContentText(text);
		notificationBuilder.setOngoing(onGoing);
		
		// Cancels first, then posts with the same tag and id, so only one status notification
		// shows at a time.
		notificationManager.cancel(NOTIFICATION_BACKGROUND_DOWNLOAD_TAG, 0);
		notificationManager.notify(NOTIFICATION_BACKGROUND_DOWNLOAD_TAG, 0, notificationBuilder.build());		
	}
	
	/**
	 * Saves the result and posts a notification that is not ongoing and opens MainActivity for
	 * that paper's date. If saving or building the intent throws, the failure notification is
	 * shown instead.
	 */
	private void onReceivedResult(PreloadResult result) {
		try {
			Commons.savePreloadResultByDate(this, result);

			Intent startIntent = MainActivity.getStarterIntent(this, result.todayFiles);
			PendingIntent pi = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			showBackgroundDownloadNotification(getString(R.string.background_downloaded), false, pi);
			stopSelf();
		} catch (Exception ex) {
			ex.printStackTrace();
			onCancledBackgroundDownload(getString(R.string.background_failed));
		}
	}
	
	
	/**
	 * Shows the reason as a dismissible notification and stops the service; any error while doing
	 * so is only logged.
	 */
	private void onCancledBackgroundDownload(String reason) {
		try {
			showBackgroundDownloadNotification(reason, false);
			stopSelf();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void onCacheCleared() {
		stopSelf();
	}
}
