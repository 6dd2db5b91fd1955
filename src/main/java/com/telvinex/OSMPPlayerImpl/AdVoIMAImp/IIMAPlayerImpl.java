/*
 * Adapts a VOCommonPlayer to the IIMAPlayer interface so the shared player can load and play ad
 * media. It tracks a three-value playback state and passes player events on to the registered
 * PlayerCallbacks. Most player calls are wrapped in setIsAdMode(false) … setIsAdMode(true) on the
 * ads manager taken from the engine, so ad mode is off during the call and back on afterward.
 * ima_setVideoPath closes the player, opens the new source synchronously, and then blocks until
 * the manager reports that the source open has finished or the player is stopped. handleErrorCB,
 * handlePlayCompleteCB and onPlayerClose reset the state to STOPPED.
 */
package com.telvinex.OSMPPlayerImpl.AdVoIMAImp;

import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayerImpl.AdVOEngine;
import com.telvinex.OSMPPlayerImpl.VOOSMPADSManager;
import com.telvinex.OSMPUtils.voLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IIMAPlayerImpl implements IIMAPlayer {
    private enum PlaybackState {
        STOPPED,
        PAUSED,
        PLAYING
    }

    private static final String TAG = "@@@IIMAPlayerImpl";
    // Track internal state.
    private PlaybackState mPlaybackState = PlaybackState.STOPPED;
    private final List<PlayerCallback> mVideoPlayerCallbacks =
            new ArrayList<IIMAPlayer.PlayerCallback>(1);

    private VOCommonPlayer mPlayer = null;
    private VOOSMPADSManager mADSM = null;
    private AdVOEngine mEng = null;

    private String mVideoUrl = null;
    private String mSubtitleUrl = null;

    public IIMAPlayerImpl(VOCommonPlayer player, AdVOEngine eng) {
        mPlayer = player;
        mEng = eng;
        // The manager is fetched once here, so eng must be non-null and later manager changes on
        // the engine are not seen.
        mADSM = eng.getADSMgr();
    }

    @Override
    public void ima_play() {
        // Start playback of media, and mark that video is playing.
        PlaybackState oldPlaybackState = mPlaybackState;
        // The state becomes PLAYING before the switch, so a call made while already PLAYING
        // matches no case and has no other effect.
        mPlaybackState = PlaybackState.PLAYING;
        switch (oldPlaybackState) {
            case PAUSED:
                // Resume if paused.
                mADSM.setIsAdMode(false);
                mPlayer.start();
                mADSM.setIsAdMode(true);
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onResume();
                }
                break;
            // From STOPPED only onPlay is sent; the player is not started here, since a start
            // happens in handleSrcOpenFinish after a non-first open.
            case STOPPED:
                // Play if stopped.
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onPlay();
                }
                break;
        }
    }

    @Override
    public void ima_pause() {

        voLog.i(TAG, "ima_pause");
        // Pausing takes effect only when the last ima_setVideoPath had no subtitle URL; otherwise
        // the player keeps running and neither the state nor the callbacks change.
        if (mSubtitleUrl == null) {
            mPlayer.pause();
            mPlaybackState = PlaybackState.PAUSED;
            for (PlayerCallback callback : mVideoPlayerCallbacks) {
                callback.onPause();
            }
        }
    }

    @Override
    public long ima_getCurrentPosition() {
        mADSM.setIsAdMode(false);
        long lPos = mPlayer.getPosition();
        mADSM.setIsAdMode(true);
        return lPos;
    }

    @Override
    public void ima_seekTo(long videoPosition) {
        voLog.i(TAG, "ima_seekTo");
        mADSM.setIsAdMode(false);
        mPlayer.setPosition(videoPosition);
        mADSM.setIsAdMode(true);
        voLog.i(TAG, "ima_seekTo");
    }

    @Override
    public long ima_getDuration() {
        mADSM.setIsAdMode(false);
        long lDuration = mPlayer.getDuration();
        mADSM.setIsAdMode(true);
        return lDuration;
    }

    @Override
    public void ima_stopPlayback() {
        mADSM.setIsAdMode(false);
        mPlayer.stop();
        mADSM.setIsAdMode(true);
        mPlaybackState = PlaybackState.STOPPED;
    }


    @Override
    public void ima_setVideoPath(String videoUrl,  String subtitleUrl) {

        mVideoUrl = videoUrl;
        mSubtitleUrl = subtitleUrl;
        mADSM.setIsAdMode(false);
        // The previous source is closed before the new one is configured and opened.
        mPlayer.close();
        mADSM.setIsAdMode(true);


        if (mSubtitleUrl != null) {
            voLog.i(TAG, "mSubtitleUrl is %s", mSubtitleUrl);
            // The subtitle URL is set before the open below, so it is in place when that source is
            // opened.
            mPlayer.setParameter(55, mSubtitleUrl);
        }

        VOOSMPOpenParam openParam = new VOOSMPOpenParam();
        openParam.setDecoderType(mADSM.getDecoderType());
        voLog.i(TAG, "Open the mUrl " + mVideoUrl);

        if (mADSM.getView() != null){
            mPlayer.setView(mADSM.getView());
        }

        if (mADSM.getSurface() != null){
            mPlayer.setSurface(mADSM.getSurface());
        }

        VO_OSMP_RETURN_CODE ret = mPlayer.open(mVideoUrl,
                                            VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_SYNC,
                                            VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT,
                                            openParam);

        // handleSrcOpenFinish runs only on a successful open; after a failed open, the loop below
        // exits only through the manager flag or a STOPPED player status.
        if (ret == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            handleSrcOpenFinish(ret);
        }

        // Polls every 100 ms with no time limit until the manager's source-open flag is true or
        // the player reports STOPPED; after a successful open, handleSrcOpenFinish has already set
        // the flag, so the loop ends at once.
        while (true) {
            if (!mADSM.getSrcOpenFinish() && VOOSMPType.VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED != mPlayer.getPlayerStatus()) {
                try {
                    Thread.sleep(100);
                    voLog.i(TAG, "CPlayer waiting for the player mIsOpened becomes true");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                break;
        }
    }

    @Override
    public void ima_addPlayerCallback(PlayerCallback callback) {
        mVideoPlayerCallbacks.add(callback);
    }

    @Override
    public void ima_removePlayerCallback(PlayerCallback callback) {
        mVideoPlayerCallbacks.remove(callback);
    }

    @Override
    public View ima_getVideoView() {

       return mADSM.getView();
    }

    @Override
    public VOCommonPlayer ima_getPlayer() {
        return  mPlayer;
    }

    @Override
    public void onPlayerClose() {
        // All callbacks are dropped here, so listeners must be added again before the next open.
        mVideoPlayerCallbacks.clear();
        mPlaybackState = PlaybackState.STOPPED;
        voLog.i(TAG, "Override the close to clear mVideoPlayerCallbacks and  mPlaybackState");
    }

    @Override
    public void handleErrorCB() {
        voLog.i(TAG, "handleErrorCB");
        mPlaybackState = PlaybackState.STOPPED;
        for (PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onError();
        }
    }

    @Override
    public void handlePlayCompleteCB() {
        mPlaybackState = PlaybackState.STOPPED;
        voLog.i(TAG, "handlePlayCompleteCB1");
        for (PlayerCallback callback : mVideoPlayerCallbacks) {
            voLog.i(TAG, "handlePlayCompleteCB2");
            callback.onCompleted();
        }
    }

    private void handleSrcOpenFinish(VO_OSMP_RETURN_CODE ret) {
        voLog.i(TAG, "handleSrcOpenFinish1");

        // When returning early on a null member, the source-open flag is left unchanged.
        if (mPlayer == null || mADSM == null || mEng == null)
            return;

        // The flag is cleared first and set true only at the end, so the wait loop sees completion
        // only after this method finishes.
        mADSM.setSrcOpenFinish(false);

        // The first open only reports OPEN_FINISHED and clears the first-start flag; each later
        // open passes the gestval key and value as segment start parameters and starts the player
        // directly.
        if (mADSM.isFirstStart()) {

            voLog.i(TAG, "handleSrcOpenFinish2");

            mADSM.sendVOEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, ret.getValue(), 0, null);
            mADSM.setFirstStart(false);
        } else {
            voLog.i(TAG, "handleSrcOpenFinish3");


            final HashMap<String, String> segParam = new HashMap<String, String>();
            segParam.put(mADSM.getGestvalKey(), mADSM.getGestvalValue());

            mEng.setSegmentStartParam(segParam).getValue();

            mADSM.setIsAdMode(false);
            VO_OSMP_RETURN_CODE nRet = mPlayer.start();
            mADSM.setIsAdMode(true);

            if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                voLog.i(TAG, "MediaPlayer run sync");
            } else {
                // A failed start is only logged; no callback is notified.
                voLog.i(TAG, "Error message, what is " + nRet.getValue() + " extra is 0");
            }
        }

        mADSM.setSrcOpenFinish(true);
    }
}
