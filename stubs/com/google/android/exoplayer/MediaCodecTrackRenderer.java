// Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecTrackRenderer: the base of the stand-in video and
// audio renderers, which decode nothing and only carry the duration their builder gives them.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

	public interface EventListener {
		void onDecoderInitializationError(DecoderInitializationException e);

		void onCryptoError(MediaCodec.CryptoException e);

		void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
	}

	public static final class DecoderInitializationException extends Exception {
		public DecoderInitializationException(String message) {
			super(message);
		}
	}

	public final CodecCounters codecCounters = new CodecCounters();

	protected final Handler eventHandler;
	private final long mDurationUs;

	/**
	 * @param durationUs the media duration, or UNKNOWN_TIME_US (e.g. a live stream)
	 * @param eventHandler handler for the listener's events, may be null
	 */
	protected MediaCodecTrackRenderer(long durationUs, Handler eventHandler) {
		mDurationUs = durationUs;
		this.eventHandler = eventHandler;
	}

	@Override
	protected long getDurationUs() {
		// Returns the given duration only; unlike ExoPlayer's renderer, no codec is set up or fed.
		return mDurationUs;
	}
}
