// Stand-in for ExoPlayer r1's com.google.android.exoplayer.metadata.id3.Id3Frame (an ID3 frame of timed metadata;
// the stand-in player reads none).
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {
}
