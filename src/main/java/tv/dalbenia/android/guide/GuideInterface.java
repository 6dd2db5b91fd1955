/*
 * Describes one guide to GuideOverlay, which inflates its layout, cuts its area out by shape and
 * runs its click action on a tap.
 */
package tv.dalbenia.android.guide;

import android.content.Context;

/**
 * One coach-mark screen: the layout shown over the screen and the area it points at.
 */
public interface GuideInterface {

	/**
	 * Layout drawn on top of the dimmed screen.
	 */
	int getFrontLayoutId();

	/**
	 * The area left undimmed, in screen coordinates of a width x height overlay; null with
	 * ShapesEnum.NONE.
	 */
	Rectangle getTouchableArea(int width, int height);

	/**
	 * NONE leaves the whole screen dimmed and getTouchableArea is not asked.
	 */
	ShapesEnum getShapeType();

	/**
	 * Called when the user taps the guide, before it is removed.
	 */
	void doOnClickAction(Context context);
}
