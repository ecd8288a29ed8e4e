// Stand-in for the SlidingMenu library (not served by any registry here): a small working sliding
// menu. The menu (behind view) lies under the content (above view); opening slides the content
// aside until only the behind offset of it shows. A drag from the content's edge margin (or
// anywhere, in full-screen touch mode) opens it; a tap on the visible content strip closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays the menu view under a full-width content view and shows the menu by shifting the content
 * sideways by the width minus the behind offset, a shift that each layout pass applies again;
 * touch handling opens the menu after an edge or full-screen drag and closes it on a tap over the
 * content strip that stays visible.
 */
public class SlidingMenu extends ViewGroup {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private View mMenu;
    private View mContent;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private boolean mMenuShowing;
    private float mDownX;
    private boolean mDragging;
    private final int mTouchSlop;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        addView(menu, 0);
        mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
    }

    public View getMenu() {
        return mMenu;
    }

    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content);
    }

    public void setMode(int mode) {
        mMode = mode;
        requestLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        setMenuShowing(true);
    }

    public void showContent() {
        setMenuShowing(false);
    }

    /**
     * The content jumps to its new place at once in this stub, unlike the SlidingMenu library,
     * which slides it there with a scroll animation.
     */
    private void setMenuShowing(boolean showing) {
        mMenuShowing = showing;
        if (mMenu != null) {
            mMenu.setVisibility(showing ? VISIBLE : INVISIBLE);
        }
        if (mContent != null) {
            mContent.setTranslationX(showing ? (mMode == LEFT ? menuWidth() : -menuWidth()) : 0);
        }
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
        }
        if (mMenu != null) {
            mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), exactHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (mContent != null) {
            mContent.layout(0, 0, width, b - t);
        }
        if (mMenu != null) {
            int left = mMode == LEFT ? 0 : mBehindOffset;
            mMenu.layout(left, 0, left + mMenu.getMeasuredWidth(), b - t);
        }
        setMenuShowing(mMenuShowing);
    }

    /** Where a drag that opens the menu may start: the content's edge, or anywhere in full-screen mode. */
    private boolean canOpenFrom(float x) {
        if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        if (mTouchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        int margin = getWidth() / 10;
        return mMode == LEFT ? x <= margin : x >= getWidth() - margin;
    }

    /** The strip of content that stays visible while the menu shows. */
    private boolean onContentStrip(float x) {
        return mMode == LEFT ? x >= menuWidth() : x <= mBehindOffset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDragging = false;
                return mMenuShowing && onContentStrip(mDownX);
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                boolean opening = mMode == LEFT ? dx > mTouchSlop : dx < -mTouchSlop;
                mDragging = !mMenuShowing && opening && canOpenFrom(mDownX);
                return mDragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                return mMenuShowing || canOpenFrom(mDownX);
            case MotionEvent.ACTION_UP:
                float dx = Math.abs(ev.getX() - mDownX);
                if (mMenuShowing && dx < mTouchSlop) {
                    showContent();
                } else if (!mMenuShowing && dx > getWidth() / 3) {
                    showMenu();
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }
}
