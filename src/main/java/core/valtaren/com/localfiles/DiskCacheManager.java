/*
 * Turns image requests into AsyncTasks, reading from DiskCache when the file is listed and
 * otherwise downloading, storing and decoding the image. Results reach callers only through
 * DiskCache listeners, paired with the caller's tag. start runs the directory scan first, and
 * until it completes every request waits in mPendingTasks. New tasks start only while fewer than
 * four are counted as running, and each finishing task's onPostExecute starts the next queued one.
 * A repeat request for a URL already in mRequestedUrls waits behind it and gets the first
 * request's bitmap when that one finishes.
 */
package core.valtaren.com.localfiles;

import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import core.valtaren.com.network.ImageDownloader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DiskCacheManager {

    /**
     * Gives the queue one type for all three task kinds; URL and tag are what purging and
     * completion matching compare.
     */
    interface DiskCacheTask {
        public void executeTask();

        public String getImageUrl();

        public Object getTag();
    }

    /**
     * Limit checked against mRunningTasks in addTask before starting a task directly.
     */
    private final static int MAX_TASKS = 4;

    // Buffer size for the download stream
    private static final int IO_BUFFER_SIZE = 64 * 1024;
    private static final String TAG = "Valtaren.ImageDiskCacheManager";
    private static DiskCacheManager sInstance;
    /**
     * FIFO queue; taskComplete takes from its head.
     */
    private LinkedList<DiskCacheTask> mPendingTasks = new LinkedList<DiskCacheTask>();
    /**
     * URLs with a load or download queued or running; a second request for one is delayed instead
     * of starting new work.
     */
    private Set<String> mRequestedUrls = new HashSet<String>();
    /**
     * Incremented in runTask and decremented in taskComplete; the initialization task counts too.
     */
    private int mRunningTasks;

    /**
     * Drops only queued tasks; running ones still finish and call taskComplete. URLs of running
     * tasks are forgotten as well, so a new request for one starts fresh work.
     */
    private void purgePendingTasks() {
        mPendingTasks.clear();
        mRequestedUrls.clear();
    }

    /**
     * Tags are compared by identity. A task with a null URL never matches. Once a task is removed
     * the URL counts as not requested, so the next fetch for it starts its own load or download.
     */
    private void purgePendingTasks(String imageUrl, Object tag) {
        ListIterator<DiskCacheTask> it = mPendingTasks.listIterator();
        while (it.hasNext()) {
            DiskCacheTask task = it.next();
            String taskImageUrl = task.getImageUrl();
            Object taskTag = task.getTag();
            // imageUrl must be non-null here, since equals is called on it.
            if (imageUrl.equals(taskImageUrl)
                    && taskTag == tag) {
                it.remove();
                mRequestedUrls.remove(imageUrl);
            }
        }
    }

    /**
     * Runs DiskCache.initialize off the main thread; its null URL and tag mean no purge or
     * completion match ever picks it.
     */
    private class InitializeCacheTask extends AsyncTask<Void, Void, Void> implements
            DiskCacheTask {

        @Override
        protected Void doInBackground(Void... arg0) {
            DiskCache.getInstance().initialize();
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Starts just one queued task; the rest start one per later completion.
            taskComplete();
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public Object getTag() {
            return null;
        }

        @Override
        public void executeTask() {
            execute();
        }
    }

    /**
     * Reads a bitmap already listed in the disk cache, under the name derived from its URL.
     */
    private class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> implements DiskCacheTask {

        private String mUrl;
        private Object mTag;

        LoadBitmapTask(String url, Object tag) {
            mUrl = url;
            mTag = tag;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            String imageName = ImageDownloader.getImageName(mUrl);
            // Refreshes the file's modification time before decoding it.
            DiskCache.getInstance().updateTime(imageName);
            return DiskCache.getInstance().getImage(imageName);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result notifies no listener here, but taskComplete still hands null to any
            // requests waiting on this URL.
            if (!isCancelled() && bitmap != null) {
                DiskCache.getInstance().notifyImageCached(mUrl, bitmap, mTag);
            }
            taskComplete(mUrl, bitmap);
        }

        @Override
        protected void onCancelled() {
            Log.w(TAG, "LoadBitmapTask cancelled " + mUrl);
            super.onCancelled();
        }

        @Override
        public String getImageUrl() {
            return mUrl;
        }

        @Override
        public Object getTag() {
            return mTag;
        }

        @Override
        public void executeTask() {
            execute();
        }
    }

    /**
     * Downloads an image, stores it in the disk cache and decodes it.
     */
    private class BitmapDownloaderTask extends AsyncTask<Void, Void, Bitmap> implements
            DiskCacheTask {

        private String mUrl;
        private Object mTag;
        private String mName;

        public BitmapDownloaderTask(String url, Object tag) {
            mUrl = url;
            // The same name derivation getImage uses for containsFile, so the stored file is found
            // on the next request.
            mName = ImageDownloader.getImageName(url);
            mTag = tag;
        }

        private Bitmap downloadBitmap() {
            // A fresh client per download, closed in the outer finally whatever happens.
            AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
            final HttpGet getRequest = new HttpGet(mUrl);

            try {
                HttpResponse response = client.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 yields null without reading the body.
                if (statusCode != HttpStatus.SC_OK) {
                    Log.w(TAG, "Error " + statusCode + " while retrieving bitmap from " + mUrl);
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                // The body is skipped if the task was cancelled while the request ran.
                if (entity != null && !isCancelled()) {
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    
                    try {
                        inputStream = entity.getContent();
                        // The whole body is buffered in memory before decoding.
                        outputStream = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
                        DiskCache.copy(inputStream, outputStream);
                        // Needed so bytes still held by the BufferedOutputStream reach dataStream
                        // before decodeStream calls toByteArray.
                        outputStream.flush();

                        if (!isCancelled()) {
                            // Returns the possibly downsampled bitmap; the finally block still
                            // closes the streams and consumes the entity.
                            return DiskCache.decodeStream(dataStream);
                        }
                        Log.w(TAG, "downloadBitmap cancelled " + mUrl);

                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "[downloadBitmap] OutOfMemoryError: " + (e.getMessage() !=null ? e.getMessage() : ""));
                        e.printStackTrace();

                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        dataStream.close();
                        // Consuming the entity releases the connection.
                        entity.consumeContent();
                    }
                }

            } catch (IOException e) {
                // Aborting drops the connection after a failure.
                getRequest.abort();
                Log.e(TAG, "I/O error while retrieving bitmap from " + mUrl, e);

            } catch (IllegalStateException e) {
                getRequest.abort();
                Log.e(TAG, "Incorrect URL: " + mUrl);

            } catch (Exception e) {
                getRequest.abort();
                Log.e(TAG, "Error while retrieving bitmap from " + mUrl, e);

            } finally {
                client.close();
            }

            // Reached after cancellation, a non-OK entity, running out of memory or any caught
            // exception.
            Log.e(TAG, "downloadBitmap returning null");

            return null;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on the background thread; what is cached is this decoded, possibly downsampled
            // bitmap re-compressed, not the downloaded bytes.
            final Bitmap bitmap = downloadBitmap();

            try {
                if (!isCancelled() && bitmap != null) {
                    // A write failure is only logged; the bitmap is still returned and delivered.
                    DiskCache.getInstance().addImageToDiskCache(mName, bitmap);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error writing bitmap for " + mUrl, e);
                e.printStackTrace();
            }
            return bitmap;
        }

        // Once the image is downloaded, notifies the cache listeners
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!isCancelled() && bitmap != null) {
                DiskCache.getInstance().notifyImageCached(mUrl, bitmap, mTag);
                mRequestedUrls.remove(mUrl);
            }
            taskComplete(mUrl, bitmap);
        }

        @Override
        protected void onCancelled() {
            Log.w(TAG, "BitmapDownloaderTask cancelled " + mUrl);
            super.onCancelled();
        }

        @Override
        public String getImageUrl() {
            return mUrl;
        }

        @Override
        public Object getTag() {
            return mTag;
        }

        @Override
        public void executeTask() {
            execute();
        }
    }

    /**
     * Replaces any earlier instance. DiskCache.create must already have run, because the task
     * calls DiskCache.getInstance().initialize().
     */
    static void start() {
        sInstance = new DiskCacheManager();
        DiskCacheManager.sInstance.runTask(sInstance.new InitializeCacheTask());
    }

    /**
     * The count goes up before execute, so it covers the task right away.
     */
    private void runTask(DiskCacheTask task) {
        mRunningTasks++;
        task.executeTask();
    }

    /**
     * Waits behind the queue, after the earlier request for the same URL, which may still be
     * running; that request's taskComplete hands this task its bitmap.
     */
    private void addTaskDelayed(DiskCacheTask task) {
        // Ignores MAX_TASKS; if this task reaches the queue head before its URL finishes,
        // taskComplete starts it as an ordinary disk load.
        mPendingTasks.add(task);
    }

    private void addTask(DiskCacheTask task) {
        // Until the scan finishes, every task waits, whatever the running count.
        if (DiskCache.getInstance().isInitialized()) {
            // initialized, no wait
            if (mRunningTasks >= MAX_TASKS) {
                mPendingTasks.add(task);
            } else {
                runTask(task);
            }
        } else
            // not initialized, always wait until initialized
            mPendingTasks.add(task);
    }

    /**
     * Starts at most one queued task per completion, which keeps the running count at or under its
     * previous value.
     */
    private void taskComplete() {
        mRunningTasks--;

        DiskCacheTask task = mPendingTasks.poll();
        if (task != null) {
            this.runTask(task);
        }
    }

    /**
     * Example: a download for URL A is running and two more requests for A with tags t1 and t2 are
     * queued; when A finishes, both are removed, listeners get (A, bitmap, t1) and (A, bitmap,
     * t2), and one other queued task starts.
     */
    private void taskComplete(String finishedUrl, Bitmap finishedBitmap) {

        ListIterator<DiskCacheTask> it = mPendingTasks.listIterator();
        while (it.hasNext()) {
            DiskCacheTask task = it.next();
            String taskUrl = task.getImageUrl();

            // The initialization task's null URL never matches.
            if (finishedUrl.equals(taskUrl)) {
                it.remove();
                DiskCache.getInstance().notifyImageCached(finishedUrl, finishedBitmap,
                        task.getTag());
            }
        }
        mRequestedUrls.remove(finishedUrl);
        taskComplete();
    }

    /**
     * The cache file name comes from the URL, so different URLs that map to the same name share
     * one file.
     */
    private void getImage(String url, Object tag) {

        String cacheName = ImageDownloader.getImageName(url);

        if (!mRequestedUrls.contains(url)) {

            // containsFile checks only the map; a listed but missing file makes LoadBitmapTask
            // return null.
            if (DiskCache.getInstance().containsFile(cacheName))
                addTask(new LoadBitmapTask(url, tag));
            else
                addTask(new BitmapDownloaderTask(url, tag));

            // Marked after scheduling, so later requests for this URL take the delayed path.
            mRequestedUrls.add(url);
        } else {
            // same image requested again, load it once the pending request is done
            addTaskDelayed(new LoadBitmapTask(url, tag));
        }
    }

    /**
     * Does nothing before start has been called.
     */
    public static void fetchImage(String url, Object tag) {
        if (sInstance != null)
            sInstance.getImage(url, tag);
    }

    /**
     * Does nothing before start has been called.
     */
    static void purgeTasks() {
        if (sInstance != null)
            sInstance.purgePendingTasks();
    }

    /**
     * Does nothing before start has been called.
     */
    static void removeFetches(String imageUrl, Object tag) {
        if (sInstance != null)
            sInstance.purgePendingTasks(imageUrl, tag);
    }

}
