/*
 * Shows the TV channel list, filtered by the chosen favourite group and by the parental lock, and
 * keeps it up to date. The broadcast loader reads the channel keys from the database, and the
 * channel-numbers loader supplies the group lists that fill the action-bar spinner. Picking a
 * group stores it and forces both loaders again. A handler redraws the list every 30 seconds and
 * reloads it when the observed program content changes. Events from the global handler service
 * drive the favourite and parental-unlock flows. Tapping a channel opens its program pager, or a
 * detail view for a trailer channel, after an unlock when the channel is locked.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.ChannelsAdapter;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.fragments.dialog.ActionDialog;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.view.ChannelTvItem;
import tv.dalbenia.android.view.CustomSpinner;

public class ChannelsTvFragment extends AbsContentFragment implements LoaderManager.LoaderCallbacks<Object>,
		LoaderGroupCallback<Object>, Handler.Callback, ActionDialog.ActionDialogCallback {

	private static final int REQUEST_ID = 1;

	/**
	 * Period in milliseconds between list redraws, which keep time-dependent row content current
	 * without reloading data.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 30000;

	private ListView mTvChannelList;

	private ContentObserver mContentObserver;

	private Context mContext;

	/** Timestamp of the first epg program which ends to be closest to now, ignoring the past programs. */
	private long mSmallestEndTimestamp = 0;

	private boolean mResumedAfterRotation;

	private Handler mHandler;

	private TextView noChannels;

	/**
	 * Channel keys in the order last shown, handed to the program fragment together with the
	 * tapped key's index; it is only replaced when the filtered list is non-empty.
	 */
	private String[] channelsKey;

	/** Lock for scrolling */
	private final Object mScrollLock = new Object();

	/**
	 * Maps each spinner position to a group key; position 0 always holds the "all::TV" entry.
	 */
	private SparseArray<String> mFavoriteChannelsGroupIndex;
	private CustomSpinner vCustomSpinner;
	private ChannelsAdapter mAdapter;
	/**
	 * Latest unfiltered key list from the broadcast loader, used as the pool that group filtering
	 * selects from.
	 */
	private ArrayList<String> mData;
	private ChannelListsNumbers mChannelListsNumbers;
	/**
	 * Key of the group whose channels are shown; null until the spinner is first set up.
	 */
	private String mSelectedGroupName = null;

	/**
	 * Static so the key of a locked channel survives the unlock round trip through the activity;
	 * it is read and cleared when a parental-lock message arrives.
	 */
	public static String unlockChannelKey = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept because the loader and the click listener need a context, and refresh casts it to
		// FragmentActivity.
		mContext = getActivity();

		if (savedInstanceState != null) {
			mSmallestEndTimestamp = savedInstanceState.getLong("smallestEndTimestamp");
		}

		mResumedAfterRotation = savedInstanceState != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tv_channels, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		super.onViewCreated(v, savedInstanceState);
		setHasOptionsMenu(true);

		noChannels = (TextView)v.findViewById(R.id.no_channels);

		mTvChannelList = (ListView) v.findViewById(R.id.tvChannelsList);

		mTvChannelList.setDivider(null);

		// An adapter that outlived an earlier view is reattached at once, so the old rows show
		// while the loader runs again.
		if (mAdapter != null) {
			mTvChannelList.setAdapter(mAdapter);
		}

		mHandler = new Handler(this);

		// Restarted on every view creation so the broadcast list is always re-read instead of
		// reusing a cached result.
		getLoaderManager().restartLoader(R.id.loader_broadcasted, null, this);

		mTvChannelList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		mTvChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				final AppSettingsService prefs = SL.get(mContext, AppSettingsService.class);
				String channelKey = ((ChannelTvItem) view).getChannelKey();

				if (channelKey != null) {

					Channel channel = SL.get(getActivity(), ChannelInfoService.class).getChannel(channelKey);

					if(channel != null && channel.parentalControl && prefs.isParentalLockLocked()) {
						unlockChannelKey = channelKey;
						((ProjectBaseActivity)getActivity()).performLockUnlockOperation();
					}
					else {
						performOnChannelClickOperation(channelKey);
					}
				}

			}
		});

		// A null handler means onChange may run off the main thread, so work is handed to
		// mHandler; the 100 ms delay lets a burst of changes collapse, because the reload case
		// removes any pending reload messages.
		mContentObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(R.id.message_channels_epg_reload, 100);
				}
			}
		};

		final Time date = new Time();
		date.setToNow();
		DebugLog.d("ChannelsTVFragment", "Content observer registered to date: " + date.format3339(true));

		// The URI is built from today's date in all-day RFC 3339 form, and descendants are
		// included, so changes to any program under that date trigger a reload.
		getActivity().getContentResolver().registerContentObserver(
				Contract.buildProgramUri(mContext, date.format3339(true)), true, mContentObserver);

		ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);

		// The group callbacks come back through ContentLoaders into onLoadGroupFinished, not into
		// this fragment's onLoadFinished.
		final Loader<Object> loader = getLoaderManager().initLoader(R.id.loader_channel_numbers, null, contentLoader);

		// A new load is forced only on a fresh start; after recreation the loader manager hands
		// back the retained result.
		if (savedInstanceState == null) {
			loader.forceLoad();
		}

		UpdateService updateService = ((ProjectBaseActivity)getActivity()).getService();

		AppSettingsService appSettingsService = SL.get(getActivity(), AppSettingsService.class);

		// Bookmarks, reminders and recordings are synced once per fresh start and only for
		// signed-in users with a bound update service.
		if (savedInstanceState == null && !appSettingsService.isAnonymUser() && (updateService != null)) {
			updateService.updateBookmarksTable();
			updateService.updateRemindersTable();
			updateService.updateRecordingsTable();
		}
	}

	@Override
	public void onDestroyView() {
		// Undoes the registration made in onViewCreated, so each view lifetime registers exactly
		// one observer.
		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
		super.onDestroyView();
	}

	/**
	 * Does nothing until a list has been shown; the position is -1 when the key is not in the
	 * current order.
	 */
	public void performOnChannelClickOperation(String channelKey) {
		Channel channelInfo = SL.get(getActivity(), ChannelInfoService.class).getChannel(channelKey);

		MainActivity mainActivity = (MainActivity) getActivity();

		Class<? extends Fragment> clazz = ProgramTvFragment.class;
		int fragmentId = R.id.root_container;

		if ((channelsKey != null) && (channelsKey.length > 0)) {


			int position = Arrays.asList(channelsKey).indexOf(channelKey);

			Bundle args = new Bundle();
			args.putStringArray("channelsKey", channelsKey);
			args.putInt("position", position);

			// Trailer channels open the detail of the program playing now, which is 0 when nothing
			// is on air; other channels get the pager over the displayed keys.
			if ((channelInfo != null) && channelInfo.trailerChannel) {
				mainActivity.openDetailFragment(getCurrentlyPlayingProgram(channelKey), MovieEntity.TYPE_EPG);
			} else {
				((MainActivity) getActivity()).addFragment(fragmentId, clazz, args, true);
			}
		}
	}

	/**
	 * Finds a currently playing program on a channel
	 *
	 * @param channelKey
	 * @return ID - if there is a currently playing program, zero if there is not.
	 */
	public int getCurrentlyPlayingProgram(String channelKey) {
		DbService db = SL.get(getActivity(), DbService.class);

		MovieEntity me = db.getCurrentlyPlayingProgram(channelKey);

		return me != null ? me.getEpgId() : 0;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		GlobalHandlerService gl = SL.get(getActivity(), GlobalHandlerService.class);

		// These listeners route global messages into handleMessage for as long as the fragment is
		// attached, and onDetach removes the same four.
		gl.addListener(R.id.message_favorite_channel_changed, this);
		gl.addListener(R.id.message_favorite_spinner_changed, this);
		gl.addListener(R.id.message_parental_control_lock_changed, this);
		gl.addListener(R.id.message_parental_lock_cancel, this);
	}

	@Override
	public void onDetach() {

		super.onDetach();

		GlobalHandlerService gl = SL.get(getActivity(), GlobalHandlerService.class);

		gl.removeListener(R.id.message_favorite_channel_changed, this);
		gl.removeListener(R.id.message_favorite_spinner_changed, this);
		gl.removeListener(R.id.message_parental_control_lock_changed, this);
		gl.removeListener(R.id.message_parental_lock_cancel, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem itemSpinner = menu.findItem(R.id.menu_spinner);

		if (itemSpinner != null) {
			itemSpinner.setVisible(true);

			vCustomSpinner = (CustomSpinner) itemSpinner.getActionView().findViewById(R.id.menuSpinnerText);

			// The spinner and the group data can arrive in either order: this handles groups
			// loaded first, and onLoadGroupFinished handles the spinner being present first.
			if (mChannelListsNumbers != null) {
				setupChannelsGroups();
			}
		}

		((ProjectBaseActivity) getActivity()).getActionbarControler().setCustomHome("tv_channels");
		((ProjectBaseActivity) getActivity()).getActionbarControler().setmLastScrollAlpha(0.95f);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {

		// Only the broadcast loader is built here; any other id returns null.
		if (i == R.id.loader_broadcasted) {

			return new AppAsyncTaskLoader<Object>(mContext) {
				@Override
				public List<String> loadInBackgroundImpl() {
					return (ArrayList<String>) SL.get(getContext(), DbService.class).getAllChannelsList(false, true);
				}
			};
		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader<Object> objectLoader, Object data) {

		if (objectLoader.getId() == R.id.loader_broadcasted) {

			// The raw list is kept even while detached, so a later group change can filter it
			// without a reload.
			mData = (ArrayList<String>) data;

			if (isAdded()) {

				if (data != null) {
					synchronized (mScrollLock) {

							List<String> list = new ArrayList<>();
							// With a group selected, the group's order is kept, and only keys also
							// present in the broadcast list are shown; a group without a list shows
							// all channels.
							if (mSelectedGroupName != null && mChannelListsNumbers != null
									&& mChannelListsNumbers.getByKey(mSelectedGroupName) != null) {
								// For example, a group [A, B, C] with a broadcast list [C, A]
								// yields [A, C].
								ChannelList channelList = mChannelListsNumbers.getByKey(mSelectedGroupName);
								// Copied so the membership test runs against a snapshot of mData.
								ArrayList<String> supportList = new ArrayList<>(mData);
								for (int i = 0; i < channelList.size(); i++) {
									if (supportList.contains(channelList.get(i).getKey())) {
										list.add(channelList.get(i).getKey());
									}

								}
							} else {

								 list = new ArrayList<>(mData);
							}

						final AppSettingsService prefs = SL.get(mContext, AppSettingsService.class);

						// Locked channels are removed only when the user also chose to hide them
						// entirely; otherwise they stay listed and a tap asks for an unlock.
						if (prefs.isParentalLockLocked()) {

							Iterator<String> iter = list.iterator();

							while (iter.hasNext()) {
								String channelKey = iter.next();
								Channel ch = SL.get(mContext,ChannelInfoService.class).getChannel(channelKey);
								if ((ch != null) && (ch.parentalControl) && prefs.getParentalDontShowLocksHideEntirely()) {
									iter.remove();
								}
							}

						}

						// The empty-state text shows for an empty list, for example when a group
						// has no broadcast channels or all of them are hidden.
						noChannels.setVisibility((list.size() == 0) ? View.VISIBLE : View.GONE);

						if (list.size() > 0) {
							setChannelKeys(list);
						}

						if (mAdapter == null) {
							mAdapter = new ChannelsAdapter(mContext, list, R.layout.list_item_epg_channel);
							mTvChannelList.setAdapter(mAdapter);
						} else {
							mAdapter.setData(list);
						}

						// Removing first keeps a single redraw timer pending, however often loads
						// finish.
						mHandler.removeMessages(R.id.message_channels_epg_refresh_ui);
						mHandler.sendEmptyMessageDelayed(R.id.message_channels_epg_refresh_ui, PROGRESS_UPDATE_INTERVAL);

						// The notify is posted so it runs after the ListView has taken the new
						// data in the current pass.
						mTvChannelList.post(new Runnable() {
							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});

					}

				}
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Object> objectLoader) {

	}

	/**
	 * Copies the displayed keys in order into the array handed to the program pager.
	 */
	private void setChannelKeys(List<String> channels) {
		channelsKey = new String[channels.size()];
		for (int i = 0; i < channels.size(); i++) {
			channelsKey[i] = channels.get(i);
		}
	}

	/**
	 * Determines the {@link #mSmallestEndTimestamp} value from all currently loaded epg and refreshes the list after the current
	 * program ends.
	 *
	 * @param entities map of channelKey_movieEntity
	 */
	private void checkEndTimeOfChannels(Map<String, MovieEntity> entities) {

		long minimumTime = Long.MAX_VALUE;
		final long now = System.currentTimeMillis();
		for (MovieEntity me : entities.values()) {

			if (me.startTimestamp == null) {
				continue;
			}

			final long toEnd = me.getEndTimestamp() - now;

			if (toEnd >= minimumTime) {
				continue;
			}

			if (toEnd < 0) {
				minimumTime = 5000;
				mSmallestEndTimestamp = System.currentTimeMillis();
				break;
			} else {
				minimumTime = toEnd + 2000;
				mSmallestEndTimestamp = me.getEndTimestamp();
			}
		}

		mHandler.removeMessages(R.id.message_channels_epg_reload);
		mHandler.sendEmptyMessageDelayed(R.id.message_channels_epg_reload, Math.min(minimumTime, 60000));
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Returning false while detached means no view work is done for messages that arrive after
		// the fragment left its activity.
		if (!isAdded()) {
			return false;
		}

		switch (msg.what) {

		case R.id.message_channels_epg_refresh_ui:
			DebugLog.d("ChannelsTvFragment", "Reloading channels (UI refresh).");
			mAdapter.notifyDataSetChanged();

			// The redraw reschedules itself, keeping a 30-second cycle going for as long as the
			// fragment gets messages.
			mHandler.removeMessages(R.id.message_channels_epg_refresh_ui);
			mHandler.sendEmptyMessageDelayed(R.id.message_channels_epg_refresh_ui, PROGRESS_UPDATE_INTERVAL);

			break;

		case R.id.message_channels_epg_reload:
			DebugLog.d("ChannelsTvFragment", "Reloading channels.");

			// Dropping queued reloads first turns several content changes into a single refresh.
			mHandler.removeMessages(R.id.message_channels_epg_reload);
			refresh();
			break;

		case R.id.message_favorite_channel_changed:

			// A favourite change only reloads the group lists; the new lists reach
			// setupChannelsGroups and then the filtered list.
			final ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);

			getLoaderManager().restartLoader(R.id.loader_channel_numbers, null, contentLoader);
			break;

            case R.id.message_parental_control_lock_changed:

                // Opens the channel the user tried before the unlock, and only once the list has
                // an adapter; the key is cleared either way so a later lock change does not reopen
                // it.
                if((unlockChannelKey != null) && (mAdapter != null)) {
                    performOnChannelClickOperation(unlockChannelKey);
                }

                unlockChannelKey = null;
                break;

            case R.id.message_parental_lock_cancel:
                // A cancelled unlock forgets the pending channel so nothing opens later.
                unlockChannelKey = null;
                break;

            default:
                break;

		}

		return true;
	}

	@Override
	public void refresh() {

		// The offline banner is hidden only when a connection exists; it is not shown here
		// otherwise.
		if (isAdded() && ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
			getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
		}

		FragmentActivity fragmentActivity = (FragmentActivity) mContext;

		// Both loaders are forced only when they already exist, and failures are logged, so a
		// refresh during teardown does not crash.
		if ((fragmentActivity != null) && !fragmentActivity.isFinishing()) {
			try {
				if (isAdded() && (fragmentActivity.getSupportFragmentManager() != null)
						&& (Loader) getLoaderManager().getLoader(R.id.loader_broadcasted) != null) {
					getLoaderManager().getLoader(R.id.loader_broadcasted).forceLoad();
				}

				if (isAdded() && (fragmentActivity.getSupportFragmentManager() != null)
						&& (Loader) getLoaderManager().getLoader(R.id.loader_channel_numbers) != null) {
					getLoaderManager().getLoader(R.id.loader_channel_numbers).forceLoad();
				}
			} catch (Exception e) {
				DebugLog.wtf("ChannelsTvFragment.refresh() - failed", e);
			}

		}
	}

	@Override
	public void onOffline() {

		// Offline handling is passed to the base class only while attached, because it needs the
		// view and activity.
		if (isAdded()) {
			super.onOffline();
		}
	}

	/**
	 * Redraws the rows with the current data without reloading anything.
	 */
	public void update() {

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under the same key that onCreate reads back.
		outState.putLong("smallestEndTimestamp", mSmallestEndTimestamp);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDialogAction(int requestCode) {
		if (isAdded()) {
			// Only the login request is acted on, by passing the login message to the global
			// handler.
			if (requestCode == R.id.message_login) {
				SL.get(getActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.message_login);
			}
		}
	}

	@Override
	public void onDialogCancel(int requestCode) {
	}

	private void setupChannelsGroups() {
		// Called on each group reload, so the spinner and the index map are rebuilt from scratch
		// each time.
		final ArrayList<String> favoritesGroups = mChannelListsNumbers.getChannelListKeys(true, true);
		mFavoriteChannelsGroupIndex = new SparseArray<>();

		final ArrayList<String> channelsNames = new ArrayList<>();
		channelsNames.add(getResources().getString(R.string.tv_all_channels));

		// The "all channels" label and this key both take position 0, keeping labels and keys
		// aligned by index.
		mFavoriteChannelsGroupIndex.put(0, "all::TV");

		// The last chosen group is selected again; if it no longer exists, selection falls back to
		// 0.
		String lastUsedFavGroupName = SL.get(getActivity(), AppSettingsService.class).getLastFavoriteChannelsGroupName();

		int selectedItem = 0;

		// Starts at 1 and only moves forward for groups that have a list, so skipped keys leave no
		// gaps; for example [fav1, missing, fav2] maps to 1 fav1 and 2 fav2.
		int i = mFavoriteChannelsGroupIndex.size();
		for (String groupKey : favoritesGroups) {
			final ChannelList channelList = mChannelListsNumbers.getByKey(groupKey);
			if (channelList != null) {
				channelsNames.add(ChannelListsNumbers.getListName(getActivity(), groupKey));
				mFavoriteChannelsGroupIndex.put(i, groupKey);
				if (groupKey.equals(lastUsedFavGroupName)) {
					selectedItem = i;
				}
				i++;
			}
		}

		vCustomSpinner.setItems(channelsNames);

		vCustomSpinner.setLink(getActivity().getString(R.string.fav_spinner_edit_lists));

		vCustomSpinner.setSelection(selectedItem);

		vCustomSpinner.setItemClickListener(new CustomSpinner.ItemClickListener() {
			@Override
			public void onItemClick(int pos, int type) {
				// type 1 is a list item, anything else is the "edit lists" link
				if (type == 1) {

					FlurryHelper.logEvent("tv-favorites-changed");

					// The group is looked up by the clicked position in the index built above.
					displayProgramsGroup(mFavoriteChannelsGroupIndex.get(pos));

					if (getActivity() instanceof MainActivity) {
						((ProjectBaseActivity) getActivity()).closeDetailFragment();
					}
				} else {

					// Editing lists needs an account: anonymous users get a login prompt whose
					// action comes back through onDialogAction.
					if (SL.get(getActivity(), AppSettingsService.class).isAnonymUser()) {

						ActionDialog.showMessage(getActivity().getSupportFragmentManager(), ChannelsTvFragment.this,
								R.id.message_login, getString(R.string.ab_menu_login), getString(R.string.cancel),
								getString(R.string.dialog_section_only_for_user));

					} else {

						((MainActivity) getActivity()).addFragment(R.id.root_container, ChannelsGroupsFragment.class, null,
								true);

					}

				}

			}

		});

		// Applies the restored selection at once; displayProgramsGroup skips the refresh when it
		// is already the selected group.
		displayProgramsGroup(mFavoriteChannelsGroupIndex.get(selectedItem));
	}

	private void displayProgramsGroup(String groupName) {

		// The compare ignores case, and a null name is always applied; a change is saved as the
		// last used group and both loaders run again.
		if (groupName == null || !groupName.equalsIgnoreCase(mSelectedGroupName)) {
			mSelectedGroupName = groupName;

			SL.get(getActivity(), AppSettingsService.class).setLastFavoriteChannelsGroupName(groupName);

			refresh();
		}
	}

	@Override
	public void onLoadGroupFinished(Loader<Object> objectLoader, Object data) {

		if (objectLoader.getId() == R.id.loader_channel_numbers) {
			DebugLog.d("TVFragment.onLoadFinished(loader_channel_numbers)");
			// Saved even when detached or before the spinner exists, so onCreateOptionsMenu can
			// build the spinner from it later.
			mChannelListsNumbers = (ChannelListsNumbers) data;

			if (isAdded() && vCustomSpinner != null && mChannelListsNumbers != null) {
				setupChannelsGroups();
			}
		}
	}

	@Override
	public void onLoaderGroupReset(Loader<Object> loader) {
	}

	private void scrollToChannel(final String channelKey) {

		if (mTvChannelList != null && mData != null) {

			final int position = getPositionByKey(channelKey);

			mTvChannelList.postDelayed(new Runnable() {

				@Override
				public void run() {
					mTvChannelList.setSelectionFromTop(position, mTvChannelList.getHeight() / 2
							- (int) (getResources().getDimension(R.dimen.channels_item_height) / 2f));
				}

			}, 100);
		}
	}

	private int getPositionByKey(String key) {

		int channelPosition = 0;

		final ChannelList channelList = mChannelListsNumbers.getByKey(mSelectedGroupName);

		if (channelList != null) {
			channelPosition = channelList.getPositionByKey(key);
		}

		if (channelPosition < 0) {
			channelPosition = 0;
		}
		return channelPosition;
	}
}
