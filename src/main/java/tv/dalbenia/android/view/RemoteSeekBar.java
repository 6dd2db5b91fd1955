/*
 * Stacks two child widgets to build a playback position bar: a thin ProgressBar along the bottom
 * and, above it, a SeekBar that draws only its thumb and is hidden at first. Progress always goes
 * into the SeekBar, whose change callback copies the value into the ProgressBar and passes it on
 * to a single external listener. expandSeekBar grows the ProgressBar with a height animation and
 * reveals the SeekBar when it finishes; collapseSeekBar shrinks it back and hides the SeekBar at
 * once. setSeekBarVisibility fades the whole control in or out.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import tv.dalbenia.android.R;

public class RemoteSeekBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    public interface OnAnimationEndListener {

        void onAnimationEnd();
    }

    ProgressBar mProgressBar;
    SeekBar mSeekBar;

    /**
     * The single outside listener; a new call to setOnSeekBarChangeListener replaces it, and null
     * is allowed because each forward checks for it.
     */
    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    public RemoteSeekBar(Context context) {
        super(context);
        initView();
    }

    public RemoteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RemoteSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // The children are built in code here, and the progress bar is added first so the seek bar
        // draws on top of it.
        removeAllViews();
        //Progess bar
        mProgressBar = new ProgressBar(getContext());
        mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_remote_control));

        addView(mProgressBar);

        // This cast works only after addView, because RelativeLayout then provides its own default
        // LayoutParams for the child.
        LayoutParams paramsProgress = (LayoutParams) mProgressBar.getLayoutParams();
        paramsProgress.height = (int) getResources().getDimension(R.dimen.remote_progressbar_small_height);
        paramsProgress.width = LayoutParams.MATCH_PARENT;
        paramsProgress.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        //Seek bar
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setThumb(getResources().getDrawable(R.drawable.remote_seekbar_thumb));
        mSeekBar.setPadding(0, 0, 0, 0);
        mSeekBar.setOnSeekBarChangeListener(this);
        // With no progress drawable only the thumb is visible, so the track the user sees is the
        // ProgressBar underneath.
        mSeekBar.setProgressDrawable(null);
        mSeekBar.setVisibility(View.GONE);

        addView(mSeekBar);

        LayoutParams paramsSeek = (LayoutParams) mSeekBar.getLayoutParams();
        paramsSeek.height = LayoutParams.MATCH_PARENT;
        paramsSeek.width = LayoutParams.MATCH_PARENT;
        paramsProgress.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Only the SeekBar is set; the ProgressBar follows through onProgressChanged, which SeekBar
     * calls when the value changes.
     */
    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    /**
     * Both bars get the same max so that mirrored progress values match.
     */
    public void setMax(int max) {
        mProgressBar.setMax(max);
        mSeekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    /**
     * Does nothing when the target already matches the current visibility.
     */
    public void setSeekBarVisibility(final int visibility, boolean animate) {
        if (visibility != getVisibility()) {
            if (!animate) {
                setVisibility(visibility);
            } else {
                AlphaAnimation animation;
                if (visibility == View.VISIBLE) {
                    animation = new AlphaAnimation(0.0f, 1.0f);
                } else {
                    animation = new AlphaAnimation(1.0f, 0.0f);
                }
                animation.setDuration(500);
                // fillAfter keeps the final alpha after the 500 ms fade; at the end only GONE is
                // applied as a visibility change, while a target of VISIBLE was already set when
                // the animation started.
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (visibility == View.GONE) {
                            setVisibility(visibility);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startAnimation(animation);
            }
        }
    }

    /**
     * Grows the ProgressBar from the small to the big height dimension over the 300 ms duration
     * set in ResizeAnimation; clearAnimation first stops any resize that is still running.
     */
    public void expandSeekBar(final OnAnimationEndListener onAnimationEndListener) {
        final ResizeAnimation resizeAnimation = new ResizeAnimation(mProgressBar,
                                                                    getResources().getDimension(R.dimen.remote_progressbar_small_height),
                                                                    getResources().getDimension(R.dimen.remote_progressbar_big_height));

        mProgressBar.clearAnimation();
        mProgressBar.startAnimation(resizeAnimation);


        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The thumb is shown only after the bar has reached full height, and the caller's
                // optional callback runs after that.
                mSeekBar.setVisibility(VISIBLE);
                if(onAnimationEndListener != null){
                    onAnimationEndListener.onAnimationEnd();
                }
            }
        });
    }

    /**
     * Reverses the expand; unlike expandSeekBar, the seek bar is hidden at once rather than when
     * the animation ends.
     */
    public void collapseSeekBar(){
        final ResizeAnimation resizeAnimation = new ResizeAnimation(mProgressBar,
                                                                    getResources().getDimension(R.dimen.remote_progressbar_big_height),
                                                                    getResources().getDimension(R.dimen.remote_progressbar_small_height));

        mProgressBar.clearAnimation();
        mProgressBar.startAnimation(resizeAnimation);
        mSeekBar.setVisibility(GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The seek bar is enabled together with the container so it stops taking touches when
        // disabled.
        mSeekBar.setEnabled(enabled);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mProgressBar.setProgress(progress);

        if(mOnSeekBarChangeListener != null){
            mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if(mOnSeekBarChangeListener != null){
            mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(mOnSeekBarChangeListener != null){
            mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Animates a view's layout height by rewriting its RelativeLayout params on each frame, so it
     * only works on children of a RelativeLayout.
     */
    public class ResizeAnimation extends Animation {

        private final float mToHeight;
        private final float mFromHeight;

        private final View mView;

        public ResizeAnimation(View v, float fromHeight, float toHeight) {
            this.mToHeight = toHeight;
            this.mFromHeight = fromHeight;
            this.mView = v;
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // Linear interpolation, e.g. from 4 to 12 at interpolatedTime 0.5 gives 8; the result
            // is truncated to int, and requestLayout applies it.
            float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            LayoutParams p = (LayoutParams) mView.getLayoutParams();
            p.height = (int) height;
            mView.requestLayout();
        }
    }
}
