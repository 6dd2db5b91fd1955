/*
 * Each onDraw paints the text twice with TextView's own drawing: first as a black rounded stroke
 * mOutlineWidth px wide, then filled in the saved colours, so the fill covers the stroke's inner
 * half.
 */
package tv.dalbenia.android.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that draws its text with a dark outline under the fill, so subtitles and messages
 * stay readable over any video.
 */
public class TextOutLinesView extends TextView {

	/**
	 * Outline width in dp; setDensity turns it into pixels.
	 */
	private static final float OUTLINE_WIDTH_DP = 2f;

	/**
	 * 2 px until setDensity is called; density 3 makes it 6 px.
	 */
	private float mOutlineWidth = OUTLINE_WIDTH_DP;
	private boolean mDrawingOutline;

	public TextOutLinesView(Context context) {
		super(context);
	}

	public TextOutLinesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextOutLinesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The size is in pixels, as the player works it out from the display height.
	 */
	public void setTextSize(int sizePx) {
		// An int overload, because TextView.setTextSize(float) would read the value as sp.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
	}

	public void setDensity(float density) {
		mOutlineWidth = OUTLINE_WIDTH_DP * density;
		invalidate();
	}

	@Override
	public void invalidate() {
		// Changing the text colour for the outline pass would otherwise schedule another draw.
		if (!mDrawingOutline) {
			super.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Paint paint = getPaint();
		// Saved before the black pass, so the fill pass gets back every state colour and not just
		// the current one.
		final ColorStateList textColors = getTextColors();

		mDrawingOutline = true;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(mOutlineWidth);
		setTextColor(Color.BLACK);
		super.onDraw(canvas);

		paint.setStyle(Paint.Style.FILL);
		setTextColor(textColors);
		// Cleared only after the colours are restored, so that setTextColor's invalidate is
		// swallowed too.
		mDrawingOutline = false;
		super.onDraw(canvas);
	}
}
