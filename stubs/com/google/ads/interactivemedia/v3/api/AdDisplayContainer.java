// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdDisplayContainer (where and with which player ads show).
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public interface AdDisplayContainer {

	void setPlayer(VideoAdPlayer player);

	void setAdContainer(ViewGroup container);
}
