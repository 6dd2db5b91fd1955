// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
	AdsManager getAdsManager();
}
