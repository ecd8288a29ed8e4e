/*
 * Shows a single WebFragment that loads a URL given to the activity. getWebIntent builds the
 * launching intent with the URL under WEB_ACTIVITY_URL, and onCreate reads it back into the url
 * field. The fragment pulls the URL through getUrlToLoad, because the activity registers itself as
 * the fragment's delegate.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;

import core.valtaren.com.activities.BaseActivity;
import core.valtaren.com.fragments.WebFragment;

public class WebActivity extends BaseActivity implements WebFragment.GetURLDelegate{

    public static final String WEB_ACTIVITY_URL = "WEB_ACTIVITY_URL";
    private static final String WEB_TAG = "WEB_TAG";
    /**
     * Fixed addresses callers can pass to getWebIntent.
     */
    public static final String HELP = "https://support.helpdesk.example";
    public static final String TERMS_AND_CONDITIONS = "https://www.company.example/";
    public static final String FEEDBACK_URL = "https://www.company.example/";

    /**
     * Empty until onCreate reads the extra; it becomes null if the intent lacks that key, because
     * getStringExtra returns null for a missing key.
     */
    private String url = "";

    public static Intent getWebIntent(Context context, String url){

        Intent i = new Intent(context, WebActivity.class);
        i.putExtra(WEB_ACTIVITY_URL, url);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (ACRTypeChecker.isACRLaunch(this)) {
            super.onCreate(savedInstanceState);
            return ;

        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        if (getIntent() != null) url = getIntent().getStringExtra(WEB_ACTIVITY_URL);

        Fragment curFragment =  getSupportFragmentManager().findFragmentByTag(WEB_TAG);
        // The fragment is created and given its delegate only when none exists under WEB_TAG, so a
        // recreated activity keeps the restored fragment.
        if (curFragment == null){

            Fragment fragment = new WebFragment();
            ((WebFragment)fragment).setUrlDelegate(this);

            getSupportFragmentManager().beginTransaction().replace(R.id.container_webactivity, fragment, WEB_TAG).commit();
        }
    }

    @Override
    public String getUrlToLoad() {

        // Returns the URL read in onCreate; later intents do not change it here.
        return url;
    }

    public void onDestroy() {

        if (ACRTypeChecker.ACRDestroyLaunch(this)) {

           super.onDestroy();
            return ;

        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {

        if (ACRTypeChecker.runAsWrappedApp()) ACRTypeChecker.onNewIntent2(this, newIntent);
    }

    @Override
    public void onResume() {

        if (ACRTypeChecker.runAsWrappedApp()) {

            Initializer.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onStart() {

        if (ACRTypeChecker.runAsWrappedApp()) {

            Initializer.onStart();
        }
        super.onStart();
    }

    @Override
    public void onStop() {

        if (ACRTypeChecker.runAsWrappedApp()) {

            Initializer.onStop();
        }
        super.onStop();
    }    
}
