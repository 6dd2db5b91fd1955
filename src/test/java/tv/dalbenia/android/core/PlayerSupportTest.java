package tv.dalbenia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import eu.inmite.android.fw.SL;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StreamSource;
import tv.dalbenia.android.services.DbService;

/**
 * Where the player starts: PlayerSupport's start time and EPG overlap, handed to PlayerActivity in its
 * start intent and, through the secure client, in the stream's broadcast; the stream's proxy lookups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class PlayerSupportTest {

	private static final String URL = "http://127.0.0.1:18765/media/vod/106/3600.m3u8";

	private AppRun mRun;

	@After
	public void tearDown() {
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void startTimeIsTheSavedPositionOrTheChannelsOverlapAndZeroForLiveAndStartOver() throws Exception {
		mRun = AppRun.start();
		final DbService db = SL.get(mRun.app, DbService.class);
		assertTrue(mRun.waitFor(() -> db.getCurrentlyPlayingProgram("dal1") != null, 15000));
		MovieEntity onAir = db.getCurrentlyPlayingProgram("dal1");
		MovieEntity ended = db.getNearbyProgram("dal1", onAir.startTimestamp, false);
		MovieEntity vod = new MovieEntity();
		vod.entityId = 106;
		vod.type = MovieEntity.TYPE_VOD;

		// on demand at 90 s; a channel's programme from its start overlap (dal1: 2 min) or from 5 min in
		assertStart(vod, 90, MovieEntity.SERVICE_TYPE_VOD_MOVIE, 90000, 0);
		assertStart(ended, 0, MovieEntity.SERVICE_TYPE_TIMESHIFT_TV, 120000, 120000);
		assertStart(ended, 300, MovieEntity.SERVICE_TYPE_TIMESHIFT_TV, 300000, 120000);
		// live (as start-over) from the stream's own start, whatever was saved
		assertStart(onAir, 300, MovieEntity.SERVICE_TYPE_LIVE_TV, 0, 0);
	}

	@Test
	public void aStreamBehindAProxyIsLookedUpOffTheUiThread() throws Exception {
		mRun = AppRun.start();
		// a proxy that takes the request, answers nothing for 2 s and then goes
		final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (ServerSocket closed = proxy; Socket held = proxy.accept()) {
				Thread.sleep(2000);
			} catch (Exception e) {
				// closed
			}
		}).start();
		MovieEntity vod = new MovieEntity();
		vod.entityId = 106;
		vod.type = MovieEntity.TYPE_VOD;
		String url = "http://127.0.0.1:" + proxy.getLocalPort() + "/vod/106";
		long before = System.currentTimeMillis();
		new PlayerSupport(mRun.activity).play(vod, url, MovieEntity.SERVICE_TYPE_VOD_MOVIE, StreamSource.Encryption.NONE);
		assertTrue(System.currentTimeMillis() - before < 1000);
		// with no answer the url stays as it was
		assertEquals(url, stream(shadowOf(mRun.activity).getNextStartedActivity()).getStringExtra("fileName"));
	}

	/** Plays as PlayVideoService does and takes the player's part: the start intent, then the stream's broadcast. */
	private void assertStart(MovieEntity entity, int watchPosition, String serviceType, long startTime, long overlap) throws Exception {
		entity.watchPosition = watchPosition;
		new PlayerSupport(mRun.activity).play(entity, URL, serviceType, StreamSource.Encryption.NONE);
		Intent start = shadowOf(mRun.activity).getNextStartedActivity();
		assertEquals(startTime, start.getLongExtra("startTime", -1));
		Intent stream = stream(start);
		assertEquals(URL, stream.getStringExtra("fileName"));
		assertEquals(startTime, stream.getLongExtra("startTime", -1));
		assertEquals(overlap, stream.getLongExtra("overlapTime", -1));
		assertEquals(serviceType, PlayerSupport.getLastServiceType());
	}

	/** The stream's broadcast to the player that the start intent started. */
	private Intent stream(Intent start) throws Exception {
		final Intent[] stream = new Intent[1];
		LocalBroadcastManager.getInstance(mRun.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stream[0] = intent;
			}
		}, new IntentFilter("com.mmi.VideoInfo" + start.getStringExtra("playVideoUID")));
		assertTrue(mRun.waitFor(() -> stream[0] != null, 10000));
		return stream[0];
	}
}
