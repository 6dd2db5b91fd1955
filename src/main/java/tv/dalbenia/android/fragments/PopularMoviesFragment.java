/*
 * Shows a grid of popular movies that can be switched between an all-time list and a list of new
 * ones, each backed by its own loader. The current choice lives in mCurrentLoaderId, which
 * getLoaderId() hands to the base class and which survives recreation through the saved-state
 * bundle. On tablets with Honeycomb the choice is offered by a menu switcher, and otherwise by a
 * menu spinner. Either control rewrites the loader id and calls refresh(). When a load group
 * finishes with data, the list is sorted in place before the base class sees it: by rating for all
 * time, and by start time for new.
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

/**
 * Fragment showing popular movies, either of all time or new ones.
 */
public class PopularMoviesFragment extends GridAbsFragment {

	/**
	 * For splitting metacontent and layout.
	 */
	private static final String SECTION_TAG = "movies_popular";
	/**
	 * Sub-item type of the items displayed here.
	 */
	private static final int SUBITEM_TYPE = 5;
	/**
	 * Whether the element type icon is shown in the items.
	 */
	private static final boolean TYPE_ICON_VISIBLE = false;
	/**
	 * Unique ID for life cycle manager.
	 */
	private static final Integer LOADER_ALL_TIME = R.id.loader_popular_movies;
	private static final Integer LOADER_POPULAR_NEW = R.id.loader_new_popular_movies;

	/**
	 * Defaults to the all-time loader. It is restored in onCreateView and saved under the same
	 * "mCurrentLoaderId" key in onSaveInstanceState.
	 */
	private int mCurrentLoaderId = LOADER_ALL_TIME;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mCurrentLoaderId = savedInstanceState.getInt("mCurrentLoaderId", LOADER_ALL_TIME.intValue());
		}
		return inflater.inflate(R.layout.fragment_grid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, so neither selector would
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.common, menu);
		// The two selectors use opposite index mappings for the same choice. Switcher state 1
		// means all time, while spinner position 0 means all time.
		if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
			initSwitcher(menu);
		}else{
			initSpinner(menu);
		}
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

	/**
	 * Setups switcher partitions if {@link Menu} has such partition.
	 * 
	 * @param menu
	 */
	private void initSwitcher(Menu menu) {
		MenuItem switcher = menu.findItem(R.id.menu_switcher);
		if (switcher != null) {
			switcher.setVisible(true);
			final CustomSwitcher customSwitcher = (CustomSwitcher) switcher.getActionView();
			// The switcher is initialised before its state and texts are set.
			customSwitcher.init();

			// State 1 is the right part (all time), state 0 the left part (new).
			customSwitcher.setCurrentState((mCurrentLoaderId == LOADER_ALL_TIME.intValue()) ? 1 : 0);

			customSwitcher.setLeftPartText(getResources().getString(R.string.popular_movies_new));
			customSwitcher.setRightPartText(getResources().getString(R.string.popular_movies_all));
			
			if (customSwitcher != null) {
				customSwitcher.setOnCheckedChangedListener(new CustomSwitcher.OnCheckedChangedListener() {

					@Override
					public void onCheckedChanged(int newState) {
						// Any state other than 1 selects the new-movies loader.
						mCurrentLoaderId = (newState == 1) ? LOADER_ALL_TIME : LOADER_POPULAR_NEW;
						// Refresh data on each tab click.
						refresh();
					}

				});
			}

		}
	}
	
	/**
	 * Setups spinner items if {@link Menu} has such item.
	 * 
	 * @param menu
	 */
	private void initSpinner(Menu menu) {
		MenuItem itemSpinner = menu.findItem(R.id.menu_spinner);
		if (itemSpinner != null) {
			itemSpinner.setVisible(true);
			final CustomSpinner vCustomSpinner = (CustomSpinner) itemSpinner.getActionView().findViewById(R.id.menuSpinnerText);
			if (vCustomSpinner != null) {
				ArrayList<String> list = new ArrayList<>();
				list.add(getResources().getString(R.string.popular_movies_all));
				list.add(getResources().getString(R.string.popular_movies_new));
				vCustomSpinner.setItems(list);
				// The selection index follows the list order built above: 0 is all time and 1 is
				// new.
				vCustomSpinner.setSelection((mCurrentLoaderId == LOADER_ALL_TIME.intValue()) ? 0 : 1);

				vCustomSpinner.setItemClickListener(new CustomSpinner.ItemClickListener() {

					@Override
					public void onItemClick(int position, int type) {
						mCurrentLoaderId = (position == 0) ? LOADER_ALL_TIME : LOADER_POPULAR_NEW;
						// Refresh data on each tab click.
						refresh();

					}
				});
			}

		}
	}

	@Override
	public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
		// Sorting is skipped when the fragment is detached or the data is null or empty, but the
		// base class is always called.
		if (isAdded() && (data != null) && (data.size() > 0)) {
			// Sort and regenerate entities.
			sortEntities(data);
		}
		super.onLoadGroupFinished(loader, data);
	}

	private void sortEntities(List<MovieEntity> data) {
		// The order follows the loader that is current when the load finishes, not the id of the
		// loader that produced the data.
		if (mCurrentLoaderId == LOADER_ALL_TIME.intValue()) {
			sortByRating(data);
		} else {
			sortByTime(data);
		}
	}

	private void sortByTime(List<MovieEntity> data) {
		Collections.sort(data, new StartTimeComparator());
	}

	private void sortByRating(List<MovieEntity> data) {
		Collections.sort(data, new RatingComparator());
	}

	public class StartTimeComparator implements Comparator<MovieEntity> {
		@Override
		public int compare(MovieEntity o1, MovieEntity o2) {
			// The arguments are compared in reverse, so the sort is descending and the newest
			// start time comes first.
			return o2.startTimestamp.compareTo(o1.startTimestamp);
		}
	}

	public class RatingComparator implements Comparator<MovieEntity> {
		@Override
		public int compare(MovieEntity o1, MovieEntity o2) {
			// This is descending as well; for ratings 7 and 9, the movie rated 9 is placed first.
			return o2.rating.compareTo(o1.rating);
		}
	}

}
