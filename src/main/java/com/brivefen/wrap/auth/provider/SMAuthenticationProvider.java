/*
 * Runs a WebView login that counts as finished once a named cookie appears on the base URL. Setup,
 * like the SAML provider, removes session cookies and polls up to about a second until they are
 * gone. An optional shared cookie string from the arguments is stored after waiting for its
 * domains to empty. After each page finishes, the URL prefix is recorded for every host, and
 * getToken looks for the configured cookie name. A match saves base-URL cookies into
 * SAMLAuthenticationProvider's static list, passes the prefixes to SSOConstant.keepSAMLCookie,
 * clears session cookies and reports success. Otherwise the progress indicator is dismissed and
 * the WebView shown.
 */
package com.brivefen.wrap.auth.provider;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.SSOAuthenticationProvider;
import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

@SuppressLint("SetJavaScriptEnabled")
public class SMAuthenticationProvider extends SSOAuthenticationProvider {

	private static final String TAG = "SMAuthenticationProvider";
    /**
     * Static list filled by this class's setACcookie and shared across instances; nothing here
     * clears it.
     */
    private static ArrayList<SSOToken> ACcookies = new ArrayList<SSOToken>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);

        CookieSyncManager.createInstance(getActivity());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeSessionCookie();

        SSOConstant.ssoCookie = "";
        boolean isCookieClear = TextUtils.isEmpty(CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL()));
        // Polls the base URL up to four times at 250 ms and proceeds even if cookies remain.
        for(int j=0;j<4 && ! isCookieClear;j++){ // loop a few times, till cookie really gets removed
            try {
                Thread.sleep(250);
                isCookieClear = TextUtils.isEmpty(CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL()));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Bundle params = getArguments();
        String ssoCookie = (params != null)? params.getString("cookie"): null;
        if(ssoCookie != null){
            CCAPI.v(TAG, "shared SM cookie received");
            Cookie[] cookies = SSOConstant.parseSAMLCookie(ssoCookie);
            isCookieClear = false;
            for(int j=0;j<4 && ! isCookieClear;j++){ // loop a few times, till the shared cookies' domains have no cookies left
                int i=0;
                // i ends at cookies.length only when every parsed cookie's domain is empty.
                // Otherwise the thread sleeps 250 ms and rechecks, for at most four rounds.
                for(;i<cookies.length && TextUtils.isEmpty(CookieManager.getInstance().getCookie(cookies[i].getDomain()));i++);
                if(i == cookies.length)
                    isCookieClear = true;
                else
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                }
            }
            SSOConstant.setCookie(ssoCookie);
        }

        mWebView.setWebViewClient(new WebViewClient() {

            // Unlike the SAML client, this records prefixes from every host, the base host
            // included.
            ArrayList<String> hosts = new ArrayList<String>();

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CCAPI.v(TAG, "onPageStarted url = " + url);
                Utility.showProgress(SMAuthenticationProvider.this.getActivity(), "authenticating_user");
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
            	CCAPI.v(TAG, "onPageFinished url = " + url);
                String host = SSOConstant.getUrlPrefix(url);
                if (! hosts.contains(host))
                    hosts.add(host);

                // The check runs after every page, so success fires on the first page after the
                // named cookie is set.
                SSOToken token = getToken();
                if(token != null){
                    // The static list filled here is SAMLAuthenticationProvider's, not this
                    // class's ACcookies.
                    SAMLAuthenticationProvider.setACcookie();
                    CCAPI.v(TAG, "token success");
                    SSOConstant.keepSAMLCookie(hosts);
                    CCAPI.v(TAG, "SM cookie kept");
                    CookieManager.getInstance().removeSessionCookie();
                    onSuccess(null, "sm");
                }
                else{
                	CCAPI.v(TAG, "token not found");
                    Utility.dismissProgress(SMAuthenticationProvider.this.getActivity());
                    if (!mWebView.isShown()) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    
                	super.onPageFinished(view, url);
                }
            }
        });
        // The login path is passed straight to loadUrl without being resolved against the base
        // URL.
        mWebView.loadUrl(getStartPage());
        return ret;
	}

	@Override
	protected String getStartPage() {
		return getSSOLoginPath();
	}

	@Override
	protected SSOToken getToken() {
        // Names are compared after trimming, and the first match wins. With the cookie name "tok"
        // and "a=1; tok=x=y", the result is name "tok" and value "x=y". The result is null when
        // the base URL has no cookies or none matches.
        String cookies = CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL());
        SSOToken token = null;
        if (cookies != null) {
            CCAPI.v(TAG, "AC cookies found");
            String ac_token_name = getSSOCookieName().trim();
            String[] pairs = cookies.split(";");

            for(String s : pairs){
                String[] data = s.split("=", 2);
                if(data.length >= 2){
                    if (data[0].trim().equals(ac_token_name)){
                        token = new SSOToken(SSOToken.Type.COOKIE, ac_token_name, data[1]);
                        if (token != null)
                            return token;
                    }
                }
            }
        }
        return token;
	}

    /* save the cookies of the app center URL */
    public static void setACcookie(){
        // Same parsing as the SAML version: split on ";", then on the first '='. Names keep any
        // leading space, and pieces without '=' are dropped.
        String cookies = CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL());
        if (cookies != null) {
            CCAPI.v(TAG, "AC cookies found");
            String[] pairs = cookies.split(";");
            for(String s : pairs){
                String[] data = s.split("=", 2);
                if(data.length >= 2){
                    SSOToken token = new SSOToken(SSOToken.Type.COOKIE, data[0], data[1]);
                    ACcookies.add(token);
                }            
            }
        }

    }
     
    /* return the saved cookies of the app center URL */
    public static ArrayList<SSOToken> getACcookie(){
        // Returns the static list itself, so callers see later additions.
        return ACcookies;
    }


}
