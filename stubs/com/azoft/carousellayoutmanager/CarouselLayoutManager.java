// Stand-in for the CarouselLayoutManager library the app used (com.azoft.carousellayoutmanager; no registry serves
// that package any more): lays out a RecyclerView's items as a horizontal carousel, optionally circular (after the
// last item comes the first again). The centred item is drawn in front at full size, its neighbours scaled down by
// distance; a scroll comes to rest on an item's centre.
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

	public static final int HORIZONTAL = 0;

	/** Scale lost per item of distance from the centre, down to MIN_SCALE. */
	private static final float SCALE_STEP = 0.2f;
	private static final float MIN_SCALE = 0.6f;

	private final boolean mCircular;
	private RecyclerView mRecyclerView;
	private int mItemWidth;
	private int mItemHeight;
	/** Horizontal scroll in px: slot s (item s, or s modulo the count when circular) is centred at s * mItemWidth. */
	private int mScroll;

	/** @param orientation HORIZONTAL, the only one laid out */
	public CarouselLayoutManager(int orientation) {
		this(orientation, false);
	}

	/**
	 * @param orientation HORIZONTAL, the only one laid out
	 * @param circular whether the first item follows the last
	 */
	public CarouselLayoutManager(int orientation, boolean circular) {
		// Any orientation but HORIZONTAL throws in this stub, whereas the library also lays out
		// items vertically.
		if (orientation != HORIZONTAL) {
			throw new IllegalArgumentException("only HORIZONTAL is supported");
		}
		mCircular = circular;
	}

	/** The adapter position of the item nearest the centre. */
	public int getCenterItemPosition() {
		int count = getItemCount();
		if (mItemWidth == 0 || count == 0) {
			return 0;
		}
		return toPosition(centerSlot(), count);
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public boolean canScrollHorizontally() {
		return true;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		mRecyclerView = view;
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		mRecyclerView = null;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (state.getItemCount() == 0) {
			removeAndRecycleAllViews(recycler);
			return;
		}
		if (mItemWidth == 0) {
			View first = recycler.getViewForPosition(0);
			measureChildWithMargins(first, 0, 0);
			mItemWidth = getDecoratedMeasuredWidth(first);
			mItemHeight = getDecoratedMeasuredHeight(first);
			recycler.recycleView(first);
		}
		if (mItemWidth == 0) {
			return;
		}
		mScroll = clampScroll(mScroll, state.getItemCount());
		fill(recycler, state.getItemCount());
	}

	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (getChildCount() == 0 || mItemWidth == 0) {
			return 0;
		}
		int scroll = clampScroll(mScroll + dx, state.getItemCount());
		int consumed = scroll - mScroll;
		mScroll = scroll;
		fill(recycler, state.getItemCount());
		return consumed;
	}

	@Override
	public void scrollToPosition(int position) {
		mScroll = targetSlot(position) * mItemWidth;
		requestLayout();
	}

	/** Scrolls to the item; when circular, the shorter way round. */
	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		recyclerView.smoothScrollBy(targetSlot(position) * mItemWidth - mScroll, 0);
	}

	/** Comes to rest on the centre of the nearest item. */
	@Override
	public void onScrollStateChanged(int state) {
		// Snapping to the nearest item is built in here. In the library it happens only once its
		// CenterScrollListener is added to the RecyclerView.
		if (state == RecyclerView.SCROLL_STATE_IDLE && mRecyclerView != null && mItemWidth > 0) {
			int offset = centerSlot() * mItemWidth - mScroll;
			if (offset != 0) {
				mRecyclerView.smoothScrollBy(offset, 0);
			}
		}
	}

	private int centerSlot() {
		return Math.round(mScroll / (float) mItemWidth);
	}

	private int targetSlot(int position) {
		int count = getItemCount();
		if (!mCircular || count == 0 || mItemWidth == 0) {
			return position;
		}
		int delta = Math.floorMod(position - getCenterItemPosition(), count);
		return centerSlot() + (delta > count / 2 ? delta - count : delta);
	}

	private int toPosition(int slot, int count) {
		return mCircular ? Math.floorMod(slot, count) : Math.max(0, Math.min(slot, count - 1));
	}

	private int clampScroll(int scroll, int count) {
		return mCircular ? scroll : Math.max(0, Math.min(scroll, (count - 1) * mItemWidth));
	}

	/** Lays out the items that can be seen, farthest first so that the centred one is drawn last, on top. */
	private void fill(RecyclerView.Recycler recycler, int count) {
		detachAndScrapAttachedViews(recycler);
		float center = mScroll / (float) mItemWidth;
		int reach = getWidth() / mItemWidth / 2 + 2;
		if (mCircular) {
			reach = Math.min(reach, (count - 1) / 2);
		}
		int first = (int) Math.floor(center) - reach;
		int last = (int) Math.ceil(center) + reach;
		if (!mCircular) {
			first = Math.max(0, first);
			last = Math.min(count - 1, last);
		}
		int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mItemHeight) / 2;
		int nearest = Math.round(center);
		boolean[] placed = new boolean[count];
		for (int distance = Math.max(nearest - first, last - nearest); distance >= 0; distance--) {
			for (int slot : new int[] {nearest - distance, nearest + distance}) {
				if (slot >= first && slot <= last && !placed[toPosition(slot, count)]) {
					placed[toPosition(slot, count)] = true;
					layoutItem(recycler, slot, count, center, centerX, top);
				}
			}
		}
		for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
			recycler.recycleView(holder.itemView);
		}
	}

	private void layoutItem(RecyclerView.Recycler recycler, int slot, int count, float center, int centerX, int top) {
		View view = recycler.getViewForPosition(toPosition(slot, count));
		addView(view);
		measureChildWithMargins(view, 0, 0);
		float offset = slot - center;
		int left = centerX + Math.round(offset * mItemWidth) - mItemWidth / 2;
		layoutDecoratedWithMargins(view, left, top, left + mItemWidth, top + mItemHeight);
		// Items are always scaled here. The library scales them only when a post-layout listener
		// such as CarouselZoomPostLayoutListener is set.
		float scale = Math.max(MIN_SCALE, 1 - SCALE_STEP * Math.abs(offset));
		view.setScaleX(scale);
		view.setScaleY(scale);
	}
}
