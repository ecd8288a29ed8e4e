/*
 * Applies logging policy sent by broadcast to CtxLog. onReceive returns early unless
 * Auth.isReceiveAllowed accepts the intent, then requires the action to equal the tag from
 * SettingPreferences before TakeActionOnIntent reads the extras. Each logging extra is applied
 * only when present, in a fixed order: clearing first, then enable, file count, file size, level,
 * targets, perf level, and refresh last.
 */
package com.pelvaro.worx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivefen.wrap.Auth;

public class CtxPolicyChangeReceiver extends BroadcastReceiver {

    private static final String TAG = CtxPolicyChangeReceiver.class.getName();

    public CtxPolicyChangeReceiver() {

    }

    /*
     * Applies every logging setting carried as an extra in the policy change
     * intent.
     */
    private void TakeActionOnIntent(Context context, Intent intent) {
        long timeOfPreviousClearLog;
        int logFileCount;

        // Clearing runs before any setting below is applied.
        if (intent.hasExtra("CtxLogClearingTime")) {
            timeOfPreviousClearLog = intent.getLongExtra("CtxLogClearingTime", 0);
            CtxLog.clearLogs(timeOfPreviousClearLog);
            Log.v(TAG, "clearlog");
        }

        if (intent.hasExtra("CtxLogEnable")) {
            Log.v(TAG, "LogEnabled");
            int isLogEnabled = intent.getIntExtra("CtxLogEnable", 0);
            // Only the exact value 1 enables logging; any other value, such as 0 or 2, disables
            // it.
            CtxLog.enable(isLogEnabled == 1, true);
        }

        if (intent.hasExtra("CtxLogMaxFileCount")) {
            Log.v(TAG, "file count");
            // The hasExtra guard means these defaults apply only when the key exists but holds a
            // value of another type, since getIntExtra returns the default then.
            logFileCount = intent.getIntExtra("CtxLogMaxFileCount", 5);
            CtxLog.setMaxFileCount(logFileCount, true);
        }

        if (intent.hasExtra("CtxLogMaxFileSize")) {
            Log.v(TAG, "File Size");
            int logFileSize = intent.getIntExtra("CtxLogMaxFileSize", 2);
            CtxLog.setMaxFileSize(logFileSize, true);
        }

        if (intent.hasExtra("CtxLogLevel")) {
            Log.v(TAG, "log level");
            int logLevel = intent.getIntExtra("CtxLogLevel", 15);
            CtxLog.setLevel(logLevel, true);
        }
        if (intent.hasExtra("CtxLogTarget")) {
            Log.v(TAG, "log target");
            int logTarget = intent.getIntExtra("CtxLogTarget", 3);
            CtxLog.setTargets(logTarget, true);
        }
        if (intent.hasExtra("CtxPerfLoggerLevel")) {
            Log.v(TAG, "perf logging");
            int perfLoggerLevel;
            perfLoggerLevel = intent.getIntExtra("CtxPerfLoggerLevel", 0); // default
                                                                           // value
            CtxLog.PerfLoggerInit(perfLoggerLevel, true);

        }
        // Refresh comes after every other setting in this method has been applied.
        if (intent.hasExtra("CtxLogRefreshTime")) {
            Log.v(TAG, "refresh");
            long refreshtime = intent.getLongExtra("CtxLogRefreshTime", 0);
            CtxLog.refreshFileLogger(refreshtime);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A refused intent is dropped before its action or extras are read.
        if (!Auth.isReceiveAllowed(context, intent)) {
            return;
        }

        final String action = SettingPreferences.GetReciverFilterTag();
        // An intent with any other action changes no setting and is only logged.
        if (intent.getAction().equals(action)) {
            TakeActionOnIntent(context, intent);
        } else {
            Log.v(TAG, "Got an invalid intent for setting changes.");
        }
    }
}
