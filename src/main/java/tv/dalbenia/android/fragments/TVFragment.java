/*
 * onViewCreated sets up the grid and starts one loader, which reads the selected day off the main
 * thread through loadEpgDay. onLoadFinished hands the result to EpgGridAdapter, scrolls to a
 * pending time and, once per day, asks UpdateService for programmes. The content observer on that
 * day's URI and the global calendar, now and parental-lock messages lead back to reloads or to
 * selectDay. mSelectedDay is the shared state: it picks the loader's day, the observed URI and the
 * calendar label, and results for any other day are discarded. A main-thread handler drives the
 * now line every minute, debounced reloads and retries of the EPG request.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.widgets.ScrollGrid;
import eu.inmite.android.widgets.ScrollGridAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.guide.screens.GuideChannelLongPress;
import tv.dalbenia.android.guide.screens.GuideEpgZoom;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelsPrograms;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.PlayVideoService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.ProgramChannelHeader;
import tv.dalbenia.android.view.ProgramItem;

/**
 * TV guide (section "tv_guide"): the programmes of one EPG day for all channels on a ScrollGrid,
 * laid out in the EPG orientation from the settings. An EPG day starts at 22:00 of the day before
 * and lasts DbService.ONE_EPG_DAY (33 hours); ScrollGrid counts 30 cells to an hour, so a cell is
 * two minutes. Missing programmes are fetched through UpdateService.updateEPGs, whose change
 * notifications reload the grid.
 */
public class TVFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>, Handler.Callback,
		IRefreshable, ScrollGrid.OverBoundListener, ScrollGrid.OnZoomChangedListener {

	/**
	 * Dividing a time difference by this gives whole cells, truncated toward zero.
	 */
	private static final long CELL_MS = 2 * 60 * 1000;
	private static final int CELLS_PER_HOUR = 30;
	/**
	 * Length of the time axis; at 30 cells an hour the axis ends at cell 990.
	 */
	private static final int HOURS_PER_DAY = 33;
	/**
	 * ScrollGrid keeps the first 60 cells (22:00 to midnight) as the pull area for the previous
	 * day, so no scroll target lies before them.
	 */
	private static final int START_OFFSET_CELLS = 60;
	/** A scroll target is shown with half an hour of the grid before it. */
	private static final int SCROLL_MARGIN_CELLS = 15;

	/**
	 * Messages of mHandler. handleMessage also receives R.id message ids from
	 * GlobalHandlerService, so all of them share one switch.
	 */
	private static final int MSG_RELOAD = 1;
	private static final int MSG_NOW_LINE = 2;
	private static final int MSG_REQUEST_EPG = 3;
	/**
	 * A reload waits this long after the last change, and each new change restarts the wait.
	 */
	private static final int RELOAD_DELAY = 500;
	private static final int NOW_LINE_INTERVAL = 60 * 1000;

	/**
	 * Static, so the mark outlives this fragment's views and still holds when the guide is shown
	 * again.
	 */
	private static Integer sLastPressedEpgId;
	/**
	 * Cleared in onDestroyView so the static field does not keep a destroyed view.
	 */
	private static ProgramItem sLastPressedView;

	private ScrollGrid vGrid;
	private View vSwitchDayDialog;
	private TextView vSwitchDayText;
	private ProgressBar vSwitchDayProgress;
	private TextView vCalendarText;

	private EpgGridAdapter mAdapter;
	private Handler mHandler;
	private ContentObserver mContentObserver;
	/**
	 * Read from the settings once per view; both the adapter and the scroll code take the time
	 * axis from it.
	 */
	private int mOrientation;
	/**
	 * Offset in days from today: 0 is today and -1 yesterday. It is saved across recreation.
	 */
	private int mSelectedDay = 0;
	/** Time to scroll to once the next result is shown, or -1. */
	private long mScrollTime = -1;
	/**
	 * True once the selected day's programmes were requested. selectDay resets it, so each day
	 * asks once.
	 */
	private boolean mEpgRequested;

	/**
	 * Epg id of the programme tapped last, painted as pressed by ProgramItem; null before any tap.
	 */
	public static Integer getLastPressedEpgId() {
		return sLastPressedEpgId;
	}

	/**
	 * Called by the ProgramItem that paints the pressed programme, so the next tap can repaint it.
	 */
	public static void setLastPressedView(ProgramItem view) {
		sLastPressedView = view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mSelectedDay = savedInstanceState.getInt("selectedDay");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_tv_guide, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// Handler(this) sends mHandler's messages to handleMessage, the same method the global
		// messages use.
		mHandler = new Handler(this);
		AppSettingsService settings = SL.get(getActivity(), AppSettingsService.class);
		mOrientation = settings.getEpgOrientation();
		boolean landscape = mOrientation == Configuration.ORIENTATION_LANDSCAPE;

		vSwitchDayDialog = v.findViewById(R.id.switchDayDialog);
		vSwitchDayText = (TextView) v.findViewById(R.id.switchDayDialogInfo);
		vSwitchDayProgress = (ProgressBar) v.findViewById(R.id.switchDayProgress);

		mAdapter = new EpgGridAdapter(getActivity());
		vGrid = (ScrollGrid) v.findViewById(R.id.tvGrid);
		vGrid.setOrientation(mOrientation);
		vGrid.setZoom(settings.getEpgZoom());
		vGrid.initCellsSize();
		vGrid.enableZoom(true);
		// Only the time axis bounces; pulling it past the day's ends switches the day.
		vGrid.setEnableBounce(true, !landscape, landscape);
		vGrid.setOverBoundListener(this);
		vGrid.setPinchListener(this);
		vGrid.setAdapter(mAdapter);

		// The first result shown scrolls here; onLoadFinished then sets it back to -1.
		mScrollTime = getDefaultScrollTime(mSelectedDay);
		// The observer is registered before the loader starts, so a change stored while the first
		// load runs still triggers a reload.
		registerContentObserver();
		getLoaderManager().initLoader(R.id.loader_epg_grid, null, this);

		((ProjectBaseActivity) getActivity()).showGuide(GuideEpgZoom.class.getName(), GuideEpgZoom.START_DELAY);
		((ProjectBaseActivity) getActivity()).showGuide(GuideChannelLongPress.class.getName(),
				GuideChannelLongPress.START_DELAY);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		GlobalHandlerService gl = SL.get(activity, GlobalHandlerService.class);
		gl.addListener(R.id.message_parental_control_lock_changed, this);
		gl.addListener(R.id.message_calendar_switch_day, this);
		gl.addListener(R.id.message_calendar_set_now, this);
	}

	@Override
	public void onDetach() {
		GlobalHandlerService gl = SL.get(getActivity(), GlobalHandlerService.class);
		gl.removeListener(R.id.message_parental_control_lock_changed, this);
		gl.removeListener(R.id.message_calendar_switch_day, this);
		gl.removeListener(R.id.message_calendar_set_now, this);
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only one now-line chain runs while resumed: it starts here, handleMessage re-posts it
		// and onPause removes it.
		mHandler.sendEmptyMessageDelayed(MSG_NOW_LINE, NOW_LINE_INTERVAL);
	}

	@Override
	public void onPause() {
		mHandler.removeMessages(MSG_NOW_LINE);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
		// Drops pending reloads, EPG retries and the now line, which would otherwise reach vGrid
		// after the view is gone.
		mHandler.removeCallbacksAndMessages(null);
		sLastPressedView = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("selectedDay", mSelectedDay);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The common menu is inflated again each time, so the calendar label view is looked up and
		// filled anew.
		menu.clear();
		inflater.inflate(R.menu.common, menu);

		MenuItem calendarItem = menu.findItem(R.id.menu_calendar_text);
		if (calendarItem != null) {
			calendarItem.setVisible(true);
			View calendarLayout = calendarItem.getActionView();
			vCalendarText = (TextView) calendarLayout.findViewById(R.id.ab_calendar_text);
			setLocalizedDate();
			// The calendar gets the selected day; its choice comes back as
			// message_calendar_switch_day with the day in arg1.
			calendarLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ProjectBaseActivity) getActivity()).openCalendarFragment(mSelectedDay, false);
				}
			});
		}

		MenuItem nowItem = menu.findItem(R.id.menu_now);
		if (nowItem != null) {
			nowItem.setVisible(true);
			nowItem.getActionView().findViewById(R.id.menuNow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showNow();
				}
			});
		}

		((ProjectBaseActivity) getActivity()).getActionbarControler().setCustomHome("tv_guide");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new AppAsyncTaskLoader<Object>(getActivity()) {
			@Override
			public Object loadInBackgroundImpl() {
				// mSelectedDay is read when the load runs, so restartLoader and forceLoad both
				// load the day selected at that moment; the result carries that day for the check
				// in onLoadFinished.
				return loadEpgDay(getContext(), mSelectedDay);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		EpgDay epg = (EpgDay) data;
		// A result for a day that is no longer selected is dropped; the restarted loader follows.
		if (!isAdded() || epg == null || epg.day != mSelectedDay) {
			return;
		}
		// A new day, or a first result with channels after an empty one, counts as a day change.
		// Example: mDay is still the initial empty EpgDay (day 0, no keys) and a day-0 result
		// arrives; the key length is 0, so dayChanged is true.
		boolean dayChanged = mAdapter.mDay.day != epg.day || mAdapter.mDay.channelKeys.length == 0;
		mAdapter.setData(epg);
		if (dayChanged) {
			// Setting the adapter again rebuilds the grid at once instead of after the grid's
			// delayed reset.
			vGrid.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		// Posted so that it runs after the grid has taken the new adapter or data.
		vGrid.post(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				if (mScrollTime >= 0) {
					scrollToTime(mScrollTime);
					mScrollTime = -1;
				}
				vGrid.setNowLine();
				vGrid.requestLayout();
			}
		});

		// The request is made once per selected day and only when there are channels. Reloads
		// caused by the stored programmes do not request again.
		if (!mEpgRequested && epg.channelKeys.length > 0) {
			mEpgRequested = true;
			requestEpg();
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (!isAdded()) {
			return false;
		}
		switch (msg.what) {
			case MSG_RELOAD:
				refresh();
				break;
			case MSG_NOW_LINE:
				vGrid.setNowLine();
				vGrid.requestLayout();
				mHandler.sendEmptyMessageDelayed(MSG_NOW_LINE, NOW_LINE_INTERVAL);
				break;
			case MSG_REQUEST_EPG:
				requestEpg();
				break;
			// arg1 is the day offset chosen in the calendar; selectDay ignores days outside the
			// allowed range.
			case R.id.message_calendar_switch_day:
				selectDay(msg.arg1, getDefaultScrollTime(msg.arg1));
				break;
			case R.id.message_calendar_set_now:
				showNow();
				break;
			case R.id.message_parental_control_lock_changed:
				// The lock state decides which channels are hidden or locked, so the day is read
				// again.
				refresh();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void refresh() {
		if (isAdded()) {
			// forceLoad reloads the day selected now. getLoader returns null before initLoader has
			// run.
			Loader<Object> loader = getLoaderManager().getLoader(R.id.loader_epg_grid);
			if (loader != null) {
				loader.forceLoad();
			}
		}
	}

	@Override
	public void onOffline() {
	}

	/**
	 * Asks the update service for the selected day's programmes of the shown channels; channels
	 * already stored are skipped by the service. The service may not be bound yet at the first
	 * load, so the request is retried.
	 */
	private void requestEpg() {
		UpdateService service = ((ProjectBaseActivity) getActivity()).getService();
		if (service == null) {
			// Retries every second until the service is bound. selectDay removes a pending retry,
			// so it never requests for the old day.
			mHandler.sendEmptyMessageDelayed(MSG_REQUEST_EPG, 1000);
			return;
		}
		DebugLog.d("TVFragment.requestEpg() - day " + mSelectedDay);
		// The keys are those of the last result shown, and the start is that day's 22:00 of the
		// day before.
		service.updateEPGs(getEpgStart(mSelectedDay), mAdapter.mDay.channelKeys);
	}

	private void selectDay(int day, long scrollTime) {
		int pastDays = SL.get(getActivity(), AppSettingsService.class).getEpgHistoryDays();
		// With a history of 3 and a resource value of 7, the allowed offsets are -3 to 6.
		int futureDays = getResources().getInteger(R.integer.behavior_epgFutureDays) - 1;
		if (day < -pastDays || day > futureDays) {
			return;
		}
		// The same day is not reloaded; only the scroll moves.
		if (day == mSelectedDay) {
			scrollToTime(scrollTime);
			return;
		}
		mSelectedDay = day;
		mScrollTime = scrollTime;
		// Allows one EPG request for the new day and drops any retry still pending for the old
		// one.
		mEpgRequested = false;
		mHandler.removeMessages(MSG_REQUEST_EPG);
		setLocalizedDate();
		// The observed URI contains the day's date, so the observer has to follow the day.
		registerContentObserver();
		getLoaderManager().restartLoader(R.id.loader_epg_grid, null, this);
	}

	private void showNow() {
		selectDay(0, System.currentTimeMillis());
	}

	/**
	 * Today opens at the current time, other days at 19:00.
	 */
	private static long getDefaultScrollTime(int day) {
		if (day == 0) {
			return System.currentTimeMillis();
		}
		// 21 hours after the 22:00 start is 19:00 of the EPG day itself.
		return getEpgStart(day).toMillis(true) + 21 * DbService.ONE_HOUR;
	}

	private void scrollToTime(long time) {
		boolean landscape = mOrientation == Configuration.ORIENTATION_LANDSCAPE;
		float rastr = landscape ? vGrid.getRastrWidth() : vGrid.getRastrHeight();
		// The result is the number of cells from the day start minus 15, and never below 60.
		// Example: 10:00 on the EPG day is 12 hours after the start, or 360 cells; minus 15 gives
		// 345, which at 6 px per cell is 2070 px. At 23:00 the count is 30 - 15 = 15, raised to
		// 60.
		int cells = Math.max(START_OFFSET_CELLS, (int) ((time - mAdapter.mDay.startTime) / CELL_MS) - SCROLL_MARGIN_CELLS);
		// rastr is the pixel size of one cell along the time axis.
		int position = (int) (cells * rastr);
		if (landscape) {
			// Only the time axis moves; the channel scroll position is kept.
			vGrid.scrollTo(position, vGrid.getScrollY(), false);
		} else {
			vGrid.scrollTo(vGrid.getScrollX(), position, false);
		}
	}

	/**
	 * Observes the selected day's programme URI, which UpdateService.updateEPGs notifies while it
	 * stores the day; bursts of changes give one reload.
	 */
	private void registerContentObserver() {
		if (mContentObserver != null) {
			// The observer for the previous day is removed first, so only one is ever registered.
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		}
		mContentObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				// Example: three changes 100 ms apart cause a single reload, 500 ms after the last
				// one.
				mHandler.removeMessages(MSG_RELOAD);
				mHandler.sendEmptyMessageDelayed(MSG_RELOAD, RELOAD_DELAY);
			}
		};
		getActivity().getContentResolver().registerContentObserver(
				Contract.buildProgramUri(getActivity(), getDayString(mSelectedDay)), true, mContentObserver);
	}

	private void setLocalizedDate() {
		if (vCalendarText != null) {
			Time date = getEpgStart(mSelectedDay);
			// The start is 22:00 of the day before, so one day is added to label the EPG day's own
			// date.
			date.monthDay++;
			date.normalize(true);
			String text = DateTimeUtil.getDayInWeekName(getActivity(), date);
			// Offsets -1, 0 and 1 show only the weekday name; from two days away the date is
			// added.
			if (Math.abs(mSelectedDay) > 1) {
				text += ", " + DateTimeUtil.toDateWithoutYear(getActivity(), date.toMillis(true));
			}
			vCalendarText.setText(text);
		}
	}

	/**
	 * 22:00 of the day before the EPG day that lies day days from today.
	 */
	private static Time getEpgStart(int day) {
		Time start = DateTimeUtil.getEPGTimeToday();
		start.monthDay += day;
		// normalize(true) rolls the day over month ends; for example, the 31st plus one becomes
		// the 1st of the next month.
		start.normalize(true);
		return start;
	}

	/**
	 * The date under which the programmes of the EPG day are stored, e.g. "2015-03-02".
	 */
	private static String getDayString(int day) {
		Time date = getEpgStart(day);
		date.monthDay++;
		date.normalize(true);
		// With allDay true, format3339 writes only the date.
		return date.format3339(true);
	}

	/**
	 * Reads one EPG day from the database: the purchased non-DVB channels in channel-number order
	 * and for each its programmes with the gaps filled. Channels under parental control are left
	 * out when the lock is on and the settings hide them entirely, otherwise their rows are
	 * locked filler.
	 */
	private static EpgDay loadEpgDay(Context context, int day) {
		EpgDay epg = new EpgDay();
		epg.day = day;
		Time start = getEpgStart(day);
		epg.startTime = start.toMillis(true);
		String date = getDayString(day);

		AppSettingsService settings = SL.get(context, AppSettingsService.class);
		ChannelInfoService channels = SL.get(context, ChannelInfoService.class);
		DbService db = SL.get(context, DbService.class);
		boolean lockOn = settings.isParentalLockLocked();

		List<String> keys = db.getAllChannelsList(false, true);
		// A null list is treated as no channels and gives an empty grid.
		if (keys == null) {
			keys = new ArrayList<String>();
		}
		// Hidden channels are removed before the arrays are sized, so row indexes stay dense and
		// match channelKeys.
		if (lockOn && settings.getParentalDontShowLocksHideEntirely()) {
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				Channel channel = channels.getChannel(iter.next());
				if (channel != null && channel.parentalControl) {
					iter.remove();
				}
			}
		}

		epg.channelKeys = keys.toArray(new String[keys.size()]);
		epg.locked = new boolean[epg.channelKeys.length];
		for (int i = 0; i < epg.channelKeys.length; i++) {
			String key = epg.channelKeys[i];
			Channel channel = channels.getChannel(key);
			// A channel unknown to ChannelInfoService is never treated as locked.
			epg.locked[i] = lockOn && channel != null && channel.parentalControl;
			ArrayList<MovieEntity> row = db.getProgramsListForChannel(date, key, epg.locked[i], true, true, start);
			if (row.isEmpty()) {
				// nothing stored (yet) for this channel: the row shows "no EPG" filler
				row = db.getEmptyCells(epg.startTime, epg.startTime + DbService.ONE_EPG_DAY, key, false, false);
			}
			// Row i is stored under the same index as channelKeys[i] and locked[i].
			epg.programs.addRow(i, row);
		}
		return epg;
	}

	private void onProgramClick(ProgramItem view, EpgGridAdapter.ProgramCell cell) {
		MovieEntity me = cell.entity;
		// Locked cells ask for the PIN instead of opening anything.
		if (cell.locked) {
			((ProjectBaseActivity) getActivity()).performUnlockOperation();
			return;
		}
		// Filler cells, which have no epgId or a non-positive one, do nothing.
		if (me.epgId == null || me.epgId <= 0) {
			return;
		}
		// The previous view is kept aside because binding the tapped cell below replaces
		// sLastPressedView.
		ProgramItem previous = sLastPressedView;
		sLastPressedEpgId = me.epgId;
		// Rebinding repaints the cells: the old one loses the pressed background, the tapped one
		// gets it and registers itself as the last pressed view.
		if (previous != null && previous != view && previous.getTag() instanceof EpgGridAdapter.ProgramCell) {
			mAdapter.bindView((EpgGridAdapter.ProgramCell) previous.getTag(), previous, getActivity());
		}
		mAdapter.bindView(cell, view, getActivity());

		// The detail pages through the real programmes of the channel.
		List<MovieEntity> programs = new ArrayList<MovieEntity>();
		// Filler entries are skipped, so position is the tapped programme's index among the real
		// ones. Example: filler, A, filler, B with B tapped gives the list [A, B] and position 1.
		int position = 0;
		for (MovieEntity program : cell.programs) {
			if (program.epgId != null && program.epgId > 0) {
				if (program == me) {
					position = programs.size();
				}
				programs.add(program);
			}
		}
		((ProjectBaseActivity) getActivity()).openDetailFragmentTablet(new MovieAdapter(getActivity(), programs), position,
				null, false);
	}

	/**
	 * A tap on a channel opens its programme list for the selected day.
	 */
	private void onChannelClick(String channelKey) {
		String[] keys = mAdapter.mDay.channelKeys;
		// A header left from older data whose key is no longer in the day does nothing.
		int position = Arrays.asList(keys).indexOf(channelKey);
		if (position < 0) {
			return;
		}
		Bundle args = new Bundle();
		args.putStringArray("channelsKey", keys);
		args.putInt("position", position);
		args.putInt("dateOffset", mSelectedDay);
		((MainActivity) getActivity()).addFragment(R.id.root_container, ProgramTvFragment.class, args, true);
	}

	/**
	 * A long press on a channel plays it live, after the PIN if the channel is locked.
	 */
	private void onChannelLongClick(String channelKey) {
		Channel channel = SL.get(getActivity(), ChannelInfoService.class).getChannel(channelKey);
		if (channel == null) {
			return;
		}
		if (channel.parentalControl && SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
			((ProjectBaseActivity) getActivity()).performUnlockOperation();
			return;
		}
		// Without a current programme a bare channel entity is built, so live play still has the
		// channel key and id.
		MovieEntity entity = SL.get(getActivity(), DbService.class).getCurrentlyPlayingProgram(channelKey);
		if (entity == null) {
			entity = new MovieEntity();
			entity.channelKey = channelKey;
			entity.entityId = channel.channelId;
			entity.type = MovieEntity.TYPE_CHANNEL;
		}
		SL.get(getActivity(), PlayVideoService.class).playEpgLive(entity, getActivity(), this);
	}

	@Override
	public void onOverBound(int progress, int direction) {
		// OVER_MIN is a pull before the day's start, meaning the previous day; any other direction
		// counts as the next day.
		boolean previous = direction == ScrollGrid.OVER_MIN;
		vSwitchDayProgress.setProgress(progress);
		// At 100 or more the text changes from drag to release.
		if (progress >= 100) {
			vSwitchDayText.setText(previous ? R.string.epg_release_for_prev : R.string.epg_release_for_next);
		} else {
			vSwitchDayText.setText(previous ? R.string.epg_drag_for_prev : R.string.epg_drag_for_next);
		}
	}

	@Override
	public void setSwitchDayDialogVisibility(boolean isVisible, boolean performAnimation) {
		if (isVisible) {
			// A running fade is cancelled, or its end action would hide the dialog that is just
			// being shown; the alpha is reset because the fade may have left it partial.
			vSwitchDayDialog.animate().cancel();
			vSwitchDayDialog.setAlpha(1);
			vSwitchDayDialog.setVisibility(View.VISIBLE);
		} else if (vSwitchDayDialog.getVisibility() == View.VISIBLE) {
			// The grid reports "hidden" on every move inside the day; only a shown dialog reacts.
			if (performAnimation) {
				vSwitchDayDialog.animate().alpha(0).setDuration(500).withEndAction(new Runnable() {
					@Override
					public void run() {
						vSwitchDayDialog.setVisibility(View.GONE);
					}
				});
			} else {
				vSwitchDayDialog.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The previous day opens in its evening (22:00), the next one at its midnight.
	 */
	@Override
	public void switchDay(int direction) {
		int day = mSelectedDay + (direction == ScrollGrid.OVER_MIN ? -1 : 1);
		long start = getEpgStart(day).toMillis(true);
		// From the 22:00 start, +24 h lands on 22:00 and +2 h on midnight; scrollToTime then backs
		// off 15 cells. selectDay drops the switch when the day is out of range.
		selectDay(day, start + (direction == ScrollGrid.OVER_MIN ? 24 : 2) * DbService.ONE_HOUR);
	}

	@Override
	public void onZoomChanged(float zoom) {
	}

	@Override
	public void onZoomStop() {
		// The zoom is stored only when a pinch ends and is read back by the next onViewCreated.
		SL.get(getActivity(), AppSettingsService.class).setEpgZoom(vGrid.getZoom());
	}

	@Override
	public void onZoomStart() {
	}

	/**
	 * One EPG day as read by the loader; row i of programs belongs to channelKeys[i].
	 */
	private static class EpgDay {
		int day;
		/**
		 * In milliseconds; every cell position is counted from it.
		 */
		long startTime;
		/**
		 * Empty by default, so an adapter without data reports zero rows instead of failing.
		 */
		String[] channelKeys = new String[0];
		boolean[] locked = new boolean[0];
		ChannelsPrograms programs = new ChannelsPrograms();
	}

	/**
	 * Grid adapter: channels are rows (landscape) or columns (portrait) and time runs along the
	 * other axis. Cell positions are given in grid cells from the start of the EPG day, so
	 * getCellInfo takes (programme, channel) in landscape and (channel, programme) in portrait,
	 * as ScrollGrid asks. Header index -1 asks for the time headers, one per hour.
	 */
	public class EpgGridAdapter extends ScrollGridAdapter {

		/**
		 * Starts as an empty day 0, which the dayChanged test in onLoadFinished relies on.
		 */
		private EpgDay mDay = new EpgDay();
		/**
		 * Built rows by channel index, filled lazily by getCellInfo.
		 */
		private final SparseArray<ProgramCell[]> mCells = new SparseArray<ProgramCell[]>();
		private final SparseArray<HeaderCellInfo> mChannelHeaders = new SparseArray<HeaderCellInfo>();
		private final SparseArray<HeaderCellInfo> mTimeHeaders = new SparseArray<HeaderCellInfo>();

		private final View.OnClickListener mProgramClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onProgramClick((ProgramItem) v, (ProgramCell) v.getTag());
			}
		};

		private final View.OnClickListener mChannelClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChannelClick(((ProgramChannelHeader) v).getChannelKey());
			}
		};

		private final View.OnLongClickListener mChannelLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onChannelLongClick(((ProgramChannelHeader) v).getChannelKey());
				return true;
			}
		};

		/**
		 * A programme cell keeps its entity, so a view bound from a cell the grid still holds
		 * from older data shows that data consistently.
		 */
		class ProgramCell extends CellInfo {
			final MovieEntity entity;
			/**
			 * The whole row, so a tap can page through the channel's programmes.
			 */
			final List<MovieEntity> programs;
			final boolean locked;

			ProgramCell(int xPos, int yPos, MovieEntity entity, List<MovieEntity> programs, boolean locked) {
				super(xPos, yPos);
				this.entity = entity;
				this.programs = programs;
				this.locked = locked;
			}
		}

		public EpgGridAdapter(Context context) {
			super(context);
		}

		void setData(EpgDay day) {
			mDay = day;
			// The caches are keyed by indexes into the old day's data, so all three are cleared.
			mCells.clear();
			mChannelHeaders.clear();
			mTimeHeaders.clear();
		}

		private boolean isLandscape() {
			return mOrientation == Configuration.ORIENTATION_LANDSCAPE;
		}

		/**
		 * Pixel position of the current time along the time axis, e.g. for 1.5 hours into the day
		 * and 10 px cells: 45 cells, 450 px plus the offset.
		 */
		public int getPositionForCurrentTime(float rastrSize, int offsetPx) {
			return (int) ((System.currentTimeMillis() - mDay.startTime) / (float) CELL_MS * rastrSize) + offsetPx;
		}

		@Override
		public int getRowsCount(int type) {
			return mDay.channelKeys.length;
		}

		@Override
		public int getColumnsCount(int type) {
			// Otherwise type is the channel index. The count is that row's programme count,
			// including entries that buildRow leaves out.
			if (type < 0) {
				return HOURS_PER_DAY;
			}
			List<MovieEntity> row = mDay.programs.getRow(type);
			return row == null ? 0 : row.size();
		}

		@Override
		public int getOrientation() {
			return mOrientation;
		}

		@Override
		public CellInfo getCellInfo(int xPosition, int yPosition) {
			// Example: in landscape (5, 2) is programme 5 of channel 2; in portrait the same cell
			// is (2, 5).
			int row = isLandscape() ? yPosition : xPosition;
			int index = isLandscape() ? xPosition : yPosition;
			ProgramCell[] cells = mCells.get(row);
			if (cells == null) {
				cells = buildRow(row);
				mCells.put(row, cells);
			}
			// An index past the row, or a programme that buildRow dropped, gives null.
			return index < cells.length ? cells[index] : null;
		}

		/**
		 * Places the programmes of a row one after another: a programme starting inside the one
		 * before starts where that one ends, and one that gets no whole cell inside the day is
		 * left out (null).
		 */
		private ProgramCell[] buildRow(int row) {
			List<MovieEntity> programs = mDay.programs.getRow(row);
			ProgramCell[] cells = new ProgramCell[programs == null ? 0 : programs.size()];
			// end is the cell where the last placed programme ends. It starts at 0, so nothing is
			// placed before the day.
			int end = 0;
			for (int i = 0; i < cells.length; i++) {
				MovieEntity me = programs.get(i);
				// Example: a 21:30 to 23:00 programme gives toCell -15 and 30, so it is placed
				// from 0 to 30. A following 22:50 to 23:30 programme gives from max(30, 25) = 30
				// and to 45.
				int from = Math.max(end, toCell(me.getStartTimestamp()));
				int to = Math.min(HOURS_PER_DAY * CELLS_PER_HOUR, toCell(me.getEndTimestamp()));
				// Dropped when no cell is left: the programme lies wholly before the day or after
				// cell 990, or begins and ends in the same cell. Its slot stays null.
				if (to <= from) {
					continue;
				}
				// xPos and yPos keep the list index, while x, y, width and height below are grid
				// cells.
				ProgramCell cell = isLandscape() ? new ProgramCell(i, row, me, programs, mDay.locked[row])
						: new ProgramCell(row, i, me, programs, mDay.locked[row]);
				cell.x = isLandscape() ? from : row;
				cell.y = isLandscape() ? row : from;
				cell.width = isLandscape() ? to - from : 1;
				cell.height = isLandscape() ? 1 : to - from;
				cell.epgId = me.epgId;
				cell.startTimestamp = me.getStartTimestamp();
				cells[i] = cell;
				// end moves forward only for programmes that were placed.
				end = to;
			}
			return cells;
		}

		private int toCell(long timestamp) {
			// Division truncates toward zero, so one minute before the start and one minute after
			// both give cell 0.
			return (int) ((timestamp - mDay.startTime) / CELL_MS);
		}

		@Override
		public View newView(CellInfo cellInfo, Context context, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.item_tv_program, parent, false);
		}

		@Override
		public void bindView(CellInfo cellInfo, View view, Context context) {
			ProgramCell cell = (ProgramCell) cellInfo;
			MovieEntity me = cell.entity;
			ProgramItem item = (ProgramItem) view;
			int row = isLandscape() ? cell.y : cell.x;
			Channel channel = SL.get(context, ChannelInfoService.class).getChannel(me.channelKey);

			// ProgramItem reads the id, the even flag and the playable flag when the end time is
			// set, so that comes last.
			item.setTag(cell);
			// Rows alternate by channel index.
			item.setEven(row % 2 == 0);
			item.setEpgId(me.epgId);
			item.setName(me.title);
			item.setDescription(me.shortDescription);
			item.setTimeStart(me.getStartTimestamp(), me.getDuration());
			// Filler with a non-positive id is never playable.
			item.setPlayable(me.epgId > 0 && me.isFromTVPlayableNow(channel));
			item.setRecording(me.pvrProgramId, me.recordingState);
			item.setBookmark(me.hasBookmark);
			item.setReminder(me.hasReminder, me.getStartTimestamp());
			item.setTimeEnd(me.getEndTimestamp());
			item.setOnClickListener(mProgramClick);
		}

		/**
		 * Channel headers run along the channel axis (left in landscape, top in portrait) and
		 * hour headers along the time axis. The same object is returned for a header each time,
		 * so the grid never shows one header twice.
		 */
		@Override
		public HeaderCellInfo getHeaderCellInfo(int xPosition, int yPosition) {
			// Integer.MIN_VALUE as x marks the left header column; any other x is a header on the
			// top row.
			boolean leftColumn = xPosition == Integer.MIN_VALUE;
			// Example: in landscape the left column holds channel headers; in portrait the left
			// column holds time headers.
			boolean channelHeader = leftColumn == isLandscape();
			int index = leftColumn ? yPosition : xPosition;
			SparseArray<HeaderCellInfo> cache = channelHeader ? mChannelHeaders : mTimeHeaders;
			HeaderCellInfo cellInfo = cache.get(index);
			if (cellInfo == null) {
				cellInfo = new HeaderCellInfo(xPosition, yPosition);
				cellInfo.type = channelHeader ? HEADER_ROW_TYPE : HEADER_COLUMN_TYPE;
				// Time header 3 sits at cell 90 and spans 30 cells, which is the fourth hour after
				// the start.
				int position = channelHeader ? index : index * CELLS_PER_HOUR;
				int size = channelHeader ? 1 : CELLS_PER_HOUR;
				if (leftColumn) {
					cellInfo.y = position;
					cellInfo.height = size;
				} else {
					cellInfo.x = position;
					cellInfo.width = size;
				}
				cache.put(index, cellInfo);
			}
			return cellInfo;
		}

		@Override
		public View newHeaderView(HeaderCellInfo cellInfo, Context context, ViewGroup parent) {
			int layout = cellInfo.type == HEADER_ROW_TYPE ? R.layout.item_tv_channel_header : R.layout.item_tv_time_header;
			return LayoutInflater.from(context).inflate(layout, parent, false);
		}

		@Override
		public void bindHeaderView(HeaderCellInfo cellInfo, View view, Context context) {
			int index = cellInfo.getHeaderIndex();
			// Time headers show start + index hours; for example, index 2 with the 22:00 start
			// shows 00:00.
			if (cellInfo.type == HEADER_ROW_TYPE) {
				String key = mDay.channelKeys[index];
				Channel channel = SL.get(context, ChannelInfoService.class).getChannel(key);
				ProgramChannelHeader header = (ProgramChannelHeader) view;
				header.setEven(index % 2 == 0);
				header.setChannelKey(key);
				// The header of a locked channel is marked hidden, as its row is.
				header.setChannelHidden(mDay.locked[index]);
				header.setChannelLogo(channel != null ? channel.logoURL : null);
				if (channel != null && TextUtils.isEmpty(channel.logoURL)) {
					header.setChannelName(channel.name);
				}
				header.setOnClickListener(mChannelClick);
				header.setOnLongClickListener(mChannelLongClick);
			} else {
				((TextView) view).setText(DateTimeUtil.formatTime(context, mDay.startTime + index * (long) DbService.ONE_HOUR));
			}
		}
	}
}
