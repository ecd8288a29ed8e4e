/*
 * Checks the app's entry path end to end in Robolectric. The Application must be the wrapper's
 * Initializer, and the package's launch intent must name WelcomeActivity. After a fresh process
 * and the wrapper's sign-in, the screen the sign-in starts next must be WelcomeActivity. Building
 * it with that same intent must show four pages, the first with its title, along with the skip
 * button and the page indicator.
 */
package com.valtaren.primadeskenterprise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brivefen.wrap.Initializer;
import com.brivefen.wrap.WrapperTestSupport;
import com.valtaren.primadeskenterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen opens through the manifest's Application and, after the wrapper's sign-in, shows its pages. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheWelcomeScreenWithItsPages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Initializer);
        // The launch intent is resolved from the manifest's launcher entry, so this fails if
        // another activity is declared as the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());

        WrapperTestSupport.startServer();
        WrapperTestSupport.freshProcess();
        Activity signIn = WrapperTestSupport.signInFromStart();
        Intent back = shadowOf(signIn).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());

        // The screen is built with the intent the sign-in started, not a blank one, so it is
        // checked as the user reaches it.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, back).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcomeViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Child 0 is the first page view the pager added after setup, and its title must match the
        // string resource.
        View page = pager.getChildAt(0);
        assertEquals(welcome.getString(R.string.welcome_fragment_title),
                ((TextView) page.findViewById(R.id.welcomeTitleTextView)).getText().toString());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcomeSkip).getVisibility());
        assertTrue(welcome.findViewById(R.id.welcomePageIndicator).isShown());
    }
}
