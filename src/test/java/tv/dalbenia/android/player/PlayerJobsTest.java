package tv.dalbenia.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.R;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.view.CustomSeekbar;
import tv.dalbenia.android.view.ProgramChannelHeader;

/**
 * The player's jobs from the app's start on the backend stand-in (issue 11).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class PlayerJobsTest {

	private AppRun mRun;
	private Activity mMain;
	private ActivityController<PlayerActivity> mPlayer;

	@After
	public void tearDown() {
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void playsLiveStartOverOnDemandTrailerAndRecording() throws Exception {
		start(false);
		// live from the channel list
		menu("Channels");
		waitShows("Dalbenia One");
		click(first(mMain, R.id.channelPlayBtn));
		PlayerActivity player = player();
		System.out.println("PLAYER " + mRun.shownTexts());
		closePlayer();
		// live from the grid: a long press on the channel
		menu("TV guide");
		assertTrue(mRun.waitFor(() -> first(mMain, ProgramChannelHeader.class) != null, 10000));
		first(mMain, ProgramChannelHeader.class).performLongClick();
		player = player();
		System.out.println("PLAYER2 " + mRun.shownTexts());
		closePlayer();
		// start-over from the detail of the programme on air, which the configuration of the signed-in user allows
		mRun.backend.setFeature("external_player", "enabled");
		signIn();
		menu("Channels");
		waitShows("Dalbenia One");
		clickItem(find(mMain.getWindow().getDecorView(), "Dalbenia One"));
		String onAir = SL.get(mMain, DbService.class).getCurrentlyPlayingProgram("dal1").title;
		mRun.run(2000);
		System.out.println("LIST " + mRun.shownTexts());
		clickItem(find(mMain.getWindow().getDecorView(), onAir));
		mRun.run(2000);
		System.out.println("DETAIL " + mRun.shownTexts());
		click(first(mMain, R.id.btnPlayMovie));
		choose("Play from the start on this device");
		player = player();
		System.out.println("PLAYER3 " + mRun.shownTexts());
		closePlayer();
		// on demand from the start
		menu("All movies");
		waitShows("Deep Blue Silence");
		clickItem(find(mMain.getWindow().getDecorView(), "Deep Blue Silence"));
		mRun.run(2000);
		System.out.println("VOD DETAIL " + mRun.shownTexts());
		click(first(mMain, R.id.btnPlayMovie));
		choose("Play on this device");
		player = player();
		System.out.println("PLAYER4 " + mRun.shownTexts());
		seek(player, 1200);
		closePlayer();
		// on demand from the saved position
		assertTrue(mRun.waitFor(() -> mRun.backend.toString() != null, 100));
		mRun.run(1500);
		click(first(mMain, R.id.btnPlayMovie));
		choose("Resume on this device");
		player = player();
		System.out.println("PLAYER5 " + mRun.shownTexts());
		closePlayer();
		// the trailer
		click(first(mMain, R.id.btnPlayTrailer));
		player = player();
		System.out.println("PLAYER6 " + mRun.shownTexts());
		closePlayer();
		// a recording of a programme that has ended: recorded from its detail, played from the recordings
		DbService db = SL.get(mMain, DbService.class);
		MovieEntity ended = db.getNearbyProgram("news24", db.getCurrentlyPlayingProgram("news24").startTimestamp, false);
		if (ended.endTimestamp > System.currentTimeMillis() - 6 * 60000) {
			ended = db.getNearbyProgram("news24", ended.startTimestamp, false);
		}
		menu("Channels");
		waitShows("News 24");
		clickItem(find(mMain.getWindow().getDecorView(), "News 24"));
		mRun.run(1500);
		clickEntity(ended.epgId);
		mRun.run(1500);
		System.out.println("REC DETAIL " + mRun.shownTexts());
		click(first(mMain, R.id.btnRecord));
		PopupWindow series = shadowOf(mRun.app).getLatestPopupWindow();
		if (series.isShowing()) {
			choose("Record this episode");
		}
		mRun.run(1500);
		menu(SL.get(mMain, AppSettingsService.class).getUserName());
		menu("Recordings");
		mRun.run(3000);
		System.out.println("RECORDINGS " + mRun.shownTexts());
		click(find(mMain.getWindow().getDecorView(), ended.title));
		mRun.run(1500);
		System.out.println("REC DETAIL2 " + mRun.shownTexts());
		click(first(mMain, R.id.btnPlayMovie));
		choose("Play on this device");
		player = player();
		System.out.println("PLAYER7 " + mRun.shownTexts());
		closePlayer();
	}

	@Test
	public void controls() throws Exception {
		start(false);
		signIn();
		menu("Channels");
		waitShows("Dalbenia One");
		click(first(mMain, R.id.channelPlayBtn));
		choose("Play live on this device");
		PlayerActivity player = player();
		mRun.run(2500);
		System.out.println("C1 " + mRun.shownTexts());
		click(player.findViewById(R.id.player_pause));
		mRun.run(1000);
		System.out.println("C2 paused " + mRun.shownTexts());
		click(player.findViewById(R.id.player_pause));
		// channel down by a swipe
		fling(player, 0, -400);
		mRun.run(3000);
		System.out.println("C3 down " + mRun.shownTexts());
		click(player.findViewById(R.id.player_channel_up));
		mRun.run(3000);
		System.out.println("C4 up " + mRun.shownTexts());
		click(player.findViewById(R.id.player_menu));
		mRun.run(500);
		System.out.println("C5 menu " + mRun.shownTexts());
		click(player.findViewById(R.id.player_channel_lists));
		mRun.run(500);
		choose("Favourites");
		click(player.findViewById(R.id.player_aspect_ratio));
		choose("4:3");
		mRun.run(500);
		System.out.println("C6 " + mRun.shownTexts());
		player.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_UP));
		// previous programme
		fling(player, 400, 0);
		mRun.run(1000);
		System.out.println("C7 dialog " + dialogText());
		clickDialog("YES");
		mRun.run(3000);
		CustomSeekbar bar = player.findViewById(R.id.player_seek_bar);
		System.out.println("C8 timeshift " + mRun.shownTexts() + " " + bar.getProgress() + "/" + bar.getMax());
		fling(player, -400, 0);
		mRun.run(1500);
		System.out.println("C9 +60 " + bar.getProgress() + "/" + bar.getMax());
		seek(player, bar.getMax() - 30);
		mRun.run(1500);
		fling(player, -400, 0);
		mRun.run(1000);
		System.out.println("C10 dialog " + dialogText());
		clickDialog("YES");
		mRun.run(3000);
		System.out.println("C11 live " + mRun.shownTexts());
		closePlayer();
	}

	@Test
	public void fromThePlayer() throws Exception {
		start(false);
		signIn();
		menu("Channels");
		waitShows("News 24");
		click(find(mMain.getWindow().getDecorView(), "News 24").getRootView().findViewById(R.id.channelPlayBtn));
		choose("Play live on this device");
		PlayerActivity player = player();
		click(player.findViewById(R.id.player_menu));
		click(player.findViewById(R.id.player_bookmark_btn));
		mRun.run(2000);
		System.out.println("J3 toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		System.out.println("J3 bookmarks " + SL.get(mMain, tv.dalbenia.android.services.ServerApiService.class).getMyBookmarks());
		click(player.findViewById(R.id.player_rec_btn));
		mRun.run(500);
		PopupWindow series = shadowOf(mRun.app).getLatestPopupWindow();
		if (series != null && series.isShowing()) {
			choose("Record this episode");
		}
		mRun.run(2000);
		System.out.println("J3 toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		click(player.findViewById(R.id.player_share_btn));
		Intent share = shadowOf(player).getNextStartedActivity();
		System.out.println("J3 share " + share + " " + share.getExtras() + " " + ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras());
		click(player.findViewById(R.id.player_remote));
		mRun.run(500);
		choose("Play live on Living room");
		mRun.run(3000);
		System.out.println("J3 stb " + mRun.shownTexts());
		closePlayer();
	}

	// ---------------------------------------------------------------------------------------------

	/** Starts the app on the backend stand-in; the clock of the Android classes follows the real one. */
	private void start(boolean signIn) throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		mRun = AppRun.start();
		mMain = mRun.activity;
		waitShows("New releases");
	}

	/** Signs in through the login dialog's page, which the stand-in answers with the app's redirect. */
	private void signIn() throws Exception {
		menu("Log in");
		assertTrue(mRun.waitFor(() -> {
			WebView web = loginWebView();
			return web != null && shadowOf(web).getWebViewClient() != null && shadowOf(web).getLastLoadedUrl() != null;
		}, 10000));
		WebView web = loginWebView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nangutv://oauth?code=" + mRun.backend.authCode());
		assertTrue(mRun.waitFor(() -> {
			List<View> logout = new ArrayList<>();
			collect(mMain.getWindow().getDecorView(), v -> v instanceof TextView
					&& ((TextView) v).getText().toString().startsWith("Log out"), logout);
			return !logout.isEmpty() && mRun.shows("New releases");
		}, 20000));
	}

	private WebView loginWebView() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? null : (WebView) d.findViewById(R.id.loginWebView);
	}

	private void waitShows(String text) throws Exception {
		assertTrue(text + " not in " + mRun.shownTexts(), mRun.waitFor(() -> mRun.shows(text), 15000));
	}

	/** Clicks the menu row with this title, as the user does in the drawer. */
	private void menu(String title) {
		click(find(mMain.getWindow().getDecorView(), title));
		mRun.activity = mMain;
	}

	/** Follows the start of PlayerActivity as the host does, gives it its surface and waits for the stream to play. */
	private PlayerActivity player() throws Exception {
		assertTrue(mRun.waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null, 15000));
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		mPlayer = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		PlayerActivity player = mPlayer.get();
		mRun.activity = player;
		SurfaceView surface = player.findViewById(R.id.mSurfaceView1);
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(surface.getHolder());
		}
		assertTrue(mRun.waitFor(() -> player.findViewById(R.id.layoutLoading).getVisibility() == View.GONE
				&& player.findViewById(R.id.progressBar).getVisibility() == View.GONE, 15000));
		return player;
	}

	/** Drags the player's seek bar to the position, as a finger does. */
	private void seek(PlayerActivity player, int seconds) throws Exception {
		SeekBar bar = ((CustomSeekbar) player.findViewById(R.id.player_seek_bar)).getSeekbarView();
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * seconds / (float) bar.getMax();
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
		mRun.run(500);
	}

	/** A quick swipe across the player by dx, dy pixels. */
	private void fling(Activity a, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = 400 - dx / 2f, y = 600 - dy / 2f;
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private void closePlayer() throws Exception {
		mPlayer.get().finish();
		mPlayer.pause().stop().destroy();
		mRun.activity = mMain;
		mRun.run(300);
	}

	private void click(View v) {
		View p = v;
		while (p != null && !p.isClickable()) {
			p = p.getParent() instanceof View ? (View) p.getParent() : null;
		}
		assertTrue("not clickable: " + v, p != null);
		p.performClick();
	}

	/** Clicks the list item that holds the view, as a tap on it does. */
	private void clickItem(View v) {
		View item = v;
		while (!(item.getParent() instanceof AdapterView)) {
			item = (View) item.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) item.getParent();
		int position = list.getPositionForView(item);
		list.performItemClick(item, position, list.getItemIdAtPosition(position));
	}

	/** Clicks the item of the shown list whose entity has the EPG id. */
	private void clickEntity(int epgId) {
		List<View> lists = new ArrayList<>();
		collect(mMain.getWindow().getDecorView(), v -> v instanceof AdapterView && v.isShown(), lists);
		for (View v : lists) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof MovieEntity && ((MovieEntity) item).epgId == epgId) {
					list.performItemClick(null, i, list.getItemIdAtPosition(i));
					return;
				}
			}
		}
		throw new AssertionError("no item of EPG id " + epgId);
	}

	/** Chooses an item of the popup menu shown last. */
	private void choose(String item) {
		PopupWindow popup = shadowOf(mRun.app).getLatestPopupWindow();
		click(find(popup.getContentView(), item));
	}

	private void clickDialog(String button) {
		click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button));
	}

	private String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		List<View> texts = new ArrayList<>();
		collect(d.getWindow().getDecorView(), v -> v instanceof TextView, texts);
		StringBuilder sb = new StringBuilder();
		for (View t : texts) {
			sb.append(((TextView) t).getText()).append('|');
		}
		return sb.toString();
	}

	interface Cond {
		boolean ok(View v);
	}

	private static void collect(View v, Cond c, List<View> out) {
		if (c.ok(v)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), c, out);
			}
		}
	}

	private static View find(View root, String text) {
		List<View> views = new ArrayList<>();
		collect(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()), views);
		if (views.isEmpty()) {
			List<View> all = new ArrayList<>();
			collect(root, v -> v instanceof TextView, all);
			StringBuilder sb = new StringBuilder();
			for (View t : all) {
				sb.append(((TextView) t).getText()).append('|');
			}
			throw new AssertionError("no " + text + " in " + sb);
		}
		return views.get(0);
	}

	private static View first(Activity a, int id) {
		List<View> views = new ArrayList<>();
		collect(a.getWindow().getDecorView(), v -> v.getId() == id && v.isShown(), views);
		return views.isEmpty() ? null : views.get(0);
	}

	private static View first(Activity a, Class<?> type) {
		List<View> views = new ArrayList<>();
		collect(a.getWindow().getDecorView(), v -> type.isInstance(v) && v.isShown(), views);
		return views.isEmpty() ? null : views.get(0);
	}
}
