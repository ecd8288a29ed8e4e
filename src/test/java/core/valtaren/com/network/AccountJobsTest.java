/*
 * Drives the account jobs through their real screens in Robolectric against the server that
 * DocServerTestBase starts. The jobs are registering, signing in, trusting an https certificate,
 * adding providers by form and by web sign-in page, and changing user info. Setup and final checks
 * go through the shared client nm with the base class's call helper; the job itself is typed into
 * views and clicked. Screens answer from the client's thread, so every check waits through
 * waitUntil or nextStarted, which keep running the main looper. UserMgr and the client are
 * process-wide singletons that one test resets by reflection.
 */
package core.valtaren.com.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.brivefen.wrap.WrapperTestSupport;
import com.valtaren.primadeskenterprise.activities.AddProviderActivity;
import com.valtaren.primadeskenterprise.activities.HomeActivity;
import com.valtaren.primadeskenterprise.activities.LoginActivity;
import com.valtaren.primadeskenterprise.activities.SettingsActivity;
import com.valtaren.primadeskenterprise.activities.WelcomeActivity;

import core.valtaren.com.R;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.user.Credentials;
import core.valtaren.com.user.UserInfo;
import core.valtaren.com.user.UserMgr;

import docserver.DocServer;

import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends DocServerTestBase {

    /**
     * The found view is cast to EditText, so the id must name a text field inside root, or the
     * test fails with a cast or null error.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Fills the create-account form for Ann at the stand-in and presses register. */
    private void register(View form) {
        type(form, R.id.createAccountName, "Ann");
        type(form, R.id.createAccountLastName, "Lee");
        type(form, R.id.createAccountEmail, EMAIL);
        // The password is typed twice so the two fields match, and the server field points
        // registration at this test's server.
        type(form, R.id.createAccountPassword, PASSWORD);
        type(form, R.id.createAccountConfirmPassword, PASSWORD);
        type(form, R.id.createAccountSecureAnswer, "Rex");
        type(form, R.id.createAccountServerURL, server.getUrl());
        // Clicking the question field opens a choice dialog, the latest one shown, and clicking
        // its item 0 picks the first question.
        form.findViewById(R.id.createAccountSecureQuestion).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        form.findViewById(R.id.registerButton).performClick();
    }

    @Test
    public void newUserCreatesAnAccount() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button swaps in the create-account fragment. Idling the main looper lets
        // that transaction commit before its view is looked up in the container.
        activity.findViewById(R.id.registerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = activity.getSupportFragmentManager().findFragmentById(com.valtaren.primadeskenterprise.R.id.container).getView();
        register(form);

        // Success is checked three ways: Home starts, UserMgr holds the typed first name, and a
        // new sign-in by the client with the same email and password succeeds on the server.
        assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Ann", UserMgr.getInstance().getUserInfo().getFirstName());
        assertTrue(call(l -> nm.loginWithEmailPassword(EMAIL, PASSWORD, false, l)).isSucces());
    }

    /**
     * Logs out first, because a LoginActivity built while a user is stored goes straight on to
     * Home, as the end of the certificate test shows. The server address is typed as well, so the
     * screen signs in at this test's server.
     */
    private LoginActivity signInOnScreen(String password) {
        UserMgr.getInstance().logoutUser();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity.getWindow().getDecorView(), R.id.loginUserEmail, EMAIL);
        type(activity.getWindow().getDecorView(), R.id.loginUserPassword, password);
        type(activity.getWindow().getDecorView(), R.id.loginServerChange, server.getUrl());
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void userSignsIn() throws Exception {
        signUp();
        LoginActivity activity = signInOnScreen(PASSWORD);
        assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The stored credentials keep the email as the user name, and the last name shows that the
        // user's info was loaded on sign-in.
        assertEquals(EMAIL, UserMgr.getInstance().getCredentials().getUserName());
        assertEquals("Lee", UserMgr.getInstance().getUserInfo().getLastName());
    }

    /** The question about the server's certificate, once it shows. */
    private static AlertDialog certificateQuestion(Activity activity) throws Exception {
        // Matching the title keeps any other dialog that happens to be the latest from being taken
        // for the certificate question.
        final String title = activity.getString(R.string.ssl_error_title);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signInAtAnHttpsAddressAsksOnceToTrustItsCertificate() throws Exception {
        // The user is made on the plain server first. The server is then replaced on a new free
        // port with the same data folder and the third argument true, so the account carries over
        // and sign-in is expected to raise the certificate question.
        signUp();
        server.stop();
        server = DocServer.start(0, dataDir, true);
        // The process-wide https defaults are saved here and put back before the simulated
        // restart. That way the restart can only succeed from what the app stored, not from
        // anything it set on these defaults.
        SSLSocketFactory processFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier processVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        LoginActivity activity = signInOnScreen(PASSWORD);
        // After refusing, nothing starts, no user is logged in, and the sign-in button is shown
        // again for another try.
        certificateQuestion(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UserMgr.getInstance().isLogged());
        assertTrue(activity.findViewById(R.id.loginButton).isShown());

        // The second press must ask again because refusing kept no choice; accepting this time
        // leads to Home.
        activity.findViewById(R.id.loginButton).performClick();
        certificateQuestion(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(EMAIL, UserMgr.getInstance().getCredentials().getUserName());

        // The next start: a new process, with the stored preferences only.
        nm.quit();
        // Clearing the static sInstance fields of the client and UserMgr makes the next screen
        // build them anew from stored preferences, as a new process would.
        WrapperTestSupport.set(ValtarenNetworkManager.class, "sInstance", null);
        WrapperTestSupport.set(UserMgr.class, "sInstance", null);
        HttpsURLConnection.setDefaultSSLSocketFactory(processFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(processVerifier);
        // Nothing is typed here, so reaching Home proves that both the sign-in and the trust in
        // this server's certificate were kept across the restart.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextStarted(next).getComponent().getClassName());
    }

    @Test
    public void trustingTheServersCertificateLeavesOtherConnectionsChecked() throws Exception {
        signUp();
        server.stop();
        server = DocServer.start(0, dataDir, true);
        LoginActivity activity = signInOnScreen(PASSWORD);
        certificateQuestion(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // A plain connection using the process's default https settings must still fail the
        // handshake. This shows that the trust given at sign-in stays inside the app's client.
        try {
            new URL(server.getUrl() + "/providers.action").openConnection().getInputStream();
            fail("another connection of the process took the unsigned certificate");
        } catch (SSLHandshakeException expected) {
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        signUp();
        // The toast is the only sign of refusal, so the test waits for its text and then checks
        // that no screen started.
        final LoginActivity activity = signInOnScreen("wrong");
        final String error = activity.getString(com.valtaren.primadeskenterprise.R.string.login_error);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the add-provider list and taps the provider with this unique id. */
    private AddProviderActivity chooseProvider(int uniqueProviderId) throws Exception {
        // The intent from getHomeActivity with ADD opens Home on the list of providers that can be
        // added.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getHomeActivity(RuntimeEnvironment.getApplication(), HomeActivity.ADD)).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.providerListView);
        // The list fills only when the client's answer arrives; more than two rows ensures at
        // least one row lies between the first and the last.
        waitUntil(() -> list.getAdapter().getCount() > 2);
        // Rows 0 and count-1 are skipped: the last is the footer, and only the rows between are
        // read as DocumentAccount. Every row with the id is clicked. If none matches, nothing
        // starts and nextStarted below times out after 20 seconds.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            if (((DocumentAccount) list.getItemAtPosition(i)).getUniqueProviderId() == uniqueProviderId) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The add screen is built from the intent Home started. The main looper then idles so the
        // screen's posted start-up work runs before the form is filled.
        AddProviderActivity add = Robolectric.buildActivity(AddProviderActivity.class, nextStarted(home)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return add;
    }

    private static void waitForResultOk(final Activity activity) throws Exception {
        // The activity finishes only on an answer from the client, so that is waited for first;
        // the result code is read only afterwards.
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void userAddsAProviderByTheLocalForm() throws Exception {
        signUp();
        AddProviderActivity add = chooseProvider(149);
        View form = add.getWindow().getDecorView();
        type(form, R.id.txtDisplayName, "My DAV");
        type(form, R.id.txtUserName, "dav-user");
        type(form, R.id.txtPassword, "dav-pw");
        type(form, R.id.txtConfirmPassword, "dav-pw");
        // The address uses the reserved .invalid domain. The test then checks the account the
        // server stored and that its folder lists as empty.
        type(form, R.id.add_account_WebdavUrl, "https://dav.invalid/files");
        add.findViewById(R.id.btnAddAccount).performClick();

        waitForResultOk(add);
        DocumentAccount account = account("My DAV");
        assertEquals(149, account.getUniqueProviderId());
        assertEquals("dav-user", account.getUserName());
        assertTrue(list(account.getFullPath()).isEmpty());
    }

    @Test
    public void userAddsAProviderThroughItsOAuthPage() throws Exception {
        signUp();
        final AddProviderActivity add = chooseProvider(143);
        type(add.getWindow().getDecorView(), R.id.add_account_name, "My Drive");
        add.findViewById(R.id.add_account_next).performClick();
        final int webViewId = R.id.add_account_oauth_authorization_webview;
        // The web view appears after Next and then loads the provider's sign-in page. Both steps
        // are waited for before its last loaded address is read.
        waitUntil(() -> add.findViewById(webViewId) != null && shadowOf((WebView) add.findViewById(webViewId)).getLastLoadedUrl() != null);
        WebView webView = (WebView) add.findViewById(webViewId);

        // The user signs in on the provider page the web view shows, which redirects back.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable. The POST
        // body carries the provider user's name and password.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write("username=drive-user&password=pw".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, page.getResponseCode());
        // Before the redirect reaches the app, the named account already exists but is inactive.
        assertFalse(account("My Drive").isActive());
        // Handing the Location address to the web view's client acts out the redirect. Returning
        // true means the app handled the address itself; the screen must then finish with
        // RESULT_OK and the account must be active under the provider user's name.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));

        waitForResultOk(add);
        DocumentAccount account = account("My Drive");
        assertTrue(account.isActive());
        assertEquals("drive-user", account.getUserName());
    }

    /**
     * Returns the controller rather than the activity, so a test can drive the screen's lifecycle
     * further.
     */
    private ActivityController<HomeActivity> addProviderScreen() {
        return Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getHomeActivity(RuntimeEnvironment.getApplication(), HomeActivity.ADD)).setup();
    }

    @Test
    public void tappingTheFooterRowOfTheProviderListOpensNothing() throws Exception {
        signUp();
        HomeActivity home = addProviderScreen().get();
        final ListView list = (ListView) home.findViewById(R.id.providerListView);
        waitUntil(() -> list.getAdapter().getCount() > 2);
        // Clicks the last row, which is the footer; no screen may start.
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);

        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** The service is down; its refusal is answered once the user has left the screen (destroyed, not yet collected). */
    @Test
    public void providerListFailingAfterTheUserLeftIsDropped() throws Exception {
        // The server is stopped so that the provider-list request fails. Holding the client's
        // thread first queues that request behind the hold. The screen is then created and taken
        // through pause, stop and destroy before the latch lets the request run.
        signUp();
        server.stop();
        CountDownLatch left = holdCalls();
        ActivityController<HomeActivity> screen = addProviderScreen().pause().stop().destroy();
        left.countDown();

        // awaitCalls waits for the failed answer and runs it on the main looper. Since the screen
        // is already destroyed, no toast may show.
        awaitCalls();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void userChangesTheirInfo() throws Exception {
        signUp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View form = settings.getWindow().getDecorView();
        // The current password is given along with the change, and the new one is typed twice so
        // the two fields match.
        type(form, R.id.data_firstname_settings_list_item, "Anna");
        type(form, R.id.data_password_settings_list_item, PASSWORD);
        type(form, R.id.data_new_password_settings_list_item, "newpass");
        type(form, R.id.data_confirm_password_settings_list_item, "newpass");
        settings.findViewById(R.id.data_save_button_settings_list_item).performClick();

        final String done = settings.getString(R.string.your_data_has_updated);
        waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The result is checked on the server through the client: the first name changed, the old
        // password no longer signs in, and the new one does.
        UserInfo stored = (UserInfo) call(l -> nm.getUserInfo(l)).getResultObj();
        assertEquals("Anna", stored.getFirstName());
        assertFalse(call(l -> nm.loginWithEmailPassword(EMAIL, PASSWORD, false, l)).isSucces());
        assertTrue(call(l -> nm.loginWithEmailPassword(EMAIL, "newpass", false, l)).isSucces());
    }

    @Test
    public void noSessionCookieIsStoredBeforeTheFirstSignIn() {
        // Expects an empty cookie value while no sign-in has stored a cookie.
        assertEquals("", Credentials.getCurrentCookie(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void callAfterTheSessionEndedSignsInAgain() throws Exception {
        signUp();
        addAccount("Files");
        // The server restarts on its own port with the same data folder, so the client's address
        // still works and the added account is still stored. Listing the accounts afterwards must
        // still return it.
        server.stop();
        server = DocServer.start(server.getPort(), dataDir);

        assertEquals("Files", accounts().get(0).getName());
    }

    /** A client whose re-login reports signedIn, counting its calls; the fourth and later report failure. */
    private static class ReLoginCounter extends NetworkManager {
        boolean signedIn;
        int reLogins;

        ReLoginCounter() {
            super("ReLoginCounter");
        }

        @Override
        protected CookieManager updateCookieManager(CookieManager cookieManager) {
            return cookieManager;
        }

        @Override
        protected boolean reLogin() {
            // Example: with signedIn true, calls 1 to 3 return true. Call 4 returns false even
            // with signedIn true, because 4 <= 3 fails.
            return ++reLogins <= 3 && signedIn;
        }
    }

    @Test
    public void aRequestThatStaysUnauthorisedSignsInAgainOncePerCall() throws Exception {
        // The client is built directly rather than taken from the shared instance, and each
        // request below is expected to come back 401.
        ReLoginCounter client = new ReLoginCounter();
        client.signedIn = true;
        // A request that stays 401 re-logs in once and then returns the 401 instead of retrying
        // again; the download afterwards adds a second re-login.
        assertEquals(401, client.sendRequest(server.getUrl() + "/accounts.action", "GET", null, null, false, null, null).getResponseCode());
        assertEquals(1, client.reLogins);
        assertEquals(401, client.downloadFile(server.getUrl() + "/download.action?path=a", false, tmp.newFile(), null).getResponseCode());
        assertEquals(2, client.reLogins);

        // a failed re-login leaves the next download free to try again
        client.signedIn = false;
        client.downloadFile(server.getUrl() + "/download.action?path=a", false, tmp.newFile(), null);
        client.downloadFile(server.getUrl() + "/download.action?path=a", false, tmp.newFile(), null);
        // Both downloads tried a re-login even though the first attempt failed, so the count
        // reaches 4.
        assertEquals(4, client.reLogins);
    }

    /** The user's info not yet loaded when settings open (the screen fetches it); the device turns before the user saves. */
    @Test
    public void userChangesTheirInfoAfterARotationWithTheirInfoNotYetLoaded() throws Exception {
        signUp();
        // Clearing the user info makes the settings screen fetch it. The first wait sees the field
        // filled before the screen is recreated.
        UserMgr.getInstance().setUserInfo(null);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        final SettingsActivity first = controller.get();
        waitUntil(() -> ((EditText) first.findViewById(R.id.data_firstname_settings_list_item)).getText().length() > 0);
        // After recreate only one fragment may be attached, so a rotation must not add a second
        // settings fragment. The info is awaited again on the new screen.
        controller.recreate();
        final SettingsActivity settings = controller.get();
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
        waitUntil(() -> ((EditText) settings.findViewById(R.id.data_firstname_settings_list_item)).getText().length() > 0);
        View form = settings.getWindow().getDecorView();
        type(form, R.id.data_firstname_settings_list_item, "Anna");
        type(form, R.id.data_password_settings_list_item, PASSWORD);
        // Only the name and the current password are typed; no new password is set.
        settings.findViewById(R.id.data_save_button_settings_list_item).performClick();

        final String done = settings.getString(R.string.your_data_has_updated);
        waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Anna", ((UserInfo) call(l -> nm.getUserInfo(l)).getResultObj()).getFirstName());
    }

    @Test
    public void newUserCreatesAnAccountOnTheWelcomePageAfterARotation() throws Exception {
        // Moves to page 2 without animation, then recreates the screen to act out a rotation,
        // idling the main looper around it so the fragments settle.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ((ViewPager) controller.get().findViewById(com.valtaren.primadeskenterprise.R.id.welcomeViewPager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        WelcomeActivity welcome = controller.get();
        // Each call takes one started intent off the queue, so the empty loop clears them all. The
        // later nextStarted then sees only the start caused by registering.
        while (shadowOf(welcome).getNextStartedActivity() != null) {
            // a screen that the welcome screen sent a signed-in user to
        }
        ViewPager pages = (ViewPager) welcome.findViewById(com.valtaren.primadeskenterprise.R.id.welcomeViewPager);
        // instantiateItem for position 2 gives the recreated pager's page-2 fragment, whose view
        // holds the create-account form filled below.
        View form = ((Fragment) pages.getAdapter().instantiateItem(pages, 2)).getView();
        register(form);

        assertEquals(HomeActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
    }
}
