/*
 * onTouchEvent resets its state on each ACTION_DOWN and offers the event to the pager listener
 * first; once the pager takes a gesture, the list gets one cancel. Otherwise a move beyond the
 * touch slop at an edge starts an overscroll whose signed distance mPull is reported on every move
 * while the list stays still, until a move back over the start or a lift ends it with onPullUp.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView that reports a drag past its top (negative distance) or past its bottom (positive
 * distance) and the release after it. Touches are offered to the pager touch listener first, which
 * takes horizontal swipes.
 */
public class OverscrollListView extends ListView {

	public interface OverScrollListener {
		void onOverscroll(int top);

		void onPullUp();
	}

	private OverScrollListener mOverScrollListener;
	private View.OnTouchListener mPagerTouchListener;
	private final int mTouchSlop;
	private float mDownY;
	private float mLastY;
	/**
	 * The overscroll distance in px, 0 while the list scrolls normally.
	 */
	private float mPull;
	private boolean mPagerConsumed;

	public OverscrollListView(Context context) {
		this(context, null);
	}

	public OverscrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOverScrollListener(OverScrollListener listener) {
		mOverScrollListener = listener;
	}

	public void setPagerTouchListener(View.OnTouchListener pagerTouchListener) {
		mPagerTouchListener = pagerTouchListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownY = mLastY = ev.getY();
			mPull = 0;
			mPagerConsumed = false;
		}

		// Skipped once an overscroll has started, so the pager cannot take over a pull.
		if (mPull == 0 && mPagerTouchListener != null && mPagerTouchListener.onTouch(this, ev)) {
			if (!mPagerConsumed) {
				// The list drops its own press or scroll once the pager takes the gesture.
				mPagerConsumed = true;
				// A copy of the event with its action changed to cancel; it is recycled because
				// obtain() takes it from a pool.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				final float dy = ev.getY() - mLastY;
				mLastY = ev.getY();
				// mPagerConsumed blocks a pull in a gesture the pager took earlier. Example:
				// dragging down at the top (dy > 0, the list cannot scroll up) starts a pull of
				// -dy, a negative distance.
				if (mPull == 0 && !mPagerConsumed && Math.abs(ev.getY() - mDownY) > mTouchSlop
						&& ((dy > 0 && !canScrollVertically(-1)) || (dy < 0 && !canScrollVertically(1)))) {
					mPull = -dy;
				} else if (mPull != 0) {
					// Example: mPull -30 with dy +10 gives -40; a following dy of -45 gives +5, a
					// change of sign, so mPull becomes 0 and the pull ends.
					final float pull = mPull - dy;
					// Moving back over the start ends the overscroll as a release would, and the
					// list scrolls again.
					mPull = (pull > 0) == (mPull > 0) ? pull : 0;
					if (mPull == 0) {
						if (mOverScrollListener != null) {
							mOverScrollListener.onPullUp();
						}
						// The move that ends the pull is consumed as well; the list resumes on the
						// next move.
						return true;
					}
				} else {
					break;
				}
				if (mOverScrollListener != null) {
					mOverScrollListener.onOverscroll((int) mPull);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPull != 0) {
					mPull = 0;
					if (mOverScrollListener != null) {
						mOverScrollListener.onPullUp();
					}
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// The list gets a cancel instead of the up, so the pull cannot end in a tap on
					// an item.
					super.onTouchEvent(cancel);
					cancel.recycle();
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
