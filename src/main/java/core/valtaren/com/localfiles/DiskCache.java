/*
 * Keeps a size-capped directory of image files on disk and decodes them back into bitmaps,
 * tracking each file's name, size and modification time in an in-memory map. One instance is made
 * by create, then initialize scans the directory once and publishes the map. Most other methods
 * read mCachedFiles, so initialize must have run first. Adding an image compresses it, evicts the
 * oldest tracked files until the projected total is under the cap, writes the file and grows
 * mCacheSize. Registered listeners are told about ready images only through notifyImageCached.
 */
package core.valtaren.com.localfiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class DiskCache {

    public interface ImageCacheListener {
        void onImageCached(String imageUrl, Bitmap bitmap, Object tag);
    }

    // Disk cache size
    private final static int MAX_CACHE_SIZE = 5 * 1024 * 1024;

    /**
     * Longest side in pixels above which decodeStream may downsample.
     */
    private static final int IMAGE_MAX_SIZE = 1024;
    private static final int IO_BUFFER_SIZE = 64 * 1024;
    private static final String TAG = "Valtaren.ImageDiskCache";

    /**
     * Stays null until create is called, so getInstance returns null before then.
     */
    private static DiskCache sInstance;
    /**
     * A HashSet, so a listener registered twice is called once, and the call order is unspecified.
     */
    private Set<ImageCacheListener> mCacheListeners = new HashSet<ImageCacheListener>();
    private String mCacheDirPath;
    /**
     * Keyed by bare file name; null until initialize publishes it, which is what isInitialized
     * tests.
     */
    private LinkedHashMap<String, CachedFile> mCachedFiles;
    /**
     * Running byte total of tracked files, raised in initialize and addToCache and lowered in
     * removeFromCache.
     */
    private long mCacheSize;

    /**
     * Calls every listener synchronously on the caller's thread.
     */
    void notifyImageCached(String imageUrl, Bitmap bitmap, Object tag) {
        for (ImageCacheListener listener : mCacheListeners) {
            listener.onImageCached(imageUrl, bitmap, tag);
        }
    }

    public void registerListener(ImageCacheListener listener) {
        mCacheListeners.add(listener);
    }

    void unregisterListener(ImageCacheListener listener) {
        mCacheListeners.remove(listener);
    }

    public static DiskCache getInstance() {
        return sInstance;
    }

    /**
     * Only the first call has any effect; a later call with a different directory is ignored.
     */
    static void create(String cacheDirPath) {
        if (sInstance == null) {
            sInstance = new DiskCache(cacheDirPath);
        }
    }

    private DiskCache(String cacheDirPath) {
        mCacheDirPath = cacheDirPath;
    }

    synchronized boolean isInitialized() {
        return mCachedFiles != null;
    }

    /**
     * The directory scan runs outside the lock and only the map assignment is synchronized, so
     * isInitialized turns true only once the whole scan is done.
     */
    void initialize() {
        if (mCachedFiles == null) {
            LinkedHashMap<String, CachedFile> cachedFiles = new LinkedHashMap<String, CachedFile>();
            File cacheDirectory = new File(mCacheDirPath);
            // mkdirs returns false when the directory already exists, so success is judged by
            // exists() instead.
            cacheDirectory.mkdirs();
            if (cacheDirectory.exists()) {
                File[] files = cacheDirectory.listFiles();

                // listFiles gives null on an I/O error; the map is then published empty.
                if (files != null) {
                    for (File file : files) {
                        // remove files of length zero
                        if (file.length() == 0)
                            file.delete();
                        else {
                            CachedFile cachedFile = new CachedFile(file);
                            // Keys are plain names, the same keys addToCache and getImage use.
                            cachedFiles.put(file.getName(), cachedFile);
                            mCacheSize += cachedFile.mSize;
                        }
                    }
                }
                synchronized (this) {
                    mCachedFiles = cachedFiles;
                }

            } else {
                // The map stays null here, so isInitialized keeps returning false.
                Log.w(TAG, "Failed creating disk cache directory " + mCacheDirPath);
            }
        }
    }

    /**
     * Copy the content of the input stream into the output stream, using a temporary
     * byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
     *
     * @param in  The input stream to copy from.
     * @param out The output stream to copy to.
     * @throws java.io.IOException If any error occurs during the copy.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream and neither flushes nor closes either stream; the caller owns
        // both.
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Decodes in two passes: one reads only the dimensions, the other decodes with a power-of-two
     * sample size.
     */
    static Bitmap decodeStream(ByteArrayOutputStream outputStream) {
        Bitmap bitmap = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            o.inJustDecodeBounds = true;
            byte[] imageData = outputStream.toByteArray();
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);
            int scale = 1;
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                // Takes the nearest power of two to longest/1024: 3000x2000 gives log2(3000/1024)
                // ≈ 1.55, rounded to 2, so scale 4 and a 750x500 bitmap. A 1400-pixel side gives ≈
                // 0.45, rounded to 0, so scale 1.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE /
                        (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // Returns null if the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o2);

        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Snapshot of a file's metadata taken when constructed; updateTime later changes the file on
     * disk but not this mLastModified.
     */
    private class CachedFile {
        private String mName;
        private long mSize;
        private long mLastModified;

        CachedFile(File file) {
            mName = file.getName();
            mSize = file.length();
            mLastModified = file.lastModified();
        }
    }

    /**
     * targetSize is the projected total after an addition; the oldest files by recorded time are
     * removed until it falls below MAX_CACHE_SIZE. Example: cap 5,242,880, target 5,400,000,
     * oldest files 100,000 and 200,000 bytes: after the first it is 5,300,000, after the second
     * 5,100,000, and the loop stops.
     */
    private synchronized void trimToSize(long targetSize) {

        LinkedHashMap<String, CachedFile> cachedFiles = mCachedFiles;

        // sort all cached files based on its last modified time (from older to newer)
        CachedFile[] files = new CachedFile[cachedFiles.size()];
        int i = 0;
        // Copied into an array because removeFromCache changes the map while the loop runs.
        for (CachedFile file : cachedFiles.values())
            files[i++] = file;

        Comparator<CachedFile> cachedFileComparator = new Comparator<CachedFile>() {

            @Override
            public int compare(CachedFile object1, CachedFile object2) {
                if (object1.mLastModified < object2.mLastModified)
                    return -1;
                else if (object1.mLastModified > object2.mLastModified)
                    return 1;
                else
                    return 0;
            }
        };

        // Arrays.sort on objects is stable, so files with equal times keep the map's insertion
        // order.
        Arrays.sort(files, cachedFileComparator);

        for (CachedFile file : files) {
            // A strict comparison, so a target exactly at the cap still evicts.
            if (targetSize < MAX_CACHE_SIZE)
                break;
            removeFromCache(file);
            // Subtracts the recorded size, matching what removeFromCache took off mCacheSize.
            targetSize -= file.mSize;
        }
    }

    /**
     * Names ending in .png, in any case, are stored as PNG; all other names as JPEG at quality
     * 100.
     */
    synchronized void addImageToDiskCache(String imageName, Bitmap bitmap) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        Bitmap.CompressFormat bitmapFormat;
        if (imageName.toLowerCase().endsWith(".png"))
            bitmapFormat = Bitmap.CompressFormat.PNG;
        else
            bitmapFormat = Bitmap.CompressFormat.JPEG;

        // A null bitmap leaves the array empty, and addToCache then writes nothing.
        if (bitmap != null)
            bitmap.compress(bitmapFormat, 100, bos);
        byte[] imageData = bos.toByteArray();

        addToCache(imageName, imageData);
    }

    /**
     * Adds the specified data to the cache file and update the data structures
     */
    private void addToCache(String baseName, byte[] data) throws IOException {
        if (data.length == 0)
            return;

        // Runs under this object's lock, because the only caller, addImageToDiskCache, is
        // synchronized.
        long requiredCacheSize = data.length + mCacheSize;
        trimToSize(requiredCacheSize);

        File file = new File(mCacheDirPath, baseName);

        // An existing file with the same name is overwritten.
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(data);
            // The entry is built after the write, so its size and time come from the written file;
            // put replaces any earlier entry under the same name.
            mCachedFiles.put(baseName, new CachedFile(file));
            mCacheSize += data.length;
        } finally {
            outputStream.close();
        }
    }

    /**
     * Consults only the map; a file removed from disk is detected later by getImage.
     */
    synchronized boolean containsFile(String baseName) {
        return mCachedFiles.containsKey(baseName);
    }
    
    /***
     * Get the path of the file that stores the image in local disk cache
     * @param baseName The name of the file
     */
    String getCacheFilePath(String baseName){
    	File file = new File(mCacheDirPath, baseName);
    	return file.getAbsolutePath();
    }

    /**
     * Called only from synchronized methods; the map entry and its size are dropped whether or not
     * the file delete succeeds.
     */
    private void removeFromCache(CachedFile file) {
        if (file != null) {
            // Remove the cached file
            File cacheFile = new File(mCacheDirPath, file.mName);
            cacheFile.delete();
            mCachedFiles.remove(file.mName);
            mCacheSize -= file.mSize;
        }
    }

    /**
     * Only the file on disk gets the new time; the map entry keeps its old mLastModified.
     */
    synchronized void updateTime(String imageName) {
        CachedFile cachedFile = mCachedFiles.get(imageName);
        if (cachedFile != null) {
            File cacheFile = new File(mCacheDirPath, imageName);
            // Update the last modified date of the file in cache.
            Date now = new Date();
            // setLastModified reports failure by returning false, which is ignored.
            cacheFile.setLastModified(now.getTime());
        }
    }

    /**
     * Decodes at full resolution, without decodeStream's downsampling. A missing file, an empty
     * file or an undecodable file each removes the entry and returns null.
     */
    synchronized Bitmap getImage(String imageName) {

        Bitmap bitmap = null;

        // If not found in the cached files then nothing to do
        CachedFile cachedFile = mCachedFiles.get(imageName);
        if (cachedFile != null) {
        	
            File cacheFile = new File(mCacheDirPath, imageName);
            String absPath = cacheFile.getAbsolutePath();
            // The entry is dropped even when the file vanished outside this class.
            if (!cacheFile.exists()) {
                // cache file is missing on disk, drop its entry
                Log.e(TAG, "[getImageFromDiskCache]: cache file does not exist:" + absPath);
                removeFromCache(cachedFile);
            } else {
                if (cacheFile.length() == 0)
                    // remove files of length zero
                    removeFromCache(cachedFile);
                else {
                    // Decode the cached image
                    try {
                        bitmap = BitmapFactory.decodeFile(absPath);
                    } catch (Exception e) {
                        bitmap = null;
                        e.printStackTrace();
                    }
                    // The whole cache state is logged before the bad entry is removed.
                    if (bitmap == null) {
                        dumpCache();
                        removeFromCache(cachedFile);
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Logs recorded size and time next to on-disk existence and length, showing where map and disk
     * disagree; the entry itself prints as the default Object string.
     */
    synchronized void dumpCache() {
        Log.d(TAG, "[dumpCache]: Cache size: " + String.valueOf(mCacheSize)
                + " Cache file count: " + String.valueOf(mCachedFiles.size()));

        for (CachedFile cachedFile : mCachedFiles.values()) {
            File file = new File(mCacheDirPath, cachedFile.mName);
            Log.d(TAG, "[dumpCache]:" + cachedFile.mName + " (" + cachedFile
                    + "), last modified: " + String.valueOf(cachedFile.mLastModified) + ", "
                    + String.valueOf(file.exists()) + ", " + String.valueOf(file.length()));
        }
    }
}
