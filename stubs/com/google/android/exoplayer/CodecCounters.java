// Stand-in for ExoPlayer r1's com.google.android.exoplayer.CodecCounters (decoder statistics; the stand-in renderers
// decode nothing, so they count nothing).
package com.google.android.exoplayer;

/**
 * No counter fields here, unlike ExoPlayer's class.
 */
public final class CodecCounters {
}
