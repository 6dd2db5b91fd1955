/*
 * Walks the video-on-demand screens and the My sections of the launched app through AppRun. It
 * uses menu rows, taps on shown texts, swipes dispatched to the activity, and dialog and popup
 * buttons. Some steps call the app's service or ServerApiService directly, to set up data or where
 * no control exists. Each check polls through waitFor, which runs the main looper for up to 10 s,
 * because answers come from the app's own threads. page, pager, gridItems and fragmentIs read the
 * detail fragment or the root_container fragment again on every call, so they follow replaced
 * fragments. setUp marks the guide screens as seen before the app starts, and start sets mRun,
 * which every helper reads.
 */
package tv.dalbenia.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.PvrEntityPattern;
import tv.dalbenia.android.api.model.RecordingsList;
import tv.dalbenia.android.carousel.Carousel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.player.PlayerActivity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.MovieDetail;

/**
 * Video on demand and the My sections from the app's start on the backend stand-in: the welcome
 * rows, the lists and genres, the detail, the purchase, recordings, bookmarks, reminders and the
 * recently watched, and the rules they rest on (recording states, purchase answers).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class VodAndMySectionsTest {

	/**
	 * Set by start; tearDown stops it when it is set.
	 */
	private AppRun mRun;

	@Before
	public void setUp() {
		// the stand-in's anonymous user (identity 1) and demo (11) have seen the guides, whose overlays
		// would take the touches
		AppSettingsService settings = SL.get(RuntimeEnvironment.getApplication(), AppSettingsService.class);
		// The loop's last setIdentityId call is with 0, so that is the identity set when AppRun
		// starts.
		for (int identity : new int[]{1, 11, 0}) {
			settings.setIdentityId(identity);
			for (String guide : new String[]{"SwipeMenuOpen", "DetailSwipeClose", "DetailActions", "ParentalLock", "ProgramSwipe"}) {
				// Each guide is marked by the prefix plus its short name, for each of the three
				// identities.
				settings.setGuideScreenShowed("tv.dalbenia.android.guide.screens.Guide" + guide);
			}
		}
	}

	@After
	public void tearDown() {
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void welcomeShowsTheRowsAndViewAllOpensARow() throws Exception {
		// Not logged in: the welcome rows are the anonymous user's.
		start(false);
		// the big carousel of the row "Featured", which moves on by itself, on the UI thread
		final Carousel carousel = (Carousel) find(decor(), Carousel.class);
		assertEquals(5, carousel.getAdapter().getItemCount());
		final List<Thread> scrolledOn = new ArrayList<Thread>();
		carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int state) {
				scrolledOn.add(Thread.currentThread());
			}
		});
		// The carousel scrolls on its own, so the test waits up to 7 s for its first scroll state
		// change.
		assertTrue(mRun.waitFor(() -> !scrolledOn.isEmpty(), 7000));
		// The first change must arrive on the main looper's thread.
		assertEquals(Looper.getMainLooper().getThread(), scrolledOn.get(0));
		// taken out of its row, put back and taken out again, as a list recycles it
		ViewGroup row = (ViewGroup) carousel.getParent();
		int at = row.indexOfChild(carousel);
		// Two remove and re-add rounds at the same index, so both detach and attach happen twice.
		for (int i = 0; i < 2; i++) {
			row.removeView(carousel);
			row.addView(carousel, at);
		}
		// the channel's recording in the carousels names its channel
		assertTrue(mRun.shows("Dalbenia One"));
		// In the list's text form, the channel's name in capitals stands between two other shown
		// texts.
		assertTrue(mRun.shownTexts().toString().contains(", DALBENIA ONE, "));
		// the recent channels row shows the programme on now ("08:30 Morning Coffee")
		assertTrue(waitFor(() -> mRun.shownTexts().toString().matches(".*, \\d\\d:\\d\\d [A-Z].*")));
		assertFalse(mRun.shows("No program now"));

		// tapAll clicks the showAll button next to the row's title.
		tapAll("For the family");
		assertTrue(waitFor(fragmentIs(WelcomeViewAllFragment.class)));
		assertTrue(waitShows("Grandma's Recipes"));
		assertFalse(mRun.shows("Signal Lost"));
	}

	@Test
	public void listsSortByRatingOrStart() throws Exception {
		start(false);
		open("movies_popular", PopularMoviesFragment.class);
		assertTrue(waitFor(gridFilled()));
		// Popular opens sorted by rating, and its first item is the highest rated.
		assertEquals("Deep Blue Silence", gridItems().get(0).title);
		assertSorted(gridItems(), true);
		// The NEW tab switches the same grid to start time.
		tap("NEW");
		assertTrue(waitFor(gridFirst("Evening Concert")));
		assertSorted(gridItems(), false);

		open("movies_new_releases", NewReleasesFragment.class);
		assertTrue(waitFor(gridFirst("Evening Concert")));
		assertSorted(gridItems(), false);
		tap("TOP");
		assertTrue(waitFor(gridFirst("Deep Blue Silence")));
		assertSorted(gridItems(), true);

		open("movies_all", AllMoviesFragment.class);
		assertTrue(waitFor(gridFilled()));
		// The full catalogue in one grid, unsorted here.
		assertEquals(12, gridItems().size());
	}

	@Test
	@Config(qualifiers = "w400dp-h800dp-normal-port-mdpi")
	public void genresShowARowPerGenreAndOneGenresList() throws Exception {
		start(false);
		open("movies_genres", GenresFragment.class);
		assertTrue(waitShows("Science fiction"));
		tapAll("Family");
		assertTrue(waitFor(fragmentIs(GenresViewAllFragment.class)));
		assertTrue(waitFor(gridFilled()));
		List<String> titles = new ArrayList<String>();
		for (MovieEntity entity : gridItems()) {
			titles.add(entity.title);
		}
		// The exact titles in the grid's order, for the one genre.
		assertEquals("[Paper Lanterns, Sky Tinkers: The Movie, Grandma's Recipes]", titles.toString());

		// a refresh while the rows still come in starts them over, once each
		activity().onBackPressed();
		assertTrue(waitFor(fragmentIs(GenresFragment.class)));
		final ViewGroup rows = (ViewGroup) decor().findViewById(R.id.genres_container);
		// The fragment in root_container after going back, which receives the two refreshes.
		GenresFragment genres = (GenresFragment) activity().getSupportFragmentManager().findFragmentById(R.id.root_container);
		genres.refresh();
		genres.refresh();
		mRun.run(3000);
		// Two refreshes still leave 8 rows, the same count aGenrePickedByNameScrollsToItsRow waits
		// for.
		assertEquals(8, rows.getChildCount());
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp-normal-land-mdpi")
	public void aGenrePickedByNameScrollsToItsRow() throws Exception {
		start(false);
		// Comedy, the second row: News and Sport have none
		Bundle args = new Bundle();
		args.putString(GenresFragment.SELECTED_GENRE_KEY, "Comedy");
		((MainActivity) mRun.activity).switchSection("movies_genres", args);
		assertTrue(waitFor(fragmentIs(GenresFragment.class)));
		final ViewGroup rows = (ViewGroup) decor().findViewById(R.id.genres_container);
		final View scroll = decor().findViewById(R.id.scroll_view);
		assertTrue(waitFor(() -> rows.getChildCount() == 8));
		// The scroll ends with the row's top just under the action bar. That is the row's top in
		// its container minus the bar's height.
		final int comedyTop = rows.getChildAt(1).getTop() - mRun.activity.getResources().getDimensionPixelSize(R.dimen.ab_height);
		// the frames of the smooth scroll, drawn as the screen would
		final Canvas canvas = new Canvas(Bitmap.createBitmap(decor().getWidth(), decor().getHeight(), Bitmap.Config.ARGB_8888));
		// View.draw runs computeScroll, which steps a smooth scroll forward. Each poll draws one
		// frame and checks whether the end is reached.
		waitFor(() -> {
			decor().draw(canvas);
			return scroll.getScrollY() == comedyTop;
		});
		// Asserted again so a failure reports both values. The wait's result above is ignored.
		assertEquals(comedyTop, scroll.getScrollY());
	}

	@Test
	public void detailPagesSharesRatesBookmarksClosesAndLinksAGenre() throws Exception {
		start(true);
		final ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		tap("Sky Tinkers: The Movie");
		assertTrue(waitFor(detailShows("Sky Tinkers: The Movie")));
		// the neighbours in the row, by a swipe either way
		swipe(pager(), 0.6f);
		assertTrue(waitFor(detailShows("Evening Concert")));
		swipe(pager(), -0.6f);
		assertTrue(waitFor(detailShows("Sky Tinkers: The Movie")));
		// The long description arrives after the page shows, and the share below waits for it.
		assertTrue(waitFor(() -> page().getData().longDescription != null));

		page().findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(mRun.activity).getNextStartedActivity();
		// The share is wrapped in a chooser, and the shared text sits in the inner intent's
		// EXTRA_TEXT.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Sky Tinkers: The Movie"));

		// one star of 81 votes takes 7.5 down to 7.4
		touch(page().findViewById(R.id.movieRatingBar), MotionEvent.ACTION_UP);
		assertTrue(waitFor(() -> activity().getSupportFragmentManager().findFragmentByTag("rateDialog") != null));
		Dialog rate = ((DialogFragment) activity().getSupportFragmentManager().findFragmentByTag("rateDialog")).getDialog();
		((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(1);
		rate.findViewById(R.id.dialog_btn_ok).performClick();
		// 81 votes at 7.5 plus one at 1 average 608.5 / 82, about 7.42. The float is compared
		// exactly with 7.4f.
		assertTrue(waitFor(() -> api.getEntityDetail(107, MovieEntity.TYPE_VOD).rating == 7.4f));

		page().findViewById(R.id.btnBookmark).performClick();
		// Each click toggles the bookmark, and the server's list is polled after each one.
		assertTrue(waitFor(bookmarked(107, true)));
		page().findViewById(R.id.btnBookmark).performClick();
		assertTrue(waitFor(bookmarked(107, false)));

		// a swipe to the right pages back to the first item, the next one closes the detail
		swipe(pager(), 0.6f);
		assertTrue(waitFor(detailShows("Evening Concert")));
		// The first swipe right reaches the first item. A second one has no item left and closes
		// the detail.
		swipe(pager(), 0.6f);
		assertTrue(waitFor(() -> !((ProjectBaseActivity) mRun.activity).isDetailOpened()));

		tap("Sky Tinkers: The Movie");
		assertTrue(waitFor(detailShows("Sky Tinkers: The Movie")));
		// a genre link opens the genre's section and closes the detail
		TextView genres = (TextView) page().findViewById(R.id.movieGenres);
		((Spanned) genres.getText()).getSpans(0, genres.length(), ClickableSpan.class)[1].onClick(genres);
		assertTrue(waitFor(fragmentIs(GenresFragment.class)));
		assertFalse(((ProjectBaseActivity) mRun.activity).isDetailOpened());
		assertTrue(waitShows("Family"));

		// a person link searches for the person
		tap("Sky Tinkers: The Movie");
		assertTrue(waitFor(detailShows("Sky Tinkers: The Movie")));
		TextView director = (TextView) page().findViewById(R.id.movieDirector);
		((Spanned) director.getText()).getSpans(0, director.length(), ClickableSpan.class)[0].onClick(director);
		assertTrue(waitFor(fragmentIs(SearchFragment.class)));
	}

	@Test
	public void detailOfAProgrammeRemindsAndRecords() throws Exception {
		start(true);
		final ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		open("tv_channels", ChannelsTvFragment.class);
		assertTrue(waitShows("Dalbenia One"));
		tap("Dalbenia One");
		assertTrue(waitFor(fragmentIs(ProgramTvFragment.class)));
		// a programme of a series that starts later, on the guide's next day (which starts at 06:00),
		// as the day in view may list none before 06:00
		SL.get(mRun.app, GlobalHandlerService.class).sendMessage(Message.obtain(null, R.id.message_calendar_switch_day, 1, 0));
		final AdapterView<?>[] list = new AdapterView<?>[1];
		final int[] at = {-1};
		// The list is looked up again on each poll, since the fragment's view may come late or be
		// replaced. The first match starts more than 10 minutes from now and is not the film the
		// locked-bookmark test looks for.
		assertTrue(waitFor(() -> {
			list[0] = (AdapterView<?>) activity().getSupportFragmentManager().findFragmentById(R.id.root_container).getView()
					.findViewById(R.id.tvProgramsList);
			for (int i = 0; list[0] != null && list[0].getAdapter() != null && i < list[0].getAdapter().getCount(); i++) {
				MovieEntity e = (MovieEntity) list[0].getAdapter().getItem(i);
				if (e.getStartTimestamp() > System.currentTimeMillis() + 600000 && !"Feature Film".equals(e.title)) {
					at[0] = i;
					return true;
				}
			}
			return false;
		}));
		list[0].performItemClick(null, at[0], 0);
		// Read after the click from the same adapter position, so it is the programme the detail
		// opened.
		final MovieEntity programme = (MovieEntity) list[0].getAdapter().getItem(at[0]);
		assertTrue(waitFor(() -> page() != null && page().getData().series));

		page().findViewById(R.id.btnRemind).performClick();
		assertTrue(waitFor(() -> api.getMyReminders().contains(programme)));

		// one episode, then its removal; each time the app has its answer before the next tap
		Callable<Boolean> answered = message(R.id.message_recording_add);
		page().findViewById(R.id.btnRecord).performClick();
		tapPopup("Record this episode");
		// One programme and no series on the server.
		assertTrue(waitFor(answered) && waitFor(recordings(api, 1, 0)));
		answered = message(R.id.message_recording_removed);
		page().findViewById(R.id.btnRecord).performClick();
		assertTrue(waitFor(answered) && waitFor(recordings(api, 0, 0)));
		// the series, then its removal
		answered = message(R.id.message_recording_add);
		page().findViewById(R.id.btnRecord).performClick();
		tapPopup("Record the whole series");
		// -1 allows any number of programmes, next to exactly one series pattern.
		assertTrue(waitFor(answered) && waitFor(recordings(api, -1, 1)));
		answered = message(R.id.message_recording_removed);
		page().findViewById(R.id.btnRecord).performClick();
		// Deleting the series leaves neither episodes nor pattern.
		tapPopup("Delete the whole series");
		assertTrue(waitFor(answered) && waitFor(recordings(api, 0, 0)));

	}

	@Test
	public void purchaseAsksForThePinShowsTheRefusalAndAPaidMoviePlaysFromMyPurchasedWithHistory() throws Exception {
		start(true);
		tap("Paper Lanterns");
		assertTrue(waitFor(detailShows("Paper Lanterns")));
		assertTrue(waitFor(buttonShows("BUY")));
		page().getPlayButtonView().performClick();
		// A wrong PIN first, which must bring the refusal dialog. Then the right one, which is
		// refused for credit.
		typePurchasePin("1111");
		assertTrue(waitFor(dialogShows("Wrong purchase PIN.")));
		page().getPlayButtonView().performClick();
		typePurchasePin("0000");
		// the stand-in answers unpaid
		assertTrue(waitFor(dialogShows("You do not have enough credit.")));

		// After this the server lists the film as paid, so My purchased holds it and the button
		// reads PLAY.
		mRun.backend.markPaid(102);
		open("my_purchased", MyMoviesFragment.class);
		assertTrue(waitShows("Paper Lanterns"));
		tap("Paper Lanterns");
		assertTrue(waitFor(detailShows("Paper Lanterns")));
		assertTrue(waitFor(buttonShows("PLAY")));
		page().getPlayButtonView().performClick();
		tapPopup("Play on this device");
		// peekNextStartedActivity leaves the intent queued, so startPlayer below can take it with
		// getNextStartedActivity.
		assertTrue(waitFor(() -> {
			Intent started = shadowOf(mRun.activity).peekNextStartedActivity();
			return started != null && PlayerActivity.class.getName().equals(started.getComponent().getClassName());
		}));
		ActivityController<PlayerActivity> player = AppRun.startPlayer(shadowOf(mRun.activity).getNextStartedActivity());
		// The loading layout and the progress bar both gone means the stream has started.
		assertTrue(waitFor(() -> player.get().findViewById(R.id.layoutLoading).getVisibility() == View.GONE
				&& player.get().findViewById(R.id.progressBar).getVisibility() == View.GONE));
		// Paused, stopped and destroyed as on leaving the player, before the history is checked.
		player.pause().stop().destroy();

		// the history behind the parental PIN
		tap("History");
		assertTrue(waitFor(() -> activity().getSupportFragmentManager().findFragmentByTag("passwordDialog-0") != null));
		((EditText) ((DialogFragment) activity().getSupportFragmentManager().findFragmentByTag("passwordDialog-0")).getDialog()
				.findViewById(R.id.password1)).setText("1234");
		assertTrue(waitShows("Hide history"));
		assertTrue(waitShows("Paper Lanterns"));
	}

	private Handler.Callback mPurchaseAnswer;

	@Test
	public void purchaseAnswersCarryTheServersCode() throws Exception {
		start(true);
		// Each pair is an entity and a PIN, matched by index with the codes below. %04d turns 0
		// into "0000".
		int[][] cases = {{102, 0}, {102, 1111}, {105, 0}};
		int[] codes = {ServerApiService.PurchasedEntityInfo.SUBSCRIPTION_HAS_INSUFFICIENT_CREDIT,
				ServerApiService.PurchasedEntityInfo.PURCHASE_PIN_DOESNT_MATCH, ServerApiService.PurchasedEntityInfo.ENTITY_NOT_AVAILABLE};
		final ServerApiService.PurchasedEntityInfo[] answer = new ServerApiService.PurchasedEntityInfo[1];
		// kept in a field: the bus holds its listeners weakly
		mPurchaseAnswer = msg -> {
			answer[0] = (ServerApiService.PurchasedEntityInfo) msg.obj;
			return false;
		};
		SL.get(mRun.app, GlobalHandlerService.class).addListener(R.id.message_purchase_movie, mPurchaseAnswer);
		for (int i = 0; i < codes.length; i++) {
			// Cleared before each purchase, so the wait sees this purchase's answer and not the
			// previous one.
			answer[0] = null;
			// 105 is free: nothing to buy
			((ProjectBaseActivity) mRun.activity).getService().purchaseVodEntity(cases[i][0], String.format("%04d", cases[i][1]));
			assertTrue(waitFor(() -> answer[0] != null));
			assertEquals(codes[i], answer[0].responseCode);
			// None of the three answers counts as a success.
			assertFalse(answer[0].isOK());
		}
		((ProjectBaseActivity) mRun.activity).getService().purchaseVodEntity(102, "12a4");
		assertTrue(waitFor(() -> answer[0].responseCode == ServerApiService.PurchasedEntityInfo.PURCHASE_PIN_INVALID_DATA));
	}

	@Test
	public void myRecordingsShowRecordedPlannedSeriesAndTheSpaceLeft() throws Exception {
		start(true);
		final ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		// recorded as the detail's record button does: one finished programme, three to come and the
		// series of a finished one
		MovieEntity done = programme("news24", false), series = programme("dal1", false);
		// Three programmes in a row on the same channel, each the one after the last, all starting
		// five minutes or more from now.
		MovieEntity[] planned = {programme("kids", true), null, null};
		planned[1] = nearby(planned[0], true);
		planned[2] = nearby(planned[1], true);
		for (MovieEntity e : new MovieEntity[]{done, planned[0], planned[1], planned[2]}) {
			((ProjectBaseActivity) mRun.activity).getService().recordItem(e, false);
		}
		((ProjectBaseActivity) mRun.activity).getService().recordItem(series, true);
		assertTrue(waitFor(recordings(api, -1, 1)));

		open("my_recordings", MyRecordingsFragment.class);
		assertTrue(waitShows("Other recordings"));
		assertTrue(mRun.shows(done.title) && mRun.shows("Series") && mRun.shows(series.title));
		tap(series.title);
		assertTrue(waitFor(fragmentIs(MyRecordingSeriesFragment.class)));
		assertTrue(waitFor(gridFirst(series.title)));
		// recreated, as on a rotation, the screen still lists the series
		mRun.activity.recreate();
		mRun.run(500);
		// recreate makes a new activity instance. The resumed one replaces mRun.activity, so the
		// helpers read the new window.
		mRun.activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
		assertTrue(waitFor(fragmentIs(MyRecordingSeriesFragment.class)) && waitFor(gridFirst(series.title)));

		open("my_recordings_plan", MyRecordingsFragment.class);
		assertTrue(waitShows("Other planned recordings"));
		// quota less the recordings with the channels' overlaps
		long used = 0;
		for (MovieEntity e : api.getPvrsAsList()) {
			used += (e.endTimestamp - e.startTimestamp) / 1000;
		}
		// The quota is 360000 s, 100 hours. With 7200 s used, left is 352800 / 60 = 5880 minutes,
		// shown as "98 hours and 0 minutes left". Only exactly 1 minute drops the plural s.
		long left = (360000 - used) / 60;
		assertTrue(waitShows(String.format("%d hours and %d minute%s left", left / 60, left % 60, left % 60 == 1 ? "" : "s")));
		ProgressBar space = (ProgressBar) decor().findViewById(R.id.recordingsSpaceProgress);
		assertEquals(360000, space.getMax());
		// The bar counts in seconds, the same units as the sum above.
		assertEquals(used, space.getProgress());
		tapAll("Other planned recordings");
		assertTrue(waitFor(fragmentIs(MyRecordingViewAll.class)));
		assertTrue(waitFor(gridFirst(planned[0].title)));
		// The three planned programmes, without the series.
		assertEquals(3, gridItems().size());

		// the series stops: its planned episodes go, the finished one (and one recording now) stays
		open("my_recordings_plan", MyRecordingsFragment.class);
		assertTrue(waitShows("Series"));
		tap(series.title);
		assertTrue(waitFor(fragmentIs(MyRecordingSeriesFragment.class)));
		assertTrue(waitFor(gridFilled()));
		click(((AdapterView<?>) decor().findViewById(R.id.grid)).getChildAt(0));
		assertTrue(waitFor(() -> page() != null && page().findViewById(R.id.btnRecord).isShown()));
		page().findViewById(R.id.btnRecord).performClick();
		tapPopup("Stop recording the series");
		// Done when no recording that belongs to a pattern is still new, and the first pattern is
		// disabled.
		assertTrue(waitFor(() -> {
			for (MovieEntity e : api.getPvrsAsList()) {
				if (!e.pvrPatterns.isEmpty() && MovieEntity.RECORDING_STATE_NEW.equals(e.recordingState)) {
					return false;
				}
			}
			return !api.getPvrPatterns().getEntities().get(0).getEnabled();
		}));
		open("my_recordings", MyRecordingsFragment.class);
		// the stopped series keeps its finished episode, in a group of its own
		assertTrue(waitFor(() -> {
			// Exactly one group, disabled, whose first recording is the series' finished episode.
			AdapterView<?> groups = (AdapterView<?>) decor().findViewById(R.id.gridPatterns);
			PvrEntityPattern group = groups.getCount() == 1 ? (PvrEntityPattern) groups.getItemAtPosition(0) : null;
			return group != null && !group.isEnabled() && group.getEntities().get(0).epgId.equals(series.epgId);
		}));

		// a recording of a locked channel shows locked while the parental lock is on, and opens its PIN
		ContentValues locked = new ContentValues();
		// Marks the series' channel as parentally controlled in the local database.
		locked.put(ChannelColumns.parentalControl.toString(), 1);
		SL.get(mRun.app, DbService.class).updateChannelItem(series.channelKey, locked);
		final AppSettingsService settings = SL.get(mRun.app, AppSettingsService.class);
		settings.setParentLockStatus(true, true);
		// The planned section is opened first, so that my_recordings is opened anew and reads the
		// lock.
		open("my_recordings_plan", MyRecordingsFragment.class);
		open("my_recordings", MyRecordingsFragment.class);
		assertTrue(waitShows("Locked"));
		// While locked, the recording shows as Locked instead of its title.
		assertFalse(mRun.shows(series.title));
		tap("Locked");
		assertTrue(waitFor(() -> activity().getSupportFragmentManager().findFragmentByTag("passwordDialog-0") != null));
		((EditText) ((DialogFragment) activity().getSupportFragmentManager().findFragmentByTag("passwordDialog-0")).getDialog()
				.findViewById(R.id.password1)).setText("1234");
		// The right parental PIN turns the lock off.
		assertTrue(waitFor(() -> !settings.isParentalLockLocked()));
	}

	@Test
	public void recordingStatesFollowTheClockAndRefusalsSayWhy() throws Exception {
		// Not logged in, so the first recording is refused. login below switches to a user with
		// space.
		start(false);
		// the anonymous user has no recording space
		ShadowToast.reset();
		((ProjectBaseActivity) mRun.activity).getService().recordItem(programme("dal1", true), false);
		assertTrue(waitFor(toastShows("There is no space left for recordings.")));

		login();
		ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		// An ended programme, the one on now and a later one, all on the same channel.
		MovieEntity[] recorded = {programme("dal1", false), SL.get(mRun.app, DbService.class).getCurrentlyPlayingProgram("dal1"),
				programme("dal1", true)};
		for (MovieEntity e : recorded) {
			((ProjectBaseActivity) mRun.activity).getService().recordItem(e, false);
		}
		assertTrue(waitFor(recordings(api, 3, 0)));
		// Built from the server's patterns and recordings. getEntities(true) holds the finished
		// ones, and getEntities(false) the rest, running before new.
		RecordingsList list = new RecordingsList();
		list.setPvrPatternList(api.getPvrPatterns());
		list.putEntities(api.getPvrsAsList());
		assertEquals(MovieEntity.RECORDING_STATE_DONE, list.getEntities(true).get(0).recordingState);
		assertEquals(recorded[0].epgId, list.getEntities(true).get(0).epgId);
		assertEquals(1, list.getEntities(true).size());
		assertEquals(MovieEntity.RECORDING_STATE_RUNNING, list.getEntities(false).get(0).recordingState);
		assertEquals(recorded[1].epgId, list.getEntities(false).get(0).epgId);
		assertEquals(MovieEntity.RECORDING_STATE_NEW, list.getEntities(false).get(1).recordingState);
		assertEquals(recorded[2].epgId, list.getEntities(false).get(1).epgId);

		// a channel that records nothing
		ShadowToast.reset();
		((ProjectBaseActivity) mRun.activity).getService().recordItem(programme("docu", true), false);
		assertTrue(waitFor(toastShows("This program cannot be recorded.")));
	}

	private static Callable<Boolean> toastShows(final String text) {
		// With no toast yet, the latest text is null and the check stays false.
		return () -> text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myBookmarksAndRemindersListWhatTheDetailSet() throws Exception {
		start(true);
		final ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		// set as the detail's buttons do
		MovieEntity later = api.getEntityDetail(programme("dal1", true).epgId, MovieEntity.TYPE_EPG);
		((ProjectBaseActivity) mRun.activity).getService().addNewBookmark(api.getEntityDetail(104, MovieEntity.TYPE_VOD));
		((ProjectBaseActivity) mRun.activity).getService().addNewBookmark(later);
		((ProjectBaseActivity) mRun.activity).getService().addNewReminder(api.getEntityDetail(later.epgId, MovieEntity.TYPE_EPG));
		assertTrue(waitFor(bookmarked(104, true)) && waitFor(bookmarked(later.epgId, true)));

		open("my_bookmarks", MyBookmarksFragment.class);
		// The default tab lists programmes only, so it holds just the one programme. The film
		// shows under MOVIES.
		assertTrue(waitFor(gridFirst(later.title)));
		assertEquals(1, gridItems().size());
		tap("MOVIES");
		assertTrue(waitFor(gridFirst("Midnight Courier")));
		tap("Midnight Courier");
		assertTrue(waitFor(() -> page() != null && ((CheckBox) page().findViewById(R.id.btnBookmark)).isChecked()));
		page().findViewById(R.id.btnBookmark).performClick();
		// Removing the film's bookmark empties the MOVIES tab.
		assertTrue(waitShows("You have no bookmarks."));

		open("my_reminders", MyEventsFragment.class);
		assertTrue(waitFor(gridFirst(later.title)));
		tap(later.title);
		assertTrue(waitFor(() -> page() != null && ((CheckBox) page().findViewById(R.id.btnRemind)).isChecked()));
		page().findViewById(R.id.btnRemind).performClick();
		assertTrue(waitShows("You have no reminders."));
	}

	@Test
	public void myBookmarksDropAnExpiredBookmarkButKeepALockedOne() throws Exception {
		start(true);
		final ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		// a programme bookmarked ten days ago, and a programme (over 15) and a catalogue film (over 12) that the lock hides once the listing level is "not rated"
		MovieEntity expired = api.getEntityDetail(programme("news24", false).epgId, MovieEntity.TYPE_EPG);
		// Ten days are 864,000,000 ms. Moving both ends makes the programme look long over.
		expired.startTimestamp -= 10 * 86400000L;
		expired.endTimestamp -= 10 * 86400000L;
		MovieEntity locked = programme("dal1", true);
		// Walks forward through the channel's later programmes until the title matches.
		while (!"Feature Film".equals(locked.title)) {
			locked = nearby(locked, true);
		}
		((ProjectBaseActivity) mRun.activity).getService().addNewBookmark(expired);
		((ProjectBaseActivity) mRun.activity).getService().addNewBookmark(api.getEntityDetail(locked.epgId, MovieEntity.TYPE_EPG));
		((ProjectBaseActivity) mRun.activity).getService().addNewBookmark(api.getEntityDetail(101, MovieEntity.TYPE_VOD));
		assertTrue(waitFor(bookmarked(expired.epgId, true)) && waitFor(bookmarked(locked.epgId, true)) && waitFor(bookmarked(101, true)));
		((ProjectBaseActivity) mRun.activity).getService().changeParentalAudience("NOT_RATED", "NOT_RATED");
		assertTrue(waitFor(() -> "NOT_RATED".equals(SL.get(mRun.app, AppSettingsService.class).getParentalListingAudience())));

		open("my_bookmarks", MyBookmarksFragment.class);
		assertTrue(waitShows("You have no bookmarks."));
		// Opening the list dropped only the expired bookmark from the server. The two hidden ones
		// stay.
		assertTrue(bookmarked(expired.epgId, false).call());
		assertTrue(bookmarked(locked.epgId, true).call());
		assertTrue(bookmarked(101, true).call());
	}

	@Test
	public void myRecentListsWhatWasWatchedAndIsCleared() throws Exception {
		start(true);
		ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		// what the player saves when it stops
		api.saveVideoPlaybackPosition(101, MovieEntity.TYPE_VOD, 120);
		api.saveVideoPlaybackPosition(106, MovieEntity.TYPE_VOD, 60);
		open("my_recent", MyRecentFragment.class);
		tap("MOVIES");
		// Both films are listed, the one saved first on top.
		assertTrue(waitFor(gridFirst("Deep Blue Silence")));
		assertEquals("The Quiet Harbour", gridItems().get(1).title);
		// one item: no control of the app removes one, so the service's call
		((ProjectBaseActivity) mRun.activity).getService().removeRecentlyWatched(gridItems().get(0));
		assertTrue(waitFor(gridFirst("The Quiet Harbour")));
		// Only the film not removed is left.
		assertEquals(1, gridItems().size());
		tap("Clear history");
		assertTrue(waitShows("You have not watched anything yet."));
		assertTrue(api.getMyRecentlyWatched(0, 200).getEntities().isEmpty());
	}

	/** A programme of the channel that ended ten minutes ago or more, or that starts in five or more. */
	private MovieEntity programme(final String channelKey, final boolean later) throws Exception {
		DbService db = SL.get(mRun.app, DbService.class);
		// With no current programme in the database, today's guide is loaded for the channel
		// first.
		if (db.getCurrentlyPlayingProgram(channelKey) == null) {
			SL.get(mRun.app, ServerApiService.class).loadEPGForChannel(channelKey, DateTimeUtil.getEPGTimeToday(), true);
		}
		MovieEntity e = db.getCurrentlyPlayingProgram(channelKey);
		long now = System.currentTimeMillis();
		// Steps the programme backwards (later false) or forwards (later true). Example with now
		// at 12:00 and a current programme of 11:30 to 12:30: for an ended programme it steps back
		// until one ends by 11:50. For a later one it steps forward until one starts at 12:05 or
		// after.
		while (later ? e.startTimestamp < now + 300000 : e.endTimestamp > now - 600000) {
			e = nearby(e, later);
		}
		return e;
	}

	private MovieEntity nearby(MovieEntity e, boolean later) {
		// The channel's programme after (later true) or before the one that starts at the given
		// time.
		return SL.get(mRun.app, DbService.class).getNearbyProgram(e.channelKey, e.startTimestamp, later);
	}

	private void typePurchasePin(String pin) throws Exception {
		// The purchase dialog's fragment is found by its tag, and the PIN goes into its first
		// password field.
		assertTrue(waitFor(() -> activity().getSupportFragmentManager().findFragmentByTag("purchaseDialog-1") != null));
		Dialog dialog = ((DialogFragment) activity().getSupportFragmentManager().findFragmentByTag("purchaseDialog-1")).getDialog();
		((EditText) dialog.findViewById(R.id.password1)).setText(pin);
	}

	private Callable<Boolean> buttonShows(final String text) {
		// The play button's label, such as BUY or PLAY.
		return () -> text.equals(((TextView) page().getPlayButtonView()).getText().toString());
	}

	private Callable<Boolean> dialogShows(final String text) {
		return () -> {
			// The list also keeps dialogs that were shown and then closed, so isShowing filters it
			// to the open ones.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
					return true;
				}
			}
			return false;
		};
	}

	/** Whether the app-wide message has come since this call. */
	private Callable<Boolean> message(int what) {
		final boolean[] got = {false};
		// Registered now, at the call. The returned check becomes true on the first message of
		// that kind from then on.
		SL.get(mRun.app, GlobalHandlerService.class).addListener(what, msg -> {
			got[0] = true;
			return false;
		});
		return () -> got[0];
	}

	/** The stand-in holds that many recordings (-1: any) and series. */
	private static Callable<Boolean> recordings(final ServerApiService api, final int programmes, final int series) {
		// -1 for programmes skips their count. The series count is always compared.
		return () -> (programmes < 0 || api.getPvrsAsList().size() == programmes) && api.getPvrPatterns().getEntities().size() == series;
	}

	private Callable<Boolean> bookmarked(final int id, final boolean held) {
		return () -> {
			// Read from the server on each call. A match returns held, and no match returns its
			// opposite: with held false, true only while the id is absent.
			for (MovieEntity e : SL.get(mRun.app, ServerApiService.class).getMyBookmarks(true)) {
				if (e.getId() == id) {
					return held;
				}
			}
			return !held;
		};
	}

	private Callable<Boolean> detailShows(final String title) {
		return () -> page() != null && title.equals(page().getData().title);
	}

	private ViewPager pager() {
		Fragment detail = activity().getSupportFragmentManager().findFragmentByTag("detail_fragment");
		// Null while the detail fragment is missing or not added. Its view's first child is the
		// ViewPager.
		View view = detail == null || !detail.isAdded() ? null : detail.getView();
		return view == null ? null : (ViewPager) ((ViewGroup) view).getChildAt(0);
	}

	/** The MovieDetail of the page in view. */
	private MovieDetail page() {
		ViewPager pager = pager();
		for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
			// The page whose left edge equals the scroll, and only when the scroll is a whole
			// multiple of the width. With width 800, scrollX 800 picks the page at left 800, while
			// 400 in mid-swipe gives null. max guards a width of 0.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getScrollX() % Math.max(1, pager.getWidth()) == 0) {
				return (MovieDetail) pager.getChildAt(i).findViewById(R.id.movie_detail);
			}
		}
		return null;
	}

	/** A horizontal swipe over the view's middle by the share of its width (negative: to the left). */
	private void swipe(View view, float share) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// A swipe to the right starts at 20 % of the width and one to the left at 80 %, so a share
		// of 0.6 ends at 80 % or 20 %. It runs across the vertical middle.
		float x = at[0] + view.getWidth() * (share < 0 ? 0.8f : 0.2f), y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 10 ms apart, each adding a tenth of the distance.
		for (int i = 1; i <= 10; i++) {
			SystemClock.sleep(10);
			dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + view.getWidth() * share * i / 10, y, 0));
		}
		dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + view.getWidth() * share, y, 0));
		// the frames of the animations that follow: the views draw as the screen would have them
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor().getWidth(), decor().getHeight(), Bitmap.Config.ARGB_8888));
		// 20 frames, 50 ms apart, about a second of the page's settling.
		for (int i = 0; i < 20; i++) {
			decor().draw(canvas);
			mRun.run(50);
		}
	}

	private void dispatch(MotionEvent event) {
		// Sent through the activity, so the window routes it as a real touch. The event goes back
		// to the pool afterwards.
		mRun.activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// One event only, at (1, 1) in the view's own coordinates.
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tapPopup(String text) {
		// The latest popup window the app showed, whose entry is found by its text.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(find(popup.getContentView(), text));
	}

	/** Ratings or start times from the highest down. */
	private static void assertSorted(List<MovieEntity> items, boolean byRating) {
		for (int i = 1; i < items.size(); i++) {
			MovieEntity a = items.get(i - 1), b = items.get(i);
			// Each item must be at least as high as the next: equal values pass, and the message
			// names the pair.
			assertTrue(a.title + " before " + b.title, byRating ? a.rating >= b.rating : a.startTimestamp >= b.startTimestamp);
		}
	}

	private List<MovieEntity> gridItems() {
		List<MovieEntity> items = new ArrayList<MovieEntity>();
		View root = activity().getSupportFragmentManager().findFragmentById(R.id.root_container).getView();
		// Reads the adapter, not the views, so items scrolled out of view count too.
		AdapterView<?> grid = (AdapterView<?>) root.findViewById(R.id.grid);
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			items.add((MovieEntity) grid.getAdapter().getItem(i));
		}
		return items;
	}

	private Callable<Boolean> gridFilled() {
		return () -> !gridItems().isEmpty();
	}

	private Callable<Boolean> gridFirst(final String title) {
		return () -> !gridItems().isEmpty() && title.equals(gridItems().get(0).title);
	}

	private void tapAll(String rowTitle) {
		View title = find(decor(), rowTitle);
		// The showAll button is looked up among the title's siblings in the row.
		View showAll = ((View) title.getParent()).findViewById(R.id.showAll);
		assertTrue(showAll.isShown());
		showAll.performClick();
	}

	// ---------------------------------------------------------------------------------------
	// helpers

	private void start(boolean login) throws Exception {
		mRun = AppRun.start();
		// Waits for the home screen's row title before logging in or using the menu.
		assertTrue(waitShows("New releases"));
		if (login) {
			login();
		}
	}

	private void login() throws Exception {
		// what the login dialog does with the code its OAuth page redirects to
		((ProjectBaseActivity) mRun.activity).processLogin(mRun.backend.authCode());
		// Done when the settings no longer hold the anonymous user and the menu has a logout row.
		assertTrue(waitFor(() -> {
			// the menu of a user
			return !SL.get(mRun.app, AppSettingsService.class).isAnonymUser() && mRun.menuRow("section_logout") != null;
		}));
	}

	private FragmentActivity activity() {
		return (FragmentActivity) mRun.activity;
	}

	private View decor() {
		return mRun.activity.getWindow().getDecorView();
	}

	/** The menu row of the section, the category opened first for a subsection. */
	private View menuRow(String key) {
		View row = mRun.menuRow(key);
		// When the section is not in the menu, the My category is opened and the row is looked up
		// once more. It is null if still missing.
		if (row == null) {
			mRun.menuRow("section_my").performClick();
			row = mRun.menuRow(key);
		}
		return row;
	}

	private void open(String key, Class<? extends Fragment> screen) throws Exception {
		menuRow(key).performClick();
		assertTrue(waitFor(fragmentIs(screen)));
	}

	private Callable<Boolean> fragmentIs(final Class<? extends Fragment> screen) {
		return () -> {
			Fragment f = activity().getSupportFragmentManager().findFragmentById(R.id.root_container);
			// A fragment that is added but not yet resumed does not count.
			return screen.isInstance(f) && f.isResumed();
		};
	}

	private boolean waitFor(Callable<Boolean> condition) throws Exception {
		return mRun.waitFor(condition, 10000);
	}

	private boolean waitShows(final String text) throws Exception {
		return waitFor(() -> mRun.shows(text));
	}

	private static View find(View view, Class<? extends View> type) {
		return AppRun.find(view, type::isInstance);
	}

	/** The first shown TextView with the text. */
	private static View find(View view, String text) {
		// Depth first over the tree. Only shown TextViews with exactly this text match.
		return AppRun.find(view, v -> v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/** Clicks the view as a tap would: the first clickable view up from it, or its list's item. */
	private static void click(View view) {
		// At each level, an AdapterView parent comes first and gets an item click at the view's
		// position. Otherwise the first view with click listeners is clicked. Past the root it
		// fails.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("nothing to click at " + view);
	}

	private void tap(String text) {
		View view = find(decor(), text);
		// The activity's window is searched first, then the latest dialog's window.
		if (view == null && ShadowDialog.getLatestDialog() != null) {
			view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		}
		if (view == null) {
			throw new AssertionError("\"" + text + "\" not shown in " + mRun.shownTexts());
		}
		click(view);
	}
}
