/*
 * Shows a document account as a folder browser: each folder tap puts a new DocumentsListFragment
 * in R.id.container, and back or Up removes it. The folder path is tracked three ways that must
 * stay in step: the folders stack, the current folder (the top of that stack, or null at the root)
 * and the mCrumb path text. The fragments call back into the activity for that state and for
 * actions such as sharing and favorites. The lifecycle methods also call into the brivefen wrap
 * classes, and onCreate returns early when ACRTypeChecker.isACRLaunch reports true.
 */
package com.valtaren.primadeskenterprise.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;

import core.valtaren.com.activities.DocumentBaseActivity;
import core.valtaren.com.fragments.BaseFragment;
import core.valtaren.com.fragments.DocumentsListFragment;
import core.valtaren.com.fragments.customClasses.SwipeDocumentsListListner;
import core.valtaren.com.models.Document;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.DocumentAccount;

import java.util.ArrayList;

public class DocumentsActivity extends DocumentBaseActivity implements AdapterView.OnItemClickListener, DocumentBaseActivity.ShoudUpdateFragment, BaseFragment.GetDataFromActivity, DocumentsListFragment.StartActivityListener, DocumentsListFragment.ViewModeDelegate, SwipeDocumentsListListner {

    /**
     * Read from the "PARENT_OBJECT" intent extra on every onCreate, so it is never saved in the
     * instance state bundle.
     */
    private DocumentAccount account;
    private Document folder;
    private boolean isGridView = false;
    private TextView mCrumbTextView;
    /**
     * Shown path: the account name, then "/" and each opened folder name, e.g. "Drive/Docs/2019";
     * it stays "/" when no account is passed.
     */
    private String mCrumb = "/";
    private String CRUMB_KEY = "CRUMB_KEY";
    private String FOLDER_KEY = "FOLDER_KEY";
    private String FOLDERS_KEY = "FOLDERS_KEY";
    /**
     * Stack of opened folders from outer to inner; folder always mirrors its last element, and
     * onBackPressed removes one entry per back step.
     */
    private ArrayList<Document> folders = new ArrayList<Document>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Only the superclass setup runs on this path, so the layout, the crumb view and the
    	// fragment are never created.
    	if(ACRTypeChecker.isACRLaunch(DocumentsActivity.this)){
    		
    		super.onCreate(savedInstanceState);
        	
        	
    	    return;
    	}
    	
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mCrumbTextView = (TextView) findViewById(R.id.documentFolderCrumb);
        account = getIntent().getParcelableExtra("PARENT_OBJECT");
        // On a fresh start the root fragment is added without addToBackStack, so a back press at
        // the root finishes the activity. On re-creation the fragment manager restores the
        // fragments itself, and only the path state is read back from the bundle.
        if (savedInstanceState == null) {
            DocumentsListFragment documentsListFragment = new DocumentsListFragment();
            documentsListFragment.setGridView(isGridView);
            if (account != null) {
                documentsListFragment.setCurentAccount(account);
                mCrumb = account.getName();
                // The local (SD card) mode is chosen by comparing the display name with "SDCard".
                if (account.getDisplayName().equals("SDCard")) {
                    documentsListFragment.setLocal(true);
                }
            }
            documentsListFragment.setDocumentClickListner(DocumentsActivity.this);
            documentsListFragment.setStartActivityListner(DocumentsActivity.this);
            documentsListFragment.setViewModeDelegate(this);
            documentsListFragment.setGetDataFromActivity(this);
            documentsListFragment.setSwipeDocumentsListListner(this);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, documentsListFragment).commit();
        } else {
            folders = savedInstanceState.getParcelableArrayList(FOLDERS_KEY);
            folder = savedInstanceState.getParcelable(FOLDER_KEY);
            mCrumb = savedInstanceState.getString(CRUMB_KEY);
        }

        // Registers this activity with the base class so that shouldUpdate is called when the list
        // must be refreshed.
        setmShoudUpdateFragment(this);
        mCrumbTextView.setText(mCrumb);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The three keys match the ones read back in onCreate, so the crumb, the current folder
        // and the stack survive a configuration change.
        outState.putString(CRUMB_KEY, mCrumb);
        outState.putParcelable(FOLDER_KEY, folder);
        outState.putParcelableArrayList(FOLDERS_KEY, folders);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        // The crumb is cut back at its last "/": "Drive/Docs/2019" becomes "Drive/Docs". An index
        // of 0 or -1 (for "/" or "Drive") leaves it as it is, so the root crumb is never emptied.
        int index = mCrumb.lastIndexOf("/");
        if (index > 0) {
            mCrumb = mCrumb.substring(0, index);
        }
        if (folders != null) {
            int size = folders.size();
            if (size == 0) {
                folder = null;
            } else {
                // Removes the folder being left, then makes the new top of the stack current, or
                // null once the stack is empty.
                folders.remove(size - 1);
                size = folders.size();
                if (size == 0) {
                    folder = null;
                } else {
                    folder = folders.get(size - 1);
                }
            }
        }

        mCrumbTextView.setText(mCrumb);
        // The path state is updated first, then the fragment is popped; with no back-stack entries
        // (at the root) the default back handling closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Document document = (Document) parent.getAdapter().getItem(position);
        if (document.isFolder()) {
            folder = document;
            // Pushed before the fragment is built so that getFolder already returns this folder
            // when the new fragment asks for it.
            folders.add(document);
            DocumentsListFragment documentsListFragment = new DocumentsListFragment();
            if (account.getDisplayName().equals("SDCard")) {
                documentsListFragment.setLocal(true);
            }
            documentsListFragment.setGridView(isGridView);
            documentsListFragment.setDocumentClickListner(DocumentsActivity.this);
            documentsListFragment.setGetDataFromActivity(DocumentsActivity.this);
            documentsListFragment.setCurentFolder(document);
            documentsListFragment.setViewModeDelegate(this);
            documentsListFragment.setStartActivityListner(DocumentsActivity.this);
            documentsListFragment.setSwipeDocumentsListListner(this);
            // addToBackStack pairs each folder entry with one pop in onBackPressed. Example: a
            // crumb "Drive" plus a tap on "Docs" gives "Drive/Docs".
            getSupportFragmentManager().beginTransaction().replace(R.id.container, documentsListFragment).addToBackStack(null).commit();
            mCrumb = mCrumb + "/" + document.getName();
            mCrumbTextView.setText(mCrumb);
        } else {

            // A tap on a file opens the base class context menu with the current path instead of
            // navigating.
            showFileContextMenu(document, mCrumb, DocumentsActivity.this);
            return;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.documents_activity_menu, menu);

        final MenuItem switchViewItem = menu.findItem(R.id.switchViewButton);
        // The switch item uses a custom action view, so its clicks are passed on to
        // performIdentifierAction, which sends them to onOptionsItemSelected like a plain menu
        // item.
        switchViewItem.getActionView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(switchViewItem.getItemId(), 0);
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.switchViewButton);
        // The icon shows the mode the button will switch to: the list icon while in grid mode, the
        // grid icon while in list mode.
        if (isGridView) {
            ImageView imgv = (ImageView) item.getActionView().findViewById(R.id.menuItemImage);
            imgv.setImageResource(R.drawable.list_ico);
        } else {
            ImageView imgv = (ImageView) item.getActionView().findViewById(R.id.menuItemImage);
            imgv.setImageResource(R.drawable.grid_ico);
        }

        MenuItem searchViewMenuItem = menu.findItem(R.id.searchButton);
        SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();
        // The framework's own search button view is looked up by its resource name so its icon can
        // be replaced.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.search_icon);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Binds the search view to this activity's searchable configuration, so searches go
        // through SearchManager.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like the back key: the same crumb and stack update and the same
                // fragment pop.
                onBackPressed();
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.switchViewButton:
                isGridView = !isGridView;
                // Only the fragment now in the container is told about the new mode; fragments
                // created later read isGridView when they are built.
                DocumentsListFragment documentsList = (DocumentsListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                documentsList.setGridView(isGridView);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        // Runs after every item so that onPrepareOptionsMenu refreshes the switch icon.
        invalidateOptionsMenu();
        return result;
    }

    @Override
    public boolean isGridView() {
        return isGridView;


    }

    @Override
    public void deleteDocuments(ArrayList<Document> document) {
    }

    @Override
    public void copyDocuments(ArrayList<Document> document) {
    }

    @Override
    public void shareDocuments(ArrayList<Document> documentsArray, boolean IsLocal) {

        // Null or empty selections only show a toast. In local mode only the first document is
        // shared; in remote mode the whole list goes to ShareActivity under "DOCUMENTS_ARRAY".
        if (documentsArray != null && documentsArray.size() > 0) {
            if (IsLocal) {
                doLocalShare(documentsArray.get(0));

            } else {
                Intent shareIntent = new Intent(this, ShareActivity.class);
                shareIntent.putParcelableArrayListExtra("DOCUMENTS_ARRAY", documentsArray);
                startActivity(shareIntent);
            }
        } else {
            Toast.makeText(this, R.string.no_selected_documents, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void addToFavorites(ArrayList<Document> documentsArray) {
        // Accounts whose provider id is 167 or 165 are turned away with an error toast before
        // anything else is checked.
        if (account.getUniqueProviderId() == 167 || account.getUniqueProviderId() == 165) {
            Toast.makeText(DocumentsActivity.this, getString(R.string.add_to_fav_error), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean valtarenDocs = true;
        // A single folder anywhere in the selection blocks the whole request. An empty list passes
        // this check and is still sent.
        for (Document doc : documentsArray) {
            if (doc.isFolder()) {
                valtarenDocs = false;
                break;
            }
        }
        if (valtarenDocs == false) {
            Toast.makeText(DocumentsActivity.this, R.string.error_add_to_fav_folder, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog(null);
        // The crumb text is sent with the documents as their path. The progress dialog opened just
        // above is closed in the callback on success and on failure alike.
        ValtarenNetworkManager.getInstanceSharedManager().addDocumentsTofavorites(documentsArray, mCrumbTextView.getText().toString(), new ResponseListener(this) {

            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                DocumentsActivity.this.dismissProgressDialog();
                if (response.isSucces())
                    Toast.makeText(DocumentsActivity.this, R.string.favorites_add_succes, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(DocumentsActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }


    @Override
    public Document getFolder() {
        return folder;
    }

    @Override
    public DocumentAccount getDocumentAccount() {
        return account;
    }

    @Override
    public void shouldUpdate() {
        // Reloads the list shown in the container; it assumes that fragment is a
        // DocumentsListFragment.
        DocumentsListFragment documentsListFragment = (DocumentsListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        documentsListFragment.updateDocumentsList();
    }

    @Override
    public void shouldStartActivityListener(String url) {
        // Opens AddProviderActivity at its OAuth step with this account and the URL the fragment
        // asked for.
        Intent startActivity = new Intent(DocumentsActivity.this, AddProviderActivity.class);
        startActivity.putExtra("start_fragment", AddProviderActivity.START_OAUTH);
        startActivity.putExtra("SELECTED_PROVIDER", account);
        startActivity.putExtra("url", url);
        // The request code identifies this launch when a result comes back.
        startActivityForResult(startActivity, AddProviderActivity.ADD_PROVIDER_TASK);
    }

    @Override
    protected void updateBottomActionBar() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The instanceof check keeps any other fragment type in the container from being cast.
        if (currentFragment instanceof DocumentsListFragment) {
            ((DocumentsListFragment) currentFragment).updateActionBar();
        }
    }


    @Override
    public void onDocumentItemClick(Document doc) {
    }

    //brivefen wrap
    @Override
    public void onDestroy() {
    	if(ACRTypeChecker.ACRDestroyLaunch(DocumentsActivity.this))
    	{
    		super.onDestroy();
    	}
    	else {
    		super.onDestroy();
    	}
    }
    //brivefen wrap
    @Override
    public void onNewIntent(Intent intent){	 	
    	// The new intent goes to ACRTypeChecker.onNewIntent2 only when runAsWrappedApp() is true;
    	// in any other case it is not acted on here.
    	if(ACRTypeChecker.runAsWrappedApp()){
	    	ACRTypeChecker.onNewIntent2(DocumentsActivity.this, intent);
    	}
    }
    //brivefen wrap
    @Override
    public void onResume(){
    	// The Initializer hook runs before the superclass resume, and only when runAsWrappedApp()
    	// is true.
    	if(ACRTypeChecker.runAsWrappedApp()){
    		Initializer.onResume(DocumentsActivity.this); 	
    	}
    	super.onResume();
    }
    //brivefen wrap
    @Override
    public void onStart(){	 
    	// Same pattern as onResume: Initializer.onStart runs first, then the superclass start.
    	if(ACRTypeChecker.runAsWrappedApp()){
    		Initializer.onStart();
    	}
    	super.onStart();
    }
    //brivefen wrap
    @Override
    public void onStop(){	 
    	// Initializer.onStop runs before the superclass stop, and only when runAsWrappedApp() is
    	// true.
    	if(ACRTypeChecker.runAsWrappedApp()){
    		Initializer.onStop();
    	}
    	super.onStop();
    }
	
	
	
}
