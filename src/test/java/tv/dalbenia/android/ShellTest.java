/*
 * Runs the real app through AppRun against its BackendServer on a large portrait mdpi screen and
 * drives it as a user would: opening the menu, clicking rows and texts, filling dialogs and
 * pressing back. Tests wait on visible state with waitFor and use short run calls only to let a
 * click's follow-up messages run. When the app replaces its activity, followStartedActivity or
 * relaunch builds the next MainActivity by hand and destroys the old one. tearDown stops the
 * set-top box server, destroys the screen and drains the app's background work.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalbenia.android.AppRun.find;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseSinglePaneActivity;
import eu.inmite.android.fw.services.GlobalHandlerService;

import stub.stb.StbStandIn;

import tv.dalbenia.android.fragments.DashboardFragment;
import tv.dalbenia.android.fragments.GenresFragment;
import tv.dalbenia.android.fragments.ProgramTvFragment;
import tv.dalbenia.android.fragments.dialog.ActionDialog;
import tv.dalbenia.android.fragments.dialog.ConfirmDialog;
import tv.dalbenia.android.fragments.dialog.LoadConfigFailedDialog;
import tv.dalbenia.android.fragments.dialog.OfflineDialog;
import tv.dalbenia.android.guide.screens.GuideSwipeMenuOpen;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.view.ChannelTvItem;
import tv.dalbenia.android.view.FloatingBtnLayout;

/**
 * The shell's jobs from the app's start on the backend stand-in: start, sign-in and sign-out, the
 * menu, the parental lock, failure notices, guides and going back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class ShellTest {

	/**
	 * Created by start in every test; tearDown checks for null in case start failed before
	 * assigning it.
	 */
	private AppRun mRun;
	/**
	 * Started only by the back-press test, and stopped by tearDown when set.
	 */
	private StbStandIn mStb;
	/**
	 * Kept in a field so the parental-lock cancel listener stays reachable for the whole test.
	 */
	private Handler.Callback mListener;

	@After
	public void tearDown() {
		if (mStb != null) {
			mStb.stop();
		}
		if (mRun != null) {
			// the screen goes with the test, so that it takes no messages of the next one
			destroy(mRun.activity);
			// stop waits for the app's workers and then stops the backend, so it must come after
			// the activity is destroyed.
			mRun.stop();
		}
	}

	@Test
	public void startsAnonymousOnTheStartSectionWithTheLockOn() throws Exception {
		start();
		// Each Robolectric test starts with new app data, so these are the first-run defaults.
		assertTrue(settings().isAnonymUser());
		assertTrue(settings().isParentalLockLocked());
		assertEquals("section_welcome", main().getCurrentSectionKey());
		assertTrue(menuHas("Guest"));
	}

	@Test
	public void signsInThroughTheOAuthPageAndCancelKeepsAnonymousUse() throws Exception {
		start();
		// the floating button asks for the login too; cancelled, anonymous use goes on
		findFloatingButton().performClick();
		// await returns the fragment once its dialog is showing; cancel acts like a back press on
		// the dialog.
		final DialogFragment login = await("loginDialog");
		login.getDialog().cancel();
		// The 300 ms let the cancel's messages run before the state is checked.
		mRun.run(300);
		assertFalse(main().isFinishing());
		assertTrue(settings().isAnonymUser());

		clickMenuRow("Log in");
		final DialogFragment dialog = await("loginDialog");
		final WebView web = (WebView) dialog.getView().findViewById(R.id.loginWebView);
		// The login page is loaded asynchronously, so the test waits for the WebView to have a
		// URL.
		assertTrue(mRun.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
		// the stand-in's page redirects to the app's scheme; the dialog's client takes it
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are turned off so that the Location header can be read rather than followed.
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		// A true return means the WebView client handled the URL itself instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		// Sign-in counts as done only when the menu lists demo and the screen shows New releases.
		assertTrue(mRun.waitFor(() -> menuHas("demo") && mRun.shows("New releases"), 20000));
		assertFalse(settings().isAnonymUser());
		assertTrue(menuHas("Log out"));
	}

	@Test
	public void signsOutFromTheMenuAndWhenTokensAreRefused() throws Exception {
		start();
		// processLogin with the backend's auth code signs in without going through the WebView.
		main().processLogin(mRun.backend.authCode());
		waitForMenu("demo");
		clickMenuRow("Log out");
		// btn_left is the button that goes on with the sign-out in this dialog.
		await(ConfirmDialog.TAG).getDialog().findViewById(R.id.btn_left).performClick();
		mRun.run(300);
		// Signing out finishes MainActivity and starts a new one, which followStartedActivity
		// builds.
		assertTrue(main().isFinishing());
		assertTrue(settings().isAnonymUser());
		followStartedActivity();
		waitForMenu("Guest");
		assertTrue(settings().isAnonymUser());

		// forced: the server refuses the access token and then the refresh token
		main().processLogin(mRun.backend.authCode());
		waitForMenu("demo");
		// With the access token expired on the server and the refresh token replaced by a value
		// the server refuses, the next API call cannot renew the session.
		mRun.backend.expireTokens();
		settings().setRefreshToken("revoked");
		// Any section that loads from the server meets the refusal; Popular is one.
		clickMenuRow("Popular");
		// Finishing again means the app signed out by itself.
		assertTrue(mRun.waitFor(() -> main().isFinishing(), 10000));
		followStartedActivity();
		waitForMenu("Guest");
	}

	@Test
	public void menuOpensEachSectionWithItsTitleBar() throws Exception {
		start();
		// for a guest: a disabled section offers sign-in, a hidden one is not listed
		assertFalse(menuHas("Channel lists"));
		clickMenuRow("Guest");
		clickMenuRow("My movies");
		// The tag joins ActionDialog.TAG with the message id, so each kind of action dialog has a
		// tag of its own.
		DialogFragment onlyForUsers = await(ActionDialog.TAG + R.id.message_login);
		assertEquals(mRun.app.getString(R.string.dialog_section_only_for_user),
				((TextView) onlyForUsers.getDialog().findViewById(R.id.message)).getText().toString());
		// The action button leads to the login dialog, which is cancelled to return to guest use.
		onlyForUsers.getDialog().findViewById(R.id.dialog_btn_action).performClick();
		await("loginDialog").getDialog().cancel();

		main().processLogin(mRun.backend.authCode());
		waitForMenu("demo");
		// Each label must open a section whose title bar shows that same label; demo instead opens
		// its category.
		String[] labels = { "Search", "Channels", "TV guide", "Channel lists", "Popular", "New releases", "All movies",
				"Genres", "Settings", "Home", "demo", "My movies", "Recordings", "Planned recordings", "Recently watched",
				"Reminders", "Bookmarks" };
		for (String label : labels) {
			clickMenuRow(label);
			if (label.equals("demo")) {
				// the category opens
				assertTrue(menuHas("Bookmarks"));
				continue;
			}
			// The key comes from the dashboard, so awaitSection checks that the section's screen
			// and title match whatever the click opened.
			awaitSection(dashboard().getCurrentSectionKey());
			assertEquals(label, String.valueOf(main().getActionBar().getTitle()));
		}
		clickMenuRow("demo");
		// the category closes
		assertFalse(menuHas("Bookmarks"));

		// from content: the channel carousel's link, a genre link in an item's detail
		clickMenuRow("Home");
		awaitSection("section_welcome");
		clickText("Channels");
		awaitSection("tv_channels");
		clickMenuRow("Home");
		awaitSection("section_welcome");
		// Clicking the movie's title opens its detail, whose genre text holds clickable spans.
		clickText("Sky Tinkers: The Movie");
		assertTrue(mRun.waitFor(() -> main().isDetailOpened() && main().findViewById(R.id.movieGenres) != null, 10000));
		TextView genres = (TextView) main().findViewById(R.id.movieGenres);
		Spanned links = (Spanned) genres.getText();
		// The first clickable span is called directly, as a tap on it would.
		links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(genres);
		awaitSection("movies_genres");
		// The genre screen receives the span's genre as its argument, and opening it closes the
		// detail.
		assertEquals("Animation", main().getCurrentFragmentByTag().getArguments().getString(GenresFragment.SELECTED_GENRE_KEY));
		assertFalse(main().isDetailOpened());
	}

	@Test
	public void parentalLockAsksForThePinAndUnlocksLockedContent() throws Exception {
		start();
		main().processLogin(mRun.backend.authCode());
		waitForMenu("demo");
		// the user has locked a channel (as the lock box of the locked channels screen does)
		ContentValues locked = new ContentValues();
		// 1 in parentalControl marks the channel locked; preloadChannels makes ChannelInfoService
		// pick up the change.
		locked.put(ChannelColumns.parentalControl.toString(), 1);
		SL.get(mRun.app, DbService.class).updateOrAddChannelItem("dal1", locked);
		SL.get(mRun.app, ChannelInfoService.class).preloadChannels();
		List<Message> cancels = new ArrayList<Message>();
		// the bus holds its listeners weakly
		mListener = msg -> !cancels.add(msg);
		SL.get(mRun.app, GlobalHandlerService.class).addListener(R.id.message_parental_lock_cancel, mListener);
		clickMenuRow("Channels");
		awaitSection("tv_channels");

		// the floating lock button asks; cancelling tells the screens
		findFloatingButton().performClick();
		await("passwordDialog-0").getDialog().cancel();
		mRun.run(100);
		// Exactly one message shows the cancel was delivered once.
		assertEquals(1, cancels.size());

		// the menu's row asks; a wrong PIN is refused
		assertTrue(menuHas("ON"));
		clickMenuRow("Adult content");
		DialogFragment pin = await("passwordDialog-0");
		// 0000 must be refused, while 1234 below is the PIN that unlocks.
		enterPin(pin, "0000");
		assertTrue(pin.getDialog().isShowing());
		assertTrue(settings().isParentalLockLocked());
		pin.getDialog().cancel();
		mRun.run(100);

		// a locked channel asks too; the right PIN unlocks and its programmes open
		final ChannelTvItem channel = awaitChannel("dal1");
		assertEquals(View.VISIBLE, channel.findViewById(R.id.icon_locked_channel).getVisibility());
		ListView list = (ListView) channel.getParent();
		// performItemClick with the row's position is how the list reports a tap on that channel.
		list.performItemClick(channel, list.getPositionForView(channel), 0);
		pin = await("passwordDialog-0");
		enterPin(pin, "1234");
		assertFalse(pin.isAdded());
		assertFalse(settings().isParentalLockLocked());
		assertTrue(menuHas("OFF"));
		assertTrue(mRun.waitFor(() -> ProgramTvFragment.KEY.equals(main().getCurrentSectionKey()), 10000));
	}

	@Test
	public void failuresShowTheirNotices() throws Exception {
		start();
		// the app started anew while the server fails: retry loads again, cancel closes
		mRun.backend.refuseApi(500, "server.error");
		relaunch();
		// The tag ends in 0; cancelling the failed-load dialog finishes the activity.
		await(LoadConfigFailedDialog.TAG + 0).getDialog().findViewById(R.id.dialog_btn_cancel).performClick();
		mRun.run(100);
		assertTrue(main().isFinishing());
		relaunch();
		DialogFragment failed = await(LoadConfigFailedDialog.TAG + 0);
		// The server works again before retry, so the retry's load succeeds and the guest menu
		// appears.
		mRun.backend.refuseApi(0, null);
		failed.getDialog().findViewById(R.id.dialog_btn_retry).performClick();
		waitForMenu("Guest");
		assertFalse(failed.isAdded());

		// the server's notices
		mRun.backend.refuseApi(403, "devices-limit-exceeded");
		clickMenuRow("Home");
		assertEquals(mRun.app.getString(R.string.error_devices_limit_exceeded), dialogText("message" + R.id.message_devices_limit_exceeded, R.id.dialog_message));
		mRun.backend.refuseApi(403, "forbidden");
		clickMenuRow("New releases");
		assertEquals(mRun.app.getString(R.string.error_forbidden), dialogText("message" + R.id.message_forbidden, R.id.dialog_message));
		mRun.backend.refuseApi(480, "application.incompatible-version");
		clickMenuRow("Home");
		// The incompatible-version error shows a ConfirmDialog, whose text sits in R.id.message
		// rather than dialog_message.
		assertEquals(mRun.app.getString(R.string.error_incompatible_version), dialogText(ConfirmDialog.TAG, R.id.message));
		mRun.backend.refuseApi(0, null);

		// offline: the notice, and the screen's own banner; back online the screen refreshes
		ConnectivityManager cm = (ConnectivityManager) mRun.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the broadcast makes the app treat itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		mRun.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		final DialogFragment offline = await(OfflineDialog.TAG);
		final View banner = main().getCurrentFragmentByTag().getView().findViewById(R.id.layoutOffline);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The NetworkInfo saved before is restored, and broadcasting again brings the app back
		// online.
		shadowOf(cm).setActiveNetworkInfo(network);
		mRun.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// banner is the view taken while offline; it must turn GONE and the offline dialog must be
		// removed.
		assertTrue(mRun.waitFor(() -> !offline.isAdded() && banner.getVisibility() == View.GONE, 10000));
	}

	@Test
	public void guidesShowOnceAfterTheirDelayOneAfterTheOther() throws Exception {
		// Taken before start, so the guide's delay is measured from launch.
		long launched = SystemClock.uptimeMillis();
		start();
		// the menu's guide was asked for at the start; signed in, the lock button's guide is asked for too
		main().processLogin(mRun.backend.authCode());
		final String menuGuide = mRun.app.getString(R.string.guide_menu_swipe_open);
		final String lockGuide = mRun.app.getString(R.string.guide_parental_lock);
		assertTrue(mRun.waitFor(() -> mRun.shows(menuGuide), 15000));
		// The menu guide cannot appear sooner than GuideSwipeMenuOpen.START_DELAY after launch.
		assertTrue(SystemClock.uptimeMillis() - launched >= GuideSwipeMenuOpen.START_DELAY);
		// The lock guide waits until the menu guide is dismissed.
		assertFalse(mRun.shows(lockGuide));
		// clickText dismisses a guide by clicking its text or the nearest ancestor that takes
		// clicks.
		clickText(menuGuide);
		assertFalse(mRun.shows(menuGuide));
		assertTrue(mRun.waitFor(() -> mRun.shows(lockGuide), 15000));
		clickText(lockGuide);
		assertFalse(mRun.shows(lockGuide));
		// shown once
		main().showGuide(GuideSwipeMenuOpen.class.getName(), 0);
		mRun.run(300);
		assertFalse(mRun.shows(menuGuide));
	}

	@Test
	public void backClosesOneLayerPerPressThenLeaves() throws Exception {
		start();
		main().processLogin(mRun.backend.authCode());
		waitForMenu("demo");
		// the remote control of the set-top box: its channel list, its panel
		mStb = StbStandIn.start();
		clickMenuRow("TV Living room");
		assertTrue(mRun.waitFor(() -> shown(R.id.btn_remote_play), 15000));
		main().findViewById(R.id.btn_remote_menu).performClick();
		// The 400 ms let the panel open before the next click.
		mRun.run(400);
		main().findViewById(R.id.remote_detail_channel_layout).performClick();
		assertTrue(mRun.waitFor(() -> shown(R.id.remote_channels_listview), 10000));
		// Each back press must close only the topmost layer: the channel list first, then the
		// panel.
		back();
		assertFalse(shown(R.id.remote_channels_listview));
		main().findViewById(R.id.btn_remote_menu).performClick();
		mRun.run(400);
		assertTrue(shown(R.id.remote_detail));
		back();
		assertFalse(shown(R.id.remote_detail));

		// search: the filter panel and a filter's values
		clickMenuRow("Search");
		awaitSection("section_search");
		// The filter is an action view in the options menu, clicked through its inner view.
		actionView(R.id.menu_filter).findViewById(R.id.menuFilter).performClick();
		mRun.run(300);
		// The facet panel is a fragment of its own, found by FACET_DASHBOARD_FRAGMENT_TAG.
		final Fragment facets = main().getSupportFragmentManager().findFragmentByTag(BaseSinglePaneActivity.FACET_DASHBOARD_FRAGMENT_TAG);
		assertTrue(facets.isVisible());
		// Facet rows are tagged by name; the genre row exists only once the facets have loaded.
		assertTrue(mRun.waitFor(() -> facets.getView().findViewWithTag("genre") != null, 10000));
		facets.getView().findViewWithTag("genre").performClick();
		final View facetDetail = facets.getView().findViewById(R.id.facet_detail_container);
		assertEquals(View.VISIBLE, facetDetail.getVisibility());
		back();
		assertEquals(View.GONE, facetDetail.getVisibility());
		assertTrue(facets.isVisible());
		back();
		assertFalse(facets.isVisible());

		// a channel's programmes (a sub-screen), its calendar, a programme's detail
		clickMenuRow("Channels");
		awaitSection("tv_channels");
		ChannelTvItem channel = awaitChannel("dal1");
		ListView channels = (ListView) channel.getParent();
		channels.performItemClick(channel, channels.getPositionForView(channel), 0);
		// Waits for both the programme screen and its calendar action view, since the menu item
		// may come later.
		assertTrue(mRun.waitFor(() -> ProgramTvFragment.KEY.equals(main().getCurrentSectionKey()) && actionView(R.id.menu_calendar_text) != null, 10000));
		actionView(R.id.menu_calendar_text).performClick();
		mRun.run(300);
		assertTrue(main().isCalendarOpened());
		back();
		assertFalse(main().isCalendarOpened());
		// The first shown ListView with rows in the current fragment is taken as the programme
		// list.
		ListView programmes = (ListView) find(main().getCurrentFragmentByTag().getView(),
				v -> v instanceof ListView && v.isShown() && ((ListView) v).getChildCount() > 0);
		programmes.performItemClick(programmes.getChildAt(0), 0, 0);
		assertTrue(mRun.waitFor(() -> main().isDetailOpened(), 10000));
		back();
		assertFalse(main().isDetailOpened());
		// Back from the detail returns to the programmes, the next back to channels, and a last
		// back finishes the activity.
		assertEquals(ProgramTvFragment.KEY, main().getCurrentSectionKey());
		back();
		assertEquals("tv_channels", main().getCurrentSectionKey());
		back();
		assertTrue(main().isFinishing());
	}

	// ---------------------------------------------------------------------------------------

	private void start() throws Exception {
		// Every test begins here; New releases on screen marks the start section as loaded, and
		// the failure message lists what was shown instead.
		mRun = AppRun.start();
		assertTrue("start section not shown: " + mRun.shownTexts(), mRun.waitFor(() -> mRun.shows("New releases"), 20000));
	}

	private void waitForMenu(final String text) throws Exception {
		// Requiring both texts keeps a half-loaded screen from passing.
		assertTrue("menu without " + text, mRun.waitFor(() -> menuHas(text) && mRun.shows("New releases"), 20000));
	}

	/** Android's part when the activity starts another and finishes: the old one goes, the new one starts. */
	private void followStartedActivity() {
		// Robolectric records the started activity instead of starting it; null means the app
		// started none.
		Intent next = shadowOf(mRun.activity).getNextStartedActivity();
		assertNotNull("no activity started", next);
		replaceActivity(next);
	}

	/** The app started anew from the launcher: the old screen gone, nothing loaded. */
	private void relaunch() {
		// Cleared so the new MainActivity loads its configuration as a fresh process would.
		ProjectBaseActivity.sLoadedAfterStart = false;
		replaceActivity(mRun.app.getPackageManager().getLaunchIntentForPackage(mRun.app.getPackageName()));
	}

	private void replaceActivity(Intent next) {
		destroy(mRun.activity);
		// Always builds MainActivity, whatever component the intent names.
		mRun.activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Waits until the section's screen (of DashboardFragment's table) is on and has its title bar. */
	private void awaitSection(final String key) throws Exception {
		assertTrue(key + " not opened", mRun.waitFor(() -> {
			Fragment root = main().getCurrentFragmentByTag();
			// The fragment must be resumed and of the class that DashboardFragment maps to the
			// key, so a leftover fragment under the right key does not pass.
			return key.equals(main().getCurrentSectionKey()) && root != null && root.isResumed()
					&& root.getClass() == dashboard().getFragmentClass(true, key);
		}, 10000));
		// The expected title is the string resource named by the key; tv_channels is read as
		// R.string.tv_channels.
		String label = mRun.app.getString(mRun.app.getResources().getIdentifier(key, "string", mRun.app.getPackageName()));
		assertEquals(label, String.valueOf(main().getActionBar().getTitle()));
	}

	/** Waits for the text to be shown on the screen (not in the menu), then clicks it or the nearest view above that takes clicks. */
	private void clickText(String text) throws Exception {
		View menu = main().findViewById(R.id.menu_container);
		// A view counts only if searching the menu for that same view finds nothing, which keeps
		// menu rows with the same text out.
		Predicate<View> shown = v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())
				&& find(menu, v::equals) == null;
		assertTrue(text + " not shown", mRun.waitFor(() -> find(main().getWindow().getDecorView(), shown) != null, 10000));
		View view = find(main().getWindow().getDecorView(), shown);
		// Text views often have no listener of their own, so the click goes to the first ancestor
		// that has one.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		mRun.run(100);
	}

	private void enterPin(DialogFragment dialog, String pin) throws Exception {
		((EditText) dialog.getDialog().findViewById(R.id.password1)).setText(pin);
		// the dialog checks the PIN a moment after the last digit
		mRun.run(700);
	}

	private View findFloatingButton() {
		// The button is the first child of the FloatingBtnLayout.
		return ((ViewGroup) find(main().getWindow().getDecorView(), v -> v instanceof FloatingBtnLayout)).getChildAt(0);
	}

	/** Waits for the channel's row in the list of channels. */
	private ChannelTvItem awaitChannel(String key) throws Exception {
		Predicate<View> row = v -> v instanceof ChannelTvItem && key.equals(((ChannelTvItem) v).getChannelKey());
		assertTrue(mRun.waitFor(() -> find(main().getWindow().getDecorView(), row) != null, 10000));
		return (ChannelTvItem) find(main().getWindow().getDecorView(), row);
	}

	private DashboardFragment dashboard() {
		return (DashboardFragment) main().getSupportFragmentManager().findFragmentByTag(BaseSinglePaneActivity.DASHBOARD_FRAGMENT_TAG);
	}

	private static void destroy(Activity activity) {
		// Pause, stop and destroy, in the order Android uses when an activity goes away.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnDestroy(activity);
	}

	private MainActivity main() {
		return (MainActivity) mRun.activity;
	}

	private AppSettingsService settings() {
		return SL.get(mRun.app, AppSettingsService.class);
	}

	private DialogFragment await(final String tag) throws Exception {
		assertTrue(tag + " not shown", mRun.waitFor(() -> {
			// A fragment whose dialog is not showing does not count, so await returns only once
			// the dialog is on screen.
			DialogFragment d = (DialogFragment) main().getSupportFragmentManager().findFragmentByTag(tag);
			return d != null && d.getDialog() != null && d.getDialog().isShowing();
		}, 10000));
		return (DialogFragment) main().getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void back() throws Exception {
		main().onBackPressed();
		// The 300 ms let the back press's follow-up messages run before the next check.
		mRun.run(300);
	}

	/** The action view of the options menu's item, null while the menu lacks it. */
	private View actionView(int id) {
		// The options menu that Robolectric recorded for the activity; null until it has been
		// created.
		Menu menu = shadowOf(main()).getOptionsMenu();
		MenuItem item = menu == null ? null : menu.findItem(id);
		return item == null || !item.isVisible() ? null : item.getActionView();
	}

	private String dialogText(String tag, int id) throws Exception {
		// await comes first, so the text is read only once the dialog is showing.
		return ((TextView) await(tag).getDialog().findViewById(id)).getText().toString();
	}

	private static View findText(View root, String text) {
		return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	private boolean shown(int id) {
		View view = main().findViewById(id);
		return view != null && view.isShown();
	}

	private boolean menuHas(String text) {
		// No shown check, so a row counts as long as its view exists in the menu tree.
		return findText(main().findViewById(R.id.menu_container), text) != null;
	}

	/** Opens the menu and clicks the row with the label, as a user would. */
	private void clickMenuRow(String label) throws Exception {
		main().toggle();
		// The 100 ms let the menu open before its rows are searched.
		mRun.run(100);
		View row = findText(main().findViewById(R.id.menu_container), label);
		assertNotNull("no menu row " + label, row);
		// Climbs from the label to the enclosing row tagged with R.id.section_position, and clicks
		// that row.
		while (row.getTag(R.id.section_position) == null) {
			row = (View) row.getParent();
		}
		row.performClick();
		mRun.run(100);
	}
}
