// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
	VideoProgressUpdate getContentProgress();
}
