/*
 * Lists the installed ADA apps, lets the user pick one, sends it a JOIN request and handles the
 * reply: it checks the returned extras, verifies the certificates and assertion, then starts the
 * activity named in this activity's own "activity" extra. The ADA names, package names, current
 * pick and adapter live in static fields shared by every callback. onCreate builds the views and
 * the adapter. Each onResume reloads the lists and clears the pick. The Join button, or the
 * one-ADA shortcut on first load, calls sendToJoin, whose result returns to onActivityResult.
 * Every failure ends in a dialog whose OK button exits the process.
 */
package com.brivefen.wrap.assertion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * UI to present list of ADA for user.
 */
public class ADAListView extends Activity {

    /**
     * Tag for the two CCAPI.e lines that showDialog logs for each failure.
     */
    private static final String LOG_TAG = "ADAListView";
    /**
     * The request code of intent
     */
    public static final int ADAListRequestCode = 22;
    public static final String ADA_LIST = "adaList";
    /**
     * The extra data key of assertion fail reasons
     */
    private static final String ASSERTION_FAILD_REASON = "failedReason";
    // the constant of fail reason
    private static final int ASSERTION_FAILD_DEFAULT = 0;
    /**
     * Reason codes an ADA may put in the "failedReason" extra. onActivityResult maps each one to a
     * message key and a detail string; any other value, including the default 0 used when the
     * extra is missing, goes to the generic internal error branch.
     */
    private static final int ASSERTION_FAILD_NOT_ACCEPT_BY_SERVER = 1;
    private static final int ASSERTION_FAILD_NOT_VALID_VALUE = 2;
    private static final int ASSERTION_FAILD_NOT_ACCEPT_BY_USER = 3;
    // no policy has been set when sending JOIN to ADA.
    private static final int ASSERTION_FAILD_NO_POLICY = 4;
    private static final int ASSERTION_FAILD_NOT_ALLOW_BY_SERVER = 5;
    private static final int ASSERTION_FAILD_NOT_CONNECT = 6;

    // the package name of the ADA which user selected to join
    private static String selectAdaName = "";
    // the list of available ADA names
    private static ArrayList<String> adaAppNameList = new ArrayList<String>();
    // the list of available ADA package names
    private static ArrayList<String> adaPackageNameList = new ArrayList<String>();

    /**
     * Created in onCreate, which runs before the first onResume, so onResume can use it without a
     * null check.
     */
    private static ACRListAdapter listViewAdapter;

    /**
     * Index of the picked row in both ADA lists, or -1 when nothing is picked; with -1 the Join
     * button only shows a toast.
     */
    private static int selectPosition = -1;

    /**
     * Lets only the first onResume auto-join, so coming back from the ADA screen does not send
     * JOIN again.
     */
    private boolean isFirstLoad = true;

    private void getADAList() {
        // Cleared in place rather than replaced, because the adapter holds this same list object
        // and sees the new rows after notifyDataSetChanged.
        if (!adaAppNameList.isEmpty()) {
            adaAppNameList.clear();
        }

        if (!adaPackageNameList.isEmpty()) {
            adaPackageNameList.clear();
        }

        List<ResolveInfo> rList = Utility.getInstalledADA(this);
        // With no ADA installed both lists stay empty: the list shows no rows and Join only shows
        // the no-selection toast.
        if (rList == null || rList.size() <= 0) {
            return;
        }

        // find human readable name of each ADA
        PackageManager mPm = getPackageManager();

        for (int i = 0; i < rList.size(); i++) {
            ResolveInfo info = rList.get(i);

            String path = "content://"
                    + info.activityInfo.packageName
                    + ".DirectoryContentProvider/"
                    + this.getPackageName()
                    + ";getADAName";

            Uri authFileUri = Uri.parse(path);
            Cursor result = getContentResolver().query(authFileUri, null, null,
                    null, null);

            // moveToFirst is false for an empty cursor, which takes the label fallback just like a
            // null cursor.
            if (result != null && result.moveToFirst()) {
                String adaname = result.getString(0);

                if (TextUtils.isEmpty(adaname)) {
                    adaAppNameList.add(info.activityInfo.applicationInfo.loadLabel(mPm)
                            .toString());
                } else {
                    adaAppNameList.add(adaname);
                }
            } else {
                adaAppNameList.add(info.activityInfo.applicationInfo.loadLabel(mPm).toString());
            }

            // Added on every pass whichever naming branch ran, which keeps both lists the same
            // length and order.
            adaPackageNameList.add(info.activityInfo.applicationInfo.packageName);
            // Each cursor is closed inside the loop so one stays open at most per ADA.
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public void onResume() {
        getADAList();
        listViewAdapter.listItems = adaAppNameList;
        // The reloaded rows may differ, so an earlier pick is dropped and the user picks again.
        listViewAdapter.isSelected.clear();
        selectPosition = -1;
        listViewAdapter.notifyDataSetChanged();
        // With exactly one ADA the first resume picks it and joins at once. selectPosition stays
        // -1 here, which is harmless because sendToJoin reads only selectAdaName.
        if (isFirstLoad == true) {
            isFirstLoad = false;
            if (adaPackageNameList.size() == 1) {
                // There is only 1 ADA installed. No need for user
                // to select which ADA to use.
                selectAdaName = adaPackageNameList.get(0);
                sendToJoin();
            }
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#545454"));

        RelativeLayout titleView = new RelativeLayout(
                Auth.getApplicationContext());
        titleView.setBackgroundColor(Color.parseColor("#B5D0E5"));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView titleName = new TextView(Auth.getApplicationContext());
        titleName
                .setText(Utility.getAppName(Auth.getApplicationContext().getPackageName()));
        titleName.setTextColor(Color.WHITE);
        titleName.setId(1);
        titleView.addView(titleName, titleParams);

        String btnStr = Utility.getString("assertion_join");
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);
        btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        Button joinBtn = new Button(Auth.getApplicationContext());

        joinBtn.setText(btnStr);
        joinBtn.setSingleLine();
        Rect rect = new Rect();
        Paint btnPaint = joinBtn.getPaint();

        // Pad the button by the size of its own text bounds

        btnPaint.getTextBounds(btnStr, 0, btnStr.length(), rect);
        // Example: text bounds of 80 by 20 pixels give 80 px padding left and right and 20 px top
        // and bottom, so the button scales with its text.
        joinBtn.setPadding(rect.width(), rect.height(), rect.width(), rect.height());
        titleView.addView(joinBtn, btnParams);
        layout.addView(titleView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout contentView = new LinearLayout(Auth.getApplicationContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        TextView tvHint = new TextView(Auth.getApplicationContext());
        tvHint.setText("\n" + Utility.getString("assertion_join_hint") + "\n");
        tvHint.setGravity(Gravity.LEFT);
        contentView.addView(tvHint, params);

        TextView tv = new TextView(Auth.getApplicationContext());
        tv.setText(Utility.getString("assertion_Join_available") + "\n");
        tv.setGravity(Gravity.LEFT);
        tv.setTextColor(Color.parseColor("#D0A944"));
        contentView.addView(tv, params);
        ListView listView = new ListView(this);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(Color.WHITE);

        contentView.addView(listView);
        contentView.setPadding(20, 0, 20, 0);

        layout.addView(contentView);
        setContentView(layout);
        // The adapter gets the static name list itself, not a copy, so getADAList's
        // clear-and-refill in onResume shows up in the list.
        listViewAdapter = new ACRListAdapter(this, adaAppNameList);
        listView.setAdapter(listViewAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The map is rebuilt so that only the tapped row is true, giving single choice.
                // Example: a tap on row 1 of 3 gives false, true, false.
                listViewAdapter.isSelected.clear();
                for (int index = 0; index < adaAppNameList.size(); index++) {
                    if (position == index) {
                        listViewAdapter.isSelected.put(index, true);
                    } else {
                        listViewAdapter.isSelected.put(index, false);
                    }
                }
                listViewAdapter.notifyDataSetChanged();
                // This position indexes adaPackageNameList too, which holds because both lists are
                // filled in the same loop.
                selectPosition = position;
            }
        });

        View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Join with no row picked, or after onResume has reset the pick, only shows a
                // toast.
                if (selectPosition == -1) {
                    Toast toast = Toast.makeText(
                            Auth.getApplicationContext(),
                            Utility.getString("assertion_join_noselect_ada")
                            , Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // Get package name from selectPosition ...
                    selectAdaName = adaPackageNameList.get(selectPosition);
                    sendToJoin();

                }
            }
        };

        joinBtn.setOnClickListener(itemClickListener);
    }

    /**
     * Sends an explicit intent to the SingleSignOn component inside the chosen ADA package. It
     * carries this app's package, cert, assertion, version and name, and its result comes back to
     * onActivityResult under ADAListRequestCode. If the version lookup fails, appVersion is sent
     * as the empty string.
     */
    protected void sendToJoin() {
        String versionName = "";
        try {
            versionName = Auth.getApplicationContext().getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //JOIN send the join request to selected ADA
        Intent i = new Intent(Intent.ACTION_VIEW); //$NON-NLS-1$
        i.setComponent(new ComponentName(selectAdaName,
                "com.brivefen.installer.SingleSignOn")); //$NON-NLS-1$
        i.putExtra("joinRequester", this.getPackageName()); //$NON-NLS-1$
        i.putExtra("cert"          , KeyManager.getCert());           //$NON-NLS-1$
        i.putExtra("assertion"     , AssertionHelper.assertion);                 //$NON-NLS-1$
        i.putExtra("isACR"         , "true");                         //$NON-NLS-1$ //$NON-NLS-2$
        i.putExtra("appVersion"    , versionName);                    //$NON-NLS-1$
        i.putExtra("appName"       , Utility.getAppName(Auth.getApplicationContext().getPackageName()));                 //$NON-NLS-1$
        startActivityForResult(i, ADAListRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success needs both RESULT_OK and this request code. Any other pairing, including
        // RESULT_OK with another code, goes to the failure branch below.
        if (resultCode == RESULT_OK && requestCode == ADAListRequestCode) {
            String policy = data.getStringExtra("policy"); //$NON-NLS-1$
            // The four required extras are checked in order: policy, adaPackage, adaCert,
            // adaAssertion. The first missing one stops processing with a dialog naming it in the
            // log detail.
            if (policy == null) {
                // error ! No policy returned from ADA
                showDialog("assertion_failed", "policy?");
                return;
            }

            String adaPackage = data.getStringExtra("adaPackage"); //$NON-NLS-1$
            if (adaPackage == null) {
                // error ! No adaPackage returned from ADA
                showDialog("assertion_failed", "adaPackage?");
                return;
            }

            String adaCert = data.getStringExtra("adaCert"); //$NON-NLS-1$
            if (adaCert == null) {
                // error ! No adaCert returned from ADA
                showDialog("assertion_failed", "adaCert?");
                return;
            }

            String adaAssertion = data.getStringExtra("adaAssertion"); //$NON-NLS-1$
            if (adaAssertion == null) {
                // error ! No adaAssertion returned from ADA
                showDialog("assertion_failed", "adaAssertion?");
                return;
            }

            // The policy string must parse as a JSON object; beyond this check the parsed object
            // is not used, and the raw string is what gets stored.
            JSONObject policyJson = Utility.jsonSafeGetObject(policy, null);
            if (policyJson == null) {
                // error ! No policy received.
                showDialog("assertion_failed", "policyJson?");
                return;
            }

            String caCert = AssertionHelper.getCACert();
            // The ADA cert is put in memory before verifyMetaInfo runs; verifyMetaInfo itself
            // receives only the CA cert.
            KeyManager.setADACertInMemory(adaCert);
            boolean verifyRet = AssertionHelper.verifyMetaInfo(caCert);
            if (verifyRet == false) {
                showDialog("assertion_failed_not_valid_value",
                        "failed to verifyMetaInfo");
                return;
            }

            // The new policy is stored and the cached Policy cleared before the assertion is
            // parsed, so a regenerated Policy comes from the ADA's policy.
            AssertionHelper.setPolicyInMemory(policy);
            Policy.clearPolicy();      // make sure Policy will be re-generated
            if (AssertionHelper.parseAssertion(adaPackage, adaAssertion, caCert) == false) {
                // A rejected assertion triggers Auth.wipeCommand before the failure dialog.
                Auth.wipeCommand();
                showDialog("assertion_failed", "could not validate the assertion from ADA");
                return;

            }

            // The target may be a full class name or one relative to this package. If
            // Class.forName cannot find it, the package is prefixed, so "Main" becomes
            // "<package>.Main".
            String activityName = getIntent().getStringExtra("activity"); //$NON-NLS-1$
            try {
                Class.forName(activityName);
            } catch (ClassNotFoundException e) {
                activityName = getPackageName() + "." + activityName; //$NON-NLS-1$
            }

            Intent i = new Intent(""); //$NON-NLS-1$
            i.setComponent(new ComponentName(getPackageName(), activityName));
            startActivity(i);
            // Finishing removes this list from the back stack once the target activity starts.
            finish();

        } else {
            String failedReason = "assertion_failed";
            String detail = "internal error";

            // A null intent means the ADA gave no result data, for example when it closed without
            // setting one.
            if (data == null) {
                // ADA did not return anything
                detail = "No error data returned from ADA!";
                showDialog(failedReason, detail);
                return;
            }

            // A missing extra reads as 0, which matches no case and yields the detail "internal
            // error, flag = 0".
            int reasonCode = data.getIntExtra(ASSERTION_FAILD_REASON, ASSERTION_FAILD_DEFAULT);
            if (reasonCode == ASSERTION_FAILD_NO_POLICY) {
                failedReason = "assertion_failed";
                detail = "NO_POLICY";

            } else if (reasonCode == ASSERTION_FAILD_NOT_ACCEPT_BY_SERVER) {
                failedReason = "assertion_failed_not_valid_value";
                detail = "NOT_ACCEPT_BY_SERVER";
            } else if (reasonCode == ASSERTION_FAILD_NOT_ACCEPT_BY_USER) {
                failedReason = "assertion_failed";
                detail = "NOT_ACCEPT_BY_USER";
            } else if (reasonCode == ASSERTION_FAILD_NOT_VALID_VALUE) {
                failedReason = "assertion_failed_not_valid_value";
                detail = "NOT_VALID_VALUE";
            } else if (reasonCode == ASSERTION_FAILD_NOT_ALLOW_BY_SERVER) {
                failedReason = "assertion_failed";
                detail = "NOT_ALLOW_BY_SERVER";
            } else if (reasonCode == ASSERTION_FAILD_NOT_CONNECT) {
                failedReason = "login_error_network_issue";
                detail = "no connection";
            } else {
                detail = "internal error, flag = " + reasonCode;
            }

            showDialog(failedReason, detail);
        }
    }

    /**
     * Looks up the message for the reason key and fills it with MessageFormat: {0} is this app's
     * name and {1} is the name of the selected ADA package. The detail is only logged. OK
     * dismisses the dialog, finishes the activity and calls System.exit(0), so the process ends
     * after each failure.
     */
    private void showDialog(String reason, String detail) {
        String failedReason = Utility.getString(reason);
        // MessageFormat treats single quotes in the text as quoting, so a literal apostrophe in a
        // message must be written twice.
        MessageFormat formatter = new MessageFormat(failedReason);
        Object[] paras = {
                Utility.getAppName(Auth.getApplicationContext().getPackageName()),
                Utility.getAppName(selectAdaName)
        };
        failedReason = formatter.format(paras);
        CCAPI.e(LOG_TAG, "onActivityResult("
                + reason
                + ", " + detail
                + ")");
        CCAPI.e(LOG_TAG, "onActivityResult() complains " + failedReason);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(failedReason)
                .setPositiveButton(Utility.getString("assertion_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ADAListView.this.finish();
                                System.exit(0);
                            }
                        }
                ).create().show();
    }

    /**
     * Single-choice list adapter: shows each name in a CheckedTextView and keeps the check state
     * per position in isSelected.
     */
    private class ACRListAdapter extends BaseAdapter {

        /**
         * Set on the CheckedTextView in listViewLayout and used by getView to find it again.
         */
        private static final int CHECKBOX_ID = 10;
        private List<String> listItems;
        private Context context;
        private SparseBooleanArray isSelected = null;

        public ACRListAdapter(Context context, List<String> listItems) {
            this.listItems = listItems;
            this.context = context;

            // Filled with false for the first list size only. Positions with no entry also read as
            // false through SparseBooleanArray.get, so rows added later start unchecked.
            isSelected = new SparseBooleanArray();

            for (int pos = 0; pos < listItems.size(); pos++) {
                isSelected.put(pos, false);
            }
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, since the rows have no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder ItemView;

            // A new row is built and its CheckedTextView cached in a ViewHolder tag; recycled rows
            // reuse the tag and skip findViewById.
            if (convertView == null) {
                ItemView = new ViewHolder();
                convertView = listViewLayout();
                ItemView.acrNameInfo = (CheckedTextView) convertView
                        .findViewById(CHECKBOX_ID);
                convertView.setTag(ItemView);
            } else {
                ItemView = (ViewHolder) convertView.getTag();
            }

            ItemView.acrNameInfo.setText(listItems.get(position));
            // Rebinds both text and check state on every call, since a recycled row may still show
            // another position's values.
            ItemView.acrNameInfo.setChecked(isSelected.get(position));

            return convertView;
        }

        private LinearLayout listViewLayout() {
            // Uses the theme's own textCheckMark drawable, so the check mark matches the platform
            // style.
            int[] attr = new int[]{android.R.attr.textCheckMark};

            TypedArray a = context.getTheme().obtainStyledAttributes(attr);
            Drawable indicator = a.getDrawable(0);

            LinearLayout view = new LinearLayout(context);
            CheckedTextView checkedTextView = new CheckedTextView(context);
            checkedTextView.setPadding(6, 0, 6, 0);
            checkedTextView.setGravity(Gravity.CENTER_VERTICAL);
            checkedTextView.setCheckMarkDrawable(indicator);
            checkedTextView.setTextColor(Color.BLACK);
            checkedTextView.setTypeface(Typeface.DEFAULT);
            checkedTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            checkedTextView.setId(CHECKBOX_ID);
            view.addView(checkedTextView);

            return view;
        }

        /**
         * Holds the row's CheckedTextView so a recycled row need not be searched again.
         */
        public final class ViewHolder {
            CheckedTextView acrNameInfo;
        }
    }
}
