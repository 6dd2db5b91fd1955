/*
 * Integer event codes delivered as eventType to SMMediaPlayer.onPlayerEventListener.onPlayerEvent.
 */
package com.qualelia.playerapi;

public interface PlayerEventType {
	/**
	 * EVENTTYPE_ERROR is 0, so a listener must not treat 0 as no event; NativePlayer raises only
	 * ERROR, PREPARED, VIDEOSIZECHANGED, SEEKCOMPLETE, INFO and COMPLETION from this list.
	 */
	public static final int EVENTTYPE_ERROR = 0x0000;
	public static final int EVENTTYPE_PREPARED = 0x0001;
	public static final int EVENTTYPE_VIDEOSIZECHANGED = 0x0002;
	public static final int EVENTTYPE_SEEKCOMPLETE = 0x0003;
	public static final int EVENTTYPE_INFO = 0x0004;
	public static final int EVENTTYPE_COMPLETION = 0x0005;
	public static final int EVENTTYPE_VIDEOASPECTRATIO = 0x0006;

	/**
	 * This group starts at 0x0065, decimal 101.
	 */
	public static final int EVENTTYPE_BITRATE_CHANGE = 0x0065;
	public static final int EVENTTYPE_MEDIATYPE_CHANGED = 0x0066;
	public static final int EVENTTYPE_AVAILABLE_PUREAUDIO = 0x0067;
	public static final int EVENTTYPE_AVAILABLE_PUREVIDEO = 0x0068;
	public static final int EVENTTYPE_AVAILABLE_AUDIOVIDEO = 0x0069;
	public static final int EVENTTYPE_BUFFER_STATUS = 0x006A;
	public static final int EVENTTYPE_VIDEORENDERSTART = 0x006B;
	public static final int EVENTTYPE_VIDEOSTOPBUFF = 0x006C;
	public static final int EVENTTYPE_VIDEOSTARTBUFF = 0x006D;
	public static final int EVENTTYPE_CLOSEDCAPTIONDATA = 0x006E;
	public static final int EVENTTYPE_DOWNLOADOK = 0x006F;
	public static final int EVENTTYPE_OPENFINISHED = 0x0070;

	/**
	 * 0x00c9 and 0xca are decimal 201 and 202.
	 */
	public static final int EVENTTYPE_HTTP_DOWNLOAD_FAILED = 0x00c9;
	public static final int EVENTTYPE_SM_HTTP_START_DOWNLOAD =  0xca;

	/**
	 * 0x03E9 is decimal 1001.
	 */
	public static final int EVENTTYPE_ERROR_DRM_FAIL = 0x03E9;
}
