package com.qualelia.playerapi;

import android.graphics.Typeface;
import android.view.SurfaceView;

/**
 * Package-private contract for player back ends. Methods are package-private too, so only classes
 * in this package can implement or call them. The audio and CC track queries fill a list that the
 * matching size, ID, display and playing getters then read by index; call a query before reading.
 */
abstract class BasePlayer
{
    // Define Player API Callbacks

    /**
     * Set a listener to receive player events
     *
     * @param listener a callback object of the player events
     */
    abstract void setEventListener(SMMediaPlayer.onPlayerEventListener listener);


    /**
     * Set a listener to receive Verimatrix DRM related events
     *
     * @param listener a callback object of the Verimatrix DRM related events
     */
    abstract void setVOEventListener(SMMediaPlayer.onVOEventListener listener);
    
    /**
     * Set a listener to receive Verimatrix DRM related events
     *
     * @param listener a callback object of the Verimatrix Sync related events
     */
	abstract void setVOSyncEventListener(SMMediaPlayer.onVOSyncEventListener listener);

    //----------------------------------------------------------------------------------

    /**
     * Get the player instance object you passed in when creating the player
     *
     * @return the player instance object you passed in when creating the player
     */
    abstract Object getPlayer();


    //----------------------------------------------------------------------------------

    /**
     * Set HLS presentation delay
     *
     * @param delayInSec the desired HLS presentation delay in seconds
     */
    abstract void setPresentationDelay(int delayInSec);

    //----------------------------------------------------------------------------------

    /**
     * Notify the player about the surface changes. This will normally be triggered through the
     * surface callback 'surfaceChanged'  method of Android Surface object.
     */
    abstract void notifySurfaceChanged();

    /**
     * Notify the player about the video aspect ratio change
     *
     * @param width  width of the video size
     * @param height height of the video size
     */
    abstract void updateVideoAspectRatio(int width, int height);


    //----------------------------------------------------------------------------------

    /**
     * Set the playback surface and then begin playback
     *
     * @param url     The http path to the content stream
     * @param surface The surface on which the manifest image/thumbnail is presented
     */
    abstract void play(String url, SurfaceView surface);

    /**
     * Set the playback surface
     *
     * @param surface The surface on which the manifest image/thumbnail is presented
     */
    abstract void setDisplay(SurfaceView surface);

    /**
     * Set the size of the subtitle rendering objects
     *
     * @param width  width of the stream
     * @param height height of the stream
     */
    abstract void setDisplaySize(int width, int height);

    /**
     * Pause the current playback
     */
    abstract void pause();

    /**
     * Resume the current playback
     */
    abstract void resume();

    /**
     * Stop the current playback session
     */
    abstract void stop();

    /**
     * Extract thumbnail frame for frame scrubbing. This should be called after the play() has been called.
     *
     * @param timeInMS specify the time in MS of the frame to thumbnail. if set to 0, it automatically select a frame from the media session.
     * @return a base64 encoded of a JPEG frame of the video at the specified timeInMS
     */
    abstract String getFrameScrubbingThumbnail(int timeInMS);

    /**
     * Set the parameters for a content delivery network(CDN) cookie
     *
     * @param name   cookie name for the CDN
     * @param value  cookie value for the CDN
     * @param domain cookie domain for the CDN
     * @param path   cookie path for the CDN
     * @param expire cookie expiry for the CDN
     */
    abstract void setCDNCookie(String name, String value, String domain, String path, String expire);

    /**
     * Seek to the position
     *
     * @param msec position in milliseconds
     */
    abstract void seekTo(long msec);

    /**
     * Get the minimum value of the duration in a live scene.
     *
     * @return long
     */
    abstract long getMinPosition();

    /**
     * Get the maximum value of the duration in a live scene.
     *
     * @return long
     */
    abstract long getMaxPosition();

    /**
     * Get current playback position
     *
     * @return long
     */
    abstract long getPosition();

    /**
     * Get duration of the displayed video
     *
     * @return long
     */
    abstract long getDuration();

    /**
     * Enable or disable Closed Caption type.
     * @param enable keep original value when it is set as true, use system preference caption type when it is set to false
     */
    abstract void selectClosedCaptionType(boolean enable);
    
    /**
     * Turns caption rendering on or off, apart from selectClosedCaptionType, which picks the
     * caption type source.
     */
    abstract void enableClosedCaption(boolean enable);
    
    /**
     * Returned as Object, so callers must cast to the back end's own settings type.
     */
    abstract Object getClosedCaptionSettings();       

    /**
     * Get audio language list
     *
     */
    abstract void queryAudioTrack();

    /**
     * Get audio language size
     *
     * @return audio language stream size
     */
    abstract int getAudioTrackSize();

    /**
     * get audio language stream id
     *
     * @param index index of language, start from 0
     * @return id corresponding to the index
     */

    abstract int getAudioTrackID(int index);
    /**
     * get audio language text stream display
     *
     * @param index index of language, start from 0
     * @return text string corresponding to the index
     */

    abstract String getAudioTrackDisplay(int index);
    /**
     * get audio language stream playing status
     *
     * @param index index of language, start from 0
     * @return whether the text string corresponding to the index is Selected
     */

    abstract boolean getAudioTrackPlaying(int index);

    /**
     * select audio language stream by its id
     *
     * @param selID the selected id of language stream in media
     */

    abstract void selectAudioTrack(int selID);

    /**
     * Get cc language list
     *
     */
    abstract void queryCCTrack();

    /**
     * Get cc language size
     *
     * @return cc language stream size
     */
    abstract int getCCTrackSize();

    /**
     * get cc language stream id
     *
     * @param index index of language, start from 0
     * @return id corresponding to the index
     */
    abstract int getCCTrackID(int index);

    /**
     * get cc language text stream display
     *
     * @param index index of language, start from 0
     * @return text string corresponding to the index
     */
    abstract String getCCTrackDisplay(int index);

    /**
     * get cc language stream playing status
     *
     * @param index index of language, start from 0
     * @return whether the text string corresponding to the index is Selected
     */
    abstract boolean getCCTrackPlaying(int index);

    /**
     * select cc language stream by its id
     *
     * @param selID the selected id of language stream in media
     */
    abstract void selectCCTrack(int selID);

    /**
     * The subtitle setters below take raw values; the percent setters use the range 0 to 100 by
     * their parameter name.
     */
    abstract void setSubtitleBackgroundColor(int color);

    abstract void setSubtitleBackgroundOpacity(int percent);

    abstract void setSubtitleFontColor(int color);

    abstract void setSubtitleFontEdgeType(int type);

    abstract void setSubtitleFontName(String name);

    abstract void setSubtitleFontOpacity(int percent);

    abstract void setSubtitleFontSize(float size);

    abstract void setSubtitleFontSizeScale(int scale);

    abstract void setSubtitleTypeface(Typeface typeface);

    abstract void setSubtitleWindowColor(int color);

    abstract void setSubtitleWindowOpacity(int percent);
}
