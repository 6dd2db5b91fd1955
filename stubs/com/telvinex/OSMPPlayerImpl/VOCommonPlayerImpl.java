// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl, the player backed by the SDK's
// native engine, which is absent here: init, open and start answer VO_OSMP_ERR_NOT_AVAILABLE, nothing plays (status
// stopped, position 0, no tracks) and settings are accepted and dropped.
package com.telvinex.OSMPPlayerImpl;

import android.graphics.Typeface;
import android.view.Surface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPDRMInit;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;
import com.telvinex.OSMPUtils.voLog;

public class VOCommonPlayerImpl implements VOCommonPlayer {

	private static final String TAG = "VOCommonPlayerImpl";

	private static final VOOSMPAssetProperty NO_PROPERTIES = new VOOSMPAssetProperty() {
		@Override
		public int getPropertyCount() {
			return 0;
		}

		@Override
		public String getKey(int index) {
			throw new IndexOutOfBoundsException();
		}

		@Override
		public Object getValue(int index) {
			throw new IndexOutOfBoundsException();
		}
	};

	private static final VOOSMPAssetIndex NOTHING_PLAYING = new VOOSMPAssetIndex() {
		@Override
		public int getAudioIndex() {
			return -1;
		}

		@Override
		public int getSubtitleIndex() {
			return -1;
		}
	};

	@Override
	public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam) {
		voLog.w(TAG, "init: the native OSMP engine is not available");
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NOT_AVAILABLE;
	}

	@Override
	public VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format,
			VOOSMPOpenParam openParam) {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NOT_AVAILABLE;
	}

	@Override
	public VO_OSMP_RETURN_CODE start() {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NOT_AVAILABLE;
	}

	/** Called by the ad engine after it changed the ad breaks; there is no playback info to refresh. */
	public void updatePlaybackInfo() {
	}

	/** An engine event injected by the ad layer; without an engine no listener takes it. */
	public void onEvent(int id, int param1, int param2, Object obj) {
		voLog.v(TAG, "onEvent %d dropped", id);
	}

	@Override
	public VO_OSMP_STATUS getPlayerStatus() {
		return VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
	}

	@Override
	public String getVersion(VO_OSMP_MODULE_TYPE module) {
		return "";
	}

	@Override
	public long getPosition() {
		return 0;
	}

	@Override
	public long getDuration() {
		return 0;
	}

	@Override
	public long getMinPosition() {
		return 0;
	}

	@Override
	public long getMaxPosition() {
		return 0;
	}

	@Override
	public String getFrameScrubbingThumbnail(int timeStamp) {
		return null;
	}

	@Override
	public int getAudioCount() {
		return 0;
	}

	@Override
	public int getSubtitleCount() {
		return 0;
	}

	@Override
	public VOOSMPAssetProperty getAudioProperty(int index) {
		return NO_PROPERTIES;
	}

	@Override
	public VOOSMPAssetProperty getSubtitleProperty(int index) {
		return NO_PROPERTIES;
	}

	@Override
	public VOOSMPAssetIndex getPlayingAsset() {
		return NOTHING_PLAYING;
	}

	// Controls and settings: accepted and dropped.

	@Override
	public void setOnEventListener(VOCommonPlayerListener listener) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void close() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void setPosition(long position) {
	}

	@Override
	public void selectAudio(int index) {
	}

	@Override
	public void selectSubtitle(int index) {
	}

	@Override
	public void commitSelection() {
	}

	@Override
	public void setView(View view) {
	}

	@Override
	public void setSurface(Surface surface) {
	}

	@Override
	public void setViewSize(int width, int height) {
	}

	@Override
	public void setSurfaceChangeFinished() {
	}

	@Override
	public void setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio) {
	}

	@Override
	public void setBitrateThreshold(int upper, int lower) {
	}

	@Override
	public void setLicenseContent(byte[] license) {
	}

	@Override
	public void setDRMLibrary(String libraryName, String apiName) {
	}

	@Override
	public void setDRMInitData(VOOSMPDRMInit initData) {
	}

	@Override
	public void setDRMAdapter(String adapterName, boolean isLibraryName) {
	}

	@Override
	public void enableAudioEffect(boolean enable) {
	}

	@Override
	public void setDeviceCapabilityByFile(String path) {
	}

	@Override
	public void setHTTPHeader(String name, String value) {
	}

	@Override
	public void setPresentationDelay(int delay) {
	}

	@Override
	public void setParameter(int id, Object value) {
	}

	@Override
	public void enableSubtitle(boolean enable) {
	}

	@Override
	public void setSubtitleFontName(String name) {
	}

	@Override
	public void setSubtitleFontColor(int color) {
	}

	@Override
	public void setSubtitleFontSizeScale(int scale) {
	}

	@Override
	public void setSubtitleFontOpacity(int opacity) {
	}

	@Override
	public void setSubtitleFontEdgeType(int type) {
	}

	@Override
	public void setSubtitleFontBackgroundColor(int color) {
	}

	@Override
	public void setSubtitleFontBackgroundOpacity(int opacity) {
	}

	@Override
	public void setSubtitleWindowBackgroundColor(int color) {
	}

	@Override
	public void setSubtitleWindowBackgroundOpacity(int opacity) {
	}

	@Override
	public void setSubtitleTypeface(Typeface typeface) {
	}
}
