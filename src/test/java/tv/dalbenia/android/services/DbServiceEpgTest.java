/*
 * Checks DbService's EPG day handling on an in-memory programme table. setUp fixes the day start
 * at 22:00 on 28 February 2027, so the EPG day crosses a month end. The store helper writes one
 * programme of channel dal1 under a given date string. Each test then reads the table back through
 * isProgramForDay, truncateProgram, getProgramsListForChannel, getEmptyCells or getTrailerRow.
 * Timestamps go in as seconds and come back in milliseconds.
 */
package tv.dalbenia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.text.format.Time;

import eu.inmite.android.fw.SL;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.model.ProgramColumns;

/**
 * The EPG day of the database: a day is stored under the date after its start (22:00 of the day
 * before), and the gaps of a channel's row are filled with empty (or locked) blocks of two hours.
 */
@RunWith(RobolectricTestRunner.class)
public class DbServiceEpgTest {

	/**
	 * One hour in milliseconds, since it is added to values from Time.toMillis.
	 */
	private static final long H = DbService.ONE_HOUR;

	private DbService mDb;
	/** 22:00 on 28 February 2027: the start of the EPG day of 1 March. */
	private Time mStart;

	@Before
	public void setUp() {
		mDb = SL.get(RuntimeEnvironment.getApplication(), DbService.class);
		mStart = new Time();
		// Time.set takes second, minute, hour, day, month and year, with months counted from 0. So
		// 1 is February, and 2027 has no 29 February.
		mStart.set(0, 0, 22, 28, 1, 2027);
		mStart.normalize(true);
	}

	private void store(String date, int epgId, long start, long end) {
		ContentValues cv = new ContentValues();
		cv.put(ProgramColumns.date.toString(), date);
		cv.put(ProgramColumns.channelKey.toString(), "dal1");
		cv.put(ProgramColumns.epgId.toString(), epgId);
		cv.put(ProgramColumns.name.toString(), "P" + epgId);
		// The table holds seconds; the entities read back carry milliseconds, as the tests compare
		// them with toMillis values.
		cv.put(ProgramColumns.startTimestamp.toString(), start / 1000);
		cv.put(ProgramColumns.endTimestamp.toString(), end / 1000);
		mDb.addNewProgramItem(cv);
	}

	@Test
	public void aDayIsStoredUnderTheDateAfterItsStartAlsoAtTheEndOfAMonth() {
		long s = mStart.toMillis(true);
		assertFalse(mDb.isProgramForDay(mStart, "dal1"));
		store("2027-03-01", 1, s, s + H);
		assertTrue(mDb.isProgramForDay(mStart, "dal1"));
		assertFalse(mDb.isProgramForDay(mStart, "news24"));

		// Truncating with the day start, 28 February, leaves the row stored under 2027-03-01.
		// Truncating with 29 February, which normalize turns into 1 March, removes it. So
		// truncateProgram takes the calendar date of the stored day, while isProgramForDay takes
		// the day's start.
		mDb.truncateProgram(mStart, "dal1");
		assertTrue(mDb.isProgramForDay(mStart, "dal1"));
		Time day = new Time(mStart);
		day.monthDay++;
		day.normalize(true);
		mDb.truncateProgram(day, "dal1");
		assertFalse(mDb.isProgramForDay(mStart, "dal1"));
	}

	@Test
	public void gapsOfMoreThanAnHourAndTheDaysEndsAreFilledWithTwoHourBlocks() {
		long s = mStart.toMillis(true);
		// 22:00 + 3 h to +4 h, a gap of half an hour, +4.5 h to +5 h, a gap of 5 h, +10 h to +11 h
		store("2027-03-01", 1, s + 3 * H, s + 4 * H);
		store("2027-03-01", 2, s + 4 * H + H / 2, s + 5 * H);
		store("2027-03-01", 3, s + 10 * H, s + 11 * H);
		// another day's programme stays out
		store("2027-03-02", 4, s + 24 * H, s + 25 * H);

		// Only rows under the date string 2027-03-01 come back, so programme 4, stored under
		// 2027-03-02, is absent.
		List<MovieEntity> row = mDb.getProgramsListForChannel("2027-03-01", "dal1", false, false, true, mStart);
		StringBuilder shown = new StringBuilder();
		// Encodes each entry as epgId@start-end, with times in half hours from 22:00. For example,
		// programme 2 at +4.5 h to +5 h becomes 2@9-10.
		for (MovieEntity me : row) {
			shown.append(me.epgId).append('@').append((me.startTimestamp - s) / (H / 2)).append('-')
					.append((me.endTimestamp - s) / (H / 2)).append(' ');
		}
		// in half hours from 22:00: leading 3 h as 2 h + 1 h, no block in the half hour gap, the 5 h
		// gap as 2 h + 2 h + 1 h, the rest to the day's end (33 h) as 2 h blocks and a shorter last one
		assertEquals("-1@0-4 -3@4-6 1@6-8 2@9-10 -1@10-14 -3@14-18 -3@18-20 3@20-22 "
				+ "-1@22-26 -3@26-30 -3@30-34 -3@34-38 -3@38-42 -3@42-46 -3@46-50 -3@50-54 -3@54-58 -3@58-62 -3@62-65 ",
				shown.toString());
		// Every gap starts with a -1 block titled like this, and its further blocks are -3. For
		// example, the 5 h gap runs from half hour 10 to 20 and gives -1@10-14, -3@14-18 and
		// -3@18-20.
		assertEquals("No program information", row.get(0).title);
		assertEquals("", row.get(1).title);
	}

	@Test
	public void aLockedChannelsRowIsLockedBlocksOverTheWholeDay() {
		long s = mStart.toMillis(true);
		store("2027-03-01", 1, s + 3 * H, s + 4 * H);
		List<MovieEntity> row = mDb.getProgramsListForChannel("2027-03-01", "dal1", true, false, true, mStart);
		// The row of a locked channel holds 17 entries: a -1 block first, then -5 blocks titled
		// Locked channel, with the last ending exactly ONE_EPG_DAY after the start.
		assertEquals(17, row.size());
		assertEquals(-1, (int) row.get(0).epgId);
		assertEquals(-5, (int) row.get(1).epgId);
		assertEquals("Locked channel", row.get(1).title);
		assertEquals(s + DbService.ONE_EPG_DAY, (long) row.get(16).endTimestamp);
		// a gap of an hour or less gets no block
		assertTrue(mDb.getEmptyCells(s, s + H, "dal1", false, false).isEmpty());
	}

	@Test
	public void aTrailerChannelsRowIsTwoHourTrailerBlocksOverTheDay() {
		// The trailer row needs no stored programmes: 17 blocks of two hours each, all with epgId
		// -4 and titled Trailers, starting at the day start.
		List<MovieEntity> row = mDb.getTrailerRow("dal1", mStart);
		assertEquals(17, row.size());
		for (MovieEntity me : row) {
			assertEquals(-4, (int) me.epgId);
			assertEquals(2 * H, me.endTimestamp - me.startTimestamp);
		}
		assertEquals("Trailers", row.get(0).title);
		assertEquals(mStart.toMillis(true), (long) row.get(0).startTimestamp);
	}
}
