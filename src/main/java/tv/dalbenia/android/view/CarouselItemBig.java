/*
 * A LinearLayout subclass that only forwards the three standard view constructors, including the
 * two-argument one that XML inflation uses, and adds no behavior.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CarouselItemBig extends LinearLayout {

	public CarouselItemBig(Context context) {
		super(context);
	}

	public CarouselItemBig(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarouselItemBig(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
