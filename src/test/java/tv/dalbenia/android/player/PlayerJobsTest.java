package tv.dalbenia.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.stb.StbStandIn;
import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.PeopleMeter;
import tv.dalbenia.android.core.PlayerSupport;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.view.ChannelGridEntityView;
import tv.dalbenia.android.view.CustomSeekbar;
import tv.dalbenia.android.view.PlayerVolume;
import tv.dalbenia.android.view.ProgramChannelHeader;
import tv.dalbenia.android.view.ProgramTvItemCurrent;

/**
 * The player's jobs from the app's start on the backend stand-in: PlayButtonActions, PlayVideoService,
 * PlayerSupport with the secure client, then PlayerActivity, started the way the host starts it, on the
 * ExoPlayer stand-in. The subscriber "demo" signs in through the login page; the tests that reach the
 * set-top box or PeopleMeter need the broker of .ci/broker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class PlayerJobsTest {

	private static final long WAIT = 15000;

	private AppRun mRun;
	private Activity mMain;
	private ActivityController<PlayerActivity> mPlayer;
	private DbService mDb;

	@After
	public void tearDown() {
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void playsLiveStartOverOnDemandATrailerAndARecording() throws Exception {
		// start-over is offered where the sections configuration allows the external player
		start(true, "external_player");
		// live from the channel list
		menu("Channels", "Dalbenia One");
		clickShown(R.id.channelPlayBtn, 0);
		choose("Play live on this device");
		player();
		assertTrue(playerShows(live("dal1")));
		closePlayer();
		// live from the grid: a long press on the channel
		menu("TV guide", null);
		assertTrue(mRun.waitFor(() -> view(ProgramChannelHeader.class) != null, WAIT));
		view(ProgramChannelHeader.class).performLongClick();
		player();
		assertTrue(playerShows(live("dal1")));
		closePlayer();
		// start-over of the programme on air, from the channel's programmes
		menu("Channels", "Dalbenia One");
		clickItem(text("Dalbenia One"));
		// start-over is offered from 30 s into the programme
		assertTrue(mRun.waitFor(() -> System.currentTimeMillis() - mDb.getCurrentlyPlayingProgram("dal1").startTimestamp > 35000, 40000));
		final MovieEntity onAir = mDb.getCurrentlyPlayingProgram("dal1");
		assertTrue(mRun.waitFor(() -> view(ProgramTvItemCurrent.class) != null, WAIT));
		click(view(ProgramTvItemCurrent.class).findViewById(R.id.programPlayBtn));
		choose("Play from the start on this device");
		player();
		// the stream starts at the programme's start and reaches to now
		assertTrue(mRun.waitFor(() -> seekBar().getProgress() < 60
				&& Math.abs(seekBar().getMax() - (System.currentTimeMillis() - onAir.startTimestamp) / 1000) < 90, WAIT));
		closePlayer();
		// live from the detail of the programme on air
		clickEntity(onAir.epgId);
		playFromDetail("Play live on this device");
		player();
		assertTrue(playerShows(live("dal1")));
		closePlayer();
		// on demand from the start, and its trailer
		menu("All movies", "Deep Blue Silence");
		clickItem(text("Deep Blue Silence"));
		playFromDetail("Play on this device");
		player();
		assertTrue(playerShows("Deep Blue Silence") && seekBar().getMax() == 3600 && seekBar().getProgress() < 10);
		closePlayer();
		clickShown(R.id.btnPlayTrailer, 0);
		player();
		assertTrue(playerShows("Deep Blue Silence") && seekBar().getMax() == 120);
		closePlayer();
		// a recording of a programme that has ended, recorded from its detail and played from the recordings
		MovieEntity ended = mDb.getNearbyProgram("news24", mDb.getCurrentlyPlayingProgram("news24").startTimestamp, false);
		if (ended.endTimestamp > System.currentTimeMillis() - 6 * 60000) {
			ended = mDb.getNearbyProgram("news24", ended.startTimestamp, false);
		}
		menu("Channels", "News 24");
		clickItem(text("News 24"));
		clickEntity(ended.epgId);
		clickShown(R.id.btnRecord, 0);
		chooseIfShown("Record this episode");
		assertTrue(mRun.waitFor(() -> "The recording is planned.".equals(ShadowToast.getTextOfLatestToast()), WAIT));
		menu(SL.get(mMain, AppSettingsService.class).getUserName(), null);
		menu("Recordings", "Other recordings");
		click(text(ended.title));
		playFromDetail("Play on this device");
		player();
		// it starts at the programme's start, after the recording's lead-in of the channel's start overlap
		assertTrue(playerShows("News 24 - " + ended.title));
		assertTrue(mRun.waitFor(() -> seekBar().getProgress() >= 120 && seekBar().getProgress() < 150, WAIT));
		// stopped at 10:00 of the recording, it is 8:00 into the programme
		seek(600);
		final int recording = PlayerSupport.getLastMovieEntity().getId();
		closePlayer();
		assertTrue(mRun.waitFor(() -> Math.abs(position(recording) - 480) < 10, WAIT));
	}

	@Test
	public void controlsOfThePlayer() throws Exception {
		start(true, null);
		menu("Channels", "Dalbenia One");
		clickShown(R.id.channelPlayBtn, 0);
		choose("Play live on this device");
		PlayerActivity player = player();
		// the ExoPlayer wrapper plays in landscape only: the player keeps to it and offers no orientation lock
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
		assertFalse(player.findViewById(R.id.player_orientation_lock).isShown());
		// channel down by a swipe up, up by the button: the programme info follows the channel
		fling(player, 0, -400);
		assertTrue(playerShows(live("news24")));
		click(player.findViewById(R.id.player_channel_up));
		assertTrue(playerShows(live("dal1")));
		// the player's channel list: the next channel down is the list's
		click(player.findViewById(R.id.player_menu));
		click(player.findViewById(R.id.player_channel_lists));
		choose("Favourites");
		click(player.findViewById(R.id.player_channel_down));
		assertTrue(playerShows(live("kids")));
		click(player.findViewById(R.id.player_channel_up));
		assertTrue(playerShows(live("dal1")));
		// aspect ratio: the picture takes 4:3 of the screen
		click(player.findViewById(R.id.player_aspect_ratio));
		choose("4:3");
		final View surface = player.findViewById(R.id.mSurfaceView1);
		assertTrue(mRun.waitFor(() -> surface.getHeight() > 0 && surface.getWidth() * 3 == surface.getHeight() * 4, WAIT));
		// volume by the key
		AudioManager audio = (AudioManager) mRun.app.getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(volume + 1, ((PlayerVolume) player.findViewById(R.id.player_volume_layout)).getProgress());
		// the previous programme by a swipe right, in time shift from its start
		MovieEntity previous = mDb.getNearbyProgram("dal1", mDb.getCurrentlyPlayingProgram("dal1").startTimestamp, false);
		fling(player, 400, 0);
		answer("Switched to time shift.", "YES");
		assertTrue(playerShows("Dalbenia One - " + previous.title));
		assertTrue(mRun.waitFor(() -> seekBar().getProgress() >= 120 && seekBar().getProgress() < 150, WAIT));
		// pause and play
		click(player.findViewById(R.id.player_pause));
		assertEquals(R.drawable.icon_remote_play, drawable(player, R.id.player_pause));
		final int paused = seekBar().getProgress();
		click(player.findViewById(R.id.player_pause));
		assertEquals(R.drawable.icon_remote_pause, drawable(player, R.id.player_pause));
		// seek by a swipe left: a minute on (a user's swipe comes later than the player's half-second
		// throttle of seeks)
		mRun.run(600);
		fling(player, -400, 0);
		assertTrue("at " + seekBar().getProgress() + " from " + paused,
				mRun.waitFor(() -> seekBar().getProgress() >= paused + 60 && seekBar().getProgress() < paused + 70, WAIT));
		// seek on the seek bar to the end; a swipe left goes on to the next programme, which is live
		seek(seekBar().getMax() - 15);
		assertTrue(mRun.waitFor(() -> seekBar().getProgress() > seekBar().getMax() - 60, WAIT));
		fling(player, -400, 0);
		answer("Switched to live TV.", "YES");
		assertTrue(playerShows(live("dal1")));
		closePlayer();
	}

	@Test
	public void bookmarkRecordShareAndPlayOnTheSetTopBoxFromThePlayer() throws Exception {
		start(true, null);
		StbStandIn stb = StbStandIn.start();
		try {
			menu("Channels", "News 24");
			clickShown(R.id.channelPlayBtn, 1);
			choose("Play live on this device");
			PlayerActivity player = player();
			final MovieEntity onAir = mDb.getCurrentlyPlayingProgram("news24");
			click(player.findViewById(R.id.player_menu));
			click(player.findViewById(R.id.player_bookmark_btn));
			assertTrue(mRun.waitFor(() -> "Bookmark added.".equals(ShadowToast.getTextOfLatestToast()), WAIT));
			assertTrue(SL.get(mMain, ServerApiService.class).getMyBookmarks().contains(onAir));
			click(player.findViewById(R.id.player_rec_btn));
			chooseIfShown("Record this episode");
			assertTrue(mRun.waitFor(() -> "The recording is planned.".equals(ShadowToast.getTextOfLatestToast()), WAIT));
			click(player.findViewById(R.id.player_share_btn));
			Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("Dalbenia TV: watch " + onAir.title + " " + mRun.backend.url() + "/share/epg/" + onAir.epgId,
					share.getStringExtra(Intent.EXTRA_TEXT));
			click(player.findViewById(R.id.player_remote));
			choose("Play live on Living room");
			assertTrue(mRun.waitFor(() -> "news24".equals(stb.state().path("media").path("channelKey").asText())
					&& stb.state().path("state").path("playing").asBoolean(), WAIT));
			closePlayer();
		} finally {
			stb.stop();
		}
	}

	@Test
	public void positionIsSavedWhenPlayingStopsAndRecentChannelsFollowWatching() throws Exception {
		start(true, null);
		// the welcome screen's recent channels: Kids Planet is the third
		assertTrue(mRun.waitFor(() -> views(ChannelGridEntityView.class).size() >= 3, WAIT));
		click(views(ChannelGridEntityView.class).get(2));
		player();
		assertTrue(playerShows(live("kids")));
		// a channel counts as watched after 30 s; stopping then moves it to the front
		mRun.run(31000);
		closePlayer();
		final String kids = live("kids");
		assertTrue(mRun.waitFor(() -> SL.get(mMain, AppSettingsService.class).getRecentChannelsOrder().indexOf("kids") == 0
				&& AppRun.find(views(ChannelGridEntityView.class).get(0), v -> v instanceof TextView
						&& ((TextView) v).getText().toString().endsWith(kids)) != null, WAIT));
		// on demand: stopping at 20:00 leaves the position on the server, and the next play resumes there
		menu("All movies", "Deep Blue Silence");
		clickItem(text("Deep Blue Silence"));
		playFromDetail("Play on this device");
		player();
		seek(1200);
		closePlayer();
		assertTrue(mRun.waitFor(() -> Math.abs(position(106) - 1200) < 10, WAIT));
		final double saved = position(106);
		playFromDetail("Resume on this device");
		player();
		assertTrue(mRun.waitFor(() -> seekBar().getProgress() >= saved && seekBar().getProgress() < saved + 10, WAIT));
		closePlayer();
		// a trailer's position is not saved
		clickShown(R.id.btnPlayTrailer, 0);
		player();
		seek(60);
		closePlayer();
		mRun.run(1000);
		assertTrue(Math.abs(position(106) - saved) < 10);
	}

	@Test
	public void refusalsOfLockedUnboughtTooOldAndUnplayableContent() throws Exception {
		start(true, null);
		// locked content asks for the PIN first
		menu("All movies", "Northbound");
		clickItem(text("Northbound"));
		playFromDetail("Play on this device");
		assertTrue(mRun.waitFor(() -> dialog() != null && dialog().findViewById(R.id.password1) != null, WAIT));
		assertNull(shadowOf(mMain).peekNextStartedActivity());
		((EditText) dialog().findViewById(R.id.password1)).setText("1234");
		player();
		assertTrue(playerShows("Northbound"));
		closePlayer();
		// content not bought goes to the purchase
		clickItem(text("Paper Lanterns"));
		assertTrue(mRun.waitFor(() -> "BUY".equals(((TextView) view(R.id.btnPlayMovie, 0)).getText().toString()), WAIT));
		click(view(R.id.btnPlayMovie, 0));
		assertTrue(mRun.waitFor(() -> dialogText().contains("Buy Paper Lanterns for 2.99 EUR?"), WAIT));
		dialog().dismiss();
		// a stream the app can't play
		mRun.backend.setStreams("DASH:1");
		clickItem(text("Deep Blue Silence"));
		playFromDetail("Play on this device");
		assertTrue(mRun.waitFor(() -> dialogText().contains(
				"This video cannot be played on this device. Play this video on your set-top box."), WAIT));
		dialog().dismiss();
		mRun.backend.setStreams("HLS:1");
		// time shift further back than the subscription allows: the message shows the limit
		mRun.backend.setTimeshiftLimit(60);
		menu("Channels", "Kids Planet");
		clickItem(text("Kids Planet"));
		assertTrue(mRun.waitFor(() -> view(ProgramTvItemCurrent.class) != null, WAIT));
		// yesterday's first programme, from the calendar
		click(mRun.activity.findViewById(R.id.ab_calendar_text));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String day = yesterday.get(Calendar.YEAR) + "-" + yesterday.get(Calendar.MONTH) + "-" + yesterday.get(Calendar.DAY_OF_MONTH);
		assertTrue(mRun.waitFor(() -> mRun.activity.findViewById(R.id.calendar_container) != null
				&& mRun.activity.findViewById(R.id.calendar_container).findViewWithTag(day) != null, WAIT));
		click(mRun.activity.findViewById(R.id.calendar_container).findViewWithTag(day));
		waitShows("Yesterday");
		final AdapterView<?> list = (AdapterView<?>) mRun.activity.findViewById(R.id.tvProgramsList);
		assertTrue(mRun.waitFor(() -> list.getCount() > 0
				&& ((MovieEntity) list.getItemAtPosition(0)).startTimestamp < System.currentTimeMillis() - 6 * 3600000L, WAIT));
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		// the limit is an hour back from now, as date and time
		final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		final String before = format.format(new Date(System.currentTimeMillis() - 60 * 60000));
		playFromDetail("Play on this device");
		assertTrue(dialogText(), mRun.waitFor(() -> dialogText().contains("Playback is only possible until " + before + ".")
				|| dialogText().contains("Playback is only possible until "
						+ format.format(new Date(System.currentTimeMillis() - 60 * 60000)) + "."), WAIT));
		assertNull(shadowOf(mMain).peekNextStartedActivity());
	}

	@Test
	public void theSecureClientHandsOverTheUrlAndRefusesEncryptedContentOnARootedDevice() throws Exception {
		start(true, null);
		final List<String> handedOver = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(mRun.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handedOver.add(intent.getStringExtra("fileName"));
			}
		}, new IntentFilter("SMVIDEOINFO"));
		menu("All movies", "Deep Blue Silence");
		clickItem(text("Deep Blue Silence"));
		playFromDetail("Play on this device");
		player();
		assertTrue(playerShows("Deep Blue Silence"));
		assertEquals(1, handedOver.size());
		assertTrue(handedOver.get(0), handedOver.get(0).endsWith("/media/vod/106/3600.m3u8"));
		closePlayer();
		// the stand-in's streams now come SecureMedia encrypted; this host reads as rooted (su can be run)
		mRun.backend.setSecureMedia(true);
		assertFalse(mRun.app.getResources().getBoolean(R.bool.behavior_drmOnRootedDevicesEnabled));
		playFromDetail("Play on this device");
		assertTrue(mRun.waitFor(() -> "Protected streams cannot be played on a rooted device.".equals(ShadowToast.getTextOfLatestToast()), WAIT));
		mRun.run(1000);
		assertNull(shadowOf(mMain).peekNextStartedActivity());
		assertEquals(1, handedOver.size());
	}

	@Test
	public void peopleMeterPublishesOpenKeepOpenedAndCloseToTheBroker() throws Exception {
		mRun = AppRun.start();
		mRun.backend.setPeoplemeterEnabled(true);
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUri("amqp://dalbenia:dalbenia@127.0.0.1:5672/%2F");
		Connection connection = factory.newConnection();
		try {
			Channel channel = connection.createChannel();
			String queue = channel.queueDeclare().getQueue();
			channel.queueBind(queue, "peoplemeter_OUT", "peoplemeter");
			final List<JsonNode> events = new CopyOnWriteArrayList<>();
			channel.basicConsume(queue, true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) throws IOException {
					JsonNode event = ServerApiService.getJSONMapper().readTree(body);
					if ("demo".equals(props.getUserId()) && "demo".equals(event.path("id").asText())) {
						events.add(event);
					}
				}
			});
			start(true, null);
			menu("All movies", "Deep Blue Silence");
			clickItem(text("Deep Blue Silence"));
			playFromDetail("Play on this device");
			player();
			assertTrue(mRun.waitFor(() -> events.size() == 1, WAIT));
			assertEquals("VOD_OPEN", events.get(0).path("event").asText());
			assertEquals(106, events.get(0).path("entityId").asInt());
			// the heartbeat every ten minutes of playing
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + PeopleMeter.KEEP_OPEN_INTERVAL + 1000);
			assertTrue(mRun.waitFor(() -> events.size() == 2, WAIT));
			assertEquals("KEEP_OPENED", events.get(1).path("event").asText());
			// played to the end, the player closes
			seek(3599);
			assertTrue(mRun.waitFor(() -> events.size() == 3, WAIT));
			assertEquals("VOD_CLOSE", events.get(2).path("event").asText());
			assertEquals(3600, events.get(2).path("position").asInt());
			assertTrue(mPlayer.get().isFinishing());
			// played to the end, its position goes back to the start
			mPlayer.pause().stop().destroy();
			assertTrue(mRun.waitFor(() -> position(106) == 0, WAIT));
		} finally {
			connection.abort();
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Starts the app on the backend stand-in (unless started) and signs in through the login dialog's page,
	 * which the stand-in answers with the app's redirect. The feature is enabled in the sections
	 * configuration first, so the sign-in loads it.
	 */
	private void start(boolean signIn, String feature) throws Exception {
		if (mRun == null) {
			mRun = AppRun.start();
		}
		mMain = mRun.activity;
		mDb = SL.get(mMain, DbService.class);
		waitShows("New releases");
		if (feature != null) {
			mRun.backend.setFeature(feature, "enabled");
		}
		if (signIn) {
			menu("Log in", null);
			assertTrue(mRun.waitFor(() -> loginPage() != null && shadowOf(loginPage()).getWebViewClient() != null
					&& shadowOf(loginPage()).getLastLoadedUrl() != null, WAIT));
			shadowOf(loginPage()).getWebViewClient().shouldOverrideUrlLoading(loginPage(), "nangutv://oauth?code=" + mRun.backend.authCode());
			assertTrue(mRun.waitFor(() -> !views(TextView.class, v -> ((TextView) v).getText().toString().startsWith("Log out"), false).isEmpty()
					&& mRun.shows("New releases"), WAIT));
		}
	}

	private WebView loginPage() {
		return dialog() == null ? null : (WebView) dialog().findViewById(R.id.loginWebView);
	}

	private void waitShows(String text) throws Exception {
		assertTrue(text + " not in " + mRun.shownTexts(), mRun.waitFor(() -> mRun.shows(text), WAIT));
	}

	/** Clicks the menu row with this title, as the user does in the drawer, and waits for the text. */
	private void menu(String title, String shows) throws Exception {
		mRun.activity = mMain;
		click(views(TextView.class, v -> title.contentEquals(((TextView) v).getText()), false).get(0));
		if (shows != null) {
			waitShows(shows);
		}
	}

	/** The title the player shows for a channel on air: the channel and its programme now. */
	private String live(String channelKey) {
		return mDb.getCurrentlyPlayingProgram(channelKey).title;
	}

	/** Waits for the player to show the title (a live one: "channel - programme"). */
	private boolean playerShows(String title) throws Exception {
		return mRun.waitFor(() -> {
			TextView shown = (TextView) mPlayer.get().findViewById(R.id.player_title_name);
			return shown.getText().toString().equals(title) || shown.getText().toString().endsWith(" - " + title);
		}, WAIT);
	}

	/** Follows the start of PlayerActivity as the host does, gives it its surface and waits for the stream to play. */
	private PlayerActivity player() throws Exception {
		assertTrue("no player started", mRun.waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null, WAIT));
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		mPlayer = AppRun.startPlayer(intent);
		final PlayerActivity player = mPlayer.get();
		mRun.activity = player;
		assertTrue("not playing", mRun.waitFor(() -> player.findViewById(R.id.layoutLoading).getVisibility() == View.GONE
				&& player.findViewById(R.id.progressBar).getVisibility() == View.GONE, WAIT));
		return player;
	}

	/** A tap on the player's title closes it; the host then takes it through its end. */
	private void closePlayer() throws Exception {
		click(mPlayer.get().findViewById(R.id.player_title_layout));
		assertTrue(mPlayer.get().isFinishing());
		mPlayer.pause().stop().destroy();
		mRun.activity = mMain;
		mRun.run(200);
	}

	private CustomSeekbar seekBar() {
		return (CustomSeekbar) mPlayer.get().findViewById(R.id.player_seek_bar);
	}

	/** Drags the player's seek bar to the position, as a finger does. */
	private void seek(int seconds) throws Exception {
		SeekBar bar = seekBar().getSeekbarView();
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * seconds / (float) bar.getMax();
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A quick swipe across the player by dx, dy pixels. */
	private void fling(Activity a, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = 400 - dx / 2f;
		float y = 600 - dy / 2f;
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static int drawable(Activity a, int id) {
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The watching position the server holds for the on-demand entity, in seconds. */
	private double position(int entityId) throws Exception {
		for (MovieEntity e : SL.get(mMain, ServerApiService.class).getMyRecentlyWatched(0, 20).getEntities()) {
			if (e.entityId == entityId) {
				return e.watchPosition;
			}
		}
		return -1;
	}

	/** Presses the detail's play button, chooses the action and follows the player's start. */
	private void playFromDetail(String action) throws Exception {
		assertTrue("no play button in " + mRun.shownTexts(),
				mRun.waitFor(() -> view(R.id.btnPlayMovie, 0) != null && view(R.id.btnPlayMovie, 0).isEnabled(), WAIT));
		click(view(R.id.btnPlayMovie, 0));
		choose(action);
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

	/** Clicks the item of the shown lists whose entity has the EPG id. */
	private void clickEntity(final int epgId) throws Exception {
		final Object[] found = new Object[2];
		assertTrue("no item of EPG id " + epgId, mRun.waitFor(() -> {
			for (View v : views(AdapterView.class)) {
				AdapterView<?> list = (AdapterView<?>) v;
				for (int i = 0; i < list.getCount(); i++) {
					Object item = list.getItemAtPosition(i);
					if (item instanceof MovieEntity && ((MovieEntity) item).epgId == epgId) {
						found[0] = list;
						found[1] = i;
						return true;
					}
				}
			}
			return false;
		}, WAIT));
		AdapterView<?> list = (AdapterView<?>) found[0];
		list.performItemClick(null, (Integer) found[1], list.getItemIdAtPosition((Integer) found[1]));
	}

	/** Chooses an item of the popup menu shown last. */
	private void choose(final String item) throws Exception {
		assertTrue("no popup with " + item, mRun.waitFor(() -> {
			PopupWindow popup = shadowOf(mRun.app).getLatestPopupWindow();
			return popup != null && popup.isShowing() && !find(popup.getContentView(), item).isEmpty();
		}, WAIT));
		click(find(shadowOf(mRun.app).getLatestPopupWindow().getContentView(), item).get(0));
	}

	private void chooseIfShown(String item) throws Exception {
		mRun.run(300);
		PopupWindow popup = shadowOf(mRun.app).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			choose(item);
		}
	}

	/** Waits for the dialog with the text and presses its button. */
	private void answer(String text, String button) throws Exception {
		assertTrue("no dialog " + text, mRun.waitFor(() -> dialogText().contains(text), WAIT));
		click(find(dialog().getWindow().getDecorView(), button).get(0));
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static String dialogText() {
		StringBuilder sb = new StringBuilder();
		if (dialog() != null) {
			for (View t : AppRun.findAll(dialog().getWindow().getDecorView(), TextView.class::isInstance)) {
				sb.append(((TextView) t).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Waits for the index-th shown view with the id and clicks it. */
	private void clickShown(int id, int index) throws Exception {
		assertTrue("not shown: " + id, mRun.waitFor(() -> view(id, index) != null, WAIT));
		click(view(id, index));
	}

	private static void click(View v) {
		View p = v;
		while (p != null && !p.isClickable()) {
			p = p.getParent() instanceof View ? (View) p.getParent() : null;
		}
		assertTrue("not clickable: " + v, p != null);
		p.performClick();
	}

	private static List<View> find(View root, String text) {
		return AppRun.findAll(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	private View text(String text) {
		return views(TextView.class, v -> text.contentEquals(((TextView) v).getText()), true).get(0);
	}

	private List<View> views(Class<?> type, Predicate<View> c, boolean shown) {
		return AppRun.findAll(mRun.activity.getWindow().getDecorView(), v -> type.isInstance(v) && (!shown || v.isShown()) && c.test(v));
	}

	private List<View> views(Class<?> type) {
		return views(type, v -> true, true);
	}

	private View view(Class<?> type) {
		List<View> views = views(type);
		return views.isEmpty() ? null : views.get(0);
	}

	/** The index-th shown view with the id. */
	private View view(int id, int index) {
		List<View> views = views(View.class, v -> v.getId() == id, true);
		return views.size() > index ? views.get(index) : null;
	}
}
