// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdsManager (plays loaded ads).
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

public interface AdsManager {

	void init(AdsRenderingSettings settings);

	void start();

	void destroy();

	void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

	void addAdEventListener(AdEvent.AdEventListener listener);

	/** Content times of the ad breaks in seconds; -1 is the post-roll. */
	List<Float> getAdCuePoints();

	Ad getCurrentAd();
}
