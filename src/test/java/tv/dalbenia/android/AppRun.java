package tv.dalbenia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stub.backend.BackendServer;
import tv.dalbenia.android.fragments.DashboardFragment;
import tv.dalbenia.android.player.PlayerActivity;
import tv.dalbenia.android.services.UpdateService;

/**
 * Runs the app the way Android does, with Robolectric as the host: the backend stand-in serving, the
 * UpdateService bound when the app asks for it, and the launcher activity of the manifest started.
 */
public class AppRun {

	public final BackendServer backend;
	public final Application app;
	public Activity activity;

	private AppRun(BackendServer backend) {
		this.backend = backend;
		this.app = RuntimeEnvironment.getApplication();
		// as on a device: Android's clock is the wall clock, the device has an id, and a new process has loaded nothing
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1e0a8b9d3f7e21");
		ProjectBaseActivity.sLoadedAfterStart = false;
		UpdateService service = Robolectric.setupService(UpdateService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
				service.onBind(new Intent(app, UpdateService.class)));
	}

	/** Starts the backend stand-in and launches the activity that the manifest names as launcher. */
	public static AppRun start() throws Exception {
		AppRun run = new AppRun(BackendServer.start());
		Intent launch = run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		run.activity = Robolectric.buildActivity(launcher, launch).setup().get();
		return run;
	}

	/**
	 * Lets the app's background work end while the host is still up, then stops the backend stand-in:
	 * Robolectric tears the host down after the test, and a task that ended later would post its
	 * answer into the next test.
	 */
	public void stop() {
		final List<Looper> workers = new ArrayList<Looper>();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				workers.add(looper);
			}
		}
		// each worker runs this once it has done what was queued before it
		final AtomicInteger passed = new AtomicInteger();
		int posted = 0;
		for (Looper looper : workers) {
			if (new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					passed.incrementAndGet();
				}
			})) {
				posted++;
			}
		}
		final int expected = posted;
		try {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (Looper looper : workers) {
						if (!looper.getQueue().isIdle()) {
							return false;
						}
					}
					for (Thread thread : Thread.getAllStackTraces().keySet()) {
						if ("ProjectBaseActivity".equals(thread.getName()) && thread.isAlive()) {
							return false;
						}
					}
					return passed.get() == expected && idle(tv.dalbenia.android.util.AsyncTask.DUAL_THREAD_EXECUTOR)
							&& idle(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}, 20000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			// a test that failed here leaves the port free for the next one
			backend.stop();
		}
	}

	private static boolean idle(Executor executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** Starts the player that the app asked for, as the host does, and gives it its surface. */
	public static ActivityController<PlayerActivity> startPlayer(Intent intent) {
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		SurfaceView surface = (SurfaceView) player.get().findViewById(R.id.mSurfaceView1);
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(surface.getHolder());
		}
		return player;
	}

	/** Lets the main looper and the app's worker threads run until the condition holds; false after the timeout. */
	public boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		long last = System.currentTimeMillis();
		while (true) {
			// the main looper's clock follows the real time, so that delayed messages come due
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Lets the app run for the given time. */
	public void run(long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** The texts of the shown TextViews of the current activity's window, in layout order. */
	public List<String> shownTexts() {
		List<String> texts = new ArrayList<String>();
		collect(currentActivity().getWindow().getDecorView(), texts);
		return texts;
	}

	public boolean shows(final String text) {
		return shownTexts().contains(text);
	}

	public Activity currentActivity() {
		return activity;
	}

	/** The menu's row of the key (a subsection's row by its own key, any other by its section's), or null. */
	public View menuRow(String key) {
		return find(activity.findViewById(R.id.menu_container), v -> {
			Object tag = v.getTag(R.id.section_position);
			if (!(tag instanceof DashboardFragment.SectionPosition)) {
				return false;
			}
			DashboardFragment.SectionPosition p = (DashboardFragment.SectionPosition) tag;
			return key.equals(p.getType() == DashboardFragment.SectionPosition.TYPE_SUBSECTION ? p.getSubSectionKey() : p.getSectionKey());
		});
	}

	/** The first view of the tree, depth first, that matches. */
	public static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The views of the tree, depth first, that match. */
	public static List<View> findAll(View view, Predicate<View> match) {
		List<View> found = new ArrayList<View>();
		if (match.test(view)) {
			found.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(findAll(((ViewGroup) view).getChildAt(i), match));
		}
		return found;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Saves a PNG of the current activity's window. */
	public void screenshot(String path) throws IOException {
		View v = currentActivity().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream o = new FileOutputStream(path);
		try {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		} finally {
			o.close();
		}
	}
}
