package tv.dalbenia.android.services;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.integralblue.httpresponsecache.HttpResponseCache;

import cool.graph.cuid.Cuid;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.http.compat.CookieManager;
import eu.inmite.android.fw.http.compat.CookieStoreImpl;
import eu.inmite.android.fw.http.compat.HttpCookie;
import eu.inmite.android.utils.IO;
import eu.inmite.android.utils.UIUtils;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.NotConfiguredExpcetion;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.MyRecordingStorageInfo;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.api.model.WelcomeObject;
import tv.dalbenia.android.core.Application;

public class ServerApiService {


	public static final String COOKIE_NAME = "access_token";

	private static final String PATH_CONFIGURATION = "sws/server/settings/configuration.json";
	private static final String PATH_CHANNELS = "sws/server/tv/channels.json";
	private static final String PATH_STREAM = "sws/server/streaming/uris.json";
	private static final String PATH_TV_FOR_CHANNEL = "sws/server/tv/channel-programs.json";
	private static final String PATH_RECENTLY_WATCHED = "sws/subscription/content/get-visited.json";
	private static final String PATH_REMOVE_RECENTLY_WATCHED = "sws/subscription/content/delete-visited.json";
	private static final String PATH_ADD_VISITED = "sws/subscription/content/add-visited.json";
	private static final String PATH_IRDETO_SESSION = "sws/subscription/irdeto/session.json";
	private static final String PATH_MY_MOVIES_HISTORY = "sws/subscription/vod/purchased-entities-history.json";
	private static final String PATH_MY_MOVIES = "sws/subscription/vod/purchased-entities.json";
	private static final String PATH_SEARCH = "sws/subscription/search/search.json";
	private static final String PATH_BROADCASTED_PROGRAMS = "sws/server/tv/channels-program.json";
	private static final String PATH_CHANNELS_FAVORITES = "sws/subscription/settings/get-user-pref.json?name=dalbenia.userChannelLists";
	private static final String PATH_CHANNELS_CONFIGURATION = "sws/subscription/settings/set-subscription-channels.json";
	private static final String PATH_USER_CHANNEL_NUMBERS = "sws/subscription/settings/get-user-pref.json?name=dalbenia.channelListUserChannelNumbers";
	private static final String PATH_USER_CHANNEL_NUMBERS_SAVE = "sws/subscription/settings/set-user-pref.json?name=dalbenia.channelListUserChannelNumbers&share=false";
	private static final String PATH_USER_CHANNEL_LIST_IMPORTED = "sws/subscription/settings/get-user-pref.json?name=dalbenia.userChannelListImported";
	private static final String PATH_USER_CHANNEL_LIST_IMPORTED_SAVE =
			"sws/subscription/settings/set-user-pref.json?name=dalbenia.userChannelListImported&share=false";
	private static final String PATH_MY_RECORDINGS_SPACE = "sws/subscription/vod/pvr-time-used.json";
	private static final String PATH_MY_RECORDINGS = "sws/subscription/vod/pvr-programs.json";
	private static final String PATH_RECENTLY_VISITED = "sws/subscription/settings/get-user-pref.json?name=recentlyVisitedEntities";
	private static final String PATH_RECENTLY_VISITED_SAVE = "sws/subscription/settings/set-user-pref.json?name=recentlyVisitedEntities&share=true";
	private static final String PATH_REMINDERS = "sws/subscription/settings/get-user-pref.json?name=reminders";
	private static final String PATH_REMINDERS_SAVE = "sws/subscription/settings/set-user-pref.json?name=reminders&share=true";
	private static final String PATH_BOOKMARKS = "sws/subscription/settings/get-user-pref.json?name=bookmarks";
	private static final String PATH_BOOKMARKS_SAVE = "sws/subscription/settings/set-user-pref.json?name=bookmarks&share=true";
	private static final String PATH_PVR_PATTERNS = "sws/subscription/vod/pvr-patterns.json";
	private static final String PATH_RECORDING_ADD = "sws/subscription/vod/pvr-add-program.json";
	private static final String PATH_RECORDING_SERIES_ADD = "sws/subscription/vod/pvr-add-simple-pattern.json";
	private static final String PATH_RECORDING_REMOVE = "sws/subscription/vod/pvr-remove-program.json";
	private static final String PATH_RECORDING_SERIES_REMOVE = "sws/subscription/vod/pvr-remove-pattern.json";
	private static final String PATH_ENTITY_CHAPTERS = "sws/server/vod/entity-chapters.json";
	private static final String PATH_SAVE_VIDEO_POSITION_VOD = "sws/subscription/vod/entity-save-position.json";
	private static final String PATH_SAVE_VIDEO_POSITION_PVR = "sws/subscription/vod/pvr-save-position.json";
	private static final String PATH_DETAIL_PVR = "sws/subscription/vod/pvr-program-detail.json";
	private static final String PATH_DETAIL_VOD = "sws/server/vod/entity-detail.json";
	private static final String PATH_DETAIL_EPG = "sws/server/tv/epg-detail.json";
	private static final String PATH_GENRES = "sws/server/vod/genre-entries.json";
	private static final String PATH_SECTION_CONFIGURATION = "sws/server/settings/mobile-features-configuration-v35.json";
	private static final String PATH_IDENTITIES = "sws/subscription/settings/identities.json";
	private static final String PATH_SET_DEVICE_NAME = "sws/subscription/settings/set-device-name.json";
	private static final String PATH_LOGIN = "sws/authentication_username.json";
	private static final String PATH_PAIRED_DEVICES = "sws/subscription/settings/paired-devices.json";
	private static final String PATH_REMOVE_DEVICE = "sws/subscription/settings/remove-device.json";
	private static final String PATH_RATE_ENTITY = "sws/subscription/vod/rate-entity.json";
	private static final String PATH_SUBSRIPTION_CONFIGURATION = "sws/subscription/settings/subscription-configuration.json";
	private static final String PATH_SWS_CONFIGURATION = "sws/subscription/settings/sws-configuration.json";
	private static final String PATH_PARENTAL_CHANGE_PIN = "sws/subscription/settings/parental-pin-change.json";
	private static final String PATH_PURCHASE_CHANGE_PIN = "sws/subscription/settings/purchase-pin-change.json";
	private static final String PATH_PARENTAL_AUDIENCE = "sws/subscription/settings/set-parental-pin-control.json";
	private static final String PATH_PARENTAL_LOCK_PVR = "sws/subscription/vod/pvr-lock-program.json";
	private static final String PATH_PARENTAL_PIN_REQUIREMENTS = "/sws/subscription/settings/parental-pin-requirements.json";
	private static final String PATH_PARENTAL_PIN_HASH = "sws/subscription/settings/parental-pin-hash.json";
	private static final String PATH_WELCOME_SCREEN = "sws/subscription/welcome-screen.json";
	private static final String PATH_SUBSCRIPTION_CHANNELS = "/sws/subscription/settings/subscription-channels.json";
	private static final String PATH_PVR_CHANGE_PATTERN_STATE = "/sws/subscription/vod/pvr-change-pattern-state.json";
	private static final String PATH_STREAM_AUTOBUY = "sws/subscription/vod/entity-start-player.json";
	private static final String PATH_PURCHASE_ENTITY = "sws/subscription/vod/purchase-entity.json";
	public static final int ID_EMPTY_BLOCK = -1;

	public static final int EPG_HOURS = 33;
	public static final int EPG_START_HOUR = 22;
	public static final int EPG_START_HOUR_OFFSET = 2;
	public static final int EPG_END_HOUR = 6;
	public static final int EPG_END_PADDING = 1;
	public static final int EPG_END_HOUR_OFFSET = 3;
	public static final int PROGRAM_END_OVER = 60*60*1000;
	public static final int PROGRAM_ONE_DAY_IN_IMS = 24*60*60*1000;
	public static final long SEARCH_ONLY_NEW_BACK_TIMESTAMP = 365l*24*60*60*1000;

	public static final int EPG_TRAILER_CHANNEL_INTERVAL = 2;
	public static final int ID_TRAILER_CHANNEL = -4;

	public static final int EPG_NO_PROGRAM_FOR_CHANNEL_INTERVAL = 2;
	public static final int ID_NO_PROGRAM_FOR_CHANNEL = -3;

	public static final int ID_INITIAL_EMPTY_BLOCK = -2;

	public static final String[] STREAM_PROTOCOLS_NOT_SUPPORTED = new String[]{"DASH"};
	public static final int ID_LOCKED_CHANNEL = -5;

	public class STBs {
		List<StbAccount> stbs = new ArrayList<>();

		public void setStbs(List<StbAccount> stbs) {
			this.stbs = stbs;
		}

		public List<StbAccount> getStbsForRemote(Context context) {
			return SL.get(context, SectionsConfigService.class).isFeatureEnabled("feature.remote_control") ? stbs : new ArrayList<StbAccount>();
		}

		public List<StbAccount> getStbsForEdit() {
			return stbs;
		}
	}

	private String mImageSize = "";

	private STBs mSTBs = new STBs();

	private static final int ERROR_APPLICATION_INCOMPATIBLE_VERSION = 480;
	private static final int ERROR_SUBSCRIPTION_TIMESHIFT_LIMIT_EXCEEDED = 464;

	private String mApiUrlSecured = "";
	private String mApiUrl = "";

	private String subscriptionTimeshiftDate = "";

	private String mCookie;
	private boolean mForcedChannelListUpdate;
	private boolean tokenAlreadyRefreshing = false;

	private MyRecordingStorageInfo mMyRecordingsStorageInfo;
	private ChannelListsNumbers mFavoriteChannelsGroups = null;

	private final Context mContext;
	private final CookieStoreImpl mCookies;
	private Cuid mCuid;


	public static final String OAUTH_REDIRECT_URL = "nangutv://oauth";


	/** currently used object mapper */
	public static ObjectMapper mapper = new ObjectMapper();

	static {
		// make our JsonDeserialisation working with server's returned JSON
		ServerApiService.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		SimpleHTTP.setFollowRedirects(true);
		// use cached data if the connection fails
		SimpleHTTP.setAutoUseCachedDataIfConnectionFail(true);
	}

	public void clearCookie() {
		mCookie = null;
		mCookies.removeAll();
	}

	public void updateCookie() throws ApiException {
		final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
		mCookie = s.getAccessToken();
		String apiUrl;

		try {
			apiUrl = getApiUrl();
		} catch (Exception e) {
			return;
		}

		if (mCookie != null) {
			{
				URI domain = URI.create(apiUrl);
				HttpCookie cookieObj = new HttpCookie(COOKIE_NAME, mCookie);
				cookieObj.setMaxAge(24 * 3600 - 1); // one second short of 24 hours
				cookieObj.setPath("/");
				cookieObj.setDomain(domain.getHost());
				cookieObj.setSecure(false);
				cookieObj.setVersion(0);
				mCookies.add(domain, cookieObj);

				DebugLog.d("ServerApiService init cookie " + COOKIE_NAME + ", domain: " + domain.getHost());
			}

			{
				String androidID = Application.getDeviceID(mContext);
				URI domain = URI.create(apiUrl);
				HttpCookie cookieObj = new HttpCookie("deviceId", androidID);
				cookieObj.setMaxAge(24 * 3600 - 1); // one second short of 24 hours
				cookieObj.setPath("/");
				cookieObj.setDomain(domain.getHost());
				cookieObj.setSecure(false);
				cookieObj.setVersion(0);
				mCookies.add(domain, cookieObj);

				DebugLog.d("ServerApiService init cookie " + "deviceId" + "=" + androidID);
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	public ServerApiService(Context context) {
		this.mContext = context;

		final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
		final ConfigService config = SL.get(mContext, ConfigService.class);

		if (!TextUtils.isEmpty(s.getApiHttpsUrl()))
			mApiUrlSecured = s.getApiHttpsUrl();

		if (!TextUtils.isEmpty(s.getApiHttpUrl())) {
			mApiUrl = s.getApiHttpUrl();
			ImageLoaderService.setImageDomainUrl(mApiUrl);
		}

		DebugLog.d("ServerApiService init: X-DalbeniaTv-Device-Name = "+ Build.MODEL);
		DebugLog.d("ServerApiService init: access_token set = " + (SL.get(context, AppSettingsService.class).getAccessToken() != null));

		mCookies = new CookieStoreImpl();
		CookieManager cm = new CookieManager(mCookies, null /*we ignore ACCEPT_ALL policy anyway stores cookie to mCookies*/);
		SimpleHTTP.setCookieHandler(cm); // need to do it via the manager to fix optimized storage

		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-App-Version", "Android#" + Application.getAppVersionName());
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-Name", Build.MODEL);
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Platform-Id", config.getPlatformId());

		final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-density", "" + dm.densityDpi);
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-size", UIUtils.getScreenSizeAsString(mContext));

		mCuid = new Cuid(mContext);
		SimpleHTTP.setDefaultCuidHeader("X-DalbeniaTv-TransactionID", mCuid);

		switch (dm.densityDpi) {
			case DisplayMetrics.DENSITY_LOW: // 0.75; 120
			case DisplayMetrics.DENSITY_MEDIUM: // 1; 160
				mImageSize = "SMALL";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
				mImageSize = "LARGE";
				break;

			default:
				// just set to medium for any case
				mImageSize = "MEDIUM";
		}

		// on large screens force the image size to L
		if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4){
			mImageSize = "LARGE";
		}

		if (UIUtils.isTabletAndHasHoneycomb(mContext)) {
			mImageSize = "LARGE";
		}

		// init HTTP cache, from Android 4.0 or custom library
		final File httpCacheDir = new File(mContext.getCacheDir(), "httpCache");
		try {
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("install", File.class, long.class)
				.invoke(null, httpCacheDir, 1024L * 1024L * 16L);
		} catch (Exception e) {
			DebugLog.wtf("android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.");
			try {
				HttpResponseCache.install(httpCacheDir, 1024L * 1024L * 16L);
			} catch (Exception e2) {
				// something went wrong
				DebugLog.wtf("HTTPCache init failed", e2);
			}
		}
	}

	public static ObjectMapper getJSONMapper() {
		return mapper;
	}

	private synchronized void reLogin() throws ApiException {
		refreshAccessToken();
	}

	public List<WelcomeObject> getWelComeScreen() throws ApiException {

		final ApiExecutor<List<WelcomeObject>> e = new ApiExecutor<List<WelcomeObject>>() {
			SimpleHTTP.HttpResult executiveCode() throws ApiException {
				Uri.Builder uri = Uri.parse(getApiUrl() + "/" + PATH_WELCOME_SCREEN).buildUpon();
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);

				// if the tariff is not set throw not configured exception
				if (s.getTariff()==null || s.getTariff().isEmpty()){
					throw new NotConfiguredExpcetion();
				}

				if(s.isParentalLockLocked()){
					addParameterIfNotNull(uri, "audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				uri.appendQueryParameter("imageSize", mImageSize);

				addParameterIfNotNull(uri,"isp", s.getISP());
				addParameterIfNotNull(uri,"language", Locale.getDefault().getISO3Language());
				addParameterIfNotNull(uri,"tariff", s.getTariff());

				SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

				DebugLog.d("ServerAPI.loadWelComeScreen() - result code " + result.getResponseCode());

				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<List<WelcomeObject>>() {});
						result.close();
						if (null == resultObject) {
							resultObject = new LinkedList<>();
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getWelComeScreen() failed", e);
						throw new ServerError("ServerApi.getWelComeScreen() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getWelComeScreen() failed", e);
						throw new ConnectionFailedException("ServerApi.getWelComeScreen() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};

		return e.execute();
	}

	private void addParameterIfNotNull(Uri.Builder uri, String parameterName, String parameterValue){
		if(parameterValue != null){
			uri.appendQueryParameter(parameterName, parameterValue);
		}
	}

	/**
	 * Finds the migration status from the config name the server returns
	 * and compares it with the config names from the string resources.
	 * @throws ApiException
	 */
	public void checkMigrationConfig() throws ApiException {
		final int configUrlId = mContext.getResources().getIdentifier("oauth_migration_uri", "string", mContext.getPackageName());
		final int configNameId = mContext.getResources().getIdentifier("config_name", "string", mContext.getPackageName());
		final int migrationConfigNameId = mContext.getResources().getIdentifier("migration_config_name", "string", mContext.getPackageName());

		if (configUrlId > 0) {
			ApiExecutor<Void> ae = new ApiExecutor<Void>() {
				SimpleHTTP.HttpResult executiveCode() throws ApiException {

					SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(mContext.getResources().getString(configUrlId));

					if (result.isOK() && !result.isFromCache()) {
						try {
							JsonNode json = mapper.readTree(result.getInputStream());
							result.close();
							final String serverConfigName = json.findValue("config").asText();

							if (configNameId > 0 && migrationConfigNameId > 0) {
								final String configName = mContext.getResources().getString(configNameId);
								final String migrationConfigName = mContext.getResources().getString(migrationConfigNameId);
								if (migrationConfigName.equals(serverConfigName)) {
									SL.get(mContext, AppSettingsService.class).setMigrationConfig(true);
								} else if (configName.equals(serverConfigName)) {
									SL.get(mContext, AppSettingsService.class).setMigrationConfig(false);
								}
							}
						} catch (JsonProcessingException e) {
							DebugLog.wtf("ServerApi.checkMigrationConfig() failed", e);
							throw new ServerError("ServerApi.checkMigrationConfig() failed", e);
						} catch (IOException e) {
							DebugLog.e("ServerApi.checkMigrationConfig() failed", e);
							throw new ConnectionFailedException("ServerApi.checkMigrationConfig() failed", e);
						} finally {
							IO.close(result);
						}
					}

					return result;
				}
			};
			ae.execute();

			SL.get(mContext, ConfigService.class).initConfig();
		}
	}

}
