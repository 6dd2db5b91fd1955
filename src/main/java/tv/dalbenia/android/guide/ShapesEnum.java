/*
 * Read by the overlay's view on each draw to pick the cut-out.
 */
package tv.dalbenia.android.guide;

/**
 * How a guide's touchable area is cut out of the dimmed screen; CIRCLE fits the circle into the
 * rectangle.
 */
public enum ShapesEnum {
	NONE,
	RECTANGLE,
	CIRCLE
}
