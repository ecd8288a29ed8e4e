// Stand-in for the Facebook SDK's AccessToken (see Session): holds a token string and its expiry.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {

    final String token;
    final Date expires;

    AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
            AccessTokenSource source, List<String> permissions) {
        return new AccessToken(token, expires);
    }
}
