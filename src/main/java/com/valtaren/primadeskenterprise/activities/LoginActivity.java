/*
 * Handles login and the files other apps hand to this app. On create it first queues files from
 * VIEW, SEND and SEND_MULTIPLE intents, then starts an automatic login with stored credentials if
 * one is allowed, and shows the login fragment, with a register fragment on top when asked.
 * Content URIs are copied into a temp folder on external storage, file URIs are used in place
 * unless they point into the app's data directory, and the resulting documents go to
 * CopyPasteManager, where HomeActivity looks for them on create. A successful login or
 * registration opens HomeActivity on its home fragment, and login also stores the WAS_LOGGED flag
 * that HomeActivity clears on logout.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.activities.BaseActivity;
import core.valtaren.com.fragments.CreateAccountFragment;
import core.valtaren.com.fragments.LoginFragment;
import core.valtaren.com.localfiles.SDFileService;
import core.valtaren.com.models.Document;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.user.UserMgr;
import core.valtaren.com.utils.CopyPasteManager;
import core.valtaren.com.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LoginActivity extends BaseActivity implements CreateAccountFragment.RegisterResultListner, LoginFragment.LoginResultListner, LoginFragment.RegisterRequerListener {

    /**
     * Preference key in the "ValtarenCore" preferences, set to true after a manual login and to
     * false by HomeActivity on logout.
     */
    public static final String WAS_LOGGED = "WAS_LOGGED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // For an ACR launch only super.onCreate runs, so no layout, intent handling or login takes
        // place.
        if (ACRTypeChecker.isACRLaunch(this)) {
            // If we are being launched from ACR intent . Start the activity and
            // stop processing
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Shared files are queued on every create, before any automatic login request is sent.
        handleIntent(getIntent());

        SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);

        // AUTOLOGIN defaults to true when unset; a successful response opens home, and a failed
        // one does nothing more here, so the login fragment stays on screen.
        if (UserMgr.getInstance().isLogged() && settings.getBoolean("AUTOLOGIN", true)) {
            ValtarenNetworkManager.getInstanceSharedManager().loginWithEmailPassword(UserMgr.getInstance().getCredentials().getUserName(), UserMgr.getInstance().getCredentials().getPassword(),
                    false, new ResponseListener(this) {
                @Override
                public void onResponse(NetworkManager.NetworkResult response) {
                    if (response.isSucces()) {
                        LoginActivity.this.startActivity(HomeActivity.getHomeActivity(LoginActivity.this, HomeActivity.HOME));
                    }
                }

            });
        }

        // Only a fresh start adds the login fragment; after recreation the manager restores the
        // fragments already there.
        if (savedInstanceState == null) {
            LoginFragment fragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        // The register listener is set in code, not restored with the fragment, so it is attached
        // again when the restored top fragment is CreateAccountFragment.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof CreateAccountFragment)
            ((CreateAccountFragment) currentFragment).setRegisterResultListner(this);

    }

    @Override
    public void loginDoneWithSuccess(boolean success, String msg) {
        // On success WAS_LOGGED is stored before home opens; this activity is not finished, so it
        // stays in the back stack.
        if (success) {
            Toast.makeText(this, R.string.login_success, Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE).edit();
            editor.putBoolean(WAS_LOGGED, true);
            editor.apply();
            startActivity(HomeActivity.getHomeActivity(this, HomeActivity.HOME));

        } else
            Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void doRegister() {
        CreateAccountFragment registerFragment = new CreateAccountFragment();
        registerFragment.setRegisterResultListner(this);
        // The register fragment is added on top of the login fragment and put on the back stack,
        // so back returns to the login form.
        getSupportFragmentManager().
                beginTransaction().add(R.id.container, registerFragment).addToBackStack(null).commit();
    }

    @Override
    public void registerDone() {
        Toast.makeText(this, R.string.registration_success, Toast.LENGTH_SHORT).show();
        startActivity(HomeActivity.getHomeActivity(this, HomeActivity.HOME));
    }

    public void handleIntent(Intent intent) {
        ArrayList<Document> filesToCopy = new ArrayList<>();

        // A VIEW intent carries a single URI in its data, which this branch expects to be
        // non-null.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            File toUpload = null;
            Uri fileUploadUri = intent.getData();
            String scheme = fileUploadUri.getScheme();


            if ("content".equals(scheme)) {

                // A content URI is copied to a local file; a null result means the copy failed.
                toUpload = createFileFromContent(fileUploadUri);
                if (toUpload == null) {

                    // When the copy fails, the intent is offered again to every other app that can
                    // handle it. For example, if three activities resolve and one belongs to this
                    // app, two targeted intents remain: the first becomes the chooser target and
                    // the second is an initial intent. With none left, the activity just finishes.
                    intent.setComponent(null);
                    intent.setExtrasClassLoader(null);

                    List<Intent> targetedOpenIntents = new ArrayList<Intent>();
                    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
                    for (ResolveInfo resolveInfo : resInfo) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        //Exclude own application
                        if (!packageName.equals(getApplicationContext().getPackageName())) {
                            Intent targetedIntent = new Intent(intent);
                            targetedIntent.setPackage(packageName);
                            targetedOpenIntents.add(targetedIntent);
                        }
                    }
                    if (targetedOpenIntents.size() > 0) {
                        Intent chooserIntent = Intent.createChooser(targetedOpenIntents.remove(0), getResources().getString(R.string.select_application));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedOpenIntents.toArray(new Parcelable[]{}));
                        startActivity(chooserIntent);
                    }
                    finish();
                }
            } else if ("file".equals(scheme) && !isPrivateFile(fileUploadUri)) {
                // A file URI is used in place, unless isPrivateFile reports it as inside the app's
                // data directory.
                toUpload = new File(fileUploadUri.getPath());
            }


            if (toUpload != null) {
                filesToCopy.add(SDFileService.createDocFromFile(toUpload));
            }
        }

        // SEND carries one EXTRA_STREAM URI and SEND_MULTIPLE carries a list; list entries that
        // are not Uri objects are skipped.
        if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))) {

            List<Uri> toUpload = new ArrayList<>();

            if (intent.getAction().equals(Intent.ACTION_SEND)) {
                Uri path = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                if (path != null)
                    toUpload.add(path);
            } else {
                ArrayList imageUris = getIntent().getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
                if (imageUris != null && imageUris.size() > 0) {
                    for (Object stream : imageUris) {
                        if (stream instanceof Uri) {
                            toUpload.add((Uri) stream);
                        }
                    }
                }
            }

            for (Uri path : toUpload) {
                File toShare = null;
                // Each URI goes through the same content or file rules as the VIEW branch; URIs
                // with any other scheme are dropped.
                if ("content".equals(path.getScheme())) {
                    toShare = createFileFromContent(path);
                }
                if ("file".equals(path.getScheme()) && !isPrivateFile(path)) {
                    toShare = new File(path.getPath());
                }
                if (toShare != null) {
                    filesToCopy.add(SDFileService.createDocFromFile(toShare));
                }
            }
        }
        // The queue in CopyPasteManager is replaced only when at least one file was accepted, so
        // an intent with nothing usable leaves an earlier queue as it was.
        if (filesToCopy.size() > 0)
            CopyPasteManager.getInstanceSharedManager().setCopiedDocuments(filesToCopy);

    }

    /**
     * Whether the file URI points into this app's private storage, which is not taken in from
     * other apps.
     */
    private boolean isPrivateFile(Uri uri) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a path with ".." that leads back
            // into the data directory still matches; the added separator keeps a sibling directory
            // whose name merely begins with the same text from matching.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return new File(uri.getPath()).getCanonicalPath().startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as private, so that file is not taken in.
            return true;
        }
    }

    /**
     * Keeps only the last path segment of the reported name, so "a/b.pdf" becomes "b.pdf". An
     * empty name, ".", ".." or no name becomes the current time in milliseconds plus ".tmp". The
     * content is copied into TEMP_DOCUMENT_FOLDER under external storage, overwriting any file of
     * the same name, and any exception makes the result null.
     */
    public File createFileFromContent(Uri uri) {
        File retVal = null;
        if (uri == null)
            return retVal;

        String name = getContentName(getContentResolver(), uri);
        if (name != null)
            name = new File(name).getName();
        if (name == null || name.length() == 0 || name.equals(".") || name.equals(".."))
            name = String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".tmp";

        File sdCard = Environment.getExternalStorageDirectory();
        File tempFolder = new File(sdCard.getAbsolutePath() + ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER);
        retVal = new File(tempFolder, name);
        try {

            InputStream is = getContentResolver().openInputStream(uri);
            // The folder is created after the input stream opens, so a URI that cannot be opened
            // leaves no new folder or file behind.
            tempFolder.mkdirs();
            retVal.createNewFile();
            FileOutputStream os = new FileOutputStream(retVal);
            Utils.copyLarge(is, os);

        } catch (Exception e) {
            retVal = null;
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * DISPLAY_NAME is read first. Only when that query returns no cursor is the DATA column read,
     * keeping the text after the last '/', so "/sdcard/DCIM/img.jpg" gives "img.jpg". Any
     * exception, including the read on an empty cursor, gives null, and the cursor is always
     * closed in finally.
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        String result = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    result = cursor.getString(nameIndex);
                }
            } else {
                cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (nameIndex >= 0) {
                    String path = cursor.getString(nameIndex);
                    if (path != null && path.length() > 0) {
                        int i = path.lastIndexOf("/");
                        if (i != -1) {
                            result = path.substring(i + 1, path.length());
                        }
                    }
                }
            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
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
            // super.onNewIntent and setIntent are not called, so a new intent is not passed to
            // handleIntent and getIntent keeps returning the first one.
            ACRTypeChecker.onNewIntent2(this, intent);
        }
    }

    @Override
    public void onResume() {
        if (ACRTypeChecker.runAsWrappedApp()) {
            // Each wrapper hook runs before its super call, only in a wrapped run.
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
