// Stand-in for the SwipeListView library (not served by any registry here): a ListView whose rows
// have a front view over a back view. A tap on a row's front view is reported to the listener's
// onClickFrontView; a horizontal swipe over a row slides its front view aside to open the back
// view (onStartOpen, then onOpened), and closeOpenedItems slides it back (onClosed). The front and
// back views are the row views named by the layout's app:swipeFrontView and app:swipeBackView.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {

    public static final int SWIPE_ACTION_REVEAL = 0;

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private final int mFrontViewId;
    private final int mTouchSlop;
    private BaseSwipeListViewListener mListener = new BaseSwipeListViewListener();
    private int mOpenedPosition = INVALID_POSITION;
    private boolean mOpenedRight;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private boolean mSwiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrontViewId = attrs == null ? 0 : attrs.getAttributeResourceValue(RES_AUTO, "swipeFrontView", 0);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        mListener = listener == null ? new BaseSwipeListViewListener() : listener;
    }

    private View frontViewOf(View row) {
        View front = mFrontViewId == 0 ? null : row.findViewById(mFrontViewId);
        return front == null ? row : front;
    }

    /** The row view of an adapter position, or null when it is not on screen. */
    private View rowAt(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            final View row = getChildAt(i);
            View front = frontViewOf(row);
            front.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int position = getPositionForView(row);
                    if (position != INVALID_POSITION) {
                        mListener.onClickFrontView(position);
                    }
                }
            });
            int position = getFirstVisiblePosition() + i;
            front.setTranslationX(position == mOpenedPosition ? openOffset(row, mOpenedRight) : 0);
        }
    }

    private float openOffset(View row, boolean right) {
        return right ? row.getWidth() * 0.75f : -row.getWidth() * 0.75f;
    }

    /** Slides the front view of the row at this position aside, showing its back view. */
    private void openAnimate(int position, boolean right) {
        View row = rowAt(position);
        if (row == null) {
            return;
        }
        mListener.onStartOpen(position, SWIPE_ACTION_REVEAL, right);
        mOpenedPosition = position;
        mOpenedRight = right;
        frontViewOf(row).setTranslationX(openOffset(row, right));
        mListener.onOpened(position, right);
    }

    public void closeOpenedItems() {
        if (mOpenedPosition == INVALID_POSITION) {
            return;
        }
        int position = mOpenedPosition;
        mOpenedPosition = INVALID_POSITION;
        View row = rowAt(position);
        if (row != null) {
            frontViewOf(row).setTranslationX(0);
        }
        mListener.onClosed(position, mOpenedRight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
            mSwiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            mSwiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            mSwiping = true;
        }
        if (mSwiping) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDownPosition != INVALID_POSITION) {
                openAnimate(mDownPosition, ev.getX() > mDownX);
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mSwiping = false;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
