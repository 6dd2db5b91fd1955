// Stand-in for ExoPlayer r1's com.google.android.exoplayer.ExoPlayer (no registry serves r1): the members
// ExoPlayerWrapper calls. Factory.newInstance gives the clock-driven stand-in engine of ExoPlayerImpl.
package com.google.android.exoplayer;

import android.os.Looper;

public interface ExoPlayer {

	int STATE_IDLE = 1;
	int STATE_PREPARING = 2;
	int STATE_BUFFERING = 3;
	int STATE_READY = 4;
	int STATE_ENDED = 5;

	/** Returned by getDuration() while the duration is not known (e.g. a live stream). */
	long UNKNOWN_TIME = -1;

	final class Factory {
		private Factory() {
		}

		public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
			// The buffer sizes are ignored here. In ExoPlayer they set how much media must be
			// buffered before playback starts or resumes.
			return new ExoPlayerImpl(rendererCount);
		}
	}

	/** Called on the thread that created the player (its looper, else the main looper). */
	interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayWhenReadyCommitted();

		void onPlayerError(ExoPlaybackException error);
	}

	/** Receives messages sent through sendMessage / blockingSendMessage, on the playback thread. */
	interface ExoPlayerComponent {
		void handleMessage(int messageType, Object message) throws ExoPlaybackException;
	}

	void addListener(Listener listener);

	void prepare(TrackRenderer... renderers);

	void setPlayWhenReady(boolean playWhenReady);

	void seekTo(long positionMs);

	void stop();

	void release();

	long getCurrentPosition();

	long getDuration();

	int getTrackCount(int rendererIndex);

	MediaFormat getTrackFormat(int rendererIndex, int trackIndex);

	int getSelectedTrack(int rendererIndex);

	void setSelectedTrack(int rendererIndex, int trackIndex);

	void sendMessage(ExoPlayerComponent target, int messageType, Object message);

	void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

	Looper getPlaybackLooper();
}
