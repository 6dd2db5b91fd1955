/*
 * Lists the purchased channels with a lock box per row and keeps the list in step with the
 * database through a content observer on the channels URI. The observer is registered once the
 * view exists and removed with it. The flag it sets lasts until a pause finds the update service
 * bound and hands the changed locks to it.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.view.ChannelView;

/**
 * Parental locks of the purchased channels. Each row's lock box writes the channel's lock to the
 * database at once (ChannelView); when the screen is left after a change, the locks are sent to
 * the server. The PIN is asked for by the base class while the parental lock is on.
 */
public class ChannelsLockedFragment extends ChannelsAbstractLockedFragment implements ProjectBaseActivity.FragmentKey {

	public static final String KEY = "channels_locked";

	/**
	 * Holds the purchased-channels cursor. It is swapped on every channel change, and
	 * changeCursor(null) in onDestroyView closes the last one.
	 */
	private CursorAdapter mAdapter;
	private ContentObserver mChannelsObserver;
	/**
	 * Set by any notification on the channels URI, not only by this screen's boxes. It is cleared
	 * only after the service was asked to send the locks, so a pause without a bound service keeps
	 * it for the next pause.
	 */
	private boolean mLocksChanged;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final DbService db = SL.get(getActivity(), DbService.class);
		// Flags 0 means the adapter neither requeries nor observes the cursor itself, so the
		// observer below does that work.
		mAdapter = new CursorAdapter(getActivity(), db.getPurchasedChannels(), 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(context).inflate(R.layout.item_channel_lock, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((ChannelView) view).setData(cursor, false);
			}
		};
		setListAdapter(mAdapter);

		// ChannelView notifies the channels URI after storing a lock; the rows are read again so
		// recycled rows show the stored state.
		mChannelsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (isAdded()) {
					mLocksChanged = true;
					mAdapter.changeCursor(db.getPurchasedChannels());
				}
			}
		};
		// notifyForDescendants is false, so only notifications on the channels URI itself reach
		// the observer.
		getActivity().getContentResolver().registerContentObserver(Contract.getUriChannels(getActivity()), false,
				mChannelsObserver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		((ProjectBaseActivity) getActivity()).getActionbarControler().setAbBack(getString(R.string.settings_locked_channels));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocksChanged) {
			UpdateService service = ((ProjectBaseActivity) getActivity()).getService();
			if (service != null) {
				service.updateChannelsLocks();
				mLocksChanged = false;
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The observer goes first: a notification after the cursor is released would otherwise
		// give the adapter a fresh cursor that nothing closes.
		getActivity().getContentResolver().unregisterContentObserver(mChannelsObserver);
		mAdapter.changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public String getKey() {
		return KEY;
	}
}
