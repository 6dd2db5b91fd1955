/*
 * Shows a list of movies as a horizontally scrolling VelocityViewPager carousel. The page nearest
 * a focus point is full size, and its neighbours shrink, fade and slide under it. setContent must
 * follow inflation, since onFinishInflate is where the pager is found. It keeps the list for click
 * handling and builds a SectionsPagerAdapter that inflates one grid item per movie, tagged with
 * its index. A click on an item passes that index to the hosting ProjectBaseActivity to open a
 * detail view, and ViewComparator orders pages by their distance from the visible center.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import au.com.glasechidna.velocityviewpager.VelocityViewPager;

import eu.inmite.android.fw.SL;

import java.util.Comparator;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;

public class CarouselBig extends LinearLayout implements View.OnClickListener {

	private List<MovieEntity> mData;
	SectionsPagerAdapter mSectionsPagerAdapter;
	VelocityViewPager mViewPager;

	public CarouselBig(Context context) {
		super(context);
	}

	public CarouselBig(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarouselBig(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		mViewPager = (VelocityViewPager) findViewById(R.id.pager);
		super.onFinishInflate();
	}

	public void setContent(List<MovieEntity> data) {
		mData = data;
		setData(data);
	}

	private void setData(List<MovieEntity> data) {
		// An empty list leaves the pager as it was, including any adapter from an earlier call;
		// data itself must not be null.
		if (data.size() > 0) {
			mSectionsPagerAdapter = new SectionsPagerAdapter(data);
			// Keeps four pages on each side of the current one alive, so neighbours stay laid out
			// for the transformer to act on.
			mViewPager.setOffscreenPageLimit(4);
			mViewPager.setDraggingEnabled(isDraggingEnabled());
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setPageTransformer(false, new PageTransformer());
			mViewPager.setDrawOrderComparator(new ViewComparator());
		}
	}

	private boolean isDraggingEnabled()
	{
		int displayWidth = getDisplayWidth();
		// Dragging is enabled only when all items side by side are wider than the display; for
		// example, 5 items of 300 px (1500 px) on a 1080 px screen.
		return displayWidth < (mData.size()) * (SL.get(getContext(), AppSettingsService.class).getGridItemWidth());
	}

	private int getDisplayWidth() {
		Display display = ((ProjectBaseActivity) getContext()).getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		return displaySize.x;
	}

	@Override
	public void onClick(View v) {
		if (mData != null && v.getTag() != null) {
			// The tag is the index set in instantiateItem; the detail view gets an adapter over
			// the whole list so it can start at that movie.
			MovieAdapter ma = new MovieAdapter(getContext(), mData);
			((ProjectBaseActivity) getContext()).openDetailFragment(ma, (Integer)v.getTag(), null);
		}
	}

	/**
	 * A {@link PagerAdapter} that inflates a grid item view
	 * for each movie.
	 */
	public class SectionsPagerAdapter extends PagerAdapter {
		private final List<MovieEntity> data;
		public SectionsPagerAdapter(final List<MovieEntity> data) {
			this.data = data;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_carousel_small, null, false);
			GridItemView movieGridItem = (GridItemView) view.findViewById(R.id.item_grid);
			movieGridItem.setData(data.get(position), 0, false);
			// This position tag is what onClick reads to know which movie was chosen.
			movieGridItem.setTag(position);
			movieGridItem.setOnClickListener(CarouselBig.this);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object obj) {
			container.removeView((View) obj);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object o) {
			return view == o;
		}

		@Override
		public float getPageWidth(final int position) {
			return (SL.get(getContext(), AppSettingsService.class).getGridItemWidth() / getDisplayWidth());

		}
	}


	public class PageTransformer implements VelocityViewPager.PageTransformer
	{
		private static final float MIN_SCALE = 0.55f;
		private static final float MAX_SCALE = 1.0f;
		private static final float MIN_ALPHA = 0.2f;
		private static final float MAX_ALPHA = 1.0f;

		@Override
		public void transformPage(View view, float position)
		{
			final int width = view.getWidth();

			final float alignmentOffset = 0.4f;
			// Shifting by 0.4 puts the focus, where scale and alpha peak, at pager position 0.4
			// instead of the left edge.
			final float transformPosition = position - alignmentOffset;

			// Outside [-1,1] only alpha is set, so scale and translation keep whatever values they
			// last had while the page is hidden.
			if (transformPosition < -1)
			{ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			}
			else if (transformPosition <= 1) // [-1,1]
			{
				float absolutePosition = Math.abs(transformPosition);
				float absoluteSquaredPosition = (absolutePosition * absolutePosition);
				// Scale and alpha fall with the square of the distance. At transformPosition 0.5
				// this factor is 0.75, giving scale 0.8875 and alpha 0.8; at ±1 they reach 0.55
				// and 0.2.
				float inverseScaleFactor = 1.f - absoluteSquaredPosition;
				float scaleFactor = MIN_SCALE + inverseScaleFactor * (MAX_SCALE - MIN_SCALE);
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				float alphaFactor = MIN_ALPHA + inverseScaleFactor * (MAX_ALPHA - MIN_ALPHA);
				view.setAlpha(alphaFactor);

				// shift the left pages to the right to create overlap
				// shift the right pages to the left to create overlap
				float shiftFactor = (float) Math.sin(transformPosition * Math.PI - Math.PI / 2);
				// Maps the sine from [-1,1] to [0,1] and squares it, giving 0 at the focus, 0.25
				// at ±0.5 and 1 at ±1, so the pull toward the center grows steeply with distance.
				shiftFactor = shiftFactor * 0.5f + 0.5f;
				shiftFactor = shiftFactor * shiftFactor;
				// Pages right of the focus move left and pages left of it move right, by up to two
				// page widths; at transformPosition 0.5 the shift is -0.5 width.
				float pageTranslation = -Math.signum(transformPosition) * 2f * width * shiftFactor;
				view.setTranslationX(pageTranslation);

			}
			else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	public class ViewComparator implements Comparator<View> {
		@Override
		public int compare(final View view1, final View view2) {
			// Center of the visible area in scroll coordinates: half the pager width plus how far
			// it has scrolled.
			final int position = (mViewPager.getWidth() / 2) + mViewPager.getScrollX();
			final float viewX1 = view1.getX();
			final float viewX2 = view2.getX();
			final int viewCenter1 = (int) (viewX1 + view1.getWidth() * 0.5f);
			final int viewCenter2 = (int) (viewX2 + view2.getWidth() * 0.5f);
			final int d1 = Math.abs(position - viewCenter1);
			final int d2 = Math.abs(position - viewCenter2);
			// Positive when view1 is nearer the center, so sorting puts the farthest views first
			// and the nearest last. Both centers use getX, which includes the transformer's
			// translation.
			return d2 - d1;
		}
	}

	public void notifyDataSetChanged() {
		// Does nothing before setContent has built an adapter.
		if (mSectionsPagerAdapter != null) {
			mSectionsPagerAdapter.notifyDataSetChanged();
		}
	}
}
