/*
 * Supplies a guide overlay with only a layout. It has a null touchable region and the NONE shape
 * type, and its START_DELAY of 5000 is the largest in this package.
 */
package tv.dalbenia.android.guide.screens;

import android.content.Context;

import tv.dalbenia.android.R;
import tv.dalbenia.android.guide.GuideInterface;
import tv.dalbenia.android.guide.Rectangle;
import tv.dalbenia.android.guide.ShapesEnum;

public class GuideSwipeMenuOpen implements GuideInterface {
	public static final String TAG = "GuideSwipeMenuOpen";
	
	public static final int START_DELAY = 5000;
	
	/**
	 * Static, replaced on each construction and shared by every instance.
	 */
	private static Context mContext;
	
	public GuideSwipeMenuOpen(Context context){
		mContext = context;
	}
	
	@Override
	public int getFrontLayoutId() {
		return R.layout.guide_menu_swipe_open;
	}

	@Override
	public Rectangle getTouchableArea(int width, int height) {
		// Returns null for any size; the NONE shape type signals that no region exists.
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
