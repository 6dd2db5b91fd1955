/*
 * Shows recently used TV channels as a titled, horizontally scrolling VelocityViewPager row of
 * channel tiles built from channel keys. setContentWithTitle, called after inflation, may drop
 * parental-controlled channels, then fills the header and sizes the pager. Clicking a tile plays
 * that channel live or asks for an unlock. Clicking remove_channel moves the channel to the end of
 * the stored order and reloads it through refreshOrder. Channel details come from
 * ChannelInfoService and settings from AppSettingsService, both fetched through SL, and
 * refreshContent lets live pages reload their own data through RefreshableLayout.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.glasechidna.velocityviewpager.VelocityViewPager;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.PlayVideoService;

public class CarouselChannelsSmall extends LinearLayout implements View.OnClickListener {

	private List<String> mData;
	SectionsPagerAdapter mSectionsPagerAdapter;
	VelocityViewPager mViewPager;
	private View headerContaioner;
	private ChannelInfoService channelInfoService;

	public CarouselChannelsSmall(Context context) {
		super(context);
	}

	public CarouselChannelsSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarouselChannelsSmall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		channelInfoService = SL.get(getContext(),ChannelInfoService.class);
		mViewPager = (VelocityViewPager) findViewById(R.id.pager);
		headerContaioner = findViewById(R.id.header_container);
		super.onFinishInflate();
	}

	public void setContentWithTitle(String title, List<String> data) {
		if(data.size() > 0)
		{
			// filterData removes entries from the caller's list in place, and mData then shares
			// that same list, so the list must allow removal.
			filterData(data);
		}
		mData = data;
		addHeader(title, data);
		headerContaioner.setVisibility(VISIBLE);
		setData(data);
	}

	private void setData(List<String> data) {
		if (data.size() > 0) {
			mSectionsPagerAdapter = new SectionsPagerAdapter(data);
			ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
			// Pager height is a tile's height plus the gridSpace padding that instantiateItem adds
			// above and below each tile.
			params.height = getItemHeight();
			mViewPager.setLayoutParams(params);
			mViewPager.setOffscreenPageLimit(4);
			mViewPager.setDraggingEnabled(isDraggingEnabled());
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setDrawOrderComparator(new ViewComparator());
		}
	}

	public void refreshContent()
	{
		// Only pages the pager currently holds as children are refreshed; pages created later get
		// fresh data in instantiateItem.
		for(int i = 0; i< mViewPager.getChildCount(); i++)
		{
			View vChild = mViewPager.getChildAt(i);
			if(vChild != null && vChild instanceof RefreshableLayout)
			{
				RefreshableLayout channelEntityView = (RefreshableLayout) vChild;
				channelEntityView.refreshData();
			}
		}
	}

	private void filterData(List<String> data)
	{
		// Filtering applies only when the parental lock is on and settings ask to hide locked
		// channels entirely. In that case keys unknown to ChannelInfoService are dropped along
		// with parental-controlled ones.
		if(SL.get(getContext(), AppSettingsService.class).isParentalLockLocked() && SL.get(getContext(), AppSettingsService.class).getParentalDontShowLocksHideEntirely())
		{
			ListIterator<String> iter = data.listIterator();
			while(iter.hasNext())
			{
				String channelKey = iter.next();
				if(channelInfoService.getChannel(channelKey) == null || channelInfoService.getChannel(channelKey).parentalControl)
				{
					iter.remove();
				}

			}
		}
	}

	private int getItemHeight()
	{
		return (int) (getResources().getDimension(R.dimen.grid_item_channel_height) + 2 * getResources().getDimension(R.dimen.grid_row_spaces_width));
	}

	private int getItemWidth()
	{
		return (int) getResources().getDimension(R.dimen.grid_item_channel_width);
	}

	private boolean isDraggingEnabled()
	{
		// Uses the grid_item_channel_width dimension, while the pages themselves take their width
		// from AppSettingsService.
		return getDisplayWidth() < (mData.size()) * getItemWidth();
	}

	private int getDisplayWidth() {
		Display display = ((ProjectBaseActivity) getContext()).getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		return displaySize.x;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			// The tile itself, whose tag holds its position in mData.
			case R.id.grid_item_channel:
				playChannelLive(v);
				break;
			// Any view with this id that sends its click here must also carry a position tag.
			case R.id.remove_channel:
				moveChannelToEnd(v);
				break;
		}

	}

	private void playChannelLive(View v)
	{
		if (mData != null && v.getTag() != null) {

			// With the lock on, a parental-controlled channel starts the activity's unlock flow
			// instead of playback.
			if(SL.get(getContext(), AppSettingsService.class).isParentalLockLocked() && channelInfoService.getChannel(mData.get((Integer)v.getTag())) != null && channelInfoService.getChannel(mData.get((Integer)v.getTag())).parentalControl)
			{
				((ProjectBaseActivity) getContext()).performUnlockOperation();
			}
			else
			{
				if (channelInfoService != null) {
					String channel_key = mData.get((Integer) v.getTag());
					// Prefers the program currently airing on the channel. If none is found, a
					// bare channel-type entity is built from the channel's info; a key unknown to
					// ChannelInfoService plays nothing.
					MovieEntity entity = SL.get(getContext(), DbService.class).getCurrentlyPlayingProgram(channel_key);
					if (entity == null) {
						if (channelInfoService.getChannel(channel_key) == null) {
							return;
						}
						entity = new MovieEntity();
						entity.channelKey = channel_key;
						entity.entityId = channelInfoService.getChannel(channel_key).channelId;
						entity.type = MovieEntity.TYPE_CHANNEL;
					}
					SL.get(getContext(), PlayVideoService.class).playEpgLive(entity, getContext(), null);
				}
			}
		}
	}
	private void moveChannelToEnd(View v)
	{
		// The tag must index into mData; a position beyond the current list size is ignored.
		if (mData != null && v.getTag() != null && ((Integer)v.getTag()) < mData.size()) {
			// Asks settings to move this key to index mData.size() - 1, then reloads the stored
			// order.
			SL.get(getContext(), AppSettingsService.class).changeRecentChannelsPosition(mData.get((Integer) v.getTag()), mData.size() - 1);
			refreshOrder();
		}
	}

	public void refreshOrder()
	{
		// Replaces mData with the stored order, with the parental filter applied.
		mData = SL.get(getContext(), AppSettingsService.class).getRecentChannelsOrder();
		// Filtering removes entries from the list that settings returned, so that list must allow
		// removal whenever the filter applies.
		filterData(mData);
		if(mSectionsPagerAdapter != null)
		{
			mSectionsPagerAdapter.setData(mData);
			// Because getItemPosition returns POSITION_NONE, this makes the pager destroy and
			// recreate every page, so tags and positions match the new order.
			mSectionsPagerAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * A {@link PagerAdapter} that inflates a channel grid item view
	 * for each channel key.
	 */
	public class SectionsPagerAdapter extends PagerAdapter {
		private List<String> data;
		private final int itemWidth;
		public SectionsPagerAdapter(final List<String> data)
		{
			this.data = data;
			// Read once, so a changed width setting takes effect only with a new adapter from
			// setContentWithTitle.
			itemWidth = SL.get(getContext(), AppSettingsService.class).getRecentChannelsItemWidth();
		}

		public void setData(List<String> data)
		{
			this.data = data;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final ChannelGridEntityView channelGridItem = (ChannelGridEntityView) LayoutInflater.from(getContext()).inflate(R.layout.item_grid_channel, container, false);
			int gridSpace = (int) getResources().getDimension(R.dimen.grid_row_spaces_width);
			// No left padding, double spacing on the right as the gap to the next tile, and
			// gridSpace above and below, which getItemHeight includes.
			channelGridItem.setPadding(0,gridSpace,gridSpace * 2,gridSpace);
			channelGridItem.setTag(position);
			channelGridItem.setPosition(position);
			channelGridItem.setOnClickListener(CarouselChannelsSmall.this);
			channelGridItem.setData(data.get(position));
			container.addView(channelGridItem);
			return channelGridItem;
		}

		@Override
		public int getItemPosition(final Object obj) {
			return POSITION_NONE;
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
			// Float division gives the page's width fraction; for example, an item width of 300 on
			// a 1080 px display gives about 0.278.
			return ((float)itemWidth / getDisplayWidth());

		}
	}



	public class ViewComparator implements Comparator<View> {
		@Override
		public int compare(final View view1, final View view2) {
			final int position = (mViewPager.getWidth() / 2) + mViewPager.getScrollX();
			final float viewX1 = view1.getX();
			final float viewX2 = view2.getX();
			final int viewCenter1 = (int) (viewX1 + view1.getWidth() * 0.5f);
			final int viewCenter2 = (int) (viewX2 + view2.getWidth() * 0.5f);
			final int d1 = Math.abs(position - viewCenter1);
			final int d2 = Math.abs(position - viewCenter2);
			// Positive when view1 is nearer the visible center, so sorting puts the farthest views
			// first and the nearest last.
			return d2 - d1;
		}
	}

	private void addHeader(String title, List<String> entities) {

		/*view title*/
		TextView vTitle = (TextView) findViewById(R.id.title);
		// A null or empty title hides the title view instead of showing blank text.
		if (TextUtils.isEmpty(title)) {
			vTitle.setVisibility(View.GONE);
		} else {
			vTitle.setVisibility(View.VISIBLE);
			vTitle.setText(title);
		}

		TextView showAll = (TextView) findViewById(R.id.showAll);
		TextView totalCount = (TextView) findViewById(R.id.totalCount);
		totalCount.setVisibility(GONE);
		showAll.setVisibility(VISIBLE);
		showAll.setText(getResources().getString(R.string.tv_channels));
		// Opens the full channel section; the context must be a MainActivity or this cast fails.
		showAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MainActivity) getContext()).switchSection("tv_channels", null);
			}
		});

	}

	public void notifyDataSetChanged() {
		// A no-op until setContentWithTitle has built an adapter.
		if (mSectionsPagerAdapter != null) {
			mSectionsPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		GlobalHandlerService service = SL.get(getContext(), GlobalHandlerService.class);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	/**
	 * Implemented by pager pages that can reload their own data in place; refreshContent calls it
	 * on each page the pager currently holds.
	 */
	public interface RefreshableLayout
	{
		void refreshData();
	}
}
