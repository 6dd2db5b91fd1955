// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOOSMPAdInfo (ad playback info handed to a tracker).
package com.telvinex.OSMPPlayer;

public interface VOOSMPAdInfo {
}
