/*
 * Builds a flat list of calendar cells for one month, once, in the constructor, and hands them out
 * one per position to a seven-column grid. printMonth fills the list in display order: seven
 * weekday-name headers, then the tail of the previous month, then every day of the requested month
 * tagged as today, with EPG or without, then the head of the next month until the last row is
 * full. getView inflates a fresh TextView for each position and styles it by cell type. Only today
 * and EPG days get this adapter as click handler, and onClick passes the cell's date string, kept
 * in the view tag, to the listener set through setCalendarItemClickListener.
 */
package tv.dalbenia.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import tv.dalbenia.android.R;
import tv.dalbenia.android.model.CalendarCell;

public class GridCellAdapter implements View.OnClickListener {
    private final List<CalendarCell> calendarCells;

    private static final int DAY_OFFSET = 1;

    private final String[] weekdays;
    private final String mSelectedDate;

    private int daysInMonth;

    private int currentDayOfMonth;
    private int currentWeekDay;
    private TextView gridcell;
    private CalendarItemClickListener calendarItemClickListener;
    private final Context mContext;

    /**
     * month is 1-based, since printMonth subtracts one, and daysWithEpg holds day-of-month numbers
     * of that month. The cell list is only filled here, so showing a different month takes a new
     * adapter.
     */
    public GridCellAdapter(Context context, List<Integer> daysWithEpg, int month, int year, String selectedDate) {
        super();
        mContext = context;
        calendarCells = new ArrayList<CalendarCell>();
        mSelectedDate = selectedDate;

        final DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays leaves slot 0 unused and holds Sunday to Saturday at 1 to 7, so copying
        // 1..7 gives seven names with Sunday at index 0.
        weekdays = Arrays.copyOfRange(symbols.getShortWeekdays(), 1, 8);

        Calendar calendar = Calendar.getInstance();
        // Today's day of month is captured once here and printMonth compares against it, while
        // getCurrentMonth reads the month again on each call.
        setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
        setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        printMonth(daysWithEpg, month, year);
    }

    /**
     * month is 0-based, as Calendar expects. Setting day 1 first makes getActualMaximum report
     * that month's length, e.g. month 1 of 2024 gives 29.
     */
    private int getNumberOfDaysOfMonth(int month, int year) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(year, month, 1);
        final int lastDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return lastDate;
    }

    @Override
    public void onClick(View view) {
        // The tag is the cell's date string, stored by setViewClickListener, which only today and
        // EPG cells go through.
        final String date_month_year = (String) view.getTag();
        calendarItemClickListener.onCalendarItemClick(date_month_year);
    }

    public CalendarCell getItem(int position) {
        return calendarCells.get(position);
    }

    public int getCount() {
        return calendarCells.size();
    }

    // Cell types: 0 current day, 1 day with EPG, 2 day without EPG, 3 day of another month, 4 week day name
    private void printMonth(List<Integer> daysWithEpg, int month, int year) {
        int daysInPrevMonth = 0;
        int trailingSpaces = 0;
        int dayNumber;
        int prevMonth = 0;
        int nextMonth = 0;
        int nextYear = year;
        int prevYear = year;

        // Converts the 1-based month argument to Calendar's 0-based index, and every month value
        // below uses that index.
        int currentMonth = month - 1;
        daysInMonth = getNumberOfDaysOfMonth(currentMonth, year);

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int currentFirstDayOfWeek = calendar.getFirstDayOfWeek();
        GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
        // In a Sunday-first locale this is the 1st itself; in a Monday-first locale it is day 0,
        // which the lenient calendar rolls to the last day of the previous month. Because of this
        // shift, DAY_OF_WEEK - 1 below equals the number of blank columns before the 1st.
        cal.set(year, currentMonth, 1 + (1 - currentFirstDayOfWeek));

            //Calculate previous and next month
            if (currentMonth == 11) {
                // December wraps forward: month 12 of 2023 gives previous index 10 of 2023 and
                // next index 0 of 2024.
                prevMonth = currentMonth - 1;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth, year);
                nextMonth = 0;
                prevYear = year;
                nextYear = year + 1;
            } else if (currentMonth == 0) {
                // January wraps backward, so the previous month's length is taken from December of
                // year - 1.
                prevMonth = 11;
                prevYear = year - 1;
                nextYear = year;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth, prevYear);
                nextMonth = 1;
            } else {
                prevMonth = currentMonth - 1;
                nextMonth = currentMonth + 1;
                nextYear = year;
                prevYear = year;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth, prevYear);
            }

            //Compute how much to leave before the first day of the month.
            int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Example for a Monday-first locale and a month starting on Wednesday: cal points at
            // Tuesday (DAY_OF_WEEK 3), so 2 previous-month cells fill Monday and Tuesday. A
            // Sunday-first locale lands on Wednesday (4) and gives 3 cells.
            trailingSpaces = currentWeekDay;

            //Add first week days name to calendar
        for (int i = 0; i < 7; i++) {
            // Rotates the Sunday-based names to start at the locale's first weekday: with Monday
            // (2), i = 0 reads index 1, Monday, and i = 6 wraps to index 0, Sunday.
            final String originalDayInWeekName = weekdays[(i + currentFirstDayOfWeek - 1) % weekdays.length];
            // Normalises case to one leading capital, so 'MON' and 'mon' both become 'Mon'.
            final String dayInWeekName = originalDayInWeekName.substring(0,1).toUpperCase() + originalDayInWeekName.substring(1).toLowerCase();
            calendarCells.add(new CalendarCell(CalendarCell.TYPE_DAYS_IN_WEEK, dayInWeekName));
            }

            //Trailing days of previous month
            for (int i = 0; i < trailingSpaces; ++i) {
                // Counts up to the previous month's last day: with 30 days and 2 blank columns the
                // cells are 29 and 30.
                calendarCells.add(new CalendarCell(CalendarCell.TYPE_ANOTHER_MONTH,
                                                   prevYear,
                                                   prevMonth,
                                                   (daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i));
            }

            //Add days of month
            for (dayNumber = 1; dayNumber <= daysInMonth; ++dayNumber) {
                // Today is matched by the day of month taken at construction and the month taken
                // now. A today cell gets TYPE_CURRENT even if that day has no EPG.
                if (dayNumber == getCurrentDayOfMonth() && currentMonth == getCurrentMonth()) {
                    calendarCells.add(new CalendarCell(CalendarCell.TYPE_CURRENT, year, currentMonth, dayNumber));
                } else if (daysWithEpg.contains(dayNumber)) {
                    // Only days listed in daysWithEpg become clickable. contains compares boxed
                    // Integers, so duplicate entries change nothing.
                    calendarCells.add(new CalendarCell(CalendarCell.TYPE_CLICKABLE, year, currentMonth, dayNumber));
                } else {
                    calendarCells.add(new CalendarCell(CalendarCell.TYPE_UNCLICKABLE, year, currentMonth, dayNumber));
                }
            }

            //Leading space of next month
            for (dayNumber = 0; dayNumber < (calendarCells.size() % 7); ++dayNumber) {
                // The bound is re-read as cells are added. With r = size % 7 the loop adds 7 - r
                // cells and stops once the size reaches a multiple of seven: r = 3 adds days 1 to
                // 4, and r = 0 adds none.
                calendarCells.add(new CalendarCell(CalendarCell.TYPE_ANOTHER_MONTH,
                                                   nextYear,
                                                   nextMonth,
                                                   dayNumber + DAY_OFFSET));
            }
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new view on every call without reuse and keeps it in the gridcell field, which
     * setViewClickListener writes to. The cell type picks the colours, alpha and background.
     */
    public View getView(int position) {
        View row;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(R.layout.calendar_day_gridcell, null, false);
        gridcell = (TextView) row;
        final CalendarCell calendarCell = calendarCells.get(position);

        gridcell.setText(calendarCell.getName());
        if (calendarCell.getType() == CalendarCell.TYPE_DAYS_IN_WEEK) {
            gridcell.setTextColor(mContext.getResources().getColor(R.color.text_color_gray_light));
            gridcell.setAlpha(0.7f);
        } else if (calendarCell.getType() == CalendarCell.TYPE_ANOTHER_MONTH) {
            gridcell.setTextColor(mContext.getResources().getColor(R.color.text_color_gray_dark));
            gridcell.setAlpha(0.4f);
        } else if (calendarCell.getType() == CalendarCell.TYPE_UNCLICKABLE) {
            gridcell.setTextColor(mContext.getResources().getColor(R.color.text_color_gray_dark));
            gridcell.setBackgroundColor(Color.TRANSPARENT);
        } else if (calendarCell.getType() == CalendarCell.TYPE_CLICKABLE) {
            // A colour state list lets the text colour change with the view's state.
            gridcell.setTextColor(mContext.getResources().getColorStateList(R.color.color_brand_to_white));
            gridcell.setBackgroundResource(R.drawable.calendar_cell_bg);
            setViewClickListener(gridcell, calendarCell);
            setCalendarItemClickListener(calendarItemClickListener);
        } else if (calendarCell.getType() == CalendarCell.TYPE_CURRENT) {
            // The background is set before setViewClickListener, so a today cell that is also the
            // selected date ends up with the pressed background.
            gridcell.setBackgroundResource(R.drawable.calendar_cell_current_bg);
            gridcell.setTextColor(mContext.getResources().getColorStateList(R.color.color_brand_to_white));
            setViewClickListener(gridcell, calendarCell);
            setCalendarItemClickListener(calendarItemClickListener);
        }
        return gridcell;
    }

    /**
     * @return The day of month.
     */
    public int getCurrentDayOfMonth() {
        return currentDayOfMonth;
    }

    /**
     * Read from a new Calendar on each call, 0-based like currentMonth in printMonth.
     */
    public int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    private void setCurrentDayOfMonth(int currentDayOfMonth) {
        this.currentDayOfMonth = currentDayOfMonth;
    }

    public void setCurrentWeekDay(int currentWeekDay) {
        this.currentWeekDay = currentWeekDay;
    }

    public int getCurrentWeekDay() {
        return currentWeekDay;
    }

    /**
     * Styles the gridcell field rather than the cell parameter, and both are the same view in
     * getView's calls. The date match ignores case and overrides the background and text colour
     * set by the type.
     */
    private void setViewClickListener(View cell, CalendarCell calendarCell) {
        gridcell.setTag(calendarCell.getDateString());
        gridcell.setOnClickListener(this);
        if (mSelectedDate != null && mSelectedDate.equalsIgnoreCase(calendarCell.getDateString())){
            gridcell.setBackgroundResource(R.drawable.calendar_cell_bg_pressed);
            gridcell.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
        }
    }

    public void setCalendarItemClickListener(CalendarItemClickListener calendarItemClickListener) {
        this.calendarItemClickListener = calendarItemClickListener;
    }

    /**
     * Receives the date string of a tapped cell, as produced by CalendarCell.getDateString.
     */
    public interface CalendarItemClickListener {
        public void onCalendarItemClick(String date);
    }
}
