/*
 * Supplies one guide overlay screen to the GuideInterface contract: its front layout, a
 * rectangular touchable region and a click action that does nothing. The region comes only from
 * dimension resources and from the EPG orientation read through SL from AppSettingsService.
 */
package tv.dalbenia.android.guide.screens;

import android.content.Context;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.guide.GuideInterface;
import tv.dalbenia.android.guide.Rectangle;
import tv.dalbenia.android.guide.ShapesEnum;
import tv.dalbenia.android.services.AppSettingsService;

public class GuideChannelLongPress implements GuideInterface {
	public static final String TAG = "GuideChannelLongPress";
	
	public static final int START_DELAY = 2000;
	
	/**
	 * Static, so every instance reads the context given to the most recent constructor call of
	 * this class.
	 */
	private static Context mContext;
	
	public GuideChannelLongPress(Context context){
		mContext = context;
	}
	
	@Override
	public int getFrontLayoutId() {
		return R.layout.guide_channel_long_press;
	}

	@Override
	public Rectangle getTouchableArea(int width, int height) {
		boolean landscape = false;
		// The width and height arguments are ignored, and any orientation value other than 2 takes
		// the portrait branch.
		int appOrientation = SL.get(mContext, AppSettingsService.class).getEpgOrientation();
		// 2 = landscape EPG orientation
		if(2 == appOrientation){
			landscape = true;
		}
		
		Rectangle mTouchableRect = null;
		if(landscape){
			// Landscape: x is 0, y is the action bar height plus the top header height, then the
			// left header width and the raster height, each truncated to int.
			mTouchableRect = new Rectangle(0, (int)(mContext.getResources().getDimension(R.dimen.ab_height) + mContext.getResources().getDimension(R.dimen.tv_header_top_height)), (int)mContext.getResources().getDimension(R.dimen.tv_header_left_width), (int)mContext.getResources().getDimension(R.dimen.tv_rastr_height));
		}else{
			// Portrait: x is the portrait left header width, y is just the action bar height, then
			// the portrait raster width and top header height.
			mTouchableRect = new Rectangle((int)mContext.getResources().getDimension(R.dimen.tv_header_left_width_port), (int)mContext.getResources().getDimension(R.dimen.ab_height), (int)mContext.getResources().getDimension(R.dimen.tv_rastr_width_port), (int)mContext.getResources().getDimension(R.dimen.tv_header_top_height_port));
		}
			
		return mTouchableRect;
	}

	@Override
	public ShapesEnum getShapeType() {
		return ShapesEnum.RECTANGLE;
	}

	@Override
	public void doOnClickAction(Context context) {
		
	}

}
