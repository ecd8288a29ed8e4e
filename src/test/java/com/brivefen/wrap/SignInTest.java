/*
 * Robolectric tests of the wrapper's sign-in, each started from the app's first screen against the
 * management server that WrapperTestSupport runs. They cover a password sign-in with one refused
 * attempt, an offline sign-in after the server is stopped, a service start held back until
 * sign-in, and the app being blocked when a directory provider's answer does not pass. Every test
 * starts from freshProcess so that static sign-in state from an earlier test is not carried over.
 * The helpers drive progress by idling the main looper and by reading the shadow application's
 * queue of started activities.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.brivefen.wrap.auth.Authenticator;
import com.brivefen.wrap.hotswap.android.BrivefenContextWrapperv1;
import com.valtaren.primadeskenterprise.activities.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        // startServer starts the server only on its first call in this JVM, but it registers the
        // user again on every call.
        WrapperTestSupport.startServer();
        // Without this reset, Auth would still hold an earlier test's signed-in state, and the
        // first screen would not send the user to the Authenticator.
        WrapperTestSupport.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // The offline test stops the server, so this starts it again for the next test class. When
        // the server is already up, this call only registers the user again.
        WrapperTestSupport.startServer();
    }

    @Test
    public void newUserIsSentToSignInRefusedWithWrongPasswordAndLandsBackAfterCheckin() throws Exception {
        // setup() runs the first screen through create, start and resume; a signed-out user makes
        // it start the Authenticator, which is read back from the started-activity queue.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent signIn = WrapperTestSupport.nextStarted();
        assertEquals(Authenticator.class.getName(), signIn.getComponent().getClassName());
        Activity authenticator = WrapperTestSupport.open(signIn);

        WrapperTestSupport.signIn(authenticator, WrapperTestSupport.USER, "wrong");
        String failed = Utility.getString("authentication_failed");
        // The credentials are checked off the main thread, so waitFor polls the condition up to
        // 400 times, 25 ms apart (about 10 s), idling the looper each time. It returns even if the
        // condition never holds, which leaves the assertion below to fail.
        WrapperTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(failed, Shadows.shadowOf(refused).getMessage().toString());
        assertFalse(Auth.isAuthenticated());
        refused.dismiss();

        // The same Authenticator instance takes the second attempt; a refusal does not finish it.
        WrapperTestSupport.signIn(authenticator, WrapperTestSupport.USER, WrapperTestSupport.PASSWORD);
        // The Authenticator finishes itself only after the sign-in and the check-in that follows
        // it have ended.
        WrapperTestSupport.waitFor(authenticator::isFinishing);
        assertTrue(Auth.isAuthenticated());
        assertTrue(Auth.isReadyToGo());
        // After a successful sign-in, the next queued start is the first screen again.
        Intent back = WrapperTestSupport.nextStarted();
        assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void withoutServerTheOfflinePinRefusesAWrongPasswordAndOpensTheAppWithTheRightOne() throws Exception {
        // The policy is set before the online sign-in so that the app receives it from the server
        // while it can still reach it.
        WrapperTestSupport.setPolicy("offline_auth_allowed", "true");
        WrapperTestSupport.signInFromStart();
        // No component is named java.lang.Object, so this drains every queued activity start and
        // leaves the queue empty for the offline part.
        WrapperTestSupport.startedUntil(Object.class);
        WrapperTestSupport.stopServer();

        WrapperTestSupport.freshProcess();
        Activity authenticator = WrapperTestSupport.authenticatorFromStart();
        String network = Utility.getString("login_error_title_network_issue");
        WrapperTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && network.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The neutral button of the network-issue dialog lets the sign-in go on without the
        // server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // The user field stays empty in both offline attempts; only the password differs between
        // them.
        WrapperTestSupport.signIn(authenticator, "", "wrong");
        String wrongPin = Utility.getString("pin_authentication_failed");
        WrapperTestSupport.waitFor(() -> wrongPin.equals(String.valueOf(
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(wrongPin, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(Auth.isAuthenticated());

        WrapperTestSupport.signIn(authenticator, "", WrapperTestSupport.PASSWORD);
        WrapperTestSupport.waitFor(authenticator::isFinishing);
        assertTrue(Auth.isAuthenticated());
        // startedUntil skips any earlier starts in the queue and stops at the first screen.
        assertEquals(WelcomeActivity.class.getName(),
                WrapperTestSupport.startedUntil(WelcomeActivity.class).getComponent().getClassName());
    }

    @Test
    public void serviceStartedBeforeSignInWaitsUntilTheWrapperIsReady() throws Exception {
        Intent service = new Intent(RuntimeEnvironment.getApplication(), WrapperService.class);
        // Before sign-in, the context wrapper returns the service's component as though it had
        // started, yet nothing reaches the started-service queue.
        assertEquals(service.getComponent(), new BrivefenContextWrapperv1().startService(service));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        WrapperTestSupport.signInFromStart();
        // After sign-in, the very same Intent object is the one started, so the wrapper held the
        // request itself rather than building a new one.
        assertSame(service, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The workspace agent's directory provider: its isAlive answer is the workspace title, then the directory data. */
    public static class DirectoryProvider extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates reads the value the test set;
         * null yields only the title row.
         */
        static String directory;

        @Override public boolean onCreate() { return true; }
        /**
         * All arguments are ignored. The cursor has one "value" column: the title row first, then
         * the directory data when it is set.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {"value"});
            rows.addRow(new Object[] {"Workspace"});
            if (directory != null) {
                rows.addRow(new Object[] {directory});
            }
            return rows;
        }
        /**
         * Only query is meaningful; the write and type operations answer null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void directoryDataThatFailsVerificationBlocksTheAppAfterSignIn() throws Exception {
        // A JSON object holding an empty list stands for directory data that exists but does not
        // pass verification.
        assertBlockedAfterSignIn("{\"ekmsglist\":[]}");
    }

    @Test
    public void directoryAnswerWithoutDirectoryDataBlocksTheAppAfterSignIn() throws Exception {
        // Null leaves the answer with the title row only.
        assertBlockedAfterSignIn(null);
    }

    private void assertBlockedAfterSignIn(String directory) throws Exception {
        DirectoryProvider.directory = directory;
        // Registered under the authority built from Policy.bakedInAdaPackageName(), so the
        // wrapper's query to that authority reaches DirectoryProvider.
        Robolectric.setupContentProvider(DirectoryProvider.class, Policy.bakedInAdaPackageName() + ".DirectoryContentProvider");
        WrapperTestSupport.signInFromStart();
        Intent back = WrapperTestSupport.startedUntil(WelcomeActivity.class);

        Activity app = WrapperTestSupport.open(back);
        // Once opened after sign-in, the first screen finishes at once instead of showing itself.
        assertTrue(app.isFinishing());
        Intent announce = WrapperTestSupport.startedUntil(Announce.class);
        assertNotNull(announce);
        // The block is announced through an Announce activity whose "title" extra is the
        // assertion_Join_title string.
        assertEquals(Utility.getString("assertion_Join_title"), announce.getStringExtra("title"));
    }
}
