/*
 * Starts playback of a movie entity on this device and reports why it cannot play. The public play
 * methods pick a service type and start-over flag, store the entity in shared fields, and enter
 * one flow: it shows a loading dialog with a 40-second dismissal timeout, then runs a background
 * task. That task checks the parental lock and the anonymous-timeshift rule, asks the server API
 * for a stream and works out a resume position. On the UI thread the result string becomes an
 * error dialog, a PIN dialog, a trimmed-timeshift confirmation or a player launch, and a Handler
 * built in the constructor dismisses the loading dialog. Separate methods decide whether
 * purchase-related actions block playback and open the purchase PIN dialog.
 */
package tv.dalbenia.android.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.exception.NotPurchasedException;
import tv.dalbenia.android.api.exception.NotSupportedException;
import tv.dalbenia.android.api.exception.TimeshiftLimitExceededException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.api.model.StreamSource;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.core.PlayerSupport;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.fragments.pin.PurchaseDialog;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.PlayButtonActions;

/**
 * This service is used to play stream. It also shows some error of video stream can not be
 * played.
 *
 */
public class PlayVideoService implements IService {
    /**
     * Public button-state codes; nothing in this class reads them.
     */
    public static final int PLAY_BTN_BUY = 4;
    public static final int PLAY_BTN_BUY_NO_LOGGED_IN = 3;
    public static final int PLAY_BTN_BUY_STB = 2;
    public static final int PLAY_BTN_NO_LOGGED_IN = 1;
    public static final int PLAY_BTN_NO_OFFERS = 0;
    /**
     * Request code handed to PurchaseDialog by showPurchaseDialogs.
     */
    public static final int PURCHASE_PIN = 1;
    /**
     * The background task returns these marker strings instead of a stream URI, and onPostExecute
     * compares against them to choose a message, so a real URI equal to one of them would be shown
     * as that error.
     */
    private static final String FORBIDDEN_ACCESS = "forbidden_access";
    private static final String PLAY_ANON_NO_TIMESHIFT = "anon_timeshift";
    private static final String PLAY_NOT_PURCHASED = "not_purchased";
    private static final String PLAY_NOT_SUPPORTED = "not_supported";
    private static final String PLAY_PARENTAL_REQUIRED = "parental";
    private static final String PLAY_TIMESHIFT_LIMIT_EXCEEDED = "timeshift_limit_exceeded";
    /**
     * Milliseconds (40 seconds) after which the handler dismisses the loading dialog even if the
     * background task has not finished.
     */
    private static final int PROGRESS_DIALOG_TIMEOUT = 40000;
    /**
     * The dialog currently shown; set by playVideoOnThisDevice and set to null by the handler
     * callback once dismissed.
     */
    ProgressDialog progressDialog;
    private final Context mContext;
    /**
     * When true, the background task skips the resume-position step and resets the flag to false,
     * so it affects one play request only.
     */
    private boolean isRecentStartOver;
    /**
     * Entity being played; each play call overwrites it, and the background task and play() read
     * it later, so a second call before the first task finishes changes what the earlier task
     * uses.
     */
    private MovieEntity mEntity;
    private Handler mHandler;
    private Handler.Callback mProgressDialogCallback;
    /**
     * Date text built in the background from a timeshift-limit error and read by onPostExecute for
     * the message.
     */
    private String subscriptionTimeshiftDate;

    /**
     * The handler is created here, so it binds to the Looper of the thread that builds this
     * service, and dismissal messages run on that thread.
     */
    public PlayVideoService(Context context) {
        isRecentStartOver = false;
        mContext = context;
        setProgresDialogCallback();
    }

    /**
     * Passes no service type, so the type is inferred from the entity's state; playVideoResume
     * does exactly the same.
     */
    public void playVideo(MovieEntity movie, Context context, Fragment fragment) {
        playVideoOnThisdevice(null, false, movie, context, fragment);
    }

    public void playTrailer(MovieEntity movie, Context context, Fragment fragment) {
        playVideoOnThisdevice(MovieEntity.SERVICE_TYPE_VOD_TRAILER, false, movie, context, fragment);
    }

    /**
     * The start-over flag makes the task leave its position at 0, and play() then writes that 0
     * over this -1, so the player starts at the beginning.
     */
    public void playVideoFromStart(MovieEntity movie, Context context, Fragment fragment) {
        // force playing from start
        movie.watchPosition = -1;
        playVideoOnThisdevice(null, true, movie, context, fragment);
    }

    public void playVideoResume(MovieEntity movie, Context context, Fragment fragment) {
        playVideoOnThisdevice(null, false, movie, context, fragment);
    }

    public void playEpgStartOver(MovieEntity movie, Context context, Fragment fragment) {
        playVideoOnThisdevice(MovieEntity.SERVICE_TYPE_STARTOVER_TV, false, movie, context,
                fragment);
    }

    public void playEpgLive(MovieEntity movie, Context context, Fragment fragment) {
        playVideoOnThisdevice(MovieEntity.SERVICE_TYPE_LIVE_TV, false, movie, context, fragment);
    }

    /**
     * Stores the entity and the start-over flag in fields before the shared flow, because the
     * background task reads them from there rather than from parameters.
     */
    private void playVideoOnThisdevice(String serviceType, boolean isRecentStartOver,
            MovieEntity movie, Context context, Fragment fragment) {
        mEntity = movie;
        this.isRecentStartOver = isRecentStartOver;
        playVideoOnThisDevice(serviceType, context, fragment);
    }

    /**
     * Logs an analytics event, fills in a missing service type, shows the loading dialog and
     * starts the background task with the service type as its only parameter.
     */
    private void playVideoOnThisDevice(String serviceType, final Context context,
            final Fragment fragment) {
        final Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("type", "onDevice");
        FlurryHelper.logEvent("detail-played", flurryParams);
        // Inference order: a program airing now plays live, an ended program plays as timeshift,
        // VOD plays as a movie; if none match, null is passed on to getStream.
        if (serviceType == null) {
            if (mEntity.isPlayingTVProgram()) {
                serviceType = MovieEntity.SERVICE_TYPE_LIVE_TV;
            } else if (mEntity.isEndedTVProgram()) {
                serviceType = MovieEntity.SERVICE_TYPE_TIMESHIFT_TV;
            } else if (mEntity.isVod()) {
                serviceType = MovieEntity.SERVICE_TYPE_VOD_MOVIE;
            }
        }
        // The delayed message and the immediate one sent on completion share one id, so the
        // callback's removeMessages also cancels a pending timeout.
        progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));
        mHandler.sendEmptyMessageDelayed(R.id.message_dismiss_progress_dialog,
                PROGRESS_DIALOG_TIMEOUT);
        new AsyncTask<String, Void, String>() {

            // Task state written in doInBackground and read later on the UI thread by
            // onPostExecute and play().
            private double watchPosition;
            private StreamSource.Encryption encryption;
            private String mServiceType;
            private boolean trimmedTimeshift;

            @Override
            protected String doInBackground(final String... params) {
                mServiceType = params[0];
                MovieEntity entity = mEntity;
                String streamResult = null;

                // The parental check runs before any network call; when it applies, no stream is
                // requested at all.
                final AppSettingsService s = SL.get(context, AppSettingsService.class);
                if (s.isParentalLockLocked() && ParentalControl.checkEntityForPlay(context,
                        mEntity)) {
                    return PLAY_PARENTAL_REQUIRED;
                }
                // Anonymous users asking for start-over or timeshift are stopped here unless the
                // playable-timeshift feature is enabled.
                if (s.isAnonymUser()
                        && (MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(mServiceType)
                        || MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(mServiceType))) {
                    boolean isFeaturePlayableTimeshift = SL.get(context, SectionsConfigService.class)
                            .isFeatureEnabled("feature.playable_timeshift");
                    if (!isFeaturePlayableTimeshift) {
                        return PLAY_ANON_NO_TIMESHIFT;
                    }
                }
                String forbidden_access = FORBIDDEN_ACCESS;
                try {
                    DebugLog.i("DetailFragment play video type " + mEntity.getEntityType() + ", ID: "
                            + mEntity.getId() + ", serviceType: " + mServiceType);
                    final ServerApiService api = SL.get(context, ServerApiService.class);
                    // getStream signals failures with ApiException subclasses, which the catch
                    // blocks map to marker strings; a null return leaves streamResult null, which
                    // onPostExecute treats as a failed play.
                    final StreamSource streamData = api.getStream(mEntity, mServiceType);
                    if (streamData != null) {
                        trimmedTimeshift = streamData.getTimeshiftEndTrimmed();
                        encryption = streamData.getEncryption();
                        if (!isRecentStartOver) {
                            if (watchPosition == 0.0) {
                                ChannelInfoService channelInfo = SL.get(
                                        context, ChannelInfoService.class);
                                // Resume choice: a trailer starts at 0; otherwise the entity's own
                                // position wins only when it is positive and the server reports
                                // none. Example: entity 120, server 0 gives 120; entity 120,
                                // server 300 gives 300.
                                if ("VOD_TRAILER".equals(mServiceType)) {
                                    watchPosition = 0;
                                } else if (mEntity.watchPosition > 0 && streamData.getWatchPosition() <= 0) {
                                    watchPosition = mEntity.watchPosition;
                                } else {
                                    watchPosition = streamData.getWatchPosition();
                                }

                                // Adds the channel's epgStartOverlap divided by 1000 to the
                                // position; for example an overlap of 60000 moves a position of
                                // 120 to 180.
                                if (mEntity != null && channelInfo.getChannel(mEntity.channelKey) != null) {
                                    watchPosition += channelInfo.getChannel(
                                            mEntity.channelKey).epgStartOverlap / 1000;
                                }
                            }
                        } else {
                            // Clearing the flag here makes the next request resume normally.
                            isRecentStartOver = false;
                        }
                        streamResult = streamData.getUri();
                    }
                } catch (TimeshiftLimitExceededException e) {
                    // Takes the text between the first '[' and the first ']' of the message and
                    // converts it to a date for the limit-exceeded message.
                    String timeFromSubscription = e.getMessage().substring(e.getMessage().indexOf(
                            "[") + 1, e.getMessage().indexOf("]"));
                    subscriptionTimeshiftDate = DateTimeUtil.convertPassedTimetoDate(mContext,
                            timeFromSubscription);
                    streamResult = PLAY_TIMESHIFT_LIMIT_EXCEEDED;
                } catch (NotPurchasedException e) {
                    DebugLog.d("Error getting stream uri. Entity or entity source not purchased.");
                    streamResult = PLAY_NOT_PURCHASED;
                } catch (NotSupportedException e) {
                    DebugLog.d("Error getting stream uri. Entity cannot be played on this device.");
                    streamResult = PLAY_NOT_SUPPORTED;
                } catch (ForbiddenAccessException e) {
                    // to user we show non-descriptive message
                    streamResult = forbidden_access;
                } catch (ApiException e) {
                    DebugLog.e("Get stream failed", e);
                }
                return streamResult;
            }

            @Override
            protected void onPostExecute(final String streamResult) {
                // do not proceed if fragment was detached
                // it can happen if async task is not finished and user went to
                // another fragment
                if (fragment == null || fragment.isAdded()) {
                    // stop timeout
                    mHandler.sendEmptyMessage(R.id.message_dismiss_progress_dialog);
                    // Null and not-supported share one message; when the account has set-top boxes
                    // for remote play, the text also suggests using one of them.
                    if (streamResult == null || PLAY_NOT_SUPPORTED.equals(streamResult)) {
                        StringBuilder messageText = new StringBuilder();

                        final ServerApiService api = SL.get(context, ServerApiService.class);
                        final List<StbAccount> stbs = api.getStbsForRemote(mContext);
                        if (stbs != null && !stbs.isEmpty()) {
                            messageText.append(context.getResources().getString(
                                    R.string.video_play_failed_on_this_device));
                            messageText.append(" " + context.getResources().getString(
                                    R.string.video_play_use_stb));
                        } else {
                            messageText.append(context.getResources().getString(
                                    R.string.video_play_failed));
                        }
                        // Every dialog branch casts context to ProjectBaseActivity, so callers
                        // must pass that activity type.
                        MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                                        .getSupportFragmentManager(),
                                messageText.toString());
                    } else if (FORBIDDEN_ACCESS.equals(streamResult)) {
                        // we show non-descriptive message about forbidden access
                        MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                                        .getSupportFragmentManager(),
                                mContext.getString(R.string.error_country_not_permited));
                    } else if (PLAY_TIMESHIFT_LIMIT_EXCEEDED.equals(streamResult)) {
                        MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                                        .getSupportFragmentManager(),
                                context.getString(R.string.error_subscription_timeshift_limit_exceeded,
                                        subscriptionTimeshiftDate));
                    } else if (PLAY_PARENTAL_REQUIRED.equals(streamResult)) {
                        final AppSettingsService s = SL.get(context, AppSettingsService.class);
                        final int pinLenght = s.getCurrentParentalPinLength();
                        // The request code follows the service type and the entity's saved
                        // position, so the PIN result can restart the matching action.
                        int dialogRequestCode = getPasswordDialogRequestCode(mServiceType,
                                mEntity.watchPosition);
                        // With a fragment the dialog is tied to it so the result goes back there;
                        // without one it is shown on the activity alone.
                        if (fragment != null) {
                            PasswordDialog.show(((ProjectBaseActivity) context)
                                            .getSupportFragmentManager(), fragment,
                                    pinLenght, dialogRequestCode);
                        } else {
                            PasswordDialog.show(((ProjectBaseActivity) context)
                                            .getSupportFragmentManager(), pinLenght,
                                    dialogRequestCode);
                        }
                    } else if (PLAY_NOT_PURCHASED.equals(streamResult)) {
                        if (fragment != null) {
                            MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                                            .getSupportFragmentManager(),
                                    context.getString(R.string.video_play_no_offer), fragment,
                                    R.string.video_play_no_offer);
                        } else {
                            MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                                            .getSupportFragmentManager(),
                                    context.getString(R.string.video_play_no_offer));
                        }
                    } else if (PLAY_ANON_NO_TIMESHIFT.equals(streamResult)) {
                        MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                                        .getSupportFragmentManager(),
                                mContext.getString(R.string.player_anon_no_timeshift_or_live_blocked));
                    } else if (trimmedTimeshift && fragment != null && fragment.isAdded()) {
                        final String streamResult1 = streamResult;
                        String title;
                        // Falls back to the application name when the entity has no title.
                        if (TextUtils.isEmpty(mEntity.title)) {
                            title = context.getString(R.string.application_name);
                        } else {
                            title = mEntity.title;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(title);
                        builder.setCancelable(false);
                        builder.setMessage(context.getString(R.string.player_trimmed_timeshift));
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        play(streamResult1);
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // do nothing
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // do nothing
                            }
                        });
                        builder.create().show();
                    } else {
                        play(streamResult);
                    }
                }
            }

            // Copies the computed position into the shared entity, truncated to int (e.g. 95.7
            // becomes 95), so the player starts there, then hands over the URI, service type and
            // encryption.
            private void play(final String streamResult) {
                final PlayerSupport playerSupport = new PlayerSupport(
                        (ProjectBaseActivity) context);
                DebugLog.d("DetailFragment", "encryption: " + encryption.name());

                // pass resume position to the player
                mEntity.watchPosition = (int) watchPosition;

                playerSupport.play(mEntity, streamResult, mServiceType, encryption);
            }
        }.execute(serviceType);
    }

    /**
     * Any type other than a trailer maps to one of the two VOD codes. Example: trailer gives
     * PASSWORD_PLAY_TRAILER, position 0 gives FROM_START, position 45 gives FROM_RESUME.
     */
    private int getPasswordDialogRequestCode(String mServiceType, double watchPosition) {
        int dialogRequestCode;
        if (MovieEntity.SERVICE_TYPE_VOD_TRAILER.equalsIgnoreCase(mServiceType)) {
            dialogRequestCode = PlayButtonActions.PASSWORD_PLAY_TRAILER;
        } else {
            dialogRequestCode = watchPosition > 0 ? PlayButtonActions.PASSWORD_PLAY_VOD_FROM_RESUME : PlayButtonActions.PASSWORD_PLAY_VOD_FROM_START;
        }
        return dialogRequestCode;
    }

    /**
     * Builds the dismissal callback and the handler that runs it; returning false lets the Handler
     * also run its own default handling.
     */
    private void setProgresDialogCallback() {
        mProgressDialogCallback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (mContext != null) {
                    if (msg.what == R.id.message_dismiss_progress_dialog) {
                        // Removing queued messages with this id stops a pending timeout from later
                        // closing a newer loading dialog.
                        mHandler.removeMessages(R.id.message_dismiss_progress_dialog);
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return false;
            }
        };
        mHandler = new Handler(mProgressDialogCallback);
    }

    //We have to check some actions about entity content
    public boolean showPurchaseActions(Context context, MovieEntity movieEntity, int actionTag, Fragment fragment) {

        boolean isBlocked = false;
        // VOD or OPVR with no price: logged-in users see the no-offer message, others the
        // not-logged-in message.
        if (((movieEntity.isVod() || movieEntity.isOpvr()) && movieEntity.price == null)) {
            //VOD with null price has no offers
            final AppSettingsService s = SL.get(context, AppSettingsService.class);
            if (s.isNormalUser()) {
                MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                        .getSupportFragmentManager(), context
                        .getString(R.string.video_play_no_offer), fragment, R.string.video_play_no_offer);
            } else {
                MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                        .getSupportFragmentManager(), context
                        .getString(R.string.video_play_no_loggedin), fragment, R.string.video_play_no_loggedin);
            }
            isBlocked = true;
        } else if (R.id.feature_purchase_disabled == actionTag) {
            //Purchase feature disabled
            final AppSettingsService s = SL.get(context, AppSettingsService.class);
            if (s.isNormalUser()) {
                MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                        .getSupportFragmentManager(), context.getString(R.string.video_buy_stb), fragment, R.string.video_buy_stb);
            } else {
                MessageFragmentDialog.showMessage(((ProjectBaseActivity) context)
                        .getSupportFragmentManager(), context
                        .getString(R.string.video_buy_no_loggedin), fragment, R.string.video_buy_no_loggedin);
            }
            isBlocked = true;
        } else if (R.string.buy == actionTag) {
            //Buy button
            showPurchaseDialogs(context, movieEntity, fragment);
            isBlocked = true;
        }

        return isBlocked;
    }



    /**
     * Builds the purchase dialog arguments: a title made from the entity title and price, the
     * purchase PIN length and the entity id, then shows the dialog with request code PURCHASE_PIN
     * for the given fragment.
     */
    public void showPurchaseDialogs(final Context context, final MovieEntity me,
                                    final Fragment fragment) {
        DebugLog.i("DetailFragment buy video button clicked");

        String formattedPrice = "";
        // Only the first formatted price is used; a null or empty array leaves the price as an
        // empty string.
        if (me.formattedPrices != null && me.formattedPrices.length > 0) {
            formattedPrice = me.formattedPrices[0];
        }

        Bundle b = new Bundle();
        b.putString("title", context.getString(R.string.purchase_dialog_message, me.title, formattedPrice));
        final AppSettingsService s = SL.get(context, AppSettingsService.class);
        final int pinLength = s.getCurrentPurchasePinLength();
        b.putInt("passwordLength", pinLength);
        if (me != null) {
            b.putInt("entityId", me.getEntityId());
        }
        PurchaseDialog.show(((ProjectBaseActivity) context).getSupportFragmentManager(),
                fragment, PURCHASE_PIN, b);
    }
}
