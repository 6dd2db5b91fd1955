// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayerImpl.VOOSMPTrackingEventImpl: an ad tracking event as
// AdVOEngine builds it (type, period id, elapsed time, value, parameter, optional texts).
package com.telvinex.OSMPPlayerImpl;

import com.telvinex.OSMPPlayer.VOOSMPTrackingEvent;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE;

public class VOOSMPTrackingEventImpl implements VOOSMPTrackingEvent {

	private final VO_OSMP_ADS_TRACKING_EVENT_TYPE mType;
	private final int mPeriodId;
	private final long mElapsedTime;
	private final long mValue;
	private final long mParam;
	private final String[] mTexts;

	public VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE type, int periodId, long elapsedTime, long value,
			long param, String[] texts) {
		mType = type;
		mPeriodId = periodId;
		mElapsedTime = elapsedTime;
		mValue = value;
		mParam = param;
		mTexts = texts;
	}

	@Override
	public VO_OSMP_ADS_TRACKING_EVENT_TYPE getEventType() {
		return mType;
	}
}
