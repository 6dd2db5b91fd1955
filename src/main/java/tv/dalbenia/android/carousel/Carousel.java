/*
 * A RecyclerView that advances its carousel by one item every five seconds while rotation is on.
 * Rotation starts when the owning fragment reports start, when the view is attached and when
 * scrolling goes idle. It stops on fragment stop, on detach and when the user starts dragging. A
 * java.util.Timer thread fires the task, which posts the actual scroll back to the UI thread, and
 * the view registers with a FragmentStateObserver on creation and on each attach and removes
 * itself on detach.
 */
package tv.dalbenia.android.carousel;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;

import java.util.Timer;
import java.util.TimerTask;

public class Carousel extends RecyclerView implements FragmentStateListener {
    private static final long PERIOD_MS = 5000;

    /**
     * One Timer per view; rotation is switched on and off by scheduling and cancelling mTimerTask,
     * not the timer itself.
     */
    private Timer mTimer = new Timer();
    /**
     * Non-null only while a rotation task is scheduled; startRotating checks it, so at most one
     * task runs at a time.
     */
    private TimerTask mTimerTask;

    private FragmentStateObserver mObserver;

    public Carousel(final Context context, @Nullable final AttributeSet attrs, final int defStyle, FragmentStateObserver observer) {
        super(context, attrs, defStyle);
        init(observer);
    }

    public Carousel(final Context context, @Nullable final AttributeSet attrs, FragmentStateObserver observer) {
        super(context, attrs);
        init(observer);
    }

    public Carousel(final Context context, FragmentStateObserver observer) {
        super(context);
        init(observer);
    }

    /**
     * The observer is used at once, so a null observer throws NullPointerException; the observer's
     * set ignores the second add made by onAttachedToWindow.
     */
    private void init(FragmentStateObserver observer) {
        mObserver = observer;
        observer.addListener(this);
    }

    @Override
    public void onFragmentStart() {
        startRotating();
    }

    @Override
    public void onFragmentStop() {
        stopRotating();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotating();
        mObserver.deleteListener(this);
    }

    private void startRotating() {
        final LayoutManager layoutManager = getLayoutManager();
        // Rotation needs a CarouselLayoutManager and more than one item, because a single item has
        // nothing to move to.
        if (mTimerTask == null && layoutManager != null && layoutManager instanceof CarouselLayoutManager && layoutManager.getItemCount() > 1) {
            final CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) layoutManager;
            stopRotating();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, so the scroll is posted to the UI thread. The
                    // modulo wraps the last item back to 0; with 5 items, centre 4 goes to 0.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            smoothScrollToPosition((carouselLayoutManager.getCenterItemPosition() + 1) % carouselLayoutManager.getItemCount());
                        }
                    });
                }
            };
            // The first scroll comes PERIOD_MS after the start, then one every PERIOD_MS.
            mTimer.scheduleAtFixedRate(mTimerTask, PERIOD_MS, PERIOD_MS);
        }
    }

    private void stopRotating() {
        // The field is cleared before the cancel so that a later startRotating can schedule a
        // fresh task.
        final TimerTask currentTask = mTimerTask;
        mTimerTask = null;
        if (null != currentTask) {
            currentTask.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again after a detach registers again.
        mObserver.addListener(this);
        startRotating();
    }

    @Override
    public void setLayoutManager(final LayoutManager layout) {
        // A null layout manager also fails this check and throws.
        if (!(layout instanceof CarouselLayoutManager)) {
            throw new IllegalArgumentException("An instance of CarouselLayoutManager must be used.");
        }
        super.setLayoutManager(layout);
    }

    @Override
    public void onScrollStateChanged(final int state) {
        // Dragging stops the timer so it does not scroll against the user, and going idle restarts
        // it with a full PERIOD_MS delay.
        switch (state) {
            case RecyclerView.SCROLL_STATE_IDLE:
                startRotating();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                stopRotating();
                break;
        }
        super.onScrollStateChanged(state);
    }
}
