/*
 * Process-wide holder of the current Credentials, a logged-in flag and the loaded UserInfo. The
 * single instance is created when the class loads and reads credentials through
 * ValtarenCoreApplication.getAppContext(), so that context must exist by then. The flag follows
 * Credentials.isValid whenever credentials are set.
 */
package core.valtaren.com.user;

import android.content.Context;
import android.content.SharedPreferences;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.network.ValtarenNetworkManager;

public class UserMgr {

    private Credentials mCredentials;
    private boolean isLogged = false;
    private UserInfo mUserInfo = null;
    private static UserMgr sInstance = new UserMgr();

    private UserMgr() {
        mCredentials = Credentials.getCredentialsFromPrefs(ValtarenCoreApplication.getAppContext());
        isLogged = mCredentials.isValid();
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(final Credentials cred) {
        mCredentials = cred;
        // cred must not be null, since isValid is called on it at once.
        isLogged = mCredentials.isValid();
    }

    public static UserMgr getInstance() {
        if (sInstance == null) {
            sInstance = new UserMgr();
        }
        return sInstance;
    }

    public boolean isLogged() {
        return this.isLogged;
    }

    /**
     * Overrides the flag without consulting the credentials.
     */
    public void setLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }

    /**
     * @return the mUserInfo
     */
    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * @param userInfo the user info to set
     */
    public void setUserInfo(UserInfo userInfo) {
        this.mUserInfo = userInfo;
    }

    public void logoutUser() {
        // Removes saved login keys, turns SSL off and saves ALLOW_SSL as false, then reloads
        // credentials. The reloaded object can still hold saved cookies, so the flag is set to
        // false directly.
        Credentials.clear(ValtarenCoreApplication.getAppContext());
        ValtarenNetworkManager.getInstanceSharedManager().disallowSSL();

        final SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ALLOW_SSL", false);
        editor.apply();

        mCredentials = Credentials.getCredentialsFromPrefs(ValtarenCoreApplication.getAppContext());
        isLogged = false;
    }
}
