/*
 * buildRenderers() downloads the playlist on its own thread into a Playlist holder, following one
 * master-to-variant hop in read(), and posts the outcome to the player's main handler. There,
 * unless cancel() ran, the error goes to onRenderersError, or onPlaylist() creates both renderers
 * and announces the declared size. VideoListener relays video events and drops repeated sizes by
 * comparing them with mLastWidth and mLastHeight, which outlive each build until
 * resetLastDimensions().
 */
package tv.dalbenia.android.player;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import eu.inmite.android.fw.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the renderers of an HLS stream for ExoPlayerWrapper. It reads the playlist off the main
 * thread (for a master playlist, its first variant) to learn the duration (unknown for a live
 * playlist without #EXT-X-ENDLIST) and the declared video size, then hands a video and an audio
 * renderer to the wrapper on its main handler, or reports the error there.
 */
public class ExoHlsRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

	private static final String TAG = "ExoHlsRendererBuilder";
	private static final int TIMEOUT_MS = 15000;
	/**
	 * Example: RESOLUTION=1280x720 inside a #EXT-X-STREAM-INF line gives the groups 1280 and 720.
	 */
	private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

	private final Context mContext;
	private final String mUserAgent;
	private final String mUrl;
	/**
	 * Checked only in the posted result, so a canceled build still downloads but never reaches the
	 * player.
	 */
	private volatile boolean mCanceled;

	/**
	 * The video size last passed on to the player; a report of the same size is not passed again.
	 */
	private int mLastWidth = -1;
	private int mLastHeight = -1;

	public ExoHlsRendererBuilder(Context context, String userAgent, String url) {
		mContext = context;
		mUserAgent = userAgent;
		mUrl = url;
	}

	@Override
	public void buildRenderers(final ExoPlayerWrapper player) {
		// Cleared on each build, so a builder canceled before can be built again.
		mCanceled = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Playlist playlist = new Playlist();
				Exception error = null;
				try {
					read(new URL(mUrl), playlist, true);
				} catch (IOException e) {
					error = e;
				}
				final Exception loadError = error;
				player.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mCanceled) {
							return;
						}
						if (loadError != null) {
							DebugLog.e(TAG, "Playlist " + mUrl + " failed: " + loadError);
							player.onRenderersError(loadError);
						} else {
							onPlaylist(player, playlist);
						}
					}
				});
			}
		}, TAG).start();
	}

	@Override
	public void cancel() {
		mCanceled = true;
	}

	/**
	 * Forgets the last video size, so the next size report reaches the player again.
	 */
	public void resetLastDimensions() {
		mLastWidth = -1;
		mLastHeight = -1;
	}

	private void onPlaylist(ExoPlayerWrapper player, Playlist playlist) {
		final Handler handler = player.getMainHandler();
		final VideoListener videoListener = new VideoListener(player);
		final TrackRenderer[] renderers = new TrackRenderer[ExoPlayerWrapper.RENDERER_COUNT];
		// Both renderers get the same duration; video events pass through VideoListener for size
		// filtering, while audio events go to the player directly.
		renderers[ExoPlayerWrapper.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(mContext, playlist.durationUs, handler, videoListener);
		renderers[ExoPlayerWrapper.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(playlist.durationUs, handler, player);
		player.onRenderers(renderers, new DefaultBandwidthMeter());
		// Zero means no RESOLUTION was read. The size is announced right after the renderers, with
		// rotation 0 and pixel ratio 1, and passes the same filter as decoder reports.
		if (playlist.width > 0 && playlist.height > 0) {
			videoListener.onVideoSizeChanged(playlist.width, playlist.height, 0, 1f);
		}
	}

	/**
	 * Reads a playlist; a master playlist is followed to its first variant once.
	 */
	private void read(URL url, Playlist playlist, boolean followVariant) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setRequestProperty("User-Agent", mUserAgent);
		URL variant = null;
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			// Only the first line is checked for the #EXTM3U header; any other first line is
			// rejected.
			if (line == null || !line.trim().startsWith("#EXTM3U")) {
				throw new IOException("Not an HLS playlist");
			}
			double seconds = 0;
			boolean ended = false;
			boolean streamInf = false;
			// The loop stops at the first variant URI, so width and height come from the
			// STREAM-INF lines up to it, and the last one with RESOLUTION wins.
			while ((line = reader.readLine()) != null && variant == null) {
				line = line.trim();
				if (line.startsWith("#EXT-X-STREAM-INF")) {
					streamInf = true;
					final Matcher m = RESOLUTION.matcher(line);
					if (m.find()) {
						playlist.width = Integer.parseInt(m.group(1));
						playlist.height = Integer.parseInt(m.group(2));
					}
				} else if (line.startsWith("#EXTINF:")) {
					final int comma = line.indexOf(',');
					// #EXTINF: is 8 characters long. Example: #EXTINF:9.009,Intro adds 9.009; a
					// line with no comma uses the rest of the line.
					seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
				} else if (line.startsWith("#EXT-X-ENDLIST")) {
					ended = true;
				} else if (streamInf && line.length() > 0 && !line.startsWith("#")) {
					variant = new URL(connection.getURL(), line);
				}
			}
			// Example: three #EXTINF:10 lines and #EXT-X-ENDLIST give 30,000,000 µs; a master
			// playlist sets unknown here, and the variant read then overwrites it.
			playlist.durationUs = ended ? (long) (seconds * 1000000) : TrackRenderer.UNKNOWN_TIME_US;
		} catch (NumberFormatException e) {
			// Turned into an IOException so that it reaches onRenderersError like a network
			// failure.
			throw new IOException("Bad playlist line", e);
		} finally {
			// Closed before the variant is read, so at most one connection is open.
			connection.disconnect();
		}
		if (variant != null) {
			if (!followVariant) {
				// A variant that is itself a master playlist fails the build instead of recursing
				// again.
				throw new IOException("Nested master playlist");
			}
			read(variant, playlist, false);
		}
	}

	private static class Playlist {
		long durationUs = TrackRenderer.UNKNOWN_TIME_US;
		/**
		 * 0 when no RESOLUTION was found; the master's values are kept while the variant is read.
		 */
		int width;
		int height;
	}

	/**
	 * Passes the video renderer's events to the player, a video size only when it differs from the
	 * last one passed.
	 */
	private class VideoListener implements MediaCodecVideoTrackRenderer.EventListener {

		private final ExoPlayerWrapper mPlayer;

		VideoListener(ExoPlayerWrapper player) {
			mPlayer = player;
		}

		@Override
		public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			// Example: 1280x720 passes, a later 1280x720 is dropped and 1920x1080 passes; a change
			// of rotation or pixel ratio alone is not passed.
			if (width != mLastWidth || height != mLastHeight) {
				mLastWidth = width;
				mLastHeight = height;
				mPlayer.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
			}
		}

		@Override
		public void onDroppedFrames(int count, long elapsed) {
			mPlayer.onDroppedFrames(count, elapsed);
		}

		@Override
		public void onDrawnToSurface(Surface surface) {
			mPlayer.onDrawnToSurface(surface);
		}

		@Override
		public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
			mPlayer.onDecoderInitializationError(e);
		}

		@Override
		public void onCryptoError(MediaCodec.CryptoException e) {
			mPlayer.onCryptoError(e);
		}

		@Override
		public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
			mPlayer.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
		}
	}
}
