/*
 * Shows one channel tile: its logo, the current program with an elapsed-time bar, the next program
 * and a remove button, or a message for locked or empty channels. setData looks the channel up by
 * key and, unless the parental lock hides it, reads the current program from DbService when
 * today's EPG is already stored. Otherwise it starts a ProgramLoader that fetches the EPG from the
 * server and then reads the program. Only the most recently started loader may update the view,
 * because setData clears mProgramLoader and onPostExecute ignores any task that no longer matches.
 * refreshData repeats setData with the stored key.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.util.AsyncTask;
import tv.dalbenia.android.util.DateTimeUtil;

public class ChannelGridEntityView extends RelativeLayout implements CarouselChannelsSmall.RefreshableLayout {
    private ImageView vChannelLogo;
    private TextView vCurrentProgram;
    private CustomProgressBar vCustomProgressBar;
    private TextView vNextProgram;
    private TextView vProgramStateInfo;
    private ImageView vRemoveChannel;
    private ProgressBar vLoadProgressBar;
    private String mChannelKey;
    private ProgramLoader mProgramLoader;
    private int mPosition;
    private OnClickListener mOnClickListener;

    public ChannelGridEntityView(Context context) {
        super(context);
    }

    public ChannelGridEntityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChannelGridEntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // In the layout editor the child lookups are skipped, leaving every view field null.
        if (isInEditMode()) {
            return;
        }

        vChannelLogo = (ImageView) findViewById(R.id.channelLogo);
        vCurrentProgram = (TextView) findViewById(R.id.currentProgram);
        vCustomProgressBar = (CustomProgressBar) findViewById(R.id.programProgressBar);
        vNextProgram = (TextView) findViewById(R.id.nextProgram);
        vProgramStateInfo = (TextView) findViewById(R.id.programStateInfo);
        vRemoveChannel = (ImageView) findViewById(R.id.remove_channel);
        vLoadProgressBar = (ProgressBar) findViewById(R.id.load_progress_bar);
    }

    @Override
    public void refreshData() {
        // Does nothing until setData has stored a key.
        if (getContext() == null || mChannelKey == null) return;
        setData(mChannelKey);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept so setCp can also attach it to the remove button, whose tag carries
        // the tile position.
        mOnClickListener = l;
        super.setOnClickListener(l);
    }

    /**
     * setCp reads mPosition when it runs, which for a program loaded from the server is when the
     * task finishes.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    public void setData(String channelKey) {
        mChannelKey = channelKey;
        // Dropping the reference makes any loader still running stale, so its result is discarded.
        mProgramLoader = null;
        vLoadProgressBar.setVisibility(GONE);

        Channel channel = SL.get(getContext(), ChannelInfoService.class).getChannel(channelKey);
        // An unknown key leaves the previous logo and texts in place, with only the loading
        // spinner hidden.
        if (channel == null) {
            return;
        }

        if (TextUtils.isEmpty(channel.logoURL)) {
            vChannelLogo.setImageResource(R.drawable.placeholder_channel);
        } else {
            SL.get(getContext(), ImageLoaderService.class).displayImage(channel.logoURL, vChannelLogo);
        }

        vCustomProgressBar.setVisibility(View.GONE);

        // A locked parental-control channel shows only the lock message, with no program lookup
        // and no remove button.
        if (SL.get(getContext(), AppSettingsService.class).isParentalLockLocked() && channel.parentalControl) {
            vProgramStateInfo.setText(getResources().getString(R.string.empty_locked_channel));
            vProgramStateInfo.setVisibility(VISIBLE);
            vCurrentProgram.setVisibility(GONE);
            vNextProgram.setVisibility(GONE);
            vRemoveChannel.setVisibility(GONE);
        } else {
            vProgramStateInfo.setVisibility(GONE);
            // Programs already stored for today are read synchronously; otherwise the spinner
            // shows while a loader runs on the dual-thread executor.
            if (!SL.get(getContext(), DbService.class).isProgramForDay(DateTimeUtil.getEPGTimeToday(), channelKey)) {
                vLoadProgressBar.setVisibility(VISIBLE);
                mProgramLoader = new ProgramLoader(getContext());
                mProgramLoader.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
            } else {
                setCp(SL.get(getContext(), DbService.class).getCurrentlyPlayingProgram(channelKey));
            }
        }
    }

    private void setCp(MovieEntity cp) {
        if (cp == null) {
            vProgramStateInfo.setText(getResources().getString(R.string.empty_current_tv_program));
            vProgramStateInfo.setVisibility(VISIBLE);
            vCurrentProgram.setVisibility(GONE);
            vNextProgram.setVisibility(GONE);

        } else {
            vCurrentProgram.setText(DateTimeUtil.formatTime(getContext(), cp.startTimestamp) + " " + cp.title);
            vCurrentProgram.setVisibility(VISIBLE);

            // Progress is the elapsed fraction of the slot, e.g. start 1000, end 2000 and now 1500
            // gives 0.5. It is not clamped, so times outside the slot give values below 0 or above
            // 1.
            if (cp.startTimestamp != null && cp.endTimestamp != null) {
                long currentTime = System.currentTimeMillis();
                float progress =
                        (float) (currentTime - cp.startTimestamp) / (float) (cp.endTimestamp - cp.startTimestamp);
                vCustomProgressBar.setProgress(progress);
                vCustomProgressBar.setVisibility(VISIBLE);
            }

            String nextProgram;
            // Without a next start time the next line shows only the next title.
            if (cp.nextTimestamp != null) {
                nextProgram = getTime(cp.nextTimestamp) + " " + cp.nextTitle;
            } else {
                nextProgram = cp.nextTitle;
            }
            vNextProgram.setText(nextProgram);
            vNextProgram.setVisibility(VISIBLE);

            // The remove button is shown only when a current program exists.
            vRemoveChannel.setVisibility(VISIBLE);
            vRemoveChannel.setTag(mPosition);
            vRemoveChannel.setOnClickListener(mOnClickListener);
        }
    }

    private String getTime(long unixTime) {
        return DateTimeUtil.formatTime(getContext(), unixTime);
    }

    public String getData() {
        return mChannelKey;
    }

    public class ProgramLoader extends android.os.AsyncTask<Void, Void, MovieEntity> {
        Context context;
        /**
         * Initialised from mChannelKey when the task is constructed, which setData does just after
         * storing the new key.
         */
        String channelKey = mChannelKey;

        public ProgramLoader(Context context) {
            this.context = context;
        }

        @Override
        protected MovieEntity doInBackground(Void... voids) {
            try {
                // This uses the channel key captured when the task was created.
                SL.get(getContext(), ServerApiService.class).loadEPGForChannel(channelKey, DateTimeUtil.getEPGTimeToday(), UpdateService.PROGRAM_UPDATE_FORCE_CHECK);
                return SL.get(getContext(), DbService.class).getCurrentlyPlayingProgram(channelKey);
            } catch (ApiException e) {
                // A failed server call is logged and yields null, which setCp shows as the
                // empty-program message.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MovieEntity cp) {
            // The getContext() check guards against the view being gone when the task finishes.
            // A task that is no longer the current one for this view is ignored.
            if (getContext() == null || mProgramLoader != this) return;
            mProgramLoader = null;
            setCp(cp);
            vLoadProgressBar.setVisibility(GONE);
        }
    }
}
