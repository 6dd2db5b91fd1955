/*
 * Shows the recently watched list in a grid driven by GridAbsFragment, filtered to either TV or
 * VOD entities. The type is picked with a menu switcher on Honeycomb tablets and a spinner on
 * phones, and each change calls refresh. The base class loads the data, and onLoadGroupFinished
 * trims that list in place to the chosen type before passing it to the base class. A trash menu
 * item clears the history through the activity's service, and global messages trigger refreshes.
 * The chosen type is saved in the instance-state bundle.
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
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.view.CustomSpinner;
import tv.dalbenia.android.view.CustomSwitcher;

public class MyRecentFragment extends GridAbsFragment implements Handler.Callback {

	/**
	 * The section tag, loader id, subitem type and icon flag reach the base class through the
	 * getters below.
	 */
	private static final Integer LOADER_ID = R.id.loader_my_recent;
	private static final String SECTION_TAG = "my_recent";
	private static final String CURRENT_TYPE_KEY = "current_type_key";
	private static final int TV_CONTENT = 1;
	private static final int VOD_CONTENT = 0;
	private static final int SUBITEM_TYPE = 3;
	private static final boolean TYPE_ICON_VISIBLE = false;

	/**
	 * Switcher state 0 and spinner index 0 both mean TV; state or index 1 means movies.
	 */
	private int mCurrentContentType = TV_CONTENT; // 0 - movies, 1 - channels

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Read here, before the view exists, so the menu controls built later show the
			// restored type; the default is TV.
			mCurrentContentType = savedInstanceState.getInt(CURRENT_TYPE_KEY, TV_CONTENT);
		}
		return inflater.inflate(R.layout.fragment_grid, container, false);
	}

	@Override
	public void onViewCreated(final View v, final Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		final MenuItem itemTrash = menu.findItem(R.id.menu_trash);
		if (itemTrash != null) {
			itemTrash.setVisible(true);
		}
		// With every VOD section disabled, no type control is shown and the current type stays as
		// it is.
		if (!SL.get(getActivity(), SectionsConfigService.class).isAllVodSectionsDisabled()) {
			if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
				initSwitcher(menu);
			} else {
				initSpinner(menu);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isAdded()) {
			switch (item.getItemId()) {
			case R.id.menu_trash:
				final UpdateService s = ((ProjectBaseActivity) getActivity()).getService();
				// The activity's service can be null, in which case the trash action does nothing.
				if (s != null) {
					s.removeAllRecentlyWatched();
				}
				break;
			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This method initializes switcher for tablets
	 */
	private void initSwitcher(final Menu menu) {
		MenuItem switcher = menu.findItem(R.id.menu_switcher);
		if (switcher != null) {
			switcher.setVisible(true);
			final CustomSwitcher customSwitcher = (CustomSwitcher) switcher.getActionView();
			customSwitcher.init();
			// The left part is TV, so any type other than VOD selects state 0.
			customSwitcher.setCurrentState(mCurrentContentType != VOD_CONTENT ? 0 : 1);
			customSwitcher.setLeftPartText(getResources().getString(R.string.section_tv));
			customSwitcher.setRightPartText(getResources().getString(R.string.section_movies));
			if (customSwitcher != null) {
				customSwitcher.setOnCheckedChangedListener(new CustomSwitcher.OnCheckedChangedListener() {
					@Override
					public void onCheckedChanged(final int newState) {
						// The new type takes effect on the next load started by refresh, which
						// also changes the item layout through getItemLayoutId.
						mCurrentContentType = newState == 1 ? VOD_CONTENT : TV_CONTENT;
						refresh();
					}
				});
			}
		}
	}

	/**
	 * This method initializes spinner for phones
	 */
	private void initSpinner(final Menu menu) {
		MenuItem itemSpinner = menu.findItem(R.id.menu_spinner);
		if (itemSpinner != null) {
			itemSpinner.setVisible(true);
			final View v = itemSpinner.getActionView();
			CustomSpinner vCustomSpinner = (CustomSpinner) v.findViewById(R.id.menuSpinnerText);
			if (vCustomSpinner != null) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(getResources().getString(R.string.section_tv));
				list.add(getResources().getString(R.string.section_movies));
				vCustomSpinner.setItems(list);
				// The list order above fixes index 0 as TV and 1 as movies.
				vCustomSpinner.setSelection(mCurrentContentType == TV_CONTENT ? 0 : 1);
				vCustomSpinner.setItemClickListener(new CustomSpinner.ItemClickListener() {
					@Override
					public void onItemClick(final int position, final int type) {
						mCurrentContentType = position == 0 ? TV_CONTENT : VOD_CONTENT;
						refresh();
					}
				});
			}
		}
	}

	@Override
	public void onLoadGroupFinished(final Loader<List<MovieEntity>> loader, final List<MovieEntity> data) {
		if (isAdded() && data != null) {
			// Filtering runs before the base class receives the list, so the grid only ever sees
			// the selected type.
			filterEntities(data);
		}

		super.onLoadGroupFinished(loader, data);
	}

	private void filterEntities(final List<MovieEntity> data) {
		// Removes non-matching entities in place: TV mode drops each entity whose isVod() is true,
		// and VOD mode drops the rest.
		final Iterator<MovieEntity> iter = data.iterator();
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
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// These three registrations are removed again in onDetach.
		GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
		gh.addListener(R.id.message_watching_ended, this);
		gh.addListener(R.id.message_play_in_grid_operations, this);
		gh.addListener(R.id.message_refresh_content, this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
		gh.removeListener(R.id.message_watching_ended, this);
		gh.removeListener(R.id.message_play_in_grid_operations, this);
		gh.removeListener(R.id.message_refresh_content, this);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt(CURRENT_TYPE_KEY, mCurrentContentType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean handleMessage(final Message msg) {
		// message_refresh_content: the history was cleared (UpdateService.removeRecentlyWatched)
		if (isAdded() && (msg.what == R.id.message_watching_ended || msg.what == R.id.message_refresh_content) && getActivity() != null) {
			refresh();
		}
		return false;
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
		// Movies use the enlarged grid item, while TV uses the landscape item.
		return this.mCurrentContentType == VOD_CONTENT ? R.layout.item_grid_enlarged : R.layout.item_grid_landscape;
	}

	@Override
	public boolean isTypeIconVisible() {
		return TYPE_ICON_VISIBLE;
	}
}
