// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPADSeekInfo: where a seek lands in the content,
// read from the Parcel the ad manager's native side writes (that side is absent; the stand-in reads that position).
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPADSeekInfo {

	private long mContentSeekPos;

	public void parse(Parcel p) {
		mContentSeekPos = p.readLong();
	}

	public void setContentSeekPos(long position) {
		mContentSeekPos = position;
	}

	public long getContentSeekPos() {
		return mContentSeekPos;
	}
}
