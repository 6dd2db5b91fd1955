/*
 * Provides a player volume control made of an image button and a seek bar that slides open and
 * shut. The first click reveals the bar with a width animation, and later clicks switch between
 * mute and half volume. Every click and every finished drag restarts a three second timer whose
 * message collapses the bar again, while starting a drag cancels that timer. Progress changes swap
 * the button icon by volume band and are passed on, like the touch events, to an optional outside
 * listener. The child views are looked up in onFinishInflate, so the setters here need inflation
 * to have finished.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class PlayerVolume extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private static final int MSG_CLOSE_SEEKBAR = 0;
    private static final int SEEK_CLOSE_DELAY = 3000; // 3 seconds of inactivity

    private SeekBar vSeekBar;
    private ImageButton vVolumeBtn;

    /**
     * Optional outside listener that gets each seek bar callback after this view's own handling;
     * while it is null nothing is forwarded.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    /**
     * Bound to the looper of the thread that builds the view; its only message collapses the seek
     * bar.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLOSE_SEEKBAR:
                    collapseSeekbar();
                    break;
            }
        }
    };

    public PlayerVolume(Context context) {
        super(context);
    }

    public PlayerVolume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerVolume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Animates a view's layout width linearly between two values, making the view visible when it
     * starts from zero width and GONE when it ends at zero.
     */
    public class ResizeAnimation extends Animation {
        private View mView;
        private float mToWidth;
        private float mFromWidth;

        public ResizeAnimation(View v, float fromWidth, float toWidth) {
            mFromWidth = fromWidth;
            mToWidth = toWidth;
            mView = v;

            setAnimationListener(new AnimationListener() {

                @Override public void onAnimationStart(Animation animation) {
                    if (fromWidth == 0) {
                        mView.setVisibility(VISIBLE);
                    }
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }

                @Override public void onAnimationEnd(Animation animation) {
                    if (toWidth == 0) {
                        mView.setVisibility(GONE);
                    }
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation: going from 0 to 600, an interpolatedTime of 0.5 gives a width
            // of 300.
            float width = mFromWidth + (mToWidth - mFromWidth) * interpolatedTime;
            android.view.ViewGroup.LayoutParams p = mView.getLayoutParams();
            p.width = (int) width;
            // Changing the width inside the existing LayoutParams has no effect until a new layout
            // pass is requested.
            mView.requestLayout();
        }
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        this.vSeekBar = (SeekBar) findViewById(R.id.player_volume_seekbar);
        vSeekBar.setOnSeekBarChangeListener(this);
        this.vVolumeBtn = (ImageButton) findViewById(R.id.player_volume_btn);
        vVolumeBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // A click on a collapsed bar only reveals it. Later clicks act as a mute toggle:
                // with max 100, progress 0 becomes 50 and any other value becomes 0.
                if (vSeekBar.getVisibility() == GONE) {
                    showSeekbar();
                } else {
                    if (vSeekBar.getProgress() == 0) {
                        vSeekBar.setProgress(vSeekBar.getMax() / 2);
                    } else {
                        vSeekBar.setProgress(0);
                    }
                }
                // This runs on every click, so the bar closes three seconds after the last
                // interaction.
                sendSeekBarCloseMessage();
            }
        });
    }

    /**
     * Picks the icon by thirds of max. With max 90, a progress of 0 is mute, 1 to 29 is band 1, 30
     * to 59 is band 2, and 60 or more is band 3.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress == 0) {
            setVolumeBtnBackground(R.drawable.icon_remote_mute);
        } else if (progress < vSeekBar.getMax() / 3f) {
            setVolumeBtnBackground(R.drawable.icon_remote_volume_1);
        } else if (progress < vSeekBar.getMax() / 1.5f) {
            setVolumeBtnBackground(R.drawable.icon_remote_volume_2);
        } else {
            setVolumeBtnBackground(R.drawable.icon_remote_volume_3);
        }
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    private void setVolumeBtnBackground(int resourceId) {
        // The tag remembers the last resource, so dragging within the same band doesn't reload the
        // image at each step.
        if (vVolumeBtn.getTag() == null || (Integer) vVolumeBtn.getTag() != resourceId) {
            vVolumeBtn.setImageResource(resourceId);
            vVolumeBtn.setTag(resourceId);
        }
    }

    /**
     * Clamps the value into 0..max: with max 100, a value of 150 becomes 100 and -5 becomes 0.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > vSeekBar.getMax()) {
            progress = vSeekBar.getMax();
        }
        vSeekBar.setProgress(progress);
    }

    public int getProgress() {
        return vSeekBar.getProgress();
    }

    public void setMax(int max) {
        vSeekBar.setMax(max);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        // Cancels the pending close so the bar stays open while the user drags.
        mHandler.removeMessages(MSG_CLOSE_SEEKBAR);
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        sendSeekBarCloseMessage();
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    private void sendSeekBarCloseMessage() {
        // Removing the pending message first restarts the three second countdown instead of adding
        // a second close.
        mHandler.removeMessages(MSG_CLOSE_SEEKBAR);
        mHandler.sendEmptyMessageDelayed(MSG_CLOSE_SEEKBAR, SEEK_CLOSE_DELAY);
    }

    private void showSeekbar() {
        ResizeAnimation resizeAnimation = new ResizeAnimation(this.vSeekBar, 0, getSeekbarWidth());
        resizeAnimation.setDuration(300);
        this.vSeekBar.startAnimation(resizeAnimation);
    }

    private void collapseSeekbar() {
        // Starts from the computed full width rather than the bar's current width; the end of the
        // animation then sets the bar to GONE.
        ResizeAnimation animation = new ResizeAnimation(this.vSeekBar, getSeekbarWidth(), 0);
        animation.setDuration(300);
        this.vSeekBar.startAnimation(animation);
    }

    /**
     * Tablets use a fixed 300 dp. Phones use the display width minus the back area, two spacings
     * and two icon sizes, for example 1080 - 100 - 2*20 - 2*80 = 780 pixels.
     */
    private float getSeekbarWidth() {
        return UIUtils.isTablet(getContext())
                ? UIUtils.convertDpToPixel(300, getContext())
                : UIUtils.getDisplayWidth(getContext())
                - getResources().getDimension(R.dimen.player_topbar_back)
                - getResources().getDimension(R.dimen.player_topbar_space) * 2
                - getResources().getDimension(R.dimen.player_topbar_icon_size) * 2;
    }
}
