/*
 * Finds a signed entitlement assertion inside the app's own APK, checks it against a CA chain
 * bundled in assets and against per-file digests, and keeps the results in static fields.
 * hasAssertion loads the assertion text into the static assertion field. isCorrectAssertion then
 * reads the CA chain and calls verifyMetaInfo, which caches a passing result. A policy string
 * waits in memory until writePolicyFromADA saves it to a file, after which getPolicyFromADA reads
 * that file. The ecosystem title is signed and stored in private SharedPreferences, and verified
 * when read back.
 */
package com.brivefen.wrap.assertion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AssertionHelper {
	private static final String TAG = "AssertionHelper";

	private static final String ecosystem = "ecosystem";
	private static final String assertionSP = "assertionSP";

	//wrap entitlement assertion in META-INF
	private static final String acrAssertion = "META-INF/symantec/entitlement.assertion";
	/**
	 * Policy text held in memory until writePolicyFromADA saves it; it is set to null only after a
	 * successful write.
	 */
	public static String brivefen_policy = null;
	/**
	 * CA chain text read once from assets; it stays null after a failed read, so the next call
	 * tries again.
	 */
	public static String cachedCACert = null;
	public static final String policyFromADA = KeyManager.root_file_name + "/symc-brivefen-policy.json";
	/**
	 * Raw assertion read from the APK by hasAssertion; isCorrectAssertion sets it to "" on
	 * failure, which TextUtils.isEmpty treats as absent, so hasAssertion reads the APK again next
	 * time.
	 */
	public static String assertion = null;
	/**
	 * Only a true result sticks: every failing path returns without setting true, so a later call
	 * repeats the whole check.
	 */
	private static boolean isVerifyMetaInfo = false;

	/**
	 * Requires assertion to be loaded first. For a "Production" entity the verdict comes from
	 * Utility.compareMap between the assertion's CodeHashes (path to digest) and the digests
	 * computed from the APK. Any other non-empty entity passes.
	 */
	public static boolean verifyMetaInfo(String cert_chain) {
		if (isVerifyMetaInfo) {
			return isVerifyMetaInfo;
		}
		if (assertion == null) {
			CCAPI.e(TAG, "can not found wrap app assertion");
			return isVerifyMetaInfo;
		}
		String packagename = Auth.getApplicationContext().getPackageName();
		final String apkPath = Utility.getApkPath(packagename);
		Map<String, String> mMetaInfRsaFile = Utility.hashCalculator(apkPath);
		if (mMetaInfRsaFile == null || mMetaInfRsaFile.isEmpty()) {
			CCAPI.e(TAG, "can not found apk META-INFO file");
			return isVerifyMetaInfo;
		}
		// A decode or parse failure gives a null object here and fails the check.
		String metaInfoInJson = Utility.decodeByPKCS7(assertion, cert_chain);
		JSONObject assertionInfo = Utility.jsonSafeGetObject(metaInfoInJson, null);
		if (assertionInfo == null) {
			CCAPI.e(TAG, "Fail to decode ADACert");
			return isVerifyMetaInfo;
		}
		String entityStr = Utility.jsonSafeGetString(assertionInfo, "Entity", null);
		if (entityStr == null || entityStr.isEmpty()) {
			CCAPI.e(TAG, "cannot find entity info in assertion");
			isVerifyMetaInfo = false;
			return isVerifyMetaInfo;
		}
		if (entityStr.equals("Production")) {
			JSONObject codehashInfo = Utility.jsonSafeGetObject(assertionInfo, "CodeHashes", null);
			Map<String, String> mMetaInfInAssertion = new HashMap<String, String>();
			Iterator<String> it = codehashInfo.keys();
			while (it.hasNext()) {
				String key = it.next();
				String val = Utility.jsonSafeGetString(codehashInfo, key, null);
				mMetaInfInAssertion.put(key, val);
				CCAPI.d(TAG, String.format("Assertion path=%s, digest=%s", key, val));
			}

			isVerifyMetaInfo = Utility.compareMap(mMetaInfInAssertion, mMetaInfRsaFile);
		} else {
			// QA, Staging, and other environment we return true;
			isVerifyMetaInfo = true;
		}
		return isVerifyMetaInfo;
	}

	/**
	 * Each line gets "\n" appended, so a last line without a newline gains one. Any exception
	 * returns null and caches nothing.
	 */
	public static String getCACert() {
		if (cachedCACert != null) {
			return cachedCACert;
		}
		InputStream app_cert_chain = null;
		BufferedReader bufReader = null;
		try {
			app_cert_chain = Auth.getApplicationContext().getAssets().open("assertion_ca_chain.crt");
			bufReader = new BufferedReader(new InputStreamReader(app_cert_chain));
			String line;
			StringBuilder cert_chain = new StringBuilder();
			while ((line = bufReader.readLine()) != null) {
				cert_chain.append(line + "\n");
			}
			cachedCACert = cert_chain.toString();
			return cachedCACert;
		} catch (Exception e) {
			return null;
		} finally {
			Utility.closeStream(app_cert_chain, bufReader);
		}
	}

	/**
	 * A missing key defaults to "" and yields null; otherwise the stored signed value is verified
	 * with the same certificate setEcosystem signs with.
	 */
	public static String getEcosystem(Context ctx) {

		SharedPreferences sp = ctx.getSharedPreferences(assertionSP, Context.MODE_PRIVATE);
		String ecosystemEncripted = sp.getString(ecosystem, "");
		if (ecosystemEncripted.equals(""))
			return null;

		return NativeUtility.pkcs7Verify(ecosystemEncripted, KeyManager.getCert());
	}


	/**
	 * commit() writes synchronously, so getEcosystem sees the value as soon as this returns.
	 */
	public static void setEcosystem(Context ctx, String ecosystemStr) {
		SharedPreferences sp = ctx.getSharedPreferences(assertionSP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		//store the ecosystem with pkcs7 protection
		String ecosystm_sig_enc = NativeUtility.pkcs7Sign(ecosystemStr, KeyManager.getPrivateKey(), KeyManager.getCert());
		editor.putString(ecosystem, ecosystm_sig_enc);
		editor.commit();
	}

	public static void setPolicyInMemory(String brivefenPolicy) {
		brivefen_policy = brivefenPolicy;
	}

	public static String getPolicyFromMemory() {
		return brivefen_policy;
	}

	/**
	 * If the file does not exist yet, the in-memory policy is returned instead. A read error
	 * returns null. Reading appends "\n" per line, so a saved {"a":1} comes back as {"a":1}\n.
	 */
	public static String getPolicyFromADA(Context appContext) {
		String policy = null;

		if (!Utility.isFileExist(policyFromADA)) {
			policy = brivefen_policy;
			return policy;
		}

		FileInputStream fileIn = null;
		BufferedReader bufferedReader = null;
		try {
			fileIn = new FileInputStream(policyFromADA);
			bufferedReader = new BufferedReader(new InputStreamReader(fileIn));
			String line;
			StringBuilder policyBuilder = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				policyBuilder.append(line + "\n");
			}
			policy = policyBuilder.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utility.closeStream(fileIn, bufferedReader);
		}
		return policy;
	}

	/**
	 * Writes only when a policy is in memory and the file does not exist, so an existing file is
	 * never overwritten. If the file cannot be opened, the policy stays in memory for
	 * getPolicyFromADA to return.
	 */
	public static void writePolicyFromADA(Context appContext) {
		//persist the policy from ADA
		if (TextUtils.isEmpty(brivefen_policy)) {
			return;
		}
		if (Utility.isFileExist(policyFromADA)) {
			return;
		}

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(policyFromADA);
			fout.write(brivefen_policy.getBytes());
			fout.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// the policy stays in memory, and no partial file is left to be read back
			new File(policyFromADA).delete();
			return;
		} finally {
			Utility.closeStream(fout);
		}

		//remove policy from memory once it is persisted
		brivefen_policy = null;
	}

	/**
	 * Verifies without a certificate after reformatting the Base64 text. Returns the JoinRequired
	 * string, or "false" when the assertion is empty, cannot be parsed, or lacks the field.
	 */
	public static String getJoinRequiredField() {
		if (assertion != null && !assertion.equals("")) {
			JSONObject assertionInfo = null;
			String assertionRaw = NativeUtility.pkcs7VerifyNoCert(Utility.formatBase64Str(assertion));
			assertionInfo = Utility.jsonSafeGetObject(assertionRaw, null);
			if (assertionInfo != null)
				return Utility.jsonSafeGetString(assertionInfo, "JoinRequired", "false");
		}

		return "false";
	}

	/**
	 * Enterprise apps always get false, even if an assertion is already loaded.
	 */
	public static boolean hasAssertion(Context context) {

		boolean ret = false;

		if (Auth.isEnterpriseApp()) {
			return ret;
		}

		//check the in-memory copy first
		if (!TextUtils.isEmpty(assertion)) {
			ret = true;
			return ret; //no need to try reading it again
		}

		String packageName = Auth.getApplicationContext().getPackageName();

		String packbundleloc = Utility.getApkPath(packageName);
		if (!TextUtils.isEmpty(packbundleloc)) {
			CCAPI.i(TAG, "package name is " + packbundleloc);
			File apk = new File(packbundleloc);
			if (apk.canRead()) {
				// getAssertion returns "" when the entry is absent, so a missing entry logs an
				// error and leaves ret false.
				assertion = getAssertion(apk, acrAssertion);
				if (!TextUtils.isEmpty(assertion)) {
					ret = true;
				} else {
					CCAPI.e(TAG, "assertion is null!");
				}
			}
		}


		return ret;
	}

	/**
	 * Blanking assertion on failure also makes getJoinRequiredField return "false" afterwards.
	 */
	public static boolean isCorrectAssertion() {
		String cert_chain = AssertionHelper.getCACert();
		boolean isCorrectAssertion = AssertionHelper.verifyMetaInfo(cert_chain);
		if (!isCorrectAssertion) {
			assertion = "";
			isCorrectAssertion = false;
		} else {
			isCorrectAssertion = true;
		}
		return isCorrectAssertion;
	}

	/**
	 * Scans every entry; the bytes of all entries whose names match are appended in order and
	 * decoded with the platform charset. Returns "" if no entry matches and null on an I/O error.
	 */
	private static String getAssertion(File zipPath, String assertionFileName) {
		ZipInputStream zipInputStream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (zipEntry.getName().equals(assertionFileName)) {
					byte[] b = new byte[1024];
					int len = 0;
					while ((len = zipInputStream.read(b)) > 0) {
						baos.write(b, 0, len);
					}
				}

			}

			return new String(baos.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {

			Utility.closeStream(zipInputStream, baos);
		}
		return null;
	}

	/**
	 * A plain file is deleted and a missing path is ignored. For a non-empty directory only its
	 * contents go: subdirectories are emptied by recursion and then deleted, but the top-level
	 * directory stays.
	 */
	public static void deleteFiles(String path) throws IOException {
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			// an empty folder is removed, otherwise its contents are removed
			if (file.listFiles().length == 0) {
				file.delete();
			} else {
				File fileArray[] = file.listFiles(); // Get all files in the folder
				for (int i = 0, n = file.listFiles().length; i < n; i++) {
					if (fileArray[i].isDirectory()) {
						deleteFiles(fileArray[i].getAbsolutePath());
					}
					fileArray[i].delete();
				}
			}
		} else if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * The assertion parameter shadows the static field. A missing Appid or EcosystemTitle throws
	 * JSONException and returns false. On an Appid equal to adaName, the title is stored via
	 * setEcosystem before returning true.
	 */
	public static boolean parseAssertion(String adaName, String assertion, String cert_chain) {
		if (assertion == null) {
			return false;
		}
		String assertionRaw = Utility.decodeByPKCS7(assertion, cert_chain);
		if (TextUtils.isEmpty(assertionRaw)) {
			return false;
		}
		try {
			JSONObject assertionObj = new JSONObject(assertionRaw);
			String packBund = assertionObj.getString("Appid");
			CCAPI.i(TAG, "adaName: " + adaName);
			CCAPI.i(TAG, "packbund: " + packBund);
			if (packBund.equals(adaName)) {
				AssertionHelper.setEcosystem(Auth.getApplicationContext(), assertionObj.getString("EcosystemTitle"));
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
