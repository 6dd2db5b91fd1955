/*
 * Commands one player can be given: playback and seeking, standby and wake-up, volume and mute,
 * channel stepping and live playback, recorded and on-demand playback, track selection and
 * parental unlock. Only getAudioSubtitleTracks returns data; every other method is void.
 */
package tv.dalbenia.android.remote;

public interface RemoteAPI {

  AudioSubtitleTracks getAudioSubtitleTracks();
  
  void setAudioTrack(int trackId);

  void setSubtitleTrack(int trackId);

  void play();

  void pause();

  void stop();

  void unlock(String pin);

  void seek(int position);

  void wakeUp();

  void standby();

  void setVolume(int level);

  void mute(boolean enableMute);

  void opvrPlay(int id, String serviceType, int entityId);

  void npvrPlay(int entityId, String recordId, int reserved_for_compatibility);

  void vodPlay(int entityId, String contentProvider, String entityType, int bookmarkPosition);

  void tvChannelUp();

  void tvChannelUp(String channelKey);

  void tvChannelDown();

  void tvChannelDown(String channelKey);

  void tvPlayLive(String contentProvider, String channelKey);

  void tvPlayLive(String contentProvider);

  void switchToLive(String channelKey);

  void switchToLive();

  void hideOSD();

  void updatePlayerInfo();

  void programPlay(int entityId, String recordId, int reserved_for_compatibility);

  void keyTV();
}
