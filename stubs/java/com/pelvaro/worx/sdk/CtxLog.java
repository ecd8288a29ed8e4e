// Stand-in for the host management SDK's file logger: there is no host logger here, so each
// setting that CtxPolicyChangeReceiver hands it is only written to Android's log.
package com.pelvaro.worx.sdk;

import android.util.Log;

public class CtxLog {

    private static final String TAG = "CtxLog";

    public static void clearLogs(long time) {
        Log.v(TAG, "clear logs before " + time);
    }

    public static void enable(boolean enable, boolean save) {
        Log.v(TAG, "enable " + enable);
    }

    public static void setMaxFileCount(int count, boolean save) {
        Log.v(TAG, "max file count " + count);
    }

    public static void setMaxFileSize(int size, boolean save) {
        Log.v(TAG, "max file size " + size);
    }

    public static void setLevel(int level, boolean save) {
        Log.v(TAG, "level " + level);
    }

    public static void setTargets(int targets, boolean save) {
        Log.v(TAG, "targets " + targets);
    }

    public static void PerfLoggerInit(int level, boolean save) {
        Log.v(TAG, "perf level " + level);
    }

    public static void refreshFileLogger(long time) {
        Log.v(TAG, "refresh " + time);
    }
}
