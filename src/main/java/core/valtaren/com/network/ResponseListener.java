/*
 * Delivers a network result to an abstract onResponse callback, on the UI thread of an Activity
 * when one was given and is still alive.
 */
package core.valtaren.com.network;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Class to handle web response results from a given thread.
 */
public abstract class ResponseListener<T> {
    private WeakReference<Activity> mActivity;

    public ResponseListener(Activity activity) {
        if (activity != null) {
            mActivity = new WeakReference<>(activity);
        }
    }

    /**
     * The Activity is held only weakly, so a pending result does not keep it alive. Once it has
     * been collected, or if none was given, onResponse runs on the calling thread instead.
     */
    public final void deliverResult(final NetworkManager.NetworkResult<T> response) {
        if (mActivity != null) {
            Activity activity = mActivity.get();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(response);
                    }
                });
            } else {
                onResponse(response);
            }
        } else {
            onResponse(response);
        }
    }

    public abstract void onResponse(NetworkManager.NetworkResult<T> result);
}
