/*
 * Checks what the wrapper's startActivities does with each intent under the document-sharing and
 * browser-preference settings of the policy. Two activity subclasses record every intent they
 * would start, covering both startActivity overloads. Web pages go to OpenUrlHelper when the
 * browser preference is workspace, documents bound for an app outside the workspace go to
 * WarningActivity, and intents neither rule takes are started unchanged.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brivefen.wrap.hotswap.android.BrivefenActivityv11;
import com.brivefen.wrap.hotswap.android.BrivefenActivityv16;
import com.brivefen.wrap.hotswap.android.DocShareHelper;
import com.brivefen.wrap.hotswap.android.OpenUrlHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Intents leaving the app under the sharing policy and the URL filter, through the wrapper's start calls. */
@RunWith(RobolectricTestRunner.class)
public class DocSharingTest {
    /**
     * The wrapper's activities as the swap makes the app's activities. Off a device the swap does
     * nothing, so what they start is recorded here, where Android would start it.
     */
    public static class Activity11 extends BrivefenActivityv11 {
        /**
         * Intents in call order, so a test can pair each input with what it became.
         */
        final List<Intent> started = new ArrayList<Intent>();
        @Override public void startActivity(Intent intent) { started.add(intent); }
    }

    /**
     * Overrides both overloads so that startActivities with a Bundle is recorded as well.
     */
    public static class Activity16 extends BrivefenActivityv16 {
        final List<Intent> started = new ArrayList<Intent>();
        @Override public void startActivity(Intent intent) { started.add(intent); }
        @Override public void startActivity(Intent intent, Bundle options) { started.add(intent); }
    }

    @Before
    public void setUp() throws Exception {
        WrapperTestSupport.startServer();
        WrapperTestSupport.freshProcess();
    }

    /** The baked-in policy with these sharing and browser values, as a check-in brings a new policy. */
    private static void policy(String documentSharing, String browser) throws Exception {
        // Takes the baked-in policy's "policy" object and replaces only these two keys before
        // installing it again.
        JSONObject policy = new JSONObject(Policy.getPolicy()).getJSONObject("policy");
        Policy.updatePolicyObject(policy.put("document_sharing", documentSharing).put("browser_preference", browser));
    }

    private static Intent page() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
    }

    private static Intent document() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.other.docs/report.pdf"));
    }

    @Test
    public void startActivitiesStartsWhatNeitherTheUrlFilterNorSharingTakes() throws Exception {
        // Sharing is blocked but the dial intent is neither a page nor a document, so it must
        // still be started.
        policy("block", "workspace");
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100"));
        Activity11 a11 = Robolectric.buildActivity(Activity11.class).create().get();
        a11.startActivities(new Intent[] { page(), dial });
        Activity16 a16 = Robolectric.buildActivity(Activity16.class).create().get();
        a16.startActivities(new Intent[] { page(), dial });
        a16.startActivities(new Intent[] { page(), dial }, new Bundle());

        List<Intent> started = new ArrayList<Intent>(a11.started);
        started.addAll(a16.started);
        // Three calls with two intents each give six: at each even index the page turned into
        // OpenUrlHelper, at each odd index the same dial object, which assertSame checks by
        // identity.
        assertEquals(6, started.size());
        for (int i = 0; i < 6; i += 2) {
            assertEquals(OpenUrlHelper.class.getName(), started.get(i).getComponent().getClassName());
            assertSame(dial, started.get(i + 1));
        }
    }

    @Test
    public void startActivitiesToAnAppOutsideTheWorkspaceShowsTheWarningAndNoShareList() throws Exception {
        // With sharing limited to the workspace, a document sent to an explicit component in
        // another package goes to WarningActivity in both overloads instead of a share list.
        policy("workspace", "default");
        Activity16 a16 = Robolectric.buildActivity(Activity16.class).create().get();
        a16.startActivities(new Intent[] { document().setClassName("com.other.viewer", "com.other.viewer.View") });
        a16.startActivities(new Intent[] { document().setClassName("com.other.viewer", "com.other.viewer.View") }, new Bundle());

        assertEquals(2, a16.started.size());
        for (Intent started : a16.started) {
            assertEquals(WarningActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void openInAndShareListsWithoutDirectoryRowSayNoAppCanTakeIt() throws Exception {
        // The directory is set to null so the registered directory provider answers without a
        // directory row.
        SignInTest.DirectoryProvider.directory = null;
        Robolectric.setupContentProvider(SignInTest.DirectoryProvider.class, Policy.bakedInAdaPackageName() + ".DirectoryContentProvider");
        policy("workspace", "workspace");
        Activity16 a16 = Robolectric.buildActivity(Activity16.class).create().get();
        a16.startActivities(new Intent[] { page(), document() });

        // The page goes to OpenUrlHelper and the document to DocShareHelper, in the order they
        // were passed.
        assertEquals(OpenUrlHelper.class.getName(), a16.started.get(0).getComponent().getClassName());
        assertEquals(DocShareHelper.class.getName(), a16.started.get(1).getComponent().getClassName());
        for (Intent list : a16.started) {
            // Opening each helper intent must show an alert whose message says no app can take it,
            // the same for the URL list and the share list.
            WrapperTestSupport.open(list);
            assertEquals(Utility.getString("doc_share_noAppList"),
                    Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void multipleSendWithoutStreamListIsCheckedAsOneWithNoStreams() {
        Intent textOnly = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "notes");
        Intent noStreams = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "notes")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>());
        // A multiple send with no EXTRA_STREAM must get the same block decision as one with an
        // empty stream list.
        assertEquals(Utility.isIntentNeedBlocked(noStreams), Utility.isIntentNeedBlocked(textOnly));
    }
}
