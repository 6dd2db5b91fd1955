// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOOSMPOpenParam (VOCommonPlayer.open parameters).
package com.telvinex.OSMPPlayer;

public class VOOSMPOpenParam {

	private int mDecoderType;

	/** VO_OSMP_DECODER_TYPE values OR-ed together. */
	public void setDecoderType(int decoderType) {
		mDecoderType = decoderType;
	}
}
