/*
 * Hosts a ShareFragment for documents passed in the DOCUMENTS_ARRAY extra and serves that list
 * back to the fragment through getDocs. The list comes from the intent on first creation and from
 * saved state after recreation, and onSaveInstanceState writes it back so it survives. A missing
 * or empty list ends the activity with a toast before any fragment is added. When the fragment
 * reports a completed share, the activity finishes.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;

import core.valtaren.com.activities.BaseActivity;
import core.valtaren.com.fragments.BaseFragment;
import core.valtaren.com.fragments.ShareFragment;
import core.valtaren.com.models.Document;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.provider.Provider;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity implements BaseFragment.GetDataFromActivity, ShareFragment.OnSharedSuccess {

    public static final String DOCUMENTS_ARRAY = "DOCUMENTS_ARRAY";
    /**
     * Document list served to the fragment; null if neither the intent nor the saved state held
     * one.
     */
    private ArrayList<Document> documents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (ACRTypeChecker.isACRLaunch(this)) {
            super.onCreate(savedInstanceState);
            return ;

        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        // The list is read from the intent and a fragment created only on a fresh start; after
        // recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {

            documents = getIntent().getParcelableArrayListExtra(DOCUMENTS_ARRAY);
            // Both null and size 0 take the else branch; for example, an intent sent without the
            // extra finishes immediately.
            if (documents != null && documents.size() > 0) {

                ShareFragment fragment = new ShareFragment();
                // The activity is both the completion callback and the data source the fragment
                // asks for documents.
                fragment.setOnSharedSuccess(this);
                fragment.setGetDataFromActivity(ShareActivity.this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
            else {

                Toast.makeText(this, R.string.no_selected_documents, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else {

            // Reads back what onSaveInstanceState stored, so getDocs returns the same list after
            // rotation.
            documents = savedInstanceState.getParcelableArrayList(DOCUMENTS_ARRAY);
        }
    }

    @Override
    public void onSharedListner() {

        finish();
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

        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The list is stored before the superclass call, under the same key used for the intent
        // extra.
        outState.putParcelableArrayList(DOCUMENTS_ARRAY, documents);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Provider getProvider() {

        // This host supplies no provider, URL, account or folder; each of these methods returns
        // null and only getDocs returns data.
        return null;
    }

    @Override
    public ArrayList<Document> getDocs() {

        return documents;
    }

    @Override
    public String getUrl() {

        return null;
    }

    @Override
    public DocumentAccount getDocumentAccount() {

        return null;
    }

    @Override
    public Document getFolder() {
        return null;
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
