// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPTrackingTimePassedInfoImpl: time played in a
// period, read from the Parcel the ad manager's native side writes (that side is absent; the stand-in reads the
// fields in the order of the getters).
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPTrackingTimePassedInfoImpl {

	private int mPeriodID;
	private long mPassedTime;

	public void parse(Parcel p) {
		mPeriodID = p.readInt();
		mPassedTime = p.readLong();
	}

	public int getPeriodID() {
		return mPeriodID;
	}

	public long getPassedTime() {
		return mPassedTime;
	}
}
