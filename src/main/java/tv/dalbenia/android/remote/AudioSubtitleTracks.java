/*
 * Holds the audio and subtitle track lists of a player together with the ids of the selected
 * tracks, and resolves those ids to Track objects. Both ids start at -1 and both lists start
 * empty, so a fresh instance such as EMPTY_INSANCE reports no tracks available.
 */
package tv.dalbenia.android.remote;

public class AudioSubtitleTracks {
  public static AudioSubtitleTracks EMPTY_INSANCE = new AudioSubtitleTracks();

  PlayerInfo.Media sourceMedia;

  public Integer audio = -1;
  public Track[] audioTracks = new Track[0];
  public Integer subtitle = -1;
  public Track[] subtitleTracks = new Track[0];

  public boolean isAudioTracksAvailable() {
    return audioTracks != null && audioTracks.length > 0;
  }

  /**
   * Scans the list for the first track whose id equals audio; with no match, Track.EMPTY_INSANCE
   * is returned instead of null.
   */
  public Track getCurrentAudio() {
    if (audioTracks != null) {
      for (Track track : audioTracks) {
        if (audio.intValue() == track.id) {
          return track;
        }
      }
    }
    return Track.EMPTY_INSANCE;
  }

  public boolean isSubtitleTracksAvailable() {
    return subtitleTracks != null && subtitleTracks.length > 0;
  }

  public Track getCurrentSubtitle() {
    if (subtitleTracks != null && subtitle != null) {
      for (Track track : subtitleTracks) {
        if (subtitle.intValue() == track.id) {
          return track;
        }
      }
    }
    return Track.EMPTY_INSANCE;
  }


  public static class Track {
    public static Track EMPTY_INSANCE = new Track();

    public int id;
    public String language;
    public String channels;
  }

}
