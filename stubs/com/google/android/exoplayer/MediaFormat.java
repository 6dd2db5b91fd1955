// Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaFormat (a track's format; the stand-in renderers
// offer no tracks).
package com.google.android.exoplayer;

public final class MediaFormat {

	public final int bitrate;

	public MediaFormat(int bitrate) {
		this.bitrate = bitrate;
	}

	@Override
	public String toString() {
		return "MediaFormat(bitrate " + bitrate + ")";
	}
}
