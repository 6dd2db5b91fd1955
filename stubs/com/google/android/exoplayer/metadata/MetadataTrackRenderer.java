// Stand-in for ExoPlayer r1's com.google.android.exoplayer.metadata.MetadataTrackRenderer: only its output type.
package com.google.android.exoplayer.metadata;

public final class MetadataTrackRenderer {

	private MetadataTrackRenderer() {
	}

	public interface MetadataRenderer<T> {
		void onMetadata(T metadata);
	}
}
