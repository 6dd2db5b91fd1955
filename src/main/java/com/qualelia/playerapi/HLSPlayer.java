/*
 * Adapts a native adaptive-streaming player engine to the BasePlayer interface and turns the
 * engine's callbacks into this package's player events. The constructor copies a capability file
 * into the app data directory and initialises the engine. play() then sets the license, DRM,
 * capability file, subtitle and bitrate options and opens the URL asynchronously. onVOEvent starts
 * playback once the open finishes, lifts the starting bitrate cap after the first chunk, maps
 * engine events to PlayerEventType events, and forwards every raw event to the VO listeners.
 * stop() destroys the engine and clears the field, so every null-checked method after it does
 * nothing or returns a default.
 */
package com.qualelia.playerapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;

import com.calbevel.DrmPointerAPI;
import com.qualelia.client.MSC2;
import com.qualelia.client.SMLog;
import com.qualelia.playerapi.SMMediaPlayer.onPlayerEventListener;
import com.qualelia.playerapi.SMMediaPlayer.onVOEventListener;
import com.qualelia.playerapi.SMMediaPlayer.onVOSyncEventListener;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPDRMInit;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HLSPlayer extends BasePlayer implements VOCommonPlayerListener{
	/**
	 * Class.toString() puts "class " before the full class name, so every log line is tagged with
	 * that whole string.
	 */
	private static final String TAG = HLSPlayer.class.toString();
	/**
	 * Static and set only while still null, so the first Context given to any HLSPlayer is kept
	 * and used by every later instance in the process.
	 */
	private static Context mCxt = null;
	private VOCommonPlayer vonMediaPlayer = null;
	/**
	 * Holds the cookie string built by setCDNCookie; it stays null until that is called, and while
	 * null no cookie header is sent.
	 */
	private String mCdnCookie = null;
	private String mDataDir;
	/**
	 * The three listener lists are filled only by the set*Listener methods and walked in insertion
	 * order when events are dispatched.
	 */
	List<onPlayerEventListener> mListeners = null;
	List<onVOEventListener> mVOEventListeners =null;
	List<onVOSyncEventListener> mVOSyncEventListeners =null;
	/**
	 * play() sets this to true and the first CHUNK_DOWNLOADOK event clears it, so the delayed
	 * bitrate task is posted once per play() call.
	 */
	private Boolean	mFirstChunk = true; //Keeps track if current chunk is first
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so construction
	 * must happen on a Looper thread, and the bitrate task later runs on that thread.
	 */
	private Handler mBitrateHandler = new Handler();
	
	// Task to lift the initial bitrate limit
	private Runnable mBitrateTask = new Runnable() {
		@Override
		public void run() {
			// Remove bitrate threshold limit
			if (vonMediaPlayer != null) {
				// A (0, 0) threshold removes the 500000 limit set in play(). The null check covers
				// a stop() that runs before the 3000 ms delay ends.
				vonMediaPlayer.setBitrateThreshold(0, 0);
			}
		}
	};

	/**
	 * The order matters here: mDataDir is resolved first, then the capability file is copied, then
	 * the native library path is computed from mDataDir, and only then is the engine initialised.
	 */
	HLSPlayer(Context cxt) {
		if (mCxt == null) {
			mCxt = cxt;
		}
		mListeners = new ArrayList<onPlayerEventListener>();
		mVOEventListeners = new ArrayList<onVOEventListener>();
		mVOSyncEventListeners = new ArrayList<onVOSyncEventListener>();

		try {
			// If the package lookup fails, the path falls back to /data/data/<package>, built from
			// the package name.
			mDataDir = mCxt.getPackageManager()
					.getPackageInfo(mCxt.getPackageName(), 0).applicationInfo.dataDir;
		} catch (NameNotFoundException e) {
			mDataDir = "/data/data/" + mCxt.getPackageName();
		}
		// play() reads this copy at mDataDir/cap.xml, so the copy has to happen before any play()
		// call. An I/O failure is only printed by copyfile.
		copyfile("cap.xml", "cap.xml", mDataDir);
		SMLog.i(TAG,"MotorolaMediaPlayer()");
		vonMediaPlayer = new VOCommonPlayerImpl();
		// getUserNativeLibPath can return mDataDir + "/lib/", so mDataDir must already be set. The
		// added "/" can leave a doubled slash at the end of that path.
		String apkPath = getUserNativeLibPath(mCxt) + "/";
		
		// init player
		VO_OSMP_PLAYER_ENGINE playerEngine = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
		VOOSMPInitParam initParam = new VOOSMPInitParam();
		initParam.setContext(mCxt);
		initParam.setLibraryPath(apkPath);
		// When init fails, no event listener is registered with the engine, so onVOEvent is never
		// called for this instance.
		VO_OSMP_RETURN_CODE nRet = vonMediaPlayer.init(playerEngine, initParam);

		if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
			SMLog.v(TAG,"MediaPlayer is created.");
			vonMediaPlayer.setOnEventListener(this);
		} else {
			SMLog.v(TAG,"MediaPlayer create error: " + nRet);
			fireEvent(PlayerEventType.EVENTTYPE_ERROR,0, 0, null);
		}
	}

	/**
	 * Needs an engine that was created by the constructor and not yet stopped, because
	 * vonMediaPlayer is used here without a null check. All settings are applied before open(),
	 * and playback itself starts later in onVOEvent.
	 */
	@Override
	void play(String contentURL, SurfaceView view) {
		SMLog.i(TAG, "Play start");
		boolean mMotoEncrypted = false;
		// When MSC_R_PORT is set to a number above 0, the DRM-library path is chosen. A value that
		// is not numeric makes Integer.parseInt throw NumberFormatException out of play().
		String mPortNo = System.getenv("MSC_R_PORT");
		if (mPortNo != null && Integer.parseInt(mPortNo) > 0) {
			mMotoEncrypted = true;
		}
		
		// Set display view
		vonMediaPlayer.setView(view);
		AssetManager asset = mCxt.getAssets();
		// The buffer is a fixed 32 KiB and is filled by a single read() call. If the asset cannot
		// be opened, the exception is printed and the same buffer is still passed to
		// setLicenseContent.
		byte[] buffer = new byte[32 * 1024];
		try {
			InputStream is = asset.open("voVidDec.dat");
			is.read(buffer);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		vonMediaPlayer.setLicenseContent(buffer);
		
		if (mMotoEncrypted) {
			int pointer = 0;
			try {
				DrmPointerAPI drmPointer = new DrmPointerAPI();
				// The value returned by the helper is narrowed to int. If the call throws, pointer
				// stays 0 and that 0 is still passed to the engine below.
				pointer = (int) drmPointer.get_DRMPointer(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Enable encrypted real-time streams using the third-party DRM library
			vonMediaPlayer.setDRMLibrary("voDRM_Moto_AES128", "voGetDRMAPI");
			// The DRM library and its entry function are named first, then the init data carries
			// the pointer as the third-party function set.
			vonMediaPlayer.setDRMInitData(
					new VOOSMPDRMInit(0L,null)
							.setThirdPartyFunctionSet(pointer));
			SMLog.v(TAG,"DRM Pointer: " + pointer);
		} else {
			// Without the port variable, the engine uses the named AES-128 adapter library instead
			// of the pointer-based DRM setup.
			vonMediaPlayer.setDRMAdapter("libvoDRMCommonAES128.so", true);
		}
		
		vonMediaPlayer.enableAudioEffect(false);
		
		String capFile = mDataDir + "/" + "cap.xml";
		// Points the engine at the copy made by the constructor's copyfile call, not at the
		// packaged asset.
		vonMediaPlayer.setDeviceCapabilityByFile(capFile);
		vonMediaPlayer.enableSubtitle(true);
		
		// Runs after every local setting above and before open(), so whatever options it sets are
		// already in place when the source opens.
		MSC2.setPlayerOptions(vonMediaPlayer);
		
		// Set flag to indicate first chunk is about to download
		mFirstChunk = true;
		
		// Initially limit the bitrate to 500Kbps until the first chunk has been downloaded
		vonMediaPlayer.setBitrateThreshold(500000, 0);
		
		// set url, flag and DRM
		VO_OSMP_SRC_FLAG eSourceFlag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC; // URL open asynchronously
		VO_OSMP_SRC_FORMAT format = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;// source type
		
		// Open format
		VOOSMPOpenParam openParam = new VOOSMPOpenParam();
		// The decoder type is a bitmask, so OR-ing the software-video and software-audio values
		// selects software decoding for both streams.
		openParam.setDecoderType(VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue() | VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue());

		// With the async flag, a success code here only means the open was accepted. The result
		// arrives later as VO_OSMP_SRC_CB_OPEN_FINISHED, where start() is called.
		VO_OSMP_RETURN_CODE nRet = vonMediaPlayer.open(contentURL,  // url
				eSourceFlag, 
				format,
				openParam   );// Open parameter					

		if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
			SMLog.v(TAG, "MediaPlayer is Opened.");
		} else {
			SMLog.v(TAG, "MediaPlayer Open error: " + nRet);
			SMLog.v(TAG, "MediaPlayer Open url: " + contentURL);
			fireEvent(PlayerEventType.EVENTTYPE_ERROR,0, 0, null);
		}
	}

	@Override
	void pause() {
		if (null != vonMediaPlayer) {
			vonMediaPlayer.pause();
			SMLog.i(TAG, "vonMediaPlayer.pause()");
		}
	}

	@Override
	void resume() {
		if (null != vonMediaPlayer) {
			vonMediaPlayer.start();
			SMLog.i(TAG, "vonMediaPlayer.resume()");
		}
	}

	/**
	 * The engine is stopped, closed and destroyed in that order, then the field is set to null.
	 * After this, the null-checked getters return 0, null, "" or false, and play() cannot be used
	 * on this instance.
	 */
	@Override
	void stop() {
		SMLog.i(TAG, "Stop");
		if (null != vonMediaPlayer) {
			vonMediaPlayer.stop();
			vonMediaPlayer.close();
			vonMediaPlayer.destroy();
			vonMediaPlayer = null;
		}
	}

	@Override
	void setDisplaySize(int width, int height) {
		if (null != vonMediaPlayer) {
			vonMediaPlayer.setViewSize(width, height);
		}
	}

	@Override
	void setDisplay(SurfaceView sv) {
		if (null != vonMediaPlayer) {
			vonMediaPlayer.setView(sv);
		}
	}

	/**
	 * Duplicates are not filtered, so a listener added twice gets every event twice.
	 */
	@Override
	void setEventListener(onPlayerEventListener listener) {
		mListeners.add(listener);
	}

	@Override
	void seekTo(long position) {
		if (null != vonMediaPlayer) {
			vonMediaPlayer.setPosition(position);
			SMLog.i(TAG, "seekTo");
		}
	}
	
	@Override
	void enableClosedCaption(boolean enableCC) { 
		if (vonMediaPlayer != null) {
			vonMediaPlayer.enableSubtitle(enableCC);
		}
	}

	@Override
	long getPosition() {
		long mPos = 0;
		if (null != vonMediaPlayer) {
			mPos = vonMediaPlayer.getPosition();
		}
		return mPos;
	}

	@Override
	long getDuration() {
		long mPos = 0;
		if (null != vonMediaPlayer) {
			mPos = vonMediaPlayer.getDuration();
		}
		return mPos;
	}
	
	@Override
	String getFrameScrubbingThumbnail(int timeStamp){
		if (null != vonMediaPlayer) {
			return vonMediaPlayer.getFrameScrubbingThumbnail(timeStamp);
		}
		return null;
	}

	/**
	 * For example, name "a", value "b", path "/", domain "d" and expire "e" give "a=b; Path=/;
	 * Domain=d; Expires=e;\r\n". The string is only stored here and is sent on each HTTP
	 * start-download event.
	 */
	@Override
	public void setCDNCookie(String name, String value, String expire,
			String path, String domain) {
		// The cookie value is not logged
		SMLog.d(TAG,"setCDNCookie : name:"+name+
				", expire:"+expire+" , path:"+path+", domain:"+domain);
		mCdnCookie = name+"="+value+"; Path="+path+"; Domain="+domain+"; Expires="+expire+";\r\n";
		
	}

	@Override
	public void queryAudioTrack() {
		
	}
	
	@Override
	public int getAudioTrackSize() {
		int rc =0;
		if (null!=vonMediaPlayer) {
			rc = vonMediaPlayer.getAudioCount();
		}
		return rc;
	}

	/**
	 * Track IDs are the same as their list indexes, so callers can pass either one to
	 * selectAudioTrack.
	 */
	@Override
	public int getAudioTrackID(int index) {
		return index;
	}

	/**
	 * Uses the value of the first property whose key is exactly "language". If there is none, it
	 * falls back to "A" plus the index, for example index 2 gives "A2". It returns "" when there
	 * is no engine.
	 */
	@Override
	public String getAudioTrackDisplay(int index) {
		if (null 
				!= vonMediaPlayer) {
			VOOSMPAssetProperty audioProp = vonMediaPlayer.getAudioProperty(index);
			String strLanguage = null;
			
			for (int i=0; i < audioProp.getPropertyCount(); i++) {
				if (audioProp.getKey(i).compareTo("language")==0) {
					strLanguage = (String)audioProp.getValue(i);
					break;
				}
			}
			if (strLanguage == null) {
				strLanguage = "A"+index;
			}
			return strLanguage;
		}
		return "";
	}
	
	/**
	 * True only when index equals the audio index of the asset the engine is playing now; with no
	 * engine it is always false.
	 */
	@Override
	public boolean getAudioTrackPlaying(int index){
		boolean playing = false;
		if (null 
				!= vonMediaPlayer) {
			VOOSMPAssetIndex assetIndex = vonMediaPlayer.getPlayingAsset();

			if (index==assetIndex.getAudioIndex()) {
				playing = true;
			}
		}
		return playing;
	}
	
	/**
	 * selectAudio only stages the choice, and commitSelection applies it.
	 */
	@Override
	public void selectAudioTrack(int track) {
		if (null!=vonMediaPlayer) {
			vonMediaPlayer.selectAudio(track);
			vonMediaPlayer.commitSelection();
		}
	}
	

	@Override
	public void queryCCTrack() {
		
	}

	@Override
	public int getCCTrackSize() {
		int rc =0;
		if (null!=vonMediaPlayer) {
			rc = vonMediaPlayer.getSubtitleCount();
		}
		return rc;
	}

	@Override
	public int getCCTrackID(int index) {
		return index;
	}

	/**
	 * Works like getAudioTrackDisplay over the subtitle properties, with "Subt" plus the index as
	 * the fallback, for example index 0 gives "Subt0".
	 */
	@Override
	public String getCCTrackDisplay(int index) {
		if (null 
				!= vonMediaPlayer) {
			VOOSMPAssetProperty subtitleProp = vonMediaPlayer.getSubtitleProperty(index);
			String strLanguage = null;
			
			for (int i=0; i < subtitleProp.getPropertyCount(); i++) {
				if (subtitleProp.getKey(i).compareTo("language")==0) {
					strLanguage = (String)subtitleProp.getValue(i);
					break;
				}
			}
			if (strLanguage == null) {
				strLanguage = "Subt"+index;
			}
			return strLanguage;
		}
		return "";
	}

	@Override
	public boolean getCCTrackPlaying(int index) {
		boolean playing = false;
		if (null 
				!= vonMediaPlayer) {
			VOOSMPAssetIndex assetIndex = vonMediaPlayer.getPlayingAsset();

			if (index==assetIndex.getSubtitleIndex()) {
				playing = true;
			}
		}
		return playing;
	}
	
	/**
	 * The subtitle choice is staged and then committed, in the same way as selectAudioTrack.
	 */
	@Override
	public void selectCCTrack(int track) {
		if (null!=vonMediaPlayer) {
			vonMediaPlayer.selectSubtitle(track);
			vonMediaPlayer.commitSelection();
		}
	}

	@Override
	public void selectClosedCaptionType(boolean vo) {
		SMLog.w(TAG,"selectClosedCaptionType has been deprecated.");
	}

	/**
	 * Copies an asset in 4096-byte chunks. If the destination already exists, FileOutputStream
	 * truncates it, so the file is overwritten each time. Any IOException is printed and then
	 * ignored. It relies on mCxt already being set.
	 */
	private static void copyfile(String filename, String desName,
			String destDir) {
		try {
			AssetManager asset = mCxt.getAssets();
			InputStream inputStream = asset.open(filename);

			File desFile = new File(destDir + "/" + desName);
			desFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(desFile);

			int readByte = 0;
			byte[] buf = new byte[4096];
			while ((readByte = inputStream.read(buf)) != -1) {
				fos.write(buf, 0, readByte);
			}
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the engine's asynchronous callbacks. Some IDs are mapped to player events, some are
	 * only logged, and after the if-chain every event, mapped or not, is passed to the VO
	 * listeners.
	 */
	@Override
	public VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2,
			Object obj) {
		
		// Within adaptive-streaming info, nParam1 gives the sub-event and nParam2 carries its
		// data. For a bitrate change, nParam2 is passed on as arg2.
		if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO) {
			if (nParam1 ==
					VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE.getValue()) {
				SMLog.v(TAG,"OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 is " + nParam2);
				fireEvent(PlayerEventType.EVENTTYPE_BITRATE_CHANGE, 0, nParam2, obj);
			}
			
			else if (nParam1 == 
					VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DOWNLOADOK.getValue()) {
				// Clear bitrate filter after first chunk is downloaded
				// and wait for 3 seconds.
				if (mFirstChunk) {
					mFirstChunk = false;
					SMLog.v(TAG,"OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DOWNLOADOK, param2 is " + nParam2);
					// The cap is lifted 3000 ms after the first chunk of each play(). Later chunks
					// only fire DOWNLOADOK.
					mBitrateHandler.postDelayed(mBitrateTask, 3000);
				}
				fireEvent(PlayerEventType.EVENTTYPE_DOWNLOADOK, 0, 0, obj);
			}
		
			else if (nParam1 == 
					VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE.getValue()) {
				// arg1 is 103 for audio only, 104 for video only and 105 for audio and video. Any
				// other nParam2 value fires no event.
				if (nParam2 == 
						VO_OSMP_AVAILABLE_TRACK_TYPE.VO_OSMP_AVAILABLE_PUREAUDIO.getValue()) {
					SMLog.v(TAG,"OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREAUDIO");
					fireEvent(PlayerEventType.EVENTTYPE_MEDIATYPE_CHANGED, 103, nParam2, obj);
				}
				else if (nParam2 == 
						VO_OSMP_AVAILABLE_TRACK_TYPE.VO_OSMP_AVAILABLE_PUREVIDEO.getValue()) {
					SMLog.v(TAG,"OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREVIDEO");
					fireEvent(PlayerEventType.EVENTTYPE_MEDIATYPE_CHANGED, 104, nParam2, obj);
				}
				else if (nParam2 == 
						VO_OSMP_AVAILABLE_TRACK_TYPE.VO_OSMP_AVAILABLE_AUDIOVIDEO.getValue()) {
					SMLog.v(TAG,"OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_AUDIOVIDEO");
					fireEvent(PlayerEventType.EVENTTYPE_MEDIATYPE_CHANGED, 105, nParam2, obj);
				}
			}
		}
		
		else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR) {
			SMLog.v(TAG, "OnEvent VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR");
			// Engine errors use arg1 1, unlike the open and start failures, which fire with arg1
			// 0.
			fireEvent(PlayerEventType.EVENTTYPE_ERROR, 1, 0, obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE) {
			SMLog.v(TAG, "VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE");
			fireEvent(PlayerEventType.EVENTTYPE_COMPLETION, 0, 0, obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE) {
			SMLog.v(TAG, "VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE");

			fireEvent(PlayerEventType.EVENTTYPE_SEEKCOMPLETE, 0, 0, obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_SIZE_CHANGED) {
			SMLog.v(TAG, "VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_SIZE_CHANGED");
			fireEvent(PlayerEventType.EVENTTYPE_VIDEOSIZECHANGED, nParam1, nParam2,
					obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_ASPECT_RATIO) {
			SMLog.v(TAG, "VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_ASPECT_RATIO");
			fireEvent(PlayerEventType.EVENTTYPE_VIDEOASPECTRATIO, nParam1, nParam2,
					obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START) {
			SMLog.v(TAG,
					"Event VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START");
			fireEvent(PlayerEventType.EVENTTYPE_VIDEORENDERSTART, nParam1, nParam2, obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER) {
			SMLog.v(TAG,
					"Event VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER");
			fireEvent(PlayerEventType.EVENTTYPE_VIDEOSTOPBUFF, nParam1, nParam2,
					obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER) {
			SMLog.v(TAG,
					"Event VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER");
			fireEvent(PlayerEventType.EVENTTYPE_VIDEOSTARTBUFF, nParam1, nParam2,
					obj);
		}else if ((nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_FAIL)
				|| (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DOWNLOAD_FAIL)
				|| (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR)
				|| (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_REJECTED)
				|| (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_NOT_SECURE)
				|| (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL)
				|| (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL)
				|| (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_FAIL)) {
			// Source, connection, license or DRM error
			SMLog.v(TAG, "OnEvent Error, nID is "+nID);
			fireEvent(PlayerEventType.EVENTTYPE_ERROR,
					nID.getValue(), 0, obj);
		}  else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_FAIL) {
			SMLog.v(TAG, "OnEvent Error, VO_OSMP_SRC_CB_DRM_FAIL");
			fireEvent(PlayerEventType.EVENTTYPE_ERROR,
					1001, nParam1, obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_BA_HAPPENED) {
			// These recovery and bitrate-adaptation notices are only logged; listeners on the VO
			// event list still receive them through the forwarding loop.
			SMLog.v(TAG, "OnEvent VOOSMP_SRC_CB_BA_Happened, param is "+nParam1);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER) {
			SMLog.v(TAG, "OnEvent VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER, param is "+nParam1);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS) {
			SMLog.v(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Recover_Success, param is "+nParam1);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED) {
			SMLog.v(TAG, "OnEvent VO_OSMP_SRC_CB_OPEN_FINISHED, param is "+nParam1);
			
			// nParam1 holds the open result as a raw int, so it is compared with the numeric value
			// of ERR_NONE.
			if (nParam1 == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
				// Open successful
				SMLog.v(TAG, "MediaPlayer is opened async.");
				// This call is what actually starts playback after an async open. OPENFINISHED is
				// fired only if start() also succeeds; otherwise an error event goes out.
				VO_OSMP_RETURN_CODE nRet = vonMediaPlayer.start();
				if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
					SMLog.v(TAG, "MediaPlayer is running.");
					// Start playback
					fireEvent(PlayerEventType.EVENTTYPE_OPENFINISHED, nParam1, 0, null);
				} else {
					SMLog.v(TAG, "MediaPlayer run error: " + nRet);
					fireEvent(PlayerEventType.EVENTTYPE_ERROR,0, 0, null);
				}
			} else { // Open Failed
				SMLog.v(TAG,"MediaPlayer open error.");
				fireEvent(PlayerEventType.EVENTTYPE_ERROR,0, 0, null);
			}
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR) {
			// Each adaptive-streaming error sub-type is only logged here, with no player event
			// fired.
			SMLog.v(TAG, "VOOSMP_SRC_CB_Adaptive_Streaming_Error arrive , " + nParam1);
			if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL.getValue()) {
				SMLog.v(TAG, "VOOSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL");
			} else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED.getValue()) {
				SMLog.v(TAG,"VOOSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED");
			} else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED.getValue()) {
				SMLog.v(TAG,"VOOSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED");
			} else if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.getValue()) {
				SMLog.v(TAG,"VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL");
			}
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD) {
			SMLog.v(TAG,"VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD");
			// The stored cookie string is set as a "Set-Cookie" header each time an HTTP download
			// starts, and only once setCDNCookie has been called.
			if (mCdnCookie!=null) {
				String name = "Set-Cookie";
				String value = mCdnCookie;
				SMLog.v(TAG,"CDN Cookie header set");
				if (vonMediaPlayer!=null) {
					vonMediaPlayer.setHTTPHeader(name, value);
				}
			}
			fireEvent(PlayerEventType.EVENTTYPE_SM_HTTP_START_DOWNLOAD, 0, 0, obj);
		} else if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL) {
			SMLog.i(TAG, "onRequest VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL");
			fireEvent(PlayerEventType.EVENTTYPE_HTTP_DOWNLOAD_FAILED, 0, 0, obj);
		} 
		
		// Forward the event to the application layer
		for (onVOEventListener listener : mVOEventListeners) {
			if (null != listener) {
				listener.onVOEvent(nID, nParam1, nParam2, obj);
			}
		}
		
		// Every path returns null, whichever branch ran.
		return null;
	}

	@Override
	public VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID,
			int nParam1, int nParam2, Object obj) {
		
		// Forward the sync event to the application layer
		for (onVOSyncEventListener listener : mVOSyncEventListeners) {
			if (null != listener) {
				listener.onVOSyncEvent(nID, nParam1, nParam2, obj);
			}
		}
		return null;
	}

	/**
	 * Calls listeners one after another, in the order they were added, on the thread that called
	 * fireEvent, and skips null entries.
	 */
	private void fireEvent(int mEventID, int arg1, int arg2, Object arg3) {
		for (onPlayerEventListener listener : mListeners) {
			if (null != listener) {
				listener.onPlayerEvent(mEventID, arg1, arg2, arg3);
			}
		}
	}
	
	/**
	 * The width and height arguments are not passed on; the engine is always set to automatic
	 * aspect ratio.
	 */
	@Override
	void updateVideoAspectRatio(int Width, int Height) { 
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setVideoAspectRatio(VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO);
		}
	}
	
	@Override
	void notifySurfaceChanged() {
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSurfaceChangeFinished();
		}
	}
	
	@Override
	Object getClosedCaptionSettings() { 
		SMLog.w(TAG,"getClosedCaptionSettings has been deprecated.");
		return null;
	}
	
	/**
	 * Chooses the directory the engine loads native libraries from. A system app that has not been
	 * updated uses mDataDir/lib/. Other apps use dataDir/lib below API 10 and nativeLibraryDir
	 * from API 10 on. If the package lookup fails, /data/data/<package>/lib is used.
	 */
	private String getUserNativeLibPath(Context context) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		String path = context.getPackageName();
		String userPath = "/data/data/" + path + "/" + "lib";
		
		try {
			PackageInfo pi;
			pi = pm.getPackageInfo(path, 0);
			ai = pi.applicationInfo;
			// Both flags are checked, so a system app that has received an update takes the
			// regular branch instead.
			if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
				userPath = mDataDir +"/lib/";
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
					userPath = ai.dataDir + "/lib";
				} else {
					userPath = ai.nativeLibraryDir;
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return userPath;
	}
	
	/**
	 * Returns the engine itself, or null before a successful construction finishes or after
	 * stop().
	 */
	@Override
	Object getPlayer() { 
		return vonMediaPlayer;
	}

	@Override
	void setVOEventListener(onVOEventListener listener) { 
		mVOEventListeners.add(listener);
	}

	@Override
	void setVOSyncEventListener(onVOSyncEventListener listener) { 
		mVOSyncEventListeners.add(listener);
	}

	@Override
	void setSubtitleFontName(String name) {
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleFontName(name);
		}
	}

	@Override
	void setSubtitleFontColor(int color) { 
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleFontColor(color);
		}
	}

	/**
	 * The float scale is multiplied by 100 and truncated toward zero, so 1.5f gives 150 and 0.333f
	 * gives 33.
	 */
	@Override
	void setSubtitleFontSize(float size) {
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleFontSizeScale((int)(size*100));
		}
	}

	@Override
	void setSubtitleFontSizeScale(int scale) { 
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleFontSizeScale(scale);
		}
	}

	@Override
	void setSubtitleFontOpacity(int opacity) { 
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleFontOpacity(opacity);
		}
	}

	@Override
	void setSubtitleFontEdgeType(int type) { 
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleFontEdgeType(type);
		}
	}

	@Override
	void setSubtitleBackgroundColor(int color) {
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleFontBackgroundColor(color);
		}
	}

	@Override
	void setSubtitleBackgroundOpacity(int opacity) { 
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleFontBackgroundOpacity(opacity);
		}
	}

	@Override
	void setSubtitleWindowColor(int color) { 
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleWindowBackgroundColor(color);
		}
	}

	@Override
	void setSubtitleWindowOpacity(int opacity) {
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleWindowBackgroundOpacity(opacity);
		}
	}
	
	@Override
	void setSubtitleTypeface(Typeface typeface) {
		if (vonMediaPlayer != null) {
			vonMediaPlayer.setSubtitleTypeface(typeface);
		}
	}

	/**
	 * Like getPosition, these return 0 when no engine exists, so a 0 can mean either a stopped
	 * player or a real bound of 0.
	 */
	@Override
	long getMinPosition() {
		long mPos = 0;
		if (null != vonMediaPlayer) {
			mPos = vonMediaPlayer.getMinPosition();
		}
		return mPos;
	}

	@Override
	long getMaxPosition() {
		long mPos = 0;
		if (null != vonMediaPlayer) {
			mPos = vonMediaPlayer.getMaxPosition();
		}
		return mPos;
	}

	@Override
	void setPresentationDelay(int delay) {
		if (null != vonMediaPlayer) {
			vonMediaPlayer.setPresentationDelay(delay);
		}
	}

}
