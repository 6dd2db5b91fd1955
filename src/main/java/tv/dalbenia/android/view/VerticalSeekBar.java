/*
 * Turns the stock horizontal SeekBar upright. Measurement and size callbacks reach the superclass
 * with width and height swapped, and drawing rotates the canvas a quarter turn, so the superclass
 * lays out and paints a horizontal bar that ends up vertical. Touch never goes to the superclass:
 * onTouchEvent maps each touch's y to a progress value and reports the start and end of a drag to
 * the optional listener given to setStartStopTrackingTouchListener.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically, with 0 at the bottom. It handles touch itself, so the
 * start and stop of a drag go to the StartStopTrackingTouchListener.
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * Called only from onTouchEvent below; both methods receive this bar.
	 */
	public interface StartStopTrackingTouchListener {
		void onStartTrackingTouch(SeekBar seekBar);

		void onStopTrackingTouch(SeekBar seekBar);
	}

	/**
	 * Null until set; every call site checks for null, so with no listener drags are simply not
	 * reported.
	 */
	private StartStopTrackingTouchListener mStartStopTrackingTouchListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStartStopTrackingTouchListener(StartStopTrackingTouchListener listener) {
		mStartStopTrackingTouchListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass is told the bar's height as its width, so it lays out the track along the
		// tall side.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures as if horizontal with the specs swapped, then the result is
		// swapped back: a superclass result of 300x40 becomes 40 wide and 300 tall.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Together with the translate, a point drawn at (x, y) lands at (y, height - x), so the
		// superclass's left end, progress 0, is at the bottom and its right end is at the top.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The thumb is placed in onSizeChanged; running it again moves the thumb to the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false, so the touch is not consumed and the listener hears
		// nothing.
		if (!isEnabled()) {
			return false;
		}
		// Other actions are ignored here but are still consumed by the true returned below.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Start is reported before the first progress change, so the listener sees the
				// drag begin before the value moves.
				if (mStartStopTrackingTouchListener != null) {
					mStartStopTrackingTouchListener.onStartTrackingTouch(this);
				}
				setProgressFromY(event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				setProgressFromY(event.getY());
				break;
			// The final y is applied before the stop is reported, so the listener reads the end
			// value.
			case MotionEvent.ACTION_UP:
				setProgressFromY(event.getY());
				if (mStartStopTrackingTouchListener != null) {
					mStartStopTrackingTouchListener.onStopTrackingTouch(this);
				}
				break;
			// Cancel reports the stop without applying a y, so progress stays where the last move
			// left it.
			case MotionEvent.ACTION_CANCEL:
				if (mStartStopTrackingTouchListener != null) {
					mStartStopTrackingTouchListener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}

	private void setProgressFromY(float y) {
		// A zero height would divide by zero, so touches before layout are dropped. With max 100,
		// height 200 and y 50 the value is 100 - 25 = 75.
		if (getHeight() > 0) {
			// The top edge gives the maximum, the bottom edge 0; setProgress clamps the rest.
			setProgress(getMax() - (int) (getMax() * y / getHeight()));
		}
	}
}
