// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdEvent (the event types the vendor code handles).
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface AdEvent {

	interface AdEventListener {
		void onAdEvent(AdEvent event);
	}

	enum AdEventType {
		/**
		 * The SDK defines many more event types than these.
		 */
		LOADED, STARTED, PAUSED, RESUMED, SKIPPED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED,
		ALL_ADS_COMPLETED, LOG
	}

	AdEventType getType();

	Map<String, String> getAdData();
}
