// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.Ad (an ad being played).
package com.google.ads.interactivemedia.v3.api;

public interface Ad {

	String getAdId();

	String getTitle();

	String getDescription();

	String getAdSystem();

	String getContentType();

	String getTraffickingParameters();

	/** In seconds. */
	double getDuration();

	int getWidth();

	int getHeight();

	AdPodInfo getAdPodInfo();
}
