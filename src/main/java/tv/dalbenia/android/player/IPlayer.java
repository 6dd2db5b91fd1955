package tv.dalbenia.android.player;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import tv.dalbenia.android.api.model.AspectRatioMode;

/**
 * Common control surface for player engines; callers check hasCapability before relying on
 * optional behaviour, and implementations may leave unsupported methods empty.
 */
public interface IPlayer {
    /**
     * Subtitle track name that means subtitles are switched off.
     */
    static final String SUBTITLES_OFF = "---";

    List<String> getAvailableVideoTracks();

    List<String> getAvailableAudioTracks();

    List<String> getAvailableSubtitleTracks();

    /**
     * Track index of the current video selection, matching the positions in
     * getAvailableVideoTracks.
     */
    Integer getCurrentVideoTrack();

    String getCurrentAudioTrack();

    String getCurrentSubtitleTrack();

    /**
     * Position and duration are reported in milliseconds as int.
     */
    int getCurrentPosition();

    int getDuration();

    long getMinPosition();

    long getMaxPosition();

    /**
     * Takes an index into the list from getAvailableVideoTracks.
     */
    void setVideoTrack(Integer option);

    void setAudioTrack(String option);

    void setSubtitleTrack(String option);

    void setClosedCaptionsEnabled(boolean enabled);

    void play(SurfaceView surface, String url);

    void playSecured(SurfaceView surface, String url);

    void pause();

    void resume();

    void stop();

    void seekTo(int time);

    void setRect(int l, int t, int w, int h);

    void setFullscreen(boolean fullscreen);

    void setFullScreenSize(int width, int height);

    void setDisplay(final SurfaceHolder display);

    /**
     * Receives all PlayerEvent notifications; engine callbacks may arrive on a thread other than
     * the caller's.
     */
    void setEventListener(OnEventListener listener);

    void setPreparedListener(OnPreparedListener listener);

    /**
     * Returns the video frame width.
     */
    int getVideoWidth();

    /**
     * Returns the video frame height.
     */
    int getVideoHeight();

    boolean hasCapability(Capability capability);

    /**
     * Called when the user picks an aspect mode; automatic mode lets the engine apply aspect from
     * the stream again.
     */
    void onAspectRatioChangedByUser(AspectRatioMode aspectMode);

    boolean hasThumbnailInfo();

    String getThumbnailByTime(int currentTime);

    void setAspectRatio(int width, int height);

    interface OnPreparedListener {
        public void onPrepared();
    }

    interface OnEventListener {
        public void onEvent(IPlayer.PlayerEvent event);
    }

    /**
     * Optional features and behaviours an engine declares; the player logic adapts its calls to
     * the set an engine reports.
     */
    enum Capability {
        LIVE_STARTOVER,
        PORTRAIT_ORIENTATION,
        ASPECT_CHANGE,
        BITRATE_CHANGE,
        ASPECT_AUTO,
        DRM_CONTENT,
        DRM_CONTENT_IRDETO,
        DRM_CONTENT_VERIMATRIX,
        DRM_CONTENT_SECUREMEDIA,
        MULTI_THREAD_CONTROLS, // External pause/resume/stop calls are
        // never made from the native engine's thread,
        // no blocking is needed.
        SURFACE_CREATION_PLAY_TRIGGER, // External play triggered by surface
        // creation event, no surface view is
        // needed for parameterless play method.
        SET_VIDEO_SIZE_PLAY_TRIGGER, // External play triggered by stream size
        // event
        PREPARATION_REQUIRED, // External prepare method must be called for
        // stream preparation
        PREMATURE_SEEK_COMPLETE, // Seek complete event is issued before data
        // extraction
        PAUSE_ON_SEEK_COMPLETE, // Pause customer side if seek completed
        // prematurely.
        RETRY_ON_ERROR, // Retry content preparation on errors from preparing
        // thread
        SURFACE_DIMENTIONS, // Video dimensions after downsampling for surface
        /**
         * The notes on this and the following flag describe how display size and location are
         * passed to the engine.
         */
        DIRECT_RECT_AND_ASPECT, // SetDisplay accepts a SurfaceHolder object
        // which can be put on placeholders to get
        // the added size and location
        REAL_DISPLAY_SIZE_REQUIRED, // Almost always used together with
        // DIRECT_RECT_AND_ASPECT.
        // The flag controls if the player
        // replaces SetRect call with a SetDisplay
        // call at the end of a play session
        // (preparing).
        PREMATURE_LIVE_END, // The live end event is delivered as soon as the
        // below the live edge
        CLOSED_CAPTIONS, // Closed caption enable/disable
        CHANGE_AUDIO_TRACK, // select audio track
        CHANGE_SUBTITLES // select subtitles
    }

    /**
     * Event kinds delivered through OnEventListener; some come in subclasses of PlayerEvent that
     * carry extra data.
     */
    enum Message {
        EVENT_SUBTITLE_UPDATE,
        EVENT_PLAY_COMPLETE,
        EVENT_DRM_ERROR, // Sent if the DRM scheme is invalid.
        EVENT_START_RENDERING, // Sent each time video starts rendering.
        EVENT_BUFFERING_START, // Sent each time player starts buffering.
        EVENT_BUFFERING_END, // Sent each time player stops buffering.
        EVENT_NETWORK_BROKEN, // Sent when stream play is interrupted due to
        // network breakup or server unavailability.
        // Player will recover when the network is
        // back.
        EVENT_PURE_AUDIO_RENDERING, // Sent when stream contains audio but no
        // video.
        EVENT_BITRATE_ADAPTATION, // Sent when initial bitrate is set or bitrate
        // is adapted
        EVENT_BUFFERING_UPDATE, // Sent to provide buffering percentage
        EVENT_ENGINE_ERROR, // Sent when unexpected engine error occurs.
        EVENT_SEEK_COMPLETE, // Sent when seek completes
        EVENT_SET_VIDEO_SIZE, // Sent to change player size as video size
        // changes after prepare
        EVENT_SET_ASPECT, // Sent if engine is able to provide aspect ratio
        EVENT_STATUS_UPDATE, // Sent to transmit new status string to the client
        /**
         * Used when an event has no more specific kind.
         */
        EVENT_UNDEFINED,
        EVENT_VIDEO_RENDER, // Last frame render.
        EVENT_MULTIPLE_AUDIO, // More than one audio track available
        EVENT_MULTIPLE_SUBTITLE // More than one subtitle track available
    }

    /**
     * Base event carrying only its kind; listeners check queryEvent before casting to a subclass.
     */
    class PlayerEvent {
        private final Message message;

        public PlayerEvent(Message message) {
            this.message = message;
        }

        public Message queryEvent() {
            return message;
        }
    }

    /**
     * Sent with EVENT_SET_ASPECT; the aspect type is an engine-specific code.
     */
    class AspectRatioChangedEvent extends PlayerEvent {
        private final int aspectType;

        public AspectRatioChangedEvent(Message message, int aspectType) {
            super(message);
            this.aspectType = aspectType;
        }

        public int getAspectType() {
            return aspectType;
        }
    }

    /**
     * Sent with EVENT_SET_VIDEO_SIZE with the new video size.
     */
    class VideoSizeChangedEvent extends PlayerEvent {
        private final int width, height;

        public VideoSizeChangedEvent(Message message, int width, int height) {
            super(message);
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Sent with EVENT_BITRATE_ADAPTATION carrying the newly selected bitrate.
     */
    class BitrateAdaptationEvent extends PlayerEvent {
        private final int bitrate;

        public BitrateAdaptationEvent(Message message, int bitrate) {
            super(message);
            this.bitrate = bitrate;
        }

        public int getNewBitrate() {
            return bitrate;
        }
    }

    /**
     * Sent with EVENT_DRM_ERROR; the code comes from the DRM engine.
     */
    class DRMErrorEvent extends PlayerEvent {
        private final int errorCode;

        public DRMErrorEvent(Message message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Sent with EVENT_PURE_AUDIO_RENDERING carrying an engine status value.
     */
    class PureAudioEvent extends PlayerEvent {
        private final int status;

        public PureAudioEvent(Message message, int status) {
            super(message);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Sent with EVENT_SUBTITLE_UPDATE carrying the subtitle text to show.
     */
    class SubtitleInfoEvent extends PlayerEvent {
        private final String subtitle;

        public SubtitleInfoEvent(Message message, String subtitle) {
            super(message);
            this.subtitle = subtitle;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }
}
