// Stand-in for the OSMP player SDK's com.telvinex.OSMPUtils.voOSStreamInfo (a stream of a program).
package com.telvinex.OSMPUtils;

public interface voOSStreamInfo {

	/** Selection flags; value 2 means selected. */
	int getSelInfo();

	voOSTrackInfo[] getTrackInfo();
}
