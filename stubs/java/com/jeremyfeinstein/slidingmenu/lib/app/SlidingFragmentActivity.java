// Stand-in for the SlidingMenu library's SlidingFragmentActivity (see SlidingMenu): an activity
// whose content view lies above a SlidingMenu. It builds on the app's BaseActivity, so the screen
// that uses it keeps the keyboard and progress-dialog helpers of the app's other screens.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import core.valtaren.com.activities.BaseActivity;

public class SlidingFragmentActivity extends BaseActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
        super.setContentView(mSlidingMenu);
    }

    public void setBehindContentView(View view) {
        mSlidingMenu.setMenu(view);
    }

    /** The menu slides under the action bar's window content either way here. */
    public void setSlidingActionBarEnabled(boolean enabled) {
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }
}
