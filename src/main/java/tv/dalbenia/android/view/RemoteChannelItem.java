/*
 * Renders one row of a remote-control channel list: a channel's name and logo, plus either its
 * current and next program with a time progress bar or a single message line. After inflation, the
 * row must be bound through setData, which stores the channel key, picks a striped background,
 * then resolves the channel and program data through services fetched with SL.get. Program data
 * comes from DbService, channel data from ChannelInfoService, and the parental-lock state from
 * AppSettingsService. The channel must be resolved before the program section, because the lock
 * check reads the cached channel.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;

public class RemoteChannelItem extends LinearLayout {

    private TextView vProgramCurrent;

    private TextView vProgramNext;

    private TextView vChannelName;

    private CustomProgressBar vProgressBar;

    private ViewGroup vProgramLayout;

    private TextView vProgramInfo;

    private ImageView vChannelLogo;

    /**
     * Key for every service lookup in this row; getData returns it so callers can tell which
     * channel a row shows.
     */
    private String mChannelKey;
    /**
     * Cached result of the last channel lookup; it may be null when the key is unknown, and then
     * the row is never treated as locked.
     */
    private Channel mChannel;

    public RemoteChannelItem(Context context) {
        super(context);
    }

    public RemoteChannelItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteChannelItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Child views are found by ID, so this class only works when inflated from a layout that holds
     * all these IDs; otherwise the fields stay null and setData fails.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        vChannelLogo = (ImageView) findViewById(R.id.remote_channel_item_logo);
        vChannelName = (TextView) findViewById(R.id.remote_channel_item_name);
        vProgramCurrent = (TextView) findViewById(R.id.remote_channel_item_current_program);
        vProgramNext = (TextView) findViewById(R.id.remote_channel_item_next_program);
        vProgressBar = (CustomProgressBar) findViewById(R.id.remote_channel_item_progress);
        vProgramLayout = (ViewGroup) findViewById(R.id.remote_channel_item_program_layout);
        vProgramInfo = (TextView) findViewById(R.id.remote_channel_item_program_info);
    }

    /**
     * Order matters: setChannel fills mChannel, which setProgram reads through isChannelLocked.
     */
    public void setData(String channelKey, int position) {
        mChannelKey = channelKey;

        setItemBackground(position);
        setChannel();
        setProgram();
    }

    public String getData() {
        return mChannelKey;
    }

    /**
     * Alternates stripes by parity, e.g. position 4 gets the even drawable and position 7 the odd
     * one.
     */
    private void setItemBackground(int position) {
        if (position % 2 == 0) {
            setBackgroundResource(R.drawable.channels_bg_right_even);
        } else {
            setBackgroundResource(R.drawable.channels_bg_right_odd);
        }
    }

    private void setChannel() {
        mChannel = SL.get(getContext(), ChannelInfoService.class).getChannel(mChannelKey);

        // With no channel found, the name and logo are left as they were and not cleared.
        if (mChannel != null) {

            vChannelName.setText(mChannel.name);

            if (TextUtils.isEmpty(mChannel.logoURL)) {
                vChannelLogo.setImageResource(R.drawable.placeholder_channel);
            } else {
                SL.get(getContext(), ImageLoaderService.class).displayImage(
                    mChannel.logoURL, vChannelLogo);
            }
        }
    }

    /**
     * The lock is checked first, so a locked channel shows only the lock message even when it has
     * today's program data.
     */
    private void setProgram() {
        if (isChannelLocked()) {
            showProgramInfo(getResources().getString(R.string.empty_locked_channel));
        } else if (!isProgramForToday()) {
            showProgramInfo(getResources().getString(R.string.empty_no_program));
        } else {
            updateProgramLayout();
        }
    }

    /**
     * Hides the message line and shows the program block, which is the reverse of showProgramInfo.
     */
    private void updateProgramLayout() {

        vProgramInfo.setVisibility(View.GONE);
        vProgramLayout.setVisibility(View.VISIBLE);

        MovieEntity currentProgram = SL.get(getContext(), DbService.class)
                .getCurrentlyPlayingProgram(mChannelKey);

        setCurrentProgramText(currentProgram);

        setProgressBar(currentProgram);

        MovieEntity nextProgram = null;
        // The next program is only looked up when the current one has a positive epgId; it is
        // fetched by the current entry's nextEpgId, not by channel.
        if (currentProgram != null && currentProgram.epgId > 0) {
            nextProgram = SL.get(getContext(), DbService.class).getNextPlayingProgram(
                    currentProgram.nextEpgId);
        }

        setNextProgramText(nextProgram);
    }

    /**
     * Shows the start time and title joined by a space, or clears the line when nothing is
     * playing.
     */
    private void setCurrentProgramText(MovieEntity programCurrent) {
        if (programCurrent != null) {
            vProgramCurrent.setText(DateTimeUtil.formatTime(getContext(), programCurrent.startTimestamp) + " " +
                                            programCurrent.title);
        } else {
            vProgramCurrent.setText("");
        }
    }

    private void setNextProgramText(MovieEntity nextProgram) {
        if (nextProgram != null) {
            vProgramNext.setText(DateTimeUtil.formatTime(getContext(), nextProgram.startTimestamp) + " " +
                                         nextProgram.title);
        } else {
            vProgramNext.setText("");
        }
    }

    /**
     * The bar needs both timestamps; without them it becomes INVISIBLE, so it keeps its space in
     * the layout.
     */
    private void setProgressBar(MovieEntity currentProgram) {

        if (currentProgram != null && currentProgram.startTimestamp != null &&
                currentProgram.endTimestamp != null) {
            long currentTime = System.currentTimeMillis();

            // The fraction of elapsed airtime, e.g. start 1000, end 5000, now 2000 gives 1000 /
            // 4000 = 0.25; the value can fall outside 0 to 1 if the clock is outside the program's
            // window.
            float progress = (float) (currentTime - currentProgram.startTimestamp) / (
                    currentProgram.endTimestamp - currentProgram.startTimestamp);
            vProgressBar.setProgress(progress);
            vProgressBar.setVisibility(View.VISIBLE);
        } else {
            vProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgramInfo(String info) {
        vProgramLayout.setVisibility(View.GONE);
        vProgramInfo.setVisibility(View.VISIBLE);
        vProgramInfo.setText(info);
    }

    /**
     * Asks the database whether this channel has program data for the EPG date that DateTimeUtil
     * gives for today.
     */
    private boolean isProgramForToday() {
        return SL.get(getContext(), DbService.class)
                .isProgramForDay(DateTimeUtil.getEPGTimeToday(), mChannelKey);
    }

    /**
     * A channel is locked only when it is flagged for parental control and the app-wide parental
     * lock is on.
     */
    private boolean isChannelLocked() {
        if (mChannel != null) {

            AppSettingsService prefs = SL.get(getContext(), AppSettingsService.class);

            return mChannel.parentalControl && prefs.isParentalLockLocked();
        }

        return false;
    }

    /**
     * Replaces the striped background with a selector; calling setData again restores the stripe.
     */
    public void setPressed() {
        setBackgroundResource(R.drawable.tv_cell_even_current_selector);
    }
}
