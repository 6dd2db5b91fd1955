// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPAdOpenParamInner: the ad manager's open
// parameters AdVOEngine reads. The stand-in holds only the video id (the one value set on it); the others keep
// their defaults: no paths, URLs or content info, raw URI, default stream type, no copy protection.
package com.telvinex.OSMPPlayerImpl;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_AD_OPEN_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_AD_STREAM_TYPE;

public class VOOSMPAdOpenParamInner {

	public enum CopyProtectionType {
		NONE;

		public int getValue() {
			return ordinal();
		}
	}

	/** Titles and captions of the content the ads run in. */
	public interface AdContentInfo {
		String getStrCaptionURL();

		String getStrContentTitle();

		String getStrSeriesTitle();

		String getStrChannelname();
	}

	private String mVideoID;

	public String getVideoID() {
		return mVideoID;
	}

	public void setVideoID(String videoID) {
		mVideoID = videoID;
	}

	public String getWorkingPath() {
		return null;
	}

	public String getAdvertisingID() {
		return null;
	}

	public String getStrOnceUXURL() {
		return null;
	}

	public String getVmapTemplateURL() {
		return null;
	}

	public String getSmilURL() {
		return null;
	}

	public VO_OSMP_AD_OPEN_FLAG getFlag() {
		return VO_OSMP_AD_OPEN_FLAG.VO_ADSMANAGER_OPENFLAG_URI_RAW;
	}

	public boolean isDebug() {
		return false;
	}

	public CopyProtectionType getType() {
		return CopyProtectionType.NONE;
	}

	public VO_OSMP_AD_STREAM_TYPE getAdStreamType() {
		return VO_OSMP_AD_STREAM_TYPE.VO_ADS_STREAM_TYPE_DEFAULT;
	}

	/** The content duration in ms, 0 if not known. */
	public long getDuration() {
		return 0;
	}

	public AdContentInfo getAdContentInfo() {
		return null;
	}
}
