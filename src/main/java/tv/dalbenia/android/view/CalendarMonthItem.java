/*
 * Shows one month of a calendar: a month-name header above a grid of day cells, or a no-recordings
 * message when the month has no days. setData looks its child views up by id, so it must run after
 * the layout children exist. It stores the month and days, builds a GridCellAdapter and lays the
 * adapter's cell views out in rows of seven inside calendarContainer. Cell size comes from the
 * display width of the hosting ProjectBaseActivity, capped by a dimension resource. A calendar
 * item click rebuilds the grid from the same adapter.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.utils.UIUtils;

import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridCellAdapter;
import tv.dalbenia.android.adapter.GridCellAdapter.CalendarItemClickListener;

public class CalendarMonthItem extends LinearLayout implements GridCellAdapter.CalendarItemClickListener
{

	private TextView currentMonth;
	private LinearLayout calendarContainer;
	private TextView noRecordings;
	private GridCellAdapter adapter;
	private List<Integer> days;
	private int month;
	private int year;

	public CalendarMonthItem(Context context)
	{
		super(context);
	}

	public CalendarMonthItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CalendarMonthItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private CalendarItemClickListener calendarItemClickListener;

	public void setCalendarItemClickListener(CalendarItemClickListener calendarItemClickListener) {
		this.calendarItemClickListener = calendarItemClickListener;
	}

	public void setData(int year, int monthIdx, List<Integer> days, String selectedItem)
	{
		this.currentMonth = (TextView) findViewById(R.id.currentMonth);
		this.calendarContainer = (LinearLayout) findViewById(R.id.calendarContainer);
		this.noRecordings = (TextView) findViewById(R.id.calendarNoRecordings);
		// monthIdx is zero-based and month is one-based: monthIdx 0 gives month 1, which getMonth
		// maps back to array index 0.
		this.month = monthIdx + 1;
		this.year = year;

		this.days = days;
		setMonthText();

		// A null or empty day list creates no adapter; it only hides calendarContainer and leaves
		// any rows from an earlier call inside it.
		if(days != null && days.size() > 0)
		{
			adapter = new GridCellAdapter(getContext(), this.days, this.month, this.year, selectedItem);
			// The adapter gets the listener set from outside, not this view, and only at this
			// point, so setCalendarItemClickListener has to be called before setData for the new
			// adapter to receive it.
			adapter.setCalendarItemClickListener(calendarItemClickListener);
			setGridCellAdapterToDate();

			this.calendarContainer.setVisibility(View.VISIBLE);
			this.noRecordings.setVisibility(View.GONE);
		}
		else
		{
			this.calendarContainer.setVisibility(View.GONE);
			this.noRecordings.setVisibility(View.VISIBLE);
		}
	}

	private void setMonthText()
	{
		this.currentMonth.setText(getMonth(month));
	}

	private void setGridCellAdapterToDate()
	{
		this.calendarContainer.removeAllViews();

		LinearLayout row = new LinearLayout(getContext());
		int cellSize = getCellSize();
		// All cells share this one LayoutParams object, so each cell is a square of cellSize with
		// the same margin on every side.
		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(cellSize,cellSize);
		int margins = (int)getResources().getDimension(R.dimen.calendar_cell_margin);
		childParams.setMargins(margins,margins,margins,margins);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// A new horizontal row starts at every seventh cell: 31 cells give rows of 7, 7, 7, 7
			// and 3. The row made before the loop is replaced at index 0 and is never added.
			if(i % 7 == 0)
			{
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				this.calendarContainer.addView(row);
			}
			View child = adapter.getView(i);
			child.setClickable(true);
			child.setFocusable(true);
			child.setLayoutParams(childParams);
			row.addView(child);
		}
	}

	private int getCellSize() {
		int maxCellSize = (int)getResources().getDimension(R.dimen.calendar_cell_max_size);
		int cellMargins = (int) (2 * getResources().getDimension(R.dimen.calendar_cell_margin));
		int rowPadding = (int) UIUtils.convertDpToPixel(20,getContext());
		// Seven cells share the display width minus 20dp of row padding, and each then loses its
		// two margins. For example, 1080 px with 60 px padding and 4 px margins gives 1020 / 7 =
		// 145, minus 8, so 137 before the cap.
		int cellSize = (getDisplayWidth() - rowPadding) / 7 - cellMargins;
		return (cellSize > maxCellSize) ? maxCellSize : cellSize;
	}

	/**
	 * Returns the name of the given month.
	 * @param mm month number, starting at 1
	 */
	public String getMonth(int mm)
	{
		return getResources().getStringArray(R.array.months_in_year)[mm - 1];
	}

	@Override
	public void onCalendarItemClick(String name) {
		setGridCellAdapterToDate();
	}

	private int getDisplayWidth()
	{
		Display display = ((ProjectBaseActivity) getContext()).getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		return displaySize.x;
	}
}
