/*
 * Requested guides form a queue in two parallel lists whose head is the guide waiting out its
 * delay or on screen. show() appends a guide and starts the chain when idle. scheduleFirst() posts
 * showFirst(), which builds the guide by reflection and adds a GuideView to the decor view. A tap
 * runs the guide's action, marks it shown, removes the view and calls next(), which drops the head
 * and schedules the following guide. Posted steps run on the looper of the thread that built the
 * overlay.
 */
package tv.dalbenia.android.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.LinkedList;

import tv.dalbenia.android.services.AppSettingsService;

/**
 * Shows one-time guides over an activity's window. Each guide appears once per user after its
 * delay, dims the screen except its touchable area and goes away on a tap; guides requested while
 * another is pending or shown wait in line and follow one after the other.
 */
public class GuideOverlay {

	/**
	 * ARGB: black with alpha 0xB3 of 0xFF, about 70% opaque.
	 */
	private static final int DIM_COLOR = 0xB3000000;

	private final Activity mActivity;
	private final Handler mHandler = new Handler();
	/**
	 * Parallel to mDelays: both are added to and removed from together, so index i of each belongs
	 * to the same guide.
	 */
	private final LinkedList<String> mNames = new LinkedList<String>();
	private final LinkedList<Integer> mDelays = new LinkedList<Integer>();
	/**
	 * Set while a show is posted or a guide is up; show() only schedules when it is false.
	 */
	private boolean mActive;
	/**
	 * Set while the head's view is attached; cancel() keeps that head so the tap can still remove
	 * it through next().
	 */
	private boolean mShowing;

	/**
	 * A single instance, so that cancel() can remove the pending post with removeCallbacks.
	 */
	private final Runnable mShowFirst = new Runnable() {
		@Override
		public void run() {
			showFirst();
		}
	};

	public GuideOverlay(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Queues the guide (a GuideInterface class name with a (Context) constructor) unless it was
	 * shown before or is already waiting.
	 */
	public void show(String guideClassName, int delayMs) {
		if (SL.get(mActivity, AppSettingsService.class).wasGuideScreenShowed(guideClassName)
				|| mNames.contains(guideClassName)) {
			return;
		}
		mNames.add(guideClassName);
		mDelays.add(delayMs);
		if (!mActive) {
			scheduleFirst();
		}
	}

	/**
	 * Drops the pending guides; a guide on screen stays until the window goes.
	 */
	public void cancel() {
		mHandler.removeCallbacks(mShowFirst);
		// Example: with three queued and the head on screen, only the head is left; with nothing
		// on screen, all three go.
		while (mNames.size() > (mShowing ? 1 : 0)) {
			mNames.removeLast();
			mDelays.removeLast();
		}
		mActive = mShowing;
	}

	private void scheduleFirst() {
		if (mNames.isEmpty()) {
			mActive = false;
			return;
		}
		mActive = true;
		// The delay counts from when the guide becomes head: with A at 500 ms and B at 1000 ms, B
		// appears 1000 ms after A is tapped.
		mHandler.postDelayed(mShowFirst, mDelays.getFirst());
	}

	private void showFirst() {
		if (mNames.isEmpty() || mActivity.isFinishing()) {
			mActive = false;
			return;
		}
		final String name = mNames.getFirst();
		try {
			GuideInterface guide = (GuideInterface) Class.forName(name).getConstructor(Context.class).newInstance(mActivity);
			ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
			decor.addView(new GuideView(mActivity, guide, name), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mShowing = true;
		} catch (Exception e) {
			DebugLog.e("GuideOverlay.showFirst() - cannot show " + name, e);
			next();
		}
	}

	private void next() {
		if (!mNames.isEmpty()) {
			mNames.removeFirst();
			mDelays.removeFirst();
		}
		scheduleFirst();
	}

	/**
	 * The dimmed layer with the guide's layout on top; any tap ends the guide.
	 */
	private class GuideView extends FrameLayout implements View.OnClickListener {

		private final GuideInterface mGuide;
		private final String mName;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();

		GuideView(Context context, GuideInterface guide, String name) {
			super(context);
			mGuide = guide;
			mName = name;
			mPaint.setColor(DIM_COLOR);
			setWillNotDraw(false);
			LayoutInflater.from(context).inflate(guide.getFrontLayoutId(), this, true);
			setOnClickListener(this);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// the guide's own views must not take the tap that closes it
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mPath.reset();
			// EVEN_ODD leaves the area covered by both the full rectangle and the cut-out
			// unpainted, a hole in the dim layer.
			mPath.setFillType(Path.FillType.EVEN_ODD);
			mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			Rectangle area = mGuide.getShapeType() == ShapesEnum.NONE ? null : mGuide.getTouchableArea(getWidth(), getHeight());
			if (area != null) {
				if (mGuide.getShapeType() == ShapesEnum.CIRCLE) {
					// Example: an area at (10, 20) sized 100 x 60 gives centre (60, 50) and radius
					// 30.
					mPath.addCircle(area.getX() + area.getWidth() / 2f, area.getY() + area.getHeight() / 2f,
							Math.min(area.getWidth(), area.getHeight()) / 2f, Path.Direction.CW);
				} else {
					mPath.addRect(area.getX(), area.getY(), area.getX() + area.getWidth(), area.getY() + area.getHeight(),
							Path.Direction.CW);
				}
			}
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public void onClick(View v) {
			// Marking happens only here, so a guide whose view goes without a tap can be queued
			// again.
			mGuide.doOnClickAction(getContext());
			SL.get(getContext(), AppSettingsService.class).setGuideScreenShowed(mName);
			((ViewGroup) getParent()).removeView(this);
			mShowing = false;
			next();
		}
	}
}
