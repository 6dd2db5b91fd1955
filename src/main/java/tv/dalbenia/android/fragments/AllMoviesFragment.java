/*
 * Sets up the shared grid screen for all movies: enlarged cells, the SUBTITLE_VOD subtitle, no
 * type icon, and its own loader id and section tag, which the base class reads through the
 * overridden getters.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.dalbenia.android.R;

/**
 * Grid of all movies of the video library, in the order the server lists them.
 */
public class AllMoviesFragment extends GridAbsFragment {

	private static final String SECTION_TAG = "movies_all";
	/** GridItemView.SUBTITLE_VOD */
	private static final int SUBITEM_TYPE = 4;
	private static final boolean TYPE_ICON_VISIBLE = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_grid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Asks for onCreateOptionsMenu calls so the fragment can take part in the menu.
		setHasOptionsMenu(true);
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.item_grid_enlarged;
	}

	@Override
	public int getSubitemType() {
		return SUBITEM_TYPE;
	}

	@Override
	public Integer getLoaderId() {
		return R.id.loader_all_movies;
	}

	@Override
	public boolean isTypeIconVisible() {
		return TYPE_ICON_VISIBLE;
	}

	@Override
	public String getSectionTag() {
		return SECTION_TAG;
	}
}
