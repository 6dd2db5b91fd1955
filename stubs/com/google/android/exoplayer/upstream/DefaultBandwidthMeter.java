// Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultBandwidthMeter, for a renderer builder to
// hand to ExoPlayerWrapper.onRenderers: the stand-in player transfers nothing, so it has no estimate.
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {

	@Override
	public long getBitrateEstimate() {
		// Fixed here; ExoPlayer's version estimates from transfers.
		return NO_ESTIMATE;
	}
}
