// Stand-in for the Facebook SDK's AccessTokenSource (see Session): the app only passes null.
package com.facebook;

public enum AccessTokenSource {
}
