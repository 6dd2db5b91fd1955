// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOOSMPAdPodInfo (where the playing ad sits in its pod).
package com.telvinex.OSMPPlayer;

public class VOOSMPAdPodInfo {

	public enum AD_POSITION_TYPE {
		AD_PRE, AD_MID, AD_POS
	}

	public int mCount;
	public int mPodIdx;
	public int mAdPos;
	public boolean mIsFirst;
	public boolean mIsEnd;
	public boolean mIsCbNormal;
	public AD_POSITION_TYPE mPosType;
}
