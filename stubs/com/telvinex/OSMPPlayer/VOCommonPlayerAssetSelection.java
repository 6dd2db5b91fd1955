// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection: audio and subtitle track
// selection of a VOCommonPlayer.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {

	interface VOOSMPAssetIndex {
		int getAudioIndex();

		int getSubtitleIndex();
	}

	/** Key/value properties of one track, e.g. "language". */
	interface VOOSMPAssetProperty {
		int getPropertyCount();

		String getKey(int index);

		Object getValue(int index);
	}

	int getAudioCount();

	int getSubtitleCount();

	VOOSMPAssetProperty getAudioProperty(int index);

	VOOSMPAssetProperty getSubtitleProperty(int index);

	VOOSMPAssetIndex getPlayingAsset();

	void selectAudio(int index);

	void selectSubtitle(int index);

	/** Applies the selectAudio / selectSubtitle choices. */
	void commitSelection();
}
