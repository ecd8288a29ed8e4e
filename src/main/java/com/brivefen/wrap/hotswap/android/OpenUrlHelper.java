/*
 * An activity lets the user choose which app from a directory receives a shared document, then
 * finishes the intercepted start call. showOpenUrlList packs the intent, the start method's name
 * and its arguments into an OpenUrlInfo parcel and starts this activity. It parks any Fragment in
 * a static field, which onCreate moves into the instance. onCreate fetches an encrypted app
 * directory from a content provider and lists the resolving activities whose package appears in
 * it, or sends at once when exactly one matches. sendIntent stamps each Intent argument with a
 * signed marker and an explicit component, then replays the call through invokeOrigMethod, which
 * finishes the activity.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivefen.wrap.AppInfo;
import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.WarningActivity;
import com.brivefen.wrap.assertion.KeyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenUrlHelper extends Activity {

	public final static String DOC_SHARE_MSG = "brivefen_doc_share";
	public final static String DOC_SHARE_MSG_VALUE = "brivefen_doc_share_value";

	private static final String TAG = "OpenUrlHelper";
	private static final String TAG_APPLIST = "applist";
	private static final String TAG_ENTAPPLIST = "entapplist";
	/**
	 * Set by showOpenUrlList only when a fragment is given, and cleared by the next onCreate,
	 * which keeps it in mFragment for startActivityFromFragment.
	 */
	private static Fragment mFragmentStatic = null;
	private Fragment mFragment = null;

	private static final String OpenUrlInfoStr = "DocShareInfoStr";

	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context, such as the application context.
	 */
	public static Intent getIntentForWarning(Context ctx) {
		Intent intent = new Intent();
		intent.setClass(ctx, WarningActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Returns null for a null or empty package list. Otherwise each resolving activity whose
	 * package is in pkgNames adds one entry, either "label  ShortClass" or "package:fullClass".
	 * For example, com.ex.viewer.ViewActivity labelled Viewer gives "Viewer  ViewActivity" or
	 * "com.ex.viewer:com.ex.viewer.ViewActivity". Two calls with the same intent and packages
	 * yield lists in the same order, and onCreate relies on that to pair labels with component
	 * names.
	 */
	private static List<String> getOpenInAppList(Activity activity, boolean isGetLabel, Intent intent,
			List<String> pkgNames) {
		if (pkgNames == null || pkgNames.isEmpty()) {
			return null;
		}
		List<String> openInAppList = new ArrayList<String>();
		PackageManager mPm;
		mPm = activity.getPackageManager();
		// MATCH_DEFAULT_ONLY returns only activities that declare CATEGORY_DEFAULT, which implicit
		// starts require.
		List<ResolveInfo> rList = mPm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);/*
																						 * only
																						 * handle
																						 * implicit
																						 * intent
																						 */
		if (rList != null && rList.size() > 0) {
			for (int i = 0; i < rList.size(); i++) {
				ResolveInfo info = rList.get(i);
				String pkgName = info.activityInfo.packageName;
				if (pkgNames.contains(pkgName)) {
					String className = info.activityInfo.name;
					if (isGetLabel)
						openInAppList.add(info.activityInfo.applicationInfo.loadLabel(mPm).toString() + "  "
								+ className.substring(className.lastIndexOf(".") + 1));
					else
						openInAppList.add(info.activityInfo.packageName + ":" + className);
				}
			}
		}
		return openInAppList;
	}

	/**
	 * Dispatches by method name and argument shape. The trailing Bundle is used only when the
	 * array has exactly one more element and that element is a Bundle. startActivityFromFragment
	 * also needs a non-null fragment. If no branch matches, nothing is started.
	 */
	private static void invokeOrigMethod(Activity activity, String targetMethod, Object[] docShareParams,
			Fragment fragmentActivity) throws IntentSender.SendIntentException {

		if (targetMethod.equals("startActivity") && docShareParams.length >= 1 && docShareParams[0] instanceof Intent) {
			if (docShareParams.length == 2 && docShareParams[1] != null && docShareParams[1] instanceof Bundle)
				activity.startActivity((Intent) docShareParams[0], (Bundle) docShareParams[1]);
			else
				activity.startActivity((Intent) docShareParams[0]);
		}
		if (targetMethod.equals("startActivityForResult") && docShareParams.length >= 2
				&& docShareParams[0] instanceof Intent && docShareParams[1] instanceof Integer) {
			if (docShareParams.length == 3 && docShareParams[2] != null && docShareParams[2] instanceof Bundle)
				activity.startActivityForResult((Intent) docShareParams[0], (Integer) docShareParams[1],
						(Bundle) docShareParams[2]);
			else
				activity.startActivityForResult((Intent) docShareParams[0], (Integer) docShareParams[1]);
		}
		if (targetMethod.equals("startActivityIfNeeded") && docShareParams.length == 2
				&& docShareParams[0] instanceof Intent && docShareParams[1] instanceof Integer) {
			activity.startActivityIfNeeded((Intent) docShareParams[0], (Integer) docShareParams[1]);
		}
		if (targetMethod.equals("startActivityFromFragment") && fragmentActivity != null && docShareParams.length >= 2
				&& docShareParams[0] instanceof Intent && docShareParams[1] instanceof Integer) {
			if (docShareParams.length == 3 && docShareParams[2] != null && docShareParams[2] instanceof Bundle)
				activity.startActivityFromFragment(fragmentActivity, (Intent) docShareParams[0],
						(Integer) docShareParams[1], (Bundle) docShareParams[2]);
			else
				activity.startActivityFromFragment(fragmentActivity, (Intent) docShareParams[0],
						(Integer) docShareParams[1]);
		}

		// Runs whether or not a start happened, so this chooser always closes after a send.
		activity.finish();
	}

	/**
	 * With nothing to pick, OK closes the chooser, and the original start call is never replayed.
	 */
	private void notifyUserNoProperAppList() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(Utility.getString("doc_share_noAppList"))
				.setPositiveButton(Utility.getString("doc_share_ok"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Moves the parked fragment into this instance and clears the static, so a later launch
		// without a fragment does not reuse it.
		if (mFragmentStatic != null) {
			/* mFragmentStatic must be destroyed ASAP */
			mFragment = mFragmentStatic;
			mFragmentStatic = null;
		}
		Intent intent = this.getIntent();
		// Requires the OpenUrlInfo extra that showOpenUrlList adds.
		OpenUrlInfo info = intent.getParcelableExtra(OpenUrlInfoStr);
		final Intent docShareIntent = info.docShareIntent;
		final Object[] docShareParams = info.docShareParams;
		final String docShareMethodName = info.docShareMethodName;

		final List<String> pkgNames = getAllPackageNamesFromDirectory(); /*
																		 * get
																		 * package
																		 * name
																		 * list
																		 * from
																		 * content
																		 * provider
																		 */
		final List<String> list = getOpenInAppList(this, false, docShareIntent, pkgNames);
		if (list == null || list.isEmpty()) {
			notifyUserNoProperAppList();
		} else {
			// Second pass for display labels, in the same order as list.
			final List<String> appNamelist = getOpenInAppList(this, true, docShareIntent, pkgNames);

			final ListView listView = new ListView(this);
			LinearLayout view = new LinearLayout(this);
			view.setOrientation(LinearLayout.VERTICAL);
			final TextView tv = new TextView(this);
			tv.setText(Utility.getString("doc_share_title"));
			tv.setGravity(Gravity.CENTER);
			tv.setHeight(120);
			tv.setTextSize(20);
			view.addView(tv);
			// The header occupies adapter position 0, so item positions are one higher than
			// indexes into list and appNamelist.
			listView.addHeaderView(view);
			listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1,
					appNamelist));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					// Example: a tap at position 2 selects list.get(1). The send happens only
					// after the user confirms; cancel just closes the dialog.
					if (position != 0) { // is not header
						final String compName = list.get(position - 1);
						AlertDialog.Builder dialog = new AlertDialog.Builder(OpenUrlHelper.this);
						dialog.setMessage(appNamelist.get(position - 1))
								.setPositiveButton(Utility.getString("doc_share_ok"), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										sendIntent(docShareParams, docShareMethodName, compName);
									}
								}).setNegativeButton(Utility.getString("doc_share_cancel"), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
					}
				}
			});
			setContentView(listView);

			// With exactly one candidate the send happens at once. invokeOrigMethod then finishes
			// the activity just set up.
			if (list.size() == 1) { // auto send
				String compName = list.get(0);
				sendIntent(docShareParams, docShareMethodName, compName);
			}
		}
	}

	/**
	 * compName has the form "package:class" from getOpenInAppList. Only the Intent objects in
	 * docShareParams are changed and sent, not info.docShareIntent. Each one gets the signed
	 * DOC_SHARE_MSG_VALUE under DOC_SHARE_MSG and an explicit component, so the receiving app is
	 * fixed to the chosen one.
	 */
	private void sendIntent(Object[] docShareParams, String docShareMethodName, String compName) {
		String appName = compName.split(":")[0];
		String className = compName.split(":")[1];
		for (int i = 0; i < docShareParams.length; i++) {
			if (docShareParams[i] instanceof Intent) {
				Intent intent = (Intent) docShareParams[i];
				String encrytMsg = NativeUtility.pkcs7Sign(DOC_SHARE_MSG_VALUE, KeyManager.getPrivateKey(),
						KeyManager.getCert());
				intent.putExtra(DOC_SHARE_MSG, encrytMsg);
				intent.setComponent(new ComponentName(appName, className));
			}
		}
		try {
			invokeOrigMethod(OpenUrlHelper.this, docShareMethodName, docShareParams, mFragment);
		} catch (IntentSender.SendIntentException e) {
			CCAPI.v(TAG, "It is the SendIntentException: " + e.toString());
		}
	}

	/**
	 * Queries the directory provider of the baked-in package for this app's entry. The result is
	 * an immutable empty list when the cursor is null, an empty list when no directory string is
	 * found, and otherwise the fixed-size list from Arrays.asList.
	 */
	private List<String> getAllPackageNamesFromDirectory() {
		List<String> ret = new ArrayList<String>();
		String URL = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/"
				+ Auth.getApplicationContext().getPackageName() + ";isAlive";
		Uri authFileUri = Uri.parse(URL);
		Cursor result = Auth.getApplicationContext().getContentResolver().query(authFileUri, null, null, null, null);
		if (result == null) {
			return Collections.emptyList();
		}
		String directory = null;
		// The directory is read from column 0 of the second row; with fewer than two rows it stays
		// null and the list stays empty.
		if (result.moveToNext() && result.moveToNext()) {
			directory = result.getString(0);
		}
		if (!TextUtils.isEmpty(directory)) {
			// The signature is verified with the ADA certificate before the payload is decrypted
			// with this app's private key.
			directory = NativeUtility.pkcs7Verify(directory, KeyManager.getADACert());
			directory = NativeUtility.pkcs7MsgDecrypt(directory, KeyManager.getPrivateKey());
			// String.split drops trailing empty strings, so the trailing comma from
			// getAllAppInfoFromDirectory adds no empty name.
			String[] pkgNames = getAllAppInfoFromDirectory(directory).split(",");
			if (pkgNames != null && pkgNames.length > 0) {
				CCAPI.d(TAG, "app list is not empty");
				ret = Arrays.asList(pkgNames);
			}
		}
		result.close();
		return ret;
	}

	/**
	 * Parses the JSON directory and collects package names from the applist and entapplist arrays.
	 * Each array is keyed in its own map, so duplicates within one array collapse, and names
	 * follow HashMap iteration order. Each name is followed by a comma. Example: applist a, b and
	 * entapplist b give "a,b,b," or "b,a,b,", since a package in both arrays appears twice.
	 */
	String getAllAppInfoFromDirectory(String dir) {
		HashMap<String, AppInfo> appInfoMap = new HashMap<String, AppInfo>();
		HashMap<String, AppInfo> entAppInfoMap = new HashMap<String, AppInfo>();
		JSONObject dirJson = Utility.jsonSafeGetObject(dir, null);
		JSONArray arr = Utility.jsonSafeGetArray(dirJson, TAG_APPLIST, null);
		if (arr != null) {
			appInfoMap.clear();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject data = (JSONObject) Utility.jsonSafeGetObject(arr, i, null);
				AppInfo appInfo = AppInfo.parseFromString(data.toString());
				appInfoMap.put(appInfo.getPackageName(), appInfo);
			}
		}
		arr = Utility.jsonSafeGetArray(dirJson, TAG_ENTAPPLIST, null);
		if (arr != null) {
			entAppInfoMap.clear();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject data = (JSONObject) Utility.jsonSafeGetObject(arr, i, null);
				AppInfo appInfo = AppInfo.parseFromString(data.toString());
				entAppInfoMap.put(appInfo.getPackageName(), appInfo);
			}
		}
		StringBuffer sb = new StringBuffer();
		Iterator<String> it = appInfoMap.keySet().iterator();
		String packName;
		while (it.hasNext()) {
			packName = it.next();
			sb.append(packName);
			sb.append(",");
		}
		it = entAppInfoMap.keySet().iterator();
		while (it.hasNext()) {
			packName = it.next();
			sb.append(packName);
			sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Runs from any context. The fragment cannot go into the parcel, so it travels through the
	 * static field instead.
	 */
	public static void showOpenUrlList(Context ctx, Intent docShareIntent, String docShareMethodName,
			Object[] docShareParams, Fragment fragmentActivity) {
		Intent i = new Intent(ctx, OpenUrlHelper.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle b = new Bundle();
		b.putParcelable(OpenUrlInfoStr, new OpenUrlInfo(docShareIntent, docShareMethodName, docShareParams));
		i.putExtras(b);
		if (fragmentActivity != null)
			mFragmentStatic = fragmentActivity;
		ctx.startActivity(i);
	}

	/**
	 * The Parcel constructor must read the fields in the same order that writeToParcel writes
	 * them. This class's loader is used so the nested Intent and the array elements can be
	 * unparcelled.
	 */
	private static class OpenUrlInfo implements Parcelable {

		public static final Creator<OpenUrlInfo> CREATOR = new Creator<OpenUrlInfo>() {
			@Override
			public OpenUrlInfo createFromParcel(Parcel in) {
				return new OpenUrlInfo(in);
			}

			@Override
			public OpenUrlInfo[] newArray(int size) {
				return new OpenUrlInfo[size];
			}
		};

		public Intent docShareIntent = null;
		public String docShareMethodName = null;
		public Object[] docShareParams = null;

		public OpenUrlInfo(Intent intent, String method, Object[] params) {
			this.docShareIntent = intent;
			this.docShareMethodName = method;
			this.docShareParams = params;
		}

		public OpenUrlInfo(Parcel in) {
			docShareIntent = in.readParcelable(OpenUrlInfo.class.getClassLoader());
			docShareMethodName = in.readString();
			docShareParams = in.readArray(OpenUrlInfo.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// PARCELABLE_WRITE_RETURN_VALUE is passed on to the Intent's own writeToParcel.
			dest.writeParcelable(docShareIntent, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			dest.writeString(docShareMethodName);
			dest.writeArray(docShareParams);
		}

	}
}
