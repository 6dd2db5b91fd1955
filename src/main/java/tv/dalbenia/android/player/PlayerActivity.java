/*
 * Runs full-screen playback for live TV, timeshift, start-over and VOD entities, with the kind of
 * content given by the last service type and movie entity held in PlayerSupport. Once the surface
 * exists, a local broadcast receiver waits for the stream info; it reads the intent extras and
 * hands the URL to playVideo, which builds a player through PlayerFactory and starts it on the
 * SurfaceView. Player events, a main-thread Handler loop, seek-bar callbacks and swipe gestures
 * then drive the controls overlay, seeking, resume and start-over dialogs, channel switching, idle
 * shutdown and the periodic saving of resume positions. Most behaviour also depends on the player
 * capabilities reported by PlayerFactory.
 */
package tv.dalbenia.android.player;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.AspectRatioMode;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.api.model.StreamSource;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.PeopleMeter;
import tv.dalbenia.android.core.PlayerSupport;
import tv.dalbenia.android.fragments.dialog.ConfirmDialog;
import tv.dalbenia.android.fragments.dialog.ConnectionTypeChangeFragmentDialog;
import tv.dalbenia.android.fragments.dialog.DecideDialog;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.guide.screens.GuidePlayerSwipeChannelSwitch;
import tv.dalbenia.android.guide.screens.GuidePlayerSwipeSeek;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.remote.Remote;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.services.UpdateServiceConnection;
import tv.dalbenia.android.util.AsyncTask;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.PlayButtonActions;
import tv.dalbenia.android.view.CustomSeekbar;
import tv.dalbenia.android.view.PlayerVolume;
import tv.dalbenia.android.view.VideoSurfaceView;

/**
 * Implements the surface, player, seek-bar, loader and three dialog callback interfaces so each of
 * those components calls straight back into this one activity instead of through separate listener
 * objects.
 */
public class PlayerActivity extends ProjectBaseActivity implements SurfaceHolder.Callback, IPlayer.OnPreparedListener,
        IPlayer.OnEventListener, SeekBar.OnSeekBarChangeListener, LoaderGroupCallback<Object>, ConfirmDialog.ConfirmDialogListener,
        DecideDialog.DecideDialogCallback, MessageFragmentDialog.MessageFragmentDialogCallback {
    /**
     * Also the monitor for the synchronized blocks in playVideo and the engine-error handler, so
     * both sides lock on the same object when they read or clear mPlayer.
     */
    private static final String TAG = "PlayerActivity";

    /**
     * Request codes passed to the dialogs; onDecideDialogLeftAction, onDecideDialogRightActon and
     * onMessageDialogCancel switch on them. The STOP code makes cancelling a message dialog end
     * playback, while the plain code only hides the navigation again.
     */
    private static final int RESUME_DIALOG_REQUEST_CODE = 1;
    private static final int MESSAGE_DIALOG_REQUEST_CODE_STOP = 2;
    private static final int MESSAGE_DIALOG_REQUEST_CODE = 3;

    /**
     * Action ids attached to every item of a quick-action popup, so the shared click listener in
     * showQuickActions knows which list the chosen item came from.
     */
    private static final int ACTION_ID_CHANNEL_LIST     = 0;
    private static final int ACTION_ID_ASPECT_RATIO     = 1;
    private static final int ACTION_ID_REMOTE           = 2;
    private static final int ACTION_ID_BITRATE_CHANGE   = 3;

    // messages for handler
    private static final int MSG_SHOW_CONTROLLER            = 1;
    private static final int MSG_HIDE_CONTROLLER            = 2;
    private static final int MSG_UPDATE_UI                  = 3;
    /**
     * The idle watcher uses two messages: the first fires after mIdleWatcherTimout without a touch
     * and shows a warning, the second fires IDLE_WATCHER_CANCEL_TIME_S later and stops playback
     * unless a touch cancels both.
     */
    private static final int MSG_IDLE_WATCHER_TIMEOUT       = 4;
    private static final int MSG_IDLE_WATCHER_CLOSE_TIMEOUT = 5;
    /**
     * Posted by resumePlayback to retry on its own while the screen is off or the keyguard still
     * blocks input.
     */
    private static final int MSG_RESUME_AFTER_SCREEN_ON     = 6;

    /**
     * In milliseconds: the minimum gap between seeks issued while dragging, and the retry delay of
     * resumePlayback. The UI refresh loop runs at twice this period, every 1000 ms.
     */
    private static final int SEEK_UPDATE_PERIOD         = 500;
    /**
     * In seconds, because the seek bar progress is kept in seconds; one swipe moves the bar by one
     * minute.
     */
    private static final int SWIPE_SEEK_DURATION        = 60; // 1 min
    /**
     * Milliseconds, as passed to sendEmptyMessageDelayed: 30000 ms after the idle warning appears,
     * playback is stopped.
     */
    private static final int IDLE_WATCHER_CANCEL_TIME_S = 30000;
    /**
     * Live playback must have lasted longer than 30000 ms since the channel info was shown before
     * the channel is moved to the front of the recent channels list.
     */
    private static final int MIN_LIVE_PLAY_DURATION     = 30000;
    /**
     * Fade length in milliseconds for the menu overlay and the controls layout, both when showing
     * and when hiding them.
     */
    private static final int FADE_ANIMATION_DURATION    = 300;

    private RelativeLayout mLayoutPlayer;
    private LinearLayout   mLayoutLoading;
    private SurfaceView    mSurfaceView;
    private SurfaceHolder  mSurfaceHolder;
    private ImageView      vShareBtn;
    private TextOutLinesView mSubTitle;
    private TextOutLinesView mMessage;
    private TextView       mBitrate;
    private ImageView      mChannelLogo;
    private TextView       mContentTitle;
    private ImageView      vRecIndicator;
    private RelativeLayout vMenuLayout;
    private LinearLayout   vMenuDialog;
    private ViewGroup      mTitleLayout;
    private RelativeLayout mPlayerControlsLayout;
    private CustomSeekbar  mPlayerSeekbar;
    private TextView       vNoStreamInfo;
    private ViewGroup      vLockedLayout;
    private ViewGroup      vCurtain;
    private ImageButton    vPauseBtn;
    private CheckBox       vRecBtn;
    private CheckBox       vBookmarkBtn;
    private ViewGroup      vAspectRatioBtn;
    private TextView       vAspectRatioBtnValue;
    private ViewGroup      vVideoTracksBtn;
    private TextView       vVideoTracksBtnValue;
    private LinearLayout   vChannelListBtn;
    private TextView       vChannelListBtnValue;
    private ImageButton    vMenuBtn;
    private ImageButton    vOriantationLockBtn;
    private ImageButton    vRemoteBtn;
    private PlayerVolume   vPlayerVolumeLayout;
    private ImageButton    vChannelUp;
    private ImageButton    vChannelDown;
    private TextView       vUnlockBtn;

    /**
     * Time of the last seek made from onProgressChanged, used to throttle seeks to one per
     * SEEK_UPDATE_PERIOD while the user drags.
     */
    private long mLastSeekTimestamp             = 0;

    private IPlayer mPlayer = null;
    /**
     * Which neighbour the next channel switch goes to. It is set to CURRENT again after a live
     * stream starts, when the target channel is locked and in onStop; with CURRENT a switch
     * replays the current channel.
     */
    private Direction mDirection = Direction.CURRENT;
    /**
     * Guard set while the code itself changes the bookmark or recording check state, so their
     * change listeners skip the service calls and analytics events.
     */
    private boolean   vBtnNoFire = false;

    private ProgressBar   mWaitIcon = null;

    /**
     * Display size in pixels, reloaded on every configuration change; used to size the surface and
     * the player rect and to derive the subtitle font size.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    private float mDisplayDensity = 0f;
    private VideoScaleMode mScaleMode = VideoScaleMode.SCALE;
    /**
     * Starts on automatic aspect only where the player can detect it; otherwise 16:9 is forced.
     * The user can change it from the menu and it survives rotation through the saved state.
     */
    private AspectRatioMode mAspectMode = PlayerFactory.isPlayerCapable(IPlayer.Capability.ASPECT_AUTO)
            ? AspectRatioMode.ASPECT_AUTO : AspectRatioMode.ASPECT_16_9;

    private boolean mShowCC = false;
    private final List<String> mSubtitleTracks = Arrays.asList("---");
    private final List<String> mAudioTracks = Arrays.<String>asList();
    private int mCurSubtitleTrackId = 0;
    private int mCurAudioTrackId = -1;

    /**
     * Video size from EVENT_SET_VIDEO_SIZE; until the player reports one, loadDisplaySize fills in
     * the display size in landscape order so that the aspect computed from it stays positive.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Aspect ratio reported by the player through EVENT_SET_ASPECT, 16:9 until then;
     * setSurfaceDimensions uses it unless the user has forced a ratio.
     */
    private int m_nWidthOfAspectRatio = 16;
    private int m_nHeightOfAspectRatio = 9;

    /**
     * Paused state as chosen by the user or a dialog. The play paths check it so a paused stream
     * is paused again after preparation or rendering start, and it is saved across rotation. The
     * volatile flags here are written and read from callbacks and runnables.
     */
    private volatile boolean bIsPaused = false;
    /**
     * Set once by playStop; the UI refresh loop then hides the controls and stops re-posting
     * itself.
     */
    private volatile boolean mIsStop = false;
    /**
     * True while the user drags the seek bar, so the refresh loop stops overwriting the bar;
     * cleared on release, on seek completion or at rendering start.
     */
    private volatile boolean bIsSeeking = false;
    private volatile boolean bIsSeekingVolume = false;
    private boolean bMuted = false;

    /**
     * The stream-info receiver starts playback only when this is true; surfaceCreated sets it when
     * no player exists yet, and HandleEventStop clears it.
     */
    private boolean bIsSurfaceCreated = false;
    /**
     * Allows one automatic restart after an engine error; it is cleared when the retry is made and
     * set again only once rendering starts, so a stream that keeps failing is retried once and
     * then shown as unavailable.
     */
    private boolean automaticOnErrorRetry = true;
    /**
     * True from creation and after each onStop, false after onPause. onResume only resumes an
     * existing player directly when the activity was paused without being stopped.
     */
    private boolean bAppStopped = true;
    /**
     * Set by onPrepared or by a buffering end, cleared by every playVideo and on errors; resume
     * paths use it to choose between a plain resume and a fresh playVideo.
     */
    private volatile boolean bIsVideoPrepared = false;
    /**
     * Set when the network is reported broken and cleared on a resume with a connection; while
     * set, the end of the stream does not stop the player.
     */
    private boolean bNetworkBroken = false;

    /**
     * Stream URL of the current content; empty means no stream info has arrived yet, and onStop
     * then finishes the activity.
     */
    private String mVideoURL = "";
    /**
     * Port handed to PlayerFactory.newPlayer; parsed from the msc_r_port= parameter of the URL,
     * with "6666" as default.
     */
    private String strPort = "6666";
    private StreamSource.Encryption encryption = StreamSource.Encryption.NONE;

    /**
     * Whether the player should show the current bitrate overlay, taken from the intent extras and
     * kept across rotation.
     */
    private boolean bBitrate = false;
    private String mDeviceID = "";
    /**
     * Set by EVENT_PLAY_COMPLETE and cleared by playVideo; while set, engine errors are ignored
     * and the saved resume position is 0.
     */
    private boolean mPlayBackComplete = false;

    /**
     * Last non-zero volume saved before muting a paused stream at rendering start; rShowFirstFrame
     * restores it.
     */
    private int mVolume;
    /**
     * Stream duration in ms from the player; values of 0 or below are treated throughout as a live
     * stream without a seekable range.
     */
    private int mDuration;
    /**
     * Last position written to the seek bar, in ms when the duration is known and in seconds in
     * the start-over branch; updateDurationAndSeek seeks to it on a later preparation.
     */
    private int mPos;
    /**
     * Offset subtracted when the player reports a position beyond the duration; computed once and
     * cleared when the user chooses to start over.
     */
    private int mBugPos;
    private WifiManager.WifiLock wifiLock = null;
    private AudioManager audioManager = null;
    private PowerManager pm = null;
    private KeyguardManager km = null;
    private DialogFragment networkBrokenDlg = null;
    private DialogFragment idleWatcherDlg = null;
    /**
     * Idle time in ms before the warning appears; 0 or less disables the idle watcher.
     */
    long          mIdleWatcherTimout = 0;
    /**
     * Time of the last touch or controls display; the refresh loop hides the controls 4 seconds
     * after it.
     */
    private volatile long mLastUpdateTime;
    /**
     * Position in ms that updateResumePosition sends to the update service, with the start overlap
     * already removed.
     */
    private long mResumePos;
    /**
     * Position in ms to seek to once the player is prepared, from the intent, the saved state or
     * the channel's start overlap.
     */
    private long mStartTime;
    /**
     * Channel's EPG start overlap in ms, the point in the stream where the program itself begins;
     * used for start-over and to correct saved positions.
     */
    private long mStartOverlap;
    /**
     * Time when live channel info was last shown, -1 until then; updateLastChannels measures the
     * live watching time from it.
     */
    private long mLiveStartTimestamp = -1;

    private GestureDetectorCompat mGestureDetector;
    private AsyncTask<Void, Void, String> mPlayLiveTask;
    private PeopleMeter mPeopleMeter;
    private Remote mRemote;

    private ConnectionTypeChangeFragmentDialog connectionTypeChangeFragmentDialog;

    private ChannelListsNumbers mChannelListsNumbers;
    private String mLastChannelKey;

    private boolean mActivityRestartFlag = false;
    /**
     * Time in ms to wait for the stream-info broadcast before rTimeout shows an error.
     */
    private final int intTimeout = 60000; //[s]*1000 msec

    private static LocalBroadcastManager localBM;

    /**
     * Bound in onStart and unbound in onStop; saveResumepPosition can only upload while the
     * service is connected.
     */
    private final UpdateServiceConnection mUpdateServiceConnection = new UpdateServiceConnection(null);

    /**
     * Restarts the 4 second auto-hide countdown of the controls used by the refresh loop.
     */
    private void resetLastUpdateTime() {
        mLastUpdateTime = System.currentTimeMillis();
    }

    /**
     * While the menu overlay is visible, the refresh loop keeps the controls on screen.
     */
    private boolean isMenuOpened() {
        return vMenuLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The three VOD service types; they get no channel switching, clamp swipe seeking at both ends
     * and show the content title instead of the channel.
     */
    private boolean isServiceTypeVod() {
        return MovieEntity.SERVICE_TYPE_VOD_MOVIE.equals(PlayerSupport.getLastServiceType())
                || MovieEntity.SERVICE_TYPE_VOD_NPVR.equals(PlayerSupport.getLastServiceType())
                || MovieEntity.SERVICE_TYPE_VOD_TRAILER.equals(PlayerSupport.getLastServiceType());
    }

    /**
     * Start-over needs both the service type and player support; the seek bar then measures
     * seconds from the player's minimum position instead of from 0.
     */
    private boolean isStartOverEnabled() {
        return MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(PlayerSupport.getLastServiceType())
                && PlayerFactory.isPlayerCapable(IPlayer.Capability.LIVE_STARTOVER);
    }

    /**
     * Only live TV can be locked: the parental lock must be on and the last channel must be marked
     * for parental control. playVideo and showResumeDlg do nothing while this is true.
     */
    private boolean isLastEntityLocked() {
        boolean result = false;
        if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
            Channel channel = SL.get(this, ChannelInfoService.class).getChannel(mLastChannelKey);
            result = SL.get(this, AppSettingsService.class).isParentalLockLocked() && channel.parentalControl;
        }
        return result;
    }

    // onCreate
    //------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners only; playback starts later, after surfaceCreated registers
        // the receiver and the stream info arrives.
        super.onCreate(savedInstanceState);
        DebugLog.v(TAG, "PlayerActivity onCreate");

        // Landscape only unless the player supports portrait, in which case the sensor decides and
        // the rotation lock button is offered.
        if (!PlayerFactory.isPlayerCapable(IPlayer.Capability.PORTRAIT_ORIENTATION)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Must run before the subtitle font size below is computed from the display height.
        loadDisplaySize();

        pm = (PowerManager) getSystemService(POWER_SERVICE);
        km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        this.mPeopleMeter = new PeopleMeter(PlayerActivity.this);

        setContentView(R.layout.hls_player);

        getWindow().setFormat(PixelFormat.UNKNOWN);
        //set up surfaceholder so surfacechanged and surfacecreated will get called
        mSurfaceView = (SurfaceView) findViewById(R.id.mSurfaceView1);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Registers this activity so surfaceCreated can register the receiver or re-attach an
        // existing player.
        mSurfaceHolder.addCallback(this);
        vPauseBtn = (ImageButton) findViewById(R.id.player_pause);
        mSubTitle = (TextOutLinesView) findViewById(R.id.subtitle1);
        mMessage = (TextOutLinesView) findViewById(R.id.message);
        mBitrate = (TextView) findViewById(R.id.bitrate);

        mPlayerControlsLayout = (RelativeLayout) findViewById(R.id.player_controls_layout);
        // Controls start hidden and are faded in by showMediaControllerImpl.
        mPlayerControlsLayout.setVisibility(View.GONE);

        mPlayerSeekbar = (CustomSeekbar) findViewById(R.id.player_seek_bar);
        mTitleLayout = (ViewGroup) findViewById(R.id.player_title_layout);
        // A tap on the title bar closes the player.
        mTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vMenuLayout = (RelativeLayout) findViewById(R.id.player_menu_layout);
        // Any touch down on the dimmed area fades the menu out; the listener always returns true,
        // so touches never reach the views beneath it.
        vMenuLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (vMenuLayout.getVisibility() == View.VISIBLE) {
                            Animation animation = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.fade_out_fast);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The view is set to GONE only when the fade ends, otherwise
                                    // the fade-out would not be seen.
                                    vMenuLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            animation.setDuration(FADE_ANIMATION_DURATION);
                            vMenuLayout.startAnimation(animation);
                            resetLastUpdateTime();
                        }
                        break;
                }
                return true;
            }
        });
        vMenuDialog = (LinearLayout) findViewById(R.id.player_menu_dialog);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vMenuDialog.getLayoutParams();
        // Phones get a menu dialog of full width; tablets keep the width from the layout.
        if (!UIUtils.isTablet(PlayerActivity.this)) {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        vMenuBtn = (ImageButton) findViewById(R.id.player_menu);
        vMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vMenuLayout.getVisibility() != View.VISIBLE) {
                    // The track list is rebuilt each time the menu opens because it comes from the
                    // current player, which is replaced on every playVideo.
                    if (PlayerFactory.isPlayerCapable(IPlayer.Capability.BITRATE_CHANGE)) {
                        vVideoTracksBtn.setVisibility(View.VISIBLE);
                        initVideoTracksBtn();
                    } else {
                        vVideoTracksBtn.setVisibility(View.GONE);
                    }

                    Animation animation = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.fade_in_fast);
                    animation.setDuration(FADE_ANIMATION_DURATION);
                    vMenuLayout.startAnimation(animation);

                    // Set visible after the animation starts, so the fade runs on a view that is
                    // being shown.
                    vMenuLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        mLayoutPlayer = (RelativeLayout) findViewById(R.id.LayoutPlayer);
        mLayoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
        mWaitIcon = (ProgressBar) findViewById(R.id.progressBar);
        mChannelLogo = (ImageView) findViewById(R.id.player_channel_logo);
        mContentTitle = (TextView) findViewById(R.id.player_title_name);
        vRecIndicator = (ImageView) findViewById(R.id.player_icon_recordings);
        // The resource gives minutes; for example a value of 90 becomes 90 * 60 * 1000 = 5,400,000
        // ms.
        mIdleWatcherTimout = Long.valueOf(getResources().getInteger(R.integer.behavior_idleWatcherTime)) * 60 * 1000;

        // Consumes every touch on the seek bar wrapper view.
        mPlayerSeekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });
        mPlayerSeekbar.setVisibility(View.GONE);

        // Subtitle layout assumes 15 lines on 80% of the screen height, with the font at 80% of a
        // line. For a 1080 px high display: 1080 * 0.8 / 15 = 57.6, so the line is 57 px and the
        // font 46 px.
        int nMaxLines = 15;

        int nFontSize = (int) (mDisplayHeight * 0.8 / nMaxLines * 0.8);
        int nHeight = (int) (mDisplayHeight * 0.8 / nMaxLines);

        mSubTitle.setTextSize(nFontSize);
        mMessage.setTextSize(nFontSize);

        if (mDisplayDensity > 0) {
            mSubTitle.setDensity(mDisplayDensity);
            mMessage.setDensity(mDisplayDensity);
        }

        mSubTitle.setText(null);

        String logText = String.format("FontSize: %d, lineHeight: %d, dm.density: %f", nFontSize, nHeight, mDisplayDensity);
        DebugLog.v(TAG, logText);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The channel key drives channel switching, the lock check and the program info shown in
        // the title.
        mLastChannelKey = PlayerSupport.getLastMovieEntity().channelKey;
        mChannelLogo.setVisibility(View.GONE);
        mContentTitle.setVisibility(View.GONE);
        updateProgramInfo(PlayerSupport.getLastMovieEntity());

        vNoStreamInfo = (TextView) findViewById(R.id.player_no_stream_info);
        vLockedLayout = (ViewGroup) findViewById(R.id.player_locked_layout);
        vCurtain = (ViewGroup) findViewById(R.id.player_curtain);
        vUnlockBtn = (TextView) findViewById(R.id.player_unlock_btn);
        vUnlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performUnlockOperation();
            }
        });

        vChannelDown = (ImageButton) findViewById(R.id.player_channel_down);
        vChannelUp = (ImageButton) findViewById(R.id.player_channel_up);
        // VOD hides the channel buttons but keeps their space with INVISIBLE.
        if (isServiceTypeVod()) {
            vChannelUp.setVisibility(View.INVISIBLE); // VOD, zobrazuj prazdnou mezeru
            vChannelDown.setVisibility(View.INVISIBLE);
        } else {
            vChannelDown.setVisibility(View.VISIBLE);
            vChannelDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchChannelDown();
                }
            });
            vChannelUp.setVisibility(View.VISIBLE);
            vChannelUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchChannelUp();
                }
            });
        }

        vShareBtn = (ImageView) findViewById(R.id.player_share_btn);
        vShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareContent();
            }
        });

        vChannelListBtn = (LinearLayout) findViewById(R.id.player_channel_lists);
        vRecBtn = (CheckBox) findViewById(R.id.player_rec_btn);
        vBookmarkBtn = (CheckBox) findViewById(R.id.player_bookmark_btn);
        // Anonymous users get no bookmarks, recordings or channel lists; the first two stay
        // INVISIBLE to keep the layout.
        if (SL.get(this, AppSettingsService.class).isAnonymUser()) {
            vBookmarkBtn.setVisibility(View.INVISIBLE); // anon, zobraz prazdny prostor
            vRecBtn.setVisibility(View.INVISIBLE); // anon, zobraz prazdny prostor
            vChannelListBtn.setVisibility(View.GONE);
        } else {
            vBookmarkBtn.setVisibility(View.VISIBLE);
            vBookmarkBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Skips programmatic changes made through setBookmarkChecked and runs only
                    // while an entity is known; the choice is logged as an analytics event and
                    // sent to the service.
                    if (!vBtnNoFire && PlayerSupport.getLastMovieEntity() != null) {
                        DebugLog.d(TAG + "$vBookmarkBtn.setOnCheckedChangeListener() - " + isChecked);
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("type", PlayerSupport.getLastMovieEntity().type);
                        if (isChecked) {
                            FlurryHelper.logEvent("player-bookmark-on", flurryParams);
                            getService().addNewBookmark(PlayerSupport.getLastMovieEntity());
                        } else {
                            FlurryHelper.logEvent("player-bookmark-off", flurryParams);
                            getService().removeBookmark(PlayerSupport.getLastMovieEntity(), false);
                        }
                    }
                }
            });
            // VOD has no channel lists and cannot be recorded.
            if (PlayerSupport.getLastMovieEntity().isVod()) {
                vChannelListBtn.setVisibility(View.GONE);
                vRecBtn.setVisibility(View.INVISIBLE);
            } else {
                vChannelListBtn.setVisibility(View.VISIBLE);
                vChannelListBtnValue = (TextView) findViewById(R.id.player_channel_list_value);
                initChannelList();
                vRecBtn.setVisibility(View.VISIBLE);
                vRecBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        recordingChanged(isChecked, PlayerSupport.getLastMovieEntity());
                    }
                });
            }
        }

        vAspectRatioBtn = (LinearLayout) findViewById(R.id.player_aspect_ratio);
        // The aspect button only exists for players that accept an aspect change.
        if (PlayerFactory.isPlayerCapable(IPlayer.Capability.ASPECT_CHANGE)) {
            vAspectRatioBtnValue = (TextView) findViewById(R.id.player_aspect_ratio_value);
            initAspectRatioBtn();
        } else {
            vAspectRatioBtn.setVisibility(View.GONE);
        }

        vVideoTracksBtn = (LinearLayout) findViewById(R.id.player_video_tracks);
        vVideoTracksBtnValue = (TextView) findViewById(R.id.player_video_tracks_value);

        vPlayerVolumeLayout = (PlayerVolume) findViewById(R.id.player_volume_layout);
        // The slider mirrors the music stream volume, and every change is applied at once;
        // bIsSeekingVolume keeps the controls visible and blocks swipes while it is dragged.
        vPlayerVolumeLayout.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        vPlayerVolumeLayout.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        vPlayerVolumeLayout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                bIsSeekingVolume = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bIsSeekingVolume = false;
            }
        });

        vOriantationLockBtn = (ImageButton) findViewById(R.id.player_orientation_lock);
        if (PlayerFactory.isPlayerCapable(IPlayer.Capability.PORTRAIT_ORIENTATION)) {
            vOriantationLockBtn.setVisibility(View.VISIBLE);
            vOriantationLockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag records the current icon. With no tag or the locked icon, a click
                    // switches to free sensor rotation; otherwise it locks the current
                    // orientation, so the first click always locks.
                    if (v.getTag() != null && !v.getTag().equals(R.drawable.icon_player_rotation_lock)) {
                        ((ImageButton) v).setImageResource(R.drawable.icon_player_rotation_lock);
                        v.setTag(R.drawable.icon_player_rotation_lock);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        ((ImageButton) v).setImageResource(R.drawable.icon_player_rotation_locked);
                        v.setTag(R.drawable.icon_player_rotation_locked);
                        if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    }
                }
            });
        } else {
            vOriantationLockBtn.setVisibility(View.INVISIBLE);
        }

        // The remote button only appears when there is at least one set-top box account to send
        // content to.
        List<StbAccount> stbs = SL.get(this, ServerApiService.class).getStbsForRemote(this);
        vRemoteBtn = (ImageButton) findViewById(R.id.player_remote);
        if (stbs.size() > 0) {
            vRemoteBtn.setVisibility(View.VISIBLE);
            vRemoteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoteActions(v);
                }
            });
        } else {
            vRemoteBtn.setVisibility(View.INVISIBLE);
        }

        vPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mPlayer != null) {
                        // Toggles pause. Playing keeps the screen on, and pausing saves the resume
                        // position and lets the screen turn off.
                        if (bIsPaused == true) {
                            bIsPaused = false;
                            mPlayer.resume();
                            vPauseBtn.setImageResource(R.drawable.icon_remote_pause);

                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            bIsPaused = true;
                            mPlayer.pause();
                            updateResumePosition();

                            vPauseBtn.setImageResource(R.drawable.icon_remote_play);

                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "Error in pause: " + e.getMessage());
                }
            }
        });

        localBM = LocalBroadcastManager.getInstance(this);

        // On devices without a hardware menu key, the controls appear whenever the system UI
        // becomes visible again (visibility 0), so the navigation bar and controls show together.
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            // show controls when system UI is shown
            View rootView = this.getWindow().getDecorView();
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == 0) {
                        // system UI shown
                        showMediaController();
                    }
                }
            });
        }
        // Navigation starts hidden for full-screen playback.
        ShowOrHideNav(true);

        // Sizes the surface from the display size, since no video size is known yet.
        setSurfaceDimensions();

        ContentLoaders contentLoader = new ContentLoaders(this, this);
        // Channel numbers are loaded only for signed-in users; forceLoad runs only on a first
        // creation without data, while a recreated activity reuses the loader result.
        if (!SL.get(this, AppSettingsService.class).isAnonymUser()) {
            Loader<Object> l = getSupportLoaderManager().initLoader(R.id.loader_channel_numbers, null, contentLoader);
            if (savedInstanceState == null && mChannelListsNumbers == null) {
                l.forceLoad();
            }
        }

        mGestureDetector = new GestureDetectorCompat(this, new MyGestureListener());
        // Shows swipe hints after 2000 ms: live TV gets the channel-switch hint, and timeshift
        // also gets the seek hint.
        if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
            showGuide(GuidePlayerSwipeChannelSwitch.class.getName(), 2000);
        } else if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(PlayerSupport.getLastServiceType())) {
            showGuide(GuidePlayerSwipeChannelSwitch.class.getName(), 2000);
            showGuide(GuidePlayerSwipeSeek.class.getName(), 2000);
        }
        // Starts the wait for the stream info; the broadcast receiver, rRestoreInstance and
        // onPause remove it.
        mHandler.postDelayed(rTimeout, intTimeout); // 60 s - intTimeout is defined on top

        DebugLog.d(TAG, "onCreate() - initialization done");

    }

    @Override
    public void onLoadGroupFinished(Loader<Object> loader, Object data) {
        if (this == null) {
            return;
        }
        switch (loader.getId()) {
            case R.id.loader_channel_numbers:
                DebugLog.d("TVFragment.onLoadFinished(loader_channel_numbers)");
                // Stored for getNeighboringChannelKeyUser and the channel list picker; without it,
                // signed-in users can only replay the current channel.
                mChannelListsNumbers = (ChannelListsNumbers) data;
                if (mChannelListsNumbers != null) {
                    mChannelListsNumbers.clearDvbChannels(this);
                }
                break;
        }
    }

    @Override
    public void onLoaderGroupReset(Loader<Object> loader) {
    }

    private void switchToPrevProgram() {
        // Looks up the program before the current one on the same channel. It is offered as
        // timeshift only when the feature is on, the program is still stored and has started,
        // timeshift is allowed for both channel and program, and the channel has a live source;
        // otherwise the swipe does nothing.
        MovieEntity prevProgram = SL.get(this, DbService.class)
                .getNearbyProgram(mLastChannelKey, PlayerSupport.getLastMovieEntity().startTimestamp, false);
        if (prevProgram != null) {
            Channel channelInfo = SL.get(this, ChannelInfoService.class).getChannel(prevProgram.channelKey);
            boolean isTimeshiftEnabled = SL.get(this, SectionsConfigService.class)
                    .isFeatureEnabled("feature.playable_timeshift");
            if (isTimeshiftEnabled && MovieEntity.isStillStored(channelInfo, prevProgram.startTimestamp.longValue())
                    && prevProgram.startTimestamp < System.currentTimeMillis() && channelInfo.timeShiftEnabled
                    && prevProgram.timeShiftEnabled && channelInfo.liveTvSource != null) {
                showToTimeshiftDialog(SwitchProgram.PREVIOUS_PROGRAM, prevProgram);
            }
        }
    }

    private void switchToNextProgram() {
        // A next program that is airing now is offered as live; any other is offered as timeshift
        // under the same checks as the previous program, except for the feature flag.
        MovieEntity nextProgram = SL.get(this, DbService.class)
                .getNearbyProgram(mLastChannelKey, PlayerSupport.getLastMovieEntity().startTimestamp, true);
        if (nextProgram != null) {
            if (nextProgram.isPlayingTVProgram()) {
                showSwitchToLiveDialog(nextProgram.channelKey);
            } else {
                Channel channelInfo = SL.get(this, ChannelInfoService.class).getChannel(nextProgram.channelKey);
                if (MovieEntity.isStillStored(channelInfo, nextProgram.startTimestamp.longValue())
                        && nextProgram.startTimestamp < System.currentTimeMillis() && channelInfo.timeShiftEnabled
                        && nextProgram.timeShiftEnabled && channelInfo.liveTvSource != null) {
                    showToTimeshiftDialog(SwitchProgram.NEXT_PROGRAM, nextProgram);
                }
            }
        }
    }

    private void showToTimeshiftDialog(final SwitchProgram switchProgram, final MovieEntity movieEntity) {
        // The listener is set after the dialog is shown; cancelling does nothing and playback goes
        // on.
        ConfirmDialog confirmDialog = ConfirmDialog.showMessage(getSupportFragmentManager(),
                getResources().getString(R.string.player_switch_to_timeshift_message));

        confirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onDialogConfirm() {
                if (SwitchProgram.NEXT_PROGRAM.equals(switchProgram)) {
                    goToNextProgram(movieEntity);
                } else {
                    goToPreviousProgram(movieEntity);
                }
            }

            @Override
            public void onDialogCancel() {

            }
        });
    }

    private void goToPreviousProgram(MovieEntity movieEntity) {
        // The previous program always becomes timeshift. For the next program, playVideoTimeshift
        // sets the service type only after a stream URI is returned.
        initStartOverlap(movieEntity);
        PlayerSupport.setsLastMovieEntity(movieEntity);
        PlayerSupport.setLastServiceType(MovieEntity.SERVICE_TYPE_TIMESHIFT_TV);
        updateProgramInfo(movieEntity);
        playVideoTimeshift(movieEntity);
    }

    private void goToNextProgram(MovieEntity movieEntity) {
        initStartOverlap(movieEntity);
        PlayerSupport.setsLastMovieEntity(movieEntity);
        updateProgramInfo(movieEntity);
        playVideoTimeshift(movieEntity);
    }

    /**
     * Sets both the start time and the overlap to the channel's EPG start overlap, so the new
     * stream starts where the program begins; a null entity or unknown channel leaves both
     * unchanged.
     */
    private void initStartOverlap(final MovieEntity movieEntity) {
        if (movieEntity != null) {
            Channel channel = SL.get(this, ChannelInfoService.class).getChannel(movieEntity.channelKey);
            if (channel != null) {
                mStartTime = channel.epgStartOverlap;
                mStartOverlap = channel.epgStartOverlap;
            }
        }
    }

    @Override
    public void onDialogConfirm() {	}

    @Override
    public void onDialogCancel() {
    }

    //define handler for events
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler serializes controller show and hide, the UI refresh loop, the idle
            // watcher and the screen-on resume retries.
            if (msg.what == MSG_SHOW_CONTROLLER) {
                showMediaControllerImpl();
            } else if (msg.what == MSG_HIDE_CONTROLLER) {
                hideControllerImpl();
            } else if (msg.what == MSG_UPDATE_UI) {
                // Drops any queued refresh first, so only one refresh loop runs even when
                // showMediaControllerImpl starts another.
                mHandler.removeMessages(MSG_UPDATE_UI);
                if (mIsStop) {
                    hideControllerImpl();
                } else if (bIsSeeking) {
                    // While the user drags, the bar is left alone; the loop checks again after
                    // 1000 ms.
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, SEEK_UPDATE_PERIOD * 2);
                } else {

                    // check if program has just finished and if so, load new one
                    MovieEntity currentEntity = PlayerSupport.getLastMovieEntity();
                    // When a live EPG program has ended, the program now playing on the channel
                    // replaces it, so the title follows the schedule.
                    if (currentEntity != null && currentEntity.isEpg() && currentEntity.endTimestamp != null
                            && currentEntity.endTimestamp < System.currentTimeMillis()
                            && MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
                        MovieEntity newEntity = SL.get(PlayerActivity.this, DbService.class).getCurrentlyPlayingProgram(mLastChannelKey);
                        if (newEntity != null) {
                            PlayerSupport.setsLastMovieEntity(newEntity);
                            updateProgramInfo(newEntity);
                        }
                    }

                    // Hides the controls once 4 whole seconds have passed since the last touch,
                    // unless paused, changing volume or in the menu. A hide ends the loop because
                    // nothing is re-posted; for example 3999 ms gives 3 and keeps the controls,
                    // 4000 ms gives 4 and hides them.
                    if (((System.currentTimeMillis() - mLastUpdateTime) / 1000 >= 4)
                            && (!bIsPaused) && (!bIsSeekingVolume) && (!isMenuOpened())) {
                        hideControllerImpl();
                    } else {
                        if (mDuration > 0 && !bIsPaused && mPlayer != null) {

                            int pos = mPlayer.getCurrentPosition();
                            // A position past the duration gets the offset pos - overlap computed
                            // once, and that offset is then subtracted. With duration 3,600,000,
                            // overlap 300,000 and pos 3,900,000 the offset is 3,600,000 and mPos
                            // is 300,000; a later pos of 3,960,000 gives 360,000.
                            if (pos > mDuration) {
                                if (0 == mBugPos) {
                                    mBugPos = (int) (pos - mStartOverlap);
                                }

                                mPos = pos - mBugPos;

                            } else {
                                mPos = pos;
                            }
                            // The seek bar works in seconds.
                            mPlayerSeekbar.setProgress(mPos / 1000, true);
                            DateTimeUtil.formatElapsedTimeIncludingHour(mPos / 1000);
                        } else if (mPlayer != null && !bIsPaused
                                && MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(PlayerSupport.getLastServiceType())
                                && PlayerFactory.isPlayerCapable(IPlayer.Capability.LIVE_STARTOVER)) {
                            // In start-over the bar shows seconds elapsed since the player's
                            // minimum position.
                            mPos = (int) (Math.abs(mPlayer.getMinPosition() - mPlayer.getCurrentPosition()) / 1000);
                            mPlayerSeekbar.setProgress(mPos, true);
                        }

                        // Keeps the loop alive with a refresh every 1000 ms while the controls
                        // stay visible.
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, SEEK_UPDATE_PERIOD * 2);

                    }
                }
            } else if (msg.what == MSG_IDLE_WATCHER_TIMEOUT) {
                // The idle warning is not shown over a visible resume dialog; when it is shown,
                // playback stops after 30 more seconds unless a touch resets the watcher.
                if ((getResumeDialog() == null) || !getResumeDialog().getDialog().isShowing()) {
                    idleWatcherDlg = showMessage(getString(R.string.idle_watcher_message_text,
                            String.valueOf(getResources().getInteger(R.integer.behavior_idleWatcherTime))), false);
                    mHandler.sendEmptyMessageDelayed(MSG_IDLE_WATCHER_CLOSE_TIMEOUT, IDLE_WATCHER_CANCEL_TIME_S);
                }
            } else if (msg.what == MSG_IDLE_WATCHER_CLOSE_TIMEOUT) {
                // Nobody reacted to the idle warning, so playback stops and the activity finishes.
                playStop();
            } else if (msg.what == MSG_RESUME_AFTER_SCREEN_ON) {
                resumePlayback();
            }
        }
    };

    // connection type change
    //------------------------------------------------------------------------
    private final Handler.Callback connectionTypeChangedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Registered in onResume and removed in onPause. The field blocks a second dialog;
            // while it is open playback is paused. Confirm resumes a prepared player or restarts
            // the stream, and cancel closes the player. Returns false in every case.
            if (msg.what == R.id.message_connection_change) {
                if (connectionTypeChangeFragmentDialog == null) {
                    bIsPaused = true;
                    connectionTypeChangeFragmentDialog = (ConnectionTypeChangeFragmentDialog) ConnectionTypeChangeFragmentDialog.showMessage(getSupportFragmentManager(),
                            null, R.id.message_connection_change);
                    connectionTypeChangeFragmentDialog.setConfirmDialogListener(new ConnectionTypeChangeFragmentDialog.ConfirmDialogListener() {
                        @Override
                        public void onDialogConfirm() {
                            bIsPaused = false;
                            if (getResumeDialog() != null) {
                                getResumeDialog().dismiss();
                            }

                            if ((mPlayer != null) && bIsVideoPrepared) {
                                mPlayer.resume();
                                vPauseBtn.setImageResource(R.drawable.icon_remote_pause);
                            } else {
                                playVideo(mVideoURL);
                            }
                            connectionTypeChangeFragmentDialog = null;
                        }

                        @Override
                        public void onDialogCancel() {
                            finish();
                        }
                    });

                    // Only a prepared player is paused here; bIsPaused already keeps the other
                    // paths from resuming.
                    if (bIsVideoPrepared) {
                        mPlayer.pause();
                    }
                }
            }
            return false;
        }
    };



    private final Handler.Callback parentalControlLockChanged = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == R.id.message_parental_control_lock_changed) {
                // When the parental lock is released, switchChannel plays the channel again;
                // mDirection is normally CURRENT here, so the same channel is retried.
                if (!SL.get(PlayerActivity.this, AppSettingsService.class).isParentalLockLocked()) {
                    // parental lock released, switch to the channel
                    switchChannel();
                }
            }
            return false;
        }
    };

    private final Runnable rRestoreInstance = new Runnable() {
        @Override
        public void run() {
            // After a restore, waits for the surface by checking again every second.
            // handleIntentInfo(true) keeps the restored fields and only parses the port, then the
            // resume dialog offers to go on from the saved position.
            if (bIsSurfaceCreated) {
                mLayoutLoading.setVisibility(View.GONE);
                mHandler.removeCallbacks(rTimeout);

                handleIntentInfo(true);
                showResumeDlg();
            } else {
                mHandler.postDelayed(rRestoreInstance, 1000);
            }
        }
    };

    /**
     * Posted 60 s after buffering starts and removed when buffering ends, so only buffering that
     * lasts too long reports a broken network.
     */
    private final Runnable rNetworkBroken = new Runnable() {
        @Override
        public void run() {
            networkBroken();
        }
    };



    private final Runnable rUpdateTimeTask = new Runnable() {
        @Override
        public void run() {

            // Every 30 s, saves the resume position of content with a known duration while it
            // plays and is not at its end. Re-posts itself while a player exists and the activity
            // is not finishing; onPause and playback completion remove it.
            if ((mPlayer != null) && PlayerActivity.this != null && !isFinishing()) {
                if (!mIsStop && !bIsPaused && (mDuration > 0) && (mPlayer.getCurrentPosition() != mDuration)) {
                    DebugLog.v(TAG, "regular resume position update");
                    updateResumePosition();
                }
                mHandler.postDelayed(this, 30000);
            }

        }
    };

    public final Runnable rShowFirstFrame = new Runnable() {
        @Override
        public void run() {
            // Posted 400 ms after rendering starts on a paused stream: resumes briefly so the
            // first frame is drawn, pauses again, and restores the volume that was muted for it.
            if (mPlayer != null && bIsVideoPrepared && PlayerActivity.this != null && !isFinishing()) {
                mPlayer.resume();

                if (bIsPaused == true) {
                    mPlayer.pause();
                }

                if (mVolume > 0)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            mVolume, 0);
            }
        }
    };

    private final Runnable rTimeout = new Runnable() {
        @Override
        public void run() {

            // No stream info arrived in time: stops listening and shows a message whose dismissal
            // stops the player.
            localBM.unregisterReceiver(videoReceiver);
            showMessage("Failed to receiving data within time limit.", true);

        }
    };

    // onResume
    //------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.v(TAG, "onResume");

        // Both global listeners are removed again in onPause.
        SL.get(this, GlobalHandlerService.class).addListener(R.id.message_connection_change, connectionTypeChangedCallback);
        SL.get(this, GlobalHandlerService.class).addListener(R.id.message_parental_control_lock_changed, parentalControlLockChanged);

        // Without a connection only the network error is shown; the rest of the resume work is
        // skipped.
        if (!ConnectivityChangeReceiver.isConnectionAvailable(this)) {
            networkBroken();
        } else {
            clearNetworkBrokenDlg(true);

            // Removes before posting so only one periodic save task is ever queued.
            mHandler.removeCallbacks(rUpdateTimeTask);  // just for sure
            mHandler.postDelayed(rUpdateTimeTask, 30000);

            // A first resume after creation and a return from onStop (flag set in onRestart) take
            // different paths.
            if (!mActivityRestartFlag) {
                boolean bScreenOn = pm.isScreenOn(); // PowerManager.isScreenOn();
                boolean bLocked = km.inKeyguardRestrictedInputMode();

                // Screen off or keyguard up: handleEventRestart either asks to resume or calls
                // resumePlayback, which retries until the screen is usable.
                if (!bScreenOn || bLocked) {
                    DebugLog.v(TAG, "SCREEN NOT ON");
                    handleEventRestart();
                } else {
                    // Resumes directly only after a pause without a stop, and only when no resume
                    // dialog is waiting for an answer.
                    if (mPlayer != null && !bAppStopped) {
                        if ((getResumeDialog() == null) || (getResumeDialog() != null && !getResumeDialog().getDialog().isShowing())) {
                            resumePlayback();
                        }
                    }
                }
            } else {
                handleEventRestart();
            }

            mActivityRestartFlag = false;
            bNetworkBroken = false;

            // Restarts the idle watcher and shows the controls on every resume with a connection.
            idleWatcherTouch();
            showMediaController();

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // A high-performance Wi-Fi lock is taken on each resume and released in onPause,
                // so streaming is not throttled while the player is in front.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WIFI_MODE_FULL_HIGH_PERF");
                wifiLock.acquire();
            }
        }
    }

    // onRestoreInstanceState
    //------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores what onSaveInstanceState stored under the same keys; startTime then holds the
        // position at save time, so playback can go on from there.
        super.onRestoreInstanceState(savedInstanceState);

        DebugLog.d(TAG, "onRestoreInstanceState");

        if (savedInstanceState != null) {
            mStartTime = savedInstanceState.getLong("startTime");
            bIsPaused = savedInstanceState.getBoolean("isPaused");
            mDeviceID = savedInstanceState.getString("deviceId");
            encryption = (StreamSource.Encryption) savedInstanceState.getSerializable("encryption");
            bBitrate = savedInstanceState.getBoolean("showBitrate");
            mVideoURL = savedInstanceState.getString("fileName");
            mStartOverlap = savedInstanceState.getLong("overlapTime");
            mIdleWatcherTimout = savedInstanceState.getLong("idleWatcherTimeout");
            mScaleMode = (VideoScaleMode) savedInstanceState.getSerializable("videoScaleMode");
            mAspectMode = (AspectRatioMode) savedInstanceState.getSerializable("aspectRatioMode");

            // Brings the pause icon and keep-screen-on flag in line with the restored paused
            // state.
            if (bIsPaused) {
                vPauseBtn.setImageResource(R.drawable.icon_remote_play);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                vPauseBtn.setImageResource(R.drawable.icon_remote_pause);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            mHandler.postDelayed(rRestoreInstance, 1000); // now video restore will not start instantly but wait for next surfaceCreated to happen
        }
    }

    // onConfigurationChanged
    //------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.d(TAG, "onConfigurationChanged()");
        loadDisplaySize(); // reload display size to reflect size change due to rotation
        setSurfaceDimensions();
        super.onConfigurationChanged(newConfig);
    }

    // onSaveInstanceState
    //------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        DebugLog.d(TAG, "onSaveInstanceState");

        // A position is saved only for content with a known duration; for live the startTime key
        // is missing and Bundle.getLong returns 0 on restore.
        if (mPlayer != null) {
            if (mDuration > 0) {
                savedInstanceState.putLong("startTime", mPlayer.getCurrentPosition());
            }
        }

        savedInstanceState.putBoolean("isPaused", bIsPaused);
        savedInstanceState.putString("deviceId", mDeviceID);
        savedInstanceState.putSerializable("encryption", encryption);
        savedInstanceState.putBoolean("showBitrate", bBitrate);
        savedInstanceState.putString("fileName", mVideoURL);
        savedInstanceState.putLong("overlapTime", mStartOverlap);
        savedInstanceState.putLong("idleWatcherTimeout", mIdleWatcherTimout);
        savedInstanceState.putSerializable("videoScaleMode", mScaleMode);
        savedInstanceState.putSerializable("aspectRatioMode", mAspectMode);
    }

    // onStart
    //------------------------------------------------------------------------
    @Override
    protected void onStart() {
        DebugLog.v(TAG, "onStart");

        super.onStart();

        // Binds the update service used to upload resume positions; onStop unbinds it.
        mUpdateServiceConnection.bind(this);

        // The connectivity receiver is enabled here and disabled again in onPause.
        ConnectivityChangeReceiver.enable(this, true);
    }

    // onPause
    //------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.v(TAG, "onPause");

        if (mPlayer != null) {
            if (vPlayerVolumeLayout.getVisibility() == View.GONE) {
            }
            // Only a prepared player is paused; the resume position is saved in any case so the
            // periodic task can stop.
            if (bIsVideoPrepared) {
                mPlayer.pause();
            }
            updateResumePosition();
            DebugLog.v(TAG, "Player pause due to activity pause, flag not set");
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
        }

        // Removes every pending delayed task so none of them run while the activity is in the
        // background.
        mHandler.removeMessages(MSG_RESUME_AFTER_SCREEN_ON);
        mHandler.removeCallbacks(rTimeout);

        mHandler.removeCallbacks(rNetworkBroken);

        mHandler.removeCallbacks(rUpdateTimeTask);

        SL.get(this, GlobalHandlerService.class).removeListener(R.id.message_connection_change, connectionTypeChangedCallback);
        SL.get(this, GlobalHandlerService.class).removeListener(R.id.message_parental_control_lock_changed, parentalControlLockChanged);

        // Marks a pause without a stop; if onResume follows directly, it resumes the player.
        bAppStopped = false;
        showAudioWarningMsg(false);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ConnectivityChangeReceiver.enable(this, false);
    }

    // onStop
    //------------------------------------------------------------------------
    @Override
    protected void onStop() {
        DebugLog.v(TAG, "onStop");
        // Clears the surface flag, dismisses the idle dialog and marks the activity as stopped
        // before the service is unbound.
        HandleEventStop();
        super.onStop();
        mUpdateServiceConnection.unbind(this);

        // no stream URL received yet - close the player
        if (mVideoURL.length() == 0) {
            // Leaving before any stream info arrived closes the player instead of keeping an empty
            // screen.
            finish();
        }
        mPeopleMeter.close();
        if (mPlayLiveTask != null) {
            // Cancels a live stream lookup still running, so its result cannot start playback in
            // the background.
            mPlayLiveTask.cancel(true);
        }
        mDirection = Direction.CURRENT;
    }

    // onDestroy
    //------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.v(TAG, "onDestroy");
        // Removes every pending runnable and message so none touches the destroyed views.
        mHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            // Players that allow control from several threads are stopped on a background thread
            // so the stop does not block the main thread; others are stopped here.
            if (!mPlayer.hasCapability(IPlayer.Capability.MULTI_THREAD_CONTROLS)) {
                mPlayer.stop();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.v(TAG, "Stopping player");
                        mPlayer.stop();
                        mPlayer = null;
                        DebugLog.v(TAG, "Player stopped");
                    }
                }).start();
            }
        }

        if (mRemote != null) {
            mRemote.stopRemote();
            mRemote = null;
        }

        // Unregisters the stream-info receiver registered in surfaceCreated or onNewIntent.
        localBM.unregisterReceiver(videoReceiver);
    }

    /**
     * Turns flings into seeks, program changes and channel changes. Distances are in pixels and
     * velocities in pixels per second.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector keep tracking the gesture, so onFling can
            // be called.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are ignored while the seek bar or the volume slider is being dragged.
            if (bIsSeeking || bIsSeekingVolume) {
                return false;
            }
            try {

                // The larger movement decides the axis. For example 300 px up and 50 px sideways
                // is vertical; it then needs more than 120 px and more than 200 px/s along that
                // axis. Exceptions from the handlers are swallowed and the event still counts as
                // used.
                if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {

                    // FLING DOWN -> UP
                    if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        flingDownToUp();
                    }
                    // FLING UP -> DOWN
                    else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        flingUpToDown();
                    }

                } else {

                    // FLING RIGHT -> LEFT
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        flingRightToLeft();

                    }
                    // FLING LEFT -> RIGHT
                    else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        flingLeftToRight();
                    }
                }

            } catch (Exception e) {
                // nothing
            }
            return true;
        }

        private void flingLeftToRight() {
            // Goes back 60 s. On live, an unlocked channel is offered the previous program
            // instead. Elsewhere the bar moves back; going below 0 clamps VOD to 0 and offers the
            // previous program otherwise. For example progress 45 gives -15, so VOD goes to 0.
            int newPosition = mPlayerSeekbar.getProgress() - SWIPE_SEEK_DURATION;
            if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
                MovieEntity movieEntity = PlayerSupport.getLastMovieEntity();
                Channel channel = SL.get(PlayerActivity.this, ChannelInfoService.class).getChannel(movieEntity.channelKey);
                boolean isLocked = SL.get(PlayerActivity.this, AppSettingsService.class).isParentalLockLocked()
                        && channel.parentalControl;
                if (!isLocked) {
                    switchToPrevProgram();
                }
            } else if (newPosition >= 0) {
                mPlayerSeekbar.setProgress(newPosition, false);
            } else {
                if (isServiceTypeVod()) {
                    mPlayerSeekbar.setProgress(0, false);
                } else {
                    switchToPrevProgram();
                }
            }
        }

        private void flingRightToLeft() {
            // Goes forward 60 s, but not on live. At or past the end, VOD clamps to the maximum
            // and others offer the next program. For example max 3600 and progress 3560 gives
            // 3620, past the end.
            if (!MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
                int newPosition = mPlayerSeekbar.getProgress() + SWIPE_SEEK_DURATION;
                if (newPosition < mPlayerSeekbar.getMax()) {
                    mPlayerSeekbar.setProgress(newPosition, false);
                } else {
                    if (isServiceTypeVod()) {
                        mPlayerSeekbar.setProgress(mPlayerSeekbar.getMax(), false);
                    } else {
                        switchToNextProgram();
                    }
                }
            }
        }

        private void flingUpToDown() {
            // A swipe down switches to the channel above and a swipe up to the one below; VOD
            // ignores both.
            if (!isServiceTypeVod()) {
                switchChannelUp();
            }
        }

        private void flingDownToUp() {
            if (!isServiceTypeVod()) {
                switchChannelDown();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every finger lift restarts the auto-hide countdown, even when a child view consumes the
        // touch. The gesture detector also sees every event before normal dispatch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                resetLastUpdateTime();
                break;
        }
        mGestureDetector.onTouchEvent(ev);

        // Be sure to call the superclass implementation
        return super.dispatchTouchEvent(ev);
    }

    // onNewIntent
    //------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        // A new playback request reuses this activity: the URL is cleared and the receiver listens
        // for the new request id. The old player is stopped and the timeout restarts.
        super.onNewIntent(intent);
        DebugLog.v(TAG, "onNewIntent");
        setIntent(intent);
        mLayoutLoading.setVisibility(View.VISIBLE);
        mVideoURL = "";
        localBM.unregisterReceiver(videoReceiver);
        String playVideoUID = getIntent().getExtras().getString("playVideoUID");
        IntentFilter filter = new IntentFilter("com.mmi.VideoInfo" + playVideoUID);
        localBM.registerReceiver(videoReceiver, filter);
        if (mPlayer != null) {
            bIsPaused = false;
            // Clearing the prepared flag keeps later events from the stopped player from resuming
            // it.
            bIsVideoPrepared = false;
            mPlayer.stop();
            mPlayer = null;
        }
        mHandler.postDelayed(rTimeout, intTimeout); //1minute
    }

    // onRestart
    //------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.v(TAG, "onRestart");
        // Tells the next onResume that it follows a stop, so it goes through handleEventRestart.
        mActivityRestartFlag = true;
    }

    // onTouchEvent
    //------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isFinishing()) {
            // Touches no view consumed restart the idle watcher. A lift hides the controls only
            // when paused with them visible, and shows them otherwise; while playing they hide on
            // their own later.
            idleWatcherTouch();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (bIsPaused && mPlayerControlsLayout.getVisibility() == View.VISIBLE) {
                    hideController();
                } else {
                    showMediaController();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    // onKeyDown
    //------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys move the slider by one step, and its listener sets the stream volume; the
        // key event is still passed to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            vPlayerVolumeLayout.setProgress(audioVolume + 1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            vPlayerVolumeLayout.setProgress(audioVolume - 1);
        }
        return super.onKeyDown(keyCode, event);
    }

    // handleIntentInfo
    //------------------------------------------------------------------------
    private void handleIntentInfo(boolean bHaveData) {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // With bHaveData false all playback parameters come from the current intent extras; with
        // true the restored fields are kept.
        if (!bHaveData) {
            mStartTime = bundle.getLong("startTime");
            mDeviceID = bundle.getString("deviceId");
            encryption = (StreamSource.Encryption) bundle.getSerializable("encryption");
            bBitrate = bundle.getBoolean("showBitrate");
            mStartOverlap = bundle.getLong("overlapTime");

            mVideoURL = bundle.getString("fileName");
            DebugLog.v(TAG, "VIDEO URL : " + mVideoURL);
            DebugLog.d(TAG, "START TIME: " + mStartTime);
            DebugLog.d(TAG, "OVERLAP   : " + mStartOverlap);
        }

        final String msc_r_port = "msc_r_port=";
        int nIndex = -1;
        if (mVideoURL != null) {
            // The port is everything after msc_r_port= up to the end of the URL; for example
            // "...&msc_r_port=7000" gives "7000". With no such parameter the default "6666" is
            // used.
            nIndex = mVideoURL.indexOf(msc_r_port);
        }
        if (nIndex != -1) {
            strPort = mVideoURL.substring(nIndex + msc_r_port.length());
        } else {
            strPort = "6666";
        }
    }

    // handleEventRestart
    //------------------------------------------------------------------------
    private void handleEventRestart() {
        DebugLog.d(TAG, "handleEventRestart()");
        // Without a URL nothing happens. Content with no known duration and no start time resumes
        // directly; anything with a position asks first.
        if (mVideoURL.length() > 0) {
            if (mDuration <= 0 && mStartTime == 0) {
                resumePlayback();
            } else {
                showResumeDlg();
            }
        }
    }

    // HandleEventStop
    //------------------------------------------------------------------------
    private void HandleEventStop() {
        DebugLog.v(TAG, "Player HandleEventStop");
        // The receiver will not start playback until the surface flag is set again.
        bIsSurfaceCreated = false;

        if (idleWatcherDlg != null) {
            idleWatcherDlg.dismiss();
            idleWatcherDlg = null;
        }

        bAppStopped = true;
    }

    // surfaceChanged
    //------------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
        DebugLog.i(TAG, "Surface Changed.  Format = " + format + ", w = " + w + ", h = " + h);
    }

    // surfaceCreated
    //------------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        DebugLog.i(TAG, "Surface Created");

        // With an existing player, some players restart the whole stream on a new surface; the
        // others get the new display. Live is then treated as unprepared with no pause button, and
        // other content asks whether to resume.
        if (mPlayer != null) {
            DebugLog.d(TAG, "PlayerActivity.surfaceCreated() - player exists");
            if (mPlayer.hasCapability(IPlayer.Capability.SURFACE_CREATION_PLAY_TRIGGER)) {
                playVideo(mVideoURL);
            } else {
                mPlayer.setDisplay(mSurfaceHolder);
                if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
                    bIsVideoPrepared = false;
                    vPauseBtn.setVisibility(View.INVISIBLE);
                    showMediaController();
                } else {
                    showResumeDlg();
                }
            }
        } else {
            // First surface: only now is the receiver registered, so stream info is handled only
            // once there is a surface to play on.
            bIsSurfaceCreated = true;

            String playVideoUID = getIntent().getExtras().getString("playVideoUID");
            IntentFilter filter = new IntentFilter("com.mmi.VideoInfo" + playVideoUID);

            localBM.registerReceiver(videoReceiver, filter);
            DebugLog.d(TAG, "surfaceCreated() - broadcasts sent");
        }

    }

    private final BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d(TAG, "videoReceiver.onReceive() - " + intent.toString());
            // Any broadcast ends the wait: loading view hidden and timeout removed. The intent
            // becomes the current one, so handleIntentInfo reads its extras.
            mLayoutLoading.setVisibility(View.GONE);
            setIntent(intent);
            mHandler.removeCallbacks(rTimeout);

            String msg = getIntent().getExtras().getString("message");
            // A null message means stream info. A start time away from the program start asks
            // first, otherwise playback starts; for example a start of 0, or one equal to an
            // overlap of 300,000, plays directly.
            if (msg == null) {
                if (bIsSurfaceCreated) {
                    handleIntentInfo(false);

                    if (mStartTime > 0 && mStartTime != mStartOverlap) {
                        showResumeDlg();
                    } else {
                        playVideo(mVideoURL);
                    }
                }
            } else {
                // Any message is an error that stops the player once dismissed; live without the
                // timeshift feature gets a fixed explanation instead of the server text.
                if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())
                        && !SL.get(context, SectionsConfigService.class).isFeatureEnabled("feature.playable_timeshift")) {
                    showMessage(getResources().getString(R.string.player_anon_no_timeshift_or_live_blocked), true);
                } else {
                    showMessage(msg, true);
                }
            }
        }
    };

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        DebugLog.i(TAG, "Surface Destroyed");
    }

    // onPrepared
    //------------------------------------------------------------------------
    @Override
    public void onPrepared() {
        DebugLog.d(TAG, "on prepared");
        // Reads the duration and seeks to the start position before marking the player prepared;
        // the periodic save timer restarts and the audience measurement gets the start time in
        // seconds.
        updateDurationAndSeek();
        bIsVideoPrepared = true;
        mHandler.removeCallbacks(rUpdateTimeTask);
        mHandler.postDelayed(rUpdateTimeTask, 30000);

        mPeopleMeter.play((int) ((long) mStartTime / 1000));
        DebugLog.d(TAG,"Play StartTime " + mStartTime);
        DebugLog.d(TAG,"mDuration is " + mDuration);

        // Respects a pause the user chose before preparation finished.
        if (bIsPaused == true && mPlayer != null) {
            mPlayer.pause();
        }
    }

    // onEvent
    //------------------------------------------------------------------------
    @Override
    public void onEvent(IPlayer.PlayerEvent evt) {
        DebugLog.d(TAG, System.currentTimeMillis() + " - " + evt.queryEvent().name());
        // Most events are handled and return at once. EVENT_START_RENDERING, and
        // EVENT_SET_VIDEO_SIZE for players that use it as a start, break out to the
        // rendering-start block at the end.
        switch (evt.queryEvent()) {
            case EVENT_SET_ASPECT: {
                IPlayer.AspectRatioChangedEvent event = (IPlayer.AspectRatioChangedEvent) evt;
                int aspectType = event.getAspectType();
                // Codes 1 to 4 map to fixed ratios; any other value is packed, so (21 << 16) | 9
                // gives 21:9.
                switch (aspectType) {
                    case 1:
                        m_nWidthOfAspectRatio = 1;
                        m_nHeightOfAspectRatio = 1;
                        break;
                    case 2:
                        m_nWidthOfAspectRatio = 4;
                        m_nHeightOfAspectRatio = 3;
                        break;
                    case 3:
                        m_nWidthOfAspectRatio = 16;
                        m_nHeightOfAspectRatio = 9;
                        break;
                    case 4:
                        m_nWidthOfAspectRatio = 2;
                        m_nHeightOfAspectRatio = 1;
                        break;
                    default:
                        // custom aspect: width in the upper, height in the lower 16 bits
                        m_nWidthOfAspectRatio = aspectType >> 16;
                        m_nHeightOfAspectRatio = (0xffff) & aspectType;
                        break;
                }
                DebugLog.v(TAG, "EVENT_SET_ASPECT " + m_nWidthOfAspectRatio + ":" + m_nHeightOfAspectRatio);
                // Re-lays out the surface for the new ratio.
                setSurfaceDimensions();
                return;
            }
            case EVENT_DRM_ERROR: {
                IPlayer.DRMErrorEvent st = (IPlayer.DRMErrorEvent) evt;
                // DRM errors are only logged here.
                DebugLog.e(TAG, "EVENT_DRM_ERROR" + st.getErrorCode());
                return;
            }
            case EVENT_SUBTITLE_UPDATE: {
                IPlayer.SubtitleInfoEvent subtitle = (IPlayer.SubtitleInfoEvent) evt;
                if (mShowCC == true) {
                    DebugLog.d("Subtitle: " + subtitle.getSubtitle());
                }
                return;
            }
            case EVENT_BUFFERING_START:
                DebugLog.v(TAG, "EVENT_BUFFERING_START");

                // Shows the spinner and reports a broken network if buffering has not ended after
                // 60 s.
                mWaitIcon.setVisibility(View.VISIBLE);
                mWaitIcon.invalidate();

                mHandler.postDelayed(rNetworkBroken, 60 * 1000);

                return;
            case EVENT_BUFFERING_END:
                DebugLog.v(TAG, "EVENT_BUFFERING_END");

                // Buffering ended, so the network dialog, spinner and curtain go away and the
                // broken-network report is removed.
                clearNetworkBrokenDlg(true);
                mWaitIcon.setVisibility(View.GONE);
                vCurtain.setVisibility(View.GONE);
                mHandler.removeCallbacks(rNetworkBroken);
                // Players that need no separate preparation count as prepared at their first
                // buffering end. Otherwise, on API levels other than 14 and 15, the player is also
                // marked prepared here and the pause state is applied.
                if (!bIsVideoPrepared && !PlayerFactory.isPlayerCapable(IPlayer.Capability.PREPARATION_REQUIRED)) {
                    onPrepared();
                } else {
                    if (Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT > 15) {
                        bIsVideoPrepared = true;

                        mHandler.removeCallbacks(rUpdateTimeTask);
                        mHandler.postDelayed(rUpdateTimeTask, 30000);

                        if (bIsPaused == true && mPlayer != null) {
                            mPlayer.pause();
                        }
                    }
                }

                return;
            case EVENT_ENGINE_ERROR:
                DebugLog.e(TAG, "Player error or failed live resume");

                // Errors after completion or with no player are ignored. With retry support the
                // first error restarts the stream; otherwise the player is dropped under the TAG
                // lock and the no-stream curtain is shown with the controls.
                if (!mPlayBackComplete && mPlayer != null) {
                    if (automaticOnErrorRetry
                            && !isFinishing()
                            && PlayerFactory.isPlayerCapable(IPlayer.Capability.RETRY_ON_ERROR)) {
                        DebugLog.e(TAG, "Automatic retry on error (one attempt per success).");
                        bIsVideoPrepared = false;
                        automaticOnErrorRetry = false;
                        playVideo(mVideoURL);
                    } else {
                        if (!PlayerFactory.isPlayerCapable(IPlayer.Capability.RETRY_ON_ERROR) && mPlayer != null) {
                            mPlayer.stop();
                        }
                        synchronized (TAG) {
                            bIsVideoPrepared = false;
                            vPauseBtn.setVisibility(View.INVISIBLE);
                            mPlayer = null;
                        }

                        vCurtain.setVisibility(View.VISIBLE);
                        vNoStreamInfo.setVisibility(View.VISIBLE);
                        mWaitIcon.setVisibility(View.GONE);

                        showMediaController();
                    }
                }

                return;
            case EVENT_SEEK_COMPLETE:
                DebugLog.v(TAG, "EVENT_SEEK_COMPLETE");

                // Players whose seek-complete comes too early keep bIsSeeking set until rendering
                // restarts; others clear it now.
                if (!PlayerFactory.isPlayerCapable(IPlayer.Capability.PREMATURE_SEEK_COMPLETE)) {
                    bIsSeeking = false;
                }
                if (!bIsSeeking) {
                    showMediaController();
                }

                // For players that pause after a seek, resume is tried again at 175, 375, 700 and
                // 1125 ms; each try is skipped if the user paused meanwhile, and its exceptions
                // are swallowed.
                if (PlayerFactory.isPlayerCapable(IPlayer.Capability.PAUSE_ON_SEEK_COMPLETE)) {
                    final int[] playerUnpausePoints = {
                            175,
                            375,
                            700,
                            1125,
                    };
                    for(int playerUnpausePoint : playerUnpausePoints) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mPlayer != null && !bIsPaused && !isFinishing()) {
                                    try {
                                        mPlayer.resume();
                                    } catch (Exception e) {
                                        // safety net for unprepared player
                                    }
                                }
                            }
                        }, playerUnpausePoint);
                    }
                }

                setSurfaceDimensions();

                return;
            case EVENT_NETWORK_BROKEN:
                networkBroken();
                return;
            case EVENT_STATUS_UPDATE:
                DebugLog.v(TAG, "EVENT_STATUS_UPDATE");
                return;
            // Falls through into the next case, so it logs both lines and returns.
            case EVENT_UNDEFINED:
                DebugLog.v(TAG, "EVENT_UNDEFINED");
            case EVENT_VIDEO_RENDER:
                DebugLog.v(TAG, "EVENT_VIDEO_RENDER");
                return;
            case EVENT_START_RENDERING:
                break;
            case EVENT_MULTIPLE_AUDIO:
                DebugLog.v(TAG, "EVENT_MULTIPLE_AUDIO");
                return;
            case EVENT_MULTIPLE_SUBTITLE:
                DebugLog.v(TAG, "EVENT_MULTIPLE_SUBTITLE");
                return;
            case EVENT_PLAY_COMPLETE:
                // Completion stops the periodic save. Unless the network broke, a live stream that
                // ended early is restarted, and anything else stops and finishes.
                mPlayBackComplete = true;
                mHandler.removeCallbacks(rUpdateTimeTask);
                if (!bNetworkBroken) {
                    if (!handlePrematureLiveEnd()) {
                        playStop();
                    }
                }
                return;
            case EVENT_BITRATE_ADAPTATION: {
                IPlayer.BitrateAdaptationEvent st1 = (IPlayer.BitrateAdaptationEvent) evt;
                // The bitrate is shown in kbit/s; for example 2,500,000 is shown as 2500.
                if (bBitrate == true) {
                    mBitrate.setVisibility(View.VISIBLE);
                    mBitrate.setText(Integer.toString(st1.getNewBitrate() / 1000));
                    mBitrate.invalidate();
                } else {
                    mBitrate.setVisibility(View.GONE);
                }
                return;
            }
            case EVENT_PURE_AUDIO_RENDERING:
                DebugLog.v(TAG, "EVENT_PUREAUDIORENDERING");
                return;
            case EVENT_SET_VIDEO_SIZE:
                try {
                    IPlayer.VideoSizeChangedEvent size = (IPlayer.VideoSizeChangedEvent) evt;
                    // Non-positive sizes are ignored and any exception is swallowed; the surface
                    // is resized either way.
                    if (size.getWidth() > 0 && size.getHeight() > 0) {
                        mVideoWidth = size.getWidth();
                        mVideoHeight = size.getHeight();
                    }
                    DebugLog.v(TAG, "VIDEO_SIZE_CHANGED, width: " + mVideoWidth + " and " + mVideoHeight);
                    setSurfaceDimensions();
                } catch (Exception e) {
                }
                if (PlayerFactory.isPlayerCapable(IPlayer.Capability.SET_VIDEO_SIZE_PLAY_TRIGGER)) {
                    // handled like start of rendering below
                    break;
                }
                return;

            default:
                return;

        }

        // Runs only for a prepared player and allows another automatic retry. Reads the duration
        // if still unknown; otherwise on EVENT_START_RENDERING sets the bar range in seconds and
        // shows the controls.
        if (bIsVideoPrepared) {
            DebugLog.v(TAG, "EVENT_STARTRENDERING");

            automaticOnErrorRetry = true;

            mWaitIcon.setVisibility(View.GONE);

            if (mDuration <= 0) {
                updateDurationAndSeek();
            } else if (evt.queryEvent() == IPlayer.Message.EVENT_START_RENDERING) {
                DateTimeUtil.formatElapsedTimeIncludingHour(mDuration / 1000);
                mPlayerSeekbar.setMax(mDuration / 1000);
                mPlayerSeekbar.setVisibility(View.VISIBLE);
                showMediaController();
            }
            if (bIsSeeking) {
                bIsSeeking = false;
                showMediaController();
            }

            // A paused stream is muted, keeping the last non-zero volume, and rShowFirstFrame
            // shows one frame after 400 ms before pausing again.
            if ((bIsPaused == true) && mPlayer != null) {
                showMediaController();
                int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (vol > 0)
                    mVolume = vol;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                mHandler.removeCallbacks(rShowFirstFrame);
                mHandler.postDelayed(rShowFirstFrame, 400);
                vPauseBtn.setImageResource(R.drawable.icon_remote_play);
                DebugLog.d(TAG, "start rendering - pause if video is still up & running..");
            }
        }
    }

    // onProgressChanged
    //------------------------------------------------------------------------
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Seeks at most once per 500 ms while the bar moves. Start-over turns seconds into an
        // offset from the minimum position, so progress 90 becomes 90,000 ms plus the minimum.
        // Live without start-over does not seek.
        if (mPlayer != null && seekBar == mPlayerSeekbar.getSeekbarView()) {
            if (System.currentTimeMillis() - mLastSeekTimestamp > SEEK_UPDATE_PERIOD) {
                if (mDuration <= 0) {
                    if (isStartOverEnabled()) {
                        int seekBarPosition = seekBar.getProgress() * 1000;
                        seekBarPosition += (int) mPlayer.getMinPosition();
                        mPlayer.seekTo(seekBarPosition);
                    }
                } else {
                    mPlayer.seekTo(progress * 1000);
                    mLastSeekTimestamp = System.currentTimeMillis();
                }
            }
        }
    }

    // onStartTrackingTouch
    //------------------------------------------------------------------------
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the refresh loop from overwriting the bar while the user drags it.
        if (mPlayer != null && seekBar == mPlayerSeekbar.getSeekbarView()) {
            bIsSeeking = true;
        }
    }

    // onStopTrackingTouch
    //------------------------------------------------------------------------
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mPlayer != null && seekBar == mPlayerSeekbar.getSeekbarView()) {
            // On release the final position is seeked to; live without start-over only logs.
            // Progress 125 seeks to 125,000 ms.
            if (mDuration <= 0) {
                if (isStartOverEnabled()) {
                    int seekBarPosition = seekBar.getProgress() * 1000;
                    seekBarPosition += (int) mPlayer.getMinPosition();
                    mPlayer.seekTo(seekBarPosition);
                } else {
                    DebugLog.v(TAG, "Can't seek in live!");
                }
                bIsSeeking = false;
            } else {
                // seek position in milliseconds
                int iNewPosition = seekBar.getProgress() * 1000;
                Log.v(TAG, "Seek To " + iNewPosition);

                mPlayer.seekTo(iNewPosition);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                bIsSeeking = false;
            }
        }
    }

    // playVideo
    //------------------------------------------------------------------------
    private void playVideo(final String strPath) {
        // Does nothing for a locked live channel. Otherwise the state is reset, any old player
        // stopped, and a new one built and started on the surface.
        if (!isLastEntityLocked()) {
            bIsVideoPrepared = false;
            mPlayBackComplete = false;
            mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);

            DebugLog.d(TAG, "Width=" + mVideoWidth + ", Height=" + mVideoHeight);
            DebugLog.d(TAG, "playVideo: " + strPath);

            String strDataDir;
            try {
                strDataDir = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                // Builds the data directory from the package name when the package info lookup
                // fails.
                strDataDir = "/data/data/" + getPackageName(); // failover
            }

            // Falls back to the default port when parsing left nothing.
            if (strPort == null || strPort.isEmpty()) {
                strPort = "6666";
            }

            if (mPlayer != null) {
                mPlayer.stop();
            }
            // A pending first-frame task would otherwise resume the new player.
            mHandler.removeCallbacks(rShowFirstFrame);

            try {
                mPlayer = PlayerFactory.newPlayer(this, strPath, strDataDir, strPort, encryption);
            } catch (PlayerFactory.NoCapablePlayerException e) {
                // Each reason the factory cannot supply a player maps to its own message, and
                // playback is not started.
                switch (e.getReason()) {
                    case ANDROID_VERSION:
                        this.showMessage(String.format(this.getString(R.string.error_no_capable_player),
                                this.getString(R.string.application_name)), true);
                        break;
                    case SM_VERSION:
                        this.showMessage(this.getResources().getString(
                                R.string.sm_unsupported_android_version, Build.VERSION.RELEASE), true);
                        break;
                    case ENCRYPTION:
                        this.showMessage(String.format(this.getString(R.string.error_free_version_no_drm_support),
                                this.getString(R.string.application_name)), true);
                        break;
                }
                return;
            }

            mPlayer.setEventListener(this);
            mPlayer.setPreparedListener(this);

            mPlayer.setFullScreenSize(mDisplayWidth, mDisplayHeight);

            // Clear streams use play and encrypted ones playSecured. Linkage errors mean the
            // Android version is unsupported, and an unsupported operation on secured play means
            // no DRM support.
            if (encryption == StreamSource.Encryption.NONE) {
                try {
                    mPlayer.play(mSurfaceView, strPath);
                } catch (ExceptionInInitializerError e) {

                    showMessage(this.getResources().getString(R.string.sm_unsupported_android_version,
                            Build.VERSION.RELEASE), true);
                    return;
                } catch (java.lang.NoClassDefFoundError e) {
                    showMessage(this.getResources().getString(R.string.sm_unsupported_android_version,
                            Build.VERSION.RELEASE), true);
                    return;
                }
            } else {
                try {
                    mPlayer.playSecured(mSurfaceView, strPath);
                } catch (UnsupportedOperationException e) {
                    showMessage(String.format(getString(R.string.error_free_version_no_drm_support),
                            getString(R.string.application_name)), true);
                    return;
                } catch (ExceptionInInitializerError e) {
                    showMessage(this.getResources().getString(R.string.sm_unsupported_android_version,
                            Build.VERSION.RELEASE), true);
                    return;
                } catch (java.lang.NoClassDefFoundError e) {
                    showMessage(this.getResources().getString(R.string.sm_unsupported_android_version,
                            Build.VERSION.RELEASE), true);
                    return;
                }
            }

            // An error event may have cleared mPlayer during play; the lock matches the
            // engine-error handler, and the rect is set before full screen.
            synchronized (TAG) {
                if (mPlayer == null) {
                    return;
                }
                //set rect before fullscreen
                if (mPlayer.hasCapability(IPlayer.Capability.SURFACE_DIMENTIONS)) {
                    mPlayer.setRect(0, 0, mDisplayWidth, mDisplayHeight);
                    mPlayer.setFullscreen(true);

                }
            }

            // The seek bar reports to this activity only once a player exists.
            mPlayerSeekbar.setOnSeekBarChangeListener(this);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            DebugLog.v(TAG, "Screen size: width is " + mDisplayWidth + ", height is " + mDisplayHeight);

        }
    }

    // resumePlayback
    //------------------------------------------------------------------------
    private void resumePlayback() {
        // Cancels pending retries first. With the screen on and unlocked, an existing player
        // resumes unless paused or a premature live restart was just started, and a missing player
        // is rebuilt; otherwise it retries after 500 ms.
        mHandler.removeMessages(MSG_RESUME_AFTER_SCREEN_ON);
        if (pm.isScreenOn() && !km.inKeyguardRestrictedInputMode()) {
            if (mPlayer != null) {
                if (!bIsPaused && !handlePrematureLiveEnd()) {
                    mPlayer.resume();
                }
            } else {
                playVideo(mVideoURL);
            }
        } else {
            // retry once the screen is on and unlocked
            mHandler.sendEmptyMessageDelayed(MSG_RESUME_AFTER_SCREEN_ON, SEEK_UPDATE_PERIOD);
        }
    }

    // playStop
    //------------------------------------------------------------------------
    public void playStop() {
        DebugLog.d(TAG, "play | stop");
        bIsPaused = false;
        mIsStop = true;
        // The final position for audience measurement is mPos, or the player position in seconds
        // when the duration is known; read errors are swallowed.
        int pos = mPos;
        hideController();
        if (mPlayer != null) {
            if (mPlayBackComplete && !bNetworkBroken) {
                DebugLog.v(TAG, "movie ended");
            }
            if (mDuration > 0) {
                try {
                    pos = mPlayer.getCurrentPosition() / 1000;
                } catch (Exception e) {
                }
            }
        }
        if (mPeopleMeter != null) {
            mPeopleMeter.stop(pos);
        }
        // Finishes first, then posts the watching-ended message globally with a 1 s delay.
        finish();
        SL.get(this, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_watching_ended, 1000);
    }

    // loadDisplaySize
    //------------------------------------------------------------------------
    private void loadDisplaySize() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        mDisplayDensity = dm.density;

        // Some players, and API 14–15 devices of one brand, need the real size including the
        // navigation bar; a NoSuchMethodError on older platforms keeps the metrics size.
        if (PlayerFactory.isPlayerCapable(IPlayer.Capability.REAL_DISPLAY_SIZE_REQUIRED) ||
                ((Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 15) && Build.BRAND.equals("MOTO"))) {
            try {
                // return the size with menu buttons included
                Point size = new Point();
                this.getWindowManager().getDefaultDisplay().getRealSize(size);
                mDisplayWidth = size.x;
                mDisplayHeight = size.y;
            } catch (NoSuchMethodError e) {
                DebugLog.v(TAG, "Real size not available.");
            }
        }

        // Without a video size, the display size is used in landscape order; a 1080x1920 portrait
        // display gives 1920x1080.
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            DebugLog.d(TAG, "Video size not yet loaded, using display size");
            if (mDisplayWidth > mDisplayHeight) {
                mVideoWidth = mDisplayWidth;
                mVideoHeight = mDisplayHeight;
            } else {
                mVideoWidth = mDisplayHeight;
                mVideoHeight = mDisplayWidth;
            }
        }
    }

    // setSurfaceDimensions
    //------------------------------------------------------------------------
    private void setSurfaceDimensions() {
        // Only players that take surface dimensions are handled. A forced 16:9 or 4:3 mode
        // overrides both the video aspect and the player's ratio.
        if (PlayerFactory.isPlayerCapable(IPlayer.Capability.SURFACE_DIMENTIONS)) {

            float videoAspect = (float) mVideoWidth / (float) mVideoHeight;
            int smAspectWidth = m_nWidthOfAspectRatio;
            int smAspectHeight = m_nHeightOfAspectRatio;

            DebugLog.d(TAG, "dw: " + mDisplayWidth + " dh: " + mDisplayHeight +
                    " vw: " + mVideoWidth + " vh: " + mVideoHeight + " va: " + videoAspect);

            if (mAspectMode != AspectRatioMode.ASPECT_AUTO) {
                DebugLog.d(TAG, "Forcing aspect ratio " + mAspectMode.name());
                if (mAspectMode == AspectRatioMode.ASPECT_16_9) {
                    videoAspect = 16f / 9f;
                    smAspectWidth = 16;
                    smAspectHeight = 9;
                } else if (mAspectMode == AspectRatioMode.ASPECT_4_3) {
                    videoAspect = 4f / 3f;
                    smAspectWidth = 4;
                    smAspectHeight = 3;
                }
            }

            // Players that take a rect and aspect directly get the full display, or its top half
            // in portrait, so 1080x1920 gives 1080x960. The forced or reported ratio wins over the
            // raw video size.
            if (mPlayer != null && mPlayer.hasCapability(IPlayer.Capability.DIRECT_RECT_AND_ASPECT)) {
                DebugLog.d(TAG, "Custom player identified aspect as: " + m_nWidthOfAspectRatio + ":" + m_nHeightOfAspectRatio);

                if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mPlayer.setRect(0, 0, mDisplayWidth, mDisplayHeight / 2);
                } else {
                    mPlayer.setRect(0, 0, mDisplayWidth, mDisplayHeight);
                }

                int width = mVideoWidth;
                int height = mVideoHeight;
                if (smAspectWidth != 0 && smAspectHeight != 0) {
                    width = smAspectWidth;
                    height = smAspectHeight;
                }
                mPlayer.setAspectRatio(width, height);
            } else {
                ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
                switch (mScaleMode) {
                    case SCALE_CROP:
                        if (mDisplayWidth > mDisplayHeight) {
                            params.height = (int) (mDisplayWidth * videoAspect);
                            params.width = mDisplayWidth;
                        } else {
                            params.width = (int) (mDisplayHeight * videoAspect);
                            params.height = mDisplayHeight;
                        }
                        break;
                    // The surface fits one side and keeps the aspect: landscape 1920x1080 at 16:9
                    // gives width 1920, at 4:3 width 1440. Portrait 1080 wide at 16:9 gives height
                    // 607.
                    case SCALE:
                        if (mDisplayWidth > mDisplayHeight) {
                            params.width = (int) (mDisplayHeight * videoAspect);
                            params.height = mDisplayHeight;
                        } else {
                            params.height = (int) (mDisplayWidth * (1.0f / videoAspect));
                            params.width = mDisplayWidth;
                        }
                        break;
                    // Fills the screen in landscape and the upper half in portrait.
                    case SCALE_STRETCH:
                        if (mDisplayWidth > mDisplayHeight) {
                            params.height = mDisplayHeight;
                            params.width = mDisplayWidth;
                        } else {
                            params.height = (mDisplayHeight / 2);
                            params.width = mDisplayWidth;
                        }
                        break;
                }

                // This surface and player pair gets only the ratio and sizes itself; all others
                // get the computed layout params.
                if (mSurfaceView instanceof VideoSurfaceView && mPlayer instanceof ExoPlayerWrapper) {
                    ((VideoSurfaceView) mSurfaceView).setVideoWidthHeightRatio(videoAspect);
                } else {
                    mSurfaceView.setLayoutParams(params);
                }
            }
        }
    }

    // hideController
    //------------------------------------------------------------------------
    public void hideController() {
        // Goes through the handler so hiding runs in order with other queued controller messages.
        mHandler.sendEmptyMessage(MSG_HIDE_CONTROLLER);
    }

    // hideControllerImpl
    //------------------------------------------------------------------------
    public void hideControllerImpl() {
        // The seek bar disappears at once; the controls fade and become GONE when the fade ends,
        // and the navigation is hidden.
        mPlayerSeekbar.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_fast);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPlayerControlsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(FADE_ANIMATION_DURATION);
        mPlayerControlsLayout.startAnimation(animation);
        ShowOrHideNav(true);
    }

    // showMediaController
    //------------------------------------------------------------------------
    private void showMediaController() {
        // Controls are not shown over a visible resume or idle-warning dialog.
        if (((getResumeDialog() == null) || (getResumeDialog().getDialog() == null)
                || !getResumeDialog().getDialog().isShowing())
                && ((idleWatcherDlg == null) || (idleWatcherDlg.getDialog() == null)
                || !idleWatcherDlg.getDialog().isShowing())) {
            mHandler.sendEmptyMessage(MSG_SHOW_CONTROLLER);
        }
    }

    // showMediaControllerImpl
    //------------------------------------------------------------------------
    private void showMediaControllerImpl() {
        Log.v("PlayerActivity", "Touch screen, layout status is " + mPlayerSeekbar.getVisibility());
        // Resets the auto-hide countdown. Live content whose program has no end or has ended is
        // refreshed to the one now playing.
        mLastUpdateTime = System.currentTimeMillis();

        // switch last entity to next program if offset is over
        if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())
                && PlayerSupport.getLastMovieEntity() != null
                && (PlayerSupport.getLastMovieEntity().endTimestamp == null
                || mLastUpdateTime > PlayerSupport.getLastMovieEntity().endTimestamp)) {
            MovieEntity newEntity = SL.get(this, DbService.class).getCurrentlyPlayingProgram(mLastChannelKey);
            if (newEntity != null) {
                PlayerSupport.setsLastMovieEntity(newEntity);
                updateProgramInfo(newEntity);
            }
        }

        // Already visible controls only get the timer reset. Otherwise the bar shows for
        // start-over and known durations, the controls fade in, and the refresh loop and
        // navigation bar start.
        if (mPlayerControlsLayout.getVisibility() != View.VISIBLE) {
            if (isStartOverEnabled()) {
                mPlayerSeekbar.setVisibility(View.VISIBLE);
            } else if (mDuration <= 0) {
                mPlayerSeekbar.setVisibility(View.GONE);
            } else {
                mPlayerSeekbar.setVisibility(View.VISIBLE);
            }

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
            animation.setDuration(FADE_ANIMATION_DURATION);
            mPlayerControlsLayout.startAnimation(animation);

            mPlayerControlsLayout.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessage(MSG_UPDATE_UI);
            ShowOrHideNav(false);

        }
    }

    // showAudioWarningMsg
    //------------------------------------------------------------------------
    public void showAudioWarningMsg(boolean bShow) {
        if (bShow) {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(getString(R.string.player_audio_only));
        } else {
            mMessage.setVisibility(View.GONE);
            mMessage.setText(null);
        }

    }

    private void showResumeDlg() {
        // Skipped while finishing, locked or during the connection dialog; an idle warning is
        // dismissed first. Without a player playback simply starts, otherwise the player is paused
        // and the user chooses.
        if (!isFinishing() && !isLastEntityLocked() && connectionTypeChangeFragmentDialog == null) {
            if (idleWatcherDlg != null && idleWatcherDlg.getDialog().isShowing()) {
                idleWatcherDlg.dismiss();
                idleWatcherDlg = null;
            }
            if ((getResumeDialog() == null) || !getResumeDialog().getDialog().isShowing()) {
                if (mPlayer == null) {
                    playVideo(mVideoURL);
                } else {
                    mPlayer.pause();
                    bIsPaused = true;
                    vPauseBtn.setImageResource(R.drawable.icon_remote_play);

                    MovieEntity e = PlayerSupport.getLastMovieEntity();
                    if (e != null && (e.title == null || e.title.isEmpty())) {
                        e = null;
                    }

                    // An empty title falls back to the application name.
                    String title = (e == null) ? (this.getString(R.string.application_name)) : (e.title);

                    DecideDialog.showMessage(getSupportFragmentManager(), null,
                            RESUME_DIALOG_REQUEST_CODE, getString(R.string.player_btn_resume),
                            getString(R.string.player_btn_startover), getString(R.string.player_resume_msg),
                            title);

                }
            }
        }
    }

    // onDecideDialogLeftAction
    //------------------------------------------------------------------------
    @Override
    public void onDecideDialogLeftAction(int requestCode) {
        switch (requestCode) {
            case RESUME_DIALOG_REQUEST_CODE: {
                // Resume: a prepared player continues where it was, otherwise the stream starts
                // again from the stored position.
                bIsPaused = false;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (mPlayer != null && bIsVideoPrepared) {
                    DebugLog.d(TAG, "Trying simple resume after dialog.");
                    mHandler.removeCallbacks(rShowFirstFrame);
                    mPlayer.resume();
                    vPauseBtn.setImageResource(R.drawable.icon_remote_pause);
                } else {
                    playVideo(mVideoURL);
                }
                ShowOrHideNav(true);
                break;
            }
            default:
                break;
        }
    }

    // onDecideDialogRightActon
    //------------------------------------------------------------------------
    @Override
    public void onDecideDialogRightActon(int requestCode) {
        switch (requestCode) {
            case RESUME_DIALOG_REQUEST_CODE: {
                // Start over: every position goes back to the program start and the offset
                // correction is reset; an overlap of 300,000 seeks to 5 minutes.
                DebugLog.d(TAG, "Start over from dialog - pos:" + mPos + " start:" + mStartTime + " resume:" + mResumePos + " over:" + mStartOverlap);
                mStartTime = mStartOverlap;
                mPos = (int) mStartOverlap;
                mBugPos = 0;
                bIsPaused = false;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (mPlayer != null && bIsVideoPrepared) {
                    DebugLog.d(TAG, "Trying simple from start after dialog.");
                    mHandler.removeCallbacks(rShowFirstFrame);
                    mPlayer.seekTo((int) mStartOverlap);
                    mPlayer.resume();
                    vPauseBtn.setImageResource(R.drawable.icon_remote_pause);
                } else {
                    playVideo(mVideoURL);
                }
                ShowOrHideNav(true);
                break;
            }
            default:
                break;
        }
    }

    // onMessageDialogCancel
    //------------------------------------------------------------------------
    @Override
    public void onMessageDialogCancel(int requestCode) {
        // A STOP-coded message ends playback when closed, and a plain one only hides navigation.
        // Either way the idle watcher restarts and the network dialog reference is dropped without
        // a second dismiss.
        switch (requestCode) {
            case MESSAGE_DIALOG_REQUEST_CODE_STOP:
                playStop();
                break;

            case MESSAGE_DIALOG_REQUEST_CODE:
                ShowOrHideNav(true);
                break;
            default:
                break;
        }

        idleWatcherTouch();
        clearNetworkBrokenDlg(false);
    }

    // getResumeDialog
    //------------------------------------------------------------------------
    public DialogFragment getResumeDialog()
    {
        // Looks up the resume dialog by its fragment tag; null when it is not shown or is not a
        // DialogFragment.
        return (DialogFragment) getDialogFragment("DecideDialog1");
    }

    public DialogFragment getDialogFragment(String tag)
    {
        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag(tag);
        return (dialogFragment instanceof DialogFragment) ? (DialogFragment) dialogFragment : null;
    }

    public void makeTextToast(String str, boolean isLong) {
        if (isLong) {
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }

    private void initChannelList() {
        // A missing saved list falls back to "all::TV". The picker opens only once the channel
        // numbers have loaded.
        String lastChannelListKey = SL.get(PlayerActivity.this, AppSettingsService.class).getLastFavoriteChannelsGroupName();
        // default list
        if (lastChannelListKey == null) {
            lastChannelListKey = "all::TV";
        }

        vChannelListBtnValue.setText(ChannelListsNumbers.getListName(PlayerActivity.this, lastChannelListKey));
        vChannelListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChannelListsNumbers != null) {
                    ArrayList<String> channelListKeys = mChannelListsNumbers.getChannelListKeys(false, true);
                    ArrayList<String> channelListNames = new ArrayList<String>();
                    for (String key : channelListKeys) {
                        channelListNames.add(ChannelListsNumbers.getListName(PlayerActivity.this, key));
                    }
                    showQuickActions(vChannelListBtnValue, channelListKeys, channelListNames, ACTION_ID_CHANNEL_LIST);
                }
            }
        });
    }

    private void initAspectRatioBtn() {
        // Keys are enum names so valueOf in showQuickActions maps the choice back; automatic is
        // offered only when the player supports it.
        vAspectRatioBtnValue.setText(AspectRatioMode.getDisplayName(mAspectMode));
        vAspectRatioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> aspectKeys = new ArrayList<String>();
                ArrayList<String> aspectNames = new ArrayList<String>();
                if (PlayerFactory.isPlayerCapable(IPlayer.Capability.ASPECT_AUTO)) {
                    aspectKeys.add(AspectRatioMode.ASPECT_AUTO.toString());
                    aspectNames.add(AspectRatioMode.getDisplayName(AspectRatioMode.ASPECT_AUTO));
                }
                aspectKeys.add(AspectRatioMode.ASPECT_16_9.toString());
                aspectNames.add(AspectRatioMode.getDisplayName(AspectRatioMode.ASPECT_16_9));
                aspectKeys.add(AspectRatioMode.ASPECT_4_3.toString());
                aspectNames.add(AspectRatioMode.getDisplayName(AspectRatioMode.ASPECT_4_3));
                showQuickActions(vAspectRatioBtnValue, aspectKeys, aspectNames, ACTION_ID_ASPECT_RATIO);
            }
        });
    }

    private void initVideoTracksBtn() {
        if (mPlayer != null) {
            // Copies the track names when the menu opens; the current track index selects the
            // label.
            final ArrayList<String> availableVideoTracks = new ArrayList<String>(mPlayer.getAvailableVideoTracks());
            vVideoTracksBtnValue.setText(availableVideoTracks.get(mPlayer.getCurrentVideoTrack()));
            vVideoTracksBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showQuickActions(vVideoTracksBtnValue, availableVideoTracks, availableVideoTracks, ACTION_ID_BITRATE_CHANGE);
                }
            });
        }
    }

    public void showQuickActions(final View view, final ArrayList<String> keys, final ArrayList<String> names, final int actionId) {
        // Builds one item per name, all with the same action id; the picked position indexes keys,
        // which parallel names. The tapped label then shows the chosen name, and a channel list
        // choice only takes effect on the next switch.
        QuickAction quickAction = new QuickAction(this);
        for (String item : names) {
            ActionItem actionItem = new ActionItem();
            actionItem.setTitle(item);
            actionItem.setActionId(actionId);
            quickAction.addActionItem(actionItem);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    case ACTION_ID_CHANNEL_LIST:
                        SL.get(PlayerActivity.this, AppSettingsService.class).setLastFavoriteChannelsGroupName(keys.get(pos));
                        break;
                    case ACTION_ID_ASPECT_RATIO:
                        mAspectMode = AspectRatioMode.valueOf(keys.get(pos));
                        if (mPlayer != null) {
                            mPlayer.onAspectRatioChangedByUser(mAspectMode);
                        }
                        setSurfaceDimensions();
                        break;
                    case ACTION_ID_REMOTE:
                        playOnStb(keys.get(pos));
                        break;
                    case ACTION_ID_BITRATE_CHANGE:
                        mPlayer.setVideoTrack(pos);
                        break;
                    default:
                        break;
                }

                TextView value = (TextView) view;
                value.setText(names.get(pos));
            }
        });
        quickAction.show(view);
    }

    /**
     * Changes the check state without firing the bookmark actions.
     */
    private void setBookmarkChecked(final boolean checked) {
        vBtnNoFire = true;
        vBookmarkBtn.setChecked(checked);
        vBtnNoFire = false;
    }

    private void setRecordingChecked(final boolean checked) {
        vBtnNoFire = true;
        vRecBtn.setChecked(checked);
        vBtnNoFire = false;
    }

    private void recordingChanged(final boolean checked, final MovieEntity entity) {
        // Checking records one entry or a whole series; unchecking offers the series delete
        // options, confirms finished recordings or removes directly. When a popup reports
        // dismissal, the box is set back under the guard.
        if (!vBtnNoFire) {
            DebugLog.d(TAG + "$vRecBtn.setOnCheckedChangeListener() - " + checked);
            if (checked) {
                FlurryHelper.logEvent("player-rec-on");
                if (entity.series) {
                    final QuickAction quickActionSeries = new QuickAction(PlayerActivity.this);
                    quickActionSeries.addActionItem(new ActionItem(0, getString(R.string.record_add_series_one)));
                    quickActionSeries.addActionItem(new ActionItem(1, getString(R.string.record_add_series_all)));
                    quickActionSeries.show(vRecBtn);

                    quickActionSeries.setOnDismissListener(new QuickAction.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            vBtnNoFire = true;
                            vRecBtn.setChecked(!checked);
                            vBtnNoFire = false;
                        }
                    });
                    quickActionSeries.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos, int actionId) {
                            if (actionId == 0) {
                                getService().recordItem(entity, false);
                            } else {
                                getService().recordItem(entity, true);
                            }
                        }
                    });
                } else {
                    getService().recordItem(entity, false);
                }
            } else {
                FlurryHelper.logEvent("player-rec-delete");
                if (entity.pvrPatterns.size() > 0) {
                    final QuickAction quickActionSeries = new QuickAction(PlayerActivity.this);
                    quickActionSeries.addActionItem(new ActionItem(0, getString(R.string.record_del_series_one)));
                    quickActionSeries.addActionItem(new ActionItem(1, getString(R.string.record_del_series_plan)));
                    quickActionSeries.addActionItem(new ActionItem(2, getString(R.string.record_del_series_all)));
                    quickActionSeries.show(vRecBtn);
                    quickActionSeries.setOnDismissListener(new QuickAction.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            vBtnNoFire = true;
                            vRecBtn.setChecked(!checked);
                            vBtnNoFire = false;
                        }
                    });

                    quickActionSeries.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos, int actionId) {
                            if (actionId == 0) {
                                getService().recordItemRemove(entity);
                            } else if (actionId == 1) {
                                getService().recordSeriesItemRemove(entity, false);
                            } else {
                                getService().recordSeriesItemRemove(entity, true);
                            }
                        }
                    });
                } else if (MovieEntity.RECORDING_STATE_DONE.equalsIgnoreCase(entity.recordingState)) {
                    showRecordingDeleteDialog();
                } else {
                    getService().recordItemRemove(entity);
                }
            }

        }
    }

    private void showRecordingDeleteDialog() {
        // The activity is the listener, and its onDialogConfirm and onDialogCancel do nothing.
        final ConfirmDialog confirmDialog = ConfirmDialog.showMessage(getSupportFragmentManager(),
                getResources().getString(R.string.recording_confirm_message));
        if (confirmDialog != null) {
            confirmDialog.setConfirmDialogListener(this);
        }
    }

    private void showRemoteActions(View view) {
        final PlayButtonActions pba = new PlayButtonActions(this);
        MovieEntity currentEntity = PlayerSupport.getLastMovieEntity();
        // Except for live, the current player position in seconds goes into the entity, so the
        // set-top box can go on from there.
        if (!MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
            currentEntity.watchPosition = mPlayer.getCurrentPosition() / 1000;
        }

        pba.initActions(currentEntity, true, this, view, true, false);
        pba.show(view);
        pba.setActionShowState(true);
        pba.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                pba.setActionShowState(false);
            }
        });

    }

    private void updateDurationAndSeek() {

        // With a known duration the bar range is set in seconds, and the player seeks to the last
        // shown position or else the start time; for example mPos 0 and start 300,000 seek to 5
        // minutes.
        mDuration = mPlayer.getDuration();
        if (mDuration > 0) {
            DateTimeUtil.formatElapsedTimeIncludingHour(mDuration / 1000);
            mPlayerSeekbar.setMax(mDuration / 1000);
            mPlayerSeekbar.setVisibility(View.VISIBLE);
            if (mHandler.hasMessages(MSG_UPDATE_UI)) {
                mPlayerSeekbar.setVisibility(View.VISIBLE);
            }

            DebugLog.d("-------------------- " + mPos + " - " + mStartTime);
            if (mPos > 0) {
                mPlayer.seekTo(mPos);
            } else if (mStartTime > 0) {
                mPlayer.seekTo((int) mStartTime);
            }

        } else if (isStartOverEnabled()) {
            MovieEntity e = PlayerSupport.getLastMovieEntity();

            Double duration = e.getDuration();
            mPlayerSeekbar.setMax(duration.intValue());

            mPlayer.seekTo((int) mPlayer.getMinPosition());

        }
        showMediaController();


    }

    @Override
    public String getCurrentSectionKey() {
        return null;
    }

    private void ShowOrHideNav(boolean hide) {
        // Hiding only applies without a hardware menu key: API 16+ hides navigation with a stable
        // layout, older APIs use low profile. Showing keeps the layout flags but drops the hide
        // flag.
        if (hide) {
            if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
                View rootView = this.getWindow().getDecorView();
                if (Build.VERSION.SDK_INT >= 16) {
                    rootView.setSystemUiVisibility(
                            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                    );
                } else {
                    rootView.setSystemUiVisibility(
                            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LOW_PROFILE)
                    );
                }
            }

        } else {
            View rootView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= 16) {
                rootView.setSystemUiVisibility(
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                );
            } else {
                rootView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE
                );
            }

        }
    }

    private DialogFragment showMessage(String msg, boolean stopPlayer) {
        // The request code tells onMessageDialogCancel whether closing the dialog stops playback.
        MessageFragmentDialog.showMessage(
                getSupportFragmentManager(),
                msg,
                null,
                stopPlayer ? MESSAGE_DIALOG_REQUEST_CODE_STOP : MESSAGE_DIALOG_REQUEST_CODE
        );
        return null;
    }

    private void clearNetworkBrokenDlg(boolean bDismiss) {
        // Dismisses only on request; the reference is always cleared.
        if (networkBrokenDlg != null) {
            if (bDismiss) {
                networkBrokenDlg.dismiss();
            }
            networkBrokenDlg = null;
        }
    }

    private void networkBroken() {
        String errMsg = getString(R.string.player_network_error);
        DebugLog.e(TAG, errMsg);
        // The error dialog is shown only while no reference is held, and its closing stops
        // playback.
        if (networkBrokenDlg == null) {
            networkBrokenDlg = showMessage(errMsg, true);
        }
        bNetworkBroken = true;
    }

    private void idleWatcherTouch() {
        // Each touch cancels both idle messages and restarts the countdown; a timeout of 0 or less
        // leaves the watcher off.
        mHandler.removeMessages(MSG_IDLE_WATCHER_TIMEOUT);
        mHandler.removeMessages(MSG_IDLE_WATCHER_CLOSE_TIMEOUT);
        if (mIdleWatcherTimout > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_IDLE_WATCHER_TIMEOUT, mIdleWatcherTimout);
        }
    }

    private void switchChannelUp() {
        mDirection = Direction.UP;
        switchChannelOrShowDialog();
    }

    private void switchChannelDown() {
        mDirection = Direction.DOWN;
        switchChannelOrShowDialog();
    }

    private void switchChannelOrShowDialog() {
        // Outside live, switching leaves timeshift or VOD, so the user confirms first.
        if (!MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
            showSwitchToLiveDialog(getNeighboringChannelKey());
        } else {
            switchChannel();
        }
    }

    private void showSwitchToLiveDialog(final String channelKey) {
        final ConfirmDialog switchToLiveDialog = ConfirmDialog.showMessage(getSupportFragmentManager(),
                getResources().getString(R.string.player_switch_to_live_message));

        switchToLiveDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onDialogConfirm() {
                switchChannel();
            }

            @Override
            public void onDialogCancel() {

            }
        });
    }

    private void switchChannel() {
        // The neighbour follows mDirection; a null key does nothing. The position is saved first,
        // a locked channel shows the lock screen, and an unlocked one loads its stream
        // asynchronously. Program info and bookmark and recording state follow the new channel.
        String newChannelKey = getNeighboringChannelKey();
        if (newChannelKey != null) {
            vCurtain.setVisibility(View.VISIBLE);
            vPauseBtn.setVisibility(View.INVISIBLE);
            updateResumePosition();

            Channel channel = SL.get(this, ChannelInfoService.class).getChannel(newChannelKey);
            boolean isLocked = SL.get(this, AppSettingsService.class).isParentalLockLocked()
                    && channel.parentalControl;
            if (isLocked) {
                if (mPlayer != null) {
                    mPlayer.stop();
                }
                mWaitIcon.setVisibility(View.GONE);
                vLockedLayout.setVisibility(View.VISIBLE);
                vNoStreamInfo.setVisibility(View.GONE);
                mDirection = Direction.CURRENT;
            } else {
                playVideoLive(channel.channelKey);
                vNoStreamInfo.setVisibility(View.GONE);
                vLockedLayout.setVisibility(View.GONE);
            }

            mLastChannelKey = newChannelKey;

            MovieEntity currentProgram = SL.get(this, DbService.class).getCurrentlyPlayingProgram(newChannelKey);
            PlayerSupport.setsLastMovieEntity(currentProgram);
            PlayerSupport.setLastServiceType(MovieEntity.SERVICE_TYPE_LIVE_TV);
            updateProgramInfo(PlayerSupport.getLastMovieEntity());
            initStartOverlap(currentProgram);

            if (PlayerSupport.getLastMovieEntity() != null) {
                setBookmarkChecked(PlayerSupport.getLastMovieEntity().hasBookmark);
                boolean isRecording = PlayerSupport.getLastMovieEntity().pvrProgramId != null
                        && PlayerSupport.getLastMovieEntity().pvrProgramId > 0;
                vRecIndicator.setVisibility(isRecording ? View.VISIBLE : View.GONE);
                setRecordingChecked(isRecording);
            }
        }
    }

    private void playVideoLive(final String channelKey) {
        // The stream URI is fetched off the main thread; a channel that cannot play live, or an
        // API error, gives null. On success it plays and resets the direction. On failure, with
        // auto-switch on, it goes on to the next channel in the same direction.
        mPlayLiveTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Channel channel = SL.get(PlayerActivity.this, ChannelInfoService.class).getChannel(channelKey);
                    if (!channel.liveTvPlayable) {
                        return null;
                    }
                    StreamSource streamData = SL.get(PlayerActivity.this, ServerApiService.class).getLiveStream(channelKey);
                    if (streamData != null) {
                        return streamData.getUri();
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    mVideoURL = s;
                    playVideo(s);
                    vNoStreamInfo.setVisibility(View.GONE);
                    vLockedLayout.setVisibility(View.GONE);

                    Channel channel = SL.get(PlayerActivity.this, ChannelInfoService.class).getChannel(channelKey);
                    vPauseBtn.setVisibility(channel.pauseTvEnabled ? View.VISIBLE : View.INVISIBLE);
                    mDirection = Direction.CURRENT;
                } else {
                    if (mPlayer != null) {
                        mPlayer.stop();
                    }
                    mWaitIcon.setVisibility(View.GONE);
                    vNoStreamInfo.setVisibility(View.VISIBLE);
                    vLockedLayout.setVisibility(View.GONE);
                    if (getResources().getBoolean(R.bool.behavior_automaticChannelSwitchEnabled) && !Direction.CURRENT.equals(mDirection)) {
                        switchChannel();
                    }
                }
            }
        };
        mPlayLiveTask.execute();
    }

    private void playVideoTimeshift(final MovieEntity movieEntity) {
        // Same as the live lookup, but for a timeshift stream; the service type becomes timeshift
        // only once a URI arrives.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    StreamSource streamData = SL.get(PlayerActivity.this, ServerApiService.class).getStream(movieEntity, MovieEntity.SERVICE_TYPE_TIMESHIFT_TV);
                    if (streamData != null) {
                        return streamData.getUri();
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    mVideoURL = s;
                    playVideo(s);
                    vNoStreamInfo.setVisibility(View.GONE);
                    vLockedLayout.setVisibility(View.GONE);

                    Channel channel = SL.get(PlayerActivity.this, ChannelInfoService.class).getChannel(movieEntity.channelKey);
                    vPauseBtn.setVisibility(channel.pauseTvEnabled ? View.VISIBLE : View.INVISIBLE);
                    PlayerSupport.setLastServiceType(MovieEntity.SERVICE_TYPE_TIMESHIFT_TV);
                } else {
                    if (mPlayer != null) {
                        mPlayer.stop();
                    }
                    mWaitIcon.setVisibility(View.GONE);
                    vNoStreamInfo.setVisibility(View.VISIBLE);
                    vLockedLayout.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    private String getNeighboringChannelKey() {
        // Anonymous users step through all channels; signed-in users use their chosen channel
        // list.
        return SL.get(this, AppSettingsService.class).isAnonymUser() ? getNeighboringChannelKeyAnon() : getNeighboringChannelKeyUser();
    }

    private String getNeighboringChannelKeyAnon() {
        String newChannelKey;
        // Steps with wrap-around; with 10 channels, UP from position 0 gives position 9.
        ArrayList<String> channelList = SL.get(this, DbService.class).getAllChannelsList(false, true);
        if (channelList.isEmpty()) {
            newChannelKey = null;
        } else {
            int position = channelList.indexOf(mLastChannelKey);
            if (Direction.UP.equals(mDirection)) {
                if (position > 0) {
                    position--;
                } else {
                    position = channelList.size() - 1;
                }
            } else if (Direction.DOWN.equals(mDirection)) {
                if (position < channelList.size() - 1) {
                    position++;
                } else {
                    position = 0;
                }
            }
            newChannelKey = channelList.get(position);
        }
        return newChannelKey;
    }

    private String getNeighboringChannelKeyUser() {
        String newChannelKey;
        // CURRENT replays the current channel. Otherwise the saved list, or "all::TV" if none, is
        // stepped, and nothing is returned until channel numbers are loaded.
        if (Direction.CURRENT.equals(mDirection)) {
            newChannelKey = mLastChannelKey;
        } else if (mChannelListsNumbers != null && mLastChannelKey != null) {
            String listName = SL.get(this, AppSettingsService.class).getLastFavoriteChannelsGroupName();
            if (listName == null) {
                // default list
                listName = "all::TV";
            }
            ChannelList channelList = mChannelListsNumbers.getByKey(listName);
            int position = channelList.getPositionByKey(mLastChannelKey);
            newChannelKey = getFirstPlayableChannel(position, channelList);
        } else {
            newChannelKey = null;
        }

        return newChannelKey;
    }

    private String getFirstPlayableChannel(int position, ChannelList channelList) {
        // Steps with wrap-around. With auto-switch on, an unplayable channel is skipped
        // recursively in the same direction, and arriving back at the current channel returns
        // null. For example A, B, C going down from A with B unplayable gives C.
        if (Direction.UP.equals(mDirection)) {
            if (position > 0) {
                position--;
            } else {
                position = channelList.size() - 1;
            }
        } else if (Direction.DOWN.equals(mDirection)) {
            if (position < channelList.size() - 1) {
                position++;
            } else {
                position = 0;
            }
        }
        String channelKey = channelList.getKeyAtPosition(position);
        if (getResources().getBoolean(R.bool.behavior_automaticChannelSwitchEnabled)) {
            Channel channel = SL.get(this, ChannelInfoService.class).getChannel(channelKey);
            if (channel.liveTvPlayable) {
                if (mLastChannelKey.equals(channelKey)) {
                    channelKey = null;
                }
            } else {
                channelKey = getFirstPlayableChannel(channelList.getPositionByKey(channelKey), channelList);
            }
        }
        return channelKey;
    }

    private void updateProgramInfo(MovieEntity movieEntity) {
        // VOD shows the title, or else the original title; a null entity hides title and logo.
        if (isServiceTypeVod()) {
            if (movieEntity != null) {
                if (!TextUtils.isEmpty(movieEntity.title)) {
                    mContentTitle.setVisibility(View.VISIBLE);
                    mContentTitle.setText(movieEntity.title);
                } else if (!TextUtils.isEmpty(movieEntity.originalTitle)) {
                    mContentTitle.setVisibility(View.VISIBLE);
                    mContentTitle.setText(movieEntity.originalTitle);
                }
            } else {
                mContentTitle.setVisibility(View.GONE);
                mChannelLogo.setVisibility(View.GONE);
            }
        } else {
            // Other content shows the channel logo, or a placeholder without a logo URL. Live sets
            // the pause button by channel, stamps the live start time and hides the bar.
            if (mLastChannelKey != null) {
                Channel lastChannel = SL.get(getApplicationContext(), ChannelInfoService.class).getChannel(mLastChannelKey);
                if (lastChannel != null) {
                    mChannelLogo.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(lastChannel.logoURL)) {
                        mChannelLogo.setImageResource(R.drawable.placeholder_channel);
                    } else {
                        SL.get(this, ImageLoaderService.class).displayImage(lastChannel.logoURL, mChannelLogo);
                    }

                    vPauseBtn.setImageResource(R.drawable.icon_remote_pause);
                    if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(PlayerSupport.getLastServiceType())) {
                        vPauseBtn.setVisibility(lastChannel.pauseTvEnabled ? View.VISIBLE : View.INVISIBLE);
                        mLiveStartTimestamp = System.currentTimeMillis();
                        mPlayerSeekbar.setVisibility(View.GONE);
                    }

                    mContentTitle.setVisibility(View.VISIBLE);
                    // Tablets show the channel name then " - " and the title; a locked channel
                    // shows the locked text in place of the title, and phones fall back to the
                    // channel name.
                    StringBuilder sb = new StringBuilder();
                    if (UIUtils.isTablet(PlayerActivity.this)) {
                        sb.append(lastChannel.name);
                        if ((movieEntity != null) && (!TextUtils.isEmpty(movieEntity.title))) {
                            sb.append(" - ");
                        }
                    }
                    if (SL.get(this, AppSettingsService.class).isParentalLockLocked() && lastChannel.parentalControl) {
                        sb.append(getResources().getString(R.string.empty_locked_channel));
                    } else if ((movieEntity != null) && (!TextUtils.isEmpty(movieEntity.title))) {
                        sb.append(movieEntity.title);
                    } else {
                        if (!UIUtils.isTablet(PlayerActivity.this)) {
                            sb.append(lastChannel.name);
                        }
                    }
                    mContentTitle.setText(sb.toString());
                } else {
                    mContentTitle.setVisibility(View.GONE);
                    mChannelLogo.setVisibility(View.GONE);
                }
            } else {
                mContentTitle.setVisibility(View.GONE);
                mChannelLogo.setVisibility(View.GONE);
            }
        }
    }

    // share intent

    public void shareContent() {
        if (PlayerSupport.getLastMovieEntity() != null) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.application_name));

            FlurryHelper.logEvent("detail-share");
            String shareApplicationName;
            // The share name comes from an optional resource looked up by name, falling back to
            // the application name.
            final int behaviorResid = getResources().getIdentifier("behavior_shareName", "string", getPackageName());
            if (behaviorResid > 0) {
                shareApplicationName = getResources().getString(behaviorResid);
            } else {
                shareApplicationName = getResources().getString(getResources().getIdentifier("application_name", "string", getPackageName()));
            }

            String contentTitle = PlayerSupport.getLastMovieEntity().title;
            String shareContentText;
            // EPG and PVR entries share an EPG link and VOD entries a VOD link; the share chooser
            // opens with the text.
            if ((PlayerSupport.getLastMovieEntity().isPvrProgram()) || (PlayerSupport.getLastMovieEntity().isTVProgram())) {
                String shareUrl = getResources().getString(R.string.behavior_shareEpgUri, PlayerSupport.getLastMovieEntity().getIdWithPriorityForEpgId());
                shareContentText = getResources().getString(R.string.share_epg, shareApplicationName, contentTitle, shareUrl);
            } else {
                String shareUrl = getResources().getString(R.string.behavior_shareVodUri, PlayerSupport.getLastMovieEntity().getId());
                shareContentText = getResources().getString(R.string.share_vod, shareApplicationName, contentTitle, shareUrl);
            }
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.application_name));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContentText);

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_by)));
        }
    }


    public void playOnStb(final MovieEntity movieEntity, final StbAccount stbAccount, final int position) {
        // Each call uses a new remote sender with the parental PIN, stopped right after sending. A
        // negative position means the current player position in seconds; a program airing now
        // plays live unless a position is given.
        mRemote = new Remote(this);
        mRemote.setStbMessagingId(stbAccount.messagingId);
        String pin = SL.get(this, AppSettingsService.class).getParentalPin();
        int pos;
        if (movieEntity.getEntityType().equalsIgnoreCase(MovieEntity.TYPE_EPG)) {
            if (movieEntity.isPlayingTVProgram()) {
                if (position >= 0) {
                    mRemote.programPlay(movieEntity.getId(), pin, position);
                } else {
                    mRemote.tvPlayLive(movieEntity.channelKey, pin);
                }
            } else {
                pos = position < 0 ? mPlayer.getCurrentPosition() / 1000 : position;
                mRemote.programPlay(movieEntity.getId(), pin, pos);
            }
        } else {
            pos = position < 0 ? mPlayer.getCurrentPosition() / 1000 : position;
            if (movieEntity.getEntityType().equalsIgnoreCase(MovieEntity.TYPE_VOD)) {
                mRemote.vodPlay(movieEntity.getId(), movieEntity.contentProviderCode, pin, pos);
            } else if (movieEntity.getEntityType().equalsIgnoreCase(MovieEntity.TYPE_NPVR)) {
                mRemote.npvrPlay(movieEntity.getId(), pin, pos);
            } else if (movieEntity.getEntityType().equalsIgnoreCase(MovieEntity.TYPE_OPVR)) {
                mRemote.opvrPlay(movieEntity.getId(), pin, pos);
            }
        }
        mRemote.stopRemote();
        mRemote = null;
    }

    private boolean handlePrematureLiveEnd() {
        boolean result = false;
        // Only for content with no known duration on players that report premature ends: a live
        // entity whose end plus 2 minutes is still ahead is restarted and true returned. With end
        // T and now T + 90 s it restarts; at T + 3 min it does not.
        if ((mDuration <= 0) && PlayerFactory.isPlayerCapable(IPlayer.Capability.PREMATURE_LIVE_END)) {
            MovieEntity lastEntity = PlayerSupport.getLastMovieEntity();
            String lastServiceType = PlayerSupport.getLastServiceType();
            if ((lastEntity != null) && (lastEntity.channelKey != null)
                    && (lastServiceType != null) && MovieEntity.SERVICE_TYPE_LIVE_TV.equals(lastServiceType)
                    && ((lastEntity.endTimestamp != null)
                    && ((lastEntity.endTimestamp + 2 * 60 * 1000) > System.currentTimeMillis()))) {
                DebugLog.e(TAG, "Premature live stream end detection - restarting.");
                playVideo(mVideoURL);
                result = true;
            }
        }

        return result;
    }

    public void updateResumePosition() {
        // Trailers are never saved, and live or durationless content updates the recent channels
        // instead. A finished or at-the-end position saves 0; otherwise the overlap is taken off,
        // so 1,500,000 ms with a 300,000 overlap saves 1200 s.
        MovieEntity me = PlayerSupport.getLastMovieEntity();
        if (me == null) {
            DebugLog.e(TAG, "Not updating resume position, entity is null");
        } else if (!MovieEntity.SERVICE_TYPE_VOD_TRAILER.equalsIgnoreCase(PlayerSupport.getLastServiceType())) {
            if ((mDuration <= 0) || MovieEntity.SERVICE_TYPE_LIVE_TV.equalsIgnoreCase(PlayerSupport.getLastServiceType())) {
                updateLastChannels();
            } else if (mPlayer != null) {
                if (mPlayBackComplete) {
                    mResumePos = 0;
                } else {
                    mResumePos = mPlayer.getCurrentPosition();

                    DebugLog.d(TAG, "Resume position before fix: " + mResumePos + " / " + mDuration);
                    if (mResumePos >= mDuration) {
                        mResumePos = 0;
                    } else if ((mStartOverlap > 0) && (mResumePos > 0)) {
                        mResumePos = Math.max(mResumePos - mStartOverlap, 0);
                    }
                }

                DebugLog.v(TAG, "Updating resume position for URL: " + mVideoURL);
                DebugLog.v(TAG, "resumePos: " + mResumePos);

                me.watchPosition = (int) (mResumePos / 1000);
                saveResumepPosition(me);
            }
        }
    }

    private void updateLastChannels() {
        // Only live watched longer than 30 s moves the channel to the front of the recent list,
        // and the refresh is requested 100 ms later.
        if (SL.get(this, AppSettingsService.class).isChannelsCarouselEnabled()
                && System.currentTimeMillis() - mLiveStartTimestamp > MIN_LIVE_PLAY_DURATION) {
            SL.get(this, AppSettingsService.class).changeRecentChannelsPosition(PlayerSupport.getLastMovieEntity().channelKey, 0);
            SL.get(this, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_refresh_recent_channels_order, 100);
        }
    }

    private void saveResumepPosition(MovieEntity me) {
        // Uploads seconds; without a bound update service the position is only logged as not
        // saved.
        UpdateService service = mUpdateServiceConnection.getService();
        if (service == null) {
            DebugLog.e(TAG, "Not uploading resume position, update service is not available");
        } else {
            service.saveVideoPlaybackPosition(me.getId(), me.getEntityType(), mResumePos/1000);
        }
    }

    /**
     * How the surface is sized for players without direct rect control; only SCALE is used by
     * default.
     */
    private static enum VideoScaleMode {
        SCALE_CROP, SCALE, SCALE_STRETCH;
    }

    /**
     * Which neighbouring program a confirmed timeshift dialog switches to.
     */
    private static enum SwitchProgram {
        NEXT_PROGRAM,
        PREVIOUS_PROGRAM
    }

    /**
     * CURRENT replays the last channel key; UP and DOWN step through the list with wrap-around.
     */
    private static enum Direction {
        CURRENT,
        UP,
        DOWN;
    }
}
