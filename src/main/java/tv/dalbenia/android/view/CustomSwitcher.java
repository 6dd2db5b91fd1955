/*
 * A two-part toggle whose halves are TextView children with ids switcher_left and switcher_right,
 * looked up by init. Clicking the inactive half flips the state through switchState, and
 * setCurrentState sets it directly. Both paths go through callListener, which restyles the halves
 * and then notifies OnCheckedChangedListener with the new state.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.dalbenia.android.R;

public class CustomSwitcher extends FrameLayout implements View.OnClickListener {

    public static final int STATE_LEFT = 0;
    public static final int STATE_RIGHT = 1;

    /**
     * Starts on the right half, but no highlighting is applied until the first state change.
     */
    private int mCurrentState = STATE_RIGHT;

    private TextView leftPart;
    private TextView rightPart;

    private OnCheckedChangedListener mOnCheckedChangedListener;

    public CustomSwitcher(Context context) {
        super(context);
    }

    public CustomSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called after the children with these ids exist, since the text setters and every
     * state change use leftPart and rightPart.
     */
    public void init() {
        leftPart = (TextView) findViewById(R.id.switcher_left);
        leftPart.setOnClickListener(this);

        rightPart = (TextView) findViewById(R.id.switcher_right);
        rightPart.setOnClickListener(this);
    }

    public void setLeftPartText(String text) {
        // Text is shown in upper case; a null text throws here.
        leftPart.setText(text.toUpperCase());
    }

    public void setRightPartText(String text) {
        rightPart.setText(text.toUpperCase());
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(int newState) {
        mCurrentState = newState;
        // Fires the listener even when newState equals the current state, unlike a click on the
        // active half.
        callListener();
    }

    public void switchState() {
        mCurrentState = mCurrentState == STATE_LEFT ? STATE_RIGHT : STATE_LEFT;
        callListener();
    }

    private void callListener() {
        setPartsBackground();

        if (mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onCheckedChanged(mCurrentState);
        }
    }

    private void setPartsBackground() {
        // The active half gets its pressed drawable and black text, the other a transparent
        // background and white text. A state other than 0 or 1 leaves both halves unhighlighted.
        leftPart.setBackgroundResource(mCurrentState == STATE_LEFT ? R.drawable.switcher_left_pressed_bg : android.R.color.transparent);
        leftPart.setTextColor(mCurrentState == STATE_LEFT ? getResources().getColor(R.color.text_color_black): getResources().getColor(R.color.text_color_white));

        rightPart.setBackgroundResource(mCurrentState == STATE_RIGHT? R.drawable.switcher_right_pressed_bg : android.R.color.transparent);
        rightPart.setTextColor(mCurrentState == STATE_RIGHT ? getResources().getColor(R.color.text_color_black): getResources().getColor(R.color.text_color_white));
    }


    public interface OnCheckedChangedListener {
        void onCheckedChanged(int newState);
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener onCheckedChangedListener) {
        this.mOnCheckedChangedListener = onCheckedChangedListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switcher_left:
                // Clicking the half that is already active does nothing and notifies no one.
                if (mCurrentState != STATE_LEFT) {
                    switchState();
                }

                break;
            case R.id.switcher_right:
                if (mCurrentState != STATE_RIGHT) {
                    switchState();
                }

                break;
        }
    }
}
