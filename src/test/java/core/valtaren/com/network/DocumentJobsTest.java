/*
 * Drives the app's document screens under Robolectric against a running document service and
 * checks each job from the user's side: folders, files shared into the app, copy and paste,
 * favourites, search, sorting, filtering, opening, editing, sharing and deleting. Each test starts
 * from the user and Files account that signedInWithAnAccount sets up, clicks views found by id,
 * then polls with waitUntil until the collection, a dialog or a toast shows the outcome. Where it
 * can, a test checks both the rows the adapter hands out and the service's own listing through
 * list(...). CopyPasteManager's shared instance carries documents from the screen that copies or
 * receives them to the one that pastes, so those steps must run in that order.
 */
package core.valtaren.com.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.valtaren.primadeskenterprise.activities.DocumentsActivity;
import com.valtaren.primadeskenterprise.activities.HomeActivity;
import com.valtaren.primadeskenterprise.activities.LoginActivity;
import com.valtaren.primadeskenterprise.activities.SearchActivity;
import com.valtaren.primadeskenterprise.activities.ShareActivity;

import core.valtaren.com.R;
import core.valtaren.com.fragments.DocumentsCollectionFragment;
import core.valtaren.com.fragments.customClasses.ConfirmDialog;
import core.valtaren.com.fragments.customClasses.SortSpinner;
import core.valtaren.com.localfiles.SDFileService;
import core.valtaren.com.models.Document;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.utils.CopyPasteManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The fields and helpers used here without a declaration (server, tmp, dataDir, EMAIL, signUp,
 * addAccount, account, openAccount, collection, upload, list, names, localFile, waitUntil,
 * nextStarted, noContacts, holdCalls, awaitCalls) come from DocServerTestBase. In every call here,
 * the number passed to openAccount equals how many documents the opened account holds at that
 * moment.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest extends DocServerTestBase {

    /**
     * The Files account added before each test; tests that need a second account add it
     * themselves.
     */
    private DocumentAccount account;

    @Before
    public void signedInWithAnAccount() throws Exception {
        // Runs before every test, so each one works on a signed-up user and a newly added Files
        // account.
        signUp();
        account = addAccount("Files");
    }

    private static ListView rows(DocumentsActivity activity) {
        // Reads the list inside the collection fragment's view, so it needs that view to exist;
        // the tests call it only on screens already set up.
        return (ListView) collection(activity).getView().findViewById(R.id.documentsSwipeList);
    }

    private static Document row(ListView rows, int position) {
        return (Document) rows.getAdapter().getItem(position);
    }

    /** Ticks every row and taps the action button. */
    private static void onAll(DocumentsActivity activity, int actionId) {
        // The selection image is clicked before the action so that the action works on the ticked
        // rows.
        activity.findViewById(R.id.selectionImage).performClick();
        activity.findViewById(actionId).performClick();
    }

    @Test
    public void userCreatesAFolder() throws Exception {
        final DocumentsActivity activity = openAccount(account, 0);
        activity.findViewById(R.id.createFolderImage).performClick();
        // The click just opened the name dialog, so it is the latest alert dialog; its custom view
        // is the EditText that takes the name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Reports");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The folder is created asynchronously, so the test polls until the empty account's
        // collection holds exactly one row before asserting.
        waitUntil(() -> collection(activity).getItemsCount() == 1);
        assertTrue(row(rows(activity), 0).isFolder());
        // The service's listing is checked too, so the folder must exist there and not only on
        // screen.
        assertEquals(Arrays.asList("Reports"), names(list(account.getFullPath())));
    }

    @Test
    public void userUploadsAFileSharedIntoTheAppAndSeesItListed() throws Exception {
        // The file holds "hello", whose 5 UTF-8 bytes the size check below expects.
        File file = localFile("notes.txt", "hello");
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // LoginActivity receiving an ACTION_SEND whose EXTRA_STREAM is the file's URI takes the
        // file in as a copied document, which the paste button below uploads into the open
        // account.
        Robolectric.buildActivity(LoginActivity.class, send).setup();
        final DocumentsActivity activity = openAccount(account, 0);
        activity.findViewById(R.id.pasteImage).performClick();

        waitUntil(() -> collection(activity).getItemsCount() == 1);
        assertEquals("notes.txt", row(rows(activity), 0).getName());
        // 5 is the byte length of "hello", so the uploaded size shows the whole content arrived.
        assertEquals(5, list(account.getFullPath()).get(0).getSize().longValue());
    }

    @Test
    public void aFileOfTheAppsOwnStorageIsNotTakenInFromAnotherApp() throws Exception {
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(own.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // Clearing the shared copy buffer first means the isEmpty check can only fail because of
        // the two intents below, not because of a leftover from another test.
        CopyPasteManager.getInstanceSharedManager().deleteCopiedDocuments();
        // An ACTION_VIEW and an ACTION_SEND both point into the app's own files directory; neither
        // may add that file to the copy buffer.
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(own))).setup();
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))).setup();
        assertTrue(CopyPasteManager.getInstanceSharedManager().isEmpty());
    }

    @Test
    public void userPastesAFileSharedIntoTheAppAtTheRootOfTheDeviceStorage() throws Exception {
        // A temporary folder acts as the device storage root for the account built below.
        File root = tmp.newFolder("sdcard");
        File file = localFile("notes.txt", "hello");
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).setup();
        // This account is built from JSON with just a display name and a local path, so the paste
        // writes into that folder.
        DocumentAccount storage = new DocumentAccount(new JSONObject().put("displayName", "SDCard").put("path", root.getPath()));
        final DocumentsActivity activity = openAccount(storage, 0);
        activity.findViewById(R.id.pasteImage).performClick();

        waitUntil(() -> collection(activity).getItemsCount() == 1);
        // Reading the pasted file back from disk shows that its bytes were written, not just that
        // a row was listed.
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void userCopiesAFileToAnotherAccount() throws Exception {
        upload(account.getFullPath(), "a.txt", "abc");
        DocumentAccount other = addAccount("Backup");
        // The copy on the source screen leaves the document in the shared copy buffer, and the
        // target screen's paste reads it from there.
        onAll(openAccount(account, 1), R.id.copyImage);
        final DocumentsActivity target = openAccount(other, 0);
        target.findViewById(R.id.pasteImage).performClick();

        waitUntil(() -> collection(target).getItemsCount() == 1);
        assertEquals(Arrays.asList("a.txt"), names(list(other.getFullPath())));
        // The source still lists a.txt, so paste after copy duplicates the file rather than moving
        // it.
        assertEquals(Arrays.asList("a.txt"), names(list(account.getFullPath())));
    }

    @Test
    public void userAddsAFileToFavourites() throws Exception {
        upload(account.getFullPath(), "a.txt", "abc");
        DocumentsActivity activity = openAccount(account, 1);
        onAll(activity, R.id.favoriteImage);
        // The add-success toast is the only sign that the request finished, so the test waits for
        // it before opening the favourites.
        final String done = activity.getString(R.string.favorites_add_succes);
        waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));

        // The Favorites account holds the one file just added, hence the count of 1.
        DocumentsActivity favorites = openAccount(account("Favorites"), 1);
        Document favorite = row(rows(favorites), 0);
        assertEquals("a.txt", favorite.getName());
        assertEquals(149, favorite.getmParentId());
    }

    private ListView search(Intent intent) throws Exception {
        // The class and ACTION_SEARCH are forced onto the caller's intent, so callers only add the
        // query or mode extras.
        intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class).setAction(Intent.ACTION_SEARCH);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final ListView results = (ListView) activity.findViewById(R.id.resultsList);
        // The wait ends only once the adapter exists and has a row, so this helper suits only
        // searches that are meant to find something.
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        return results;
    }

    /** The query typed into the screen's action-bar search box (its menu's SearchView) and submitted. */
    @Test
    public void userFindsAFileByNameFromTheSearchBoxOfHomeAndOfDocuments() throws Exception {
        upload(account.getFullPath(), "Notes.txt", "abc");
        upload(account.getFullPath(), "plan.pdf", "abc");
        // The home screen and a documents screen are each put through the same steps.
        Activity[] screens = {Robolectric.buildActivity(HomeActivity.class).setup().get(), openAccount(account, 2)};
        for (Activity screen : screens) {
            SearchManager searchManager = (SearchManager) screen.getSystemService(Context.SEARCH_SERVICE);
            // A non-null SearchableInfo for the screen's component means that screen is declared
            // searchable, which lets its search box route a submitted query.
            assertNotNull(searchManager.getSearchableInfo(screen.getComponentName()));
            ((SearchView) screen.findViewById(com.valtaren.primadeskenterprise.R.id.searchButton)).setQuery("note", true);

            // Submitting starts SearchActivity instead of showing results in place, so the test
            // takes the started intent and runs it itself through search().
            Intent started = nextStarted(screen);
            assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEARCH, started.getAction());
            assertEquals("note", started.getStringExtra(SearchManager.QUERY));
            ListView results = search(started);
            // "note" differs in case from Notes.txt and is not in plan.pdf, so exactly one hit
            // shows that matching ignores case.
            assertEquals(1, results.getAdapter().getCount());
            assertEquals("Notes.txt", row(results, 0).getName());
        }
    }

    private static List<String> shown(ListView rows) {
        // Names are collected in adapter order, so the sort tests compare whole orders.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(row(rows, i).getName());
        }
        return names;
    }

    /** Opens the sort list and taps the direction switch of its first row, by date. */
    private static void flipDateSort(View screen) {
        // The spinner is looked up from the root view because the view passed in may come from the
        // documents screen or from the search screen.
        SortSpinner sort = (SortSpinner) screen.getRootView().findViewById(R.id.sortSpinner);
        // getDropDownView builds row 0, the date row, so its check box can be clicked directly.
        sort.getAdapter().getDropDownView(0, null, sort).findViewById(R.id.spinnerItemCheckBox).performClick();
        // Runs queued main-thread work so the re-sorted adapter is in place before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userSortsFilesByDateInAFolderAndInSearchResults() throws Exception {
        // modified an hour apart, oldest first, not in name order; the service keeps them under files/<user>/<account>
        List<String> oldestFirst = Arrays.asList("b.txt", "c.txt", "a.txt");
        // Newest first is the order the folder and the search results open in before any flip.
        List<String> newestFirst = Arrays.asList("a.txt", "c.txt", "b.txt");
        // In a full path shaped pd/<user>/docs/<account>, parts 1 and 3 are the user and account
        // folder names under files.
        String[] path = account.getFullPath().split("/");
        for (int i = 0; i < oldestFirst.size(); i++) {
            upload(account.getFullPath(), oldestFirst.get(i), "abc");
            // Each file is set back (3 - i) hours: b.txt by 3, c.txt by 2, a.txt by 1, so a.txt is
            // newest; since name order a, b, c matches neither expected order, neither check can
            // pass by accident.
            new File(dataDir, "files/" + path[1] + "/" + path[3] + "/" + oldestFirst.get(i)).setLastModified(System.currentTimeMillis() - (3 - i) * 3600000L);
        }

        ListView rows = rows(openAccount(account, 3));
        assertEquals(newestFirst, shown(rows));
        flipDateSort(rows);
        assertEquals(oldestFirst, shown(rows));

        ListView results = search(new Intent().putExtra(SearchManager.QUERY, ".txt"));
        assertEquals(newestFirst, shown(results));
        flipDateSort(results);
        assertEquals(oldestFirst, shown(results));
        // A second flip gives newest first again, so the switch toggles the direction rather than
        // setting it.
        flipDateSort(results);
        assertEquals(newestFirst, shown(results));
    }

    @Test
    public void userFiltersAFolderByNameInAnyCaseInListAndInGrid() throws Exception {
        upload(account.getFullPath(), "Reports.txt", "abc");
        upload(account.getFullPath(), "plan.pdf", "abc");
        final DocumentsActivity activity = openAccount(account, 2);
        EditText filter = (EditText) activity.findViewById(R.id.filterText);
        for (boolean grid : new boolean[] {false, true}) {
            // The adapter is looked up on each pass because the list and the grid each have their
            // own view.
            final Adapter shown = ((AdapterView<?>) collection(activity).getView().findViewById(grid ? R.id.documentsGrid : R.id.documentsSwipeList)).getAdapter();
            for (String typed : new String[] {"Rep", "rep"}) {
                // Clearing the filter and waiting for both rows makes every typed check start from
                // the whole folder, so a leftover filter can't make it pass.
                filter.setText("");
                waitUntil(() -> shown.getCount() == 2);
                filter.setText(typed);
                waitUntil(() -> shown.getCount() == 1);
                assertEquals(typed, "Reports.txt", ((Document) shown.getItem(0)).getName());
            }
            // The menu switch moves the second pass to the grid; idling lets the switch finish
            // first.
            shadowOf(activity).clickMenuItem(com.valtaren.primadeskenterprise.R.id.switchViewButton);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** List, then grid: after a null filter (the whole list) a typed filter and its clearing keep every document, and each shown one is handed out. */
    @Test
    public void listAndGridKeepTheirDocumentsAfterANullFilter() throws Exception {
        upload(account.getFullPath(), "Reports.txt", "abc");
        upload(account.getFullPath(), "plan.pdf", "abc");
        final DocumentsActivity activity = openAccount(account, 2);
        EditText filter = (EditText) activity.findViewById(R.id.filterText);
        for (int i = 0; i < 2; i++) {
            final DocumentsCollectionFragment<Document> shown = collection(activity);
            // A one-element array lets the callback lambda set a flag that the waiting lambda can
            // read.
            final boolean[] whole = new boolean[1];
            // The null filter goes straight to the collection; its callback marks when filtering
            // is done.
            shown.filterDocuments(null, count -> whole[0] = true);
            waitUntil(() -> whole[0]);
            filter.setText("Rep");
            // After the null filter, typing must still narrow to the one match, and clearing must
            // bring both documents back.
            waitUntil(() -> shown.getItemsCount() == 1);
            assertEquals("Reports.txt", shown.getItem(0).getName());
            filter.setText("");
            waitUntil(() -> shown.getItemsCount() == 2);
            shadowOf(activity).clickMenuItem(com.valtaren.primadeskenterprise.R.id.switchViewButton);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void userSeesTheRecentFile() throws Exception {
        upload(account.getFullPath(), "old.txt", "abc");
        // The 20 ms pause gives the two files different modification times, so which one is newer
        // is settled.
        Thread.sleep(20);
        upload(account.getFullPath(), "new.txt", "abc");
        // SEARCH_MODE with ROWS_NUMBER 1 and no query asks for the single most recent file, which
        // must be the later upload.
        ListView results = search(new Intent().putExtra(SearchActivity.SEARCH_MODE, true).putExtra(SearchActivity.ROWS_NUMBER, 1));
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("new.txt", row(results, 0).getName());
    }

    @Test
    public void userDownloadsAndOpensAFile() throws Exception {
        upload(account.getFullPath(), "a.txt", "hello");
        final DocumentsActivity activity = openAccount(account, 1);
        // The extension mapping gives a.txt the type text/plain, and the ResolveInfo below
        // registers a viewer for that type so an ACTION_VIEW can be resolved.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("text/plain"), viewer);

        activity.onItemClick(rows(activity), null, 0, 0);
        // Item 0 of the dialog opened by the row tap leads to the file being opened, which ends in
        // an activity started for result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        // The started intent carries the view intent as EXTRA_INTENT, as a chooser does; its data
        // points at the local copy.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        File file = new File(open.getData().getPath());
        // The local copy holds the uploaded text, so the download finished before the viewer was
        // started.
        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The share screen of a.txt, opened from the account's documents, with bob@example.com typed in. */
    private ShareActivity shareAFileWithBob() throws Exception {
        upload(account.getFullPath(), "a.txt", "abc");
        DocumentsActivity activity = openAccount(account, 1);
        onAll(activity, R.id.shareImage);
        // Sharing from the documents screen starts ShareActivity; its intent is taken and used to
        // build that screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        noContacts();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        ((EditText) share.findViewById(R.id.recipientName)).setText("bob@example.com");
        return share;
    }

    @Test
    public void userSharesAFile() throws Exception {
        ShareActivity share = shareAFileWithBob();
        share.findViewById(R.id.shareButton).performClick();

        final String done = share.getString(R.string.share_ok_message);
        // The test waits for the success toast before reading the mail folder.
        waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        ArrayList<String> mails = new ArrayList<>();
        for (File mail : server.getMailDir().listFiles()) {
            mails.add(new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8));
        }
        // Two mail files are expected, one for the recipient and a copy for the sender.
        assertEquals(2, mails.size());
        // mails.toString() is the failure message, so a failed check prints every mail; the
        // headers must follow each other exactly with "\n" between them.
        assertTrue(mails.toString(), mails.toString().contains("To: bob@example.com\nFrom: " + EMAIL + "\nSubject: Ann shared a.txt with you"));
    }

    /** The service is down; its refusal is answered once the user has left the screen (destroyed, not yet collected). */
    @Test
    public void deleteFailingAfterTheUserLeftIsDropped() throws Exception {
        upload(account.getFullPath(), "a.txt", "abc");
        // Built with a controller instead of openAccount so the test can pause, stop and destroy
        // the screen later.
        ActivityController<DocumentsActivity> screen = Robolectric.buildActivity(DocumentsActivity.class, new Intent().putExtra("PARENT_OBJECT", account)).setup();
        final DocumentsActivity activity = screen.get();
        waitUntil(() -> collection(activity).getView() != null && collection(activity).getItemsCount() == 1);
        // With the service stopped, the delete below fails.
        server.stop();
        // The latch is counted down only after the screen is destroyed below.
        CountDownLatch left = holdCalls();
        onAll(activity, R.id.deleteImage);
        // Idling lets the delete confirmation appear before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        left.countDown();

        awaitCalls();
        // No toast may appear for the destroyed screen.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void userDeletesAFile() throws Exception {
        upload(account.getFullPath(), "a.txt", "abc");
        final DocumentsActivity activity = openAccount(account, 1);
        onAll(activity, R.id.deleteImage);
        // Runs main-thread work so the confirmation dialog exists before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> collection(activity).getItemsCount() == 0);
        // Once the row is gone, the service's listing must be empty as well.
        assertTrue(list(account.getFullPath()).isEmpty());
    }

    /** The file of a document from the service, or of the device, opened for editing. */
    private static ShadowActivity.IntentForResult edit(DocumentsActivity activity, Document document, int editItem) throws Exception {
        // editItem is the position of the edit entry in the context menu; the callers give 2 for a
        // service document and 1 for a device file.
        activity.showFileContextMenu(document, "", activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(editItem);
        // The edit starts an activity for result; its intent is handed back so the caller can
        // answer with receiveResult.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void editedDeviceFileIsOfferedForSavingAsItselfAfterAServiceFileWasEdited() throws Exception {
        upload(account.getFullPath(), "a.txt", "hello");
        DocumentsActivity activity = openAccount(account, 1);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "editor";
        editor.activityInfo.name = "editor.Edit";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("text/plain"), editor);

        // the service's file comes back from the editor unchanged: nothing to save
        shadowOf(activity).receiveResult(edit(activity, row(rows(activity), 0), 2).intent, Activity.RESULT_OK, null);
        File local = localFile("notes.txt", "hi");
        // A device file becomes a Document through SDFileService; it holds "hi" until the content
        // changes below.
        ShadowActivity.IntentForResult edited = edit(activity, SDFileService.createDocFromFile(local), 1);
        // The content changes between the start of the edit and its result, which the app must see
        // as a changed file.
        Files.write(local.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(edited.intent, Activity.RESULT_OK, null);

        // The save question must open for the device file, titled with its name, even though the
        // service file's edit returned just before.
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(save.isShowing());
        assertEquals(activity.getString(R.string.document) + " notes.txt " + activity.getString(R.string.document_changed),
                shadowOf(save).getTitle().toString());
    }

    /** The document is gone from the service when the user shares it; then the service cannot send the mail. */
    @Test
    public void failedShareClosesItsProgressAndSaysSo() throws Exception {
        ShareActivity share = shareAFileWithBob();
        String[] path = account.getFullPath().split("/");
        // Deleting the stored file on the service side, found as in the sort test, removes the
        // document after the share screen has opened.
        assertTrue(new File(dataDir, "files/" + path[1] + "/" + path[3] + "/a.txt").delete());
        share.findViewById(R.id.shareButton).performClick();

        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure toast names a.txt, and the progress dialog must be closed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("a.txt"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The file is put back so the next share finds the document.
        upload(account.getFullPath(), "a.txt", "abc");
        // File.delete removes a directory only when it is empty, so this also shows the first
        // failed share wrote no mail; without the folder the next mail cannot be written.
        assertTrue(server.getMailDir().delete());
        share.findViewById(R.id.shareButton).performClick();
        final String failed = share.getString(R.string.share_cancel_message);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the mail failure the share screen stays open, so the user can try again.
        assertFalse(share.isFinishing());
    }

    /** The delete question after the device turns; a question made not cancelable, on back. */
    @Test
    public void confirmationKeepsItsQuestionOverARotationAndStaysOnBackWhenNotCancelable() throws Exception {
        upload(account.getFullPath(), "a.txt", "abc");
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class,
                new Intent().putExtra("PARENT_OBJECT", account)).setup();
        final DocumentsActivity activity = controller.get();
        waitUntil(() -> collection(activity) != null && collection(activity).getView() != null && collection(activity).getItemsCount() == 1);
        onAll(activity, R.id.deleteImage);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate goes through a configuration change, destroying and rebuilding the activity and
        // its fragments.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment list = controller.get().getSupportFragmentManager().findFragmentById(com.valtaren.primadeskenterprise.R.id.container);
        // The question must come back as the first child fragment of the container's fragment, a
        // ConfirmDialog, with its dialog showing.
        AlertDialog question = (AlertDialog) ((ConfirmDialog) list.getChildFragmentManager().getFragments().get(0)).getDialog();
        assertTrue(question.isShowing());
        assertEquals(activity.getString(R.string.do_you_want_to_delete), shadowOf(question).getMessage().toString());
        assertEquals(activity.getString(R.string.yes), question.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.no), question.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // A separate ConfirmDialog, made not cancelable, is shown on the recreated activity.
        ConfirmDialog kept = new ConfirmDialog();
        kept.setMessage("Wait");
        kept.setCancelable(false);
        kept.show(controller.get().getSupportFragmentManager(), "kept");
        shadowOf(Looper.getMainLooper()).idle();
        // The back press goes to the dialog itself; a dialog that is not cancelable must stay
        // showing.
        kept.getDialog().onBackPressed();
        assertTrue(kept.getDialog().isShowing());
    }
}
