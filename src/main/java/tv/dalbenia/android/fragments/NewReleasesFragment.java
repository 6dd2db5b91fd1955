/*
 * Grid of new-release movies that switches between two loaders, all new releases and popular new
 * releases, and sorts each result before the base grid fragment gets it. On tablets with Honeycomb
 * an action-bar switcher picks the loader, elsewhere a spinner does. Either one sets
 * mCurrentLoaderId and calls refresh(), and the base class reads the id through getLoaderId. The
 * id is saved in instance state and restored in onCreateView.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.view.CustomSpinner;
import tv.dalbenia.android.view.CustomSwitcher;

public class NewReleasesFragment extends GridAbsFragment {

	private static final Integer LOADER_ALL = R.id.loader_new_releases;
	private static final Integer LOADER_NEW_POPULAR = R.id.loader_new_popular_movies;

	private static final String SECTION_TAG = "movies_new_releases";
	private static final int SUBITEM_TYPE = 3;
	private static final boolean TYPE_ICON_VISIBLE = false;

	/**
	 * Starts as the all-releases loader and is changed only by the switcher, the spinner or
	 * restored state.
	 */
	private int mCurrentLoaderId = LOADER_ALL.intValue();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Restored in onCreateView, before onViewCreated runs.
		if (savedInstanceState != null)
			mCurrentLoaderId = savedInstanceState.getInt("mCurrentLoaderId", LOADER_ALL.intValue());
		
		return inflater.inflate(R.layout.fragment_grid, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.common, menu);

		// Tablets with Honeycomb get the switcher, other devices the spinner.
		if(UIUtils.isTabletAndHasHoneycomb(getActivity()))
			initSwitcher(menu);
		else
			initSpinner(menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public String getSectionTag() {
		return SECTION_TAG;
	}

	@Override
	public Integer getLoaderId() {
		return mCurrentLoaderId;
	}

	@Override
	public int getSubitemType() {
		return SUBITEM_TYPE;
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.item_grid_enlarged;
	}

	@Override
	public boolean isTypeIconVisible() {
		return TYPE_ICON_VISIBLE;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mCurrentLoaderId", mCurrentLoaderId);
		super.onSaveInstanceState(outState);
	}
	
	private void initSwitcher(Menu menu) {
		MenuItem switcher = menu.findItem(R.id.menu_switcher);
		if(switcher != null) {
			
			switcher.setVisible(true);
			CustomSwitcher customSwitcher = (CustomSwitcher) switcher.getActionView();
			
			customSwitcher.init();
			// Switcher state 1 means all releases (the right part) and 0 means top (the left
			// part).
			customSwitcher.setCurrentState(mCurrentLoaderId == LOADER_ALL.intValue() ? 1 : 0);
			customSwitcher.setLeftPartText(getResources().getString(R.string.new_releses_top));
			customSwitcher.setRightPartText(getResources().getString(R.string.new_releases_all));

			if(customSwitcher != null){
				customSwitcher.setOnCheckedChangedListener(new CustomSwitcher.OnCheckedChangedListener() {
					
					@Override
					public void onCheckedChanged(int newState) {
						// Maps the switcher state back to a loader id and reloads with it.
						mCurrentLoaderId = newState == 1 ? LOADER_ALL.intValue() : LOADER_NEW_POPULAR.intValue();
						refresh();
					}
				});
			}
		}
	}

	private void initSpinner(Menu menu) {

		MenuItem itemSpinner = menu.findItem(R.id.menu_spinner);

		if (itemSpinner != null) {
			itemSpinner.setVisible(true);
			CustomSpinner vCustomSpinner =  (CustomSpinner) itemSpinner.getActionView().findViewById(R.id.menuSpinnerText);

			if(vCustomSpinner != null){
				ArrayList<String> list = new ArrayList<String>();
				list.add(getResources().getString(R.string.new_releases_all));
				list.add(getResources().getString(R.string.new_releses_top));

				vCustomSpinner.setItems(list);
				// The spinner order is the opposite of the switcher's: position 0 is all releases,
				// 1 is top.
				vCustomSpinner.setSelection(mCurrentLoaderId == LOADER_ALL.intValue() ? 0 : 1);

				vCustomSpinner.setItemClickListener(new CustomSpinner.ItemClickListener() {
					@Override
					public void onItemClick(int position, int type) {
						// Any position other than 0 selects the popular loader.
						mCurrentLoaderId = position == 0 ? LOADER_ALL.intValue() : LOADER_NEW_POPULAR.intValue();
						refresh();
					}
				});
			}
		}
	}
	
	@Override
	public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {

		// Sorts the list in place before the base class sees it, and only when attached and not
		// empty.
		if (isAdded() && data != null && data.size() > 0)
			sortEntities(data);
		
		super.onLoadGroupFinished(loader, data);
	}
	
	private void sortEntities(List<MovieEntity> data){
		
		// The all-releases loader sorts by start time; the popular loader sorts by rating.
		if(mCurrentLoaderId == LOADER_ALL.intValue())
			sortByTime(data);
		else
			sortByRating(data);
	}
	
	private void sortByTime(List<MovieEntity> data){
		
		Collections.sort(data, new StartTimeComparator());
	}
	
	private void sortByRating(List<MovieEntity> data){
		
		Collections.sort(data, new RatingComparator());
	}
	
	/**
	 * Orders newest first by comparing the second entity's start timestamp with the first's, e.g.
	 * timestamps 10 and 20 sort as 20, then 10.
	 */
	public class StartTimeComparator implements Comparator<MovieEntity>{

		@Override
		public int compare(MovieEntity o1, MovieEntity o2) {
			
			return o2.startTimestamp.compareTo(o1.startTimestamp);
		}
	}
	
	/**
	 * Orders by rating from highest to lowest, using the same reversed comparison as the
	 * start-time sort.
	 */
	public class RatingComparator implements Comparator<MovieEntity>{

		@Override
		public int compare(MovieEntity o1, MovieEntity o2) {
			
			return o2.rating.compareTo(o1.rating);
		}
	}
}
