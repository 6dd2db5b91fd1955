// Stand-in for ExoPlayer r1's com.google.android.exoplayer.TrackRenderer: a renderer slot of the stand-in player.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

	public static final long UNKNOWN_TIME_US = -1;

	/** Duration of the media this renderer plays, or UNKNOWN_TIME_US (the player's duration is the longest). */
	protected long getDurationUs() {
		// Fixed unknown here; ExoPlayer renderers each supply their own.
		return UNKNOWN_TIME_US;
	}

	@Override
	public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
	}
}
