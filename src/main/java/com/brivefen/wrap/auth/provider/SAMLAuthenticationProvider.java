/*
 * Runs a WebView login for a SAML flow and detects completion by the URL reached. Setup first
 * clears session cookies and waits up to about a second for them to disappear from the base URL.
 * An optional shared cookie string from the fragment arguments is stored after a similar wait.
 * Each finished page on a host other than the base host has its URL prefix recorded. When a
 * finished URL contains the app center path or the getSSODone() marker, the base URL's cookies are
 * saved to a static list, the recorded prefixes go to SSOConstant.keepSAMLCookie, session cookies
 * are removed and success is reported.
 */
package com.brivefen.wrap.auth.provider;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.SSOAuthenticationProvider;
import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class SAMLAuthenticationProvider extends SSOAuthenticationProvider {

    private static String TAG = "SAMLAuthenticationProvider";
    /**
     * Holds the base-URL cookies captured by setACcookie. It is shared by every instance and
     * nothing here clears it, so each successful login appends more entries, duplicates included.
     */
    private static ArrayList<SSOToken> ACcookies = new ArrayList<SSOToken>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View ret = super.onCreateView(inflater, container, savedInstanceState);

            // The cookie store is set up and session cookies removed before anything loads, so the
            // login starts without a prior session.
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().removeSessionCookie();

            SSOConstant.ssoCookie = "";
            boolean isCookieClear = TextUtils.isEmpty(CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL()));
            // Removal is not immediate, so this polls the base URL up to four times at 250 ms,
            // blocking at most about one second. It proceeds even if cookies remain. An interrupt
            // is printed, and that attempt still counts.
            for(int j=0;j<4 && ! isCookieClear;j++){ // loop a few times, till cookie really gets removed
                try {
                    Thread.sleep(250);
                    isCookieClear = TextUtils.isEmpty(CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL()));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Bundle params = getArguments();
            // With no arguments, or no "cookie" key, the shared-cookie branch is skipped.
            String ssoCookie = (params != null)? params.getString("cookie"): null;
            if(ssoCookie != null){
                CCAPI.v(TAG, "shared SAML cookie received");
                Cookie[] cookies = SSOConstant.parseSAMLCookie(ssoCookie);
                isCookieClear = false;
                for(int j=0;j<4 && ! isCookieClear;j++){ // loop a few times, till the shared cookies' domains have no cookies left
                    int i=0;
                    // i moves past each parsed cookie whose domain has no cookie left, so i ==
                    // cookies.length means every domain is empty. With three cookies where the
                    // second domain still holds one, i stops at 1 and the thread sleeps before
                    // rechecking. An empty array passes at once.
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
                // Stored whether or not the domains emptied within the four tries.
                SSOConstant.setCookie(ssoCookie);
            }

            mWebView.setWebViewClient(new WebViewClient() {

                // Per-client list of visited URL prefixes in first-seen order, without duplicates.
                ArrayList<String> hosts = new ArrayList<String>();

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    CCAPI.v(TAG, "onPageStarted url = " + url);
                    Utility.showProgress(SAMLAuthenticationProvider.this.getActivity(), "authenticating_user");
                    super.onPageStarted(view, url, favicon);
                }
                public void onPageFinished(WebView view, String url) {
                    CCAPI.v(TAG, "onPageFinished url = " + url);
                    String plainUrl = SSOConstant.getUrlPrefix(url);
                    String curentDomain = SSOConstant.getHost(plainUrl);
                    String acDomain = SSOConstant.getHost(Policy.bakedInPrefixURL());
                    // Prefixes on the base host are skipped, so only pages served by other hosts
                    // are handed to keepSAMLCookie.
                    if (!curentDomain.equals(acDomain) && !hosts.contains(plainUrl))
                        hosts.add(plainUrl);
                    CCAPI.v(TAG, "url is " + url);
                    // The order matters: setACcookie must read the base URL's cookies before
                    // removeSessionCookie clears session cookies.
                    if (url.contains("/appstore/getandroidappcenter") || url.contains(getSSODone())){
                        setACcookie();
                        SSOConstant.keepSAMLCookie(hosts);
                        CCAPI.v(TAG, "SAML cookie kept");
                        CookieManager.getInstance().removeSessionCookie();
                        onSuccess(null, "saml");
                    } else {
                        Utility.dismissProgress(SAMLAuthenticationProvider.this.getActivity());
                        if (!mWebView.isShown()) {
                            mWebView.setVisibility(View.VISIBLE);
                        }

                        super.onPageFinished(view, url);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    CCAPI.v(TAG, "onReceivedSslError: " + error.toString());
                    // Any certificate error cancels the connection instead of proceeding.
                    handler.cancel();
                }
            });

            String url = getStartPage();
            // getStartPage returns null for a malformed URL, and then nothing is loaded.
            if(! TextUtils.isEmpty(url))
                mWebView.loadUrl(url);
            return ret;
    }

    @Override
    protected String getStartPage() {
        String ret = null;
        try {
            // Resolved with java.net.URL rules. A base ending ".../x/" with path "login" gives
            // ".../x/login", while "/login" replaces "/x/", and a full URL replaces the base
            // entirely.
            URL url = new URL(new URL(Policy.bakedInPrefixURL()), getSSOLoginPath());
            CCAPI.v(TAG, "initial url = " + url.toString());
            ret = url.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected SSOToken getToken() {
        // Completion here is judged by URL, so no token is produced.
        return null;
    }

    /* save the cookies of the app center URL */
    public static void setACcookie(){
        // The cookie string has the form "n1=v1; n2=v2". After splitting on ";", names after the
        // first keep the leading space. The limit of 2 keeps '=' inside values, so "a=b=c" gives
        // name "a" and value "b=c". Pieces without '=' are skipped.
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
        // Returns the static list itself rather than a copy.
        return ACcookies;
    }
}
