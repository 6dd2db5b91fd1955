/*
 * Supplies a guide overlay that shows only its front layout. It returns no touchable region, and
 * its shape type is NONE.
 */
package tv.dalbenia.android.guide.screens;

import android.content.Context;

import tv.dalbenia.android.R;
import tv.dalbenia.android.guide.GuideInterface;
import tv.dalbenia.android.guide.Rectangle;
import tv.dalbenia.android.guide.ShapesEnum;

public class GuideDetailSwipeClose implements GuideInterface {
	public static final String TAG = "GuideDetailSwipeClose";
	
	public static final int START_DELAY = 800;
	
	/**
	 * Static, so it holds whatever context the latest constructor call passed.
	 */
	private static Context mContext;
	
	public GuideDetailSwipeClose(Context context){
		mContext = context;
	}
	
	@Override
	public int getFrontLayoutId() {
		return R.layout.guide_detail_swipe_close;
	}

	@Override
	public Rectangle getTouchableArea(int width, int height) {
		// A null region goes with the NONE shape type, which callers receive from getShapeType.
		return null;
	}

	@Override
	public ShapesEnum getShapeType() {
		return ShapesEnum.NONE;
	}

	@Override
	public void doOnClickAction(Context context) {
		
	}

}
