/*
 * Forwards each onScrollChanged, after ScrollView's own handling, to one optional listener with
 * the new and old horizontal and vertical offsets; unlike CustomScrollView, it does not pass the
 * view.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to an OnScrollListener.
 */
public class MyScrollView extends ScrollView {

	public interface OnScrollListener {
		void onScroll(int l, int t, int oldl, int oldt);
	}

	/**
	 * Null by default, so scrolling is not reported; each set replaces the old listener.
	 */
	private OnScrollListener mScrollListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollListener(OnScrollListener scrollListener) {
		mScrollListener = scrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null) {
			mScrollListener.onScroll(l, t, oldl, oldt);
		}
	}
}
