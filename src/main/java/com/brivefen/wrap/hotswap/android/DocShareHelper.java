/*
 * Lets a wrapped app hand a document or share request only to apps named in a signed, encrypted
 * directory fetched from a content provider. showDocShareList packs the intercepted start call
 * (method name, intent, request code, options) into extras and launches this activity. onCreate
 * unpacks them, maps the document's MIME type or file extension to "symc-" prefixed types through
 * two JSON asset tables, and asks the package manager which directory apps can take the intent.
 * The user picks one from a list, or the only match is used at once, and sendIntent makes the
 * intent explicit, attaches a PKCS7-signed marker and replays the original call through
 * invokeOrigMethod, which finishes the activity. Static fields carry the caller's fragment from
 * the launcher to onCreate, and carry the per-row wrapped types from list building to the click
 * handler.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocShareHelper extends Activity {

    /**
     * Wrapped types for the request being handled, set by onCreate before the app lists are built.
     */
    private static List<String> symcDocTypeList = null;
    /**
     * Keyed by MIME type; only the presence of an array under a type is tested. Both tables load
     * once at class initialisation, which needs Auth's application context to exist by then; a
     * read or parse failure leaves the field null.
     */
    private static JSONObject typeShiftMapME = loadTypeShiftFile("typeShiftME.json");
    /**
     * Keyed by file extension, each value an array of MIME types that are all prefixed and tried
     * when the intent's own type isn't in the ME table.
     */
    private static JSONObject typeShiftMapEM = loadTypeShiftFile("typeShiftEM.json");
    /**
     * Row of the last tapped app, counting the list header as row 0, so DocShareItemClickList is
     * read at this value minus one.
     */
    private static int DocShareItemClickIndex = -1;
    /**
     * Wrapped MIME type for each row, in the same order as the lists getOpenInAppList returns;
     * replaced with a new empty list on every list-building call.
     */
    private static List<String> DocShareItemClickList = null;
    private static final List<String> ACTIONS_WITHOUT_TYPE_SHIFT = new ArrayList<String>();
    static {
        // Actions resolved with the intent exactly as given, skipping the type table lookup and
        // the per-row type.
        ACTIONS_WITHOUT_TYPE_SHIFT.add(Intent.ACTION_SEND);
        ACTIONS_WITHOUT_TYPE_SHIFT.add(Intent.ACTION_SENDTO);
        ACTIONS_WITHOUT_TYPE_SHIFT.add(Intent.ACTION_SEND_MULTIPLE);
    }
    /**
     * Extra keys used by showDocShareList to pass the intercepted call to onCreate.
     */
    private static final String DOC_SHARE_PARAM_INTENT = "brivefen_doc_share_param_intent";
    private static final String DOC_SHARE_PARAM_REQUESTCODE = "brivefen_doc_share_param_requestcode";
    private static final String DOC_SHARE_PARAM_METHODNAME = "brivefen_doc_share_param_methodname";
    private static final String DOC_SHARE_PARAM_OPTIONS = "brivefen_doc_share_param_options";
    
    private static final String TAG = "DocShareHelper";
    /**
     * Fragments can't travel in Intent extras, so showDocShareList parks the caller's fragment
     * here and onCreate moves it into mFragment and clears this slot.
     */
    private static Fragment mFragmentStatic = null;
    private Fragment mFragment = null;
    
    private static final String TAG_APPLIST = "applist";
    private static final String TAG_ENTAPPLIST = "entapplist";
    private static final String TAG_PKG_NAME = "packageName";
    
    
    /**
     * Extra key and value of the signed marker that sendIntent adds to each forwarded intent.
     */
    public static final String DOC_SHARE_MSG = "brivefen_doc_share";
    public static final String DOC_SHARE_MSG_VALUE = "brivefen_doc_share_value";
    /**
     * Inserted right after the slash of a MIME type by addWrapMineType.
     */
    public static final String BRIVEFEN_WRAP_MINETYPE_HEAD = "symc-";
    
    /**
     * Returns true when the component's package appears under packageName in either the applist or
     * the entapplist array of the directory; a null component, an empty package or an unreadable
     * directory give false. Each call fetches, verifies and decrypts the directory anew.
     */
    public static boolean isWorkspaceApp(ComponentName componentName) {
        if(componentName ==null || TextUtils.isEmpty(componentName.getPackageName())) {
            return false;
        }
        JSONObject directoryJson = getDirectoryData();
        if (directoryJson != null) {
            JSONArray appArr = Utility.jsonSafeGetArray(directoryJson, TAG_APPLIST, null);
            if( appArr !=null && appArr.length() >0) {
                for (int i = 0; i < appArr.length(); i++) {
                    String packageName = Utility.jsonSafeGetString(
                            (JSONObject) Utility.jsonSafeGetObject(appArr, i, null), TAG_PKG_NAME, null);
                    // Only non-empty names can match, so entries lacking packageName are skipped.
                    if ((!TextUtils.isEmpty(packageName)) && packageName.equals(componentName.getPackageName())) {
                        return true;
                    }
                }
    
            }
            
            JSONArray entappArr = Utility.jsonSafeGetArray(directoryJson, TAG_ENTAPPLIST, null);
            if( entappArr !=null && entappArr.length() >0) {
                for (int i = 0; i < entappArr.length(); i++) {
                    String packageName = Utility.jsonSafeGetString(
                            (JSONObject) Utility.jsonSafeGetObject(entappArr, i, null), TAG_PKG_NAME, null);
                    if ((!TextUtils.isEmpty(packageName)) && packageName.equals(componentName.getPackageName())) {
                        return true;
                    }
                }
    
            }
            
        } 
        return false;
    }
    
    /**
     * Reads the directory JSON from the provider of the baked-in ADA package, checking its PKCS7
     * signature with the ADA certificate and then decrypting it with this app's private key. An
     * empty result at any stage, or an exception, yields null, and the cursor is closed in
     * finally.
     */
    public static JSONObject getDirectoryData() {
        JSONObject directoryJson = null;
        Cursor result = null;
        try{
            // The path ends in this app's package name plus ";isAlive";
            // getAllPackageNamesFromDirectory builds the same URI.
            String path = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/"
                    + Auth.getApplicationContext().getPackageName() + ";isAlive";
            Uri authFileUri = Uri.parse(path);
            result = Auth.getApplicationContext().getContentResolver().query(authFileUri, null, null, null, null);
            
            if (result != null) {
                // Cursor.move is relative and the cursor starts before the first row at -1, so an
                // offset of 2 lands on position 1, the second row, matching the two moveToNext
                // calls in getAllPackageNamesFromDirectory.
                int directoryRow = 2;
    
                if (!result.move(directoryRow)) {
                    CCAPI.e(TAG, "Failed to query directory data from ACA!");
                }
            }
            String DirectoryStr = result.getString(0);
            if (TextUtils.isEmpty(DirectoryStr)) {
                CCAPI.e(TAG,"No data returned ACA!");
                return directoryJson;
            } else {
                // Verification comes before decryption; each step's output feeds the next and an
                // empty result stops the chain.
                DirectoryStr = NativeUtility.pkcs7Verify(DirectoryStr, KeyManager.getADACert());
                if (TextUtils.isEmpty(DirectoryStr)) {
                    CCAPI.e(TAG,"Directory data is not PKCS7 valid!");
                    return directoryJson;
                } else {
                    DirectoryStr = NativeUtility.pkcs7MsgDecrypt(DirectoryStr, KeyManager.getPrivateKey());
                    if (TextUtils.isEmpty(DirectoryStr)) {
                        CCAPI.e(TAG,"Failed to decrypt directory data!");
                        return directoryJson;
                    } else {
                        return Utility.jsonSafeGetObject(DirectoryStr, null);
                    }
                }
            }
        } catch(Exception e) {
            CCAPI.e(TAG,"Failed to get directory data!",e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return directoryJson;
    }


    /**
     * Reads an asset text file line by line into one string and parses it as a JSON object;
     * returns null, after logging, if the asset can't be opened or read or isn't valid JSON.
     */
    public static JSONObject loadTypeShiftFile(String filename) {
        JSONObject obj = null;

        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = Auth.getApplicationContext().getAssets().open(filename);
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            obj = new JSONObject(sb.toString());
        } catch (IOException e) {
            CCAPI.e(TAG, "IOException : " + e);
        } catch (JSONException e) {
            CCAPI.e(TAG, "JSONException : " + e);
        } finally {
            // Closes both streams whether reading succeeded or not.
            Utility.closeStream(is, reader);
        }
        return obj;
    }

    /**
     * Example: "application/pdf" becomes "application/symc-pdf". With no slash, indexOf gives -1,
     * so the prefix goes at position 0 and "text" becomes "symc-text".
     */
    public static String addWrapMineType(String mType) {
        StringBuilder builder = new StringBuilder(mType);
        int index = mType.indexOf("/");
        builder.insert(index+1, BRIVEFEN_WRAP_MINETYPE_HEAD);
        return builder.toString();
    }
    
    /**
     * A type listed in the ME table yields just that type, prefixed. Otherwise the text after the
     * last dot of the data string is looked up in the EM table and every type in its array is
     * prefixed. Returns null when there is no data string, no array for the extension, or an array
     * entry can't be read as a string.
     */
    public static List<String> getSymcDocType(Intent intent) {
        List<String> symcDocTypeList = new ArrayList<String>();
        String mType = intent.getType();

        if (Utility.jsonSafeGetArray(typeShiftMapME, mType, null) != null) {
            symcDocTypeList.add(addWrapMineType(mType));
        } else {
            String content = intent.getDataString();
            String extention = null;
            if (content != null) {
                extention = content.substring(content.lastIndexOf(".") + 1);
            } else {
                return null;
            }

            // The lookup inside doesn't depend on i, so when the table has entries the first pass
            // settles the result; an empty table skips the loop and returns null.
            for (int i = 0; i < typeShiftMapEM.length(); i++) {
                JSONArray DocTypeArray = null;
                DocTypeArray = Utility.jsonSafeGetArray(typeShiftMapEM, extention, null);
                if (DocTypeArray != null) {
                    try {
                        for (int j = 0; j < DocTypeArray.length(); j++) {
                            symcDocTypeList.add(addWrapMineType(DocTypeArray.getString(j)));
                        }
                        return symcDocTypeList;
                    } catch (JSONException ex) {
                        CCAPI.d(TAG, "DocShareHelper create JSONException ");
                        return null;
                    }
                }

            }
            // no wrapped type is known for this extension
            return null;
        }
        return symcDocTypeList;
    }

    /**
     * Builds an intent for WarningActivity; NEW_TASK lets a non-activity context start it.
     */
    public static Intent getIntentForWarning(Context ctx) {
        Intent i = new Intent();
        i.setClass(ctx, WarningActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Resolves the intent once per wrapped type and keeps activities whose package is in the
     * directory list. Each kept activity adds one entry and records its type in
     * DocShareItemClickList at the same position, so an activity matching two types appears twice.
     * With isGetLabel false an entry is "package:activityClass", which sendIntent splits; with
     * true it is the app label, two spaces and the activity's simple class name, for display.
     * Returns null for a null or empty package list.
     */
    private static ArrayList<String> getOpenInAppList(Activity context, boolean isGetLabel,
            List<String> publicFileType, Intent intent, List<String> entPackageNameList) {
        if ((entPackageNameList == null) || entPackageNameList.isEmpty()) {
            return null;
        }
        Uri uri = intent.getData();
        ArrayList<String> entAppInfoLsit = new ArrayList<String>();
        PackageManager mPm = context.getPackageManager();
        DocShareItemClickList = new ArrayList<String>();
        for (int j = 0; j < publicFileType.size(); j++) {
            // Sets the type on the caller's intent itself, so after the loop it carries the last
            // type tried; sendIntent sets the chosen type again before sending.
            intent.setDataAndType(uri, publicFileType.get(j));
            List<ResolveInfo> rList = mPm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (rList != null && rList.size() > 0) {
                for (int i = 0; i < rList.size(); i++) {
                    ResolveInfo info = rList.get(i);
                    if (entPackageNameList.contains(info.activityInfo.packageName)) {
                        DocShareItemClickList.add(publicFileType.get(j));
                        String activityName = info.activityInfo.name;
                        if (isGetLabel) {
                            entAppInfoLsit.add(info.activityInfo.applicationInfo.loadLabel(mPm).toString() + "  "
                                    + activityName.substring(activityName.lastIndexOf(".") + 1));
                        } else {
                            entAppInfoLsit.add(info.activityInfo.packageName + ":" + activityName);
                        }
                    }
                }
            }
        }
        
        return entAppInfoLsit;
    }

    /**
     * Resolves the intent once with its own type, for the send actions, keeping directory packages
     * in the same entry formats as getOpenInAppList. DocShareItemClickList is left empty because
     * sendIntent gets no type for these actions.
     */
    private static ArrayList<String> getSendToAppList(Activity context, boolean isGetLabel, Intent intent,
            List<String> authList) {
        if ((authList == null) || authList.isEmpty()) {
            return null;
        }
        ArrayList<String> entAppInfoLsit = new ArrayList<String>();
        PackageManager mPm = context.getPackageManager();
        DocShareItemClickList = new ArrayList<String>();
        
        List<ResolveInfo> rList = mPm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (rList != null && rList.size() > 0) {
            for (int i = 0; i < rList.size(); i++) {
                ResolveInfo info = rList.get(i);
                if (authList.contains(info.activityInfo.packageName)) {
                    String activityName = info.activityInfo.name;
                    if (isGetLabel) {
                        entAppInfoLsit.add(info.activityInfo.applicationInfo.loadLabel(mPm).toString() + "  "
                                + activityName.substring(activityName.lastIndexOf(".") + 1));
                    } else {
                        entAppInfoLsit.add(info.activityInfo.packageName + ":" + activityName);
                    }
                }
            }
        }
        
        return entAppInfoLsit;
    }
    
    /**
     * Replays the intercepted call by method name, checking the argument shapes getParamsArray
     * produces: intent first, then request code, then options. A name that matches no branch, or
     * arguments of another shape, start nothing; after the branches the activity is finished.
     */
    private static void invokeOrigMethod(Activity activity, String methodName, Object[] params, Fragment fragment)
            throws IntentSender.SendIntentException {

        if (methodName.equals("startActivity") && params.length >= 1 && params[0] instanceof Intent) {
            if (params.length == 2 && params[1] != null && params[1] instanceof Bundle)
                activity.startActivity((Intent) params[0], (Bundle) params[1]);
            else activity.startActivity((Intent) params[0]);
        }
        if (methodName.equals("startActivityForResult") && params.length >= 2 && params[0] instanceof Intent && params[1] instanceof Integer) {
            if (params.length == 3 && params[2] != null && params[2] instanceof Bundle)
                activity.startActivityForResult((Intent) params[0], ((Integer)params[1]).intValue(), (Bundle) params[2]);
            else activity.startActivityForResult((Intent) params[0], ((Integer)params[1]).intValue());
        }
        // Only the two-argument form is replayed; with options present the array has three entries
        // and this branch is skipped.
        if (methodName.equals("startActivityIfNeeded") && params.length == 2 && params[0] instanceof Intent && params[1] instanceof Integer) {
                activity.startActivityIfNeeded((Intent) params[0], ((Integer)params[1]).intValue());
        }
        // Needs the fragment carried over from showDocShareList through mFragmentStatic.
        if (methodName.equals("startActivityFromFragment") && fragment != null && params.length >= 2 &&  params[0] instanceof Intent && params[1] instanceof Integer) {
            if (params.length == 3 && params[2] != null && params[2] instanceof Bundle)
                activity.startActivityFromFragment(fragment, (Intent) params[0], ((Integer)params[1]).intValue(), (Bundle) params[2]);
            else activity.startActivityFromFragment(fragment, (Intent) params[0], ((Integer)params[1]).intValue());
        }
        activity.finish();
    }
    
    /**
     * Tells the user no allowed app can take the document; OK closes the dialog and finishes this
     * activity, returning control to the caller.
     */
    private void notifyUserNoProperAppList() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(Utility.getString("doc_share_noAppList"))
                .setPositiveButton(Utility.getString("doc_share_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        dialoginterface.dismiss();
                        DocShareHelper.this.finish();
                    }
                }).create().show();
    }
    
    /**
     * Chooses between the no-app dialog, an immediate send when exactly one app matches, and a
     * picker list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Takes over the fragment parked by showDocShareList and clears the static so a later
        // launch without a fragment doesn't reuse it.
        if (mFragmentStatic != null) {
            mFragment = mFragmentStatic;
            mFragmentStatic = null;
        }
        
        Intent i = getIntent();
        final Intent docShareIntent = i.getParcelableExtra(DOC_SHARE_PARAM_INTENT);
        final String docShareMethodName = i.getStringExtra(DOC_SHARE_PARAM_METHODNAME);
        final Object[] docShareParams = getParamsArray(i);
        
        symcDocTypeList = getSymcDocType(docShareIntent);
        // Non-send actions need a wrapped type; without one nothing can be resolved, so the user
        // is told straight away.
        if ((!ACTIONS_WITHOUT_TYPE_SHIFT.contains(docShareIntent.getAction())) && symcDocTypeList == null) {
            notifyUserNoProperAppList();
        } else {
            List<String> entPackageNameList = getAllPackageNamesFromDirectory();
            final ArrayList<String> list;
            if (ACTIONS_WITHOUT_TYPE_SHIFT.contains(docShareIntent.getAction())) {
                // This first pass builds the "package:class" targets; the second pass below builds
                // display labels for the same rows in the same order. The second open-in call also
                // rebuilds DocShareItemClickList, which the click handler reads.
                list = getSendToAppList(this, false, docShareIntent, entPackageNameList);
            } else {
                list = getOpenInAppList(this, false, symcDocTypeList, docShareIntent, entPackageNameList);
            }

            if (list == null || list.isEmpty()) {
                notifyUserNoProperAppList();

            } else {
                // The header takes list position 0, so each app row's position is one more than
                // its index in list and appNamelist.
                ListView listView = new ListView(this);
                LinearLayout headerView = new LinearLayout(this);
                headerView.setOrientation(LinearLayout.VERTICAL);
                TextView headText = new TextView(this);
                headText.setText(Utility.getString("doc_share_title"));
                headText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                headText.setHeight(120);
                headText.setTextSize(20);
                headerView.addView(headText);

                listView.addHeaderView(headerView);
                final ArrayList<String> appNamelist;
                if (ACTIONS_WITHOUT_TYPE_SHIFT.contains(docShareIntent.getAction())) {
                    appNamelist = getSendToAppList(this, true, docShareIntent, entPackageNameList);
                } else {
                    appNamelist = getOpenInAppList(this, true, symcDocTypeList, docShareIntent, entPackageNameList);
                }

                listView.setAdapter(new ArrayAdapter<String>(this,
                        android.R.layout.simple_expandable_list_item_1, appNamelist));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        // position 0 is the header
                        if (index == 0) {
                            return;
                        }
                        // Example: tapping the first app gives index 1, so list.get(0) and, for
                        // open-in actions, DocShareItemClickList.get(0).
                        final String compName = list.get(index - 1);
                        DocShareItemClickIndex = index;
                        AlertDialog.Builder dialog = new AlertDialog.Builder(DocShareHelper.this);
                        dialog.setMessage(appNamelist.get(index - 1))
                                .setPositiveButton(Utility.getString("doc_share_ok"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        if (ACTIONS_WITHOUT_TYPE_SHIFT.contains(docShareIntent.getAction())) {
                                            sendIntent(docShareParams, docShareMethodName, compName, null);
                                        } else {
                                            sendIntent(docShareParams, docShareMethodName, compName, DocShareItemClickList.get(DocShareItemClickIndex - 1));
                                        }
                                    }
                                }).setNegativeButton(Utility.getString("doc_share_cancel"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        dialoginterface.dismiss();
                                    }
                                }).create().show();
                    }
                });
                DocShareHelper.this.setContentView(listView);

                // With a single match the request is forwarded without waiting for a tap;
                // sendIntent ends by finishing the activity.
                if (list.size() == 1) {
                    final String compName = list.get(0);
                    if (ACTIONS_WITHOUT_TYPE_SHIFT.contains(docShareIntent.getAction())) {
                        sendIntent(docShareParams, docShareMethodName, compName, null);
                    } else {
                        sendIntent(docShareParams, docShareMethodName, compName, DocShareItemClickList.get(0));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the argument array in the fixed order invokeOrigMethod expects: intent, then the
     * request code if one was passed, then options if present. Example: an intent plus request
     * code 7 gives [intent, 7], which matches the startActivityForResult branch.
     */
    private Object[] getParamsArray(Intent i) {
        List<Object> list = new ArrayList<Object>();
        Intent intent = i.getParcelableExtra(DOC_SHARE_PARAM_INTENT);
        list.add(intent);
        if (i.hasExtra(DOC_SHARE_PARAM_REQUESTCODE)) {
            ArrayList<Integer> requestCodeList = i.getIntegerArrayListExtra(DOC_SHARE_PARAM_REQUESTCODE);
            // showDocShareList stores the code as a one-element list, so its first element is the
            // code.
            int requestCode = requestCodeList.get(0);
            list.add(requestCode);
        }
        Bundle options = i.getBundleExtra(DOC_SHARE_PARAM_OPTIONS);
        if (options != null) {
            list.add(options);
        }
        return list.toArray();
    }
    /**
     * compName is a "package:class" entry from the list builders;
     * "com.example.viewer:com.example.viewer.OpenActivity" splits into the package and class of
     * the explicit target. Each Intent in the array gets the chosen wrapped type when one is
     * given, a PKCS7 signature over DOC_SHARE_MSG_VALUE made with this app's key and certificate
     * under DOC_SHARE_MSG, and the component, before the original call is replayed. A
     * SendIntentException is logged, not rethrown.
     */
    private void sendIntent(Object[] docShareParams, String docShareMethodName, String compName, String publicFileType) {
        String appName = compName.split(":")[0];
        String className = compName.split(":")[1];
        for (int i = 0; i < docShareParams.length; i++) {
            if (docShareParams[i] instanceof Intent) {
                Intent intent = (Intent) docShareParams[i];
                // Send actions pass null here and keep the intent's own type.
                if (!TextUtils.isEmpty(publicFileType)) {
                    Uri uri = intent.getData();
                    intent.setDataAndType(uri, publicFileType);
                }
                String encrytMsg = NativeUtility.pkcs7Sign(DOC_SHARE_MSG_VALUE, KeyManager.getPrivateKey(),
                        KeyManager.getCert());
                intent.putExtra(DOC_SHARE_MSG, encrytMsg);
                intent.setComponent(new ComponentName(appName, className));
            }
        }
        try {
            invokeOrigMethod(this, docShareMethodName, docShareParams, mFragment);
        } catch (IntentSender.SendIntentException e) {
            CCAPI.v(TAG, "It is the SendIntentException: " + e.toString());
        }
    }

    /**
     * Fetches the directory through the same URI as getDirectoryData and returns the package names
     * of both app arrays. A null cursor gives an empty list, for which the list builders return
     * null, leading to the no-app dialog.
     */
    private List<String> getAllPackageNamesFromDirectory() {
        String DirectoryStr = null;
        List<String> ret = new ArrayList<String>();
        String path = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/"
                + Auth.getApplicationContext().getPackageName() + ";isAlive";
        Uri authFileUri = Uri.parse(path);
        Cursor result = Auth.getApplicationContext().getContentResolver().query(authFileUri, null, null, null, null);
        if (result == null) {
            return Collections.emptyList();
        }

        // the directory data is in the second row
        if (result.moveToNext() && result.moveToNext()) {
            DirectoryStr = result.getString(0);
        }
        if (!TextUtils.isEmpty(DirectoryStr)) {
            String verifiedStr = NativeUtility.pkcs7Verify(DirectoryStr, KeyManager.getADACert());
            String decryptedStr = NativeUtility.pkcs7MsgDecrypt(verifiedStr, KeyManager.getPrivateKey());
            String retValue = getAllAppInfoFromDirectory(decryptedStr);

            if (!TextUtils.isEmpty(retValue)) {
                // split drops trailing empty strings, so "a,b," yields ["a", "b"]. The list from
                // Arrays.asList has a fixed size.
                String[] pkgNames = retValue.split(",");
                if (pkgNames != null && pkgNames.length > 0) {
                    CCAPI.d(TAG, "app list is not empty");
                    ret = Arrays.asList(pkgNames);
                }
            }
        }
        result.close();
        return ret;
    }

    /**
     * Parses the decrypted directory JSON and joins the package names of applist and then
     * entapplist, each followed by a comma. Within one array duplicate packages collapse to the
     * last entry and HashMap order is unspecified; a package in both arrays appears twice.
     * Example: applist [a] and entapplist [b] give "a,b,"; neither array gives "".
     */
    String getAllAppInfoFromDirectory(final String dataDetected) {
        HashMap<String, AppInfo> appInfoMap = new HashMap<String, AppInfo>();
        HashMap<String, AppInfo> entAppInfoMap = new HashMap<String, AppInfo>();
        JSONObject dataJson = Utility.jsonSafeGetObject(dataDetected, null);
        JSONArray appArr = Utility.jsonSafeGetArray(dataJson, "applist", null);
        if (appArr != null) {
            appInfoMap.clear();
            for (int i = 0; i < appArr.length(); i++) {
                JSONObject appInfoJson = (JSONObject) Utility.jsonSafeGetObject(appArr, i, null);
                AppInfo appInfo = AppInfo.parseFromString(appInfoJson.toString());
                appInfoMap.put(appInfo.getPackageName(), appInfo);
            }
        }

        JSONArray entappArr = Utility.jsonSafeGetArray(dataJson, "entapplist", null);

        if (entappArr != null) {
            entAppInfoMap.clear();
            for (int i = 0; i < entappArr.length(); i++) {
                JSONObject appInfoJson = (JSONObject) Utility.jsonSafeGetObject(entappArr, i, null);
                AppInfo appInfo = AppInfo.parseFromString(appInfoJson.toString());
                entAppInfoMap.put(appInfo.getPackageName(), appInfo);
            }
        }
        StringBuffer sb = new StringBuffer();
        Iterator<String> itr = appInfoMap.keySet().iterator();
        String packName = null;
        while (itr.hasNext()) {
            packName = itr.next();
            sb.append(packName);
            sb.append(",");
        }

        itr = entAppInfoMap.keySet().iterator();
        while (itr.hasNext()) {
            packName = itr.next();
            sb.append(packName);
            sb.append(",");
        }
        return sb.toString();

    }


    /**
     * Used in place of the intercepted start call: packs the method name and each argument, sorted
     * by its type, into extras and starts this activity. When params holds more than one Intent or
     * Integer, the last one wins.
     */
    public static void showDocShareList(Context ctx, Intent intent, String methodName, Object[] params, Fragment fragment) {
        Intent i = new Intent(ctx, DocShareHelper.class);
        // Needed because ctx may be a non-activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();
        b.putString(DOC_SHARE_PARAM_METHODNAME, methodName);
        for (Object object : params) {
            if (object instanceof Intent) {
                Intent realIntent = Utility.getRealIntentFromChooser((Intent)object);
                // Clearing package and component removes any explicit target, so
                // queryIntentActivities in the list builders returns every activity that matches
                // the action, data and type.
                realIntent.setPackage(null);
                realIntent.setComponent(null);
                b.putParcelable(DOC_SHARE_PARAM_INTENT, realIntent);
            } else if (object instanceof Integer) {
                ArrayList<Integer> list = new ArrayList<Integer>();
                list.add((Integer) object);
                b.putIntegerArrayList(DOC_SHARE_PARAM_REQUESTCODE, list);
            } else if (object instanceof Bundle) {
                b.putBundle(DOC_SHARE_PARAM_OPTIONS, (Bundle) object);
            }
        }
        i.putExtras(b);
        if (fragment != null) {
            // A null fragment leaves any previously parked fragment in place.
            DocShareHelper.mFragmentStatic = fragment;
        }
        ctx.startActivity(i);
    }

    /**
     * Parcelable pairing of a method name with its argument array, written with writeArray and
     * read back with this class's loader.
     */
    private static class DocShareInfo implements Parcelable {
        public String docShareMethodName = null;
        public Object[] docShareParams = null;

        public DocShareInfo(String methodName, Object[] params) {
            docShareMethodName = methodName;
            docShareParams = params;
            // Replaces the first argument in the caller's array in place with the unwrapped intent
            // stripped of package and component, as showDocShareList does.
            if (docShareParams[0] instanceof Intent) {
                Intent i = (Intent) docShareParams[0];
                Intent realIntent = Utility.getRealIntentFromChooser(i);
                realIntent.setPackage(null);
                realIntent.setComponent(null);
                docShareParams[0] = realIntent;
            }
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(docShareMethodName);
            dest.writeArray(docShareParams);
        }

        public DocShareInfo(Parcel source) {
            docShareMethodName = source.readString();
            docShareParams = source.readArray(DocShareInfo.class.getClassLoader());
        }

        public static final Parcelable.Creator<DocShareInfo> CREATOR = new Parcelable.Creator<DocShareInfo>() {
            @Override
            public DocShareInfo createFromParcel(Parcel source) {
                return new DocShareInfo(source);
            }

            @Override
            public DocShareInfo[] newArray(int size) {
                return new DocShareInfo[size];
            }
        };
    }
}
