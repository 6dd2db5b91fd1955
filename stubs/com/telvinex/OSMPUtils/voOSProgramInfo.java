// Stand-in for the OSMP player SDK's com.telvinex.OSMPUtils.voOSProgramInfo (a program of a voOSBasePlayer source).
package com.telvinex.OSMPUtils;

public interface voOSProgramInfo {

	int getStreamCount();

	voOSStreamInfo[] getStreamInfo();
}
