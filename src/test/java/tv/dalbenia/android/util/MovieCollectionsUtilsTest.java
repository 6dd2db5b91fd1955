/*
 * Checks the orders MovieCollectionsUtils gives: ascending by start time, and by creation time in
 * either direction, with entities that have no creation time always last. The helpers build
 * entities titled a, b, c… from the given times, and print the resulting order as a list of
 * titles.
 */
package tv.dalbenia.android.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.dalbenia.android.api.model.MovieEntity;

/**
 * The orders the merged lists get: reminders by start, bookmarks newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieCollectionsUtilsTest {

	@Test
	public void remindersComeInTheOrderOfTheirStart() {
		// Starts are a=300, b=100 and c=200, so ascending order gives b, c, a.
		List<MovieEntity> items = items(new Long[]{300L, 100L, 200L}, null);
		MovieCollectionsUtils.sortByStartTimestamp(items);
		assertEquals("[b, c, a]", titles(items));
	}

	@Test
	public void itemsWithoutACreationTimeGoLastEitherWay() {
		// Created times are a=null, b=100, c=300 and d=200. Descending order gives c, d, b, with a
		// last, and the sort leaves a's null as 0.
		List<MovieEntity> items = items(null, new Long[]{null, 100L, 300L, 200L});
		MovieCollectionsUtils.sortByCreatedTimestampDesc(items);
		assertEquals("[c, d, b, a]", titles(items));
		assertEquals(Long.valueOf(0), items.get(3).createdTimestamp);

		items = items(null, new Long[]{null, 300L, 100L});
		// Here a=null, b=300 and c=100. Ascending order gives c, b, and a still goes last.
		MovieCollectionsUtils.sortByCreatedTimestampAsc(items);
		assertEquals("[c, b, a]", titles(items));
	}

	/** Entities a, b, c... with the start or creation times. */
	private static List<MovieEntity> items(Long[] starts, Long[] created) {
		List<MovieEntity> items = new ArrayList<MovieEntity>();
		// The count comes from starts when given, else from created; the field whose array is
		// absent stays null.
		for (int i = 0; i < (starts != null ? starts.length : created.length); i++) {
			MovieEntity e = new MovieEntity();
			e.title = String.valueOf((char) ('a' + i));
			e.startTimestamp = starts != null ? starts[i] : null;
			e.createdTimestamp = created != null ? created[i] : null;
			items.add(e);
		}
		return items;
	}

	private static String titles(List<MovieEntity> items) {
		String[] titles = new String[items.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = items.get(i).title;
		}
		// Gives the form "[b, c, a]" that the assertions compare against.
		return Arrays.toString(titles);
	}
}
