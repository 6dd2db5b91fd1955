// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.AdCustomerEngine, the base of an ad engine plugged
// into AdVOEngine (AdIMAEngine extends it): every step succeeds and does nothing unless a subclass overrides it.
package com.telvinex.OSMPPlayerImpl;

import android.content.Context;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAdPodInfo;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public class AdCustomerEngine {

	protected AdVOEngine mVoEng;
	protected VOCommonPlayer mPlayer;

	public VO_OSMP_RETURN_CODE init(String source, Context context) {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	public VO_OSMP_RETURN_CODE open() {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	public VO_OSMP_RETURN_CODE close() {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	public VO_OSMP_RETURN_CODE setPlayingTime(int currentTime) {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	public VO_OSMP_RETURN_CODE uninit() {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	public VOOSMPAdPodInfo getAdPodInfo() {
		return null;
	}

	public void onPlayerClose() {
	}

	public void handleErrorCB() {
	}

	public void handlePlayCompleteCB() {
	}
}
