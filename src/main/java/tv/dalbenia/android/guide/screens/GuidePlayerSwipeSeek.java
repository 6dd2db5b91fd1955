/*
 * Supplies a guide overlay made of a layout alone. It returns a null touchable region and the NONE
 * shape type.
 */
package tv.dalbenia.android.guide.screens;

import android.content.Context;

import tv.dalbenia.android.R;
import tv.dalbenia.android.guide.GuideInterface;
import tv.dalbenia.android.guide.Rectangle;
import tv.dalbenia.android.guide.ShapesEnum;

public class GuidePlayerSwipeSeek implements GuideInterface {
	public static final String TAG = "GuidePlayerSwipeSeek";
	
	public static final int START_DELAY = 2000;
	
	/**
	 * Shared across instances because it is static; each constructor call overwrites it.
	 */
	private static Context mContext;
	
	public GuidePlayerSwipeSeek(Context context){
		mContext = context;
	}
	
	@Override
	public int getFrontLayoutId() {
		return R.layout.guide_player_swipe_seek;
	}

	@Override
	public Rectangle getTouchableArea(int width, int height) {
		// Returns null for any width and height, matching the NONE shape type below.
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
