// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.AdMdialogEngine (an ad engine that maps seeks to
// content positions); the stand-in inserts no ads, so a seek position is also the content position.
package com.telvinex.OSMPPlayerImpl;

public class AdMdialogEngine extends AdCustomerEngine {

	public long onSeek(long position) {
		return position;
	}
}
