// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPADSManager (the ad-inserting player front):
// keeps the flags the ad layer sets and reads; with the SDK's engine absent it has no view, surface or event
// listener, and events sent through it reach no one.
package com.telvinex.OSMPPlayerImpl;

import android.view.Surface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;

public class VOOSMPADSManager {

	/** Ad actions; the int values are the stand-in's own. */
	public enum VO_OSMP_ADSMANAGER_ACTION {
		VO_ADSMANAGER_ACTION_PLAYBACKSTART,
		VO_ADSMANAGER_ACTION_PLAYBACKCOMPLETE,
		VO_ADSMANAGER_ACTION_CLOSE,
		VO_ADSMANAGER_ACTION_CLICK,
		VO_ADSMANAGER_ACTION_PAUSE,
		VO_ADSMANAGER_ACTION_RESUME,
		VO_ADSMANAGER_ACTION_SEEKS,
		VO_ADSMANAGER_ACTION_DRAGSTART,
		VO_ADSMANAGER_ACTION_FORCESTOP,
		VO_ADSMANAGER_ACTION_DESTROY,
		VO_ADSMANAGER_ACTION_FULLSCREENON,
		VO_ADSMANAGER_ACTION_FULLSCREENOFF,
		VO_ADSMANAGER_ACTION_SUBTITLEON,
		VO_ADSMANAGER_ACTION_SUBTITLEOFF,
		VO_ADSMANAGER_ACTION_BUFSTART,
		VO_ADSMANAGER_ACTION_BUFEND,
		VO_ADSMANAGER_ACTION_SEEKEND,
		VO_ADSMANAGER_ACTION_SEGMENTSTART,
		/** Any value that names no action. */
		VO_ADSMANAGER_ACTION_UNKNOWN;

		public int getValue() {
			return ordinal();
		}

		public static VO_OSMP_ADSMANAGER_ACTION valueOf(int value) {
			for (VO_OSMP_ADSMANAGER_ACTION action : values()) {
				if (action.getValue() == value) {
					return action;
				}
			}
			return VO_ADSMANAGER_ACTION_UNKNOWN;
		}
	}

	public interface AdsEventListener {
		void onAdsEvent(int id, int param1, int param2, Object obj);
	}

	private boolean mAdMode;
	private boolean mSrcOpenFinish;
	private boolean mFirstStart = true;

	public AdsEventListener getOnEventListener() {
		return null;
	}

	public void sendVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {
	}

	public void setIsAdMode(boolean adMode) {
		mAdMode = adMode;
	}

	public boolean getSrcOpenFinish() {
		return mSrcOpenFinish;
	}

	public void setSrcOpenFinish(boolean finished) {
		mSrcOpenFinish = finished;
	}

	public boolean isFirstStart() {
		return mFirstStart;
	}

	public void setFirstStart(boolean firstStart) {
		mFirstStart = firstStart;
	}

	/** VO_OSMP_DECODER_TYPE flags for opening a source; 0 leaves the choice to the engine. */
	public int getDecoderType() {
		return 0;
	}

	public View getView() {
		return null;
	}

	public Surface getSurface() {
		return null;
	}

	/** Key and value of the parameter added to each segment-start request. */
	public String getGestvalKey() {
		return "";
	}

	public String getGestvalValue() {
		return "";
	}
}
