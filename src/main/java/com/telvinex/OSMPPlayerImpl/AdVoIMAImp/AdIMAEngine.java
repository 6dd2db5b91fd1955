/*
 * Connects the IMA ads SDK to the player engine so that ads from an ad tag play around the content
 * video. init builds the SDK factory, ads loader, rendering settings and listeners, and the
 * VOIMAPlayerWithAdPlayback wrapper that owns content and ad playback; it must run before setUrls,
 * which stores the ad tag and content path and sends the ads request. The loaded AdsManager's
 * events pause and resume content. Each STARTED event makes addAdBreaks fill the shared mAdPodInfo
 * and push it to the engine, the tracking object and the wrapper. LOG events with certain error
 * codes close a pod whose last ads never play.
 */
package com.telvinex.OSMPPlayerImpl.AdVoIMAImp;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.telvinex.OSMPPlayer.VOOSMPAdPodInfo;
import com.telvinex.OSMPPlayer.VOOSMPAdPodInfo.AD_POSITION_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPAdTracking;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayerImpl.AdCustomerEngine;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.telvinex.OSMPPlayerImpl.AdVoIMAImp.VOIMAPlayerWithAdPlayback.OnContentCompleteListener;
import com.telvinex.OSMPUtils.voLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AdIMAEngine extends AdCustomerEngine 
{
	private static final String TAG = "@@@AdIMAEngine";
	
	private AdDisplayContainer mAdDisplayContainer = null; 
	private AdsLoader mAdsLoader = null;
	private ImaSdkFactory mSdkFactory = null;
	private VOIMAPlayerWithAdPlayback mVideoPlayerWithAdPlayback = null;
	/**
	 * Default ad tag. setUrls overwrites it before the only request path runs, so a null or empty
	 * argument there skips the request and resumes content instead.
	 */
	private String mCurrentAdTagUrl = "http://ads.example/gampad/ads?sz=640x480&iu=/0000/sample/sample_app&impl=s&gdfp_req=1&env=vp&output=xml_vmap1&unviewed_position_start=1&correlator=%5btimestamp%5d";
	private ViewGroup mCompanionViewGroup = null; 
	/**
	 * Set true by pauseContent and RESUMED events, and false by resumeContent and PAUSED events.
	 */
	private boolean mIsAdPlaying = false;
	private AdsManager mAdsManager;
	
	/**
	 * Position of the current ad within its pod, counted only from STARTED events.
	 */
	private int mPodPos = 0;
	/**
	 * Like mPodPos, but it also counts ads reported by LOG events with error code 400 or 402, so
	 * it can reach the pod size even when ads are dropped.
	 */
	private int mReCBPodPos = 0;
	/**
	 * -2 matches neither 0 (preroll) nor -1 (postroll), so the first STARTED event after init
	 * always counts as a new pod.
	 */
	private int mOldPodIndex = -2;
	
	private	AdsRenderingSettings mRenderSettings = null;
	/**
	 * Fetched from the engine on the first STARTED event. Until then the LOG branch cannot report
	 * a pod end.
	 */
	private VOOSMPAdTracking mTracking = null;
	/**
	 * One instance, created in init and changed in place by addAdBreaks and the LOG branch.
	 * getAdPodInfo returns this same reference, so callers see later changes.
	 */
	private VOOSMPAdPodInfo mAdPodInfo = null;
	
	
	public AdIMAEngine()
	{}
	
	/**
	 * Runs on CONTENT_PAUSE_REQUESTED and hands playback to the ad player.
	 */
	private void pauseContent() 
	{
		mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
		mIsAdPlaying = true;
		voLog.i(TAG, "AdIMAEngine:pauseContent");
	}
	private void resumeContent() 
	{
		mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
		mIsAdPlaying = false;
		{
			int nValue = 1;
			// The LOADED branch sets this same parameter id to 0. Every path that resumes content,
			// including both error listeners, sets it back to 1.
			mVoEng.setParam(305180119, nValue);
		}

		voLog.i(TAG, "AdIMAEngine:resumeContent");
	}
	private void setAdTagUrl(String adTagUrl) 
	{
		mCurrentAdTagUrl = adTagUrl;
	}
	
	/**
	 * With a usable tag, this destroys any earlier manager and tells the loader the earlier
	 * content is complete. It then builds a fresh display container bound to the wrapper's ad
	 * player and UI container, and requests ads with the wrapper's progress provider. Results
	 * arrive later, in AdsLoadedListener or in the loader's error listener.
	 */
	private void requestAndPlayAds() 
    {
		if ((mCurrentAdTagUrl != null) && !mCurrentAdTagUrl.isEmpty()) 
        {
			if(mAdsManager != null)
			{
				mAdsManager.destroy();
			}
        	mAdsLoader.contentComplete();
        	
			mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
			mAdDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
			mAdDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());
			
			AdsRequest request = mSdkFactory.createAdsRequest();
			request.setAdTagUrl(mCurrentAdTagUrl);
			request.setAdDisplayContainer(mAdDisplayContainer);
			request.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());
			mAdsLoader.requestAds(request);

		} 
		else 
		{
			resumeContent();
		}
    }

	private void setContentVideo(final String videoPath, String strSubtitle)
	{
		mVideoPlayerWithAdPlayback.setContentVideoPath(videoPath, strSubtitle);
	}

	private void savePosition()
	{
		mVideoPlayerWithAdPlayback.savePosition();
	}
	
	private void restorePosition()
	{
		mVideoPlayerWithAdPlayback.restorePosition();
	}
	
	@Override
	public VO_OSMP_RETURN_CODE init(String pSource, Context contextIn) 
	{
		VO_OSMP_RETURN_CODE nRC = VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;

		// The base class runs first. The wrapper is initialised further down with the inherited
		// mPlayer and mVoEng.
		super.init(pSource, contextIn);
		
		// Create an ImaSdkSettings object to configure settings such as language.
        ImaSdkSettings imaSdkSettings = new ImaSdkSettings();
		mSdkFactory = ImaSdkFactory.getInstance();
		mAdsLoader = mSdkFactory.createAdsLoader(contextIn, imaSdkSettings);
		
		mRenderSettings = mSdkFactory.createAdsRenderingSettings();
		if(mRenderSettings != null)
		{
			// An empty UI element set asks the SDK to draw none of its own ad controls, and the
			// mime list limits ad media to MP4.
			mRenderSettings.setUiElements(new HashSet<UiElement>());
			mRenderSettings.setMimeTypes(Arrays.asList("video/mp4"));
		}
		// Reset so the first ad after a re-init starts a new pod count.
		mOldPodIndex = -2;
		
		// Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(new AdErrorListener()
   	  				{
	            	  @Override
	            	  public void onAdError(AdErrorEvent adErrorEvent) 
	            	  {
	            	    // Something went wrong with the SDK; try your best to proceed.
						voLog.i(TAG,
								"error type %s\t %s\t %s ", adErrorEvent
									.getError().getErrorCode()
									.toString(), adErrorEvent.getError()
									.getErrorType().toString(),
								adErrorEvent.getError().getMessage()); 

						// On a loader error no ads play, so content resumes. The wrapper's
						// mbUsedContendEnd is then set, the same flag addAdBreaks sets when no
						// postroll cue exists.
						resumeContent();
						if (mVideoPlayerWithAdPlayback != null)
						{
							mVideoPlayerWithAdPlayback.mbUsedContendEnd = true;
						}

	            	  }
	            	});
        mAdsLoader.addAdsLoadedListener(new AdsLoadedListener());
        
        // The wrapper is created once and reused if init is called again.
        if (mVideoPlayerWithAdPlayback == null)
		{
			mVideoPlayerWithAdPlayback = new VOIMAPlayerWithAdPlayback();
		}
		mVideoPlayerWithAdPlayback.init(mPlayer, mVoEng);
		
		mAdPodInfo = new VOOSMPAdPodInfo();
		
		mVideoPlayerWithAdPlayback.setOnContentCompleteListener(new OnContentCompleteListener()
		{

			@Override
			public void onContentComplete()
			{
				// Forwards the wrapper's end of content to the loader so the SDK can play any
				// postroll.
				mAdsLoader.contentComplete();
			}
		});
        
        
        
		return nRC;
	}

	/**
	 * open, close, setPlayingTime and uninit do no work here and report success.
	 */
	@Override
	public VO_OSMP_RETURN_CODE open() 
	{
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	@Override
	public VO_OSMP_RETURN_CODE close() 
	{
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	@Override
	public VO_OSMP_RETURN_CODE setPlayingTime(int currTime) {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	@Override
	public VO_OSMP_RETURN_CODE uninit() {
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}
	
	/**
	 * The order matters: the tag and content path must be stored before requestAndPlayAds reads
	 * the tag and builds the request.
	 */
	public VO_OSMP_RETURN_CODE setUrls(String strAdUrl, String strContUrl, String strSubtitle)
	{
		setAdTagUrl(strAdUrl);
		setContentVideo(strContUrl, strSubtitle);
		requestAndPlayAds();
		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}
	
	public long getAdsOffset(int inCur)
	{
		// Returns 0 before init has created the wrapper.
		return mVideoPlayerWithAdPlayback != null ? mVideoPlayerWithAdPlayback.getAdsOffset(inCur) : 0;
	}
	
	@Override
	public VOOSMPAdPodInfo getAdPodInfo()
	{
		return mAdPodInfo;
	}
	
	/**
     * AdsLoadedListener implementation.
     */
    private class AdsLoadedListener implements com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener 
    {
        /**
         * Stores the manager, attaches its error and event listeners, then initialises it with the
         * rendering settings from init. Ad playback starts in the LOADED branch.
         */
        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
            // events for ad playback and errors.
            mAdsManager = adsManagerLoadedEvent.getAdsManager();

            // Attach event and error event listeners.
            mAdsManager.addAdErrorListener(new AdErrorListener() {
                public void onAdError(AdErrorEvent event) 
                {
                    voLog.i("Ad Error: ", event.getError().getMessage());
                    // Manager errors resume content but, unlike loader errors, leave
                    // mbUsedContendEnd unchanged.
                    resumeContent();
                }
              });

            mAdsManager.addAdEventListener(new AdEvent.AdEventListener() 
            {
    			@Override
    			public void onAdEvent(AdEvent adEvent) 
    			{
    				// These are the suggested event types to handle. For full
    				// list of all ad event
    				// types, see the documentation for AdEvent.AdEventType.
    				voLog.i(TAG,
    						"Fire Event:  " + adEvent.getType().toString()); 

    				switch (adEvent.getType()) 
					{
    					case LOADED:
    						// AdEventType.LOADED will be fired when ads are
    						// ready to be played.
    						// AdsManager.start() begins ad playback. This
    						// method is ignored for VMAP or ad rules playlists,
    						// as the SDK will
    						// automatically start executing the playlist.
    						mAdsManager.start();

    						{
    							int nValue = 0;
    							// Pairs with resumeContent, which sets the same parameter back to
    							// 1.
    							mVoEng.setParam(
    									305180119,
    									nValue);
    						}

    						break;
    					case CONTENT_PAUSE_REQUESTED:
    						// AdEventType.CONTENT_PAUSE_REQUESTED will be fired when
    						// ads are going to be played. If AdsLoader.contentComplete() has
    						// been called, the SDK will not send this event.
    						// Pause your content here.

    						pauseContent();
    						break;
    					case CONTENT_RESUME_REQUESTED:
    						// AdEventType.CONTENT_RESUME_REQUESTED will be fired when ad
    						// playback is finished. If AdsLoader.contentComplete() has
    						// been called, the SDK will not send this event.
    						// Resume your content here.
    						resumeContent();
    						break;
    					case ALL_ADS_COMPLETED:
    						// AdEventType.ALL_ADS_COMPLETED will be fired when
    						// the last ad in the ads response
    						// finishes playing. You should NOT attempt to request
    						// additional ads when this event
    						// is fired as that will result in additional ad
    						// requests after a preloaded
    						// postroll ad has been played.

    						if (mAdsManager != null) 
    						{
    							// Nulling after destroy keeps requestAndPlayAds from destroying it
    							// again and makes later manager checks fail. The wrapper is told
    							// that all ads are done.
    							mAdsManager.destroy();
    							mAdsManager = null;
    							
    							if(mVideoPlayerWithAdPlayback != null)
								{
									mVideoPlayerWithAdPlayback.setAdsComplete(true);
								}

    							voLog.i(TAG,
    									"ALL_ADS_COMPLETED come here\n");
    						

    						}
    						break;
    					case STARTED:

    						// Both calls read the manager's current ad, so they run only once an
    						// ad has actually started.
    						print_debug();
    						addAdBreaks();
    						
    						break;
    					case SKIPPED:
    						voLog.i(TAG, "SKIPPED");
    						break;
    					case PAUSED:
    						// Tracks SDK-level pause and resume of the ad itself, separate from
    						// content pause.
    						mIsAdPlaying = false;
    						
    						break;
    					case RESUMED:
    						mIsAdPlaying = true;
    						
    						break;
    					// A LOG event with error code 400 or 402 stands for an ad of the pod that
    					// will not play. It still advances mReCBPodPos, and when that count
    					// reaches the pod size the pod is reported as ended abnormally, so
    					// tracking still sees an end for the pod. A LOG event without an
    					// errorCode entry is logged and otherwise ignored.
    					case LOG:
							Map<String, String> strMap1 = adEvent.getAdData();
							voLog.i(TAG, "strMap:" + strMap1.toString());
							String value = strMap1.get("errorCode");
							String value1 = new String("400");
							String value2 = new String("402");

							voLog.i(TAG, "value:" + value);

							// A missing errorCode gives null, and equals on a literal returns
							// false, so no exception occurs. Example: a 3-ad pod whose first ad
							// started gives mReCBPodPos 1; two LOG 400 events raise it to 2 and
							// then 3, which equals mCount, so the pod is reported ended with
							// mIsCbNormal false.
							if (value1.equals(value) || value2.equals(value)) {
								mReCBPodPos++;
								voLog.i(TAG, "mReCBPodPos:" + mReCBPodPos);
									if (mAdPodInfo != null
											&& mTracking != null
											&& mReCBPodPos == mAdPodInfo.mCount) {
										mAdPodInfo.mIsCbNormal = false;
										mAdPodInfo.mIsEnd = true;// last ad, but
																	// Not be
																	// played.
										mTracking.updateAdPodInfo(mAdPodInfo);
									voLog.i(TAG,
											"mAdPodInfo.mIsCbNormal = "
													+ mAdPodInfo.mIsCbNormal
													+ ", mAdPodInfo.mIsEnd = "
													+ mAdPodInfo.mIsEnd);
								}
							}
							break;
    					default:
							break;
						}
    				}

				
    		});
        
        	mAdsManager.init(mRenderSettings);
        }
    }   
    
    @Override
	public void onPlayerClose() 
    {
    	if(mVideoPlayerWithAdPlayback != null)
		{
			mVideoPlayerWithAdPlayback.onPlayerClose();
		}
    }
    
    @Override
	public void handleErrorCB() 
	{   	
		if(mVideoPlayerWithAdPlayback != null)
		{
			mVideoPlayerWithAdPlayback.handleErrorCB();
		}
	}
	
	@Override
	public void handlePlayCompleteCB() 
	{
		if(mVideoPlayerWithAdPlayback != null)
		{
			mVideoPlayerWithAdPlayback.handlePlayCompleteCB();
		}
	}
    

	/**
	 * Runs on each STARTED event. It checks whether a postroll cue exists, builds the pod info for
	 * the current ad, and sends it to the engine, the tracking object and the wrapper's
	 * mAdPosInfo.
	 */
	protected void addAdBreaks() 
	{
		List<Float> cues = mAdsManager.getAdCuePoints();

		// if last cue not post roll
		if (cues.isEmpty() || cues.get(cues.size() - 1) != -1) {

			// set flag means already updated post-roll
			if (mVideoPlayerWithAdPlayback != null
					&& !mVideoPlayerWithAdPlayback.mbUsedContendEnd) {
				mVideoPlayerWithAdPlayback.mbUsedContendEnd = true;

				voLog.i(TAG, "mVideoPlayerWithAdPlayback.mbUsedContendEnd:"
						+ mVideoPlayerWithAdPlayback.mbUsedContendEnd);

			}

		}

		Ad tAd = mAdsManager.getCurrentAd();
		AdPodInfo aInfo = tAd.getAdPodInfo();
		int nCounts = aInfo.getTotalAds();
		int nPos = aInfo.getAdPosition();
		int i = (int) aInfo.getMaxDuration() * 1000;
		int nPodIndex = aInfo.getPodIndex();
		assert (tAd != null && aInfo != null);

		String[] strTitlesAndIds = new String[2];

		// Pod index 0 is a preroll and -1 a postroll. Any other index counts as a midroll.
		if (nPodIndex == 0) {
			mAdPodInfo.mPosType = AD_POSITION_TYPE.AD_PRE;
		} else if (nPodIndex == -1) {
			mAdPodInfo.mPosType = AD_POSITION_TYPE.AD_POS;
		} else {
			mAdPodInfo.mPosType = AD_POSITION_TYPE.AD_MID;
		}

		mAdPodInfo.mPodIdx = nPodIndex;
		mAdPodInfo.mAdPos = nPos;
		mAdPodInfo.mCount = nCounts;

		if (tAd != null && aInfo != null) 
		{
			long[] nValues = new long[3];
			// Seconds become milliseconds after truncation: an offset of 30.5 is cast to 30,
			// giving 30000. A negative offset, as on a postroll, stores Integer.MAX_VALUE - 1 in
			// place of a position.
			if (aInfo.getTimeOffset() >= 0) {
				long nOffset = (long) aInfo.getTimeOffset() * 1000;
				nValues[0] = nOffset;
			} else {
				nValues[0] = Integer.MAX_VALUE - 1;
			}

			strTitlesAndIds[0] = tAd.getTitle();
			strTitlesAndIds[1] = tAd.getAdId();

			// Both duration slots take the wrapper's measured ad duration. The SDK's own duration
			// is only logged.
			nValues[1] = mVideoPlayerWithAdPlayback.mCurAdDuration;
			nValues[2] = mVideoPlayerWithAdPlayback.mCurAdDuration;

			long lAdDuration = (long) tAd.getDuration() * 1000;

			voLog.i(TAG,
					"from_tAd duration is %d, from_player duration = %d",
					lAdDuration, mVideoPlayerWithAdPlayback.mCurAdDuration);

			assert (mVoEng != null);

			// Example: a preroll pod of 3 ads. On the first STARTED, -2 != 0, so both counters
			// become 1 and mIsFirst is true. The next two ads raise them to 2 and 3, and on the
			// third ad nPos 3 equals nCounts 3, so mIsEnd is true.
			if (mOldPodIndex != nPodIndex) {
				mOldPodIndex = nPodIndex;
				mPodPos = 1;
				mReCBPodPos = 1;
				mAdPodInfo.mIsFirst = true;
			} else {
				mPodPos++;// same pod index: next ad in the pod
				mReCBPodPos++;
				mAdPodInfo.mIsFirst = false;
			}

			if (nPos == nCounts) {
				mAdPodInfo.mIsEnd = true;// last ad of the pod
			} else {
				mAdPodInfo.mIsEnd = false;
			}
			// A started ad ends its pod normally; only the LOG branch clears this flag.
			mAdPodInfo.mIsCbNormal = true;
			// The engine receives the offset and durations, title and id, and the ad's position in
			// its pod. The player then refreshes its playback info from them.
			mVoEng.setPlaybackAdInfo(nValues, strTitlesAndIds, 1, nPos);
			((VOCommonPlayerImpl) mVoEng.getPlayer())
					.updatePlaybackInfo();

			// The tracking object is fetched once and reused for later ads and for the LOG branch.
			if(mTracking == null)
			{
				mTracking = mVoEng.getAdTracking();
			}

			voLog
					.i(
							TAG,
							"mPodInfo = "
									+ mAdPodInfo
									+ ", nPos = "
									+ nPos
									+ ", mPodPos = "
									+ mPodPos
									+ ", mReCBPodPos = "
									+ mReCBPodPos
									+ ", mAdPodInfo.mIsCbNormal = "
									+ mAdPodInfo.mIsCbNormal
									+ ", mPodInfo.mIsFirst = "
									+ mAdPodInfo.mIsFirst
									+ ", mPodInfo.mIsEnd = "
									+ mAdPodInfo.mIsEnd
									+ ", mPodInfo.mCount = "
									+ mAdPodInfo.mCount
									+ ", mPodInfo.mPosType = "
									+ mAdPodInfo.mPosType
									+ ", mPodInfo.mPodIdx = "
									+ mAdPodInfo.mPodIdx
									+ ", mTracking = "
									+ mTracking);

			if (mTracking != null) 
			{
				mTracking.updateAdPodInfo(mAdPodInfo);
			}
			
			if (mVideoPlayerWithAdPlayback != null)
			{
				// The cast keeps both stored values, since Integer.MAX_VALUE - 1 fits in an int.
				// mIsUsedEnd is cleared for each ad that starts.
				mVideoPlayerWithAdPlayback.mAdPosInfo.mInsertPos = (int) nValues[0];
				mVideoPlayerWithAdPlayback.mAdPosInfo.mPosOfPod = mPodPos;
				mVideoPlayerWithAdPlayback.mAdPosInfo.mIsUsedEnd = false;
			}
		}

	}
    
    /**
     * Logging only: it prints each cue point with its index, then the current ad's fields and pod
     * details, and changes no state.
     */
    protected void print_debug() 
    {
		List<Float> cues = mAdsManager.getAdCuePoints();

		for (int i = 0; i < cues.size(); i++) {
			voLog.i(TAG, " index: " + i + "  position:   "
					+ String.valueOf(cues.get(i)));

		}
		Ad tAd = mAdsManager.getCurrentAd();

		voLog.i(TAG, "Here are the Ad informations");
		voLog.i(TAG, " AdId: " + tAd.getAdId() + " AdSystem: "
				+ tAd.getAdSystem() + "  ContentType: "
				+ tAd.getContentType() + "  Description: "
				+ tAd.getDescription() + " Title: " + tAd.getTitle()
				+ " TraffickingParameters: "
				+ tAd.getTraffickingParameters() + " Height :"
				+ tAd.getHeight() + " Width : " + tAd.getWidth()
				+ " Duration: " + tAd.getDuration());
		voLog.i(TAG, "Ad information end");

		if (tAd != null) 
		{
			AdPodInfo aInfo = tAd.getAdPodInfo();
			int nCounts = aInfo.getTotalAds();
			voLog.i(TAG, "AdPod information begin:");
			voLog.i(TAG, "Count :" + aInfo.getTotalAds() + "  Maxduration: " + aInfo.getMaxDuration() + " Index: " + aInfo
					.getPodIndex() + " Position: " + aInfo.getAdPosition() + "  TimeOffset :" + aInfo.getTimeOffset()
							+ " IsBumper: " + aInfo.isBumper());
		}
	}


}
