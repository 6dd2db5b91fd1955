package tv.dalbenia.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.api.model.StreamSource;
import tv.dalbenia.android.core.secureclient.ISecureClient;
import tv.dalbenia.android.core.secureclient.SecureClientFactory;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.player.PlayerActivity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Starts PlayerActivity and hands it the stream url through local broadcasts keyed by a per-play
 * UID, going through the secure client when one exists.
 */
public class PlayerSupport {

	private static final String TAG = "PlayerSupport";

	private final Activity mActivity;
	private final ISecureClient mSecureClient;
	private long mStartTime;
	private long mOverLapTime;
	private String mVideoURL;
	private String mPlayActionUID;
	private StreamSource.Encryption mEncryption;
	private BroadcastReceiver mVideoReceiver = null;

	/**
	 * Static so that the last played entity and service type survive this instance and can be read
	 * from elsewhere.
	 */
	private static MovieEntity sCurrentMovieEntity = null;
	private static String sCurrentServiceType = null;

	public PlayerSupport(Activity activity) {
		mActivity = activity;
		mSecureClient = SecureClientFactory.newSecureClient(this);
	}

	public static void setsLastMovieEntity(MovieEntity current_movie) {
		sCurrentMovieEntity = current_movie;
	}

	public static void setLastServiceType(String currentType) {
		sCurrentServiceType = currentType;
	}

	public static MovieEntity getLastMovieEntity() {
		return sCurrentMovieEntity;
	}

	public static String getLastServiceType() {
		return sCurrentServiceType;
	}

	public void play(final MovieEntity movieEntity, final String url, final String serviceType,
	                 final StreamSource.Encryption encryption) {
		DebugLog.d(TAG, "play");
		playInternal(movieEntity, url, serviceType, encryption);
	}

	private void playInternal(final MovieEntity movieEntity, final String url, final String serviceType,
	                          final StreamSource.Encryption encryption) {

		// Encrypted content is refused on a rooted device unless the resource flag allows DRM
		// there; unencrypted or null encryption always plays.
		if (
			mSecureClient != null
			&&
			encryption != null
			&&
			encryption != StreamSource.Encryption.NONE
			&&
			!mActivity.getResources().getBoolean(R.bool.behavior_drmOnRootedDevicesEnabled)
			&&
			mSecureClient.isPhoneRooted()
			) {
				Toast.makeText(mActivity, R.string.sm_rooted_device_exception, 10000).show();
				DebugLog.d("TAG", mActivity.getString(R.string.sm_rooted_device_exception));
		} else {
			sCurrentServiceType = serviceType;
			sCurrentMovieEntity = movieEntity;
			mEncryption = encryption;
			// watchPosition is in seconds; 90 becomes a start time of 90000 ms.
			mStartTime = movieEntity.watchPosition * 1000L;
			mPlayActionUID = Long.toString(System.currentTimeMillis());
			// Live and startover streams always start at 0 and keep whatever overlap an earlier
			// play left in mOverLapTime.
			if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(serviceType) || MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(serviceType)) {
				mStartTime = 0;
			} else {
				// when we should use overlap
				final ChannelInfoService channelInfoService = SL.get(mActivity, ChannelInfoService.class);
				Channel channel = channelInfoService.getChannel(movieEntity.channelKey);

				if (channel != null) {
					mOverLapTime = channel.epgStartOverlap;
					// With no saved position the player starts at the channel's EPG overlap, so a
					// recording skips the lead-in before the programme.
					if (mStartTime == 0) {
						mStartTime = mOverLapTime;
					}
				}
			}

			// start player activity
			startPlayerActivity();

			// receive the video url handled by the secure client
			LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(mActivity);
			// Drops a receiver left by an earlier play so one secure-client callback cannot
			// trigger two url broadcasts.
			if (mVideoReceiver != null) {
				localBM.unregisterReceiver(mVideoReceiver);
				mVideoReceiver = null;
			}
			mVideoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					DebugLog.d("VIDEO WAS HANDLED BY SECURE MEDIA CLIENT");
					// The secure client reports a rewritten url here, which replaces the deproxied
					// one before it is sent to the player.
					mVideoURL = intent.getExtras().getString("fileName");
					intent.getExtras().getString("deviceId");
					// playInternalIntent sleeps and may retry for seconds, so it must stay off the
					// main thread.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							playInternalIntent(null);
							return null;
						}
					}.execute();
				}
			};
			final IntentFilter filter = new IntentFilter("SMVIDEOINFO");
			localBM.registerReceiver(mVideoReceiver, filter);

			new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The proxy lookups go over the network, so they run here and not on the UI thread.
				mVideoURL = deproxy(url);
				final boolean isEncrypted = encryption != StreamSource.Encryption.NONE;
				final boolean isLiveTv = MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(serviceType)
						|| MovieEntity.SERVICE_TYPE_LIVE_TV.equals(serviceType);
				// With no secure client the url is sent directly; otherwise the secure client
				// answers through the SMVIDEOINFO receiver.
				if (mSecureClient == null) {
										DebugLog.d(TAG, "play internal");

					playInternalIntent(null);
				} else {
					try {
										DebugLog.d(TAG, "play secure");

						mSecureClient.play(isEncrypted, !isLiveTv);
					} catch (ISecureClient.PossiblyNotSupportedException e) {
						DebugLog.e(TAG, "play secure failed: " + e.getMessage());
						final StringBuilder messageText = new StringBuilder();
						messageText.append(mActivity.getResources().getString(R.string.video_play_failed_on_this_device));
						final ServerApiService api = SL.get(mActivity, ServerApiService.class);
						final List<StbAccount> stbs = api.getStbsForRemote(getActivity());
						if ((stbs != null) && (!stbs.isEmpty())) {
							messageText.append(mActivity.getResources().getString(R.string.video_play_failed_on_this_device));
							messageText.append(" " + mActivity.getResources().getString(R.string.video_play_use_stb));
						} else {
							messageText.append(mActivity.getResources().getString(R.string.video_play_failed));
						}
						playInternalIntent(messageText.toString());
					} catch (Exception e) {
						DebugLog.e(TAG, "play secure failed: " + e.getMessage());
						playInternalIntent(null);
					}
				}
				return null;
			}
			}.execute();
		}
	}

	private void playExternal(final String url) {
		// create intent
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		// process intent
		mActivity.startActivity(intent);
	}

	private void startPlayerActivity() {
		// create intent
		Intent intentPlay = new Intent(Intent.ACTION_VIEW);
		intentPlay.setClass(mActivity, PlayerActivity.class);
		intentPlay.putExtra("playVideoUID", mPlayActionUID);
		intentPlay.putExtra("startTime", mStartTime);
		intentPlay.putExtra("overlapTime", mOverLapTime);

		intentPlay.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// process intent
		mActivity.startActivity(intentPlay);
	}

	private void playInternalIntent(final String errorMessage) {
		// create internal intent
		Intent playIntent = new Intent();
		// The action includes the UID given to PlayerActivity, so only the player started by this
		// play receives it.
		playIntent.setAction("com.mmi.VideoInfo" + mPlayActionUID);
		if (errorMessage == null) {
			DebugLog.d(TAG, "Play stream - video url: " + mVideoURL);
			DebugLog.d(TAG, "Play stream - start time: " + mStartTime);
			playIntent.putExtra("fileName", mVideoURL);
			playIntent.putExtra("deviceId", SL.get(mActivity, AppSettingsService.class).getSecureMediaId());
			playIntent.putExtra("startTime", mStartTime);
			playIntent.putExtra("overlapTime", mOverLapTime);
			playIntent.putExtra("encryption", mEncryption);
			playIntent.putExtra("showBitrate", false);
		} else {
			DebugLog.d(TAG, "Play stream - error message: " + mVideoURL);
			playIntent.putExtra("message", errorMessage);
		}

		sendBroadcast(playIntent);

		// Waits 2 s before dropping the SMVIDEOINFO receiver, leaving room for a late
		// secure-client callback.
		if (mVideoReceiver != null) {
			try {
				Thread.sleep(2000);
				LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(mActivity);
				localBM.unregisterReceiver(mVideoReceiver);
				mVideoReceiver = null;
			} catch (Exception e) {
			}
		}
	}

	private void sendBroadcast(final Intent playIntent) {
		final LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(mActivity);

    // 120 tries of 250 ms is about 30 s, plus a 2.5 s pause after the player is started again at
    // the halfway point.
    int retry = 120;
    // sendBroadcast returns false while no receiver matches, meaning the player has not registered
    // yet.
    while (!localBM.sendBroadcast(playIntent)) {
      // no receiver registered yet, wait for the player activity
      DebugLog.d("PlayerSupport.sendBroadcast() - no receiver, we will wait");

      // retry every 250ms; halfway through, start the player activity again and give it time
      try      { Thread.sleep(250); }
      catch (InterruptedException e) {}

      retry--;
      if (retry == 60) {
        startPlayerActivity();
        try      { Thread.sleep(2500); }
        catch (InterruptedException e) {}
      } else if (retry == 0) {
        // failed to send play broadcast
        DebugLog.e("FAILED TO SEND PLAY BROADCAST");
        // Gives up silently after all retries; the player then gets neither a url nor a message.
        return;
      }
    }

		DebugLog.d("PlayerSupport.sendBroadcast() - done");

	}

	/**
	 * Follows proxy redirects until a direct stream url is reached.
	 * @param origPath origin of path
	 * @return final path, or the original one after too many hops
	 */
	private String deproxy(String origPath) {
		String result = origPath;
		// Stops after 11 lookups and then returns the original url, not the last redirect found.
		int i=0;
		//we should end on m3u8 or mp4 file. If not we have to go deeper and deeper
		while( (!result.endsWith(".m3u8") ) && (!result.endsWith(".M3U8"))
			&& (!result.endsWith(".mp4")) && (!result.endsWith(".MP4")) ) {
			if(i>10){
				//something went wrong
				DebugLog.d(TAG + " - deproxy: Too many hops, returning original url.");
				return origPath;
			}
			i++;
			// deproxy runs on the play task's thread, so each hop is looked up here directly.
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(result).openConnection();
				// Redirects are not followed, so the Location header of each hop can be read and
				// checked by hand.
				connection.setInstanceFollowRedirects(false);
				String urlString = connection.getHeaderField("Location");
				if (!TextUtils.isEmpty(urlString)) {
					DebugLog.d(TAG + " - deproxy: We need to go deeper.");
					result = urlString;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// With no Location, or on any network or url error, the url stays the same, so the
			// loop keeps trying until the hop limit.
		}
		return result;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getVideoURL() {
		return mVideoURL;
	}

	public long getStartTime() {
		return mStartTime;
	}
}
