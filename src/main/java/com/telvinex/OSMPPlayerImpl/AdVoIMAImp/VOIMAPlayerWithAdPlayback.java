package com.telvinex.OSMPPlayerImpl.AdVoIMAImp;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayerImpl.AdVOEngine;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.telvinex.OSMPUtils.voLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects the IMA SDK to one shared player: ads and content play in turn through the same
 * IIMAPlayer, and mIsAdDisplayed decides whether events go to ad callbacks or to content
 * completion.
 */
public class VOIMAPlayerWithAdPlayback {

    private static final String TAG = "@@@VOIMAPlayerWithAdPlayback";

    /**
     * Listener for notifications that the main content has completed.
     */
    public interface OnContentCompleteListener {
        public void onContentComplete();
    }

    // The content video player. We display ads in this.mAdUiContainer on top of it.
    private IIMAPlayer mVideoPlayer = null;

    // ViewGroup to render the ads on top of the video player.
    private ViewGroup mAdUiContainer = null;

    // whether the ad is displaying
    private boolean mIsAdDisplayed = false;

    // The main content URL.
    private String mContentVideoUrl = "http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8";
    private String mSubtitleUrl;

    // Saves the content video's position so we can resume after ads finish.
    private long mSavedContentVideoPosition = 0;

    // Listen for content completion so we can request an ad pod when content finish
    private OnContentCompleteListener mOnContentCompleteListener = null;

    // We can take control of the media player to play ads ourselves.
    private VideoAdPlayer mVideoAdPlayer = null;

    // We can supply progress updates about our main content video player via this mechanism
    private ContentProgressProvider mContentProgressProvider = null;

    // mVoEng is member of Content player.
    protected AdVOEngine mVoEng = null;

    private long mAdsOffset = 0;

    // This will be set to true when the content video plays to completion so we can request an ad
    // pod at the end
    private boolean mIsContentComplete = false;


    private long mContentOffset = 0;

    // Ad current duration
    public long  mCurAdDuration = 0;

    // Set when the used content has ended, so ads can not continue playing any more.
    public boolean mbUsedContendEnd = false;


    private boolean mIsSendWholeEnd = false;

    // Internal class to save Ad position info
    AdPosInfo mAdPosInfo = null;
    public class AdPosInfo
    {
        public int mInsertPos;
        public int mPosOfPod;
        public boolean mIsUsedEnd;
    }

    // Callbacks to signal when the ad is finished playing.
    private final List<VideoAdPlayerCallback> mAdCallbacks =
            new ArrayList<VideoAdPlayerCallback>(1);

    // This method initializes anything related to the video playback in the app.
    public void init(VOCommonPlayer inPlayer, AdVOEngine inEng) {
        mIsAdDisplayed = false;
        mSavedContentVideoPosition = 0;

        // A new wrapper is created on every init, so callbacks registered on an earlier wrapper
        // are not carried over.
        mVideoPlayer = new IIMAPlayerImpl(inPlayer, inEng);

        View vView = mVideoPlayer.ima_getVideoView();
        if (vView != null) {
            // The ad UI container is the parent of the video view; it stays null when there is no
            // view.
            mAdUiContainer = ((ViewGroup) vView.getParent());
        }
        mIsContentComplete = false;

        mVoEng = inEng;

        mAdPosInfo = new AdPosInfo();

        mAdPosInfo.mInsertPos = 0;
        mAdPosInfo.mPosOfPod = 0;
        mAdPosInfo.mIsUsedEnd = false;

        mbUsedContendEnd = false;

        mIsSendWholeEnd = false;


        // Set up the ad player, part 1. The SDK will use this to play ads.
        mVideoAdPlayer = new VideoAdPlayer() {


            @Override
            public void playAd() {
                mIsAdDisplayed = true;
                // Play the ad
                mVideoPlayer.ima_play();
                // The duration is read after ima_play, which starts the player only on a resume, so
                // this reads whatever the player reports for the loaded ad at that moment.
                mCurAdDuration = mVideoPlayer.ima_getDuration();
                voLog.i(TAG, "playAd mCurAdDuration = %d", mCurAdDuration);
            }

            @Override
            public void loadAd(String mediaUri) {
                mIsAdDisplayed = true;
                mVideoPlayer.ima_setVideoPath(mediaUri, null);
                voLog.i(TAG, "loadAd");
            }

            @Override
            public void stopAd() {
                mVideoPlayer.ima_stopPlayback();
                // Stopping an ad marks that insert position as used up; getAdsOffset passes this
                // to the engine while an ad is shown.
                mAdPosInfo.mIsUsedEnd = true;
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.ima_pause();
                voLog.i(TAG, "pauseAd");
            }

            @Override
            public void resumeAd() {
                // Resuming goes through playAd, so it also re-reads mCurAdDuration; from PAUSED,
                // ima_play sends onResume rather than onPlay.
                playAd();
                voLog.i(TAG, "resumeAd");
            }

            @Override
            public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Progress is reported as not ready outside ad playback or while the duration is
                // not positive, so the SDK never receives a zero or negative duration.
                if (!mIsAdDisplayed || mVideoPlayer.ima_getDuration()<= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.ima_getCurrentPosition(),
                        mVideoPlayer.ima_getDuration());
            }
        };

        // Set up the content player, part 2.
        // The SDK will poll this for the progress of the video so it can time roadblocks.
        mContentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // This is the reverse of the ad check: content progress is hidden while an ad is
                // shown, because the shared player would then report the ad's timing.
                if (mIsAdDisplayed || mVideoPlayer.ima_getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(
                        mVideoPlayer.ima_getCurrentPosition(),
                        mVideoPlayer.ima_getDuration());
            }
        };

        // Set up the content video player callback, used to signal when the content has completed.
        // We forward the call to our own ContentCompleteListener so that clients of this class can respond to this event.
        mVideoPlayer.ima_addPlayerCallback(new IIMAPlayer.PlayerCallback() {
            @Override
            public void onPlay() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPlay();
                    }
                }
            }

            @Override
            public void onPause() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void onResume() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onResume();
                    }
                }
            }

            @Override
            public void onError() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onError();
                    }
                }
            }

            // The same completion event means an ad ended while an ad is shown, and the content
            // ended otherwise; content completion also triggers the whole-end event once.
            @Override
            public void onCompleted() {
                voLog.i(TAG, "mIsAdDisplayed  " + mIsAdDisplayed);
                if (mIsAdDisplayed) {
                    for (VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onEnded();
                    }
                } else {
                    if (mOnContentCompleteListener != null) {
                        mOnContentCompleteListener.onContentComplete();
                    }
                    // Set the content as complete
                    voLog.i(TAG, "onCompleted mIsContentComplete becomes to true\n");
                    mIsContentComplete = true;
                    // mIsSendWholeEnd keeps event 47 from being sent again after setAdsComplete
                    // has sent it once.
                    if( mIsContentComplete && (!mIsSendWholeEnd) ){
                        setAdsComplete(false);
                    }
                }
            }
        });
    }

    // This method just stores an interface object that will notify this class's owner when content has completed.
    public void setOnContentCompleteListener(OnContentCompleteListener listener) {
        mOnContentCompleteListener = listener;
    }

    // This method stores the main content's URL for later playback
    public void setContentVideoPath(String contentVideoUrl, String strSubtitleUrl) {
        mContentVideoUrl = contentVideoUrl;
        mSubtitleUrl = strSubtitleUrl;
    }

    // Store the main video content's current position.
    public void savePosition() {
        mSavedContentVideoPosition = mVideoPlayer.ima_getCurrentPosition();
        voLog.i(TAG, "savePosition:mSavedContentVideoPosition " + mSavedContentVideoPosition);
    }

    // Restore the previous playback position using seekTo since we are reusing the video view.
    public void restorePosition() {
        mVideoPlayer.ima_seekTo(mSavedContentVideoPosition);
        voLog.i(TAG, "restorePosition: mSavedContentVideoPosition " + mSavedContentVideoPosition);
    }

    // Pause the main content video in preparation for an ad playing
    public void pauseContentForAdPlayback() {
        // The position must be saved before the stop, because stopping the player can reset the
        // position it reports.
        savePosition();

        mVideoPlayer.ima_stopPlayback();

    }

    // Resume the main content from where it was paused, in this case stopped.
    public void resumeContentAfterAdPlayback() {
        // Revert to the real content player.
        if (mContentVideoUrl == null || mContentVideoUrl.length() == 0) {
            voLog.w(TAG, "No content URL specified.");
            return;
        }
        mIsAdDisplayed = false;
        voLog.i(TAG, "Url: " + mContentVideoUrl);
        // Before completion the content is reopened and moved back to the saved position. After
        // completion this was a post-roll, so the player is only stopped and the content is not
        // reopened.
        if (!mIsContentComplete) {
            mVideoPlayer.ima_setVideoPath(mContentVideoUrl, mSubtitleUrl);
            restorePosition();
        } else {
            // This is a post-roll ad, stop the video content player.
            voLog.i(TAG, "We should finish the playback here\n");
            mVideoPlayer.ima_stopPlayback();
        }
    }

    // This method returns the ViewGroup that contains our video player implementation, so the SDK can render ads
    // on top of it.
    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    // This method returns an interface object that the SDK uses to play ads.
    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    // This method returns an interface object that the SDK uses to get progress in the main content.
    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }


    /**
     * The engine is asked for the time offset at position inCur; the ad insert data is used only
     * while an ad is shown.
     */
    public long getAdsOffset(int inCur) {
        int nOffset = 0;

        if( !mIsAdDisplayed ){
            nOffset = mVoEng.getTimeOffset(inCur, false, 0, 0, false);
        }else {
            nOffset = mVoEng.getTimeOffset(inCur, true, mAdPosInfo.mInsertPos,  mAdPosInfo.mPosOfPod,  mAdPosInfo.mIsUsedEnd);
        }

        return nOffset;
    }


    public void setAdsComplete(boolean isAdsComplete){
        voLog.i(TAG, "isAdsComplete:" + isAdsComplete + ", mbUsedContendEnd:" + mbUsedContendEnd );

        // Sends event 47 when exactly one of the two flags is true: ads finished while the content
        // has not reached its used end, or the content reached its used end while ads have not
        // finished. If both are true or both are false, nothing is sent.
        if (   (isAdsComplete && !mbUsedContendEnd)
            || (!isAdsComplete && mbUsedContendEnd)   )
        {
            ((VOCommonPlayerImpl)mVideoPlayer.ima_getPlayer()).onEvent(47, 0, 0, null);
            mIsSendWholeEnd = true;
        }
    }



    public void onPlayerClose() {
        if (mVideoPlayer != null) mVideoPlayer.onPlayerClose();
    }

    public void handleErrorCB() {
        if (mVideoPlayer != null) mVideoPlayer.handleErrorCB();
    }

    public void handlePlayCompleteCB() {
        if (mVideoPlayer != null) {
            mVideoPlayer.handlePlayCompleteCB();
        }
    }
}
