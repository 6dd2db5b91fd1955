// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdsRequest.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public interface AdsRequest {

	void setAdTagUrl(String adTagUrl);

	void setAdDisplayContainer(AdDisplayContainer container);

	void setContentProgressProvider(ContentProgressProvider provider);
}
