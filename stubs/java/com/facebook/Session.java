// Stand-in for the Facebook SDK's Session (a sign-in service that is not rebuilt here): it keeps the
// token it is given but never opens, so a Facebook login is never valid on this machine.
package com.facebook;

import android.content.Context;

import java.util.Date;

public class Session {

    public interface StatusCallback {
    }

    private final AccessToken mToken;

    public Session(Context context) {
        this(new AccessToken(null, null));
    }

    private Session(AccessToken token) {
        mToken = token;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken token, StatusCallback callback) {
        return new Session(token);
    }

    public String getAccessToken() {
        return mToken.token;
    }

    public Date getExpirationDate() {
        return mToken.expires == null ? new Date(0) : mToken.expires;
    }

    public SessionState getState() {
        return SessionState.CLOSED;
    }
}
