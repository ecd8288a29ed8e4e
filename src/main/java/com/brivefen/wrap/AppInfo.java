/*
 * Holds five strings describing an app and converts them to and from a flat JSON object.
 * parseFromString returns null when Utility.jsonSafeGetObject yields no object, and otherwise
 * reads each key with "" as its default. getAllAppInfoString writes the same keys back, so the
 * five values survive a round trip.
 */
package com.brivefen.wrap;

import org.json.JSONObject;

public class AppInfo {
	/**
	 * Fields start as "" so an instance from the two-argument constructor still serializes the
	 * three fields it leaves unset.
	 */
	private String packageName = "";
	private String publicKey = "";
	private String mimeType = "";
	private String appLaunchURL = "";
	private String localizedAppName = "";

	/**
	 * Private, so instances without a package name and key come only from parseFromString.
	 */
	private AppInfo() {
	}

	public AppInfo(String packageName, String publicKey) {
		this.packageName = packageName;
		this.publicKey = publicKey;
	}

	/**
	 * Example: {"packageName":"a.b"} yields packageName "a.b" and "" for the other four fields.
	 */
	public static AppInfo parseFromString(String appInfo) {
		JSONObject jsonObj = Utility.jsonSafeGetObject(appInfo, null);
		AppInfo ret = null;
		if (jsonObj != null) {
			ret = new AppInfo();
			ret.packageName = Utility.jsonSafeGetString(jsonObj, "packageName",
					"");
			ret.publicKey = Utility
					.jsonSafeGetString(jsonObj, "publicKey", "");
			ret.mimeType = Utility.jsonSafeGetString(jsonObj, "mimeType", "");
			ret.appLaunchURL = Utility.jsonSafeGetString(jsonObj,
					"appLaunchURL", "");
			ret.localizedAppName = Utility.jsonSafeGetString(jsonObj,
					"localizedAppName", "");
		}
		return ret;
	}

	/**
	 * Writes all five fields, quoted and escaped as JSON strings, under the same keys that
	 * parseFromString reads; a null field set through a setter comes out as "".
	 */
	public String getAllAppInfoString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{\"packageName\":" + JSONObject.quote(packageName) + ",");
		buffer.append("\"publicKey\":" + JSONObject.quote(publicKey) + ",");
		buffer.append("\"mimeType\":" + JSONObject.quote(mimeType) + ",");
		buffer.append("\"appLaunchURL\":" + JSONObject.quote(appLaunchURL) + ",");
		buffer.append("\"localizedAppName\":" + JSONObject.quote(localizedAppName) + "}");
		return buffer.toString();
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getAppLaunchURL() {
		return appLaunchURL;
	}

	public void setAppLaunchURL(String appLaunchURL) {
		this.appLaunchURL = appLaunchURL;
	}

	public String getLocalizedAppName() {
		return localizedAppName;
	}

	public void setLocalizedAppName(String localizedAppName) {
		this.localizedAppName = localizedAppName;
	}
}
