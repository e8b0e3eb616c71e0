/*
 * Runs the app's launch screen: it binds to DownloaderService, fetches the news list, and either
 * reuses the cached preload result for the current date or downloads that date's cover image and
 * zipped text, then parses the zip and hands the result to SplashActivity before finishing the
 * activity. The fragment-level preloadResult is filled in stages (date, zip file, page indexes,
 * categories or exception) by the download callbacks and the parse task. Background work for
 * parsing and the in-house ad image runs on one shared thread pool. Every failure path ends in a
 * dialog whose dismissal finishes the activity, unless cached content can be used instead.
 */
package com.raltavik.am730.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavik.am730.Commons;
import com.raltavik.am730.DownloaderService;
import com.raltavik.am730.R;
import com.raltavik.am730.SplashActivity;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.fileinterpretor.ZipTextFile;
import com.raltavik.am730.parser.CategoryContentParser;
import com.raltavik.am730.parser.MobileNewsListParser;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.am730.parser.PreloadResult;
import com.raltavik.commons.controls.AsyncTaskCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The instance is retained across activity recreation, so its fields (pool, service connection,
 * bitmap, preloadResult) outlive any single view.
 */
public class SplashFragment extends Fragment {

    private TextView txtMessage;
    /**
     * Shared by the ad loader and the zip parser; created once per instance and shut down in
     * onDestroy.
     */
    private ExecutorService mThreadPool;
    /**
     * Non-null after the first bind, which stops a recreated view from binding and starting the
     * load a second time.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Filled step by step across the load; the local variable of the same name inside
     * onNewsCatelogReceived shadows it there.
     */
    final private PreloadResult preloadResult = new PreloadResult();
    final private String LAST_MESSAGE_KEY = "LastMessage";
    /**
     * Kept so a recreated view can show the ad without reloading it; recycled in onDestroy.
     */
    private Bitmap bitmapInHouseAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_splash, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retaining the instance keeps in-flight download callbacks pointing at this fragment
        // across rotation; onDestroy then runs only when the fragment is finally removed.
        setRetainInstance(true);

        // init thread pool
        {
            if (mThreadPool == null) {
                mThreadPool = Executors.newFixedThreadPool(Commons.getOptimizedThreadCount());
            }
        }
        
        // The text of the old TextView is read before the new view replaces it, so a progress
        // message shown before recreation carries over to the new view.
        CharSequence lastMessage = null;
        if (txtMessage != null)
            lastMessage = txtMessage.getText();

        txtMessage = (TextView) view.findViewById(R.id.txtMessage);
        AsyncImageView aimgInHouseAd = (AsyncImageView)view.findViewById(R.id.aimgInHouseAd);
        {            
            aimgInHouseAd.setAsyncTargetDensity(getResources().getInteger(R.integer.content_image_density));
            // A recycled bitmap cannot be drawn, so it is only reused if still live; it animates
            // only on a fresh start (no saved state), not when the view is recreated.
            if (bitmapInHouseAd != null && !bitmapInHouseAd.isRecycled())
                setImageViewSlideIn(aimgInHouseAd, bitmapInHouseAd, savedInstanceState == null);
            else {
                String KEY = "InHouseAd";
                File inHouseAdFile = Commons.getInHouseAdPath(getActivity());
                loadInHouseAd(aimgInHouseAd, KEY, inHouseAdFile);
            }
        }

        if (lastMessage != null)
            txtMessage.setText(lastMessage);

        // The connection is used only to get the service object and start the load, so it unbinds
        // right after.
        if (mServiceConnection == null) {
            Intent serviceIntent = new Intent(getActivity(), DownloaderService.class);
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        DownloaderService.Binder binder = (DownloaderService.Binder) service;
                        startLoaderThread(binder.getService());
                        getActivity().unbindService(mServiceConnection);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is
            // called later, not inside this call.
            getActivity().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The anonymous callback object carries the per-load state that the list callback and both
     * file download callbacks share.
     */
    private void startLoaderThread(final DownloaderService downloaderService) {
        // Used to keep the splash visible at least 750 ms when cached content is shown.
        final long startTime = System.currentTimeMillis(); 
        downloaderService.downloadNewsList(new DownloaderService.NewsListCallbackHelper() {
            // Set by the cover-image and zip-text callbacks; together with the two failure flags
            // they tell checkprogress when both downloads are done.
            File catFile = null;
            File coverPageFile = null;
            // Set by a timeout in the list request or in either file download; it only selects the
            // error message.
            boolean isSocketTimedOut = false;
            boolean failedZipText = false;
            boolean failedCoverImage = false;

            @Override
            public void onConnectionTimedOut() {
                super.onConnectionTimedOut();
                isSocketTimedOut = true;
            }

            @Override
            public void onFailed() {
                // Later checks override earlier ones: no active network replaces the default, and
                // a timeout replaces both.
                int messageID = R.string.check_update_failed;
                try {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) getActivity()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (mConnectivityManager.getActiveNetworkInfo() == null)
                        messageID = R.string.error_no_network_connection;

                    if (isSocketTimedOut)
                        messageID = R.string.error_socket_timeout;

                    // Tries the cached result for the current date first; the dialog with
                    // messageID appears only if there is none.
                    failedUseCacheInstead(messageID);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNewsCatelogReceived(MobileNewsListParser.NewsList newsList) {
                try {
                    // get the server CP Date object
                    MobileNewsListParser.NewsList.CPDate serverCPDate = newsList.items.get(0);

                    // The stored list from the previous run; its first entry is the server date
                    // seen last time.
                    ArrayList<MobileNewsListParser.NewsList.CPDate> dateList = Commons.getDateList(getActivity());

                    MobileNewsListParser.NewsList.CPDate lastServerDate = null;
                    if (dateList != null && dateList.size() > 0)
                        lastServerDate = dateList.get(0);

                    if (lastServerDate != null) {
                        performScheduledClearCache(getActivity(), lastServerDate, serverCPDate);
                    }

                    // Text is downloaded when no earlier date is known or the server's
                    // modification time is newer; for example stored 08:00 and server 09:00 gives
                    // true, while equal times give false and the cache is tried.
                    boolean IsGoDownloadText = lastServerDate == null ? true : lastServerDate
                            .getLastModifiy().before(serverCPDate.getLastModifiy());

                    // The hosting activity must implement DateProvider; otherwise the cast throws
                    // and the catch below falls back to onFailed.
                    DateProvider mDateProvider = (DateProvider) getActivity();

                    // fall back to the server CP Date when the activity holds none
                    CPDate localCPDate = mDateProvider.getCPDate();
                    if (localCPDate == null)
                        localCPDate = serverCPDate;

                    // When the cache folder yields no result this stays null, so the download
                    // branch runs even though the server has nothing new.
                    PreloadResult preloadResult = IsGoDownloadText ? null : Commons
                            .getPreloadResultByPath(Commons.getCacheFolderByCPubDate(getActivity(), localCPDate));

                    // Saved now so the next launch compares against this list.
                    Commons.setDateList(getActivity(), (ArrayList<MobileNewsListParser.NewsList.CPDate>) newsList.items);

                    if (preloadResult != null) {
                        txtMessage.setText(R.string.loading_stage_no_update_use_downloaded);
                        // The no-argument Handler binds to the looper of the thread running this
                        // callback and delivers the cached result there.
                        final Handler handler = new Handler() {

                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                onReceivedResult((PreloadResult) msg.obj);
                            }

                        };

                        // Example: if 300 ms have passed, the message is delayed 450 ms so the
                        // splash shows for 750 ms in total.
                        final long elpasedTime = System.currentTimeMillis() - startTime;
                        if (elpasedTime < 750)
                            handler.sendMessageDelayed(handler.obtainMessage(0, preloadResult), 750 - elpasedTime);
                        else
                            handler.sendMessage(handler.obtainMessage(0, preloadResult));
                    } else {
                        txtMessage.setText(R.string.loading_stage_downloading);

                        File todayCacheBase = Commons.getCacheFolderByCPubDate(getActivity(), localCPDate);
                        // The folder for the date being downloaded is cleared before the download,
                        // so no stale files mix with the new ones.
                        SplashFragment.deleteFileRecursive(todayCacheBase);

                        // Recorded on the shared result so the parse step and SplashActivity know
                        // which date's files are in use.
                        SplashFragment.this.preloadResult.todayFiles = localCPDate;
                        // Both downloads are requested one after the other and may finish in any
                        // order; each completion goes through checkprogress. Whether the fragment
                        // is visible and a PendingIntent for the activity's own intent are passed
                        // to the service.
                        downloaderService.downloadCoverImage(localCPDate, new DownloaderService.HTTPDownloaderCallbackHelper() {

                            @Override
                            public void onConnectionTimedOut() {
                                super.onConnectionTimedOut();
                                isSocketTimedOut = true;
                            }

                            @Override
                            public void onFailed() {
                                // Marks this download as finished-with-failure so checkprogress
                                // can tell when both are done.
                                failedCoverImage = true;
                                checkprogress();
                            }

                            @Override
                            public void onSuccessDownloaded(File file) {
                                coverPageFile = file;
                                checkprogress();
                            }
                        }, !isVisible(), PendingIntent.getActivity(getActivity(), 0, getActivity().getIntent(), 0));

                        downloaderService.downloadZipText(localCPDate, new DownloaderService.HTTPDownloaderCallbackHelper() {

                            @Override
                            public void onConnectionTimedOut() {
                                super.onConnectionTimedOut();
                                isSocketTimedOut = true;
                            }

                            @Override
                            public void onFailed() {
                                failedZipText = true;
                                checkprogress();
                            }

                            @Override
                            public void onSuccessDownloaded(File file) {
                                catFile = file;
                                checkprogress();
                            }
                        }, !isVisible(), PendingIntent.getActivity(getActivity(), 0, getActivity().getIntent(), 0));
                    }
                } catch (Exception ex) {
                    // Any error while handling the list, including a bad cast or an empty list,
                    // goes through the same fallback as a failed request.
                    ex.printStackTrace();
                    onFailed();
                }
            }

            // Runs on each completion: it parses only when both files are present, and it reports
            // a failure once, when both downloads have finished and one of them failed.
            private void checkprogress() {
                if (catFile != null && coverPageFile != null) {
                    // Stored before parsing because the parse task's cache-cleaning loop reads
                    // categoriesZipFile.
                    preloadResult.categoriesZipFile = catFile;
                    onDownloadedZipCat(catFile);
                } else if ((catFile != null || failedZipText) && (coverPageFile != null || failedCoverImage)) {

                    try {
                        txtMessage.setText(R.string.download_today_content_failed);

                        int messageID = R.string.error_download_error;
                        // A timeout in any of the requests takes precedence over the general
                        // download error.
                        if (isSocketTimedOut)
                            messageID = R.string.error_socket_timeout;

                        notifyLoaderFailed(messageID);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Uses the date held by the activity, else the first stored server date, to find
            // cached content; with neither date or no cached result, the error dialog is shown.
            private void failedUseCacheInstead(int messageID) {

                PreloadResult preloadResult = null;
                try {
                    DateProvider mDateProvider = (DateProvider) getActivity();
                    CPDate localCPDate = mDateProvider.getCPDate();
                    if (localCPDate == null) {
                        ArrayList<MobileNewsListParser.NewsList.CPDate> dateList = Commons.getDateList(getActivity());
                        if (dateList != null && dateList.size() > 0)
                            localCPDate = dateList.get(0);
                    }

                    if (localCPDate != null)
                        preloadResult = Commons.getPreloadResultByPath(Commons.getCacheFolderByCPubDate(getActivity(),
                                localCPDate));

                    if (preloadResult == null)
                        notifyLoaderFailed(messageID);
                    else
                        onReceivedResult(preloadResult);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Shows the message both in the status text and in a dialog; dismissing the dialog by
            // any means finishes the activity.
            private void notifyLoaderFailed(int messageID) {
                txtMessage.setText(messageID);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(messageID);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dismiss listener also fires after the OK button's dismiss call, so every way
                // out of the dialog finishes the activity.
                builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
            }
        });
    }

    /**
     * Parses the downloaded zip off the main thread on the shared pool; results go into the
     * fragment's preloadResult rather than the task's return value.
     */
    private void onDownloadedZipCat(File file) {
        txtMessage.setText(R.string.loading_stage_parsing_somedate);
        new AsyncTaskCompat<File, Integer, Object>() {

            @Override
            protected Object doInBackground(File... params) {
                try {
                    ZipTextFile mZipTextFile = new ZipTextFile(params[0], getResources());

                    try {
                        // A failure to read page indexes is tolerated; loading continues with the
                        // categories.
                        preloadResult.pageIndexes = mZipTextFile.getNewsIndex();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // An exception here, or a null list reaching the loop below, is stored in
                    // preloadResult.exception and reported in onPostExecute.
                    preloadResult.categories = mZipTextFile.getCompactCategories();

                    // Clean old category cache for new download 
                    for (CategoryContentParser.CategoryCompact categoryCompact : preloadResult.categories) {
                        SectionGridFragment.cleanCategoryCache(getActivity(), preloadResult.todayFiles, preloadResult.categoriesZipFile,
                                categoryCompact.zipPath);
                    }

                } catch (Exception ex) {
                    preloadResult.exception = ex;
                }
                // The return value is unused; onPostExecute reads the shared preloadResult.
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Only a non-empty category list moves forward; a parse error is shown and ends the
                // launch. An empty list without an exception leaves the splash on screen with no
                // message.
                if (preloadResult.categories != null && preloadResult.categories.size() > 0)
                    onReceivedResult(preloadResult);
                else if (preloadResult != null && preloadResult.exception != null) {
                    Log.d("Error am730", "" + preloadResult.exception.getLocalizedMessage());
                    onReceivedResult(preloadResult);
                }

            }

        }.executeOnExecutor(mThreadPool, file);
    }

    /**
     * Ends the launch either way: an error dialog that finishes the activity on dismissal, or
     * saving the result and moving on to the next page.
     */
    private void onReceivedResult(PreloadResult result) {
        
        // Delayed or late callbacks may arrive after the activity is gone; they are dropped here.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // A null result shows the generic network message; a result carrying an exception shows
        // that exception's message.
        if (result == null || result.exception != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (result == null)
                builder.setMessage(R.string.network_failure);
            else
                builder.setMessage(result.exception.getMessage());

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    getActivity().finish();
                }
            });
        } else {
            
            try {
                // The result is saved before navigating; the finally block finishes the splash
                // activity even if saving or navigation throws.
                Commons.savePreloadResultByDate(getActivity(), result);
                ((SplashActivity) getActivity()).goToNextPage(result.todayFiles);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bitmapInHouseAd != null) {
            // Recycling frees the pixel memory; the field is cleared because a recycled bitmap
            // cannot be drawn again.
            bitmapInHouseAd.recycle();
            bitmapInHouseAd = null;
        }

        if (mThreadPool != null) {
            // shutdown lets queued tasks finish but refuses new ones, and the field is cleared so
            // the pool is not used again.
            mThreadPool.shutdown();
            mThreadPool = null;
        }
    }

    /**
     * Decodes the ad from the local file, then sends a HEAD request for the server's Last-Modified
     * time and downloads a new copy when the server is newer than the stored time or no local
     * bitmap was decoded.
     */
    private void loadInHouseAd(final AsyncImageView imageview, String key, final File file) {
        
        new AsyncTaskCompat<Void, Void, Bitmap>(){

            // Preference key holding the server Last-Modified time of the last downloaded ad.
            final static String PREFERENCE_TAG = "LastInHouseAdsModified";
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap result = null;
                try {
                    
                    if (file.exists())
                    {
                        FileInputStream fis = new FileInputStream(file);
                        result = BitmapFactory.decodeStream(fis);
                        fis.close();
                    }
                    SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Defaults to 0, so on the first run any positive server time triggers a
                    // download.
                    long lastModified = sharedPreference.getLong(PREFERENCE_TAG, 0);
                    URL url = new URL(Commons.getServerURL("http://apps.newsportal.example/ad/mobile_house_ad.png"));
                    HttpURLConnection urlConnectionHead = (HttpURLConnection) url.openConnection();
                    urlConnectionHead.setRequestMethod("HEAD");
                    // HttpURLConnection returns 0 when the header is missing; then only a missing
                    // or undecodable local image causes a download.
                    long lastServerModified = urlConnectionHead.getLastModified();
                    
                    // Example: stored 1000 and server 2000 downloads; stored 2000 and server 2000
                    // keeps the local bitmap unless it failed to decode.
                    if (lastServerModified > lastModified || result == null)
                    {
                        HttpURLConnection urlConnectionGet = (HttpURLConnection) url.openConnection();
                        
                        // Writing to a temporary file in the same folder and renaming it
                        // afterwards keeps a partial download from overwriting the ad file.
                        File tempFile = new File(file.getParent(), "inhouse_temp");
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        InputStream is = urlConnectionGet.getInputStream();
                        
                        byte[] buffer = new byte[8192];
                        int k;
                        while ((k = is.read(buffer)) != -1)
                            fos.write(buffer, 0, k);

                        fos.flush();
                        fos.close();
                        urlConnectionGet.disconnect();
                        
                        tempFile.renameTo(file);
                        // The new time is saved only after the file has been written and renamed.
                        sharedPreference.edit().putLong(PREFERENCE_TAG, lastServerModified).apply();
                        
                        // reload the file
                        FileInputStream fis = new FileInputStream(file);
                        result = BitmapFactory.decodeStream(fis);
                        fis.close();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including the HEAD request, discards a bitmap already decoded
                    // from the local file, so the view receives null.
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                try {
                    // Kept so a recreated view can reuse it without loading again.
                    bitmapInHouseAd = result;
                    setImageViewSlideIn(imageview, result, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
        }.executeOnExecutor(mThreadPool);
    }

    /**
     * With animation, the image slides down from one view height above into place over 500 ms;
     * without it, the image appears at once.
     */
    public void setImageViewSlideIn(ImageView imageView, Bitmap bitmap, boolean useAnimation) {

        if (useAnimation) {
            // A fromY of -1 relative to self starts the image exactly its own height above its
            // final position.
            TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);

            // Hidden while the bitmap and animation are attached so the unanimated image does not
            // flash before the slide.
            imageView.setVisibility(View.INVISIBLE);
            imageView.setImageBitmap(bitmap);
            imageView.setAnimation(ta);
            ta.setDuration(500);
            ta.start();
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
        }
    }
    
    /**
     * Uses the first stored server date as the previous date, or none if the list is empty, which
     * skips clearing.
     */
    public static void performScheduledClearCache(Context context, CPDate currentDate)
    {
        ArrayList<MobileNewsListParser.NewsList.CPDate> dateList = Commons.getDateList(context);

        MobileNewsListParser.NewsList.CPDate lastServerDate = null;
        if (dateList != null && dateList.size() > 0)
            lastServerDate = dateList.get(0);
        
        performScheduledClearCache(context, lastServerDate, currentDate);
    }
    
    /**
     * Clears cached subfolders once the current date falls in a later week than the previous
     * server date and the user has enabled scheduled clearing.
     */
    public static void performScheduledClearCache(Context context, CPDate lastServerDate, CPDate currentDate)
    {
        if (lastServerDate != null) {
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(lastServerDate.getLastModifiy());
                final int lastServerYear = calendar.get(Calendar.YEAR);
                final int lastServerWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                // Year and week are combined so weeks compare across years; for example year 10
                // week 52 gives 1052 and year 11 week 1 gives 1101, which is larger.
                final int lastServerWeekFactor = lastServerYear * 100 + lastServerWeek;

                calendar.setTime(currentDate.getLastModifiy());
                final int currentYear = calendar.get(Calendar.YEAR);
                final int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                final int currentWeekFactor = currentYear * 100 + currentWeek;

                if (currentWeekFactor > lastServerWeekFactor) // performing schedule clear cache when in new week
                {
                    SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean isScheduledclearCacheEnabled = mSharedPreferences.getBoolean(
                            context.getString(R.string.key_scheduled_clear_cache_enabled), false);
                    // The preference defaults to false, so clearing happens only after the user
                    // turns it on.
                    if (isScheduledclearCacheEnabled) {

                        // Only subdirectories are removed; plain files at the top of the cache
                        // directory stay.
                        for (File file : context.getCacheDir().listFiles()) {
                            if (file.isDirectory())
                                SplashFragment.deleteFileRecursive(file);
                        }

                        File externalCacheDir = context.getExternalCacheDir();
                        // external storage may be unavailable
                        if (externalCacheDir != null) {
                            for (File file : externalCacheDir.listFiles()) {
                                if (file.isDirectory())
                                    SplashFragment.deleteFileRecursive(file);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has entries.
     */
    public static void deleteFileRecursive(File file)
    {
        if (file.isDirectory())
        {
            for (File innerFile : file.listFiles()) {
                deleteFileRecursive(innerFile);
            }
            file.delete();
        }
        else
            file.delete();
    }

}
