/*
 * Drives an android.media.MediaPlayer for the BasePlayer operations and turns its callbacks into
 * PlayerEventType codes for registered listeners. play sets the source and surface, registers this
 * object as each MediaPlayer listener and starts asynchronous preparation; each callback then fans
 * out to mListeners in registration order. Preparing does not start playback: a caller waits for
 * EVENTTYPE_PREPARED and then calls resume. stop releases and nulls the MediaPlayer, after which
 * the null-guarded methods do nothing and position and duration read 0.
 */
package com.qualelia.playerapi;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceView;

import com.qualelia.client.SMLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NativePlayer extends BasePlayer implements 
	MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
	MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
	MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
	
	/**
	 * Class.toString yields "class " followed by the fully qualified name, and that whole string
	 * is the log tag.
	 */
	private static final String TAG = NativePlayer.class.toString();
	/**
	 * Static and shared by every instance; a constructor stores its context only while this is
	 * still null, so contexts passed to later instances are ignored.
	 */
	private static Context mCxt = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Listeners get every event in the order they were added; adding the same one twice makes it
	 * fire twice.
	 */
	List<SMMediaPlayer.onPlayerEventListener> mListeners = null;

	NativePlayer(Context cxt) {
		if (mCxt == null) {
			mCxt = cxt;
		}
		
		if (mListeners == null)
			mListeners = new ArrayList<SMMediaPlayer.onPlayerEventListener>();
		
		mMediaPlayer = new MediaPlayer();
	}
	
	@Override
	void play(String contentURL, SurfaceView view) {
		
		SMLog.i(TAG, "Play start");
		// Once stop has run this branch is skipped, so play neither loads anything nor sends an
		// error event.
		if (mMediaPlayer != null) {
			Uri video = Uri.parse(contentURL);
			try {
				// setDataSource is allowed only once per MediaPlayer. A second play() on the same
				// instance throws IllegalStateException, which is reported as an error event.
				mMediaPlayer.setDataSource(mCxt, video);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				// view must be non-null: a NullPointerException from getHolder is not among the
				// caught types and reaches the caller.
				mMediaPlayer.setDisplay(view.getHolder());
				// The listeners are set before prepareAsync so that no prepared or error callback
				// can be missed.
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnVideoSizeChangedListener(this);
				mMediaPlayer.setOnSeekCompleteListener(this);
				mMediaPlayer.setOnInfoListener(this);
				mMediaPlayer.setOnErrorListener(this);
				mMediaPlayer.setOnBufferingUpdateListener(this);
				// Returns at once; the result arrives later through onPrepared or onError. Any
				// exception in this block reaches the listeners as an error event.
				mMediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// Calls the error callback directly, so listeners get EVENTTYPE_ERROR with value1
				// MEDIA_ERROR_UNKNOWN and value2 0, on the caller's thread and before play
				// returns.
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (SecurityException e) {
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (IOException e) {
				e.printStackTrace();
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}
	
	@Override
	void pause() {
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
	}

	@Override
	void resume() {
		SMLog.i(TAG, "resume");
		if (mMediaPlayer != null) {
			SMLog.i(TAG, "start");
			// Serves both to begin playback after EVENTTYPE_PREPARED and to continue after pause.
			mMediaPlayer.start();
		}
	}
	
	@Override
	void stop() {
		SMLog.i(TAG, "Stop");
		if (mMediaPlayer != null){
			// stop then release frees the native player; nulling the field turns later calls into
			// no-ops, so a new NativePlayer is needed to play again.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	void setDisplay(SurfaceView sv) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(sv.getHolder());
		}
	}

	@Override
	void setEventListener(SMMediaPlayer.onPlayerEventListener listener) {
		mListeners.add(listener);
	}

	@Override
	void seekTo(long position) {
		if (mMediaPlayer != null) {
			// The cast keeps the low 32 bits: positions up to Integer.MAX_VALUE milliseconds pass
			// unchanged, but 2147483648 becomes -2147483648. The end of the seek is reported
			// through onSeekComplete.
			mMediaPlayer.seekTo((int)position);
			SMLog.i(TAG, "seekTo");
		}
	}

	@Override
	long getPosition() { 
		int mPos = 0;
    	if (mMediaPlayer != null) {
    		// Milliseconds from the MediaPlayer, widened to long; 0 once stop has released it.
    		mPos = mMediaPlayer.getCurrentPosition();
    	}
    	return mPos;
    }

	@Override
	public long getDuration() { 
		int mPos = 0;
    	if (mMediaPlayer != null) {
    		mPos = mMediaPlayer.getDuration();
    	}
    	return mPos;
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		for (SMMediaPlayer.onPlayerEventListener listener : mListeners) {
			// Completion carries no values: both are 0 and data is null.
			listener.onPlayerEvent(PlayerEventType.EVENTTYPE_COMPLETION, 0, 0, null);
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		SMLog.i(TAG, "onPrepared");
		// Only notifies; nothing starts playback here, so listeners call resume on
		// EVENTTYPE_PREPARED to begin.
		for (SMMediaPlayer.onPlayerEventListener listener : mListeners) {
			SMLog.i(TAG, "MotorolaMediaPlayer()");
			listener.onPlayerEvent(PlayerEventType.EVENTTYPE_PREPARED, 0, 0, null);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		for (SMMediaPlayer.onPlayerEventListener listener : mListeners) {
			// The new size goes out as value1 and value2, e.g. a 1280x720 stream gives
			// onPlayerEvent(2, 1280, 720, null).
			listener.onPlayerEvent(PlayerEventType.EVENTTYPE_VIDEOSIZECHANGED, width, height, null);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Listeners hear only of seeks that end while paused or stopped; a seek during playback
		// finishes without an event.
		if (!mMediaPlayer.isPlaying()) {
			for (SMMediaPlayer.onPlayerEventListener listener : mListeners) {
				listener.onPlayerEvent(PlayerEventType.EVENTTYPE_SEEKCOMPLETE, 0, 0, null);
			}
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		for (SMMediaPlayer.onPlayerEventListener listener : mListeners) {
			// The MediaPlayer's what and extra codes pass through unchanged as value1 and value2.
			listener.onPlayerEvent(PlayerEventType.EVENTTYPE_INFO, what, extra, null);
		}
		
		return false;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		for (SMMediaPlayer.onPlayerEventListener listener : mListeners) {
			listener.onPlayerEvent(PlayerEventType.EVENTTYPE_ERROR, what, extra, null);
		}
		// Returning false makes the framework follow a player error with onCompletion, so
		// listeners see EVENTTYPE_ERROR then EVENTTYPE_COMPLETION; the direct calls from play get
		// no completion after them.
		return false;
	}
	
	/**
	 * Buffering percentages are received and dropped, so this class never raises
	 * EVENTTYPE_BUFFER_STATUS.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	void setDisplaySize(int width, int height) {
		SMLog.i(TAG, "setDisplaySize empty");
	}

	// Closed Caption APIs
	@Override
	void enableClosedCaption(boolean enableCC) {
		SMLog.i(TAG, "enableCloseCaption empty");
	}

	/**
	 * This override and each one below only log; the getters return 0, false or null, so a caller
	 * sees zero audio or caption tracks, no thumbnail and no settings or player object.
	 */
	@Override
	String getFrameScrubbingThumbnail(int timeStamp) {
		SMLog.i(TAG, "getFrameScrubbingThumbnail empty");
		return null;
	}

	@Override
	void setCDNCookie(String name, String value, String expire, String path, String domain) {
		SMLog.i(TAG, "setCDNCookie empty");
	}

	@Override
	void queryAudioTrack() {
		SMLog.i(TAG, "queryAudioTrack empty");
	}

	@Override
	int getAudioTrackSize() {
		SMLog.i(TAG, "getAudioTrackSize empty");
		return 0;
	}

	@Override
	int getAudioTrackID(int index) {
		SMLog.i(TAG, "getAudioTrackID empty");
		return 0;
	}

	@Override
	String getAudioTrackDisplay(int index) {
		SMLog.i(TAG, "getAudioTrackDisplay empty");
		return null;
	}

	@Override
	boolean getAudioTrackPlaying(int index) {
		SMLog.i(TAG, "getAudioTrackPlaying empty");
		return false;
	}

	@Override
	void selectAudioTrack(int track) {
		SMLog.i(TAG, "selectAudioTrack empty");
	}

	@Override
	void queryCCTrack() {
		SMLog.i(TAG, "queryCCTrack empty");
	}

	@Override
	int getCCTrackSize() {
		SMLog.i(TAG, "getCCTrackSize empty");
		return 0;
	}

	@Override
	int getCCTrackID(int index) {
		SMLog.i(TAG, "getCCTrackID empty");
		return 0;
	}

	@Override
	String getCCTrackDisplay(int index) {
		SMLog.i(TAG, "getCCTrackDisplay empty");
		return null;
	}

	@Override
	boolean getCCTrackPlaying(int index) {
		SMLog.i(TAG, "getCCTrackPlaying empty");
		return false;
	}

	@Override
	void selectCCTrack(int track) {
		SMLog.i(TAG, "selectCCTrack empty");
	}

	@Override
	void selectClosedCaptionType(boolean vo) {
		SMLog.i(TAG, "selectClosedCaptionType empty");
	}

	@Override
	void updateVideoAspectRatio(int Width, int Height) {
		SMLog.i(TAG, "updateVideoAspectRatio empty");
	}

	@Override
	void notifySurfaceChanged() {
		SMLog.i(TAG, "notifySurfaceChanged empty");
	}

	@Override
	Object getClosedCaptionSettings() {
		SMLog.i(TAG, "getClosedCaptionSettings etmpy");
		return null;
	}

	@Override
	Object getPlayer() {
		SMLog.i(TAG, "getPlayer etmpy");
		return null;
	}

	@Override
	void setVOEventListener(SMMediaPlayer.onVOEventListener listener) {
		// The listener is not stored, so no VO event ever reaches it from this class.
		SMLog.i(TAG, "NativePlayer does not implement VO event listener.");
	}

	@Override
	void setVOSyncEventListener(SMMediaPlayer.onVOSyncEventListener listener) {
		SMLog.i(TAG, "NativePlayer does not implement VO request listener.");
	}

	@Override
	void setSubtitleFontName(String name) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleFontColor(int color) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleFontSize(float size) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleFontSizeScale(int scale) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleFontOpacity(int opacity) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleFontEdgeType(int type) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleBackgroundColor(int color) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleBackgroundOpacity(int opacity) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleWindowColor(int color) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleWindowOpacity(int opacity) {
		SMLog.i(TAG, "NativePlayer does not implement subtitles.");
	}

	@Override
	void setSubtitleTypeface(Typeface typeface) {
		SMLog.i(TAG, "NativePlayer does not implent subtitles.");
	}

	@Override
	long getMinPosition() {
		// Unlike getPosition and getDuration this never asks the MediaPlayer, so a range built
		// from getMinPosition and getMaxPosition is 0 to 0.
		SMLog.i(TAG, "NativePlayer does not implement getMinPosition.");
		return 0;
	}
	
	@Override
	long getMaxPosition() {
		SMLog.i(TAG, "NativePlayer does not implement getMaxPosition.");
		return 0;
	}
	@Override
	void setPresentationDelay(int delay) {
		SMLog.i(TAG, "NativePlayer does not implement setPresentationDelay");
	}
}
