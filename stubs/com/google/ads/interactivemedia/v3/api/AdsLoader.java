// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdsLoader (requests ads; see ImaSdkFactory for the stand-in's answer).
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {

	interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}

	void requestAds(AdsRequest request);

	/** Tells the loader the content has ended (so post-rolls may play). */
	void contentComplete();

	void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

	void addAdsLoadedListener(AdsLoadedListener listener);
}
