// Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecAudioTrackRenderer (plays no sound).
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

	public interface EventListener extends MediaCodecTrackRenderer.EventListener {
		void onAudioTrackInitializationError(AudioTrack.InitializationException e);

		void onAudioTrackWriteError(AudioTrack.WriteException e);

		void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
	}

	public MediaCodecAudioTrackRenderer(long durationUs, Handler eventHandler, EventListener eventListener) {
		// The event listener is ignored, so it never gets a callback.
		super(durationUs, eventHandler);
	}
}
