// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPTrackingEventInfo: a tracking event of the ad
// manager, read from the Parcel its native side writes (that side is absent; the stand-in reads pid, then URLs).
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPTrackingEventInfo {

	private int mPid;
	private String[] mPeriodUrlList;

	public void parse(Parcel p) {
		mPid = p.readInt();
		mPeriodUrlList = p.createStringArray();
	}

	public int getPid() {
		return mPid;
	}

	public String[] getPeriodUrlList() {
		return mPeriodUrlList;
	}
}
