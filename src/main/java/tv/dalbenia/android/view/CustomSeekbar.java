/*
 * Stacks a horizontal ProgressBar, a SeekBar with no track and two time labels inside a
 * RelativeLayout, so the user drags the seek bar's thumb over a fill painted by the progress bar.
 * Every seek bar change passes through onProgressChanged. That method copies the value to the
 * progress bar, updates the position label and forwards the event to the outside listener unless
 * setProgress asked for silence through mNoFire. Progress and max are shown as elapsed time in
 * seconds, so 125 becomes 02:05. setMax updates both bars together so they stay on one scale.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

/**
 * Custom view with seekbar and progressbar under it. For Object Remote Control
 */
public class CustomSeekbar extends RelativeLayout implements OnSeekBarChangeListener {

	SeekBar mSeekBar;
	ProgressBar mProgressBar;
	/**
	 * Outside listener: start and stop tracking always reach it, progress changes only while
	 * mNoFire is false.
	 */
	OnSeekBarChangeListener mOnSeekBarChangeListener;
	private Drawable progressDrawable;
	TextView vPositionText;
	TextView vDurationText;
	private int textColor = 0xFF888888;
	private int textSize = 20;

	public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}

	public CustomSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs);
	}

	public CustomSeekbar(Context context) {
		super(context);
		initView(null);
	}

	private void initView(AttributeSet attrs) {
		removeAllViews();

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSeekbar, 0, 0);
			try {
				progressDrawable = a.getDrawable(0);
				// Index 0 is the progress drawable, 1 the text colour and 2 the text size in
				// pixels. Missing attributes fall back to app resources, and with no attributes at
				// all the field defaults stay.
				textColor = a.getColor(1, getResources().getColor(R.color.text_color_white));
				textSize = a.getDimensionPixelSize(2, getResources().getDimensionPixelSize(R.dimen.text_size_larger));
			} finally {
				a.recycle();
			}
		}

		// PROGRESSBAR
		mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		if (progressDrawable != null) {
			mProgressBar.setProgressDrawable(progressDrawable);
		}
		// Added first so it is drawn beneath the seek bar and the labels.
		addView(mProgressBar);

		// addView without params gives the child default RelativeLayout params, so the cast holds.
		// Edits made after adding take effect at the next layout pass.
		LayoutParams paramsProgress = (LayoutParams) mProgressBar.getLayoutParams();
		paramsProgress.height = (int) getResources().getDimension(R.dimen.remote_progressbar_big_height);
		paramsProgress.width = LayoutParams.MATCH_PARENT;
		paramsProgress.addRule(ALIGN_PARENT_BOTTOM);

		// SEEKBAR
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setThumb(getResources().getDrawable(R.drawable.remote_seekbar_thumb));
		mSeekBar.setPadding(0, 0, 0, 0);
		mSeekBar.setOnSeekBarChangeListener(this);
		// With no progress drawable only the seek bar's thumb is visible, so the progress bar
		// underneath shows the fill.
		mSeekBar.setProgressDrawable(null);
		addView(mSeekBar);

		LayoutParams paramsSeek = (LayoutParams) mSeekBar.getLayoutParams();
		paramsSeek.height = LayoutParams.MATCH_PARENT;
		paramsSeek.width = LayoutParams.MATCH_PARENT;
		paramsSeek.addRule(ALIGN_PARENT_BOTTOM);

		// The labels are added last, so they draw on top of both bars; they use the progress bar's
		// height at the bottom edge.
		initProgressText();
		initMaxText();
	}

	private void initProgressText() {
		vPositionText = new TextView(getContext());
		vPositionText.setGravity(Gravity.CENTER_VERTICAL);
		// The 10dp left padding keeps the position text off the edge; the duration label mirrors
		// it on the right.
		vPositionText.setPadding((int)UIUtils.convertDpToPixel(10f, getContext()), 0, 0, 0);
		addView(vPositionText);

		LayoutParams paramsPositionText = (LayoutParams) vPositionText.getLayoutParams();
		paramsPositionText.height = (int) getResources().getDimension(R.dimen.remote_progressbar_big_height);
		paramsPositionText.width = LayoutParams.WRAP_CONTENT;
		paramsPositionText.addRule(ALIGN_PARENT_BOTTOM);
		paramsPositionText.addRule(ALIGN_PARENT_LEFT);

		vPositionText.setTextColor(textColor);
		vPositionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}


	private void initMaxText() {
		vDurationText = new TextView(getContext());
		vDurationText.setGravity(Gravity.CENTER_VERTICAL);
		vDurationText.setPadding(0, 0,(int)UIUtils.convertDpToPixel(10f, getContext()),  0);
		addView(vDurationText);

		LayoutParams paramsDurationText = (LayoutParams) vDurationText.getLayoutParams();
		paramsDurationText.height = (int) getResources().getDimension(R.dimen.remote_progressbar_big_height);
		paramsDurationText.width = LayoutParams.WRAP_CONTENT;
		paramsDurationText.addRule(ALIGN_PARENT_BOTTOM);
		paramsDurationText.addRule(ALIGN_PARENT_RIGHT);

		vDurationText.setTextColor(textColor);
		vDurationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	private void setPosition(int positionInS) {
		// formatElapsedTime takes seconds, so the progress value is read as a position in seconds.
		vPositionText.setText(DateUtils.formatElapsedTime(positionInS));
	}

	private void setDuration(int durationInS) {
		vDurationText.setText(DateUtils.formatElapsedTime(durationInS));
	}

	/**
	 * SeekBar.setProgress reports the change to onProgressChanged before it returns. Raising
	 * mNoFire around that call keeps the update from reaching the outside listener, while the
	 * progress bar and label still follow. The flag is cleared afterwards so user drags are
	 * forwarded again.
	 */
	public void setProgress(int progress, boolean noFire) {
		this.mNoFire = noFire;
		mSeekBar.setProgress(progress);
		setPosition(progress);

		this.mNoFire = false;
	}

	public int getProgress() {
		return mSeekBar.getProgress();
	}

	public void setMax(int max) {
		// Both bars get the same max, so one progress value gives the same fill on each; the
		// duration label shows max as a time.
		mProgressBar.setMax(max);
		mSeekBar.setMax(max);
		setDuration(max);
	}

	public int getMax() {
		return mSeekBar.getMax();
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only the seek bar is disabled with the container; the progress bar and labels are left
		// as they are.
		mSeekBar.setEnabled(enabled);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The progress bar is updated only here, so it follows both drags and setProgress.
		mProgressBar.setProgress(progress);
		if (!mNoFire && mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
		}
		setPosition(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
		}
	}

	public SeekBar getSeekbarView() {
		return mSeekBar;
	}

	/**
	 * True only during setProgress(int, boolean), to suppress forwarding.
	 */
	private boolean mNoFire = false;

}
