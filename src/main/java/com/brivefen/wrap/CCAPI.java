/*
 * Acts as a static client for a management server. It senses and registers the device, logs in
 * with a password or an encrypted SSO response, checks in, and applies what the server returns:
 * policy, signed commands, gateways and managed configuration. Each server call needs deviceHash,
 * which ccapiDeviceSense fetches on demand. Each request is a form POST with 25-second timeouts
 * and an Accept-Language header, run through one shared HttpContext whose cookie store lasts
 * across calls. A 200 body goes through ccapiProcessResponse into ccapiProcessObject, which can
 * block, wipe, upgrade or end the process, while 403 and 404 go to Auth.deny. The file also
 * batches files into one multipart upload sent on a background thread, and routes log output to
 * android.util.Log until init_logging_Java switches it to the native logger.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.brivefen.wrap.assertion.KeyManager;
import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.provider.SAMLAuthenticationProvider;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static, so deviceHash, the cookie stores, the upload buffers and the logging
 * flags are shared by all callers in the process.
 */
public class CCAPI {

    /* STATIC */

    private static final String LOG_TAG = "brivefen-ccapi";

    /**
     * Server-issued device identifier, set by ccapiDeviceSense or generated by
     * ccapiRegisterDevice. Login, SSO login and both check-ins put it in their URL path and send
     * nothing while it is null.
     */
    private static String deviceHash = null;
    /**
     * Set by saveLogsSpace, then read and cleared by sendDataRequest, so each value applies to one
     * upload only.
     */
    private static String saveReason;
    /**
     * Created lazily by getLocalContext with a BasicCookieStore under the http.cookie-store
     * attribute. It is passed to every execute call, so cookies the server sets persist between
     * requests.
     */
    static private HttpContext localContext = null; //saves cookies
    /**
     * Cleared by the first command set that ccapiProcessObject sees. Only that first set can raise
     * the upgrade recommendation; later sets reset it to false.
     */
    static private boolean firstTime = true;
    /**
     * Holds the last SENDLOGS URL. A reply that repeats the same URL is ignored, so each URL
     * triggers at most one upload.
     */
    private static String sLastUrlToServer = "none yet";

    /**
     * Set from Auth.isAdaInstalled when the first command set carries UPGRADE-INDICATION, and
     * reset to false on later command sets.
     */
    static private boolean isUpgradeRecommended = false;
    public static boolean isUpgradeRecommended() {
        return isUpgradeRecommended;
    }

    /**
     * Cookies read back from the HTTP client after device sense and after SSO login.
     * setDeviceSenseCookieStore rebuilds them for the SSO login and for interapp check-in and
     * registration.
     */
    private static CookieStore deviceSenseCookieStore = null;


    /**
     * ccapiSSOLogin result codes. FAIL_COMMAND means the server answered 200 but
     * ccapiProcessObject rejected the body. FAIL covers error statuses, missing keys and
     * exceptions.
     */
    public static final int SSO_LOGIN_PASS = 0;
    public static final int SSO_LOGIN_FAIL = 1;
    public static final int SSO_LOGIN_FAIL_COMMAND = 2;

    /**
     * Builds the cookie store used by SAML and SM check-in and registration from the tokens the
     * SAML provider collected.
     */
    public static CookieStore getCookieStoreFromSAMLLogin() {
        ArrayList<SSOToken> tokens  = SAMLAuthenticationProvider.getACcookie();            
        return CCAPI.getCookieStoreFromTokens(tokens);
    }
    /**
     * Turns each COOKIE-type token into a cookie with path /, the secure flag, and the host of the
     * baked-in prefix URL as its domain. Null entries and other token types are skipped.
     */
    public static CookieStore getCookieStoreFromTokens(List<SSOToken> tokens) {
    
        CookieStore newCookies = null;
        

        // Reads localContext directly, so getLocalContext must already have created it before this
        // runs.
        newCookies = (CookieStore) localContext.getAttribute("http.cookie-store");       

        // A store already in the context is replaced by a new empty one, which is also put back
        // into the context. The token cookies added below therefore do not mix with earlier
        // cookies.
        if(newCookies != null) {
            newCookies = new BasicCookieStore();
            localContext.setAttribute("http.cookie-store", newCookies);
        }
    
        SSOToken t;
        BasicClientCookie newCookie;
        for (int i=0; i<tokens.size(); i++) {
            t = tokens.get(i);
            if(t != null && t.getType() == SSOToken.Type.COOKIE) {
                newCookie = new BasicClientCookie(t.getName(), t.getValue());
                newCookie.setPath("/");
                newCookie.setSecure(true);
                newCookie.setDomain(SSOConstant.getHost(Policy.bakedInPrefixURL()));
                newCookies.addCookie(newCookie);
            }
        }
        return newCookies;
    }

    /**
     * Does the same rebuild as getCookieStoreFromTokens, but from an existing cookie store. Names
     * and values are kept, while path, secure flag and domain are overwritten with /, true and the
     * prefix URL's host.
     */
    private static CookieStore setDeviceSenseCookieStore(CookieStore dsCookieStore) {
    
        CookieStore newCookies = null;
        
        newCookies = (CookieStore) localContext.getAttribute("http.cookie-store");
        
        if(newCookies != null) {
            newCookies = new BasicCookieStore();
            localContext.setAttribute("http.cookie-store", newCookies);
        }
            
        // A null source store only logs, so the store returned has no cookies added here.
        if(dsCookieStore == null) {
            CCAPI.v(LOG_TAG, "DeviceSenseCookieStore is null.");
        }
        else {
            List<Cookie> cookies = dsCookieStore.getCookies();
            BasicClientCookie newCookie;
            for(int i = 0; i < cookies.size(); i++) {
                Cookie c = cookies.get(i);
                newCookie = new BasicClientCookie(c.getName(), c.getValue());
                newCookie.setPath("/");
                newCookie.setSecure(true);
                newCookie.setDomain(SSOConstant.getHost(Policy.bakedInPrefixURL()));
                    newCookies.addCookie(newCookie);
                    CCAPI.v(LOG_TAG, "device sense cookie: name:"+c.getName());

            }
        }
        return newCookies;
    }


    /**
     * Sends the encrypted SSO response to the server and stores the
     * ek-cred and ek-group returned by it.
     * @param ctx       The calling activity
     * @param samlToken The SSO response to send
     * @return          SSO_LOGIN_PASS, SSO_LOGIN_FAIL or SSO_LOGIN_FAIL_COMMAND
     */
    public static int ccapiSSOLogin(Activity ctx, String samlToken) {
        // FAIL is the default; only the branch where both ek-cred and ek-group arrive sets PASS.
        int rStatus = CCAPI.SSO_LOGIN_FAIL;
        // Device sense runs on demand to get the hash the URL needs. If the hash is still null
        // afterwards, no request is sent and FAIL is returned.
        if (deviceHash == null) {
            CCAPI.v(LOG_TAG, "ccapiSSOLogin : deviceHash is null");
            ccapiDeviceSense(ctx);
        }
        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "ccapiSSOLogin: device hash is null");
        } else {
            try {
                String urlPath = Policy.bakedInPrefixURL() + Policy.bakedInChallengeResponsePath();

                // The URL is prefix + challenge-response path + /deviceHash/packageName, e.g.
                // .../abc123/com.example.app.
                urlPath = urlPath + "/" + deviceHash + "/" + Auth.getApplicationContext().getPackageName();

                CCAPI.i(LOG_TAG, "ccapiSSOLogin url: " + urlPath);
                HttpPost httpRequest = new HttpPost(urlPath);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // Encrypt the SSO response with the baked-in server certificate
                String responseTokenEnc = NativeUtility.pkcs7Encrypt(samlToken,
                        Policy.getBakedInServerCertString());

                // Line breaks are stripped from the encrypted text so it goes out as a single form
                // value.
                responseTokenEnc = responseTokenEnc.replaceAll("\n", "");
                nameValuePairs.add(new BasicNameValuePair("response-token",
                        responseTokenEnc));

                httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                        "UTF-8"));

                setAcceptLanguageHeader(httpRequest);

                DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());
                // The request carries the device-sense cookies, rebuilt for the server host.
                httpClient.setCookieStore(CCAPI.setDeviceSenseCookieStore(CCAPI.deviceSenseCookieStore));
                HttpResponse httpResponse = httpClient.execute(httpRequest, getLocalContext());

                StatusLine sl = httpResponse.getStatusLine();
                // The client's store is read back right after the call. Later interapp requests
                // then reuse any cookies this response set.
                deviceSenseCookieStore = httpClient.getCookieStore();       // update cookie store from what is in the response

                // 403 and 404 show a connectivity problem through Auth.deny. Any other non-200
                // code is only logged, and the result stays FAIL.
                if (sl.getStatusCode() == 403) {
                    CCAPI.e(LOG_TAG, "statusCode 403");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                                    Utility.getString("server_returned_403"));
                    rStatus = CCAPI.SSO_LOGIN_FAIL;
                } else if (sl.getStatusCode() == 404) {
                    CCAPI.e(LOG_TAG, "statusCode 404");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                            Utility.getString("server_returned_404"));
                    rStatus = CCAPI.SSO_LOGIN_FAIL;
                    } else if (sl.getStatusCode() == 200) {
                    // Parses the body and runs it through ccapiProcessObject. Null means the body
                    // was not usable or was rejected, which this method reports as FAIL_COMMAND.
                    JSONObject ccapiObject = ccapiProcessResponse(ctx, httpResponse);

                    if (ccapiObject != null) {
                        String status = Utility.jsonSafeGetString(ccapiObject, "status", null);
                        String code = Utility.jsonSafeGetString(ccapiObject, "code", null);
                        // ccapiProcessObject returns the object for this status and code pair
                        // instead of null, so the failure must be caught here.
                        if ("error".equals(status) && "ONLINE_SSO_FAILED".equals(code)) {
                            rStatus = CCAPI.SSO_LOGIN_FAIL;
                        } else {
                            String ekcred = Utility.jsonSafeGetString(ccapiObject, "ekcred", null);
                            // ek-cred goes to native code before ek-group is read. A reply with
                            // ek-cred but no ek-group therefore leaves the credential key set
                            // while returning FAIL.
                            if (!TextUtils.isEmpty(ekcred)) {
                                // Both keys arrive Base64 encoded and are decoded with the DEFAULT
                                // flags before being stored.
                                byte[] cred_ek = Base64.decode(ekcred.getBytes(), Base64.DEFAULT);
                                // set ek-cred to native code.
                                NativeUtility.setCredEK(cred_ek);
                                CCAPI.v(LOG_TAG, "ek-cred is set after ccapiSSOLogin");

                                TransientKeys keys = new TransientKeys();
                                String encoded_ek_group = Utility.jsonSafeGetString(ccapiObject, "ek-group", null);
                                if (!TextUtils.isEmpty(encoded_ek_group)) {
                                    // set ek-group to Auth.
                                    keys.ek_group = Base64.decode(encoded_ek_group.getBytes(), Base64.DEFAULT);
                                    Auth.setGroupEk(keys.ek_group);

                                    CCAPI.v(LOG_TAG, "ek-group is set after ccapiSSOLogin");

                                    // Tell that ek-cred/ek-group has been set, ready to check-in
                                    CCAPI.i(LOG_TAG, "ccapiSSOLogin return true");
                                    // PASS requires both keys to be present and stored.
                                    rStatus = CCAPI.SSO_LOGIN_PASS;
                                } else {
                                    CCAPI.e(LOG_TAG, "ccapiSSOLogin fail to set ek-group");
                                    rStatus = CCAPI.SSO_LOGIN_FAIL;
                                }
                            } else {
                                CCAPI.e(LOG_TAG, "ccapiSSOLogin fail to set ek-cred");
                                rStatus = CCAPI.SSO_LOGIN_FAIL;
                            }
                        }
                    } else {
                        rStatus = CCAPI.SSO_LOGIN_FAIL_COMMAND;

                        CCAPI.e(LOG_TAG, "ccapiSSOLogin ccapiObject is null");
                    }
                } else {
                    CCAPI.e(LOG_TAG, "statusCode " + sl.getStatusCode());
                    CCAPI.e(LOG_TAG, "ccapiSSOLogin result: " + httpResponse.toString());
                    rStatus = CCAPI.SSO_LOGIN_FAIL;
                }
            } catch (Exception e) {
                e.printStackTrace();
                rStatus = CCAPI.SSO_LOGIN_FAIL;
            }
        }
        return rStatus;
    }

    /**
     * Refuses with no server call when a poison pill was taken, and takes one and blocks when the
     * time bomb has gone off. After a successful ccapiLogin, a set lock still blocks. Only the
     * remaining path resets the time bomb, marks the session authenticated and returns true.
     */
    public static boolean login(Activity ctx,
                                    String username,
                                    String password) {
        boolean loginResult = false;
        if (true == Auth.tookPoisonPill()) {
            Auth.administrativeBlock(ctx, Auth.getPoisonPill());
        }
        else if (Auth.checkBomb()) {
            Auth.takePoisonPillAndBlock(ctx, Utility.getString("login_authenticate_bomb"));
        }
        else if (ccapiLogin(ctx, username, password)) {
            if (Auth.checkLock()) {
                Auth.administrativeBlock(ctx, Utility.getString("has_been_blocked"));
            } else {
                Auth.updateTimebomb();
                Auth.setAuthenticated(true);
                loginResult = true;
            }
        }
        return loginResult;
    }

    /**
     * Checks in with the server and applies the returned policy.
     */
    public static void checkin (Activity ctx, String loginType) {
        // With WRAP_DEBUG_INTERNALS on at debug level 2 or more, the whole call stack is logged to
        // show what started the check-in.
        if (DBGon("WRAP_DEBUG_INTERNALS", 2)) {
            callStack(LOG_TAG, "======= check-in ==========");
        } else {
            i(LOG_TAG, "======= check-in ==========");
        }
        if (true == Auth.tookPoisonPill()) {
            Auth.administrativeBlock(ctx, Utility.getString(Auth.getPoisonPill()));
        }
        else if (Auth.checkBomb()) {
            Auth.takePoisonPillAndBlock(ctx, Utility.getString("checkin_authenticate_bomb"));
        } else {
            // The authenticated check-in is tried first; the unauthenticated one runs only if it
            // fails. Gateways and the whitelist reload only after the authenticated path, and
            // either success resets the time bomb.
            if (ccapiCheckin(ctx, loginType)) {
                Policy.loadGateways();
                Policy.loadWhitelist(ctx);

                i(LOG_TAG, "======= check-in 2 ==========");
                Auth.updateTimebomb();
            } else if (ccapiCheckinUnauthenticated(ctx)) {
                DBGL("WRAP_DEBUG_INTERNALS", 2, LOG_TAG, "======= check-in 3 ==========");
                Auth.updateTimebomb();
            }
            // export the App Center policy
            Policy.export(ctx,
                    "AppCenterPolicy_AppPolicy",
                            Policy.getExportedPolicy());

            // The export above and the steps below run even when both check-ins fail.
            i(LOG_TAG, "======= check-in 4 ==========");
            Policy.updateLogSettings();
            // A set lock blocks the app. Otherwise trusted certificates are reloaded and the key
            // pair made during login or check-in is saved.
            if (Auth.checkLock()) {
                Auth.administrativeBlock(ctx, Utility.getString("has_been_blocked"));
            } else {
                int numCerts = Policy.loadTrustedCerts();
                CCAPI.i(LOG_TAG, String.format("trusted certificates loaded %d", numCerts));

                // save the keypair created during login / checkin
                KeyManager.saveKeyPair();
            }
        }
    }

    /**
     * Sends the platform, the hashed phone ID and the Wi-Fi MAC as a JSON device field, plus the
     * package name. On 200 it stores device_hash from the reply. The reply is only parsed, not
     * passed to ccapiProcessObject, so commands in it are not acted on. Returns the parsed object,
     * or null on an error status, a bad body or an exception.
     */
    public static JSONObject ccapiDeviceSense(Activity ctx) {
        JSONObject ccapiObject = null;
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("platform", "android");

            String phoneId = CCAPI.getPhoneID();
            String wifiId = CCAPI.getWifiID();
            if (null != phoneId) {
                deviceInfo.put("phone_id", phoneId);
            }
            if (null != wifiId) {
                deviceInfo.put("mac_address", wifiId);
            }

            // With neither identifier, hardware whose name contains the marker below counts as an
            // emulator and gets a fixed phone_id. On other hardware the request still goes out
            // with only the platform.
            if (null == phoneId && null == wifiId) {
                boolean isEmulator = Build.HARDWARE.contains("golfdish");
                if (!isEmulator) {
                    CCAPI.e(LOG_TAG, "ATTENTION!!!!!");
                    CCAPI.e(LOG_TAG, "We are not running on the emulator, yet we have no phone # or MAC address:  App Center will not log in!!!!!");
                }
                if (isEmulator)
                    deviceInfo.put("phone_id", "isEMULATOR");
            }

            String urlPath = Policy.bakedInPrefixURL() + Policy.bakedInDeviceSensePath();

            CCAPI.i(LOG_TAG, "ccapiDeviceSense url: "+urlPath);
            HttpPost httpRequest = new HttpPost(urlPath);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> (2);
            String deviceObjectString = deviceInfo.toString();
            nameValuePairs.add(new BasicNameValuePair("device", deviceObjectString));

            nameValuePairs.add(new BasicNameValuePair("packbund", Auth.getPackageName()));

            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            setAcceptLanguageHeader(httpRequest);

            DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());
            
            // Uses the shared context's store as the client's store. The store read back after
            // execute is then the one that holds any cookies set by this response.
            CookieStore newCookies = (CookieStore) getLocalContext().getAttribute("http.cookie-store");
            httpClient.setCookieStore(newCookies);
            
            HttpResponse httpResponse = httpClient.execute(httpRequest, getLocalContext());

            // get cookie store from this response
            deviceSenseCookieStore = httpClient.getCookieStore();
            
            StatusLine sl = httpResponse.getStatusLine();
            if (sl.getStatusCode() == 403) {
                CCAPI.e(LOG_TAG, "statusCode 403");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_403"));
                ccapiObject = null;
            } else if (sl.getStatusCode() == 404) {
                CCAPI.e(LOG_TAG, "statusCode 404");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_404"));
                ccapiObject = null;
            } else if (sl.getStatusCode() == 200) {
                ccapiObject = ccapiResponse(httpResponse);
                if (ccapiObject != null) {
                    // The other server calls check deviceHash again after calling this method and
                    // stop if it is still null.
                    deviceHash = Utility.jsonSafeGetString(ccapiObject, "device_hash", null);
                    CCAPI.i(LOG_TAG, "DeviceSense deviceHash = "+deviceHash);
                } else {
                    CCAPI.e(LOG_TAG, "DeviceSense failed to return deviceHash");
                }
            } else {
                CCAPI.e(LOG_TAG, "ccapiDeviceSense result status: "+Integer.toString(sl.getStatusCode()));
                ccapiObject = null;
            }
        }
        catch(Exception e) {
            // Exceptions are only printed. The return value reflects how far the method got, which
            // is null when the failure came before parsing.
            e.printStackTrace();
        }
        return ccapiObject;
    }

    /**
     * Authenticates with the given username and password.
     */
    protected static boolean ccapiLogin (Activity ctx,
                                         String username,
                                         String password) {
        boolean loginSuccess = false;
        if (deviceHash == null)
            ccapiDeviceSense(ctx);
        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "ccapiLogin: device hash is null");
        } else {
            try {
                String urlPath = Policy.bakedInPrefixURL() + Policy.bakedInLoginPath();

                // The URL is prefix + login path + /deviceHash/packageName, the same shape as the
                // SSO login URL.
                urlPath = urlPath + "/" + deviceHash + "/" + Auth.getApplicationContext().getPackageName();

                CCAPI.i(LOG_TAG, "ccapiLogin url: " + urlPath);
                HttpPost httpRequest = new HttpPost(urlPath);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                        "UTF-8"));

                setAcceptLanguageHeader(httpRequest);

                DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());

                HttpResponse httpResponse = httpClient.execute(httpRequest, getLocalContext());

                // Return and process if response is a success.
                StatusLine sl = httpResponse.getStatusLine();
                if (sl.getStatusCode() == 403) {
                    CCAPI.e(LOG_TAG, "statusCode 403");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                                    Utility.getString("server_returned_403"));
                } else if (sl.getStatusCode() == 404) {
                    CCAPI.e(LOG_TAG, "statusCode 404");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                            Utility.getString("server_returned_404"));
                } else if (sl.getStatusCode() == 200) {
                    JSONObject ccapiObject = ccapiProcessResponse(ctx, httpResponse);

                    if (ccapiObject == null) {
                        CCAPI.e(LOG_TAG, "ccapiLogin result = nil");
                    } else {
                        // The credentials are kept in Utility.upc as soon as the server accepts
                        // them, even if the policy update below then fails.
                        Utility.upc = new UsernamePasswordCredentials(username, password);
                        // Success needs the policy update to succeed. Only then is K0 initialised
                        // from the reply and its gateways handed to native code.
                        if (Auth.updatePolicyFromReturnObject(ctx, ccapiObject)) {

                            Auth.initializeK0(ccapiObject);

                            // save gateways in the return ccapi object.
                            processResponseGateways(ccapiObject);

                            CCAPI.i(LOG_TAG, "ccapiLogin returning");
                            loginSuccess = true;
                        }
                    }
                } else {
                    CCAPI.e(LOG_TAG, "ccapiLogin result: " + httpResponse.toString());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return loginSuccess;
    }

    /**
    * Registers this device with the server, generating a device hash
    * if device sense did not return one.
    * @param ctx      The application context
    * @param loginType  Login type.
    * @return       A boolean value True/False
    */
    public static boolean ccapiRegisterDevice (Activity ctx, String loginType) {
        if (deviceHash == null)
            ccapiDeviceSense(ctx);
        // When device sense gives no hash, one is made locally: 14 random bytes, Base64 encoded,
        // then hashed by digestString into 40 hex characters.
        if (deviceHash == null) {
            try {
                CCAPI.v(LOG_TAG, "Generate the new device hash...");
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

                byte[] bytes = new byte[14];
                sr.nextBytes(bytes);

                String known = Base64.encodeToString(bytes, Base64.DEFAULT);
                deviceHash = CCAPI.digestString(known);
            } catch (NoSuchAlgorithmException e) {
                // Without the SHA1PRNG algorithm the hash stays null, and registration below is
                // skipped.
                deviceHash = null;
            }

        }

        boolean registered = false;
        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "ccapiRegisterDevice: device hash is null");
        } else {
            try {
                String urlPath = Policy.bakedInPrefixURL() + Policy.bakedInRegisterDevicePath();

                // Unlike login and check-in, the registration URL ends at the device hash, with no
                // package name.
                urlPath = urlPath + "/" + deviceHash;

                CCAPI.i(LOG_TAG, "ccapiRegisterDevice url: " + urlPath);
                HttpPost httpRequest = new HttpPost(urlPath);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The device field carries the full DeviceInfo property set, not just the
                // identifiers.
                JSONObject deviceObject = DeviceInfo.properties();
                nameValuePairs.add(new BasicNameValuePair("device", deviceObject.toString()));
                httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                        "UTF-8"));

                setAcceptLanguageHeader(httpRequest);

                DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());
                // interapp reuses the device-sense cookies, saml and sm use cookies built from the
                // SAML tokens, and a null or other type leaves the client's default store.
                if(loginType != null) {
                    if(loginType.equals("interapp")) {
                        CCAPI.i(LOG_TAG, "checkin, set the AC cookieStore!");
                        httpClient.setCookieStore(CCAPI.setDeviceSenseCookieStore(CCAPI.deviceSenseCookieStore));
                    }
                    else if (loginType.equals("saml") || loginType.equals("sm")) {
                        CCAPI.i(LOG_TAG, "checkin, set the SAML/SM cookieStore!");
                        httpClient.setCookieStore(CCAPI.getCookieStoreFromSAMLLogin());
                    }
                }

                CCAPI.v(LOG_TAG, "request = "+httpRequest + "; context = "+getLocalContext());
                HttpResponse httpResponse = httpClient.execute(httpRequest, getLocalContext());

                // Return and process if response is a success.
                StatusLine sl = httpResponse.getStatusLine();
                if (sl.getStatusCode() == 403) {
                    CCAPI.e(LOG_TAG, "statusCode 403");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                                    Utility.getString("server_returned_403"));
                } else if (sl.getStatusCode() == 404) {
                    CCAPI.e(LOG_TAG, "statusCode 404");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                            Utility.getString("server_returned_404"));
                } else if (sl.getStatusCode() == 200) {
                    JSONObject ccapiObject = ccapiProcessResponse(ctx, httpResponse);

                    // Registration counts as done only for a 200 response whose body passes
                    // ccapiProcessObject.
                    registered = ccapiObject != null;
                } else {
                    CCAPI.e(LOG_TAG, "ccapiRegisterDevice result status: "+Integer.toString(sl.getStatusCode()));
                }
            } catch(Exception e) {
                e.printStackTrace();
                registered = false;
            }
        }
        return registered;
    }


    /**
     * Fallback that checkin uses when the authenticated check-in fails. It sends the device
     * identifiers and the app version with no login cookies. It succeeds on a 200 whose body
     * passes ccapiProcessObject, and, unlike ccapiCheckin, it does not update policy, K0 or
     * gateways.
     */
    protected static boolean ccapiCheckinUnauthenticated (Activity ctx) {
        boolean checkedIn = false;
        if (deviceHash == null)
            ccapiDeviceSense(ctx);
        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "CheckinUnauthenticated: device hash is null");
        } else {
            try {
                // put with a null value removes the key in org.json, so a missing phone ID or MAC
                // is simply left out of the JSON.
                JSONObject di = new JSONObject()
                    .put("platform", "android")
                    .put("phone_id", CCAPI.getPhoneID())
                    .put("mac_address", CCAPI.getWifiID());

                //  ... AND GET the Version Number of the App being run
                String pkg = Auth.getApplicationContext().getPackageName();
                // A null versionName is sent as an empty string.
                String versionName = Auth.getApplicationContext ( ) . getPackageManager ( ) . getPackageInfo ( pkg, 0 ) . versionName;
                if ( versionName == null ) versionName = "";

                String urlPath = Policy.bakedInPrefixURL() + Policy.bakedInCheckinUnauthenticatedPath();

                urlPath = urlPath + "/" + deviceHash + "/" + pkg;

                CCAPI.i(LOG_TAG, "ccapiCheckinUnauthenticated url: " + urlPath);
                HttpPost httpRequest = new HttpPost(urlPath);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("device", di.toString()));
                nameValuePairs.add ( new BasicNameValuePair("app_version", versionName));
                httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                setAcceptLanguageHeader(httpRequest);

                DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());
                CCAPI.v(LOG_TAG, "request = "+httpRequest + "; context = "+getLocalContext());
                HttpResponse httpResponse = httpClient.execute(httpRequest, getLocalContext());

                // Return and process if response is a success.
                StatusLine sl = httpResponse.getStatusLine();
                if (sl.getStatusCode() == 403) {
                    CCAPI.e(LOG_TAG, "statusCode 403");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                                    Utility.getString("server_returned_403"));
                } else if (sl.getStatusCode() == 404) {
                    CCAPI.e(LOG_TAG, "statusCode 404");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                            Utility.getString("server_returned_404"));
                } else if (sl.getStatusCode() != 200) {
                    CCAPI.e(LOG_TAG, "CheckinUnauthenticated result status: "+Integer.toString(sl.getStatusCode()));
                } else if (ccapiProcessResponse(ctx, httpResponse) != null) {
                    checkedIn = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return checkedIn;
    }

    /**
    * Checks in with the server; the policy is updated only when the
    * response status is "okay".
    * @param ctx      The application context
    * @param loginType  interapp, saml, sm or null
    * @return       A boolean value True/False
    */
    protected static boolean ccapiCheckin (Activity ctx, String loginType) {
        if (deviceHash == null)
            ccapiDeviceSense(ctx);

        boolean checkedIn = false;
        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "ccapiCheckin: device hash is null");
        } else {
            try {
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put ( "platform", "android" );
                // Only one identifier is sent: the hashed phone ID when there is one, otherwise
                // the Wi-Fi MAC.
                String strPhID = CCAPI.getPhoneID();
                if (null != strPhID) {
                    deviceInfo.put("phone_id", strPhID);
                } else {
                    String strWiFiID = CCAPI.getWifiID();
                    deviceInfo.put("mac_address", strWiFiID);
                }

                //  ... AND GET the Version Number of the App being run
                String pkg = Auth.getApplicationContext().getPackageName();
                String versionName = Auth.getApplicationContext().getPackageManager().getPackageInfo(pkg, 0).versionName;
                if (versionName == null) versionName = "";

                String urlPath = Policy.bakedInPrefixURL() + Policy.bakedInCheckinPath();

                urlPath = urlPath + "/" + deviceHash + "/" + pkg ;

                CCAPI.i(LOG_TAG, "ccapiCheckin url: " + urlPath);
                HttpPost httpRequest = new HttpPost(urlPath);
                List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair> (2);
                String deviceObjectString = deviceInfo.toString();
                nameValuePairs.add(new BasicNameValuePair("device", deviceObjectString));
                // can_sso is sent as true on every check-in.
                nameValuePairs.add(new BasicNameValuePair("can_sso", "true"));
                nameValuePairs.add(new BasicNameValuePair("app_version", versionName));

                httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                setAcceptLanguageHeader(httpRequest);

                DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());

                // Set the appropriate cookie store for this SD authentication, based on the authentication used
                if(loginType != null) {
                    if(loginType.equals("interapp")) {
                        CCAPI.i(LOG_TAG, "checkin, set the AC cookieStore!");
                        httpClient.setCookieStore(CCAPI.setDeviceSenseCookieStore(CCAPI.deviceSenseCookieStore));
                    }
                    else if (loginType.equals("saml") || loginType.equals("sm")) {
                        CCAPI.i(LOG_TAG, "checkin, set the SAML/SM cookieStore!");
                        httpClient.setCookieStore(CCAPI.getCookieStoreFromSAMLLogin());
                    }

                }


                CCAPI.v(LOG_TAG, "request = "+httpRequest + "; context = "+getLocalContext());
                HttpResponse httpResponse = httpClient.execute(httpRequest, getLocalContext());

                // Return and process if response is a success.
                StatusLine sl = httpResponse.getStatusLine();
                if (sl.getStatusCode() == 403) {
                    CCAPI.e(LOG_TAG, "statusCode 403");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                                    Utility.getString("server_returned_403"));
                } else if (sl.getStatusCode() == 404) {
                    CCAPI.e(LOG_TAG, "statusCode 404");
                    Auth.deny(ctx, Utility.getString("connectivity_problem"),
                            Utility.getString("server_returned_404"));
                } else if (sl.getStatusCode() != 200) {
                    CCAPI.e(LOG_TAG, "ccapiCheckin result status: "+Integer.toString(sl.getStatusCode()));
                } else {
                    JSONObject ccapiObject = ccapiProcessResponse(ctx, httpResponse);

                    // A null reply or a failed policy update leaves checkedIn false and does
                    // nothing more here.
                    if ( ccapiObject == null ) {
                    } else if ( ! Auth.updatePolicyFromReturnObject ( ctx, ccapiObject ) ) {
                    } else {

                        // initialize K0 when logged in through SSO
                        if(loginType != null
                                && SSOConstant.kekOnline.equals("")) {
                            // K0 is initialised only when a login type was passed and the
                            // kekOnline condition above holds. With a null login type, K0 is left
                            // as it is.
                            CCAPI.v(LOG_TAG, "SSOLogin is true!");

                            Auth.initializeK0(ccapiObject);
                        }

                        // save gateways in the return ccapi object.
                        processResponseGateways(ccapiObject);

                        checkedIn = true;
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
                checkedIn = false;
            }
        }

        return checkedIn;
    }

    /**
     * Retrieve a JSON encoded String from the server.  This is
     * a helper to handle the specific functionality of parsing
     * the response content.
     * @param httpResponse a completed HttpResponse
     * @return a JSONObject from the returned content of the response,
     * or null if the JSON could not be constructed from the
     * returned content.
     */
    private static JSONObject ccapiResponse (HttpResponse httpResponse) {
        ByteArrayOutputStream baos = null;
        String ccapiString = null;
        try {
            baos = new ByteArrayOutputStream();
            pullContentFromResponse(httpResponse, baos);
            // The bytes are decoded with the platform default charset.
            ccapiString = new String(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utility.closeStream(baos);
        }
        return Utility.jsonSafeGetObject(ccapiString, null);
    }

    /**
     * Returns null, not an empty set, for a null or empty preferences file, so callers must create
     * their own set. Otherwise it returns the key set of the map from getAll.
     */
    static Set<String>
    getKeys(final android.content.SharedPreferences sp)
    {
        if (sp == null) return null;
        final Map<String, ?> all = sp.getAll();
        if (all.isEmpty()) return null;
        return all.keySet();
    }

    /**
     * Reads a dict of key/string and key/integer pairs from the parser's current position and
     * stores each value as a native attribute named prefix + key. It stops at the first </dict>,
     * so nested dicts are not supported. For example, <key>LEVEL</key><integer>3</integer> with
     * prefix ~x sets the int attribute ~xLEVEL to 3.
     */
    private static void parseAttrSettings (XmlPullParser xpp, String prefix)  {

        String textValue = null;
        String tagName = null;
        String attrKey = null;

        CCAPI.i(LOG_TAG, "==> attr-settings begin\n");

        try {

            // Starts at the current event, the <dict> start tag, and shares the parser with
            // parseAndSetConfig. When this returns at </dict>, the caller's loop resumes with the
            // next event.
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();      // e.g. key  string   dict
                    textValue = null;
                    // Empty tags such as <true/> are not valid here. They are logged and drop the
                    // pending key.
                    if (xpp.isEmptyElementTag()) {
                        CCAPI.w(LOG_TAG, "unrecognized tag: " + tagName + " for key: " +
                                            (attrKey != null ? attrKey : "<no-key>"));
                        attrKey = null;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    final String endTag = xpp.getName();
                    if (endTag.equalsIgnoreCase("dict")) {
                        CCAPI.i(LOG_TAG, "==> attr-settings end\n");
                        return;
                    }

                    // Text is applied at the end tag. With a pending key it is that key's value;
                    // without one, it becomes the key only if it closed a <key> element.
                    if (textValue != null) {       // </string>  -- with text in the string
                        if (attrKey != null) {       // </string>  -- with text in the string
                            // The last start tag and the end tag must both be string, or both be
                            // integer. Any other pairing is logged and the key is dropped.
                            if ( endTag.equalsIgnoreCase("string") && tagName.equalsIgnoreCase("string")) {
                                NativeUtility.setStringAttr(prefix + attrKey, textValue);
                            } else if (endTag.equalsIgnoreCase("integer") && tagName.equalsIgnoreCase("integer")) {
                            	int ival;
								try {
									// A value that is not an int is logged, and the key is dropped
									// without setting an attribute.
									ival = Integer.valueOf(textValue);
                                    NativeUtility.setIntAttr(prefix + attrKey, ival);
								} catch (NumberFormatException e) {
									CCAPI.e(LOG_TAG,"value for '" + attrKey + "' does not convert to int: " + textValue, e);
								}
                            } else {
                                CCAPI.w(LOG_TAG, "ignoring unrecognized MAM attr-config "
                                        + "end tag </" + endTag + "> for key " + attrKey + "\n");
                            }
                            attrKey = null;
                        } else if ( endTag.equalsIgnoreCase("key") && tagName.equalsIgnoreCase("key")) {
                            attrKey = textValue;
                        } else {
                            CCAPI.w(LOG_TAG, "text \"" + textValue + "\" is not in any attr-settings supported"
                                + " XML tags (<key>, <string>, or <integer>)\n");
                        }
                    } else {
                        // An empty <string></string> with a pending key sets the attribute to the
                        // empty string.
                        if (endTag.equalsIgnoreCase("string") && tagName.equalsIgnoreCase("string")) {
                            if (attrKey != null) {
                                NativeUtility.setStringAttr(prefix + attrKey, "");
                            }
                        } else {
                            CCAPI.w(LOG_TAG,
                                    "no text associated with </" + endTag + "> in attr-settings, ignored\n");
                        }
                    }
                    // Clearing text at every end tag stops it from carrying over to a later
                    // element.
                    textValue = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    textValue = xpp.getText();
                }
            }
        } catch (Exception x) {
            // A parse error ends the dict early; attributes already set stay set.
            CCAPI.e(LOG_TAG, "exception parsing logging config " + x, x);
        }

        CCAPI.i(LOG_TAG, "attr-settings end\n");
    }

    /**
     * Returns null for keys that do not start with wrap-attributes, an empty prefix for the exact
     * name, and otherwise ~ plus the rest of the key. For example, wrap-attributesABC gives ~ABC,
     * so its entries are stored as ~ABC followed by their key.
     */
    private static String isAttrDictionary(String s) {
        if (s.startsWith("wrap-attributes")) {
            String prefix = "";
            if (!s.equals("wrap-attributes")) {
                prefix = "~" + s.substring("wrap-attributes".length());
            }
            return prefix;
        }
        return null;
    }

    /**
     * Replaces the app's standardUserDefaults preferences with the values in a dict-style
     * document. Each key followed by true, false, real, integer or string is written, every stored
     * key that does not appear is removed, and all edits are committed at once. A dict under a
     * wrap-attributes key goes to parseAttrSettings and becomes native attributes instead of
     * preferences.
     */
    private static void parseAndSetConfig (InputStream cFile)  {

        String textValue = null;
        String tagName = null;
        String attrKey = null;

        int added = 0, removed = 0;

        try {

            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
            xppf.setNamespaceAware(true);
            XmlPullParser xpp = xppf.newPullParser();

            xpp.setInput(cFile, null);

            Context ctx = Auth.getApplicationContext ();
            SharedPreferences sp = ctx.getSharedPreferences ("standardUserDefaults", 0);

            SharedPreferences.Editor ed = sp.edit();

            // Keys still in this set after parsing are stale. Each value written removes its key
            // from the set.
            Set<String> keys = getKeys (sp);

            if (keys == null) {
                keys = new HashSet<String>();
            }

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();      // e.g. key  string   dict
                    String ad;
                    // Booleans appear only as the empty tags <true/> and <false/>, so they are
                    // handled at the start tag and consume the pending key.
                    if (xpp.isEmptyElementTag()) {
                        if (null != attrKey) {
                            if (tagName.equalsIgnoreCase("true")) {
                                ed.putBoolean(attrKey, true);
                                added++;
                                keys.remove(attrKey);
                            } else if (tagName.equalsIgnoreCase("false")) {
                                ed.putBoolean(attrKey, false);
                                added++;
                                keys.remove(attrKey);
                            } else {
                                CCAPI.w(LOG_TAG, "ignoring unrecognized MAM app config"
                                        + " start tag <" + tagName + "> for key " + attrKey + "\n");
                            }
                            attrKey = null;
                        }
                    }
                    else if (attrKey != null && tagName.equals("dict") && (ad = isAttrDictionary (attrKey)) != null) {
                        if (ad.length() > 0)
                            NativeUtility.setStringAttr ("group_name", ad);
                        parseAttrSettings (xpp, ad);
                        attrKey = null;
                    }
                    textValue = null;
                }
                else if (eventType == XmlPullParser.END_TAG)  {
                    final String endTag = xpp.getName();

                    if (textValue != null) {            // non-empty  string, integer or real tag
                        if (null != attrKey) {
                            // A real that does not parse is logged and its key stays in the stale
                            // set. An older stored value for that key is therefore removed at the
                            // end rather than kept.
                            if ( endTag.equalsIgnoreCase("real") && tagName.equalsIgnoreCase("real")) {
								float rval;
								try {
									rval = Float.valueOf(textValue);
                                    ed.putFloat(attrKey, rval);
                                    added++;
                                    keys.remove(attrKey);
                                } catch (NumberFormatException e) {
                                    CCAPI.e(LOG_TAG, "value for '" + attrKey + "' does not convert to double: " + textValue, e);
                                }
                            } else if (endTag.equalsIgnoreCase("integer") && tagName.equalsIgnoreCase("integer")) {
                            	int ival;
                                try {
                                    // As with real, a bad integer leaves its key in the stale set.
                                    ival = Integer.valueOf(textValue);
                                    ed.putInt(attrKey, ival);
                                    added++;
                                    keys.remove(attrKey);
                                } catch (NumberFormatException e) {
                                    CCAPI.e(LOG_TAG, "value for '" + attrKey + "' does not convert to int: " + textValue, e);
                                }
                            } else if (endTag.equalsIgnoreCase("string") && tagName.equalsIgnoreCase("string")) {
                                ed.putString(attrKey, textValue);
                                added++;
                                keys.remove(attrKey);
                            } else {
                                CCAPI.w(LOG_TAG, "ignoring unrecognized MAM app config "
                                    + "end tag </" + endTag + "> for key " + attrKey + "\n");
                            }
                            attrKey = null;
                        } else {
                            // Text with no pending key becomes the key only when it closed a <key>
                            // element. Other stray text is dropped.
                            if ( endTag.equalsIgnoreCase("key") && tagName.equalsIgnoreCase("key")) {
                                attrKey = textValue;
                            }
                        }
                    }

                    textValue = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    textValue = xpp.getText();
                }
            }

            // remove all remaining keys
            if (!keys.isEmpty()) {
                Iterator<String> i = keys.iterator();
                String key;
                while (i.hasNext()) {
                    key = i.next();
                    removed++;
                    ed.remove(key);
                }
            }

            // commit writes synchronously and reports whether the values were persisted.
            if (!ed.commit()) {
                CCAPI.e(LOG_TAG, "sharedUserPreferences did not persist\n");
            } else {
                CCAPI.i(LOG_TAG, "config items added: " + added + ",  removed: " + removed + "\n");
            }
        }
        catch (Exception ex) {
            CCAPI.e(LOG_TAG, "MAM config parsing problem: " + ex.toString(), ex);
        }
    }

    /**
     * Wraps the fragment in an <xml> root so a bare sequence of elements parses as one document.
     * For example, <key>a</key><string>b</string> stores the string b under a.
     */
    static void mamConfigureApp (final String cfgData)
    {
        String cdata = "<xml>" + cfgData + "</xml>";

        try {
            // convert String into InputStream
            InputStream is = new ByteArrayInputStream(cdata.getBytes("UTF-8"));
            parseAndSetConfig (is);
        }
        catch (Exception xe) {
            CCAPI.e(LOG_TAG, "exception parsing config string" , xe);
        }
    }

    /**
     * Retrieve a JSON encoded String from the server and process
     * it as a ccapi message.
     * @param httpResponse a completed HttpResponse
     * @return the processed JSONObject from the returned content of the response,
     * or null if the JSON could not be constructed from the
     * returned content or processing failed.
     */
    protected static JSONObject ccapiProcessResponse (Activity ctx, HttpResponse httpResponse) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            pullContentFromResponse(httpResponse, baos);
            // The bytes are decoded with the platform default charset before JSON parsing.
            String ccapiString = new String(baos.toByteArray());
            JSONObject ccapiObject =  Utility.jsonSafeGetObject(ccapiString, null);
            return ccapiProcessObject(ctx, ccapiObject);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The buffer is closed on every path, including both returns.
            Utility.closeStream(baos);
        }
    }

    /**
     * Logs every extra of the intent at error level, one [key=value] line each, or a single line
     * when it has no extras bundle.
     */
    public static void dumpIntent ( Intent intent ) {
        Bundle bnd = intent . getExtras ( );
        if ( bnd != null ) {

            Set<String> keys = bnd.keySet ( );
            Iterator<String> it = keys . iterator ( );
            Log.e ( LOG_TAG , "Dumping Intent start" );
            while ( it.hasNext ( ) ) {
              String key = it . next ( );
              Log.e ( LOG_TAG , "[" + key + "=" + bnd . get ( key ) + "]");
            }
            Log.e ( LOG_TAG , "Dumping Intent end" );

           } else {
              Log.e ( LOG_TAG , "Dumping Intent: bundle == null" );
        }
    }

    /**
     * A null activity only logs the message, because there is no intent to dump.
     */
    public static void dumpActivityIntent (Activity ctx, String msg) {
        if (ctx == null) {
            CCAPI.e(LOG_TAG, "dumpActivityIntent: " + msg + ", ctx == null");
        } else {
            CCAPI.e(LOG_TAG, "dumpActivityIntent:  " + msg);
            Intent intent = ctx.getIntent();
            dumpIntent(intent);
        }
    }

    /**
     * A reply carrying TEST-COMMAND is only logged and counts as handled. ccapiProcessObject then
     * returns it at once, skipping the password, command and config steps.
     */
    protected static boolean handleTestRequest (Activity ctx, JSONObject ccapiObject) {
        boolean rv = false;
        try {
            String msg = Utility . jsonSafeGetString (ccapiObject, "TEST-COMMAND", null);
            if (msg == null)
                return false;
            CCAPI.i(LOG_TAG, "TEST-COMMAND: " + msg);
            rv = true;
        }
        catch (Exception ex) {
            rv = false;
            CCAPI.e(LOG_TAG, "exception processing TEST-COMMAND  intent: ", ex);
            dumpActivityIntent (ctx, (ccapiObject == null ? "null" : ccapiObject.toString()));
        }
        return rv;
    }

    /**
     * Counts entries into the uncaught exception handler. Above 2, doJniLog bypasses native
     * logging; at 4, the handler exits the process.
     */
    static int iAlreadyDying = 0;

    /**
     * processes a ccapi message from the server, as identified by its JSON representation
     * @param ctx      The application context
     * @param ccapiObject the JSONObject representing the message
     * @return the original ccapiObject (on success),  or null on failure.
     */
    protected static JSONObject ccapiProcessObject (Activity ctx, JSONObject ccapiObject) {

        CCAPI.i(LOG_TAG, "ccapiProcessObject");

        try {
            // Log settings are refreshed before any part of the reply is read.
            Policy.updateLogSettings();
            // check the status for general cases
            String status = Utility.jsonSafeGetString(ccapiObject, "status", "missing");

            // Any status other than okay, including a missing one, ends processing and returns
            // null. The one exception is error with code ONLINE_SSO_FAILED, which is returned so
            // ccapiSSOLogin can recognise it.
            if (!status.equals("okay")) {
                CCAPI.e(LOG_TAG, "ccapiProcessObject status: "+status);

                String code = Utility.jsonSafeGetString(ccapiObject, "code", "missing");
                CCAPI.e(LOG_TAG, "status code: "+code);

                // INVALID_APP denies an enterprise app; any other app is wiped and blocked.
                if ("INVALID_APP".equals(code)) {

                    if ( Auth.isEnterpriseApp() ) {
                        Auth.deny(null, "ccapi",  "invalid app");
                    } else {
                        Auth.wipeCommand();
                        Auth.administrativeBlock(ctx, Utility.getString("invalid_workspace_join"));
                    }
                }

                if (status.equals("error")) {
                    // Password expiry codes are recorded, but the reply still counts as failed.
                    if (code.equals("PASSWORD_TIMED_OUT"))
                        Utility.setPwdExpireStatus(Utility.PASSWORD_TIMED_OUT);
                    else if (code.equals("PASSWORD_CHANGE_REQUIRED"))
                        Utility.setPwdExpireStatus(Utility.PASSWORD_CHANGE_REQUIRED);
                    else if (code.equals("ONLINE_SSO_FAILED")) {
                        return ccapiObject;
                    }
                }

                dumpActivityIntent (ctx, "(DYING)  Error status in intent:");
                return null;
            }
            else if (handleTestRequest (ctx, ccapiObject))
                return ccapiObject;

            CCAPI.i(LOG_TAG, "ccapiProcessObject2");

            // update the password expiring date
            int timeoutCount = Utility.jsonSafeGetInteger(ccapiObject, "password_timeout", -1);
            Utility.setPwdExpiring(false);
            if (timeoutCount > 0) {
                Utility.setPwdExpiring(true);
                Utility.setPwdExpireTime(timeoutCount);
            }

            // A SENDLOGS reply is handled on its own. The command and managed-config steps below
            // are skipped for it.
            String urlToServer = Utility.jsonSafeGetString(ccapiObject, "SENDLOGS-COMMAND", null);
            if (urlToServer != null) {
                CCAPI.i(LOG_TAG, "SENDLOGS-COMMAND");

                 if (urlToServer.equals (sLastUrlToServer))
                    CCAPI.e(LOG_TAG, "SENDLOGS command was repeated with same one-time-token;  IGNORED");
                else {
                    // The URL is recorded before its signature is checked, so even a URL that
                    // fails validation is ignored if it is sent again.
                    sLastUrlToServer = urlToServer;
                    String signatureString = Utility.jsonSafeGetString(ccapiObject, "signature", null);
                    // Logs are uploaded only when the URL's signature validates. The summary and
                    // description are passed along unchecked.
                    if (! Policy.validateMessage(urlToServer, signatureString)) {
                        CCAPI.e(LOG_TAG, "SENDLOGS command signature does not check");
                        CCAPI.e(LOG_TAG, "urlToServer = "+urlToServer + "      len="+urlToServer.length());
                        CCAPI.e(LOG_TAG, "signatureString = "+signatureString + "      len="+signatureString.length());
                    } else {
                        final String summary =  Utility.jsonSafeGetString(ccapiObject, "summary", null);
                        final String comment =  Utility.jsonSafeGetString(ccapiObject, "description", null);
                        NativeUtility.jniMaybeSendLogs(urlToServer, summary, comment);

                        if (NativeUtility.jniSendCurrentLogToo(true)) {
                        }
                    }
                }
            } else {

                // Starts true and is cleared by a missing command object, by UPGRADE-INDICATION on
                // the first pass, or by NO-COMMAND. If it is still set, the intent is dumped.
                boolean bUnknownCommand = true;     // until we see at least one

                String packageName =  Auth.getApplicationContext().getPackageName();
                JSONObject messages = Utility.jsonSafeGetObject(ccapiObject, "messages", null);
                // Commands for this app are a JSON string under messages[packageName], signed by
                // signatures.messages[packageName]. The string itself is validated before anything
                // in it is acted on.
                String commandsString = Utility.jsonSafeGetString(messages, packageName, null);
                JSONObject commands = Utility.jsonSafeGetObject(commandsString, null);
                JSONObject signatures = Utility.jsonSafeGetObject(ccapiObject, "signatures", null);
                JSONObject messageSignatures = Utility.jsonSafeGetObject(signatures, "messages", null);
                String signatureString = Utility.jsonSafeGetString(messageSignatures, packageName, null);

                if (commands == null) {

                    CCAPI.i(LOG_TAG, packageName+" commands: null");
                    bUnknownCommand = false;
                } else {
                    CCAPI.i(LOG_TAG, packageName+" commands: ");

                    CCAPI.i(LOG_TAG, commands.toString(2));
                    // A missing or bad signature fails the whole reply, including the
                    // managed-config step.
                    if (! Policy.validateMessage(commandsString, signatureString)) {
                        dumpActivityIntent (ctx, "(DYING) command signature does not check");
                        CCAPI.e(LOG_TAG, "signatureString= "+signatureString);

                        return null;
                    }

                    //Wipe-command is allowed only for enterprise app.
                    if ( Auth.isEnterpriseApp()) {
                        if ( Utility.jsonSafeGetObject(commands, "WIPE-COMMAND", null) != null ) {
                            CCAPI.i(LOG_TAG, "WIPE-COMMAND");

                            Auth.takePoisonPillAndBlock(ctx, Utility.getString("wipe_command"));
                                return null;
                        }
                        else if (Utility.jsonSafeGetObject(commands, "LOCK-COMMAND", null) != null) {
                            CCAPI.i(LOG_TAG, "LOCK-COMMAND");
                            Auth.lockCommand();
                            Auth.administrativeBlock(ctx, Utility.getString("has_been_blocked"));
                            return null;
                        }
                    }

                    else {
                        // SSP commands apply only to non-enterprise apps
                        if (Utility.jsonSafeGetObject(commands, "SSP-WIPE-COMMAND", null) != null) {
                            CCAPI.i(LOG_TAG, "SSP-WIPE-COMMAND");
                            Auth.wipeCommand();
                            Auth.initiateADALogin(Auth.getApplicationContext(), true);
                            // System.exit ends the process, so the return after it is never
                            // reached.
                            System.exit(0);
                            return null;
                        }
                        else if (Utility.jsonSafeGetObject(commands, "SSP-LOCK-COMMAND", null) != null) {
                            CCAPI.i(LOG_TAG, "SSP-LOCK-COMMAND");
                            Auth.suspendCommand();
                            Auth.secureWorkspaceBlock(ctx, Utility.getString("has_been_blocked"));
                            return null;
                        }
                        else if (Utility.jsonSafeGetObject(commands, "SSP-SYMC-WIPE-COMMAND", null) != null) {
                            CCAPI.i(LOG_TAG, "SSP-SYMC-WIPE-COMMAND");
                            Auth.wipeCommand();
                            Auth.takePoisonPill(Utility.getString("will_be_wiped"));
                            Auth.initiateADALogin(Auth.getApplicationContext(), true);
                            System.exit(0);
                            return null;
                        }
                    }

                    // UPGRADE-COMMAND starts the upgrade and ends the app for both kinds of app.
                    if (Utility.jsonSafeGetObject(commands, "UPGRADE-COMMAND", null) != null) {
                        CCAPI.i(LOG_TAG, "UPGRADE-COMMAND");
                        Auth.initiateUpgrade(Auth.getApplicationContext());
                        Auth.die(ctx);
                        return null;
                    }

                    // used when there is a ADA installed
                    if (firstTime) {
                        firstTime = false;
                        if (Utility.jsonSafeGetObject(commands, "UPGRADE-INDICATION", null) != null) {
                            CCAPI.i(LOG_TAG, "UPGRADE-INDICATION");
                            isUpgradeRecommended = Auth.isAdaInstalled();
                            bUnknownCommand = false;
                        }
                    } else {
                        isUpgradeRecommended = false;
                    }

                    // NO-COMMAND lifts any lock and resets the time bomb.
                    if (Utility.jsonSafeGetObject(commands, "NO-COMMAND", null) != null) {
                        CCAPI.i(LOG_TAG, "NO-COMMAND");
                        Auth.unlockCommand();
                        Auth.updateTimebomb();
                        bUnknownCommand = false;
                    }

                }

                // report unknown intents
                if (bUnknownCommand) {
                    dumpActivityIntent (ctx, "unknown intent:");
                }

                // check for deployment config
                String updateInfo = Utility.jsonSafeGetString(ccapiObject, "update-info", null);
                JSONObject config = Utility.jsonSafeGetObject(updateInfo, null);

                String managedConfig = Utility.jsonSafeGetString(config, "managed-configuration", null);

                if (managedConfig != null) {
                    CCAPI.i(LOG_TAG, "managedConfig received\n");
                    mamConfigureApp(managedConfig);
                } else {
                    CCAPI.i(LOG_TAG, "NO managedConfig received\n");
                }
            }
        } catch (Exception x) {
            // Any exception fails the whole reply and dumps it for diagnosis.
            CCAPI.e(LOG_TAG, "(DYING) exception processing intent: ", x);
            dumpActivityIntent (ctx, (ccapiObject == null ? "null" : ccapiObject.toString()));
            return null;
        }
        return ccapiObject;
    }

    /*
       Extract the gateways from the ccapi return object, and save them
       in the native code.

       information is structured as follows:

    {'update-info':
        {  'gateways': [
            {'host':'gw1.example',
             'port':443,
             'assertion':'{encrypted-assertion}'
            },
            {'host':'gw2.example',
             'port':443,
             'assertion':'{encrypted-assertion-2}'
            },
            etc ]
        }
    }
    if 'update-info' is not present, or if there is no 'gateways' array,
    then we don't have any gateways.
    If the array is empty, then again there are no gateways

    */

    protected static void processResponseGateways(JSONObject ccapiObject) {
        String updateInfoString = Utility.jsonSafeGetString(ccapiObject, "update-info", null);
        JSONObject updateInfo = Utility.jsonSafeGetObject(updateInfoString, null);

        if (updateInfo == null) {
            Log.e(LOG_TAG, "no update info in ccapi return object");
            return;
        }

        JSONArray gateways = Utility.jsonSafeGetArray(updateInfo, "gateways", null);

        String host, assertion;
        int port;

        if (gateways == null) {
            Log.e(LOG_TAG, "No gateways");
        } else
            for (int n = 0; n < gateways.length(); ++n) {
                JSONObject gw;
                try {
                    // A bad entry does not stop the loop; later gateways are still added.
                    gw = gateways.getJSONObject(n);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Missing entry for gateway " + Integer.toString(n));
                    continue;   // go on to the next one
                }
                host = Utility.jsonSafeGetString(gw, "host", "");
                if (host == "") {
                    Log.e(LOG_TAG, "Missing hostname for gateway " + Integer.toString(n));
                    continue;   // go on to the next one
                }

                port = Utility.jsonSafeGetInteger(gw, "port", 0);

                assertion = Utility.jsonSafeGetString(gw, "assertion", "");
                if (assertion == "") {
                    Log.e(LOG_TAG, "Missing assertion for gateway " + Integer.toString(n));
                    continue;   // go on to the next one
                }

                Log.e(LOG_TAG, "Gateway " + Integer.toString(n) + ": " + host + "\n" + assertion);
                NativeUtility.addGatewayAssertion(host, port, assertion);
            }
    }

    private static final String hexDigits = "0123456789abcdef";
    /**
     * Writes two characters per byte, low nibble first, so 0x3A becomes a3 and a 20-byte SHA-1
     * digest gives 40 characters. The masks apply after int promotion, so negative bytes still
     * give indexes 0 to 15.
     */
    private static String convertBytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(2*bytes.length);
        for (byte b : bytes) {
            hex.append(hexDigits.charAt(b & 0x0f));
            hex.append(hexDigits.charAt((b & 0xf0) >> 4));
        }
        return hex.toString();
    }

    /**
     * SHA-1 over the string's bytes in the platform default charset, hex encoded by
     * convertBytesToHex. Returns null only when SHA-1 is unavailable.
     */
    private static String digestString(String theString) {
        String hexID = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

            messageDigest.update(theString.getBytes());
            byte[] hashedID = messageDigest.digest();
            hexID = convertBytesToHex(hashedID);
        }
        catch (NoSuchAlgorithmException e) {
            CCAPI.v(LOG_TAG, "couldn't obtain SHA-1 hash for device UID");
            e.printStackTrace();
        }
        return hexID;
    }

    /**
     * Returns a SHA-1 hashed string or <em>NULL</em> for the
     * phoneID of the device, computed from the device's IMEI
     *
     * @return the computed hash for the phoneID of this device, <em>null</em> if the device's ID
     * can not be obtained
     */
    private static String getPhoneID () {
        String phoneID = null;
        TelephonyManager telephonyManager = (TelephonyManager)Auth.getApplicationContext ( ) . getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String deviceID = telephonyManager.getDeviceId();
            if (deviceID != null) {
                // Only the SHA-1 hex of the device ID leaves this method, never the raw ID.
                phoneID = digestString(deviceID);
            }
        }
        return phoneID;
    }

    /**
     * Get the wifi ID of the device
     * @return the wifi MAC address, or null if it can not be obtained
     */
    public static String getWifiID() {
        String wifiID = null;
        WifiManager wifiManager = (WifiManager) Auth.getApplicationContext ( ) . getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Unlike the phone ID, the MAC address is returned as is, not hashed.
                wifiID = wifiInfo.getMacAddress();
            }
        }
        return wifiID;
    }

    // the timeout period that we'll wait on establishing a connection  (25 seconds)
    protected static HttpParams getTimeoutParameters () {
        HttpParams params = new BasicHttpParams ();
        int timeoutConnection = 25000;
        HttpConnectionParams . setConnectionTimeout ( params, timeoutConnection );
        int timeoutSocket = 25000; // time between data packets without timeout
        // The same 25-second limit applies to the socket read timeout, the wait between packets.
        HttpConnectionParams . setSoTimeout ( params, timeoutSocket );
        return params;
    }

    /**
     * Pulls the byte data from a HttpResponse object, as
     * part of getting the response from the given request
     * @param httpResponse a completed HttpResponse
     * @param outputStream the OutputStream to which to write
     * the returned content
     */
    protected static void pullContentFromResponse(HttpResponse httpResponse,
                                                  OutputStream outputStream)
    {
        // Copies in 512-byte chunks until read returns -1.
        byte[] sBuffer = new byte[512];
        try {
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = httpEntity.getContent();
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(sBuffer)) != -1) {
                        outputStream.write(sBuffer, 0, bytesRead);
                    }
                } finally {
                    // The stream is closed and the entity consumed even after a read error, which
                    // releases the connection for reuse.
                    Utility.closeStream(inputStream);
                    httpEntity.consumeContent();
                }
            }
        } catch (Exception e) {
            //we're ignoring errors on the return stream right now
        }
    }

    /**
     * Gets or creates a local HttpContext to use with the
     * remote client
     * @return  the local HttpContext, which contains a local
     * cookie store
     */
    static HttpContext getLocalContext () {
        // Built once and then shared by every request. setDeviceSenseCookieStore and
        // getCookieStoreFromTokens can swap its store.
        if (localContext == null) {
            localContext = new BasicHttpContext();
            localContext.setAttribute("http.cookie-store", new BasicCookieStore());
        }
        return localContext;
    }

    /**
     * Sets the accept language for the given httpRequest, so that
     * the server will return localized contents
     * @param httpRequest the httpRequest to modify
     */
    static void setAcceptLanguageHeader(HttpPost httpRequest) {
        if (Auth.getApplicationContext() == null)
            return;

        Configuration conf = Auth.getApplicationContext().getResources().getConfiguration();
        if (conf == null)
            return;

        // Only the language code is sent, e.g. fr for a French locale. No header is set when it is
        // empty.
        String lang = conf.locale.getLanguage();
        if (lang != null && lang.length() > 0)
            httpRequest.setHeader("Accept-Language", lang);
    }

    /**
     * Builds the device description that ccapiRegisterDevice sends.
     */
    private static class DeviceInfo {
        /**
         * Reports root when any of the listed su files exists.
         */
        public static boolean isRootAvailable() {
            String[] pathsArray = new String[] { "/system/bin/su", "system/xbin/su", "/sbin/su" };
            for (String path : pathsArray) {
                File file = new File(path);
                if (file.exists())
                    return true;
            }

            return false;
        }

        /**
         * putOpt skips null values, so fields the device cannot supply are left out rather than
         * sent as null.
         */
        public static JSONObject properties () throws JSONException {
            return new JSONObject()
                .put("platform", "android")
                .put("device_class", fetchDeviceClass())
                .put("icon_px", fetchIconSize())
                .put("sdk_version", Build.VERSION.SDK_INT)
                .putOpt("version", Build.DISPLAY)
                .putOpt("product_string", Build.PRODUCT)
                .putOpt("version_string", Build.VERSION.RELEASE)
                .putOpt("phone_id", getPhoneID())
                .putOpt("mac_address", getWifiID())
                .putOpt("is_mdm_enabled", BrivefenAdmin.isMdmEnabled())
                .putOpt("product_name", Build.MODEL)     // Samsung Galaxy S II, for example
                .putOpt("model_number", Build.PRODUCT)  // GT-I9100, for example
                .putOpt("manufacturer", Build.MANUFACTURER)
                .putOpt("is_rooted", isRootAvailable())
                .putOpt("serial_number", getDeviceSerialNumber())
                ;
        }

        /**
         * Build.SERIAL is read by reflection. Any failure gives null, which putOpt then leaves
         * out.
         */
        public static String getDeviceSerialNumber() {
            String serialNumber = null;
            try {
                serialNumber=(String) Build.class.getField("SERIAL").get(null);
            }
            catch(Exception ignored) {
            }

            return serialNumber;
        }

        /**
         * Maps screen density to an icon size in pixels: low 36, medium 48, high 72, and 48 for
         * anything else. For example, a 320 dpi screen gets 48.
         */
        private static int fetchIconSize () {
            DisplayMetrics displayMetrics = Auth.getApplicationContext ( ) . getResources().getDisplayMetrics();
            int	density = displayMetrics.densityDpi;
            switch (density) {
                case DisplayMetrics.DENSITY_LOW:
                    CCAPI.i(LOG_TAG, "LDPI");
                return 36;
            case DisplayMetrics.DENSITY_MEDIUM:
                    CCAPI.i(LOG_TAG, "MDPI");
                return 48;
            case DisplayMetrics.DENSITY_HIGH:
                    CCAPI.i(LOG_TAG, "HDPI");
                return 72;
            default:
                    CCAPI.i(LOG_TAG, "unknown dpi value " + Integer.toString(density));
                // anything else, we'll try 48x48
            }
            return 48;
        }

        /**
         * Width and height in inches are pixels divided by xdpi and ydpi. For example, 720 by 1280
         * pixels at 320 dpi gives 2.25 by 4.0 inches, a diagonal of about 4.59, so phone. Any
         * exception also gives phone.
         */
        private static String fetchDeviceClass () {
            DisplayMetrics dm = Auth.getApplicationContext ( ) . getResources().getDisplayMetrics();
            String ret = "phone";
            try {
                double x = (double) dm.widthPixels/dm.xdpi;
                double y = (double) dm.heightPixels/dm.ydpi;
                double diagonal = Math.sqrt(x*x + y*y);

                // screen diagonal in inches above which the device is a tablet
                double thresh = 5;

                ret = diagonal <= thresh ? "phone" : "tablet";
            } catch (Exception e) {
                // will return phone by default
            }
            return ret;
        }
    }


    /**
     * Performs a self test of the localized strings and of the logging.
     */
    public static void selfTest () {
        // test the localization of the strings
        i("brivefen-ccapitest", Utility.getString("connectivity_problem"));
        i("brivefen-ccapitest", Utility.getString("has_been_blocked"));
        i("brivefen-ccapitest", Utility.getString("has_been_wiped"));
        i("brivefen-ccapitest", Utility.getString("will_be_wiped"));
        i("brivefen-ccapitest", Utility.getString("server_returned_403"));
        i("brivefen-ccapitest", Utility.getString("server_returned_404"));

        // After the six localized strings, the logging and native-attribute checks run.
        loggingSelfTest();
    }

     // ========================= Sending of all logs ================================

     /* send several files as a single DataRequest, with one call to each part
     */

    private static String pPostBoundary = null;
    /**
     * The boundary strings are built once per process from a random UUID, and every upload reuses
     * them.
     */
    private static String boundaryMarker;
    private static String endMarker;
    /**
     * Non-null only between saveLogsSpace and the next doSendFile(null, ...). While it is set,
     * files are batched instead of sent one by one.
     */
    private static ByteBuilder accumulatedFileData = null;
    /**
     * Copy of the multipart headers with file bodies summarised, logged when the batch is sent.
     */
    private static StringBuilder debugFileData = null;
    /**
     * Numbers the parts upload0, upload1 and so on; reset after each batch is sent.
     */
    private static int iFileSegmentCnt = 0;

    /**
     * Until this is set, log calls go straight to android.util.Log with ? added to the tag.
     */
    static boolean bJNIIsReady = false;     // set once init_logging_Java has run

    /**
     * Opens a batch, replacing any unsent one. It must run before doSendFile is given the file
     * paths that should share one request.
     */
    public static void saveLogsSpace (int minSizeHint, String theReason) {
        saveReason = theReason;
        accumulatedFileData = new ByteBuilder(minSizeHint);
        debugFileData = new StringBuilder(5000);
        if (pPostBoundary == null) {
            pPostBoundary =  UUID.randomUUID().toString();
            boundaryMarker = new String ("--" + pPostBoundary + "\r\n");
            endMarker = new String ("--" + pPostBoundary + "--\r\n");
        }
    }

    /**
    * Append a multipart header and the file contents to the given builder.
    */
    private static ByteBuilder addFile (ByteBuilder p, String filePath) {
        // bSend is true while a batch is open, and only then is the debug copy updated.
        boolean bSend = accumulatedFileData != null;

        i(LOG_TAG, "    in addFile  " + filePath);

        String parsedFileName = Utility.fileBaseName(filePath);

        i(LOG_TAG, "sendFile "+filePath + " ("+parsedFileName+")     "
                    +(bSend ? "" : "    INDIVIDUAL"));

        try {
            File bfile = new File(filePath);
            int fileLength = (int) bfile.length();
            // Each part is the boundary, a Content-Disposition naming uploadN and the file's base
            // name, the content type and length, a blank line, the file bytes, and a closing CRLF.
            StringBuilder fileHeader = new StringBuilder (boundaryMarker + "Content-Disposition: form-data; name=\"upload"+iFileSegmentCnt+
                        "\"; filename=\"" + parsedFileName +
                        "\"\r\nContent-Type: applicaton/octet-stream\r\n"+
                        "Content-Length: " + fileLength + "\r\n\r\n"
                    ) ;

            p . append(fileHeader.toString( ));
            if (bSend)
                debugFileData.append(fileHeader.toString( ));

            p.appendFile(filePath);
            if (bSend)
                debugFileData.append("< file contents, size=" + bfile.length() + ">\r\n");
            p.append("\r\n");
        }
        catch (Exception ex) {
            // On an error the builder is returned holding whatever was appended before it.
            e("addFile", "Exception", ex);
        }
        return p;
    }

    // After all files have been added, send the structure;  filePath == NULL
    public static int doSendFile (String filePath, String urlPath) {

        i(LOG_TAG, "doSendFile(" + filePath + ", " + urlPath + ")");

        // Returns 0 after a flush or a single-file send, or the running part count when a file is
        // batched. For example, the third batched file returns 3.
        int rc = -1;
        if (filePath == null) {
            // A flush hands the open batch to sendDataRequest, so saveLogsSpace must have started
            // one. Clearing the state afterwards stops the same batch being sent twice.
            rc= sendDataRequest (accumulatedFileData, urlPath);
            accumulatedFileData = null;   // don't need to release it, but we do not want double-processing
            debugFileData = null;
            iFileSegmentCnt = 0;
        } else {    //  accumulate a file to be sent
            // With no open batch, the file is sent at once in its own request, built in a fresh 50
            // 000-byte builder.
            if (accumulatedFileData != null) {
                addFile (accumulatedFileData, filePath);
                iFileSegmentCnt++;
                rc = iFileSegmentCnt;
            }
            else    // immediate single file
                rc = sendDataRequest (addFile (new ByteBuilder(50000), filePath), urlPath);
        }
        return rc;
    }

    /**
     * Closes the multipart body with the end marker, then posts it on a new thread and returns 0
     * at once. The HTTP result is only logged, never returned to the caller.
     */
    private static int sendDataRequest (ByteBuilder byteBuilder, String urlPath) {

        final String reason = saveReason;
        // The reason is read and cleared here, so it does not carry over to the next upload.
        saveReason = null;
        byteBuilder.append (endMarker);

        // The thread reads byteBuilder and urlPath after this method returns, so the caller must
        // not reuse the builder; doSendFile drops its reference.
        final Thread sendDataThread = new Thread() {
               public void run() {
                    super.run();
                    DataOutputStream dos = null;
                    try {
                        URL url = new URL(urlPath);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(30000);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestMethod("POST");
                        // The boundary in the header must match the one used by the part markers
                        // added in addFile.
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + pPostBoundary);
                        // Fixed-length streaming sends the exact body length up front, instead of
                        // buffering or chunking the body.
                        conn.setFixedLengthStreamingMode( byteBuilder.length( ) );

                        dos = new DataOutputStream( conn.getOutputStream( ) );

                        int iContentBytes = byteBuilder.write(dos);
                        dos.flush();

                        int serverResponseCode = conn.getResponseCode( );
                        String serverResponseMessage = conn.getResponseMessage( );

                        CCAPI.v("sendDataRequest", "iContentBytes="+iContentBytes
                            +"     server response code "+serverResponseCode
                            +" =="+"     "+serverResponseMessage);

                        conn.disconnect( );

                    }
                    catch (Exception ex) {
                        e ("sendDataRequest", "Exception", ex);
                    }
                    finally {
                    if (dos!= null)
                        Utility.closeStream (dos);
                    }
            }
        };

        if (debugFileData != null)
            i("sendDataRequest", "   msg structure  " + debugFileData);

        sendDataThread . start ( );

        CCAPI.i("sendDataRequest", "started send data operations");
        return 0;
    }

    // =========================  END Sending of all logs ================================

    static final int SOFTLINELIMIT = 1000;

    /**
     * Copies len bytes starting at s. A range past the end of inData throws
     * ArrayIndexOutOfBoundsException.
     */
    static byte[] getSubarray (byte[] inData, int s, int len) {
        byte[]  sOut = new byte[len];
        int offsetIn = s;
        for (int i = 0; i < len; ++i)
            sOut[i] = inData[offsetIn++];
        return sOut;
    }

    /**
     * Renders the bytes as printable ASCII, turning control and non-ASCII bytes into ?, and keeps
     * at most 499 of them. For example, bytes 0x41 0x0A give A?.
     */
    static String getHexSubarray (byte[] inData, int s, int len) {
        byte[]  sOut = getSubarray(inData, s, len);
        int maxOut = 500;
        char[] acOut = new char[maxOut];
        len = len >= maxOut ? maxOut-1 : len;   // ensure space for null byte
        for (int i=0; i<len; ++i) {
            char ch = (char) sOut[i];
            if (ch < ' ' || ch >= 127)
                ch = '?';
            acOut[i] = ch;
        }
        acOut[len] = 0;
        return new String(acOut);
    }

    /**
     * Returns where the next piece should end: the next maybeBreakAt after start, or -1 if there
     * is none. If that piece would run past SOFTLINELIMIT + 100 characters, it is cut at start +
     * SOFTLINELIMIT instead. For example, a 3000-character line with no newline and start 0 gives
     * 1000.
     */
    static int breakLine (String line, int start, final String maybeBreakAt) {

        int breakAt = line.indexOf (maybeBreakAt, start+1);
        int len = breakAt < 0 ? line.length() : breakAt;
        if (len - start > SOFTLINELIMIT + 100) {
            breakAt = start + SOFTLINELIMIT;        // ensure some max length, for JNI limitations
        }
        return breakAt;
    }

    /**
     * Installs a process-wide handler that logs uncaught exceptions and then passes them to the
     * previous handler, and marks native logging ready. The counter guards against the handler
     * failing: the first entry logs the stack and marks native logs for a crash, the third logs a
     * note, and the fourth or later exits with the negated count, e.g. -4.
     */
    public static void init_logging_Java () {
        // catch any unhandled Java exceptions and log them before dying
        final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        Thread . setDefaultUncaughtExceptionHandler ( new Thread . UncaughtExceptionHandler ( ) {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                // prevent recursive error call until jniLog is available
                CCAPI.iAlreadyDying++;
                if (CCAPI.iAlreadyDying >= 4) {
                    System.exit(-CCAPI.iAlreadyDying);
                }
                if (CCAPI.iAlreadyDying == 3)
                    CCAPI.e(LOG_TAG, "//dled exception causing another exception: " + e);
                else
                if ( CCAPI.iAlreadyDying == 1) {
                    CCAPI.showExceptionStack("E "+LOG_TAG,  "Dying with uncaught exception:  ", e);
                    NativeUtility.jniMarkLogsForCrash();
                }
                CCAPI.e(LOG_TAG, " uncaught exception:  " + e);
                CCAPI.e(LOG_TAG, Log.getStackTraceString (e));
                // then the platform's handler, which ends the process
                if (prior != null)
                    prior.uncaughtException(t, e);
            }
        });
        // From here on, log calls go through NativeUtility.jniLog unless the crash counter is
        // above 2.
        bJNIIsReady = true;
    }

    /**
     * A failure only logs, with the file and line of the code that called testAssert; the test
     * keeps going.
     */
    private static void testAssert (boolean bExpr) {
        if (! bExpr)
            logCaller( "brivefen-ccapitest", "unitTest failed");
    }

    /**
     * The strings count as equal when they are the same reference, including both null, or when
     * equals holds.
     */
    private static void testAssert (String s1, String s2) {
        if (s1 != s2) {
            if (s1 == null || ! s1.equals (s2))
                logCaller ( "brivefen-ccapitest", "unitTest failed"
                                + "( s1='" + s1 + ":" + s1.length ()
                                + "' != s2='" + s2 + ":" + s2.length () + "' )");
        }
    }

    /**
     * Checks that a long error line is split, that native int and string attributes round-trip,
     * and that path filtering hides strings once WRAP_DEBUG_SHOW_PATHS is 0. It then restores the
     * three debug settings. The asserts rely on setIntAttr returning the previous value.
     */
    public static void loggingSelfTest() {

        // quick test on continuation lines
        e("brivefen-ccapitest", "loggingSelfTest!  here is a very long line ..................................................................................................\n"
                + "the second part.................................................======================================\n"
                + " and now a stack trace embedded as a long string, JUST FOR TESTING!  ###############################################################################\n\n"
                + Log.getStackTraceString(new Exception())
                + "\n END test stack trace ###############################################################################\n\n"
                );

        // The old values are saved so they can be put back at the end.
        int saveDebLogs = NativeUtility.setIntAttr( "WRAP_DEBUG_LOGS", 1);
        testAssert ( 1 == NativeUtility.getIntAttr("WRAP_DEBUG_LOGS"));
        int saveDebShowPaths = NativeUtility.setIntAttr( "WRAP_DEBUG_SHOW_PATHS", 1);
        testAssert ( 1 == NativeUtility.getIntAttr("WRAP_DEBUG_SHOW_PATHS"));
        int saveDebLevel = NativeUtility.setIntAttr( "DBG_LEVEL", 4);
        testAssert ( 4 == NativeUtility.getIntAttr("DBG_LEVEL"));

        // With DBG_LEVEL 4, an enabled variable passes at level 4 and fails at level 5.
        testAssert ( ! DBGon ( "WRAP_DEBUG_LOGS", 5));
        testAssert ( DBGon ( "WRAP_DEBUG_LOGS", 4));
        testAssert ( DBGon ( "WRAP_DEBUG_SHOW_PATHS", 2));

        testAssert ( DBGon ("WRAP_DEBUG_LOGS", 0));
        testAssert ( NativeUtility.filteredPath("A pretty log name that should show through"),
                    "A pretty log name that should show through");
        testAssert ( NativeUtility.filteredPath("SHoRT"), "SHoRT");

        // Returns 1, the value set above. From this point, filtered paths come back as (Hidden
        // String).
        testAssert ( 1 == NativeUtility.setIntAttr( "WRAP_DEBUG_SHOW_PATHS", 0));
        testAssert ( NativeUtility.filteredPath("A pretty log name that should NOT show through"), "(Hidden String)" );
        testAssert ( NativeUtility.filteredPath("SHoRt"), "(Hidden String)" );

        // A registered attribute holds an int, and after re-registering it holds a string.
        NativeUtility.jniRegisterAttr("myTestAttr123", "just for internal testing");
        NativeUtility.setIntAttr("myTestAttr123", 321);
        testAssert( 321 == NativeUtility.getIntAttr("myTestAttr123"));
        NativeUtility.jniUnregisterAttr("myTestAttr123");

        NativeUtility.jniRegisterAttr("myTestAttr123", "also just for internal testing");
        NativeUtility.setStringAttr("myTestAttr123", "Now I'm a string!");
        String s = NativeUtility.getStringAttr("myTestAttr123");
        i("brivefen-ccapitest", "myTestAttr123 = '" + s + "'");
        testAssert("Now I'm a string!", s);
        NativeUtility.jniUnregisterAttr("myTestAttr123");

        //  RESTORE the previous debug setting
        testAssert(1 == NativeUtility.setIntAttr("WRAP_DEBUG_LOGS", saveDebLogs));
        testAssert(saveDebLogs == NativeUtility.getIntAttr("WRAP_DEBUG_LOGS"));

        testAssert( NativeUtility.setIntAttr("WRAP_DEBUG_SHOW_PATHS", saveDebShowPaths) == 0);   // the previous value before setting was 0
        testAssert( saveDebShowPaths == NativeUtility.getIntAttr("WRAP_DEBUG_SHOW_PATHS"));
        testAssert( 4 == NativeUtility.setIntAttr("DBG_LEVEL", saveDebLevel));
        testAssert ( saveDebLevel == NativeUtility.getIntAttr("DBG_LEVEL"));

        i("brivefen-ccapitest", "logging selfTest completed");
    }

    /**
     * lv is a level letter, a space and the tag, e.g. E tag. Before native logging is ready, or
     * after the crash handler has been entered more than twice, output goes to android.util.Log at
     * that level with ? added to the tag. H messages are then replaced by a placeholder. Otherwise
     * the message goes to jniLog.
     */
    private static void doJniLog ( String lv, String msg) {

        if (! bJNIIsReady || iAlreadyDying > 2 ) {

            /**
            Util.Log.v   VERBOSE
            Util.Log.e   ERROR
            Util.Log.d   DEBUG
            Util.Log.w   WARN
            */
            switch ( lv.charAt(0)) {    // has the <level><space> unique character
                case 'V': {
                    Log.v(lv + "?", msg);
                    break;
                }
                case 'E': {
                    Log.e(lv + "?", msg);
                    break;
                }
                case 'D': {
                    Log.d(lv + "?", msg);
                    break;
                }
                case 'W': {
                    Log.w(lv + "?", msg);
                    break;
                }
                case 'H': {
                    Log.e(lv + "?", "hidden msg");
                    break;
                }
                case 'I':
                default: {
                    Log.i(lv + "?", msg);
                    break;
                }
            }
        } else {
            try {
                NativeUtility.jniLog ( lv , msg );
            }
            catch (Exception e) {
                // space out the characters of the faulting message
                StringBuilder safeMsg = new StringBuilder(msg.length() * 2);
                for (int i = 0; i < msg.length(); i++) {
                    safeMsg.append(msg.charAt(i));
                    safeMsg.append(' ');
                }
                e ( LOG_TAG , "jniLog faulting on msg: " + safeMsg.toString() , e );
            }
        }
    }

    public static void logCaller (String tag, String msgLine) {
        final Throwable t = new Throwable ( );
        final StackTraceElement[] stackTraceElements = t . getStackTrace ( );
        // Index 0 is logCaller and index 1 its caller, so index 2 is the caller's caller. When
        // testAssert calls this, the line that called testAssert is reported.
        final StackTraceElement callerCaller = stackTraceElements[ 2 ];     //  from the caller
        doJniLog ("I "+tag, "caller("+callerCaller.getFileName() + ":" + callerCaller.getLineNumber()+") " + msgLine);
    }

    /**
     * Splits long info lines at maybeBreakAt (newline by default), dropping the separators, and
     * logs the remainder in one final call. Lines of up to SOFTLINELIMIT characters go out whole.
     * For example, a 1500-character line with a newline at 600 is logged as characters 0 to 599,
     * then 601 to 1499.
     */
    public static void i_long_line (String tag, String line, String maybeBreakAt) {
        String maybe = maybeBreakAt;
        if (maybe == null)
            maybe = "\n";
        else
            maybe = maybeBreakAt;
        int iMaxOut = SOFTLINELIMIT;     // 500 max * 2
        int start = 0;
        while (start < line.length() - iMaxOut) {
            int breakAt = breakLine (line, start, maybe);
            // breakLine returns -1 only when no separator is left and the rest is within the
            // limit, so the final call logs it.
            if (breakAt < 0) break;
            i (tag, line.substring (start, breakAt));
            start = breakAt +(maybe == null ? 0 : maybe.length ( ));    // skip past line break
        }
        i (tag,line.substring (start));
    }

    /**
     * Debug output with no level check. The D prefix selects Log.d in the fallback path.
     */
    private static void d_(String lv, String msg) {
        doJniLog("D " + lv, msg);
    }

    /**
     * Before native logging is ready, every debug line is printed; after that, DBG_LEVEL must be 2
     * or more.
     */
    public static void d(String lv, String msg) {
        if (!bJNIIsReady || NativeUtility.getIntAttr("DBG_LEVEL") >= 2) {
            d_(lv, msg);
        }
    }

    /**
     * Always false before init_logging_Java, so no native attribute is read until then.
     */
    public static boolean DBGon ( String debVar) {
        return  bJNIIsReady && NativeUtility.getIntAttr ( debVar) != 0;
    }

    /**
     * Needs both the variable set and DBG_LEVEL at least iLevel. For example, DBG_LEVEL 3 enables
     * levels 2 and 3 but not 4.
     */
    public static boolean DBGon ( String debVar, final int iLevel) {
        return  bJNIIsReady && NativeUtility.getIntAttr ( debVar ) != 0
                    && NativeUtility.getIntAttr ( "DBG_LEVEL") >= iLevel;
    }

    public static void DBG (String debVar, String lv, String msg) {
        if(DBGon ( debVar )) {
            d_ ( lv , msg );
        }
    }

    public static void DBGL (String debVar, int iLevel, String lv, String msg) {
        if(DBGon ( debVar , iLevel)) {
            d_ ( lv , msg );
        }
    }

    public static void wrapRegisterAttr(String attrName, String tooltip) {
        NativeUtility.jniRegisterAttr (attrName, tooltip);
    }

    public static void wrapUnregisterAttr(String attrName) {
        NativeUtility.jniUnregisterAttr (attrName);
    }

    /**
     * The argument order differs from the other DBG: here the tag comes first, then the variable.
     * It logs the exception text and up to 5 stack frames.
     */
    public static void DBG(String lv, String debVar, String msg, Throwable e) {
        if(DBGon ( debVar )) {
            d_ (lv, msg + "    EXCEPTION:" + e.toString( ));
            showExceptionStack_("D "+lv, e, 5);
        }
    }

    /**
     * Verbose output needs DBG_LEVEL 3 or more. Unlike d, this reads the native attribute even
     * before init_logging_Java.
     */
    public static void v(String lv, String msg) {
        if (NativeUtility.getIntAttr("DBG_LEVEL") >= 3) {
            doJniLog("V " + lv, msg);
        }
    }

    /**
     * In the fallback path the message text is replaced by a placeholder. Once native logging is
     * ready, the text goes to jniLog with the H level.
     */
    public static void hideLog(String lv, String msg) {
        doJniLog("H " + lv, msg);
    }

    public static void i(String lv, String msg) {
        doJniLog("I " + lv, msg);
    }

    public static void w(String lv, String msg) {
        doJniLog("W " + lv, msg);
    }

    public static void w(String lv, String msg, Throwable e) {
        w(lv, msg + "    EXCEPTION:" + e.toString( ));
    }

    /**
     * Splits long error messages the same way as i_long_line, but only at newlines, logging each
     * piece separately. The newline at a break is skipped.
     */
    public static void e(String lv, String msg) {
        if (msg != null) {
            int iMaxOut = SOFTLINELIMIT;     // 500 max * 2
            int start = 0;

            while (start < msg.length() - iMaxOut) {
                final String maybe = "\n";
                int breakAt = breakLine (msg, start, maybe);
                if (breakAt < 0) break;
                doJniLog("E " + lv, msg.substring(start, breakAt));
                start = breakAt + 1;    // do NOT break  the newline ...  it may be at first char of next line
            }
            doJniLog("E " + lv, msg.substring(start));
        }
    }

    /**
     * Logs the message with the exception text appended, then up to 20 stack frames.
     */
    public static void e(String lv, String msg, Throwable e) {
        e(lv, msg + "    EXCEPTION:" + e.toString( ));
        showExceptionStack_("E "+lv, e, 20);
    }

    /**
     * A false condition logs the current call stack under an assert tag; nothing is thrown.
     */
    public static void assert_(boolean b, String note) {
        if (!b) {
            callStack("E ASSERT FAILED", note);
        }
    }

    /**
     * Logs file:line for at most iLim frames. It stops at a frame with no file name, or right
     * after logging a MainActivity.java or Handler.java frame.
     */
    private static void showExceptionStack_ (String lv, Throwable e, int iLim) {
        final StackTraceElement[] cause = e.getStackTrace();

            for (int i = 0, len = cause.length; i < len && i < iLim; ++i) {
                StackTraceElement c = cause[i];
                final String fileName = c.getFileName();
                if (fileName == null) break;
                doJniLog(lv, "      " + fileName + ":" + c.getLineNumber());
                if (fileName.equals("MainActivity.java") || fileName.equals("Handler.java")) {
                    break;        // no point going too far down
                }
            }
    }

    /**
     * With no exception, it logs msg at info and walks a fresh stack, skipping this method and its
     * caller. With an exception, it logs through e(lv, msg, e) and then that exception's frames as
     * class.method #line. Either walk stops, without printing it, at a frame with no file name or
     * from MainActivity.java.
     */
    public static void showExceptionStack (String lv, String msg, Throwable e) {
        StackTraceElement[] cause;
        int iSkip = 0;
        if (e == null) {
            iSkip = 2;
            CCAPI.i(lv, msg);
            e = new Exception();
        }
        else
            e(lv, msg, e);
        cause = e.getStackTrace();

        for (int i = iSkip, len = cause.length; i < len; ++i) {
            StackTraceElement c = cause[i];

            final String fileName = c.getFileName();
            if (fileName == null) break;
            if (fileName.equals("MainActivity.java")) {
                break;        // no point going too far down
            }

            String loc = String.format("   %s.%s #%d", c.getClassName(),c.getMethodName(), c.getLineNumber());

            doJniLog(lv, loc);
        }

    }

    /**
     * The two-frame skip in showExceptionStack makes the trace start at whoever called callStack.
     */
    public static void callStack(String lv, String msg) {
        showExceptionStack("I " + lv, msg, null);
    }

    // thread call stack
    public static void showJavaThreadStack (Thread thread, int thread_num) {
        StackTraceElement[] stack = thread.getStackTrace();

        for (int i = 0; i < stack.length; i++) {
            StackTraceElement c = stack[i];
            final String fileName = c.getFileName();
            doJniLog("Java", "[Thread "+thread_num+" frame "+(i+1)+"] " + fileName + ":" + c.getLineNumber() + " " + c.toString() );
        }
    }

    /**
     * Like doJniLog, but the level is a separate lowercase letter, the tag is used unchanged, and
     * the crash counter is not checked. Unknown letters log at info.
     */
    private static void invokeJniLog(String lv, String msg, char cLevel) {
        if (bJNIIsReady) {
            NativeUtility.jniLog(lv, msg);
        } else {

            /**
            Util.Log.v   VERBOSE
            Util.Log.e   ERROR
            Util.Log.d   DEBUG
            Util.Log.w   WARN
            */
            switch (cLevel) {
                case 'v': {
                    Log.v(lv, msg);
                    break;
                }
                case 'd': {
                    Log.d(lv, msg);
                    break;
                }
                case 'w': {
                    Log.w(lv, msg);
                    break;
                }
                case 'e': {
                    Log.e(lv, msg);
                    break;
                }
                case 'i':
                default: {
                    Log.i(lv, msg);
                    break;
                }
            }
        }
    }

    public static void showJavaStack() {
        // The skip of two frames starts the trace at the code that called showJavaStack.
        showExceptionStack("Java", "whole call stack from Java", null);
    }

    public static String getAndroidRelease () {
        return Build.VERSION.RELEASE;
    }

    /**
     * These pass the native path filter, attribute, abort and event calls straight through, with
     * no checks of their own.
     */
    public static String wrapFilterString(String s) {
        return NativeUtility.filteredPath(s);
    }

    public static int wrapGetIntAttr(String name) {
        return NativeUtility.getIntAttr(name);
    }

    public static int wrapSetIntAttr(String name, Integer newval) {
        return NativeUtility.setIntAttr(name, newval);
    }

    public static String wrapGetStringAttr(String name) {
        return NativeUtility.getStringAttr(name);
    }

    public static String wrapSetStringAttr(String name, String newval) {
        return NativeUtility.setStringAttr(name, newval);
    }

    public static void assertFailed (String msg) {
        NativeUtility.jniAbort(msg);
    }

    public static void wrapLogEvent ( String code , String name , String msg ) {
        NativeUtility.jniLogEvent ( code , name , msg );
    }

}
