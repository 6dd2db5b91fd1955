/*
 * Bridges a native ads-manager library to Java. Public methods forward to JNI functions keyed by
 * the handle in mNativeContext, and while that handle is zero they return a fixed fallback such as
 * -1, null or false instead. Events posted through adsCallBack are handled by EventHandler on a
 * Looper thread. It turns each Parcel payload into a typed object, reports a matching tracking
 * event to the VOOSMPAdTracking given to setTracking, and then passes the rewritten message to the
 * manager's listener. The expected order is init (which loads the library and creates the handle),
 * open, and then close and uninit, with shared fields such as mInfo, mPause and mCurrPos linking
 * the call side to the event side.
 */
package com.telvinex.OSMPPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAdInfo;
import com.telvinex.OSMPPlayer.VOOSMPAdTracking;
import com.telvinex.OSMPPlayer.VOOSMPTrackingEvent;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPUtils.voLoadJNI;
import com.telvinex.OSMPUtils.voLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdVOEngine {
	private static final String TAG = "@@@AdVOEngine";
	private static final String LIB_NAME = "voOSMPADSManagerJni";
	/**
	 * Static, so one successful load serves every instance in the process; a failed load leaves it
	 * false and the next loadJNI call tries again.
	 */
	private static boolean mJNILoaded = false;

	/**
	 * Handle set by init from nativeInit; zero means there is no native instance, and nearly every
	 * method checks it before calling native code. uninit resets it to zero only when the native
	 * call returns 0.
	 */
	private long mNativeContext = 0;
	
	/**
	 * Stays null only when neither the constructing thread nor the main thread has a Looper;
	 * adsCallBack then drops every event.
	 */
	private EventHandler mEventHandler = null;
	private VOCommonPlayer mPlayer;
	
	/**
	 * Receives tracking events; while null, handleMessage parses no payload and forwards the raw
	 * Parcel to the listener.
	 */
	private VOOSMPAdTracking mTracking = null;
	
	/**
	 * Last playback info parsed by getPlaybackInfo; close clears it, and handleMessage attaches
	 * the player and open parameters to it.
	 */
	VOOSMPAdInfoImpl mInfo = null;
	/**
	 * Set the first time handleMessage finds both mInfo and mTracking; nothing in this class
	 * resets it, so later pushes of playback info come only from getPlaybackInfo or setParam.
	 */
	private boolean isSendInfo = false;
	
	/**
	 * 1 after a PAUSE or FORCESTOP action, 0 after a reported RESUME; a RESUME arriving while it
	 * is 0 sends no tracking event.
	 */
	private int mPause = 0x0;	
	/**
	 * Seek destination stored by setDesPos and reported as the value of SEEKS tracking events.
	 */
	private long mCurrPos = 0;
	/**
	 * Guards setTracking so PLAYER_INITIALIZATION is sent at most once per engine.
	 */
	private boolean isInit = false;
	
	/**
	 * Query string built by setSegmentStartParam and sent only with SEGMENTSTART actions in
	 * setAction; empty until that method is called.
	 */
	private String segmentStartParam = "";
	
	/**
	 * Consulted by seek, which lets an AdMdialogEngine override the content seek position.
	 */
	private AdCustomerEngine mCustomerEng = null;
	
	/**
	 * Open parameters from init or saveAdInitParam; initAgain reuses them, and setParam,
	 * setAdContentInfo and handleMessage read them.
	 */
	VOOSMPAdOpenParamInner mInitParam = null; 
	
	/* the following enum values must be consistent with the definition */
	public static final int VO_ADSMANAGER_EVENT_BASE 				= 0xECB00000;
	/**
	 * Values count up from CONTENT_START (0xECB00001): AD_START is 0xECB00003, AD_END 0xECB00004,
	 * OPEN_COMPLETE 0xECB00005, WHOLECONTENT_START 0xECB00006, WHOLECONTENT_END 0xECB00007 and
	 * SKIPPABLE 0xECB00008. As Java ints they all have the top bit set and are negative, which is
	 * how they arrive in Message.what.
	 */
	public static final int VO_ADSMANAGER_EVENT_CONTENT_START 	 	= 0xECB00001;
	public static final int VO_ADSMANAGER_EVENT_CONTENT_END     	= 0xECB00002;
	public static final int VO_ADSMANAGER_EVENT_AD_START        	=  VO_ADSMANAGER_EVENT_CONTENT_START + 0x2;
	public static final int VO_ADSMANAGER_EVENT_AD_END		    	=  VO_ADSMANAGER_EVENT_CONTENT_START + 0x3;

	public static final int VO_ADSMANAGER_EVENT_WHOLECONTENT_START  =  VO_ADSMANAGER_EVENT_CONTENT_START + 0x5;
	public static final int VO_ADSMANAGER_EVENT_WHOLECONTENT_END    =  VO_ADSMANAGER_EVENT_CONTENT_START + 0x6;
	public static final int VO_ADSMANAGER_EVENT_OPEN_COMPLETE  		=  VO_ADSMANAGER_EVENT_CONTENT_START + 0x4;
	public static final int VO_ADSMANAGER_EVENT_SKIPPABLE  			=  VO_ADSMANAGER_EVENT_CONTENT_START + 0x7;
	
	//Tracking (0xECB10000)
	public static final int VO_ADSMANAGER_EVENT_TRACKING_BASE                     = 0xECB10000; 
	/**
	 * Offsets +2 to +7 from 0xECB10000; each of these six has its own case in handleMessage.
	 */
	public static final int VO_ADSMANAGER_EVENT_TRACKING_ACTION                   = VO_ADSMANAGER_EVENT_TRACKING_BASE + 0x2;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_PERIODPRECENTAGE         = VO_ADSMANAGER_EVENT_TRACKING_BASE + 0x3;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_WHOLECONTENTPRECENTAGE   = VO_ADSMANAGER_EVENT_TRACKING_BASE + 0x4;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TIMEPASSED               = VO_ADSMANAGER_EVENT_TRACKING_BASE + 0x5;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_SEGMENTSTART             = VO_ADSMANAGER_EVENT_TRACKING_BASE + 0x6;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_SEGMENTEND               = VO_ADSMANAGER_EVENT_TRACKING_BASE + 0x7;
	
	//Tracking event (0xECB11000)
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE             = 0xECB11000; 
	/**
	 * These fourteen codes, 0xECB11001 to 0xECB1100E, each have a case in handleMessage that
	 * parses a VOOSMPTrackingEventInfo and reports it with its period URL list.
	 */
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_START         = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x1; 		
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FIRST_QUARTILE   = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x2; 
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MID_POINT        = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x3; 
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_THIRD_QUARTILE   = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x4; 
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_COMPLETE         = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x5; 
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_CREATIVE_VIEW    = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x6; 
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MUTE             = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x7;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_UNMUTE           = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x8;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_PAUSE            = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0x9;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_RESUME           = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0xa;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FULLSCREEN       = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0xb;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_IMPRESSION       = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0xc;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_SKIP   		 = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0xd;
	public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_CLOSELINEAR   = VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE + 0xe;
	
	//Error (0xECBE0000)
	public static final int VO_ADSMANAGER_EVENT_ERROR_BASE                        = 0xECBE0000; 
	/**
	 * No error code has a case in handleMessage, so these reach the listener with the message as
	 * received.
	 */
	public static final int VO_ADSMANAGER_EVENT_ERROR_GEOBLOCK                    = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x1;
	public static final int VO_ADSMANAGER_EVENT_ERROR_PID_INVALID                 = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x2;
	public static final int VO_ADSMANAGER_EVENT_ERROR_PID_EXPIRED                 = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x3;
	public static final int VO_ADSMANAGER_EVENT_ERROR_PID_NOTAVALIBLE             = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x4;
	public static final int VO_ADSMANAGER_EVENT_ERROR_SMIL_DOWNLOADFAIL           = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x5;
	public static final int VO_ADSMANAGER_EVENT_ERROR_SMIL_PARSEFAIL              = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x6;
	public static final int VO_ADSMANAGER_EVENT_ERROR_VMAP_AUTHFAIL               = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x7;
	public static final int VO_ADSMANAGER_EVENT_ERROR_VMAP_DOWNLOADFAIL           = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x8;
	public static final int VO_ADSMANAGER_EVENT_ERROR_VMAP_PARSEERROR             = VO_ADSMANAGER_EVENT_ERROR_BASE + 0x9;
	
	//customer engine (0xECBF0000)
	public static final int VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_BASE 				= VO_ADSMANAGER_EVENT_BASE + 0xF0000;
	/**
	 * The base works out to 0xECB00000 + 0xF0000 = 0xECBF0000; these four codes also fall to the
	 * default case and reach the listener unchanged.
	 */
	public static final int VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_AD_EVENT_STARTED  	= VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_BASE + 0x4;
	public static final int VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_AD_PROGRESS_RECEIVED = VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_BASE + 0x3;
	
	public static final int VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_URL_RECEIVED      = VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_BASE + 0x1;
	public static final int VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_DURATION_INFO_RECEIVED = VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_BASE + 0x2;
	
	/* end of enum values */

	public VOCommonPlayer getPlayer() {
		return mPlayer;
	}

	public VOOSMPADSManager getADSMgr() {
		return mADSM;
	}

	private VOOSMPADSManager mADSM = null;
	/**
	 * Only stores the parameters; init later replaces them with its own argument.
	 */
	public void saveAdInitParam(VOOSMPAdOpenParamInner openParamInner) {
		mInitParam = openParamInner;
	}

	public VOOSMPAdOpenParamInner getAdInitParam() {
		return mInitParam;
	}
	
	/**
	 * Binds EventHandler to the constructing thread's Looper when it has one, otherwise to the
	 * main Looper, so events are handled on that thread rather than on the thread calling
	 * adsCallBack.
	 */
	public AdVOEngine(VOOSMPADSManager ads, VOCommonPlayer player) {		
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(ads, looper);
			voLog.v(TAG, "myLooper()" + looper.getThread().getId());
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(ads, looper);
			voLog.v(TAG, "getMainLooper()" + looper.getThread().getId());
		} else {
			mEventHandler = null;
		}
		mPlayer = player;
		voLog.i(TAG, "VOOSMPADSManager construct.");
		mADSM = ads;
	}
 
	/**
	 * Loads from the given path only until a load succeeds; after that the cached true is
	 * returned, so a later call with a different path loads nothing.
	 */
	private static boolean loadJNI(String path) {
		if (mJNILoaded)		
			return mJNILoaded;
		
		mJNILoaded = voLoadJNI.loadProductLib(path, LIB_NAME);
		if (mJNILoaded != true) {
			voLog.e(TAG, "Fail to load JNI library");
		}
		return mJNILoaded;
	}

	/**
	 * Creates the native instance, whose handle init reads back from pID; every other native
	 * method takes that handle as its first argument.
	 */
	private native int nativeInit(Long pID, String pSource, int nSize, int flag, 
			String advertisingID, String workingPath, String engineLibName, int copyProtectionType, String nativePlayerName,
			String vmapXMLData, String smilXMLData);
	private native int nativeOpen(long lID);
	private native int nativeClose(long lID);
	private native int nativeUninit(long lID);
	private native Object nativeGetPlaybackInfo(long lID);
	private native byte[] nativeSetActionSync(long lID, int action, int value);
	private native int nativeSetAction(long lID, int action, int value, String param);
	private native boolean nativeIsSeekable(long lID, int action);
	private native int nativeSetParam(long lID, int id, Object param);
	private native Object nativeGetParam(long lID, int id, Object param);
	private native int nativeSetPlayingTime(long lID, int action);
	private native int nativeGetTimeStamp(long lID, int nPlayingTime);
	private native Object nativeSeek(long lID, int action, long curTime);
	private native Object nativeResume(long lID, int action, long curTime);
	private native int nativeSetPlaybackInfo(long lID, long[] pInfo, String[] pAADInfo, int nSize, int nMax);
	private native int nativeInsertAdBreaks(long lID, long[] pInfo, String[] pAADInfo, int nDuration, int nMax);
	private native int nativeModifyAdBreak(long lID, long[] pInfo, String[] pAADInfo, int nMax);
	private native int nativeGetTimeOffset(long lID, int nTimePosition, boolean bIsAd, int nInsertPoint, int nPod, boolean bMiddle);
	private native int nativeGetContentDuration(long lID);
	private native Object nativeSkipPeriod(long lID, long nCurTime);
	private native int nativeSetAdContentInfo(long lID, String strTitle, String strContentTitle, String strSeriesTitle, String strFilterRating);
	/**
	 * Every message posted by adsCallBack ends up in handleMessage on the Looper chosen in the
	 * constructor.
	 */
	public class EventHandler extends Handler {
		private VOOSMPADSManager mADSManager = null;

		public EventHandler(VOOSMPADSManager ads, Looper looper) {
			super(looper);
			mADSManager = ads;
		}
		
		/**
		 * Reads from position 0 whatever the Parcel's current position, then recycles it, so
		 * callers must use only the returned object afterwards.
		 */
		private VOOSMPTrackingEventInfo parseEventInfo(Parcel p) {
			p.setDataPosition(0);
			VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
			te.parse(p);
			p.recycle();
			return te;
			
		}
		/**
		 * Works in three stages in a fixed order: refresh mInfo and push it to the tracker once,
		 * translate the event into a tracking event while rewriting msg with the parsed payload,
		 * then forward msg to the manager's listener unless the native handle is already zero.
		 */
		@Override
		public void handleMessage(Message msg) {
			
			// Reattached on every message so mInfo carries the current player even after
			// getPlaybackInfo replaces it.
			if (mInfo != null && getPlayer() != null) {
				mInfo.setPlayer(getPlayer());
			}
			// The open parameters are attached before this first push so the tracker receives
			// them; isSendInfo limits the push to once.
			if (mInfo != null && mTracking != null && isSendInfo == false) {
				voLog.v(TAG, "[TRACKING] setPlaybackInfo");
				if (mInitParam != null) {
					mInfo.setOpenParam(mInitParam);
				}
				mTracking.setPlaybackInfo(mInfo);
				isSendInfo = true;
			}
			
			// Without a tracker no payload is parsed, and msg passes on with obj still the native
			// Parcel.
			if (mTracking != null) {
				int nID = msg.what;
				int param1 = msg.arg1;
				int param2 = msg.arg2;
				Object obj = msg.obj;
				// VOOSMPTrackingEventImpl arguments by position: event type, period ID or pid,
				// elapsed time, an event value (-1 when none applies), param2 from the message or
				// -1, and an optional string array.
				VOOSMPTrackingEvent TrackEvent = null;
				switch (nID) {
				// The six content, ad and whole-content start and end events carry a
				// VOOSMPTrackingAction Parcel; param1 is replaced by its period ID so the listener
				// receives that ID in arg1.
				case VO_ADSMANAGER_EVENT_WHOLECONTENT_START:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_WHOLECONTENT_START");
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingAction ta = new VOOSMPTrackingAction();
					ta.parse(p);
					// Recycled here and replaced in obj just below, so the listener never receives
					// a recycled Parcel.
					p.recycle();
					obj = ta;
					
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_START,
										ta.getPeriodID(),
										ta.getElapsedTime(),
										(long)-1,
										(long)param2,
										null);
					mTracking.sendTrackingEvent(TrackEvent);
					param1 = ta.getPeriodID();
					voLog.v(TAG, "[TRACKING]  ta.mPeriodID = " + ta.getPeriodID() + " ta.mElapsedTime = " + ta.getElapsedTime());
					}
					break;
				case VO_ADSMANAGER_EVENT_WHOLECONTENT_END:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_WHOLECONTENT_END");
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingAction ta = new VOOSMPTrackingAction();
					ta.parse(p);
					p.recycle();
					obj = ta;
					
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_END,
										ta.getPeriodID(),
										ta.getElapsedTime(),
										(long)-1,
										(long)param2,
										null);
					mTracking.sendTrackingEvent(TrackEvent);
					param1 = ta.getPeriodID();
					voLog.v(TAG, "[TRACKING]  ta.mPeriodID = " + ta.getPeriodID() + " ta.mElapsedTime = " + ta.getElapsedTime());
					}
					break;
				// Content and ad boundaries share the PLAYBACKSTART and PLAYBACKCOMPLETE types, so
				// the events sent for a content start and an ad start differ only in the period ID
				// and elapsed time they carry.
				case VO_ADSMANAGER_EVENT_CONTENT_START:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_CONTENT_START");
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingAction ta = new VOOSMPTrackingAction();
					ta.parse(p);
					p.recycle();
					obj = ta;
					
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKSTART,
										ta.getPeriodID(),
										ta.getElapsedTime(),
										(long)-1,
										(long)param2,
										null);
					mTracking.sendTrackingEvent(TrackEvent);
					param1 = ta.getPeriodID();
					voLog.v(TAG, "[TRACKING]  ta.mPeriodID = " + ta.getPeriodID() + " ta.mElapsedTime = " + ta.getElapsedTime());
					}
					break;
				case VO_ADSMANAGER_EVENT_CONTENT_END:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_CONTENT_END");
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingAction ta = new VOOSMPTrackingAction();
					ta.parse(p);
					p.recycle();
					obj = ta;
					
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKCOMPLETE,
										ta.getPeriodID(),
										ta.getElapsedTime(),
										(long)-1,
										(long)param2,
										null);
					mTracking.sendTrackingEvent(TrackEvent);
					param1 = ta.getPeriodID();
					voLog.v(TAG, "[TRACKING]  ta.mPeriodID = " + ta.getPeriodID() + " ta.mElapsedTime = " + ta.getElapsedTime());
					}
					break;
				case VO_ADSMANAGER_EVENT_AD_START:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_AD_START");
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingAction ta = new VOOSMPTrackingAction();
					ta.parse(p);
					p.recycle();
					obj = ta;
					
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKSTART,
										ta.getPeriodID(),
										ta.getElapsedTime(),
										(long)-1,
										(long)param2,
										null);
					mTracking.sendTrackingEvent(TrackEvent);
					param1 = ta.getPeriodID();
					voLog.v(TAG, "[TRACKING]  ta.mPeriodID = " + ta.getPeriodID() + " ta.mElapsedTime = " + ta.getElapsedTime()+", param2="+param2);
					}
					break;
				case VO_ADSMANAGER_EVENT_AD_END:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_AD_END");
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingAction ta = new VOOSMPTrackingAction();
					ta.parse(p);
					p.recycle();
					obj = ta;
					
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKCOMPLETE,
										ta.getPeriodID(),
										ta.getElapsedTime(),
										(long)-1,
										(long)param2,
										null);
					mTracking.sendTrackingEvent(TrackEvent);
					param1 = ta.getPeriodID();
					voLog.v(TAG, "[TRACKING]  ta.mPeriodID = " + ta.getPeriodID() + " ta.mElapsedTime = " + ta.getElapsedTime());
					}
					break;
				// No payload to parse; -1 and zeros fill the unused positions and msg is forwarded
				// as received.
				case VO_ADSMANAGER_EVENT_OPEN_COMPLETE:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_OPEN_COMPLETE");
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_OPEN_COMPLETE,
										-1,
										(long)0,
										(long)-1,
										(long)0,
										null);
					voLog.i(TAG, "[TRACKING] event type name: "+ TrackEvent.getEventType().name());
					mTracking.sendTrackingEvent(TrackEvent);
					}
					break;
				// Logged only; no tracking event is sent and the message passes through unchanged.
				case VO_ADSMANAGER_EVENT_SKIPPABLE:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_SKIPPABLE");
					}
					break;
				// Skipped entirely when the payload is null; otherwise the parsed percentage goes
				// in the value position and elapsed time in the third.
				case VO_ADSMANAGER_EVENT_TRACKING_PERIODPRECENTAGE:{
					if (obj != null) {
						Parcel p = (Parcel)obj;
						p.setDataPosition(0);
						VOOSMPTrackingPercentage tp = new VOOSMPTrackingPercentage();
						tp.parse(p);				
						p.recycle();
						obj = tp;				
						voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_PERIODPRECENTAGE tp.mPercentage = " + tp.getPercentage() + " tp.mPeriodID = " + tp.getPeriodID() + " tp.mElapsedTime = " + tp.getElapsedTime());
						TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PERCENTAGE,
										tp.getPeriodID(),
										(long)tp.getElapsedTime(),
										(long)tp.getPercentage(),
										(long)param2,
										null);
						mTracking.sendTrackingEvent(TrackEvent);					
					}
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_WHOLECONTENTPRECENTAGE: {
					if (obj != null) {
						Parcel p = (Parcel)obj;
						p.setDataPosition(0);
						VOOSMPTrackingPercentage tp = new VOOSMPTrackingPercentage();
						tp.parse(p);
						p.recycle();
						obj = tp;			
						voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_WHOLECONTENTPRECENTAGE tp.mPercentage = " + tp.getPercentage() + " tp.mPeriodID = " + tp.getPeriodID() + " tp.mElapsedTime = " + tp.getElapsedTime());
						TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_PERCENTAGE,
										tp.getPeriodID(),
										(long)tp.getElapsedTime(),
										(long)tp.getPercentage(),
										(long)param2,
										null);
						mTracking.sendTrackingEvent(TrackEvent);						
					}
					}
					break;
				// Elapsed time is sent as 0 and the parsed passed time goes in the value position.
				case VO_ADSMANAGER_EVENT_TRACKING_TIMEPASSED:{
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TIMEPASSED");			
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingTimePassedInfoImpl ttpi = new VOOSMPTrackingTimePassedInfoImpl();
					ttpi.parse(p);
					p.recycle();
					obj = ttpi;
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_TIMEPASSED,
										ttpi.getPeriodID(),
										(long)0,
										(long)ttpi.getPassedTime(),
										(long)param2,
										null);
					mTracking.sendTrackingEvent(TrackEvent);
					voLog.v(TAG, "[TRACKING]  ta.mPeriodID = " + ttpi.getPeriodID() + " ta.mPassedTime = " + ttpi.getPassedTime());
					}
 					break;
				// Segment events go through parseEventInfo and attach the period URL list as the
				// string array.
				case VO_ADSMANAGER_EVENT_TRACKING_SEGMENTSTART:{
					Parcel p = (Parcel)obj;
					VOOSMPTrackingEventInfo te = parseEventInfo(p);
					obj = te;
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_SEGMENTSTART te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_TRACKING_TRACKINGEVENTS_SEGMENTSTART,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)param2,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_SEGMENTEND:{
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_SEGMENTEND");
					Parcel p = (Parcel)obj;
					VOOSMPTrackingEventInfo te = parseEventInfo(p);
					obj = te;
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_TRACKING_TRACKINGEVENTS_SEGMENTEND,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)param2,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);
					}
					break;
				// A null payload sends nothing. Otherwise the tracking type is chosen by the
				// action code parsed from the Parcel, not by msg.what.
				case VO_ADSMANAGER_EVENT_TRACKING_ACTION:{					
					if (obj != null) {
						Parcel p = (Parcel)obj;
						p.setDataPosition(0);
						VOOSMPTrackingAction ta = new VOOSMPTrackingAction();
						ta.parse(p);
						p.recycle();
						obj = ta;
					
						voLog.v(TAG, "[TRACKING] ta.mAction = " + ta.getAction() + " ta.mPeriodID = " + ta.getPeriodID() + " ta.mElapsedTime = " + ta.getElapsedTime());
						switch (VOOSMPADSManager.VO_OSMP_ADSMANAGER_ACTION.valueOf(ta.getAction())) {							
						case VO_ADSMANAGER_ACTION_PLAYBACKSTART:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_PLAYBACKSTART");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_ACTION_START,
											ta.getPeriodID(),
											(long)ta.getElapsedTime(),
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);				
							}
							break;
						// Logged only; no tracking event is sent for this action.
						case VO_ADSMANAGER_ACTION_PLAYBACKCOMPLETE:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_PLAYBACKCOMPLETE");
							}
							break;
						// A CLOSE action therefore reports two tracking events, CLOSE and then
						// CLICK, with the same period ID and elapsed time.
						case VO_ADSMANAGER_ACTION_CLOSE:{
							voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_CLICK");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_CLOSE,
											ta.getPeriodID(),
											(long)ta.getElapsedTime(),
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
							// falls through to the click event
						case VO_ADSMANAGER_ACTION_CLICK:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_CLICK");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_CLICK,
											ta.getPeriodID(),
											(long)ta.getElapsedTime(),
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);				
							}
							break;					
						// Marks the pause so that the next RESUME gets reported; the value
						// position carries 1.
						case VO_ADSMANAGER_ACTION_PAUSE:{
							voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_PAUSE");
							mPause = 1;						
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PAUSE,
											ta.getPeriodID(),
											(long)ta.getElapsedTime(),
											(long)1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
 							break;					
						case VO_ADSMANAGER_ACTION_RESUME:{	
							voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_RESUME");
							// A RESUME while not paused is dropped, so two resumes in a row after
							// one pause produce a single event.
							if (mPause == 1) {
								voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_RESUME , continue to play");
								mPause = 0;						
								TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_RESUME,
												ta.getPeriodID(),
												(long)ta.getElapsedTime(),
												(long)0,
												(long)param2,
												null);
								mTracking.sendTrackingEvent(TrackEvent);
							}
							}
							break;					
						// The action's extension goes as a one-element string array and mCurrPos
						// as the value; for example setDesPos(30000) followed by a seek action
						// reports 30000.
						case VO_ADSMANAGER_ACTION_SEEKS:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_SEEKS");
							String[] strArray = new String[1];
							strArray[0] = String.valueOf(ta.getExtension());
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_SEEKS,
											ta.getPeriodID(),
											(long)ta.getElapsedTime(),
											(long)mCurrPos,
											(long)param2,
											strArray);
							mTracking.sendTrackingEvent(TrackEvent);
							}
							break;					
						case VO_ADSMANAGER_ACTION_DRAGSTART:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_DRAGSTART");						
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_DRAGSTART,
											ta.getPeriodID(),
											(long)ta.getElapsedTime(),
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);												
							}
							break;					
						// Also sets mPause, so a later RESUME is reported as after a pause.
						case VO_ADSMANAGER_ACTION_FORCESTOP:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_FORCESTOP");
							mPause = 1;
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_FORCESTOP,
											ta.getPeriodID(),
											(long)ta.getElapsedTime(),
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);	
							}
							break;					
						case VO_ADSMANAGER_ACTION_DESTROY:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_DESTROY");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_DESTROY,
											ta.getPeriodID(),
											(long)ta.getElapsedTime(),
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);	
							}
							break;					
						// Fullscreen on and off share one tracking type and differ only in the
						// value, 1 for on and 0 for off; the subtitle cases below follow the same
						// pattern.
						case VO_ADSMANAGER_ACTION_FULLSCREENON:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_FULLSCREENON");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_FULLSCREEN,
											ta.getPeriodID(),
											(long)0,
											(long)1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
							break;					
						case VO_ADSMANAGER_ACTION_FULLSCREENOFF:{
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_FULLSCREENOFF");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_FULLSCREEN,
											ta.getPeriodID(),
											(long)0,
											(long)0,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
							break;					
						case VO_ADSMANAGER_ACTION_SUBTITLEON:{						
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_SUBTITLEON");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_CLOSEDCAPTION,
											ta.getPeriodID(),
											(long)0,
											(long)1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
						    break;					
						case VO_ADSMANAGER_ACTION_SUBTITLEOFF:{						
							voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_SUBTITLEOFF");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_CLOSEDCAPTION,
											ta.getPeriodID(),
											(long)0,
											(long)0,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
						    break;					
						// Buffering and seek-end events send elapsed time as 0 and no value.
						case VO_ADSMANAGER_ACTION_BUFSTART:{
							voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_BUFSTART");		
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_BUFSTART,
											ta.getPeriodID(),
											(long)0,
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
						    break;					
						case VO_ADSMANAGER_ACTION_BUFEND:{
							voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_BUFEND");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_BUFEND,
											ta.getPeriodID(),
											(long)0,
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
							break;			
						case VO_ADSMANAGER_ACTION_SEEKEND:{
							voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_SEEKEND");
							TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_SEEKEND,
											ta.getPeriodID(),
											(long)0,
											(long)-1,
											(long)param2,
											null);
							mTracking.sendTrackingEvent(TrackEvent);
							}
							break;
						default:
							break;
						}	
					}
					}
					break;					
				// The per-ad events from here on all parse a VOOSMPTrackingEventInfo and send -1
				// in the param2 position instead of the message's arg2.
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_START:{					
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_START te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_START,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FIRST_QUARTILE: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;					
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FIRST_QUARTILE te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_FIRST_QUARTILE,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MID_POINT: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MID_POINT te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_MID_POINT,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_THIRD_QUARTILE: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_THIRD_QUARTILE te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_THIRDQUARTILE,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_COMPLETE: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_COMPLETE te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_COMPLETE,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;				
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_CREATIVE_VIEW: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_CREATIVE_VIEW te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_CREATIVE_VIEW,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MUTE: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MUTE te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_MUTE,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_UNMUTE: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_UNMUTE te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_UNMUTE,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_PAUSE: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_PAUSE te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_PAUSE,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_RESUME: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_RESUME te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_RESUME,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FULLSCREEN: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FULLSCREEN te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_FULL_SCREEN,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_IMPRESSION: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_IMPRESSION te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_IMPRESSION,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_SKIP: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.i(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_SKIP te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_TRACKING_TRACKINGEVENTS_AD_SKIP,
							te.getPid(),
							(long)0,
							(long)-1,
							(long)-1,
							te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_CLOSELINEAR: {
					Parcel p = (Parcel)obj;
					p.setDataPosition(0);
					VOOSMPTrackingEventInfo te = new VOOSMPTrackingEventInfo();
					te.parse(p);
					p.recycle();
					obj = te;
					voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_CLOSELINEAR te.mPid = " + te.getPid() + " te.getPeriodUrlList = " + te.getPeriodUrlList());
					TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_TRACKING_TRACKINGEVENTS_AD_CLOSELINEAR,
										te.getPid(),
										(long)0,
										(long)-1,
										(long)-1,
										te.getPeriodUrlList());
					mTracking.sendTrackingEvent(TrackEvent);					
					}
					break;
				// Unmatched IDs, including the error and customer-engine codes, leave obj and both
				// params as received.
				default:
					break;
				}
				// Writes back the possibly rewritten arg1 and the parsed object so the listener
				// below sees the typed payload instead of the recycled Parcel.
				msg.what = nID;
				msg.arg1 = param1;
				msg.arg2 = param2;
				msg.obj = obj;
			}
			// Tracking events have already been sent above; once uninit has cleared the handle
			// only the forwarding to the listener is skipped.
			if (mNativeContext == 0) {
				voLog.w(TAG, "VOOSMPADSManager went away with unhandled events");
				return;
			}

			if (mADSManager.getOnEventListener() != null) {
				mADSManager.getOnEventListener().onAdsEvent(msg.what, msg.arg1,
						msg.arg2, msg.obj);
			}
		}
		
	}
	
	/**
	 * Posts the event and then polls up to 20 times at 5 ms, so the caller waits at most about 100
	 * ms. The loop stops as soon as no message with this ID is queued, which happens when handling
	 * starts, not when it finishes. hasMessages matches any queued message with the same ID, so an
	 * earlier one can also prolong the wait.
	 */
	private void adsCallBack(int nID, int param1, int param2, Object obj) {
		if(mEventHandler != null) {
			Message message = mEventHandler.obtainMessage(nID, param1, param2, obj);
			mEventHandler.sendMessage(message); 
			// wait briefly for the handler to consume the event
			int i = 0;
			while (mEventHandler.hasMessages(nID) && i < 20) {
				SystemClock.sleep(5);
				i++;
			}
		}
	}

	/**
	 * True from an init that yields a non-zero handle until an uninit that returns 0.
	 */
	public boolean isInitiated() {
		return mNativeContext != 0;
	}
	
	/**
	 * Stores the parameters before any check. Returns -0x7EFFFFFF for null parameters, -0x7FFFFFF1
	 * when the library cannot be loaded, and otherwise the nativeInit result.
	 */
	public int init(VOOSMPAdOpenParamInner openParamInner) {
		int ret = 0;
        mInitParam = openParamInner;

		if ( null == mInitParam )
		{
			return -0x7EFFFFFF;
		}
        
		if (loadJNI(mInitParam.getWorkingPath()) != true) {
			ret = -0x7FFFFFF1;
		} else {
			Long pID = new Long(0);
			voLog.i(TAG, "lwc test sports-AD VOEngine Init called - pID or url:"+ mInitParam.getVideoID() +", AdvertisingID:"+ mInitParam.getAdvertisingID()+
					", OnceUXURL:"+mInitParam.getStrOnceUXURL() + ", strVmapTemplateURL:"+mInitParam.getVmapTemplateURL()+ ", strSmilURL:"+
					mInitParam.getSmilURL());
			// The flag word is the open flag ORed with 0x00001000, or with 0x80001000 in debug
			// mode; a flag value of 2 becomes 0x00001002, or 0x80001002 with debug on. The video
			// ID must be non-null because its length is passed too.
			ret = nativeInit(pID, mInitParam.getVideoID(), mInitParam.getVideoID().length(), mInitParam.getFlag().getValue()|(mInitParam.isDebug() ? 0x80001000:0x00001000),
					mInitParam.getAdvertisingID(), mInitParam.getWorkingPath(), "libvoAdsManager_OSMP.so",
					mInitParam.getType().getValue(), mInitParam.getStrOnceUXURL(),
					mInitParam.getVmapTemplateURL(), mInitParam.getSmilURL()
					);
			// The setParam and setAdContentInfo calls below need this handle; if it is still zero
			// each returns -1 without effect, since nativeInit's result is not checked first.
			mNativeContext = pID.longValue();
			
			// Sent only for a non-default stream type.
			if (mInitParam.getAdStreamType() != VOOSMPType.VO_OSMP_AD_STREAM_TYPE.VO_ADS_STREAM_TYPE_DEFAULT) {
				setParam(0x1230ADD4, mInitParam.getAdStreamType().getValue());
			}
			int flags = 1;
			setParam(0x1230ADD5, flags);
			
			setAdContentInfo();
			
			// Sent last and only for a positive duration; with the URI_RAW open flag this setParam
			// id also refreshes playback info and pushes it to the tracker.
			if (mInitParam.getDuration() > 0) {
				setParam(0x1230ADD2, Long.valueOf(mInitParam.getDuration()));
			}
		}
			
		return ret;
	}

	/**
	 * Swaps in a new video ID and rebuilds the native instance from the stored parameters; init
	 * reassigns the handle even when uninit failed. Returns -0x7EFFFFFF when no parameters were
	 * ever stored.
	 */
	public int initAgain(String pSource) {
		int ret = 0;
		if ( null == mInitParam )
		{
			ret = -0x7EFFFFFF;
		} else {
		
			mInitParam.setVideoID(pSource);

			uninit();
			
			ret = init(mInitParam);
		}

		return ret;
	}
	
	/**
	 * Forwards to the ID3 receiver of mInfo when both exist and reports success either way.
	 */
	public VOOSMPType.VO_OSMP_RETURN_CODE setID3Infor(int pos, int API, Object pID3Info,
			int nID3Id) {
		if (mInfo != null && mInfo.getIID3Infor() != null) {
			mInfo.getIID3Infor().onSetID3Infor(pos, API, pID3Info);
		}

		return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}
	
	/**
	 * Needs a prior init that produced a handle; returns -1 without one.
	 */
	public int open() {
		int ret = -1;
		
		if (mNativeContext != 0) {
			voLog.i(TAG, "AD open called");
			ret = nativeOpen(mNativeContext);
		}
		return ret;
	}

	/**
	 * Drops the cached info even without a handle, so handleMessage stops attaching the player to
	 * it; the handle itself stays until uninit.
	 */
	public int close() {
		int ret = -1;
		
		mInfo = null;
		
		ret = mNativeContext == 0 ? -1 : nativeClose(mNativeContext);
		return ret;
	}
	
	/**
	 * Clears the handle only when the native call returns 0, so after a failure the wrappers keep
	 * calling into the same instance.
	 */
	public int uninit() {
		int ret = 0;
		
		if (mNativeContext == 0)
			 ret = -1;
		else {
			ret = nativeUninit(mNativeContext);
			if (0 == ret) {
				mNativeContext = 0;
			}
		}
		return ret;
	}
	
	/**
	 * Parses a fresh Parcel into mInfo and pushes it to the tracker; when the native call returns
	 * null, the previous mInfo is returned and pushed again. Returns null without a handle.
	 */
	public VOOSMPAdInfo getPlaybackInfo() {
		VOOSMPAdInfo ret = null;
		if (mNativeContext != 0) {
			Object o = nativeGetPlaybackInfo(mNativeContext);
			if (o != null) {
				Parcel p = (Parcel) o;
				p.setDataPosition(0);
				VOOSMPAdInfoImpl info = new VOOSMPAdInfoImpl();
				info.parse(p);
				p.recycle();
				mInfo = info;
			}
			
			if (mInfo != null && mTracking != null) {
				mTracking.setPlaybackInfo(mInfo);							
			}
			ret = mInfo;				
		}
		return ret;
	}
	
	public void setDesPos(long pos) {
		mCurrPos = pos;
	}
	
	/**
	 * Reports a CLICK_THROUGH event with the URL as the only string; does nothing before
	 * setTracking has supplied a tracker.
	 */
	public void setClickThrough(String pURL) {
		if (mTracking != null) {
			VOOSMPTrackingEventImpl TrackEvent = null;
			String[] strArray = new String[1];
			strArray[0] = pURL;
			voLog.v(TAG, "[TRACKING] VO_OSMP_ADS_TRACKING_EVENT_CLICK_THROUGH url = " + pURL);
			TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_CLICK_THROUGH,
					-1,
					(long)0,
					(long)-1,
					(long)-1,
					strArray); 
			mTracking.sendTrackingEvent(TrackEvent);
		}		
	}
	
	/**
	 * Replaces the tracker on every call but sends PLAYER_INITIALIZATION only on the first, with
	 * the SDK version and the size as text, for example "1280x720" for 1280 and 720. mPlayer must
	 * be set for that first call. Always returns 0.
	 */
	public int setTracking(VOOSMPAdTracking iAdet, int nWid, int nHei) {
		mTracking = iAdet;
		if (isInit == false) {
			VOOSMPTrackingEventImpl TrackEvent = null;
			TrackEvent = new VOOSMPTrackingEventImpl(VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_INITIALIZATION,
					-1,
					(long)0,
					(long)-1,
					(long)-1,
					new String[] {mPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK), String.valueOf(nWid) + "x" + String.valueOf(nHei)});	
			mTracking.sendTrackingEvent(TrackEvent);
			isInit = true;
		}
		return 0;
	}
	
	/**
	 * Returns -1 without a handle, otherwise the native value; setPlayingTime below follows the
	 * same rule.
	 */
	public int getTimeStamp(int pos) {
		int ret = -1;
		ret = mNativeContext == 0 ? -1 : nativeGetTimeStamp(mNativeContext, pos);

		return ret;
	}

	public int setPlayingTime(int pos) {
		int ret = -1;
		ret = mNativeContext == 0 ? -1 : nativeSetPlayingTime(mNativeContext, pos);

		return ret;
	}

	/**
	 * Only the SEGMENTSTART action carries the stored segment query string; every other action
	 * sends an empty string.
	 */
	public int setAction(int action, int value) {
		int ret = -1;

		if (mNativeContext == 0) {
			ret = -1;
		} else {
			
			String param = "";
			
			if (VOOSMPADSManager.VO_OSMP_ADSMANAGER_ACTION.VO_ADSMANAGER_ACTION_SEGMENTSTART.getValue() == action) {				
				param = segmentStartParam;
			}

			ret = nativeSetAction(mNativeContext, action, value, param);
		}
		return ret;
	}
	
	/**
	 * False without a handle, otherwise the native answer for the given time.
	 */
	public boolean isSeekable(int time) {
		boolean ret = false;

		ret = mNativeContext == 0 ? false : nativeIsSeekable(mNativeContext, time);
		
	    
		return ret;
	}
	
	public void setCustomerEngine(AdCustomerEngine pEng) {
		mCustomerEng = pEng;
	}

	/**
	 * Returns a parsed VOOSMPADSeekInfo, or null without a handle or native result. The getClass()
	 * comparison means only an exact AdMdialogEngine, not a subclass, replaces the content seek
	 * position with its onSeek(t) result.
	 */
	public Object seek(int flag, long t) {
		Object o = null;

		if (mNativeContext == 0) {
			o = null;
		} else {
			o = nativeSeek(mNativeContext, flag, t);
			
			if (o != null) {
				Parcel p = (Parcel) o;
				p.setDataPosition(0);
				VOOSMPADSeekInfo seekInfo = new VOOSMPADSeekInfo();
				seekInfo.parse(p);
				p.recycle();
				
				if ((mCustomerEng != null) && (mCustomerEng.getClass() == AdMdialogEngine.class)) {
					long cTime = ((AdMdialogEngine)mCustomerEng).onSeek(t);
					seekInfo.setContentSeekPos(cTime);
				}
				o = seekInfo;
			}
		}
		
		return o;					
	}
	
	/**
	 * -1 without a handle, otherwise the native content duration.
	 */
	public int getContentDuration() {
		int ret = -1;
		ret = mNativeContext == 0 ? -1 : nativeGetContentDuration(mNativeContext);
		return ret;		
	}
	
	/**
	 * Returns the native object as is, unparsed, or null without a handle.
	 */
	public Object SkipPeriod(long periodId) {
		Object o = null;
		o = mNativeContext == 0 ? null : nativeSkipPeriod(mNativeContext, periodId);
		return o;		
	}
	
	/**
	 * Sends the caption URL, content title, series title and channel name in that order; returns
	 * -1 without a handle, parameters or content info.
	 */
	public int setAdContentInfo() {
		int ret  = -1;
				
		if (mNativeContext != 0 && mInitParam != null && mInitParam.getAdContentInfo() != null) {
			ret = nativeSetAdContentInfo(mNativeContext, 
					mInitParam.getAdContentInfo().getStrCaptionURL(),
					mInitParam.getAdContentInfo().getStrContentTitle(),
					mInitParam.getAdContentInfo().getStrSeriesTitle(),
					mInitParam.getAdContentInfo().getStrChannelname());
		}
		
		return ret;
	}
	
	/**
	 * Decodes the native byte array with the platform default charset; returns null without a
	 * handle.
	 */
	public String setActionSync(int nCmd, int nParam) {
		String ret = null;
		if (mNativeContext != 0) {
			byte[] pInfo = null;
			pInfo = nativeSetActionSync(mNativeContext, nCmd, nParam);
			ret = new String(pInfo);
		}
		return ret;
	}
	
	/**
	 * Id 0x1230ADD2 is the one init uses for the duration. With the URI_RAW open flag it re-reads
	 * playback info, attaches the open parameters and pushes it to mTracking, which must already
	 * be set because it is used without a check.
	 */
	public int setParam(int id, Object param) {
		int ret = -1;
		if (mNativeContext == 0)
			 ret = -1;
		else {
			ret = nativeSetParam(mNativeContext, id, param);
			if (0x1230ADD2 == id && mInitParam != null) {
				if (mInitParam.getFlag() == VOOSMPType.VO_OSMP_AD_OPEN_FLAG.VO_ADSMANAGER_OPENFLAG_URI_RAW) {
					getPlaybackInfo();
					if (mInfo != null) {
						mInfo.setOpenParam(mInitParam);
					}
					mTracking.setPlaybackInfo(mInfo);
					voLog.i(TAG, "[TRACKING] setPlaybackInfo again");
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Without a handle returns Integer -1 rather than null, so callers must check the type before
	 * casting the result.
	 */
	public Object getParam(int id, Object param) {
		Object ret = null;
		if (mNativeContext == 0)
			 ret = Integer.valueOf(-1);
		else 
			ret = nativeGetParam(mNativeContext, id, param);
			
		return ret;
	}
	
	/**
	 * Passes the arrays and counts straight to native code; -1 without a handle.
	 */
	public int setPlaybackAdInfo (long[] pInfo, String[] pAADInfo, int nSize, int nCurrTs) {
		int ret = -1;
		if (mNativeContext == 0)
			 ret = -1;
		else 
			ret = nativeSetPlaybackInfo(mNativeContext, pInfo, pAADInfo, nSize, nCurrTs);
			
		return ret;
	}
	
	/**
	 * Sends the mode's integer value; returns null without a handle or when native code returns no
	 * Parcel.
	 */
	public VOOSMPADSeekInfo resume(VOOSMPType.VO_OSMP_AD_RESUME_MODE resumeMode, long timeStamp) {
		VOOSMPADSeekInfo retInfo = null;
		
		if (mNativeContext != 0) {
			Object o = nativeResume(mNativeContext, resumeMode.getValue(), timeStamp);
			if (o != null) {
				Parcel p = (Parcel) o;
				p.setDataPosition(0);
				retInfo = new VOOSMPADSeekInfo();
				retInfo.parse(p);
				p.recycle();
			}
		}
		return retInfo;		
	}
	
	/**
	 * Both ad-break methods pass their arrays to native code as given and return -1 without a
	 * handle.
	 */
	public int insertAdBreaks (long[] pInfo, String[] pAADInfo, int nSize, int nMax) {
		int ret = -1;
		
		if (mNativeContext == 0)
			 ret = -1;
		else 
			ret = nativeInsertAdBreaks(mNativeContext, pInfo, pAADInfo, nSize, nMax);
			
		return ret;		
	}
	
	public int modifyAdBreak (long[] pInfo, String[] pAADInfo, int nMax) {
		int ret = -1;
		
		if (mNativeContext == 0)
			 ret = -1;
		else 
			ret = nativeModifyAdBreak(mNativeContext, pInfo, pAADInfo, nMax);
			
		return ret;		
	}

	/**
	 * Returns 0, not -1, without a handle, so a zero offset is the fallback.
	 */
	public int getTimeOffset(int currTime, boolean bScaled, int midRollPos, int midRollPodCnt, boolean bInAdBreak) {
		int ret = 0;
		if (mNativeContext != 0) {
			ret = nativeGetTimeOffset(mNativeContext, currTime, bScaled, midRollPos, midRollPodCnt, bInAdBreak);
		}
		
		return ret;		
	}

	/**
	 * Builds "&key=value" pairs from the map, for example {"a b": "x y", "c": ""} gives
	 * "&a%20b=x%20y". Pair order follows HashMap iteration, which is unspecified. Always returns
	 * VO_OSMP_ERR_NONE.
	 */
	public VOOSMPType.VO_OSMP_RETURN_CODE setSegmentStartParam(HashMap<String, String> params) {
		String strNext = "";
		VOOSMPType.VO_OSMP_RETURN_CODE ret = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        if(params.entrySet() != null) 
        {
        	strNext += "";
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while (iter != null && iter.hasNext()) {
                Map.Entry<String, String> ent = iter.next();
                // Spaces become %20 in keys and values; no other characters are escaped.
                String strKey = ent.getKey().toString().replace(" ", "%20");
                String strVal = ent.getValue();
                // Entries with a null or empty value are left out entirely, key included.
                if (strVal != null && strVal.length() > 0) {
                	strVal = strVal.replace(" ", "%20");
                	strNext += "&";
                    strNext += strKey;
                    strNext += "=";
                    strNext += strVal;
                }
            }
        } 
        
        // Replaces any earlier string; an empty map yields an empty string, so setAction then
        // sends no extra parameters.
        segmentStartParam = strNext;
        
        return ret;
	}

	public VOOSMPAdTracking getAdTracking() {
		return mTracking;
	}
}
