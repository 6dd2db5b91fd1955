// Stand-in for the OSMP player SDK's com.telvinex.OSMPUtils.voOSTrackInfo (a track of a stream).
package com.telvinex.OSMPUtils;

public interface voOSTrackInfo {

	/** The language part of an audio or subtitle track's info. */
	interface LanguageInfo {
		String Language();
	}

	voOSType.VOOSMP_SOURCE_STREAMTYPE getTrackType();

	LanguageInfo getAudioInfo();

	LanguageInfo getSubtitleInfo();

	/** Selection flags; value 2 means selected. */
	int getSelectInfo();

	int getTrackID();

	int getCodec();
}
