/*
 * Public player facade that picks one backend when constructed, NativePlayer for paths containing
 * ".mp4" in any letter case and HLSPlayer for everything else, and forwards each later call to it
 * through mPlayer. play first checks that the URL it is given matches that choice, throwing
 * MalformedURLException on a mismatch. Event, caption, track and subtitle calls pass straight
 * through, so their effect depends on the backend chosen.
 */
package com.qualelia.playerapi;

import android.content.Context;
import android.graphics.Typeface;
import android.view.SurfaceView;

import com.qualelia.client.SMLog;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventListener;

public class SMMediaPlayer {

	private static final String TAG = SMMediaPlayer.class.toString(); 
	/**
	 * Set once by the constructor and never null afterwards; every call goes through it.
	 */
	private BasePlayer mPlayer = null;
	private boolean mIsNativePlayer = true;

	/**
	 * Only the field for the chosen backend is assigned; the other stays null.
	 */
	private NativePlayer mNativePlayer;
	private HLSPlayer mHLSPlayer;

	/**
	 * value1 and value2 depend on the event: NativePlayer sends width and height for
	 * EVENTTYPE_VIDEOSIZECHANGED, the MediaPlayer what and extra for INFO and ERROR, and always
	 * null data.
	 */
	public interface onPlayerEventListener extends EventListener {
		void onPlayerEvent(int eventType, int value1, int value2, Object data);
	}

	public interface onVOSyncEventListener extends EventListener {
		int onVOSyncEvent(final VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID eventId, int param1, int param2, Object data);
	}

	public interface onVOEventListener extends EventListener {
		int onVOEvent(final VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID eventId, int param1, int param2, Object data);
	}

	public SMMediaPlayer(Context cxt, String mVideoPath) {
			// .mp4 content goes to the native player, everything else to the HLS player
			if (mVideoPath.toLowerCase().contains(".mp4")) {
				mNativePlayer = new NativePlayer(cxt);
				mPlayer = mNativePlayer;
				mIsNativePlayer = true;
			} 
			else {
				mHLSPlayer = new HLSPlayer(cxt);
				mPlayer = mHLSPlayer;
				mIsNativePlayer = false;
			}
	}

	public void play(String mContentURL, SurfaceView view) 
			throws MalformedURLException {

		if (mContentURL.toLowerCase().contains(".mp4")) {
			if (!mIsNativePlayer) throw new MalformedURLException("video doesn't match player.");
		} else {
			try {
				// Only the parse matters; a string with no protocol the JVM knows, such as
				// "/sdcard/x.m3u8", throws here.
				new URL(mContentURL);
			} catch (MalformedURLException me) {
				throw me;
			}
			if (mIsNativePlayer) throw new MalformedURLException("video doesn't match player.");
		}
		
		SMLog.i(TAG, "Play start");
		
		// Register listeners before this call: NativePlayer reports synchronous setup failures as
		// EVENTTYPE_ERROR before play returns.
		mPlayer.play(mContentURL, view);
	}

	public void pause() {
		SMLog.i(TAG, "pause");
		mPlayer.pause();
	}

	public void resume() { 
		SMLog.i(TAG, "resume");
		mPlayer.resume(); 
	}

	public void stop() {
		SMLog.i(TAG, "Stop");
		
		// On the native backend this releases the player, and the facade keeps that same backend,
		// so a later play on this object does nothing.
		mPlayer.stop(); 
	}

	public void setDisplaySize(int width, int height) { 
		SMLog.i(TAG, "setDisplaySize");
		mPlayer.setDisplaySize(width, height);
	}

	public void setDisplay(SurfaceView sv) { 
		mPlayer.setDisplay(sv);
	}

	public void setEventListener(onPlayerEventListener listener) {
		mPlayer.setEventListener(listener);
	}
	
	public void seekTo(long position) {
		SMLog.i(TAG, "seekTo");
		// NativePlayer passes the value to MediaPlayer.seekTo as milliseconds.
		mPlayer.seekTo(position);
	}

	// CC APIs
	public void enableClosedCaption(boolean enableCC) {
		SMLog.i(TAG, "enableClosedCaption: " + enableCC);
		mPlayer.enableClosedCaption(enableCC);
	}

	public long getPosition() { return mPlayer.getPosition(); }

	public long getDuration() { return mPlayer.getDuration(); }

	public String getFrameScrubbingThumbnail(int timeStamp) { return mPlayer.getFrameScrubbingThumbnail(timeStamp); }

	public void setCDNCookie(String name, String value, String expire, String path, String domain) {
		mPlayer.setCDNCookie(name, value, expire, path, domain);
	}

	/**
	 * With NativePlayer every track and caption query answers 0, false or null.
	 */
	public void queryAudioTrack() { mPlayer.queryAudioTrack(); }

	public int getAudioTrackSize() { return mPlayer.getAudioTrackSize(); }

	public int getAudioTrackID(int index) { return mPlayer.getAudioTrackID(index); }

	public String getAudioTrackDisplay(int index) { return mPlayer.getAudioTrackDisplay(index); }
	
	public boolean getAudioTrackPlaying(int index) { return mPlayer.getAudioTrackPlaying(index); }

	public void selectAudioTrack(int track) { mPlayer.selectAudioTrack(track); }

	public void queryCCTrack() { mPlayer.queryCCTrack(); }

	public int getCCTrackSize() { return mPlayer.getCCTrackSize(); }

	public int getCCTrackID(int index) { return mPlayer.getCCTrackID(index); }

	public String getCCTrackDisplay(int index) { return mPlayer.getCCTrackDisplay(index); }
	
	public boolean getCCTrackPlaying(int index) { return mPlayer.getCCTrackPlaying(index); }

	public void selectCCTrack(int track) { mPlayer.selectCCTrack(track); }

	public void selectClosedCaptionType(boolean vo) { mPlayer.selectClosedCaptionType(vo); }
	
	public void updateVideoAspectRatio(int Width, int Height) { mPlayer.updateVideoAspectRatio(Width, Height); }
	
	public void notifySurfaceChanged() { mPlayer.notifySurfaceChanged(); }

	public Object getClosedCaptionSettings() { return mPlayer.getClosedCaptionSettings(); }
	
	public Object getPlayer() { return mPlayer.getPlayer(); }
	
	/**
	 * The native backend drops these listeners without storing them.
	 */
	public void setVOEventListener(onVOEventListener listener) {
		mPlayer.setVOEventListener(listener);
	}
	
	public void setVOSyncListener(onVOSyncEventListener listener) {
		mPlayer.setVOSyncEventListener(listener);
	}
	
	/**
	 * Subtitle settings are forwarded unchecked; NativePlayer only logs them.
	 */
	public void setSubtitleFontName(String name) {
		mPlayer.setSubtitleFontName(name);
	}
	
	public void setSubtitleFontColor(int color) {
		mPlayer.setSubtitleFontColor(color);
	}
	
	public void setSubtitleFontSize(float size) {
		mPlayer.setSubtitleFontSize(size);
	}
	
	public void setSubtitleFontSizeScale(int scale) {
		mPlayer.setSubtitleFontSizeScale(scale);
	}
	
	public void setSubtitleFontOpacity(int opacity) {
		mPlayer.setSubtitleFontOpacity(opacity);
	}
	
	public void setSubtitleFontEdgeType(int type) {
		mPlayer.setSubtitleFontEdgeType(type);
	}
	
	public void setSubtitleBackgroundColor(int color) {
		mPlayer.setSubtitleBackgroundColor(color);
	}
	
	public void setSubtitleBackgroundOpacity(int opacity) {
		mPlayer.setSubtitleBackgroundOpacity(opacity);
	}
	
	public void setSubtitleWindowColor(int color) {
		mPlayer.setSubtitleWindowColor(color);
	}
	
	public void setSubtitleWindowOpacity(int opacity) {
		mPlayer.setSubtitleWindowOpacity(opacity);
	}
	
	public void setSubtitleTypeface(Typeface typeface) {
		mPlayer.setSubtitleTypeface(typeface);
	}
	
	public long getMinPosition() {
		return mPlayer.getMinPosition();
	}

	public long getMaxPosition() {
		return mPlayer.getMaxPosition();
	}
	
	public void setPresentationDelay(int delay) {
		mPlayer.setPresentationDelay(delay);
	}
}
