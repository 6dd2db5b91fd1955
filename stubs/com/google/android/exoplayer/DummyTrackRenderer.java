// Stand-in for ExoPlayer r1's com.google.android.exoplayer.DummyTrackRenderer: fills an unused renderer slot.
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {
}
