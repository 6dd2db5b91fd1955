// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOCommonPlayer: the player interface the vendor code
// drives (implemented by the stand-in com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl).
package com.telvinex.OSMPPlayer;

import android.graphics.Typeface;
import android.view.Surface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;

public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {

	VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam);

	void setOnEventListener(VOCommonPlayerListener listener);

	VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam);

	VO_OSMP_RETURN_CODE start();

	void pause();

	void stop();

	void close();

	void destroy();

	VO_OSMP_STATUS getPlayerStatus();

	String getVersion(VO_OSMP_MODULE_TYPE module);

	long getPosition();

	void setPosition(long position);

	long getDuration();

	long getMinPosition();

	long getMaxPosition();

	String getFrameScrubbingThumbnail(int timeStamp);

	void setView(View view);

	void setSurface(Surface surface);

	void setViewSize(int width, int height);

	void setSurfaceChangeFinished();

	void setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio);

	void setBitrateThreshold(int upper, int lower);

	void setLicenseContent(byte[] license);

	void setDRMLibrary(String libraryName, String apiName);

	void setDRMInitData(VOOSMPDRMInit initData);

	void setDRMAdapter(String adapterName, boolean isLibraryName);

	void enableAudioEffect(boolean enable);

	void setDeviceCapabilityByFile(String path);

	void setHTTPHeader(String name, String value);

	void setPresentationDelay(int delay);

	void setParameter(int id, Object value);

	void enableSubtitle(boolean enable);

	void setSubtitleFontName(String name);

	void setSubtitleFontColor(int color);

	void setSubtitleFontSizeScale(int scale);

	void setSubtitleFontOpacity(int opacity);

	void setSubtitleFontEdgeType(int type);

	void setSubtitleFontBackgroundColor(int color);

	void setSubtitleFontBackgroundOpacity(int opacity);

	void setSubtitleWindowBackgroundColor(int color);

	void setSubtitleWindowBackgroundOpacity(int opacity);

	void setSubtitleTypeface(Typeface typeface);
}
