package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.support.v4.app.FragmentActivity;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import androidx.test.platform.app.InstrumentationRegistry;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseSinglePaneActivity;
import eu.inmite.android.fw.services.GlobalHandlerService;
import tv.dalbenia.android.fragments.ProgramTvFragment;
import tv.dalbenia.android.guide.screens.GuideSwipeMenuOpen;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.view.ChannelTvItem;
import tv.dalbenia.android.view.FloatingBtnLayout;
import tv.dalbenia.android.fragments.DashboardFragment;
import tv.dalbenia.android.fragments.GenresFragment;
import tv.dalbenia.android.fragments.dialog.ActionDialog;
import tv.dalbenia.android.fragments.dialog.ConfirmDialog;
import tv.dalbenia.android.fragments.dialog.LoadConfigFailedDialog;
import tv.dalbenia.android.fragments.dialog.OfflineDialog;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * The shell's jobs from the app's start on the backend stand-in: start, sign-in and sign-out, the
 * menu, the parental lock, failure notices, guides and going back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class ShellTest {

	private AppRun mRun;
	private Handler.Callback mListener;

	@Before
	public void setUp() {
		// a new process: nothing loaded yet
		ProjectBaseActivity.sLoadedAfterStart = false;
		// a device has an id
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "shelltest");
	}

	@After
	public void tearDown() {
		if (mRun != null) {
			// the screen goes with the test, so that it takes no messages of the next one
			destroy(mRun.activity);
			mRun.stop();
		}
	}

	@Test
	public void startsAnonymousOnTheStartSectionWithTheLockOn() throws Exception {
		start();
		assertTrue(settings().isAnonymUser());
		assertTrue(settings().isParentalLockLocked());
		assertEquals("section_welcome", main().getCurrentSectionKey());
		assertTrue(menuTexts().contains("Guest"));
	}

	@Test
	public void signsInThroughTheOAuthPageAndCancelKeepsAnonymousUse() throws Exception {
		start();
		// the floating button asks for the login too; cancelled, anonymous use goes on
		findFloatingButton(main().getWindow().getDecorView()).performClick();
		final DialogFragment login = await("loginDialog");
		login.getDialog().cancel();
		mRun.run(300);
		assertFalse(main().isFinishing());
		assertTrue(settings().isAnonymUser());

		clickMenuRow("Log in");
		final DialogFragment dialog = await("loginDialog");
		final WebView web = (WebView) dialog.getView().findViewById(R.id.loginWebView);
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		}, 5000));
		// the stand-in's page redirects to the app's scheme; the dialog's client takes it
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return menuTexts().contains("demo") && mRun.shows("New releases");
			}
		}, 20000));
		assertFalse(settings().isAnonymUser());
		assertTrue(menuTexts().contains("Log out"));
	}

	@Test
	public void signsOutFromTheMenuAndWhenTokensAreRefused() throws Exception {
		start();
		main().processLogin(mRun.backend.authCode());
		waitForMenu("demo");
		clickMenuRow("Log out");
		await(ConfirmDialog.TAG).getDialog().findViewById(R.id.btn_left).performClick();
		mRun.run(300);
		assertTrue(main().isFinishing());
		assertTrue(settings().isAnonymUser());
		followStartedActivity();
		waitForMenu("Guest");
		assertTrue(settings().isAnonymUser());

		// forced: the server refuses the access token and then the refresh token
		main().processLogin(mRun.backend.authCode());
		waitForMenu("demo");
		mRun.backend.expireTokens();
		settings().setRefreshToken("revoked");
		clickMenuRow("Popular");
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main().isFinishing();
			}
		}, 10000));
		followStartedActivity();
		waitForMenu("Guest");
	}

	@Test
	public void menuOpensEachSectionWithItsTitleBar() throws Exception {
		start();
		// for a guest: a disabled section offers sign-in, a hidden one is not listed
		assertFalse(menuTexts().contains("Channel lists"));
		clickMenuRow("Guest");
		clickMenuRow("My movies");
		DialogFragment onlyForUsers = await(ActionDialog.TAG + R.id.message_login);
		assertEquals(mRun.app.getString(R.string.dialog_section_only_for_user),
				((TextView) onlyForUsers.getDialog().findViewById(R.id.message)).getText().toString());
		onlyForUsers.getDialog().findViewById(R.id.dialog_btn_action).performClick();
		await("loginDialog").getDialog().cancel();

		main().processLogin(mRun.backend.authCode());
		waitForMenu("demo");
		String[] labels = { "Search", "Channels", "TV guide", "Channel lists", "Popular", "New releases", "All movies",
				"Genres", "Settings", "Home", "demo", "My movies", "Recordings", "Planned recordings", "Recently watched",
				"Reminders", "Bookmarks" };
		for (String label : labels) {
			clickMenuRow(label);
			if (label.equals("demo")) {
				// the category opens
				assertTrue(menuTexts().contains("Bookmarks"));
				continue;
			}
			awaitSection(dashboard().getCurrentSectionKey());
			assertEquals(label, String.valueOf(main().getActionBar().getTitle()));
		}
		clickMenuRow("demo");
		// the category closes
		assertFalse(menuTexts().contains("Bookmarks"));

		// from content: the channel carousel's link, a genre link in an item's detail
		clickMenuRow("Home");
		awaitSection("section_welcome");
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mRun.shows("Sky Tinkers: The Movie");
			}
		}, 10000));
		clickText("Channels");
		awaitSection("tv_channels");
		clickMenuRow("Home");
		awaitSection("section_welcome");
		clickText("Sky Tinkers: The Movie");
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main().isDetailOpened() && main().findViewById(R.id.movieGenres) != null;
			}
		}, 5000));
		TextView genres = (TextView) main().findViewById(R.id.movieGenres);
		Spanned links = (Spanned) genres.getText();
		links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(genres);
		awaitSection("movies_genres");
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
		locked.put(ChannelColumns.parentalControl.toString(), 1);
		SL.get(mRun.app, DbService.class).updateOrAddChannelItem("dal1", locked);
		SL.get(mRun.app, ChannelInfoService.class).preloadChannels();
		final List<Message> cancels = new ArrayList<Message>();
		// the bus holds its listeners weakly
		mListener = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				cancels.add(msg);
				return false;
			}
		};
		SL.get(mRun.app, GlobalHandlerService.class).addListener(R.id.message_parental_lock_cancel, mListener);
		clickMenuRow("Channels");
		awaitSection("tv_channels");

		// the floating lock button asks; cancelling tells the screens
		View button = findFloatingButton(main().getWindow().getDecorView());
		assertNotNull(button);
		button.performClick();
		await("passwordDialog-0").getDialog().cancel();
		mRun.run(100);
		assertEquals(1, cancels.size());

		// the menu's row asks; a wrong PIN is refused
		assertTrue(menuTexts().contains("ON"));
		clickMenuRow("Adult content");
		DialogFragment pin = await("passwordDialog-0");
		enterPin(pin, "0000");
		assertTrue(pin.getDialog().isShowing());
		assertTrue(settings().isParentalLockLocked());
		pin.getDialog().cancel();
		mRun.run(100);

		// a locked channel asks too; the right PIN unlocks and its programmes open
		final ChannelTvItem channel = findChannel(main().getWindow().getDecorView(), "dal1");
		assertEquals(View.VISIBLE, channel.findViewById(R.id.icon_locked_channel).getVisibility());
		ListView list = (ListView) channel.getParent();
		list.performItemClick(channel, list.getPositionForView(channel), 0);
		pin = await("passwordDialog-0");
		enterPin(pin, "1234");
		assertFalse(pin.isAdded());
		assertFalse(settings().isParentalLockLocked());
		assertTrue(menuTexts().contains("OFF"));
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ProgramTvFragment.KEY.equals(main().getCurrentSectionKey());
			}
		}, 5000));
	}

	@Test
	public void failuresShowTheirNotices() throws Exception {
		start();
		// the app started anew while the server fails: retry loads again, cancel closes
		mRun.backend.refuseApi(500, "server.error");
		relaunch();
		await(LoadConfigFailedDialog.TAG + 0).getDialog().findViewById(R.id.dialog_btn_cancel).performClick();
		mRun.run(100);
		assertTrue(main().isFinishing());
		relaunch();
		DialogFragment failed = await(LoadConfigFailedDialog.TAG + 0);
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
		assertEquals(mRun.app.getString(R.string.error_incompatible_version), dialogText(ConfirmDialog.TAG, R.id.message));
		mRun.backend.refuseApi(0, null);

		// offline: the notice, and the screen's own banner; back online the screen refreshes
		ConnectivityManager cm = (ConnectivityManager) mRun.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		mRun.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		final DialogFragment offline = await(OfflineDialog.TAG);
		final View banner = main().getCurrentFragmentByTag().getView().findViewById(R.id.layoutOffline);
		assertEquals(View.VISIBLE, banner.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		mRun.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !offline.isAdded() && banner.getVisibility() == View.GONE;
			}
		}, 5000));
	}

	@Test
	public void guidesShowOnceAfterTheirDelayOneAfterTheOther() throws Exception {
		long launched = SystemClock.uptimeMillis();
		start();
		// the menu's guide was asked for at the start; signed in, the lock button's guide is asked for too
		main().processLogin(mRun.backend.authCode());
		final String menuGuide = mRun.app.getString(R.string.guide_menu_swipe_open);
		final String lockGuide = mRun.app.getString(R.string.guide_parental_lock);
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mRun.shows(menuGuide);
			}
		}, 15000));
		assertTrue(SystemClock.uptimeMillis() - launched >= GuideSwipeMenuOpen.START_DELAY);
		assertFalse(mRun.shows(lockGuide));
		clickText(menuGuide);
		assertFalse(mRun.shows(menuGuide));
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mRun.shows(lockGuide);
			}
		}, 15000));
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
		// search: the filter panel and a filter's values
		clickMenuRow("Search");
		awaitSection("section_search");
		actionView(R.id.menu_filter).findViewById(R.id.menuFilter).performClick();
		mRun.run(300);
		final Fragment facets = main().getSupportFragmentManager().findFragmentByTag(BaseSinglePaneActivity.FACET_DASHBOARD_FRAGMENT_TAG);
		assertTrue(facets.isVisible());
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return facets.getView().findViewWithTag("genre") != null;
			}
		}, 5000));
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
		ChannelTvItem channel = findChannel(main().getWindow().getDecorView(), "dal1");
		ListView channels = (ListView) channel.getParent();
		channels.performItemClick(channel, channels.getPositionForView(channel), 0);
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ProgramTvFragment.KEY.equals(main().getCurrentSectionKey()) && actionView(R.id.menu_calendar_text) != null;
			}
		}, 5000));
		actionView(R.id.menu_calendar_text).performClick();
		mRun.run(300);
		assertTrue(main().isCalendarOpened());
		back();
		assertFalse(main().isCalendarOpened());
		ListView programmes = findShownList(main().getCurrentFragmentByTag().getView());
		programmes.performItemClick(programmes.getChildAt(0), 0, 0);
		assertTrue(mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main().isDetailOpened();
			}
		}, 5000));
		back();
		assertFalse(main().isDetailOpened());
		assertEquals(ProgramTvFragment.KEY, main().getCurrentSectionKey());
		back();
		assertEquals("tv_channels", main().getCurrentSectionKey());
		back();
		assertTrue(main().isFinishing());
	}

	// ---------------------------------------------------------------------------------------

	private void start() throws Exception {
		mRun = AppRun.start();
		assertTrue("start section not shown: " + mRun.shownTexts(), mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mRun.shows("New releases");
			}
		}, 20000));
	}

	private void waitForMenu(final String text) throws Exception {
		assertTrue("menu without " + text + ": " + menuTexts(), mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return menuTexts().contains(text) && mRun.shows("New releases");
			}
		}, 20000));
	}

	/** Android's part when the activity starts another and finishes: the old one goes, the new one starts. */
	private void followStartedActivity() {
		Intent next = shadowOf(mRun.activity).getNextStartedActivity();
		assertNotNull("no activity started", next);
		replaceActivity(next);
	}

	/** The app started anew from the launcher: the old screen gone, nothing loaded. */
	private void relaunch() {
		ProjectBaseActivity.sLoadedAfterStart = false;
		replaceActivity(mRun.app.getPackageManager().getLaunchIntentForPackage(mRun.app.getPackageName()));
	}

	private void replaceActivity(Intent next) {
		destroy(mRun.activity);
		mRun.activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Waits until the section's screen (of DashboardFragment's table) is on and has its title bar. */
	private void awaitSection(final String key) throws Exception {
		assertTrue(key + " not opened", mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment root = main().getCurrentFragmentByTag();
				return key.equals(main().getCurrentSectionKey()) && root != null && root.isResumed()
						&& root.getClass() == dashboard().getFragmentClass(true, key);
			}
		}, 5000));
		String label = mRun.app.getString(mRun.app.getResources().getIdentifier(key, "string", mRun.app.getPackageName()));
		assertEquals(label, String.valueOf(main().getActionBar().getTitle()));
	}

	/** Clicks the shown text's view, or the nearest one above it that takes clicks. */
	private void clickText(String text) throws Exception {
		View view = findText(main().getWindow().getDecorView(), text);
		assertNotNull(text + " not shown", view);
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

	private static View findFloatingButton(View view) {
		if (view instanceof FloatingBtnLayout) {
			return ((ViewGroup) view).getChildAt(0);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findFloatingButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static ChannelTvItem findChannel(View view, String key) {
		if (view instanceof ChannelTvItem && key.equals(((ChannelTvItem) view).getChannelKey())) {
			return (ChannelTvItem) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ChannelTvItem found = findChannel(((ViewGroup) view).getChildAt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private DashboardFragment dashboard() {
		return (DashboardFragment) main().getSupportFragmentManager().findFragmentByTag(BaseSinglePaneActivity.DASHBOARD_FRAGMENT_TAG);
	}

	private static void destroy(Activity activity) {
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
		mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				DialogFragment d = (DialogFragment) ((FragmentActivity) mRun.activity).getSupportFragmentManager().findFragmentByTag(tag);
				return d != null && d.getDialog() != null && d.getDialog().isShowing();
			}
		}, 5000);
		DialogFragment dialog = (DialogFragment) main().getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag + " not shown", dialog);
		return dialog;
	}

	private void back() throws Exception {
		main().onBackPressed();
		mRun.run(300);
	}

	/** The action view of the options menu's item, null while the menu lacks it. */
	private View actionView(int id) {
		android.view.Menu menu = shadowOf(main()).getOptionsMenu();
		android.view.MenuItem item = menu == null ? null : menu.findItem(id);
		return item == null || !item.isVisible() ? null : item.getActionView();
	}

	private static ListView findShownList(View view) {
		if (view instanceof ListView && view.isShown() && ((ListView) view).getChildCount() > 0) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findShownList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String dialogText(String tag, int id) throws Exception {
		return ((TextView) await(tag).getDialog().findViewById(id)).getText().toString();
	}

	private List<String> menuTexts() {
		List<String> texts = new ArrayList<String>();
		collect(main().findViewById(R.id.menu_container), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Opens the menu and clicks the row with the label, as a user would. */
	private void clickMenuRow(String label) throws Exception {
		main().toggle();
		mRun.run(100);
		View row = findText(main().findViewById(R.id.menu_container), label);
		assertNotNull("no menu row " + label + " in " + menuTexts(), row);
		while (row.getTag(R.id.section_position) == null) {
			row = (View) row.getParent();
		}
		row.performClick();
		mRun.run(100);
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
