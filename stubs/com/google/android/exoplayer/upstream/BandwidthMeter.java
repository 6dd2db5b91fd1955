// Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.BandwidthMeter.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {

	long NO_ESTIMATE = -1;

	/** The estimated bandwidth in bits per second, or NO_ESTIMATE. */
	long getBitrateEstimate();
}
