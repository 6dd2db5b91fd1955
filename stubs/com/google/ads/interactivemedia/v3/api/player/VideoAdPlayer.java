// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer (the player the SDK plays ads
// with; the vendor code implements it).
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {

	interface VideoAdPlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onError();

		void onEnded();
	}

	void loadAd(String url);

	void playAd();

	void pauseAd();

	void resumeAd();

	void stopAd();

	void addCallback(VideoAdPlayerCallback callback);

	void removeCallback(VideoAdPlayerCallback callback);

	VideoProgressUpdate getAdProgress();
}
