/*
 * Queues a service's lifecycle callbacks while background authentication runs, then replays them
 * on that service once authentication succeeds. ServiceSSOWrap reports whether the service is
 * already wrapped. backgroundAuth marks authentication as in progress and starts the device-info
 * fetch. updateWrapService records the outcome, clears the in-progress flag and, if wrapped,
 * replays the queued records in arrival order and empties the queue. The flags and the queue are
 * static, so every caller shares them.
 */
package com.brivefen.wrap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brivefen.wrap.auth.Authenticator;

import java.util.ArrayList;

public class NukonizerWrapService {
    /**
     * Each op code selects the Service callback that doPengingService replays; any value outside 1
     * to 6 is skipped by the switch default.
     */
    private static final int OP_SERVICE_CREATE = 1;
    private static final int OP_SERVICE_START = 2;
    private static final int OP_SERVICE_START_COMMAND = 3;
    private static final int OP_SERVICE_BIND = 4;
    private static final int OP_SERVICE_UNBIND = 5;
    private static final int OP_SERVICE_DESTROY = 6;

    /**
     * bWrapped is true once authentication has succeeded; bWrapping is true from backgroundAuth
     * until updateWrapService.
     */
    private static boolean bWrapped = false;
    private static boolean bWrapping = false;
    /**
     * Callback records in the order the wrapper methods received them.
     */
    private static ArrayList<OperatorItem> mPendingQueue = new ArrayList<OperatorItem>();

    public static boolean ServiceSSOWrap(Context context) {
        // For the SARAN ACR type, no background call is made and the current bWrapped value is
        // returned unchanged.
        if (ACRTypeChecker.ACR_TYPE_SARAN.equals(ACRTypeChecker.getAcrType())) {
            // Do nothing
            return bWrapped;
        } else {
            Auth.setApplicationContext(context);
            // Authenticate in the background; onCreate, onStart, etc. are delayed
            if (bWrapping) {
                bWrapped = false;
                return bWrapped;
            } else {
                // The result of the background call becomes the wrapped flag directly.
                bWrapped = Utility.backgroundCall(context, Utility.BACKGROUND_SERVICE);
            }
        }

        return bWrapped;
    }

    public static void backgroundAuth(Context context) {
        bWrapping = true;
        Authenticator.doFetchDeviceInfo(context);
    }

    /**
     * If Auth.authenticated is already true, the service counts as wrapped whatever res says;
     * otherwise res decides.
     */
    public static void updateWrapService(boolean res) {
        if (Auth.authenticated) {
            bWrapped = true;
        } else {
            bWrapped = res;
        }
        // Cleared before replay, so a later ServiceSSOWrap call no longer sees authentication as
        // in progress.
        bWrapping = false;

        if (bWrapped) {
            // Do pending operations
            doPengingService();
        }
    }

    private static void doPengingService() {
        if (!mPendingQueue.isEmpty()) {
            // Do each operation
            for (int i = 0; i < mPendingQueue.size(); i++) {
                // The loop rereads size() on every pass, so any record added during replay is also
                // run before the clear.
                OperatorItem item = mPendingQueue.get(i);
                // Records with a null context are dropped. The context is cast to Service, so a
                // context that is not a Service throws ClassCastException.
                if (item.context != null) {
                    Service curService = (Service) item.context;
                    switch (item.optype) {
                    case OP_SERVICE_CREATE:
                        curService.onCreate();
                        break;
                    case OP_SERVICE_START:
                        curService.onStart(item.intent, item.startId);
                        break;
                    case OP_SERVICE_START_COMMAND:
                        curService.onStartCommand(item.intent, item.flags, item.startId);
                        break;
                    case OP_SERVICE_BIND:
                        // The binder returned at replay is discarded.
                        curService.onBind(item.intent);
                        break;
                    case OP_SERVICE_UNBIND:
                        curService.onUnbind(item.intent);
                        break;
                    case OP_SERVICE_DESTROY:
                        curService.onDestroy();
                        break;
                    default:
                        break;
                    }
                }
            }
            // Clear all operations
            mPendingQueue.clear();
        }
    }

    public static void onCreate(Context context) {
        // Insert a call record to queue
        OperatorItem item = new OperatorItem();
        item.optype = OP_SERVICE_CREATE;
        item.context = context;
        mPendingQueue.add(item);
    }

    public static void onStart(Context context, Intent intent, int startId) {
        // Insert a call record to queue
        OperatorItem item = new OperatorItem();
        item.optype = OP_SERVICE_START;
        item.context = context;
        item.intent = intent;
        item.startId = startId;
        mPendingQueue.add(item);
    }

    /**
     * The real onStartCommand runs only at replay, so START_STICKY is returned now, and the
     * replayed call's return value is ignored.
     */
    public static int onStartCommand(Context context, Intent intent, int flags, int startId) {
        // Insert a call record to queue
        OperatorItem item = new OperatorItem();
        item.optype = OP_SERVICE_START_COMMAND;
        item.context = context;
        item.intent = intent;
        item.flags = flags;
        item.startId = startId;
        mPendingQueue.add(item);

        return Service.START_STICKY;
    }

    /**
     * No binder exists yet, so null is returned at once.
     */
    public static IBinder onBind(Context context, Intent intent) {
        // Insert a call record to queue
        OperatorItem item = new OperatorItem();
        item.optype = OP_SERVICE_BIND;
        item.context = context;
        item.intent = intent;
        mPendingQueue.add(item);

        return null;
    }

    /**
     * Returns false right away because the real onUnbind runs later.
     */
    public static boolean onUnbind(Context context, Intent intent) {
        // Insert a call record to queue
        OperatorItem item = new OperatorItem();
        item.optype = OP_SERVICE_UNBIND;
        item.context = context;
        item.intent = intent;
        mPendingQueue.add(item);

        return false;
    }

    public static void onDestroy(Context context) {
        // Insert a call record to queue
        OperatorItem item = new OperatorItem();
        item.optype = OP_SERVICE_DESTROY;
        item.context = context;
        mPendingQueue.add(item);
    }

    /**
     * Each record sets only the fields its op needs; for example a create record leaves intent
     * null and startId and flags at 0.
     */
    protected static class OperatorItem {
        int optype;
        Context context;
        Intent intent;
        int startId;
        int flags;
    }
}
