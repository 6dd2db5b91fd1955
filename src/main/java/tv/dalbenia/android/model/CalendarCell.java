package tv.dalbenia.android.model;

import android.text.format.Time;

/**
 * Data class representing one Calendar Cell at CalendarGridView.
 * 
 */
public class CalendarCell {

    /**
     * Constants.
     */
    public static final int TYPE_UNDEFINED = -1;
    /**
     * TYPE_CURRENT is also what the no-argument constructor assigns.
     */
    public static final int TYPE_CURRENT = 0;
    public static final int TYPE_CLICKABLE = 1;
    public static final int TYPE_UNCLICKABLE = 2;
    public static final int TYPE_ANOTHER_MONTH = 3;
    public static final int TYPE_DAYS_IN_WEEK = 4;

    /**
     * Cell data.
     */
    private int type;
    private String name;
    /**
     * -1 means no date set; only the type and name constructor leaves these values.
     */
    private int year = -1;
    private int month = -1;
    private int dayInMonth = -1;

    /**
     * Default constructor with current date.
     */
    public CalendarCell() {
        Time today = new Time();
        today.setToNow();
        year = today.year;
        month = today.month;
        dayInMonth = today.monthDay;
        // The name is the day number as text, e.g. "7".
        name = String.valueOf(today.monthDay);
        type = TYPE_CURRENT;
    }

    /**
     * Constructor with setting type and name.
     * 
     * @param type
     *            cell type
     * @param name
     *            cell name
     */
    public CalendarCell(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Constructor with setting type, name and year, month and day.
     * 
     * @param type
     *            cell type
     * @param name
     *            cell name
     * @param year
     *            year
     * @param month
     *            month
     * @param dayInMonth
     *            day
     */
    public CalendarCell(int type, String name, int year, int month, int dayInMonth) {
        this.type = type;
        this.name = name;
        this.year = year;
        this.month = month;
        this.dayInMonth = dayInMonth;
    }

    /**
     * Constructor with setting type and name and year, month and day name is
     * set on the same value as day.
     * 
     * @param type
     *            cell type
     * @param year
     *            year
     * @param month
     *            month
     * @param dayInMonth
     *            day
     */
    public CalendarCell(int type, int year, int month, int dayInMonth) {
        this.type = type;
        this.name = String.valueOf(dayInMonth);
        this.year = year;
        this.month = month;
        this.dayInMonth = dayInMonth;
    }

    /**
     * Sets the type of CalendarCell.
     * 
     * @param type
     *            cell type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns type of CalendarCell.
     * 
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the name of CalendarCell.
     * 
     * @param name
     *            cell name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns name of CalendarCell.
     * 
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the day of month.
     * 
     * @param dayInMOnth
     *            day
     */
    public void setDayInMOnth(int dayInMOnth) {
        this.dayInMonth = dayInMOnth;
    }

    /**
     * Returns day of month.
     * 
     * @return day
     */
    public int getDayInMonth() {
        return dayInMonth;
    }

    /**
     * Sets the month.
     * 
     * @param month
     *            month
     */
    public void setMonth(int month) {
        // TODO java.util.Calendar uses 0/1 as base
        this.month = month;
    }

    /**
     * Returns month.
     * 
     * @return month
     */
    public int getMonth() {
        return month;
    }

    /**
     * Sets the year.
     * 
     * @param year
     */
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Returns year.
     * 
     * @return year
     */
    public int getYear() {
        return year;
    }

    /**
     * Sets date in String format.
     * ISO date is used as the string format (e.g. "yyyy-MM-dd").
     * Warning: there is no test on date format, it is just default choice.
     * 
     * @param date date in String format
     */
    public void setDateAsString(String date){
      // Expects at least three '-' separated numeric parts; fewer parts throw
      // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
      String[] arr = date.split("-");
      year = Integer.valueOf(arr[0]);
      month = Integer.valueOf(arr[1]);
      dayInMonth = Integer.valueOf(arr[2]);
    }
    
    /**
     * Returns date as a String.
     * 
     * @return date as a String
     */
    public String getDateString() {
        // Not zero-padded, e.g. 2014, 3, 7 gives "2014-3-7", so the result need not match the
        // input of setDateAsString.
        return year + "-" + month + "-" + dayInMonth;
    }

    /**
     * Returns date as an integer in the format [YYYYMMDD].
     * 
     * @return date as an int
     */
    public int getDateInt() {
        // Sorts correctly only while month and day are below 100, e.g. 2014, 3, 7 gives 20140307;
        // with the -1 defaults it gives -10101.
        return year * 10000 + month * 100 + dayInMonth;
    }

}
