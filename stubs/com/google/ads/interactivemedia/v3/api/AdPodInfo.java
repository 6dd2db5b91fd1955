// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdPodInfo (the ad break an ad belongs to).
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {

	int getTotalAds();

	/** 1-based position of the ad in its pod. */
	int getAdPosition();

	/** 0 for the pre-roll, -1 for the post-roll. */
	int getPodIndex();

	/** In seconds. */
	double getMaxDuration();

	/** Content time of the pod in seconds. */
	double getTimeOffset();

	boolean isBumper();
}
