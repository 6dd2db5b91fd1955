// Stand-in for ExoPlayer r1's com.google.android.exoplayer.chunk.Format (the format of a loaded media chunk; the
// stand-in player loads none).
package com.google.android.exoplayer.chunk;

public class Format {
}
