/*
 * Base for a background HandlerThread that sends HTTP and HTTPS requests through HttpURLConnection
 * and wraps each outcome in a NetworkResult. That result holds the success flag, status code, body
 * text, error message and an optional result object. Subclasses supply reLogin and
 * updateCookieManager. After an authentication failure, sendRequest and downloadFile call reLogin
 * and, when it succeeds, repeat the call once with the updated cookie manager;
 * sendRequestWithoutRelogin never retries. Each call installs its cookie manager as the
 * process-wide default before connecting, the two request methods also install any credentials,
 * and all three are synchronized on the instance.
 */
package core.valtaren.com.network;

import android.net.Uri;
import android.os.HandlerThread;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkManager extends HandlerThread {

    /**
     * Method names for setRequestMethod; they are protected so subclasses can pass them as the
     * request type.
     */
    protected static final String GET_REQUEST      = "GET";
    protected static final String POST_REQUEST     = "POST";
    protected static final String PUT_REQUEST      = "PUT";
    protected static final String DELETE_REQUEST   = "DELETE";
    private static final String   HTTPS_PROTOCOL_PREFIX = "https://";
    /**
     * Characters that Uri.encode leaves untouched. Reserved URL characters such as '/', '?', '&'
     * and '=', and existing %-escapes, survive, while spaces and other characters outside this set
     * and the alphanumerics are percent-encoded.
     */
    private static final String   ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Changed only by allowSSL and disallowSSL and read whenever an HTTPS connection is opened, so
     * a change applies from the next request on.
     */
    private boolean sslAllowed = false;

    /**
     * Returns the cookie manager for the repeated request after a successful reLogin. Its argument
     * is the manager the first attempt used, which may be null.
     */
    protected abstract CookieManager updateCookieManager(CookieManager cookieManager);
    /**
     * Called after an authentication failure; true means the request should be sent again.
     */
    protected abstract boolean reLogin();

    public NetworkManager(String name) {
        super(name);
    }

    /**
     * Starts as a failure with code -1, empty strings and no result object, and the request
     * methods fill it in. The negative constants are local codes kept apart from HTTP status
     * codes; of them, only SSL_ERROR is set in this class. As a non-static inner class it can only
     * be created through a NetworkManager instance.
     */
    public class NetworkResult<T> {

        public static final int JSON_PARSE_ERROR         = -100;
        public static final int FACEBOOK_LOGIN_ERROR     = -200;
        public static final int PASSWORD_RECOVERY_ERROR  = -300;
        public static final int LOCAL_FILE_ERROR         = -400;
        public static final int SSL_ERROR                = -500;

        private boolean isSucces      = false;
        private int     responseCode  = -1;
        private String  responseString= "";
        private String  errorMessage  = "";
        private T       resultObj     = null;

        public boolean isSucces() {
            return isSucces;
        }

        public void setSucces(boolean isSucces) {
            this.isSucces = isSucces;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseString() {
            return responseString;
        }

        public void setResponseString(String responseString) {
            this.responseString = responseString;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public T getResultObj() {
            return resultObj;
        }

        public void setResultObj(T resultObj) {
            this.resultObj = resultObj;
        }

    }

    /**
     * Success means a status from 200 to 206 and a body that does not contain the exact text
     * "success":false. On a 401, or on an I/O error reporting a missing authentication challenge,
     * it calls reLogin and, if that succeeds, repeats the request once through
     * sendRequestWithoutRelogin, so a second failure cannot start another re-login.
     * requestPropertys, body, loginPassword and cookieManager may each be null. The raw return
     * type means callers receive an unparameterised NetworkResult.
     */
    protected synchronized NetworkResult sendRequest(final String strUrl, final String strRequestType, final ArrayList<Pair<String, String>> requestPropertys, final byte[] body, final boolean allowAllSSL, final Pair<String, String> loginPassword, final CookieManager cookieManager) {

        NetworkResult networkResult=new NetworkResult();
        HttpURLConnection urlConnection = null;
        // Authenticator.setDefault is process-wide, so these credentials also answer challenges
        // for other connections until another default is set.
        if (loginPassword != null) {
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Return the password for the host with user user
                    return new PasswordAuthentication(loginPassword.first, loginPassword.second.toCharArray());
                }
            });
        }
        // CookieHandler.setDefault is process-wide too, and the manager stays installed after this
        // call returns.
        if (cookieManager != null) {
            CookieHandler.setDefault(cookieManager);

        }
        try {
            // The whole URL string is encoded before parsing, so a space in a path becomes %20. A
            // string that still cannot be parsed ends in the MalformedURLException branch.
            URL url = new URL(Uri.encode(strUrl, ALLOWED_URI_CHARS));
            if (strUrl.startsWith(HTTPS_PROTOCOL_PREFIX)) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                if (sslAllowed) {
                    TrustManagerManipulator.allowAllSSL((HttpsURLConnection) urlConnection);
                }
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // Output has to be enabled before connect so the body can be written afterwards.
            // Caching is turned off only for requests that carry a body.
            if (body != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches (false);
            }
            urlConnection.setRequestMethod(strRequestType);
            // Redirects are not followed, so a 3xx response falls into the failure branch with its
            // status code.
            urlConnection.setInstanceFollowRedirects(false);

            if (requestPropertys != null) {
                // addRequestProperty adds rather than replaces, so a repeated header name is sent
                // more than once.
                for (Pair pair : requestPropertys) {
                    urlConnection.addRequestProperty((String) pair.first, (String) pair.second);
                }
            }
            urlConnection.connect();
            if (body != null) {
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                os.write(body);
                os.flush();
                os.close();
            }

            int responseCode = urlConnection.getResponseCode();
            networkResult.setResponseCode(responseCode);

            // The body is read line by line and each line gets "\n" appended, so the stored text
            // always ends with a newline and "\r\n" endings become "\n".
            if(responseCode >= 200 && responseCode <= 206) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                br.close();

                String responseString = stringBuilder.toString();
                networkResult.setResponseString(responseString);
                // A 2xx reply still counts as a failure when the body contains "success":false
                // exactly as written, with no spaces. The error message then comes from
                // parseError.
                if(responseString.contains("\"success\":false")) {
                    networkResult.setErrorMessage(parseError(responseString));
                    networkResult.setSucces(false);
                } else {
                    networkResult.setSucces(true);
                }

            } else if (responseCode == 401 && (reLogin())) {
                // Resend the request after a successful re-login.
                networkResult = sendRequestWithoutRelogin(strUrl, strRequestType, requestPropertys, body, allowAllSSL, loginPassword, updateCookieManager(cookieManager));
            }
            else {
                // Every other status ends here, including a 401 whose reLogin returned false.
                // getErrorStream can be null when the server sent no body, and then the error
                // message stays empty.
                InputStream errorStream = urlConnection.getErrorStream();

                if (errorStream != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    br.close();
                    networkResult.setErrorMessage(parseError(stringBuilder.toString()));
                }
                networkResult.setSucces(false);
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            networkResult.setErrorMessage(e.getLocalizedMessage());
            networkResult.setSucces(false);
        } catch (IOException e) {
            // A handshake failure replaces the status code with SSL_ERROR so callers can tell it
            // apart, and the exception message is still stored.
            if(e instanceof SSLHandshakeException) {
                //Handle SSL Unsigned Certificate
                networkResult.setResponseCode(NetworkResult.SSL_ERROR);
            }
            e.printStackTrace();
            networkResult.setErrorMessage(e.getLocalizedMessage());

            // An expired session can surface as a missing authentication challenge
            if ("No authentication challenges found".equals(e.getMessage()) || "Received authentication challenge is null".equals(e.getMessage())) {
                // Only the two exact exception messages checked above lead here. Returning from
                // inside the catch still runs the finally block, so the first connection is
                // disconnected.
                if (reLogin()) {
                    // Resend the request after a successful re-login.
                    return sendRequestWithoutRelogin(strUrl, strRequestType, requestPropertys, body, allowAllSSL, loginPassword, updateCookieManager(cookieManager));
                }
            }

            networkResult.setErrorMessage(e.getLocalizedMessage());
            networkResult.setSucces(false);
        }
        finally {
            // Runs on every path, including the early return after re-login.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return networkResult;
    }

    /**
     * The user's answer to an unsigned server certificate: this manager's connections trust it.
     */
    public void allowSSL() {
        sslAllowed = true;
    }

    public void disallowSSL() {
        sslAllowed = false;
    }

    /**
     * Follows the same steps as sendRequest but never calls reLogin. A 401 is handled like any
     * other failure status, and authentication-challenge I/O errors come back as ordinary
     * failures. sendRequest uses it for its single repeat after a successful reLogin.
     */
    protected synchronized NetworkResult sendRequestWithoutRelogin(final String strUrl, final String strRequestType, final ArrayList<Pair<String, String>> requestPropertys, final byte[] body, final boolean allowAllSSL, final Pair<String, String> loginPassword, final CookieManager cookieManager) {

        NetworkResult networkResult = new NetworkResult();
        HttpURLConnection urlConnection = null;
        if (loginPassword != null) {
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Return the password for the host with user user
                    return new PasswordAuthentication(loginPassword.first, loginPassword.second.toCharArray());
                }
            });
        }
        if (cookieManager != null) {
            CookieHandler.setDefault(cookieManager);

        }
        try {
            URL url = new URL(Uri.encode(strUrl, ALLOWED_URI_CHARS));
            if (strUrl.startsWith(HTTPS_PROTOCOL_PREFIX)) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                if (sslAllowed) {
                    TrustManagerManipulator.allowAllSSL((HttpsURLConnection) urlConnection);
                }
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            if (body != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches (false);
            }
            urlConnection.setRequestMethod(strRequestType);
            urlConnection.setInstanceFollowRedirects(false);

            if (requestPropertys != null) {
                for (Pair pair : requestPropertys) {
                    urlConnection.addRequestProperty((String) pair.first, (String) pair.second);
                }
            }
            urlConnection.connect();
            if (body != null) {
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                os.write(body);
                os.flush();
                os.close();
            }
            int responseCode = urlConnection.getResponseCode();
            networkResult.setResponseCode(responseCode);
            // The success test and the "success":false check match sendRequest, so a repeated
            // request is judged the same way as the first.
            if(responseCode >= 200 && responseCode <= 206) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                br.close();

                String responseString = stringBuilder.toString();
                networkResult.setResponseString(responseString);
                if(responseString.contains("\"success\":false")) {
                    networkResult.setErrorMessage(parseError(responseString));
                    networkResult.setSucces(false);
                } else {
                    networkResult.setSucces(true);
                }
            }
            else {
                InputStream errorStream = urlConnection.getErrorStream();

                if (errorStream != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    br.close();
                    networkResult.setErrorMessage(parseError(stringBuilder.toString()));
                }
                // Any status outside 200 to 206 is a failure here, 401 included.
                networkResult.setSucces(false);
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            networkResult.setErrorMessage(e.getLocalizedMessage());
            networkResult.setSucces(false);

        } catch (IOException e) {
            if(e instanceof SSLHandshakeException) {
                //Handle SSL Unsigned Certificate
                networkResult.setResponseCode(NetworkResult.SSL_ERROR);
            }
            e.printStackTrace();
            networkResult.setErrorMessage(e.getLocalizedMessage());
            // No exception message causes a retry here.
            networkResult.setSucces(false);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return networkResult;
    }

    /**
     * Streams a GET response into the given file and returns that file as the result object, with
     * its absolute path as the response string. It sends no credentials or extra headers. On a
     * 401, or on the "No authentication challenges found" I/O error, it calls reLogin and then
     * calls itself again. The static reloginCount is 1 while that inner call runs, which stops it
     * from re-logging in, and it is reset to 0 afterwards. The recursive call re-enters the
     * instance lock it already holds, which Java monitors allow.
     */
    protected synchronized NetworkResult<File> downloadFile(final String strUrl, final boolean allowAllSSL, final File file, final CookieManager cookieManager) {

        NetworkResult networkResult=new NetworkResult();
        HttpURLConnection urlConnection = null;

        if (cookieManager != null) {
            CookieHandler.setDefault(cookieManager);
        }

        try {
            URL url = new URL(Uri.encode(strUrl, ALLOWED_URI_CHARS));
            if (strUrl.startsWith(HTTPS_PROTOCOL_PREFIX)) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                if (sslAllowed) {
                    TrustManagerManipulator.allowAllSSL((HttpsURLConnection) urlConnection);
                }
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.setRequestMethod(GET_REQUEST);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            networkResult.setResponseCode(responseCode);
            if(responseCode >= 200 && responseCode <= 206) {
                // FileOutputStream creates or truncates the file before any bytes arrive, and the
                // copy then runs 1024 bytes at a time until read returns -1.
                FileOutputStream fileOutput = new FileOutputStream(file);
                InputStream inputStream = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.close();
                networkResult.setSucces(true);
                networkResult.setResultObj(file);
                networkResult.setResponseString(file.getAbsolutePath());

            } else  {
                // Only the first 401 in a chain tries reLogin. When reLogin fails, the counter is
                // reset and the error body is read below as for any other status.
                if ((responseCode == 401) && (reloginCount < 1)) {
                    reloginCount++;
                    if (reLogin()) {
                        // Resend the request after a successful re-login.
                        networkResult = this.downloadFile(strUrl, allowAllSSL, file, updateCookieManager(cookieManager));
                        reloginCount = 0;
                        return networkResult;
                    }
                    reloginCount = 0;
                }
                // HTTP Error
                String errorMessage = "";
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    br.close();
                    // Unlike parseError, a body that is not JSON gives an empty message here
                    // rather than the raw text.
                    try {
                        JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                        errorMessage = jsonObject.optString("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessage = "";
                    }
                }
                networkResult.setErrorMessage(errorMessage);
                networkResult.setSucces(false);
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            networkResult.setErrorMessage(e.getLocalizedMessage());
            networkResult.setSucces(false);

        } catch (IOException e) {
            if(e instanceof SSLHandshakeException) {
                //Handle SSL Unsigned Certificate
                networkResult.setResponseCode(NetworkResult.SSL_ERROR);
            }
            e.printStackTrace();

            networkResult.setErrorMessage(e.getLocalizedMessage());

            // An expired session can surface as a missing authentication challenge
            if ("No authentication challenges found".equals(e.getMessage())) {
                if (reloginCount < 1) {
                    reloginCount++;
                    if (reLogin()) {
                        // Resend the request after a successful re-login.
                        networkResult = this.downloadFile(strUrl, allowAllSSL, file, updateCookieManager(cookieManager));
                        reloginCount = 0;
                        return networkResult;
                    }
                    reloginCount = 0;
                }
            }

            // A failed or skipped re-login falls through to a plain failure result. An SSL_ERROR
            // code set above is kept.
            networkResult.setErrorMessage(e.getLocalizedMessage());
            networkResult.setSucces(false);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return networkResult;
    }

    /**
     * Returns the "error" field of a JSON object body, or an empty string when the object has no
     * such field. Text that is not a JSON object is returned unchanged. For
     * {"success":false,"error":"denied"} the result is "denied".
     */
    private String parseError(String message) {
        String errorMessage;
        try {
            JSONObject jsonObject = new JSONObject(message);
            errorMessage = jsonObject.optString("error");
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = message;
        }
        return errorMessage;
    }

    /**
     * Static, so one counter is shared by every instance and thread. Only downloadFile reads and
     * changes it, and it returns to 0 once each re-login attempt has finished.
     */
    static private int reloginCount = 0;
}
