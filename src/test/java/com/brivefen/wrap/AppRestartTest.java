/*
 * Checks whether restarting the app asks for sign-in again depending on how old the auth file is
 * relative to the policy's auth timeout. The first relaunch comes within the timeout and starts no
 * Authenticator; after the file's time is set back, the next launch must start it.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivefen.wrap.auth.Authenticator;
import com.valtaren.primadeskenterprise.activities.WelcomeActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppRestartTest {
    @Before
    public void setUp() throws Exception {
        WrapperTestSupport.startServer();
        WrapperTestSupport.freshProcess();
    }

    @Test
    public void restartWithinAuthTimeoutNeedsNoSignInButAfterItDoes() throws Exception {
        WrapperTestSupport.signInFromStart();
        WrapperTestSupport.startedUntil(Object.class);

        ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // A null result means no Authenticator was started, so the recent sign-in still counts.
        assertNull(WrapperTestSupport.startedUntil(Authenticator.class));
        again.pause().stop().destroy();

        // The policy's auth_timeout is 60 minutes; the app comes back after two hours.
        new File(Auth.getAuthFile()).setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        // Runs the start-up step again so the backdated auth file is looked at before the next
        // launch.
        Initializer.onStart();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(Authenticator.class.getName(),
                WrapperTestSupport.startedUntil(Authenticator.class).getComponent().getClassName());
    }
}
