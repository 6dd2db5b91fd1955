// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOOSMPDRMInit (DRM init data for VOCommonPlayer).
package com.telvinex.OSMPPlayer;

public class VOOSMPDRMInit {

	private final long mFlags;
	private final Object mData;
	private int mThirdPartyFunctionSet;

	public VOOSMPDRMInit(long flags, Object data) {
		mFlags = flags;
		mData = data;
	}

	/** Sets the pointer of a third-party DRM library's function set. */
	public VOOSMPDRMInit setThirdPartyFunctionSet(int functionSet) {
		mThirdPartyFunctionSet = functionSet;
		return this;
	}
}
