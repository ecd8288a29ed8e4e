package com.brivefen.wrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * ExternalStorageManager tracks external storage changes, and updates
 * the native layer accordingly.
 */
public class ExternalStorageManager {
    private static String LOG_TAG = "wrap-external-storage-mgmt";
    private static BroadcastReceiver mExternalStorageReceiver;
    /**
     * This is set only after the first full initialize, so later calls do nothing.
     */
    private static boolean _isInitialized = false;

    /**
     * Locate and configure external storage, and setup monitors to
     * watch for changes.
     */
    public static void initialize() {
        if (!_isInitialized) {
            // Watch for dynamic external storage changes. eg.
            // unmounting and re-mounting.
            startWatchingExternalStorage(Auth.getApplicationContext());

            // Watching starts before this scan, so a mount change that happens while the paths are
            // read still reaches the native layer.
            String storagePath = Environment.getExternalStorageDirectory().getPath();
            String[] removableStoragePaths =
                findRemovableStorage().toArray(new String[0]);

            // The primary storage path is passed together with the removable mount points found in
            // /proc/mounts.
            setExternalStorage(storagePath, removableStoragePaths);

            _isInitialized = true;
        }
    }

    /**
     * Notify native layer that external storage (defined by 'path')
     * is now available.
     *
     * @param path the top mount point. eg. /sdcard
     */
    public static native void removableStorageMounted(String path);

    /**
     * Notify the native layer that external storage is no
     * longer available.
     *
     * @param path the top mount point. eg. /sdcard
     */
    public static native void removableStorageUnmounted(String path);

    /**
     * Inform the native layer of the top external storage
     * mount and any removable storage points mounted under
     * it.
     *
     * @param path path of the top storage mount point.   eg. /sdcard
     * @param mountPoints top of sub-mount points. eg. /sdcard/SD1
     */
    private static native void setExternalStorage(String path,
            String[] mountPoints);

    private static native void setExternalStorageAvailable(boolean state);

    /**
     * Begin monitoring external storage state-changes.
     * 
     * @param ctx the application context
     */
    private static void startWatchingExternalStorage(Context ctx) {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CCAPI.d(LOG_TAG, String.format("Storage change: %s %s",
                            intent.getDataString(), intent.getAction()));
                // Only mount, unmount and removal are acted on. Unmount and removal both report
                // the path as gone.
                if ( intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ) {
                    // The broadcast data is a file URI. URI.create and new File(URI) throw unless
                    // it is a well-formed, absolute file URI.
                    File f = new File(URI.create(intent.getDataString()));
                    removableStorageMounted(f.getAbsolutePath());
                } else if ( intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
                            || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) ) {
                    File f = new File(URI.create(intent.getDataString()));
                    removableStorageUnmounted(f.getAbsolutePath());
                }
            }
        };

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file URI as data. A filter with no data scheme only matches
        // intents without data, so it would receive none of them.
        filter.addDataScheme("file");

        ctx.registerReceiver(mExternalStorageReceiver, filter);
    }

    /**
     * Stop monitoring external storage state changes.
     *
     * @param ctx the application context, for consistency with its
     * 'start' counterpart.
     */
    private static void stopWatchingExternalStorage(Context ctx) {
        // This must follow startWatchingExternalStorage, since the receiver field holds the one
        // registered there.
        ctx.unregisterReceiver(mExternalStorageReceiver);
    }

    /** Identify the removable storage mount points listed in
     * /proc/mounts. eg. /sdcard/SD2
     *
     * @return collection of removable storage points.
     */
    private static Collection<String> findRemovableStorage() {
        String file = "/proc/mounts";
        File procMountsFile = new File(file);

        if ( !procMountsFile.canRead() ) {
            CCAPI.d(LOG_TAG, String.format("No %s on this device.", 
                        file));
        } else  {
            BufferedReader reader = null;
            try {
                Collection<String> collectedPaths = new ArrayList<String>();
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(procMountsFile)));

                for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Each /proc/mounts line holds the device, mount point, type and options,
                    // separated by whitespace. Lines with fewer than two fields are skipped.
                    String[] fields = line.split("\\s+");
                    if ( fields.length < 2 ) {
                        continue;
                    }

                    // Keeps mounts whose device name contains "vold" and leaves out asec mount
                    // points.
                    if ( fields[0].contains("vold")
                            && !fields[1].contains("asec") ) {
                        collectedPaths.add(fields[1]);
                    }
                }

                // The finally block still closes the reader after this return.
                return collectedPaths;
            } catch(IOException e) {
                CCAPI.e(LOG_TAG, String.format("IOException while reading file %s", file), e);
            } finally {
                Utility.closeStream(reader);
            }
        }

        // Reached when the file is unreadable or reading fails. Callers always get a list, never
        // null.
        return Collections.emptyList();
    }
}
