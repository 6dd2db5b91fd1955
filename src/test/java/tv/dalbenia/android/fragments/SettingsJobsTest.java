/*
 * Robolectric tests that drive the settings screen end to end, the way a user would. Each test
 * starts the app through AppRun, then openSettings signs in through the login web dialog and opens
 * the settings. The test then taps rows, types into dialog fields and checks three things: the
 * texts on screen, the state of AppSettingsService or ServerApiService, and JSON read back from
 * the test backend over HTTP. The app works asynchronously, so almost every step goes through
 * waitUntil, which polls mRun.waitFor for up to 20 seconds. openSettings must run first in every
 * test, because it sets mRun, which the helpers and tearDown share.
 */
package tv.dalbenia.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.HashUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.fragments.dialog.ConnectionTypeChangeFragmentDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.player.PlayerActivity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Settings jobs from the start on the backend stand-in, signed in as its user (parental PIN 1234,
 * purchase PIN 0000): PINs, parental control, devices, the network warning, channels and about.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class SettingsJobsTest {

	/**
	 * The running app of the current test. It stays null until openSettings runs, so tearDown
	 * skips stopping it when a test fails before the app starts.
	 */
	private AppRun mRun;

	@After
	public void tearDown() {
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void parentalPinChangeChecksTheOldPinAndTheNewOneUnlocks() throws Exception {
		// A wrong old PIN keeps the PIN dialog open. The right PIN leads on to the change dialog
		// with its two new-PIN fields.
		openSettings();
		row("parental_pin").performClick();
		enterPin("9999");
		// Running a full second past the typing lets the delayed check finish, so the dialog still
		// being found afterwards shows that 9999 was refused.
		mRun.run(1000);
		assertNotNull(dialog("passwordDialog-0"));
		enterPin("1234");
		Dialog change = waitDialog("passwordChangeDialog-0");
		((EditText) change.findViewById(R.id.password1)).setText("4321");
		((EditText) change.findViewById(R.id.password2)).setText("4321");
		change.findViewById(R.id.dialog_btn_ok).performClick();
		// The new PIN is kept only as its MD5 hash. It is checked in the local settings, in the
		// API service and in the backend's configuration, together with the stored length of 4.
		waitUntil(() -> HashUtils.md5("4321").equals(settings().getParentalPinHash()), "new PIN not stored");
		assertEquals(HashUtils.md5("4321"), SL.get(mRun.app, ServerApiService.class).getParentalPinHash());
		JsonNode config = backend("subscription/settings/subscription-configuration.json");
		assertEquals(HashUtils.md5("4321"), config.get("parentalPinHash").asText());
		assertEquals(4, config.get("parentalPinLength").asInt());

		// locked again, the old PIN is refused and the new one unlocks
		mRun.menuRow("adult_content").performClick();
		// The first tap on the adult content row locks at once without a dialog; the second tap
		// asks for the PIN.
		assertTrue(settings().isParentalLockLocked());
		mRun.menuRow("adult_content").performClick();
		enterPin("1234");
		// A second of running lets the check of the old PIN 1234 finish before the assertion that
		// the lock is still on.
		mRun.run(1000);
		assertTrue(settings().isParentalLockLocked());
		enterPin("4321");
		waitUntil(() -> !settings().isParentalLockLocked(), "not unlocked");
	}

	@Test
	public void pinTypedAndCancelledAtOnceLeavesTheLockOn() throws Exception {
		openSettings();
		row("audience_level").performClick();
		enterPin("1234");
		// cancelled before the dialog checks the PIN, half a second after the typing
		dialog("passwordDialog-0").cancel();
		// The app runs a second after the cancel, longer than the check's delay, so a check still
		// pending would already have unlocked.
		mRun.run(1000);
		assertTrue(settings().isParentalLockLocked());
	}

	private Handler.Callback mPurchaseAnswer;

	@Test
	public void purchasePinChangeRefusesAWrongOldPinAndTheNewOneBuys() throws Exception {
		openSettings();
		row("purchase_pin").performClick();
		// changePurchasePin waits for the change dialog, types the old PIN and the new one twice,
		// and confirms.
		changePurchasePin("1111", "5678");
		assertEquals("The old PIN is wrong.", waitToast());
		// The toast is cleared so that waitToast cannot return the earlier "old PIN is wrong" text
		// as the answer to the second try.
		ShadowToast.reset();
		row("purchase_pin").performClick();
		changePurchasePin("0000", "5678");
		assertEquals("The PIN is changed.", waitToast());

		// the next purchase goes with the new PIN: it passes the PIN check (the stand-in has no credit)
		final int[] answer = new int[1];
		// kept in a field: the bus holds its listeners weakly
		mPurchaseAnswer = msg -> {
			answer[0] = ((ServerApiService.PurchasedEntityInfo) msg.obj).responseCode;
			// The response code is copied out of the message's PurchasedEntityInfo. Zero stays in
			// answer[0] until a message arrives, and waitUntil polls for that change.
			return false;
		};
		SL.get(mRun.app, GlobalHandlerService.class).addListener(R.id.message_purchase_movie, mPurchaseAnswer);
		// The search must show the film and the detail must show BUY before the play button is
		// tapped.
		openDetail("paper lanterns", "Paper Lanterns", "BUY");
		mRun.activity.findViewById(R.id.btnPlayMovie).performClick();
		((EditText) waitDialog("purchaseDialog-1").findViewById(R.id.password1)).setText("5678");
		waitUntil(() -> answer[0] != 0, "no purchase answer");
		// The insufficient-credit code can only come back after the PIN was accepted, so it proves
		// the new PIN works.
		assertEquals(ServerApiService.PurchasedEntityInfo.SUBSCRIPTION_HAS_INSUFFICIENT_CREDIT, answer[0]);
	}

	@Test
	public void parentalControlSettingsAreSavedAndApplied() throws Exception {
		openSettings();
		// a protected row asks for the PIN first, then offers its choices
		row("audience_level").performClick();
		enterPin("1234");
		choose("From 12 years");
		// waitBackend polls the backend's configuration until the key holds the chosen value, and
		// only then is the row's shown value checked.
		waitBackend("parentalListingAudience", "OVER_12");
		assertEquals("12+", value("audience_level"));
		row("audience_level_playback").performClick();
		choose("Not rated");
		waitBackend("parentalPlaybackAudience", "NOT_RATED");
		assertEquals("NOT RATED", value("audience_level_playback"));
		row("autolock").performClick();
		choose("5 minutes");
		assertEquals("5 MINUTES", value("autolock"));
		// The choice "5 minutes" is stored as the number 5.
		assertEquals(5, settings().getParentalAutoLock());
		// This row toggles on a single tap and opens no popup.
		row("hide_adult_content").performClick();
		assertEquals("YES", value("hide_adult_content"));
		assertTrue(settings().getParentalDontShowLocksHideEntirely());

		// locked: lists hide what is above 12, playing what is above "not rated" asks for the PIN
		mRun.menuRow("adult_content").performClick();
		// With the lock on and listings limited to 12+, the search for courier finds nothing.
		openSearch("courier");
		waitShown("Nothing found.");
		openDetail("quiet harbour", "The Quiet Harbour", "PLAY");
		mRun.activity.findViewById(R.id.btnPlayMovie).performClick();
		choose("Play on this device");
		// The PIN dialog is looked for by type among the fragments, not by tag.
		waitUntil(() -> main().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PasswordDialog),
				"no PIN asked");

		// unlocked, the app locks again when it was away longer than the autolock time
		settings().setParentLockStatus(false, true);
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(mRun.activity);
		// six minutes pass: the time of the last use moves back
		SharedPreferences prefs = mRun.app.getSharedPreferences("config", Context.MODE_PRIVATE);
		// 6 * 60 * 1000 = 360000 ms moves the last use back one minute past the 5-minute autolock
		// set above. commit writes synchronously, so the resume that follows reads the shifted
		// value.
		prefs.edit().putLong("cfg_lastUseTimestamp", prefs.getLong("cfg_lastUseTimestamp", 0) - 6 * 60 * 1000).commit();
		instrumentation.callActivityOnResume(mRun.activity);
		assertTrue(settings().isParentalLockLocked());
	}

	@Test
	public void devicesAreListedRenamedAndRemoved() throws Exception {
		openSettings();
		// Seeing the other device's name means the device list has loaded.
		waitShown("Kitchen tablet");
		// The current device's row shows the device name the test runtime reports; the paired
		// box's row shows its own name.
		assertEquals("robolectric", rowTitle("current_device"));
		assertEquals("Living room", rowTitle("paired_stbs"));

		// an empty name is not sent
		rename("current_device", "");
		// The app runs a second so that any request could finish, yet the title stays the same.
		mRun.run(1000);
		assertEquals("robolectric", rowTitle("current_device"));
		rename("current_device", "Den tablet");
		waitShown("Den tablet");
		assertEquals("Den tablet", rowTitle("current_device"));
		// The backend returns compact JSON, so a plain substring check finds the renamed field.
		assertTrue(backend("subscription/settings/paired-devices.json").toString().contains("\"deviceName\":\"Den tablet\""));
		rename("paired_stbs", "Bedroom");
		waitShown("Bedroom");
		// The paired box's name is kept in the subscription configuration, not in the list of
		// paired devices.
		assertTrue(backend("subscription/settings/subscription-configuration.json").toString()
				.contains("\"deviceName\":\"Bedroom\""));

		// Each row of other devices has its own delete button; this one removes the kitchen
		// tablet.
		row("other_paired_devices").findViewById(R.id.delete).performClick();
		waitUntil(() -> !mRun.shows("Kitchen tablet"), "device still listed");
		assertFalse(backend("subscription/settings/paired-devices.json").toString().contains("Kitchen tablet"));
		assertTrue(mRun.shows("Den tablet"));
	}

	@Test
	public void networkWarningIsSetHereAndShownOnASwitchToMobileData() throws Exception {
		openSettings();
		// The warning starts on, and each tap flips both the shown value and
		// getConnectionChangedWarning.
		assertEquals("YES", value("network_type"));
		row("network_type").performClick();
		assertEquals("NO", value("network_type"));
		assertFalse(settings().getConnectionChangedWarning());
		row("network_type").performClick();
		assertTrue(settings().getConnectionChangedWarning());

		// playing, a switch from wifi to mobile data asks whether to go on
		openDetail("deep blue silence", "Deep Blue Silence", "PLAY");
		mRun.activity.findViewById(R.id.btnPlayMovie).performClick();
		choose("Play on this device");
		// The main activity does not start the player itself in the test; the started intent is
		// waited for and then handed to AppRun.
		waitUntil(() -> shadowOf(mRun.activity).peekNextStartedActivity() != null, "no player started");
		// the host starts the player and gives it its surface
		ActivityController<PlayerActivity> controller = AppRun.startPlayer(shadowOf(mRun.activity).getNextStartedActivity());
		PlayerActivity player = controller.get();
		mRun.run(500);
		// Two broadcasts are sent, wifi first and then mobile, so the app sees a change from wifi
		// to mobile data. Each switchNetwork call runs the app for half a second.
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		// The warning dialog's fragment tag is "checkbox" followed by the numeric id of the
		// connection-change message.
		String tag = "checkbox" + R.id.message_connection_change;
		Fragment warning = player.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(warning instanceof ConnectionTypeChangeFragmentDialog);
		// "don't ask again" turns the setting off; going on closes the dialog
		Dialog dialog = ((DialogFragment) warning).getDialog();
		((CheckBox) dialog.findViewById(R.id.dialogCheckbox)).setChecked(true);
		// Ticking the box alone turns the setting off, before any button is pressed.
		assertFalse(settings().getConnectionChangedWarning());
		dialog.findViewById(R.id.btn_left).performClick();
		mRun.run(200);
		assertFalse(dialog.isShowing());
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		// With the setting off, the same wifi-to-mobile switch adds no warning fragment.
		assertNull(player.getSupportFragmentManager().findFragmentByTag(tag));
		// The player is taken through pause, stop and destroy so that it does not outlive the
		// test.
		controller.pause().stop().destroy();
	}

	@Test
	public void channelRowsOpenLockedChannelsAndChannelListsAndAboutShowsVersionAndDate() throws Exception {
		openSettings();
		// value(int) finds the row by its title string, not by its tag.
		assertEquals("1.0", value(R.string.settings_version));
		assertEquals("20.08.2018", value(R.string.settings_date));

		row("locked_channels").performClick();
		enterPin("1234");
		// The locked channels row asks for the PIN first; the channel lists row opens without one.
		waitCurrent(ChannelsLockedFragment.class);
		main().goBack();
		waitCurrent(SettingsFragment.class);
		row("channel_lists").performClick();
		waitCurrent(ChannelsGroupsFragment.class);
		waitShown("Favourites");
	}

	// -------------------------------------------------------------------------------------------

	/** Starts the app, signs in through the login dialog and opens the settings from the menu. */
	private void openSettings() throws Exception {
		mRun = AppRun.start();
		waitShown("New releases");
		mRun.menuRow("section_login").performClick();
		// Both conditions are needed: the dialog exists, and its WebView has already been given a
		// URL.
		waitUntil(() -> dialog("loginDialog") != null && shadowOf(loginPage()).getLastLoadedUrl() != null, "no login page");
		// the login page answers with a redirect to the app's scheme, which the dialog takes
		WebView web = loginPage();
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the response itself is read and its Location header holds
		// the redirect target.
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		page.disconnect();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		// Sign-in counts as done only when both the logout row and the settings row are in the
		// menu.
		waitUntil(() -> mRun.menuRow("section_logout") != null && mRun.menuRow("section_settings") != null, "not signed in");
		mRun.menuRow("section_settings").performClick();
		// The ABOUT heading shows that the settings screen is on screen.
		waitShown("ABOUT");
	}

	private WebView loginPage() {
		return (WebView) dialog("loginDialog").findViewById(R.id.loginWebView);
	}

	/** Opens the search from the menu and searches the text. */
	private void openSearch(String text) throws Exception {
		mRun.menuRow("section_search").performClick();
		// No key or button is pressed after setText; callers wait for the results themselves.
		waitShown("Type what to search for.");
		((EditText) mRun.activity.getActionBar().getCustomView().findViewById(R.id.searchField)).setText(text);
	}

	/** Opens the detail of the first result of the search (the film), with the play button's label. */
	private void openDetail(String search, String title, String button) throws Exception {
		openSearch(search);
		waitShown(title);
		GridView grid = (GridView) mRun.activity.findViewById(R.id.grid);
		// Child 0 at position 0 is the first result in the grid.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitShown(button);
	}

	private void switchNetwork(int type) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mRun.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is replaced with a connected one of the given type. The connectivity
		// broadcast then makes the app's receivers read it again.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
		mRun.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		mRun.run(500);
	}

	/** Picks the item of the choices that the last tapped row shows. */
	private void choose(String item) throws Exception {
		// The popup must be showing and must already hold the item's text; the latest popup is
		// fetched again on every poll.
		waitUntil(() -> {
			PopupWindow popup = shadowOf(mRun.app).getLatestPopupWindow();
			return popup != null && popup.isShowing() && findText(popup.getContentView(), item) != null;
		}, item + " not offered");
		findText(shadowOf(mRun.app).getLatestPopupWindow().getContentView(), item).performClick();
	}

	private void rename(String rowTag, String name) throws Exception {
		row(rowTag).findViewById(R.id.rename).performClick();
		// Both rename rows open the same input dialog with tag "message0".
		Dialog dialog = waitDialog("message0");
		((EditText) dialog.findViewById(R.id.input)).setText(name);
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
	}

	private void changePurchasePin(String oldPin, String newPin) throws Exception {
		Dialog change = waitDialog("passwordPurchaseChangeDialog-0");
		((EditText) change.findViewById(R.id.passwordOld)).setText(oldPin);
		((EditText) change.findViewById(R.id.password1)).setText(newPin);
		((EditText) change.findViewById(R.id.password2)).setText(newPin);
		change.findViewById(R.id.dialog_btn_ok).performClick();
	}

	/** Types the PIN into the parental PIN dialog, which checks it after a short pause. */
	private void enterPin(String pin) throws Exception {
		((EditText) waitDialog("passwordDialog-0").findViewById(R.id.password1)).setText(pin);
	}

	private String waitToast() throws Exception {
		// Only the latest toast is read, so callers reset ShadowToast between expected toasts.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, "no toast");
		return ShadowToast.getTextOfLatestToast();
	}

	private void waitBackend(String key, String value) throws Exception {
		waitUntil(() -> value.equals(backend("subscription/settings/subscription-configuration.json").path(key).asText()),
				key + " not " + value);
	}

	/** What the backend stand-in holds: the JSON of a GET with the app's cookies. */
	private JsonNode backend(String path) throws Exception {
		// The path is resolved under the backend's "/sws/" root. The connection is closed in
		// finally, even when the JSON fails to parse.
		HttpURLConnection c = (HttpURLConnection) new URL(mRun.backend.url() + "/sws/" + path).openConnection();
		try {
			return new ObjectMapper().readTree(c.getInputStream());
		} finally {
			c.disconnect();
		}
	}

	private MainActivity main() {
		return (MainActivity) mRun.activity;
	}

	private AppSettingsService settings() {
		return SL.get(mRun.app, AppSettingsService.class);
	}

	/** A row of the settings screen by its tag. */
	private View row(String tag) {
		return mRun.activity.findViewById(R.id.settings_container).findViewWithTag(tag);
	}

	private String rowTitle(String tag) {
		return ((TextView) row(tag).findViewById(R.id.title)).getText().toString();
	}

	/** The value a settings row shows. */
	private String value(String tag) {
		View value = row(tag).findViewById(R.id.value);
		// Toggle rows have no value view, so the text is read from the state view instead.
		return ((TextView) (value != null ? value : row(tag).findViewById(R.id.state))).getText().toString();
	}

	/** The value of the settings row with the title. */
	private String value(int title) {
		View titleView = findText(mRun.activity.findViewById(R.id.settings_container), mRun.activity.getString(title));
		// The value view is found under the same parent as the title.
		return ((TextView) ((View) titleView.getParent()).findViewById(R.id.value)).getText().toString();
	}

	private Dialog dialog(String tag) {
		Fragment f = main().getSupportFragmentManager().findFragmentByTag(tag);
		// This returns null unless the fragment is a DialogFragment that is still added, so a
		// dismissed dialog counts as gone.
		return f instanceof DialogFragment && f.isAdded() ? ((DialogFragment) f).getDialog() : null;
	}

	private Dialog waitDialog(String tag) throws Exception {
		// The dialog must also be showing, not just created.
		waitUntil(() -> dialog(tag) != null && dialog(tag).isShowing(), tag + " not shown");
		return dialog(tag);
	}

	private void waitCurrent(Class<? extends Fragment> fragment) throws Exception {
		waitUntil(() -> fragment.isInstance(main().getCurrentFragmentById()), fragment.getSimpleName() + " not shown");
	}

	private void waitShown(String text) throws Exception {
		waitUntil(() -> mRun.shows(text), text + " not shown");
	}

	private void waitUntil(Callable<Boolean> condition, String failure) throws Exception {
		// On timeout the failure message lists every text on screen, to show where the app
		// stopped.
		assertTrue(failure + ": " + mRun.shownTexts(), mRun.waitFor(condition, 20000));
	}

	private static View findText(View root, String text) {
		// contentEquals compares the characters of a CharSequence, so a styled text still matches
		// a plain string.
		return AppRun.find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}
}
