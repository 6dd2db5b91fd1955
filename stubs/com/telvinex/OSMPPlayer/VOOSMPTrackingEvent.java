// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOOSMPTrackingEvent (an ad tracking event).
package com.telvinex.OSMPPlayer;

public interface VOOSMPTrackingEvent {
	VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE getEventType();
}
