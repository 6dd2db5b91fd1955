/*
 * Lists bookmarks filtered to either TV or VOD content, with the choice held in
 * mCurrentContentType. The choice is restored in onCreateView and saved in onSaveInstanceState. It
 * is changed from an action bar switcher on tablets or a spinner on phones, and each change calls
 * refresh to reload. Every load result is filtered in place before the base class fills the grid,
 * and the item layout follows the choice, so switching makes the base class build a new adapter.
 * Global handler messages about added, removed or expired bookmarks and ended playback also
 * trigger a reload; these listeners are registered in onAttach and removed in onDetach.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.view.CustomSpinner;
import tv.dalbenia.android.view.CustomSwitcher;

/**
 * MyBookmarksFragment handles bookmarked entities.
 * <p/>
 * This fragment lists all bookmarks; you are able to switch between tv and vod.
 */
public class MyBookmarksFragment extends GridAbsFragment implements Handler.Callback {
    private static final String SECTION_TAG = "my_bookmarks";

    private static final int SUBITEM_TYPE = 6;

    private static final int LOADER_ID = R.id.loader_my_bookmark;

    private static final boolean TYPE_ICON_VISIBLE = true;

    private static final String CURRENT_TYPE_KEY = "current_type_key";

    /**
     * These values are stored in the bundle and compared in filterEntities; they differ from the
     * switcher and spinner indexes, which are mapped separately.
     */
    private static final int TV_CONTENT = 1;
    private static final int VOD_CONTENT = 0;

    private int mCurrentContentType = TV_CONTENT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here so that the type is known before onViewCreated starts the first load and its
        // filter runs.
        if (savedInstanceState != null) {
            mCurrentContentType = savedInstanceState.getInt(CURRENT_TYPE_KEY, TV_CONTENT);
        }
        return inflater.inflate(R.layout.fragment_grid, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // allow fragment to have actionbar items
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        // Each listener added here is removed in onDetach with the same ids.
        gh.addListener(R.id.message_bookmark_add, this);
        gh.addListener(R.id.message_bookmark_removed, this);
        gh.addListener(R.id.message_bookmark_expired, this);
        gh.addListener(R.id.message_watching_ended, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.removeListener(R.id.message_bookmark_add, this);
        gh.removeListener(R.id.message_bookmark_removed, this);
        gh.removeListener(R.id.message_bookmark_expired, this);
        gh.removeListener(R.id.message_watching_ended, this);
    }

	@Override
	public boolean handleMessage(Message msg) {

		// Returns false while detached, leaving the message unhandled.
		if (!isAdded()) {
			return false;
		}
		// Any bookmark change reloads the grid and closes the detail pane, which may be showing
		// the changed entity; an expired bookmark also shows an error dialog first.
		if (msg.what == R.id.message_bookmark_add || msg.what == R.id.message_bookmark_removed || msg.what == R.id.message_bookmark_expired) {
			if (msg.what == R.id.message_bookmark_expired) {
				MessageFragmentDialog.showMessage(getActivity().getSupportFragmentManager(), getString(R.string.error_bookmark_not_found));
			}
			refresh();
			((ProjectBaseActivity)getActivity()).closeDetailFragment();
		}
		// Ended playback only reloads; the detail pane stays open.
		if (msg.what == R.id.message_watching_ended && getActivity() != null) {
			refresh();// todo aktualizovat len item ktory vysel, nie cely list
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// With all VOD sections disabled, no toggle is shown and the grid stays on the restored or
		// default TV type.
		if (!SL.get(getActivity(), SectionsConfigService.class).isAllVodSectionsDisabled()) {
			// tablets use switcher, phones use spinner
			if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
				initSwitcher(menu);
			} else {
				initSpinner(menu);
			}
		}
	}

	/**
	 * Init and setup switcher - tablet mode
	 */
	private void initSwitcher(Menu menu) {

		MenuItem switcher = menu.findItem(R.id.menu_switcher);
		if (switcher != null) {
			switcher.setVisible(true);
			CustomSwitcher customSwitcher = (CustomSwitcher) switcher.getActionView();
			customSwitcher.init();
			// left part (state 0) is tv, right part (state 1) is vod
			customSwitcher.setCurrentState(mCurrentContentType == VOD_CONTENT ? 1 : 0);
			customSwitcher.setLeftPartText(getResources().getString(R.string.section_tv));
			customSwitcher.setRightPartText(getResources().getString(R.string.section_movies));

			if (customSwitcher != null) {
				customSwitcher.setOnCheckedChangedListener(new CustomSwitcher.OnCheckedChangedListener() {

					@Override
					public void onCheckedChanged(int newState) {
						mCurrentContentType = (newState == 1) ? VOD_CONTENT : TV_CONTENT;
						refresh();
					}
				});
			}
		}
	}

	/**
	 * Setup items for spinner - phone version
	 */
	private void initSpinner(Menu menu) {

		MenuItem itemSpinner = menu.findItem(R.id.menu_spinner);
		if (itemSpinner != null) {
			itemSpinner.setVisible(true);
			CustomSpinner vCustomSpinner = (CustomSpinner) itemSpinner.getActionView().findViewById(R.id.menuSpinnerText);
			if (vCustomSpinner != null) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(getResources().getString(R.string.section_tv));
				list.add(getResources().getString(R.string.section_movies));
				vCustomSpinner.setItems(list);
				// Spinner index 0 is TV and index 1 is movies, matching the list built above.
				vCustomSpinner.setSelection(mCurrentContentType == TV_CONTENT ? 0 : 1);
				vCustomSpinner.setItemClickListener(new CustomSpinner.ItemClickListener() {

					@Override
					public void onItemClick(int position, int type) {
						mCurrentContentType = (position == 0) ? TV_CONTENT : VOD_CONTENT;
						refresh();
					}
				});
			}
		}

	}

    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
        if (isAdded()) {
            if (data != null) {
                // Filters the loader's own list in place before super copies it into the grid
                // data; a null result skips filtering, and the base class then shows the empty
                // text.
                filterEntities(data);
            }
        }
        super.onLoadGroupFinished(loader, data);
    }

	/**
	 * Remove entities which content type does not match selected content type (vod/tv).
	 */
	private void filterEntities(List<MovieEntity> data) {
		// Iterator.remove lets entries be dropped while iterating; for example, [tv A, vod B, tv
		// C] with TV selected leaves [tv A, tv C].
		Iterator<MovieEntity> iter = data.iterator();
		if (mCurrentContentType == TV_CONTENT) {
			while (iter.hasNext()) {
				MovieEntity entity = iter.next();
				if (entity.isVod()) {
					iter.remove();
				}
			}
		} else {
			while (iter.hasNext()) {
				MovieEntity entity = iter.next();
				if (!entity.isVod()) {
					iter.remove();
				}
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_TYPE_KEY, mCurrentContentType);
        super.onSaveInstanceState(outState);
    }

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public String getSectionTag() {
		return SECTION_TAG;
	}

	@Override
	public Integer getLoaderId() {
		return LOADER_ID;
	}

	@Override
	public int getSubitemType() {
		return SUBITEM_TYPE;
	}

	@Override
	public int getItemLayoutId() {
		// VOD uses the enlarged layout and TV the landscape one; this difference in layout id is
		// what makes the base class replace its adapter after a switch.
		return (mCurrentContentType == VOD_CONTENT) ? R.layout.item_grid_enlarged : R.layout.item_grid_landscape;
	}

	@Override
	public boolean isTypeIconVisible() {
		return TYPE_ICON_VISIBLE;
	}

}
