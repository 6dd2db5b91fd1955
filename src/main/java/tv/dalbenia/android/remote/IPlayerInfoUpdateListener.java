/*
 * Callbacks that deliver player state and track updates and report parental-control,
 * unresponsive-box and fatal connection errors.
 */
package tv.dalbenia.android.remote;

public interface IPlayerInfoUpdateListener {

    void onPlayerInfoUpdate(PlayerInfo playerInfo);

    void onAudioSubtitlesTracksUpdate(AudioSubtitleTracks audiosubtitleTracks);

    void onParentalControlError();

    void onSTBNotResponding(int operationId);

    void onFatalConnectionError(String reason, Throwable t);
}
