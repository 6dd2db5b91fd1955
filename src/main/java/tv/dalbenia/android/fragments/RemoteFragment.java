/*
 * Drives the remote-control screen for a set-top box: a bar with a standby/controller switcher, a
 * detail panel that slides up, a volume popup and a channel list fragment. A Remote object sends
 * commands to the box and reports back through this fragment's listener methods.
 * onPlayerInfoUpdate is the main path, turning each PlayerInfo into view state and caching it in
 * mLastPlayerInfo for the click handlers. onStart builds a Remote and registers a content observer
 * on the subscribed-configuration URI, and onStop tears both down. setPlayData stores an entity
 * that switchEntity starts on the next player update. The fields remoteDetailVisible,
 * mChannelsFragment and the seek limits are shared by the UI methods and decide which overlay,
 * panel or clamp is active.
 */
package tv.dalbenia.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fasterxml.jackson.databind.JsonNode;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.utils.LocaleUtils;
import eu.inmite.android.utils.UIUtils;

import java.util.List;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.core.ICloseableDetail;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.remote.AudioSubtitleTracks;
import tv.dalbenia.android.remote.IPlayerInfoUpdateListener;
import tv.dalbenia.android.remote.PlayerInfo;
import tv.dalbenia.android.remote.Remote;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.view.RemoteSeekBar;
import tv.dalbenia.android.view.VerticalSeekBar;

/**
 * Acts as the click listener for every button in the bar and the detail panel, as the Remote's
 * player-info listener, as the channel list's change listener, and as a closeable detail whose
 * closeActivateDetail handles back presses.
 */
public class RemoteFragment extends Fragment implements View.OnClickListener, IPlayerInfoUpdateListener, RemoteChannelsFragment.ChangeChannelListener, ICloseableDetail {

    // ========================================================================================
    // Constants
    // ========================================================================================

    private static final int DISPLAY_MODE_PROGRESS = 0;

    /**
     * The three DISPLAY_MODE values are child indices passed straight to
     * vViewSwitcher.setDisplayedChild: 0 is the loading view, 1 the standby view with the wake-up
     * button, 2 the full controller.
     */
    private static final int DISPLAY_MODE_OFF = 1;

    private static final int DISPLAY_MODE_ON = 2;

    /**
     * Tag values stored on btnCurrentProgram by setChannelProgram and read back in onClick to
     * decide whether a tap unlocks parental control or opens the program detail.
     */
    public static final String TAG_LOCKED = "locked";

    public static final String TAG_UNLOCKED = "unlocked";

    /**
     * Duration in milliseconds of the volume popup fade in and fade out.
     */
    private static final int VOLUME_ANIMATION_DURATION = 300;

    /**
     * Shared duration in milliseconds for the slide, rotate and dimming animations; the action bar
     * and channel list delays are derived from it.
     */
    public static final int REMOTE_ANIMATIONS_DURATION = 300;

    /**
     * Milliseconds the volume popup stays open without interaction before the close message hides
     * it.
     */
    private static final int VOLUME_HIDE_DELAY = 5000;

    /**
     * Compared with PlayerInfo.mode to tell live TV from VOD playback.
     */
    private static final String MODE_TV = "TV";

    private static final String MODE_VOD = "VOD";

    /**
     * Mode strings passed to showAudioSubtitlesQuickActions to pick the audio or subtitle track
     * list.
     */
    public static final String MODE_SUBTITLE = "subtitle";

    public static final String MODE_AUDIO = "audio";

    // ========================================================================================
    // Fields
    // ========================================================================================

    private ViewAnimator vViewSwitcher;

    private ImageButton btnRemoteBarClose;

    private TextView vStbBarName;

    private ImageButton btnWakeUp;

    private TextView vPosition;

    private TextView vDuration;

    private RemoteSeekBar vSeekBar;

    private ImageButton btnPlay;

    private ImageButton btnStop;

    private ImageButton btnVolume;

    private ImageButton btnChannelPrev;

    private ImageButton btnChannelNext;

    private TextView btnCurrentChannel;

    private ViewGroup vChannelLayout;

    private ViewGroup btnCurrentProgram;

    private TextView vProgramName;

    private ImageButton btnStandBy;

    /**
     * Most recent track list from onAudioSubtitlesTracksUpdate; onPlayerInfoUpdate patches its
     * current audio and subtitle ids when the box reports a change.
     */
    private AudioSubtitleTracks mLastAudioSubtitleTracks;

    /**
     * Replaced in onCreate by a handler bound to mVolumeCallback, so delayed close messages reach
     * hideVolumeLayout.
     */
    private Handler mVolumeHandler = new Handler();

    private FrameLayout vDimmingOverView;

    /**
     * Last non-standby update that was applied without an exception; null until then. It is read
     * by the play, stop and program buttons, the channel list and getMovieEntity.
     */
    private PlayerInfo mLastPlayerInfo;

    private ImageButton btnDetailClose;

    private ImageButton btnShowMenu;

    private TextView btnRemoteActions;

    private ImageView vLockedProgram;

    private ViewGroup vVariableDetailLayout;

    private RelativeLayout btnAudioTracks;

    private TextView vAudioTracks;

    private RelativeLayout btnSubtitles;

    private TextView vSubtitles;

    private FrameLayout vDetailSeekBarPlaceholder;

    private TextView vRemoteDetailStbName;

    /**
     * Registered on the subscribed-configuration URI between onStart and onStop, and re-registered
     * by setPlayData.
     */
    private ContentObserver mObserver;

    private Handler.Callback mVolumeCallback;

    private VerticalSeekBar vVolumeSeek;

    private LinearLayout vVolumeLayout;

    private TextView vChannelProgramDivider;

    private ImageView vChannelLogo;

    private ProgressBar vProgramProgress;

    /**
     * Non-null while the channel list is open; setChannelProgram pushes the current channel key
     * into it on each update.
     */
    private RemoteChannelsFragment mChannelsFragment;

    /**
     * Created in onStart and in setPlayData, set to null in onStop, so commands are only valid
     * while the fragment is started.
     */
    private Remote mRemote;

    /**
     * Entity waiting to be played; switchEntity consumes it on the next player update and resets
     * it to null.
     */
    private MovieEntity mMovieEntity = null;

    /**
     * Start position for the pending entity, Integer.MIN_VALUE meaning none; any negative value is
     * logged as live or resume.
     */
    private int mRequestedPlaybackPosition = Integer.MIN_VALUE;

    // seek limits reported by the STB
    private int mMinSeekValue = Integer.MIN_VALUE;

    /**
     * Upper seek bound read from the box; only applied while mSeekLimitsEnabled is true.
     */
    private int mMaxSeekValue = Integer.MAX_VALUE;

    /**
     * Set by handleDialogs on each update that carries info, true only when a seekLimits node was
     * present.
     */
    private boolean mSeekLimitsEnabled = false;

    private LinearLayout vRemoteDetailLayout;

    /**
     * Becomes true as soon as expandDetail starts, but becomes false only when the slide-out
     * animation in collapseDetail ends.
     */
    private boolean remoteDetailVisible = false;

    /**
     * Handler on the thread that constructs the fragment; it is passed to the content observer so
     * onChange runs there.
     */
    private final Handler mHandler = new Handler();

    // ========================================================================================
    // Overridden methods
    // ========================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Retained across configuration changes, so onCreate runs once per fragment lifetime
        // while views are recreated.
        setRetainInstance(true);

        // Fires when the subscribed configuration changes; it refreshes the current Remote or
        // builds a new one bound to the last-used box.
        mObserver = new ContentObserver(mHandler) {

            @Override
            public void onChange(boolean selfChange) {

                DebugLog.v("RemoteControlActivity.onCreate() - Content observer - Configuration loading done");

                if (mRemote != null) {
                    DebugLog.v("RemoteControlActivity.onCreate() - Content observer - Remote exists!");
                    mRemote.updatePlayerInfo();
                } else {
                    mRemote = new Remote(getActivity());
                    mRemote.setPlayerInfoUpdateListener(RemoteFragment.this);
                    mRemote.setStbMessagingId(SL.get(getActivity(), AppSettingsService.class).getLastusedStbMessagingId());
                    mRemote.updatePlayerInfo();
                }
            }
        };

        // Hides the volume popup when the delayed close message arrives. Returning false lets the
        // Handler also run its own handleMessage, as the Handler.Callback contract specifies.
        mVolumeCallback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                if (msg.what == R.id.message_close_volume_bar) {
                    hideVolumeLayout();
                }
                return false;
            }
        };

        mVolumeHandler = new Handler(mVolumeCallback);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {

        super.onStart();
        DebugLog.v("RemoteControlActivity.onStart()");
        DebugLog.v("RemoteControlActivity.onStart()");
        // Shows the loading view until the first player update picks standby or controller.
        setDisplayMode(DISPLAY_MODE_PROGRESS);
        // A new Remote is built on every start, because onStop discards the previous one.
        mRemote = new Remote(getActivity());
        mRemote.setPlayerInfoUpdateListener(this);
        mRemote.setStbMessagingId(SL.get(getActivity(), AppSettingsService.class).getLastusedStbMessagingId());
        // The observer is registered on every start and unregistered in onStop.
        getActivity().getContentResolver().registerContentObserver(Contract.getUriConfigurationSubscribed(getActivity().getApplicationContext()), false, mObserver);
    }

    @Override
    public void onStop() {

        super.onStop();
        DebugLog.v("RemoteControlActivity.onStop()");

        // Unregistering before nulling mRemote stops later configuration changes from building a
        // new Remote after teardown.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        // Closes and stops the connection before dropping the reference; afterwards, clicks that
        // use mRemote need a new onStart.
        mRemote.close();
        mRemote.stopRemote();
        mRemote = null;
        // Returns the bar to the loading view so the next start does not briefly show stale
        // controls.
        setDisplayMode(DISPLAY_MODE_PROGRESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_remote_bar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        btnShowMenu = (ImageButton) view.findViewById(R.id.btn_remote_menu);
        btnShowMenu.setOnClickListener(this);

        btnDetailClose = (ImageButton) view.findViewById(R.id.btn_remote_close);
        btnDetailClose.setOnClickListener(this);

        btnRemoteBarClose = (ImageButton) view.findViewById(R.id.btn_remote_bar_close);
        btnRemoteBarClose.setOnClickListener(this);

        btnStandBy = (ImageButton) view.findViewById(R.id.btn_remote_stand_by);
        btnStandBy.setOnClickListener(this);

        btnWakeUp = (ImageButton) view.findViewById(R.id.btn_remote_wake_up);
        btnWakeUp.setOnClickListener(this);

        vChannelProgramDivider = (TextView) view.findViewById(R.id.remote_channel_program_divider);

        btnPlay = (ImageButton) view.findViewById(R.id.btn_remote_play);
        btnPlay.setOnClickListener(this);

        btnStop = (ImageButton) view.findViewById(R.id.btn_remote_stop);
        btnStop.setOnClickListener(this);

        btnVolume = (ImageButton) view.findViewById(R.id.btn_remote_volume);
        btnVolume.setOnClickListener(this);

        vPosition = (TextView) view.findViewById(R.id.remote_play_time);

        vDuration = (TextView) view.findViewById(R.id.remote_duration);

        vSeekBar = (RemoteSeekBar) view.findViewById(R.id.remote_progress_bar);
        initSeekBar();

        btnRemoteActions = (TextView) view.findViewById(R.id.btn_remote_actions);
        btnRemoteActions.setOnClickListener(this);

        vVariableDetailLayout = (ViewGroup) view.findViewById(R.id.remote_variable_actions_layout);

        btnAudioTracks = (RelativeLayout) view.findViewById(R.id.remote_audio_tracks_layout);
        btnAudioTracks.setOnClickListener(this);

        vAudioTracks = (TextView) view.findViewById(R.id.remote_audio_tracks_value);

        btnSubtitles = (RelativeLayout) view.findViewById(R.id.remote_subtitles_layout);
        btnSubtitles.setOnClickListener(this);

        vSubtitles = (TextView) view.findViewById(R.id.remote_subtitles_value);

        vDetailSeekBarPlaceholder = (FrameLayout) view.findViewById(R.id.remote_seekbar_placeholder);

        btnCurrentProgram = (ViewGroup) view.findViewById(R.id.btn_remote_program);
        vProgramName = (TextView) view.findViewById(R.id.remote_current_program);
        vLockedProgram = (ImageView) view.findViewById(R.id.remote_locked_program);

        // On phones and small portrait tablets the channel controls live in the detail panel, and
        // their bar copies are hidden. On larger tablets the bar holds the channel controls and
        // the divider is shown.
        if (!UIUtils.isTabletAndHasHoneycomb(getActivity()) || UIUtils.isSmallTabletInPortrait(getActivity())) {

            vChannelLogo = (ImageView) view.findViewById(R.id.remote_detail_channel_logo);
            vChannelLayout = (ViewGroup) view.findViewById(R.id.remote_detail_channel_layout);
            btnCurrentChannel = (TextView) view.findViewById(R.id.remote_detail_channel_name);

            btnChannelNext = (ImageButton) view.findViewById(R.id.btn_remote_channel_next);
            btnChannelPrev = (ImageButton) view.findViewById(R.id.btn_remote_channel_prev);

            vChannelProgramDivider.setVisibility(View.GONE);

            view.findViewById(R.id.btn_remote_prev_channel).setVisibility(View.GONE);
            view.findViewById(R.id.btn_remote_next_channel).setVisibility(View.GONE);
            view.findViewById(R.id.btn_remote_current_channel).setVisibility(View.GONE);
            view.findViewById(R.id.btn_remote_program).setVisibility(View.GONE);

        } else {

            vChannelLogo = (ImageView) view.findViewById(R.id.btn_remote_current_channel_logo);
            vChannelLayout = (ViewGroup) view.findViewById(R.id.btn_remote_current_channel_layout);
            btnChannelPrev = (ImageButton) view.findViewById(R.id.btn_remote_prev_channel);
            btnChannelNext = (ImageButton) view.findViewById(R.id.btn_remote_next_channel);
            btnCurrentChannel = (TextView) view.findViewById(R.id.btn_remote_current_channel);

            vChannelProgramDivider.setVisibility(View.VISIBLE);
        }

        btnCurrentProgram.setVisibility(View.VISIBLE);
        btnCurrentProgram.setLayoutParams(getProgramBtnParams());
        btnCurrentProgram.setOnClickListener(this);

        vProgramProgress = (ProgressBar) view.findViewById(R.id.remote_program_progress);

        vChannelLayout.setOnClickListener(this);

        btnChannelPrev.setOnClickListener(this);
        btnChannelNext.setOnClickListener(this);

        vVolumeLayout = (LinearLayout) view.findViewById(R.id.remote_volume_layout);
        vVolumeSeek = (VerticalSeekBar) view.findViewById(R.id.remote_seek_volume);
        initVolumeSeekBar();

        vRemoteDetailStbName = (TextView) view.findViewById(R.id.remote_detail_stb_name);
        vRemoteDetailStbName.setText(getStbName());

        vStbBarName = (TextView) view.findViewById(R.id.remote_bar_stb_name);
        vStbBarName.setText(getStbName());

        vViewSwitcher = (ViewAnimator) view.findViewById(R.id.viewSwitcher);

        vRemoteDetailLayout = (LinearLayout) view.findViewById(R.id.remote_detail);
        vDimmingOverView = (FrameLayout) view.findViewById(R.id.dimming_overview);
        // The overlay returns true for every touch, so nothing underneath receives taps. On finger
        // lift it closes the channel list if open, otherwise it collapses the detail panel.
        vDimmingOverView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isChannelsFragmentOpened()) {
                        closeChannelsFragment(true);
                    } else {
                        collapseDetail(true);
                    }

                }
                return true;
            }
        });

        // The detail panel spans the full width on phones and is fixed at 300 dp on tablets.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vRemoteDetailLayout.getLayoutParams();

        if (!UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = (int) UIUtils.convertDpToPixel(300, getActivity());
        }

        vRemoteDetailLayout.setLayoutParams(params);

        setDisplayMode(DISPLAY_MODE_PROGRESS);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Places the program button between the bar's left and right groups. It anchors to the left
     * layout on phones and to the channel/program divider on tablets, where channel buttons sit
     * before it.
     */
    private RelativeLayout.LayoutParams getProgramBtnParams() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!UIUtils.isTabletAndHasHoneycomb(getActivity()) || UIUtils.isSmallTabletInPortrait(getActivity())) {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.remote_bar_left_layout);
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.remote_channel_program_divider);
        }

        params.addRule(RelativeLayout.LEFT_OF, R.id.remote_bar_right_layout);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        return params;
    }

    private void initSeekBar() {

        vSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The seek command is sent only when the finger lifts, so dragging sends one
                // request and not one per progress step.
                mRemote.seek(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // keep user seeking within the seek limits
                if (mSeekLimitsEnabled && fromUser) {
                    if (progress <= mMinSeekValue) {
                        vSeekBar.setProgress(mMinSeekValue);
                    }

                    if (progress >= mMaxSeekValue) {
                        vSeekBar.setProgress(mMaxSeekValue);
                    }
                }

            }
        });
    }

    private void initVolumeSeekBar() {
        if (vVolumeSeek != null) {
            vVolumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Picks the volume icon by level: 0 is mute, 1 to 32 is level one, 33 to 65 is
                    // level two, and 66 and above is level three. For example, 50 gives the
                    // level-two icon.
                    if (progress == 0) {
                        setVolumeBtnBackground(R.drawable.icon_remote_mute);
                    } else if (progress < 33) {
                        setVolumeBtnBackground(R.drawable.icon_remote_volume_1);
                    } else if (progress < 66) {
                        setVolumeBtnBackground(R.drawable.icon_remote_volume_2);
                    } else {
                        setVolumeBtnBackground(R.drawable.icon_remote_volume_3);
                    }

                }
            });

            // Touch start and stop come from VerticalSeekBar's own listener, because the volume
            // change is committed only when the drag ends.
            vVolumeSeek.setStartStopTrackingTouchListener(new VerticalSeekBar.StartStopTrackingTouchListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // A release at 0 is sent as mute and not as a zero volume. Any other level
                    // unmutes first and then sets the level.
                    if (seekBar.getProgress() > 0) {
                        mRemote.mute(false);
                        mRemote.setVolume(seekBar.getProgress());
                    } else {
                        mRemote.mute(true);
                    }

                    // Restarts the auto-hide countdown after the drag; onStartTrackingTouch
                    // removes any pending close so the popup stays open while the user is
                    // dragging.
                    mVolumeHandler.sendEmptyMessageDelayed(R.id.message_close_volume_bar, VOLUME_HIDE_DELAY);
                    FlurryHelper.logEvent("remote-volume");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    mVolumeHandler.removeMessages(R.id.message_close_volume_bar);
                }
            });
        }
    }

    private void setVolumeBtnBackground(int resourceId) {
        // The tag caches the resource id currently shown, so the image is set only when the band
        // changes, although onProgressChanged fires for every step.
        if (btnVolume.getTag() == null || (Integer) btnVolume.getTag() != resourceId) {

            btnVolume.setImageResource(resourceId);
            btnVolume.setTag(resourceId);
        }

    }

    /**
     * Finds the device name of the box whose messaging id matches the last-used one in settings;
     * returns an empty string when none matches.
     */
    private String getStbName() {

        ServerApiService api = SL.get(getActivity(), ServerApiService.class);

        AppSettingsService appSettingsService = SL.get(getActivity(), AppSettingsService.class);

        String stbName = "";

        List<StbAccount> stbs = api.getStbsForRemote(getActivity());

        for (StbAccount stb : stbs) {

            if (stb.messagingId.equals(appSettingsService.getLastusedStbMessagingId())) {
                stbName = stb.deviceName;
                break;
            }
        }
        return stbName;
    }

    /**
     * Stores the entity and position to play. When attached, it also rebuilds the Remote so the
     * next player update, through switchEntity, starts playback on the box. When detached, the
     * values wait for the update that follows the next onStart.
     */
    public void setPlayData(MovieEntity me, String targetStbMessagingId, int position) {

        mRequestedPlaybackPosition = position;
        mMovieEntity = me;

        if (getActivity() != null) {

            // Both name labels are refreshed because the last-used box may have changed before
            // this call.
            vRemoteDetailStbName.setText(getStbName());
            vStbBarName.setText(getStbName());

            // Resets to the loading view; the first update from the new Remote selects standby or
            // controller again.
            setDisplayMode(DISPLAY_MODE_PROGRESS);
            // The configuration observer is unregistered here and registered again once the new
            // remote is built.
            getActivity().getContentResolver().unregisterContentObserver(mObserver);
            mRemote.close();
            mRemote.stopRemote();
            mRemote = null;

            mRemote = new Remote(getActivity());
            mRemote.setPlayerInfoUpdateListener(this);
            mRemote.setStbMessagingId(SL.get(getActivity(), AppSettingsService.class).getLastusedStbMessagingId());
            mRemote.updatePlayerInfo();
            getActivity().getContentResolver().registerContentObserver(Contract.getUriConfigurationSubscribed(getActivity().getApplicationContext()), false, mObserver);
        }
    }

    /**
     * Sends the play command that matches the pending entity's type, then clears the pending state
     * so the entity is played once.
     */
    private void switchEntity() {
        if (mMovieEntity != null) {

            String pin = getPIN();
            String entityType = mMovieEntity.getEntityType();

            DebugLog.d("RC - playing selected content after first update.");
            DebugLog.d("RC - " + entityType + " position: " + (mRequestedPlaybackPosition < 0 ? " live or resume" : mRequestedPlaybackPosition));

            // For an EPG entity that is on air now, a non-negative position replays from that
            // point and a negative one tunes live by channel key. An EPG entity that is not on air
            // is passed to programPlay with the position unchanged.
            if (entityType.equalsIgnoreCase(MovieEntity.TYPE_EPG)) {
                if (mMovieEntity.isPlayingTVProgram()) {
                    if (mRequestedPlaybackPosition >= 0) {
                        mRemote.programPlay(mMovieEntity.getId(), pin, mRequestedPlaybackPosition);
                    } else {
                        mRemote.tvPlayLive(mMovieEntity.channelKey, pin);
                    }

                } else {
                    mRemote.programPlay(mMovieEntity.getId(), pin, mRequestedPlaybackPosition);
                }
            }

            // The type checks are separate if statements; each one compares the same entity type
            // case-insensitively.
            if (entityType.equalsIgnoreCase(MovieEntity.TYPE_VOD)) {
                mRemote.vodPlay(mMovieEntity.getId(), mMovieEntity.contentProviderCode, pin, mRequestedPlaybackPosition);
            }

            if (entityType.equalsIgnoreCase(MovieEntity.TYPE_NPVR)) {
                mRemote.npvrPlay(mMovieEntity.getId(), pin, mRequestedPlaybackPosition);
            }

            if (entityType.equalsIgnoreCase(MovieEntity.TYPE_OPVR)) {
                mRemote.opvrPlay(mMovieEntity.getId(), pin, mRequestedPlaybackPosition);
            }

            // Clearing both values here stops onPlayerInfoUpdate from calling switchEntity again
            // on later updates.
            mRequestedPlaybackPosition = Integer.MIN_VALUE;
            mMovieEntity = null;
        }
    }

    // ========================================================================================
    // OnClickListener
    // ========================================================================================

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // After wake-up the bar shows the loading view until an update reports that the box
            // has left standby.
            case R.id.btn_remote_wake_up:
                mRemote.wakeUp();
                setDisplayMode(DISPLAY_MODE_PROGRESS);
                // flurry for wake up
                FlurryHelper.logEvent("remote-turn-on");
                break;
            case R.id.btn_remote_volume:
                showHideVolumeLayout();
                break;
            case R.id.btn_remote_play:
                playOrPause();
                break;
            // Stop returns to live TV, on the channel reported last if there is one and otherwise
            // through switchToLive. When the app's parental lock is on, the command goes without a
            // PIN; otherwise getPIN's value is attached.
            case R.id.btn_remote_stop:
                if (mLastPlayerInfo.media.channelKey != null) {
                    if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
                        mRemote.tvPlayLive(mLastPlayerInfo.media.channelKey);
                    } else {
                        mRemote.tvPlayLive(mLastPlayerInfo.media.channelKey, getPIN());
                    }

                } else {
                    if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
                        mRemote.switchToLive();
                    } else {
                        mRemote.switchToLive(getPIN());
                    }
                }
                break;
            case R.id.btn_remote_channel_prev:
            case R.id.btn_remote_prev_channel:
                mRemote.tvChannelDown();
                // The spinner shows and the name clears until an update brings a program name;
                // setChannelProgram hides the spinner once the name is non-empty.
                vProgramProgress.setVisibility(View.VISIBLE);
                vProgramName.setText("");
                break;
            case R.id.btn_remote_channel_next:
            case R.id.btn_remote_next_channel:
                mRemote.tvChannelUp();
                vProgramProgress.setVisibility(View.VISIBLE);
                vProgramName.setText("");
                break;
            case R.id.btn_remote_menu:
                expandCollapseDetail();
                break;
            case R.id.btn_remote_current_channel_layout:
            case R.id.remote_detail_channel_layout:
                openChannelsFragment();
                break;
            // A locked program opens the app's lock dialog when the local lock is on, or else
            // sends the stored PIN to the box. An unlocked one closes any open channel list or
            // detail through goBack, then opens the detail for the current media.
            case R.id.btn_remote_program:
                collapseDetail(true);

                if (TAG_LOCKED.equalsIgnoreCase((String) v.getTag())) {
                    if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
                        ((ProjectBaseActivity) getActivity()).performLockUnlockOperation(R.id.rc_parental_dialog_id);
                    } else {
                        unlockSTBParentalLock();
                    }
                } else {
                    if (isChannelsFragmentOpened() || remoteDetailVisible) {
                        ((ProjectBaseActivity) getActivity()).goBack();
                    }

                    openDetailFragment();
                }
                break;
            case R.id.btn_remote_bar_close:
            case R.id.btn_remote_close:
                ((ProjectBaseActivity) getActivity()).hideRemoteFragment();
                break;
            case R.id.btn_remote_stand_by:
                mRemote.standby();
                FlurryHelper.logEvent("remote-turn-off");
                collapseDetail(true);
                break;
            // The track picker opens only when more than one audio track exists, since a single
            // track leaves nothing to choose.
            case R.id.remote_audio_tracks_layout:

                if (mLastAudioSubtitleTracks != null && mLastAudioSubtitleTracks.isAudioTracksAvailable()) {
                    if (mLastAudioSubtitleTracks.audioTracks != null && mLastAudioSubtitleTracks.audioTracks.length > 1) {
                        showAudioSubtitlesQuickActions(v, mLastAudioSubtitleTracks, MODE_AUDIO);
                    }
                }
                break;

            case R.id.remote_subtitles_layout:

                if (mLastAudioSubtitleTracks != null && mLastAudioSubtitleTracks.isSubtitleTracksAvailable()) {
                    if (mLastAudioSubtitleTracks.subtitleTracks != null && mLastAudioSubtitleTracks.subtitleTracks.length > 1) {
                        showAudioSubtitlesQuickActions(v, mLastAudioSubtitleTracks, MODE_SUBTITLE);
                    }
                }
                break;
            // The tag holds the string resource id of the shown label. onPlayerInfoUpdate sets it
            // to remote_hideMenus when the box reports a background flag; remote_switchToLiveTV is
            // also handled here.
            case R.id.btn_remote_actions:
                if (v.getTag() != null) {
                    if ((Integer) v.getTag() == R.string.remote_switchToLiveTV) {
                        if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
                            mRemote.switchToLive();
                        } else {
                            mRemote.switchToLive(getPIN());
                        }
                    } else if ((Integer) v.getTag() == R.string.remote_hideMenus) {
                        mRemote.hideOSD();
                    }
                }
                break;
        }
    }

    /**
     * Toggles the detail panel by the remoteDetailVisible flag.
     */
    public void expandCollapseDetail() {
        if (remoteDetailVisible) {
            collapseDetail(true);
        } else {
            expandDetail();
        }
    }

    /**
     * Opens the detail panel: hides the keyboard, the channel list or action bar, and the volume
     * popup, expands the seek bar, rotates the menu button, closes the activity's detail fragment
     * and slides the panel in.
     */
    public void expandDetail() {

        if (!remoteDetailVisible) {

            // Hide keyboard
            hideKeyboard();

            // When the channel list is open, the dimming overlay is already shown, so the list is
            // closed with the overlay kept. Otherwise the action bar is hidden and the overlay
            // fades in.
            if (isChannelsFragmentOpened()) {
                closeChannelsFragment(false);
            } else {
                hideActionBar();
                showDimmingOverView();
            }

            expandSeekBar();

            hideVolumeLayout();

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_to_180);
            animation.setDuration(REMOTE_ANIMATIONS_DURATION);
            animation.setFillAfter(true);
            btnShowMenu.startAnimation(animation);

            ((ProjectBaseActivity) getActivity()).closeDetailFragment();

            Animation bottomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
            bottomIn.setDuration(REMOTE_ANIMATIONS_DURATION);
            vRemoteDetailLayout.clearAnimation();
            vRemoteDetailLayout.setAnimation(bottomIn);
            vRemoteDetailLayout.animate();
            bottomIn.start();
            vRemoteDetailLayout.setVisibility(View.VISIBLE);

            // Set immediately, so a second call during the slide-in animation does nothing.
            remoteDetailVisible = true;
        }

    }

    /**
     * Hides the action bar after the 300 ms animation plus 50 ms. The activity check covers the
     * fragment being detached before the delay runs.
     */
    private void hideActionBar() {
        Handler h = new Handler();

        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().getActionBar().hide();
                }
            }
        }, REMOTE_ANIMATIONS_DURATION + 50);
    }

    private void showActionBar() {

        Handler h = new Handler();

        h.postDelayed(new Runnable() {

            @Override
            public void run() {

                // The action bar is not shown again while the activity's calendar is open.
                if (getActivity() != null && !((ProjectBaseActivity) getActivity()).isCalendarOpened()) {
                    getActivity().getActionBar().show();
                }
            }
        }, REMOTE_ANIMATIONS_DURATION + 50);
    }

    /**
     * Slides the panel out and collapses the seek bar. hideDimmingOverView decides whether the
     * overlay and action bar are restored; openChannelsFragment passes false so the overlay stays
     * for the list.
     */
    public void collapseDetail(boolean hideDimmingOverView) {

        if (remoteDetailVisible) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_to_360);
            animation.setDuration(REMOTE_ANIMATIONS_DURATION);
            animation.setFillAfter(true);
            btnShowMenu.startAnimation(animation);

            Animation bottomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
            bottomOut.setDuration(REMOTE_ANIMATIONS_DURATION);
            vRemoteDetailLayout.clearAnimation();
            vRemoteDetailLayout.setAnimation(bottomOut);
            vRemoteDetailLayout.animate();
            // The flag clears only when the slide-out ends, so for 300 ms the panel still counts
            // as visible and expandDetail ignores calls.
            bottomOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    vRemoteDetailLayout.setVisibility(View.INVISIBLE);
                    remoteDetailVisible = false;

                }

            });

            bottomOut.start();

            collapseSeekBar();

            if (hideDimmingOverView) {
                hideDimmingOverView();
                showActionBar();
            }
        }
    }

    /**
     * Only acts when a view holds focus, because the window token comes from that view.
     */
    private void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Fades the overlay from clear to 60% opacity; fill-after keeps it at 0.6 after the animation
     * ends.
     */
    private void showDimmingOverView() {
        Animation a = new AlphaAnimation(0.00f, 0.60f);
        a.setDuration(REMOTE_ANIMATIONS_DURATION);
        a.setFillAfter(true);
        a.setFillEnabled(true);
        vDimmingOverView.clearAnimation();
        vDimmingOverView.startAnimation(a);
        vDimmingOverView.setVisibility(View.VISIBLE);
    }

    /**
     * Fades from 0.6 back to clear, and only when the fade ends sets the overlay to GONE so it
     * stops catching touches.
     */
    private void hideDimmingOverView() {
        Animation a = new AlphaAnimation(0.60f, 0.00f);
        a.setDuration(REMOTE_ANIMATIONS_DURATION);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vDimmingOverView.setVisibility(View.GONE);
            }
        });
        vDimmingOverView.clearAnimation();
        vDimmingOverView.startAnimation(a);
    }

    /**
     * The time labels appear only after the seek bar has finished expanding.
     */
    private void expandSeekBar() {
        vSeekBar.expandSeekBar(new RemoteSeekBar.OnAnimationEndListener() {

            @Override
            public void onAnimationEnd() {
                vPosition.setVisibility(View.VISIBLE);
                vDuration.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The labels are hidden at once, before the seek bar starts collapsing.
     */
    private void collapseSeekBar() {
        vPosition.setVisibility(View.GONE);
        vDuration.setVisibility(View.GONE);
        vSeekBar.collapseSeekBar();
    }

    /**
     * Back handling: closes the channel list first, then the detail panel. It returns false only
     * when neither was open, so the caller can handle the press.
     */
    @Override
    public boolean closeActivateDetail() {
        boolean handled = true;

        if (isChannelsFragmentOpened()) {
            closeChannelsFragment(true);
        } else if (remoteDetailVisible) {
            collapseDetail(true);
        } else {
            handled = false;
        }

        return handled;
    }

    // ========================================================================================
    // RemoteInterface
    // ========================================================================================

    /**
     * Switches the remote bar between progress, standby and controller views.
     */
    private void setDisplayMode(int displayMode) {

        // Does nothing if the view is already shown. Switching to the controller hides the bar's
        // close button; switching to loading or standby hides the seek bar, shows the close button
        // and collapses the detail panel.
        if (vViewSwitcher.getDisplayedChild() != displayMode) {
            vViewSwitcher.setDisplayedChild(displayMode);

            if (displayMode == DISPLAY_MODE_ON) {
                btnRemoteBarClose.setVisibility(View.GONE);
            } else {
                vSeekBar.setSeekBarVisibility(View.GONE, true);

                btnRemoteBarClose.setVisibility(View.VISIBLE);
                collapseDetail(true);
            }
        }

    }

    @Override
    public void onFatalConnectionError(String reason, Throwable t) {

    }

    @Override
    public void onSTBNotResponding(int notRespondingCount) {

    }

    /**
     * Applies one status report from the box to the whole bar; calls arrive from the Remote after
     * each update request.
     */
    @Override
    public void onPlayerInfoUpdate(PlayerInfo playerInfo) {
        DebugLog.v("Remote mHandler handle message to update player info: " + playerInfo);

        // The pending entity is played before the isAdded check, so the command reaches the box
        // even if the fragment has no views at that moment.
        if (mMovieEntity != null) {
            switchEntity();
        }

        if (!isAdded()) {
            return;
        }

        // Any exception while updating views is logged and swallowed, so a malformed update skips
        // the rest of this pass, including the mLastPlayerInfo assignment.
        try {
            handleDialogs(playerInfo);

            if (playerInfo.standbyMode) {
                // can wake up
                setDisplayMode(DISPLAY_MODE_OFF);
            } else {
                // display normal controller
                setDisplayMode(DISPLAY_MODE_ON);
                // Play/pause is shown if the box can do either; its icon follows state.playing
                // below.
                btnPlay.setVisibility((playerInfo.capability.canPause || playerInfo.capability.canPlay) ? View.VISIBLE
                        : View.GONE);
                btnStop.setVisibility((playerInfo.capability.canStop) ? View.VISIBLE : View.GONE);

                vSeekBar.setEnabled(playerInfo.capability.canSeek);

                if (playerInfo.state.playing) {
                    btnPlay.setImageResource(R.drawable.icon_remote_pause);
                } else {
                    btnPlay.setImageResource(R.drawable.icon_remote_play);
                }

                setChannelProgram(playerInfo);

                // formatElapsedTime takes seconds, so a position of 3725 reads as 1:02:05.
                vPosition.setText(DateUtils.formatElapsedTime(playerInfo.state.position));
                vDuration.setText(DateUtils.formatElapsedTime(playerInfo.state.duration));

                if (playerInfo.volume.isMuted) {
                    vVolumeSeek.setProgress(0);
                } else {
                    if (vVolumeSeek != null) {
                        vVolumeSeek.setProgress(playerInfo.volume.level);
                    }
                }

                // The max is set before the progress, because SeekBar clamps progress to the
                // current max. With an old max of 100, a new position of 3000 would otherwise show
                // as 100.
                vSeekBar.setMax(playerInfo.state.duration);
                vSeekBar.setProgress(playerInfo.state.position);

                // When the box reports another current track than the cached one, the cached id is
                // replaced and the labels are redrawn through onAudioSubtitlesTracksUpdate. Each
                // check runs only when the cached id is non-null.
                if (mLastAudioSubtitleTracks != null) {
                    if (mLastAudioSubtitleTracks.audio != null) {
                        if (!mLastAudioSubtitleTracks.audio.equals(playerInfo.media.audioTrackId)) {
                            mLastAudioSubtitleTracks.audio = playerInfo.media.audioTrackId;
                            onAudioSubtitlesTracksUpdate(mLastAudioSubtitleTracks);
                        }
                    }

                    if (mLastAudioSubtitleTracks.subtitle != null) {
                        if (!mLastAudioSubtitleTracks.subtitle.equals(playerInfo.media.subtitleTrackId)) {
                            mLastAudioSubtitleTracks.subtitle = playerInfo.media.subtitleTrackId;
                            onAudioSubtitlesTracksUpdate(mLastAudioSubtitleTracks);
                        }
                    }
                }

                // While the box reports the background flag, the extra actions row shows a button
                // whose tag tells onClick to send hideOSD.
                if (playerInfo.flags.background) {
                    vVariableDetailLayout.setVisibility(View.VISIBLE);
                    btnRemoteActions.setText(getResources().getString(R.string.remote_hideMenus));
                    btnRemoteActions.setTag(R.string.remote_hideMenus);
                } else {
                    vVariableDetailLayout.setVisibility(View.GONE);
                }

                // Stored last; setChannelProgram above compares against the previous update's
                // channel key.
                mLastPlayerInfo = playerInfo;
            }
        } catch (Exception ex) {
            DebugLog.wtf("RemoteControlActivity.onPlayerInfoUpdate() - failed", ex);
        }
    }

    /**
     * Reads the optional info node of an update. A seekLimits object turns the clamp in
     * initSeekBar on, with min and max found by field name anywhere under it; if it is absent, the
     * clamp is off. Updates without info leave the limits as they were.
     */
    private synchronized void handleDialogs(PlayerInfo playerInfo) {

        if (playerInfo.info != null) {

            playerInfo.info.get("showMessage");

            // read seek limits if the STB sends them
            JsonNode jnSeekLimits = playerInfo.info.get("seekLimits");
            if (jnSeekLimits != null) {
                mMinSeekValue = jnSeekLimits.findValue("min").asInt();
                mMaxSeekValue = jnSeekLimits.findValue("max").asInt();
                mSeekLimitsEnabled = true;
            } else {
                mSeekLimitsEnabled = false;
            }

        }
    }

    @Override
    public void onAudioSubtitlesTracksUpdate(AudioSubtitleTracks t) {

        // Cached before the isAdded check, so onPlayerInfoUpdate can patch track ids even for
        // lists received while detached.
        mLastAudioSubtitleTracks = t;
        // as in onPlayerInfoUpdate, an update arriving after the fragment is detached touches no views
        if (!isAdded()) {
            return;
        }
        btnAudioTracks.setVisibility(t.isAudioTracksAvailable() ? View.VISIBLE : View.GONE);

        // The track's three-letter ISO 639 code is turned into a Locale for its display name; an
        // unknown code leaves the label empty.
        Locale l = LocaleUtils.findLanguageByISO3Code(t.getCurrentAudio().language);

        if (l != null) {
            vAudioTracks.setText(l.getDisplayLanguage());
        } else {
            vAudioTracks.setText("");
        }

        btnSubtitles.setVisibility(t.isSubtitleTracksAvailable() ? View.VISIBLE : View.GONE);

        AudioSubtitleTracks.Track currentSubtitle = t.getCurrentSubtitle();

        // A subtitle id of 0 or below is shown as off, not as a language.
        if (currentSubtitle.id > 0) {
            l = LocaleUtils.findLanguageByISO3Code(t.getCurrentSubtitle().language);

            if (l != null) {
                vSubtitles.setText(l.getDisplayLanguage());
            } else {
                vSubtitles.setText("");
            }

        } else {
            vSubtitles.setText(getString(R.string.remote_subtitle_off));
        }
    }

    @Override
    public void onParentalControlError() {

    }

    // ========================================================================================
    // Private methods
    // ========================================================================================

    private void playOrPause() {
        // Toggles according to the last reported state; before the first applied update it does
        // nothing.
        if (mLastPlayerInfo != null) {
            if (mLastPlayerInfo.state.playing) {
                mRemote.pause();
            } else {
                mRemote.play();
            }
        }
    }

    /**
     * Fills the program and channel views for one update and shows or hides them by mode. VOD
     * shows only the program name, and TV shows program, channel and logo, with the lock state
     * applied.
     */
    private void setChannelProgram(PlayerInfo playerInfo) {

        boolean modVod = MODE_VOD.equals(playerInfo.mode);

        boolean isChannelLocked;

        // Seek is hidden while the channel is locked by parental control and requires a PIN
        if (playerInfo.parentalControl.isLocked && playerInfo.parentalControl.requiredPin) {
            isChannelLocked = true;
        } else {
            isChannelLocked = false;
        }

        // In VOD the spinner stays visible while the program name is empty and hides once the box
        // reports one.
        if (modVod) {
            vProgramName.setText(playerInfo.media.programName);
            vProgramProgress.setVisibility(TextUtils.isEmpty(playerInfo.media.programName) ? View.VISIBLE : View.GONE);
        } else {

            // A locked channel hides the program name and shows the lock icon. The LOCKED tag
            // makes the program button start unlocking.
            if (isChannelLocked) {
                vProgramName.setText("");
                vLockedProgram.setVisibility(View.VISIBLE);
                btnCurrentProgram.setTag(TAG_LOCKED);
                vProgramProgress.setVisibility(View.GONE);
            } else {
                vProgramName.setText(playerInfo.media.programName);
                vProgramProgress.setVisibility(TextUtils.isEmpty(playerInfo.media.programName) ? View.VISIBLE : View.GONE);
                vLockedProgram.setVisibility(View.GONE);
                btnCurrentProgram.setTag(TAG_UNLOCKED);
            }

            btnCurrentChannel.setText(playerInfo.media.channelName);

            if (mChannelsFragment != null) {
                mChannelsFragment.setCurrentChannelKey(playerInfo.media.channelKey);
            }

            // The logo is loaded only on the first update or when the channel key changes. This
            // works because mLastPlayerInfo still holds the previous update when this method runs.
            // Without a logo URL the placeholder image is used.
            if (mLastPlayerInfo == null || !TextUtils.equals(mLastPlayerInfo.media.channelKey, playerInfo.media.channelKey)) {
                Channel channelInfo = SL.get(getActivity(), ChannelInfoService.class).getChannel(playerInfo.media.channelKey);
                if (channelInfo != null && !TextUtils.isEmpty(channelInfo.logoURL)) {
                    SL.get(getActivity(), ImageLoaderService.class).displayImage(channelInfo.logoURL, vChannelLogo);
                } else {
                    vChannelLogo.setImageResource(R.drawable.placeholder_channel);
                }
            }
        }

        // The seek bar and its detail placeholder are hidden together while the channel needs a
        // PIN.
        vSeekBar.setSeekBarVisibility(isChannelLocked ? View.GONE : View.VISIBLE, true);
        vDetailSeekBarPlaceholder.setVisibility(isChannelLocked ? View.GONE : View.VISIBLE);

        vChannelLayout.setVisibility(modVod ? View.GONE : View.VISIBLE);
        btnCurrentChannel.setVisibility(modVod ? View.GONE : View.VISIBLE);

        // Only the tablet landscape bar holds the channel and program controls, so only there are
        // they hidden for VOD.
        if (UIUtils.isTabletAndHasHoneycomb(getActivity()) && !UIUtils.isSmallTabletInPortrait(getActivity())) {
            btnCurrentProgram.setVisibility(modVod ? View.GONE : View.VISIBLE);
            btnChannelNext.setVisibility(modVod ? View.GONE : View.VISIBLE);
            btnChannelPrev.setVisibility(modVod ? View.GONE : View.VISIBLE);
            vChannelProgramDivider.setVisibility(modVod ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Opens the channel list after a delay: 200 ms normally, or 300 ms when the detail panel must
     * slide out first, so the two animations do not overlap.
     */
    private void openChannelsFragment() {

        if (!isChannelsFragmentOpened()) {

            int openDelay = 200;

            if (remoteDetailVisible) {
                collapseDetail(false);
                openDelay = REMOTE_ANIMATIONS_DURATION;
            } else {
                hideActionBar();
                showDimmingOverView();
            }

            // delay opening fragment until remote detail is totaly closed
            Handler festHandler = new Handler();
            festHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The runnable uses the activity, the fragment's view and mLastPlayerInfo at
                    // the time it runs, not when it was posted.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    mChannelsFragment = new RemoteChannelsFragment();
                    mChannelsFragment.setChangeChannellistener(RemoteFragment.this);
                    ft.replace(R.id.remote_channels_container, mChannelsFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                    getView().findViewById(R.id.remote_channels_container).setVisibility(View.VISIBLE);

                    // Highlights the channel reported last so the list opens on the current
                    // selection.
                    mChannelsFragment.setCurrentChannelKey(mLastPlayerInfo.media.channelKey);
                }
            }, openDelay);

            hideVolumeLayout();
        }
    }

    /**
     * Removes whatever fragment sits in the channel container. hideDimmingOverView also restores
     * the overlay and action bar; expandDetail passes false because the panel reuses the overlay.
     */
    private void closeChannelsFragment(boolean hideDimmingOverView) {

        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.remote_channels_container)).commit();
        mChannelsFragment = null;

        if (hideDimmingOverView) {
            hideDimmingOverView();
            showActionBar();
        }
    }

    private boolean isChannelsFragmentOpened() {
        // A fragment that is being removed counts as closed, so a close already under way is not
        // repeated.
        return mChannelsFragment != null && mChannelsFragment.isAdded() && !mChannelsFragment.isRemoving();
    }

    /**
     * Opens the activity's detail screen for the media now playing; it does nothing before the
     * first applied update or when getMovieEntity returns null.
     */
    private void openDetailFragment() {
        if (mLastPlayerInfo != null) {
            MovieEntity me = getMovieEntity();
            if (me != null) {
                ((ProjectBaseActivity) getActivity()).openDetailFragment(me);
            }
        }
    }

    /**
     * Builds a MovieEntity from the last update. TV needs a numeric epgId: "12345" becomes EPG
     * entity 12345, while "" or "abc" gives null. VOD needs a positive entity id and a type. Any
     * other mode returns the new entity unfilled.
     */
    private MovieEntity getMovieEntity() {
        MovieEntity e = new MovieEntity();

        if (MODE_TV.equals(mLastPlayerInfo.mode)) {
            e.channelKey = mLastPlayerInfo.media.channelKey;

            // media.epgId is used only when it contains a number
            if (!TextUtils.isEmpty(mLastPlayerInfo.media.epgId) && TextUtils.isDigitsOnly(mLastPlayerInfo.media.epgId)) {
                e.type = MovieEntity.TYPE_EPG;
                e.epgId = Integer.parseInt(mLastPlayerInfo.media.epgId);

                // Check if program is PVR and set pvrProgramId
                Pair<Integer, Boolean> pair = SL.get(getActivity(), DbService.class).getProgramPvrIdAndRecorded(e.epgId);

                // A PVR program id from the database is used only when it is positive.
                if (pair != null && pair.first > 0) {
                    e.pvrProgramId = pair.first;
                }

            } else {
                e = null;
            }

        } else if (MODE_VOD.equals(mLastPlayerInfo.mode)) {
            if (mLastPlayerInfo.media.entityId > 0 && mLastPlayerInfo.media.entityType != null) {
                e.entityId = mLastPlayerInfo.media.entityId;
                e.type = mLastPlayerInfo.media.entityType;
            } else {
                e = null;
            }
        }

        return e;
    }

    /**
     * Toggles the volume popup by its current visibility.
     */
    private void showHideVolumeLayout() {

        if (vVolumeLayout.getVisibility() == View.VISIBLE) {
            hideVolumeLayout();
        } else {
            showVolumeLayout();
        }
    }

    private void showVolumeLayout() {
        hideKeyboard();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vVolumeLayout.getLayoutParams();

        // Alpha is set to 0 before the view becomes visible, so the fade-in starts clear. The
        // listener is cleared so an earlier hide listener cannot set the view GONE at the end.
        vVolumeLayout.setAlpha(0);
        vVolumeLayout.setVisibility(View.VISIBLE);
        vVolumeLayout.animate().alpha(1).setDuration(VOLUME_ANIMATION_DURATION).setListener(null);

        // Starts the auto-hide countdown; touching the slider cancels it and releasing it restarts
        // it.
        mVolumeHandler.sendEmptyMessageDelayed(R.id.message_close_volume_bar, VOLUME_HIDE_DELAY);

        // Opening the volume popup closes the detail panel and restores the overlay and action
        // bar.
        collapseDetail(true);
    }

    private void hideVolumeLayout() {
        // Fades out and sets the popup GONE only when the fade ends; the view stays VISIBLE during
        // the fade.
        if (vVolumeLayout.getVisibility() == View.VISIBLE) {
            vVolumeLayout.animate().alpha(0).setDuration(VOLUME_ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    vVolumeLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Called by the channel list when a channel is picked; it does nothing when detached. The
     * parental lock choice is the same as for the stop button.
     */
    @Override
    public void onChannelChanged(String channelKey) {
        if (isAdded()) {

            if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
                mRemote.tvPlayLive(channelKey);
            } else {
                mRemote.tvPlayLive(channelKey, getPIN());
            }

            // The spinner and blank name stay until an update for the new channel brings its
            // program name.
            vProgramProgress.setVisibility(View.VISIBLE);
            vProgramName.setText("");

            FlurryHelper.logEvent("remote-channel-change");
        }
    }

    protected String getPIN() {
        // "{pin}" is sent as a placeholder when no PIN is stored
        String pin = SL.get(getActivity(), AppSettingsService.class).getParentalPin();
        if (pin == null) {
            pin = "{pin}";
        }
        return pin;
    }

    /**
     * Shows a popup with one item per track, titled with the raw language code and keyed by track
     * id. The chosen id goes to the box as the audio or subtitle track.
     */
    public void showAudioSubtitlesQuickActions(View view, AudioSubtitleTracks audioSubtitleTracks, final String mode) {
        QuickAction quickAction = new QuickAction(getActivity());

        AudioSubtitleTracks.Track[] tracks;
        if (MODE_AUDIO.equalsIgnoreCase(mode)) {
            tracks = audioSubtitleTracks.audioTracks;
        } else {
            tracks = audioSubtitleTracks.subtitleTracks;
        }

        for (AudioSubtitleTracks.Track track : tracks) {
            ActionItem actionItem = new ActionItem();
            actionItem.setTitle(track.language);
            actionItem.setActionId(track.id);
            quickAction.addActionItem(actionItem);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The popup can outlive onStop, which sets mRemote to null, so the click is
                // dropped in that case.
                if (mRemote != null) {
                    if (MODE_AUDIO.equals(mode)) {
                        mRemote.setAudioTrack(actionId);
                    }

                    if (MODE_SUBTITLE.equals(mode)) {
                        mRemote.setSubtitleTrack(actionId);
                    }
                }
            }
        });
        quickAction.show(view);
    }

    /**
     * Sends the stored PIN, or the placeholder from getPIN, to the box to lift its parental lock
     * on the current channel.
     */
    public void unlockSTBParentalLock() {
        mRemote.unlock(getPIN());
    }
}
