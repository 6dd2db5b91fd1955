/*
 * Lets the user drag a row of facets sideways by changing its translationX. The row is kept from
 * moving left of zero and flung on release. Touch handling feeds a Scroller, and draw polls it
 * each frame: while it runs the translation follows it, and once it stops away from the initial
 * offset a 500 ms scroll back starts. A frame that finds the translation beyond 30% of the width
 * stops the animation and sends a close-facets message to GlobalHandlerService.
 * onInterceptTouchEvent takes over from children only for clearly horizontal moves, and
 * onFinishInflate must run first because it creates the Scroller and VelocityTracker.
 */
package tv.dalbenia.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.R;

/**
 * View for wrapping all facets. This will handle all horizontal movement of them.
 */
public class FacetContainer extends LinearLayout {

	/**
	 * Raw x of the last handled move, the reference for the next drag step.
	 */
	private float mXTouch;
	private int mDisplayWidth;
	private float mXTouchDown;
	private float mYTouchDown;
	private int mInitialTranslation;
	private boolean mIsMoving;
	/**
	 * lastEventX and lastEventX2 are the two latest raw x samples taken more than 5 px apart; they
	 * give the direction on release, and 0 means no sample yet.
	 */
	private long lastEvenTime = 0;
	private float lastEventX = 0;
	private float lastEventX2 = 0;

	private Scroller mScroller;
	private int mTouchSlop;
	private final Context mContext;
	private VelocityTracker mVelocityTracker;

	public FacetContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
	}

	public FacetContainer(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	public FacetContainer(Context context) {
		super(context);

		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		setWillNotDraw(false);

		// The context must be an Activity, or this cast throws.
		mDisplayWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();

		mVelocityTracker = VelocityTracker.obtain();
		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// Paging touch slop sets how far a horizontal move must go before this container takes the
		// gesture.
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

		mInitialTranslation = 0;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (mScroller != null) {
			if (mScroller.computeScrollOffset()) {
				setTranslationX(mScroller.getCurrX());
				// The current offset is also published as the view tag, as a decimal string.
				setTag(mScroller.getCurrX() + "");
				invalidate();// Keep on drawing until the animation has finished.
			} else if (getTranslationX() != mInitialTranslation) {

				// Scrolls from the current translation to mInitialTranslation over 500 ms; from
				// 120 the delta is -120.
				mScroller.startScroll((int) getTranslationX(), 0, (int) -getTranslationX() + mInitialTranslation, 0,
						500);
				invalidate();// Keep on drawing until the animation has finished.
			}
			// swiped far enough to the right: close the facets
			if (getTranslationX() > 0.3 * getWidth()) {
				mScroller.forceFinished(true);
				SL.get(mContext, GlobalHandlerService.class)
						.sendEmptyMessage(R.id.message_close_facets);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// With no children nothing is handled and no movement is recorded.
		if (getChildCount() == 0) return false;
		mVelocityTracker.addMovement(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mScroller.forceFinished(true);
			mScroller.abortAnimation();
			mIsMoving = false;

			mXTouch = event.getRawX();
			mXTouchDown = event.getRawX();
			mYTouchDown = event.getRawY();
			// Zero clears both direction samples for the new gesture.
			lastEventX = 0;
			lastEventX2 = 0;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			mIsMoving = true;

			float mXOffset = getTranslationX();
			// A positive dX means the finger went left since the last move.
			float dX = mXTouch - event.getRawX();

			// handle oversropping
			if (mXOffset < 0) {
				mXOffset = 0;
				dX = 0;
			}

			// FIXME: dirty trick to get animation working
			mScroller.startScroll((int) mXOffset, 0, -(int) dX, 0, 0);
			mScroller.computeScrollOffset();

			mXOffset = mScroller.getCurrX();

			// and oversrop again
			if (mXOffset < 0) {
				mXOffset = 0;
			}

			setTranslationX(mXOffset);
			mXTouch = event.getRawX();
		} else if (event.getAction() == MotionEvent.ACTION_UP && mIsMoving) {
			mIsMoving = false;

			// Velocity in pixels per second, capped at 3000.
			mVelocityTracker.computeCurrentVelocity(1000, 3000f);

			float velocityOriginal = mVelocityTracker.getXVelocity();
			// The tracker's magnitude is kept, but the sign comes from positions: from the older
			// sample to now if one exists, else from the touch-down point, and it is positive for
			// a move right.
			int velocity = (int) Math.abs(velocityOriginal);
			if (lastEventX2 != 0 && Math.abs(mXTouch - lastEventX2) > 0) {
				velocity *= ((mXTouch - lastEventX2) > 0) ? 1 : -1;
			} else {
				velocity *= ((mXTouchDown - mXTouch) > 0) ? -1 : 1;
			}

			float mXOffset = getTranslationX();

			// At or left of zero there is nothing to fling, so the fling starts at 0 with no
			// speed.
			if (mXOffset <= 0) {
				mXOffset = 0;
				velocity = 0;
			}

			// this will trigger animation
			mScroller.fling((int) mXOffset, 0, velocity, 0, -3000, 3000, 0, 0);

			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// mXTouch already equals the current raw x here. A new sample is taken only after more
			// than 5 px of travel from the last one, and the older sample shifts into lastEventX2
			// under the same 5 px rule, so the pair spans real movement rather than jitter.
			if (lastEventX == 0 || Math.abs(mXTouch - lastEventX) > 5) {
				if (lastEventX2 == 0 || Math.abs(lastEventX2 - mXTouch) > 5) {
					lastEventX2 = lastEventX;
				}

				lastEventX = event.getRawX();
				lastEvenTime = event.getEventTime();
			}
		}

		return false;
	}

	/**
	 * A running animation is force-finished and a redraw is requested, so draw starts its 500 ms
	 * return to the initial offset. With no animation running, the translation is set to 0 at
	 * once.
	 */
	public void stopFly() {
		if (!mScroller.isFinished()) {
			mScroller.forceFinished(true);
			mScroller.abortAnimation();
			mScroller.setFinalX(mInitialTranslation);
			mScroller.extendDuration(200);
			invalidate();
		} else {
			this.setTranslationX(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getChildCount() > 0) {

			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// The down event is recorded here but not intercepted, so children still
					// receive it.
					onTouchEvent(ev);
					return false;
				case MotionEvent.ACTION_MOVE:
					mIsMoving = false;
					//patch for item selection and facet opening
					if ((Math.abs(ev.getRawX() - mXTouchDown) > mTouchSlop) &&
							(Math.abs(ev.getRawY() - mYTouchDown) < (mTouchSlop * 2))) {
						ev.setAction(MotionEvent.ACTION_DOWN);
						onTouchEvent(ev);
						return true;
					}
					break;
				default:
					break;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

}
