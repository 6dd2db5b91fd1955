// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdErrorEvent.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

	interface AdErrorListener {
		void onAdError(AdErrorEvent event);
	}

	AdError getError();
}
