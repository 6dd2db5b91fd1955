// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPTrackingPercentage: how much of a period has
// played, read from the Parcel the ad manager's native side writes (that side is absent; the stand-in reads the
// fields in the order of the getters).
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPTrackingPercentage {

	private int mPercentage;
	private int mPeriodID;
	private long mElapsedTime;

	public void parse(Parcel p) {
		mPercentage = p.readInt();
		mPeriodID = p.readInt();
		mElapsedTime = p.readLong();
	}

	public int getPercentage() {
		return mPercentage;
	}

	public int getPeriodID() {
		return mPeriodID;
	}

	public long getElapsedTime() {
		return mElapsedTime;
	}
}
