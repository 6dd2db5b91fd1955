/*
 * Supplies a guide overlay whose touchable area is a square box, reported as a circle shape, in
 * the bottom-right corner of the given width and height. Its size and offset come from the
 * floating button dimension resources.
 */
package tv.dalbenia.android.guide.screens;

import android.content.Context;

import tv.dalbenia.android.R;
import tv.dalbenia.android.guide.GuideInterface;
import tv.dalbenia.android.guide.Rectangle;
import tv.dalbenia.android.guide.ShapesEnum;

public class GuideParentalLock implements GuideInterface {
	public static final String TAG = "GuideParentalLock";
	
	public static final int START_DELAY = 2000;
	
	private static Context mContext;
	
	public GuideParentalLock(Context context){
		mContext = context;
	}
	
	@Override
	public int getFrontLayoutId() {
		return R.layout.guide_parental_lock;
	}

	@Override
	public Rectangle getTouchableArea(int width, int height) {
		int floatingBtnSize = (int) mContext.getResources().getDimension(R.dimen.floating_btn_size);
		int margin = (int) mContext.getResources().getDimension(R.dimen.floating_btn_margin);
		// Inset from the right and bottom edges by size plus margin; with width 1080, size 168 and
		// margin 48, startX is 864.
		int startX = width - floatingBtnSize - margin;
		int startY = height - floatingBtnSize - margin;
		
		Rectangle mTouchableRect = new Rectangle(startX, startY, floatingBtnSize, floatingBtnSize);
			
		return mTouchableRect;
	}

	@Override
	public ShapesEnum getShapeType() {
		// The shape is CIRCLE, while the rectangle built above is its square bounding box.
		return ShapesEnum.CIRCLE;
	}

	@Override
	public void doOnClickAction(Context context) {
		
	}

}
