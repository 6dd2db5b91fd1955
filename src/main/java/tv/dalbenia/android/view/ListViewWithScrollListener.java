/*
 * On every scroll callback, computes an estimated vertical scroll offset and hands it to the
 * hosting activity's action bar controller, which sets the bar's alpha from it.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import tv.dalbenia.android.ProjectBaseActivity;

/**
 * Gets scroll position of first child of listview and sends it to ActionbarController
 */
public class ListViewWithScrollListener extends ListView {

    /**
     * Each constructor registers the listener, which is already initialized because field
     * initializers run before the constructor body; the context must be a ProjectBaseActivity.
     */
    public ListViewWithScrollListener(final Context context) {
        super(context);

        setOnScrollListener(onScrollListener);
    }

    public ListViewWithScrollListener(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOnScrollListener(onScrollListener);
    }

    public ListViewWithScrollListener(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setOnScrollListener(onScrollListener);
    }

    private final AbsListView.OnScrollListener onScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {

        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

            final int scrollPositionY = getScrollPosition();
            ((ProjectBaseActivity) getContext()).getActionbarControler().setAlphaByPosition(scrollPositionY);

        }
    };

    /**
     * Gets position of first view in listview
     */
    private int getScrollPosition() {
        final View c = getChildAt(0); //this is the first visible row
        // Treats every earlier row as having the first visible row's height. Example: first
        // visible position 3, row height 100, top at -40 and padding 8 give 40 + 300 + 8 = 348; an
        // empty list gives 0.
        return c != null ? -c.getTop() + getFirstVisiblePosition() * c.getHeight() + getPaddingTop() : 0;
    }
}
