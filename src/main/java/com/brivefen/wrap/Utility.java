/*
 * Static helpers for a wrapped Android app. They cover hex digests, JSON reads that fall back to
 * defaults, localized strings loaded from XML assets, stored password-status values, and a
 * provider-backed clipboard whose bytes pass through NativeUtility encryption. They also decide
 * which outgoing intents to block and rewrite shared files and text. The intent path runs
 * isIntentNeedBlocked, which unwraps chooser intents and asks Policy and
 * otherExclusionFromDocShare. handleIntent then rewrites file URIs and text extras through
 * NativeUtility, encrypting when sending and decrypting when receiving. All shared state is
 * static: the lazily filled stringMap, the password fields, the credential upc and a weak map of
 * progress dialogs per Context. setApkPath must hand NativeUtility the APK path before
 * initBundleEncryption reports entry offsets.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static members, so every value kept in its fields is shared by all callers in the
 * process.
 */
public class Utility {

	static final String LOG_TAG = "Utility";

	/**
	 * The clipboard type is not interpreted here; copyToSecureClipboard and
	 * pasteFromSecureClipboard turn it into the provider selection "id=<type>", so each type names
	 * a separate stored slot.
	 */
	public static final int CLIPBOARD_TYPE_SYSTEM  = 1;
	public static final int CLIPBOARD_TYPE_SAMSUNG = 2;

	/**
	 * Values meant for setPwdExpireStatus; PASSWORD_NORMAL is also the starting value of the
	 * stored status.
	 */
	public static final int PASSWORD_NORMAL          = 1;
	public static final int PASSWORD_TIMED_OUT       = 2;
	public static final int PASSWORD_CHANGE_REQUIRED = 3;

	public static final String letterChar = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	// the following is common doesn't include special char.
	public static final String allChar = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	// time constants, obviously.
	public static long MILLISECS_PER_SECOND = 1000L;
	/**
	 * These are not final, and SECONDS_PER_HOUR and SECONDS_PER_DAY are computed once at class
	 * load, so a later write to SECONDS_PER_MINUTE does not change them; SECONDS_PER_DAY comes to
	 * 60 * 60 * 24 = 86400 and is the divisor in setPwdExpireTime.
	 */
	public static int  SECONDS_PER_MINUTE   = 60;
	public static int  SECONDS_PER_HOUR     = SECONDS_PER_MINUTE * 60;
	public static int  SECONDS_PER_DAY      = SECONDS_PER_HOUR * 24;

	public static String packageName = null;

	/**
	 * Consulted by otherExclusionFromDocShare and isOpenURLFilter; HashSet.contains compares
	 * exactly, so only the lowercase schemes match.
	 */
	static private final Set<String> SCHEME_FILTER = new HashSet<String>();

	static {
		SCHEME_FILTER.add("http");
		SCHEME_FILTER.add("https");
	}

	/**
	 * One SHA-1 instance shared by every digest call; it stays null if the algorithm cannot be
	 * created in the static block below.
	 */
	private static MessageDigest DEFAULT_MSG_DIGEST = null;

	/**
	 * Starts null; isCredentialAvailable reads it, and a caller elsewhere must assign it.
	 */
	public static UsernamePasswordCredentials upc = null;

	static {
		// A failure here is only reported through CCAPI.e, so class loading still succeeds with a
		// null digest.
		try {
			DEFAULT_MSG_DIGEST = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			CCAPI.e(LOG_TAG, "failed to inintialize default message digest", e);
		}
	}

	/**
	 * Returns null for null or empty input, otherwise the SHA-1 of the bytes as lowercase hex, so
	 * the output is always 40 characters long. An IOException also yields null.
	 */
	public static String digest(byte[] data) {

		if(data == null || data.length == 0) {
			return null;
		}

		String hexStr = null;
		ByteArrayInputStream bais = null;
		DigestInputStream dis = null;

		try {
			bais = new ByteArrayInputStream(data);
			dis = new DigestInputStream(bais, DEFAULT_MSG_DIGEST);
			// The loop body is empty on purpose: each read passes a byte through
			// DigestInputStream, and that is what feeds the digest.
			while(dis.read() != -1) {

			}
			// MessageDigest.digest() also resets the shared instance, so the next call starts from
			// a clean state.
			byte[] result = dis.getMessageDigest().digest();
			hexStr = toHexString(result);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(bais, dis);
		}

		return hexStr;
	}

	/**
	 * True only when a credential object exists and both its user name and password are non-empty.
	 */
	public static boolean isCredentialAvailable() {
		return Utility.upc != null &&
				!TextUtils.isEmpty(Utility.upc.getUserName()) &&
				!TextUtils.isEmpty(Utility.upc.getPassword());
	}

	/**
	 * Generate a random alphanumeric string of fixed length.
	 * 
	 * @param length
	 * @return the random string
	 * 
	 */
	public static String getFixedLengthRandomStr(int length) {
		// Each character is drawn on its own from the 62 characters of allChar, so every position
		// has 62 equally likely values; a length of zero or less gives an empty string.
		StringBuffer sb = new StringBuffer();
		SecureRandom sr = new SecureRandom();
		for (int i = 0; i < length; i++) {
			sb.append(allChar.charAt(sr.nextInt(allChar.length())));
		}
		return sb.toString();
	}

	public static Uri getCopyPasteProviderUrl() {

		StringBuilder sb = new StringBuilder();
		sb.append("content://");

		sb.append(Policy.bakedInAdaPackageName());

		sb.append(".DirectoryContentProvider/");

		// app package name
		sb.append(Auth.getApplicationContext().getPackageName());
		sb.append(";");

		sb.append("queryCB");

		return Uri.parse(sb.toString());
	}

	public static boolean isFileExist(final String pathName) {

		File file = new File(pathName);
		return file.exists();

	}

	/**
	 * Method: deleteRecursive<br>
	 * delete recursive
	 */
	public static void deleteRecursive(final String pathName) {
		File root = new File(pathName);
		Utility.deleteRecursive(root);
	}

	/**
	 * Depth-first: each subdirectory is emptied before anything tries to delete it, because
	 * File.delete does not remove a directory that still has entries. The boolean results of
	 * delete are ignored, so a file that cannot be removed is skipped without notice.
	 */
	public static void deleteRecursive(final File path) {

		if (path == null || !path.exists())
			return;

		File[] listFiles = path.listFiles();
		CCAPI.i(LOG_TAG, ("Cleaning out folder:" + path.toString()));
		for (File file : listFiles) {

			// The recursive call empties the subdirectory and removes it with its own final
			// delete.
			if (file.isDirectory()) {
				Utility.deleteRecursive(file);
				CCAPI.i(LOG_TAG, ("Deleting folder:" + file.toString()));
				file.delete();
			} else {
				CCAPI.i(LOG_TAG, ("Deleting file:" + file.toString()));
				file.delete();
			}
		}
		// then delete the folder it self
		path.delete();
	}

	/**
	 * contentID is a key for getString, and a key with no entry is shown as its own text. Without
	 * an application context the call does nothing.
	 */
	public static void showToast(final String contentID, final int duration) {
		if (TextUtils.isEmpty(contentID)
				|| Auth.getApplicationContext() == null)
			return;
		CharSequence tickerText = Utility.getString(contentID);

		Toast.makeText(Auth.getApplicationContext(), tickerText,
				duration).show();
	}

	/**
	 * Emits two lowercase hex digits per byte, high nibble first, and keeps leading zeros. The
	 * masks stop sign extension: 0xA5 (byte -91) gives (0xA5 & 0xF0) >>> 4 = 10, which is "a",
	 * then 0x05, which is "5", so "a5". 0x0F gives "0f".
	 */
	private static String toHexString(final byte[] bytes) {
		StringBuilder hexString = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			String byteString = Integer.toHexString(
					(bytes[i] & 0xF0) >>> 4);
			hexString.append(byteString);
			byteString = Integer.toHexString(bytes[i] & 0x0F);
			hexString.append(byteString);
		}
		return hexString.toString();
	}

	/**
	 * The algorithm name goes straight to MessageDigest.getInstance, and content is encoded with
	 * the platform default charset. An unknown algorithm returns null instead of throwing.
	 */
	public static String getSignature(String content, String algorithm) {
		String signature = null;
		try {
			MessageDigest sha1Digest = MessageDigest.getInstance(algorithm);
			sha1Digest.update(content.getBytes());
			byte[] sha1Bytes = sha1Digest.digest();
			// hex			
			signature = toHexString(sha1Bytes);
		} catch (NoSuchAlgorithmException e) {
		}
		return signature;
	}

	public static String getClearDirectory() {
		return Policy.getClearDirectory();
	}

	/**
	 * A null pkg means this app's own package. The PackageManager label is used when found and
	 * non-empty; otherwise the localized string for "assertion_join_default_app_name" is returned.
	 */
	public static String getAppName(String pkg) {
		
		String appname = "";
		PackageInfo packageInfo = null;
		
		String name = (pkg == null ? Auth.getApplicationContext().getPackageName() : pkg);
		try {
			packageInfo = Auth.getApplicationContext().getPackageManager()
					.getPackageInfo(name, 0);
			appname = packageInfo.applicationInfo.loadLabel(Auth
					.getApplicationContext().getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(appname)) {
			appname = Utility.getString("assertion_join_default_app_name");
		}

		return appname;
	}

	/**
	 * Starts the first launcher activity that PackageManager reports for pkg. Nothing happens if
	 * the package is not installed or has no launcher activity.
	 */
	public static void launchMainActivity(Context ctx, String pkg) {

		PackageManager pack_manager = ctx.getPackageManager();
		PackageInfo pi;
		try {
			pi = pack_manager.getPackageInfo(pkg, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);

			List<ResolveInfo> apps = pack_manager.queryIntentActivities(
					resolveIntent, 0);

			if (apps != null && apps.size() > 0) {
				// When a package has several launcher activities, the first entry in
				// PackageManager's order is the one started.
				ResolveInfo ri = apps.iterator().next();
				if (ri != null) {
					String pkn = ri.activityInfo.packageName;
					String className = ri.activityInfo.name;

					// create the intent with that package name and the
					// class.name and ACTION_MAIN action.
					Intent intent = new Intent(Intent.ACTION_MAIN);

					// Starting an activity from a non-Activity context without
					// FLAG_ACTIVITY_NEW_TASK throws on Android, so the flag is added only in that
					// case.
					if (!(ctx instanceof Activity)) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					intent.addCategory(Intent.CATEGORY_LAUNCHER);

					ComponentName cn = new ComponentName(pkn, className);
					intent.setComponent(cn);

					ctx.startActivity(intent);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only for an explicit intent whose component belongs to this app's package; implicit
	 * intents have no component and give false. intent must be non-null.
	 */
	public static boolean isSendToMySelf(Intent intent) {
		boolean sendToSelf = false;
		if (intent.getComponent() != null) {
			String pn = intent.getComponent().getPackageName();
			if (pn != null && pn.equals(Auth.getApplicationContext()
					.getPackageName())) {
				sendToSelf = true;
			}
		}
		return sendToSelf;
	}

	/**
	 * Decision order: self-targeted, Policy allowing sharing, null intent or null action each mean
	 * not blocked. Otherwise a chooser is unwrapped, and the intent is blocked only when
	 * otherExclusionFromDocShare returns false and the action is one of six listed below. Example:
	 * ACTION_SEND with EXTRA_TEXT counts as a file share, is not exempt, and is blocked.
	 * ACTION_VIEW of an https link is exempt and not blocked.
	 */
	public static boolean isIntentNeedBlocked(Intent intent) {
		boolean ret = false;

		// The null test sits inside this condition, so isSendToMySelf is only reached with a
		// non-null intent.
		if (intent != null && isSendToMySelf(intent)) {
			// sending to myself is always allowed
			ret = false;

		} else if (Policy.SharingDocAllowed()) {
			// sharing is allowed by policy, open everything
			ret = false;

		} else if (intent == null) {
			// nothing to check
			ret = false;

		} else {
			String action = intent.getAction();
			if (action == null) {
				// an intent without action is allowed
				ret = false;

			} else {
				// by default, everything is allowed unless it's deemed bad
				ret = false;

				// 
				// ACTION_CHOOSER is a special intent with the actual action
				// packed in the extras. need to break it out.
				//
				if (action.equalsIgnoreCase("android.intent.action.CHOOSER")) {
					// Unwrapping replaces the local intent, so the exemption check and the action
					// test below see the chooser's target. A chooser that is missing its extras,
					// target or target action is not blocked.
					Bundle bundle = intent.getExtras();
					if (bundle == null) {
						return false; // shouldn't really happen
					}
					intent = (Intent) bundle.get(Intent.EXTRA_INTENT);
					if (intent == null) {
						return false; // shouldn't really happen
					}
					action = intent.getAction();
					if (action == null) {
						return false; // shouldn't really happen
					}
				}

				// some really odd usage scenarios
				if (otherExclusionFromDocShare(intent)) {
					ret = false;

				} else {
					// Actions that need to be blocked
					if (action.equalsIgnoreCase(Intent.ACTION_EDIT) ||
							action.equalsIgnoreCase(Intent.ACTION_VIEW) ||
							action.equalsIgnoreCase(Intent.ACTION_SEND) ||
							action.equalsIgnoreCase(Intent.ACTION_SENDTO) ||
							action.equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE) ||
							action.equalsIgnoreCase(ACTION_USER_DICTIONARY_INSERT)) {
						// The checks use equalsIgnoreCase, so the action strings match regardless
						// of letter case.
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	//
	// handle these special scenarios first
	//
	public static boolean otherExclusionFromDocShare(Intent intent) {
		// Defaults to true, which means exempt from blocking. It becomes false only for dictionary
		// inserts, or when the intent carries a file, text or content: URI. A null action or an
		// incomplete chooser keeps the default.
		boolean ret = true;
		String action = intent.getAction();
		if (action == null) {
			return ret;
		}

		// 
		// ACTION_CHOOSER is a special intent with the actual action
		// packed in the extras. need to break it out.
		//
		if (action.equalsIgnoreCase("android.intent.action.CHOOSER")) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return ret; // shouldn't really happen
			}
			intent = (Intent) bundle.get(Intent.EXTRA_INTENT);
			if (intent == null) {
				return ret; // shouldn't really happen
			}
			action = intent.getAction();
			if (action == null) {
				return ret; // shouldn't really happen
			}
		}

		if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())
				&& SCHEME_FILTER.contains(intent.getScheme())) {
			ret = true;
		} else if (action.equalsIgnoreCase(ACTION_USER_DICTIONARY_INSERT)) {
			ret = false;
		} else if (isFileInIntentShare(intent) || isTextInIntentShare(intent)
				|| isContentProviderShare(intent)) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Blocked if any element would be blocked, stopping at the first such element. A null array,
	 * or Policy allowing sharing, gives false without checking elements.
	 */
	public static boolean isIntentNeedBlocked(Intent[] intents) {
		boolean ret = false;
		if (!Policy.SharingDocAllowed() && intents != null) {
			for (int i = 0; !ret && i < intents.length; i++) {
				ret = isIntentNeedBlocked(intents[i]);
			}
		}
		return ret;
	}

	/*
	 * helpers for JSON objects.
	 */
	public static boolean jsonSafeGetBoolean(JSONObject json, String name, boolean def) {
		// Returns def when json is null, the key is missing or the value cannot be read as a
		// boolean. org.json also accepts the strings "true" and "false" here.
		boolean rv = def;
		try {
			if (json != null)
				rv = json.getBoolean(name);
		} catch (JSONException e) {
			/*
			 * if failed, just a normal case, not a error, don't need to do anything.
			 */
		}
		return rv;
	}

	/**
	 * org.json coerces numbers and numeric strings; a double such as 3.9 is truncated to 3.
	 * Missing or non-numeric values give def.
	 */
	public static int jsonSafeGetInteger(JSONObject json, String name, int def) {
		int rv = def;
		try {
			if (json != null)
				rv = json.getInt(name);
		} catch (JSONException e) {
			/*
			 * if failed, just a normal case, not a error, don't need to do anything.
			 */
		}
		return rv;
	}

	/**
	 * Non-string values come back in their string form; a missing key or null json gives def.
	 */
	public static String jsonSafeGetString(JSONObject json, String name, String def) {
		String rv = def;
		try {
			if (json != null)
				rv = json.getString(name);
		} catch (JSONException e) {
			/*
			 * if failed, just a normal case, not a error, don't need to do anything.
			 */
		}
		return rv;
	}

	/**
	 * Encodes to UTF-8 and decodes again, so for well-formed text the result equals the stored
	 * string. Every exception is caught, including a null from toUTF8, and leads to def.
	 */
	public static String jsonSafeGetUTF8String(JSONObject json, String name, String def) {
		String orig;
		String rv = def;
		try {
			if (json != null) {
				orig = json.getString(name);
				rv = new String(toUTF8(orig), "UTF-8");
			}
		} catch (Exception e) {
			/*
			 * if failed, just a normal case, not a error, don't need to do anything.
			 */
		}
		return rv;
	}

	/**
	 * def is returned when the key is missing or its value is not a JSON object.
	 */
	public static JSONObject jsonSafeGetObject(JSONObject json, String name, JSONObject def) {
		JSONObject rv = def;
		try {
			if (json != null)
				rv = json.getJSONObject(name);
		} catch (JSONException e) {
			/*
			 * if failed, just a normal case, not a error, don't need to do anything.
			 */
		}
		return rv;
	}

	/**
	 * Parses a whole JSON text; null or malformed input gives def.
	 */
	public static JSONObject jsonSafeGetObject(String json, JSONObject def) {
		JSONObject rv = def;
		try {
			if (json != null)
				rv = new JSONObject(json);
		} catch (JSONException e) {
			/*
			 * if failed, just a normal case, not a error, don't need to do anything.
			 */
		}
		return rv;
	}

	/**
	 * Indexes outside 0 to length - 1 return def without touching the array; for example, with
	 * length 3, index 3 gives def. json itself must be non-null.
	 */
	public static Object jsonSafeGetObject(JSONArray json, int index, Object def) {
		Object rv = def;
		if (index >= 0 && index <= (json.length() - 1)) {
			try {
				rv = json.get(index);
			} catch (Exception e) {
			}
		}
		return rv;
	}

	/**
	 * Unlike the other readers, json is not null-checked, so a null object throws
	 * NullPointerException instead of returning def.
	 */
	public static JSONArray jsonSafeGetArray(JSONObject json, String name, JSONArray def) {
		JSONArray rv = def;
		try {
			rv = json.getJSONArray(name);
		} catch (JSONException e) {
		}
		return rv;
	}

	/**
	 * Expects six dash-separated fields, year-month-day-hour-minute-second, parsed in the US
	 * locale and the default time zone. SimpleDateFormat is lenient by default, so out-of-range
	 * fields roll over instead of failing. Unparseable text is reported and gives def.
	 */
	public static Date jsonSafeGetDate(JSONObject json, String name, Date def) {
		Date rv = def;
		String ds = jsonSafeGetString(json, name, null);
		if (ds != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
			try {
				rv = df.parse(ds);
			} catch (ParseException e) {
				CCAPI.e(LOG_TAG, "jsonSafeGetDate exception: '" + ds + "'");
			}
		}
		return rv;
	}

	/**
	 * decode the Base64 string with certificate.
	 * @param str
	 * @param cert
	 * @return decoded string
	 */
	public static String decodeByPKCS7(String str, String cert) {
		// Null or empty input returns null without calling NativeUtility. Otherwise the text is
		// wrapped into 76-character lines first, then passed with cert to pkcs7Verify, whose
		// result is returned.
		String result = null;
		str = formatBase64Str(str);
		if (str != null) {
			result = NativeUtility.pkcs7Verify(str, cert);
		}
		return result;
	}

	/**
	 * foramt string with line breaks.
	 * @param str
	 * @return formatted string
	 */
	public static String formatBase64Str(String str) {
		// Splits the text into 76-character lines joined by a line feed, with no trailing line
		// feed. Example: 152 characters give 76 characters, a line feed, then 76 characters; at i
		// = 76, 76 + 76 < 152 is false, so the rest is appended bare.
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		StringBuilder formatedStr = new StringBuilder((int) (str.length() * 1.5));
		final char CHAR_LF = '\n';
		final int step = 76;
		final int len = str.length();
		for (int i = 0; i < len; i += step) {
			if (i + step < len) {
				formatedStr.append(str.substring(i, i + step));
				formatedStr.append(CHAR_LF);
			} else {
				formatedStr.append(str.substring(i));
			}
		}
		return formatedStr.toString();
	}

	/**
	 * Filled once by whichever getString variant runs first, and never reloaded afterwards, so
	 * later locale changes are not picked up. If loading fails, it stays empty and every lookup
	 * returns its default.
	 */
	private static Properties stringMap = null;

	/**
	 * The key doubles as the default, so a missing entry shows the key text itself.
	 */
	public static String getString(String key, Context context) {

		return getString(key, key, context);
	}

	/**
	 * Assets are tried from most to least specific: language plus lowercase country, then language
	 * only, then the base file. For language en and country US, the first name tried ends in
	 * -en-us.xml. Unlike the one-argument variant, this one reads assets through the given context
	 * and also catches NullPointerException while opening.
	 */
	public static String getString(String key, String def, Context context) {
		if (stringMap == null) {
			stringMap = new Properties();
			InputStream str = null;
			Locale locale = Locale.getDefault();
			if (locale != null) {
				try {
					// 'brivefen-<language>{-<country>}.xml' where country is optional
					String path = "brivefen-" + locale.getLanguage() + "-" +
							locale.getCountry().toLowerCase() + ".xml";
					str = context.getAssets().open(path);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				} catch (NullPointerException e) {
					// Occasionally this gets trigger
					CCAPI.e(LOG_TAG, e.toString());
				}
			}
			// An empty country gives a first name ending in "-.xml", which normally does not
			// exist, so this language-only attempt is the one that finds such assets.
			if (str == null) {

				String path = "brivefen-" + locale.getLanguage() + ".xml";

				try {
					str = context.getAssets().open(path);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				} catch (NullPointerException e) {
					// Occasionally this gets trigger
					CCAPI.e(LOG_TAG, e.toString());
				}
			}
			if (str == null) {
				try {
					str = context.getAssets().open("brivefen.xml");
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				} catch (NullPointerException e) {
					// Occasionally this gets trigger
					CCAPI.e(LOG_TAG, e.toString());
				}
			}
			// The value of a start tag's first attribute becomes the pending key, and the next
			// text event is stored under it. For example, <string name="k">Hello</string> maps k
			// to Hello. Any parse error is caught and keeps the entries read so far; the stream is
			// closed in every case.
			try {
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				XmlPullParser parser = parserFactory.newPullParser();
				parser.setInput(str, null);
				int eventType = parser.getEventType();
				String pendingKey = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (parser.getAttributeCount() > 0) {
							pendingKey = parser.getAttributeValue(0);
						}
					} else if (eventType == XmlPullParser.TEXT) {
						String text = parser.getText();
						if (pendingKey != null) {
							stringMap.put(pendingKey, text);
							pendingKey = null;
						}
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				CCAPI.e(LOG_TAG, e.toString());
			} finally {
				closeStream(str);
			}
		}
		// Properties.getProperty returns def when the key was never loaded.
		return stringMap.getProperty(key, def);
	}

	public static String getString(String key) {

		return getString(key, key);
	}

	/**
	 * Same lookup as the Context variant, but through Auth.getApplicationContext(). Only
	 * IOException is caught while opening assets.
	 */
	public static String getString(String key, String def) {
		if (stringMap == null) {
			stringMap = new Properties();
			InputStream str = null;
			Locale locale = Locale.getDefault();
			if (locale != null) {
				try {
					// 'brivefen-<language>{-<country>}.xml' where country is optional
					String path = "brivefen-" + locale.getLanguage() + "-" +
							locale.getCountry().toLowerCase() + ".xml";
					str = Auth.getApplicationContext().getAssets().open(path);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				}
			}
			if (str == null) {

				String path = "brivefen-" + locale.getLanguage() + ".xml";

				try {
					str = Auth.getApplicationContext().getAssets().open(path);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				}
			}
			if (str == null) {
				try {
					str = Auth.getApplicationContext().getAssets().open("brivefen.xml");
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				}
			}
			try {
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				XmlPullParser parser = parserFactory.newPullParser();
				parser.setInput(str, null);
				int eventType = parser.getEventType();
				String pendingKey = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (parser.getAttributeCount() > 0) {
							pendingKey = parser.getAttributeValue(0);
						}
					} else if (eventType == XmlPullParser.TEXT) {
						String text = parser.getText();
						if (pendingKey != null) {
							stringMap.put(pendingKey, text);
							pendingKey = null;
						}
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				CCAPI.e(LOG_TAG, e.toString());
			} finally {
				closeStream(str);
			}
		}
		return stringMap.getProperty(key, def);
	}

	/**
	 * default password expire status is normal.
	 * if user set password expiration, this will be overwrite
	 */
	private static int mPwdStatus = PASSWORD_NORMAL;
	/**
	 * Both start at -1 and change only through their setters; this class only stores and returns
	 * them.
	 */
	private static int mPwdRetryCount = -1;
	private static long mPwdFailedTime = -1;

	/**
	 * whether the password is expiring.
	 */
	protected static boolean mPwdExpiring = false;


	/**
	 * password_error: set the status of the inputted password
	 * @param status
	 */
	public static void setPwdExpireStatus(int status) {
		// Any int is stored as given; nothing limits it to the PASSWORD_ constants.
		mPwdStatus = status;
	}

	/**
	 * password_error: get status of input password.
	 * @return
	 */
	public static int getPwdExpireStatus() {
		return mPwdStatus;
	}

	/**
	 * password_error: get the retry count value
	 * @return
	 */
	public static int getPwdRetryCount() {
		return mPwdRetryCount;
	}

	/**
	 * password_error: set the retry count value
	 * @param pwdRetryCount
	 */
	public static void setPwdRetryCount(int pwdRetryCount) {
		mPwdRetryCount = pwdRetryCount;
	}
	/**
     * password_error: get the time of the password failure
     * @return
     */
	public static long getPwdFailedTime() {
		return mPwdFailedTime;
	}

    public static void setPwdFailedTime(long time) {
        mPwdFailedTime = time;
    }

    public static boolean isPwdExpiring() {
    	return mPwdExpiring;
    }

    public static void setPwdExpiring(boolean isExpiring) {
    	mPwdExpiring = isExpiring;
    }

    /* password expired total days */
   protected static int mPwdExpireTime = 0;

   /* get the total password expired expired days */
   public static int getPwdExpireTime() {
   	return mPwdExpireTime;
   }

   /* set the total password expired expired days */
   public static void setPwdExpireTime(int time) {
   	// Takes seconds and stores whole days by integer division. For example, 172800 gives 2 and
   	// 86399 gives 0, so getPwdExpireTime returns days, not the value passed in.
   	mPwdExpireTime = time / Utility.SECONDS_PER_DAY;
   }
   
	/**
	 * Copy object to secure clipboard.
	 * @param obj
	 * @param clipboardType
	 */
	public static void copyObjectToSecureClipboard(Object obj, int clipboardType) {
		// Uses Java serialization, so obj must be Serializable. Otherwise writeObject throws an
		// IOException, it is caught, and nothing reaches the clipboard. Both streams are closed in
		// every case.
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			byte[] data = baos.toByteArray();
			Utility.copyToSecureClipboard(data, clipboardType);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(baos, oos);
		}
	}

	/**
	 * Encrypt and copy an object to the secure clipboard
	 */
	public static void copyParcelableToSecureClipboard(Parcelable obj, int clipboardType) {
		// Flattens the object into a Parcel and takes its raw bytes. The reader must rebuild it
		// with pasteParcelableFromSecureClipboard and the matching CREATOR.
		Parcel parcel = null;
		try {
			// Make a copy of the source
			parcel = Parcel.obtain();
			obj.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			byte[] data = parcel.marshall();
			Utility.copyToSecureClipboard(data, clipboardType);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Encrypt and copy an buffer of bytes to the secure clipboard
	 */
	public static void copyToSecureClipboard(byte[] src, int clipboardType) {
		
		// Does nothing without an application context, or when the input or its NativeUtility
		// encryption is null or empty. Otherwise the encrypted bytes go into the "content" column
		// of the row selected by "id=<clipboardType>", through update, not insert; the returned
		// row count is ignored.
		if (Auth.getApplicationContext() == null) {
			CCAPI.d(LOG_TAG, "copyToSecureClipboard : cannot find a valid context");
			return;
		}

		if (src != null && src.length > 0) {
			CCAPI.d(LOG_TAG, "copyToSecureClipboard : encrypting");
			byte[] data = NativeUtility.ekBuffEncrypt(src);
			if (data != null && data.length > 0) {				
				ContentResolver cr = Auth.getApplicationContext().getContentResolver();				
				ContentValues values = new ContentValues();
				values.put("content", data);
				CCAPI.d(LOG_TAG, "copyToSecureClipboard : save to secure clipboard");
				cr.update(getCopyPasteProviderUrl(), values, "id=" + clipboardType, null);
			}
		}
	}

	/**
	 * Paste object from secure clipboard.
	 * @param clipboardType
	 * @return
	 */
	public static Object pasteObjectFromSecureClipboard(int clipboardType) {
		

		// Reverses copyObjectToSecureClipboard: decrypted bytes are deserialized into one object.
		// Returns null when the clipboard is empty, or on an I/O failure or an unknown class.
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;

		Object result = null;
		try {
			byte[] data = pasteFromSecureClipboard(clipboardType);
			if (data != null) {
				bais = new ByteArrayInputStream(data);
				ois = new ObjectInputStream(bais);
				result = ois.readObject();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			closeStream(bais, ois, baos, oos);
		}

		return result;
	}

	/**
	 * Paste object from secure clipboard.
	 * @param clipboardType
	 * @return
	 */
	public static Parcel pasteParcelableFromSecureClipboard(int clipboardType) {
		

		// Returns a Parcel rewound to position 0 so the caller can read from the start; the caller
		// owns it and must recycle it. Returns null when there is no data.
		Parcel clipParcel = null;
		byte[] data = pasteFromSecureClipboard(clipboardType);
		if (data != null) {
			clipParcel = Parcel.obtain();
			clipParcel.unmarshall(data, 0, data.length);
			clipParcel.setDataPosition(0);
		}

		return clipParcel;
	}

	/**
	 * Paste object from secure clipboard.
	 * @param clipboardType
	 * @return
	 */
	public static byte[] pasteFromSecureClipboard(int clipboardType) {

		// Reads the first row matching "id=<clipboardType>" and decrypts its "content" blob with
		// NativeUtility. Returns null when there is no context, no row or an empty blob. Any
		// exception, including a missing column whose index is -1, is caught, and the cursor is
		// closed on every path.
		Cursor cur = null;
		byte[] result = null;

		if (Auth.getApplicationContext() == null) {
			CCAPI.d(LOG_TAG, "pasteFromSecureClipboard : cannot find a valid context");
			return result;
		}

		ContentResolver cr = Auth.getApplicationContext().getContentResolver();

		try {
			CCAPI.d(LOG_TAG, "pasteFromSecureClipboard : query secure clipboard");
			cur = cr.query(getCopyPasteProviderUrl(), null, "id=" + clipboardType, null, null);

			if (cur != null && cur.moveToFirst()) {
				int index = cur.getColumnIndex("content");
				byte[] data = cur.getBlob(index);
				if (data != null && data.length > 0) {
					CCAPI.d(LOG_TAG, "pasteFromSecureClipboard : decrypting");
					result = NativeUtility.ekBuffDecrypt(data);
				}
			} else {
				CCAPI.e(LOG_TAG, "pasteFromSecureClipboard : secure clipboard is not prepared");
			}

		} catch (Exception ex) {
			CCAPI.e(LOG_TAG, "pasteFromSecureClipboard : " + ex.getMessage());

		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return result;
	}

	/**
	 * Dump intent object for debug purpose
	 * @param intent
	 */
	public static void dumpIntent(Intent intent) {
		// Logs the component, the toUri(0) form and each extra. Values other than String or
		// Boolean appear only as their class name, so the contents of nested objects are not
		// logged.
		final String TAG = "dumpIntent";

		if (intent == null) {
			CCAPI.i(TAG, "    #=#=# ------- Intent is null\n");
			return;
		}

		CCAPI.i(TAG, ("    #=#=# ------- begin  (intent=" + intent.hashCode() + ")\n"));

		String str;
		ComponentName cname = intent.getComponent();
		if (cname == null) {
			str = "<null>";
		} else {
			str = cname.flattenToString();
			if (str == null) {
				str = "<null2>";
			}
		}
		CCAPI.i(TAG, ("    #=#=# componentName: " + str + "\n"));

		str = intent.toUri(0);
		if (str == null) {
			str = "<null> URI FROM BUNDLE!";
		}
		CCAPI.i(TAG, ("    #=#=# uri: " + str + "\n"));

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			CCAPI.i(TAG, ("    #=#=# NO EXTRAS IN INTENT!\n"));
			CCAPI.i(TAG, ("    #=#=# ------- end\n"));
			return;
		}

		Set<String> bKeys = bundle.keySet();
		Iterator<String> iKeys = bKeys.iterator();
		while (iKeys.hasNext()) {
			String key = iKeys.next();
			Object bItem = bundle.get(key);

			if (bItem instanceof String) {
				str = (String) bItem;
			} else if (bItem instanceof Boolean) {
				str = String.valueOf(bItem);
			} else {
				str = bItem.getClass().getName();
			}

			CCAPI.i(TAG, ("    #=#=#     " + key + ": " + str + "\n"));
		}

		CCAPI.i(TAG, ("    #=#=# ------- end\n"));
	}

	/**
	 * Strips the directory part and the final extension. Examples: "/a/b.txt" gives "b"; "/a.d/b"
	 * gives "b", because the dot comes before the last separator; "b.tar.gz" gives "b.tar";
	 * ".profile" gives "", since the dot is at index 0.
	 */
	public static String fileBaseName(final String fileName) {
		int i = fileName.lastIndexOf(File.separatorChar);
		int j = fileName.lastIndexOf('.');
		String s;

		if (i == -1) {
			if (j == -1) {
				s = fileName;
			} else {
				s = fileName.substring(0, j);
			}
		} else {
			if (j < i) {
				s = fileName.substring(i + 1);
			} else {
				s = fileName.substring(i + 1, j);
			}
		}

		return s;
	}

	/**
	 * Returns null only when encoding fails; a null str throws NullPointerException, which the
	 * catch turns into null.
	 */
	public static byte[] toUTF8(String str) {
		byte[] theBytes = null;

		try {
			theBytes = str.getBytes("UTF-8");
		} catch (Exception e) {
			CCAPI.e("sendDataRequest", "no UTF-8 encoder??", e);
		}

		return theBytes;
	}

	/**
	 * For a chooser, returns the intent in its EXTRA_INTENT; any other intent, or a chooser
	 * missing that extra, comes back unchanged. intent must be non-null.
	 */
	public static Intent getRealIntentFromChooser(Intent intent) {
		Intent result = intent;
		if (Intent.ACTION_CHOOSER.equalsIgnoreCase(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				result = (Intent) bundle.get(Intent.EXTRA_INTENT);
			}
		}
		return (result != null ? result : intent);
	}

	/**
	 * On the sending side this flag records whether handleIntent replaced any file or encrypted
	 * any text. On the receiving side, handleIntent does nothing unless it is true.
	 */
	public static final String EXTRA_SECURE_DATA_SHARING = "com.brivefen.wrap.extra.SECURE_DATA_SHARING";
	/**
	 * Set only by handleSharedText; on receipt it decides whether EXTRA_TEXT and EXTRA_SUBJECT are
	 * Base64-decoded and decrypted.
	 */
	public static final String EXTRA_SECURE_TEXT_SHARING = "com.brivefen.wrap.extra.SECURE_TEXT_SHARING";

	/**
	 * Edits the real (chooser-unwrapped) intent in place and always returns the argument object it
	 * was given. File URIs in the data, the stream extra or the stream list are replaced by files
	 * made by NativeUtility; text and subject extras are then encrypted or decrypted. Any
	 * exception is caught after partial changes.
	 */
	public static Intent handleIntent(Intent intent, boolean isEncrypt) {
		Intent realIntent = Utility.getRealIntentFromChooser(intent);
		try {
			boolean isSecureSharing = false;
			// The receiving side leaves the intent untouched unless the sender marked it.
			if (!isEncrypt) {
				isSecureSharing = realIntent.getBooleanExtra(EXTRA_SECURE_DATA_SHARING, false);
				if (!isSecureSharing) {
					return intent;
				}
			}
			if (Utility.isFileInIntentShare(realIntent)) {
				// A file: data URI is replaced, keeping the MIME type when one was set. setData
				// alone is used for an empty type, so no empty type is recorded.
				if ("file".equalsIgnoreCase(realIntent.getScheme())) {
					File file = copySharedFile(realIntent.getData(), isEncrypt);
					if (file != null) {
						Uri uri = Uri.fromFile(file);
						isSecureSharing = true;
						String type = realIntent.getType();
						if (TextUtils.isEmpty(type)) {
							realIntent.setData(uri);
						} else {
							realIntent.setDataAndType(uri, type);
						}
					}
				} else if (Intent.ACTION_SEND.equals(realIntent.getAction())
						|| Intent.ACTION_SENDTO.equals(realIntent.getAction())) {
					Parcelable p = realIntent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (p != null && p instanceof Uri && "file".equals(((Uri) p).getScheme())) {
						Uri uri = (Uri) p;
						File file = copySharedFile(uri, isEncrypt);
						if (file != null) {
							isSecureSharing = true;
							realIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						}
					}
				} else if (Intent.ACTION_SEND_MULTIPLE.equals(realIntent.getAction())) {
					// Each file: URI in the list is replaced in its slot; other schemes stay as
					// they are, and the list is written back as a whole.
					ArrayList<Parcelable> uris = realIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					for (int i = 0; i < uris.size(); i++) {
						Parcelable p = uris.get(i);
						if (p instanceof Uri && "file".equals(((Uri) p).getScheme())) {
							Uri u = (Uri) p;
							File file = copySharedFile(u, isEncrypt);
							if (file != null) {
								isSecureSharing = true;
								uris.set(i, Uri.fromFile(file));
							}
						}
					}
					realIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				}

				// Only the sending side writes the flag. It stays false when no file was replaced,
				// for example for ACTION_SEND carrying text but no stream.
				if (isEncrypt) {
					realIntent.putExtra(EXTRA_SECURE_DATA_SHARING, isSecureSharing);
				}
			}
			// Text is handled after files, so the true flag that handleSharedText writes is not
			// overwritten by the file section's false.
			if (Utility.isTextInIntentShare(realIntent)) {
				CharSequence text = realIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
				CharSequence subject = realIntent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
				if (!TextUtils.isEmpty(text)) {
					handleSharedText(realIntent, Intent.EXTRA_TEXT, isEncrypt);
				} else {
					CCAPI.d(LOG_TAG, "encrypt text : skip android.intent.extra.TEXT");
				}

				if (!TextUtils.isEmpty(subject)) {
					handleSharedText(realIntent, Intent.EXTRA_SUBJECT, isEncrypt);
				} else {
					CCAPI.d(LOG_TAG, "encrypt text : skip android.intent.extra.SUBJECT");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return intent;
	}

	/**
	 * Text is turned into bytes with the platform default charset on both sides. When
	 * Policy.SharingDocAllowAll() is true, nothing is encrypted. Otherwise the output of
	 * ekBuffEncrypt is Base64-encoded with DEFAULT, which inserts line breaks, and both flags are
	 * set. Decryption runs only when EXTRA_SECURE_TEXT_SHARING is true, reversing the steps in the
	 * opposite order.
	 */
	private static void handleSharedText(Intent realIntent, String keyName, boolean isEncrypt) {
		CharSequence cs = realIntent.getCharSequenceExtra(keyName);
		byte[] text = cs.toString().getBytes();
		if (isEncrypt) {
			if (Policy.SharingDocAllowAll()) {
				// No need to encrypt text sharing.
				CCAPI.d(LOG_TAG, "encrypt text : no need to encrypt");
			} else {
				CCAPI.d(LOG_TAG, "encrypt text : encrypting");
				byte[] dst = NativeUtility.ekBuffEncrypt(text);
				dst = Base64.encode(dst, Base64.DEFAULT);
				String newText = new String(dst);
				if (!TextUtils.isEmpty(newText)) {
					CCAPI.d(LOG_TAG, "encrypt text : encrypted");
					realIntent.putExtra(keyName, newText);
					realIntent.putExtra(EXTRA_SECURE_DATA_SHARING, true);
					realIntent.putExtra(EXTRA_SECURE_TEXT_SHARING, true);
				} else {
					CCAPI.d(LOG_TAG, "encrypt text : encrypt fail");
					realIntent.putExtra(EXTRA_SECURE_TEXT_SHARING, false);
				}
			}
		} else {
			boolean isEncryptedText = realIntent.getBooleanExtra(EXTRA_SECURE_TEXT_SHARING, false);
			if (isEncryptedText) {
				CCAPI.d(LOG_TAG, "decrypt text : decrypting");
				byte[] dst = Base64.decode(text, Base64.DEFAULT);
				dst = NativeUtility.ekBuffDecrypt(dst);
				String newText = new String(dst);
				if (!TextUtils.isEmpty(newText)) {
					CCAPI.d(LOG_TAG, "decrypt text : decrypted");
					realIntent.putExtra(keyName, newText);
				} else {
					CCAPI.d(LOG_TAG, "decrypt text : decrypt fail");
				}
			}
		}
	}

	/**
	 * Looks only at the intent's data scheme, ignoring case; content: URIs in the stream extras
	 * are not counted.
	 */
	private static boolean isContentProviderShare(Intent intent) {
		if ("content".equalsIgnoreCase(intent.getScheme())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True for a file: data URI, for SEND or SENDTO with a file: stream, and for SEND_MULTIPLE
	 * with at least one file: URI. Content: streams do not count.
	 */
	public static boolean isFileInIntentShare(Intent intent) {
		boolean isFileInShare = false;
		if ("file".equalsIgnoreCase(intent.getScheme())) {
			isFileInShare = true;
		} else if (Intent.ACTION_SEND.equals(intent.getAction())
				|| Intent.ACTION_SENDTO.equals(intent.getAction())) {
			Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (p != null && p instanceof Uri && "file".equals(((Uri) p).getScheme())) {
				isFileInShare =  true;
			}
			// Any non-empty EXTRA_TEXT also counts, so a plain-text SEND is treated as a file
			// share by isIntentNeedBlocked and handleIntent.
			CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			if (!TextUtils.isEmpty(text)) {
				isFileInShare = true;
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Parcelable> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			for (int i = 0; uris != null && i < uris.size(); i++) {
				Parcelable p = uris.get(i);
				if (p instanceof Uri && "file".equals(((Uri)p).getScheme())) {
					isFileInShare = true;
				}
			}
		}
		return isFileInShare;
	}

	/**
	 * Only ACTION_SEND is considered; SENDTO with text returns false.
	 */
	public static boolean isTextInIntentShare(Intent intent) {
		boolean isTextInShare = false;
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
			if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(subject)) {
				isTextInShare = true;
			}
		}
		return isTextInShare;
	}

	private static File copySharedFile(Uri uri, boolean isEncrypt) {
		return isEncrypt ? encryptSharedFile(uri) : decryptSharedFile(uri);
	}

	/**
	 * NativeUtility.dataShareSend gets the source's absolute path and returns the output path. The
	 * result is null for a non-file URI, a missing path, a null native result or a file that does
	 * not exist. The parent directory is made searchable and the file readable by all users so
	 * another app can open the file: URI; the setters' results are ignored.
	 */
	private static File encryptSharedFile(Uri uri) {
		CCAPI.d(LOG_TAG, "encryptSharedFile ENTER : " + uri.getPath());
		if (!"file".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}

		File result = null;
		String srcPath = uri.getPath();
		if (srcPath != null) {
			File srcFile = new File(srcPath);
			String path = NativeUtility.dataShareSend(srcFile.getAbsolutePath());
			CCAPI.d(LOG_TAG, "encryptSharedFile COPY FINISH : " + path);
			if (path != null) {
				result = new File(path);
				CCAPI.d(LOG_TAG, "encryptSharedFile COPY FINISH : " + result.exists());
				if (!result.exists()) {
					result = null;
				} else {
					File dir = result.getParentFile();
					if (dir != null) {
						// Make the save path accessible for others.
						dir.setExecutable(true, false);
					}
					// Make the file readable for others.
					result.setReadable(true, false);
				}
			}
		}

		return result;
	}

	/**
	 * Decrypt a shared file
	 * Return a new temporary file in case of success
	 * Return null in case of failure
	 */
	private static File decryptSharedFile(Uri uri) {
		// Same checks as the sending side, but uses dataShareReceive and leaves file permissions
		// unchanged.
		CCAPI.d(LOG_TAG, "decryptSharedFile ENTER : " + uri.getPath());
		if (!"file".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}

		File result = null;
		String srcPath = uri.getPath();
		if (srcPath != null) {
			File srcFile = new File(srcPath);
			String path = NativeUtility.dataShareReceive(srcFile.getAbsolutePath());
			CCAPI.d(LOG_TAG, "decryptSharedFile COPY FINISH : " + path);
			if (path != null) {
				result = new File(path);
				CCAPI.d(LOG_TAG, "decryptSharedFile COPY FINISH : " + result.exists());
				if (!result.exists()) {
					result = null;
				}
			}
		}

		return result;
	}

	public static boolean compareMap(Map<String, String> map1,
                                         Map<String, String> map2) {
		// Null, empty or differently sized maps compare unequal, so two empty maps give false.
		// With equal sizes, every key of map1 must be in map2 with an equal value. For example,
		// {a=1, b=2} against {b=2, a=1} gives true, and {a=1} against {a=2} gives false.
		boolean rValue = false;

		if (map1 == null || map2 == null) {
			return rValue;
		} else if (map1.isEmpty() || map2.isEmpty()) {
			return rValue;
		} else if (map1.size() != map2.size()) {
			return rValue;
		}

		for (String key : map1.keySet()) {
			if (map2.containsKey(key)) {
				String v1 = map1.get(key);
				String v2 = map2.get(key);
				if (v1 == null || v1 == null) {
					if (v1 == null && v2 == null) {
						rValue = true;
						continue;
					}
					return false;
				}
				if (v1.equals(v2)) {
					rValue = true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return rValue;
	}

	/**
	 * GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled but still keep their
	 * data. An unknown package gives null.
	 */
	public static String getApkPath(final String pkg) {
		String path = null;
		PackageManager pkgM = Auth.getApplicationContext().getPackageManager();
		try {
			ApplicationInfo app = pkgM.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
			if(app != null) {
				path = app.sourceDir;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return path;
	}

	/**
	 * The order is required: NativeUtility gets the APK path before initBundleEncryption reports
	 * entry offsets and marks the APK initialized.
	 */
	public static void setApkPath(final String pkg) {
		String apkPath = getApkPath(pkg);
		NativeUtility.setApkPath(apkPath);
		initBundleEncryption();
	}

	/**
	 * For each top-level META-INF entry of the archive, stores a hex SHA-1 keyed by its name
	 * without the prefix; MANIFEST.MF is an example key. Entries in subfolders of META-INF and
	 * directories are skipped. An unreadable path or any failure returns an empty map and drops
	 * partial results.
	 */
	public static Map<String, String> hashCalculator(final String path) {

		File file = new File(path);
		if (!file.exists() ||
				!file.isFile() ||
				!file.canRead()) {
			CCAPI.e(LOG_TAG, String.format("Invalid APK path %s", path));
			return Collections.emptyMap();
		}

		Map<String, String> result = new HashMap<String, String>();

		ZipInputStream zin = null;
		byte[] buffer = new byte[1024];
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			zin = new ZipInputStream(new FileInputStream(file));
			for (ZipEntry ze; (ze = zin.getNextEntry()) != null; ) {
				String name = ze.getName();
				try {
					if (!ze.isDirectory() &&
							name.matches("META-INF/.*")) {
						name = name.replace("META-INF/", "");
						if (!name.contains("/")) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int l = 0;
							while ((l = zin.read(buffer)) > 0) {
								baos.write(buffer, 0, l);
							}
							md.update(baos.toByteArray());
							// digest() resets md, so each entry's hash covers only that entry's
							// bytes.
							String digest = toHexString(md.digest());
							CCAPI.d(LOG_TAG, String.format("META-INF path=%s, digest=%s", name, digest));
							result.put(name, digest);
						}
					}
				} finally {
					// Closing in finally moves the stream past the current entry even when it was
					// skipped or failed.
					zin.closeEntry();
				}
			}
		} catch (Exception ex) {
			CCAPI.e(LOG_TAG, "Failed to calculate digest", ex);
			result = Collections.emptyMap();
		} finally {
			closeStream(zin);
		}

		return result;
	}

	/**
	 * Inspect if the intent is for open url feature.
	 */
	public static boolean isOpenURLFilter (Intent intent) {
		// True only when Policy enables the filter and the intent's scheme, after unwrapping a
		// chooser, is exactly http or https. A chooser without extras is checked as itself.
		boolean result = false;
		if (Policy.isOpenURLFilter()) {
			if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					intent = (Intent)bundle.get(Intent.EXTRA_INTENT);
				}
			}

			if (intent != null) {
				String scheme = intent.getScheme();
				if (!TextUtils.isEmpty(scheme) && SCHEME_FILTER.contains(intent.getScheme())) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Lists activities that accept ACTION_VIEW for the fixed MIME type below. MATCH_DEFAULT_ONLY
	 * keeps only those that declare CATEGORY_DEFAULT.
	 */
	public static List<ResolveInfo> getInstalledADA(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("symantec/ada");
		return ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}

	/**
	 * On API levels above 10, calls the static InetAddress.clearDnsCache found by reflection. On
	 * older levels, it clears the map inside the private static addressCache field instead. Any
	 * failure is logged and returns false. synchronized serializes calls on the class lock.
	 */
	public static synchronized boolean clearVmDnsCache() {

		boolean result = true;

		if (Build.VERSION.SDK_INT > 10) {

			try {

				Method method = InetAddress.class.getMethod("clearDnsCache");
				method.invoke(null);

				Log.v(LOG_TAG, "VM DNS cache has been cleared");
			} catch (Exception e) {
				result = false;
				Log.e(LOG_TAG, "failed to clear VM DNS cache", e);
			}

		} else {

			Field field = null;
			Field internalField = null;

			try {
				field = InetAddress.class.getDeclaredField("addressCache");
				field.setAccessible(true);
				Object instance = field.get(null);

				internalField = field.getType().getDeclaredField("map");
				internalField.setAccessible(true);
				Object map = internalField.get(instance);

				Method method = internalField.getType().getMethod("clear");
				method.invoke(map);

				Log.v(LOG_TAG, "VM DNS cache has been cleared");
			} catch (Exception e) {

				result = false;
				Log.e(LOG_TAG, "failed to clear VM DNS cache", e);

			} finally {
				// Restores the accessibility flags whether or not clearing succeeded.
				if(field != null)
					field.setAccessible(false);
				if(internalField != null)
					internalField.setAccessible(false);
			}

		}

		return result;
	}

	/**
	 * Closes in argument order, skips nulls, and keeps going after a failed close, so one bad
	 * stream does not leave the rest open.
	 */
	public static void closeStream(Closeable... closeables) {

		for(Closeable closeable : closeables) {

			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
	}

	/**
	 * Reads a manifest asset holding one APK entry path per line and passes each entry's offset
	 * and declared length to NativeUtility. "assets/" paths go through openFd without the prefix;
	 * other paths go through openNonAssetFd. setApkInitialized runs only when every step succeeds;
	 * a missing manifest, or a compressed entry that openFd rejects, skips it.
	 */
	public static synchronized void initBundleEncryption() {

		InputStream inputStream = null;

		try {

			inputStream = Auth.getApplicationContext().getAssets().open("brivefen_ebundle_manifest");

			// available() gives the whole size of the asset, which is read in one call;
			// String.split drops trailing empty strings, so a final newline adds no entry.
			if(inputStream.available() > 0) {

				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				String mnf = new String(buffer);
				String[] ebundle = mnf.split("\n");

				for (String s : ebundle) {

					AssetFileDescriptor afd;
					// Find out whether the file is in assets or not
					if(s.startsWith("assets/")) {
						afd = Auth.getApplicationContext().getAssets().openFd(s.substring("assets/".length()));
					} else {
						afd  = Auth.getApplicationContext().getAssets().openNonAssetFd(s);
					}

					long offset = afd.getStartOffset();
					long size = afd.getDeclaredLength();

					NativeUtility.setApkEncryptedFileOffset(s, offset, size);
					CCAPI.v(LOG_TAG, String.format("ebundle: name=%s, size=%d offset=%d", s, size, offset));
				}
			}

			NativeUtility.setApkInitialized();

			CCAPI.v(LOG_TAG, "ebundle has been initialized");
		} catch (Exception e) {
			CCAPI.e(LOG_TAG, "failed to initialize ebundle", e);
		} finally {
			closeStream(inputStream);
		}
	}

	/**
	 * Values for the type argument of backgroundCall and backgroundCallAuth.
	 */
	public static final int BACKGROUND_SERVICE = 1;
	public static final int BACKGROUND_PROVIDER = 2;

	/**
	 *   Check whether a background call is allowed to proceed
	 */
	public static boolean backgroundCall(Context ctx, int type) {
		// Enterprise apps require authentication only when Policy asks for it; ACR join always
		// requires it. With no ACR type the call is refused, and a provider launch opens the app's
		// main activity. The SARAN type is allowed, and any other case returns false.
		boolean bWrapped = false;
		if (Auth.isEnterpriseApp()) {
			if (Policy.AuthRequired()) {
				bWrapped = backgroundCallAuth(ctx, type, bWrapped);
			} else {
				bWrapped = true;
			}
		} else if (ACRTypeChecker.isACRJoin()) {
			bWrapped = backgroundCallAuth(ctx, type, bWrapped);
		} else if (ACRTypeChecker.getAcrType() == null) {
			if (type == BACKGROUND_PROVIDER) {
				launchMainActivity(ctx, ctx.getApplicationContext().getPackageName());
			}
		} else if (ACRTypeChecker.ACR_TYPE_SARAN.equals(ACRTypeChecker.getAcrType())) {
			bWrapped = true;
		}

		return bWrapped;
	}

	/**
	 * Returns true when already authenticated. Otherwise it starts authentication, through
	 * NukonizerWrapService for services or by launching the main activity for providers, and
	 * returns value, which both callers pass as false.
	 */
	private static boolean backgroundCallAuth(Context ctx, int type, boolean value) {
		boolean bWrapped = value;
		if (Auth.isAuthenticated()) {
			bWrapped = true;
		} else {
			if (type == BACKGROUND_SERVICE) {
				NukonizerWrapService.backgroundAuth(ctx);
			} else if (type == BACKGROUND_PROVIDER) {
				launchMainActivity(ctx, ctx.getApplicationContext().getPackageName());
			} else {
				CCAPI.e(LOG_TAG, "failed to backGroundCallAuth");
			}
		}
		return bWrapped;
	}

	/**
	 * One dialog per Context; WeakHashMap keys let an entry go once its Context is otherwise
	 * unreachable.
	 */
	private static Map<Context, ProgressDialog> mProgresses = new WeakHashMap<Context, ProgressDialog>();

	/**
	 * Reuses the dialog already kept for ctx and only updates its message. It is indeterminate and
	 * cannot be cancelled, so only dismissProgress closes it; show runs only when it is not
	 * already showing.
	 */
	public static void showProgress(Context ctx, String contentID) {
		if (ctx == null || TextUtils.isEmpty(contentID)) {
			CCAPI.e(LOG_TAG, "context or content is null");
			return;
		}

		ProgressDialog progress = mProgresses.get(ctx);
		if (progress == null) {
			progress = new ProgressDialog(ctx);
			mProgresses.put(ctx, progress);
		}
		CharSequence msg = Utility.getString(contentID);
		progress.setMessage(msg);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		if (!progress.isShowing()) {
			progress.show();
		}
	}

	/**
	 * Storing null makes the next showProgress for this ctx build a fresh dialog instead of
	 * reusing the dismissed one.
	 */
	public static void dismissProgress(Context ctx) {
		ProgressDialog progress = mProgresses.get(ctx);
		if (progress != null) {
			progress.dismiss();
			mProgresses.put(ctx, null);
		}
	}

	/**
	 * Checked by both isIntentNeedBlocked and otherExclusionFromDocShare with equalsIgnoreCase. It
	 * is only read from methods, so declaring it last does not matter for class initialization.
	 */
	private static String ACTION_USER_DICTIONARY_INSERT = "com.android.settings.USER_DICTIONARY_INSERT";

}
