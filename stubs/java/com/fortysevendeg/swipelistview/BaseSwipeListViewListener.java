// Stand-in for the SwipeListView library's listener base (see SwipeListView): each callback does
// nothing until a caller overrides it.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    public void onStartOpen(int position, int action, boolean right) {
    }

    public void onOpened(int position, boolean toRight) {
    }

    public void onClosed(int position, boolean fromRight) {
    }

    public void onClickFrontView(int position) {
    }
}
