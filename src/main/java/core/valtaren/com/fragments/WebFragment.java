/*
 * Inflates web_fragment and turns on JavaScript in its WebView. It then loads the URL given by the
 * delegate, taking the host activity as the delegate when none was set. With no delegate or no
 * URL, the view stays blank.
 */
package core.valtaren.com.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import core.valtaren.com.R;

/**
 * Shows the page whose URL the host gives through GetURLDelegate.
 */
public class WebFragment extends BaseFragment {

    private GetURLDelegate mUrlDelegate;

    public interface GetURLDelegate {
        public String getUrlToLoad();
    }

    public void setUrlDelegate(GetURLDelegate urlDelegate) {
        this.mUrlDelegate = urlDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_fragment, container, false);
        WebView webView = (WebView) v.findViewById(R.id.webview_webfragment);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        // After recreation the restored fragment has no delegate set; the host activity is it.
        if (mUrlDelegate == null && getActivity() instanceof GetURLDelegate) {
            mUrlDelegate = (GetURLDelegate) getActivity();
        }
        // getUrlToLoad is called twice, so it must give the same non-null value both times for the
        // page to load.
        if (mUrlDelegate != null && mUrlDelegate.getUrlToLoad() != null) {
            webView.loadUrl(mUrlDelegate.getUrlToLoad());
        }
        return v;
    }
}
