/*
 * Robolectric tests that open the wrapper's own activities directly from intents and check what
 * they do: the copy and sharing warnings, SecureCheckIn when it runs normally, when it is paused
 * and resumed mid-check-in, and when the device is locked, the download opener with no editing
 * app, and the functions content provider's "app-protection" call. The screen checks share
 * assertShowsAndExits, which finds the message and the exit button with a depth-first view search.
 * Check-in results are observed through the shadow application's queue of started activities.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivefen.wrap.hotswap.android.DocShareHelper;
import com.valtaren.primadeskenterprise.activities.WelcomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The wrapper's own screens and its function provider, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class WrapperScreensTest {
    /**
     * Each test gets the server with its user and a reset wrapper state, as in SignInTest.
     */
    @Before
    public void setUp() throws Exception {
        WrapperTestSupport.startServer();
        WrapperTestSupport.freshProcess();
    }

    /** The screen's text and its exit button, which closes it. */
    private static void assertShowsAndExits(Activity screen, String text) {
        // With button set to false, the search returns the first TextView that is not a Button,
        // which is taken as the warning's message.
        TextView message = find(screen.getWindow().getDecorView(), TextView.class, false);
        assertEquals(text, message.getText().toString());
        // The first Button in the hierarchy is taken as the exit button.
        find(screen.getWindow().getDecorView(), Button.class, true).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * A pre-order, depth-first search that returns the first view matching the criteria, or null
     * when none does.
     */
    private static <T extends View> T find(View v, Class<T> type, boolean button) {
        // Button extends TextView, so without the button check a TextView search could return the
        // exit button instead of the message.
        if (type.isInstance(v) && (button || !(v instanceof Button))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, button);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void blockedCopyShowsCopyWarning() throws Exception {
        // Setting a clip through the wrapper's clipboard class starts CopyWarning, which is found
        // by draining the started activities.
        new BrivefenClipboardManagerv11().wrap_setPrimaryClip(ClipData.newPlainText("doc", "secret text"));
        Intent warning = WrapperTestSupport.startedUntil(CopyWarning.class);
        assertShowsAndExits(WrapperTestSupport.open(warning), Utility.getString("copy_blocked"));
    }

    @Test
    public void blockedSharingShowsWarningActivity() throws Exception {
        Intent warning = DocShareHelper.getIntentForWarning(RuntimeEnvironment.getApplication());
        assertShowsAndExits(WrapperTestSupport.open(warning), Utility.getString("sharing_blocked"));
    }

    /** The wrapper's check-in screen, with the app's first screen as what comes after it. */
    private static Intent secureCheckIn() {
        // The pending intent carries the screen to return to; FLAG_IMMUTABLE is required when
        // creating pending intents on newer Android versions.
        Intent app = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        return new Intent(RuntimeEnvironment.getApplication(), SecureCheckIn.class)
                .putExtra("pendingIntent", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, app,
                        PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void secureCheckInChecksInAndReturnsToTheApp() throws Exception {
        Intent checkIn = secureCheckIn();
        Activity screen = WrapperTestSupport.open(checkIn);
        WrapperTestSupport.waitFor(screen::isFinishing);
        assertTrue(Auth.isAuthenticated());
        assertTrue(Auth.isReadyToGo());
        // SecureCheckIn returns to the app by starting the first screen through the pending
        // intent.
        assertNotNull(WrapperTestSupport.startedUntil(WelcomeActivity.class));
    }

    @Test
    public void secureCheckInPausedAndResumedBeforeTheCheckInEndsReturnsToTheAppOnce() throws Exception {
        Intent checkIn = secureCheckIn();
        // Background tasks run one after another: the check-in waits while the screen pauses and resumes.
        CountDownLatch paused = new CountDownLatch(1);
        // This task holds the serial executor until the latch opens, so every background task
        // queued behind it, including the check-ins, waits while the screen pauses and resumes.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { paused.await(); } catch (InterruptedException e) { } });
        ActivityController<SecureCheckIn> screen = Robolectric.buildActivity(SecureCheckIn.class, checkIn).setup();
        // Resuming can queue a second check-in behind the first one; the test expects the app to
        // be returned to only once.
        screen.pause().resume();
        paused.countDown();
        WrapperTestSupport.waitFor(screen.get()::isFinishing);
        // Wait until every check-in has ended and delivered its result.
        CountDownLatch bothEnded = new CountDownLatch(1);
        // Because the executor is serial, this countdown runs only after every task queued before
        // it has finished; the wait is capped at 60 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(bothEnded::countDown);
        assertTrue(bothEnded.await(60, TimeUnit.SECONDS));
        // Results that finished tasks posted to the main thread are delivered here.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(WrapperTestSupport.startedUntil(WelcomeActivity.class));
        // A second drain finding no first screen shows that exactly one return happened.
        assertNull(WrapperTestSupport.startedUntil(WelcomeActivity.class));
    }

    @Test
    public void secureCheckInOnALockedDeviceBlocksAndDoesNotReturnToTheApp() throws Exception {
        // The lock is set before the check-in starts, so the check-in runs against a locked
        // device.
        Auth.lockCommand();
        Intent checkIn = secureCheckIn();
        Activity screen = WrapperTestSupport.open(checkIn);
        WrapperTestSupport.waitFor(screen::isFinishing);
        List<String> started = new ArrayList<String>();
        // Every start is recorded as class name plus "message" extra; the only one expected is
        // Announce with has_been_blocked, with no return to the app.
        for (Intent i = WrapperTestSupport.nextStarted(); i != null; i = WrapperTestSupport.nextStarted()) {
            started.add(i.getComponent().getClassName() + " " + i.getStringExtra("message"));
        }
        assertEquals(Arrays.asList(Announce.class.getName() + " " + Utility.getString("has_been_blocked")), started);
    }

    @Test
    public void openDownloadFileWithNoAppToEditItFinishes() throws Exception {
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so the edit request for this file finds no app.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent download = new Intent(RuntimeEnvironment.getApplication(), OpenDownloadFileActivity.class)
                .setAction(Intent.ACTION_EDIT)
                .setDataAndType(Uri.parse("file:///sdcard/Download/report.xyz"), "application/x-xyz")
                .putExtra(OpenDownloadFileActivity.KEY_OPEN_DOWNLOAD_FILE, true);
        // The activity is expected to finish itself during setup rather than stay open.
        assertTrue(WrapperTestSupport.open(download).isFinishing());
    }

    @Test
    public void appProtectionFunctionAnswersThroughTheProvider() {
        // No argument or extras are passed; the method name alone selects the function.
        Bundle result = RuntimeEnvironment.getApplication().getContentResolver().call(
                Uri.parse("content://com.valtaren.primadeskenterprise.functions"), "app-protection", null, null);
        assertNotNull(result);
        // Under Robolectric the device is not reported as rooted; for developerOptionState, only
        // the key's presence is checked.
        assertFalse(result.getBoolean("isRooted"));
        assertTrue(result.containsKey("developerOptionState"));
    }
}
