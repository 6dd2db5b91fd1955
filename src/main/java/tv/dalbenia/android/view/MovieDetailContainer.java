/*
 * Lets the user drag this layout sideways and closes the detail fragment once it has been dragged
 * far enough right. onInterceptTouchEvent takes over a mostly horizontal drag from the children.
 * onTouchEvent then moves the view through its X translation, never below 0, and starts a fling on
 * release. draw serves as the animation loop: each frame it copies the Scroller position into the
 * translation or, when idle, animates back to rest, and it closes the fragment once the
 * translation passes a fifth of the width.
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

import tv.dalbenia.android.ProjectBaseActivity;

/**
 * Container layout that can be dragged horizontally; dragging it far enough to the right closes the detail fragment
 */
public class MovieDetailContainer extends LinearLayout {

    private float mXTouchTime;

    /**
     * X touch value
     */
    private float mXTouch;

    /**
     * X touch value on ACTION DOWN
     */
    private float mXTouchDown;

    /**
     * Y touch value on ACTION DOWN
     */
    private float mYTouchDown;
    
    /**
     * Set by ACTION_MOVE; only an ACTION_UP that follows movement starts a fling.
     */
    private boolean mIsMoving;
    
    private long lastEvenTime = 0L;
    
    private float lastEventX = 0f;
    
    /**
     * Older sampled X, at least 5 px away from the latest position; at ACTION_UP it decides the
     * fling direction.
     */
    private float lastEventX2 = 0f;

    /**
     * VelocityTracker instance
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Scroller instance
     */
    private Scroller mScroller;

    /**
     * Initial X translation
     */
    private int mInitialTranslation;

    /**
     * Touch slop
     */
    private int mTouchSlop;
    private final Context mContext;
    private int mDisplayWidth;

    public MovieDetailContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public MovieDetailContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MovieDetailContainer(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        // View groups skip their own draw pass by default; without this, draw and the animation it
        // drives would not run.
        setWillNotDraw(false);
        // Casts the context, so the view must be inflated in an Activity.
        mDisplayWidth = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth();
        mVelocityTracker = VelocityTracker.obtain();
        mScroller = new Scroller(getContext());
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));

        // Rest position that the view animates back to.
        mInitialTranslation = 0;
    }


    @Override
    public void draw(Canvas canvas) {
    	
        super.draw(canvas);

        if(mScroller==null)
          return;

        // While the Scroller runs, apply its current X and invalidate to request the next frame.
        if(mScroller.computeScrollOffset()) {
            setTranslationX(mScroller.getCurrX());
            setTag(""+mScroller.getCurrX());
            invalidate();
        }
        else if(getTranslationX()!=mInitialTranslation) {
            // Idle but displaced: scroll back to rest over 500 ms, e.g. from 120 with a delta of
            // -120.
            mScroller.startScroll((int) getTranslationX(), 0, -(int) getTranslationX() + mInitialTranslation, 0, 500);
            invalidate();
        }

        // For a width of 1000, any translation above 200 stops the scroll and asks the host, which
        // must be a ProjectBaseActivity, to close the fragment.
        if(getTranslationX()>0.2*getWidth()){
            mScroller.forceFinished(true);
            ((ProjectBaseActivity) getContext()).closeDetailFragment();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() == 0) {
            return false;
        }

        mVelocityTracker.addMovement(event);

        float xOffset;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mScroller.forceFinished(true);
            mScroller.abortAnimation();	//stops a fling event
            mIsMoving = false;
            // Raw screen coordinates, since coordinates local to this view shift as its
            // translation changes.
            mXTouch = event.getRawX();
            mXTouchDown = event.getRawX();
            mYTouchDown = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mIsMoving = true;
            xOffset = getTranslationX();
            // A finger moving right by 30 px gives dX -30, so the scroll below adds +30 to the
            // translation.
            float dX = mXTouch - event.getRawX();

            if(xOffset<0){
                xOffset = 0;
                dX = 0;	
            }
            
            // Zero-duration scroll: computeScrollOffset jumps straight to the end, which is the
            // current translation minus dX.
            mScroller.startScroll((int) xOffset, 0, -(int) dX, 0, 0);
            mScroller.computeScrollOffset();
            int xOffsetFinal = mScroller.getCurrX();
            if(xOffsetFinal<0)
                xOffsetFinal = 0;

            setTranslationX(xOffsetFinal);

            mXTouch = event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && mIsMoving) {//fling in a direction
            mIsMoving = false;
            // Pixels per second, capped at 3000 in either direction.
            mVelocityTracker.computeCurrentVelocity(1000, 3000);
            final float velocityOriginal = mVelocityTracker.getXVelocity();
            int velocity = (int) Math.abs(velocityOriginal);
            // The sign comes from the finger's position against the older sample: right of it
            // flings right; if they are equal, the overall drag since ACTION_DOWN decides.
            if(Math.abs(mXTouch - lastEventX2)>0) velocity*= (mXTouch - lastEventX2)>0 ? 1:-1;
			else velocity*=((mXTouchDown - mXTouch)>0 ? -1:1);
            xOffset = getTranslationX();
            
            // At rest there is nothing to fling back, so velocity is zeroed.
            if(xOffset<=0){
                xOffset = 0;
                velocity = 0;
            }

            mScroller.fling((int) xOffset, 0, velocity, 0,
                    -3000, 3000, 0, 0);

            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Sampled only after moves of more than 5 px, so the older sample spans a real stretch
			// of the drag.
			if(lastEventX==0 || Math.abs(mXTouch - lastEventX)>5){ // for flick/fling
				if(lastEventX2==0 || Math.abs(lastEventX2 - mXTouch)>5) lastEventX2 = lastEventX;
				lastEventX = event.getRawX();
				lastEvenTime = event.getEventTime();
			}
		}
        return false;
    }
    
    public void stopFly() {
		if(!mScroller.isFinished()) {
			mScroller.forceFinished(true);
			mScroller.abortAnimation();
			mScroller.setFinalX(mInitialTranslation);
	        mScroller.extendDuration(200);
            invalidate();
		} else {
            setTranslationX(0f);
		}
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(getChildCount()>0) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Forwarded so the start position is recorded; returning false leaves the
                    // event to the children.
                    onTouchEvent(ev);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    mIsMoving = false;
                    // Intercepts when horizontal travel exceeds the slop while vertical travel
                    // stays under twice the slop; with a slop of 16, a 20 px sideways and 10 px
                    // vertical move qualifies.
                    if(Math.abs(ev.getRawX() - mXTouchDown)>mTouchSlop && Math.abs(ev.getRawY() - mYTouchDown)<(mTouchSlop*2)){
                        // Replayed as ACTION_DOWN so the drag starts from this point without a
                        // jump.
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        onTouchEvent(ev);
                        return true;
                    }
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
