package com.brivefen.wrap;

import android.app.Activity;

import com.valtaren.primadeskenterprise.ValtarenEnterpriseApplication;

/**
 * Initializer hooks Auth into the application's lifecycle.
 */
public class Initializer extends ValtarenEnterpriseApplication {
    public static Initializer applicationCtx;

    /** {@inheritDoc} */
    public void onCreate() {
        // Auth is set up before the wrapped application.
        Auth.onCreate(this);

        // The superclass runs last, so its onCreate can already rely on Auth. Swapping these two
        // calls would break that order for the wrapped application.
        super.onCreate(); 
    }

    /**
     * Called from an Activity's onStart method.
     */
    public static void onStart() { Auth.onStart(); }

    /**
     * Called from an Activity's onResume method.
     * 
     * @param activity the Activity that is resuming
     */
    public static void onResume(Activity activity) { Auth.onResume(activity); }

    /**
     * Called from an Activity's onStop method.
     */
    public static void onStop() { Auth.onStop(); }

    /**
     * Called from an Activity's onDestroy method.
     */
    public static void onDestroy() { Auth.onDestroy(); }
}
