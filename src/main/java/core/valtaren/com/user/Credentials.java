/*
 * Holds one login, either a user name and password or a Facebook session, plus a cookie manager,
 * and moves it between memory, the private "ValtarenCore" SharedPreferences and request headers.
 * Instances come from getCredentialsFromPrefs, makeUserCredentials or makeFacebookCredentials.
 * store writes an instance back and clear removes the login keys. The password is saved as hex
 * text of PBE-encrypted UTF-8 bytes through encrypt, decrypt, getCipher, toHex and toByte. Loaded
 * cookies go into both the instance's CookieManager and the static httpClientCookieStore.
 */
package core.valtaren.com.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.network.ValtarenNetworkManager;

import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class Credentials {

    /**
     * Preference keys: PREFS_USER and PREFS_ENCRYPTED_PASSWD hold the user login, FB_TOKEN and
     * FB_EXPIRES the token and its expiry in epoch milliseconds, and PREFS_COOKIES the joined
     * cookie string.
     */
    private static final String PREFS_USER = "primadeskuser";
    private static final String PREFS_COOKIES = "primadeskcookies";
    private static final String PREFS_ENCRYPTED_PASSWD = "primadeskpassword2";
    private static final String FB_TOKEN = "access_token";
    private static final String FB_EXPIRES = "expires_in";
    /**
     * SEED, salt and iterationCount derive the key in getCipher, so changing any of them stops
     * stored passwords from decrypting to their saved values.
     */
    private static final String SEED = "SEED_PLACEHOLDER";
    private static final String HEX = "0123456789ABCDEF";
    private static final int iterationCount = 19;
    private CookieManager mCookieManager;
    private String mUserName;
    private String mPassword;
    private Session mFacebook;
    /**
     * Static, so every instance and every getCredentialsFromPrefs call share this one store.
     */
    public static BasicCookieStore httpClientCookieStore = new BasicCookieStore();

    public CookieManager getCookieManager() {
        return mCookieManager;
    }

    public void setCookieManager(CookieManager cookieManager) {
        this.mCookieManager = cookieManager;
    }

    private Credentials() {
        // A null store and policy give CookieManager its default in-memory store and
        // accept-original-server policy, so each instance starts with no cookies.
        this.mCookieManager = new CookieManager(null, null);
    }

    public String getUserName() {
        // The getters turn null into "", which covers Facebook credentials loaded from
        // preferences, where user name and password are never set.
        return mUserName == null ? "" : mUserName;
    }

    public String getPassword() {
        return mPassword == null ? "" : mPassword;
    }

    Session getFacebook() {
        return mFacebook;
    }

    String getFacebookAccessToken() {
        return mFacebook.getAccessToken();
    }

    public boolean isFacebook() {
        return mFacebook != null;
    }

    public static String getCurrentCookie(Context context) {
        // Reloads from preferences instead of using an instance, and returns the value of the
        // first restored cookie, or "" when none were saved.
        Credentials c = getCredentialsFromPrefs(context);
        List<HttpCookie> cookies = c.mCookieManager.getCookieStore().getCookies();
        String JSESSIONID = cookies.isEmpty() ? "" : cookies.get(0).getValue();
        return JSESSIONID;
    }

    public static Credentials getCredentialsFromPrefs(Context context) {
        Credentials c = new Credentials();
        final SharedPreferences settings = context.getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
        final String fbToken = settings.getString(FB_TOKEN, null);
        // A saved token takes precedence: user name and password are then not read and stay null.
        if (fbToken != null) {
            final Long expires = settings.getLong(FB_EXPIRES, 0L);
            c.mFacebook = Session.openActiveSessionWithAccessToken(ValtarenCoreApplication.getAppContext(),
                    AccessToken.createFromExistingAccessToken(fbToken, new Date(expires), null, null, null), null);
        } else {
            c.mUserName = settings.getString(PREFS_USER, "");
            final String encrypted = settings.getString(PREFS_ENCRYPTED_PASSWD, null);
            if (encrypted != null) {
                // decrypt returns null on any failure, so mPassword can be null here while
                // getPassword still reports "".
                c.mPassword = decrypt(encrypted);
            } else {
                c.mPassword = "";
            }
        }

        // Parses the string written by store by splitting on ';' and then '=', keeping only
        // two-part entries; "a=1;b=2;" yields cookies a and b, while "x=y=z" is skipped.
        String cookiesString = settings.getString(PREFS_COOKIES, "");
        if (cookiesString.length() > 0) {
            String cookies[] = cookiesString.split(";");
            // The shared store is emptied only when a saved string exists; otherwise cookies from
            // an earlier call remain.
            httpClientCookieStore.clear();
            if (cookies.length > 0) {
                for (String s : cookies) {
                    String param[] = s.split("=");
                    if (param.length == 2) {
                        try {
                            // Each cookie goes to both stores under SERVER_BASE_URL; a
                            // URISyntaxException skips only that cookie.
                            c.mCookieManager.getCookieStore().add(new URI(ValtarenNetworkManager.SERVER_BASE_URL()), new HttpCookie(param[0], param[1]));
                            BasicClientCookie clientCookie = new BasicClientCookie(param[0], param[1]);
                            clientCookie.setDomain(ValtarenNetworkManager.SERVER_BASE_URL());
                            clientCookie.setPath(ValtarenNetworkManager.SERVER_FOLDERNAME());
                            httpClientCookieStore.addCookie(clientCookie);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
        return c;
    }

    /**
     * The result has no cookies, so isValid stays false until some are added to its cookie store.
     */
    public static Credentials makeUserCredentials(String login, String password) {
        Credentials c = new Credentials();
        c.mUserName = login;
        c.mPassword = password;
        return c;
    }

    /**
     * Generate credentials headers from credentials object
     *
     * @return credentials headers array
     */
    public ArrayList<Pair<String, String>> generateCredentialsHeaders() {
        final ArrayList<Pair<String, String>> headers = new ArrayList<>();

        // A Facebook login sends one "fbtoken" header; a user login sends the user name and the
        // password's UTF-8 bytes in Base64, not the encrypted form kept in preferences.
        if (isFacebook()) {
            final Pair<String, String> facebook = new Pair<>("fbtoken", getFacebookAccessToken());
            headers.add(facebook);
        } else {
            final Pair<String, String> user = new Pair<>("primadeskuser", mUserName);
            String base64pw = "";
            try {
                // Base64.DEFAULT ends with a newline, which trim removes; "abc" gives "YWJj".
                base64pw = Base64.encodeToString(mPassword.getBytes("UTF8"), Base64.DEFAULT).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            final Pair<String, String> password = new Pair<>("primadeskpassword2", base64pw);
            headers.add(user);
            headers.add(password);
        }

        return headers;
    }


    public static Credentials makeFacebookCredentials() {
        Credentials c = new Credentials();
        c.mFacebook = new Session(ValtarenCoreApplication.getAppContext());
        return c;
    }

    public boolean isValid() {
        // At least one cookie is required first. A Facebook session then counts unless its state
        // is CLOSED_LOGIN_FAILED or CLOSED, and a user login needs a non-empty user name and
        // password.
        if (mCookieManager.getCookieStore().getCookies().isEmpty()) {
            return false;
        }
        if (this.mFacebook != null) {
            return this.mFacebook.getState() != SessionState.CLOSED_LOGIN_FAILED && this.mFacebook.getState() != SessionState.CLOSED;
        } else {
            return !(mUserName == null || this.mUserName.length() <= 0
                    || this.mPassword == null || this.mPassword.length() <= 0);
        }
    }

    public void store(Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE).edit();
        // Writes the keys of one login kind only; the other kind's keys are left untouched.
        if (mFacebook != null) {
            editor.putString(FB_TOKEN, this.mFacebook.getAccessToken());
            editor.putLong(FB_EXPIRES, this.mFacebook.getExpirationDate().getTime());
        } else {
            editor.putString(PREFS_USER, mUserName);
            // encrypt returns null on failure, and putString with null removes the key.
            final String encrypted = encrypt(mPassword);
            editor.putString(PREFS_ENCRYPTED_PASSWD, encrypted);
        }
        String cookiesString = "";
        try {

            // Only cookies held for SERVER_BASE_URL are saved, each as toString() plus ';', the
            // format getCredentialsFromPrefs splits.
            List<HttpCookie> cookies = this.mCookieManager.getCookieStore().get(new URI(ValtarenNetworkManager.SERVER_BASE_URL()));
            for (HttpCookie cookie : cookies) {
                cookiesString += cookie.toString() + ";";
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // With no cookies, the earlier PREFS_COOKIES value is kept.
        if (cookiesString.length() > 0) {
            editor.putString(PREFS_COOKIES, cookiesString);
        }

        editor.apply();
    }

    public static void clear(Context context) {

        final SharedPreferences settings = context.getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // Putting null removes each key; PREFS_COOKIES is not touched, so the next
        // getCredentialsFromPrefs still restores saved cookies.
        editor.putString(PREFS_ENCRYPTED_PASSWD, null);
        editor.putString(FB_TOKEN, null);
        editor.putString(FB_EXPIRES, null);
        editor.putString(PREFS_USER, null);
        editor.apply();
    }

    private static final byte[] salt = {
        (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04,
        (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08
    };

    /**
     * Builds a PBEWithMD5AndDES cipher keyed from SEED. The same salt and count are passed again
     * as parameters so that both directions agree. Each caught exception is printed and null is
     * returned, which makes the caller's doFinal throw into its own catch.
     */
    private static Cipher getCipher(boolean encode) {

        Cipher result = null;
        try {
            KeySpec keySpec = new PBEKeySpec(SEED.toCharArray(), salt, iterationCount);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
            result = Cipher.getInstance(key.getAlgorithm());

            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

            result.init(encode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
            System.out.println("EXCEPTION: InvalidAlgorithmParameterException");
        } catch (InvalidKeySpecException e) {
            System.out.println("EXCEPTION: InvalidKeySpecException");
        } catch (NoSuchPaddingException e) {
            System.out.println("EXCEPTION: NoSuchPaddingException");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("EXCEPTION: NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            System.out.println("EXCEPTION: InvalidKeyException");
        }
        return result;
    }

    /**
     * Reads two hex digits per byte and ignores an odd trailing digit: "0A1" gives one byte 0x0A,
     * and "FF" gives (byte) -1 through byteValue. Null input or any non-hex pair returns null.
     */
    private static byte[] toByte(String hexString) {
        if (hexString == null) {
            return null;
        }
        try {
            final int len = hexString.length() / 2;
            final byte[] bs = new byte[len];
            for (int i = 0; i < len; i++) {
                bs[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
            }
            return bs;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        } else {
            final StringBuffer result = new StringBuffer(2 * buf.length);
            for (int i = 0; i < buf.length; i++) {
                appendHex(result, buf[i]);
            }
            return result.toString();
        }
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift cancels sign extension: for (byte) 0xF3, b >> 4 is -1, and &
        // 0x0f gives 15, so the output is "F3".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * The output has two hex digits per ciphertext byte; a null password or null cipher is caught
     * and yields null.
     */
    private static String encrypt(String password) {
        try {
            final byte[] pw = password.getBytes("UTF-8");
            final byte[] t = getCipher(true).doFinal(pw);
            return toHex(t);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encrypt by converting hex to bytes, deciphering and decoding UTF-8; bad hex, a null
     * cipher or a failing doFinal all end in null.
     */
    private static String decrypt(String encrypted) {
        try {
            final byte[] decoded = toByte(encrypted);
            if (decoded != null) {
                final byte[] t = getCipher(false).doFinal(decoded);
                if (t != null) {
                    return new String(t, "UTF-8");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
