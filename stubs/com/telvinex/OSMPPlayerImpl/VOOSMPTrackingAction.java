// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPTrackingAction: a user or player action of the
// ad manager, read from the Parcel its native side writes (that side is absent; the stand-in reads the fields in the
// order of the getters).
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPTrackingAction {

	private int mAction;
	private int mPeriodID;
	private long mElapsedTime;
	private long mExtension;

	public void parse(Parcel p) {
		mAction = p.readInt();
		mPeriodID = p.readInt();
		mElapsedTime = p.readLong();
		mExtension = p.readLong();
	}

	/** A VOOSMPADSManager.VO_OSMP_ADSMANAGER_ACTION value. */
	public int getAction() {
		return mAction;
	}

	public int getPeriodID() {
		return mPeriodID;
	}

	public long getElapsedTime() {
		return mElapsedTime;
	}

	/** Extra data of the action, e.g. the seek target. */
	public long getExtension() {
		return mExtension;
	}
}
