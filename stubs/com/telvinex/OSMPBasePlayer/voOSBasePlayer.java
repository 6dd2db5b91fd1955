// Stand-in for the OSMP player SDK's com.telvinex.OSMPBasePlayer.voOSBasePlayer (the lower-level player whose programs
// HLSAudioTrack and HLSCCTrack read).
package com.telvinex.OSMPBasePlayer;

public interface voOSBasePlayer {

	int GetProgramCount();

	/** A com.telvinex.OSMPUtils.voOSProgramInfo. */
	Object GetProgramInfo(int index);

	int SelectTrack(int trackId);
}
