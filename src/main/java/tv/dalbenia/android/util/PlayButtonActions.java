package tv.dalbenia.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.player.IPlayer;
import tv.dalbenia.android.player.PlayerActivity;
import tv.dalbenia.android.player.PlayerFactory;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.PlayVideoService;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Handling execution of video play actions
 */
public class PlayButtonActions extends QuickAction implements PasswordDialog.PasswordDialogCallback, View.OnClickListener {

	public static final int PLAY_BTN_NO_OFFERS = 0;
	public static final int PLAY_BTN_NO_LOGGED_IN = 1;
	public static final int PLAY_BTN_BUY_STB = 2;
	public static final int PLAY_BTN_BUY_NO_LOGGED_IN = 3;
	public static final int PLAY_BTN_BUY = 4;

	public static final int MODE_DISABLE = 0;
	public static final int MODE_INVISIBLE = 1;

    public static final int PASSWORD_PLAY_TRAILER = 2;
    public static final int PASSWORD_PLAY_VOD_FROM_START = 3;
    public static final int PASSWORD_PLAY_VOD_FROM_RESUME = 4;
	public static final int PURCHASE_PIN = 1;

	private Context mContext = null;
	private Fragment mFragment = null;
	private MovieEntity mEntity = null;
	private int mRemotePosition = -1;
	private int mAdapterposition;
	private int mCurrentActionId;
	private boolean isActionsShowed = false;
	private int mQuickActionsCount;
	private boolean isPlayableOnThisDevice = false;
	private boolean isStartOverEnabled = false;
	private final boolean isRecentStartOver = false;
	private String mRequiredServiceType;
	private View mPlayBtn;
	ProgressDialog progressDialog;
	private int mDisableMode = MODE_DISABLE;
	private FragmentActivity mActivity;
	private Handler.Callback mProgressDialogCallback;
	private Handler mHandler;

	public PlayButtonActions(Context context) {
		super(context);
		mContext = context;
		if (context instanceof MainActivity) {
			mActivity = (MainActivity) context;
		}
		else if (context instanceof PhoneActivity) {
			mActivity = (PhoneActivity) context;
		}

		mProgressDialogCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // After the context is gone, a late dismiss message does nothing.
                if (mContext == null) return false;
                if (msg.what == R.id.message_dismiss_progress_dialog) {
                    // Removes any queued duplicate dismiss messages so the dialog is dismissed
                    // only once.
                    mHandler.removeMessages(R.id.message_dismiss_progress_dialog);
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    catch (Exception e) {}
                }
                return false;
            }
        };
		mHandler = new Handler(mProgressDialogCallback);
	}

	/**
	 * Prepare PlayButtonActions actions, set action click listeners...
	 *
	 * @param me            entity, MUST be set
	 * @param enableOnlyStb if true, shows STB actions which are not available on current device
     * @param showPlayerActions if true, adds actions for playing on this device
	 */
	public void initActions(MovieEntity me, boolean mVisibleControls, Context context, View playBtn,
		Fragment fragment, boolean enableOnlyStb, boolean showPlayerActions) {

		// mFragment must be set before delegating, because the overload only attaches the button
		// click listener when a fragment is present.
		mFragment = fragment;
		initActions(me, mVisibleControls, context, playBtn, enableOnlyStb, showPlayerActions);
	}

	/**
	 * Prepare PlayButtonActions actions, set action click listeners...
	 *
	 * @param me            entity, MUST be set
	 * @param enableOnlyStb if true, shows STB actions which are not available on current device
	 * @param showPlayerActions if true, adds actions for playing on this device
	 */
	public void initActions(MovieEntity me, boolean mVisibleControls, Context context, View playBtn, 
		boolean enableOnlyStb, boolean showPlayerActions) {

		// Without an entity, no actions or listeners are set up.
		if (me == null) {
			return;
		}
		mEntity = me;
		mPlayBtn = playBtn;

		ServerApiService api = SL.get(mContext, ServerApiService.class);

        ChannelInfoService channelService = SL.get(mContext, ChannelInfoService.class);
        Channel channelInfo = channelService.getChannel(me.channelKey);

		// For a known channel not broadcasting at the program's start time, no actions are added.
		// mQuickActionsCount then keeps its earlier value and is not reset here.
		if (channelInfo != null && !channelInfo.isBroadcastingAtDate(me.getStartTimestamp())) {
            // this is old, inactive EPG program... disable play actions
        }
        else {
            // init all possible STB devices for playing from TV according to STB channels
            List<StbAccount> stbs = api.getStbsForRemote(mContext);

            mQuickActionsCount = 0;
            int actionId = 0;

            // A TV program always uses -1, which sends it down the "not watched" branch. Only VOD
            // with a positive watchPosition gets the from-start and resume pair.
            int watchedPosition = me.isPlayingTVProgram() ? -1 : me.watchPosition;
            isPlayableOnThisDevice = me.isPlayableOnThisDevice(channelInfo);
            isPlayableOnThisDevice = me.isPlayableOnThisDevice(channelInfo);

            isStartOverEnabled = me.isStartOverPlayableNow(channelInfo);

            if (showPlayerActions && isPlayableOnThisDevice) {
                List<StbAccount> stbAccounts = SL.get(mContext, ServerApiService.class).getStbsForRemote(mContext);
                boolean stbEnable = stbAccounts != null && !stbAccounts.isEmpty();


                if (watchedPosition <= 0) {
                    if (me.isPlayingTVProgram()) {
                        // play TV equivalent from start
                        // LIVE now
                        addActionItem(new ActionItem(-3/*just negative unique patch*/,
							mContext.getString(stbEnable ? R.string.play_on_device_live : R.string.option_play_live)));
						mQuickActionsCount++;



                        // Start-over on this device needs the player to support live start-over,
                        // or the external player feature to be enabled.
                        if (isStartOverEnabled && (PlayerFactory.isPlayerCapable(IPlayer.Capability.LIVE_STARTOVER) || SL.get(mContext, SectionsConfigService.class).isFeatureEnabled("feature.extplayer"))) {
                            // StartOver
                            addActionItem(new ActionItem(-1,
								mContext.getString(stbEnable ? R.string.play_on_device_fromStart : R.string.option_play_fromStart)));
							mQuickActionsCount++;
						}

					}
					else {
                        // regular VOD video
						isStartOverEnabled = false; // in case not set by previous action
						addActionItem(new ActionItem(-3/*just negative unique patch*/,
							mContext.getString(stbEnable ? R.string.play_on_device : R.string.option_play)));
						mQuickActionsCount++;
					}
				}
				else {
                    // resumable VOD asset
                    // play from start / play resume
                    addActionItem(new ActionItem(-4/*just negative unique patch*/,
						mContext.getString(stbEnable ? R.string.play_on_device_fromStart : R.string.option_play_fromStart)));
					mQuickActionsCount++;

					addActionItem(new ActionItem(-2, /* patch for negative resume */
						mContext.getString(stbEnable ? R.string.play_on_device_resume : R.string.option_play_resume)));
					mQuickActionsCount++;
				}
            }

            // STB actions are built even when this device can't play the item, as long as
            // enableOnlyStb is set.
            if (isPlayableOnThisDevice || enableOnlyStb) { // either full play actions for this device or restricted for "autoplay"
                // An unknown channel allows STB actions. A known channel needs live-TV permission
                // for programs, or time-shift permission otherwise.
                if (channelInfo == null || (me.isPlayingTVProgram() && channelInfo.stbLiveTvPlayable) || (!me.isPlayingTVProgram() && channelInfo.stbTimeShiftEnabled)) { // when unknown channel or allowed...
                    for (StbAccount stb : stbs) {
                        if (watchedPosition <= 0) {
                            // play TV equivalent from start
                            String label = me.isPlayingTVProgram() ?
                                    String.format(mContext.getString(R.string.play_on_stb_live), stb.deviceName)
                                : String.format(mContext.getString(R.string.play_on_stb), stb.deviceName);
                            addActionItem(new ActionItem(actionId, label));
                            actionId++;
                            if (isStartOverEnabled) {
                                addActionItem(new ActionItem(actionId,
									String.format(mContext.getString(R.string.play_on_stb_fromStart), stb.deviceName)));
                                actionId++;
                            }
                        }
                        else {
                            // resumable VOD asset
                            // play from start / play resume
                            addActionItem(new ActionItem(actionId,
								String.format(mContext.getString(R.string.play_on_stb_fromStart), stb.deviceName)));
                            actionId++;
                            addActionItem(new ActionItem(actionId,
								String.format(mContext.getString(R.string.play_on_stb_resume), stb.deviceName)));
                            actionId++;
                        }
                    }
                }
            }
            // Each STB action used exactly one id, so actionId is the number of STB items.
            mQuickActionsCount += actionId;
        }
		// With no actions, the play button is disabled or hidden depending on mDisableMode.
		if (mQuickActionsCount == 0) {
			setButtonEnabled(false);
		}

		setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
					case -3/*just negative unique patch*/:
						// play local video
						SL.get(mContext, PlayVideoService.class).playVideo(mEntity, mContext, mFragment);
						break;
					case -4/*just negative unique patch*/:
						// play from start
						SL.get(mContext, PlayVideoService.class).playVideoFromStart(mEntity, mContext, mFragment);
						break;

					case -1: //StartOver
						// play FTA / EPG StartOver
						SL.get(mContext, PlayVideoService.class).playEpgStartOver(mEntity, mContext, mFragment);
						break;
					case -2: // resume
						// play from resume
						SL.get(mContext, PlayVideoService.class).playVideoResume(mEntity, mContext, mFragment);
						break;
					default:
						// in this case, special calculation is necessary...
						// playing resume for movies, or TV/StartOver
						Channel channelInfo = SL.get(mContext, ChannelInfoService.class).getChannel(mEntity.channelKey);
						AppSettingsService appSettings = SL.get(mContext, AppSettingsService.class);

						int where = mEntity.isPlayingTVProgram() ? -1 : mEntity.watchPosition;
						if (where <= 0) {
							if (isStartOverEnabled) {
								// is StartOver, from start
								if ((actionId % 2) == 1) {
									where = 0; // from start
								}
								else {
									where = Integer.MIN_VALUE;
								}
								// Halving turns the action id back into an index into the STB
								// list. If start-over is off, each STB adds a single item and the
								// id already equals the index.
								actionId /= 2;
							}
						}
						else {
							// For a resumable asset each STB adds from-start and then resume. An
							// even id means from start and an odd id means resume, so id 4 is STB
							// 2, from start.
							if ((actionId % 2) == 0) {
								where = 0; // from start
							}
							else {
								where = Integer.MIN_VALUE;
							}
							actionId /= 2;
						}

						DebugLog.d("DetailFragment - launching remote " + actionId + ", position: " + where);

						if (!appSettings.isParentalLockLocked() || channelInfo == null || !channelInfo.parentalControl) {
							// normal launch
							mPlayBtn.setEnabled(true);
							isActionsShowed = false;
							playOnStb(actionId, where);
						}
						else {
							// waiting for the parental lock to be unlocked...
							mRemotePosition = where; // save
							mCurrentActionId = actionId;
							// request code 0: the PIN plays the saved choice (onPasswordAuthorize)
							PasswordDialog.show(((ProjectBaseActivity) mContext).getSupportFragmentManager(), mFragment,
								appSettings.getCurrentParentalPinLength(), 0).setCallBack(PlayButtonActions.this);
						}
						break;
				}
				// Runs after every choice, including the parental-lock branch, so the button is
				// usable again.
				setButtonEnabled(true);
				isActionsShowed = false;
			}
		});
		// Without a fragment, clicks on the play button are not handled here.
		if (mFragment != null && mPlayBtn != null) {
			mPlayBtn.setOnClickListener(this);
		}
	}

	// -------------------------------------------------------------------------
	// Properties
	// -------------------------------------------------------------------------

	public boolean isActionsShowed() {
		return isActionsShowed;
	}

	public void setActionShowState(boolean newState) {
		isActionsShowed = newState;
	}

	public void setButtonEnabled(boolean enable) {
		// Needs mPlayBtn to be set. Before initActions this throws.
		if (mDisableMode == MODE_INVISIBLE) {
			mPlayBtn.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}
		else {
			mPlayBtn.setEnabled(enable);
		}
	}

	public int getActionCount() {
		return mQuickActionsCount;
	}

	public void setDisableMode(int mode) {
		mDisableMode = mode;
	}

	@Override
	public void onPasswordCancel(int requestCode) {
		// Only request code 0 re-enables the button when cancelled. Other codes leave the state
		// unchanged.
		if (requestCode == 0) {
			// cancel password dialog
			setButtonEnabled(true);
			isActionsShowed = false;
		}
	}

	@Override
	public boolean onPasswordAuthorize(String passwordForVerification, int requestCode) {
		// Verification is done by the hosting activity, so mContext must be a ProjectBaseActivity.
		boolean authorized = ((ProjectBaseActivity) mContext).onPasswordAuthorize(passwordForVerification, requestCode);
		if (!authorized) {
			return false;
		}
        // Unknown request codes still return true once the password is accepted, but nothing is
        // played.
        switch (requestCode) {
            case PASSWORD_PLAY_TRAILER:
                SL.get(mContext, PlayVideoService.class).playTrailer(mEntity, mContext, mFragment);
                break;
            case PASSWORD_PLAY_VOD_FROM_START:
                SL.get(mContext, PlayVideoService.class).playVideoFromStart(mEntity, mContext, mFragment);
                break;
            case PASSWORD_PLAY_VOD_FROM_RESUME:
                SL.get(mContext, PlayVideoService.class).playVideoResume(mEntity, mContext, mFragment);
                break;
            case 0: // the STB play chosen while the parental lock was on
                playOnStb(mCurrentActionId, mRemotePosition);
                break;
        }
        return true;
    }

	/**
	 * Plays the entity on the STB at the index, from the position. The index assumes
	 * getStbsForRemote returns the same STBs in the same order as when the items were built.
	 */
	private void playOnStb(int stbIndex, int where) {
		StbAccount stb = SL.get(mContext, ServerApiService.class).getStbsForRemote(mContext).get(stbIndex);
		if (mContext instanceof PlayerActivity) {
			((PlayerActivity) mContext).playOnStb(mEntity, stb, where);
		}
		else {
			((ProjectBaseActivity) mContext).playOnStb(mEntity, stb.messagingId, where);
		}
	}

	public boolean isPlayableOnThisDevice() {
		return isPlayableOnThisDevice;
	}

	@Override
	public void onClick(View view) {
		// The button tag holds a string resource id. R.string.play means playback, and any other
		// tag is treated as a purchase action code. A missing tag throws on unboxing.
		if (R.string.play == (Integer) mPlayBtn.getTag()) {
			DebugLog.i("DetailFragment play video button clicked");

            // TODO replace for actual price paid, work with product model?
            if (mEntity.isVod() && mEntity.price == null) {
                MessageFragmentDialog.showMessage(
							((ProjectBaseActivity)mContext).getSupportFragmentManager(), 
                        mContext.getString(R.string.video_play_offer_not_purchased));
                return;
            }

            // A single local action plays straight away. Several actions, or an item that only
            // plays on an STB, open the menu instead.
            if (getActionCount() > 1 || !isPlayableOnThisDevice()) {
                // show options and wait for click...
                show(mPlayBtn);
                // The listener is set after show(). Because it only re-enables the button, the
                // order doesn't matter.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setButtonEnabled(true);
                    }
                });
            } else {
                // single option: play video directly
				SL.get(mContext, PlayVideoService.class).playVideo(mEntity, mContext, mFragment);
			}
		} else {
            SL.get(mContext, PlayVideoService.class)
						.showPurchaseActions(mContext, mEntity, (Integer) mPlayBtn.getTag(), mFragment);
		}

	}
}
