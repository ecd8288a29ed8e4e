/*
 * Hooks WebView.setWebViewClient and WebView.destroy through the JStylet annotations and keeps a
 * shared map from each WebView to its current page's host. setWebViewClient wraps non-null clients
 * in WebViewClientWrapper, which fills and reads that map. destroy removes the view's entry before
 * calling the original.
 */
package com.brivefen.wrap.hotswap.android;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpHost;

@JStyletWrapper(wrappedClass="android.webkit.WebView")
public final class WebViewWrapper extends WebView {
    
    static final String TAG_LOG = "WebViewWrapper";

    /**
     * Weak keys let the entry of a view that is never destroyed be dropped once the view becomes
     * unreachable. The synchronized wrapper guards each single call on the map.
     */
    private static final Map<WebView, HttpHost> CURRENT_HOST =
            Collections.synchronizedMap(new WeakHashMap<WebView, HttpHost>());
    
	/**
	 * Constructs a new WebView with a Context object.
	 * 
	 * @param context
	 *            a Context object used to access application assets
	 */
	public WebViewWrapper(Context context) {
		super(context);
	}

	static void registerHttpHost(WebView webView, HttpHost httpHost) {
	    // A null view is ignored, so no entry is ever keyed by null through this method.
	    if (webView != null) {
	        CURRENT_HOST.put(webView, httpHost);
	    }
	}

	static final HttpHost getHttpHost(WebView webView) {
	    return webView != null ? CURRENT_HOST.get(webView) : null;
	}
	
	static final void removeWebViewFromMap(WebView webView) {
	    CURRENT_HOST.remove(webView);
	}
	
	/**
	 * Wrapped setWebViewClient method.
	 */
	@JStyletWrapMethod(originalMethod="orig_setWebViewClient", wrappedMethod="setWebViewClient")
	public void wrap_setWebViewClient(WebViewClient client) {

		// A null client is passed on unwrapped, so clearing the client still works.
		if (client != null) {
			client = new WebViewClientWrapper(client);
		}

		this.orig_setWebViewClient(client);
	}

	private void orig_setWebViewClient(WebViewClient client) {
		Sandbox.invokeOriginalMethod(
			android.webkit.WebView.class, 
			"setWebViewClient", 
			new Class<?>[]{WebViewClient.class}, 
			this,
			new Object[]{client});
	}

	/**
	 * Wrapped destroy method.
	 */
	@JStyletWrapMethod(originalMethod="orig_destroy", wrappedMethod="destroy")
	public void wrap_destroy() {
	    Log.v(TAG_LOG, "on destroy");
	    // The entry is removed before the original destroy runs, so the map does not keep the
	    // destroyed view.
	    removeWebViewFromMap(this);
		this.orig_destroy();
	}

	private final void orig_destroy() {
		Sandbox.invokeOriginalMethod(
			android.webkit.WebView.class, 
			"destroy", 
			null, 
			this, 
			null);
	}
	
}
