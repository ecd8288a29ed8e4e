/*
 * Gives each test a signed-in app, a fresh document server, and helpers that turn the client's
 * asynchronous calls into waits. Before each test, the wrapper signs in from a fresh process, the
 * screens it started are thrown away, and a server starts on port 0 over a temporary data folder,
 * with the shared client nm pointed at it. Some helpers block on a latch for the client's answers
 * (call, holdCalls, awaitCalls). Others keep running the main looper until a condition holds
 * (waitUntil, nextStarted, openAccount). All give up after 20 seconds.
 */
package core.valtaren.com.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.brivefen.wrap.WrapperTestSupport;
import com.valtaren.primadeskenterprise.activities.DocumentsActivity;

import core.valtaren.com.R;
import core.valtaren.com.fragments.DocumentsCollectionFragment;
import core.valtaren.com.localfiles.SDFileService;
import core.valtaren.com.models.Document;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.user.UserInfo;

import docserver.DocServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

/**
 * Signs in through the wrapper from the app's start, then starts the document service stand-in
 * on a free localhost port and points the app at it.
 * Setup steps go through the client; the job under test goes through its screen.
 */
public abstract class DocServerTestBase {

    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected DocServer server;
    protected File dataDir;
    protected ValtarenNetworkManager nm;

    @Before
    public void startServer() throws Exception {
        WrapperTestSupport.startServer();
        WrapperTestSupport.freshProcess();
        Activity signIn = WrapperTestSupport.signInFromStart();
        // The non-short-circuit | makes both queues give up an intent on every pass, so ordinary
        // starts and for-result starts are both cleared. The loop ends once both are empty.
        while (shadowOf(signIn).getNextStartedActivity() != null | shadowOf(signIn).getNextStartedActivityForResult() != null) {
            // the app screen the wrapper went back to: each test opens its own
        }
        dataDir = tmp.newFolder("data");
        // Port 0 lets the server pick a free port, which is read back through getUrl. The address
        // is handed to ValtarenNetworkManager before the shared client is fetched.
        server = DocServer.start(0, dataDir);
        ValtarenNetworkManager.setUrl(server.getUrl());
        nm = ValtarenNetworkManager.getInstanceSharedManager();
    }

    @After
    public void stopServer() {
        // Tests that replace server stop the old one themselves, so this stops the last server
        // started.
        server.stop();
    }

    /** Runs the main looper until done holds. */
    protected static void waitUntil(Callable<Boolean> done) throws Exception {
        // The deadline is 20 seconds after the first check, and a condition that already holds
        // returns at once without idling. Each pass idles the main looper so answers posted to it
        // run, then sleeps 10 ms to give the client's thread time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next screen that the activity started, waited for. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        // Peeking waits without taking the intent, and getNextStartedActivity then takes it. A
        // second call therefore waits for the next start.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Holds the client's calls, which run in turn on its thread, until the returned latch counts down. */
    protected CountDownLatch holdCalls() {
        final CountDownLatch release = new CountDownLatch(1);
        // The posted task blocks the client's looper thread, so every call posted after it waits.
        // If the latch is never counted down, the thread stays blocked and later waits time out.
        new Handler(nm.getLooper()).post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return release;
    }

    /** Waits until the client's calls made so far have answered, then runs their answers on the main looper. */
    protected void awaitCalls() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // A looper runs its messages in order, so this count-down runs only after every call
        // posted before it. Idling the main looper then runs the answers those calls posted there.
        new Handler(nm.getLooper()).post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected interface Call {
        void run(ResponseListener listener);
    }

    /** One client call, waited for. */
    protected static NetworkManager.NetworkResult call(Call call) throws Exception {
        // The one-slot array lets the anonymous listener hand the response back. If no answer
        // arrives within 20 seconds the assertion fails.
        final NetworkManager.NetworkResult[] result = new NetworkManager.NetworkResult[1];
        final CountDownLatch latch = new CountDownLatch(1);
        call.run(new ResponseListener(null) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                result[0] = response;
                latch.countDown();
            }
        });
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    protected void signUp() throws Exception {
        // Registers the same user as the on-screen form, Ann Lee with EMAIL and PASSWORD, through
        // the client, and fails the test unless the server reports success.
        final UserInfo user = new UserInfo();
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setEmail(EMAIL);
        user.setPassword(PASSWORD);
        user.setHintQuestion("Pet?");
        user.setHintQuestionAnswer("Rex");
        assertTrue(call(l -> nm.registerUser(user, l)).isSucces());
    }

    @SuppressWarnings("unchecked")
    protected ArrayList<DocumentAccount> accounts() throws Exception {
        // The client's result object is cast, unchecked, to the list of accounts.
        return (ArrayList<DocumentAccount>) call(l -> nm.getUserDocumentAccounts(false, l)).getResultObj();
    }

    protected DocumentAccount account(String name) throws Exception {
        // Returns the first account whose name matches exactly, or null if none does.
        for (DocumentAccount account : accounts()) {
            if (account.getName().equals(name)) {
                return account;
            }
        }
        return null;
    }

    /** Adds a WebDAV account (local form provider) named name. */
    protected DocumentAccount addAccount(String name) throws Exception {
        // AddProviderParams is an inner class of the client, so it is created with nm.new. 149 is
        // the same unique provider id that the local-form test picks on screen. The method returns
        // null if the server does not list the new name.
        final ValtarenNetworkManager.AddProviderParams params = nm.new AddProviderParams(name, "u", "p", "p", "149", "1",
                null, null, "http://dav.invalid/", null, null, null, null, null, null, "WebDAV");
        assertTrue(call(l -> nm.addProvider(params, l)).isSucces());
        return account(name);
    }

    protected File localFile(String name, String text) throws Exception {
        // Each file goes into its own new temporary folder, so the same name can be written more
        // than once.
        File file = new File(tmp.newFolder(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected void upload(String destPath, String name, String text) throws Exception {
        final Document local = SDFileService.createDocFromFile(localFile(name, text));
        // A slash is appended to destPath, so callers pass the folder path without a trailing one.
        assertTrue(call(l -> nm.uploadDocument(local, destPath + "/", l)).isSucces());
    }

    @SuppressWarnings("unchecked")
    protected ArrayList<Document> list(String path) throws Exception {
        // Only the full path is set on the folder, and that folder is what getDocumentsInFolder
        // receives.
        final Document folder = new Document();
        folder.setFullPath(path);
        return (ArrayList<Document>) call(l -> nm.getDocumentsInFolder(folder, l)).getResultObj();
    }

    protected static ArrayList<String> names(ArrayList<? extends Document> documents) {
        ArrayList<String> names = new ArrayList<>();
        for (Document document : documents) {
            names.add(document.getName());
        }
        return names;
    }

    /** The device's contacts, which the share screen reads: none. */
    protected static void noContacts() {
        // A cursor with one column and no rows is registered for the email contacts address, so
        // any read of it finds nothing.
        RoboCursor none = new RoboCursor();
        none.setColumnNames(Arrays.asList("data1"));
        none.setResults(new Object[0][]);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, none);
    }

    /** The documents screen of the account, after its first listing arrived. */
    protected DocumentsActivity openAccount(DocumentAccount account, int expectedItems) throws Exception {
        // The account is passed in the PARENT_OBJECT extra. The wait covers the fragment, its
        // view, and a first listing of exactly expectedItems items; it times out if the count
        // never matches.
        Intent intent = new Intent().putExtra("PARENT_OBJECT", account);
        final DocumentsActivity activity = Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
        waitUntil(() -> collection(activity) != null && collection(activity).getView() != null
                && collection(activity).getItemsCount() == expectedItems);
        return activity;
    }

    @SuppressWarnings("unchecked")
    protected static DocumentsCollectionFragment<Document> collection(DocumentsActivity activity) {
        // Looks up the fragment by the documentsCollection id. It is null until the screen has
        // added it, which openAccount waits for.
        return (DocumentsCollectionFragment<Document>) activity.getSupportFragmentManager().findFragmentById(R.id.documentsCollection);
    }
}
