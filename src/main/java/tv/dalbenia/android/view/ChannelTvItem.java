/*
 * Renders one channel row: the channel logo and name, the program airing now with its time range,
 * progress and icons, and the title of the next program. loadData is the entry point. It fills the
 * channel part through setChannel. It then either reads the current and next programs from
 * DbService directly or, when today's schedule for the channel is not stored, shows a spinner and
 * starts ProgramLoader, which fetches it in the background and hands the result to setEntity.
 * setEntity keeps the current entry in mMovieEntity, which getData exposes and the play button
 * actions act on.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import java.util.HashMap;

import net.londatiga.android.QuickAction;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityViewWithPosition;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.PlayVideoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.util.AsyncTask;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.PlayButtonActions;

/**
 * Channel item in channel list for phones and all tablets in landcape mode
 * Show channel name, logo, channels current progam and its name next program
 */
public class ChannelTvItem extends RelativeLayout implements IMovieEntityViewWithPosition {
    private TextView mCpName;
    private TextView mCpStartTimeDuration;
    private TextView mCpDescription;
    private TextView mInfoText;
    private ImageView vChannelImage;
    private TextView vChannnelNameUnderLogo;
    private CustomProgressBar vCustomProgressBar;
    private PlayButtonActions pba;
    private TextView vNextProgramTitle;
    private String mChannelKey;
    private int mPosition;
    private MovieEntity mMovieEntity = null;
    private ProgressBar vLoadProgressBar;
    private ViewGroup vRightPartLayout;
    private ViewGroup vLeftPartLayout;
    private final Context mContext;
    private ImageView vIconLock;
    private FrameLayout vBookmarkIcon;
    private FrameLayout vRecordingsIcon;
    private ImageButton vPlayBtn;
    private FrameLayout vReminderIconNext;
    private FrameLayout vBookmarkIconNext;
    private FrameLayout vRecordingsIconNext;
    /**
     * Orientation is read once in the constructor and 2 is Configuration.ORIENTATION_LANDSCAPE, so
     * every landscape check in this class uses the orientation at the time the view was created.
     */
    private final int mOrientation;


    public ChannelTvItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mOrientation = mContext.getResources().getConfiguration().orientation;

    }

    public ChannelTvItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mOrientation = mContext.getResources().getConfiguration().orientation;
    }

    public ChannelTvItem(Context context) {
        super(context);
        mContext = context;
        mOrientation = mContext.getResources().getConfiguration().orientation;
    }

    public String getChannelKey() {
        return mChannelKey;
    }

    /**
     * Looks up the child views once after inflation. Every other method assumes these references
     * are set, so loadData must not run before inflation finishes. The play button is made
     * non-focusable so it does not take focus away from the list row.
     */
    @Override
    protected void onFinishInflate() {

        //  ROW_CONTENT VIEWS
        vChannelImage = (ImageView) findViewById(R.id.channelTvLogo);
        vChannnelNameUnderLogo = (TextView) findViewById(R.id.channelTvNameUnderLogo);
        // Title of the next program on channel
        vNextProgramTitle = (TextView) findViewById(R.id.nextProgramTitle);
        mCpName = (TextView) findViewById(R.id.cpName);
        mCpStartTimeDuration = (TextView) findViewById(R.id.cpStartTimeDuration);
        mCpDescription = (TextView) findViewById(R.id.cpDescription);
        mInfoText = (TextView) findViewById(R.id.infoText);
        vIconLock = (ImageView) findViewById(R.id.icon_locked_channel);
        vBookmarkIcon = (FrameLayout) findViewById(R.id.icon_bookmarks);
        vRecordingsIcon = (FrameLayout) findViewById(R.id.icon_recordings);
        vBookmarkIconNext = (FrameLayout) findViewById(R.id.icon_bookmarks_next);
        vRecordingsIconNext = (FrameLayout) findViewById(R.id.icon_recordings_next);
        vReminderIconNext = (FrameLayout) findViewById(R.id.icon_reminder_next);// progressbar for current program
        vCustomProgressBar = (CustomProgressBar) findViewById(R.id.cpCustomProgress);
        vRightPartLayout = (ViewGroup) findViewById(R.id.channels_part_right);
        vLeftPartLayout = (ViewGroup) findViewById(R.id.channels_part_left);
        vPlayBtn = (ImageButton) findViewById(R.id.channelPlayBtn);

        vPlayBtn.setVisibility(VISIBLE);
        vPlayBtn.setFocusable(false);

        vLoadProgressBar = (ProgressBar) findViewById(R.id.load_progress_bar);
        vRightPartLayout = (ViewGroup) findViewById(R.id.channels_part_right);

    }

    /**
     * Binds the row to a channel and its list position. Whether today's schedule is stored, as
     * reported by isProgramForDay, decides between a synchronous database read and the background
     * ProgramLoader. In the background case the right part is INVISIBLE, which keeps its space,
     * until onPostExecute shows it again.
     */
    public void loadData(String channelKey, int position) {
        this.mChannelKey = channelKey;
        this.mPosition = position;
        setChannel();

        if (!SL.get(mContext, DbService.class).isProgramForDay(DateTimeUtil.getEPGTimeToday(), channelKey)) {
            vLoadProgressBar.setVisibility(View.VISIBLE);
            vRightPartLayout.setVisibility(View.INVISIBLE);
            // here we go to get program data from server
            new ProgramLoader(getContext()).executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
        } else {
            vLoadProgressBar.setVisibility(View.GONE);
            vRightPartLayout.setVisibility(View.VISIBLE);
            // here we get current programs data from db
            MovieEntity currentProgram = SL.get(getContext(), DbService.class).getCurrentlyPlayingProgram(channelKey);
            MovieEntity nextProgram = null;
            // A nextEpgId of 0 or less means no following program is linked, so nextProgram stays
            // null and setEntity hides the next-program icons.
            if (currentProgram != null && currentProgram.nextEpgId > 0) {
                nextProgram = SL.get(getContext(), DbService.class).getNextPlayingProgram(currentProgram.nextEpgId);
            }
            setEntity(currentProgram, nextProgram);
        }
    }

    /**
     * Fills the logo and name part from ChannelInfoService; a channel unknown there gets an empty
     * name and a hidden logo. The description is requested only in landscape, and
     * setDescriptionVisibility further limits it to Honeycomb tablets.
     */
    private void setChannel() {
        // Set channel data
        Channel channelInfo = SL.get(getContext(), ChannelInfoService.class).getChannel(mChannelKey);
        AppSettingsService prefs = SL.get(getContext(), AppSettingsService.class);

        if (channelInfo != null) {
            // Channel name is upper case for phones and unchanged for tablets
            String channelName = "";
            // Tablets keep the name as given; phones upper-case it, and a null name on a phone
            // leaves the empty string.
            if(UIUtils.isTabletAndHasHoneycomb(mContext)){
                channelName = channelInfo.name;
            } else {
                if(channelInfo.name != null){
                    channelName = channelInfo.name.toUpperCase();
                }
            }

            vChannnelNameUnderLogo.setText(channelName);
            vChannelImage.setVisibility(View.VISIBLE);
            // A parental-controlled channel gets the locked title colour only while the lock is
            // engaged in settings; otherwise the normal colours are set again on each bind.
            if (channelInfo.parentalControl && prefs.isParentalLockLocked()) {
                vChannnelNameUnderLogo.setTextColor(getResources().getColorStateList(R.color.channels_title_locked));
            } else {
                vChannnelNameUnderLogo.setTextColor(getResources().getColorStateList(R.color.channels_title));
                mCpName.setTextColor(getResources().getColor(R.color.channels_tv_cp_name));
            }
            // A null or empty logo URL uses the bundled placeholder instead of the image loader.
            if (TextUtils.isEmpty(channelInfo.logoURL)) {
                vChannelImage.setImageResource(R.drawable.placeholder_channel);
            } else {
                SL.get(getContext(), ImageLoaderService.class).displayImage(channelInfo.logoURL, vChannelImage);
            }
        } else {
            vChannnelNameUnderLogo.setText("");
            vChannelImage.setVisibility(View.GONE);
        }
        if(mOrientation == 2){
            setDescriptionVisibility(View.VISIBLE);
        } else {
            setDescriptionVisibility(View.GONE);
        }

        setItemBackground(mPosition);
    }


    /**
     * Shows the current entry only if it has an epgId and the channel is not parental-locked.
     * Otherwise it shows the lock icon for a locked channel or the empty-program text, and hides
     * the play button and the next title. mMovieEntity is stored even when null, so getData always
     * reflects the last bind.
     */
    private void setEntity(MovieEntity movieEntity, MovieEntity nextProgram) {
        Channel channelInfo = SL.get(getContext(), ChannelInfoService.class).getChannel(mChannelKey);
        AppSettingsService prefs = SL.get(getContext(), AppSettingsService.class);
        boolean lockedChannel = false;
        if (channelInfo != null && channelInfo.parentalControl && prefs.isParentalLockLocked()) {
            vChannnelNameUnderLogo.setTextColor(getResources().getColorStateList(R.color.channels_title_locked));
            lockedChannel = true;
        }

        mMovieEntity = movieEntity;
        if (movieEntity != null && movieEntity.epgId != null && !lockedChannel) {
            // Show current and next program info
            setCpTitle(movieEntity);
            mCpName.setVisibility(View.VISIBLE);
            vCustomProgressBar.setVisibility(View.VISIBLE);
            mInfoText.setVisibility(View.GONE);
            vIconLock.setVisibility(View.GONE);

            // entity icons
            vBookmarkIcon.setVisibility(movieEntity.hasBookmark ? View.VISIBLE : View.GONE);
            if (movieEntity.pvrProgramId != null && movieEntity.pvrProgramId > 0) {
                vRecordingsIcon.setVisibility(View.VISIBLE);
            } else {
                vRecordingsIcon.setVisibility(View.GONE);
            }

            String nextTitle = "";


            // Tablets show only the next title; phones prefix the next program's start time when
            // the current entry carries a nextTimestamp.
            if (nextProgram != null) {

                if (UIUtils.isTablet(getContext())) {
                    nextTitle = nextProgram.title;
                } else {
                    if (movieEntity.nextTimestamp != null) {
                        nextTitle = getTime(nextProgram.startTimestamp) + " " + nextProgram.title;
                    } else {
                        nextTitle = nextProgram.title;
                    }
                }

                vRecordingsIconNext.setVisibility(nextProgram.isRecording()?View.VISIBLE:View.GONE);
                vBookmarkIconNext.setVisibility(nextProgram.hasBookmark ? View.VISIBLE : View.GONE);
                vReminderIconNext.setVisibility(nextProgram.hasReminder ? View.VISIBLE : View.GONE);

            } else {
                vRecordingsIconNext.setVisibility(View.GONE);
                vReminderIconNext.setVisibility(View.GONE);
                vBookmarkIconNext.setVisibility(View.GONE);
            }

            vNextProgramTitle.setText(nextTitle);
            vNextProgramTitle.setVisibility(View.VISIBLE);

            vPlayBtn.setVisibility(VISIBLE);
            // Progress is the elapsed fraction of the current program, with timestamps in
            // milliseconds to match System.currentTimeMillis. For example, start 0, end 3,600,000
            // and now 900,000 give 900,000 / 3,600,000 = 0.25. The float cast makes this a
            // floating-point division; without both timestamps the bar is hidden.
            if (movieEntity.startTimestamp != null && movieEntity.endTimestamp != null) {
                showStartTimeDuration(movieEntity, true);
                long currentTime = System.currentTimeMillis();
                vCustomProgressBar.setProgress((float) (currentTime - movieEntity.startTimestamp)
                        / (movieEntity.endTimestamp - movieEntity.startTimestamp));
            } else {
                vCustomProgressBar.setVisibility(View.GONE);
            }
            // Landscape Honeycomb tablets move the channel name to the top and show the short
            // description; an empty description becomes INVISIBLE, keeping its space so the row
            // height does not change.
            if (UIUtils.isTabletAndHasHoneycomb(mContext) && mOrientation == 2) {
                vChannnelNameUnderLogo.setGravity(Gravity.TOP);
                // set descripton and show it
                if (!TextUtils.isEmpty(movieEntity.shortDescription)) {
                    mCpDescription.setText(movieEntity.shortDescription);
                    setDescriptionVisibility(View.VISIBLE);
                } else {
                    setDescriptionVisibility(View.INVISIBLE);
                }
            }
        } else {
            vRecordingsIcon.setVisibility(View.GONE);
            vBookmarkIcon.setVisibility(View.GONE);
            mCpName.setVisibility(View.GONE);
            vCustomProgressBar.setVisibility(View.GONE);
            if (lockedChannel) {
                mInfoText.setVisibility(View.GONE);
                vIconLock.setVisibility(View.VISIBLE);
            } else {
                vIconLock.setVisibility(View.GONE);
                mInfoText.setVisibility(View.VISIBLE);
                mInfoText.setText(getResources().getString(R.string.empty_current_tv_program));
            }

            // With no current program shown, tablets centre the name vertically and hide the
            // description.
            if (UIUtils.isTabletAndHasHoneycomb(mContext)) {
                vChannnelNameUnderLogo.setGravity(Gravity.CENTER_VERTICAL);
                setDescriptionVisibility(View.INVISIBLE);
            }

            vNextProgramTitle.setVisibility(View.INVISIBLE);
            showStartTimeDuration(movieEntity, false);
            vPlayBtn.setVisibility(INVISIBLE);

        }
        // Actions are rebuilt for any non-null entry, including a locked or epgId-less one whose
        // play button was just hidden.
        if (movieEntity != null) {
            setPlayButtonActions();
        }
    }


    @Override
    public void setData(MovieEntity movieEntity, int position) {

    }

    /**
     * Tablets show the bare title; phones prefix the start time from getTime, giving "<time>
     * <title>", and fall back to the bare title when there is no start time.
     */
    private void setCpTitle(MovieEntity me) {
        // Show name for current program
        if (UIUtils.isTabletAndHasHoneycomb(mContext)) {
            mCpName.setText(me.title);
        } else {
            if (me.startTimestamp != null) {
                mCpName.setText(getTime(me.startTimestamp) + " " + me.title);
            } else {
                mCpName.setText(me.title);
            }

        }
    }

    /**
     * Callers pass show=true only when both timestamps are non-null. Duration is in whole minutes,
     * truncated: 5,400,000 ms / 60,000 = 90, and 5,430,000 ms also gives 90. The null check
     * tolerates a layout without this view.
     */
    private void showStartTimeDuration(MovieEntity me, boolean show) {
        if (mCpStartTimeDuration != null) {
            if (show) {
                int duration = (int) ((me.endTimestamp - me.startTimestamp) / (1000 * 60));
                mCpStartTimeDuration.setText(getTime(me.startTimestamp) + " - " + getTime(me.endTimestamp) + " (" + getResources().getString(R.string.lenght_in_mnutes_short, duration) + ")");
                mCpStartTimeDuration.setVisibility(VISIBLE);
            } else {
                mCpStartTimeDuration.setVisibility(GONE);
            }
        }
    }

    /**
     * Alternates row backgrounds by list position: positions 0, 2 and 4 get the even drawable, and
     * 1, 3 and 5 the odd one.
     */
    private void setItemBackground(int position) {
        if (position % 2 == 0) {
            setBackgroundResource(R.drawable.channels_bg_right_even);
        } else {
            setBackgroundResource(R.drawable.channels_bg_right_odd);
        }
    }

    /**
     * Applies the requested visibility only on Honeycomb tablets in landscape. Tablets in portrait
     * always hide the description, and on phones the view is left untouched.
     */
    private void setDescriptionVisibility(int visibilty) {
        if (UIUtils.isTabletAndHasHoneycomb(mContext)) {
            if (mOrientation == 2) {
                mCpDescription.setVisibility(visibilty);
            } else {
                mCpDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the PlayButtonActions for the current entry on every bind. If the previous instance
     * still had its popup shown, the button is hidden and the new instance is marked as shown,
     * carrying that state across the rebind. A click opens the popup when there is more than one
     * action, and otherwise plays mMovieEntity directly through PlayVideoService.
     */
    private void setPlayButtonActions() {
        if(pba != null && pba.isActionsShowed()){
            vPlayBtn.setVisibility(INVISIBLE);
            pba = new PlayButtonActions(getContext());
            pba.setActionShowState(true);
        } else {
            pba = new PlayButtonActions(getContext());
        }
        pba.setDisableMode(1);
        pba.initActions(mMovieEntity, true, mContext, vPlayBtn, false, true);
        vPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                DebugLog.i("ChannelTVFragment play video button clicked");
                if (pba.getActionCount() > 1) {
                    pba.show(v);
                    pba.setActionShowState(true);
                    // On dismissal the button is re-enabled and the shown state is cleared, which
                    // the next setPlayButtonActions call reads.
                    pba.setOnDismissListener(new QuickAction.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            v.setEnabled(true);
                            pba.setActionShowState(false);
                        }
                    });
                } else {
                    SL.get(getContext(), PlayVideoService.class).playVideo(mMovieEntity, getContext(), null);
                }
            }
        });
    }

    /**
     * Formats a millisecond timestamp through DateTimeUtil using the view's context.
     */
    private String getTime(long unixTime) {
        return DateTimeUtil.formatTime(getContext(), Long.valueOf(unixTime));
    }

    @Override
    public MovieEntity getData() {
        return mMovieEntity;
    }


    /**
     * Async task to load data
     */
    public class ProgramLoader extends android.os.AsyncTask<Void, Void, HashMap<String, MovieEntity>> {

        /**
         * Map keys for the two results. When no next program is linked, NEXT_PROGRAM is absent and
         * get returns null, which setEntity treats as no next program.
         */
        private static final String CURRENT_PROGRAM = "current_program";
        private static final String NEXT_PROGRAM = "next_program";

        Context context;
        /**
         * Captures the channel key when the task is created. onPostExecute compares it with the
         * row's current key, so a result for a channel the row no longer shows after the list
         * reuses the view is dropped.
         */
        private final String channelKey = mChannelKey;

        public ProgramLoader(Context context) {
            this.context = context;
        }


        /**
         * Runs off the UI thread. It asks ServerApiService to load today's EPG for the channel,
         * then reads the current and next programs back through DbService, mirroring the
         * synchronous path in loadData. An ApiException yields null.
         */
        @Override
        protected HashMap<String, MovieEntity> doInBackground(Void... params) {
            try {
                HashMap<String, MovieEntity> map = new HashMap<String, MovieEntity>();
                SL.get(getContext(), ServerApiService.class).loadEPGForChannel(channelKey, DateTimeUtil.getEPGTimeToday(), UpdateService.PROGRAM_UPDATE_FORCE_CHECK);
                MovieEntity currentProgram = SL.get(getContext(), DbService.class).getCurrentlyPlayingProgram(channelKey);
                map.put(CURRENT_PROGRAM, currentProgram);
                if (currentProgram != null && currentProgram.nextEpgId > 0) {
                    MovieEntity nextProgram = SL.get(getContext(), DbService.class).getNextPlayingProgram(currentProgram.nextEpgId);
                    map.put(NEXT_PROGRAM, nextProgram);
                }
                return map;
            } catch (ApiException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the UI thread. It applies the result only while the row still shows the same
         * channel, then swaps the spinner for the program part; a null result leaves the loading
         * state as it is.
         */
        @Override
        protected void onPostExecute(HashMap<String, MovieEntity> programs) {
            if (getContext() != null && programs != null && TextUtils.equals(channelKey, mChannelKey)) {
                ChannelTvItem.this.setEntity(programs.get(CURRENT_PROGRAM), programs.get(NEXT_PROGRAM));
                vLoadProgressBar.setVisibility(View.GONE);
                vRightPartLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Gives the row the pressed background and the focused channel-name colour; the next loadData
     * restores the background through setItemBackground.
     */
    public void setPressed() {
        setBackgroundResource(R.color.channels_tv_pressed_bg);
        // also set channel name text color
        vChannnelNameUnderLogo.setTextColor(getResources().getColor(R.color.tv_header_channel_title_focused));
    }
}
