/*
 * Immutable pixel rectangle a guide returns from getTouchableArea; the overlay draws its cut-out
 * from these four values.
 */
package tv.dalbenia.android.guide;

/**
 * Area of a guide in pixels: top-left corner and size.
 */
public class Rectangle {

	private final int mX;
	private final int mY;
	private final int mWidth;
	private final int mHeight;

	public Rectangle(int x, int y, int width, int height) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
