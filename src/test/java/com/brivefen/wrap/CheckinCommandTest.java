/*
 * Checks that commands queued on the test server take effect at the next sign-in after a new
 * process: lock and wipe show an Announce with their message, unlock lets the app open normally,
 * and sendlogs posts this run's log. Each test starts signed in through setUp, and tearDown queues
 * unlock after it. Two further tests cover the policy digest over bytes past a zero and the
 * uncaught-exception handler installed by the logging set-up.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.valtaren.primadeskenterprise.activities.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Commands an administrator queued on the server are carried out at the next sign-in or check-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckinCommandTest {
    @Before
    public void setUp() throws Exception {
        WrapperTestSupport.startServer();
        WrapperTestSupport.freshProcess();
        WrapperTestSupport.signInFromStart();
    }

    @After
    public void tearDown() throws Exception {
        // Queued after every test, so a lock left on the server is lifted for the next sign-in.
        WrapperTestSupport.queueCommand("unlock");
    }

    /** The app starts again (a new process) and the user signs in; the sign-in or check-in brings the command. */
    private Intent announceAfterNextCheckin(String command) throws Exception {
        // The command is queued before the new process starts, so the sign-in that follows
        // receives it; startedUntil(Object.class) takes up the launches of start-up first, and the
        // result is the Announce intent, or null when none was started.
        WrapperTestSupport.queueCommand(command);
        WrapperTestSupport.freshProcess();
        WrapperTestSupport.startedUntil(Object.class);
        WrapperTestSupport.signInFromStart();
        return WrapperTestSupport.startedUntil(Announce.class);
    }

    @Test
    public void lockShowsAnnounceAndLocksTheApp() throws Exception {
        Intent announce = announceAfterNextCheckin("lock");
        assertNotNull(announce);
        assertEquals(Utility.getString("has_been_blocked"), announce.getStringExtra("message"));
        assertTrue(Auth.checkLock());
    }

    @Test
    public void unlockOpensTheLockedAppAtTheNextSignIn() throws Exception {
        assertNotNull(announceAfterNextCheckin("lock"));
        WrapperTestSupport.queueCommand("unlock");
        WrapperTestSupport.freshProcess();
        WrapperTestSupport.startedUntil(Object.class);
        WrapperTestSupport.signInFromStart();
        // WelcomeActivity being the very next launch after sign-in shows that no Announce came in
        // between.
        assertEquals(WelcomeActivity.class.getName(), WrapperTestSupport.nextStarted().getComponent().getClassName());
        assertFalse(Auth.checkLock());
    }

    @Test
    public void wipeShowsAnnounceAndRemovesTheData() throws Exception {
        // Seeds a file, a database and a shared-preferences file so the wipe has something of each
        // kind to remove.
        Context app = RuntimeEnvironment.getApplication();
        File doc = new File(app.getFilesDir(), "report.txt");
        new FileOutputStream(doc).close();
        app.openOrCreateDatabase("documents.db", 0, null).close();
        app.getSharedPreferences("ValtarenCore", 0).edit().putBoolean("WAS_LOGGED", true).commit();

        Intent announce = announceAfterNextCheckin("wipe");
        assertNotNull(announce);
        assertEquals(Utility.getString("wipe_command"), announce.getStringExtra("message"));
        assertFalse(doc.exists());
        assertEquals(0, app.databaseList().length);
        assertFalse(new File(app.getApplicationInfo().dataDir, "shared_prefs/ValtarenCore.xml").exists());
        assertTrue(Auth.tookPoisonPill());
    }

    @Test
    public void sendLogsPostsTheWrapperLogOfTheRun() throws Exception {
        // sendlogs shows no Announce; the last entry the server received is taken as this run's
        // log.
        assertNull(announceAfterNextCheckin("sendlogs"));
        JSONArray logs = new JSONArray(WrapperTestSupport.sentLogs());
        String log = logs.getString(logs.length() - 1);
        assertTrue(log, log.contains("I brivefen-ccapi: ccapiLogin url: http://localhost:8091/ccapi/login/"));
        assertTrue(log, log.contains("I brivefen-ccapi: SENDLOGS-COMMAND"));
    }

    @Test
    public void policyDigestCoversTheBytesAfterAZero() {
        // The inputs differ only after the zero byte, so equal digests would mean the digest stops
        // at the zero.
        assertNotEquals(Utility.digest(new byte[] { 'a', 0, 'b' }), Utility.digest(new byte[] { 'a', 0, 'c' }));
    }

    @Test
    public void uncaughtExceptionIsHandedOnToThePlatformsHandler() throws Exception {
        // The platform handler and the dying counter are saved here and restored in finally, so
        // later tests see them unchanged.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        int dying = CCAPI.iAlreadyDying;
        Throwable[] handedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
            CCAPI.iAlreadyDying = 0;
            // Installs the handler that is read back next; the crash passed to it must reach the
            // lambda set before, the same object and not a copy.
            CCAPI.init_logging_Java();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
            CCAPI.iAlreadyDying = dying;
        }
    }
}
