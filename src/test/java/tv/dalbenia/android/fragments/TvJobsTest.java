/*
 * Robolectric tests of the TV screens, driven through the menu the way a user would: the EPG grid,
 * the channel list, one channel's programmes, channel lists, locked channels and reminders. setUp
 * starts the app and waits for the home screen, and tearDown stops it. The expected programmes are
 * taken from DbService, so the tests follow whatever schedule the backend supplies. The helpers
 * tap rows and popups, send synthetic touch events for pinch and drag, and find views by type or
 * text under a container. Every check polls through waitFor, which allows up to 15 seconds. Some
 * tests sign in with login first, for the screens and server calls that need an account.
 */
package tv.dalbenia.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.widgets.ScrollGrid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.Pair;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.view.ChannelGroupView;
import tv.dalbenia.android.view.ChannelView;
import tv.dalbenia.android.view.ProgramChannelHeader;
import tv.dalbenia.android.view.ProgramItem;
import tv.dalbenia.android.view.ProgramTvItemCurrent;

/**
 * The TV jobs from the app's start on the backend stand-in: the EPG grid, the channel list, a
 * channel's programmes, channel lists, locked channels and reminders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class TvJobsTest {

	private AppRun mRun;
	/**
	 * This is the app's own database service; the tests use it to learn which programme is on now
	 * on each channel.
	 */
	private DbService mDb;

	@Before
	public void setUp() throws Exception {
		mRun = AppRun.start();
		mDb = SL.get(mRun.app, DbService.class);
		// The home screen's "New releases" section shows that the first load has finished before
		// any test starts.
		assertTrue(waitShows("New releases"));
	}

	@After
	public void tearDown() {
		mRun.stop();
	}

	@Test
	public void epgGridShowsTheDayAtNowZoomsOpensADetailAndLoadsOtherDays() throws Exception {
		openMenu("tv_guide");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The grid cell of the programme on now on the first channel is waited for, since
				// the programme list and the grid both load asynchronously.
				MovieEntity now = mDb.getCurrentlyPlayingProgram("dal1");
				return now != null && programItem(now.epgId) != null;
			}
		}));
		closeGuides();
		MovieEntity now = mDb.getCurrentlyPlayingProgram("dal1");
		ScrollGrid grid = (ScrollGrid) mRun.activity.findViewById(R.id.tvGrid);
		// scrolled to now, in portrait (a tablet held upright)
		ProgramItem item = programItem(now.epgId);
		// The cell must overlap the visible band from scrollY to scrollY plus the grid's height.
		assertTrue(item.getBottom() > grid.getScrollY() && item.getTop() < grid.getScrollY() + grid.getHeight());
		assertTrue(mRun.shows("Today"));

		// two fingers spread along the time axis zoom in, and the zoom is kept
		float rastr = grid.getRastrHeight();
		pinch(grid, 100);
		// A 100 px spread gives a zoom of 1.5. The zoom is read back from the settings, and the
		// row height is checked to scale by the same factor within 1 px.
		assertEquals(1.5f, SL.get(mRun.app, AppSettingsService.class).getEpgZoom(), 0.01f);
		assertEquals(rastr * 1.5f, grid.getRastrHeight(), 1f);

		// a tap opens the programme's detail
		programItem(now.epgId).performClick();
		// waitShowsIn also requires the detail container to be shown, not just to hold the title.
		assertTrue(waitShowsIn(R.id.detail_container, now.title));
		mRun.activity.onBackPressed();

		// pulling the grid 500 px past its start loads the day before from the server
		drag(grid, grid.getScrollY() + 500);
		assertTrue(waitShows("Yesterday"));
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any real programme (epgId above 0) must be back in the grid after the load.
				return programItem(null) != null;
			}
		}));
	}

	@Test
	public void channelListShowsTheProgrammeNowOnSwitchesListsAndOpensAChannelsProgrammes() throws Exception {
		openMenu("tv_channels");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each of the three channels must show its current programme's title before the
				// list counts as loaded.
				for (String key : new String[] { "dal1", "news24", "kids" }) {
					MovieEntity now = mDb.getCurrentlyPlayingProgram(key);
					if (now == null || !mRun.shows(now.title)) {
						return false;
					}
				}
				return mRun.shows("Dalbenia One") && mRun.shows("Kids Planet");
			}
		}));
		closeGuides();

		// the spinner switches to the list of one category
		mRun.activity.findViewById(R.id.menuSpinnerText).performClick();
		clickPopupRow("News");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the news channel is left in the filtered list.
				return mRun.shows("News 24") && !mRun.shows("Dalbenia One") && !mRun.shows("Kids Planet");
			}
		}));

		// a tap on the channel opens its programmes
		clickListRow(R.id.tvChannelsList, "News 24");
		// The programme on now is read after the tap, from the same database the screen uses.
		final MovieEntity now = mDb.getCurrentlyPlayingProgram("news24");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return currentScreen() instanceof ProgramTvFragment && mRun.shows(now.title);
			}
		}));

		// back shows the list as it was left, and its rows open again
		mRun.activity.onBackPressed();
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return currentScreen() instanceof ChannelsTvFragment && mRun.shows("News 24");
			}
		}));
		// Tapping the row again checks that the restored list still handles clicks.
		clickListRow(R.id.tvChannelsList, "News 24");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return currentScreen() instanceof ProgramTvFragment && mRun.shows(now.title);
			}
		}));
	}

	@Test
	public void aChannelsProgrammesMarkTheProgrammeNowOnAndTheCalendarPicksAnotherDay() throws Exception {
		openMenu("tv_guide");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return programItem(null) != null;
			}
		}));
		closeGuides();
		// Tapping the first channel header in the grid opens that channel's programmes.
		views(R.id.tvGrid, ProgramChannelHeader.class).get(0).performClick();
		final MovieEntity now = mDb.getCurrentlyPlayingProgram("dal1");
		// one tab per channel of the grid, the programme on now in a row of its own
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<View> current = views(R.id.tvProgramsList, ProgramTvItemCurrent.class);
				// Exactly one row may use the current-programme view, and its epg id must match
				// the programme on now.
				return current.size() == 1 && ((ProgramTvItemCurrent) current.get(0)).getData().getEpgId() == now.getEpgId();
			}
		}));
		assertTrue(mRun.shows("Dalbenia One") && mRun.shows("News 24") && mRun.shows("Kids Planet"));
		closeGuides();
		final ListView list = (ListView) mRun.activity.findViewById(R.id.tvProgramsList);
		// The first programme of today is kept, to compare with the list after the day changes.
		final long firstToday = ((MovieEntity) list.getItemAtPosition(0)).startTimestamp;

		// the calendar picks tomorrow: the list shows the day after
		((View) mRun.activity.findViewById(R.id.ab_calendar_text).getParent()).performClick();
		mRun.run(300);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Calendar.MONTH counts from 0, so the tag for the 15th of March ends in "-2-15".
		String day = tomorrow.get(Calendar.YEAR) + "-" + tomorrow.get(Calendar.MONTH) + "-" + tomorrow.get(Calendar.DAY_OF_MONTH);
		mRun.activity.findViewById(R.id.calendar_container).findViewWithTag(day).performClick();
		boolean tomorrowShown = waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				long first = ((MovieEntity) list.getItemAtPosition(0)).startTimestamp;
				// The first programme must start about 24 hours later, within 3 hours either way.
				// A first show at 06:00 today lets tomorrow's first show start between 03:00 and
				// 09:00.
				return mRun.shows("Tomorrow") && Math.abs(first - firstToday - 24 * DbService.ONE_HOUR) < 3 * DbService.ONE_HOUR;
			}
		});
		assertTrue("first " + ((MovieEntity) list.getItemAtPosition(0)).startTimestamp + " after " + firstToday + " in "
				+ mRun.shownTexts(), tomorrowShown);
	}

	@Test
	public void channelListsAreCreatedEditedRenamedSavedOnTheServerAndOfferedByTheChannelList() throws Exception {
		// Channel lists are saved on the server, so this test signs in first.
		login();
		openMenu("tv_channel_list");
		assertTrue(waitShows("Favourites"));
		closeGuides();

		// a new list, a copy of Favourites (Dalbenia One 1, Kids Planet 2)
		mRun.activity.findViewById(R.id.btnNewList).performClick();
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText("Evening");
		Spinner from = (Spinner) dialog.findViewById(R.id.spinner);
		// The loop selects the list to copy by the item's text, not by its index.
		for (int i = 0; i < from.getCount(); i++) {
			if ("Favourites".equals(from.getItemAtPosition(i))) {
				from.setSelection(i);
			}
		}
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		assertTrue(waitShows("Evening"));

		// its editor: News 24 added (3), Dalbenia One removed (News 24 moves up to 2), News 24
		// given number 1, the list renamed
		for (View card : views(R.id.channelGroupsContainer, ChannelGroupView.class)) {
			if (textsOf(card).contains("Evening")) {
				card.performClick();
			}
		}
		assertTrue(waitShows("Kids Planet"));
		channelRow("News 24").findViewById(R.id.channel_checkbox).performClick();
		assertEquals("3", channelNumber("News 24"));
		channelRow("Dalbenia One").findViewById(R.id.channel_checkbox).performClick();
		assertEquals("2", channelNumber("News 24"));
		channelRow("News 24").findViewById(R.id.channel_number).performClick();
		// The channel number dialog takes the number as plain text; enterInDialog types it and
		// confirms.
		enterInDialog("1");
		assertEquals("1", channelNumber("News 24"));
		mRun.activity.findViewById(R.id.btnRename).performClick();
		enterInDialog("Night");
		// Leaving the editor with back is what sends the list to the server.
		mRun.activity.onBackPressed();

		// saved on the server
		final ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				ChannelList night = api.getChannelListUserChannelNumbers().getByKey("user::Night");
				// numbers turns the list into "key=number" pairs, so this expects the news channel
				// first and kids second. The old name's key must be gone after the rename.
				return night != null && numbers(night).equals("news24=1 kids=2")
						&& api.getChannelListUserChannelNumbers().getByKey("user::Evening") == null;
			}
		}));

		// and offered by the channel list's spinner, in its order
		openMenu("tv_channels");
		assertTrue(waitShows("Dalbenia One"));
		mRun.activity.findViewById(R.id.menuSpinnerText).performClick();
		clickPopupRow("Night");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> shown = mRun.shownTexts();
				// indexOf on the shown texts checks the order the list's numbers give.
				return !shown.contains("Dalbenia One") && shown.contains("News 24") && shown.indexOf("News 24") < shown.indexOf("Kids Planet");
			}
		}));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-large-land-mdpi")
	public void lockedChannelsAskThePinAreSavedOnTheServerAndLockTheChannelInTheGridAndTheList() throws Exception {
		login();
		// The adult content row flips the parental lock; the test expects it to be on after this
		// tap.
		openMenu("adult_content");
		assertTrue(SL.get(mRun.app, AppSettingsService.class).isParentalLockLocked());
		openMenu("section_settings");
		assertTrue(waitShows("Locked channels"));
		closeGuides();

		// the PIN first, then the channels with their locks
		mRun.activity.getWindow().getDecorView().findViewWithTag("locked_channels").performClick();
		enterPin();
		assertTrue(waitShows("News 24"));
		channelRow("News 24").findViewById(R.id.btnLock).performClick();
		// A short run lets the lock tap take effect before the screen is left.
		mRun.run(100);
		mRun.activity.onBackPressed();

		// saved on the server
		final ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The channel settings are read straight from the server, and the test polls until
				// the news channel's parentalControl flag is true.
				SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(api.getApiUrl() + "/sws/subscription/settings/subscription-channels.json");
				try {
					for (JsonNode channel : new ObjectMapper().readTree(result.getInputStream())) {
						if (channel.get("channelKey").asText().equals("news24")) {
							return channel.get("parentalControl").asBoolean();
						}
					}
					// If the channel is missing from the answer, false is returned and the poll
					// tries again.
					return false;
				} finally {
					result.close();
				}
			}
		}));

		// with the parental lock on again, the grid (in landscape) shows the channel's row locked
		openMenu("adult_content");
		openMenu("tv_guide");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int locked = 0;
				for (View v : views(R.id.tvGrid, ProgramItem.class)) {
					TVFragment.EpgGridAdapter.ProgramCell cell = (TVFragment.EpgGridAdapter.ProgramCell) v.getTag();
					// Every cell must be locked exactly when it belongs to the news channel; any
					// mismatch means the grid is not ready yet. locked > 0 rules out a grid with
					// no news cells at all.
					if (cell.entity.channelKey.equals("news24") != cell.locked) {
						return false;
					}
					locked += cell.locked ? 1 : 0;
				}
				return locked > 0 && programItem(null) != null;
			}
		}));

		// and the channel list asks for the PIN before it opens the channel
		openMenu("tv_channels");
		assertTrue(waitShows("News 24"));
		clickListRow(R.id.tvChannelsList, "News 24");
		// The PIN dialog stands between the tap and the channel's programmes.
		enterPin();
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return currentScreen() instanceof ProgramTvFragment;
			}
		}));
	}

	@Test
	public void aReminderFromAProgrammesDetailIsStoredAlarmedListedNotifiedAndRemoved() throws Exception {
		login();
		openMenu("tv_guide");
		// a programme of the grid that starts in more than ten minutes
		final MovieEntity[] later = new MovieEntity[1];
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (View v : views(R.id.tvGrid, ProgramItem.class)) {
					MovieEntity me = ((TVFragment.EpgGridAdapter.ProgramCell) v.getTag()).entity;
					// Only a real programme starting more than 10 minutes from now is chosen, so
					// an alarm 5 minutes before its start is still in the future.
					if (me.epgId > 0 && me.startTimestamp > System.currentTimeMillis() + 10 * 60 * 1000) {
						later[0] = me;
						return true;
					}
				}
				return false;
			}
		}));
		closeGuides();
		final MovieEntity programme = later[0];
		programItem(programme.epgId).performClick();
		assertTrue(waitShowsIn(R.id.detail_container, programme.title));
		mRun.activity.findViewById(R.id.btnRemind).performClick();

		// stored on the server and in the database, an alarm five minutes before the start
		final ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) mRun.app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return alarms.peekNextScheduledAlarm() != null;
			}
		}));
		// The alarm is due 5 * 60 * 1000 = 300000 ms before the programme starts.
		assertEquals(programme.startTimestamp - 5 * 60 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		List<MovieEntity> stored = api.getMyReminders();
		assertEquals(1, stored.size());
		assertEquals((int) programme.epgId, stored.get(0).getId());
		// A time 1 ms before the start finds the same programme in the database, now marked with a
		// reminder.
		assertTrue(mDb.getNearbyProgram(programme.channelKey, programme.startTimestamp - 1, true).hasReminder);

		// listed in My reminders
		openMenu("section_my");
		openMenu("my_reminders");
		assertTrue(waitShows(programme.title));

		// the alarm's notification opens the app on the programme's detail
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		mRun.run(300);
		NotificationManager nm = (NotificationManager) mRun.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals(programme.title, Shadows.shadowOf(notification).getContentTitle());
		// Sending the notification's intent starts a new activity. It is built and set up by hand,
		// and mRun.activity is replaced so that every helper reads the new screen.
		notification.contentIntent.send();
		mRun.activity = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(mRun.app).getNextStartedActivity()).setup().get();
		assertTrue(waitShowsIn(R.id.detail_container, programme.title));

		// removing the reminder there cancels its alarm (once the detail shows the reminder as set)
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				CheckBox remind = (CheckBox) mRun.activity.findViewById(R.id.btnRemind);
				return remind != null && remind.isChecked();
			}
		}));
		mRun.activity.findViewById(R.id.btnRemind).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Both the alarm and the server's reminder must be gone.
				return alarms.peekNextScheduledAlarm() == null && api.getMyReminders().isEmpty();
			}
		}));
	}

	// ---------------------------------------------------------------------------------------------

	private boolean waitFor(Callable<Boolean> condition) throws Exception {
		return mRun.waitFor(condition, 15000);
	}

	private boolean waitShows(final String text) throws Exception {
		return waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mRun.shows(text);
			}
		});
	}

	private boolean waitShowsIn(final int containerId, final String text) throws Exception {
		return waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View container = mRun.activity.findViewById(containerId);
				// The container may be missing or hidden while screens change, and either counts
				// as not shown yet.
				return container != null && container.isShown() && textsOf(container).contains(text);
			}
		});
	}

	private Object currentScreen() {
		return ((ProjectBaseActivity) mRun.activity).getCurrentFragmentByTag();
	}

	/** Clicks the menu row of the section (or subsection) key, as a user would. */
	private void openMenu(String key) throws Exception {
		View row = mRun.menuRow(key);
		assertTrue("no menu row " + key, row != null);
		row.performClick();
		// The app runs 600 ms after the tap so that the section can open.
		mRun.run(600);
	}

	/** Taps away the one-time guides over the screen. */
	private void closeGuides() throws Exception {
		ViewGroup decor = (ViewGroup) mRun.activity.getWindow().getDecorView();
		// The loop goes backwards because a click may remove that guide, and removing a later
		// child keeps the lower indices valid.
		for (int i = decor.getChildCount() - 1; i >= 0; i--) {
			// Guides are recognised by their class name ending in GuideView.
			if (decor.getChildAt(i).getClass().getName().endsWith("GuideView")) {
				decor.getChildAt(i).performClick();
			}
		}
		mRun.run(100);
	}

	/** Signs in as the stand-in's user: the menu's login row, then the sign-in page's redirect. */
	private void login() throws Exception {
		openMenu("section_login");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The WebView client must exist before the redirect can be given to it.
				return loginPage() != null && Shadows.shadowOf(loginPage()).getWebViewClient() != null;
			}
		}));
		Shadows.shadowOf(loginPage()).getWebViewClient().shouldOverrideUrlLoading(loginPage(),
				"nangutv://oauth?code=" + mRun.backend.authCode());
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The channel list row appears in the menu only after sign-in.
				return mRun.menuRow("tv_channel_list") != null && mRun.shows("New releases");
			}
		}));
	}

	private WebView loginPage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be a different one, in which case the lookup by id gives null and
		// the caller keeps waiting.
		return dialog == null ? null : (WebView) dialog.findViewById(R.id.loginWebView);
	}

	private Dialog latestDialog() throws Exception {
		// The app runs 300 ms first so that a dialog opened by the last tap is showing.
		mRun.run(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Types into the open dialog's input and confirms. */
	private void enterInDialog(String text) throws Exception {
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(text);
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		mRun.run(100);
	}

	/** Types the stand-in user's parental PIN into the PIN dialog, which checks it by itself. */
	private void enterPin() throws Exception {
		((EditText) latestDialog().findViewById(R.id.password1)).setText("1234");
		// A full second lets the dialog's own check of the PIN finish.
		mRun.run(1000);
	}

	/** Clicks the row of the open drop-down list (QuickAction popup) with the text. */
	private void clickPopupRow(String text) throws Exception {
		mRun.run(100);
		PopupWindow popup = Shadows.shadowOf(mRun.app).getLatestPopupWindow();
		// The first TextView in the popup with the exact text is tapped.
		for (View row : AppRun.findAll(popup.getContentView(), TextView.class::isInstance)) {
			if (text.contentEquals(((TextView) row).getText())) {
				row.performClick();
				mRun.run(300);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private void clickListRow(int listId, String text) throws Exception {
		ListView list = (ListView) mRun.activity.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textsOf(list.getChildAt(i)).contains(text)) {
				// Child indices count from the first visible row. With row 4 at the top, child 2
				// is adapter position 6.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				mRun.run(300);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private List<View> views(int containerId, Class<?> type) {
		View container = mRun.activity.findViewById(containerId);
		// A missing container gives an empty list, so polls see no views rather than failing.
		return container == null ? new ArrayList<View>() : AppRun.findAll(container, type::isInstance);
	}

	private static List<String> textsOf(View v) {
		List<String> texts = new ArrayList<String>();
		for (View t : AppRun.findAll(v, TextView.class::isInstance)) {
			// Only shown TextViews count; hidden ones would make a text seem present.
			if (t.isShown()) {
				texts.add(((TextView) t).getText().toString());
			}
		}
		return texts;
	}

	/** The grid cell of the programme (of any real programme for null), or null. */
	private ProgramItem programItem(Integer epgId) {
		for (View v : views(R.id.tvGrid, ProgramItem.class)) {
			MovieEntity me = ((TVFragment.EpgGridAdapter.ProgramCell) v.getTag()).entity;
			// A null epgId matches any cell of a real programme, that is one with epgId above 0.
			if (epgId == null ? me.epgId > 0 : epgId.equals(me.epgId)) {
				return (ProgramItem) v;
			}
		}
		return null;
	}

	/** The row of the channel in the list of ChannelViews on screen. */
	private View channelRow(String name) {
		for (View row : AppRun.findAll(mRun.activity.getWindow().getDecorView(), ChannelView.class::isInstance)) {
			if (name.contentEquals(((TextView) row.findViewById(R.id.channelName)).getText())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private String channelNumber(String name) throws Exception {
		// The app runs briefly first so that a renumbering has reached the row.
		mRun.run(100);
		return ((TextView) channelRow(name).findViewById(R.id.channel_number)).getText().toString();
	}

	private static String numbers(ChannelList list) {
		StringBuilder b = new StringBuilder();
		for (Pair p : list) {
			// The output is "key=number" pairs separated by single spaces, in the list's order.
			b.append(b.length() > 0 ? " " : "").append(p.getKey()).append('=').append(p.getValue());
		}
		return b.toString();
	}

	/** Two fingers on the grid, the second moving away from the first along the time axis. */
	private void pinch(View grid, int spread) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Both fingers stay at x 200 and move only along y, the time axis of the portrait grid.
		// The second finger starts 100 px below the first and ends 100 plus spread px below it.
		float y = grid.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
		// The pointer index 1 is shifted into the action's index bits, so the second finger's down
		// and up events name it.
		int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		grid.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | pointer1, y, y + 100));
		grid.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, y, y + 100));
		grid.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, y, y + 100 + spread));
		grid.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | pointer1, y, y + 100 + spread));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, y, 0));
		mRun.run(300);
	}

	private static MotionEvent twoFingers(long t, int action, float y0, float y1) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			coords[i].x = 200;
		}
		coords[0].y = y0;
		coords[1].y = y1;
		// Two pointers, with x and y precision 1 and zero meta state, buttons, device, edge flags,
		// source and flags.
		return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A one-finger downward drag by dy, in steps. */
	private void drag(View view, int dy) throws Exception {
		long t = SystemClock.uptimeMillis();
		// The drag starts a quarter of the way down the view, to leave room to move downwards.
		float x = view.getWidth() / 2f, y = view.getHeight() / 4f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves, 10 ms apart, each adding a tenth of dy. For a dy of 500 the finger moves
			// 50 px at each step.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		// The finger lifts 20 ms after the last move, at the full distance.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
		mRun.run(300);
	}
}
