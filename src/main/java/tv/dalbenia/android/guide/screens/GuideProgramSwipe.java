/*
 * Supplies a guide overlay that has a front layout but no touchable region and no shape. Its click
 * action is empty.
 */
package tv.dalbenia.android.guide.screens;

import android.content.Context;

import tv.dalbenia.android.R;
import tv.dalbenia.android.guide.GuideInterface;
import tv.dalbenia.android.guide.Rectangle;
import tv.dalbenia.android.guide.ShapesEnum;

public class GuideProgramSwipe implements GuideInterface {
	public static final String TAG = "GuideProgramSwipe";
	
	public static final int START_DELAY = 1000;
	
	/**
	 * Static: every instance sees the context from the latest constructor call.
	 */
	private static Context mContext;
	
	public GuideProgramSwipe(Context context){
		mContext = context;
	}
	
	@Override
	public int getFrontLayoutId() {
		return R.layout.guide_program_swipe;
	}

	@Override
	public Rectangle getTouchableArea(int width, int height) {
		// Null here is paired with ShapesEnum.NONE, so no region is described.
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
