/*
 * Wraps AbstractHttpClient.execute(HttpHost, HttpRequest, HttpContext) so that each request is
 * adjusted by the target's GnawRule before the original method runs through Sandbox. The rule is
 * looked up by host name and port through NativeUtility. It can switch the client to accept
 * untrusted certificates. It can also add a credential to the request, chosen by
 * SSOConstant.mLoginType: "ac" adds a Basic Authorization header built from Utility.upc, and
 * "saml" or "sm" add the SSO cookie for the host. Failures from the original call come back
 * unwrapped as IOException where possible.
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

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The Apache HttpClient counterpart of URLWrapper: every execute overload of the client ends in
 * execute(HttpHost, HttpRequest, HttpContext), where the host's GnawRule is applied.
 */
@JStyletWrapper(wrappedClass="org.apache.http.impl.client.AbstractHttpClient")
public class DefaultHttpClientWrapper
{
    static final String TAG_LOG = "DefaultHttpClientWrapper";

    @JStyletWrapMethod(originalMethod="orig_execute", wrappedMethod="execute")
    public HttpResponse wrap_execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException
    {
        CCAPI.i(TAG_LOG, "Hostswap execute()");

        // With a null target there is no host to look up, so the request goes out unchanged.
        if (target != null) {
            CCAPI.i(TAG_LOG, String.format("Host: %1s", target));

            int port = target.getPort();
            if (port < 0) {
                if ("https".equalsIgnoreCase(target.getSchemeName())) {
                    port = 443;
                } else {
                    port = 80;
                }
            }

            // A null rule means the host is not covered, and neither the client nor the request is
            // touched.
            GnawRule gnawRule = NativeUtility.getGnawRule(target.getHostName(), port);
            if (gnawRule != null) {
                // Both flags must be set. The double cast through Object compiles because this
                // wrapper type is not an AbstractHttpClient, while the receiver is one at run
                // time.
                if (gnawRule.RequireSSL) {
                    if (gnawRule.AcceptUntrustedCert) {
                        SSLConnectionWrapper.acceptUntrustedCert((AbstractHttpClient) (Object) this);
                    }
                }

                if (gnawRule.AllowCredentialInjection) {
                    // equals is called on mLoginType itself, so it must not be null when a rule
                    // allows injection.
                    if (SSOConstant.mLoginType.equals("ac")) {
                        if (Utility.isCredentialAvailable()) {
                            // An Authorization header the app set itself wins, and nothing is
                            // injected over it.
                            if (!request.containsHeader("Authorization")) {
                                // For user "u" and password "p", the input is "u:p", which becomes
                                // the header "Basic dTpw".
                                String input = Utility.upc.getUserName() + ":" + Utility.upc.getPassword();
                                // Header values must stay on one line
                                byte[] encoding = Base64.encode(input.getBytes(), Base64.NO_WRAP);
                                request.setHeader("Authorization", "Basic " + new String(encoding));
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
                        String hostCookies = SSOConstant.findSSOCookie(target.getHostName());
                        if (!TextUtils.isEmpty(hostCookies)) {
                            // addHeader, not setHeader, so any Cookie header the app already added
                            // stays beside the injected one.
                            request.addHeader("Cookie", hostCookies);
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

        // The original execute runs in every case, whether or not a rule matched or a credential
        // was added.
        return orig_execute(target, request, context);
    }

    private HttpResponse orig_execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException
    {
        try {
            // The reflective call wraps anything the real execute throws in
            // InvocationTargetException.
            return (HttpResponse)Sandbox.invokeOriginalMethodWithException(
                AbstractHttpClient.class, "execute",
                new Class<?>[] { HttpHost.class, HttpRequest.class, HttpContext.class },
                this, new Object[] { target, request, context });
        } catch (InvocationTargetException e) {
            // A null cause means the invocation itself failed rather than the request, and this is
            // reported as an Error.
            Throwable cause = e.getCause();
            if (cause == null) {
                CCAPI.e(TAG_LOG, "Could not invoke original AbstractHttpClient.execute()", e);
                throw new Error(e.getLocalizedMessage(), e);
            } else if (cause instanceof IOException) {
                // IOException, including its subclass ClientProtocolException, is rethrown as is,
                // so callers see the exceptions execute declares.
                throw (IOException)cause;
            } else {
                CCAPI.e(TAG_LOG, "Could not invoke original AbstractHttpClient.execute()", cause);
                // Any other cause, runtime exceptions included, is logged and turned into an
                // Error, because the signature only allows IOException.
                throw new Error(cause.getLocalizedMessage(), cause);
            }
        }
    }
}
