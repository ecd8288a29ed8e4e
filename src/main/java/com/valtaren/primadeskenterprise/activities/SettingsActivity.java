/*
 * Hosts a SettingsFragment and reports through the activity result whether the caller should
 * refresh. On first creation it adds the fragment under SETTINGS_TAG and sets the result to
 * SHOULD_NOT_UPDATE. A successful delete reported by the fragment switches the result to
 * SHOULD_UPDATE, and the fragment's add-new action opens HomeActivity in its ADD mode.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;

import core.valtaren.com.activities.BaseActivity;
import core.valtaren.com.fragments.SettingsFragment;

public class SettingsActivity extends BaseActivity implements SettingsFragment.OnClickAddNew {


    /**
     * SHOULD_UPDATE and SHOULD_NOT_UPDATE are the result codes this activity passes to setResult
     * for its caller.
     */
    public static final int SHOULD_UPDATE = 42;
    public static final int SHOULD_NOT_UPDATE = -42;
    public static final int SETTING_ACTIVITY = 4242;
    private static final String SETTINGS_TAG = "SETTINGS_TAG" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (ACRTypeChecker.isACRLaunch(this)) {
            super.onCreate(savedInstanceState);
            return ;

        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment curfragment =  getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);

        // The fragment is added only when none carries the tag, so after recreation the fragment
        // the manager restored is kept and no second one is stacked.
        if ( curfragment == null ){

            Fragment fragment = new SettingsFragment();
            ((SettingsFragment)fragment).setOnClickAddNew(this);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, SETTINGS_TAG).commit ();

            // This default stays unless onDeleteSuccess replaces it, so leaving by Home or Back
            // without a delete reports no change.
            setResult(SHOULD_NOT_UPDATE);
        }
    }

    @Override
    public void onClickAddnewListner() {

        startActivity(HomeActivity.getHomeActivity(this, HomeActivity.ADD));
    }

    @Override
    public void onDeleteSuccess() {

        // Replaces the default, so the caller receives SHOULD_UPDATE when this activity finishes.
        setResult(SHOULD_UPDATE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {

            case android.R.id.home:

                // Respond to the action bar's Up/Home button
                finish();
                break;

            default:
                break;
        }

        // Runs for every item, not only Home, before the base class handles the selection.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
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
