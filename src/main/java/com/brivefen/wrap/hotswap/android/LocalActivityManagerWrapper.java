/*
 * Wraps an existing LocalActivityManager so that starting a child activity first needs
 * Auth.isReadyToGo(). Every other override here logs at debug level through CCAPI and forwards to
 * the wrapped manager with no auth check.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;

final public class LocalActivityManagerWrapper extends LocalActivityManager {
    private static final String TAG = "LocalActivityManagerWrapper";

    /**
     * Every override in this class sends its call to this instance, not to the superclass state.
     */
    private final LocalActivityManager mOrig;
    private final Activity mParent;

    /**
     * parent must be an Activity, or the cast throws ClassCastException. The superclass gets a
     * null activity and false, while the working state lives in orig.
     */
    public LocalActivityManagerWrapper(Object parent, LocalActivityManager orig) {
        super(null, false);
        mOrig = orig;
        mParent = (Activity) parent;
    }

    @Override
    public Window startActivity(String id, Intent intent) {
        CCAPI.d(TAG, String.format("startActivity(id=%s, intent=%s)", id, intent));
        // Stays null when authentication is not ready. In that case the intent is not kept, no
        // child is started, and the caller gets no Window for that id.
        Window r = null;
        // Only start the child activity once authentication is done
        if (Auth.isReadyToGo())
            r = mOrig.startActivity(id, intent);
        else
            Auth.authenticate(mParent);
        return r;
    }

    @Override
    public Window destroyActivity(String id, boolean finishing) {
        CCAPI.d(TAG, String.format("destroyActivity(id=%s, finish=%b)", id, finishing));
        // Destroy, lookups and lifecycle dispatches pass straight through whether or not Auth is
        // ready.
        return mOrig.destroyActivity(id, finishing);
    }

    @Override
    public Activity getCurrentActivity() {
        CCAPI.d(TAG, "getCurrentActivity");
        return mOrig.getCurrentActivity();
    }

    @Override
    public String getCurrentId() {
        CCAPI.d(TAG, "getCurrentId");
        return mOrig.getCurrentId();
    }

    @Override
    public Activity getActivity(String id) {
        CCAPI.d(TAG, String.format("getActivity(id=%s)", id));
        return mOrig.getActivity(id);
    }

    @Override
    public void dispatchCreate(Bundle state) {
        CCAPI.d(TAG, String.format("dispatchCreate(state=%s)", state));
        mOrig.dispatchCreate(state);
    }

    @Override
    public Bundle saveInstanceState() {
        CCAPI.d(TAG, "saveInstanceState");
        return mOrig.saveInstanceState();
    }

    @Override
    public void dispatchResume() {
        CCAPI.d(TAG, "dispatchResume");
        mOrig.dispatchResume();
    }

    @Override
    public void dispatchPause(boolean finishing) {
        CCAPI.d(TAG, String.format("dispatchPause(finishing=%b)", finishing));
        mOrig.dispatchPause(finishing);
    }

    @Override
    public void dispatchStop() {
        CCAPI.d(TAG, "dispatchStop");
        mOrig.dispatchStop();
    }

    @Override
    public void removeAllActivities() {
        CCAPI.d(TAG, "removeAllActivities");
        mOrig.removeAllActivities();
    }

    @Override
    public void dispatchDestroy(boolean finishing) {
        CCAPI.d(TAG, String.format("dispatchDestroy(finishing=%b)", finishing));
        mOrig.dispatchDestroy(finishing);
    }
}
