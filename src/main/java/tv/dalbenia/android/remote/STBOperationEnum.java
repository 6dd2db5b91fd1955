/*
 * Names of set-top box operations, from power and volume to playback and track selection, plus
 * none.
 */
package tv.dalbenia.android.remote;

public enum STBOperationEnum {
  none,
  wakeUp,
  standby,
  channelUp,
  channelDown,
  status,
  audioSubtitleTracks,
  mute,
  changeVolume,
  play,
  pause,
  stop,
  seek, playTV, setSubtitleTrack, setAudioTrack, playMovie, playNPVR


}
