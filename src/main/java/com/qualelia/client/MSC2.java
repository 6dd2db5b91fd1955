/*
 * Gives the player-opening code one static hook for a VOCommonPlayer's secure-client options. The
 * class cannot be instantiated, and its one method only writes a debug line and never touches the
 * player it is given.
 */
package com.qualelia.client;

import com.telvinex.OSMPPlayer.VOCommonPlayer;

/**
 * Facade of the secure media client for the vendor player (HLSPlayer hands it its player before each open).
 */
public final class MSC2 {

	private static final String TAG = "MSC2";

	private MSC2() {
	}

	/**
	 * Applies the secure media client's player options. HLSPlayer calls this after its own settings, so these would
	 * win. The client here (com.qualelia.android, a stand-in) keeps no player options, so the player keeps
	 * HLSPlayer's settings.
	 */
	public static void setPlayerOptions(VOCommonPlayer player) {
		SMLog.d(TAG, "setPlayerOptions: the secure media client has no player options to apply");
	}
}
