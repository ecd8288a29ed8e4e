/*
 * Keeps the app's policy as one process-wide static JSON object and answers setting queries from
 * it. initializePolicy runs its body only while policyObject is null. It chooses between the
 * policy packaged in the app's assets and the newer policy cached on disk, loads the lockout file,
 * then writes the caches back and pushes network and log settings to native code. Most accessors
 * call initializePolicy first, so the first query triggers loading. Server responses arrive
 * through updatePolicyFromReturnObject, which either verifies a PKCS#7-signed policy (enterprise
 * apps) or accepts an unsigned one subject to canPolicyUpdate, then caches it. The digest fields
 * record what was last pushed to native code so that unchanged settings are skipped.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.brivefen.wrap.assertion.AssertionHelper;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy {
	private static final String LOG_TAG = "Policy";

	public static final String SHARE_BLOCK = "block";
	public static final String SHARE_ALLOW = "allow";
	public static final String SHARE_WORKSPACE = "workspace";

	private static final String JSON_KEY_ENCRYPTED_LOG_SETTINGS = "encrypted_log_settings";
	private static final String JSON_KEY_NET_ACCESS_CONTROL = "net_access_control";

	/* Policy is used by Java and native code */
	private static JSONObject policyObject = null;
	/**
	 * Filled by getBakedInPolicy from the "policy", "metadata" and "urls" members of the asset
	 * JSON. The metadata supplies server_cert and date_baked.
	 */
	private static JSONObject bakedInPolicyObject = null;
	private static JSONObject bakedInMetadata = null;
	private static JSONObject bakedInURLs = null;
	/**
	 * Parsed lazily by bakedInServerCert. It stays null after a parse failure, so the next call
	 * tries again.
	 */
	private static X509Certificate serverCert = null;
	/**
	 * True only while the body of initializePolicy runs. The assertion there uses it to catch
	 * re-entry before policyObject is assigned.
	 */
	private static boolean bInitializingPolicy = false;

	/**
	 * The empty string means the asset has not been read yet. Null means the asset was missing or
	 * unreadable, and getPolicy never retries after that. Any other value is the raw asset text.
	 */
	private static String policyJson = "";
	/**
	 * The signed blob that the current policy was verified from. savePolicyObject writes it into
	 * the signed cache, and while it is null nothing signed is written.
	 */
	private static String policyP7 = null;
	/**
	 * At startup this is the chosen policy's baked or cached date; after a server update it is the
	 * current time. savePolicyObject refuses to cache a policy while this is null.
	 */
	private static Date policyDate = null;

	/**
	 * Each digest is the last value pushed for its area. Null means nothing has been pushed yet,
	 * so the next comparison always applies. digestPolicy is set only by updatePolicyObject, never
	 * at startup.
	 */
	private static String digestPolicy = null;
	private static String digestNac = null;
	private static String digestGateways = null;
	private static String digestElog = null;
	/**
	 * Set by loadGateways to whether the last gateway list was non-empty. loadWhitelist folds it
	 * into its digest and forces proxy_type "0" while it is false.
	 */
	private static boolean isAppProxyEnabled = false;

	public static boolean isAppSecureProxyEnabled() {
		return isAppProxyEnabled;
	}

	/**
	 * Lockout settings read from the lockout file or received from the server. The lockout getters
	 * return -1 while this is null or a key is absent.
	 */
	private static JSONObject mLockoutPolicyObject = null;

	/**
	 * The unsigned cache holds the policy JSON itself, with a date_baked key added by
	 * savePolicyObject.
	 */
	private static String getUnsignedPolicyPath() {
		return Auth.getBaseDirectory() + "/BrivefenPolicy.dat";
	}

	/**
	 * The signed cache holds a small JSON wrapper with "app-policy-p7" and "date" keys.
	 */
	private static String getSignedPolicyPath() {
		return Auth.getBaseDirectory() + "/BrivefenPolicy.p7";
	}

	private static String getLockoutPolicyPath() {
		return Auth.getBaseDirectory() + "/BrivefenLockoutPolicy.dat";
	}

	/**
	 * This one switch decides the cache format that is read and written, and how server updates
	 * are accepted.
	 */
	private static boolean useSignedPolicy() {
		return Auth.isEnterpriseApp();
	}

	/**
	 * Lines are joined with no separator, so "{\n\"a\":1\n}" becomes "{\"a\":1}"; the JSON and
	 * Base64 content read here still parses after the joining. The reader uses the platform
	 * default charset, and closing it in finally also closes the given stream on error.
	 */
	private static String readStreamContents(InputStream stringStream) throws IOException {
		BufferedReader buffStream = null;
		try {
			StringBuilder stringBuilder = new StringBuilder();
			buffStream = new BufferedReader(new InputStreamReader(stringStream));
			String currentLine = null;
			while ((currentLine = buffStream.readLine()) != null)
				stringBuilder.append(currentLine);
			return stringBuilder.toString();
		} finally {
			Utility.closeStream(buffStream);
		}
	}

	/**
	 * Reads assets/policy.json on the first call and caches the text. A missing or unreadable
	 * asset stores null, so every later call returns null without touching the assets again.
	 */
	public static synchronized String getPolicy() {
		if (policyJson != null) {
			if (policyJson.isEmpty()) {
				InputStream configStream;
				try {
					configStream = Auth.getApplicationContext().getAssets().open("policy.json");
				} catch (IOException e) {
					CCAPI.i(LOG_TAG, "The app does not have a baked in policy.");
					policyJson = null;
					return policyJson;
				}

				try {
					policyJson = readStreamContents(configStream);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, "I/O error while reading the baked in policy from policy.json", e);
					policyJson = null;
					return policyJson;
				}
			}
		}

		return policyJson;
	}

	/**
	 * Each chunk of LINE_SIZE characters is followed by "\n". For example, 200 characters with a
	 * size of 76 give lines of 76, 76 and 48 characters, each ending in a newline. Empty input
	 * gives an empty string.
	 */
	private static String splitIntoLines(String str, final int LINE_SIZE) {
		StringBuilder lines = new StringBuilder();
		for (int currentIndex = 0; currentIndex < str.length(); currentIndex = currentIndex + LINE_SIZE) {
			if (currentIndex + LINE_SIZE < str.length())
				lines.append(str.substring(currentIndex, currentIndex + LINE_SIZE));
			else
				lines.append(str.substring(currentIndex));

			lines.append("\n");
		}
		return lines.toString();
	}

	/**
	 * The parse runs only while bakedInPolicyObject is null. If the source text has no "policy"
	 * member, the parse repeats on the next call. For an ACR join, the policy from AssertionHelper
	 * replaces the asset text.
	 */
	private static synchronized void getBakedInPolicy() {
		if (bakedInPolicyObject == null) {
			String policyWithMetadata = getPolicy();

			if (ACRTypeChecker.isACRJoin()) {
				policyWithMetadata = AssertionHelper
						.getPolicyFromADA(Auth.getApplicationContext());
			}

			// This local shadows the static policyJson field and holds the parsed wrapper object.
			JSONObject policyJson = Utility.jsonSafeGetObject(policyWithMetadata, null);
			bakedInPolicyObject = Utility.jsonSafeGetObject(policyJson, "policy", null);
			bakedInMetadata = Utility.jsonSafeGetObject(policyJson, "metadata", null);
			bakedInURLs = Utility.jsonSafeGetObject(policyJson, "urls", null);
		}
	}

	public static synchronized void initializePolicy() {
		// Fetch "cached" policy
		// Cached policy is one that is obtained from a file saved on the
		// device.
		// We first check if this will be a signed or an unsigned policy.
		if (policyObject == null && (getPolicy() != null || ACRTypeChecker.isACRJoin())) {
			// The body runs only when no policy is set and a source exists, either the asset text
			// or, for an ACR join, the assertion helper. The flag is raised before
			// getBakedInPolicy and the follow-up calls, so a re-entry from native code before
			// policyObject is assigned trips the assertion.
			CCAPI.assert_(!bInitializingPolicy,
					"prevent recursive calls before policyObject is set - watch out for JNI");
			bInitializingPolicy = true;

			// Determine the current baked in policy.
			getBakedInPolicy();

			JSONObject cachedPolicyObject = null;
			Date cachedDate = null;

			// An enterprise app whose baked-in policy sets auth_required to false skips both
			// caches and removes the unsigned file, so the baked-in policy is chosen below. A
			// missing key defaults to true and takes the cache path.
			if (Auth.isEnterpriseApp() && !Utility.jsonSafeGetBoolean(bakedInPolicyObject, "auth_required", true)) {
				CCAPI.DBG("WRAP_DEBUG_INTERNALS", LOG_TAG, "initializePolicy without Auth");
				// delete any cached unsigned policy file
				if (new File(getUnsignedPolicyPath()).exists())
					new File(getUnsignedPolicyPath()).delete();
			} else {
				boolean cachedSignedPolicy = useSignedPolicy();

				if (cachedSignedPolicy) {
					/* The policy is signed */
					String cachedPolicySigPath = getSignedPolicyPath();
					CCAPI.DBG("WRAP_DEBUG_INTERNALS", LOG_TAG,
							"initializePolicy signed " + cachedPolicySigPath + ".");

					FileInputStream sigFileStream;
					try {
						sigFileStream = new FileInputStream(cachedPolicySigPath);
					} catch (FileNotFoundException e) {
						CCAPI.i(LOG_TAG, "Cached policy not found.");
						sigFileStream = null;
					}

					if (sigFileStream != null) {
						String unknownSignedData;
						try {
							unknownSignedData = readStreamContents(sigFileStream);
							JSONObject jsonSignedData = Utility.jsonSafeGetObject(unknownSignedData,
									null);
							String policy_p7 = Utility.jsonSafeGetString(
									jsonSignedData, "app-policy-p7", null);
							String server_cert = Utility.jsonSafeGetString(
									bakedInMetadata, "server_cert", null);
							String verifiedPolicyObjectJsonSTR = null;
							// Verification needs both the blob from the cache file and server_cert
							// from the baked-in metadata. If either is missing, the verified
							// string stays null and only the "could not be decoded" error below is
							// logged, with no wipe.
							if (policy_p7 != null && server_cert != null) {
								String policy_p7_fmt = splitIntoLines(policy_p7,
										76);
								verifiedPolicyObjectJsonSTR = NativeUtility.pkcs7Verify(
										policy_p7_fmt, server_cert);
								// A blob that is present but fails verification triggers the
								// poison pill and the administrative block. Processing then
								// continues with a null result, which logs the decode error below.
								if (verifiedPolicyObjectJsonSTR == null) {
									CCAPI.e(LOG_TAG,
											"The cached signed policy could not be verified. The cache file may have been tampered with. The app will be wiped and will then exit.");
									Auth.takePoisonPill("invalid_cache_and_disable");
									Auth.administrativeBlock(null,
											Utility.getString("invalid_cache_and_disable"));
								} else if (CCAPI.DBGon("WRAP_DEBUG_INTERNALS")) {
									CCAPI.i_long_line(
											LOG_TAG,
											"initializePolicy parent "
													+ verifiedPolicyObjectJsonSTR, "\n");
								}
							}

							if (verifiedPolicyObjectJsonSTR == null) {
								CCAPI.e(LOG_TAG,
										"The signed cached policy could not be decoded.");
							} else {
								JSONObject verifiedJsonObject = new JSONObject(
										verifiedPolicyObjectJsonSTR);
								cachedPolicyObject = Utility.jsonSafeGetObject(
										verifiedJsonObject, "policy", null);

								if (cachedPolicyObject == null) {
									CCAPI.e(LOG_TAG,
											"The cached policy information does not contain a \"policy\" element.");
								} else {
									// policyP7 is kept only when the verified content has a
									// "policy" element, so savePolicyObject later rewrites the
									// signed cache from this same blob.
									policyP7 = policy_p7;
								}

								// The date comes from the unsigned wrapper written by
								// savePolicyObject, not from the signed content.
								cachedDate = Utility.jsonSafeGetDate(jsonSignedData,
										"date", null);
							}
						} catch (IOException e) {
							CCAPI.e(LOG_TAG,
									"I/O error while reading the signed cached policy.",
									e);
						} catch (JSONException e) {
							CCAPI.e(LOG_TAG,
									"The signed cached policy could not be parsed.",
									e);
						}
					}
				} else {
					/* The policy is not signed */
					FileInputStream unsignedStream = null;
					try {
						unsignedStream = new FileInputStream(getUnsignedPolicyPath());
						String unsignedPolicy = readStreamContents(unsignedStream);
						cachedPolicyObject = new JSONObject(unsignedPolicy);

						// For the unsigned cache, the date lives inside the policy object itself,
						// because savePolicyObject stores date_baked there.
						cachedDate = Utility.jsonSafeGetDate(cachedPolicyObject, "date_baked",
								null);
					} catch (FileNotFoundException e) {
						CCAPI.i(LOG_TAG, "Cached policy not found.");
					} catch (IOException e) {
						CCAPI.e(LOG_TAG,
								"I/O error while reading the unsigned cached policy.",
								e);
					} catch (JSONException e) {
						CCAPI.e(LOG_TAG, "The unsigned cached policy could not be parsed.", e);
					}
				}
			}

			Date bakedDate = Utility.jsonSafeGetDate(bakedInMetadata,
					"date_baked", null);

			// Missing policies are handled first, then undated ones, then the two dates are
			// compared. If neither source yields a policy, policyObject stays null and the next
			// accessor call runs this whole body again.
			if (cachedPolicyObject == null && bakedInPolicyObject == null) {
				CCAPI.i(LOG_TAG,
						"Neither a baked in policy nor a cached policy could be found.");
			} else if (cachedPolicyObject == null) {
				CCAPI.i(LOG_TAG,
						"No cached policy was found. Using the baked in policy.");
				policyObject = bakedInPolicyObject;
				policyDate = bakedDate;
			} else if (bakedInPolicyObject == null) {
				// There is no baked in policy.

				CCAPI.i(LOG_TAG,
						"No baked in policy was found. Using the cached policy.");

				policyObject = cachedPolicyObject;
				policyDate = cachedDate;
			} else if (cachedDate == null) {
				// There are both a baked in and a cached policy.

				CCAPI.e(LOG_TAG,
						"The cached policy is undated. Using the baked in policy.");

				policyObject = bakedInPolicyObject;
				policyDate = bakedDate;
			} else if (bakedDate == null) {
				CCAPI.e(LOG_TAG,
						"The baked in policy is undated. Using the cached policy.");

				policyObject = cachedPolicyObject;
				policyDate = cachedDate;
			} else if (cachedDate.before(bakedDate)) {
				// There are both a baked in and a cached policy.
				// They are both dated.
				// The baked in policy is newer.

				CCAPI.i(LOG_TAG, String.format(
						"Using the baked in policy (%tc) because it is newer than the cached policy (%tc).",
						bakedDate, cachedDate));

				policyObject = bakedInPolicyObject;
				policyDate = bakedDate;
			} else {
				// There are both a baked in and a cached policy.
				// They are both dated.
				// The cached one is newer. (Or they have the same date -- using
				// the cached one is a tie breaker in this case.)

				CCAPI.i(LOG_TAG, String.format(
						"Using the cached policy (%tc) because it is newer than the baked in policy (%tc).",
						cachedDate, bakedDate));

				policyObject = cachedPolicyObject;
				policyDate = cachedDate;
			}

			// Fetch Lockout policy
			mLockoutPolicyObject = null;
			// The lockout object is reset first, so a missing or malformed file leaves no lockout
			// settings. A missing file raises FileNotFoundException, which the outer catch logs at
			// info level.
			try {
				CCAPI.DBG("WRAP_DEBUG_INTERNALS", LOG_TAG, "getLockoutPolicyPath() = " + getLockoutPolicyPath());
				FileInputStream lockoutStream = new FileInputStream(getLockoutPolicyPath());
				String policyString = "Not Read";
				try {
					policyString = readStreamContents(lockoutStream);
					CCAPI.DBG("WRAP_DEBUG_INTERNALS", LOG_TAG, "  lockoutPolicyString = "
							+ policyString);

					mLockoutPolicyObject = new JSONObject(policyString);

				} catch (IOException e) {
					CCAPI.e(LOG_TAG,
							"I/O error while reading the lockout policy.", e);
				} catch (JSONException e) {
					CCAPI.e(LOG_TAG, "The lockout policy could not be parsed.", e);
					CCAPI.e(LOG_TAG, " policy:[" + policyString + "]");
				}
			} catch (Exception e) {
				CCAPI.i(LOG_TAG, "Lockout policy exception: ." + e.toString());
			}
			// Order matters. loadWhitelist and updateLogSettings call initializePolicy again; they
			// return at once only because policyObject is already set, so with no policy found
			// none of them runs. bInitializingPolicy is cleared only after all of them.
			if (policyObject != null) {
				loadWhitelist(null);
				// Writing the chosen policy back means a newer baked-in policy replaces an older
				// cache file. In the usual case savePolicyObject also hands the policy to native
				// code through setPolicy.
				savePolicyObject();
				saveLockoutPolicyObject();
				updateLogSettings();
			}

			bInitializingPolicy = false;
			CCAPI.d("Policy", "initializePolicy complete");
		}
	}

	/**
	 * Only policyObject is dropped. The baked-in objects, lockout settings and digests stay, so
	 * the next accessor reloads from the cache and the asset, and any native push whose digest is
	 * unchanged is skipped.
	 */
	public static void clearPolicy() {
		policyObject = null;
	}

	/**
	 * Rejects a policy that relaxes encryption_required or auth_required from true to false; a
	 * missing key counts as true. For example, old auth_required true and new false gives false,
	 * while old false and new true gives true. A null policy is rejected, and any non-null policy
	 * is accepted when none is set yet.
	 */
	public static boolean canPolicyUpdate(JSONObject newPolicy) {
		if (newPolicy == null) {
			return false;
		}

		if (policyObject == null) {
			// no policy yet so this will set the policy
			return true;
		}

		boolean encryption_required_old = Utility.jsonSafeGetBoolean(
				policyObject, "encryption_required", true);
		boolean encryption_required_new = Utility.jsonSafeGetBoolean(newPolicy,
				"encryption_required", true);

		if (encryption_required_old && !encryption_required_new) {
			return false;
		}

		boolean auth_required_old = Utility.jsonSafeGetBoolean(policyObject,
				"auth_required", true);
		boolean auth_required_new = Utility.jsonSafeGetBoolean(newPolicy,
				"auth_required", true);

		if (auth_required_old && !auth_required_new) {
			return false;
		}

		return true;
	}

	/**
	 * Applies the new policy only when its digest differs from the last applied one. Because
	 * digestPolicy starts null, the first update after startup always applies, even if its content
	 * equals the cached policy.
	 */
	public static synchronized void updatePolicyObject(JSONObject newPolicy) {

		if (newPolicy != null) {
			String policyDigest = Utility.digest(newPolicy.toString().getBytes());
			CCAPI.d("Policy", String.format("Policy old: %s", digestPolicy));
			CCAPI.d("Policy", String.format("Policy new: %s", policyDigest));
			// compare the old digest with the new one
			if (digestPolicy == null || !policyDigest.equals(digestPolicy)) {
				try {
					CCAPI.i_long_line(LOG_TAG,
							"Updating the policy to: " + newPolicy.toString(2),
							"\n");
				} catch (JSONException e) {
					CCAPI.e(LOG_TAG,
							"Unexpected exception while printing out the policy.",
							e);
				}

				// The frequency is read before the swap so that a change can be detected. For
				// example, going from 0 to 300 makes Auth reconfigure the heartbeat.
				int oldCheckinPollingFrequency = CheckinPollingFrequency();

				policyObject = newPolicy;
				policyDate = new Date();

				if (CheckinPollingFrequency() != oldCheckinPollingFrequency) {
					Auth.configurePolicyHeartbeat();
				}

				savePolicyObject();

				// The digest is taken after savePolicyObject, so on the unsigned path it includes
				// the date_baked key that saving adds to this same object.
				digestPolicy = Utility.digest(policyObject.toString().getBytes());
			}
		}
	}

	/**
	 * "update-info" is a JSON string nested inside the return object, so it is parsed a second
	 * time. The method returns false only when canPolicyUpdate rejects an unsigned policy, and in
	 * that case the lockout policy is not applied either. Every other failure is logged and the
	 * method still returns true.
	 */
	public static boolean updatePolicyFromReturnObject(JSONObject returnObject) {
		boolean updated = true;

		String updateInformationJsonSTR = Utility.jsonSafeGetString(returnObject,
				"update-info", null);
		JSONObject updateInformation = Utility.jsonSafeGetObject(
				updateInformationJsonSTR, null);
		if (updateInformation == null) {
			CCAPI.e(LOG_TAG, "The CCAPI return object did not contain any update information.");
		} else {

			if (useSignedPolicy()) {
				String policy_p7 = Utility.jsonSafeGetString(updateInformation,
						"app-policy-p7", null);
				if (policy_p7 == null) {
					CCAPI.e(LOG_TAG,
							"The CCAPI return object did not contain a signed policy.");
				} else {
					// The signed path checks against the baked-in server_cert and does not consult
					// canPolicyUpdate.
					String server_cert = Utility.jsonSafeGetString(bakedInMetadata,
							"server_cert", null);
					String policy_p7_fmt = splitIntoLines(policy_p7, 76);
					String verifiedPolicyObjectJsonSTR = NativeUtility.pkcs7Verify(
							policy_p7_fmt, server_cert);
					if (verifiedPolicyObjectJsonSTR == null) {
						CCAPI.e(LOG_TAG,
								"The signed policy from the server could not be decoded.");
					} else {
						try {
							JSONObject verifiedJsonObject = new JSONObject(
									verifiedPolicyObjectJsonSTR);
							JSONObject policyObj = Utility.jsonSafeGetObject(
									verifiedJsonObject, "policy", null);

							if (policyObj == null) {
								CCAPI.e(LOG_TAG,
										"The policy information from the server does not contain a \"policy\" element.");
							} else {
								// policyP7 is set before updatePolicyObject, so the cache written
								// during that call holds this blob.
								policyP7 = policy_p7;
								updatePolicyObject(policyObj);
							}
						} catch (JSONException e) {
							CCAPI.e(LOG_TAG,
									"The policy information from the server could not be parsed.",
									e);
						}
					}
				}
			} else {
				String policyWithMetadataJsonSTR = Utility.jsonSafeGetString(
						updateInformation, "app-policy", null);
				JSONObject policyWithMetadata = Utility.jsonSafeGetObject(
						policyWithMetadataJsonSTR, null);

				if (policyWithMetadata == null) {
					CCAPI.e(LOG_TAG,
							"The CCAPI return object did not contain a policy.");
				} else {

					JSONObject policyObj = Utility.jsonSafeGetObject(
							policyWithMetadata, "policy", null);

					if (!canPolicyUpdate(policyObj)) {
						return false;
					}
					// A policy that is accepted but identical to the last applied one is skipped
					// inside updatePolicyObject.
					updatePolicyObject(policyObj);
				}
			}

			JSONObject lockoutPolicy = Utility.jsonSafeGetObject(updateInformation,
					"lockout-policy", null);
			if (lockoutPolicy == null) {
				CCAPI.e(LOG_TAG,
						"The CCAPI return object did not contain any lockout policy.");
			} else {
				updateLockoutPolicyObject(lockoutPolicy);
			}
		}

		return updated;
	}

	/**
	 * Replaces the lockout settings and writes them to disk at once; a null argument changes
	 * nothing.
	 */
	static void updateLockoutPolicyObject(JSONObject newLockoutPolicy) {

		if (newLockoutPolicy != null) {
			try {
				CCAPI.i(LOG_TAG, "updateLockoutPolicyObject:");
				CCAPI.i(LOG_TAG, newLockoutPolicy.toString(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			mLockoutPolicyObject = newLockoutPolicy;
			saveLockoutPolicyObject();
		}
	}

	/**
	 * Writes the cache that matches useSignedPolicy. On the signed path with no blob, nothing is
	 * written, but native code still receives the policy. The date is formatted as
	 * yyyy-MM-dd-HH-mm-ss in GMT, the form that initializePolicy reads back.
	 */
	private static void savePolicyObject() {
		if (policyDate == null) {
			CCAPI.e(LOG_TAG,
					"The policy can't be cached because it doesn't have an associated date.");
		} else if (useSignedPolicy()) {
			if (policyP7 == null) {
				if (policyObject != null) {
					setPolicy(Policy.class);
				}
				return;
			}

			JSONObject cachedPolicyObject = new JSONObject();
			try {
				cachedPolicyObject.put("app-policy-p7", policyP7);
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss", Locale.US);
				dateFormatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
				cachedPolicyObject.put("date",
						dateFormatter.format(policyDate));
			} catch (JSONException e) {
				CCAPI.e(LOG_TAG,
						"The signed policy could not be formatted for storing in the cache.",
						e);
				return;
			}

			FileOutputStream signedCacheFile = null;
			try {
				signedCacheFile = new FileOutputStream(getSignedPolicyPath());
				// Once the signed file is written, the unsigned cache is removed. On a write error
				// the signed file is deleted, so a later start finds no file rather than a partial
				// one.
				signedCacheFile.write(cachedPolicyObject.toString().getBytes());
				signedCacheFile.close();
				// safe to delete
				if (new File(getUnsignedPolicyPath()).exists()) {
					new File(getUnsignedPolicyPath()).delete();
				}
			} catch (IOException e) {
				CCAPI.e(LOG_TAG,
						"I/O error while writing the signed policy cache file.",
						e);
				new File(getSignedPolicyPath()).delete();
			} finally {
				Utility.closeStream(signedCacheFile);
			}
		} else {
			// NOT A SIGNED POLICY CACHE
			if (policyObject == null) {
				return;
			}

			try {
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss", Locale.US);
				dateFormatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
				// date_baked is written into the live policy object. If that object is the
				// baked-in one, the baked-in object gains the key too.
				policyObject.put("date_baked",
						dateFormatter.format(policyDate));
			} catch (JSONException e) {
				CCAPI.e(LOG_TAG, "The baked-in date could not be stored in the policy.");
				return;
			}

			FileOutputStream unsignedCacheFile = null;
			try {
				unsignedCacheFile = new FileOutputStream(
						getUnsignedPolicyPath());
				unsignedCacheFile.write(policyObject.toString().getBytes());
				unsignedCacheFile.close();
			}  catch (IOException e) {
				CCAPI.e(LOG_TAG, "I/O error writing the unsigned policy cache file.", e);
				new File(getUnsignedPolicyPath()).delete();
			} finally {
				Utility.closeStream(unsignedCacheFile);
			}
		}
		// This point is reached after either branch, including after a write error, but not after
		// the early returns.
		if (policyObject != null) {
			setPolicy(Policy.class);
		}
	}

	/**
	 * Any failure during the write or the logging is only logged; the in-memory lockout settings
	 * stay as they are.
	 */
	private static void saveLockoutPolicyObject() {
		if (mLockoutPolicyObject != null) {
			FileOutputStream streamWriter = null;
			try {
				streamWriter = new FileOutputStream(getLockoutPolicyPath());
				streamWriter.write(mLockoutPolicyObject.toString().getBytes());
				streamWriter.close();

				CCAPI.i(LOG_TAG, "saveLockoutPolicyObject:");
				CCAPI.i(LOG_TAG, mLockoutPolicyObject.toString(2));
			} catch (Exception e) {
				CCAPI.e(LOG_TAG, "saveLockoutPolicyObject: " + e.toString());
			} finally {
				Utility.closeStream(streamWriter);
			}
		}
	}

	/**
	 * Every policy getter calls initializePolicy first. When no policy could be loaded, each
	 * getter returns its stated default.
	 */
	protected static boolean CopyBlocked() {
		initializePolicy();
		return Utility.jsonSafeGetBoolean(policyObject,
				"api_copy_paste_blocked", false);
	}

	protected static String getCopySharing() {
		initializePolicy();
		return Utility.jsonSafeGetString(policyObject,
				"clipboard_sharing", SHARE_BLOCK);
	}

	public static String getDocSharing() {
		initializePolicy();
		return Utility.jsonSafeGetString(policyObject,
				"document_sharing", SHARE_BLOCK);
	}

	public static String getClearDirectory() {
		initializePolicy();
		return Utility.jsonSafeGetString(policyObject,
				"clear_directory", null);
	}

	/**
	 * Any value other than "block" allows sharing, so "workspace" returns true here.
	 * SharingDocAllowAll returns true only for "allow".
	 */
	public static boolean SharingDocAllowed() {
		initializePolicy();
		String policyStr = Utility.jsonSafeGetString(policyObject,
				"document_sharing", SHARE_BLOCK);
		return !SHARE_BLOCK.equals(policyStr);
	}

	public static boolean SharingDocAllowAll() {
		initializePolicy();
		String policyStr = Utility.jsonSafeGetString(policyObject,
				"document_sharing", SHARE_BLOCK);
		return SHARE_ALLOW.equals(policyStr);
	}

	/**
	 * Returns true only when browser_preference is exactly "workspace"; any other value, or none,
	 * gives false.
	 */
	public static boolean isOpenURLFilter() {
		initializePolicy();
		boolean ret = false;
		String browserType = Utility.jsonSafeGetString(policyObject,
				"browser_preference", null);
		if (!TextUtils.isEmpty(browserType)) {
			if (SHARE_WORKSPACE.equals(browserType))
				return true;
		}
		return ret;
	}

	protected static boolean OfflineAuthAllowed() {
		initializePolicy();
		return Utility.jsonSafeGetBoolean(policyObject,
				"offline_auth_allowed", false);
	}

	/**
	 * Check to see whether authentication is required by policy.
	 * 
	 * @return True if authentication is required by policy.
	 */
	public static boolean AuthRequired() {
		// A missing key, or no policy at all, counts as auth required.
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"auth_required", true);
	}

	protected static boolean EncryptionRequired() {
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"encryption_required", true);
	}

	protected static boolean TimebombEnabled() {
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"timebomb_enabled", false);
	}

	protected static boolean ClearDataOnClose() {
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"clear_data_on_close", false);
	}

	protected static boolean IsBundleEncrypted() {
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"encrypt_bundle", false);
	}

	protected static boolean StorageAllowed() {
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"storage_allowed", false);
	}

	public static boolean AllowSDCardStorage() {
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"allow_sdcard_storage", false);
	}

	protected static int TimebombLifetime() {
		initializePolicy();

		return Utility.jsonSafeGetInteger(policyObject,
				"timebomb_lifetime", 0);
	}

	protected static boolean AuthTimeoutEnabled() {
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"auth_timeout_enabled", true);
	}

	protected static int AuthTimeout() {
		initializePolicy();

		return Utility.jsonSafeGetInteger(policyObject,
				"auth_timeout", 0);
	}

	protected static boolean requireMDM() {
		initializePolicy();

		return Utility.jsonSafeGetBoolean(policyObject,
				"mdm_is_required", true);
	}

	protected static String onNoncompliance() {
		initializePolicy();

		return Utility.jsonSafeGetString(policyObject,
				"on_noncompliance", "revoke");
	}

	protected static boolean jailbrokenBlocked() {
		initializePolicy();
		return Utility.jsonSafeGetBoolean(policyObject,
				"api_jailbroken_blocked", true);
	}

	// Get polling frequency for heartbeat checkin, polling disabled is 0
	// Default checkin_polling_frequency is 0
	protected static int CheckinPollingFrequency() {
		initializePolicy();
		return Utility.jsonSafeGetInteger(policyObject,
				"checkin_polling_frequency", 0);
	}

	/**
	 * The baked-in URL values come from the asset's "urls" member whichever policy was chosen. The
	 * first initializePolicy call fills them through getBakedInPolicy.
	 */
	public static String bakedInPrefixURL() {
		initializePolicy();
		return Utility.jsonSafeGetString(bakedInURLs, "prefix", null);
	}

	/**
	 * The path names are nested under "paths". A missing "paths" object makes each of these path
	 * getters return null.
	 */
	protected static String bakedInLoginPath() {
		initializePolicy();
		return Utility.jsonSafeGetString(
				Utility.jsonSafeGetObject(bakedInURLs, "paths", null), "login",
				null);
	}

	protected static String bakedInRegisterDevicePath() {
		initializePolicy();
		return Utility.jsonSafeGetString(
				Utility.jsonSafeGetObject(bakedInURLs, "paths", null),
				"register_device", null);
	}

	protected static String bakedInCheckinUnauthenticatedPath() {
		initializePolicy();
		return Utility.jsonSafeGetString(
				Utility.jsonSafeGetObject(bakedInURLs, "paths", null),
				"checkin_unauthenticated", null);
	}

	protected static String bakedInCheckinPath() {
		initializePolicy();
		return Utility.jsonSafeGetString(
				Utility.jsonSafeGetObject(bakedInURLs, "paths", null), "checkin",
				null);
	}

	protected static String bakedInChallengeResponsePath() {
		initializePolicy();
		return Utility.jsonSafeGetString(
				Utility.jsonSafeGetObject(bakedInURLs, "paths", null),
				"challenge_response", null);
	}

	protected static String bakedInDeviceSensePath() {
		initializePolicy();
		return Utility.jsonSafeGetString(
				Utility.jsonSafeGetObject(bakedInURLs, "paths", null),
				"device_sense", null);
	}

	public static String bakedInAdaPackageName() {
		initializePolicy();
		return Utility.jsonSafeGetString(bakedInMetadata, "ada_packbund", null);
	}

	/**
	 * Does not initialize anything, so it returns null until getBakedInPolicy has run.
	 */
	protected static String bakedInDateBaked() {
		String dateBaked = null;
		if (bakedInMetadata != null) {
			dateBaked = Utility.jsonSafeGetString(bakedInMetadata,
					"date_baked", null);
		}
		return dateBaked;
	}

	public static boolean isWipeAfterAuthFailed() {
		initializePolicy();
		return Utility.jsonSafeGetBoolean(policyObject,
				"failed_auth_wipe_enabled", false);
	}

	/**
	 * Each lockout value defaults to -1 when the lockout settings or the key are absent.
	 */
	public static int getLockoutTolerance() {
		initializePolicy();
		return Utility.jsonSafeGetInteger(mLockoutPolicyObject,
				"lockout_error_tolerance", -1);
	}

	public static int getLockoutErrorTime() {
		initializePolicy();
		return Utility.jsonSafeGetInteger(mLockoutPolicyObject,
				"lockout_error_time", -1);
	}

	protected static int getLockoutTime() {
		initializePolicy();
		return Utility.jsonSafeGetInteger(mLockoutPolicyObject,
				"lockout_time", -1);
	}


	private static String serverCertStr = null;
	/**
	 * The string is cached once it is non-empty. A null or empty result is looked up again on
	 * every call.
	 */
	public static String getBakedInServerCertString() {
		if(TextUtils.isEmpty(serverCertStr)) {
			getBakedInPolicy();
			serverCertStr = Utility.jsonSafeGetString(
					bakedInMetadata, "server_cert", null);
		}
		return serverCertStr;
	}

	/**
	 * Parses the baked-in certificate text with the X.509 CertificateFactory and caches the
	 * certificate object.
	 */
	protected static X509Certificate bakedInServerCert() {
		if (serverCert == null) {
			String serverCertStr = getBakedInServerCertString();
			CCAPI.i(LOG_TAG, "serverCert starts " + serverCertStr.substring(30));

			ByteArrayInputStream bais = null;
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				bais = new ByteArrayInputStream(serverCertStr.getBytes());
				serverCert = (X509Certificate) cf.generateCertificate(bais);
			} catch (CertificateException e) {
				serverCert = null;
				e.printStackTrace();
			} finally {
				Utility.closeStream(bais);
			}
		}

		return serverCert;
	}

	/**
	 * Checks a Base64 SHA256withRSA signature over the message's bytes using the baked-in
	 * certificate's public key. A certificate outside its validity period throws in checkValidity,
	 * and that exception, like any other or a missing certificate, yields false.
	 */
	protected static boolean validateMessage(String message, String sendDeviceIdSig) {
		try {
			X509Certificate cert = bakedInServerCert();
			if (cert != null) {
				cert.checkValidity();
				byte[] sigbytes = Base64.decode(sendDeviceIdSig, Base64.DEFAULT);
				final Signature sig = Signature.getInstance(
						"SHA256WITHRSA");
				sig.initVerify(cert.getPublicKey());
				sig.update(message.getBytes());
				return sig.verify(sigbytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Prefers the certificate files in the system and user CA directories and falls back to the
	 * BKS keystore only when none are found. It returns the count from native code, or 0 when
	 * there are no certificates.
	 */
	public static synchronized int loadTrustedCerts() {
		String[] certsList = loadCertFromDir();
		CCAPI.i(LOG_TAG, String.format("non-BKS certificates found: %d", certsList.length));
		if (certsList.length == 0) {
			//fall back to BKS file
			certsList = loadCertsFromBKS();
			CCAPI.i(LOG_TAG, String.format("BKS certificates found: %d", certsList.length));
		}
		if (certsList.length > 0) {
			return NativeUtility.loadTrustedCertList(certsList);
		}

		return 0;
	}

	/**
	 * Each X.509 entry in the keystore is Base64-encoded with DEFAULT flags, which wraps lines.
	 * Any exception stops the scan and returns the certificates collected up to that point.
	 */
	protected static String[] loadCertsFromBKS() {
		String certDefaultFilePath = "/etc/security/cacerts.bks";
		String certDefaultPasswd = "changeit";
		String certDefaultAlgName = "BKS";

		FileInputStream trutFilesIn = null;
		List<String> ret = new ArrayList<String>();
		try
		{
			File trusFiles = new File(certDefaultFilePath);
			if (trusFiles.exists()) {
				char[] srcPwd = certDefaultPasswd == null ? null : certDefaultPasswd.toCharArray();
				trutFilesIn = new FileInputStream(certDefaultFilePath);
				KeyStore ks = KeyStore.getInstance(certDefaultAlgName);
				ks.load(trutFilesIn, srcPwd);

				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
				{
					String alias = e.nextElement();
					Certificate cert = ks.getCertificate(alias);
					if (cert instanceof X509Certificate) {
						X509Certificate X509Cert = (X509Certificate) cert;
						String certStr = Base64.encodeToString(X509Cert.getEncoded(), Base64.DEFAULT);
						ret.add(certStr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utility.closeStream(trutFilesIn);
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * Collects files ending in ".0" from the system directory first, then from the user-added
	 * directory. A file that fails to read or parse is skipped alone; a failure to create the
	 * factory returns whatever was gathered, which is nothing at that point.
	 */
	protected static String[] loadCertFromDir() {
		FileFilter directoryFileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".0");
			}
		};
		List<File> certFiles = new ArrayList<File>();
		File sys_certs = new File("/etc/security/cacerts/");
		if (sys_certs.exists()) {
			File[] sys_cert_files = sys_certs.listFiles(directoryFileFilter);
			if (sys_cert_files != null) {
				for (File item : sys_cert_files) {
					certFiles.add(item);
				}
			}
		}

		File user_certs = new File("/data/misc/keychain/cacerts-added/");
		if (user_certs.exists()) {
			File[] user_cert_files = user_certs
					.listFiles(directoryFileFilter);
			if (user_cert_files != null) {
				for (File item : user_cert_files) {
					certFiles.add(item);
				}
			}
		}

		if (certFiles.isEmpty()) {
			return new String[0];
		} else {
			List<String> ret = new ArrayList<String>();
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				for (File file : certFiles) {
					FileInputStream in = null;
					InputStream inBuffer = null;
					try {
						in = new FileInputStream(file.getPath());
						// The buffer is sized by available() and filled with a single read before
						// parsing.
						int length = in.available();
						byte[] buffer = new byte[length];
						in.read(buffer);
						inBuffer = new ByteArrayInputStream(buffer);
						X509Certificate X509Cert = (X509Certificate) cf
								.generateCertificate(inBuffer);
						String certStr = Base64.encodeToString(X509Cert.getEncoded(), Base64.DEFAULT);
						ret.add(certStr);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Utility.closeStream(in, inBuffer);
					}
				}
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			return ret.toArray(new String[0]);
		}
	}

	/**
	 * Stores the string in the "AppCenterPolicy" preferences using mode 0. initializePolicy calls
	 * loadWhitelist with a null context, so nothing is exported on that path.
	 */
	protected static void export(Activity ctx, String key, String value) {
		if (ctx == null) {
			CCAPI.e(LOG_TAG, "No context for exporting " + key);
			return;
		}

		SharedPreferences pref = ctx
				.getSharedPreferences("AppCenterPolicy", 0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, value);
		edit.commit(); // necessary
	}

	/**
	 * Only the three listed keys are copied, and any that are missing are left out. Returns null
	 * when no policy is loaded.
	 */
	protected static String getExportedPolicy() {
		final String attributes[] = {
				"auth_required",
				"encryption_required",
				"checkin_polling_frequency"
		};
		String jsonStr = null;
		if (policyObject == null) {
			return jsonStr;
		}
		try {
			JSONObject json = new JSONObject(policyObject, attributes);
			jsonStr = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * The digest covers the net_access_control array text plus the proxy flag, so a change to the
	 * proxy flag alone re-applies the rules. Each entry's values are read with getString into one
	 * map per entry. A missing key throws and is logged, which also skips the SSO cookie sharing
	 * below.
	 */
	public static synchronized void loadWhitelist(Activity ctx) {

		initializePolicy();

		try {
			JSONArray whitelistArray;
			whitelistArray = policyObject.getJSONArray(JSON_KEY_NET_ACCESS_CONTROL);

			String nacDigest = String.format("gnaw:%s proxy:%b", whitelistArray.toString(), isAppProxyEnabled);
			nacDigest = Utility.digest(nacDigest.getBytes());

			// compare the old digest with the new one
			CCAPI.d("Policy", String.format("NAC settings old: %s", digestNac));
			CCAPI.d("Policy", String.format("NAC settings new: %s", nacDigest));
			if (digestNac != null && nacDigest.equals(digestNac)) {
				CCAPI.d("Policy", "skip update NAC settings");
			}
			else {
				@SuppressWarnings("unchecked")
				Map<String, String>[] whitelist = new Map[whitelistArray.length()];
				for (int i = 0; i < whitelistArray.length(); i++) {
					JSONObject jo = (JSONObject)whitelistArray.get(i);
					whitelist[i] = new HashMap<String, String>();
					Iterator<String> iter = jo.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = jo.getString(key);
						whitelist[i].put(key, value);
					}

					// With no gateways loaded, every entry is forced to proxy type "0".
					if(!isAppProxyEnabled) {
						whitelist[i].put("proxy_type", "0");
					}
				}

				String apiBaseUrl = bakedInPrefixURL();
				String allowedNetworks = NativeUtility.loadWhiteList(whitelist, apiBaseUrl);
				export(ctx, "AppCenterPolicy_Whitelist", allowedNetworks);
				Utility.clearVmDnsCache();
				// The digest is recorded only after the native load, the export and the cache
				// clear succeed, so after a failure the next call tries again.
				digestNac = nacDigest;
				CCAPI.d("Policy", "NAC settings has been updated");
			}
			// Runs on every call that reaches this line, whether or not the settings changed.
			SSOConstant.shareSSOCookies();
		} catch (Exception e) {
			CCAPI.e("Policy", "failed to update NAC settings", e);
		}
	}

	/**
	 * Follows the same digest pattern for "appvpn_gateway". A non-empty list is loaded into native
	 * code and enables the proxy flag, and an empty list clears it. Since loadWhitelist digests
	 * that flag, a flag change makes the next loadWhitelist call re-apply its rules. A missing key
	 * is logged and leaves the flag and the digest unchanged.
	 */
	public static synchronized void loadGateways() {

		initializePolicy();

		try {
			JSONArray gatewayArray;
			gatewayArray = policyObject.getJSONArray("appvpn_gateway");
			String gatewayDigest = Utility.digest(gatewayArray.toString().getBytes());

			// compare the old digest with the new one
			CCAPI.d("Policy", String.format("AppVPN gateway old: %s", digestGateways));
			CCAPI.d("Policy", String.format("AppVPN gateway new: %s", gatewayDigest));
			if (digestGateways != null && gatewayDigest.equals(digestGateways)) {
				CCAPI.d("Policy", "skip update AppVPN gateways");
			}
			else {
				@SuppressWarnings("unchecked")
				Map<String, String>[] gateways = new Map[gatewayArray.length()];
				for (int i = 0; i < gatewayArray.length(); i++) {
					JSONObject jo = (JSONObject)gatewayArray.get(i);
					gateways[i] = new HashMap<String, String>();
					Iterator<String> iter = jo.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = jo.getString(key);
						gateways[i].put(key, value);
					}
				}

				if(gateways.length > 0) {
					String apiBaseUrl = bakedInPrefixURL();
					NativeUtility.loadGateways(gateways, apiBaseUrl);
					isAppProxyEnabled = true;
				}
				else {
					isAppProxyEnabled = false;
				}
				digestGateways = gatewayDigest;
				CCAPI.d("Policy", "AppVPN gateways has been updated");
			}
		} catch (JSONException e) {
			CCAPI.e("Policy", String.format("failed to update AppVPN gateways", e));
		}
	}

	/**
	 * Pushes the encrypted_log_settings object to native code as string pairs, skipping the push
	 * when its digest matches the last one. A missing key is logged and changes nothing.
	 */
	public static synchronized void updateLogSettings() {

		initializePolicy();

		if (policyObject != null) {
			try {
				JSONObject logSettings;
				logSettings = policyObject
						.getJSONObject(JSON_KEY_ENCRYPTED_LOG_SETTINGS);
				String logDigest = Utility.digest(logSettings.toString().getBytes());
				if (digestElog != null && logDigest.equals(digestElog)) {
					CCAPI.d("Policy", "skip update log settings (old "
							+ digestElog + " matches)");
				}
				else {
					CCAPI.d("Policy", "log settings has been updated (old "
							+ digestElog + " != " + logDigest + ")");

					HashMap<String, String> settings = new HashMap<String, String>();
					Iterator<?> keys = logSettings.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						String value = logSettings.getString(key);
						settings.put(key, value);
					}

					NativeUtility.jniUpdateLogSettings(settings);
					digestElog = logDigest;
				}
			} catch (JSONException e) {
				CCAPI.e("Policy", String.format("failed to update log settings", e));
			}
		}
	}

	/**
	 * Implemented in native code. savePolicyObject calls it once it has a policy to hand over.
	 */
	private static native void setPolicy(Class<Policy> cls);
}
