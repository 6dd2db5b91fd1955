/*
 * Runs the whole app with its test backend through AppRun and checks ServerApiService.getStream.
 * The test first waits up to 15 seconds until the database knows the programme now playing on
 * kids. It then asks for VOD 106 under several offered stream lists. Finally, it asks for a
 * time-shifted programme older than the subscription's limit. tearDown stops the app run only when
 * one was started.
 */
package tv.dalbenia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.inmite.android.fw.SL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.api.exception.NotSupportedException;
import tv.dalbenia.android.api.exception.TimeshiftLimitExceededException;
import tv.dalbenia.android.api.model.MovieEntity;

/**
 * ServerApiService.getStream: which of the offered streams plays, and the server's refusals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class StreamChoiceTest {

	private AppRun mRun;

	@After
	public void tearDown() {
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void theSupportedStreamOfTheFirstPriorityPlaysAndTheTimeShiftLimitComesWithItsMinutes() throws Exception {
		mRun = AppRun.start();
		final DbService db = SL.get(mRun.app, DbService.class);
		assertTrue(mRun.waitFor(() -> db.getCurrentlyPlayingProgram("kids") != null, 15000));
		ServerApiService api = SL.get(mRun.app, ServerApiService.class);
		MovieEntity vod = new MovieEntity();
		vod.entityId = 106;
		vod.type = MovieEntity.TYPE_VOD;

		// the lowest priority number wins, the first of equals; DASH is never chosen
		mRun.backend.setStreams("HLS:3", "DASH:1", "HLS:2", "MP4:2");
		assertEquals(mRun.backend.url() + "/media/HLS2/vod/106/3600.m3u8", api.getStream(vod, null).getUri());
		// only streams it can't play, or none: not playable here
		for (String[] streams : new String[][] {{"DASH:1"}, {}}) {
			mRun.backend.setStreams(streams);
			try {
				api.getStream(vod, null);
				fail("played " + streams.length);
			} catch (NotSupportedException expected) {
				// refused
			}
		}
		// Restores a playable stream, so the refusal below can only come from the time-shift
		// limit.
		mRun.backend.setStreams("HLS:1");

		// time shift further back than the subscription's limit: the error holds the limit in minutes
		mRun.backend.setTimeshiftLimit(60);
		// Steps from programme to programme with getNearbyProgram until one starts more than 70
		// minutes ago, which is beyond the 60-minute limit set just before.
		MovieEntity old = db.getNearbyProgram("kids", db.getCurrentlyPlayingProgram("kids").startTimestamp, false);
		while (old.startTimestamp > System.currentTimeMillis() - 70 * 60000) {
			old = db.getNearbyProgram("kids", old.startTimestamp, false);
		}
		try {
			api.getStream(old, MovieEntity.SERVICE_TYPE_TIMESHIFT_TV);
			fail("played beyond the limit");
		} catch (TimeshiftLimitExceededException e) {
			// The message is passed as the failure text, so a wrong message shows up in the
			// report.
			assertTrue(e.getMessage(), e.getMessage().endsWith("[60]"));
		}
	}
}
