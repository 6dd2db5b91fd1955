package tv.dalbenia.android.player;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import eu.inmite.android.fw.DebugLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import tv.dalbenia.android.api.model.AspectRatioMode;

/**
 * Default player wrapper based on {@link MediaPlayer}.
 * 
 * Implements {@link IPlayer}
 * 
 */
public class Player implements IPlayer {

	private static String TAG = "Player";

	private static int playerId = 0;

	private MediaPlayer mediaPlayer;
	private String mediaUrl;
	private SurfaceHolder display;
	private SurfaceView surfaceView;
	private OnPreparedListener preparedListener;
	private OnEventListener eventListener;

	private static EnumSet<Capability> sCapabilities;
	static {
		// Capabilities are computed once per process from the OS level and device brand, and
		// shared by every Player instance.
		sCapabilities = EnumSet.of(Capability.ASPECT_CHANGE, Capability.MULTI_THREAD_CONTROLS, Capability.SURFACE_CREATION_PLAY_TRIGGER, Capability.PREPARATION_REQUIRED, Capability.RETRY_ON_ERROR,
				Capability.SURFACE_DIMENTIONS);
		// Below API 19 playback starts on the video-size callback; from 19 on, a completed seek
		// leaves the player paused.
		if (Build.VERSION.SDK_INT < 19) {
			sCapabilities.add(Capability.SET_VIDEO_SIZE_PLAY_TRIGGER);
			if (Build.VERSION.SDK_INT >= 16) {
				sCapabilities.add(Capability.PREMATURE_SEEK_COMPLETE);
			}
		} else {
			sCapabilities.add(Capability.PAUSE_ON_SEEK_COMPLETE);
		}
		// Brand match is case-insensitive, so "Samsung" and "SAMSUNG" both add PREMATURE_LIVE_END.
		if (Build.BRAND.toLowerCase().contains("samsung")) {
			sCapabilities.add(Capability.PREMATURE_LIVE_END);
		}
	}

	/** Sample stream sources. */
	public static final String[] TEST_SOURCES = { "http://devimages.apple.com/iphone/samples/bipbopgear1.html", "http://devimages.apple.com/iphone/samples/bipbopgear2.html",
			"http://devimages.apple.com/iphone/samples/bipbopgear3.html", "http://devimages.apple.com/iphone/samples/bipbopgear4.html", "http://www.playon.tv/online/iphone5/main.m3u8",
			"http://www.nasa.gov/multimedia/nasatv/NTV-Public-IPS.m3u8 (Nasa TV)", "http://qthttp.apple.com.edgesuite.net/1010qwoeiuryfg/sl.m3u8", "http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8",
			"http://devimages.apple.com/iphone/samples/bipbop/gear1/prog_index.m3u8",

	};

	/**
	 * Play secured feed (DRM) - NOT supported by default player
	 */
	@Override
	public void playSecured(SurfaceView surface, String url) throws UnsupportedOperationException {
		DebugLog.d(TAG, "Secured playback content not supported");
		throw new UnsupportedOperationException("Secured playback content not supported");
	}

	public Player() {
		// TAG is static, so each new instance renames the log tag for all instances; the second
		// Player makes every log read "Player-2".
		TAG = "Player-" + ++playerId;
	}

	/**
	 * Creates a new media player and starts playing media item from specified
	 * Url.
	 * 
	 * @param surface
	 *            - surface to play video
	 * @param url
	 *            - media url
	 */
	@Override
	public void play(SurfaceView surface, String url) {
		DebugLog.d(TAG, "Player.play " + url);
		mediaUrl = url;
		surfaceView = surface;
		setDisplay(surface.getHolder());

		if (mDisplayWidth != 0 && mDisplayHeight != 0) {

		}

		// A destroyed surface nulls the display under the instance lock, so play() never hands a
		// dead holder to the MediaPlayer; a recreated surface is stored again but not re-attached
		// to an existing player.
		display.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				synchronized (Player.this) {
					display = null;
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				DebugLog.d(TAG, "surface created.");
				setDisplay(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				DebugLog.d(TAG, "Player.play - surface changed.");
			}
		});
		play();
	}

	/**
	 * plays current media.
	 */
	private void play() {
		// Any existing MediaPlayer is stopped and released first; both listeners are kept, and
		// setPreparedListener below installs the prepared listener on the new player.
		createMediaPlayer();
		DebugLog.d(TAG, "PLAY");
		synchronized (this) {
			if (display != null) {
				try {
					mediaPlayer.setDisplay(display);
				} catch (Exception e) {
					DebugLog.e(TAG, "Error when setting display");
				}
			} else {
				DebugLog.e(TAG, "Display not null.");
			}
		}
		mediaPlayer.setScreenOnWhilePlaying(true);
		if (preparedListener == null) {
			// The MediaPlayer callback is installed only through setPreparedListener, so a
			// placeholder is set when none exists; without it the player would never auto-start
			// after preparing.
			setPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared() {
					DebugLog.d(TAG, "Listener not set!");
				}
			});
		} else {
			setPreparedListener(preparedListener);
		}
		try {
			// A failure here is reported to the caller as an engine error and preparation is
			// skipped.
			mediaPlayer.setDataSource(mediaUrl);
		} catch (Exception e) {
			e.printStackTrace();
			message(Message.EVENT_ENGINE_ERROR);
			return;
		}
		try {
			mediaPlayer.prepareAsync();
			DebugLog.d(TAG, "prepareAsync");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Pause media
	 */
	@Override
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		} else {
			DebugLog.d(TAG, "pause(): media player not yet created.");
		}
	}

	/**
	 * Resume paused media (also replay)
	 */
	@Override
	public void resume() {
		if (mediaPlayer != null) {
			try {

				DebugLog.d(TAG, "RESUME");
				// start() on a completed player restarts from the beginning, which is how resume
				// also replays.
				mediaPlayer.start();
			} catch (IllegalStateException ise) {
				DebugLog.e(TAG, "player.start() failed due to IllegalState.");
				message(Message.EVENT_ENGINE_ERROR); // we get "invalid state"
														// if we're not
														// prepared()
			}
		} else {
			// With no player yet, resume builds one from the last url and display, so
			// play(SurfaceView, String) must have been called before.
			play();
			DebugLog.d(TAG, "resume(): media player not yet created.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see tv.dalbenia.android.player.IPlayer#stop()
	 */
	@Override
	public void stop() {
		if (mediaPlayer != null) {
			try {
				// stop() is skipped when not playing; release() frees the native player in every
				// state.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}

			} catch (IllegalStateException e) {
				// player may not be prepared yet; it is released below anyway
			}
			DebugLog.d(TAG, "stop(): releasing player.");
			// Listeners are cleared so callbacks still queued on the released player send no
			// events to the caller.
			preparedListener = null;
			eventListener = null;
			mediaPlayer.release();
			mediaPlayer = null;
		} else {
			DebugLog.d(TAG, "stop(): media player not yet created.");

		}
	}

	/*
	 * Seek to desired time
	 * 
	 * @see tv.dalbenia.android.player.IPlayer#seekTo(int)
	 */
	@Override
	public void seekTo(int time) {
		if (mediaPlayer != null) {
			try {
				// A duration of zero or less marks live content; the seek is still attempted after
				// logging.
				if (mediaPlayer.getDuration() <= 0) {
					{
						DebugLog.e(TAG, "attempt to seek in live TV / start over TV.");
					}
				}
				mediaPlayer.seekTo(time);
			} catch (IllegalStateException e) {
				DebugLog.e(TAG, "player.getDuration() failed due to IllegalState.");
				message(Message.EVENT_ENGINE_ERROR); // we get "invalid state"
														// if we're not
														// prepared()
			}
		} else {
			DebugLog.d(TAG, "seekTo(): media player not yet created.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see tv.dalbenia.android.player.IPlayer#getCurrentPosition()
	 */
	@Override
	public int getCurrentPosition() {
		int pos = 0;
		// Position is read only for content with a positive duration; live streams and an
		// unprepared player both yield 0.
		if (getDuration() > 0) // do not make IllegalStateException on live tv
		{
			if (mediaPlayer != null) {

				try {
					pos = mediaPlayer.getCurrentPosition();
				} catch (IllegalStateException e) {
				}
			} else {
				DebugLog.d(TAG, "getCurrentPosition(): media player not yet created.");
			}
		}
		return pos;
	}

	/**
	 * Get duration for currently loaded media.
	 * 
	 * @return duration in milliseconds
	 */
	@Override
	public int getDuration() {
		int dur = 0;
		if (mediaPlayer != null) {

			try {
				dur = mediaPlayer.getDuration();

			} catch (IllegalStateException e) {
				DebugLog.d(TAG, "getDurtion(): media player state exception.");

			}
		} else {
			DebugLog.d(TAG, "getDurtion(): media player not yet created.");
		}

		return dur;
	}

	@Override
	public int getVideoWidth() {
		// Returns 0 before a player exists; the sizes stay 0 until the stream reports them.
		return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
	}

	@Override
	public int getVideoHeight() {
		return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
	}

	@Override
	public long getMinPosition() {

		return 0;
	}

	@Override
	public long getMaxPosition() {

		return 0;
	}

	@Override
	public void setRect(int x, int y, int width, int height) {
		DebugLog.d(TAG, "Player.setRect");
	}

	@Override
	public void onAspectRatioChangedByUser(AspectRatioMode aspectMode) {

	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		DebugLog.d(TAG, "Player.setFullscreen");

	}

	private int mDisplayWidth;
	private int mDisplayHeight;

	@Override
	public void setFullScreenSize(int width, int height) {
		mDisplayWidth = width;
		mDisplayHeight = height;
		DebugLog.d(TAG, "Player.setFullScreenSize");
	}

	/**
	 * configures player with display, that will be used for parent surface view
	 * which initialized mediaPlayer, should be constantly valid
	 * 
	 * @param display
	 *            - surface holder for media rendering
	 */
	@Override
	public void setDisplay(SurfaceHolder display) {
		this.display = display;
		if (display != null) {
			// Push-buffer type is applied on every holder, including ones from surfaceCreated; it
			// is ignored from API 11 onward.
			this.display.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/*
	 * sets listener for player events (Message)
	 * 
	 * @param listener
	 */
	@Override
	public void setEventListener(OnEventListener listener) {
		this.eventListener = listener;
	}

	/**
	 * sets listener for prepared event.
	 * 
	 * @param listener
	 */
	@Override
	public void setPreparedListener(final OnPreparedListener listener) {
		this.preparedListener = listener;
		if (this.mediaPlayer != null) {
			// If no MediaPlayer exists yet, only the field is stored and play() installs it later.
			// The callback reads the field at prepare time, so a listener replaced afterwards is
			// still called.
			this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					DebugLog.d(TAG, "PREPARED");
					Player.this.mediaPlayer = mp;
					if (preparedListener != null) {
						preparedListener.onPrepared();
					}
					// Playback starts right after the client listener returns, so that listener
					// runs before any frames are rendered.
					mp.start();
				}
			});
		}

	}

	/**
	 * asks if media player supports thumbnail info
	 * 
	 * @return false if video does not support thumbnails
	 */
	@Override
	public boolean hasThumbnailInfo() {

		return false;
	}

	/**
	 * gets image associated with video at specified time mark
	 * 
	 * @param seconds
	 *            time mark
	 * @return always null, thumbnails are not supported
	 */
	@Override
	public String getThumbnailByTime(int seconds) {

		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see tv.dalbenia.android.player.IPlayer#setAspectRatio(int, int)
	 */
	@Override
	public void setAspectRatio(int width, int height) {

		// NOP
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see tv.dalbenia.android.player.IPlayer#getAvailableAudioTracks()
	 */
	@Override
	public List<String> getAvailableAudioTracks() {

		return getTracklist(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
	}

	@Override
	public List<String> getAvailableSubtitleTracks() {

		return getTracklist(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
	}

	@Override
	public Integer getCurrentVideoTrack() {

		return null;
	}

	/**
	 * Generic internals: get all tracks of given type.
	 */
	private List<String> getTracklist(int tracktype) {
		List<String> list = null;
		// Track info needs API 16; below that, or with no player or no track info, the result is
		// null rather than an empty list.
		if (Build.VERSION.SDK_INT >= 16) {
			try {
				if (mediaPlayer == null) {
					return list;
				}
				MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
				if (trackInfo == null) {
					return list;
				}
				list = new ArrayList<String>();
				for (MediaPlayer.TrackInfo track : trackInfo) {
					if (track.getTrackType() == tracktype) {
						// Each entry is the track's language code, so two tracks in the same
						// language give duplicate entries.
						list.add(track.getLanguage());
					}
				}
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
		return list;

	}

	@Override
	public String getCurrentAudioTrack() {

		return null;

	}

	@Override
	public String getCurrentSubtitleTrack() {

		return null;
	}

	@Override
	public void setVideoTrack(Integer option) {

		// NOP

	}

	@Override
	public void setAudioTrack(String option) {
		if (Build.VERSION.SDK_INT >= 16) {
			// TODO implement using MediaPlayer.selectTrack()
		}
	}

	@Override
	public void setSubtitleTrack(String option) {
		if (Build.VERSION.SDK_INT >= 16) {
			// TODO implement using MediaPlayer.selectTrack()
		}

	}

	@Override
	public void setClosedCaptionsEnabled(boolean when) {
		if (Build.VERSION.SDK_INT >= 16) {
			// TODO implement using MediaPlayer.selectTrack()
		}
	}

	public static EnumSet<Capability> getCapabilities() {
		return sCapabilities;
	}

	@Override
	public boolean hasCapability(Capability capability) {
		return sCapabilities.contains(capability);
	}

	@Override
	public List<String> getAvailableVideoTracks() {
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// / private
	// ////////////////////////////////////////////////////////////////////////////////

	private void message(Message message) {
		// Events are dropped while no listener is set, including after stop() or an error has
		// cleared it.
		if (eventListener != null) {
			eventListener.onEvent(new PlayerEvent(message));
		}
	}

	private void createMediaPlayer() {

		if (mediaPlayer != null) {
			final OnPreparedListener keptPrepared = preparedListener;
			final OnEventListener keptEvents = eventListener;
			stop();
			preparedListener = keptPrepared;
			eventListener = keptEvents;
		}
		mediaPlayer = new MediaPlayer();
		DebugLog.d(TAG, "CREATED");
		final CustomBufferingListener listener = new CustomBufferingListener();
		// embedded buffering info
		mediaPlayer.setOnInfoListener(listener);
		// observe completion of buffering
		mediaPlayer.setOnBufferingUpdateListener(listener);

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer p) {
				message(Message.EVENT_PLAY_COMPLETE);
			}
		});
		// Returning true marks the error as handled, so no completion callback follows. The
		// released player is cleared from the mediaPlayer field, so a later resume() recreates it.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer p, int what, int extra) {
				try {
					if (p.isPlaying()) {
						p.stop();
					}
				} catch (IllegalStateException e) {
					// do nothing
				}
				message(Message.EVENT_ENGINE_ERROR);
				DebugLog.d(TAG, "onError(" + what + "," + extra + "): releasing player.");
				preparedListener = null;
				eventListener = null;
				p.release();
				if (mediaPlayer == p) {
					mediaPlayer = null;
				}
				return true;
			}
		});
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				message(Message.EVENT_SEEK_COMPLETE);
				// Seeking may have started buffering, so its end is reported along with the seek
				// result.
				message(Message.EVENT_BUFFERING_END);
			}
		});

		if (Build.VERSION.SDK_INT >= 16) {
			mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {

				@Override
				public void onTimedText(MediaPlayer mp, TimedText text) {
					if (eventListener != null) {
						eventListener.onEvent(new SubtitleInfoEvent(Message.EVENT_SUBTITLE_UPDATE, text.getText()));
					}

				}
			});
		}

		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// Zero sizes, sent when the size is not yet known, are logged and not forwarded.
				if (eventListener != null && width > 0 && height > 0) {
					eventListener.onEvent(new VideoSizeChangedEvent(Message.EVENT_SET_VIDEO_SIZE, width, height));
				} else {
					DebugLog.e("Player", "Video size change, but values are invalid - w: " + width + " h: " + height);
				}
			}

		});
		DebugLog.d(TAG, "Listeners set");
	}

	/**
	 * One instance serves both callbacks so they share stopPos. Example: buffering starts at 12000
	 * ms; updates report buffering ended once the position passes 12000.
	 */
	class CustomBufferingListener implements MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {
		// playback position when buffering started
		int stopPos = 0;

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int p) {
			// This fires again on every update while playback is past stopPos, so listeners may
			// get repeated BUFFERING_END events.
			if (mp.getCurrentPosition() > stopPos) {

				message(Message.EVENT_BUFFERING_END);
			}
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {

				message(Message.EVENT_BUFFERING_START);
				stopPos = mp.getCurrentPosition();
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				message(Message.EVENT_BUFFERING_END);
				message(Message.EVENT_START_RENDERING);
			} else {
				// any other info: buffering is over once playback has moved
				// past the position where it started
				if (mp.getCurrentPosition() > stopPos) {
					message(Message.EVENT_BUFFERING_END);
				}
			}
			// False leaves the info unhandled so other default handling still applies.
			return false;
		}
	}

}
