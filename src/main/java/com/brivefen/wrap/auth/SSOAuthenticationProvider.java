/*
 * Builds a single sign-on login screen around a WebView and, once a subclass reports success,
 * registers the device and moves on to check-in. onCreateView stacks a header row above a
 * full-size WebView: a retry button, an offline button when the offline salt is initialized, and a
 * title. The WebView's first page comes from the subclass's getStartPage. SSO settings arrive as a
 * JSON string in the arguments under PARAM_SETTINGS; they are parsed once, cached, and read by key
 * through the getSSO accessors. onSuccess hands the token to RegisterDeviceTask, which marks the
 * user authenticated and stores the token only after device registration has run.
 */
package com.brivefen.wrap.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Utility;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public abstract class SSOAuthenticationProvider extends AuthenticationProvider
{
	
    /**
     * Settings to configure web navigation.
     */
    public static final String PARAM_SETTINGS = "settings";
	
    /**
     * Cache of the parsed PARAM_SETTINGS JSON. It stays null while the argument is missing or
     * parsing yields null, and in that case getSSOSettings tries again on every call.
     */
    private JSONObject mSettings = null;
    
	/**
	 * Null until onCreateView runs; protected so subclasses can drive the same view that the retry
	 * button reloads.
	 */
	protected WebView mWebView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    mWebView = new WebView(getActivity());
	    mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    // JavaScript is enabled here, which is why the class carries the SetJavaScriptEnabled lint
	    // suppression.
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.getSettings().setBuiltInZoomControls(true);
	    mWebView.getSettings().setSavePassword(false);
	    mWebView.requestFocus(View.FOCUS_DOWN);
	    // Focus is requested on press and release so that input fields in the loaded page can take
	    // keyboard focus. Returning false leaves the touch to the WebView's own handling, so
	    // scrolling and taps still work.
	    mWebView.setOnTouchListener(new View.OnTouchListener()
	    {
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	            switch (event.getAction())
	            {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                    if (!v.hasFocus())
	                    {
	                        v.requestFocus();
	                    }
	                    break;
	            }
	            return false;
	        }
	    });
	
	    LinearLayout layout = new LinearLayout(getActivity());
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	
	    // reset
	    Button resetBtn = new Button(getActivity());
	    resetBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    resetBtn.setPadding(15, 5, 15, 5);
	    resetBtn.setText(Utility.getString("retry"));
	    // Retry reloads the subclass's start page from scratch; a null or empty URL makes the
	    // button do nothing.
	    resetBtn.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	            String url = getStartPage();
	            if (!TextUtils.isEmpty(url))
	            {
	                mWebView.loadUrl(url);
	            }
	        }
	    });
	
	    // title
	    TextView titleView = new TextView(getActivity());
	    titleView.setText(Utility.getString("login_weblogin_title"));
	    titleView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
	    titleView.setPadding(15, 5, 15, 5);
	
	    // layout parent
	    RelativeLayout rLayout = new RelativeLayout(getActivity());
	    rLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	
	    // reset button layout
	    RelativeLayout.LayoutParams rLP = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
	            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	    rLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    rLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	    rLayout.addView(resetBtn, rLP);
	
	    // The offline button is shown only when Auth reports the offline salt initialized, the
	    // same condition ACAuthenticationProvider checks before it offers offline mode.
	    if (Auth.isOfflineSaltInitialized())
	    {
	        // offline button
	    	Button offlineBtn = new Button(getActivity());
	        offlineBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        offlineBtn.setPadding(15, 5, 15, 5);
	        offlineBtn.setText(Utility.getString("offline"));
	        offlineBtn.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                // Switches to the "ac" provider with "offline" set to true, the key
	                // ACAuthenticationProvider reads from its arguments to pre-check its offline
	                // box. The pending intent is carried over from this provider's arguments. The
	                // cast requires the hosting activity to be an Authenticator, otherwise a
	                // ClassCastException is thrown.
	                Bundle b = new Bundle();
	                b.putBoolean("offline", true);
	                PendingIntent pendingIntent = getArguments().getParcelable("pending");
	                Authenticator authenticator = new Authenticator();
	                authenticator.gotoProvider((Authenticator) getActivity(),
	                		"ac", b, pendingIntent);
	            }
	        });
	
	        RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
	                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	        rLP1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        rLP1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	        rLayout.addView(offlineBtn, rLP1);
	    }
	
	    // title button layout
	    RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
	            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	    rLP1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	    rLP1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	    rLayout.addView(titleView, rLP1);
	
	    layout.addView(rLayout);
	    layout.addView(mWebView);
	
	    return layout;
	}
	
	@Override
	protected void onSuccess(SSOToken token, String loginType)
	{
	    new RegisterDeviceTask(getActivity(), loginType, token).execute();
	}

    private JSONObject getSSOSettings()
    {
        if (mSettings == null)
        {
            String settings = getArguments().getString(PARAM_SETTINGS, null);
            mSettings = (settings != null) ? Utility.jsonSafeGetObject(settings, null) : null;
        }
        return mSettings;
    }
    
    /**
     * Returns null when there are no settings, and null is also the fallback passed for the key
     * lookup. The getSSO accessors below pass this result on unchanged.
     */
    private String getSSOSetting(String name)
    {
        String setting = null;
        JSONObject sso = getSSOSettings();
        if (sso != null)
        {
            setting = Utility.jsonSafeGetString(sso, name, null);
        }
        return setting;
    }
    
    protected String getSSODone()
    {
        return getSSOSetting("done");
    }

    protected String getSSOLoginPath()
    {
	    return getSSOSetting("login");
	}

    protected String getSSOCookieName()
    {
	    return getSSOSetting("cookieName");
	}

    protected String getSSOCookieDomain()
    {
	    return getSSOSetting("cookieDomain");
	}

    /**
     * URL that the retry button loads; a null or empty value turns retry into a no-op.
     */
    protected abstract String getStartPage();
	
	/**
	 * Runs device registration off the UI thread, then on the UI thread marks the session
	 * authenticated and continues to check-in.
	 */
	protected class RegisterDeviceTask extends AsyncTask<Void, Void, Void>
	{
	    private Activity mActivity;
	    private String mLoginType;
	    private SSOToken mToken;
	
	    public RegisterDeviceTask(Activity ctx, String loginType, SSOToken token)
	    {
	        mActivity = ctx;
	        mLoginType = loginType;
	        mToken = token;
	    }
	
	    @Override
	    protected void onPreExecute()
	    {
	        Utility.showProgress(getActivity(), "register");
	    }
	
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	        CCAPI.ccapiRegisterDevice(mActivity, mLoginType);
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void result)
	    {
	        // Both values are set to -1 so that ACAuthenticationProvider.onFailure sees a negative
	        // failed time and restarts its retry count at 1 on the next failure.
	        Utility.setPwdFailedTime(-1);
	        Utility.setPwdRetryCount(-1);
	        // The token is stored before CheckinTask starts. The pending intent is read from the
	        // activity's "pending" intent extra, not from the arguments as the offline button
	        // does.
	        Auth.setAuthenticated(true);
	        Authenticator.setToken(mToken);
	        PendingIntent pendingIntent = mActivity.getIntent().getParcelableExtra("pending");
	        new CheckinTask(mActivity, mLoginType, pendingIntent).execute();
	    }
	}
}
