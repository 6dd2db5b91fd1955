package tv.dalbenia.android.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.inmite.android.fw.SL;

import stub.stb.StbStandIn;
import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.view.ChannelTvItem;

/**
 * The remote control's jobs, run through the app on the backend stand-in against the set-top box stand-in
 * over the broker (.ci/broker must be running). Each test opens the remote from the menu row of the
 * subscriber's box "Living room", which starts on its first channel, Dalbenia One.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class RemoteControlTest {

	/**
	 * The timeout handed to mRun.waitFor for every wait in these tests, both in setup and through
	 * until.
	 */
	private static final long WAIT = 15000;

	/**
	 * Both fields are set in setup and null-checked in teardown, so if one start throws, whatever
	 * did start is still stopped.
	 */
	private AppRun mRun;
	private StbStandIn mStb;

	@Before
	public void openTheRemoteFromTheMenu() throws Exception {
		mRun = AppRun.start();
		mStb = StbStandIn.start();
		// the anonymous start has loaded before the user signs in
		assertTrue(mRun.waitFor(ProjectBaseActivity::isLoadedAfterStart, WAIT));
		((ProjectBaseActivity) mRun.activity).processLogin(mRun.backend.authCode());
		// text returns null until login has filled the menu, so the row must exist before toggle
		// and the click.
		assertTrue("no menu row for the box", mRun.waitFor(() -> text("TV Living room") != null, WAIT));
		((MainActivity) mRun.activity).toggle();
		click(text("TV Living room"));
		// Setup returns only once the play button is shown, so each test begins with the remote's
		// controls on screen.
		assertTrue("the remote shows no controls", until(() -> view(R.id.btn_remote_play).isShown()));
	}

	@After
	public void closeTheRemote() throws Exception {
		if (mStb != null) {
			mStb.stop();
		}
		if (mRun != null) {
			// The finally makes mRun.stop happen even if hiding the remote fragment throws; the
			// 200 run lets the hide take effect first.
			try {
				((ProjectBaseActivity) mRun.activity).hideRemoteFragment();
				mRun.run(200);
			} finally {
				mRun.stop();
			}
		}
	}

	@Test
	public void theMenuRowOpensTheRemoteForItsBox() throws Exception {
		click(view(R.id.btn_remote_menu));
		// shownText returns null for a hidden view, so both equals calls stay false until the
		// panel opened by the menu button is visible.
		assertTrue(until(() -> "Living room".equals(shownText(R.id.remote_detail_stb_name))
				&& stb("/media/channelName").equals(shownText(R.id.remote_detail_channel_name))));
	}

	@Test
	public void powerOffAndOn() throws Exception {
		click(view(R.id.btn_remote_menu));
		click(view(R.id.btn_remote_stand_by));
		// Standby is checked on the box and in the UI, where only the wake-up button is expected
		// to show.
		assertTrue(until(() -> mStb.state().get("standbyMode").asBoolean() && view(R.id.btn_remote_wake_up).isShown()));
		click(view(R.id.btn_remote_wake_up));
		assertTrue(until(() -> !mStb.state().get("standbyMode").asBoolean() && view(R.id.btn_remote_play).isShown()));
	}

	@Test
	public void playPauseAndStopGoesBackToLive() throws Exception {
		click(view(R.id.btn_remote_play));
		// The box starts playing, so the first press pauses, and the button is expected to switch
		// to the play icon.
		assertTrue(until(() -> !playing() && icon(R.id.btn_remote_play) == R.drawable.icon_remote_play));
		// Two seconds paused lets the live point move ahead of the frozen position, which the
		// check below relies on.
		mRun.run(2000);
		click(view(R.id.btn_remote_play));
		assertTrue(until(() -> playing() && icon(R.id.btn_remote_play) == R.drawable.icon_remote_pause));
		assertTrue("not behind live", mStb.state().at("/info/seekLimits/max").asInt() - position() >= 1);
		click(view(R.id.btn_remote_stop));
		// Stop is expected to jump back to live, within one of the box's seek maximum.
		assertTrue(until(() -> mStb.state().at("/info/seekLimits/max").asInt() - position() <= 1));
	}

	@Test
	public void channelUpAndDown() throws Exception {
		click(view(R.id.btn_remote_menu));
		click(view(R.id.btn_remote_channel_next));
		assertTrue(until(() -> "news24".equals(stb("/media/channelKey")) && "News 24".equals(shownText(R.id.remote_detail_channel_name))));
		click(view(R.id.btn_remote_channel_prev));
		assertTrue(until(() -> "dal1".equals(stb("/media/channelKey")) && "Dalbenia One".equals(shownText(R.id.remote_detail_channel_name))));
	}

	@Test
	public void theChannelListPlaysTheChannelPicked() throws Exception {
		click(view(R.id.btn_remote_menu));
		click(view(R.id.remote_detail_channel_layout));
		assertTrue(until(() -> view(R.id.remote_channels_listview) != null && find(view(R.id.remote_channels_listview), "Kids Planet") != null));
		ListView list = (ListView) view(R.id.remote_channels_listview);
		View row = find(list, "Kids Planet");
		// find returns the matching TextView, but performItemClick and getPositionForView need the
		// list's direct child, so the loop climbs to it.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertTrue(until(() -> "kids".equals(stb("/media/channelKey")) && "Kids Planet".equals(textOf(R.id.remote_detail_channel_name))));
	}

	@Test
	public void volumeAndMute() throws Exception {
		click(view(R.id.btn_remote_volume));
		View volume = view(R.id.remote_seek_volume);
		assertTrue(until(() -> volume.isShown() && volume.getHeight() > 0));
		// A press 30% of the way down is expected to set level 70, so the level falls as y grows:
		// 100 at the top, lower towards the bottom.
		touch(volume, 0, volume.getHeight() * 0.3f);
		assertTrue(until(() -> mStb.state().at("/volume/level").asInt() == 70 && !mStb.state().at("/volume/isMuted").asBoolean()));
		// The bottom edge is expected to mute the box rather than just lower the level.
		touch(volume, 0, volume.getHeight());
		assertTrue(until(() -> mStb.state().at("/volume/isMuted").asBoolean()));
	}

	@Test
	public void seekingStaysWithinTheLimitsTheBoxReports() throws Exception {
		// News 24 rates nothing, so its programme is never locked
		click(view(R.id.btn_remote_menu));
		click(view(R.id.btn_remote_channel_next));
		assertTrue(until(() -> "news24".equals(stb("/media/channelKey"))));
		// The SeekBar sits inside the custom remote_progress_bar group and is pulled out by class.
		SeekBar bar = seekBar((ViewGroup) view(R.id.remote_progress_bar));
		// Waiting for a seek maximum above 5 leaves room for the later check that the position
		// rises past 1.
		assertTrue(until(() -> bar.isShown() && bar.getWidth() > 0 && bar.getMax() == mStb.state().at("/state/duration").asInt()
				&& mStb.state().at("/info/seekLimits/max").asInt() > 5));
		// The left edge is expected to seek to the start, position 0 or 1.
		touch(bar, 0, 0);
		assertTrue(until(() -> position() <= 1));
		// past the live point, up to the limit that the box last reported (it reports every five seconds)
		touch(bar, bar.getWidth(), 0);
		// The allowed gap of 6 is the five-second report interval plus one of slack.
		assertTrue(until(() -> position() > 1 && mStb.state().at("/info/seekLimits/max").asInt() - position() <= 6));
	}

	@Test
	public void audioAndSubtitleTracks() throws Exception {
		click(view(R.id.btn_remote_menu));
		assertTrue(until(() -> "English".equals(shownText(R.id.remote_audio_tracks_value))
				&& "Off".equals(shownText(R.id.remote_subtitles_value))));
		click(view(R.id.remote_audio_tracks_layout));
		// The popup rows are matched by their track code, while the remote's value label shows the
		// language name.
		click(popupItem("deu"));
		assertTrue(until(() -> mStb.state().at("/media/audioTrackId").asInt() == 2 && "German".equals(shownText(R.id.remote_audio_tracks_value))));
		click(view(R.id.remote_subtitles_layout));
		click(popupItem("eng"));
		assertTrue(until(() -> mStb.state().at("/media/subtitleTrackId").asInt() == 1 && "English".equals(shownText(R.id.remote_subtitles_value))));
	}

	@Test
	public void aCommandRefusedForThePinIsSentAgainOnceThePinIsTyped() throws Exception {
		// Northbound is rated over 15, above the subscriber's playback audience (over 12)
		playOnTheBoxFromTheDetail(105);
		assertTrue(until(() -> pinDialog() != null));
		// The refused command has not changed the box's entity yet.
		assertTrue(mStb.state().at("/media/entityId").asInt() != 105);
		((EditText) find(pinDialog().getDialog().getWindow().getDecorView(), EditText.class)).setText("1234");
		assertTrue(until(() -> mStb.state().at("/media/entityId").asInt() == 105 && "Northbound".equals(shownText(R.id.remote_current_program))));
		assertTrue(!mStb.state().at("/parentalControl/isLocked").asBoolean());
	}

	@Test
	public void aLockedChannelPlaysOnTheBoxFromTheChannelListOnceThePinIsTyped() throws Exception {
		// News 24 under the parental lock, as a lock set in the settings makes it
		SL.get(mRun.app, ChannelInfoService.class).getChannel("news24").parentalControl = true;
		// The lock must be locked, or the play would go through without asking for the PIN.
		assertTrue(SL.get(mRun.app, AppSettingsService.class).isParentalLockLocked());
		mRun.menuRow("tv_channels").performClick();
		assertTrue(until(() -> channelRow("News 24") != null));
		// Only rows that are shown are searched, and the play button is taken from inside that
		// row.
		click(channelRow("News 24").findViewById(R.id.channelPlayBtn));
		click(popupItem("Play live on Living room"));
		assertTrue(until(() -> pinDialog() != null));
		assertTrue(!"news24".equals(stb("/media/channelKey")));
		((EditText) find(pinDialog().getDialog().getWindow().getDecorView(), EditText.class)).setText("1234");
		assertTrue(until(() -> "news24".equals(stb("/media/channelKey"))));
	}

	@Test
	public void theDetailOfWhatTheBoxPlaysOpensFromTheRemote() throws Exception {
		click(view(R.id.btn_remote_menu));
		click(view(R.id.btn_remote_channel_next));
		assertTrue(until(() -> "news24".equals(stb("/media/channelKey")) && stb("/media/programName").equals(shownText(R.id.remote_current_program))));
		click(view(R.id.btn_remote_program));
		// The detail is found once it holds a view whose text is the programme name the box
		// reports.
		assertTrue(until(() -> detail() != null && find(detail().getView(), stb("/media/programName")) != null));
	}

	@Test
	public void anEntityPlaysOnTheBoxFromItsDetail() throws Exception {
		playOnTheBoxFromTheDetail(106);
		assertTrue(until(() -> "VOD".equals(stb("/mode")) && mStb.state().at("/media/entityId").asInt() == 106));
		// A VOD entity is expected to start from the beginning, within two of position 0.
		assertTrue(position() <= 2);
		assertTrue(until(() -> "Deep Blue Silence".equals(shownText(R.id.remote_current_program))));
	}

	// ---------------------------------------------------------------------------------------------

	/** Opens the VOD entity's detail and picks "Play on Living room" from its play button. */
	private void playOnTheBoxFromTheDetail(int entityId) throws Exception {
		((ProjectBaseActivity) mRun.activity).openDetailFragment(entityId, "VOD");
		// The play button must be shown, not just present, before it is clicked.
		assertTrue(until(() -> detail() != null && find(detail().getView(), R.id.btnPlayMovie) != null && find(detail().getView(), R.id.btnPlayMovie).isShown()));
		click(find(detail().getView(), R.id.btnPlayMovie));
		click(popupItem("Play on Living room"));
	}

	private View channelRow(String name) {
		// Returns the first shown ChannelTvItem containing the exact text, or null if none does
		// yet.
		for (View row : AppRun.findAll(mRun.activity.getWindow().getDecorView(), ChannelTvItem.class::isInstance)) {
			if (row.isShown() && find(row, name) != null) {
				return row;
			}
		}
		return null;
	}

	private boolean until(Callable<Boolean> condition) throws Exception {
		return mRun.waitFor(condition, WAIT);
	}

	private String stb(String pointer) {
		return mStb.state().at(pointer).asText();
	}

	private boolean playing() {
		return mStb.state().at("/state/playing").asBoolean();
	}

	private int position() {
		return mStb.state().at("/state/position").asInt();
	}

	private View view(int id) {
		return mRun.activity.findViewById(id);
	}

	private View text(String text) {
		return find(mRun.activity.getWindow().getDecorView(), text);
	}

	private String textOf(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String shownText(int id) {
		// The null for a hidden view makes equality checks written as "x".equals(shownText(id))
		// also wait for visibility.
		return view(id).isShown() ? textOf(id) : null;
	}

	private int icon(int id) {
		// Robolectric records the resource id a drawable was made from, so it can be compared with
		// R.drawable ids.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private Fragment detail() {
		// Null until a detail fragment has been added under that tag.
		return ((ProjectBaseActivity) mRun.activity).getSupportFragmentManager().findFragmentByTag(ProjectBaseActivity.DETAIL_FRAGMENT_TAG);
	}

	private DialogFragment pinDialog() {
		for (Fragment f : ((ProjectBaseActivity) mRun.activity).getSupportFragmentManager().getFragments()) {
			// Only a PasswordDialog whose dialog is showing counts, so a dismissed one yields
			// null.
			if (f instanceof PasswordDialog && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
				return (DialogFragment) f;
			}
		}
		return null;
	}

	private View popupItem(String text) throws Exception {
		// Waits for the latest popup window to contain the text, then looks it up again to return
		// it.
		assertTrue("no popup with " + text, until(() -> shadowOf(mRun.app).getLatestPopupWindow() != null
				&& find(shadowOf(mRun.app).getLatestPopupWindow().getContentView(), text) != null));
		return find(shadowOf(mRun.app).getLatestPopupWindow().getContentView(), text);
	}

	private void click(View v) throws Exception {
		// The matched view is often a label inside a clickable layout, so the loop walks up the
		// parents to the one holding the listener.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		// Advancing the run by 100 lets work posted by the click run before the next step.
		mRun.run(100);
	}

	/** A press and release at the point, as a finger does. */
	private void touch(View v, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		// The press lands at the horizontal centre, then moves and lifts at (x, y), 50 ms apart;
		// touch(bar, bar.getWidth(), 0) drags from the middle to the right edge.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		mRun.run(100);
	}

	private static SeekBar seekBar(ViewGroup remoteSeekBar) {
		return (SeekBar) find(remoteSeekBar, SeekBar.class);
	}

	private static View find(View root, Object what) {
		// A String matches a TextView with exactly that text, an Integer matches a view id, and
		// anything else is taken as a Class; find(row, "News 24") takes the first branch.
		return AppRun.find(root, v -> what instanceof String ? v instanceof TextView && what.equals(((TextView) v).getText().toString())
				: what instanceof Integer ? v.getId() == (Integer) what : ((Class<?>) what).isInstance(v));
	}
}
