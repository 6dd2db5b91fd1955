/*
 * Adapts an ExoPlayer instance to the IPlayer contract for HLS streams and turns ExoPlayer
 * callbacks into IPlayer events. play keeps the given surface and hands this wrapper to an HLS
 * renderer builder. onRenderers takes the finished renderer array, prepares the player with it and
 * pushes the surface to the video renderer. ExoPlayer state changes become IPlayer.Message events
 * for the single registered listener. Video size reports reshape the surface while the aspect mode
 * is automatic, and setBackgrounded detaches and reattaches video around backgrounding.
 */
package tv.dalbenia.android.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import eu.inmite.android.fw.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.AspectRatioMode;
import tv.dalbenia.android.view.VideoSurfaceView;

/**
 * An {@link IPlayer} implementation backed by ExoPlayer that plays HLS content.
 */
public class ExoPlayerWrapper implements IPlayer, MediaCodecVideoTrackRenderer.EventListener,
		ExoPlayer.Listener, AudioCapabilitiesReceiver.Listener, HlsSampleSource.EventListener, MediaCodecAudioTrackRenderer.EventListener,
		TextRenderer, MetadataTrackRenderer.MetadataRenderer<List<Id3Frame>> {

	private static String TAG = "ExoPlayer";

	/**
	 * False after IDLE or PREPARING and set on the first READY, so EVENT_START_RENDERING goes out
	 * once per preparation while EVENT_BUFFERING_END goes out on every READY.
	 */
	private boolean prepared = false;
	/**
	 * Shared by all instances; getCapabilities returns this same set, not a copy, so any change
	 * made through it is seen by every wrapper.
	 */
	private static EnumSet<IPlayer.Capability> sCapabilities = EnumSet.of(Capability.ASPECT_AUTO, Capability.ASPECT_CHANGE,
			Capability.MULTI_THREAD_CONTROLS, Capability.RETRY_ON_ERROR, Capability.SURFACE_DIMENTIONS,
			Capability.SURFACE_CREATION_PLAY_TRIGGER);

	private IPlayer.OnEventListener listener;

	private RelativeLayout playerLayout;
	private VideoSurfaceView surface;

	public interface RendererBuilder {
		void buildRenderers(ExoPlayerWrapper player);

		void cancel();
	}

	/**
	 * Slot indices into the renderer array. RENDERER_COUNT must equal the slot count given to the
	 * player factory and the loop bound in onRenderers.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_METADATA = 3;
	public static final int RENDERER_COUNT = 4;
	/**
	 * Passed as a track index to setSelectedTrack to turn a renderer type off, as setBackgrounded
	 * does for video.
	 */
	public static final int TRACK_DISABLED = -1;

	/**
	 * Only in ASPECT_AUTO does onVideoSizeChanged reshape the surface.
	 */
	private AspectRatioMode mAspectRatioMode = AspectRatioMode.ASPECT_AUTO;

	private final Context context;
	private final Handler handler;
	private final ExoPlayer player;
	private final PlayerControl playerControl;
	private final Handler mainHandler;

	private ExoHlsRendererBuilder builder;
	private TrackRenderer videoRenderer;
	private CodecCounters codecCounters;
	/**
	 * Cleared by play and set by onDownstreamFormatChanged for the video source.
	 */
	private Format videoFormat;
	private BandwidthMeter bandwidthMeter;

	private AudioCapabilities audioCapabilities;
	private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

	private boolean backgrounded;
	/**
	 * Video track index saved on entering the background and reselected on leaving it.
	 */
	private int videoTrackToRestore;

	/**
	 * @param context A context.
	 */
	public ExoPlayerWrapper(Context context) {
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
		// Four renderer slots, then 1000 ms of buffer needed to start playback and 5000 ms to
		// resume after a rebuffer.
		player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
		player.addListener(this);
		// Playback begins as soon as preparation reaches READY, without a start call.
		player.setPlayWhenReady(true);
		playerControl = new PlayerControl(player);
		mainHandler = new Handler();
		audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(context, this);
		// pause and stop unregister the receiver, and resume registers it again.
		audioCapabilitiesReceiver.register();

		// The context must be a PlayerActivity holding R.id.LayoutPlayer, or the cast throws
		// ClassCastException.
		playerLayout = (RelativeLayout) ((PlayerActivity) context).findViewById(R.id.LayoutPlayer);
	}

	// IPlayer implementation

	@Override
	public void play(SurfaceView surface, String url) {
		// Callers must pass a VideoSurfaceView, or the cast throws ClassCastException.
		this.surface = (VideoSurfaceView) surface;

		// Measured sizes are 0 until the layout has been measured, so the surface starts with
		// whatever size the layout has at this moment.
		this.surface.initSize(playerLayout.getMeasuredWidth(), playerLayout.getMeasuredHeight());

		videoFormat = null;
		builder = new ExoHlsRendererBuilder(context, getUserAgent(context), url);
		builder.buildRenderers(this);
	}

	@Override
	public void playSecured(SurfaceView surface, String url) {
	}


	@Override
	public void pause() {
		// The empty catch means an IllegalArgumentException from unregistering, for example on a
		// second pause, still lets the player pause.
		try {
			audioCapabilitiesReceiver.unregister();
		} catch (IllegalArgumentException e) {
		}
		playerControl.pause();
	}

	@Override
	public void resume() {
		audioCapabilitiesReceiver.register();
		playerControl.start();
	}

	@Override
	public void stop() {
		try {
			audioCapabilitiesReceiver.unregister();
		} catch (IllegalArgumentException e) {
		}
		player.stop();
		// The player field is final and released here, so the wrapper cannot play again after
		// stop.
		player.release();
	}

	@Override
	public void seekTo(int pos) {
		player.seekTo(pos);
	}

	@Override
	public int getCurrentPosition() {
		// The long millisecond position is narrowed to int, so values above Integer.MAX_VALUE
		// wrap.
		return (int) player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return (int) player.getDuration();
	}

	@Override
	public void setRect(int left, int top, int width, int height) {
	}

	@Override
	public void setFullscreen(boolean full) {
	}

	@Override
	public void setFullScreenSize(int width, int height) {
	}

	@Override
	public void setDisplay(SurfaceHolder display) {
	}

	@Override
	public void setEventListener(OnEventListener listener) {
		this.listener = listener;

	}

	@Override
	public void setPreparedListener(OnPreparedListener listener) {

	}

	@Override
	public int getVideoWidth() {
		return 0;
	}

	@Override
	public int getVideoHeight() {
		return 0;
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
	public boolean hasCapability(Capability capability) {
		return sCapabilities.contains(capability);
	}

	@Override
	public List<String> getAvailableVideoTracks() {
		return getTracks(TYPE_VIDEO);
	}

	/**
	 * Returns null, not an empty list, when the type has no tracks. Otherwise entry i describes
	 * track i, for example "Video track: 800000", so a list index can go straight to
	 * setVideoTrack.
	 */
	private List<String> getTracks(int type) {
		int count = player.getTrackCount(type);

		List<String> tracks = null;
		if (count == 0) {
			tracks = null;
		} else {
			tracks = new ArrayList<>();

			for (int i = 0; i < count; i++) {
				MediaFormat format = player.getTrackFormat(type, i);
				// The "Video track" label is used for any type passed in.
				String trackInfo = "Video track: " + format.bitrate;
				tracks.add(trackInfo);
				DebugLog.d("### video track", "" + format.toString());
			}
		}
		return tracks;
	}

	public static EnumSet<Capability> getCapabilities() {
		return sCapabilities;
	}

	@Override
	public List<String> getAvailableAudioTracks() {
		return null;
	}

	@Override
	public List<String> getAvailableSubtitleTracks() {
		return null;
	}

	@Override
	public Integer getCurrentVideoTrack() {
		// Boxed as is; the value is TRACK_DISABLED while the wrapper is backgrounded.
		int currentTrack = player.getSelectedTrack(TYPE_VIDEO);

		return currentTrack;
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
	public void setVideoTrack(Integer track) {
		// A null track throws NullPointerException on unboxing.
		player.setSelectedTrack(TYPE_VIDEO, track);
	}

	@Override
	public void setAudioTrack(String name) {

	}

	@Override
	public void setSubtitleTrack(String name) {

	}

	@Override
	public void setClosedCaptionsEnabled(boolean enable) {
	}

	@Override
	public void onAspectRatioChangedByUser(AspectRatioMode aspectMode) {
		mAspectRatioMode = aspectMode;
		if (aspectMode == AspectRatioMode.ASPECT_AUTO) {
			// builder is only created in play, so this branch needs play to have run.
			builder.resetLastDimensions();
		}
	}


	@Override
	public boolean hasThumbnailInfo() {
		return false;
	}


	@Override
	public String getThumbnailByTime(int currentTime) {
		return null;
	}

	@Override
	public void setAspectRatio(int width, int height) {

		if (surface != null && height > 0) {
		}
	}


	// ExoPlayer.Listener implementation

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int state) {
		switch (state) {
			case ExoPlayer.STATE_IDLE:
				DebugLog.d(TAG, "State IDLE");
				prepared = false;
				break;
			case ExoPlayer.STATE_BUFFERING:
				DebugLog.d(TAG, "State BUFFERING");
				message(Message.EVENT_BUFFERING_START);
				break;
			case ExoPlayer.STATE_PREPARING:
				DebugLog.d(TAG, "State PREPARING");
				prepared = false;
				break;
			case ExoPlayer.STATE_READY:
				DebugLog.d(TAG, "State READY");
				message(Message.EVENT_BUFFERING_END);
				// The first READY after IDLE or PREPARING also signals that rendering started.
				if (!prepared) {
					message(Message.EVENT_START_RENDERING);
					prepared = true;
				}
				break;
			case ExoPlayer.STATE_ENDED:
				DebugLog.d("State ENDED");
				message(Message.EVENT_PLAY_COMPLETE);
				break;

			default:
				DebugLog.d("Unknown state: " + state);
				break;
		}
	}

	@Override
	public void onPlayWhenReadyCommitted() {
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// Every playback error is reported as EVENT_ENGINE_ERROR, without the exception.
		message(Message.EVENT_ENGINE_ERROR);
	}

	private void maybeStartPlayback() {
		// surface must already be set by play, or this dereference fails.
		Surface textureSurface = surface.getHolder().getSurface();

		// Nothing is sent before the renderers exist or while the surface is invalid. In the shown
		// code, only onRenderers and leaving the background call this method again.
		if (videoRenderer != null && textureSurface != null && textureSurface.isValid()) {
			int messageType = MediaCodecVideoTrackRenderer.MSG_SET_SURFACE;
			Object message = textureSurface;
			player.sendMessage(videoRenderer, messageType, message);
		}
	}

	/**
	 * renderers needs at least RENDERER_COUNT entries. Null slots are replaced so prepare never
	 * sees a null renderer.
	 */
	void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
		for (int i = 0; i < RENDERER_COUNT; i++) {
			if (renderers[i] == null) {
				// Convert a null renderer to a dummy renderer.
				renderers[i] = new DummyTrackRenderer();
			}
		}

		// Complete preparation.
		this.videoRenderer = renderers[TYPE_VIDEO];
		// Counters come from the video renderer when it is MediaCodec-based, else from the audio
		// renderer when that one is, else null, for example when video fell back to
		// DummyTrackRenderer.
		this.codecCounters = videoRenderer instanceof MediaCodecTrackRenderer ?
				((MediaCodecTrackRenderer) videoRenderer).codecCounters
				:
				renderers[TYPE_AUDIO] instanceof MediaCodecTrackRenderer ?
						((MediaCodecTrackRenderer) renderers[TYPE_AUDIO]).codecCounters
						:
						null;
		this.bandwidthMeter = bandwidthMeter;
		player.prepare(renderers);
		// The surface goes out after prepare, and sendMessage queues it without waiting for the
		// playback thread.
		maybeStartPlayback();
	}

	void onRenderersError(Exception e) {
		message(Message.EVENT_ENGINE_ERROR);
	}


	// MediaCodecVideoTrackRenderer.EventListener
	@Override
	public void onCryptoError(MediaCodec.CryptoException error) {

	}

	@Override
	public void onDecoderInitialized(String decoderInitializer,
									 long initializationTimeMs,
									 long totalTimestampMs) {
	}

	@Override
	public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException error) {

	}

	@Override
	public void onDrawnToSurface(Surface surface) {
	}

	@Override
	public void onDroppedFrames(int count, long elapsed) {

		DebugLog.d(TAG, "Dropped frames: " + count + " in " + elapsed + " ms");
	}


	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float aspectRatio) {
		DebugLog.d(TAG, "video size changed - w:" + width + " h:" + height + " a:" + aspectRatio);

		if (mAspectRatioMode == AspectRatioMode.ASPECT_AUTO) {
			// Ratio is display width over height. For example, 1280x720 with aspectRatio 1.0 gives
			// 1.777…, and height 0 falls back to 1. Any other mode leaves the surface alone.
			surface.setVideoWidthHeightRatio(height == 0 ? 1 : (width * aspectRatio) / height);
		}
	}

	// HlsSampleSource.EventListener
	@Override
	public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {

	}

	@Override
	public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {

	}

	@Override
	public void onLoadCanceled(int sourceId, long bytesLoaded) {

	}

	@Override
	public void onLoadError(int sourceId, IOException e) {

	}

	@Override
	public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {

	}

	@Override
	public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
		// Only a source id equal to TYPE_VIDEO (0) records the format; every other source is
		// ignored.
		if (sourceId == TYPE_VIDEO) {
			videoFormat = format;
		}
	}


	// MediaCodecAudioTrackRenderer.EventListener
	@Override
	public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
	}


	@Override
	public void onAudioTrackWriteError(AudioTrack.WriteException e) {
	}

	@Override
	public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs,
									 long elapsedSinceLastFeedMs) {
	}


	@Override
	public void onCues(List<Cue> cues) {
	}


	@Override
	public void onMetadata(List<Id3Frame> id3Frames) {
	}

	private String getUserAgent(Context context) {
		String applicationName;

		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			// A null versionName would appear as "null" in the agent string.
			applicationName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			applicationName = "?";
		}

		// Example result: dalbenia.TV/2.3 (Linux;Android 5.1) ExoPlayerLib/1.5.6; "?" stands in when
		// the package's version cannot be read.
		return "dalbenia.TV/" + applicationName + " (Linux;Android " + Build.VERSION.RELEASE
				+ ") " + "ExoPlayerLib/1.5.6";
	}

	private void message(Message message) {
		// With no listener set, events are dropped.
		if (listener != null) {
			listener.onEvent(new PlayerEvent(message));
		}
	}

	// AudioCapabilitiesReceiver.Listener methods

	@Override
	public void onAudioCapabilitiesChanged(AudioCapabilities newAudioCapabilities) {
		// audioCapabilities starts null and equals(null) is false, so the first report is always
		// stored; later ones are stored only when they differ.
		boolean audioCapabilitiesChanged = !newAudioCapabilities.equals(audioCapabilities);
		if (player == null || audioCapabilitiesChanged) {
			audioCapabilities = newAudioCapabilities;
		}
	}

	/**
	 * Exposes the playback thread's looper and the constructing thread's handler to code that
	 * builds renderers.
	 */
	public Looper getPlaybackLooper() {
		return player.getPlaybackLooper();
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	public boolean getBackgrounded() {
		return backgrounded;
	}

	/**
	 * Only a real change of state has effect. Going to the background remembers the selected video
	 * track, disables video and detaches the surface; coming back reselects the remembered track
	 * and attaches the surface again.
	 */
	public void setBackgrounded(boolean backgrounded) {
		if (this.backgrounded != backgrounded) {
			this.backgrounded = backgrounded;
			if (backgrounded) {
				// The track is saved before video is disabled, because afterwards the selected
				// track would read TRACK_DISABLED.
				videoTrackToRestore = getSelectedTrack(TYPE_VIDEO);
				setSelectedTrack(TYPE_VIDEO, TRACK_DISABLED);
				VideoSurfaceView currentSurface = surface;
				// blockingClearSurface nulls the field and waits until the renderer has dropped
				// the surface. The saved reference is put back so the return path can reattach it.
				blockingClearSurface();
				surface = currentSurface;
			} else {
				setSelectedTrack(TYPE_VIDEO, videoTrackToRestore);
				// Without a kept surface, video stays detached until play supplies a new one.
				if (surface != null) {
					maybeStartPlayback();
				}
			}
		}
	}

	/**
	 * Leaves surface null; a caller who wants it back must keep its own reference, as
	 * setBackgrounded does.
	 */
	public void blockingClearSurface() {
		surface = null;
		pushSurface(true);
	}

	private void pushSurface(boolean blockForSurfacePush) {
		// Before onRenderers there is no renderer to receive the surface, so nothing is sent.
		if (videoRenderer == null) {
			return;
		}

		// The blocking send returns only after the playback thread has applied the surface; the
		// other branch just queues it.
		if (blockForSurfacePush) {
			player.blockingSendMessage(
					videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
		} else {
			player.sendMessage(
					videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
		}
	}

	public int getSelectedTrack(int type) {
		return player.getSelectedTrack(type);
	}

	public void setSelectedTrack(int type, int index) {
		player.setSelectedTrack(type, index);
	}
}
