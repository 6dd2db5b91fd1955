/*
 * Full-screen month-by-month date picker. Without recordings it covers a day range from the EPG
 * history setting to the future-days resource; with recordings it loads the PVR list and covers
 * the days of the recordings. Days are collected in CalendarItemList, which groups them into
 * months for CalendarListviewAdapter. Each row is a CalendarMonthItem. Choosing a day or "now"
 * posts a delayed message to GlobalHandlerService, carrying the day offset and the optional tag,
 * and then pops the fragment off the back stack. The action bar is hidden while the fragment is
 * attached.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridCellAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.RecordingsList;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.model.CalendarCell;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.view.CalendarMonthItem;

public class CalendarFragment extends Fragment implements LoaderGroupCallback<Object> {

	private ListView calendarListView;
	private CalendarListviewAdapter calendarListviewAdapter;
	private TextView nowBtn;
	private FrameLayout shadowBottom, shadowTop;
	private ImageView closeCalendarBtn;
	private ContentLoaders mContentLoaders;

	protected GridCellAdapter gridCellAdapter;
	private String mSelectedDate;
	private boolean mShowRecordings;
	/**
	 * -1 means no tag, and then arg2 is left unset on outgoing messages.
	 */
	private int mTag = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Restored values override anything set through the setters before recreation.
		if (savedInstanceState != null) {
			mSelectedDate 	= savedInstanceState.getString("selectedDate", null);
			mShowRecordings = savedInstanceState.getBoolean("showRecordings", false);
			mTag 			= savedInstanceState.getInt("tag", -1);
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_calendar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		shadowTop = (FrameLayout) view
				.findViewById(R.id.calendarTopShadow);
		shadowBottom = (FrameLayout) view
				.findViewById(R.id.calendarBottomShadow);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			RelativeLayout.LayoutParams paramsBottom = (RelativeLayout.LayoutParams) shadowBottom
					.getLayoutParams();
			// Landscape shrinks both shadows to 70 percent, so a height of 40 becomes 28.
			paramsBottom.height = (int) (paramsBottom.height * 0.7);
			shadowBottom.setLayoutParams(paramsBottom);

			RelativeLayout.LayoutParams paramsTop = (RelativeLayout.LayoutParams) shadowTop
					.getLayoutParams();
			paramsTop.height = (int) (paramsTop.height * 0.7);
			shadowTop.setLayoutParams(paramsTop);
		}

		nowBtn = (TextView) view.findViewById(R.id.calendar_now_btn);
		nowBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Message msg = new Message();
				msg.what = R.id.message_calendar_set_now;
				// The handler gets the message 100 ms later, after popBackStack has already been
				// requested.
				if (mTag >= 0) {
					msg.arg2 = mTag;
				}
				SL.get(getActivity(), GlobalHandlerService.class).sendMessageDelayed(msg, 100L);
				getActivity().getSupportFragmentManager().popBackStack();

			}
		});

		closeCalendarBtn = (ImageView) view
				.findViewById(R.id.close_calendar_btn);
		closeCalendarBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		calendarListView = (ListView) view.findViewById(R.id.calendarListView);
		calendarListView.setDivider(null);
		
		initCalendar();
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// Hiding the bar here is paired with showing it again in onDetach.
		activity.getActionBar().hide();
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		getActivity().getActionBar().show();
		super.onDetach();
	}
	
	/**
	 * The setters are read by initCalendar in onViewCreated, so they must be called before the
	 * view is created to choose the mode; mSelectedDate is used each time a month row is bound.
	 */
	public void showRecordings(boolean showRecordings) {
		mShowRecordings = showRecordings;
	}
	
	public void setTag(int tag) {
		mTag = tag;
	}
	
	public void setSelectedDate(String selectedDate) {
		mSelectedDate = selectedDate;
	}
	
	/**
	 * In recordings mode the list fills only once onLoadGroupFinished receives the PVR data.
	 * forceLoad starts the load even if the loader already exists.
	 */
	public void initCalendar() {
		if (mShowRecordings) {
			mContentLoaders = new ContentLoaders(getActivity(), this);
			LoaderManager slm = getLoaderManager();
			slm.initLoader(R.id.loader_pvr_list, null, mContentLoaders).forceLoad();
		} else {
			CalendarItemList calendarItemList = new CalendarItemList();
			initCalendarItems(calendarItemList);
		}
	}

	private void initCalendarItems(CalendarItemList calendarItemList) {
		// The range starts pastDays back and ends (behavior_epgFutureDays - 1) days ahead; both
		// ends keep the current time of day.
		int pastDays = SL.get(getActivity(), AppSettingsService.class).getEpgHistoryDays();
		int futureDays = getActivity().getResources().getInteger(R.integer.behavior_epgFutureDays) - 1;
		
		Calendar dateMin = Calendar.getInstance();
		dateMin.add(Calendar.DATE, -pastDays);
		Calendar dateMax = Calendar.getInstance();
		dateMax.add(Calendar.DATE, futureDays);

		Calendar item = (Calendar) dateMin.clone();
		// The first entry is dateMin. The loop adds a day before each add, so the last entry is
		// the first day that is not before dateMax. The same Calendar is reused, which addItem
		// permits by cloning.
		calendarItemList.addItem(item);
		while (item.before(dateMax)) {
			item.add(Calendar.DATE, 1);
			calendarItemList.addItem(item);
		}
		calendarListviewAdapter = new CalendarListviewAdapter(getActivity(), calendarItemList);
		calendarListView.setAdapter(calendarListviewAdapter);
		scrollToCurrentMonth(calendarItemList);
	}
	
	private void scrollToCurrentMonth(CalendarItemList calendarItemList) {
		Calendar currentTime = Calendar.getInstance();
		// If the current month is not in the list, getMonthPosition gives 0 and the first month is
		// selected. The bounds check also covers an empty adapter.
		int currentPosition = calendarItemList.getMonthPosition(
				currentTime.get(Calendar.MONTH),
				currentTime.get(Calendar.YEAR));
		
		if (currentPosition >= 0
				&& currentPosition < calendarListviewAdapter.getCount()) {
			calendarListView.setSelection(currentPosition);
		}
	}

	public class CalendarListviewAdapter extends BaseAdapter implements GridCellAdapter.CalendarItemClickListener  {

		private final Context mContext;
		private final CalendarItemList mData;
		private final int mLayoutResId = R.layout.calendar_month_item;


		public CalendarListviewAdapter(Context context, CalendarItemList data) {
			mContext = context;
			mData = data;
		}

		@Override
		public int getCount() {
			// Each row is one month, so the count is the number of months between the earliest and
			// latest day.
			return mData.getMonthsList().size();
		}

		@Override
		public Object getItem(int position) {
			return mData.getMonthsList();
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v;
			if (convertView == null) {
				v = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
			} else {
				v = convertView;
			}
			((CalendarMonthItem) v).setCalendarItemClickListener(this);
			// getDays lists only the days that were added for this month, and the month row
			// receives them with the selected date.
			int month = mData.getMonthsList().get(position).get(Calendar.MONTH);
			int year  = mData.getMonthsList().get(position).get(Calendar.YEAR);
			List<Integer> days = mData.getDays(year, month);
			((CalendarMonthItem) v).setData(year, month, days, mSelectedDate );

			return v;

		}

		@Override
		public void onCalendarItemClick(String selectedDate) {
			// The selection is stored so that rebound rows and saved state reflect it.
			mSelectedDate = selectedDate;
			CalendarCell calendarCell = new CalendarCell();
			calendarCell.setDateAsString(selectedDate);
			
			Calendar thatDay = Calendar.getInstance();
			thatDay.set(Calendar.DAY_OF_MONTH, calendarCell.getDayInMonth());
			thatDay.set(Calendar.MONTH, calendarCell.getMonth());
			thatDay.set(Calendar.YEAR, calendarCell.getYear());

			Calendar today = Calendar.getInstance();

			// Whole days by milliseconds, rounded to the nearest day. Example: 3 days ahead gives 3.
			// Rounding absorbs the hour of a DST change and the time between the two instances.
			int days = (int) Math.round((thatDay.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);

			Message msg = new Message();
			msg.what = R.id.message_calendar_switch_day;
			msg.arg1 = days;
			if (mTag >= 0) {
				msg.arg2 = mTag;
			}
			SL.get(mContext, GlobalHandlerService.class).sendMessageDelayed(msg, 100L);
			getActivity().getSupportFragmentManager().popBackStack();
		}

	}

	public class CalendarItemList {

		/**
		 * Holds every added day as its own copy; months is built lazily from minItem and maxItem.
		 */
		List<Calendar> calendarItems = new ArrayList<Calendar>();
		List<Calendar> months;
		Calendar minItem;
		Calendar maxItem;

		List<Integer> days;
		
		public CalendarItemList() {
			// calendarItems is filled in addItem function 
		}

		public void addItem(Calendar item){

			// Both the stored item and the min/max candidate are clones, so callers can keep
			// changing the Calendar they passed in.
			checkMinMaxItems(((Calendar) item.clone()));
			calendarItems.add((Calendar) item.clone());
		}

		private void checkMinMaxItems (Calendar item) {

			// The first item becomes both min and max; after that, only strictly earlier or later
			// items replace them.
			if (minItem == null) {
				minItem = item;
			} else {
				if (item.before(minItem)) {
					minItem = item;
				}
			}			

			if (maxItem == null) {
				maxItem = (Calendar) item.clone();
			} else {
				if (item.after(maxItem)){
					maxItem = (Calendar) item.clone();
				}
			}
		}

		public List<Calendar> getMonthsList() {
			if (months == null) {
				months = new ArrayList<Calendar>();
				Calendar item = minItem;
				months.add((Calendar) item.clone());

				// Compares year*100 + zero-based month, so December of year Y (Y*100+11) orders
				// before January of Y+1 (Y*100+100). One entry is added per month from the
				// minimum's month through the maximum's month.
				while ((item.get(Calendar.YEAR) * 100 + item.get(Calendar.MONTH)) 
						< (maxItem.get(Calendar.YEAR) * 100 + maxItem.get(Calendar.MONTH))) {

					item.add(Calendar.MONTH, 1);
					months.add((Calendar) item.clone());
				}
			}
			return months;
		}

		/**
		 * Builds the month list on first use. It returns 0, not -1, when no entry matches.
		 */
		public int getMonthPosition(int month, int year) {
			if (months == null) {
				getMonthsList();
			}
			for (int i = 0; i < months.size(); i++) {
				Calendar item = months.get(i);
				if (item.get(Calendar.MONTH) == month && item.get(Calendar.YEAR) == year) {
					return i;
				}
			}
			return  0;
		}

		/**
		 * Returns copies of the days that fall in the given year and zero-based month, in the
		 * order they were added.
		 */
		public List<Calendar> getItems(int year, int month) {
			List<Calendar> itemsInMonth = new ArrayList<Calendar>();
			for (Calendar item : calendarItems) {			

				if (year == item.get(Calendar.YEAR) && month == item.get(Calendar.MONTH)) {
					itemsInMonth.add((Calendar) item.clone());
				}
			}
			return itemsInMonth;
		}
		
		/**
		 * Same match as getItems but returns day-of-month numbers, with duplicates kept if a day
		 * was added twice.
		 */
		public List<Integer> getDays(int year, int month) {
			List<Integer> daysInMonth = new ArrayList<Integer>();
			for (Calendar item : calendarItems) {
				
				if (year == item.get(Calendar.YEAR) && month == item.get(Calendar.MONTH)) {
					daysInMonth.add(item.get(Calendar.DAY_OF_MONTH));
				}
			}
			return daysInMonth;
		}
	}

	@Override
	public void onLoadGroupFinished(Loader<Object> loader, Object data) {
		// Results that arrive after the fragment is detached, or null data, are dropped.
		if (!isAdded() || data == null) {
			return;
		}
		switch (loader.getId()) {
			case R.id.loader_pvr_list:
				RecordingsList mRecordingsList = (RecordingsList) data;
				CalendarItemList calendarItemList = new CalendarItemList();
				for (MovieEntity entity : mRecordingsList.getEntities(true)) {
					// startTimestamp is used as epoch milliseconds; each recording adds its start
					// day.
					Date d = new Date(entity.startTimestamp);
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					calendarItemList.addItem(c);
				}
				
		        // Also adds a few fixed past dates to the list
				Calendar item = Calendar.getInstance();
		        // Steps back 10 days six times (10, 20 … 60 days ago) and then a further 100 days
		        // (160 days ago), so the month range reaches back at least that far.
		        for (int i = 0; i < 6; ++i) {
		        	item.add(Calendar.DATE, -10);
		        	calendarItemList.addItem(item);
		        }
		        item.add(Calendar.DATE, -100);
		        calendarItemList.addItem(item);
				
		        
				initCalendarItems(calendarItemList);
				break;
		}
	}

	@Override
	public void onLoaderGroupReset(Loader<Object> loader) {

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("selectedDate", mSelectedDate);
		outState.putBoolean("showRecordings", mShowRecordings);
		outState.putInt("tag", mTag);
		super.onSaveInstanceState(outState);
	}
}
