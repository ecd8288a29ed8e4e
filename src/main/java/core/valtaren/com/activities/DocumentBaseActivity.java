/*
 * Presents per-document action menus as list dialogs and carries out the chosen action: opening or
 * editing the file in another app, saving a copy, handing it to the copy-paste manager, or
 * starting an external launch URI. showFileContextMenu picks one of three menus from the
 * document's parent id, provider id and local flag. Server documents are first downloaded through
 * the shared ValtarenNetworkManager; the resulting file goes into currentFile and is handed to a
 * chooser with startActivityForResult. onActivityResult then uses currentFile, currentDocument and
 * the recorded size and modification time to decide whether to delete a temporary copy or offer to
 * upload an edited one via uploadFileToServer. Lifecycle callbacks also forward to ACRTypeChecker
 * and Initializer.
 */
package core.valtaren.com.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;

import core.valtaren.com.R;
import core.valtaren.com.fragments.BaseFragment;
import core.valtaren.com.models.Document;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.provider.Provider;
import core.valtaren.com.user.Credentials;
import core.valtaren.com.utils.CopyPasteManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents base activity for all activities that shows documents
 */
public class DocumentBaseActivity extends BaseActivity implements BaseFragment.GetDataFromActivity {

    /**
     * Registers the single listener told after a successful upload; a later call replaces the
     * earlier one, and passing null turns notification off because uploadFileToServer checks for
     * null.
     */
    public void setmShoudUpdateFragment(ShoudUpdateFragment mShoudUpdateFragment) {
        this.mShoudUpdateFragment = mShoudUpdateFragment;
    }

    // TODO rename this!
    public interface ShoudUpdateFragment {
        /**
         * Invoked from uploadFileToServer only after the server reports success, never on failure.
         */
        void shouldUpdate();
    }

    /**
     * Working file for the current open or edit action: a downloaded temporary file for server
     * documents, or the document's own path for local ones. Each new open or edit overwrites it,
     * and onActivityResult replaces it when the editor hands back a different file.
     */
    private File currentFile;
    /**
     * Document an edit result belongs to; set when edit or local upload is chosen, and it must be
     * non-null together with currentFile before an EDIT_FILE result is acted on.
     */
    private Document currentDocument;
    // document size and date are used, to not show confirmation dialog, if user didn't change the document
    private long documentOldSize;
    /**
     * Both baselines are taken just before the editor starts; a change in either counts as a
     * modification, so a same-size edit is still caught by a newer timestamp.
     */
    private long documentOldDate;
    /**
     * Optional listener told after a successful upload; null means nobody is notified.
     */
    private ShoudUpdateFragment mShoudUpdateFragment;

    /**
     * Set when the local-files menu is shown; the VIEW_FILE branch and uploadFileToServer read it
     * to decide whether currentFile is a temporary download to delete or the user's own local file
     * to keep.
     */
    private boolean isLocal=false;

    /**
     * The id test runs before the local flag, so any document whose parent or provider id is 165
     * or 167 gets the shared menu even if it is local. isLocal is assigned after the dialog is
     * shown but before the user picks, since showing an AlertDialog does not block.
     */
    public void showFileContextMenu(final Document mDocument, final String mCrumb, final Activity activity) {

        // documents from the special folders 165 and 167 get the shared files menu
        if (mDocument.getmParentId() == 165 ||
                mDocument.getmParentId() == 167 ||
                mDocument.getUniqueProviderId() == 167 ||
                mDocument.getUniqueProviderId() == 165) {
            showChoosenMenuForSharedFiles(mDocument, mCrumb, activity);
        } else {
            if (!mDocument.isLocal()) {
                showChoosenMenuForUploadFiles(mDocument, mCrumb, activity);
            } else {
                showChoosenMenuForLocalFiles(mDocument,activity);
                isLocal=true;
            }
        }
    }

    /**
     * Copies the content behind a Uri into the given file in 1024-byte chunks until read returns 0
     * or less (end of stream gives -1). Any exception is printed and swallowed, and the same File
     * is returned either way, so the caller cannot tell a full copy from a partial or failed one;
     * the later size and date check decides what happens next.
     */
    public File wrightUriToFile(Uri selectedfile, File fileTowright) {
        try {
            InputStream in= getContentResolver().openInputStream(selectedfile);
            File file= fileTowright;
            file.mkdirs();
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int bufferLength=0;
            while ((bufferLength = in.read(buffer)) > 0) {
                out.write(buffer, 0, bufferLength);
            }
            out.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return fileTowright;}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only VIEW_FILE and EDIT_FILE are handled here; any other request code goes to
        // BaseActivity. resultCode is not read, so a cancelled editor is treated like a finished
        // one and only the size and date comparison decides.
        switch (requestCode) {
            case VIEW_FILE:
                // if document was opened and it's came from server - delete it from temp
                if (currentFile != null && !isLocal) {
                    currentFile.delete();
                }
                break;
            case EDIT_FILE:
                // Both fields come from an edit action; if either is null, for example after only
                // a view, the result is ignored.
                if (currentFile != null && currentDocument != null) {
                    // Defaults to the file the editor was given, used when the editor returns no
                    // data, no Uri, or a scheme other than content or file.
                    File newFile=currentFile;
                    if(data!=null) {
                        Uri selectedfile = data.getData();
                        if (selectedfile != null) {
                            // A content Uri is copied over currentFile so the upload reads from
                            // the same path; a file Uri is used directly only if
                            // isAcceptedResultFile allows it, otherwise currentFile stays.
                            if ("content".equals(selectedfile.getScheme())) {
                                newFile = wrightUriToFile(selectedfile,currentFile);
                            }
                            else if ("file".equals(selectedfile.getScheme())) {
                                File pickedFile = new File(selectedfile.getPath());
                                if (isAcceptedResultFile(pickedFile)) {
                                    newFile = pickedFile;
                                }
                            }
                        }
                    }
                    // Example: the download recorded 2048 bytes at time T and the editor saved
                    // 2100 bytes, so the sizes differ and the save prompt appears. If the editor
                    // wrote nothing, size and time both match and no dialog is shown.
                    if (newFile != null && (documentOldSize != newFile.length() || documentOldDate != newFile.lastModified())) {
                        // Stored in the field because the Yes handler runs later and reads
                        // currentFile then, so it uploads the returned file rather than the
                        // original path.
                        currentFile=newFile;
                        new AlertDialog.Builder(this)
                                .setTitle(getResources().getString(R.string.document)+" "+currentDocument.getName()+" "+getResources().getString(R.string.document_changed))
                                .setMessage(getResources().getString(R.string.document_save))
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The fields are read at click time, not when the dialog
                                        // was built, so whatever currentFile and currentDocument
                                        // hold at that moment is what gets uploaded.
                                        uploadFileToServer(currentFile, currentDocument);
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                    // usual action for no - nothing doing
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
                    }
                }
                break;
            default: super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Show choosen menu for user files
     *
     * @param mDocument
     */
    public void showChoosenMenuForUploadFiles(final Document mDocument, final String mCrumb, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Item order fixes the switch indexes below: 0 open, 1 download, 2 edit, and 3 only when
        // the extra entry is added; inserting or reordering items means changing the cases to
        // match.
        List<String> listItems = new ArrayList<String>();
        listItems.add(getResources().getString(R.string.open));
        listItems.add(getResources().getString(R.string.download));
        listItems.add(getResources().getString(R.string.edit));
        if (isCitrixReciverInstalled()) {
            listItems.add(getResources().getString(R.string.edit_with_xenapp));
        }
        CharSequence[] actions = listItems.toArray(new CharSequence[listItems.size()]);

        builder.setTitle(mDocument.getName());
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // This type-only intent is used just to ask the PackageManager whether any
                        // app can view the MIME type before spending a download; the real intent
                        // is built once the file exists.
                        Intent myIntent = new Intent(
                                android.content.Intent.ACTION_VIEW);

                        myIntent.setType(mDocument.getMimeType());

                        final PackageManager packageManager = activity.getPackageManager();
                        List<ResolveInfo> resInfo = packageManager
                                .queryIntentActivities(myIntent, 0);

                        // With no matching app nothing is downloaded and a toast names the
                        // document instead.
                        if (resInfo.size() > 0) {
                            showProgressDialog(null);
                            // Downloads into the temporary folder under the crumb path; the
                            // progress dialog is dismissed in both the success and failure
                            // branches.
                            ValtarenNetworkManager
                                    .getInstanceSharedManager()
                                    .downloadDocument(mDocument, ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER + "/" + mCrumb, new ResponseListener(activity) {
                                        @Override
                                        public void onResponse(NetworkManager.NetworkResult response) {
                                            dismissProgressDialog();
                                            if (response.isSucces()) {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                                // The listener's result object is taken to be the
                                                // downloaded File; the VIEW_FILE branch later
                                                // deletes it unless isLocal is set.
                                                currentFile = (File) response.getResultObj();
                                                Uri uri = Uri.fromFile(currentFile);
                                                intent.setDataAndType(uri, mDocument.getMimeType());
                                                Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.choose_an_application_to_open_with));
                                                activity.startActivityForResult(chooserIntent, VIEW_FILE);
                                            } else {
                                                Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(
                                    activity,
                                    getResources().getString(R.string.no_application_is_available_to_view)
                                            + mDocument.getName(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case 1:
                        showProgressDialog(null);
                        // Saves into the permanent folder instead of the temporary one;
                        // currentFile is not touched and no activity result follows.
                        ValtarenNetworkManager.getInstanceSharedManager().downloadDocument(mDocument, ValtarenNetworkManager.SAVE_DOCUMENT_FOLDER + "/" + mCrumb, new ResponseListener(activity) {
                            @Override
                            public void onResponse(NetworkManager.NetworkResult response) {
                                dismissProgressDialog();
                                if (response.isSucces()) {
                                    Toast.makeText(activity, "Document " + mDocument.getName() + " saved to SD", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    case 2:
                        Intent mIntent = new Intent(
                                android.content.Intent.ACTION_VIEW);

                        mIntent.setType(mDocument.getMimeType());

                        final PackageManager MpackageManager = activity.getPackageManager();
                        List<ResolveInfo> rInfo = MpackageManager
                                .queryIntentActivities(mIntent, 0);

                        if (rInfo.size() > 0) {
                            showProgressDialog(null);
                            // Set before the download starts so onActivityResult can pair the
                            // returned file with this document.
                            currentDocument = mDocument;
                            ValtarenNetworkManager
                                    .getInstanceSharedManager()
                                    .downloadDocument(mDocument, ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER + "/" + mCrumb, new ResponseListener(activity) {
                                        @Override
                                        public void onResponse(NetworkManager.NetworkResult response) {
                                            dismissProgressDialog();
                                            if (response.isSucces()) {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                                currentFile = (File) response.getResultObj();
                                                // Baselines are taken right after the download, so
                                                // the later comparison reflects only changes made by
                                                // the editor.
                                                documentOldSize = currentFile.length();
                                                documentOldDate = currentFile.lastModified();
                                                Uri uri = Uri.fromFile(currentFile);
                                                intent.setDataAndType(uri, mDocument.getMimeType());
                                                Intent chooserIntent = Intent.createChooser(
                                                        intent, getResources().getString(R.string.choose_an_application_to_edit_with));
                                                activity.startActivityForResult(chooserIntent, EDIT_FILE);
                                            } else {
                                                Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(
                                    activity,
                                    getResources().getString(R.string.no_application_is_available_to_edit)
                                            + mDocument.getName(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case 3:
                        // Appends one URL-encoded parameter to the document's launch URI: full
                        // server path, document name and a JSESSIONID cookie pair joined with '$'.
                        // If encoding fails a toast is shown, but the bare launch URI is still
                        // started.
                        String launchUri = mDocument.getXenAppURI();

                        String cmdLine = ValtarenNetworkManager.getInstanceSharedManager().getFullUserFullPathToFile(mDocument)+"$"+mDocument.getName()+"$"+"JSESSIONID"+"%3D"+Credentials.getCurrentCookie(DocumentBaseActivity.this);
                        String cmdparam = null;
                        try {
                            // URLEncoder turns the whole string, '$' separators included, into one
                            // query-safe value; UTF-8 is a charset every Java runtime must
                            // support, so the catch branch is not expected to run.
                            cmdparam = URLEncoder.encode(cmdLine, "UTF-8");
                            launchUri += cmdparam;
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(activity, R.string.problems_encoding, Toast.LENGTH_LONG).show();
                        }

                        Intent XenAppIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        XenAppIntent.setData(Uri.parse(launchUri));
                        startActivity(XenAppIntent);
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * Judges a file returned by the editor by canonical path, which resolves '..' and symbolic
     * links. The current working file is always accepted; otherwise anything equal to or inside
     * the app's data directory is rejected. Example: with data dir /data/data/app,
     * /data/data/app/files/x is rejected, while /sdcard/x and /data/data/app2/x are accepted, the
     * latter because a separator is added before the prefix test. An IOException while resolving
     * paths rejects the file.
     */
    private boolean isAcceptedResultFile(File pickedFile) {
        try {
            String path = pickedFile.getCanonicalPath();
            if (currentFile != null && path.equals(currentFile.getCanonicalPath())) {
                return true;
            }
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return !(path.equals(base) || path.startsWith(base + File.separator));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Probes for the named package with getPackageInfo; NameNotFoundException means it is absent,
     * so the method returns false rather than throwing. The result decides whether menu item 3
     * exists.
     */
    private boolean isCitrixReciverInstalled() {
        final PackageManager packageManager = this.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(
                    "com.pelvaro.Receiver",
                    PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return app_installed;
    }

    /**
     * Show choosen menu for user files
     *
     * @param mDocument
     */
    public void showChoosenMenuForLocalFiles(final Document mDocument, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Indexes: 0 open, 1 edit, 2 upload. Nothing is downloaded here; each action works on the
        // file at getFullPath.
        List<String> listItems = new ArrayList<String>();
        listItems.add(getResources().getString(R.string.open));
        listItems.add(getResources().getString(R.string.edit));
        listItems.add(getResources().getString(R.string.upload));
        CharSequence[] actions = listItems.toArray(new CharSequence[listItems.size()]);

        builder.setTitle(mDocument.getName());
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent myIntent = new Intent(
                                android.content.Intent.ACTION_VIEW);

                        myIntent.setType(mDocument.getMimeType());

                        final PackageManager packageManager = activity.getPackageManager();
                        List<ResolveInfo> resInfo = packageManager
                                .queryIntentActivities(myIntent, 0);
                        if (resInfo.size() > 0) {
                            Intent intent = new Intent(
                                    android.content.Intent.ACTION_VIEW);
                            // The document's own file is opened; the isLocal flag set by
                            // showFileContextMenu keeps the VIEW_FILE branch from deleting it.
                            currentFile = new File(mDocument.getFullPath());
                            Uri uri = Uri.fromFile(currentFile);
                            intent.setDataAndType(uri, mDocument.getMimeType());
                            Intent chooserIntent = Intent.createChooser(
                                    intent, getResources().getString(R.string.choose_an_application_to_open_with));
                            activity.startActivityForResult(chooserIntent, VIEW_FILE);
                        } else {
                            Toast.makeText(
                                    activity,
                                    getResources().getString(R.string.no_application_is_available_to_view)
                                            + mDocument.getName(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case 1:
                        Intent mIntent = new Intent(
                                android.content.Intent.ACTION_VIEW);

                        mIntent.setType(mDocument.getMimeType());

                        final PackageManager MpackageManager = activity.getPackageManager();
                        List<ResolveInfo> rInfo = MpackageManager
                                .queryIntentActivities(mIntent, 0);
                        if (rInfo.size() > 0) {
                            Intent intent = new Intent(
                                    android.content.Intent.ACTION_VIEW);
                            // Edits the file in place; if the editor changes it, onActivityResult
                            // offers to upload the local file, and uploadFileToServer keeps it
                            // afterwards because isLocal is true.
                            currentDocument = mDocument;
                            currentFile = new File(mDocument.getFullPath());
                            documentOldSize = currentFile.length();
                            documentOldDate = currentFile.lastModified();
                            Uri uri = Uri.fromFile(currentFile);
                            intent.setDataAndType(uri, mDocument.getMimeType());
                            Intent chooserIntent = Intent.createChooser(
                                    intent, getResources().getString(R.string.choose_an_application_to_edit_with));
                            activity.startActivityForResult(chooserIntent, EDIT_FILE);
                        } else {
                            Toast.makeText(
                                    activity,
                                    getResources().getString(R.string.no_application_is_available_to_edit)
                                            + mDocument.getName(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case 2:
                        // No network call is made in this branch: it stores a one-element list as
                        // the copied documents and refreshes the bottom bar.
                        currentDocument = mDocument;
                        final ArrayList<Document> docs = new ArrayList<Document>();
                        docs.add(mDocument);
                        CopyPasteManager.getInstanceSharedManager()
                                .setCopiedDocuments(docs);
                        // updateBottomActionBar has an empty body in this class, so only an
                        // overriding subclass makes this call change anything on screen.
                        updateBottomActionBar();
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * The parameters shadow the fields of the same name, so the callback works on the values
     * passed in even if the fields change before the response arrives. On success the file is
     * deleted unless isLocal is set, the registered listener is told, and a toast confirms; on
     * failure only the error message is shown.
     */
    public void uploadFileToServer(final File currentFile, final Document currentDocument) {
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().uploadDocument(currentFile, currentDocument, new ResponseListener(this) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                dismissProgressDialog();
                if (response.isSucces()) {
                    if (!isLocal) {
                        currentFile.delete();
                    }
                    if (mShoudUpdateFragment != null) {
                        mShoudUpdateFragment.shouldUpdate();
                    }
                    Toast.makeText(DocumentBaseActivity.this, "Document " + currentDocument.getName() + " uploaded to server", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DocumentBaseActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showChoosenMenuForSharedFiles(final Document mDocument, final String mCrumb, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Shared documents get only 0 open and 1 download; with no edit entry, no EDIT_FILE result
        // can come from this menu.
        List<String> listItems = new ArrayList<String>();
        listItems.add(getResources().getString(R.string.open));
        listItems.add(getResources().getString(R.string.download));
        CharSequence[] actions = listItems.toArray(new CharSequence[listItems.size()]);

        builder.setTitle(mDocument.getName());
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent myIntent = new Intent(
                                android.content.Intent.ACTION_VIEW);

                        myIntent.setType(mDocument.getMimeType());

                        final PackageManager packageManager = activity.getPackageManager();
                        List<ResolveInfo> resInfo = packageManager
                                .queryIntentActivities(myIntent, 0);
                        if (resInfo.size() > 0) {
                            showProgressDialog(null);
                            ValtarenNetworkManager
                                    .getInstanceSharedManager()
                                    .downloadDocument(mDocument, ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER + "/" + mCrumb, new ResponseListener(activity) {
                                        @Override
                                        public void onResponse(NetworkManager.NetworkResult response) {
                                            dismissProgressDialog();
                                            if (response.isSucces()) {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                                // Same temporary-download flow as the server menu;
                                                // the VIEW_FILE branch deletes this file when the
                                                // viewer returns, subject to the isLocal check.
                                                currentFile = (File) response.getResultObj();
                                                Uri uri = Uri.fromFile(currentFile);
                                                intent.setDataAndType(uri, mDocument.getMimeType());
                                                Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.choose_an_application_to_open_with));
                                                activity.startActivityForResult(chooserIntent, VIEW_FILE);
                                            } else {
                                                Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(
                                    activity,
                                    getResources().getString(R.string.no_application_is_available_to_view)
                                            + mDocument.getName(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case 1:
                        showProgressDialog(null);
                        // Saves a copy into the permanent folder under the crumb path; only a
                        // toast reports the outcome.
                        ValtarenNetworkManager.getInstanceSharedManager().downloadDocument(mDocument, ValtarenNetworkManager.SAVE_DOCUMENT_FOLDER + "/" + mCrumb, new ResponseListener(activity) {
                            @Override
                            public void onResponse(NetworkManager.NetworkResult response) {
                                dismissProgressDialog();
                                if (response.isSucces()) {
                                    Toast.makeText(activity, "Document " + mDocument.getName() + " saved to SD", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * update edit and cancel buttons
     */
    protected void updateBottomActionBar() {

    }

    /**
     * These GetDataFromActivity overrides all return null in this class, so a fragment asking this
     * activity directly receives null unless a subclass overrides them.
     */
    @Override
    public Provider getProvider() {
        return null;
    }

    @Override
    public ArrayList<Document> getDocs() {
        return null;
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

    //TODO refactor this!
    protected void doLocalShare(Document mDocument) {
        // A null document produces a toast; a document with no MIME type, or whose file does not
        // exist, returns without any message and starts no share.
        if (mDocument != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            String mime = mDocument.getMimeType();
            if (mime != null) {
                share.setType(mime);
                File file = new File(mDocument.getFullPath());
                if (file.exists()) {
                    // The file travels as a file Uri in EXTRA_STREAM, and the chooser lets the
                    // user pick the receiving app.
                    share.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent
                            .createChooser(share, getString(R.string.documents_share)));
                }
            }
        } else {
            Toast.makeText(this, R.string.please_select_one_file, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ACRTypeChecker call runs before super.onCreate, so whatever it does happens ahead of
        // BaseActivity's own setup.
        ACRTypeChecker.isACRLaunch(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // ACRDestroyLaunch is called for its effect; whichever boolean it returns, super.onDestroy
        // still runs.
        if (ACRTypeChecker.ACRDestroyLaunch(this)) {
            super.onDestroy();
        } else {
            super.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only when runAsWrappedApp is true is the new intent forwarded, to
        // ACRTypeChecker.onNewIntent2.
        if (ACRTypeChecker.runAsWrappedApp())
            ACRTypeChecker.onNewIntent2(this, intent);
    }

    @Override
    public void onResume() {
        // In wrapped mode Initializer sees resume before BaseActivity does; onStart and onStop
        // below follow the same order.
        if (ACRTypeChecker.runAsWrappedApp()) {
            Initializer.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        if (ACRTypeChecker.runAsWrappedApp())
            Initializer.onStart(); // IMPORTANT! Observe Resume/Start/Stop Lifecycle events
        super.onStart();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: in wrapped mode Initializer is told of the stop before super.onStop
        // runs.
        if (ACRTypeChecker.runAsWrappedApp())
            Initializer.onStop(); // IMPORTANT! Observe Resume/Start/Stop Lifecycle events
        super.onStop();
    }
}
