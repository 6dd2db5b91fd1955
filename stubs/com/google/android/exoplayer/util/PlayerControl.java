// Stand-in for ExoPlayer r1's com.google.android.exoplayer.util.PlayerControl: starts and pauses an ExoPlayer.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {

	private final ExoPlayer mPlayer;

	public PlayerControl(ExoPlayer player) {
		mPlayer = player;
	}

	public void start() {
		mPlayer.setPlayWhenReady(true);
	}

	public void pause() {
		mPlayer.setPlayWhenReady(false);
	}
}
