/*
 * Link span that hands its stored text to the subclass's onClick(View, String) and draws in the
 * application colour without an underline.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import tv.dalbenia.android.R;

/**
 * A link span that knows its own text, so one tap handler can tell which value was tapped.
 */
public abstract class CustomClickableSpan extends ClickableSpan {

	private final String mText;
	private final Context mContext;

	public CustomClickableSpan(String text, Context context) {
		mText = text;
		mContext = context;
	}

	public abstract void onClick(View widget, String text);

	@Override
	public void onClick(View widget) {
		onClick(widget, mText);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Applied on each draw of the span, so the colour is read from resources each time.
		ds.setColor(mContext.getResources().getColor(R.color.color_application));
		ds.setUnderlineText(false);
	}
}
