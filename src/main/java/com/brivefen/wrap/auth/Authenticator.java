/*
 * Runs the device-authentication flow and decides which login screen, if any, the user sees. A run
 * starts from onCreate or doFetchDeviceInfo, which launch FetchSenseInfo to query device-sense
 * data and pick a provider type: "ac", the "type" of the "sso" object, or "interapp" when SSO
 * challenges are present. For "interapp", doBindService binds to InterappService in another
 * package, mConnection sends it the challenge, and IncomingHandler hands the reply to
 * AuthenticationTask. AuthenticationTask logs in with that reply, decrypts the returned cookie or
 * credentials, and then either checks in or falls back to a provider fragment. Static flags
 * guarded by the class lock allow only one run at a time and queue an activity that arrives
 * mid-run. bServiceSSOLogin marks a run started from a non-activity context; such a run shows no
 * UI and ends through setAuthenticating(false).
 */
package com.brivefen.wrap.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.provider.ACAuthenticationProvider;
import com.brivefen.wrap.auth.provider.SAMLAuthenticationProvider;
import com.brivefen.wrap.auth.provider.SMAuthenticationProvider;
import com.brivefen.wrap.auth.sso.InterappService;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Authenticator extends Activity
{
    /**
     * Messenger wrapping the binder of the connected interapp service; set in onServiceConnected
     * and cleared on disconnect.
     */
    private Messenger mService = null;
    private FrameLayout frameLayout;
    /**
     * Latest created Authenticator activity; static so that tasks owned by a throwaway
     * Authenticator instance still reach the visible activity for dialogs, progress and fragments.
     */
    private static Authenticator mContext;
    /**
     * Context given by a non-activity caller; bind and unbind use it instead of mContext during a
     * service run.
     */
    private static Context mServiceContext;
    /**
     * Provider classes keyed by the hash code of the upper-cased type string, so lookups ignore
     * case ("sm" and "SM" share a key).
     */
    private static SparseArray<Class<?>> mProviders;
    private static SSOToken         mToken          = null;
    /**
     * True while a run is in progress; every read-modify step on it and mWaiting happens under the
     * Authenticator.class lock, except the getter.
     */
    private static boolean          mAuthenticating = false;
    /**
     * Set when an activity is created during a run, so that ending the run restarts it for
     * mContext.
     */
    private static boolean          mWaiting        = false;
    /**
     * PendingIntent from the launching intent's "pending" extra; passed to every provider fragment
     * and to the check-in task.
     */
    private static PendingIntent    mPending        = null;
    private static boolean          mIsBound        = false;
    /**
     * Set by the FetchSenseInfo constructor when the caller's context is not mContext, and reset
     * whenever the run ends.
     */
    private static boolean          bServiceSSOLogin = false;

    /**
     * The "sso" string from device-sense data, "" when absent; empty selects the AC fallback,
     * otherwise it becomes the webview provider's settings.
     */
    private String ssoData = "";
    /**
     * The still-encoded challenge entry whose package accepted the binding; sent to the service
     * once it connects.
     */
    private String ssoChallengeData = "";

    private static String TAG = "Authenticator";

    /**
     * Registration runs at class load, after the static fields above are initialized; registering
     * a type twice throws IllegalStateException and would fail class initialization.
     */
    static
    {
        RegisterAuthProvider(SMAuthenticationProvider.class,"sm");
        // SAML
        RegisterAuthProvider(SAMLAuthenticationProvider.class,"saml");
        RegisterAuthProvider(ACAuthenticationProvider.class, "ac");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CCAPI.i(TAG, "onCreate()");

        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(android.R.style.Theme);
        super.onCreate(savedInstanceState);

        setTitle(Utility.getString("authenticating_user"));

        frameLayout = new FrameLayout(this);
        // An explicit id is needed because gotoProvider replaces fragments in this container by
        // its id.
        frameLayout.setId(Integer.MAX_VALUE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(params);
        setContentView(frameLayout);

        mPending = getIntent().getParcelableExtra("pending");

        CCAPI.i(TAG, "onCreate() execute");

        // Publishing this instance lets static code and tasks owned by other instances use this
        // activity.
        mContext = this;
        Utility.showProgress(mContext, "authenticating_user");
        // If a run is already active, this activity only marks itself waiting;
        // setAuthenticating(false) later restarts the run with mContext, which by then is this
        // activity or a newer one.
        synchronized (Authenticator.class)
        {
            if (!mAuthenticating)
            {
                mWaiting = false;
                // doFetchDeviceInfo takes the same lock again (reentrant) and sets mAuthenticating
                // before starting the task.
                doFetchDeviceInfo(this);
            }
            else
            {
                mWaiting = true;
            }
        }
    }

    /**
     * Passing false ends the current run: it clears the service flag, then restarts the run for a
     * waiting activity or dismisses the progress indicator.
     */
    public static void setAuthenticating(boolean input)
    {
        synchronized (Authenticator.class)
        {
            mAuthenticating = input;
            if (!mAuthenticating)
            {
                bServiceSSOLogin = false;

                if (mWaiting && mContext != null)
                {
                    mWaiting = false;
                    // The restart sets mAuthenticating back to true inside this same lock, so no
                    // other caller can start a run in between.
                    doFetchDeviceInfo(mContext);
                }
                else
                {
                    Utility.dismissProgress(mContext);
                }
            }
        }
    }

    /**
     * Reads the flag without the class lock.
     */
    public static boolean getAuthentication()
    {
        return mAuthenticating;
    }

    static void setToken(SSOToken token)
    {
        mToken = token;
    }

    public static SSOToken getToken()
    {
        return mToken;
    }

    /**
     * Creates the map lazily, because the static block may call this before any other code touches
     * mProviders; null or empty types are rejected, and a type already present (ignoring case)
     * throws.
     */
    public static void RegisterAuthProvider(Class<?> provider, String type)
    {
        if (mProviders == null)
        {
            mProviders = new SparseArray<Class<?>>();
        }

        if (type == null || type.length() == 0)
        {
            CCAPI.i(TAG, "RegisterAuthProvider(exception type)");
            throw new IllegalArgumentException("type is null or empty");
        }

        int key = type.toUpperCase().hashCode();
        if (mProviders.indexOfKey(key) >= 0)
        {
            CCAPI.i(TAG, "RegisterAuthProvider(exception state) key=" + key);
            throw new IllegalStateException();
        }

        mProviders.put(key, provider);

        CCAPI.i(TAG, "RegisterAuthProvider returns");
    }

    /**
     * Returns the registered class for a type, ignoring case, or null when none is registered; a
     * null or empty type throws IllegalArgumentException.
     */
    public static Class<?> GetAuthProviderByType(String type)
    {
        if (mProviders == null)
        {
            mProviders = new SparseArray<Class<?>>();
        }

        if (type == null || type.length() == 0)
        {
            CCAPI.i(TAG, "GetAuthProvider(exception type)");
            throw new IllegalArgumentException("type is null or empty");
        }

        final Class<?> provider;
        int key = type.toUpperCase().hashCode();
        if (mProviders.indexOfKey(key) >= 0)
        {
            provider = mProviders.get(key);
        }
        else
        {
            provider = null;
        }

        CCAPI.i(TAG, "GetAuthProvider returns");

        return provider;
    }

	/**
	 * An activity run gets a blocking dialog offering retry, optional offline login and exit; a
	 * service run or a null activity simply ends the run.
	 */
	private void onFailure(final Authenticator ctx)
	{
        if (!bServiceSSOLogin && ctx != null)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setTitle(Utility.getString("login_error_title_network_issue"));
            alert.setMessage(Utility.getString("login_error_network_issue"));
            alert.setCancelable(false);
            alert.setIcon(android.R.drawable.ic_dialog_alert);

            alert.setPositiveButton(Utility.getString("retry"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Retry starts the device-sense task directly, because mAuthenticating is
                    // still set on this path and doFetchDeviceInfo would do nothing.
                    new FetchSenseInfo(ctx).execute();
                }
            });

            // The offline choice is offered only once the offline salt exists; it opens the "ac"
            // provider with offline=true.
            if (Auth.isOfflineSaltInitialized())
            {
                alert.setNeutralButton(Utility.getString("offline"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String type = "ac";
                        Bundle params = new Bundle();
                        params.putBoolean("offline", true);
                        gotoProvider(ctx, type, params, mPending);
                    }
                });
            }

            alert.setNegativeButton(Utility.getString("exit"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    // Exit ends the whole process rather than finishing the activity.
                    Process.killProcess(Process.myPid());
                }
            });
            
            alert.show();
        }
        else
        {
            setAuthenticating(false);
        }
	}

    /**
     * Creates the registered provider through its no-argument constructor and shows it in ctx's
     * frame layout; the class must extend android.app.Fragment or the cast throws. An unknown type
     * or an instantiation failure is only logged, leaving the progress screen in place.
     */
    public void gotoProvider(Authenticator ctx, String type, Bundle params, PendingIntent pending)
    {
        final Class<?> provider = GetAuthProviderByType(type);
        if (provider != null)
        {
            // Writes into the caller's bundle, so the fragment receives its own settings together
            // with the pending intent.
            params.putParcelable("pending", pending);

            Fragment fragment;
            try
            {
                fragment = (Fragment) provider.newInstance();
                fragment.setArguments(params);

                FragmentTransaction trans = ctx.getFragmentManager().beginTransaction();

                FrameLayout layout = ctx.getFrameLayout();
                trans.replace(layout.getId(), fragment);
                trans.commit();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            CCAPI.e(TAG, "Unsupported provider: type = " + type);
        }
    }

    /**
     * 
     * @param ctx activity or service context requesting authentication
     */
    public static void doFetchDeviceInfo(Context ctx)
    {
        CCAPI.i(TAG, "doFetchDeviceInfo()");

        synchronized (Authenticator.class)
        {
            if (!mAuthenticating)
            {
                setAuthenticating(true);
                // This instance is never started as an activity; it only owns the inner tasks, the
                // connection and the handler, so its ssoData belongs to it while the UI still goes
                // through mContext. Creating it builds IncomingHandler, which attaches to the
                // calling thread's Looper.
                Authenticator mAuthenticator = new Authenticator();
                FetchSenseInfo task = mAuthenticator.new FetchSenseInfo(ctx);
                task.execute();
            }
        }
    }

    /**
     * Tries the challenge entries in order and binds to InterappService in the first target
     * package that accepts. Each entry is PKCS7-decoded with the built-in server certificate;
     * entries that do not parse as JSON are skipped.
     */
    void doBindService(JSONArray ssoArr) 
    {
        Intent intent;
        // Bind to the interapp service of the first target package that accepts the binding.
        for (int i = 0; i < ssoArr.length(); i++)
        {
            String sso_encode = null;
            JSONObject object = null;
            try 
            {
                sso_encode = ssoArr.getString(i);
                String sso_decode = Utility.decodeByPKCS7(sso_encode, Policy.getBakedInServerCertString());
                object = new JSONObject(sso_decode);
            } catch (JSONException e) 
            {
                continue;
            }

            String targetPackage = Utility.jsonSafeGetString(object, "target_packbund", null);
            intent = new Intent();                                
            intent.setComponent(new ComponentName(targetPackage,InterappService.class.getName()));

            boolean bindResult = false;
            // The binding context follows the run type, and doUnbindService repeats the same
            // choice so that unbind uses the context that bound.
            if (bServiceSSOLogin)
                bindResult = mServiceContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            else
                bindResult = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            if (bindResult) 
            {
                ssoChallengeData = sso_encode;
                mIsBound = true;
                break;
            }
        }

        // If no package bound, an activity run falls back to AC login when ssoData is empty,
        // otherwise to the webview login; a service run just ends.
        if (!mIsBound)
        {
            if (!bServiceSSOLogin)
            {
                if (ssoData.equals(""))
                {
                    goToACLogin();
                }
                else
                {
                    goToWebviewLogin(null);
                }
            }
            else
                setAuthenticating(false);
        }
    }

    /**
     * Only acts after a successful bind, and clears mIsBound so that a second call does nothing.
     */
    void doUnbindService() 
    {
        if (mIsBound) 
        {
            if (bServiceSSOLogin)
                mServiceContext.unbindService(mConnection);
            else if (mContext != null)
                mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * The input is the whole device-sense result as a string; this stores its "sso" value in
     * ssoData as a side effect and returns the "sso_challenges" array, or null.
     */
    private JSONArray prepareData(String deviceSense)
    {
        JSONObject deviceSenseObj = Utility.jsonSafeGetObject(deviceSense, null);
        CCAPI.v(TAG,"deviceSenseObj is" + deviceSenseObj.toString());

        ssoData = Utility.jsonSafeGetString(deviceSenseObj, "sso", "");
        CCAPI.v(TAG,"ssoData is" + ssoData);

        return Utility.jsonSafeGetArray(deviceSenseObj, "sso_challenges", null);
    }

    /**
     * Ignored during a service run or before any activity exists.
     */
    public void goToACLogin()
    {
        if (mContext != null && !bServiceSSOLogin)
        {
            Bundle params = new Bundle();
            gotoProvider(mContext, "ac", params, mPending);
        }
    }

    /**
     * Opens the provider named by the "type" in ssoData, passing ssoData as settings and the
     * cookie only when it is non-empty.
     */
    public void goToWebviewLogin(String ssoCookie)
    {
        if (mContext != null && !bServiceSSOLogin)
        {
            Bundle params = new Bundle();
            params.putString("settings", ssoData);
            if (!TextUtils.isEmpty(ssoCookie))
                params.putString("cookie", ssoCookie);

            // An ssoData without "type" yields "", which GetAuthProviderByType rejects with
            // IllegalArgumentException.
            String type = Utility.jsonSafeGetString(Utility.jsonSafeGetObject(ssoData,null),"type","");
            if (type.equals("saml"))
            {
                CCAPI.v(TAG,"Go to SAML Login! ");
            }
            else
            {
                CCAPI.v(TAG,"Go to SM Login! ");
            }
            gotoProvider(mContext, type, params, mPending);
        }
    }

    /**
     * Back ends the whole process instead of leaving the authentication screen.
     */
    @Override
    public void onBackPressed()
    {
        Process.killProcess(Process.myPid());
    }


    public FrameLayout getFrameLayout()
    {
        return frameLayout;
    }

    /**
     * Used as replyTo on requests to the interapp service, so replies reach IncomingHandler on the
     * Looper of the thread that built this instance.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /**
     * Handles two reply kinds: MSG_VALIDATION_RESULT carries a list [result, cookie] and marks a
     * group login, and MSG_VALIDATION_RESULT_CRED carries JSON with "challenge" and "cookie" and
     * marks a personal login. A null result leads to the same fallback as a failed bind. Both
     * paths unbind afterwards.
     */
    private class IncomingHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            // The lock is on the class, so replies are handled one at a time across all handler
            // instances.
            synchronized( IncomingHandler.class ) 
            {
                String ssoResult = null;
                String ssoCookie = null;
                switch (msg.what) 
                {
                    case InterappService.MSG_VALIDATION_RESULT:
                        List<String> reply = msg.getData().getStringArrayList("ssoKey");
                        // The list must hold at least two entries, otherwise get(1) throws
                        // IndexOutOfBoundsException.
                        ssoResult = reply.get(0);
                        ssoCookie = reply.get(1);
                        CCAPI.v(TAG, "ssoResult received: " + (ssoResult != null));
                        CCAPI.v(TAG, "ssoCookie received: " + (ssoCookie != null));

                        // display the corresponding login activity by analyzing the data
                        if (ssoResult == null) 
                        {
                            if (!bServiceSSOLogin)
                            {
                                if (ssoData.equals(""))
                                    goToACLogin();
                                else
                                    goToWebviewLogin(null);
                            }
                            else
                                setAuthenticating(false);
                        }
                        else
                        {
                            // The third argument "true" tells AuthenticationTask to decrypt with
                            // the group key.
                            new AuthenticationTask().execute(ssoResult,ssoCookie,Boolean.toString(true));
                        }

                        doUnbindService(); // Disconnect Service.
                        break;
                    case InterappService.MSG_VALIDATION_RESULT_CRED:
                        // get cookie out
                        JSONObject retJSON = Utility.jsonSafeGetObject(msg.getData().getString("ssoKey"), null);
                        ssoResult = Utility.jsonSafeGetString(retJSON, "challenge", null);
                        ssoCookie = Utility.jsonSafeGetString(retJSON, "cookie", null);
                        CCAPI.v(TAG, "ssoResult received: " + (ssoResult != null));
                        CCAPI.v(TAG, "ssoCookie received: " + (ssoCookie != null));

                        // display the corresponding login activity by analyzing the data
                        if (ssoResult == null) 
                        {
                            if (!bServiceSSOLogin)
                            {
                                if (ssoData.equals(""))
                                    goToACLogin();
                                else
                                    goToWebviewLogin(null);
                            }
                            else
                                setAuthenticating(false);
                        }
                        else
                        {
                            // "false" selects the personal credential key in AuthenticationTask.
                            new AuthenticationTask().execute(ssoResult,ssoCookie,Boolean.toString(false));
                        }

                        doUnbindService(); // Disconnect Service.
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Once connected, sends MSG_REQUEST_FOR_VALIDATION with the stored challenge as a one-item
     * list under "ssoKey" plus the SSO version; if sending fails, it unbinds and falls back as a
     * failed bind would.
     */
    private ServiceConnection mConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            mService = new Messenger(service);
            try 
            {
                Message msg = Message.obtain(null, InterappService.MSG_REQUEST_FOR_VALIDATION);
                Bundle b = new Bundle();
                b.putStringArrayList("ssoKey", new ArrayList<String>(Arrays.asList(ssoChallengeData)));
                b.putInt("ssoVer", SSOConstant.SSO_VERSION);
                msg.setData(b);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) 
            {
                doUnbindService();
                if (!bServiceSSOLogin)
                {
                    if (ssoData.equals(""))
                        goToACLogin();
                    else
                        goToWebviewLogin(null);
                }
                else
                    setAuthenticating(false);
            }
        }

        public void onServiceDisconnected(ComponentName className) 
        {
            mService = null;
        }
    };

    private class FetchSenseInfo extends AsyncTask<String, Void, JSONObject>
    {
        /**
         * Any context other than mContext, including null while an activity exists, marks a
         * service run; onCreate and the restart in setAuthenticating both pass mContext, so they
         * stay activity runs.
         */
        public FetchSenseInfo(Context ctx)
        {
            // service SSO login if there's no activity context
            if (ctx != mContext)
            {
                bServiceSSOLogin = true;
                mServiceContext = ctx;
            }
        }

        @Override 
        protected void onPreExecute()
        {
            CCAPI.i(TAG, "onPreExecute()");
            if (!bServiceSSOLogin)
            {
                // show activity update by mContext
                Utility.showProgress(mContext, "authenticating_user");
            }
        }

        protected JSONObject doInBackground(String... params)
        {
            CCAPI.i(TAG, "doInBackground()");
            // Device sense is queried with mContext even in service runs.
            return CCAPI.ccapiDeviceSense(mContext);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            CCAPI.i(TAG, "onPostExecute()");

            // Type choice, traced: is_idp_enabled true with sso {"type":"saml"} gives "saml" with
            // the sso object as settings; a non-empty "sso_challenges" then overrides this with
            // "interapp" and the full result as settings. Without IdP or sso, "ac" stays.
            if (result != null)
            {
                Bundle params = new Bundle();

                /*
                 * 1. ac is the first authentication provider, the default one.
                 * 2. ac is also the fail-over one if other authentication failed. e.g. saml, sso, sm
                 */
                String type = "ac";

                boolean idp_enable = Utility.jsonSafeGetBoolean(result, "is_idp_enabled",false);
                if (idp_enable)
                {
                    JSONObject sso = Utility.jsonSafeGetObject(Utility.jsonSafeGetString(result, "sso",null),null);
                    if (sso == null)
                        type = "ac";
                    else
                    {
                        type = Utility.jsonSafeGetString(sso, "type","ac");
                        params.putString("settings", sso.toString());
                    }
                }
                // Records the chosen type before the interapp override; AuthenticationTask reads
                // it later to choose between AC and webview paths.
                SSOConstant.setLoginType(type);
                SSOConstant.ssoEnabled = false;

                if (Utility.jsonSafeGetString(result, "sso_challenges",null) != null) 
                {
                    JSONArray ssoChallengeArray = Utility.jsonSafeGetArray(result,"sso_challenges", null);
                    if (ssoChallengeArray != null && ssoChallengeArray.length() > 0)
                    {
                        params.putString("settings", result.toString());
                        SSOConstant.ssoEnabled = true;
                        // We need SSO
                        type = "interapp";
                    }
                }

                // Reference comparison: it matches the literal assigned on the challenge branch
                // above, so a "type" read from JSON is handed to gotoProvider instead.
                if (type == "interapp")
                {
                    String deviceSense = params.getString("settings");
                    JSONArray ssoArr = prepareData(deviceSense);
                    if (ssoArr == null || ssoArr.length() == 0)
                    {
                        if (ssoData.equals(""))
                            goToACLogin();
                        else
                            goToWebviewLogin(null);
                    }
                    else
                        doBindService(ssoArr);
                }
                else
                {
                    // A service run cannot show a login screen, so it goes to onFailure, which for
                    // a service run only ends the run.
                    if (bServiceSSOLogin) // This service need sso, but not type "interapp".
                        onFailure(mContext);
                    else
                        gotoProvider(mContext, type, params, mPending);
                }

            }
            else
                onFailure(mContext);
        }
    }

    /**
     * Asynchronous authentication class
     *
     */
    private class AuthenticationTask extends AsyncTask<String, Void, Integer>
    {
        /**
         * Holds the decrypted cookie after handleSSOData; the webview login receives it on
         * success.
         */
        String ssoCookie = null;
        /*
         * true, Group login. false, Personal login.
         */
        private boolean isGroup = true;

        @Override
        protected Integer doInBackground(String... params)
        {
            // params are [SSO result, encrypted cookie data, "true"/"false" group flag]; the
            // cookie data is decoded only when login passes.
            int result = CCAPI.ccapiSSOLogin(mContext, params[0]);
            if (result == CCAPI.SSO_LOGIN_PASS)
            {
                isGroup = Boolean.parseBoolean(params[2]);
                handleSSOData(params[1]);
            }

            return result;
        }

        /**
         * Base64-decodes the data, decrypts it with the key chosen by isGroup, and reads the text
         * as JSON: a "cookie" field replaces ssoCookie, while a "upc" object with non-empty
         * username and password is stored as shared credentials. Text that is not JSON is kept
         * whole as the cookie, and empty input leaves ssoCookie null.
         */
        private void handleSSOData(String ssoResult)
        {
            byte[] byteArray;
            if (!TextUtils.isEmpty(ssoResult)) 
            {
                byteArray = Base64.decode(ssoResult.getBytes(), Base64.DEFAULT);

                // after decryption, the ssoCookie is in byte, need to change it into string type again.
                if (isGroup) 
                {
                    // The key selector follows isGroup, the group key for group and the cred key
                    // for personal login.
                    byteArray = NativeUtility.ekDecrypt(NativeUtility.EK_TYPE_GROUP, byteArray);
                } 
                else 
                {
                    byteArray = NativeUtility.ekDecrypt(NativeUtility.EK_TYPE_CRED, byteArray);
                }

                // A null or empty decryption result counts as failure and clears the cookie.
                if(byteArray != null && byteArray.length > 0)
                {
                    ssoCookie = new String(byteArray);
                    CCAPI.d(TAG, "SSO data decode is finished");
                    JSONObject ssoJson = Utility.jsonSafeGetObject(ssoCookie,null);
                    if (ssoJson != null)
                    {
                        if (ssoJson.has("cookie"))
                        {
                            ssoCookie = Utility.jsonSafeGetString(ssoJson, "cookie", null);
                            CCAPI.d(TAG, "SSO cookie received");
                        }
                        else if (ssoJson.has("upc"))
                        {
                            JSONObject upc = Utility.jsonSafeGetObject(ssoJson, "upc", null);
                            String userName = Utility.jsonSafeGetString(upc, "username", null);
                            String psw = Utility.jsonSafeGetString(upc, "password", null);
                            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(psw))
                            {
                                // Stored in a static field on Utility, so the credentials outlive
                                // this task.
                                Utility.upc = new UsernamePasswordCredentials(userName, psw);
                                CCAPI.d(TAG, "SSO UPC received");
                            } 
                            else
                            {
                                CCAPI.w(TAG, "SSO UPC is invalid");
                            }
                        }
                    }
                }
                else
                {
                    ssoCookie = null;
                    CCAPI.w(TAG, "SSO data decode is failed");
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            if (!bServiceSSOLogin)
            {
                Utility.showProgress(mContext, "authenticating_user");
            }
        }

        /**
         * On pass with login type "ac", clears the password failure state, marks the user
         * authenticated, drops the token and starts check-in; other types go to the webview with
         * the cookie. On fail, an activity run opens the matching login screen, and a server
         * command ends the run.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            if (!isCancelled())
            {
                if (result == CCAPI.SSO_LOGIN_PASS)
                {
                    CCAPI.v(TAG,"Server authentication is success! ");
                    if(SSOConstant.getLoginType().equals("ac"))
                    {
                        CCAPI.i("TEST", "onSuccess");

                        // Clear last password failed time and retry count
                        Utility.setPwdFailedTime(-1);
                        // -1 clears the retry count, paired with the failure time above.
                        Utility.setPwdRetryCount(-1);

                        // set auth completed
                        Auth.setAuthenticated(true);
                        // clean token
                        Authenticator.setToken(null);
                        // Go to check-in backend.
                        new AuthenticationProvider.CheckinTask(mContext, "interapp", mPending).execute();
                    }
                    else
                    {
                        if (!bServiceSSOLogin)
                            goToWebviewLogin(ssoCookie);
                        else
                            setAuthenticating(false);
                    }
                }
                else if (result == CCAPI.SSO_LOGIN_FAIL)
                {
                    // Only the activity path shows a login screen; a service run ends so that
                    // waiting activities can start.
                    CCAPI.v(TAG,"Server authenticaion is failed! ");
                    if (!bServiceSSOLogin)
                    {
                        if (SSOConstant.getLoginType().equals("ac"))
                            goToACLogin();
                        else
                            goToWebviewLogin(null);
                    }
                    else
                        setAuthenticating(false);
                }
                else if (result == CCAPI.SSO_LOGIN_FAIL_COMMAND)
                {
                    CCAPI.v(TAG,"Get COMMAND from server!");
                    setAuthenticating(false);
                }

            }

        }
    }
}
