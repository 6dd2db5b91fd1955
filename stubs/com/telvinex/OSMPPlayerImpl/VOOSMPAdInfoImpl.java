// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPAdInfoImpl: the ad playback info AdVOEngine
// hands to the tracker. The Parcel the ad manager's native side writes (that side is absent) is not read, and it has
// no ID3 handler.
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAdInfo;

public class VOOSMPAdInfoImpl implements VOOSMPAdInfo {

	/** Receives the ID3 tags met during playback. */
	public interface IID3Infor {
		void onSetID3Infor(int position, int api, Object id3Info);
	}

	private VOCommonPlayer mPlayer;
	private VOOSMPAdOpenParamInner mOpenParam;

	public void parse(Parcel p) {
	}

	public void setPlayer(VOCommonPlayer player) {
		mPlayer = player;
	}

	public void setOpenParam(VOOSMPAdOpenParamInner openParam) {
		mOpenParam = openParam;
	}

	public IID3Infor getIID3Infor() {
		return null;
	}
}
