/*
 * A bound Android service that answers single-sign-on validation requests from other apps through
 * a Messenger. Each request first passes through IncomingHandler.sendMessageAtTime, which appends
 * the calling package to the challenge list. handleMessage then unwraps the PKCS7-signed
 * challenge, checks that the target is this app and the requestor is the caller, and builds a
 * signed response challenge. If the requester's credential key can be installed, it also adds SSO
 * data encrypted with that key. State comes from SSOConstant statics (ssoCookie, kekOnline), and
 * the reply is either a two-item list or JSON, depending on the requester's version.
 */
package com.brivefen.wrap.auth.sso;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that provides interapp functions for applications.
 */
public class InterappService extends Service {
	/**
	 * Message codes: 1 is a client request, 2 is the list reply for clients that send no version,
	 * and 3 is the JSON reply for clients that send one.
	 */
	public static final int MSG_REQUEST_FOR_VALIDATION = 1;
	public static final int MSG_VALIDATION_RESULT = 2;
	public static final int MSG_VALIDATION_RESULT_CRED = 3;
	private static String TAG = InterappService.class.getSimpleName();

	public static final String MSG_CONTENT_KEY_COOKIE = "cookie";
	public static final String MSG_CONTENT_KEY_CHALLENGE = "challenge";
	/**
	 * The same key carries the request's string list and either kind of reply payload.
	 */
	public static final String MSG_KEY_CHALLENGE = "ssoKey";

	/**
	 * A request without this key is treated as SSO_VERSION_DEFAULT (-1).
	 */
	public static final String MSG_SSO_VERSION = "ssoVer";

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * When binding to the service, we return an interface to our messenger for
	 * sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private class IncomingHandler extends Handler {

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// The calling uid is read here because this override runs while the remote send is
			// being delivered; by handleMessage it would no longer identify the client.
			int uid = Binder.getCallingUid();
			PackageManager pm = getPackageManager();
			String callingPackage = null;
			// When a uid maps to several packages, the last one returned is kept.
			for (String packageName : pm.getPackagesForUid(uid)) {
				callingPackage = packageName;
			}
			Bundle data = msg.getData();
			List<String> valueList = data
					.getStringArrayList(MSG_KEY_CHALLENGE);
			// A one-item list [challenge] becomes [challenge, caller], the size-2 shape
			// handleMessage requires; a missing or empty list is left as it is and later rejected.
			if (callingPackage != null && valueList != null
					&& !valueList.isEmpty()) {
				// Add package name into messenger data
				valueList.add(callingPackage);
			}
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int ver = data.getInt(MSG_SSO_VERSION, SSOConstant.SSO_VERSION_DEFAULT);
			switch (msg.what) {

			case MSG_REQUEST_FOR_VALIDATION:

				CCAPI.v(TAG, "handleMessage coming...");
				Messenger replyTo = msg.replyTo;
				List<String> list = data.getStringArrayList(MSG_KEY_CHALLENGE);
				CCAPI.v(TAG, "list size is " + (list != null ? list.size() : 0));
				JSONObject retJSONCred = new JSONObject();
				// Exactly two items means the client sent one challenge and the caller was
				// appended; anything else gets an empty reply.
				if (list != null && list.size() == 2
						&& Auth.getApplicationContext() != null) {
					String caller = list.get(1);
					String ssoChallengeOrig = list.get(0);
					// On any decoding failure this is an empty JSONObject, so the getString calls
					// below throw and the reply carries nothing.
					JSONObject ssoChallengeJSON = decodeChallenge(ssoChallengeOrig);
					CCAPI.d(TAG, "Decoded SSO Challenge: " + ssoChallengeJSON);
					String targetPackage = null;
					String originalPackage = null;
					String nonce = null;
					String encodedEkCred = null;
					String encodedEkCredIV = null;
					try {
						targetPackage = ssoChallengeJSON
								.getString(SSOConstant.SSO_CHALLENGES_TARGET_PACKPUND);
						originalPackage = ssoChallengeJSON
								.getString(SSOConstant.SSO_CHALLENGES_REQUESTOR_PACKAGE);
						nonce = ssoChallengeJSON.getString(SSOConstant.SSO_CHALLENGES_NONCE);
						encodedEkCred = ssoChallengeJSON.getString(SSOConstant.SSO_CHALLENGES_ENCR_EK_CRED);
						encodedEkCredIV = ssoChallengeJSON.getString(SSOConstant.SSO_CHALLENGES_EK_CRED_IV);
					} catch (JSONException e) {
						CCAPI.e(TAG, e.getMessage());
						checkVersionToSendMessage(ver,replyTo,null,null,retJSONCred);
						return;
					}
					CCAPI.v(TAG, "caller is" + caller);
					CCAPI.v(TAG, "targetPackage is" + targetPackage);
					CCAPI.v(TAG, "originalPackage is" + originalPackage);
					// The signed challenge must name this app as target and the actual calling
					// package as requestor.
					if (isAllowed(targetPackage, originalPackage, caller)) {
						// This is null when the auth session has expired or kekOnline is empty.
						String ssoResponse = makeNewChallenge(targetPackage,
								nonce);
						try {
							retJSONCred.put(MSG_CONTENT_KEY_CHALLENGE, ssoResponse);
						} catch (JSONException e) {
							CCAPI.e(TAG, "put challenge into return is failed");
						}

						// Re-encrypt the saved SSO cookie with the EK group
						String cookie = null;
						// If a stored cookie cannot be re-encrypted with the group EK, the list
						// reply's challenge is cleared.
						if (!TextUtils.isEmpty(SSOConstant.ssoCookie)) {
							cookie = SSOConstant.getEncodedSSOCookieByEkGroup();
							if (!TextUtils.isEmpty(cookie)) {
								CCAPI.d(TAG, "cookie ekgroup encode is finished");
							} else {
								ssoResponse = null;
								CCAPI.e(TAG, "cookie ekgroup encode is failed");
							}
						}

						// This decrypts the requester's credential key with kekOnline and installs
						// it natively, which getEncodedSSOSharedData needs to encrypt with
						// EK_TYPE_CRED.
						if (SSOConstant.prepareEkCred(encodedEkCred,
								encodedEkCredIV)) {
							String sharedData = getEncodedSSOSharedData(ver);
							if (!TextUtils.isEmpty(sharedData)) {
								// Older clients (ver below 43, including -1) get no cookie field
								// when no SSO cookie is stored.
								if(ver < SSOConstant.SSO_VERSION && TextUtils.isEmpty(SSOConstant.ssoCookie)){
									checkVersionToSendMessage(ver,replyTo,ssoResponse,cookie,retJSONCred);
									return;
								}
								try {
									retJSONCred.put(MSG_CONTENT_KEY_COOKIE, sharedData);
								} catch (JSONException e) {
									CCAPI.e(TAG, "put cookie into return is failed");
								}
								CCAPI.d(TAG, "cookie ekcred encode is finished");
							} else {
								try {
									// In org.json, putting null removes the key, so a versioned
									// reply then carries neither challenge nor cookie.
									retJSONCred.put(MSG_CONTENT_KEY_CHALLENGE, null);
								} catch (JSONException e) {
									CCAPI.e(TAG, "remove challenge from return is failed");
								}
								CCAPI.e(TAG, "cookie ekcred encode is failed");
							}
						}
						// List clients receive [challenge, group-encrypted cookie]; versioned
						// clients receive retJSONCred.
						checkVersionToSendMessage(ver,replyTo,ssoResponse, cookie,retJSONCred);
					} else {
						checkVersionToSendMessage(ver,replyTo,null, null,retJSONCred);
					}
				} else {
					checkVersionToSendMessage(ver,replyTo,null,null,retJSONCred);
				}

				break;
			default:
				super.handleMessage(msg);
			}
		}

		/**
		 * Get SSO cookie or username and password via SSO in encoded, encrypted
		 * and Base64 mode.
		 * 
		 * @param version SSO version of the requester
		 * @return SSO cookie or username and password
		 */
		private String getEncodedSSOSharedData(int version) {
			// Stays null when there is nothing to share for new versions or any step throws.
			String ekCredCookie = null;
			try {
				String ssoData = SSOConstant.decryptSSOCookie();
				byte[] ekCredData = null;
				// Older clients get the raw decrypted cookie text, or the SSO_CHALLENGES marker
				// when none exists; newer clients get JSON holding either the cookie or the
				// username and password.
				if(version < SSOConstant.SSO_VERSION){
					if (!TextUtils.isEmpty(ssoData)) {
						ekCredData = ssoData.getBytes();
					} else {
						CCAPI.d(TAG, "No SSO shared data available");
						ekCredData = SSOConstant.SSO_CHALLENGES.getBytes();
					}
				} else{
					JSONObject ssoSharedData = new JSONObject();
					if (!TextUtils.isEmpty(ssoData)) {
						ssoSharedData.put(SSOConstant.SSO_COOKIE, ssoData);
					} else {
						if (Utility.upc != null) {
							JSONObject upcJSON = new JSONObject();
							upcJSON.put(SSOConstant.SSO_UPC_NAME,
									Utility.upc.getUserName());
							upcJSON.put(SSOConstant.SSO_UPC_PSW,
									Utility.upc.getPassword());
							ssoSharedData.put(SSOConstant.SSO_UPC, upcJSON);
						} else {
							CCAPI.d(TAG, "No SSO shared data available");
							return ekCredCookie;
						}

					}
					ekCredData = ssoSharedData.toString().getBytes();
				}
				// This depends on the credential EK set by prepareEkCred in handleMessage.
				ekCredData = Base64.encode(NativeUtility.ekEncrypt(NativeUtility.EK_TYPE_CRED,
						ekCredData), Base64.DEFAULT);
				CCAPI.d(TAG, "SSO shared data has been encoded");
				ekCredCookie = new String(ekCredData);
			} catch (Exception e) {
				CCAPI.e(TAG, "Failed to encode SSO shared data", e);
			}
			return ekCredCookie;
		}

		private void checkVersionToSendMessage(int ver,	Messenger replyTo,
				String ssoResponse, String cookie, JSONObject JResult) {
			// Only a request that omitted the version (-1) gets the list format.
			if(ver == SSOConstant.SSO_VERSION_DEFAULT){
				sendMessenge(replyTo, ssoResponse, cookie);
			} else{
				sendMessengeWithJSON(replyTo, JResult);
			}
		}

		private void sendMessenge(Messenger replyTo,
				String ssoResponse, String cookie) {
			Message responseMsg = Message.obtain(null, MSG_VALIDATION_RESULT);
			Bundle content = new Bundle();
			// The list always has two slots, even when either value is null.
			content.putStringArrayList(MSG_KEY_CHALLENGE,
					new ArrayList<String>(Arrays.asList(ssoResponse, cookie)));
			responseMsg.setData(content);
			try {
				replyTo.send(responseMsg);
			} catch (RemoteException e) {
				CCAPI.e(TAG, e.getMessage());
			}
		}

		private void sendMessengeWithJSON(Messenger replyTo,
				JSONObject result) {
			Message responseMsg = Message
					.obtain(null, MSG_VALIDATION_RESULT_CRED);
			Bundle content = new Bundle();
			// The payload is the JSON text, for example {"challenge":"...","cookie":"..."}.
			content.putString(MSG_KEY_CHALLENGE, result.toString());
			responseMsg.setData(content);
			try {
				replyTo.send(responseMsg);
			} catch (RemoteException e) {
				CCAPI.e(TAG, e.getMessage());
			}
		}

		/**
		 * Decode sso challenge in JSON mode.
		 * 
		 * @param ssoChallengeOrig
		 *            original sso challenge
		 * @return decoded sso challenge in JSON mode
		 */
		private JSONObject decodeChallenge(String ssoChallengeOrig) {
			JSONObject ssoChallengeJSON = new JSONObject();
			// The challenge is unwrapped against the baked-in server certificate; an empty result
			// leaves the object empty.
			String ssoChallengeOrigJSON = Utility
					.decodeByPKCS7(ssoChallengeOrig, Policy.getBakedInServerCertString());
			if (!TextUtils.isEmpty(ssoChallengeOrigJSON)) {
				try {
					ssoChallengeJSON = new JSONObject(ssoChallengeOrigJSON);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return ssoChallengeJSON;
		}
	}

	private boolean isAllowed(String targetPackage, String originalPackage,
			String caller) {
		// A missing field means the request is refused.
		if (targetPackage == null || originalPackage == null) {
			return false;
		}
		return getPackageName().equals(targetPackage)
				&& originalPackage.equals(caller);
	}

	private String makeNewChallenge(String targetPackage, String nonce) {
		// No challenge is built for an expired session; the caller then replies with a null
		// challenge.
		if (Auth.authExpired()) {
			CCAPI.v(TAG, "sso session is expired!");
			return null;
		}
		String time = Long.toString(System.currentTimeMillis());
		// This is a fresh 32-character nonce from this side, distinct from the requester's nonce.
		String nonceResponse = Utility.getFixedLengthRandomStr(32);
		String kekResponse = getKEKString();
		if (kekResponse != null && !kekResponse.equals("")) {
			// The signature input concatenates new nonce, time, requester nonce and kek in that
			// order; for "N","T","n","K" it hashes "NTnK" with SHA-256.
			String sigResponse = nonceResponse + time + nonce + kekResponse;
			// A '+' in the signature becomes %2B, so "a+b" turns into "a%2Bb".
			sigResponse = convertStr(Utility
					.getSignature(sigResponse, "SHA-256"));
			CCAPI.v(TAG, "after convert: " + sigResponse);
			// The JSON is assembled by concatenation: {"packbund": target, "nonce": new nonce,
			// "time": millis, "sig": signature}.
			StringBuffer sb = new StringBuffer();
			sb.append("{\"" + SSOConstant.SSO_CHALLENGES_PACKBUND + "\": \""
					+ targetPackage + "\",");
			sb.append("\"" + SSOConstant.SSO_CHALLENGES_NONCE + "\": \""
					+ nonceResponse + "\",");
			sb.append("\"" + SSOConstant.SSO_CHALLENGES_Time + "\": \"" + time
					+ "\",");
			sb.append("\"" + SSOConstant.SSO_CHALLENGES_SIG + "\": \""
					+ sigResponse + "\"}");
			return sb.toString();
		} else {
			CCAPI.v(TAG, "kekString is empty!");
			return null;
		}
	}

	private String convertStr(String sig) {
		CCAPI.v(TAG, "before convert: " + sig);
		return sig.replace("+", "%2B");
	}

	private static String getKEKString() {
		// kekOnline starts as an empty string, and while it stays empty makeNewChallenge returns
		// null.
		return SSOConstant.kekOnline;
	}
}
