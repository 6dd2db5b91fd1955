/*
 * Row view for channel editing lists, bound either from a database cursor or from a Channel
 * object. Each bind records the channel key and tags the lock checkbox with it. Toggling that lock
 * by hand writes the new parentalControl value through DbService and notifies observers of the
 * channels URI. mInternalChangeInProgress is raised while setData sets the lock state, so binding
 * a row does not write to the database.
 */
package tv.dalbenia.android.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.fragments.ChannelsGroupEditFragment;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;

public class ChannelView extends LinearLayout {

    private CheckBox vBtnLock;
    private ImageView vChannelLogo;
    private TextView vChannelName;
    private ImageView vBtnDrag;
    private CheckBox vChckBox;
    private TextView vChannelNumber;

    /**
     * True only while this class is setting a checkbox itself; onStateChanged ignores lock changes
     * made in that window.
     */
    private boolean mInternalChangeInProgress;
    private String mChannelKey;
    private View.OnTouchListener mTouchListener;


    public ChannelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        // Child lookups and the lock listener are skipped in the layout editor preview, where
        // isInEditMode is true.
        if (!isInEditMode()) {
            vChannelLogo = (ImageView) findViewById(R.id.channelLogo);
            vChannelName = (TextView) findViewById(R.id.channelName);
            vBtnLock = (CheckBox) findViewById(R.id.btnLock);
            vBtnDrag = (ImageView) findViewById(R.id.drag);
            vChckBox = (CheckBox) findViewById(R.id.channel_checkbox);
            vChannelNumber = (TextView) findViewById(R.id.channel_number);

            vBtnLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    onStateChanged(isChecked, view);
                }
            });
        }

    }

    /**
     * Binds from a cursor positioned on a channel row, looking up column indices by name on each
     * call. Backgrounds alternate by cursor position, and a null or empty logo falls back to the
     * placeholder. A parentalControl value of 1 checks the lock; any other value unchecks it.
     */
    public void setData(Cursor c, boolean dragButtonVisible) {
        vBtnDrag.setVisibility(dragButtonVisible ? VISIBLE : GONE);
        int key = c.getColumnIndex(ChannelColumns.channelKey.toString());
        int name = c.getColumnIndex(ChannelColumns.channelName.toString());
        int logo = c.getColumnIndex(ChannelColumns.logo.toString());
        int parentalControl = c.getColumnIndex(ChannelColumns.parentalControl.toString());

        setBackgroundResource(c.getPosition() % 2 == 0
                ? R.drawable.list_item_bg_selector_even
                : R.drawable.list_item_bg_selector_odd);
        mChannelKey = c.getString(key);
        vChannelName.setText(c.getString(name));
        if (c.isNull(logo) || TextUtils.isEmpty(c.getString(logo))) {
            vChannelLogo.setImageResource(R.drawable.placeholder_channel);
        } else {
            SL.get(getContext(), ImageLoaderService.class).displayImage(c.getString(logo), vChannelLogo);
        }
        vChannelLogo.setVisibility(VISIBLE);

        // suppress the lock listener while setting state
        mInternalChangeInProgress = true;
        vBtnLock.setChecked(c.getInt(parentalControl) == 1);
        vBtnLock.setTag(mChannelKey);
        mInternalChangeInProgress = false;
    }

    /**
     * Binds from a Channel. It also shows the channel number and tags the selection checkbox with
     * the key for the listener set through setOnCheckChangedListener. Unlike the cursor variant,
     * it leaves the background and drag handle as they are.
     */
    public void setData(Channel item) {
        vChannelNumber.setText("" + item.channelNumber);
        mChannelKey = item.channelKey;
        vChannelName.setText(item.name);
        if (TextUtils.isEmpty(item.logoURL)) {
            vChannelLogo.setImageResource(R.drawable.placeholder_channel);
        } else {
            SL.get(getContext(), ImageLoaderService.class).displayImage(item.logoURL, vChannelLogo);
        }
        vChannelLogo.setVisibility(VISIBLE);

        // suppress the lock listener while setting state
        mInternalChangeInProgress = true;
        vBtnLock.setChecked(item.parentalControl);
        vBtnLock.setTag(mChannelKey);
        vChckBox.setTag(mChannelKey);
        mInternalChangeInProgress = false;
    }


    public String getChannelKey() {
        return mChannelKey;
    }

    public void setCheckBoxVisibility(boolean visible) {
        vChckBox.setVisibility(visible ? VISIBLE : GONE);

    }

    /**
     * The channel number is shown only for a selected channel; INVISIBLE keeps its space so the
     * row layout does not shift.
     */
    public void setChecked(boolean selected) {
        mInternalChangeInProgress = true;
        vChckBox.setChecked(selected);
        vChannelNumber.setVisibility(selected ? VISIBLE : INVISIBLE);
        mInternalChangeInProgress = false;
    }

    public boolean isChecked() {
        return vChckBox.isChecked();
    }


    public void setOnCheckChangedListener(ChannelsGroupEditFragment onCheckChangedListener) {
        vChckBox.setOnCheckedChangeListener(onCheckChangedListener);
    }

    /**
     * Stores the position as the number view's tag, for the shared click listener to read back;
     * nothing happens when the layout has no number view.
     */
    public void setOnNumberClickListener(View.OnClickListener onClickListener, int position) {
        if (vChannelNumber != null) {
            vChannelNumber.setTag(position);
            vChannelNumber.setOnClickListener(onClickListener);
            vChannelNumber.setTextColor(getResources().getColorStateList(R.color.color_application));
        }
    }

    public void setChannelNumberColor(int resource) {
        vChannelNumber.setTextColor(resource);
    }

    public String getChannelNumber() {
        return (String) vChannelNumber.getText();
    }

    public void setChannelNumber(String text) {
        vChannelNumber.setText(text);
    }

    /**
     * Persists a user toggle of the lock as 1 for locked and 0 for unlocked, keyed by the channel
     * key in the button's tag, so it relies on an earlier setData. notifyChange lets observers of
     * the channels URI pick up the new value.
     */
    public void onStateChanged(boolean isChecked, View view) {
        if (!mInternalChangeInProgress) {
            final DbService db = SL.get(getContext(), DbService.class);
            final ContentValues cv = new ContentValues();
            cv.put(ChannelColumns.parentalControl.toString(), isChecked ? 1 : 0);
            db.updateOrAddChannelItem(view.getTag().toString(), cv);
            // notify observers of the channels content
            getContext().getContentResolver().notifyChange(Contract.getUriChannels(getContext()), null);
        }
    }

}
