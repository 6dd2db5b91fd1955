/*
 * Lists event reminders in the shared grid and reloads it whenever a reminder is added or removed.
 * Listeners for these two messages are registered with the global handler in onAttach and removed
 * in onDetach. Each handled message also closes the detail pane.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;

/**
 * MyEventsFragment handles reminders.
 * <p/>
 * This fragment lists all event reminders you have chosen.
 */
public class MyEventsFragment extends GridAbsFragment implements Handler.Callback {

	private static final String SECTION_TAG = "my_reminders";

	private static final int SUBITEM_TYPE = 1;

	private static final Integer LOADER_ID = R.id.loader_my_events;

	/**
	 * Type icons are hidden in this grid, unlike in the bookmarks grid.
	 */
	private static final boolean TYPE_ICON_VISIBLE = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
		gh.addListener(R.id.message_reminder_add, this);
		gh.addListener(R.id.message_reminder_removed, this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
		gh.removeListener(R.id.message_reminder_add, this);
		gh.removeListener(R.id.message_reminder_removed, this);
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Ignores messages once the fragment is detached, returning false.
		if (getActivity() == null || !isAdded()) {
			return false;
		}
		if (msg.what == R.id.message_reminder_add || msg.what == R.id.message_reminder_removed) {
			refresh();
			((ProjectBaseActivity)getActivity()).closeDetailFragment();
		}
		return true;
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
		// A boolean resource chooses between landscape covers and the enlarged layout, so the
		// choice can vary by resource configuration; a change in layout id makes the base class
		// rebuild its adapter on the next load.
		return getResources().getBoolean(R.bool.behavior_landscapeCoverInEpgSections) ? R.layout.item_grid_landscape : R.layout.item_grid_enlarged;
	}

	@Override
	public boolean isTypeIconVisible() {
		return TYPE_ICON_VISIBLE;
	}
}
