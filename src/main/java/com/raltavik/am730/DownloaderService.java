package com.raltavik.am730;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.raltavik.am730.parser.MobileNewsListParser;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.commons.controls.AsyncTaskCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A bound service that runs news-list and file downloads on its own thread pool. It tracks
 * in-flight downloads by URL and fans results out to every caller waiting on the same file.
 */
public class DownloaderService extends Service
{
    /**
     * Maps each URL to the File being written. It is used both as an in-progress marker and as the
     * monitor that duplicate requests wait on.
     */
    private Hashtable<String, File> downloadingItems = new Hashtable<String, File>();
    private Hashtable<String, AsyncTaskCompat> runningTasks = new Hashtable<String, AsyncTaskCompat>();
    /**
     * Maps queueName to the callbacks waiting for that notification-backed download.
     */
    private Hashtable<String, ArrayList<WeakReference<HTTPDownloaderCallback>>> downloadingNotificationQueue = new Hashtable<String, ArrayList<WeakReference<HTTPDownloaderCallback>>>();
    private ExecutorService mThreadPool;

    public class Binder extends android.os.Binder
    {
        public DownloaderService getService()
        {
            return DownloaderService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new Binder();
    }

    @SuppressLint("NewApi")
    public void downloadNewsList(final NewsListCallback newsListCallback)
    {
        AsyncTaskCompat<Object, Long, NewsList> task = new AsyncTaskCompat<Object, Long, MobileNewsListParser.NewsList>()
        {
            boolean isTimedOut = false;

            @Override
            protected NewsList doInBackground(Object... params)
            {
                try
                {
                    MobileNewsListParser mMobileNewsListParser = new MobileNewsListParser();
                    return mMobileNewsListParser.parse();
                }
                catch (SocketTimeoutException e)
                {
                    isTimedOut = true;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                newsListCallback.onCanceled();
                runningTasks.remove("DownloadNewsList");
            }

            @Override
            protected void onPostExecute(NewsList result)
            {
                super.onPostExecute(result);
                // A null result covers both a timeout and any other exception.
                // onConnectionTimedOut is sent in addition to onFailed, not instead of it.
                if (result != null)
                {
                    newsListCallback.onSuccess();
                    newsListCallback.onNewsCatelogReceived(result);
                }
                else
                {
                    if (isTimedOut)
                    {
                        newsListCallback.onConnectionTimedOut();
                    }
                    newsListCallback.onFailed();
                }
                runningTasks.remove("DownloadNewsList");
            }

        };
        // A single fixed key is used, so only the most recent news-list task can be looked up. An
        // earlier one still running is replaced in the map.
        runningTasks.put("DownloadNewsList", task);
        task.executeOnExecutor(mThreadPool, DownloaderService.this);
    }

    public File downloadHTTPContent(final Uri srcUri, final File destDir, final HTTPDownloaderCallback httpDownloaderCallback)
    {
        return downloadHTTPContent(srcUri, destDir, srcUri.getLastPathSegment(), httpDownloaderCallback);
    }

    public File downloadHTTPContent(final Uri srcUri, final File destDir, final String filename, final HTTPDownloaderCallback httpDownloaderCallback)
    {
        return downloadHTTPContent(srcUri, destDir, filename, false, httpDownloaderCallback);
    }

    public File downloadHTTPContent(final Uri srcUri, final File destDir, final String filename, final boolean useUpdatedResultOnly, final HTTPDownloaderCallback httpDownloaderCallback)
    {
        final File destFile;
        // A blank or null filename falls back to the URI's last path segment through the
        // three-argument overload. A URI with no last segment then reaches this branch again with
        // null.
        if (filename != null && filename.trim().length() > 0)
        {
            destFile = new File(destDir, filename);
            final String urlString = srcUri.toString();
            final File targetFile = destFile;
            AsyncTaskCompat<Uri, Long, File> task = new AsyncTaskCompat<Uri, Long, File>()
            {
                private boolean isTimedOut = false;

                @Override
                protected File doInBackground(Uri... params)
                {

                    try
                    {
                        URL url = new URL(urlString);
                        if (useUpdatedResultOnly && targetFile.exists())
                        {
                            HttpURLConnection urlConnectionHead = (HttpURLConnection) url.openConnection();
                            urlConnectionHead.setRequestMethod("HEAD");
                            long lastServerModified = urlConnectionHead.getLastModified();
                            if (lastServerModified <= targetFile.lastModified())
                            {
                                urlConnectionHead.disconnect();
                                return targetFile;
                            }
                        }
                        // Keyed by the full URL string. Two requests for the same URL with
                        // different target files still share the first request's File. Checked
                        // and registered in one step, so two tasks never both start it.
                        final File runningFile;
                        synchronized (downloadingItems)
                        {
                            runningFile = downloadingItems.get(urlString);
                            if (runningFile == null)
                            {
                                downloadingItems.put(urlString, targetFile);
                            }
                        }
                        if (runningFile == null)
                        {

                            File tempFile = null;
                            Random random = new Random();
                            // Picks a random "<int>.downloading" name in the target's folder that
                            // does not already exist. The partial download is written there, so
                            // the real target file is never left half-written.
                            while (tempFile == null || tempFile.exists())
                            {
                                tempFile = new File(targetFile.getParentFile(), String.format("%d.downloading", random.nextInt()));
                            }

                            // Checked before the output file is opened, so a task cancelled before
                            // it reached this point never creates a temporary file.
                            if (isCancelled())
                            {
                                throw new Exception("Canceled");
                            }

                            FileOutputStream fos = new FileOutputStream(tempFile);
                            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                            urlConnection.setReadTimeout(5000);
                            urlConnection.setConnectTimeout(5000);
                            try
                            {
                                long total = urlConnection.getContentLength();
                                long lastModified = urlConnection.getLastModified();

                                InputStream is = urlConnection.getInputStream();

                                // available() only reports what can be read without blocking. It
                                // is often 0 for a network stream, so it falls back to an
                                // 8192-byte buffer.
                                int bufferSize = is.available();
                                if (bufferSize <= 0)
                                {
                                    bufferSize = 8192;
                                }

                                byte[] buffer = new byte[bufferSize];
                                int count = 0;
                                long progress = 0;
                                long lastReportedTime = -1;

                                // Cancellation is checked between reads, so a cancelled task stops
                                // after the current buffer. The check below then throws, and the
                                // temporary file is deleted.
                                while (!isCancelled() && (count = is.read(buffer)) > 0)
                                {
                                    fos.write(buffer, 0, count);
                                    progress += count;
                                    // Throttles progress events to at most one per 500 ms. A chunk
                                    // that lands exactly on the total is not published here,
                                    // because the unconditional publish after the loop reports the
                                    // final value.
                                    if (System.currentTimeMillis() - 500 > lastReportedTime)
                                    {
                                        if (progress != total)
                                        {
                                            publishProgress(progress, total);
                                            lastReportedTime = System.currentTimeMillis();
                                        }
                                    }
                                }
                                publishProgress(progress, total);

                                is.close();

                                // A cancelled stream is incomplete even when the server sent no
                                // length to compare with.
                                if (isCancelled())
                                {
                                    throw new Exception("Canceled");
                                }

                                // A content length of -1 means the server sent none. In that case
                                // there is nothing to compare, and any stream that ends normally
                                // counts as complete.
                                if (total > 0)
                                {
                                    if (progress != total)
                                    {
                                        throw new Exception("Stream reading incompleted");
                                    }
                                }

                                // The temporary file is renamed to the target only after the byte
                                // count has been checked. A reader of targetFile therefore never
                                // sees a partial stream when the server sent a length.
                                tempFile.renameTo(targetFile);

                                // The file gets the server's Last-Modified time when one is sent
                                // (0 means absent). The HEAD comparison above uses this timestamp
                                // on later calls with useUpdatedResultOnly.
                                if (lastModified > 0)
                                {
                                    targetFile.setLastModified(lastModified);
                                }
                                return targetFile;
                            }
                            catch (Exception ex)
                            {
                                // Any failure after the temporary file was created removes it, so
                                // ".downloading" files do not build up in the cache folder. The
                                // exception is rethrown so the outer handlers can set isTimedOut
                                // or return null.
                                if (tempFile.exists())
                                {
                                    tempFile.delete();
                                }
                                throw ex;
                            }
                            finally
                            {
                                // Runs after the catch above has rethrown. The connection and the
                                // output stream are closed on both success and failure.
                                urlConnection.disconnect();
                                fos.close();
                            }
                        }
                        else
                        {
                            // Another task is already downloading this URL; wait until it finishes
                            File file = runningFile;
                            // A second request for a URL already in downloadingItems does not
                            // start another transfer. It blocks on the File object the first task
                            // registered and returns that same File once the first task has
                            // removed its entry and called notifyAll in its finally block.
                            synchronized (file)
                            {
                                while (downloadingItems.get(urlString) == file)
                                {
                                    file.wait();
                                }
                                return file;
                            }
                        }
                    }
                    catch (SocketTimeoutException ste)
                    {
                        isTimedOut = true;
                        ste.printStackTrace();
                        return null;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return null;
                    }
                    finally
                    {
                        // This runs on every exit path, whether success, failure, timeout or
                        // cancellation. The entry is removed so a later request for the same URL
                        // starts a new download, then threads waiting for this URL wake up.
                        synchronized (targetFile)
                        {
                            downloadingItems.remove(urlString);
                            targetFile.notifyAll();
                        }
                    }
                }

                @Override
                protected void onCancelled()
                {
                    super.onCancelled();
                    try
                    {
                        if (httpDownloaderCallback != null)
                        {
                            httpDownloaderCallback.onCanceled();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    runningTasks.remove(urlString);
                }

                @Override
                protected void onProgressUpdate(Long... values)
                {
                    super.onProgressUpdate(values);
                    try
                    {
                        if (httpDownloaderCallback != null)
                        {
                            httpDownloaderCallback.onProgressUpdate(values[0], values[1]);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                protected void onPostExecute(File result)
                {
                    super.onPostExecute(result);
                    try
                    {
                        if (httpDownloaderCallback != null)
                        {
                            if (result != null)
                            {
                                httpDownloaderCallback.onSuccessDownloaded(result);
                                httpDownloaderCallback.onSuccess();
                            }
                            else
                            {
                                if (isTimedOut)
                                {
                                    httpDownloaderCallback.onConnectionTimedOut();
                                }
                                httpDownloaderCallback.onFailed();
                            }
                        }
                        // runningTasks is cleared only on completion or cancellation.
                        // haveRunningTasks reports true until then.
                        runningTasks.remove(urlString);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            // The task is registered under its URL before it starts. isDownloadingPaperPhoto and
            // isDownloadingPaperThumbnail look up running downloads by that same key.
            runningTasks.put(urlString, task);
            task.executeOnExecutor(mThreadPool, srcUri);
            // The caller receives the task right after it is started, so it can cancel or track
            // it.
            if (httpDownloaderCallback != null)
            {
                httpDownloaderCallback.onAsyncTaskCreated(task);
            }
        }
        else
        {
            destFile = downloadHTTPContent(srcUri, destDir, httpDownloaderCallback);
        }
        return destFile;
    }

    public void downloadCoverImage(final CPDate date, final HTTPDownloaderCallback callback, boolean showBlockingNotification, PendingIntent pendingIntent)
    {
        downloadWithNotification("cover_image", date.CPubPage, getString(R.string.downloader_content_today_content), date, showBlockingNotification, pendingIntent, callback);
    }

    public void downloadZipText(final CPDate cpdate, final HTTPDownloaderCallback callback, boolean showBlockingNotification, PendingIntent pendingIntent)
    {
        downloadWithNotification("text_content.zip", cpdate.CZipText, getString(R.string.downloader_content_today_content), cpdate, showBlockingNotification, pendingIntent, callback);
    }

    public void downloadTextThumbnail(CPDate cpdate, final HTTPDownloaderCallback callback, boolean showBlockingNotification, PendingIntent pendingIntent)
    {
        downloadWithNotification("text_content_thumbnail.zip", cpdate.CZipPhoto1, getString(R.string.downloader_content_today_content), cpdate, showBlockingNotification, pendingIntent, callback);
    }

    public void downloadTextPhoto(CPDate cpdate, final HTTPDownloaderCallback callback, boolean showBlockingNotification, PendingIntent pendingIntent)
    {
        downloadWithNotification("text_content_photo.zip", cpdate.CZipPhoto2, getString(R.string.downloader_content_today_content), cpdate, showBlockingNotification, pendingIntent, callback);
    }

    public void downloadPaperPhoto(CPDate cpdate, final HTTPDownloaderCallback callback, boolean showBlockingNotification, PendingIntent pendingIntent)
    {
        String path = cpdate.CZipNewspaper2;
        downloadWithNotification("paper_full.zip", path, String.format("%s(%s)", getString(R.string.downloader_content_paper), cpdate.CIssueName), cpdate, showBlockingNotification, pendingIntent, callback);
    }

    /**
     * Returns the running task for this full paper archive, or null when none is
     * registered.
     */
    public AsyncTaskCompat isDownloadingPaperPhoto(CPDate cpdate)
    {
        return runningTasks.get(cpdate.CZipNewspaper2);
    }

    public AsyncTaskCompat isDownloadingPaperThumbnail(CPDate cpdate)
    {
        return runningTasks.get(cpdate.CZipNewspaper1);
    }
    
    public void downloadPaperThumbnail(CPDate cpdate, final HTTPDownloaderCallback callback, boolean showBlockingNotification, PendingIntent pendingIntent)
    {
        String path = cpdate.CZipNewspaper1;
        downloadWithNotification("paper_thumb.zip", path, getString(R.string.downloader_content_paper), cpdate, showBlockingNotification, pendingIntent, callback);
    }

    public void downloadWithNotification(final String filename, final String url, final String download_name, CPDate cacherCPDate, final boolean retainProgressNotification, final PendingIntent pendingIntent, final HTTPDownloaderCallback queuedCallback)
    {
        downloadWithNotification(filename, url, download_name, cacherCPDate, retainProgressNotification, pendingIntent, false, queuedCallback);
    }

    /**
     * This method is synchronized so that checking the queue and creating it happen as one step.
     * Two callers for the same queueName cannot both start a download.
     */
    public synchronized void downloadWithNotification(final String filename, final String url, final String download_name, CPDate cacherCPDate, final boolean retainProgressNotification, final PendingIntent pendingIntent, boolean useUpdatedResultOnly, final HTTPDownloaderCallback queuedCallback)
    {
        final File dateCacheBase = Commons.getCacheFolderByCPubDate(DownloaderService.this, cacherCPDate);
        final String queueName = String.format("%s-%s", dateCacheBase.getAbsolutePath(), filename);

        // Callers are grouped by cache folder plus filename. A second request while one is in
        // flight only adds its callback to the queue and reuses the first request's notification
        // and download.
        if (downloadingNotificationQueue.containsKey(queueName))
        {
            // Callbacks are held weakly, so a queued listener that has been garbage-collected is
            // skipped rather than kept alive by the service.
            downloadingNotificationQueue.get(queueName).add(new WeakReference<HTTPDownloaderCallback>(queuedCallback));
        }
        else
        {
            final ArrayList<WeakReference<HTTPDownloaderCallback>> callbackQueue = new ArrayList<WeakReference<HTTPDownloaderCallback>>();
            callbackQueue.add(new WeakReference<HTTPDownloaderCallback>(queuedCallback));
            downloadingNotificationQueue.put(queueName, callbackQueue);

            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloaderService.this);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.ic_launcher);
            String message = String.format(getString(R.string.downloader_format_downloading), download_name);
            builder.setContentText(message);
            builder.setOngoing(true);
            builder.setContentIntent(pendingIntent);

            // A notification is posted only when a PendingIntent was supplied. The earlier
            // notification under the same tag and id is cancelled first, so the ongoing
            // notification replaces it.
            if (pendingIntent != null)
            {
                // Every notification for this download uses queueName as its tag together with the
                // same id, so start, progress and end states replace each other in a single slot.
                nm.cancel(queueName, R.string.app_name);
                nm.notify(queueName, R.string.app_name, builder.build());
            }

            downloadHTTPContent(Uri.parse(url), dateCacheBase, filename, useUpdatedResultOnly, new HTTPDownloaderCallback()
            {
                @Override
                public void onSuccess()
                {
                    try
                    {
                        nm.cancel(queueName, R.string.app_name);

                        // When retainProgressNotification is true, the ongoing notification
                        // becomes a dismissible "finished" message. When it is false, the
                        // notification is simply removed.
                        if (retainProgressNotification)
                        {
                            String message = String.format(getString(R.string.downloader_format_finished), download_name);
                            builder.setOngoing(false);
                            builder.setContentText(message);
                            builder.setProgress(0, 0, false);
                            if (pendingIntent != null)
                            {
                                nm.notify(queueName, R.string.app_name, builder.build());
                            }
                        }

                        for (WeakReference<HTTPDownloaderCallback> callback : callbackQueue)
                        {
                            try
                            {
                                if (callback.get() != null)
                                {
                                    callback.get().onSuccess();
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailed()
                {
                    try
                    {
                        nm.cancel(queueName, R.string.app_name);
                        
                        if (retainProgressNotification)
                        {
                            String message = String.format(getString(R.string.downloader_format_failed), download_name);
                            builder.setOngoing(false);
                            builder.setContentText(message);
                            builder.setProgress(0, 0, false);
                            if (pendingIntent != null)
                            {
                                nm.notify(queueName, R.string.app_name, builder.build());
                            }
                        }

                        for (WeakReference<HTTPDownloaderCallback> callback : callbackQueue)
                        {
                            try
                            {
                                if (callback.get() != null)
                                {
                                    callback.get().onFailed();
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        // On failure the queue entry is dropped so the next request for the same
                        // file retries. Timeout only forwards the event, because onFailed always
                        // follows it.
                        downloadingNotificationQueue.remove(queueName);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onSuccessDownloaded(File file)
                {
                    try
                    {
                        for (WeakReference<HTTPDownloaderCallback> callback : callbackQueue)
                        {
                            try
                            {
                                if (callback.get() != null)
                                {
                                    callback.get().onSuccessDownloaded(file);
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        // The queue entry is removed here, before onSuccess runs.
                        // onSuccessDownloaded is always called first by the download task, so
                        // onSuccess still iterates the captured callbackQueue, but new requests
                        // after this point start a fresh download.
                        downloadingNotificationQueue.remove(queueName);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onProgressUpdate(long progress, long max)
                {
                    try
                    {
                        if (max > 0)
                        {
                            // Progress is scaled to a 0–1000 range for the notification bar. For
                            // example, 3 MB of 12 MB gives 1000*3/12 = 250. The multiplication is
                            // done in long before the cast.
                            int PROGRESS = (int) (1000 * progress / max);
                            builder.setProgress(1000, PROGRESS, false);
                        }
                        else
                        {
                            // When the total is unknown (0 or -1), the bar is switched to
                            // indeterminate mode.
                            builder.setProgress(0, 0, true);
                        }

                        // Progress notifications are re-posted only on API 14 and higher, and only
                        // when a PendingIntent was given. Callbacks still receive every update.
                        if (pendingIntent != null && Build.VERSION.SDK_INT >= 14)
                        {
                            nm.notify(queueName, R.string.app_name, builder.build());
                        }

                        for (WeakReference<HTTPDownloaderCallback> callback : callbackQueue)
                        {
                            try
                            {
                                if (callback.get() != null)
                                {
                                    callback.get().onProgressUpdate(progress, max);
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @SuppressLint("NewApi")
                @Override
                public void onAsyncTaskCreated(final AsyncTaskCompat asyncTask)
                {
                    if (queuedCallback != null)
                    {
                        queuedCallback.onAsyncTaskCreated(asyncTask);
                    }
                }

                @Override
                public void onCanceled()
                {
                    nm.cancel(queueName, R.string.app_name);

                    if (retainProgressNotification)
                    {
                        String message = String.format(getString(R.string.downloader_format_canceled), download_name);
                        builder.setOngoing(false);
                        builder.setContentText(message);
                        builder.setProgress(0, 0, false);
                        if (pendingIntent != null)
                        {
                            nm.notify(queueName, R.string.app_name, builder.build());
                        }
                    }

                    for (WeakReference<HTTPDownloaderCallback> callback : callbackQueue)
                    {
                        try
                        {
                            if (callback.get() != null)
                            {
                                callback.get().onCanceled();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    // Cancellation also clears the queue entry, so a later request can start the
                    // download again.
                    downloadingNotificationQueue.remove(queueName);
                }

                @Override
                public void onConnectionTimedOut()
                {
                    for (WeakReference<HTTPDownloaderCallback> callback : callbackQueue)
                    {
                        try
                        {
                            if (callback.get() != null)
                            {
                                callback.get().onConnectionTimedOut();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }

            });

        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All downloads share one fixed-size pool. Requests beyond the thread count queue behind
        // running ones, including tasks blocked waiting on a duplicate URL.
        mThreadPool = Executors.newFixedThreadPool(Commons.getOptimizedThreadCount());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public boolean haveRunningTasks()
    {
        return !runningTasks.isEmpty();
    }

    @SuppressWarnings("rawtypes")
    public void cancelAllTasks()
    {
        Enumeration<AsyncTaskCompat> tasks = runningTasks.elements();
        while (tasks.hasMoreElements())
        {
            // cancel(false) does not interrupt threads. Downloads stop at their next isCancelled
            // check, and blocked waiters keep waiting until the owning task finishes.
            tasks.nextElement().cancel(false);
        }
    }

    /**
     * Callbacks are called on the thread where AsyncTaskCompat delivers results. On failure,
     * onConnectionTimedOut may come before onFailed.
     */
    public interface DownloaderCallback
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onAsyncTaskCreated(AsyncTaskCompat asyncTask);

        void onSuccess();

        void onFailed();

        void onCanceled();

        void onConnectionTimedOut();
    }

    public interface HTTPDownloaderCallback extends DownloaderCallback
    {
        void onProgressUpdate(long progress, long length);

        void onSuccessDownloaded(File file);
    }

    /**
     * No-op implementation, so callers can override only the events they need.
     */
    public static class DownloaderCallbackHelper implements DownloaderCallback
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onAsyncTaskCreated(AsyncTaskCompat asyncTask)
        {

        }

        @Override
        public void onSuccess()
        {

        }

        @Override
        public void onFailed()
        {

        }

        @Override
        public void onCanceled()
        {

        }

        @Override
        public void onConnectionTimedOut()
        {

        }
    }

    public static class HTTPDownloaderCallbackHelper implements HTTPDownloaderCallback
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onAsyncTaskCreated(AsyncTaskCompat asyncTask)
        {

        }

        @Override
        public void onSuccess()
        {

        }

        @Override
        public void onFailed()
        {

        }

        @Override
        public void onProgressUpdate(long progress, long length)
        {

        }

        @Override
        public void onSuccessDownloaded(File file)
        {

        }

        @Override
        public void onCanceled()
        {

        }

        @Override
        public void onConnectionTimedOut()
        {

        }

    }

    public interface NewsListCallback extends DownloaderCallback
    {
        void onNewsCatelogReceived(NewsList list);
    }

    public static class NewsListCallbackHelper implements NewsListCallback
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onAsyncTaskCreated(AsyncTaskCompat asyncTask)
        {

        }

        @Override
        public void onSuccess()
        {

        }

        @Override
        public void onFailed()
        {

        }

        @Override
        public void onNewsCatelogReceived(NewsList list)
        {

        }

        @Override
        public void onCanceled()
        {

        }

        @Override
        public void onConnectionTimedOut()
        {

        }
    }
}
