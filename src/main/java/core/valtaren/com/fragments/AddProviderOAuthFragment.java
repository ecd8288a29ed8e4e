/*
 * Runs a provider's OAuth sign-in inside a WebView. onCreateView sets up the WebView and gets the
 * start URL from the activity. A relative URL is first resolved through getOAuthRedirectUrl, and
 * an absolute one is loaded directly. shouldOverrideUrlLoading reloads Facebook pages with
 * display=touch and intercepts navigations to the server's own OAuth callback paths. It sends
 * those callbacks through getOAuthCallback, and a 2xx or 3xx reply calls
 * OAuthSuccesListener.onSucces. The progress bar follows page loads, and loadUrlIntoWebView resets
 * it before each load.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import core.valtaren.com.R;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AddProviderOAuthFragment extends ValtarenBaseFragment {
    private String redirectUrl;
    private OAuthSuccesListener mOAuthSuccesListener;
    private BaseFragment.GetDataFromActivity mGetDataFromActivity;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * onAttach replaces the value with the activity, so a listener set before attach does not
     * survive.
     */
    public void setOAuthSuccesListener(OAuthSuccesListener oAuthSuccesListener) {
        this.mOAuthSuccesListener = oAuthSuccesListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the activity implements OAuthSuccesListener
        // and GetDataFromActivity.
        this.mOAuthSuccesListener = (OAuthSuccesListener) activity;
        this.mGetDataFromActivity = (GetDataFromActivity) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_provider_oauth_fragment, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);

        webView = (WebView) v.findViewById(R.id.add_account_oauth_authorization_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                // At 100 the bar is hidden but its progress is still set. loadUrlIntoWebView makes
                // it visible again.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.setProgress(progress);

            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Cancelling stops any page whose certificate check fails, and the user sees no
                // message.
                handler.cancel();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL is handled here, so it does not load
                // it. False lets it load normally.
                boolean handled = false;

                Uri uri = Uri.parse(url);
                // The authority must match exactly, so a host such as m.facebook.com is not
                // rewritten.
                if ("www.facebook.com".equals(uri.getAuthority())) {
                    String newUrl = url;
                    String queryParameter = uri.getQueryParameter("display");
                    // Force the touch (mobile) variant of the Facebook page
                    if (!"touch".equals(queryParameter)) {
                        // The URL is rebuilt from its scheme, authority and path, and each query
                        // parameter is re-added in order with display set to touch. For example,
                        // client_id=1&display=page becomes client_id=1&display=touch. A URL with
                        // no display parameter is rebuilt without one.
                        Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath());
                        try {
                            List<NameValuePair> args = URLEncodedUtils.parse(new URI(url), "UTF-8");
                            for (NameValuePair arg : args) {
                                String name = arg.getName();
                                if ("display".equals(name)) {
                                    builder.appendQueryParameter(name, "touch");
                                } else {
                                    builder.appendQueryParameter(name, arg.getValue());
                                }
                            }
                        } catch (URISyntaxException e) {
                            // If parsing fails, the builder has no query, so the loaded URL keeps
                            // only the scheme, authority and path.
                            e.printStackTrace();
                        }
                        newUrl = builder.build().toString();
                    }
                    // The rewritten URL is loaded explicitly, and returning true stops the WebView
                    // from also loading the original.
                    view.loadUrl(newUrl);
                    handled = true;
                } else if (isValtarenOAuthEndpoint(uri)) {
                    // The dialog is dismissed only if the callback response arrives while the
                    // fragment is attached.
                    showProgressDialog(null);

                    // Point the SkyDrive callback at the configured API server
                    if (mGetDataFromActivity != null
                            && mGetDataFromActivity.getProvider() != null
                            && mGetDataFromActivity.getProvider().getUniqueProviderId() == 143) {
                        ValtarenNetworkManager.getInstanceSharedManager();
                        // This is a plain string replace on the whole URL, so the query string is
                        // kept. Only the exact service prefix changes to SERVER_API_URL() plus
                        // /skydrive.action.
                        uri = Uri.parse(url.replace("https://www.service.example/service/skydrive.action", ValtarenNetworkManager.SERVER_API_URL() + "/skydrive.action"));
                    }

                    // The callback URL is requested by the network manager, not loaded in the
                    // WebView, which stays on its current page.
                    ValtarenNetworkManager.getInstanceSharedManager().getOAuthCallback(uri.toString(), new ResponseListener(getActivity()) {
                        @Override
                        public void onResponse(NetworkManager.NetworkResult response) {
                            if (isAdded()) {
                                dismissProgressDialog();
                                // Any code from 200 to 399 counts as success, so a 302 redirect
                                // also calls onSucces.
                                if (response.getResponseCode() >= 200 && response.getResponseCode() < 400) {
                                    if (mOAuthSuccesListener != null) {
                                        mOAuthSuccesListener.onSucces();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    handled = true;
                }

                return handled;
            }
        });

        if (this.mGetDataFromActivity != null) {
            this.redirectUrl = this.mGetDataFromActivity.getUrl();
        }
        // A relative URL must first be resolved by the server into the real authorization URL
        if (redirectUrl.startsWith("/")) {
            // A path such as /x is prefixed with SERVER_BASE_URL(). The response's result object
            // is expected to be the real URL as a String.
            String url = ValtarenNetworkManager.SERVER_BASE_URL() + redirectUrl;
            showProgressDialog(null);
            ValtarenNetworkManager.getInstanceSharedManager().getOAuthRedirectUrl(url, new ResponseListener(getActivity()) {
                @Override
                public void onResponse(NetworkManager.NetworkResult response) {
                    if (isAdded()) {
                        dismissProgressDialog();
                        if (response.isSucces()) {
                            loadUrlIntoWebView((String) response.getResultObj());
                        } else {
                            Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            // An absolute URL needs no lookup and loads at once.
            loadUrlIntoWebView(this.redirectUrl);
        }

        return v;
    }

    /**
     * The authority must equal SERVER_URL() exactly. After that the path only has to contain one
     * of the names, so /api/google.action matches too.
     */
    private boolean isValtarenOAuthEndpoint(Uri uri) {
        if (ValtarenNetworkManager.SERVER_URL().equals(uri.getAuthority())) {
            String path = uri.getPath();
            return path.contains("/facebookOauth.action")
                    || path.contains("/facebook.action")
                    || path.contains("/flickrOauth.action")
                    || path.contains("/flickr.action")
                    || path.contains("/google.action")
                    || path.contains("/myspaceOauth.action")
                    || path.contains("/myspace.action")
                    || path.contains("/skydrive.action")
                    || path.contains("/oauth.action")
                    || path.contains("/office365.action")
                    || path.contains("/sharefile.action")
                    || path.contains("/beboOauth.action");

        }
        return false;
    }

    private void loadUrlIntoWebView(String url) {
        // The bar is reset and shown because onProgressChanged hid it when the last page reached
        // 100.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);

    }

    /**
     * The hosting activity implements this. It is called only when the OAuth callback request
     * returns a 2xx or 3xx code.
     */
    public interface OAuthSuccesListener {

        public void onSucces();
    }
}
