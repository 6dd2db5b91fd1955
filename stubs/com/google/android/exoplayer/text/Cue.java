// Stand-in for ExoPlayer r1's com.google.android.exoplayer.text.Cue (one subtitle cue; the stand-in player renders
// no subtitles).
package com.google.android.exoplayer.text;

public class Cue {
}
