/*
 * A scroll view whose single child ViewGroup holds one inflated CheckBox per facet option, filled
 * by addCheckbox and emptied by clear. After each layout it checks whether its bottom passes the
 * height given to setHeightSpace, and if so moves itself up. A height of 0, the default, turns
 * that check off.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import eu.inmite.android.fw.DebugLog;

import tv.dalbenia.android.R;

/**
 * Facet itself. Simply list of options with checkboxes
 */
public class FacetDetail extends ScrollView {

	private int mParentHeight;

	public FacetDetail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FacetDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FacetDetail(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		invalidate();

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		DebugLog.v("FacetDetail.onLayout() - "
				+ changed
				+ ", height: "
				+ getHeight()
				+ ", top: "
				+ getTop());

		// The check needs a positive space, so setHeightSpace must be called before layout for it
		// to apply.
		if (getY() + getHeight() > mParentHeight &&
				mParentHeight > 0) {
			DebugLog.v("FacetDetail.onLayout() - detected out of windows situation move to up");

			// The cast requires LinearLayout params, so the parent must be a LinearLayout.
			int margin = ((LinearLayout.LayoutParams) getLayoutParams()).topMargin;

			// shift up by at least the top margin, but never above the top edge
			int shift = (int) Math.min(Math.max(margin, getY() + getHeight() - mParentHeight), getY());

			// Example: at y 300 with height 200 and space 400 the overflow is 100, so with a top
			// margin of 20 the shift is max(20, 100) = 100 and y becomes 200. A 5 px overflow
			// still shifts by the full 20 px margin, and at y 50 the shift is capped at 50,
			// putting the top at 0.
			setY(getY() - shift);
		}
	}

	public void setHeightSpace(int parentHeight) {
		mParentHeight = parentHeight;
	}

	/**
	 * clear and addCheckbox both assume child 0 is a ViewGroup.
	 */
	public void clear() {
		((ViewGroup) getChildAt(0)).removeAllViews();
	}

	public void addCheckbox(String facetValue,
	                        String displayedText,
	                        boolean checked,
	                        CompoundButton.OnCheckedChangeListener checkedChangeListener,
	                        boolean disabled) {
		// Inflated against this view for its layout params but not attached; it is added to the
		// inner child below.
		CheckBox checkBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.part_faset_checkbox,
				this,
				false);

		checkBox.setChecked(checked);
		// The tag carries the facet value, so a shared listener can tell which option changed.
		checkBox.setTag(facetValue);
		checkBox.setText(displayedText);

		if (disabled) {
			checkBox.setEnabled(false);
			checkBox.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
		}

		// The listener is attached after setChecked, so the initial checked state does not trigger
		// it.
		checkBox.setOnCheckedChangeListener(checkedChangeListener);
		((ViewGroup) getChildAt(0)).addView(checkBox);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);

		return result;
	}
}
