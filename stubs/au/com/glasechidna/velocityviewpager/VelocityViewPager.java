// Stand-in for the VelocityViewPager the app copied (au.com.glasechidna.velocityviewpager, modified there: it added
// setDraggingEnabled): the support library's ViewPager, whose dragging can be switched off (taps still reach the
// pages) and whose pages are drawn in the order of a comparator, the last on top.
package au.com.glasechidna.velocityviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VelocityViewPager extends ViewPager {

	/** Called for every attached page on each scroll step; position 0 is the current page. */
	public interface PageTransformer extends ViewPager.PageTransformer {
	}

	private boolean mDraggingEnabled = true;
	private Comparator<View> mDrawOrderComparator;
	private final List<View> mDrawOrder = new ArrayList<>();

	public VelocityViewPager(Context context) {
		super(context);
	}

	public VelocityViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDraggingEnabled(boolean enabled) {
		mDraggingEnabled = enabled;
	}

	/** Draws the pages sorted by the comparator: the last one is drawn on top. */
	public void setDrawOrderComparator(Comparator<View> comparator) {
		mDrawOrderComparator = comparator;
		setChildrenDrawingOrderEnabled(comparator != null);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDraggingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDraggingEnabled && super.onTouchEvent(ev);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (mDrawOrderComparator == null) {
			return super.getChildDrawingOrder(childCount, i);
		}
		if (i == 0 || mDrawOrder.size() != childCount) {
			mDrawOrder.clear();
			for (int j = 0; j < childCount; j++) {
				mDrawOrder.add(getChildAt(j));
			}
			Collections.sort(mDrawOrder, mDrawOrderComparator);
		}
		return indexOfChild(mDrawOrder.get(i));
	}
}
