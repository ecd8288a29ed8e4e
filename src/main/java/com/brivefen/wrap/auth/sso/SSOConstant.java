package com.brivefen.wrap.auth.sso;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.brivefen.wrap.GnawRule;
import com.brivefen.wrap.NativeUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/**
 * Static methods and values for SSO implementation.
 */
public class SSOConstant {

	public static final String LOGIN_TYPE_INTERAPP = "interapp";
	public static final String LOGIN_TYPE_AC = "ac";
	public static final String LOGIN_TYPE_SM = "sm";
	public static final String LOGIN_TYPE_SAML = "saml";
	public static final String SSO = "sso";
	public static final String SSO_CHALLENGES = "sso_challenges";
	public static final String SSO_CHALLENGES_DATA = "sso_challenges_data";
	public static final String SSO_TYPE = "type";
	public static final String SSO_UPC = "upc";
	public static final String SSO_UPC_NAME = "username";
	public static final String SSO_UPC_PSW = "password";
	public static final String SSO_COOKIE = "cookie";
	public static final String SSO_CHALLENGES_URL = "url";
	public static final String SSO_CHALLENGES_REQUEST_URL = "requestor_url";
	public static final String SSO_CHALLENGES_PACKBUND = "packbund";
	public static final String SSO_CHALLENGES_REQUESTOR_PACKAGE = "requestor_packbund";
	public static final String SSO_CHALLENGES_TARGET_PACKPUND = "target_packbund";
	public static final String SSO_CHALLENGES_NONCE = "nonce";
	public static final String SSO_CHALLENGES_ENCR_EK_CRED = "encr_ekcred";
	public static final String SSO_CHALLENGES_SIG = "sig";
	public static final String SSO_CHALLENGES_Time = "time";
	public static final String SSO_CHALLENGES_EK_CRED_IV = "iv";
	public static final String SSO_LOGIN = "login";
	public static final String SSO_DONE = "done";
	public static final int SSO_VERSION_DEFAULT = -1;
	public static final int SSO_VERSION = 43;



	public static String ssoCookie = "";
	public static String kekOnline = "";
	public static boolean ssoEnabled = false;
	private static final String SEMICOLON = ";";
	private static final String COMMA = ",";
	private static final String COLON = ":";
	public static String mLoginType = "";

	public static String getClearSSOInfo(JSONObject ssoInfo) {
		return ssoInfo.toString().replace("[\"", "[").replace("\"]", "]")
				.replace("}\",\"{", "},{").replace("\\", "");
	}

	/**
	 * Keep SAML Cookie
	 */
	public static void keepSAMLCookie(ArrayList<String> hosts){
		HashMap<String,String> cookies = new HashMap<String,String>();
		for(String host:hosts){
			String cookie = getCookies(host);
			if(cookie != null){
				cookies.put(SSOConstant.getHost(host), cookie);
			}
		}
		StringBuffer sb = new StringBuffer();
		for(String key : cookies.keySet()){
			sb.append(key);
			sb.append(COLON);
			sb.append(cookies.get(key));
			sb.append(COMMA);
		}
		if(sb.length()>0){
			ssoCookie = sb.substring(0, sb.length() - 1);	// Remove last comma
		}
	}

	/**
	 * Get the cookies for a given URL
	 * @param url URL of the host for which cookies are needed.
	 * @return Cookies string
	 * @precondition URL is not null. Value of URL parameter is expected to be in foll format:
	 * http://www.goole.com/this/is/a/sub/dir
	 */
	private static String getCookies(String url){
		String cookieSet = null;
		String finallyCookies = CookieManager.getInstance().getCookie(url);
		if(!TextUtils.isEmpty(finallyCookies)) {
			HashMap<String, String> hm = new HashMap<String, String>();
			finallyCookies = finallyCookies.replace(" ", ""); // remove empty space
			String[] strTokens = finallyCookies.split(SEMICOLON);
			for (String token : strTokens) {
				String[] nameValue = token.split("=", 2);
				if (nameValue.length == 2) {
					hm.put(nameValue[0], nameValue[1]);
				}
			}

			Iterator<String> hmIt = hm.keySet().iterator();
			StringBuilder sb = new StringBuilder();
			while (hmIt.hasNext()) {
				String key = hmIt.next();
				sb.append(String.format("%1s=%2s", key, hm.get(key)));
				sb.append(SEMICOLON);
			}
			if (sb.length() > 0) {
				cookieSet = sb.substring(0, sb.length() - 1);
			}
		}
		return cookieSet;
	}

	/**
	 * Parse the SSO cookies and prepare an array of
	 * BasicClientCookie accordingly.
	 * 
	 * @return data in BasicClientCookie format
	 */
	public static Cookie[] parseSAMLCookie(String cookies) {
		List<Cookie> cookieList;
		if (cookies == null) {
			cookieList = new ArrayList<Cookie>();
		} else {
			cookieList = new ArrayList<Cookie>();
			String[] hosts = cookies.split(COMMA);
			for(String host:hosts){
				String[] hostAndCookies = host.split(COLON);
				String[] hostCookies = hostAndCookies[1].split(SEMICOLON);
				for(String cookie:hostCookies){
					String[] data = cookie.split("=", 2);
					if (data.length >= 2) {
						BasicClientCookie _cookie = new BasicClientCookie(data[0],
								data[1]);
						_cookie.setPath("/");
						_cookie.setDomain(hostAndCookies[0]);
						cookieList.add(_cookie);
					}
				}
			}
			
		}
		return cookieList.toArray(new Cookie[0]);
	}
	
	/**
	 * Set SSO Cookie into Cookie Manager
	 */
	public static void setCookie(String cookies){
		String[] hosts = cookies.split(COMMA);
		for(int i=0; i < hosts.length; i++){
			String[] host = hosts[i].split(COLON);
			String[] cookieArray = host[1].split(SEMICOLON);
			for(int j=0; j < cookieArray.length; j++){
				CookieManager.getInstance().setCookie(host[0], cookieArray[j]);
			}
		}
	}

	public static String getHost(String sUrl) {
		if (sUrl == null || sUrl.length() == 0) {
			return "";
		}

		int ibegin = sUrl.indexOf("//");
		if (ibegin == -1) {
			ibegin = 0;
		} else {
			ibegin += 2;
		}
		int iend = sUrl.indexOf('/', ibegin);
		if (iend < 0) {
			iend = sUrl.length();
		}
		return sUrl.substring(ibegin, iend);
	}

	public static String getUrlPrefix(String sUrl) {
		if (sUrl == null || sUrl.length() == 0) {
			return "";
		}

		int ibegin = sUrl.indexOf("//");
		if (ibegin == -1) {
			ibegin = 0;
		} else {
			ibegin += 2;
		}
		int iend = sUrl.indexOf('?', ibegin);
		if (iend < 0) {
			iend = sUrl.length();
		}
		return sUrl.substring(0, iend);
	}

	/**
	 * Set login type
	 */
	public static void setLoginType(String loginType) {
		mLoginType = loginType;
	}

	/**
	 * Get login type
	 */
	public static String getLoginType() {
		return mLoginType;
	}

	/**
	 * Encrypt SSO cookie with the online EK, then encode with Base64
	 */
	public static void encryptSSOCookie() {
		synchronized (ssoCookie) {
			if (!TextUtils.isEmpty(ssoCookie) && !TextUtils.isEmpty(kekOnline)) {
				byte[] cookie = ssoCookie.getBytes();
				cookie = NativeUtility.ekEncrypt(NativeUtility.EK_TYPE_ONLINE, cookie);
				cookie = Base64.encode(cookie, Base64.DEFAULT);
				ssoCookie = new String(cookie);
			}
		}
	}

	/**
	 * Decrypt SSO cookie with the online EK
	 * 
	 * @return SSO cookie
	 */
	public static String decryptSSOCookie() {
		synchronized (ssoCookie) {
			String data = null;
			if (!TextUtils.isEmpty(ssoCookie)) {
				byte[] cookie = Base64.decode(ssoCookie.getBytes(),
						Base64.DEFAULT);
				cookie = NativeUtility.ekDecrypt(NativeUtility.EK_TYPE_ONLINE, cookie);
				data = new String(cookie);
			}
			return data;
		}
	}

	/**
	 * Decrypt SSO cookie with the online EK and then encrypt it again with
	 * the group EK, encoded with Base64.
	 * 
	 * @return SSO cookie data
	 */
	public static String getEncodedSSOCookieByEkGroup() {
		synchronized (ssoCookie) {
			if (!TextUtils.isEmpty(ssoCookie)) {
				byte[] cookie = Base64.decode(ssoCookie.getBytes(),
						Base64.DEFAULT);
				cookie = NativeUtility.ekDecrypt(NativeUtility.EK_TYPE_ONLINE, cookie);
				if (cookie != null && cookie.length > 0) {
					cookie = NativeUtility.ekEncrypt(NativeUtility.EK_TYPE_GROUP, cookie);
					if (cookie != null && cookie.length > 0) {
						cookie = Base64.encode(cookie, Base64.DEFAULT);
						return new String(cookie);
					}
				}

			}
			return null;
		}
	}

	/**
	 * Decode sso ekCred data, decrypt it using kek and Base64, then set it into
	 * native.
	 * 
	 * @param encodedEkCred
	 *            original encoded ekCred
	 * @param encodedEkCredIV
	 *            original encoded ekCred IV
	 * @return whether prepare ekCred successfully or not
	 */
	public static boolean prepareEkCred(String encodedEkCred,
			String encodedEkCredIV) {
		boolean result = false;
		if (!TextUtils.isEmpty(encodedEkCred) && !TextUtils.isEmpty(kekOnline)
				&& !TextUtils.isEmpty(encodedEkCredIV)) {
			byte[] ekCred = Base64.decode(encodedEkCred, Base64.DEFAULT);
			byte[] kek = Base64.decode(kekOnline, Base64.DEFAULT);
			byte[] ekCredIV = Base64.decode(encodedEkCredIV, Base64.DEFAULT);
			byte[] decodedEkCred = NativeUtility.decryptAES256CBC(ekCred, kek,
					ekCredIV);
			if (decodedEkCred != null) {
				NativeUtility.setCredEK(decodedEkCred);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Find SSO cookie for specific host
	 * @return The SSO cookie for host. If not found, return null.
	 */
	public static String findSSOCookie(String host){
		String cookies = null;
		if(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(ssoCookie)){
			String cookieStr = decryptSSOCookie();
			String[] cookieList = cookieStr.split(COMMA);
			for(String c:cookieList){
				String[] hostAndCookies = c.split(COLON,2);
				if(hostAndCookies.length == 2){
					if(host.equalsIgnoreCase(hostAndCookies[0])) return hostAndCookies[1];
				}
			}
		}
		return cookies;
	}

	/**
	 * Share SSO cookies with other apps that allow for credential injection
	 */
	public static void shareSSOCookies(){
		if(!TextUtils.isEmpty(ssoCookie)) {
			String cookieStr = decryptSSOCookie();
			String[] cookieList = cookieStr.split(COMMA);
			for (String c : cookieList) {
				String[] hostAndCookies = c.split(COLON, 2);
				if (hostAndCookies.length == 2) {
					// Check if credential injection is allowed
					GnawRule rule = NativeUtility.getGnawRule(hostAndCookies[0],443);
					if(rule != null && rule.AllowCredentialInjection){
						String[] splitCookies = hostAndCookies[1].split(SEMICOLON);
						for(String cookie:splitCookies) {
							CookieManager.getInstance().setCookie(hostAndCookies[0], cookie);
						}
					}
				}
			}
		}
	}
}
