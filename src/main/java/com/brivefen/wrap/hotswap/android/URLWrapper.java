/*
 * Hooks URL.openConnection through the JStylet wrapper annotations. wrap_openConnection gets the
 * connection from orig_openConnection. For HTTP connections only, it then looks up the GnawRule
 * for the URL's host and port and adjusts the connection before returning it. Depending on the
 * rule, it lets SSLConnectionWrapper accept untrusted certificates and adds credentials.
 * SSOConstant.mLoginType picks the kind: a Basic Authorization header built from Utility.upc, or
 * SSO cookies from SSOConstant. Non-HTTP connections and hosts with no rule come back exactly as
 * opened.
 */
package com.brivefen.wrap.hotswap.android;

import android.text.TextUtils;
import android.util.Base64;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.GnawRule;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.sso.SSOConstant;
import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@JStyletWrapper(wrappedClass="java.net.URL")
public class URLWrapper
{
    static final String TAG_LOG = "URLWrapper";

    /**
     * Paired with orig_openConnection, so an IOException from the underlying call reaches the
     * caller unchanged, just as with a plain openConnection.
     */
    @JStyletWrapMethod(originalMethod="orig_openConnection", wrappedMethod="openConnection")
    public URLConnection wrap_openConnection() throws IOException
    {
        CCAPI.i(TAG_LOG, "Hostswap openConnection()");
        URLConnection conn = orig_openConnection();
        CCAPI.i(TAG_LOG, "Hostswap openConnection() succeeded");

        // HttpsURLConnection extends HttpURLConnection, so both http and https connections pass
        // this check and other schemes skip all rule handling.
        if (conn instanceof HttpURLConnection) {
            URL url = conn.getURL();
            CCAPI.i(TAG_LOG, String.format("URL: %1s", url));

            int port = url.getPort();
            if (port < 0) {
                if (url.getProtocol().equalsIgnoreCase("https")) {
                    port = 443;
                } else {
                    port = 80;
                }
            }

            // A null rule means no host-specific handling applies.
            GnawRule gnawRule = NativeUtility.getGnawRule(url.getHost(), port);
            if (gnawRule != null) {
                if (gnawRule.RequireSSL) {
                    // Certificate relaxation needs the rule to both require SSL and accept
                    // untrusted certificates.
                    if (gnawRule.AcceptUntrustedCert) {
                        SSLConnectionWrapper.acceptUntrustedCert(conn);
                    }
                }
                
                // Injection is decided separately from the SSL settings above.
                // SSOConstant.mLoginType must be non-null here because equals is called on it.
                if (gnawRule.AllowCredentialInjection) {
                	if (SSOConstant.mLoginType.equals("ac")) {
                		if (Utility.isCredentialAvailable())
                    	{
	                		// If an Authorization value is already present on the connection, it
	                		// is kept and injection is skipped.
	                		if (TextUtils.isEmpty(conn.getRequestProperty("Authorization"))) {
	                			
	                			// The user name and password are joined by a colon, so "user:pass"
	                			// is Base64-encoded and sent as "Basic " plus that encoding.
	                			// getBytes uses the platform default charset.
	                			String input = Utility.upc.getUserName() + ":" + Utility.upc.getPassword();
	                			// Header values must stay on one line
	                			byte[] encoding = Base64.encode(input.getBytes(), Base64.NO_WRAP);
	                	        String authEnc = new String(encoding);		    	            
	                	        
	                			conn.setRequestProperty("Authorization", "Basic " + authEnc);
	                    		CCAPI.v(TAG_LOG, "Credential has been injected");
	                		} else {
	                            CCAPI.v(TAG_LOG, "Credential injection has been skipped");                			
	                		}
                    	} else {
                    		CCAPI.v(TAG_LOG, "Credential injection is unavailable");
                    	}
                	}
                	else if (!TextUtils.isEmpty(SSOConstant.ssoCookie) &&
                			(SSOConstant.mLoginType.equals("saml") || SSOConstant.mLoginType.equals("sm"))) {
                		String hostCookies = SSOConstant.findSSOCookie(url.getHost());
                		// An empty result from findSSOCookie means no SSO cookie applies to this
                		// host.
                		if (!TextUtils.isEmpty(hostCookies)) {
                			String cookie = conn.getRequestProperty("Cookie");
                			// An existing Cookie value is joined to the SSO cookies with ";", so
                			// "a=1" plus "b=2" gives "a=1;b=2".
                			if (!TextUtils.isEmpty(cookie)) {
                				cookie = cookie + ";" + hostCookies;
                			} else {
                				cookie = hostCookies;
                			}
                			
                			conn.addRequestProperty("Cookie", cookie);                			
                    		CCAPI.v(TAG_LOG, "Credential has been injected");                            
                		} else {
                    		CCAPI.v(TAG_LOG, "Credential injection is inapplicable");
                		}
                	} else {
                        CCAPI.v(TAG_LOG, "Credential injection is unavailable");                        
                	}
                }
            }
        }

        return conn;
    }
     
    /**
     * Calls the original openConnection through Sandbox with no parameter types or arguments, then
     * unwraps InvocationTargetException. An IOException cause is rethrown as is, which keeps the
     * throws clause truthful. Any other cause, or a missing one, is turned into an Error.
     */
    private URLConnection orig_openConnection() throws IOException
    {
        try {
            return (URLConnection)Sandbox.invokeOriginalMethodWithException(
                java.net.URL.class, "openConnection", null, this, null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause == null) {
                CCAPI.e(TAG_LOG, "Could not invoke original URL.openConnection()", e);
                throw new Error(e.getLocalizedMessage(), e);
            } else if (cause instanceof IOException) {
                throw (IOException)cause;
            } else {
                CCAPI.e(TAG_LOG, "Could not invoke original URL.openConnection()", cause);
                throw new Error(cause.getLocalizedMessage(), cause);
            }
        }
    }
}
