/*
 * Supplies a guide overlay whose touchable rectangle is a strip along the bottom of the given
 * area. Tablets get a narrower strip aligned to the right edge, and phones get a strip across the
 * full width.
 */
package tv.dalbenia.android.guide.screens;

import android.content.Context;

import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.guide.GuideInterface;
import tv.dalbenia.android.guide.Rectangle;
import tv.dalbenia.android.guide.ShapesEnum;

public class GuideDetailActions implements GuideInterface {
	public static final String TAG = "GuideDetailActions";
	
	public static final int START_DELAY = 800;
	
	private static Context mContext;
	
	public GuideDetailActions(Context context){
		mContext = context;
	}
	
	@Override
	public int getFrontLayoutId() {
		return R.layout.guide_detail_actions;
	}

	@Override
	public Rectangle getTouchableArea(int width, int height) {
		int actionsHeight;
		int actionsWidth;
		int startX;
		
		// Tablet: 45 dp tall, and as wide as the detail_width dimension minus 20 dp, flush with
		// the right edge.
		if (UIUtils.isTablet(mContext)) {
			// on tablet, we have just detail with fixed width
			// detail is at the right of screen
			actionsHeight = (int) UIUtils.convertDpToPixel(45, mContext);
			actionsWidth = (int) (mContext.getResources().getDimension(R.dimen.detail_width) - UIUtils.convertDpToPixel(20, mContext));
			startX = width - actionsWidth;
		} else {
			// Phone: 40 dp tall, spanning the full width from x 0.
			actionsHeight = (int) UIUtils.convertDpToPixel(40, mContext);
			actionsWidth = width;
			startX = 0;
		}
		
		// The strip's top is height minus actionsHeight; if 40 dp converts to 120 px and height is
		// 1920, the strip starts at y 1800.
		Rectangle mTouchableRect = new Rectangle(startX, height - actionsHeight, actionsWidth, actionsHeight);
			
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
