/*
 * One controller per activity keeps the bar's mode and its single background drawable.
 * setActionbarBackground or the first setActionbarAlpha creates the drawable, and every later
 * alpha change reuses it and sets it on the bar again. mBackMode records which kind of bar was set
 * last, so the activity can tell whether home means menu or back.
 */
package tv.dalbenia.android;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

/**
 * Drives the activity's (framework) action bar: a section bar with the menu button and the
 * section title, a sub-screen bar with a back arrow, and a background that fades in as content
 * scrolls. Without an action bar (player) every call does nothing.
 */
public class ActionBarController {

	private final Activity mActivity;
	private ColorDrawable mBackground;
	private boolean mBackMode;
	/**
	 * The alpha the bar reaches when scrolled; the fade goes from transparent to this value.
	 */
	private float mLastScrollAlpha = 1f;

	public ActionBarController(Activity activity) {
		mActivity = activity;
	}

	private ActionBar getActionBar() {
		return mActivity.getActionBar();
	}

	/**
	 * Section bar: home toggles the menu, the title is the section's label.
	 */
	public void setCustomHome(String sectionKey) {
		// The mode is stored before setBar, so it changes even when there is no action bar.
		mBackMode = false;
		setBar(getSectionLabel(sectionKey), false);
	}

	/**
	 * Sub-screen bar: home goes back, with the given title.
	 */
	public void setAbBack(String title) {
		mBackMode = true;
		setBar(title, true);
	}

	/**
	 * True while the bar shows a back arrow rather than the menu button.
	 */
	public boolean isBackMode() {
		return mBackMode;
	}

	private void setBar(String title, boolean homeAsUp) {
		ActionBar ab = getActionBar();
		if (ab == null) {
			return;
		}
		// a custom view (the search bar) is set again by its screen after this call
		ab.setCustomView(null);
		// Home must be enabled for a click on it to reach the activity as android.R.id.home.
		// homeAsUp chooses whether the arrow is shown.
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(homeAsUp);
		ab.setTitle(title);
	}

	/**
	 * A new, opaque background for the section; the scroll alpha starts over at full.
	 */
	public void setActionbarBackground(String sectionKey) {
		mBackground = new ColorDrawable(mActivity.getResources().getColor(R.color.ab_background));
		mLastScrollAlpha = 1f;
		setActionbarAlpha(1f);
	}

	public void setActionbarAlpha(float alpha) {
		ActionBar ab = getActionBar();
		if (ab == null) {
			return;
		}
		if (mBackground == null) {
			mBackground = new ColorDrawable(mActivity.getResources().getColor(R.color.ab_background));
		}
		// The alpha is clamped to 0..1 and scaled to 0..255, so 0.5 gives 127.
		mBackground.setAlpha((int) (255 * Math.max(0f, Math.min(1f, alpha))));
		ab.setBackgroundDrawable(mBackground);
	}

	/**
	 * Fades the bar in over the first two bar heights of scrolling, up to the last scroll alpha.
	 */
	public void setAlphaByPosition(int scrollY) {
		float range = 2 * mActivity.getResources().getDimension(R.dimen.ab_height);
		// Example: a bar height of 112 px gives a range of 224, so scrollY 112 yields 0.5, which
		// is then multiplied by the last scroll alpha. A negative scroll counts as 0.
		float alpha = range > 0 ? Math.max(0, scrollY) / range : 1f;
		setActionbarAlpha(Math.min(alpha, 1f) * mLastScrollAlpha);
	}

	public void setmLastScrollAlpha(float alpha) {
		mLastScrollAlpha = alpha;
	}

	/**
	 * Both setters set the same field.
	 */
	public void setLastScrollAlpha(float alpha) {
		setmLastScrollAlpha(alpha);
	}

	/**
	 * The string resource named like the key, or the key itself (as the menu labels).
	 */
	private String getSectionLabel(String sectionKey) {
		if (sectionKey == null) {
			return null;
		}
		int resId = mActivity.getResources().getIdentifier(sectionKey, "string", mActivity.getPackageName());
		// getIdentifier returns 0 when no string of that name exists, and the raw key is then
		// shown.
		return resId > 0 ? mActivity.getString(resId) : sectionKey;
	}
}
