/*
 * Shows search results in one SearchFragment and acts as that fragment's listener for document
 * actions. onCreate reads the query, content type, recent-mode flag and row count from an
 * ACTION_SEARCH intent, or uses defaults for any other intent. It passes them to
 * setCurrentFragment, which configures the fragment and places it in the container under
 * SEARCH_TAG. Registering through setmShoudUpdateFragment lets the base class call shouldUpdate,
 * which refreshes whatever fragment is in the container. Sharing hands the selected documents to
 * ShareActivity, and adding to favorites goes through the shared network manager with a progress
 * dialog shown until the response arrives.
 */
package com.valtaren.primadeskenterprise.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;

import core.valtaren.com.activities.DocumentBaseActivity;
import core.valtaren.com.fragments.SearchFragment;
import core.valtaren.com.fragments.customClasses.SwipeDocumentsListListner;
import core.valtaren.com.models.Content;
import core.valtaren.com.models.Document;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;

import java.util.ArrayList;

public class SearchActivity extends DocumentBaseActivity implements DocumentBaseActivity.ShoudUpdateFragment,SwipeDocumentsListListner {

    /**
     * SEARCH_MODE, SEARCH_TYPE and ROWS_NUMBER are intent extra keys read in onCreate; SEARCH_TAG
     * is the fragment tag that lets a later call find and reuse the same SearchFragment.
     */
    public static final String SEARCH_MODE = "SEARCH_MODE";
    public static final String SEARCH_TYPE = "SEARCH_TYPE";
    public static final String SEARCH_TAG = "SEARCH_TAG";
    public static final String ROWS_NUMBER = "ROWS_NUMBER";

	@Override
     protected void onCreate(Bundle savedInstanceState) {

    	        // When this check is true only the superclass onCreate runs, so this launch sets
    	        // up no layout, fragment or update listener.
    	        if (ACRTypeChecker.isACRLaunch(this)) {
    	            super.onCreate(savedInstanceState);
    	            return ;
    	        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // Defaults for an intent that is not ACTION_SEARCH: an empty document query, not in recent
        // mode, with a row count of 0.
        String strSearchString = "";
        int searchType = Content.TYPE_DOCUMENT;
        boolean isRecent = false;
        int rowsNumber = 0;

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            // getStringExtra returns null when the query extra is absent, so the fragment can
            // receive null instead of the empty default.
            strSearchString = intent.getStringExtra(SearchManager.QUERY);
            searchType = intent.getIntExtra(SEARCH_TYPE, Content.TYPE_DOCUMENT);
            isRecent = intent.getBooleanExtra(SEARCH_MODE, false);
            rowsNumber = intent.getIntExtra(ROWS_NUMBER, 0);
        }
        setCurrentFragment(strSearchString, searchType, isRecent, rowsNumber);
        // shouldUpdate finds the fragment by container id and casts it, so it expects a
        // SearchFragment in R.id.container, which the call above provides.
        setmShoudUpdateFragment(this);
    }

    @Override
    public void onDocumentItemClick(Document document) {

        showFileContextMenu(document, "", this);
    }

    @Override
    public void shouldUpdate() {

    	((SearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).update();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {

            case android.R.id.home:

                finish();
                break;
            default:
                break;
        }

        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    private void setCurrentFragment(String searchString, int searchType, boolean isRecent, int rowsNumber){

    	FragmentManager fm = getSupportFragmentManager();

        // An existing fragment found by tag is reused, and the setters below overwrite its search
        // parameters with the values from the current intent.
        SearchFragment fragment = (SearchFragment) fm.findFragmentByTag(SEARCH_TAG);

        if (fragment == null) {
            fragment = new SearchFragment();
        }

        FragmentTransaction ft = fm.beginTransaction();

        fragment.setSearchString(searchString);
        fragment.setSearchType(searchType);
        fragment.setRecent(isRecent);
        fragment.setRowsNumber(rowsNumber);
        // The activity itself receives the list's actions, such as share and add to favorites.
        fragment.setSwipeDocumentsListListner(this);
        // replace removes anything else in the container before adding this fragment under
        // SEARCH_TAG.
        ft.replace(R.id.container, fragment, SEARCH_TAG);

        ft.commit();
    }

    @Override
    public void deleteDocuments(ArrayList<Document> documents) {

    }

    @Override
    public void copyDocuments(ArrayList<Document> documents) {

    }

    @Override
    public void shareDocuments(ArrayList<Document> documents, boolean isLocal) {

        Intent i = new Intent(this, ShareActivity.class);
        // ShareActivity shows a toast and finishes at once if this list is null or empty.
        i.putParcelableArrayListExtra(ShareActivity.DOCUMENTS_ARRAY, documents);
        startActivity(i);
    }

    @Override
    public void addToFavorites(ArrayList<Document> documents) {

        // The response callback dismisses the dialog first, on success and on failure alike.
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().addDocumentsTofavorites(documents, "", new ResponseListener(this) {

            @Override
            public void onResponse(NetworkManager.NetworkResult result) {

                SearchActivity.this.dismissProgressDialog();
                if (result.isSucces()) {

                    Toast.makeText(SearchActivity.this, R.string.favorites_add_succes, Toast.LENGTH_SHORT).show();
                }
                else {

                    Toast.makeText(SearchActivity.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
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

        // The new intent is passed on only when running wrapped; the search shown is not rebuilt
        // from it here.
        if (ACRTypeChecker.runAsWrappedApp()) ACRTypeChecker.onNewIntent2(this, newIntent);
    }

    @Override
    public void onResume() {

        if (ACRTypeChecker.runAsWrappedApp()) {

            // The wrapper hooks run before the superclass calls in onResume, onStart and onStop.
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
