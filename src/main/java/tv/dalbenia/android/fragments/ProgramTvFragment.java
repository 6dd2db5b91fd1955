/*
 * Shows one day of the TV schedule for one channel picked from a strip of channel tabs, with
 * swiping between channels and overscrolling between days. onCreate reads the channel keys, tab
 * position and day offset; onViewCreated wires the tabs, list and handler and starts the loader.
 * The loader fetches EPG data from the server, and onLoadFinished then calls fillContent, which
 * reads the rows back from the database and schedules refresh and reload messages. mSelectedDay,
 * an offset from today, and mPosition, an index into mChannelsKey, are read by most methods.
 * Calendar and parental-lock messages reach handleMessage through the listeners registered in
 * onAttach.
 */
package tv.dalbenia.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.dalbenia.android.PhoneActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.ProgramsAdapter;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.guide.screens.GuideProgramSwipe;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.OverscrollListView;

public class ProgramTvFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>, Handler.Callback, IRefreshable, PagerSlidingTabStrip.OnPageChangedListener, OverscrollListView.OverScrollListener, PhoneActivity.ReturnIntentInterface, ProjectBaseActivity.FragmentKey {

	/**
	 * Put in arg1 of a reload message so that handleMessage reloads even if no program has ended
	 * yet.
	 */
	private static final int FORCED_REFRESH = 1;

	/**
	 * PREV_DAY and NEXT_DAY are the two values mSwitchDayDirection takes once an overscroll has
	 * started.
	 */
	private static final int PREV_DAY = 1;

	private static final int NEXT_DAY = 2;

	/**
	 * Interval of the UI refresh tick, 30 000 ms; doubled to 60 000 ms, it is also the longest
	 * delay checkEndTimeOfPrograms schedules.
	 */
	private static int PROGRESS_UPDATE_INTERVAL = 30 * 1000;


	/**
	 * End time of the soonest-ending program found by checkEndTimeOfPrograms; a timed reload only
	 * runs once the clock is past it.
	 */
	private long mSmallestEndTimestamp = 0;

	private ProgramsAdapter mAdapter;

	private OverscrollListView mTvProgramList;

	private ContentObserver mContentObserver;

	/**
	 * List position to select after the next load, -1 for none; switchDay sets it to the first or
	 * last row.
	 */
	private int mScrollPosition = -1;

	private Handler mHandler;

	private TextView calendarText;

	/**
	 * Day shown, as an offset from today: 0 is today, -1 yesterday, 1 tomorrow.
	 */
	private int mSelectedDay = 0;

	/**
	 * Time to scroll to after a load; a negative value means now, and 0, set by a long drag,
	 * matches no row, so no automatic scroll happens.
	 */
	private long mScrollTimestamp = -1;

	/**
	 * True when restored from saved state; fillContent calls updateDataInDB only while it is
	 * false, then sets it.
	 */
	private boolean mResumedAfterRotation;

	private LinearLayout vSwitchDayDialogLayout;
	private ProgressBar vSwitchDayProgress;
	private TextView vSwitchDayText;

	/**
	 * 0 to 100; the day switches on release only at 100.
	 */
	private int mSwitchDayProgress;
	private int mSwitchDayDirection = -1;
	private TextView noPrograms;
	private ViewGroup vLockedChannel;
	private TextView vUnlockBtn;

	private ViewGroup vContentContainer;
	private FrameLayout leftPartBackground;

	/**
	 * Returned by getKey.
	 */
	public static final String KEY = "program_tv_fragment";

	/**
	 * Extras key under which getReturnIntent stores the current channel key.
	 */
	public static final String CHANNEL_KEY = "channelKey";

	private String[] mChannelsKey;
	/**
	 * Index into mChannelsKey of the channel shown.
	 */
	private int mPosition = -1;
	private PagerSlidingTabStrip tabs;
	private MyPagerAdapter adapter;
	private String mCurrentChannelKey;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remembers whether this is a re-creation, so fillContent can tell a first load from a
		// restored one.
		this.mResumedAfterRotation = savedInstanceState != null;
		if (savedInstanceState == null) {
			this.mChannelsKey = getArguments().getStringArray("channelsKey");
			mPosition = getArguments().getInt("position");
			this.mSelectedDay = getArguments().getInt("dateOffset");
			if (this.mSelectedDay != 0) {
				// A day other than today opens scrolled to that day's evening, computed by
				// getPrimeTime.
				mScrollTimestamp = getPrimeTime(this.mSelectedDay);
			}
		}
		else {
			// On re-creation only the channel list and position are read back; the day offset and
			// scroll time keep their field values.
			mChannelsKey = savedInstanceState.getStringArray("channelsKey");
			mPosition = savedInstanceState.getInt("position");
		}

		// The key and title are only set when the position indexes the array; otherwise
		// mCurrentChannelKey stays null.
		if (mChannelsKey != null && mChannelsKey.length>mPosition) {
			mCurrentChannelKey = mChannelsKey[mPosition];
			setAbTitle(SL.get(getActivity(), ChannelInfoService.class).getChannel(mCurrentChannelKey).name);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first means the common menu is inflated onto an empty menu each time this runs.
		menu.clear();
		inflater.inflate(R.menu.common, menu);

		MenuItem calendarItem = menu.findItem(R.id.menu_calendar_text);
		if (calendarItem != null) {
			calendarItem.setVisible(true);
			View calendarLayout = calendarItem.getActionView();

			calendarText = (TextView) calendarLayout.findViewById(R.id.ab_calendar_text);
			// calendarText exists only once the menu is built, and setLocalizedDate does nothing
			// while it is null, so the label is filled here.
			setLocalizedDate(mSelectedDay);

			// The calendar opens at the current offset; a chosen day comes back as
			// message_calendar_switch_day.
			calendarLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					((ProjectBaseActivity) getActivity()).openCalendarFragment(mSelectedDay,false);
				}
			});

		}

		if (mCurrentChannelKey !=null) {
			setAbTitle(SL.get(getActivity(), ChannelInfoService.class).getChannel(mCurrentChannelKey).name);
		}


		// Nastavení tlačítka Nyní
		MenuItem nowBtn = menu.findItem(R.id.menu_now);
		if (nowBtn != null) {
			nowBtn.setVisible(true);
			TextView nowBtnView = (TextView) nowBtn.getActionView().findViewById(R.id.menuNow);
			nowBtnView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					scrollToNow();
				}
			});

		}

		setAbTitle(SL.get(getActivity(), ChannelInfoService.class).getChannel(mChannelsKey[mPosition]).name);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Enables onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_tv_program, container, false);
	}



	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		vContentContainer = (ViewGroup) v.findViewById(R.id.contentContainer);
		leftPartBackground = (FrameLayout) v.findViewById(R.id.left_part_background);


		vLockedChannel = (ViewGroup) v.findViewById(R.id.lockedChannel);

		vUnlockBtn = (TextView) v.findViewById(R.id.btnUnlock);
		vUnlockBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ProjectBaseActivity) getActivity()).performUnlockOperation();
			}
		});

		vSwitchDayDialogLayout = (LinearLayout) v.findViewById(R.id.switchDayDialog);
		vSwitchDayText = (TextView) v.findViewById(R.id.switchDayDialogInfo);

		// The tab adapter shares the key array, so tab positions and mPosition index the same
		// channels.
		adapter = new MyPagerAdapter(getActivity().getSupportFragmentManager(), mChannelsKey);
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);

		// Looks up an optional colour by name; getIdentifier returns 0 when it does not exist,
		// which selects the application colour instead.
		int actionBarColorId = getResources().getIdentifier("color_actionBar", "color", getActivity().getPackageName());
		int color;
		if (actionBarColorId > 0) {
			color = getResources().getColor(actionBarColorId);
		}
		else {
			color = getResources().getColor(R.color.color_application);
		}
		// Keeps the RGB channels and sets alpha to 0xf3 (243 of 255, about 95% opaque), the same
		// 0.95 alpha setAbTitle gives the action bar.
		color = Color.argb(0xf3, Color.red(color), Color.green(color), Color.blue(color));
		tabs.setBackgroundColor(color);
		tabs.setIndicatorColorResource(R.color.ab_tab_indicator);
		tabs.setOnPageChangedListener(this);
		if (mPosition > 0) {
			tabs.setCurrentItem(mPosition);
		}
		tabs.setAdapter(adapter);

		mTvProgramList = (OverscrollListView) v.findViewById(R.id.tvProgramsList);
		mTvProgramList.setOverScrollListener(this);
		// The listener only records drag distance and returns false, so the list still scrolls
		// normally.
		mTvProgramList.setOnTouchListener(this.onTouchListener);
		initTvProgramList();
		mTvProgramList.setDivider(null);

		// Handler bound to handleMessage; it carries the timed refresh and reload messages and the
		// content observer's reloads.
		mHandler = new Handler(this);

		noPrograms = (TextView) v.findViewById(R.id.no_programs);

		ImageView screenshotContainer = (ImageView) v.findViewById(R.id.screenshot_container);

		tabs.setContentView(vContentContainer, screenshotContainer);

		mTvProgramList.setPagerTouchListener(tabs);

		// Started after the views and mHandler are assigned, because a loader that already holds
		// data delivers onLoadFinished at once, and fillContent uses them.
		getLoaderManager().initLoader(R.id.loader_channel_programs, null, this);

		UpdateService updateService = ((ProjectBaseActivity) getActivity()).getService();
		AppSettingsService appSettingsService = SL.get(getActivity(), AppSettingsService.class);
		// Only on first creation and for a non-anonymous user does the update service refresh the
		// bookmark, reminder and recording tables; rotation skips this.
		if (savedInstanceState == null && !appSettingsService.isAnonymUser()) {
			if (updateService != null) {
				updateService.updateBookmarksTable();
				updateService.updateRemindersTable();
				updateService.updateRecordingsTable();
			}

		}

		//tutorial hook
		((ProjectBaseActivity) getActivity()).showGuide(GuideProgramSwipe.class.getName(), 1000);

	}

	private void initTvProgramList() {
		// A tap opens the detail screen with the list adapter and the tapped position.
		mTvProgramList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ProjectBaseActivity) getActivity()).openDetailFragmentTablet(mTvProgramList.getAdapter(), position, null,false);
			}
		});
	}

	/**
	 * Sets the back title and a 0.95 alpha on the action bar through the activity's action bar
	 * controller.
	 */
	public void setAbTitle(String name) {
		((ProjectBaseActivity) getActivity()).getActionbarControler().setAbBack(name);
		((ProjectBaseActivity) getActivity()).getActionbarControler().setLastScrollAlpha(0.95f);
		((ProjectBaseActivity) getActivity()).getActionbarControler().setActionbarAlpha(0.95f);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Subscribes to six global messages delivered to handleMessage; onDetach removes the same
		// six, so they arrive only while attached.
		GlobalHandlerService gl = SL.get(getActivity(), GlobalHandlerService.class);
		gl.addListener(R.id.message_parental_control_lock_changed, this);
		gl.addListener(R.id.message_recording_add, this);
		gl.addListener(R.id.message_recording_removed, this);
		gl.addListener(R.id.message_recordings_updated, this);
		gl.addListener(R.id.message_calendar_switch_day, this);
		gl.addListener(R.id.message_calendar_set_now, this);

	}

	@Override
	public void onDetach() {
		super.onDetach();

		GlobalHandlerService gl = SL.get(getActivity(), GlobalHandlerService.class);
		gl.removeListener(R.id.message_parental_control_lock_changed, this);
		gl.removeListener(R.id.message_recording_add, this);
		gl.removeListener(R.id.message_recording_removed, this);
		gl.removeListener(R.id.message_recordings_updated, this);
		gl.removeListener(R.id.message_calendar_switch_day, this);
		gl.removeListener(R.id.message_calendar_set_now, this);

	}

	@Override
	public void onDestroy() {
		// Unregisters the observer so content changes stop posting reloads after the fragment is
		// destroyed.
		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
		super.onDestroy();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		switch (id) {
		case R.id.loader_channel_programs:

			// Runs off the main thread; the returned value is not used by onLoadFinished, which
			// always reads the rows from the database, so a failed fetch still shows what is
			// stored.
			return new AppAsyncTaskLoader<Object>(getActivity()) {

				@Override
				public Integer loadInBackgroundImpl() {
					try {
						ServerApiService s = SL.get(getActivity(), ServerApiService.class);
						// getDate(true) is one day before the displayed day's date.
						s.loadEPGForChannel(getChannelKey(mPosition),getDate(true), UpdateService.PROGRAM_UPDATE_FORCE_CHECK);

						// preklinadame i u sousednich kanalu
						if (mPosition>0) {
							s.loadEPGForChannel(getChannelKey(mPosition-1),getDate(true), UpdateService.PROGRAM_UPDATE_FORCE_CHECK);	
						}
						if ((mPosition+1)<mChannelsKey.length) {
							s.loadEPGForChannel(getChannelKey(mPosition+1),getDate(true), UpdateService.PROGRAM_UPDATE_FORCE_CHECK);	
						}
					}
					catch (ApiException e) {
						// On an API error the loader returns null; onLoadFinished still fills the
						// list from stored data.
						DebugLog.e("ProgramTvFragment: Load data failed", e);
						return null;
					}
					return mSelectedDay;
				}
			};
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// Results are ignored after detaching and for any other loader id.
		if (!isAdded() || loader.getId() != R.id.loader_channel_programs) {
			return;
		}
		fillContent(true);
	}

	/**
	 * scrollEnabled is false for timed and observer reloads, so the user's scroll position is left
	 * as it is.
	 */
	private void fillContent(boolean scrollEnabled) {

		Channel channel = SL.get(getActivity(),ChannelInfoService.class).getChannel(getChannelKey(mPosition));

		// A parental-locked channel shows the lock panel and hides the list instead of loading any
		// rows.
		if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked() && channel!=null && channel.parentalControl) {
			vLockedChannel.setVisibility(View.VISIBLE);
			mTvProgramList.setVisibility(View.INVISIBLE);
		}
		else {
			mTvProgramList.setVisibility(View.VISIBLE);
			vLockedChannel.setVisibility(View.GONE);

			List<MovieEntity> entities = SL.get(getActivity(), DbService.class).getProgramsListForChannel(getDate(false), getChannelKey(mPosition), false, true, false);

			// Rows are applied only if the first one belongs to the selected channel.
			if (entities.size() > 0 && entities.get(0).channelKey.equals(getChannelKey(mPosition))) {

				checkEndTimeOfPrograms(entities);

				// The adapter is created once; later loads replace its data.
				if (mTvProgramList.getAdapter() == null) {
					mAdapter = new ProgramsAdapter(getActivity(), entities, R.layout.list_item_epg_program);
					mTvProgramList.setAdapter(mAdapter);
				}
				else {
					((ProgramsAdapter) mTvProgramList.getAdapter()).setData(entities);
				}
				// A pending position restore is posted first and the time scroll second, both with
				// a 100 ms delay, so the time scroll runs last; after switchDay the time is now,
				// which no row of another day contains, so the restored position stays.
				if (scrollEnabled) {
					if (mScrollPosition >= 0) {
						scrollToPosition(mScrollPosition);
						mScrollPosition = -1;
					}
					scrollToTime(getmScrollTimestamp());
				}
				if (!mResumedAfterRotation) {
					mResumedAfterRotation = true;
					updateDataInDB();
				}
			}

			// The empty label depends only on the row count, not on the channel check above.
			noPrograms.setVisibility(entities.size() == 0 ? View.VISIBLE : View.GONE);
			// Removing before sending keeps a single 30 s tick queued.
			mHandler.removeMessages(R.id.message_programs_epg_refresh_ui);
			mHandler.sendEmptyMessageDelayed(R.id.message_programs_epg_refresh_ui, PROGRESS_UPDATE_INTERVAL);

			// Posted so the adapter is notified after the list has processed the new data.
			mTvProgramList.post(new Runnable() {

				@Override
				public void run() {
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});

			// Re-registered on each fill so the observer watches the date now shown.
			registerContentObserver();

		}

	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	/**
	 * Schedules the next reload just after the soonest program ends. Rows without a start time are
	 * skipped; a row that has already ended gives a 5 s delay and stops the loop; otherwise the
	 * delay is time-to-end plus 2 s. Example: ends in 20 s gives 22 000 ms; ends in 10 min gives
	 * 602 000 ms, capped to 60 000 ms. With no usable rows the delay stays Long.MAX_VALUE and is
	 * capped to 60 s.
	 */
	private void checkEndTimeOfPrograms(List<MovieEntity> entities) {
		long minimumTime = Long.MAX_VALUE;
		long now = System.currentTimeMillis();
		for (MovieEntity me : entities) {
			if (me.startTimestamp == null) {
				continue;
			}
			long toEnd = me.getEndTimestamp() - now;
			// Only rows ending sooner than the best found so far can replace it.
			if (toEnd >= minimumTime) {
				continue;
			}

			if (toEnd < 0) {
				minimumTime = 5000;
				mSmallestEndTimestamp = System.currentTimeMillis();
				break;
			}
			minimumTime = toEnd + 2000;
			mSmallestEndTimestamp = me.getEndTimestamp();
		}
		mHandler.removeMessages(R.id.message_programs_epg_reload);
		mHandler.sendEmptyMessageDelayed(R.id.message_programs_epg_reload, Math.min(minimumTime, PROGRESS_UPDATE_INTERVAL * 2));

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning before any re-send means the refresh tick stops once the fragment is no longer
		// added.
		if (!isAdded()) {
			return false;
		}

		// Redraws the rows every 30 s and re-queues itself.
		if (msg.what == R.id.message_programs_epg_refresh_ui) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			mHandler.removeMessages(R.id.message_programs_epg_refresh_ui);
			mHandler.sendEmptyMessageDelayed(R.id.message_programs_epg_refresh_ui, PROGRESS_UPDATE_INTERVAL);
		}
		else if (msg.what == R.id.message_programs_epg_reload) {
			// A reload runs when forced by the content observer or when the soonest end time has
			// passed; otherwise the message does nothing.
			if ((msg.arg1 == FORCED_REFRESH) || (mSmallestEndTimestamp < System.currentTimeMillis())) {
				fillContent(false);
			}
		}
		else if ((msg.what != R.id.message_recording_add) && (msg.what != R.id.message_recording_removed)  && (msg.what != R.id.message_recordings_updated)) {
			if (R.id.message_calendar_switch_day == msg.what) {
				// arg1 holds the day offset chosen in the calendar.
				mSelectedDay = msg.arg1;
				setLocalizedDate(mSelectedDay);
				// Restarting makes the loader fetch again for the new day.
				getLoaderManager().restartLoader(R.id.loader_channel_programs, null, this);
			}
			else if (R.id.message_calendar_set_now == msg.what) {
				scrollToNow();
			}
			else if (msg.what == R.id.message_parental_control_lock_changed) {
				fillContent(true);

			}
		}
		return true;
	}

	private void registerContentObserver() {
		// Unregistering the previous observer keeps only one registered at a time.
		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		}
		// A ContentObserver built with a null handler may have onChange called on any thread, so
		// it only posts a message to mHandler, which runs the reload on the main thread.
		mContentObserver = new ContentObserver(null) {

			@Override
			public void onChange(boolean selfChange) {

				// force reload on content change
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = R.id.message_programs_epg_reload;
					msg.arg1 = FORCED_REFRESH;
					mHandler.sendMessageDelayed(msg, 100);
				}

			}
		};
		// Today plus the day offset; normalize rolls over month ends, e.g. 31 January plus 1
		// becomes 1 February, and format3339(true) gives only the date part.
		Time date = new Time();
		date.setToNow();
		date.monthDay += mSelectedDay;
		date.normalize(true);
		String dateString = date.format3339(true);
		// true also reports changes to URIs below the program URI.
		getActivity().getContentResolver().registerContentObserver(Contract.buildProgramUri(getActivity(), dateString), true, mContentObserver);
	}

	private void scrollToNow() {
		// Leaving another day resets to today and reloads; after the load, fillContent scrolls to
		// now as well.
		if (mSelectedDay != 0) {
			mSelectedDay = 0;
			getLoaderManager().restartLoader(R.id.loader_channel_programs, null, ProgramTvFragment.this);
		}
		// A negative value makes getmScrollTimestamp return now, so the loaded list scrolls to
		// the current program.
		mScrollTimestamp = -1;
		setLocalizedDate(mSelectedDay);
		// Scrolls the list that is already shown, which matters when today is displayed and no
		// reload happens.
		scrollToTime(System.currentTimeMillis());
	}

	@Override
	public void refresh() {
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		try {
			// Runs pending transactions so isAdded reflects fragments added just before.
			activity.getSupportFragmentManager().executePendingTransactions();
			if (isAdded() && activity.getSupportFragmentManager() != null) {

				Loader loader = getLoaderManager().getLoader(R.id.loader_channel_programs);
				if (loader != null) {
					// forceLoad fetches again even if the loader already has a result.
					getLoaderManager().getLoader(R.id.loader_channel_programs).forceLoad();
				}
			}
		}
		catch (Exception e) {
			DebugLog.wtf("ProgramTvFragment.refresh() - failed", e);
		}
	}

	@Override
	public void onOffline() {
	}


	public void update() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only channelsKey and position are read back in onCreate.
		outState.putLong("smallestEndTimestamp", mSmallestEndTimestamp);
		outState.putStringArray("channelsKey", mChannelsKey);
		outState.putInt("position", mPosition);

		super.onSaveInstanceState(outState);
	}

	public boolean scrollToTime(long timestamp) {
		// Returns false when the list is not ready or shows an adapter other than mAdapter.
		if (!isAdded() || mAdapter == null || mTvProgramList == null || mTvProgramList.getAdapter() == null || mAdapter.getCount() == 0 || !mTvProgramList.getAdapter().equals(mAdapter)) {
			return false;
		}
		int i = 0;
		// Finds the first row whose start is at or before the time and whose end is after it; with
		// no match i ends equal to the count and the posted step does nothing.
		for (; i < mAdapter.getCount(); i++) {
			if ((((MovieEntity) mAdapter.getItem(i)).startTimestamp == null) || (((MovieEntity) mAdapter.getItem(i)).startTimestamp > timestamp) || (((MovieEntity) mAdapter.getItem(i)).endTimestamp <= timestamp)) {
				continue;
			}
			break;
		}
		final int targetPosition = i;
		// Delayed 100 ms so the list has handled the adapter change before selecting.
		mTvProgramList.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (targetPosition < mAdapter.getCount()) {
					// Places the matching row one row height below the top, so the row before it
					// stays in view.
					int itemHeight = (int) getResources().getDimension(R.dimen.programs_list_height);
					mTvProgramList.setSelectionFromTop(targetPosition, itemHeight);
				}
			}
		}, 100);
		return true;
	}

	public void updateDataInDB() {
		ProjectBaseActivity activity = ((ProjectBaseActivity) getActivity());
		if ((activity != null) && (activity.getService() != null) && getChannelKey(mPosition)!=null) {
			String[] channelKeys = new String[] { getChannelKey(mPosition) };
		}
	}

	/**
	 * Offsets -1 to 1 use DateTimeUtil's day name; others show the short weekday with its first
	 * letter upper case and the rest lower, then a comma and the date without year.
	 */
	public void setLocalizedDate(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, offset);
		if (calendarText != null) {
			String date;
			if (offset <= 1 && offset >= -1) {
				date = DateTimeUtil.getDayInWeekName(getActivity(), new Date(calendar.getTimeInMillis()));
			}
			else {
				@SuppressWarnings("deprecation")
				String dayInWeekName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
				dayInWeekName = dayInWeekName.substring(0, 1).toUpperCase() + dayInWeekName.substring(1).toLowerCase();
				date = dayInWeekName + ", " + DateTimeUtil.toDateWithoutYear(getActivity(), Long.valueOf(calendar.getTimeInMillis()));
			}
			calendarText.setText(date);
		}
	}

	/**
	 * Treats times before 06:00 as part of the previous day. Example: at 03:00 with offset 0 this
	 * gives yesterday's date, and removeDay subtracts one more day; normalize turns monthDay 0
	 * into the last day of the previous month.
	 */
	public Time getDate(boolean removeDay) {
		Time date = new Time();
		date.setToNow();
		date.monthDay += mSelectedDay;
		if (date.hour < 6) {
			date.monthDay--;
		}
		if (removeDay) {
			date.monthDay--;
		}
		date.normalize(true);
		return date;
	}

	/**
	 * A vertical drag longer than 50 dp between down and up sets mScrollTimestamp to 0, so later
	 * loads do not jump to a time and setScrollTime may take over on the next channel switch.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		private float keyDownY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				keyDownY = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				if (Math.abs(keyDownY - event.getY()) > UIUtils.convertDpToPixel(50, getActivity())) {
					mScrollTimestamp = 0;
				}
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Negative means now; 0 and positive values are returned as they are.
	 */
	public long getmScrollTimestamp() {
		return mScrollTimestamp < 0 ? System.currentTimeMillis() : mScrollTimestamp;
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public void onPageChanged(int position, int direction) {
		// Captures a time from the old channel's list before the position changes, so the new
		// channel opens around the same time.
		setScrollTime();
		mPosition=position;
		mCurrentChannelKey = mChannelsKey[position];
		setAbTitle(SL.get(getActivity(), ChannelInfoService.class).getChannel(mCurrentChannelKey).name);
		getLoaderManager().restartLoader(R.id.loader_channel_programs, null, this);

		// Direction 0 slides the content in from the left and 1 from the right.
		if ((direction == 0) || (direction == 1)) {
			moveListView(direction);
		}
	}

	/**
	 * Uses the third visible row (first visible plus 2), or the last row if the list is shorter,
	 * e.g. first visible 5 gives row 7. Its start time is kept only if no time is set yet or the
	 * user dragged (value 0 or less).
	 */
	private void setScrollTime() {

		if (mAdapter != null && mTvProgramList != null) {
			MovieEntity me;
			if (mAdapter.getCount() > (mTvProgramList.getFirstVisiblePosition() + 2))
				me = (MovieEntity) mAdapter.getItem(mTvProgramList.getFirstVisiblePosition() + 2);
			else {
				me = (MovieEntity) mAdapter.getItem(mAdapter.getCount() - 1);
			}
			if (mScrollTimestamp <= 0) {
				mScrollTimestamp = me.getStartTimestamp();
			}
		}
	}


	private void moveListView(int direction) {
		// Moves from one parent width off-screen, left for direction 0 and right otherwise, to the
		// resting position over 300 ms at constant speed; the same animation is set on the content
		// and on the left background.
		final TranslateAnimation mAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, direction==0?-1.0f:1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		mAnimation.setDuration(300);
		mAnimation.setRepeatCount(0);
		mAnimation.setRepeatMode(Animation.RESTART);
		mAnimation.setInterpolator(new LinearInterpolator());
		vContentContainer.setAnimation(mAnimation);
		leftPartBackground.setAnimation(mAnimation);
		vContentContainer.animate();
		leftPartBackground.animate();

	}

	private String getChannelKey(int position) {
		return mChannelsKey[position];
	}

	@Override
	public void onOverscroll(int top) {

		// Set up only once per gesture, while the dialog is hidden; onPullUp hides it again.
		if (vSwitchDayDialogLayout.getVisibility() != View.VISIBLE) {
			vSwitchDayDialogLayout.setVisibility(View.VISIBLE);
			mSwitchDayProgress = 0;

			RelativeLayout.LayoutParams paramsOld = (RelativeLayout.LayoutParams) vSwitchDayDialogLayout.getLayoutParams();

			// New parameters copy only width and height, so the top or bottom alignment from the
			// last gesture is dropped.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(paramsOld.width, paramsOld.height);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			// A negative value means pulling past the top, which leads to the previous day; the
			// dialog sits at the top, 20 dp below the action bar height.
			if (top < 0) {

				mSwitchDayDirection = PREV_DAY;

				vSwitchDayDialogLayout.findViewById(R.id.nextDayArrowVertical).setVisibility(View.GONE);
				vSwitchDayProgress = (ProgressBar) vSwitchDayDialogLayout.findViewById(R.id.prevDayArrowVertical);
				vSwitchDayProgress.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params.setMargins(0, (int) (UIUtils.convertDpToPixel(20,  getActivity()) + getResources().getDimension(R.dimen.ab_total_height)), 0, 0);
			}
			else {

				mSwitchDayDirection = NEXT_DAY;

				vSwitchDayDialogLayout.findViewById(R.id.prevDayArrowVertical).setVisibility(View.GONE);
				vSwitchDayProgress = (ProgressBar) vSwitchDayDialogLayout.findViewById(R.id.nextDayArrowVertical);
				vSwitchDayProgress.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

				params.setMargins(0, 0, 0, (int) UIUtils.convertDpToPixel(20,  getActivity()));
			}

			vSwitchDayDialogLayout.setLayoutParams(params);

		}

		// Progress is half the distance, full past 200. Example: -150 gives 75 with the drag text;
		// -250 gives 100 with the release text; exactly 200 gives 100 but keeps the drag text.
		if (Math.abs(top) > 200) {
			mSwitchDayProgress = 100;
			vSwitchDayText.setText(getResources().getString(mSwitchDayDirection == PREV_DAY ? R.string.epg_release_for_prev : R.string.epg_release_for_next));
		}
		else {
			mSwitchDayProgress = Math.abs(top) / 2;
			vSwitchDayText.setText(getResources().getString(mSwitchDayDirection == PREV_DAY ? R.string.epg_drag_for_prev : R.string.epg_drag_for_next));
		}

		vSwitchDayProgress.setProgress(mSwitchDayProgress);
	}

	@Override
	public void onPullUp() {

		// Fades out over 500 ms, then hides and restores alpha 1 so the next show starts opaque.
		vSwitchDayDialogLayout.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				vSwitchDayDialogLayout.setVisibility(View.GONE);
				vSwitchDayDialogLayout.setAlpha(1);
				super.onAnimationEnd(animation);
			}
		});

		// Only a gesture that reached full progress switches the day; the progress is reset first.
		if (mSwitchDayProgress == 100) {
			mSwitchDayProgress = 0;
			switchDay();
		}

	}

	/**
	 * Next day opens at its first row; previous day asks for the row at the old list's last index,
	 * which scrollToPosition skips if the new list is shorter.
	 */
	private void switchDay() {
		if (mSwitchDayDirection == NEXT_DAY) {
			mSelectedDay++;
			mScrollPosition = 0;
		}
		else {
			mSelectedDay--;
			mScrollPosition = mTvProgramList.getCount() - 1;
		}
		setLocalizedDate(mSelectedDay);

		getLoaderManager().restartLoader(R.id.loader_channel_programs, null, ProgramTvFragment.this);
	}

	private void scrollToPosition(final int position) {
		mTvProgramList.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null && position < mAdapter.getCount()) {
					// Guarded because the requested position comes from the old list and may be
					// past the end of the new one.
					mTvProgramList.setSelection(position);
				}
			}
		}, 100);
	}

	/**
	 * Sets the hour to 19 on today plus mSelectedDay; minutes and seconds stay those of the
	 * current time, e.g. 19:37 if called at 10:37.
	 */
	private long getPrimeTime(int dateOffset) {
		Time date = new Time();
		date.setToNow();
		date.monthDay += mSelectedDay;
		date.hour = 19;
		date.normalize(true);
		return date.toMillis(true);
	}

	@Override
	public Intent getReturnIntent() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(CHANNEL_KEY, mCurrentChannelKey);
		intent.putExtras(bundle);
		return intent;

	}


	/**
	 * Tab provider over the channel key array: the page title is the raw key, while icon URL and
	 * text come from ChannelInfoService.
	 */
	public class MyPagerAdapter implements PagerSlidingTabStrip.IconTextTabProvider {

		private final String[] channelKeys;

		public MyPagerAdapter(FragmentManager fm,String[] channelsKey) {
			this.channelKeys = channelsKey;
		}

		public CharSequence getPageTitle(int position) {
			return channelKeys[position];
		}

		private String getChannelKey(int position) {
			return channelKeys[position];
		}

		public int getCount() {
			return channelKeys.length;
		}

		@Override
		public String getIconUrl(int position) {
			return SL.get(getActivity(), ChannelInfoService.class).getChannel(getChannelKey(position)).logoURL;
		}

		@Override
		public String getText(int position) {
			return SL.get(getActivity(), ChannelInfoService.class).getChannel(getChannelKey(position)).name;
		}

	}

}
