/*
 * Stores the application Context in a static field when the process starts, so other code can
 * reach it through getAppContext, and calls the shared network manager accessor once at startup.
 * getAppContext returns null until onCreate has run.
 */
package core.valtaren.com;

import android.app.Application;
import android.content.Context;

import core.valtaren.com.network.ValtarenNetworkManager;

public class ValtarenCoreApplication extends Application {

    private static Context context;
    public static final String PREFS_NAME = "ValtarenCore";
    public static final String AUTOLOGIN = "AUTOLOGIN";
	public static final String ALLOW_SSL = "ALLOW_SSL";
    public void onCreate(){
        super.onCreate();
        ValtarenCoreApplication.context = getApplicationContext();

        ValtarenNetworkManager.getInstanceSharedManager();
    }

    public static Context getAppContext() {
        return ValtarenCoreApplication.context;
    }

}
