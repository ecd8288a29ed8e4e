/*
 * Entry screen that first decides whether to send the user elsewhere, then shows a four-page
 * onboarding pager. A logged-in user with autologin on, which defaults to true, gets HomeActivity;
 * otherwise a user who was logged in before gets LoginActivity, and in both cases the pager is
 * still set up. The adapter builds two welcome pages, an account creation page and an account
 * recovery page. The activity hides the keyboard on each page change and opens HomeActivity after
 * a successful registration.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;
import com.viewpagerindicator.CirclePageIndicator;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.activities.BaseActivity;
import core.valtaren.com.fragments.BaseFragment;
import core.valtaren.com.fragments.CreateAccountFragment;
import core.valtaren.com.fragments.RecoveryAccountFragment;
import core.valtaren.com.fragments.WelcomeFragment;
import core.valtaren.com.user.UserMgr;

public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, CreateAccountFragment.RegisterResultListner {

    /**
     * Page count reported by the adapter; getItem handles positions 0 to 3 explicitly.
     */
    private static final int FRAGMENTS_COUNT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (ACRTypeChecker.isACRLaunch(this)) {
            super.onCreate(savedInstanceState);
            return ;

        }

        super.onCreate(savedInstanceState);

        // The AUTOLOGIN and WAS_LOGGED flags are read from the
        // "ValtarenCore" preferences file.
        SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);

        // For example, a logged-in user with AUTOLOGIN never stored goes home because the default
        // is true, while one with AUTOLOGIN false falls through to the WAS_LOGGED check.
        if (UserMgr.getInstance().isLogged() && settings.getBoolean("AUTOLOGIN", true)){

            startActivity(HomeActivity.getHomeActivity(this, HomeActivity.HOME));
        }
        else if ( settings.getBoolean("WAS_LOGGED", false)){

            // This activity is not finished here, so the welcome pages are still set up below.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

        setContentView(R.layout.activity_welcome);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.welcomeViewPager);
        WelcomePagerAdapter mViewPagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        CirclePageIndicator mPageIndicator = (CirclePageIndicator) findViewById(R.id.welcomePageIndicator);
        // The page change listener is set on the indicator rather than on the pager, so
        // onPageSelected is reached through the indicator.
        mPageIndicator.setViewPager(mViewPager);

        TextView mWelcomeSkipTextView = (TextView) findViewById(R.id.welcomeSkip);
        mWelcomeSkipTextView.setOnClickListener(new View.OnClickListener() {
            // Skip opens login whatever page is currently shown.
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        mPageIndicator.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Runs on each page change, so a keyboard opened on a form page is hidden when the user
        // moves on.
        hideKeyboard();
    }

    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void registerDone() {

        Toast.makeText(this, R.string.registration_success, Toast.LENGTH_SHORT).show();
        // After a successful registration, a toast is shown and HomeActivity opens in HOME mode,
        // the same target as the autologin path.
        startActivity(HomeActivity.getHomeActivity(this, HomeActivity.HOME));
    }

    @Override
    public void onAttachFragment(Fragment fragment) {

        super.onAttachFragment(fragment);
        // A page that the fragment manager restores after recreation is not built by getItem, so
        // its listener is handed again here.
        if (fragment instanceof CreateAccountFragment) ((CreateAccountFragment) fragment).setRegisterResultListner(this);
    }

    /**
     * FragmentStatePagerAdapter creates pages on demand through getItem and can destroy and
     * restore them, which is why onAttachFragment sets the registration listener again.
     */
    private class WelcomePagerAdapter extends FragmentStatePagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public BaseFragment getItem(int position) {

            BaseFragment fragment;
            switch (position) {
                case 0:

                    fragment = new WelcomeFragment();
                    ((WelcomeFragment)fragment).setTitleText(R.string.welcome_fragment_title);
                    ((WelcomeFragment)fragment).setSubtitleText(R.string.welcome_fragment_subtitle);
                    ((WelcomeFragment)fragment).setLogoImage(R.drawable.valtaren_enterprise_logo);

                    break;

                case 1:

                    fragment = new WelcomeFragment();
                    ((WelcomeFragment)fragment).setTitleText(R.string.promote_fragment_title);
                    ((WelcomeFragment)fragment).setSubtitleText(R.string.promote_fragment_subtitle);
                    ((WelcomeFragment)fragment).setLogoImage(R.drawable.cloud_welcome_screen);
                    break;

                case 2:

                    // The listener is set when the page is built; a restored instance gets it from
                    // onAttachFragment instead.
                    fragment = new CreateAccountFragment();
                    ((CreateAccountFragment)fragment).setRegisterResultListner(WelcomeActivity.this );
                    break;

                case 3:
                    fragment = new RecoveryAccountFragment();
                    break;

                // The pager asks only for positions below getCount, 0 to 3, so this branch is not
                // reached; it repeats the first page.
                default:

                    fragment = new WelcomeFragment();
                    ((WelcomeFragment)fragment).setTitleText(R.string.welcome_fragment_title);
                    ((WelcomeFragment)fragment).setSubtitleText(R.string.welcome_fragment_subtitle);
                    ((WelcomeFragment)fragment).setLogoImage(R.drawable.valtaren_enterprise_logo);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {

            return FRAGMENTS_COUNT;
        }
    }

    public void onDestroy() {

        if (ACRTypeChecker.ACRDestroyLaunch(this)) {

           super.onDestroy();
            return ;

        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {

        if (ACRTypeChecker.runAsWrappedApp()) ACRTypeChecker.onNewIntent2(this, newIntent);
    }

    @Override
    public void onResume() {

        if (ACRTypeChecker.runAsWrappedApp()) {

            Initializer.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onStart() {

        if (ACRTypeChecker.runAsWrappedApp()) {

            Initializer.onStart();
        }
        super.onStart();
    }

    @Override
    public void onStop() {

        if (ACRTypeChecker.runAsWrappedApp()) {

            Initializer.onStop();
        }
        super.onStop();
    }    
}
