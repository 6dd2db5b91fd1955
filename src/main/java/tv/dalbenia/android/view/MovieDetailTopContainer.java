/*
 * Forwards the framework's onSizeChanged to one optional listener after FrameLayout has handled
 * it, passing the new and old sizes.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The top panel of the detail; tells a listener when its size changes, so the part below can
 * follow the height of whatever top layout was inflated into it.
 */
public class MovieDetailTopContainer extends FrameLayout {

	public interface OnSizeChangedListener {
		void onSizeChanged(int width, int height, int previousWidth, int previousHeight);
	}

	/**
	 * Null means size changes are not reported; a later set replaces the listener.
	 */
	private OnSizeChangedListener mOnSizeChangedListener;

	public MovieDetailTopContainer(Context context) {
		super(context);
	}

	public MovieDetailTopContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MovieDetailTopContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On the first sizing after the view joins the hierarchy, the old width and height are 0.
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
