/*
 * A CheckBoxPreference that changes its title view on every bind so a long title can wrap instead
 * of showing as one ellipsized line.
 */
package tv.dalbenia.android.util;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LongTitleCheckboxPreference extends CheckBoxPreference {

    public LongTitleCheckboxPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public LongTitleCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // Assumes the bound layout contains android.R.id.title; if it does not, findViewById
        // returns null and the next line throws.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setMaxLines(2);
        title.setSingleLine(false);
        title.setEllipsize(null);

        super.onBindView(view);
    }
}
