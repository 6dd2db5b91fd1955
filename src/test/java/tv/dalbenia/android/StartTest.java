/*
 * Starts the whole app through AppRun, waits up to 20 seconds for the start section's "New
 * releases" text, then saves a screenshot and prints every shown text before asserting.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity on the backend stand-in. It saves target/start.png and prints what the
 * first screen shows (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class StartTest {

	/**
	 * Held in a field so tearDown can stop the run even when the test fails midway.
	 */
	private AppRun mRun;

	@After
	public void tearDown() {
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void startShowsTheStartSectionWithTheBackendsData() throws Exception {
		mRun = AppRun.start();
		boolean shown = mRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mRun.shows("New releases");
			}
		}, 20000);
		mRun.run(500);
		mRun.screenshot("target/start.png");
		System.out.println("The first screen shows: " + mRun.shownTexts());
		// Asserted last so the screenshot and the printed texts exist even when the section never
		// showed.
		assertTrue("start section not shown: " + mRun.shownTexts(), shown);
	}
}
