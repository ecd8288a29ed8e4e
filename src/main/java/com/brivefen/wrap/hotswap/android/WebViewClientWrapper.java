/*
 * Wraps an app's WebViewClient and passes most callbacks straight through to it, adding behaviour
 * in three places. onPageStarted records the page's host and port in WebViewWrapper's per-view
 * map. onReceivedSslError and onReceivedHttpAuthRequest read that map and a host's GnawRule to
 * accept a certificate or supply stored credentials themselves, and otherwise defer to the wrapped
 * client. onPageStarted must run for a view before the other two can act on it. hashCode, equals
 * and toString also delegate to the held client.
 */
package com.brivefen.wrap.hotswap.android;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.GnawRule;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Utility;

import java.net.URL;

import org.apache.http.HttpHost;

public final class WebViewClientWrapper extends WebViewClient {

    static final String TAG_LOG = "WebViewClientWrapper";

	/**
	 * Set once in the constructor and never null-checked; WebViewWrapper only builds this wrapper
	 * around a non-null client.
	 */
	final WebViewClient mOrigClient;

	public WebViewClientWrapper(final WebViewClient origClient) {
		mOrigClient = origClient;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return mOrigClient.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    // Only http and https pages are registered. Other schemes, such as file: or data:, leave
	    // the previously registered host in place.
	    if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
	        try {
	            URL urlObj = new URL(url);
	            String host = urlObj.getHost();
	            int port = urlObj.getPort();
	            if (port < 0) {
	                if (urlObj.getProtocol().equals("https")) {
	                    port = 443;
	                } else {
	                    port = 80;
	                }
	            }
	            WebViewWrapper.registerHttpHost(view, new HttpHost(host, port));
	        } catch (Exception e) {
	            CCAPI.w(TAG_LOG, String.format("Failed to parse HTTP host from %s", url), e);
	        }
	    }

	    // Registration happens before delegating, so the host is already known when the wrapped
	    // client's callback runs.
	    mOrigClient.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mOrigClient.onPageFinished(view, url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		mOrigClient.onLoadResource(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return mOrigClient.shouldInterceptRequest(view, url);
	}

	@Override
	@Deprecated
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		mOrigClient.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mOrigClient.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		mOrigClient.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		mOrigClient.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    CCAPI.d(TAG_LOG, String.format("onReceivedSslError: %d", error.getPrimaryError()));

	    // Check if the hostname of the failing certificate, not always the page's, should bypass the check
        HttpHost httpHost = WebViewWrapper.getHttpHost(view);
        // The registered page host only gates this path. Without one, the decision is left
        // entirely to the wrapped client.
        if (httpHost != null) {
            try {
                URL errorUrl = new URL(error.getUrl());
                httpHost = new HttpHost(errorUrl.getHost(), errorUrl.getPort() < 0 ? errorUrl.getDefaultPort() : errorUrl.getPort());
                // Check the gnaw rule for that hostname
                GnawRule gnawRule = NativeUtility.getGnawRule(httpHost.getHostName(),
                        httpHost.getPort());
                // proceed and cancel each settle the handler and then return, so the wrapped
                // client is never asked after a decision here.
                if (gnawRule.AcceptUntrustedCert) {
                    handler.proceed();
                    CCAPI.d(TAG_LOG, String.format("Untrusted SSL certificate has been accepted for %s",
                            httpHost));
                    return;
                }
                handler.cancel();
                CCAPI.d(TAG_LOG, String.format("Untrusted SSL certificate has been rejected for %s",
                        httpHost));
                return;
            } catch (Exception e) {
                CCAPI.w(TAG_LOG, "Error occurred when handling Ssl error", e);
            }
        }

        mOrigClient.onReceivedSslError(view, handler, error);
	}

	@Override
    public void onReceivedHttpAuthRequest(WebView view,
            HttpAuthHandler handler, String host, String realm) {
        CCAPI.d(TAG_LOG, String.format("onReceivedHttpAuthRequest: %s #%s", host, realm));

        // User name / password is not available in this method
        if (!handler.useHttpAuthUsernamePassword()) {
            CCAPI.d(TAG_LOG, "Leave to original handling");
            mOrigClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            return;
        }

        // Check if credential has been initialised
        if (!Utility.isCredentialAvailable()) {
            CCAPI.d(TAG_LOG, "Credential injection is unavailable");
            mOrigClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            return;
        }

        // Check the gnaw rule if credential injection is allowed for this host
        HttpHost httpHost = WebViewWrapper.getHttpHost(view);
        if (httpHost == null) {
            CCAPI.w(TAG_LOG, "Current host of onReceivedHttpAuthRequest was not found");
            mOrigClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            return;
        }

        GnawRule gnawRule = NativeUtility.getGnawRule(httpHost.getHostName(),
                httpHost.getPort());
        // Credentials from Utility.upc are supplied only when a rule exists and allows injection.
        // In every other case, the wrapped client handles the request.
        if (gnawRule != null && gnawRule.AllowCredentialInjection) {
            handler.proceed(Utility.upc.getUserName(), Utility.upc.getPassword());
            CCAPI.d(TAG_LOG, "Credential has been injected");
        } else {
            CCAPI.d(TAG_LOG, "Credential injection is not allowed");
            mOrigClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return mOrigClient.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		mOrigClient.onUnhandledKeyEvent(view, event);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		mOrigClient.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
		mOrigClient.onReceivedLoginRequest(view, realm, account, args);
	}

	/**
	 * Delegating identity methods lets a wrapped client hash and print like the client it holds.
	 */
	@Override
	public int hashCode() {
		return mOrigClient.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return mOrigClient.equals(o);
	}

	@Override
	public String toString() {
		return mOrigClient.toString();
	}	
	
}
