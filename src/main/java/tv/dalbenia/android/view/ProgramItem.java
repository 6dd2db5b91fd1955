/*
 * Renders one programme cell of the TV guide and keeps its look in step with the clock. Callers
 * fill the cell through setters, and setTimeEnd then runs updateState. updateState decides whether
 * the programme is running now, shows the locked or playable marks, and sets the text colour,
 * gravity and background. It then posts itself on a Handler to run again just after the next start
 * or end. Because it reads the epg id, playable flag, even flag and start time, those must be set
 * before setTimeEnd to count. Attaching the view reposts the update for programmes that haven't
 * ended, and detaching cancels it.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.TVFragment;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;

/**
 * TV Guide view - Programme item
 *
 */
public class ProgramItem extends LinearLayout {

    /**
     * Colours shared by all instances and read from resources by the first constructor; zero means
     * they are not loaded yet.
     */
    private static int sTimePlayable;
    private static int sTimeUnplayable;
    private static int sDesc;

    /** Programme name **/
    private TextView vName;

    /** Programme description **/
    private TextView vDescription;

    /** Programme start time **/
    private TextView vTimeStart;

    /** Text in empty programme item **/
    private TextView vEmptyCellText;

    /** Locked channel symbol **/
    private LinearLayout vLockedChannel;

    /** Playable symbol **/
    private FrameLayout vPlayableIcon;

    /** Recording icon **/
    private FrameLayout vRecItem;

    /** Bookmark icon **/
    private FrameLayout vBookmarkIcon;

    /** Reminder icon **/
    private FrameLayout vReminderIcon;

    /** Background color for even (painted) items **/
    private boolean mIsEven;

    /** EPG orientation from the app settings **/
    private int mOrientation;

    /** true if programme is running right now **/
    private boolean mIsCurrent;

    /** true if programme is attached to a window (used for stop status updates) **/
    private boolean mIsAttached;

    private final Time time = new Time();

    /** start time of programme **/
    private long mStartTime;

    /** end time of programme **/
    private long mEndTime;

    /** epg id of programme **/
    private int mEpgId;

    /** states whether this programme is playable/recordable **/
    private boolean mIsPlayable;

    private final Handler mHandler = new Handler();

    /**
     * Does nothing while the view is detached, so a late callback leaves an off-screen cell alone.
     */
    public Runnable mUpdateStatus = new Runnable() {
        public void run() {
            if (mIsAttached) {
                updateState();
            }
        }
    };

    public ProgramItem(Context context) {
        super(context);
        initColor(context);
    }

    public ProgramItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColor(context);
    }

    public ProgramItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColor(context);
    }


    private static void initColor(Context c) {
        if (sTimePlayable == 0) {
            sTimePlayable = c.getResources().getColor(R.color.tv_cell_date_playable);
            sTimeUnplayable = c.getResources().getColor(R.color.tv_cell_date_unplayable);
            sDesc = c.getResources().getColor(R.color.tv_cell_description);
        }
    }

    @Override
    protected void onFinishInflate() {

        vName = (TextView) findViewById(R.id.epgShowName);
        vDescription = (TextView) findViewById(R.id.epgShowDescription);
        vTimeStart = (TextView) findViewById(R.id.epgShowTime);
        vEmptyCellText = (TextView) findViewById(R.id.epgEmptyTitle);
        vLockedChannel = (LinearLayout) findViewById(R.id.lockedChannel);
        vRecItem = (FrameLayout) findViewById(R.id.icon_recordings);
        vPlayableIcon = (FrameLayout) findViewById(R.id.icon_playable);
        vBookmarkIcon = (FrameLayout) findViewById(R.id.icon_bookmarks);
        vReminderIcon = (FrameLayout) findViewById(R.id.icon_reminder);
        mOrientation = SL.get(getContext(), AppSettingsService.class).getEpgOrientation();
    }

    public void setTimeStart(long startInMs, double duration) {
        mStartTime = startInMs;
        time.set(mStartTime);

        // The duration is divided by 60 and rounded: 5400 gives 90 and 89 gives 1. The result both
        // picks the plural form and fills it in.
        long durationInMin = Math.round(duration / 60);
        String durationToString = getContext().getResources().getQuantityString(R.plurals.length_in_minutes, (int) durationInMin, durationInMin);
        vTimeStart.setText(DateTimeUtil.formatTime(getContext(), mStartTime ) + ", " + durationToString);
    }

    public void setTimeEnd(long endInMs) {
        mEndTime = endInMs;
        updateState();
    }

    /**
     * updates icons, colours and background based on current time and program status
     * and schedules the next update
     */
    private void updateState() {
        mIsCurrent = false;

        long c = System.currentTimeMillis();

        // Negative ids mark placeholder cells and never count as running, even inside their time
        // span.
        if (mEndTime >= c && mStartTime <= c && mEpgId >= 0) {
            mIsCurrent = true;
        } else {
            mIsCurrent = false;
        }
        // Reset on every run so the lock mark shows only for the locked id.
        vLockedChannel.setVisibility(View.GONE);

        if (mEpgId == ServerApiService.ID_LOCKED_CHANNEL) {
            vLockedChannel.setVisibility(View.VISIBLE);
            vPlayableIcon.setVisibility(View.GONE);
        } else {
            // No-program cells never show as playable, whatever the playable flag says.
            if (mIsPlayable && mEpgId != ServerApiService.ID_NO_PROGRAM_FOR_CHANNEL) {
                vTimeStart.setTextColor(sTimePlayable);
                vPlayableIcon.setVisibility(View.VISIBLE);
            } else {
                vTimeStart.setTextColor(sTimeUnplayable);
                vPlayableIcon.setVisibility(View.GONE);
            }
        }

        // Placeholder cells centre their name, vertically in landscape and horizontally otherwise;
        // real programmes align to the top or to the left.
        if (mEpgId < 0) {
            vName.setGravity(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        } else {
            vName.setGravity(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.TOP : Gravity.LEFT);
        }

        setCellBackgroud();

        long updateTime = 0;

        // The next wake-up is 3 ms after the next boundary. At 10:00, for a show running 10:30 to
        // 11:00, it fires at 10:30 plus 3 ms and then at 11:00 plus 3 ms. After the end,
        // updateTime stays 0 and nothing is posted.
        if (c < mStartTime) {
            updateTime = mStartTime + 3;
        } else if (c < mEndTime) {
            updateTime = mEndTime + 3;
        }

        // Drops any earlier pending update before the new one is scheduled.
        mHandler.removeCallbacks(mUpdateStatus);

        if (updateTime > 0) {
            time.set(updateTime);
            mHandler.postDelayed(mUpdateStatus, updateTime - c);
        }
    }

    private void setCellBackgroud() {
        // Only real programmes and the trailer channel get a computed background; other ids keep
        // the empty background set by setEpgId.
        if (mEpgId > 0 || mEpgId == ServerApiService.ID_TRAILER_CHANNEL) {
            // The cell whose id matches the one last pressed in TVFragment gets a pressed drawable
            // and registers itself as that fragment's last pressed view.
            if (TVFragment.getLastPressedEpgId() != null && TVFragment.getLastPressedEpgId() == mEpgId) {
                if (mIsCurrent) {
                    setBackgroundResource(R.drawable.tv_cell_current_pressed);
                } else {
                    setBackgroundResource(R.drawable.tv_cell_pressed);
                }
                TVFragment.setLastPressedView(this);
            } else if (mIsEven) {
                // Selector names are resolved at run time with an orientation suffix; see
                // setBackgroundByOrientation.
                setBackgroundByOrientation(mIsCurrent ? "tv_cell_even_current_selector" : "tv_cell_even_selector");
            } else {
                setBackgroundByOrientation(mIsCurrent ? "tv_cell_odd_current_selector" : "tv_cell_odd_selector");
            }
        }
    }

    public int getEpgId() {
        return mEpgId;
    }

    public void setName(String name) {
        // Locked cells hide both texts. Ids of zero or below put the text into the empty-cell view
        // when the layout has one. In every other case the name view shows it.
        if (mEpgId == ServerApiService.ID_LOCKED_CHANNEL) {
            vName.setVisibility(View.GONE);
            if (vEmptyCellText != null) {
                vEmptyCellText.setVisibility(View.GONE);
            }
        } else if (mEpgId <= 0 && vEmptyCellText != null) {
            vEmptyCellText.setText(name);
            vName.setVisibility(View.GONE);
        } else {
            vName.setText(name);
            vName.setVisibility(View.VISIBLE);
        }
    }

    private void setBackgroundByOrientation(String resourceName) {
        // Landscape uses the name as given, and other orientations add _port, for example
        // tv_cell_odd_selector_port. getIdentifier returns 0 when no drawable has that name.
        final int backgroundId = getResources().getIdentifier(resourceName + (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? "" : "_port"), "drawable", getContext().getPackageName());

        if (backgroundId > 0) {
            setBackgroundResource(backgroundId);
        } else {
            // With no match, the current background stays and only a debug line is logged.
            DebugLog.d("Missing resource: " + resourceName);
        }
    }

    public void setDescription(String description) {
        if (TextUtils.isEmpty(description)) {
            vDescription.setVisibility(View.GONE);
        } else {
            vDescription.setText(description);
            vDescription.setVisibility(View.VISIBLE);
        }
    }

    public void setEven(boolean isEven) {
        mIsEven = isEven;
    }


    public void setEpgId(int id) {
        mEpgId = id;

        // INVISIBLE, unlike GONE, keeps the space of the time text in placeholder cells.
        if (id > 0) {
            vTimeStart.setVisibility(View.VISIBLE);
            if (vEmptyCellText != null) {
                vEmptyCellText.setVisibility(View.GONE);
            }
        } else {
            vTimeStart.setVisibility(View.INVISIBLE);
            if (vEmptyCellText != null) {
                vEmptyCellText.setVisibility(View.VISIBLE);
            }
        }

        // These ids get a fixed message and the empty background. That background follows the even
        // flag as it stands at this moment, so setEven has to come first.
        if (id == ServerApiService.ID_NO_PROGRAM_FOR_CHANNEL || id == ServerApiService.ID_LOCKED_CHANNEL) {
            setName("Program for this station is not avalaible");
            setEmptyBackground();
        }

        if (id == ServerApiService.ID_EMPTY_BLOCK) {
            setEmptyBackground();
        }
        
        if (id == ServerApiService.ID_INITIAL_EMPTY_BLOCK) {
            setEmptyBackground();
        }
    }

    private void setEmptyBackground() {
        setBackgroundResource(mIsEven ? R.drawable.tv_cell_even_empty : R.drawable.tv_cell_odd_empty);
    }

    /**
     * The flag decides both the playable icon and the colour of the start time in updateState.
     */
    public void setPlayable(boolean possibleToRecord) {
        mIsPlayable = possibleToRecord;
    }

    public void setRecording(Integer pvrId, String recordState) {
        // A positive pvr id with a done, new or running state, compared ignoring case, shows the
        // icon. Any other state, or a missing or non-positive id, hides it.
        if (pvrId != null && pvrId > 0) {
            if (MovieEntity.RECORDING_STATE_DONE.equalsIgnoreCase(recordState)) {
                vRecItem.setVisibility(View.VISIBLE);
            } else if (MovieEntity.RECORDING_STATE_NEW.equalsIgnoreCase(recordState) ||
                    MovieEntity.RECORDING_STATE_RUNNING.equalsIgnoreCase(recordState)) {
                vRecItem.setVisibility(View.VISIBLE);
            } else {
                vRecItem.setVisibility(View.GONE);
            }
        } else {
            vRecItem.setVisibility(View.GONE);
        }
    }

    public void setBookmark(boolean isBookmark) {
        vBookmarkIcon.setVisibility(isBookmark ? View.VISIBLE : View.GONE);
    }

    public void setReminder(boolean reminder, long startTime) {
        // The start time is checked against the clock once, at call time. updateState doesn't
        // revisit it, so the icon stays after the start passes until this method is called again.
        if(startTime > System.currentTimeMillis() && reminder) {
            vReminderIcon.setVisibility(View.VISIBLE);
        } else {
            vReminderIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A callback already posted is removed and scheduled again on the next attach.
        mIsAttached = false;
        mHandler.removeCallbacks(mUpdateStatus);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        mIsAttached = true;
        // An ended programme needs no refresh. Otherwise updateState runs at once and schedules
        // the next boundary.
        if (mEndTime > System.currentTimeMillis()) {
            mHandler.post(mUpdateStatus);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Passes a left bound 20 pixels smaller, so the base layout works with a span 20 pixels
        // wider than the one assigned.
        super.onLayout(changed, l - 20, t, r, b);
    }
}
