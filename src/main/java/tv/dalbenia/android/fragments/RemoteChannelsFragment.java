/*
 * Lists channels for a remote-control screen, filtered by a favourite group that the user picks in
 * a spinner. Channel keys come from DbService through loader_broadcasted, which this class creates
 * itself. The group lists come through loader_channel_numbers via ContentLoaders, which reports
 * back in onLoadGroupFinished and builds the spinner. Picking a group stores its key and reloads
 * both loaders, and onLoadFinished then narrows the keys to that group and may drop
 * parental-locked channels. Tapping a parental-locked channel while the lock is active parks its
 * key in the static unlockChannelKey and asks the activity to unlock. A later global lock-changed
 * message tunes to that key, and a cancel message clears it. A Handler redraws the list every 30 s
 * so the EPG progress bars advance.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.ChannelsAdapter;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.view.CustomSpinner;
import tv.dalbenia.android.view.RemoteChannelItem;

public class RemoteChannelsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>, LoaderGroupCallback<Object>, Handler.Callback {

	/**
	 * Time interval in milliseconds for refreshing current running and upcoming
	 * events in the EPG's channels list progress bars.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 30000; // 30 sec

	private ListView vChannelsListView;
	private ImageView vCloseBtn;
	private CustomSpinner vSpinner;
	private ChannelsAdapter mChannelsAdapter;
	/**
	 * Holds the unfiltered channel keys from the latest broadcast load; the group and lock filters
	 * are applied to copies of it.
	 */
	private ArrayList<String> mChannels;
	private ChannelListsNumbers mChannelListsNumbers;
	/**
	 * Maps spinner positions to group keys. Position 0 is always the all-channels entry.
	 */
	private SparseArray<String> mFavoriteChannelsGroupIndex;

	/**
	 * Held while onLoadFinished builds the filtered list and updates the adapter.
	 */
	private final Object mScrollLock = new Object();
	private ChangeChannelListener changeChannellistener;

	/**
	 * When this is null or names a group missing from mChannelListsNumbers, every loaded channel
	 * is shown.
	 */
	private String mSelectedGroupName = null;

	/**
	 * Handler for periodic UI refreshes and updating the EPG progress bars.
	 */
	private Handler mHandler;

	/**
	 * Key of the currently active TV program (after tuning to another
	 * program).
	 */
	private String mCurrentChannelKey = null;

	/**
	 * Channel key for unlock from parent lock
	 */
	public static String unlockChannelKey = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_remote_channels, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The fragment itself is the callback, so both the delayed refresh messages and the reload
		// messages are handled in handleMessage.
		mHandler = new Handler(this);

		// The views are looked up in the activity's hierarchy, not in the view inflated here.
		vChannelsListView = (ListView) getActivity().findViewById(R.id.remote_channels_listview);
		vChannelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row is expected to be a RemoteChannelItem that carries its channel key.
				String channelKey = ((RemoteChannelItem) view).getData();
				AppSettingsService prefs = SL.get(getActivity(), AppSettingsService.class);
				if (channelKey != null) {
					if (channelKey != null) {
						Channel ch = SL.get(getActivity(), ChannelInfoService.class).getChannel(channelKey);
						// A protected channel is not tuned now. Its key waits in unlockChannelKey
						// until handleMessage receives the lock-changed message.
						if (ch != null && ch.parentalControl && prefs.isParentalLockLocked()) {
							unlockChannelKey = channelKey;
							((ProjectBaseActivity) getActivity()).performLockUnlockOperation();

						} else {
							if (changeChannellistener != null) {
								changeChannellistener.onChannelChanged(channelKey);
							}
							setCurrentChannelKey(channelKey);
						}
					}
				}
			}
		});

		vCloseBtn = (ImageView) getActivity().findViewById(R.id.remote_channels_close_btn);
		vCloseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ProjectBaseActivity) getActivity()).goBack();

			}
		});

		vSpinner = (CustomSpinner) getActivity().findViewById(R.id.remote_channels_spinner);

		// restartLoader discards any earlier channel result. initLoader reuses an existing group
		// loader, so forceLoad is only needed on a fresh start.
		getLoaderManager().restartLoader(R.id.loader_broadcasted, null, this);
		ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);
		Loader<Object> loader = getLoaderManager().initLoader(R.id.loader_channel_numbers, null, contentLoader);
		if (savedInstanceState == null) {
			loader.forceLoad();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each of these four registrations is undone in onDetach.
		GlobalHandlerService globalHandler = SL.get(getActivity(), GlobalHandlerService.class);
		globalHandler.addListener(R.id.message_favorite_channel_changed, this);
		globalHandler.addListener(R.id.message_favorite_spinner_changed,  this);

		globalHandler.addListener(R.id.message_parental_control_lock_changed, this);
		globalHandler.addListener(R.id.message_parental_lock_cancel,  this);		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		GlobalHandlerService globalHandler = SL.get(getActivity(), GlobalHandlerService.class);
		globalHandler.removeListener(R.id.message_favorite_channel_changed, this);
		globalHandler.removeListener(R.id.message_favorite_spinner_changed, this);

		globalHandler.removeListener(R.id.message_parental_control_lock_changed, this);
		globalHandler.removeListener(R.id.message_parental_lock_cancel,  this);			
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages that arrive while the fragment is detached are reported as unhandled.
		if (!isAdded()) {
			return false;
		}
		switch (msg.what) {

		case R.id.message_channels_epg_refresh_ui:
			// Force list refresh to update the EPG progress(es).
			DebugLog.d("RemoteChannelsFragment", "Reloading channels (UI refresh).");
			// This message is first scheduled only after the adapter has been assigned in
			// onLoadFinished.
			mChannelsAdapter.notifyDataSetChanged();
			// Schedule next UI update.
			mHandler.removeMessages(R.id.message_channels_epg_refresh_ui);
			mHandler.sendEmptyMessageDelayed(R.id.message_channels_epg_refresh_ui, PROGRESS_UPDATE_INTERVAL);
			break;
		case R.id.message_channels_epg_reload:
			DebugLog.d("RemoteChannelsFragment", "Reloading channels.");
			mHandler.removeMessages(R.id.message_channels_epg_reload);
			refresh();
			break;

		case R.id.message_favorite_channel_changed: {
			// Restarting drops the old group result, so the new favourites lead through
			// onLoadGroupFinished to a rebuilt spinner.
			ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);
			getLoaderManager().restartLoader(R.id.loader_channel_numbers, null, contentLoader);
			break;
		}
		
		case R.id.message_parental_lock_cancel: {
			unlockChannelKey = null;
			break;
		}

		case R.id.message_parental_control_lock_changed: {
			// A channel is tuned only if one was waiting for unlock. The key is cleared either
			// way, so a later lock change cannot retune it.
			if (unlockChannelKey != null && mChannelsAdapter!= null) {
				if (changeChannellistener != null) {
					changeChannellistener.onChannelChanged(unlockChannelKey);
				}
				setCurrentChannelKey(unlockChannelKey);
			}
			unlockChannelKey = null;
			break;
		}
			
		}
		return true;
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle bundle) {

		// Only the broadcast loader is created here; the channel-numbers loader is created by
		// ContentLoaders.
		if (id == R.id.loader_broadcasted) {

			return new AppAsyncTaskLoader<Object>(getActivity()) {

				@Override
				public List<String> loadInBackgroundImpl() {
					ArrayList<String> channels = SL.get(getContext(), DbService.class).getAllChannelsList(false, false);
					return channels;
				}

			};
		} else {
			return null;
		}

	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if (loader.getId() == R.id.loader_broadcasted) {
			// Stored even when detached, but the list is built only while the fragment is added
			// and the data is non-null.
			mChannels = (ArrayList<String>) data;
			if (isAdded() && data != null) {
				synchronized (mScrollLock) {
					List<String> list = new ArrayList<String>();

					// Keeps the group's own order and drops keys that were not loaded. For
					// example, group [A, C, D] with loaded [A, B, C] gives [A, C].
					if (mSelectedGroupName != null && mChannelListsNumbers != null
							&& mChannelListsNumbers.getByKey(mSelectedGroupName) != null) {

						ChannelList channelList = mChannelListsNumbers.getByKey(mSelectedGroupName);
						ArrayList<String> supportList = new ArrayList<String>(mChannels);
						for (int i = 0; i < channelList.size(); i++) {
							if (supportList.contains(channelList.get(i).getKey())) {

								list.add(channelList.get(i).getKey());

							}
						}

					} else {
						list = new ArrayList<String>(mChannels);
					}

					// Remove locked channels if needed
					AppSettingsService prefs = SL.get(getActivity(), AppSettingsService.class);
					// Channels are removed only when the lock is active and the hide-entirely
					// preference is set; otherwise locked channels stay listed.
					if (prefs.isParentalLockLocked()) {
						Iterator<String> iter = list.iterator();
						while (iter.hasNext()) {
							String channelKey = iter.next();
							Channel ch = SL.get(getActivity(), ChannelInfoService.class).getChannel(channelKey);

							if (ch != null && ch.parentalControl && prefs.getParentalDontShowLocksHideEntirely()) {
								iter.remove();
							}
						}
					}

					// The first load creates and attaches the adapter. Later loads swap its data
					// and reattach it only if the list holds a different adapter.
					if (mChannelsAdapter == null) {
						// Initialize the list
						mChannelsAdapter = new ChannelsAdapter(getActivity(), list, R.layout.remote_channel_item);
						vChannelsListView.setAdapter(mChannelsAdapter);
					} else {
						mChannelsAdapter.setData(list);
						if (vChannelsListView.getAdapter() != mChannelsAdapter) {
							vChannelsListView.setAdapter(mChannelsAdapter);
						}
					}

					// Schedule the first UI update.
					mHandler.removeMessages(R.id.message_channels_epg_refresh_ui);
					mHandler.sendEmptyMessageDelayed(R.id.message_channels_epg_refresh_ui, PROGRESS_UPDATE_INTERVAL);

					// Posting runs the update after the current callback returns, which lets a key
					// set before the adapter existed reach it now.
					vChannelsListView.post(new Runnable() {
						@Override
						public void run() {
							mChannelsAdapter.setCurrentChannelKey(mCurrentChannelKey);
							mChannelsAdapter.notifyDataSetChanged();
						}
					});
				}

			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	public void onLoadGroupFinished(Loader<Object> loader, Object data) {
		// Only the channel-numbers result is used here.
		if (loader.getId() == R.id.loader_channel_numbers) {
			DebugLog.d("TVFragment.onLoadFinished(loader_channel_numbers)");
			mChannelListsNumbers = (ChannelListsNumbers) data;
			if (isAdded() && vSpinner != null && mChannelListsNumbers != null) {
				setupChannelsGroups();
			}
		}

	}

	@Override
	public void onLoaderGroupReset(Loader<Object> loader) {
	}

	/**
	 * Set key of the currently playing program. This is used typically after
	 * tuning in to another program.
	 * 
	 * @param channelKey
	 */
	public void setCurrentChannelKey(final String channelKey) {
		// The adapter is redrawn only when the key changes, compared ignoring case. The field is
		// always updated, so onLoadFinished can apply it later.
		if ((mChannelsAdapter != null)) {
			if ((mCurrentChannelKey == null) || (!mCurrentChannelKey.equalsIgnoreCase(channelKey))) {
				// Set as current program in the adapter.
				mChannelsAdapter.setCurrentChannelKey(channelKey);
				mChannelsAdapter.notifyDataSetChanged();
			}
		}
		mCurrentChannelKey = channelKey;
	}

	/**
	 * Set listener for calls to tune to another channel
	 * 
	 * @param changeChannellistener
	 */
	public void setChangeChannellistener(ChangeChannelListener changeChannellistener) {
		this.changeChannellistener = changeChannellistener;
	}

	public interface ChangeChannelListener {
		public void onChannelChanged(String channelKey);
	}

	/**
	 * Both loaders are force-reloaded if they exist, and their results arrive in onLoadFinished
	 * and onLoadGroupFinished. Any exception is logged and not rethrown.
	 */
	public void refresh() {
		FragmentActivity activity = getActivity();
		if ((activity != null) && (!activity.isFinishing())) {

			// Refresh the data.
			try {
				if (isAdded() && (activity.getSupportFragmentManager() != null) && ((getLoaderManager()
						.<Object[]>getLoader(R.id.loader_broadcasted)) != null)) {
					getLoaderManager().getLoader(R.id.loader_broadcasted).forceLoad();
				}
				if (isAdded() && (activity.getSupportFragmentManager() != null) && ((getLoaderManager()
						.<Object[]>getLoader(R.id.loader_channel_numbers)) != null)) {
					getLoaderManager().getLoader(R.id.loader_channel_numbers).forceLoad();
				}
			} catch (Exception ex) {
				DebugLog.wtf("RemoteChannelsFragment.refresh() - failed", ex);
			}
		}
	}

	private void setupChannelsGroups() {
		// Get all favorite group names.
		ArrayList<String> favoritesGroups = mChannelListsNumbers.getChannelListKeys(true, true);

		// Maps spinner positions to the keys of the groups that have a
		// channel list to display on the page.
		mFavoriteChannelsGroupIndex = new SparseArray<String>();

		ArrayList<String> channelsNames = new ArrayList<String>();
		channelsNames.add(getResources().getString(R.string.tv_all_channels));
		mFavoriteChannelsGroupIndex.put(0, "all::TV");

		String lastUsedFavGroupName = SL.get(getActivity(), AppSettingsService.class).getLastFavoriteChannelsGroupName();
		int selectedItem = 0;

		// Counting starts after the all-channels entry and advances only for groups that have a
		// list, so spinner rows and map keys stay aligned. For example, with groups [X, Y, Z]
		// where Y has no list, X is 1 and Z is 2.
		int i = mFavoriteChannelsGroupIndex.size();
		for (final String groupKey : favoritesGroups) {
			final ChannelList channelList = mChannelListsNumbers.getByKey(groupKey);
			if (channelList != null) {
				channelsNames.add(ChannelListsNumbers.getListName(getActivity(), groupKey));
				mFavoriteChannelsGroupIndex.put(i, groupKey);
				// The last used group is reselected, and position 0 is used when it is no longer
				// present.
				if (groupKey.equals(lastUsedFavGroupName)) {
					selectedItem = i;
				}
				i++;
			}
		}

		vSpinner.setItems(channelsNames);
		vSpinner.setSelection(selectedItem);
		vSpinner.setItemClickListener(new CustomSpinner.ItemClickListener() {

			@Override
			public void onItemClick(int position, int type) {
				FlurryHelper.logEvent("tv-favorites-changed");
				displayProgramsGroup(mFavoriteChannelsGroupIndex.get(position));

			}
		});

		// The saved or default group is shown right away, without waiting for a spinner click.
		displayProgramsGroup(mFavoriteChannelsGroupIndex.get(selectedItem));
	}

	private void displayProgramsGroup(String groupName) {
		// The group is saved and the data reloaded only when the group changes, compared ignoring
		// case, or when the name is null.
		if (groupName == null || !groupName.equalsIgnoreCase(mSelectedGroupName)) {
			mSelectedGroupName = groupName;
			SL.get(getActivity(), AppSettingsService.class).setLastFavoriteChannelsGroupName(groupName);
			refresh();
		}
	}
}
