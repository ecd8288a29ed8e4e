// Stand-in for the Facebook SDK's SessionState (see Session): only the states the app compares with.
package com.facebook;

public enum SessionState {
    CLOSED_LOGIN_FAILED,
    CLOSED
}
