// Stand-in for the OSMP player SDK's com.telvinex.OSMPUtils.voOSType: the stream and codec enums of the track infos.
// The int values are the stand-in's own.
package com.telvinex.OSMPUtils;

public final class voOSType {

	private voOSType() {
	}

	public enum VOOSMP_SOURCE_STREAMTYPE {
		VOOSMP_SS_AUDIO, VOOSMP_SS_AUDIO_GROUP, VOOSMP_SS_SUBTITLE, VOOSMP_SS_SUBTITLE_GROUP
	}

	public enum VOOSMP_AUDIO_CODINGTYPE {
		VOOSMP_AUDIO_CODING_UNUSED;

		/** The coding type with this codec value, or null if none has it. */
		public static VOOSMP_AUDIO_CODINGTYPE valueOf(int value) {
			for (VOOSMP_AUDIO_CODINGTYPE type : values()) {
				if (type.ordinal() == value) {
					return type;
				}
			}
			return null;
		}
	}
}
