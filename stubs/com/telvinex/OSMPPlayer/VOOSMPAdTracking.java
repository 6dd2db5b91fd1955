// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOOSMPAdTracking (receiver of ad tracking data).
package com.telvinex.OSMPPlayer;

public interface VOOSMPAdTracking {

	void setPlaybackInfo(VOOSMPAdInfo info);

	void sendTrackingEvent(VOOSMPTrackingEvent event);

	void updateAdPodInfo(VOOSMPAdPodInfo podInfo);
}
