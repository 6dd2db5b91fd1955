/*
 * Keeps a video surface at the video's aspect ratio. initSize fixes a box and
 * setVideoWidthHeightRatio sets the ratio, and each calls requestLayout so that onMeasure runs
 * again and shrinks one side of the box to match. A box side of 0 or less falls back to the size
 * the superclass measured.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that sizes itself to the largest rectangle of the video's width/height ratio that
 * fits its box: the size given to initSize, or the measured size while none is given.
 */
public class VideoSurfaceView extends SurfaceView {

	/**
	 * Zero or less means the measured size is used for that side.
	 */
	private int mBoxWidth;
	private int mBoxHeight;
	/**
	 * 0 while the ratio is unknown; the view then fills the box.
	 */
	private float mVideoWidthHeightRatio;

	public VideoSurfaceView(Context context) {
		super(context);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initSize(int width, int height) {
		mBoxWidth = width;
		mBoxHeight = height;
		requestLayout();
	}

	public void setVideoWidthHeightRatio(float widthHeightRatio) {
		// An equal ratio skips requestLayout, so repeated calls with the same value cause no
		// layout pass.
		if (mVideoWidthHeightRatio != widthHeightRatio) {
			mVideoWidthHeightRatio = widthHeightRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = mBoxWidth > 0 ? mBoxWidth : getMeasuredWidth();
		int height = mBoxHeight > 0 ? mBoxHeight : getMeasuredHeight();
		if (mVideoWidthHeightRatio > 0 && width > 0 && height > 0) {
			// A 16:9 video in a 4:3 box keeps the box width and gets a smaller height, and
			// the other way round.
			if ((float) width / height > mVideoWidthHeightRatio) {
				// A 1920x1080 box (about 1.78) with a 4:3 ratio gives width (int)(1080 * 4/3) =
				// 1440.
				width = (int) (height * mVideoWidthHeightRatio);
			} else {
				// A 1024x768 box (about 1.33) with a 16:9 ratio gives height (int)(1024 / (16/9))
				// = 576.
				height = (int) (width / mVideoWidthHeightRatio);
			}
		}
		setMeasuredDimension(width, height);
	}
}
