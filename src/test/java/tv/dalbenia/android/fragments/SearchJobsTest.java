/*
 * Drives the search screen of the launched app on Robolectric, as a user would. Every test starts
 * through openSearch, which launches AppRun, waits for the home screen and opens the search
 * section from the menu. The tests then type into the action bar's search field, click facets and
 * calendar days, and poll the shown texts or the action bar's count until the app's answer
 * arrives. The last test instead calls ServerApiService.getSearchResult and the SearchFragment and
 * SearchRefineFragment methods directly, to check what goes into the query. All helpers read mRun,
 * so none of them may run before openSearch has set it.
 */
package tv.dalbenia.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.dalbenia.android.AppRun.find;

import android.os.Message;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import eu.inmite.android.fw.SL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.view.FacetContainer;

/**
 * Search jobs from the start on the backend stand-in: search by text, refine with facets, links
 * of a detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class SearchJobsTest {

	/**
	 * Set by openSearch; it stays null when a test fails before AppRun.start returns.
	 */
	private AppRun mRun;

	@After
	public void tearDown() {
		// Skipped when start never ran. Otherwise stop waits for the app's background work and
		// then frees the backend's port for the next test.
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void searchByTextShowsTheResultsWithTheirCountAndOpensADetail() throws Exception {
		openSearch();
		// The search runs on the app's own threads and timing, so every check after typing polls
		// through waitShown instead of reading at once.
		type("a");
		waitShown("2,420 results");
		assertTrue(mRun.shows("The Quiet Harbour"));
		// the grid holds the first 200; at its end a footer tells so
		GridView grid = (GridView) mRun.activity.findViewById(R.id.grid);
		// The adapter holds 200 items while the total is 2420, so the grid is capped below the
		// count the action bar shows.
		assertEquals(200, grid.getAdapter().getCount());
		// Selecting the last of the 200 positions scrolls the grid to its end, where the footer is
		// laid out and shown.
		grid.setSelection(199);
		waitShown("Showing the first 200 of 2420 results. Refine the search to see more.");

		// an empty text asks for one
		type("");
		waitShown("Type what to search for.");
		assertFalse(mRun.shows("The Quiet Harbour"));

		type("harbour");
		waitShown("Harbour Street");
		// Scrolls back to the top and lets 200 ms of layout run, so that the grid's child 0 is the
		// first result when it is clicked.
		grid.setSelection(0);
		mRun.run(200);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitShown("A ferry captain returns to the island she left.");
	}

	@Test
	public void aPersonOrGenreLinkOfADetailOpensSearchOrTheGenre() throws Exception {
		openSearch();
		type("quiet harbour");
		waitShown("1 results");
		GridView grid = (GridView) mRun.activity.findViewById(R.id.grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitShown("A ferry captain returns to the island she left.");

		// Calls the cast link's span directly. The search it opens must show the person's name, a
		// single result, and no open detail.
		clickLink(R.id.movieCast, "Ilse Varga");
		waitShown("Ilse Varga");
		waitShown("1 results");
		assertTrue(mRun.shows("The Quiet Harbour"));
		assertFalse(main().isDetailOpened());

		// Looked up again after the search was reopened from the link, since the grid in view may
		// be a new instance.
		grid = (GridView) mRun.activity.findViewById(R.id.grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitShown("A ferry captain returns to the island she left.");
		clickLink(R.id.movieGenres, "Drama");
		// Both parts are polled together: the genres screen must be current in the activity, and
		// the detail must be closed.
		assertTrue(mRun.waitFor(() -> main().getCurrentFragmentByTag() instanceof GenresFragment && !main().isDetailOpened(),
				10000));
		waitShown("Drama");
	}

	@Test
	public void refineWithFacetsFollowsEachChangeAndResetClearsThem() throws Exception {
		openSearch();
		type("an");
		waitShown("714 results");
		mRun.activity.findViewById(R.id.menuFilter).performClick();
		waitShown("GENRE");

		// The count before any facet, which the unchecks below must restore.
		int all = resultCount();
		pick("genre", "1");
		// the dramas among the text's results, not the catalogue's 123
		int drama = resultCount();
		assertEquals(63, drama);
		// Each pick toggles its value. Checking VOD narrows 63 to 3, the second pick unchecks it,
		// and unchecking the genre returns to the text's full count.
		pick("type", "VOD");
		assertEquals(3, resultCount());
		pick("type", "VOD");
		assertEquals(drama, resultCount());
		pick("genre", "1");
		assertEquals(all, resultCount());
		pick("channel", "dal1");
		int channel = resultCount();

		facet("from").performClick();
		waitShown("Now");
		mRun.activity.findViewById(R.id.calendar_now_btn).performClick();
		// changedCount returns once the count differs from the channel's count, so the assertion
		// below sees the narrowed value.
		int fromNow = changedCount(channel);
		assertTrue(fromNow < channel);
		facet("to").performClick();
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH is zero-based and nothing is padded, so March gives month 2 and a
		// single-digit day has no leading zero. The string has to match the tag of a day view
		// exactly.
		String day = today.get(Calendar.YEAR) + "-" + today.get(Calendar.MONTH) + "-" + today.get(Calendar.DAY_OF_MONTH);
		// The calendar's day views come after the "to" facet's click, so the test waits for the
		// tagged view before clicking it.
		assertTrue(mRun.waitFor(() -> mRun.activity.findViewById(R.id.calendar_container).findViewWithTag(day) != null, 10000));
		mRun.activity.findViewById(R.id.calendar_container).findViewWithTag(day).performClick();
		int toToday = changedCount(fromNow);
		assertTrue(toToday < fromNow);
		// In layout order, the "from" facet's label and value come right before the "to" label, so
		// its value reads Now.
		assertTrue(mRun.shownTexts().toString().contains("FROM, Now, TO"));

		// a swipe to the right closes the filter panel (once drawn)
		View facets = mRun.activity.findViewById(R.id.facets);
		swipeRight(facets);
		mRun.screenshot("target/search-facets-swiped.png");
		assertTrue(mRun.waitFor(() -> !facets.isShown(), 5000));
		assertTrue(mRun.shows("Filter"));

		// opened again, it stays in place when drawn
		mRun.activity.findViewById(R.id.menuFilter).performClick();
		// The screenshot draws the whole window between the two waits, so the panel's drawing code
		// runs while it is open.
		mRun.run(500);
		mRun.screenshot("target/search-facets-reopened.png");
		mRun.run(500);
		assertTrue(facets.isShown());

		mRun.activity.findViewById(R.id.menuReset).performClick();
		waitShown("Type what to search for.");
		// After the reset, the facets show their default value and the count view in the action
		// bar is hidden.
		waitShown("Any");
		assertFalse(mRun.activity.getActionBar().getCustomView().findViewById(R.id.items_count).isShown());
	}

	@Test
	public void theSearchQueryCarriesFacetsFlagsDatesAndAudience() throws Exception {
		openSearch();
		ServerApiService api = SL.get(mRun.activity, ServerApiService.class);
		AppSettingsService settings = SL.get(mRun.activity, AppSettingsService.class);

		// keys go with or without the "field." prefix; rating and start time only come from the flags
		HashMap<String, HashSet<String>> fields = new HashMap<>();
		fields.put("genre", values("1"));
		fields.put("field.type", values("VOD"));
		fields.put("year", values(""));
		fields.put("rating", values("[9 TO *]"));
		fields.put("startTimestamp", values("[0 TO 1]"));
		// Text null, the map above, both flags off, and the first 200 results. As in the facet
		// test, genre 1 with type VOD gives 3.
		MoviesListEntity result = api.getSearchResult(null, fields, false, false, 0, 200);
		assertEquals(3, result.totalCount);
		assertEquals(values("1"), result.getSelectedFacetFieldsValues().get("genre"));
		assertEquals(values("VOD"), result.getSelectedFacetFieldsValues().get("type"));
		assertFalse(result.getSelectedFacetFieldsValues().containsKey("year"));
		// The call removed these two keys from the caller's own map, not from a copy.
		assertFalse(fields.containsKey("rating") || fields.containsKey("startTimestamp"));

		// only new: VOD and archive from a year back; by rating: rated items, best first
		result = api.getSearchResult(null, null, true, false, 0, 200);
		assertEquals(values("VOD", "OPVR"), result.getSelectedFacetFieldsValues().get("type"));
		for (MovieEntity e : result.getEntities()) {
			// 366 days in milliseconds, 31,622,400,000, needs the long literal to avoid int
			// overflow.
			assertTrue(e.startTimestamp > System.currentTimeMillis() - 366L * 24 * 3600 * 1000);
		}
		assertTrue(result.totalCount < 13);
		result = api.getSearchResult(null, null, false, true, 0, 200);
		assertEquals(13, result.totalCount);
		for (int i = 1; i < result.getEntities().size(); i++) {
			assertTrue(result.getEntities().get(i - 1).rating >= result.getEntities().get(i).rating);
		}

		// locked, the listing audience goes with the query; unlocked, everything up to 18
		settings.setParentalAudienceLevel("OVER_12", "OVER_12");
		settings.setParentLockStatus(true, false);
		// With the lock on and the listing level at OVER_12, the same text finds nothing.
		// Unlocked, it finds something.
		assertEquals(0, api.getSearchResult("feature film", null, false, false, 0, 10).totalCount);
		settings.setParentLockStatus(false, false);
		assertTrue(api.getSearchResult("feature film", null, false, false, 0, 10).totalCount > 0);

		// the calendar's day: "from" at its start, "to" at its end
		SearchFragment search = (SearchFragment) main().getCurrentFragmentById();
		// In these messages, arg1 is the day offset from today and arg2 says which end to set.
		// Here "to" moves to tomorrow and "from" to two days back.
		search.handleMessage(Message.obtain(null, R.id.message_calendar_switch_day, 1, SearchFragment.REQUEST_TO));
		search.handleMessage(Message.obtain(null, R.id.message_calendar_switch_day, -2, SearchFragment.REQUEST_FROM));
		// getTo and getFrom hold milliseconds as text. Dividing by 1000 drops the milliseconds
		// that dayAt also drops.
		assertEquals(dayAt(1, 23, 59, 59), Long.parseLong(search.getTo()) / 1000);
		assertEquals(dayAt(-2, 0, 0, 0), Long.parseLong(search.getFrom()) / 1000);

		// the filter panel's range: an open start limits the types to guide and recordings; once a
		// start is picked, the user's own types are back, though the answer mixed the limit in
		SearchRefineFragment refine = (SearchRefineFragment) main().getFacetDashboardFragment();
		HashMap<String, HashSet<String>> selected = new HashMap<>();
		selected.put("type", values("VOD"));
		// The refine fragment keeps this map, and the assertions below read the same map after it
		// changes.
		refine.updateState(null, selected, 0);
		search.setFrom("*");
		refine.addFromToDates();
		assertEquals(values("[* TO " + search.getTo() + "]"), selected.get("field.startTimestamp"));
		assertEquals(values("npvr", "epg"), selected.get("field.type"));
		// Stands in for an answer that mixed the limit's types into the user's own selection.
		selected.get("type").addAll(values("npvr", "epg"));
		search.handleMessage(Message.obtain(null, R.id.message_calendar_switch_day, -2, SearchFragment.REQUEST_FROM));
		assertEquals(values("VOD"), selected.get("type"));
		assertFalse(selected.containsKey("field.type"));
		search.setFrom("*");
		search.setTo("*");
		refine.addFromToDates();
		// With both ends open, no range is added at all.
		assertFalse(selected.containsKey("field.startTimestamp"));
	}

	/** The time in seconds at the hour of the day so many days from today. */
	private static long dayAt(int days, int hour, int minute, int second) {
		Calendar day = Calendar.getInstance();
		// Uses the default time zone and moves by calendar days, then sets the clock fields.
		// Milliseconds are left as they are, and the division below drops them.
		day.add(Calendar.DAY_OF_MONTH, days);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		day.set(Calendar.SECOND, second);
		return day.getTimeInMillis() / 1000;
	}

	private static HashSet<String> values(String... values) {
		// A set, so assertions ignore order and duplicates. With no arguments it is empty.
		return new HashSet<>(Arrays.asList(values));
	}

	/** Taps the link in the text view. */
	private void clickLink(int textViewId, String link) {
		TextView view = (TextView) mRun.activity.findViewById(textViewId);
		Spanned text = (Spanned) view.getText();
		// Takes the first ClickableSpan over the link's characters and calls onClick directly,
		// with no touch events.
		int at = text.toString().indexOf(link);
		text.getSpans(at, at + link.length(), ClickableSpan.class)[0].onClick(view);
	}

	/** Drags a finger from the left to the right across the view's facet container. */
	private void swipeRight(View inside) {
		View container = inside;
		// Walks up the parents from the given view to the nearest FacetContainer, which receives
		// the gesture.
		while (!(container instanceof FacetContainer)) {
			container = (View) container.getParent();
		}
		// Every event shares the down time t, and its event time grows with x: thirteen moves from
		// x 100 to 700 in steps of 50, all at y 600, then the up at t + 800.
		long t = SystemClock.uptimeMillis();
		container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 600, 0));
		for (int x = 100; x <= 700; x += 50) {
			container.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 600, 0));
		}
		container.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 700, 600, 0));
	}

	/** Checks or unchecks the value in the facet's detail and waits for the new results. */
	private void pick(String facet, String value) throws Exception {
		facet(facet).performClick();
		// Read after the facet's detail opens and before the value's click, so changedCount waits
		// for the count that click produces.
		int before = resultCount();
		mRun.activity.findViewById(R.id.facetDetail).findViewWithTag(value).performClick();
		changedCount(before);
		// Goes back to the facet list, so the next pick or facet lookup finds its tag.
		mRun.activity.findViewById(R.id.back_to_filtres).performClick();
	}

	private int changedCount(final int before) throws Exception {
		// The wait's result is ignored. After 10 s it returns whatever count is shown, and the
		// caller's assertion catches an unchanged one.
		mRun.waitFor(() -> resultCount() != before, 10000);
		return resultCount();
	}

	/** The total count the action bar shows. */
	private int resultCount() {
		TextView count = (TextView) mRun.activity.getActionBar().getCustomView().findViewById(R.id.items_count);
		// Drops every non-digit, so "2,420 results" gives 2420. With no digits at all, parseInt
		// throws.
		return Integer.parseInt(count.getText().toString().replaceAll("[^0-9]", ""));
	}

	private View facet(String name) {
		return mRun.activity.findViewById(R.id.facets).findViewWithTag(name);
	}

	private void openSearch() throws Exception {
		mRun = AppRun.start();
		// The menu is used only after the home screen shows a row title.
		waitShown("New releases");
		mRun.menuRow("section_search").performClick();
		waitShown("Type what to search for.");
	}

	private void type(String text) {
		((EditText) mRun.activity.getActionBar().getCustomView().findViewById(R.id.searchField)).setText(text);
	}

	private void waitShown(final String text) throws Exception {
		// The failure message lists every shown text, to show what appeared instead.
		assertTrue(text + " not shown: " + mRun.shownTexts(), mRun.waitFor(() -> mRun.shows(text), 20000));
	}

	private MainActivity main() {
		return (MainActivity) mRun.activity;
	}
}
