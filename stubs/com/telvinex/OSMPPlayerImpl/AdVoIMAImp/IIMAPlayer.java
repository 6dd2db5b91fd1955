// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.AdVoIMAImp.IIMAPlayer: the player interface the IMA
// ad layer drives (implemented by IIMAPlayerImpl in the tree).
package com.telvinex.OSMPPlayerImpl.AdVoIMAImp;

import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayer;

public interface IIMAPlayer {

	interface PlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onError();

		void onCompleted();
	}

	void ima_play();

	void ima_pause();

	long ima_getCurrentPosition();

	void ima_seekTo(long videoPosition);

	long ima_getDuration();

	void ima_stopPlayback();

	void ima_setVideoPath(String videoUrl, String subtitleUrl);

	void ima_addPlayerCallback(PlayerCallback callback);

	void ima_removePlayerCallback(PlayerCallback callback);

	View ima_getVideoView();

	VOCommonPlayer ima_getPlayer();

	void onPlayerClose();

	void handleErrorCB();

	void handlePlayCompleteCB();
}
