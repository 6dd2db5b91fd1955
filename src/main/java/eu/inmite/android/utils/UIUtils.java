/*
 * The static helpers read everything from the given context's resources, so the results follow its
 * current configuration: orientation, density and screen size class.
 */
package eu.inmite.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

/**
 * Screen measures and the phone/tablet switch used by the layouts.
 */
public class UIUtils {

	/**
	 * Dialogs on tablets are at most this wide (dp); on phones they take 90 % of the screen.
	 */
	private static final int MAX_DIALOG_WIDTH_DP = 480;

	public static float convertDpToPixel(float dp, Context context) {
		// density is pixels per dp, so 16 dp at density 1.5 is 24 px. The result is not rounded.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Current display width in pixels (follows the orientation).
	 */
	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDialogWidth(Context context) {
		// Example: a display 1080 px wide gives 972. On a tablet with density 2, the cap is 480 ×
		// 2 = 960, so the width is 960.
		int width = getDisplayWidth(context) * 9 / 10;
		if (isTablet(context)) {
			width = Math.min(width, (int) convertDpToPixel(MAX_DIALOG_WIDTH_DP, context));
		}
		return width;
	}

	/**
	 * Context to inflate dialog layouts with: the given one with the dialog theme applied over it.
	 */
	public static Context getDialogThemeContext(Context context) {
		// A new wrapper is made on each call and keeps the passed context as its base.
		return new ContextThemeWrapper(context, android.R.style.Theme_Dialog);
	}

	/**
	 * Screen size in pixels as "widthxheight", e.g. "1080x1920".
	 */
	public static String getScreenSizeAsString(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static boolean hasHoneycomb() {
		// Honeycomb is API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Large and xlarge screens count as tablets.
	 */
	public static boolean isTablet(Context context) {
		// The size classes are ordered small < normal < large < xlarge, so >= LARGE takes in
		// xlarge as well.
		return getScreenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isTabletAndHasHoneycomb(Context context) {
		return isTablet(context) && hasHoneycomb();
	}

	/**
	 * A large (7-inch class) tablet, not xlarge, held in portrait.
	 */
	public static boolean isSmallTabletInPortrait(Context context) {
		return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE
				&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private static int getScreenSize(Context context) {
		// The mask keeps only the size-class bits of screenLayout and drops the other flags, such
		// as long or notlong.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
