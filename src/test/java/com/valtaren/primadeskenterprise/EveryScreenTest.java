/*
 * A single Robolectric walk through the document app's screens, each opened from the activity that
 * started the one before it, against the document server from DocServerTestBase. It first prepares
 * the server side: a signed-up user and a "Files" account holding one uploaded file. It then logs
 * out, opens the first screen and clicks its way through the welcome pages, login, home and its
 * side menu, the provider list with each provider's form, the documents list and grid, sharing,
 * search, settings and a web page. At each step it asserts that the named views are shown and
 * carry text. Throughout, System.out and System.err are copied into a buffer; at the end that
 * buffer and Robolectric's log are scanned for missing-resource messages. Because next() opens
 * whatever the current screen last started, the order of clicks matters.
 */
package com.valtaren.primadeskenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivefen.wrap.WrapperTestSupport;
import com.valtaren.primadeskenterprise.activities.DocumentsActivity;
import com.valtaren.primadeskenterprise.activities.HomeActivity;
import com.valtaren.primadeskenterprise.activities.LoginActivity;
import com.valtaren.primadeskenterprise.activities.WelcomeActivity;

import core.valtaren.com.network.DocServerTestBase;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.user.UserMgr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Every screen of the document app, opened from its start the way the screens start each other. */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenTest extends DocServerTestBase {

    /**
     * What Android's log and Robolectric's resource tables (which print to System.out/err) say of a
     * missing resource. "Invalid ID 0x00000000" is left out: Robolectric looks up the name of id 0
     * for every drawable made from a literal value (a colour background), which is no resource.
     */
    private static final Pattern MISSING = Pattern.compile("Resources\\$NotFoundException|Resource ID #0x|Invalid ID 0x(?!00000000)"
            + "|No (package|known package|type) (ID|identifier)|Bad identifier|Failed to (resolve|find)|entry index");

    /**
     * Holds every byte printed during the test; JUnit creates a new instance for each test method,
     * so the buffer starts empty.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The original streams are captured when the instance is built, so that restorePrinted can put
     * them back.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    @Before
    public void recordPrinted() {
        // Output still reaches the console while it is also being recorded.
        System.setOut(tee(out));
        System.setErr(tee(err));
    }

    @After
    public void restorePrinted() {
        System.setOut(out);
        System.setErr(err);
    }

    /**
     * Each written byte goes to both the wrapped stream and the buffer; the true argument turns on
     * auto-flush.
     */
    private PrintStream tee(final PrintStream stream) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stream.write(b);
                printed.write(b);
            }
        }, true);
    }

    private static void idle() {
        // Runs the tasks pending on the main looper, letting posted layout and callbacks happen
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View view(Object screen, int id) {
        // A screen is either an activity, whose decor view is searched, or the root view of a
        // fragment or a page.
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        View view = root.findViewById(id);
        // On failure, the assertion message is the view's resource entry name, which says which
        // view is missing.
        assertNotNull(root.getResources().getResourceEntryName(id), view);
        return view;
    }

    /**
     * A TextView counts as having text when its text or its hint is non-empty. A group counts when
     * any shown child has text. Any other view, such as a bare ImageView, does not count.
     */
    private static boolean hasText(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // && binds tighter than ||, so a non-empty hint is enough when the text is empty.
            return text.getText().length() > 0 || text.getHint() != null && text.getHint().length() > 0;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i).isShown() && hasText(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Each view is shown with text: a field with its text or hint, a list with rows, an icon with its label. */
    private static void shows(Object screen, int... ids) {
        for (int id : ids) {
            View view = view(screen, id);
            String name = view.getResources().getResourceEntryName(id);
            assertTrue(name + " shown", view.isShown());
            // An icon has no text of its own, so its parent is checked instead; an image with a
            // label beside it passes through that label.
            assertTrue(name + " has text", hasText(view instanceof ImageView ? (View) view.getParent() : view));
        }
    }

    /** Opens the screen that this one started, as Android would. */
    private static Activity next(final Activity from) throws Exception {
        // WrapperTestSupport.open runs the started activity through setup, its full
        // create-start-resume lifecycle.
        Activity activity = WrapperTestSupport.open(nextStarted(from));
        idle();
        return activity;
    }

    @Test
    public void everyScreenOpensFromTheStartAndShowsItsViews() throws Exception {
        // Server data comes first: a signed-up user and an account named "Files" holding a.txt.
        // Logging out then makes the app start at the welcome screen.
        signUp();
        DocumentAccount files = addAccount("Files");
        upload(files.getFullPath(), "a.txt", "abc");
        UserMgr.getInstance().logoutUser();

        // The first screen, which the wrapper's sign-in went back to: its pages, then the create-account and recover-account forms.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pages = (ViewPager) welcome.findViewById(R.id.welcomeViewPager);
        // One row of view ids per pager page: two pages with a title and subtitle, then the
        // create-account form, then the recover-account form.
        int[][] pageViews = {{R.id.welcomeTitleTextView, R.id.welcomeSubtitleTextView}, {R.id.welcomeTitleTextView, R.id.welcomeSubtitleTextView},
                {R.id.createAccountName, R.id.createAccountEmail, R.id.createAccountSecureQuestion, R.id.createAccountServerURL, R.id.registerButton},
                {R.id.emailTextField, R.id.serverURLTextField, R.id.doneButton}};
        for (int page = 0; page < pageViews.length; page++) {
            // false switches pages without a smooth scroll; the idle that follows lets the pager
            // lay out and attach the new page.
            pages.setCurrentItem(page, false);
            idle();
            shows(((Fragment) pages.getAdapter().instantiateItem(pages, page)).getView(), pageViews[page]);
        }
        shows(welcome, R.id.welcomeSkip);

        // Login, its create-account form, then sign in.
        view(welcome, R.id.welcomeSkip).performClick();
        LoginActivity login = (LoginActivity) next(welcome);
        shows(login, R.id.loginUserEmail, R.id.loginUserPassword, R.id.changeServerLabel, R.id.loginServerChange, R.id.loginButton, R.id.registerButton);
        view(login, R.id.registerButton).performClick();
        idle();
        // The create-account form is shown in a fragment inside the login screen's container, not
        // in a separate activity.
        shows(login.getSupportFragmentManager().findFragmentById(R.id.container).getView(),
                R.id.createAccountName, R.id.createAccountPassword, R.id.createAccountSecureQuestion, R.id.createAccountServerURL, R.id.registerButton);
        // Going back removes the form and returns to the login fields, which are filled next.
        login.onBackPressed();
        idle();
        ((EditText) view(login, R.id.loginUserEmail)).setText(EMAIL);
        ((EditText) view(login, R.id.loginUserPassword)).setText(PASSWORD);
        ((EditText) view(login, R.id.loginServerChange)).setText(server.getUrl());
        view(login, R.id.loginButton).performClick();

        // Home and its side menu, opened by the action bar's home button.
        final HomeActivity home = (HomeActivity) next(login);
        final AdapterView<?> accounts = (AdapterView<?>) view(home, R.id.headerGridView);
        // Accounts load in the background, so the grid is polled until it has rows.
        waitUntil(() -> accounts.getCount() > 0);
        idle();
        shows(home, R.id.hederSeeAllButton, R.id.headerGridView, R.id.homeListView, R.id.sectionLabel, R.id.textView2);
        assertFalse(home.getSlidingMenu().isMenuShowing());
        // The action bar's home item opens the sliding menu, which the assertions before and after
        // this line confirm.
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(home.getSlidingMenu().isMenuShowing());
        AdapterView<?> menu = (AdapterView<?>) view(home, R.id.menu_list);
        shows(home, R.id.menu_list, R.id.appVersion);
        // The menu shows one row per entry of the menu_items string array.
        assertEquals(home.getResources().getStringArray(R.array.menu_items).length, menu.getCount());

        // Add provider: the list, then each provider's form: its local form, or the name form then the OAuth page.
        shadowOf(menu).performItemClick(1);
        idle();
        final AdapterView<?> providers = (AdapterView<?>) view(home, R.id.providerListView);
        // More than two rows are needed because the loop below skips the first and the last row.
        waitUntil(() -> providers.getCount() > 2);
        shows(home, R.id.providerListView);
        // Keyed by getUniqueProviderId: the field that only each locally registered provider's
        // form has.
        Map<Integer, Integer> localField = Map.of(149, R.id.add_account_WebdavUrl, 146, R.id.add_account_FtpUrl, 140, R.id.add_account_private_key,
                142, R.id.add_account_domain, 150, R.id.add_account_SharepointUrl);
        int oauthPages = 0;
        // Row 0 and the last row are skipped, so every provider row in between is opened once.
        for (int i = 1; i < providers.getCount() - 1; i++) {
            DocumentAccount provider = (DocumentAccount) providers.getItemAtPosition(i);
            shadowOf(providers).performItemClick(i);
            final Activity add = next(home);
            if (provider.canRegisterProviderLocally()) {
                shows(add, R.id.add_account_title, R.id.txtDisplayName, R.id.txtUserName, R.id.txtPassword, R.id.txtConfirmPassword,
                        localField.get(provider.getUniqueProviderId()), R.id.btnAddAccount);
            } else {
                shows(add, R.id.add_account_title, R.id.add_account_name, R.id.add_account_next);
                // This provider's form needs its tenant field filled before Next goes on to the
                // authorization page.
                if (provider.getUniqueProviderId() == 168) {
                    shows(add, R.id.add_account_tenant);
                    ((EditText) view(add, R.id.add_account_tenant)).setText("example.org");
                }
                view(add, R.id.add_account_next).performClick();
                waitUntil(() -> add.findViewById(R.id.add_account_oauth_authorization_webview) != null);
                final WebView page = (WebView) view(add, R.id.add_account_oauth_authorization_webview);
                waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
                assertTrue(page.isShown());
                oauthPages++;
            }
        }
        // Rows tested = count − 2; each row is either local or OAuth. For example, 12 rows give 10
        // tested, minus the 5 local ones, which leaves 5 OAuth pages.
        assertEquals(providers.getCount() - 2 - localField.size(), oauthPages);

        // An account's documents, from home: the list with its bar, the grid from the top bar's switch, the bar of selected documents.
        shadowOf(menu).performItemClick(0);
        idle();
        final AdapterView<?> grid = (AdapterView<?>) view(home, R.id.headerGridView);
        waitUntil(() -> grid.getCount() > 0);
        for (int i = 0; i < grid.getCount(); i++) {
            // The grid may hold other accounts too, so the tile is chosen by the name created at
            // the start.
            if (((DocumentAccount) grid.getItemAtPosition(i)).getName().equals("Files")) {
                shadowOf(grid).performItemClick(i);
            }
        }
        final DocumentsActivity documents = (DocumentsActivity) next(home);
        // The single item is the a.txt uploaded at the start.
        waitUntil(() -> collection(documents).getItemsCount() == 1);
        idle();
        shows(documents, R.id.documentFolderCrumb, R.id.sortSpinner, R.id.filterText, R.id.documentsSwipeList,
                R.id.selectionImage, R.id.createFolderImage, R.id.updateImage, R.id.pasteImage, R.id.menuItemImage);
        ((View) view(documents, R.id.menuItemImage).getParent()).performClick();
        waitUntil(() -> documents.findViewById(R.id.documentsGrid) != null && collection(documents).getItemsCount() == 1);
        idle();
        shows(documents, R.id.documentsGrid, R.id.menuItemImage);
        // Entering selection mode swaps in the bar of actions for selected documents checked next.
        view(documents, R.id.selectionImage).performClick();
        shows(documents, R.id.unselectionImage, R.id.copyImage, R.id.deleteImage, R.id.favoriteImage, R.id.shareImage);

        // Share the selected document (the device has no contacts).
        noContacts();
        view(documents, R.id.shareImage).performClick();
        // The screen started by share is opened and its form fields checked.
        shows(next(documents), R.id.recipientName, R.id.duration, R.id.comments, R.id.notifyCheckbox, R.id.password, R.id.shareButton);

        // Search: home's "see all" of the recent documents.
        view(home, R.id.textView2).performClick();
        final Activity search = next(home);
        final AdapterView<?> results = (AdapterView<?>) view(search, R.id.resultsList);
        // Results come in asynchronously, so both the adapter and a non-empty count are polled.
        waitUntil(() -> results.getAdapter() != null && results.getCount() > 0);
        idle();
        shows(search, R.id.sortSpinner, R.id.filterSpinner, R.id.resultsList);

        // Settings and a web page, from the side menu.
        shadowOf(menu).performItemClick(2);
        final Activity settings = next(home);
        // Settings fills its fields in the background; the first-name field is polled until it has
        // text.
        waitUntil(() -> ((TextView) view(settings, R.id.data_firstname_settings_list_item)).getText().length() > 0);
        shows(settings, R.id.data_firstname_settings_list_item, R.id.data_email_settings_list_item, R.id.data_password_settings_list_item,
                R.id.data_secret_question_settings_list_item, R.id.autologin_list_item, R.id.data_save_button_settings_list_item, R.id.addnew_settings);
        shadowOf(menu).performItemClick(3);
        WebView web = (WebView) view(next(home), R.id.webview_webfragment);
        assertTrue(web.isShown());
        assertNotNull(shadowOf(web).getLastLoadedUrl());

        // Console output and Robolectric's log items are joined into one text, so that one scan
        // covers both.
        StringBuilder log = new StringBuilder(printed.toString());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append('\n').append(item);
        }
        for (String line : log.toString().split("\n")) {
            // Each line matching a missing-resource pattern fails the test, with that line as the
            // message.
            assertFalse(line, MISSING.matcher(line).find());
        }
    }
}
