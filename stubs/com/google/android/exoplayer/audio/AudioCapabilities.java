// Stand-in for ExoPlayer r1's com.google.android.exoplayer.audio.AudioCapabilities: the encodings and channel count
// an HDMI audio sink reports.
package com.google.android.exoplayer.audio;

import java.util.Arrays;

/**
 * Unlike ExoPlayer's class, this stub has no supportsEncoding or getMaxChannelCount query; only
 * equality compares capabilities.
 */
public final class AudioCapabilities {

	private final int[] mSupportedEncodings;
	private final int mMaxChannelCount;

	public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
		mSupportedEncodings = supportedEncodings == null ? new int[0] : supportedEncodings.clone();
		Arrays.sort(mSupportedEncodings);
		mMaxChannelCount = maxChannelCount;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioCapabilities)) {
			return false;
		}
		AudioCapabilities that = (AudioCapabilities) other;
		return mMaxChannelCount == that.mMaxChannelCount && Arrays.equals(mSupportedEncodings, that.mSupportedEncodings);
	}

	@Override
	public int hashCode() {
		return 31 * mMaxChannelCount + Arrays.hashCode(mSupportedEncodings);
	}
}
