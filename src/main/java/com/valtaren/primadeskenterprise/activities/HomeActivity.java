/*
 * Runs the main screen after login, swapping a home fragment and an add-provider fragment in the
 * R.id.content container under a left sliding menu and an action bar with add and search items.
 * The menuChecked flag records which of the two fragments setCurrentFragment last picked; the add
 * button colour, the add button toggle, the menu's home entry and the back key all read it.
 * Results from the add-provider and settings screens come back through onActivityResult, and a
 * successful add sets isAdded so that onResume switches back to home. Lifecycle callbacks call the
 * matching Initializer hook first whenever ACRTypeChecker reports a wrapped run.
 */
package com.valtaren.primadeskenterprise.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.fragments.AddProviderFragment;
import core.valtaren.com.fragments.HomeFragment;
import core.valtaren.com.fragments.ValtarenBaseFragment;
import core.valtaren.com.models.Content;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.user.UserMgr;
import core.valtaren.com.utils.CopyPasteManager;

public class HomeActivity extends SlidingFragmentActivity implements AdapterView.OnItemClickListener, AddProviderFragment.OnAddProviderCLick, HomeFragment.OnSectionClick {

    /**
     * Extra key under which getHomeActivity stores the fragment to open first; onCreate reads it
     * only on a fresh start, not when state is restored.
     */
    private static final String CONTENT_TYPE = "content_type";
    /**
     * Values for the contentType extra: HOME opens the home fragment, ADD opens the add-provider
     * fragment.
     */
    public static final int HOME = 0;
    public static final int ADD = 1;
    /**
     * True exactly when the last setCurrentFragment call picked AddProviderFragment; it is set
     * there and nowhere else.
     */
    private boolean menuChecked = false;
    /**
     * Set by onActivityResult after a provider is added with RESULT_OK and cleared by the next
     * onResume, which then shows the home fragment.
     */
    private boolean isAdded;

    /**
     * Any contentType other than HOME or ADD matches no case in onCreate, so the activity then
     * starts with no fragment in the container.
     */
    public static Intent getHomeActivity(Context compontCtx, int contentType) {
        Intent intent = new Intent(compontCtx, HomeActivity.class);
        intent.putExtra(CONTENT_TYPE, contentType);
        return intent;
    }

    @Override
    public void onResume() {
        // The wrapper hook runs before super.onResume, the same order used in onStart and onStop.
        if (ACRTypeChecker.runAsWrappedApp()) {
            Initializer.onResume(this);
        }
        super.onResume();
        // setCurrentFragment adds a new home fragment only if none with its tag exists; if home is
        // already shown, this just clears menuChecked and refreshes the menu.
        if (isAdded) {
            isAdded = false;
            setCurrentFragment(FRAGMENTS.HomeFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // For an ACR launch only super.onCreate runs: no layout, no sliding menu and no fragment
        // is set up.
        if (ACRTypeChecker.isACRLaunch(this)) {
            // If we are being launched from ACR intent . Start the activity and
            // stop processing
            super.onCreate(savedInstanceState);
            return;

        }
        super.onCreate(savedInstanceState);
        setSlidingActionBarEnabled(true);
        setContentView(R.layout.activity_home);

        if (getActionBar() != null)
            getActionBar().setHomeButtonEnabled(true);

        // On recreation the fragment manager restores the fragment itself; its tag was set to an
        // enum name in setCurrentFragment, so valueOf maps it back and re-derives menuChecked.
        if (savedInstanceState != null) {
            ValtarenBaseFragment currentFragment = (ValtarenBaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
            if (currentFragment != null) {
                setCurrentFragment(FRAGMENTS.valueOf(currentFragment.getTag()));
            }
        } else {
            if (getIntent() != null)
                switch (getIntent().getIntExtra(CONTENT_TYPE, 2)) {
                    case HOME:
                        setCurrentFragment(FRAGMENTS.HomeFragment);
                        break;
                    case ADD:
                        setCurrentFragment(FRAGMENTS.AddProviderFragment);
                        break;
                }
        }

        View menu = View.inflate(this, R.layout.sliding_menu, null);
        TextView appVersion = (TextView)menu.findViewById(R.id.appVersion);
        // If the package info cannot be read, the version text keeps its layout value and the
        // exception is only printed.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion.setText(pInfo.versionName);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        setBehindContentView(menu);

        SlidingMenu mSlidingMenu = getSlidingMenu();
        // The menu opens from the left, is dragged open only from the screen margin, and leaves
        // 100 pixels of the content visible when open.
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setBehindOffset(100);

        // The switch below depends on the order of this string array: indexes 0 to 5 have actions,
        // and any later entry only shows a "not implemented" toast.
        final String[] mMenuTitles = getResources().getStringArray(R.array.menu_items);

        ListView mMenuList = (ListView) mSlidingMenu.getMenu().findViewById(R.id.menu_list);
        mMenuList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                mMenuTitles));
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: // home
                        // Home is switched to only when the add-provider fragment is current;
                        // otherwise the tap just closes the menu.
                        if (menuChecked) {
                            setCurrentFragment(FRAGMENTS.HomeFragment);
                        }
                        break;
                    case 1: // add provider
                        setCurrentFragment(FRAGMENTS.AddProviderFragment);
                        break;
                    case 2: // settings
                        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                        // The result comes back to the SETTING_ACTIVITY branch of
                        // onActivityResult.
                        startActivityForResult(intent, SettingsActivity.SETTING_ACTIVITY);
                        break;
                    case 3: // FAQ
                        startActivity(WebActivity.getWebIntent(HomeActivity.this, "https://support.unifyle.co"));
                        break;
                    case 4: // About
                        startActivity(WebActivity.getWebIntent(HomeActivity.this, "https://www.valtaren.com/"));
                        break;
                    case 5: // logout
                        // Logout clears the user and its cookies, sets WAS_LOGGED and ALLOW_SSL to
                        // false in the shared "ValtarenCore" preferences, opens the login screen
                        // and finishes this activity.
                        UserMgr.getInstance().logoutUser();
                        UserMgr.getInstance().getCredentials().getCookieManager().getCookieStore().removeAll();
                        ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE).edit().putBoolean(LoginActivity.WAS_LOGGED, false).apply();
                        Intent loginActivity = new Intent(HomeActivity.this, LoginActivity.class);
                        startActivity(loginActivity);
                        SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
                        settings.edit().putBoolean("ALLOW_SSL", false).apply();
                        finish();
                        break;
                    default:
                        Toast.makeText(HomeActivity.this, R.string.not_implement_yet, Toast.LENGTH_SHORT).show();
                        break;

                }

                // Every tap closes the sliding menu, including taps that start another activity.
                showContent();
            }
        });

        // A non-zero count comes from documents queued by LoginActivity.handleIntent through
        // CopyPasteManager; the dialog only informs and its OK button just dismisses it.
        if (CopyPasteManager.getInstanceSharedManager().getCopiedDocumentsCount() > 0)
            new AlertDialog.Builder(this)
                    .setTitle(R.string.upload)
                    .setMessage(R.string.documents_copy)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hideKeyboard();
        boolean retVal = true;
        switch (item.getItemId()) {
            // The home icon and the title both open or close the sliding menu.
            case android.R.id.home:
            case android.R.id.title:
                toggle();
                break;
            case R.id.addButton:
                // The add button toggles: from the add-provider fragment it returns home,
                // otherwise it opens the add-provider fragment.
                if (menuChecked)
                    setCurrentFragment(FRAGMENTS.HomeFragment);
                else
                    setCurrentFragment(FRAGMENTS.AddProviderFragment);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);

        }
        // Rebuilding the menu lets onPrepareOptionsMenu recolour the add button to match the new
        // menuChecked.
        invalidateOptionsMenu();
        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_activity_menu, menu);
        final Menu optionsMenu = menu;
        final MenuItem addItem = menu.findItem(R.id.addButton);
        // A custom action view takes the clicks itself, so they are passed to
        // performIdentifierAction to reach onOptionsItemSelected like a normal item.
        addItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.performIdentifierAction(addItem.getItemId(), 0);
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.addButton);
        // The add button background shows whether the add-provider fragment is current.
        if (menuChecked)
            item.getActionView().setBackgroundColor(getResources().getColor(R.color.home_add_provider_selected));
        else
            item.getActionView().setBackgroundColor(getResources().getColor(R.color.home_add_provider_unselected));

        MenuItem searchViewMenuItem = menu.findItem(R.id.searchButton);
        final SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();

        // The search view's built-in button is found by its platform resource name so that its
        // icon can be replaced.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.search_icon);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binding the searchable info of this activity's component makes submitted queries go to
        // the configured search activity; the listener returns false so that default handling
        // still runs, and on submit it only drops focus.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items must be DocumentAccount objects; an account with provider id 42 opens the
        // search screen through sectionClicked(0) instead of its document list.
        DocumentAccount account = (DocumentAccount) parent.getAdapter().getItem(position);
        if (account.getUniqueProviderId() == 42) {
            sectionClicked(0);
            return;
        }
        Intent documentActivity = new Intent(this, DocumentsActivity.class);
        documentActivity.putExtra("PARENT_OBJECT", account);
        startActivity(documentActivity);
    }

    @Override
    public void startAddActivity(DocumentAccount documentAccount) {
        // The chosen provider is passed along and the result comes back to the ADD_PROVIDER_TASK
        // branch of onActivityResult.
        Intent addProviderIntent = new Intent(this, AddProviderActivity.class);
        addProviderIntent.putExtra("SELECTED_PROVIDER", documentAccount);
        startActivityForResult(addProviderIntent, AddProviderActivity.ADD_PROVIDER_TASK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == AddProviderActivity.ADD_PROVIDER_TASK) {
            // On success only a toast is shown and isAdded is set; the fragment switch waits for
            // onResume.
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, R.string.provider_add_succes, Toast.LENGTH_SHORT).show();
                isAdded = true;
            } else if (data != null) {
                // Without a result code of RESULT_OK, a returned PROVIDER_ID above zero is deleted
                // on the server, with a progress dialog shown until the response arrives; a
                // missing id reads as -1 and is skipped.
                int providerId = data.getIntExtra("PROVIDER_ID", -1);
                if (providerId > 0) {

                    showProgressDialog(null);
                    ValtarenNetworkManager.getInstanceSharedManager().deleteProviderById(providerId, new ResponseListener(this) {
                        @Override
                        public void onResponse(NetworkManager.NetworkResult response) {
                            HomeActivity.this.dismissProgressDialog();
                        }
                    });
                }
            }
        } else if (requestCode == SettingsActivity.SETTING_ACTIVITY) {
            // Documents are reloaded only when the settings screen reports SHOULD_UPDATE and the
            // home fragment is the one currently shown.
            if (resultCode == SettingsActivity.SHOULD_UPDATE) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
                if (frag instanceof HomeFragment) {
                    HomeFragment home = (HomeFragment) frag;
                    home.getUserDocuments(this);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * The constant names double as fragment tags and as the keys read back with valueOf in
     * onCreate, so renaming one breaks state restore.
     */
    private enum FRAGMENTS {
        AddProviderFragment,
        HomeFragment
    }

    @Override
    public void sectionClicked(int number) {
        // Number 0 opens a document search of 50 rows; 1 opens the favorite account's documents
        // when the home fragment is shown and it has a favorite; any other number does nothing.
        switch (number) {
            case 0:
                Intent intent = new Intent(this, SearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra("ROWS_NUMBER", 50);
                intent.putExtra("SEARCH_MODE", true);
                intent.putExtra("SEARCH_TYPE", Content.TYPE_DOCUMENT);
                startActivity(intent);
                break;
            case 1:
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
                if (frag instanceof HomeFragment) {
                    HomeFragment home = (HomeFragment) frag;
                    DocumentAccount account = home.headerGridViewAdapter.getFavoriteAccount();
                    if (account != null) {
                        Intent documentActivity = new Intent(this, DocumentsActivity.class);
                        documentActivity.putExtra("PARENT_OBJECT", account);
                        startActivity(documentActivity);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back from the add-provider fragment returns to home instead of leaving the activity.
        if (menuChecked)
            setCurrentFragment(FRAGMENTS.HomeFragment);
        else
            super.onBackPressed();
    }


    private void setCurrentFragment(FRAGMENTS typeOfFragment) {

        FragmentManager fm = getSupportFragmentManager();
        final String tag = typeOfFragment.toString();

        // An existing fragment with this tag is reused and nothing is replaced, so the transaction
        // runs only when the requested type is not already in the manager.
        ValtarenBaseFragment fragment = (ValtarenBaseFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            switch (typeOfFragment) {
                case AddProviderFragment:
                    fragment = new AddProviderFragment();
                    break;
                case HomeFragment:
                    fragment = new HomeFragment();
                    break;
                default:
                    break;
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, fragment, tag);
            // Allowing state loss lets this run from callbacks such as onResume or
            // onActivityResult without an exception if state was already saved, at the risk that
            // the change is not kept in saved state.
            ft.commitAllowingStateLoss();
        }
        // Updated even when no transaction ran, so the flag follows the requested type.
        menuChecked = tag.equals(FRAGMENTS.AddProviderFragment.toString());
        invalidateOptionsMenu();

    }

    @Override
    public void onDestroy() {
        // Both branches end in super.onDestroy; ACRDestroyLaunch is still called first on every
        // destroy.
        if (ACRTypeChecker.ACRDestroyLaunch(this)) {
            // If we are being launched from ACR unwrap Intent . Destroy This
            // activity and stop processing
            super.onDestroy();
            return;
        } else {
            super.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // If we are being launched from ACR unwrap the intent. .
        if (ACRTypeChecker.runAsWrappedApp()) {
            // super.onNewIntent and setIntent are not called, so getIntent still returns the
            // intent the activity was started with.
            ACRTypeChecker.onNewIntent2(this, intent);
        }
    }

    @Override
    public void onStart() {
        if (ACRTypeChecker.runAsWrappedApp()) {
            // Start and stop hooks run before the matching super call, only in a wrapped run.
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
