/*
 * Draws a horizontal bar as two filled arrow shapes. A full-width arrow in the background colour
 * is drawn first, then a shorter arrow in the progress colour on top of it when progress is above
 * zero. setProgress clamps the fraction and invalidates, and onDraw rebuilds both paths from the
 * measured size on each draw. Colours are read once from styled attributes at construction;
 * without attributes, black progress over white is used.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.dalbenia.android.R;

/**
 * Arrow-shaped progress bar for object remote.
 */
public class CustomProgressBar extends FrameLayout {

	/** Path (convex arrow) scale sharpness */
	private static final float ARROW_SHARPNESS = 2f;
	/**
	 * Progress fraction, kept within 0 to 1 by setProgress.
	 */
	private float mProgres = 0f;
	private int progressColor = Color.BLACK;
	private int backgroundColor = Color.WHITE;

	public CustomProgressBar(Context context) {
		super(context);
		initView(context, null);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// Index 1 of the styleable gives the progress colour and index 0 the background
			// colour.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar, 0, 0);
			try {
				progressColor = a.getColor(1, Color.BLACK);
				backgroundColor = a.getColor(0, Color.WHITE);
			} finally {
				a.recycle();
			}
		}
		// transparent view background, the arrows are drawn in onDraw
		setBackgroundColor(0);
	}

	/**
	 * Method for setting current progress
	 *
	 * @param progress 0f-1f
	 */
	public void setProgress(float progress) {
		mProgres = progress;

		// Clamps to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
		mProgres = Math.min(1f, mProgres);
		mProgres = Math.max(0f, mProgres);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		paint.setPathEffect(null);
		// The right point sticks out a further height/2, so the body length is the width minus
		// half the height. With width 200 and height 40 the body ends at 180 and the tip reaches
		// 200.
		canvas.drawPath(makeConvexArrow(getMeasuredWidth() - getMeasuredHeight()/2f, getMeasuredHeight()), paint);

		if (mProgres > 0f) {
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(progressColor);
			paint.setPathEffect(null);

			// Progress scales only the body length, so at 0.5 in the same 200x40 view the body
			// ends at 90 and the tip at 110.
			canvas.drawPath(makeConvexArrow(mProgres * (getMeasuredWidth() - getMeasuredHeight()/2f),
                    getMeasuredHeight()), paint);
		}
	}

    /**
     * Builds a closed six-point arrow. The left edge has a notch cut in to x = height/2 at
     * mid-height, and the right end points out to length + height/2, so the shape spans x from 0
     * to length + height/2.
     */
    private Path makeConvexArrow(float length, float height) {
        Path p = new Path();
        p.moveTo(0, height); // левый нижний угол
        p.lineTo(height / 2, height / 2); // левая вершина
        p.lineTo(0, 0); // левый верхний угол
        p.lineTo(length, 0); // правый верхний угол
        p.lineTo(length + height / 2, height / 2); // правая вершина
        p.lineTo(length, height); // правый нижний угол
        p.close();

        return p;
    }
}
