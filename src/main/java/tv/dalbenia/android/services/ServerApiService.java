/*
 * Wraps the TV backend's JSON API over SimpleHTTP and copies what it returns into
 * AppSettingsService, DbService and a few in-memory fields. Most public methods wrap one request
 * in an ApiExecutor. There, executiveCode builds the URI from getApiUrl or getApiUrlSecured plus
 * stored settings, parses the body with the shared Jackson mapper into resultObject, and returns
 * the raw result. execute then sends non-OK statuses through errorDetect, retrying after a token
 * refresh or a configuration reload. The base URLs resolve lazily from cached fields, stored
 * settings, static config or loadPlatformUrls, and updateCookie puts the access token and device
 * id on that host as cookies. A channel load stores subscription settings, rebuilds the channel
 * tables in one transaction, merges user and predefined channel lists and then fetches STB
 * playability, while stream, recording and OAuth calls use errorDetect directly and get no relogin
 * retry.
 */
package tv.dalbenia.android.services;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.widget.Toast;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.flurry.android.FlurryAgent;
import com.integralblue.httpresponsecache.HttpResponseCache;

import cool.graph.cuid.Cuid;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.http.SimpleHTTP.HttpResult;
import eu.inmite.android.fw.http.compat.CookieManager;
import eu.inmite.android.fw.http.compat.CookieStoreImpl;
import eu.inmite.android.fw.http.compat.HttpCookie;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.FileCopyStream;
import eu.inmite.android.utils.IO;
import eu.inmite.android.utils.UIUtils;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.FatalException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.exception.NotConfiguredExpcetion;
import tv.dalbenia.android.api.exception.NotFoundException;
import tv.dalbenia.android.api.exception.NotLoggedInException;
import tv.dalbenia.android.api.exception.NotPurchasedException;
import tv.dalbenia.android.api.exception.NotSupportedException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.exception.TimeshiftLimitExceededException;
import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.Device;
import tv.dalbenia.android.api.model.LoginCredential;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.api.model.MyRecordingStorageInfo;
import tv.dalbenia.android.api.model.OAuthTokenInfoResponse;
import tv.dalbenia.android.api.model.OAuthTokenResponse;
import tv.dalbenia.android.api.model.Pair;
import tv.dalbenia.android.api.model.PvrPatternsList;
import tv.dalbenia.android.api.model.ServerErrorResponse;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.api.model.StreamSource;
import tv.dalbenia.android.api.model.WelcomeObject;
import tv.dalbenia.android.core.Application;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.model.ProgramColumns;
import tv.dalbenia.android.player.IPlayer;
import tv.dalbenia.android.player.PlayerFactory;

/**
 * Handles communication with server backend
 *
 * Wraps the server's JSON API for channel playability, channel lists, user preferences, parental
 * and purchase PINs and playback positions. Most calls run through ApiExecutor, whose
 * executiveCode returns the raw HttpResult and stores the parsed value in resultObject.
 */
public class ServerApiService {


	/**
	 * Name of the cookie that carries the OAuth access token. updateCookie adds it on the API host
	 * together with a second cookie named deviceId.
	 */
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
	/**
	 * 60*60*1000 = 3,600,000 ms, one hour.
	 */
	public static final int PROGRAM_END_OVER = 60*60*1000;
	/**
	 * 24*60*60*1000 = 86,400,000 ms, which still fits an int. storeEpgForOneDayAndOnedChannel adds
	 * it to fromTimestamp as the end it passes for an empty-day block.
	 */
	public static final int PROGRAM_ONE_DAY_IN_IMS = 24*60*60*1000;
	/**
	 * The long suffix on 365 makes the whole product long: 365*24*60*60*1000 = 31,536,000,000,
	 * which is beyond the int range. getSearchResult subtracts it from the start of today for
	 * onlyNew searches.
	 */
	public static final long SEARCH_ONLY_NEW_BACK_TIMESTAMP = 365l*24*60*60*1000;

	public static final int EPG_TRAILER_CHANNEL_INTERVAL = 2;
	public static final int ID_TRAILER_CHANNEL = -4;

	public static final int EPG_NO_PROGRAM_FOR_CHANNEL_INTERVAL = 2;
	/**
	 * epgId written into the placeholder rows that storeEpgEmptyBlock inserts when the server
	 * returns no programmes for a channel that is not a trailer channel.
	 */
	public static final int ID_NO_PROGRAM_FOR_CHANNEL = -3;

	public static final int ID_INITIAL_EMPTY_BLOCK = -2;

	public static final int ID_LOCKED_CHANNEL = -5;


	/**
	 * Status that errorDetect treats as an application version mismatch. It posts a message to the
	 * global handler and returns without throwing.
	 */
	private static final int ERROR_APPLICATION_INCOMPATIBLE_VERSION = 480;
	/**
	 * Status that errorDetect maps to TimeshiftLimitExceededException, but only together with the
	 * matching statusMessage in the error body.
	 */
	private static final int ERROR_SUBSCRIPTION_TIMESHIFT_LIMIT_EXCEEDED = 464;


	private String subscriptionTimeshiftDate = "";

	/**
	 * Access token last copied from settings by updateCookie. clearCookie sets it back to null.
	 */
	private String mCookie;
	/**
	 * Marks a token refresh in progress. refreshAccessToken sets it under the instance lock and
	 * clears it in its finally block.
	 */
	private boolean tokenAlreadyRefreshing = false;

	/**
	 * Channel lists kept in memory for users who are not normal users. saveChannelLists stores
	 * them here instead of on the server, getChannelListUserChannelNumbers hands them back to
	 * anonymous users, and resetChannelPrefs clears them.
	 */
	private ChannelListsNumbers mFavoriteChannelsGroups = null;

	/**
	 * Application context used to reach every service through SL and to read resources. Every
	 * request method depends on it.
	 */
	private final Context mContext;
	/**
	 * Cookie store that the constructor installs into SimpleHTTP through a CookieManager.
	 * updateCookie adds to this same store and clearCookie empties it.
	 */
	private final CookieStoreImpl mCookies;
	/**
	 * Transaction id generator that the constructor hands to SimpleHTTP as the default transaction
	 * header.
	 */
	private Cuid mCuid;


	/**
	 * OAuth redirect target. getLoginFromUrl and getAccessToken write the same value inline rather
	 * than reading this constant.
	 */
	public static final String OAUTH_REDIRECT_URL = "nangutv://oauth";


	/** currently used object mapper */
	public static ObjectMapper mapper = new ObjectMapper();

	static {
		// make our JsonDeserialisation working with server's returned JSON
		ServerApiService.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		// Redirect following is switched on for SimpleHTTP as a whole. The POST helpers below turn
		// it off on their own connections and follow 301 and 302 themselves.
		SimpleHTTP.setFollowRedirects(true);
		// use cached data if the connection fails
		SimpleHTTP.setAutoUseCachedDataIfConnectionFail(true);
	}

	/**
	 * Drops the token and every stored cookie, deviceId included. Requests sent afterwards carry
	 * no auth cookie until updateCookie runs again.
	 */
	public void clearCookie() {
		mCookie = null;
		mCookies.removeAll();
	}

	/**
	 * Rebuilds the token and deviceId cookies from the access token held in settings. It is called
	 * after a token refresh and before a configuration reload retry.
	 */
	public void updateCookie() throws ApiException {
		final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
		mCookie = s.getAccessToken();
		String apiUrl;

		// getApiUrl may throw, or may first call loadPlatformUrls. Any failure here only skips
		// cookie setup, and the method returns without an error.
		try {
			apiUrl = getApiUrl();
		} catch (Exception e) {
			return;
		}

		// With no stored token, nothing is added, and cookies from earlier calls stay in the
		// store.
		if (mCookie != null) {
			{
				// The cookie is scoped to the host of the plain API URL with path "/", so it goes
				// with every API request to that host.
				URI domain = URI.create(apiUrl);
				HttpCookie cookieObj = new HttpCookie(COOKIE_NAME, mCookie);
				cookieObj.setMaxAge(24 * 3600 - 1); // one second short of 24 hours
				cookieObj.setPath("/");
				cookieObj.setDomain(domain.getHost());
				// Not marked secure, so the cookie is also sent over the plain http API URL.
				cookieObj.setSecure(false);
				// Version 0 selects the original Netscape-style cookie format.
				cookieObj.setVersion(0);
				mCookies.add(domain, cookieObj);

				DebugLog.d("ServerApiService init cookie " + COOKIE_NAME + ", domain: " + domain.getHost());
			}

			{
				// The device id goes in a second cookie on the same host, with the same lifetime
				// and path as the token cookie.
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

	/**
	 * Sets up SimpleHTTP for the whole process: the cookie handler, default headers, the
	 * transaction id header and the HTTP response cache. It also picks the image size that later
	 * requests send.
	 */
	@SuppressWarnings("ConstantConditions")
	public ServerApiService(Context context) {
		this.mContext = context;

		final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
		final ConfigService config = SL.get(mContext, ConfigService.class);

		// Stored URLs seed the fields, so the first getApiUrl or getApiUrlSecured call needs no
		// further lookup.
		if (!TextUtils.isEmpty(s.getApiHttpsUrl()))
			mApiUrlSecured = s.getApiHttpsUrl();

		// The plain URL also becomes the image domain, so images load from the same host as the
		// API.
		if (!TextUtils.isEmpty(s.getApiHttpUrl())) {
			mApiUrl = s.getApiHttpUrl();
			ImageLoaderService.setImageDomainUrl(mApiUrl);
		}

		DebugLog.d("ServerApiService init: X-DalbeniaTv-Device-Name = "+ Build.MODEL);
		// Only whether a token is present is logged, not its value.
		DebugLog.d("ServerApiService init: access_token set = " + (SL.get(context, AppSettingsService.class).getAccessToken() != null));

		// The store must exist before the CookieManager wraps it. updateCookie and clearCookie
		// later act on this same object.
		mCookies = new CookieStoreImpl();
		CookieManager cm = new CookieManager(mCookies, null /*we ignore ACCEPT_ALL policy anyway stores cookie to mCookies*/);
		SimpleHTTP.setCookieHandler(cm); // need to do it via the manager to fix optimized storage

		// These headers go with every SimpleHTTP request: the app version prefixed with
		// "Android#", the device model and the platform id from ConfigService.
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-App-Version", "Android#" + Application.getAppVersionName());
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-Name", Build.MODEL);
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Platform-Id", config.getPlatformId());

		final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

		// Density is sent as the dpi number, for example 320 on an xhdpi screen.
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-density", "" + dm.densityDpi);
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-size", UIUtils.getScreenSizeAsString(mContext));

		// SimpleHTTP receives the Cuid object itself and adds its value as the transaction id
		// header.
		mCuid = new Cuid(mContext);
		SimpleHTTP.setDefaultCuidHeader("X-DalbeniaTv-TransactionID", mCuid);

		// Maps screen density to the imageSize sent with most listing requests. Low and medium
		// give SMALL, xhigh and xxhigh give LARGE, and everything else, hdpi included, gives
		// MEDIUM.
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
			// The masked size 4 equals Configuration.SCREENLAYOUT_SIZE_XLARGE. This check and the
			// tablet check below can only raise the size, never lower it.
			mImageSize = "LARGE";
		}

		// Tablets with Honeycomb get LARGE as well, whatever their density.
		if (UIUtils.isTabletAndHasHoneycomb(mContext)) {
			mImageSize = "LARGE";
		}

		// init HTTP cache, from Android 4.0 or custom library
		final File httpCacheDir = new File(mContext.getCacheDir(), "httpCache");
		try {
			// The platform cache is looked up by reflection so that this class still loads where
			// it is absent. The call is install(File, long) with 1024*1024*16 = 16,777,216 bytes.
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("install", File.class, long.class)
				.invoke(null, httpCacheDir, 1024L * 1024L * 16L);
		} catch (Exception e) {
			DebugLog.wtf("android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.");
			try {
				// The fallback library gets the same directory and the same 16,777,216-byte limit.
				HttpResponseCache.install(httpCacheDir, 1024L * 1024L * 16L);
			} catch (Exception e2) {
				// something went wrong
				DebugLog.wtf("HTTPCache init failed", e2);
			}
		}
	}

	/**
	 * Returns the shared static mapper, configured in the static block to ignore unknown
	 * properties. A change made through it affects every parse in this class.
	 */
	public static ObjectMapper getJSONMapper() {
		return mapper;
	}

	/**
	 * The method lock is held for the whole refresh. A second thread that enters here waits, then
	 * runs its own refresh, because the flag has been reset by then. Only callers of
	 * refreshAccessToken itself can see its early return.
	 */
	private synchronized void reLogin() throws ApiException {
		refreshAccessToken();
	}

	/**
	 * Loads the welcome screen items for the current tariff and audience. A JSON null body gives
	 * an empty list.
	 */
	public List<WelcomeObject> getWelComeScreen() throws ApiException {

		// Runs inside ApiExecutor, so a missing tariff starts the reload-and-retry path before the
		// request is repeated.
		final ApiExecutor<List<WelcomeObject>> e = new ApiExecutor<List<WelcomeObject>>() {
			SimpleHTTP.HttpResult executiveCode() throws ApiException {
				// The path is joined with a slash by concatenation, so the base URL is expected
				// without a trailing one.
				Uri.Builder uri = Uri.parse(getApiUrl() + "/" + PATH_WELCOME_SCREEN).buildUpon();
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);

				// if the tariff is not set throw not configured exception
				if (s.getTariff()==null || s.getTariff().isEmpty()){
					// Thrown before any request. ApiExecutor catches it, refreshes the cookie and
					// reloads the subscription settings, which store a tariff, then runs this code
					// again.
					throw new NotConfiguredExpcetion();
				}

				// A locked parental lock sends the stored listing audience, which is left out when
				// null. Unlocked sends OVER_18.
				if(s.isParentalLockLocked()){
					addParameterIfNotNull(uri, "audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				uri.appendQueryParameter("imageSize", mImageSize);

				addParameterIfNotNull(uri,"isp", s.getISP());
				// Three-letter ISO 639-2 code of the device locale, for example "eng" for English.
				addParameterIfNotNull(uri,"language", Locale.getDefault().getISO3Language());
				addParameterIfNotNull(uri,"tariff", s.getTariff());

				// Plain GET on the unsecured API URL. The query is built from the parameters above
				// in the order they were added.
				SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

				DebugLog.d("ServerAPI.loadWelComeScreen() - result code " + result.getResponseCode());

				if (result.isOK()) {
					try {
						// Jackson maps a JSON null body to null, and that is replaced with an
						// empty list below, so callers can always iterate.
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
				// A non-OK result is returned unread. ApiExecutor then passes it to errorDetect.
				return result;
			}
		};

		return e.execute();
	}

	/**
	 * Only null is skipped. An empty string is still appended as "name=".
	 */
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
		// getIdentifier returns 0 when a resource with that name does not exist, so each id below
		// doubles as a presence flag.
		final int configUrlId = mContext.getResources().getIdentifier("oauth_migration_uri", "string", mContext.getPackageName());
		final int configNameId = mContext.getResources().getIdentifier("config_name", "string", mContext.getPackageName());
		final int migrationConfigNameId = mContext.getResources().getIdentifier("migration_config_name", "string", mContext.getPackageName());

		// Without the migration URI resource nothing is requested and initConfig is not called.
		if (configUrlId > 0) {
			ApiExecutor<Void> ae = new ApiExecutor<Void>() {
				SimpleHTTP.HttpResult executiveCode() throws ApiException {

					// The URL is absolute, taken from resources and not built from the API base
					// URL.
					SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(mContext.getResources().getString(configUrlId));

					if (result.isOK() && !result.isFromCache()) {
						try {
							JsonNode json = mapper.readTree(result.getInputStream());
							result.close();
							// findValue returns the first "config" field at any depth of the
							// response.
							final String serverConfigName = json.findValue("config").asText();

							// The migration name is tested first. If the server name matches
							// neither resource, the stored flag is left as it was.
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
			// If the request fails, execute throws, and initConfig below does not run.
			ae.execute();

			// Runs after every successful execute, even when the response was cached and the flag
			// was not touched.
			SL.get(mContext, ConfigService.class).initConfig();
		}
	}

    /**
     * Set when the lists change structurally during a load, so that every channel list is saved
     * instead of only the numbers.
     */
    private boolean mForcedChannelListUpdate;
    /**
     * Image size sent with the channels request.
     */
    private String mImageSize = "";
    /**
     * Holds only the assigned STBs of the current identity, and is replaced on each subscription
     * load.
     */
    private STBs mSTBs = new STBs();
    /**
     * Secured API URL. Set in loadPlatformUrls
     */
    private String mApiUrlSecured = "";
    /**
     * Non secured API URL. Set in loadPlatformUrls
     */
    private String mApiUrl = "";

    public void loadConfiguration() throws ApiException {
        // The anonymous executor is created and run in one expression, so its failures go through
        // ApiExecutor's retry handling.
        new ApiExecutor<Void>() {
            @Override
            SimpleHTTP.HttpResult executiveCode() throws ApiException {
                AppSettingsService s = SL.get(mContext, AppSettingsService.class);
                // Uses the secured URL. The ISP from settings is appended by string concatenation,
                // without URL encoding.
                SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(getApiUrlSecured() + "/sws/server/settings/configuration.json?isp=" + s.getISP());
                DebugLog.d("ServerAPI.loadConfiguration() - configuration.json result code " + result.getResponseCode());
                // The body is parsed only for a fresh successful response. A non-OK or cached
                // response leaves the stored settings untouched, and the result is still returned
                // to the executor.
                if (result.isOK() && !result.isFromCache()) {
                    try {
                        JsonNode json = mapper.readTree(result.getInputStream());
                        // The tree is fully read by now, so the stream is closed early. The
                        // finally block closes it again through IO.close.
                        result.close();
                        // asText on a field holding JSON null yields the text "null", which is
                        // then stored as is.
                        String messagingAmqpUrl = json.findValue("messagingAmqpUrl").asText();
                        String remoteControlAppInMessagingExchangeName = json.findValue("remoteControlAppInMessagingExchangeName").asText();
                        String remoteControlAppOutMessagingExchangeName = json.findValue("remoteControlAppOutMessagingExchangeName").asText();
                        // asInt returns 0 for a non-numeric value, and that 0 becomes the
                        // requested PIN length.
                        int parentalPinLength = json.findValue("parentalPinLength").asInt();
                        int purchasePinLength = json.findValue("purchasePinLength").asInt();
                        // This is the only key checked for presence before use. The other keys
                        // read through findValue are dereferenced at once, so the server must send
                        // them.
                        if (json.findValue("epgHistoryDays") != null) {
                            s.setEpgHistoryDays(json.findValue("epgHistoryDays").asInt());
                        }
                        boolean peoplemeterEnabled = json.findValue("peoplemeterEnabled").asBoolean(false);
                        // When the value cannot be read as an int, the fallback is 2 * 60 * 1000 =
                        // 120000, which is two minutes if the unit is milliseconds.
                        int peoplemeterWatchingMinimumDuration = json.findValue("peoplemeterWatchingMinimumDuration").asInt(2 * 60 * 1000);
                        String loadMscUrl = json.findValue("securemediaRegistrationServiceUrl").asText();
                        // The defaults differ by feature: nPVR stays off unless the server enables
                        // it, while oPVR and VOD stay on unless the server disables them.
                        boolean customizationFeatureNpvr = json.findValue("customizationFeatureNpvr").asBoolean(false);
                        boolean customizationFeatureOpvr = json.findValue("customizationFeatureOpvr").asBoolean(true);
                        boolean customizationFeatureVod = json.findValue("customizationFeatureVod").asBoolean(true);
                        // Every value except epgHistoryDays is read before the first setter runs.
                        // A read that fails above therefore leaves those settings untouched,
                        // though epgHistoryDays may already be stored.
                        s.setMessagingAmqpUrl(messagingAmqpUrl);
                        s.setMessagingAmqpExchangeNames(remoteControlAppInMessagingExchangeName, remoteControlAppOutMessagingExchangeName);
                        // Recording is allowed only from the nPVR flag, which defaults to false.
                        s.setAllowRecording(customizationFeatureNpvr);
                        s.setRequestedParentalPinLength(parentalPinLength);
                        s.setRequestedPurchasePinLength(purchasePinLength);
                        s.setPeoplemeterEnabled(peoplemeterEnabled);
                        s.setPeoplemeterWatchingMinimumDuration(peoplemeterWatchingMinimumDuration);
                        s.setSecureMediaURL(loadMscUrl);
                        s.setCustomizationFeatureOpvrEnabled(customizationFeatureOpvr);
                        s.setCustomizationFeatureVodEnabled(customizationFeatureVod);
                        // When a provider code repeats, the name that comes later overwrites the
                        // earlier one in the map.
                        Iterator<JsonNode> contentProvidersJson = json.findValue("contentProviders").elements();
                        // A HashMap keeps no order, so the server's order of providers is lost.
                        Map<String, String> contentProviders = new HashMap<>();
                        while (contentProvidersJson.hasNext()) {
                            JsonNode cp = contentProvidersJson.next();
                            contentProviders.put(cp.findValue("code").asText(), cp.findValue("name").asText());
                        }
                        // The whole map replaces the stored providers. An empty array stores an
                        // empty map.
                        s.setContentProviders(contentProviders);
                    } catch (JsonProcessingException e) {
                        DebugLog.wtf("ServerApi.loadConfiguration() failed", e);
                        throw new ServerError("ServerApi.loadConfiguration() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.loadConfiguration() failed", e);
                        throw new ConnectionFailedException("ServerApi.loadConfiguration() failed", e);
                    } finally {
                        IO.close(result);
                    }
                }
                return result;
            }
        }.execute();
    }

    /**
     * Loading client login session from irdeto server
     * Do not throw Api Exception if session is not created.
     */
    public void loadDRMSessions() {
    	// irdeto service
        if (PlayerFactory.isPlayerCapable(IPlayer.Capability.DRM_CONTENT_IRDETO)) {
            // The capability check runs first, so devices that cannot play this DRM never request
            // a session.
            try {
                new ApiExecutor<Void>() {
                    @Override
                    SimpleHTTP.HttpResult executiveCode() throws ApiException {
                        // Settings are fetched inside executiveCode, so each retry reads them
                        // fresh.
                        AppSettingsService s = SL.get(mContext, AppSettingsService.class);
                        // load irdeto session
                        SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(getApiUrlSecured() + "/sws/subscription/irdeto/session.json");
                        DebugLog.d("ServerAPI.loadDRMSessions() - irdeto/session.json result code " + result.getResponseCode());
                        // A cached or non-OK response changes nothing. The previous session id and
                        // ticket stay stored.
                        if (result.isOK() && !result.isFromCache()) {
                            try {
                                JsonNode json = mapper.readTree(result.getInputStream());
                                result.close();
                                // Session id and ticket are both read before either is stored. A
                                // read that fails here leaves the previous pair in place.
                                String irdetoSessionId = json.findValue("sessionId").asText();
                                String irdetoTicket = json.findValue("ticket").asText();
                                s.setIrdetoSessionId(irdetoSessionId);
                                s.setIrdetoTicket(irdetoTicket);
                            } catch (JsonProcessingException e) {
                                // Parse and read errors are only debug-logged and never reach
                                // ApiExecutor, so no retry happens for them.
                                DebugLog.d("ServerApi.loadConfiguration() Irdeto session not loaded");
                            } catch (IOException e) {
                                DebugLog.d("ServerApi.loadConfiguration() Irdeto session not loaded");
                            } finally {
                                IO.close(result);
                            }
                        }
                        return result;
                    }
                }.execute();
            } catch (ApiException e) {
                // A DRM session failure is only logged and never reaches the caller. Playback of
                // Irdeto content may then run without a session id or ticket.
                DebugLog.w("ServerAPI.loadDRMSessions failed. This will be ignored for now: " + e.getMessage());
            }
        }
    }

    /**
     * Loads the user name of the first identity.
     */
    public void loadIdentities() throws ApiException {
        // Uses the plain API URL and reads only a fresh, successful response.
        new ApiExecutor<Void>() {
            @Override
            SimpleHTTP.HttpResult executiveCode() throws ApiException {
                SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/identities.json");
                DebugLog.d("ServerAPI.loadIdentities() - identities.json result code " + result.getResponseCode());
                AppSettingsService config = SL.get(mContext, AppSettingsService.class);
                // A cached response is not parsed, so a user name cannot come from stale data.
                if (result.isOK() && !result.isFromCache()) {
                    try {
                        JsonNode json = mapper.readTree(result.getInputStream());
                        result.close();
                        // The identities array is found at any depth by findValue.
                        Iterator<JsonNode> identities = json.findValue("identities").elements();
                        // Only the first identity is used, and the list is expected to have at
                        // least one entry.
                        JsonNode i = identities.next();
                        String username = i.findValue("username").asText();
                        // loadSubsribedConfigurationAndChannels later compares its own username
                        // with this stored value before replacing it.
                        config.setUserName(username);
                    } catch (JsonProcessingException e) {
                        DebugLog.wtf("ServerApi.loadIdentities() failed", e);
                        throw new ServerError("ServerApi.loadIdentities() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.loadIdentities() failed", e);
                        throw new ConnectionFailedException("ServerApi.loadIdentities() failed", e);
                    }
                }
                return result;
            }
        }.execute();
    }

    /**
     * Getting platform API urls for server
     */
    public void loadPlatformUrls() throws ApiException {
        new ApiExecutor<Void>() {
            @Override
            SimpleHTTP.HttpResult executiveCode() throws ApiException {
                // The application URI comes from ConfigService, not from the API URL. This is why
                // getApiUrl can call this method while no API URL is known yet.
                Uri.Builder uri = Uri.parse(SL.get(mContext, ConfigService.class).getOauthApplicationUris()).buildUpon();
                // The platform id selects which servers the response lists.
                uri.appendQueryParameter("platform_id", SL.get(mContext, ConfigService.class).getPlatformId());
                SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
                DebugLog.d("ServerAPI.loadplatformUrl() result code " + result.getResponseCode());
                if (result.isOK() && !result.isFromCache()) {
                    try {
                        JsonNode json = mapper.readTree(result.getInputStream());
                        result.close();
                        // for each server
                        Iterator<JsonNode> servers = json.elements();
                        while (servers.hasNext()) {
                            JsonNode i = servers.next();
                            // Only servers of type "AS" provide the API URLs. Inside them, every
                            // protocol other than "http" is stored as the secured URL. When
                            // several URIs share a protocol, the last one wins.
                            if (i.findValue("server_type").asText().equals("AS")) {
                                Iterator<JsonNode> server_uris = i.findValue("server_uris").elements();
                                while (server_uris.hasNext()) {
                                    JsonNode j = server_uris.next();
                                    // The settings service is fetched again for every URI entry,
                                    // and each entry writes straight into it.
                                    AppSettingsService s = SL.get(mContext, AppSettingsService.class);
                                    if (j.findValue("protocol").asText().equals("http")) {
                                        s.setApiHttpUrl(j.findValue("uri").asText());
                                        // The field is read back from the settings after the
                                        // write, so it holds whatever the settings service stores.
                                        // The http URL also becomes the image domain.
                                        mApiUrl = s.getApiHttpUrl();
                                        ImageLoaderService.setImageDomainUrl(mApiUrl);
                                    } else {
                                        // The secured field is read back from settings after the
                                        // write, the same way as the http branch.
                                        s.setApiHttpsUrl(j.findValue("uri").asText());
                                        mApiUrlSecured = s.getApiHttpsUrl();
                                    }
                                }
                            }

                        }
                    } catch (JsonProcessingException e) {
                        // Parse and I/O errors are only logged here, so both API URLs can keep
                        // their previous values, which are empty on first run.
                        DebugLog.wtf("ServerApi.loadServerUrl() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.loadServerUrl() failed", e);
                    } finally {
                        IO.close(result);
                    }
                }
                return result;
            }
        }.execute();
    }

    /**
     * Looks up the resource identifiers of the static platform urls.
     */
    public void loadStaticPlatformUrl() {
        mContext.getResources().getIdentifier("config_dalbenia_api_url", "string", mContext.getPackageName());
        mContext.getResources().getIdentifier("config_dalbenia_images_url", "string", mContext.getPackageName());
    }

    /**
     * Loads the subscription configuration and, unless skipped, the channels and channel lists.
     */
    public void loadSubsribedConfigurationAndChannels(final boolean skipChannelsLoad) throws ApiException {
        // Runs the configuration request and, unless told to skip, the channel request inside one
        // ApiExecutor, so an auth failure in either one retries both.
        new ApiExecutor<Void>() {
            @Override
            SimpleHTTP.HttpResult executiveCode() throws ApiException {
                // This URL and the channels URL below come from loadPlatformUrls, so that method
                // has to run first.
                final Uri.Builder uri2 = Uri.parse(getApiUrlSecured()).buildUpon();
                // The path is added with appendEncodedPath, so it is inserted without escaping.
                uri2.appendEncodedPath("sws/subscription/settings/subscription-configuration.json");
                // deviceType gives TABLET or MOBILE, depending on the feature flag and the screen.
                uri2.appendQueryParameter("deviceType", deviceType(mContext));
                SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri2);
                DebugLog.d("ServerAPI.loadSubsribedConfigurationAndChannels() - subscription-configuration.json result code " + result.getResponseCode());
                if (result.isOK() && !result.isFromCache()) {
                    try {
                        JsonNode sConfigjson = mapper.readTree(result.getInputStream());
                        result.close();
                        // update AppSettingsService db
                        final String parentalPinHash = sConfigjson.findValue("parentalPinHash").textValue();
                        final String parentalListingAudience = sConfigjson.findValue("parentalListingAudience").textValue();
                        final String parentalPlaybackAudience = sConfigjson.findValue("parentalPlaybackAudience").textValue();
                        final boolean isPurchasePinSet = sConfigjson.findValue("parentalPlaybackAudience").booleanValue();
                        // Subscription, locality, ISP, tariff and currency all use asText and feed
                        // both the settings and the channel request below.
                        final String subscription = sConfigjson.findValue("subscription").asText();
                        final String locality = sConfigjson.findValue("locality").asText();
                        final String ispCode = sConfigjson.findValue("isp").asText();
                        final String tariff = sConfigjson.findValue("tariff").asText();
                        final String currency = sConfigjson.findValue("currency").asText();
                        // altCurrency uses textValue, so a JSON null stays null. getEntityDetail
                        // later skips the altCurrency parameter when it is empty.
                        final String altCurrency = sConfigjson.findValue("altCurrency").textValue();
                        final String tvodOrdered = sConfigjson.findValue("tvodOrdered").asText();
                        // The offers subtree is streamed back through the mapper to build a typed
                        // list of strings.
                        LinkedList<String> offers = mapper.readValue(sConfigjson.findValue("offers").traverse(), new TypeReference<LinkedList<String>>() {
                        });
                        // Sorting makes the order of the repeated offer parameters in the channels
                        // request independent of the server's order.
                        Collections.sort(offers);
                        // The secure media id and password are stored together through
                        // setSecureMediaId below.
                        final String securemediaId = sConfigjson.findValue("securemediaId").asText();
                        final String securemediaPassword = sConfigjson.findValue("securemediaPassword").asText();
                        // A pin length stays 0 when its key is absent or not numeric. Only lengths
                        // greater than 0 are stored, so 0 keeps the current length.
                        Integer purchasePinLength = 0;
                        // findParent checks that the key exists somewhere in the tree before
                        // findValue reads it.
                        if (sConfigjson.findParent("purchasePinLength") != null) {
                            purchasePinLength = sConfigjson.findValue("purchasePinLength").asInt(0);
                        }
                        Integer parentalPinLength = 0;
                        if (sConfigjson.findParent("parentalPinLength") != null) {
                            parentalPinLength = sConfigjson.findValue("parentalPinLength").asInt(0);
                        }
                        // The user id joins username, ISP and subscription with dashes. For
                        // example, "u1", "x" and "42" give "u1-x-42".
                        String uId = sConfigjson.findValue("username").asText() + "-" + ispCode + "-" + subscription;
                        final String username = sConfigjson.findValue("username").asText();
                        // The combined id is also reported to Flurry as the user id.
                        FlurryAgent.setUserId(uId);
                        AppSettingsService s = SL.get(mContext, AppSettingsService.class);
                        // Settings are written one by one. Nothing here rolls back the earlier
                        // writes if a later step throws.
                        s.setSubscription(subscription);
                        s.setTariff(tariff);
                        s.setLocality(locality);
                        // The comparison has to run before setUserName overwrites the stored name.
                        // It records true when the username changed, ignoring case.
                        s.setUsernameStatus(!s.getUserName().equalsIgnoreCase(username));

                        s.setUserName(username);
                        s.setISP(ispCode);
                        // The sorted offers are stored, so later requests that read them from
                        // settings send them in the same order.
                        s.setOffers(offers);
                        s.setCurrency(currency, altCurrency);
                        s.setTvOrdered(tvodOrdered);
                        s.setParentalPinHash(parentalPinHash);
                        s.setParentalAudienceLevel(parentalListingAudience, parentalPlaybackAudience);
                        s.setPurchasePinSet(isPurchasePinSet);
                        s.setSecureMediaId(securemediaId, securemediaPassword);
                        if (purchasePinLength > 0) {
                            s.setCurrentPurchasePinLength(purchasePinLength);
                        }
                        if (parentalPinLength > 0) {
                            s.setCurrentParentalPinLength(parentalPinLength);
                        }
                        // update STBs list
                        int identityId = sConfigjson.findValue("identityId").asInt();
                        s.setIdentityId(identityId);
                        Iterator<JsonNode> identities = sConfigjson.findValue("identities").elements();
                        while (identities.hasNext()) {
                            JsonNode i = identities.next();
                            // Only the identity matching the configured id is used. The others are
                            // skipped.
                            if (i.findValue("identityId").asInt() != identityId) {
                                continue;
                            }
                            boolean isIdentityMaster = i.findValue("master").asBoolean();
                            s.setIdentityMaster(isIdentityMaster);

                            // The STB account array is streamed through the mapper into StbAccount
                            // objects.
                            final JsonParser allSubscriptionStbAccounts = i.findValue("subscriptionStbAccounts").traverse();
                            List<StbAccount> stbs = mapper.readValue(allSubscriptionStbAccounts, new TypeReference<List<StbAccount>>() {
                            });
                            // keep only assigned STBs; the code is used when the device has no name
                            Iterator<StbAccount> it = stbs.iterator();
                            while (it.hasNext()) {
                                StbAccount stb = it.next();
                                if (!stb.stbAssigned) {
                                    it.remove();
                                } else {
                                    if (stb.deviceName == null) {
                                        stb.deviceName = stb.code;
                                    }
                                }
                            }
                            // The whole list is replaced. If no identity matches, mSTBs keeps the
                            // list from the previous load.
                            mSTBs.setStbs(stbs);
                            // Stops after the first matching identity.
                            break;
                        }
                        // Observers are told about the new configuration before the channel load.
                        // They are told even when the channel load is skipped.
                        mContext.getContentResolver().notifyChange(Contract.getUriConfigurationSubscribed(mContext), null);
                        // With the skip flag set, the configuration response is returned, and the
                        // finally block below closes it.
                        if (skipChannelsLoad) {
                            return result;
                        }
                        // load channels
                        final Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
                        uri.appendEncodedPath("sws/server/tv/channels.json");
                        uri.appendQueryParameter("deviceType", deviceType(mContext));
                        // The image size starts empty, so the parameter is sent with an empty
                        // value unless it has been set.
                        uri.appendQueryParameter("imageSize", mImageSize);
                        // ISP, locality and tariff come from this same response rather than from
                        // settings, so the channel query matches the configuration just stored.
                        uri.appendQueryParameter("isp", ispCode);
                        uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
                        // The live TV streaming protocol is fixed to HLS for this request.
                        uri.appendQueryParameter("liveTvStreamingProtocol", "HLS");
                        uri.appendQueryParameter("locality", locality);
                        appendMultipleParam(uri, "offer", offers);
                        uri.appendQueryParameter("tariff", tariff);
                        // The configuration response is replaced here, so the finally block closes
                        // only the channels response.
                        result = SimpleHTTP.openUrl(uri);
                        DebugLog.d("ServerAPI.channels - chanels.json result code " + result.getResponseCode());
                        // Unlike the configuration request, this response is also accepted when it
                        // comes from the cache.
                        if (result.isOK()) {
                            // The whole channel response is parsed into a tree before any database
                            // work starts.
                            JsonNode chJson = mapper.readTree(result.getInputStream());
                            result.close();
                            // update db
                            DbService db = SL.get(mContext, DbService.class);
                            // This is a separate network request. It runs before the transaction
                            // opens, so a failure here leaves the channel tables as they were.
                            JsonNode subscriptionChannels = getSubscriptionChannels();
                            // The truncation and the inserts run inside one transaction. Commit
                            // happens only when every step succeeds. An exception ends the
                            // transaction without commit, so the previous channels stay in place.
                            try {
                                db.beginTransaction();
                                // Both channel tables are emptied first, so channels that the
                                // server no longer lists disappear.
                                db.truncateChannels();
                                db.truncateChannelCategories();
                                // Stores every channel with details and marks the ones found in
                                // the purchased object. The subscription pass below then adds its
                                // own fields.
                                storeAllChannelsWithDetails(chJson.findValue("channels"), chJson.findValue("purchasedChannels"));
                                if (subscriptionChannels != null) {
                                    // Subscription channels that are not purchased are removed
                                    // from the JSON before the remaining ones are stored.
                                    cleanSubscriptionChannels(subscriptionChannels, chJson.findValue("purchasedChannels"));
                                    // Runs only after the cleaning above, so only purchased
                                    // subscription channels are stored.
                                    storeSubscribedChannels(subscriptionChannels);
                                }
                                // Observers are notified inside the transaction, before commit.
                                mContext.getContentResolver().notifyChange(Contract.getUriChannels(mContext), null);
                                db.commit();
                            } finally {
                                db.endTransaction();
                            }
                            // update user channel lists
                            ChannelListsNumbers channelListsNumbers;
                            // Only a normal user starts from the saved user channel numbers. A
                            // first import of favourites forces a full save of all channel lists.
                            if (SL.get(mContext, AppSettingsService.class).isNormalUser()) {
                                 // Fetched from the server, or the in-memory copy for an anonymous
                                 // user that already has one.
                                 channelListsNumbers = getChannelListUserChannelNumbers();
                                // import the favourite channels if the user channel list was not imported yet
                                if (!isUserChannelListImported()) {
                                    mForcedChannelListUpdate = true;
                                    // The import also marks the server flag, so later loads skip
                                    // it.
                                    importFavChannels(channelListsNumbers);
                                }
                            } else {
                                // for other users, start with empty channel lists
                                channelListsNumbers = new ChannelListsNumbers();
                            }
                            // Cleaning runs before new channels are added, so channels that are no
                            // longer present are dropped before the numbering is extended.
                            cleanChannelLists(channelListsNumbers);
                            addNewChannels(channelListsNumbers);
                            // Manage server predefined lists
                            final HashMap<Integer, String> channelCategories = mapper.readValue(chJson.findValue("channelCategories").traverse(), new TypeReference<HashMap<Integer, String>>() {
                            });
                            // remove predefined entries that are not supposed to be in Db anymore.
                            // Returns true if one of the predefined category channel list was removed.
                            Boolean channelListRemoved = channelListsNumbers.clearPredefinedCategories(channelCategories.keySet());
                            // add new predefined lists to the app
                            if (channelCategories != null) {
                                // Category names are stored in settings before the category lists
                                // are looked up.
                                setChannelListCategories(channelCategories);
                                for (int categoryId : channelCategories.keySet()) {
                                    // Reads the category's channels from the database just filled
                                    // above.
                                    ChannelList channelList = db.getCategoryChannelList(categoryId);
                                    // Keys have the form "predefined::" plus the category id, for
                                    // example "predefined::7". A category list is added only when
                                    // it is non-empty and not already present, and adding one
                                    // forces a full save.
                                    if (channelList.size() > 0 && channelListsNumbers.getByKey("predefined::" + categoryId) == null) {
                                        // The id is passed without prefix; the getByKey check
                                        // above shows that the list is then found under the
                                        // "predefined::" key.
                                        channelListsNumbers.putPredefinedChannelList("" + categoryId, channelList);
                                        mForcedChannelListUpdate = true;
                                    }
                                }
                            }
                            // A full save happens when a list was added or removed. Otherwise only
                            // the channel numbers are updated. The flag is reset after the full
                            // save so the next load does not repeat it.
                            if (mForcedChannelListUpdate || channelListRemoved) {
                                // A full save goes to the server for normal users and into memory
                                // for others, then updates the local channel numbers.
                                saveChannelLists(channelListsNumbers);
                                mForcedChannelListUpdate = false;
                            } else {
                                // save user channels only, unless we have flag for updating everything
                                SL.get(mContext, DbService.class).updateChannelNumbers(channelListsNumbers);
                            }
                            // A separate STB request runs after the lists are saved. If it throws,
                            // the channel data stored above stays committed.
                            loadStbChannelsPlayability();
                        }
                    } catch (JsonProcessingException e) {
                        // Malformed JSON in either response becomes ServerError, and ApiExecutor
                        // does not retry it.
                        DebugLog.wtf("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
                        throw new ServerError("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.loadConfig() failed", e);
                        throw new ConnectionFailedException("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
                    } finally {
                        // Closes whichever response the variable holds last: the channel response,
                        // or the configuration response when no channel request was made.
                        IO.close(result);
                    }
                }
                return result;
            }
        }.execute();
    }

    /**
     * Removes in place every subscription channel whose channelKey is not a field name of the
     * purchased-channels object. The caller's node is changed. Null or empty subscription input
     * does nothing.
     */
    public void cleanSubscriptionChannels(JsonNode subscriptionChannelsJson, JsonNode purchasedChannelsJson) throws ApiException {
        // size() on an empty node is 0, so an empty array or object returns at once.
        if (subscriptionChannelsJson != null && subscriptionChannelsJson.size() > 0) {
            // remove subscription channels that are not among the purchased channels
            Iterator<JsonNode> sChannels = subscriptionChannelsJson.elements();
            while (sChannels.hasNext()) {
                JsonNode c = sChannels.next();
                String channelKey = c.get("channelKey").textValue();
                Boolean channelIsPurchased = purchasedChannelsJson.has(channelKey);
                if (!channelIsPurchased) {
                    // The removal goes through the node's own iterator, so the array shrinks while
                    // it is walked.
                    sChannels.remove();
                }

            }

        }
    }

    /**
     * Copies the STB time-shift and live-playability flags from the server onto channels already
     * in the DB. Channels that are not in the response keep their previous values. A non-OK
     * response changes nothing and throws nothing.
     */
    private void loadStbChannelsPlayability() throws ApiException {
        // Unlike the device channel request, every value here comes from stored settings, so this
        // assumes a configuration load has already stored them.
        AppSettingsService appSettingsService = SL.get(mContext, AppSettingsService.class);

        Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
        uri.appendEncodedPath("sws/server/tv/channels.json");
        // deviceType is fixed to STB, so the flags describe playback on set-top boxes rather than
        // on this device.
        uri.appendQueryParameter("deviceType", "STB");
        uri.appendQueryParameter("imageSize", mImageSize);
        uri.appendQueryParameter("isp", appSettingsService.getISP());
        uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
        uri.appendQueryParameter("locality", appSettingsService.getLocality());
        // Goes through appendMultipleParam rather than appendQueryParameter because the settings
        // can hold more than one offer.
        appendMultipleParam(uri, "offer", appSettingsService.getOffers());
        uri.appendQueryParameter("tariff", appSettingsService.getTariff());

        // The request is made directly, not through ApiExecutor, so no relogin retry happens here.
        // Errors from it reach the calling executor.
        HttpResult result = SimpleHTTP.openUrl(uri);

        DebugLog.d("ServerAPI.channels - chanels.json result code " + result.getResponseCode());

        try {
            // A cached response is accepted here as well, so the flags may come from the HTTP
            // cache.
            if (result.isOK()) {
                JsonNode chJson = mapper.readTree(result.getInputStream());
                // The body is fully parsed into a tree, so the connection can be released before
                // the slower DB work starts. The finally block closes it again.
                result.close();

                DbService db = SL.get(mContext, DbService.class);

                try {
                    // Every channel is updated inside one transaction, so a failure partway
                    // through rolls back all of the updates instead of leaving some flags old and
                    // some new.
                    db.beginTransaction();

                    // findValue takes the first "channels" array at any depth of the response.
                    Iterator<JsonNode> sChannels = chJson.findValue("channels").elements();
                    while (sChannels.hasNext()) {
                        JsonNode channel = sChannels.next();
                        // The key is read with asText and used as the row to update.
                        String channelKey = channel.get("channelKey").asText();

                        ContentValues cv = new ContentValues();
                        // Booleans are stored as 1 or 0 because ContentValues columns here hold
                        // integers.
                        cv.put(ChannelColumns.stbTimeShiftEnabled.toString(), channel.get("timeShiftEnabled").asBoolean() ? 1 : 0);
                        cv.put(ChannelColumns.stbLiveTvPlayable.toString(), channel.get("liveTvPlayable").asBoolean() ? 1 : 0);

                        // Only the two STB columns are written, and every other channel column
                        // keeps its value.
                        db.updateChannelItem(channelKey, cv);
                    }
                    // This must run before endTransaction. Without it, endTransaction discards
                    // every update.
                    db.commit();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (JsonProcessingException e) {
            // Malformed JSON is reported as a server fault. Read failures below are reported as
            // connection faults.
            DebugLog.wtf("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
            throw new ServerError("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
        } catch (IOException e) {
            DebugLog.e("ServerApi.loadConfig() failed", e);
            throw new ConnectionFailedException("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
        } finally {
            IO.close(result);
        }
    }

    /**
     * Ulozi do settings nazvy vsetkych kategorii
     */
    public void setChannelListCategories(HashMap<Integer, String> channelCategories) {

        // Names are written to settings one category at a time, keyed by id.
        AppSettingsService appSettingsService = SL.get(mContext, AppSettingsService.class);

        DbService service = SL.get(mContext, DbService.class);
        Set<Integer> categoriesKeys = channelCategories.keySet();
        for (int categoryKey : categoriesKeys) {
            // Keys are stored as decimal strings, for example category 7 as "7", matching the
            // suffix of the "predefined::7" list key.
            appSettingsService.setChannelsCategoryName(categoryKey + "", channelCategories.get(categoryKey));
        }
    }

    /**
     * Odstrani vsetky kanaly co uz nie su verejne/dostupne.
     */
    public void cleanChannelLists(ChannelListsNumbers channelListsNumbers) throws ApiException {

        // The map holds the purchased channels by key, straight after the database rebuild.
        Map<String, Channel> allChannelsMap = SL.get(mContext, DbService.class).getPurchasedChannelsMap();

        // osetrit chybu v konfige moze byt stale null... aj ked je to chyba nemala by zhodit aplikaciu
        if (allChannelsMap != null) {
            Set<String> allChannels = allChannelsMap.keySet();
            List<String> channelListKeys = channelListsNumbers.getChannelListKeys(false, false);
            for (String channelListKey : channelListKeys) {
                // Each list is pruned in place through its own iterator.
                Iterator<Pair> iterator = channelListsNumbers.getByKey(channelListKey).iterator();
                while (iterator.hasNext()) {
                    Pair pair = iterator.next();
                    // A pair's key is a channel key. Any key not purchased any more is dropped
                    // from that list.
                    if (!allChannels.contains(pair.getKey())) {
                        // Entries are removed through the iterator so that pruning while walking
                        // the list does not throw ConcurrentModificationException.
                        iterator.remove();
                        // Removing any entry forces a full save, so the server copy loses the
                        // channel too.
                        mForcedChannelListUpdate = true;
                    }
                }
            }
        }
    }

    /**
     * Novo pridane kanaly do Vsetky
     */
    public void addNewChannels(ChannelListsNumbers channelListsNumbers) {
        // Tracks whether any channel was appended, so an unchanged list is not written back.
        boolean changed = false;

        Set<String> allChannels = SL.get(mContext, DbService.class).getPurchasedChannelsMap().keySet();

        // "all::TV" is the list that holds every channel. A missing one starts empty here.
        ChannelList channelList = channelListsNumbers.getByKey("all::TV");
        if (channelList == null) {
            channelList = new ChannelList();
        }

        // New channels are appended in the map's key order, after all existing entries.
        for (String channel : allChannels) {
            if (!channelList.containsKey(channel)) {
                // addToEnd places the channel after the current last entry.
                channelList.addToEnd(channel);
                changed = true;
            }
        }
        // The list is written back, and the update flag set, only if at least one channel was
        // added. A brand-new empty list is not stored when there is nothing to add.
        if (changed) {
            channelListsNumbers.putAllChannelsList(channelList);
            mForcedChannelListUpdate = true;
        }
    }

    /**
     * Importuje oblubene zoznamy kanalov zo servera a oznaci import ako vykonany.
     */
    public void importFavChannels(ChannelListsNumbers channelListsNumbers) throws ApiException {
        // A non-OK response gives null here, and that null is passed on unchanged.
        LinkedHashMap<String, List<String>> favChannels = getFavoritedChannelsList();
        // Merges the server's favourite lists into the given object in place.
        channelListsNumbers.importFavChannelLists(favChannels);
        // The server flag is set right after the in-memory import, before the caller saves the
        // merged lists.
        setUserChannelListImported(true);
    }
    /**
     * Ulozi zoznamy a ak je prihlasny uzivatel tak aj na server.
     */
    public void saveChannelLists(ChannelListsNumbers channelListsNumbers) throws ApiException {
        // Normal users keep their lists on the server. Everyone else keeps them only in memory for
        // this process.
        if (SL.get(mContext,AppSettingsService.class).isNormalUser()) {

            // Only the numbering string is posted, through the shared POST helper.
            saveChannelListUserChannelNumbers(channelListsNumbers);

        } else {
            // The object itself is stored, not a copy, so later changes to it also change what
            // getChannelListUserChannelNumbers returns.
            mFavoriteChannelsGroups = channelListsNumbers;
        }
        // The local numbering is updated for both kinds of user.
        SL.get(mContext,DbService.class).updateChannelNumbers(channelListsNumbers);
    }

    /** zisti, ci uz uzivatel importoval nastavenia kanalov. **/
    public boolean isUserChannelListImported() throws ApiException {
        // The result stays false when the response is not OK, when the field is missing, or when
        // the JSON is malformed. Only read errors throw.
        ApiExecutor<Boolean> e = new ApiExecutor<Boolean>() {
            @Override
            HttpResult executiveCode() throws ApiException {

                // The preference name is part of the inline query string.
                HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/get-user-pref.json?name=dalbenia.userChannelListImported");

                DebugLog.d("ServerAPI.isUserChannelListImported() - result code " + result.getResponseCode());

                // Reset on every attempt, so a retry does not keep the value from a failed one.
                this.resultObject = false;

                if (result.isOK()) {
                    try {
                        JsonNode json = mapper.readTree(result.getInputStream());
                        result.close();
                        // findValue looks at any depth, so a nested field with this name also
                        // counts.
                        JsonNode listNode = json.findValue("userChannelListImported");

                        if (listNode != null) {
                            // asBoolean gives true for JSON true, for the text "true" and for a
                            // non-zero number.
                            resultObject = listNode.asBoolean();
                        }

                    } catch (JsonProcessingException e) {
                        DebugLog.wtf("ServerApi.isUserChannelListImported() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.loadConfig() failed", e);
                        throw new ConnectionFailedException("ServerApi.isUserChannelListImported() failed", e);
                    } finally {
                        IO.close(result);
                    }
                }
                return result;
            }
        };
        return e.execute();
    }

    /** sets a flag marking if user imported their channel list settings. **/
    public void setUserChannelListImported(boolean isImported) throws ApiException
    {
        ApiExecutor<Void> e = new ApiExecutor<Void>() {
            @Override
            HttpResult executiveCode() throws ApiException {

                // The flag becomes the literal JSON word inside the posted value.
                String isImportedArg = isImported ? "true" : "false";
                // The preference name and share=false travel in the URL. Only the value goes in
                // the body.
                String urlStr = getApiUrl() + "/sws/subscription/settings/set-user-pref.json?name=dalbenia.userChannelListImported&share=false";
                // Automatic redirects are switched off on the connection, so 301 and 302 responses
                // are followed by hand. Each hop re-sends the same POST body to the Location URL.
                // The loop ends with the first response that is not a redirect.
                boolean isForwarding = true;
                HttpResult result = null;

                while (isForwarding) {
                    isForwarding = false;

                    // POST {"userChannelListImported":true}
                    try {
                        // makeRequest returns a connection that is configured below before
                        // anything is written.
                        HttpURLConnection conn = SimpleHTTP.makeRequest(urlStr);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        // Without this, HttpURLConnection would follow the redirect itself and
                        // could drop the POST body.
                        conn.setInstanceFollowRedirects( false );
                        conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8" );
                        conn.setUseCaches( false );
                        conn.setDoInput(true);
                        DataOutputStream wr = new DataOutputStream( conn.getOutputStream() );
                        // The body is "value=" plus the URL-encoded JSON. For true it reads
                        // value=%7B%22userChannelListImported%22%3Atrue%7D.
                        wr.writeBytes("value=" + URLEncoder.encode("{\"userChannelListImported\":" + isImportedArg + "}", "UTF-8"));
                        wr.flush();
                        wr.close();
                        // openUrl wraps the connection that has already been written, so its
                        // status and headers can be checked.
                        result = SimpleHTTP.openUrl(conn);

                        if (result.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || result.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                            isForwarding = true;
                            // The next pass posts to the Location header of the redirect.
                            urlStr = result.getResponseHeader("Location");
                        }

                    } catch (JsonGenerationException e) {
                        DebugLog.wtf("ServerApiService.setUserChannelListImported() failed", e);
                        throw new FatalException(e);
                    } catch (JsonMappingException e) {
                        DebugLog.wtf("ServerApiService.setUserChannelListImported() failed", e);
                        throw new FatalException(e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApiService.setUserChannelListImported() failed IOException:" + e.getLocalizedMessage(), e);
                        // Read and write failures here are reported as server errors, not
                        // connection failures.
                        throw new ServerError(e);
                    }
                }
                // The last response is returned, and ApiExecutor checks its status.
                return result;
            }
        };
        e.execute();
    }

    /**
     * Zmeni rodicovsky zamok.
     */
    public void changeParentalAudience(final String parentalListingAudience, final String parentalPlaybackAudience) throws ApiException {
        // Both audience values are passed through unchanged as query parameters. The response code
        // is logged but not checked here.
        ApiExecutor<Void> e = new ApiExecutor<Void>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                // The plain API URL is used for this settings change.
                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

                uri.appendEncodedPath("sws/subscription/settings/set-parental-pin-control.json");
                uri.appendQueryParameter("parentalListingAudience", parentalListingAudience);
                uri.appendQueryParameter("parentalPlaybackAudience", parentalPlaybackAudience);
                // A GET carries both audience values in the query string.
                HttpResult result = SimpleHTTP.openUrl(uri);
                DebugLog.d("ServerAPI.changeParentalAudience() - set-parental-pin-control.json result code " + result.getResponseCode());
                return result;
            }
        };
        e.execute();
    }

    /** zisti hashovany kod aktualne nastaveneho parent. PINu **/
    public String getParentalPinHash() throws ApiException {
        ApiExecutor<String> e = new ApiExecutor<String>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                // The path is appended to the plain API URL by concatenation.
                HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/parental-pin-hash.json");
                DebugLog.d("ServerAPI.getParentalPinHash() - parental-pin-hash.json result code " + result.getResponseCode());
                if (result.isOK()) {
                    try {
                        JsonNode json =mapper.readTree(result.getInputStream());
                        // The hash is returned as text exactly as the server sends it. A non-OK
                        // response leaves the result unset.
                        this.resultObject = json.findValue("parentalPinHash").asText();
                    } catch (JsonProcessingException e) {
                        DebugLog.wtf("ServerApi.getParentalPinHash() failed", e);
                        throw new ServerError("ServerApi.getParentalPinHash() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.getParentalPinHash() failed", e);
                        throw new ConnectionFailedException("ServerApi.getParentalPinHash() failed", e);
                    } finally {
                        IO.close(result);
                    }
                }
                return result;
            }
        };
        return e.execute();
    }

    /** zisti pozadovanu dlzky rodicovskeho kodu **/
    public Integer getParentalPinLength() throws ApiException {
        ApiExecutor<Integer> e = new ApiExecutor<Integer>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "//sws/subscription/settings/parental-pin-requirements.json");
                DebugLog.d("ServerAPI.getParentalPinLength() - parental-pin-requirements.json result code " + result.getResponseCode());
                if (result.isOK()) {
                    try {
                        JsonNode json =mapper.readTree(result.getInputStream());
                        // The required PIN length is read from "pinLength". A non-OK response
                        // leaves the result unset.
                        this.resultObject = json.findValue("pinLength").asInt();
                    } catch (JsonProcessingException e) {
                        DebugLog.wtf("ServerApi.getParentalPinLength() failed", e);
                        throw new ServerError("ServerApi.getParentalPinLength() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.getParentalPinLength() failed", e);
                        throw new ConnectionFailedException("ServerApi.getParentalPinLength() failed", e);
                    } finally {
                        IO.close(result);
                    }
                }
                return result;
            }
        };
        return e.execute();
    }

    /**
     * Zmeni rodicovsky zamok
     */
    public void changeParentalPin(final String newPIN, final String oldPIN) throws ApiException {
        // The PINs are sent as query parameters on the plain API URL.
        ApiExecutor<Void> e = new ApiExecutor<Void>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                HttpResult result;

                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
                uri.appendEncodedPath("sws/subscription/settings/parental-pin-change.json");
                // The old PIN is sent only when one is given, which allows setting a PIN when none
                // existed yet.
                if (oldPIN != null) {
                    uri.appendQueryParameter("oldPin", oldPIN);
                }
                // The new PIN is always sent. Only the old PIN is optional.
                uri.appendQueryParameter("pin", newPIN);
                result = SimpleHTTP.openUrl(uri);

                DebugLog.d("ServerAPI.changeParentalPin() - parental-pin-change.json result code " + result.getResponseCode());

                // Both success and failure go back to ApiExecutor, which turns error statuses into
                // exceptions.
                return result;
            }
        };
        e.execute();
    }

    /**
     * Zmeni PIN nakupov
     */
    public void changePurchasePin(final String newPIN, final String oldPIN) throws ApiException {
        ApiExecutor<Void> e = new ApiExecutor<Void>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                HttpResult result;

                // Unlike the other settings calls, the purchase PIN change goes to the secured API
                // URL.
                Uri.Builder uri = Uri.parse(getApiUrlSecured()).buildUpon();
                uri.appendEncodedPath("sws/subscription/settings/purchase-pin-change.json");
                // The order differs from changeParentalPin: pin comes before oldPin in the query.
                uri.appendQueryParameter("pin", newPIN);
                if (oldPIN != null) {
                    uri.appendQueryParameter("oldPin", oldPIN);
                }
                result = SimpleHTTP.openUrl(uri);


                DebugLog.d("ServerAPI.changePurchasePin() - purchase-pin-change.json result code " + result.getResponseCode());

                // A failure is shown to the user as a toast. A wrong old PIN is detected by
                // looking for "oldPin.wrong" anywhere in the error list, and it gets its own
                // message. Any other error gets the generic one.
                if (!result.isOK()) {
                    // getServerResponseObject never returns null, so the errors field can be
                    // checked at once.
                    ServerErrorResponse response = getServerResponseObject(result);

                    // Arrays.toString joins all entries, so the text can match inside any one of
                    // them.
                    if (response.errors != null && Arrays.toString(response.errors).contains("oldPin.wrong")) {
                        Toast.makeText(mContext, mContext.getString(R.string.pc_change_pin_wrong_old), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(mContext, mContext.getString(R.string.pc_change_pin_failed), Toast.LENGTH_LONG).show();
                    }
                }

                // The toast is shown first. ApiExecutor then also runs errorDetect on the same
                // failed result.
                return result;
            }
        };
        e.execute();
    }

    /**
     * Syncs playback positon for a VoD content entity on server.
     */
    public void saveVodPlaybackPosition(final int entityId, final double watchPosition) throws ApiException
    {
        ApiExecutor<Void> e = new ApiExecutor<Void>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                // The plain API URL is used for all three position-saving calls.
                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

                // Positions are sent with at most one decimal place and no trailing zero. For
                // example, 12.34 is sent as "12.3" and 12.0 as "12". The default half-even
                // rounding sends 12.25 as "12.2".
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                uri.appendEncodedPath("sws/subscription/vod/entity-save-position.json");
                // The entity id is sent as decimal text.
                uri.appendQueryParameter("entityId", "" + entityId);
                uri.appendQueryParameter("watchPosition", "" + decimalFormat.format(watchPosition));
                HttpResult result = SimpleHTTP.openUrl(uri);
                DebugLog.d("ServerAPI.saveVodPlaybackPosition() - " + entityId + "/" + decimalFormat.format(watchPosition) + " result code " + result.getResponseCode());

                // No body is read. Success is decided by status alone in ApiExecutor.
                return result;
            }
        };
        e.execute();
    }

    /**
     * Saves the playback position of a PVR recording together with the time it was last watched.
     */
    public void savePvrPlaybackPosition(final int pvrProgramId, final double watchPosition, final long lastWatchedTimestamp) throws ApiException
    {
        ApiExecutor<Void> e = new ApiExecutor<Void>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                // Same shape as the VOD call, but keyed by the PVR program id and carrying a
                // timestamp.
                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                uri.appendEncodedPath("sws/subscription/vod/pvr-save-position.json");
                // The program id is sent as decimal text.
                uri.appendQueryParameter("pvrProgramId", "" + pvrProgramId);
                uri.appendQueryParameter("watchPosition", "" + decimalFormat.format(watchPosition));
                // A long has no fraction, so this formats as plain digits with no grouping. For
                // example, 1500 is sent as "1500".
                uri.appendQueryParameter("lastWatchedTimestamp", "" + decimalFormat.format(lastWatchedTimestamp));
                HttpResult result = SimpleHTTP.openUrl(uri);
                // The log shows the raw values, not the formatted ones that were sent.
                DebugLog.d("ServerAPI.savePvrPlaybackPosition() - " + pvrProgramId + "/" + watchPosition + "/" + lastWatchedTimestamp + " result code  result code " + result.getResponseCode());
                return result;
            }
        };
        e.execute();
    }

    /**
     * Save last watched position on server for the given content.
     */
    public void saveVideoPlaybackPosition(final int entityId, final String entityType, final double watchPositionInS) throws ApiException
    {
        // The position is recorded through the visited-content endpoint, which also adds the item
        // to the recently watched list.
        ApiExecutor<Void> e = new ApiExecutor<Void>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

                // The path is added verbatim with appendEncodedPath.
                uri.appendEncodedPath("sws/subscription/content/add-visited.json");
                uri.appendQueryParameter("contentId", "" + entityId);
                // The entity type is sent under the name contentDataType.
                uri.appendQueryParameter("contentDataType", "" + entityType);
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                uri.appendQueryParameter("watchPosition", "" + decimalFormat.format(watchPositionInS));

                // The response body is not read. Only its status is checked in ApiExecutor.
                HttpResult result = SimpleHTTP.openUrl(uri);
                DebugLog.d("ServerAPI.saveVideoPlaybackPosition() - " + entityId + "/" + entityType +  "/" + decimalFormat.format(watchPositionInS) + " result code " + result.getResponseCode());

                return result;
            }
        };
        e.execute();
    }

    /** Loads the favorited channel lists from the server.
     * @return map of list name to the channel keys of that list
     */
    public LinkedHashMap<String, List<String>> getFavoritedChannelsList() throws ApiException
    {
        // Returns null when the response is not OK. It returns an empty map when the
        // "userChannelLists" section is missing.
        ApiExecutor<LinkedHashMap<String, List<String>>> e = new ApiExecutor< LinkedHashMap<String, List<String>> >() {
            @Override
            HttpResult executiveCode() throws ApiException {
                // The preference name is part of the inline query string.
                HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/get-user-pref.json?name=dalbenia.userChannelLists");

                DebugLog.d("ServerAPI.loadFavoritedChannelsList() - result code " + result.getResponseCode());

                if (result.isOK()) {
                    try {
                        JsonNode json = mapper.readTree(result.getInputStream());
                        result.close();
                        // A LinkedHashMap keeps the lists in the order the server sent them.
                        this.resultObject = new LinkedHashMap<String, List<String>>();

                        JsonNode listNode = json.findValue("userChannelLists");

                        // tato sekcia moze chybat
                        if (listNode != null) {
                            // fields() walks the object's entries in the order they were parsed.
                            Iterator<Map.Entry<String,JsonNode>> favsFields =listNode.fields();
                            while (favsFields.hasNext()) {
                                Map.Entry<String,JsonNode> favItem = favsFields.next();

                                // Each list value must be a JSON array of strings, otherwise a
                                // JsonProcessingException is thrown and reported as a server
                                // error.
                                List<String> channelsKeys = mapper.readValue(favItem.getValue().traverse(), new TypeReference<List<String>>() {});
                                // A repeated list name cannot occur here, because each object
                                // field name appears once after parsing.
                                this.resultObject.put(favItem.getKey(), channelsKeys);
                            }
                        }
                    } catch (JsonProcessingException e) {
                        DebugLog.wtf("ServerApi.loadConfig() failed", e);
                        throw new ServerError("ServerApi.loadConfig() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.loadConfig() failed", e);
                        throw new ConnectionFailedException("ServerApi.loadConfig() failed", e);
                    } finally {
                        IO.close(result);
                    }
                }
                return result;
            }
        };
        return e.execute();
    }

    /**
     * Loads the user's channel list numbers from the server; an anonymous user gets the locally kept lists, if any.
     * The "all::TV" list is filled from the DB when the server has none.
     */
    public ChannelListsNumbers getChannelListUserChannelNumbers() throws ApiException {
        // For an anonymous user with lists already kept in memory, the server is never asked.
        // Otherwise the lists are fetched even for anonymous users.
        if (SL.get(mContext, AppSettingsService.class).isAnonymUser()) {
            // A user that is not anonymous always fetches from the server, even if an in-memory
            // copy exists.
            if (mFavoriteChannelsGroups != null) {
                return mFavoriteChannelsGroups;
            }
        }
        ApiExecutor<ChannelListsNumbers> e = new ApiExecutor<ChannelListsNumbers>() {
            @Override
            HttpResult executiveCode() throws ApiException {

                // The preference name is part of the inline query string.
                HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/get-user-pref.json?name=dalbenia.channelListUserChannelNumbers");
                DebugLog.d("ServerAPI.getChannelsListNumbers() - result code " + result.getResponseCode());

                if (result.isOK()) {

                    ChannelListsNumbers.ListUserChannelNumbersModel channelNumbers = null;
                    ChannelListsNumbers channelLists = null;
                    try {
                        // The model is mapped straight from the stream, without going through a
                        // tree.
                        channelNumbers = mapper.readValue(result.getInputStream(), ChannelListsNumbers.ListUserChannelNumbersModel.class);
                    } catch (JsonProcessingException e) {
                        DebugLog.wtf("ServerApi.getChannelsListNumbers() failed", e);
                        // A malformed preference is not fatal. The lists start out empty and the
                        // flag forces them to be rebuilt and saved.
                        mForcedChannelListUpdate = true; // force channel list update
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.getChannelsListNumbers() failed", e);
                        throw new ConnectionFailedException("ServerApi.getChannelsListNumbers() failed", e);
                    } finally {
                        IO.close(result);
                    }

                    if (channelNumbers != null) {
                        // The server's number lists become the initial channel lists.
                        channelLists = new ChannelListsNumbers(channelNumbers.getListUserChannelNumbers());
                    }
                    else {
                        // Reached only after a JSON error, because read errors throw above. It
                        // yields empty lists that the next step fills.
                        channelLists = new ChannelListsNumbers();
                    }

                            // "all::TV" must always exist, so when the server has none it is built
                            // from the channel numbers stored in the DB.
                            if (channelLists.getByKey("all::TV") == null) {
                                // The "all::TV" list is rebuilt from the numbers the database
                                // already holds.
                                ChannelList allChannelList = SL.get(mContext, DbService.class).getAllChannelNumbers();

                                channelLists.putAllChannelsList(allChannelList);
                            }
                    // Set only on an OK response. A non-OK one leaves the result unset for
                    // ApiExecutor to handle.
                    resultObject = channelLists;
                }
                return result;
            }
        };
        return e.execute();
    }

	/**
	 * A JSONException while building the number string is only printed and nothing is posted. Only
	 * ApiException from the request reaches the caller.
	 */
	public void saveChannelListUserChannelNumbers(ChannelListsNumbers favoriteChannelsGroups) throws ApiException {
		try {
			// Serialises every list's numbering into one string for the preference.
			String channelNumbers = favoriteChannelsGroups.getListUserChannelNumbersString();
			// The fixed path carries the preference name and share=false in its query string.
			saveChannelList(channelNumbers, "sws/subscription/settings/set-user-pref.json?name=dalbenia.channelListUserChannelNumbers&share=false");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The cached groups are cleared before the request is sent, so they stay cleared even if the
	 * POST fails.
	 */
	public void resetChannelPrefs() throws ApiException {
		mFavoriteChannelsGroups = null;
		saveChannelList(null,"sws/subscription/settings/set-user-pref.json?name=dalbenia.channelListUserChannelNumbers&share=false");
	}
	
	
	/**
	 * The path already carries its query string, so it is appended to the API URL verbatim, with
	 * no encoding.
	 */
	private void saveChannelList(String value, final String path) throws ApiException {
		// Copied into a final local so the anonymous executor can read it.
		final String	val = value;
		// post data
		ApiExecutor<Void> e = new ApiExecutor<Void>() {

			@Override
			HttpResult executiveCode() throws ApiException {
				HttpResult result = null;
				// Path and base are joined with a slash, so the path must not start with one.
				String localApiUrl = getApiUrl() + "/" + path;

				try {
					DebugLog.i("" + val);
					boolean repeat;
					// Redirects are followed by hand because instance redirect following is turned
					// off below. Each 301 or 302 reposts the same form body to the Location
					// header. There is no limit on hops, so a redirect loop never ends.
					do { // it solve redirects
						repeat = false;
						// A new connection is built on every pass, because each hop needs a fresh
						// POST.
						HttpURLConnection connection = SimpleHTTP.makeRequest(localApiUrl);
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						// Automatic redirect handling would not resend the POST body, so 301 and
						// 302 are handled by the do/while loop instead.
						connection.setInstanceFollowRedirects(false);
						connection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded;charset=UTF-8");
						connection.setUseCaches(false);
						connection.setDoInput(true);

						// Send request
						DataOutputStream wr = new DataOutputStream(
								connection.getOutputStream());
						// A null value is sent as the literal text "null", because of the "" + val
						// concatenation. resetChannelPrefs depends on this to clear the preference
						// on the server.
						wr.writeBytes("value=" + URLEncoder.encode("" + val, "UTF-8"));
						wr.flush();
						wr.close();

						// openUrl reads the status of the connection that has already been
						// written.
						result = SimpleHTTP.openUrl(connection);

						if (result.getResponseCode() == 302
								|| result.getResponseCode() == 301) {
							repeat = true;
							// The redirect target replaces the URL for the next pass.
							localApiUrl = result.getResponseHeader("Location");
						}
					} while (repeat);
				} catch (IOException e) {
					// An I/O failure is only printed here. If it came before any response, result
					// stays null, and ApiExecutor turns that null into an ApiException.
					e.printStackTrace();
				}
				
				return result;
			}
		};
		e.execute();
	}

	/**
	 * 	Returns list of purchased movies
	 * @throws ApiException
	 */
	public List<MovieEntity> getPurchasedMoviesAsList() throws ApiException {
		// Unwraps the entity list from getPurchasedMovies.
		MoviesListEntity rv = getPurchasedMovies();
		return rv.getEntities();
	}

	public List<MovieEntity> getPurchasedMoviesHistoryAsList() throws ApiException {
		// Unwraps the entity list from getPurchasedMoviesHistory.
		MoviesListEntity rv = getPurchasedMoviesHistory();
		return rv.getEntities();
	}
	
	/**
	 * Returns purchased movies
	 * @throws ApiException
	 */
	public MoviesListEntity getPurchasedMovies() throws ApiException {
		ApiExecutor<MoviesListEntity> e = new ApiExecutor<MoviesListEntity>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				// Plain API URL, with the path added verbatim.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/purchased-entities.json");
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				// A missing or empty listing audience means the parental settings were never set
				// up. The request is refused with NotConfiguredExpcetion before any network call.
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				// A locked parental lock restricts the listing to the configured audience. When
				// unlocked, OVER_18 is sent so that everything is listed.
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				// Both entityCount and firstEntityOffset are sent as "0" here. This method does
				// not page, so whatever the server returns for a count of 0 is used as is.
				uri.appendQueryParameter("entityCount", "0");
				uri.appendQueryParameter("firstEntityOffset", "0");
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());

				// One GET on the plain API URL with the audience, paging, image size and language.
				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.getMyMovies() result code " + result.getResponseCode());
				
				// On a non-OK response no body is parsed and resultObject stays unset. The
				// executor decides what that status means.
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						// An empty or null document is replaced with an empty list, so callers
						// such as getPurchasedMoviesAsList can call getEntities without a null
						// check.
						if (resultObject == null) {
							resultObject = new MoviesListEntity();
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyMovies() failed", e);
						throw new ServerError("ServerApi.getMyMovies() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyMovies() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyMovies() failed", e);
					} finally {
						// The result is closed here on every path that parsed it. On a non-OK
						// response it is returned unclosed.
						IO.close(result);
					}
				}
				
				return result;
			}
		};

		return e.execute();
	}

	public PvrPatternsList getPvrPatterns() throws ApiException {
		ApiExecutor<PvrPatternsList> e = new ApiExecutor<PvrPatternsList>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				// No audience or language is sent for patterns, unlike the movie listings.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-patterns.json");
				uri.appendQueryParameter("firstEntityOffset", "0");
				// Patterns are fetched in one page of at most 200 entries, starting at offset 0.
				// Any entries beyond 200 are not requested.
				uri.appendQueryParameter("entityCount", "200");

				// The log line reuses the movies label, although this is the patterns request.
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMyMovies() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						// A JSON null body becomes an empty PvrPatternsList below.
						resultObject = mapper.readValue(result.getInputStream(), PvrPatternsList.class);
						if (resultObject == null) {
							resultObject = new PvrPatternsList();
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getPvrPastterns() failed", e);
						throw new ServerError("ServerApi.getPvrPastterns() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getPvrPastterns() failed", e);
						throw new ConnectionFailedException("ServerApi.getPvrPastterns() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}
	
	/**
	 * Returns history of purchased movies
	 * @throws ApiException
	 */
	public MoviesListEntity getPurchasedMoviesHistory() throws ApiException {
		// Same request shape as getPurchasedMovies, with the same audience rule and
		// NotConfiguredExpcetion retry, against the purchase history path.
		ApiExecutor<MoviesListEntity> e = new ApiExecutor<MoviesListEntity>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/purchased-entities-history.json");
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				uri.appendQueryParameter("entityCount", "0");
				uri.appendQueryParameter("firstEntityOffset", "0");
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());

				// One GET with the audience, paging, image size and language.
				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.getMyMoviesHistory() result code " + result.getResponseCode());
				
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						if (resultObject == null) {
							resultObject = new MoviesListEntity();
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyMoviesHistory() failed", e);
						throw new ServerError("ServerApi.getMyMoviesHistory() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyMovies() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyMoviesHistory() failed", e);
					} finally {
						IO.close(result);
					}
				}
				
				return result;
			}
		};
		
		return e.execute();
	}
	
	public Boolean setPvrParentalLock(final int prvProgramId, final boolean lockState) throws ApiException {
		ApiExecutor<Boolean> e = new ApiExecutor<Boolean>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				// The plain API URL is used for this lock change.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-lock-program.json");
				// The server expects the literal strings "true" and "false".
				uri.appendQueryParameter("lockState", lockState ? "true" : "false");
				// The program id is sent as decimal text.
				uri.appendQueryParameter("pvrProgramId", Integer.toString(prvProgramId));				
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.setMyRecordingParentalLock() - pvr-lock-program.json result code " + result.getResponseCode());
				// The body is never read, only closed. A success status alone yields true, and any
				// other status yields false.
				if (result.isOK()) {
					try {
						// Set inside a try so that the finally block always closes the unread
						// body.
						resultObject = true;
					} finally {
						IO.close(result);
					}
				} else {
					resultObject = false;
				}
				return result;
			}
		};
		return e.execute();
	}
	
	/**
	 * Returns list of recorded programs
	 * @throws ApiException
	 */
	public List<MovieEntity> getPvrsAsList() throws ApiException {
		// Unwraps the entity list from getPvrs.
		MoviesListEntity rv = getPvrs();
		return rv.getEntities();
	}
	
	
	/**
	 * Returns recorded programs and remembers the recording storage info
	 * @throws ApiException
	 */
	public MoviesListEntity getPvrs() throws ApiException {
		ApiExecutor<MoviesListEntity> e = new ApiExecutor<MoviesListEntity>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				// Recordings are listed from offset 0 with an entity count of "0", like the movie
				// listings.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-programs.json");
				uri.appendQueryParameter("entityCount", "0");
				// failed=false is sent with every request.
				uri.appendQueryParameter("failed", "false");
				uri.appendQueryParameter("firstEntityOffset", "0");
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				// The whole request URI is logged before the call.
				DebugLog.d(uri.toString());

				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.getMyRecordings() result code " + result.getResponseCode());
				
				if (result.isOK()) {
					try {
						// The storage fields are read from the same parsed object that is
						// returned.
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						if (resultObject == null) {
							resultObject = new MoviesListEntity();
						}
						// This is a side effect: every successful fetch replaces the cached
						// storage info read by getMyRecordingsStorageInfo. It is set only after a
						// successful parse.
						mMyRecordingsStorageInfo = new MyRecordingStorageInfo();
						mMyRecordingsStorageInfo.recordingTimeRemaining = ((MoviesListEntity) resultObject).recordingTimeRemaining;
						mMyRecordingsStorageInfo.recordingTimeUsed = ((MoviesListEntity) resultObject).recordingTimeUsed;
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyRecordings() failed", e);
						throw new ServerError("ServerApi.getMyRecordings() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyRecordings() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyRecordings() failed", e);
					} finally {
						IO.close(result);
					}
				}
				
				// A non-OK result is handed back unread, and the cached storage info is left as it
				// was.
				return result;
			}
		};
		
		return e.execute();
	}
	
	/**
	 * This stays null until getPvrs succeeds at least once.
	 */
	private MyRecordingStorageInfo	mMyRecordingsStorageInfo;
	/**
	 * Returns the copy cached by the last successful getPvrs, or null.
	 */
	public MyRecordingStorageInfo getMyRecordingsStorageInfo() {
		return mMyRecordingsStorageInfo;
	}
	
	/**
	 * Fetches storage info directly. The result is not written into the copy cached by getPvrs.
	 */
	public MyRecordingStorageInfo getMyRecordingsSpace() throws ApiException {
		ApiExecutor<MyRecordingStorageInfo> e = new ApiExecutor<MyRecordingStorageInfo>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-time-used.json");

				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.getMyRecordingsStorageInfo() result code " + result.getResponseCode());
				
				if (result.isOK()) {
					try {
						// A JSON null body becomes an empty info object below.
						resultObject = mapper.readValue(result.getInputStream(), MyRecordingStorageInfo.class);
						if (resultObject == null) {
							resultObject = new MyRecordingStorageInfo();
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyRecordingsStorageInfo() failed", e);
						throw new ServerError("ServerApi.getMyRecordingsStorageInfo() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyRecordingsStorageInfo() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyRecordingsStorageInfo() failed", e);
					} finally {
						IO.close(result);
					}
				}
				
				return result;
			}
		};
		return e.execute();
	}
	
	/**
	 * The path may already contain a query string, because appendEncodedPath inserts it verbatim.
	 * The methodName argument is only used in log and exception messages.
	 */
	private List<MovieEntity> getMySimpleMovies(final String path, final boolean ignoreParentalControl, final String methodName) throws ApiException {
		ApiExecutor<List<MovieEntity>> e = new ApiExecutor<List<MovieEntity>>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				// Plain API URL. The caller's path is added verbatim, query string included.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath(path);

				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI." + methodName + " result code " + result.getResponseCode());
				
				if (result.isOK()) {
					try {
						// Jackson's ObjectMapper is static and shared by every instance and
						// thread. Enabling this feature here briefly changes how every other
						// concurrent read on the same mapper deserializes. If readValue throws,
						// the disable below is skipped and the feature stays enabled for all later
						// reads.
						mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<List<MovieEntity>>(){});
						mapper.disable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
						if (resultObject == null) {
							// An empty or null document gives an empty list, so filtering and
							// callers get a list.
							resultObject = new ArrayList<MovieEntity>();
						}
						if (!ignoreParentalControl) {
							// Filtering happens in place on the parsed list, before it is handed
							// to the executor.
							ParentalControl.filterEntitiesSimple(mContext, (List) resultObject);
						}
					} catch (JsonMappingException e) {
						// content that cannot be mapped is treated as an empty list
						resultObject = new ArrayList<MovieEntity>();
					} catch (JsonProcessingException e) {
						// Reached only for parse errors that are not mapping errors, because
						// JsonMappingException is a subclass caught by the clause above.
						DebugLog.wtf("ServerApi." + methodName + " failed", e);
						throw new ServerError("ServerApi." + methodName + " failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi." + methodName + " failed", e);
						throw new ConnectionFailedException("ServerApi." + methodName + " failed", e);
					} finally {
						IO.close(result);
					}
				}
				
				// The finally block above has already closed the result when it was OK.
				return result;
			}
		};
		return e.execute();
	}
	
	public MoviesListEntity getMyRecentlyWatched(final int offset, final int count) throws ApiException {
		ApiExecutor<MoviesListEntity> e = new ApiExecutor<MoviesListEntity>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				// The path is joined to the base URL by string concatenation, so getApiUrl must
				// not end with a slash.
				Uri.Builder uri = Uri.parse(getApiUrl() + "/sws/subscription/content/get-visited.json").buildUpon();
				// The audience check runs before any request, so an unconfigured app never sends
				// this call.
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				// Unlike the other listings, this one pages. The offset and count come from the
				// caller unchecked.
				uri.appendQueryParameter("entityCount", "" + count);
				uri.appendQueryParameter("firstEntityOffset", "" + offset);
				uri.appendQueryParameter("imageSize", mImageSize);
				// The ISP and tariff come from stored settings.
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				// The offers are added as repeated "offer" parameters through appendMultipleParam.
				appendMultipleParam(uri, "offer", s.getOffers());
				uri.appendQueryParameter("tariff", s.getTariff());

				// One GET carrying paging, audience, offers and locale.
				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.getMyRecentlyWatched() result code " + result.getResponseCode());
				
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						// This has no null fallback, unlike the other listings. An empty document
						// makes getEntities fail here with a NullPointerException.
						ParentalControl.filterEntitiesSimple(mContext, ((MoviesListEntity)resultObject).getEntities());
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyRecentlyWatched() failed", e);
						throw new ServerError("ServerApi.getMyRecentlyWatched() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyRecentlyWatched() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyRecentlyWatched() failed", e);
					} finally {
						IO.close(result);
					}
				}
				
				return result;
			}
		};
		return e.execute();
	}
	
	/**
	 * Any ApiException is printed and swallowed, so callers cannot tell whether the delete
	 * succeeded.
	 */
	public void removeMyRecentlyWatched(final MovieEntity me) {
		ApiExecutor<LinkedList<Device>> e = new ApiExecutor<LinkedList<Device>>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				// Plain API URL, with the path added verbatim.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/content/delete-visited.json");
				// When me is null, the request is still sent, with no contentId or contentType.
				if( me != null ) {
					// The id and type are turned into text with String.valueOf.
					uri.appendQueryParameter("contentId", String.valueOf(me.getId()));
					uri.appendQueryParameter("contentType", String.valueOf(me.getEntityType()));
				} 
				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.removeMyRecentlyWatched() result code " + result.getResponseCode());
				// Only an OK body is parsed. Other statuses go to errorDetect through ApiExecutor.
				if (result.isOK()) {
					try {
						// The response is parsed as a list of Device only to check that it is
						// valid JSON. The value is not returned by this method.
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<LinkedList<Device>>(){});
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.removeMyRecentlyWatched()", e);
						throw new ServerError("ServerApi.removeMyRecentlyWatched() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.removeMyRecentlyWatched() failed", e);
						throw new ConnectionFailedException("ServerApi.removeMyRecentlyWatched() failed", e);
					} finally {
						IO.close(result);
					}
				}
				
				return result;
			}
		};
		try {
			// Errors from execute are caught below, so this method declares no exceptions.
			e.execute();
		} catch (ApiException e1) {
			e1.printStackTrace();
		}
	}
	
	public List<MovieEntity> getMyRecentlyVisited(boolean ignoreParentalControl) throws ApiException {
		// The preference name travels in the path's query string, and getMySimpleMovies adds it
		// verbatim.
		return getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=recentlyVisitedEntities", ignoreParentalControl, "getMyRecentlyVisited()");
	}

	public List<MovieEntity> getMyBookmarks() throws ApiException {
		// Keeps parental filtering on by default.
		return getMyBookmarks(false);
	}

	public List<MovieEntity> getMyBookmarks(boolean ignoreParentalControl) throws ApiException {
		List<MovieEntity> bookmarks = getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=bookmarks", ignoreParentalControl, "getMyBookmarks()");
		
		// The result is written to the local database before returning. If that write throws, the
		// exception propagates after the log line.
		try {
			// The local bookmarks are replaced with the list just loaded, after any parental
			// filtering.
			SL.get(mContext, DbService.class).setBookmarks(bookmarks);
		} finally {
			DebugLog.d("UpdateService.setBookmarks() - ended");
		}
		
		return bookmarks;
	}

	public List<MovieEntity> getMyReminders() throws ApiException {
		// ignoreParentalControl is fixed to false, so reminders are always filtered.
		List<MovieEntity> reminders = getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=reminders", false, "getMyReminders()");
		
		try {
			// The local reminders table is replaced with the filtered list.
			SL.get(mContext, DbService.class).setReminders(reminders);
		} finally {
			DebugLog.d("UpdateService.setReminders() - ended");
		}

		return reminders;
	}
	
	/**
	 * A null genre searches all VOD with no genre facet. The search starts at offset 0 and returns
	 * at most 200 entries.
	 */
	public MoviesListEntity getSearchVod(String genre) throws ApiException {
		// Facet keys already carry the "field." prefix here, so getSearchResult sends them
		// unchanged.
		Map<String, HashSet<String>> selectedFacetFields = new HashMap<String, HashSet<String>>();
		HashSet<String> type = new HashSet<String>();
		type.add(MovieEntity.TYPE_VOD);
		// The type facet always holds only the VOD type.
		selectedFacetFields.put("field.type", type);
		if (genre != null) {
			HashSet<String> genres = new HashSet<String>();
			// Concatenating with "" turns the genre into a plain String and never yields null
			// here.
			genres.add(genre + "");
			selectedFacetFields.put("field.genre", genres);
		}
			
		// No search text, not limited to new items, no rating order, first 200 results.
		return getSearchResult(null, selectedFacetFields, false, false, 0, 200);
	}

	/** Stream protocols that can not be played*/
	public static final String[] STREAM_PROTOCOLS_NOT_SUPPORTED = {"DASH"};

	public MoviesListEntity getSearchResult(final String searchString, final Map<String, HashSet<String>> selectedFacetFields,
											final boolean onlyNew, final boolean orderByRating, final int offset, final int count) throws ApiException {

		ApiExecutor<MoviesListEntity> e = new ApiExecutor<MoviesListEntity>() {

			@Override
			SimpleHTTP.HttpResult executiveCode() throws ApiException {

				// The path is joined by concatenation to the plain API URL.
				final Uri.Builder uri = Uri.parse(getApiUrl() + "/sws/subscription/search/search.json").buildUpon();
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);

				// An empty or missing tariff stops the call before any request is sent.
				if(s.getTariff() == null || s.getTariff().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}

				// With the parental lock off, the audience is OVER_18, so listings are not
				// narrowed by age.
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}

				uri.appendQueryParameter("entityCount", "" + count);
				// deviceType gives TABLET or MOBILE, depending on the feature flag and the screen.
				uri.appendQueryParameter("deviceType", deviceType(mContext));
				// facetAll=true is sent with every search.
				uri.appendQueryParameter("facetAll", "true");
				uri.appendQueryParameter("firstEntityOffset", "" + offset);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				appendMultipleParam(uri, "offer", s.getOffers());
				// Without search text, only the facets narrow the results.
				if (searchString != null) {
					uri.appendQueryParameter("search", searchString);
				}
				// The tariff is sent last among the fixed parameters.
				uri.appendQueryParameter("tariff", s.getTariff());

				if (onlyNew) {
					// The calendar starts from the current time in the default time zone.
					final Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					// Start of today in local time minus 365 days. Leap days are not counted, and
					// the milliseconds field is not reset, so the bound can be off by up to 999
					// ms.
					final long fromTimestamp = cal.getTimeInMillis() - SEARCH_ONLY_NEW_BACK_TIMESTAMP;
					// Open-ended range syntax: everything from fromTimestamp onward.
					uri.appendQueryParameter("field.startTimestamp", "[" + fromTimestamp + " TO *]");
					uri.appendQueryParameter("field.type", MovieEntity.TYPE_VOD);
					// Repeating the parameter asks for both types.
					uri.appendQueryParameter("field.type", MovieEntity.TYPE_OPVR);
				}
				// Rating order also limits the results to entries rated -1 or higher.
				if (orderByRating) {
					uri.appendQueryParameter("sortField", "rating");
					uri.appendQueryParameter("sortOrder", "DESC");
					uri.appendQueryParameter("field.rating", "[-1 TO *]");
				}
				if (selectedFacetFields != null) {
					// This removes keys from the caller's map. Rating and start-time filters come
					// only from the orderByRating and onlyNew flags.
					selectedFacetFields.remove("rating");
					selectedFacetFields.remove("startTimestamp");
					// Each value of a facet becomes its own repeated parameter.
					for (final Map.Entry<String, HashSet<String>> field : selectedFacetFields.entrySet()) {
						// Null keys, empty keys and null value sets are skipped silently.
						if (field.getValue() != null && field.getKey() != null && !TextUtils.isEmpty(field.getKey())) {
							for (final String value : field.getValue()) {
								if (!TextUtils.isEmpty(value)) {
									// Keys that already contain "field." are sent as they are;
									// other keys get the prefix, so both forms of a key give the
									// same parameter.
									if(field.getKey().contains("field.")){
                                        uri.appendQueryParameter(field.getKey(), value);
                                    }else {
                                        uri.appendQueryParameter("field." + field.getKey(), value);
                                    }
								}
							}
						}
					}
				}


				// One GET with every parameter collected above.
				SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

				DebugLog.d("ServerAPI.getSearchResult() result code " + result.getResponseCode());

				// A non-OK result is returned to ApiExecutor unread and leaves resultObject unset.
				if (result.isOK()) {
					try {
                        resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
                        // Results are also filtered on the device after the server's audience
                        // filter.
                        ParentalControl.filterEntitiesSimple(mContext, resultObject.getEntities());

                    } catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getSearchResult() failed", e);
						throw new ServerError("ServerApi.getSearchResult() failed", e);

					} catch (IOException e) {
						DebugLog.e("ServerApi.getSearchResult() failed", e);
						throw new ConnectionFailedException("ServerApi.getSearchResult() failed", e);

                    } finally {
                        IO.close(result);
                    }
                }
                // The finally block above has already closed the result when it was OK.
                return result;
            }
        };
        return e.execute();
    }

    /**
	 * Loads VOD genre names keyed by genre id.
	 *
	 * @throws ApiException
	 */
	public SparseArray<String> getEntitiesGenres() throws ApiException {
		ApiExecutor<SparseArray<String>> e = new ApiExecutor<SparseArray<String>>() {

			@Override
			SimpleHTTP.HttpResult executiveCode() throws ApiException {
				// Settings are read inside executiveCode, so each retry reads them fresh.
				final AppSettingsService s = SL.get(mContext, AppSettingsService.class);

				// Checked even when the lock is off, where the stored audience is not sent.
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}

				// Starts from the plain API URL. The path is added further down.
				final Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}

				// Query parameters are added before the path here, which gives the same URI
				// because Uri.Builder keeps them apart.
				uri.appendEncodedPath("sws/server/vod/genre-entries.json");

				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());

				// One GET with audience, image size, ISP and language.
				final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getEntitiesGenres() result code " + result.getResponseCode());

				if (result.isOK()) {
					try {
						final JsonNode json = mapper.readTree(result.getInputStream());

						// Created only after the body is parsed, so a non-OK response leaves the
						// result unset.
						resultObject = new SparseArray<String>();
						// get reads only a top-level "entities" field, unlike the findValue calls
						// inside the loop.
						final JsonNode entities = json.get("entities");
						if (entities != null) {
							for (int i = 0; i < entities.size(); i++) {
								JsonNode faset = entities.get(i);
								// findValue searches nested nodes too, so the first "id" or "name"
								// found at any depth is used. A later duplicate id replaces the
								// earlier name.
								resultObject.put(faset.findValue("id").asInt(), faset.findValue("name").asText());
							}
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getEntitiesGenres() failed", e);
						throw new ServerError("ServerApi.getEntitiesGenres() failed during JSON parsing", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getEntitiesGenres() IOException", e);
						throw new ConnectionFailedException("ServerApi.getEntitiesGenres() failed", e);
					} catch (Exception e) {
						// Any other failure, such as an entry without id or name, is also reported
						// as ServerError.
						DebugLog.wtf("ServerApi.getEntitiesGenres() failed", e);
						throw new ServerError("ServerApi.getEntitiesGenres() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}

	public String stripHtml(String html){
		// Null becomes an empty string, so descriptions are never null after getEntityDetail.
		if (html == null)
			return "";

		// The flag-less fromHtml is deprecated from API 24; FROM_HTML_MODE_LEGACY keeps the same
		// output.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			// Tags are dropped and entities decoded, for example "<b>Hi</b> &amp; bye" becomes "Hi
			// & bye".
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
		} else {
			return Html.fromHtml(html).toString();
		}
	}

	/**
	 * Get details of one list row.
	 *
	 * @param type VOD, OPVR, EPG, NPVR
	 * @return entity detail
	 * @throws ApiException
	 */
	public MovieEntity getEntityDetail(final int id, final String type) throws ApiException {
		// Logs the id and type before the request is built.
		DebugLog.v("ServerApiService.getEntityDetail(" + id + "," + type + ")");

		// Replaced by the executor's result below. A non-OK response can leave it null.
		MovieEntity searchResult = new MovieEntity();
		ApiExecutor<MovieEntity> e = new ApiExecutor<MovieEntity>() {

			@Override
			SimpleHTTP.HttpResult executiveCode() throws ApiException {
				final AppSettingsService s = SL.get(mContext, AppSettingsService.class);

				// Currency is required even for EPG and NPVR types, which do not send it.
				if (s.getCurrency() == null || s.getCurrency().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}

				Uri.Builder uri = null;

				// Type names are matched ignoring case; an unmatched type reaches the
				// IllegalArgumentException below.
				if (MovieEntity.TYPE_VOD.equalsIgnoreCase(type) || MovieEntity.TYPE_OPVR.equalsIgnoreCase(type)) {

					// VOD and OPVR share the entity-detail request with currency, offers and
					// device type.
					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/server/vod/entity-detail.json");

					// altCurrency is sent only when it is set and not empty.
					if (!TextUtils.isEmpty(s.getAltCurrency())) {
						uri.appendQueryParameter("altCurrency", s.getAltCurrency());
					}
					uri.appendQueryParameter("currency", s.getCurrency());
					// deviceType never returns null, so this parameter is always added.
					addParameterIfNotNull(uri, "deviceType", deviceType(mContext));
					uri.appendQueryParameter("entityId", "" + id);
					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("isp", s.getISP());
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
					appendMultipleParam(uri, "offer", s.getOffers());
					// tvodOrdered is sent as stored in settings.
					uri.appendQueryParameter("tvodOrdered", s.getTvOrdered());
				}
				if (MovieEntity.TYPE_EPG.equalsIgnoreCase(type)) {
					// EPG details take the id as epgId and send no currency or offers.
					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/server/tv/epg-detail.json");
					uri.appendQueryParameter("epgId", "" + id);
					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				}
				if (MovieEntity.TYPE_NPVR.equalsIgnoreCase(type)) {
					// NPVR details take the id as pvrProgramId.
					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/subscription/vod/pvr-program-detail.json");

					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
					uri.appendQueryParameter("pvrProgramId", "" + id);
				}

				// IllegalArgumentException is unchecked, so it passes through ApiExecutor's catch
				// clauses unchanged.
				if (uri == null) throw new IllegalArgumentException("Unknown type " + type);

				final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

				DebugLog.d("ServerAPI.getMySimpleMovies() result code " + result.getResponseCode());

				if(result.isOK()){
					try {

                        resultObject = mapper.readValue(result.getInputStream(), MovieEntity.class);
                        // Keeps the type the caller asked for, not whatever the response held.
                        resultObject.setType(type);
						// Both descriptions are reduced to plain text, and null becomes "".
						resultObject.shortDescription = stripHtml(resultObject.shortDescription);
						resultObject.longDescription = stripHtml(resultObject.longDescription);

						// A computed parental result is stored only when the server gave neither
						// an audience nor a parental value.
						if (resultObject.audience == null && resultObject.parentalControl == null) {
                            resultObject.parentalControl = ParentalControl.checkEntity(mContext, resultObject);
                        }

                    } catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMovieDetail() failed", e);
						throw new ServerError("ServerApi.getMovieDetail() failed", e);

					} catch (IOException e) {
						DebugLog.e("ServerApi.getMovieDetail() failed", e);
						throw new ConnectionFailedException("ServerApi.getMovieDetail() failed", e);

					} finally {
						IO.close(result);
					}
				}
                return result;
            }

        };
        // execute returns whatever resultObject holds when the loop ends.
        searchResult = e.execute();
        return searchResult;
	}

	/**
	 * Get source for playback.
	 *
	 * @param serviceType if null, will be determined from movie.getEntityType()
	 * @throws ApiException
	 */
	public StreamSource getStream(final MovieEntity me, String serviceType) throws ApiException {

		// Set only in the time-shift branch below, and copied onto the returned source.
		boolean timeshiftEndTrimmed = false;
		
		// Stays 0 unless the resume request or the recently watched list supplies a value.
		double watchPosition = 0.0;	
		if (serviceType == null) {
			// OPVR already matches this first branch, so the later OPVR branch that would pick
			// NPVR is never reached. An unknown type leaves serviceType null.
			if (MovieEntity.TYPE_VOD.equalsIgnoreCase(me.getEntityType()) || MovieEntity.TYPE_OPVR.equalsIgnoreCase(me.getEntityType())) {
				// Both VOD and OPVR items play as VOD movies when no service type was given.
				serviceType = MovieEntity.SERVICE_TYPE_VOD_MOVIE;
			} else if (MovieEntity.TYPE_NPVR.equalsIgnoreCase(me.getEntityType())) {
				serviceType = MovieEntity.SERVICE_TYPE_VOD_NPVR;
			} else if (MovieEntity.TYPE_EPG.equalsIgnoreCase(me.getEntityType())) {
				// EPG items default to live TV.
				serviceType = MovieEntity.SERVICE_TYPE_LIVE_TV;
			} else if (MovieEntity.TYPE_OPVR.equalsIgnoreCase(me.getEntityType())) {
				serviceType = MovieEntity.SERVICE_TYPE_VOD_NPVR;
			}
		}
		
		// Only VOD movies ask entity-start-player for a resume position. A failure there is logged
		// and playback goes on with position 0.
		if(MovieEntity.SERVICE_TYPE_VOD_MOVIE.equalsIgnoreCase(serviceType)){

			// This request is made directly, not through ApiExecutor, so an auth failure here is
			// not retried.
			final Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
			uri.appendEncodedPath("sws/subscription/vod/entity-start-player.json");
	
			uri.appendQueryParameter("deviceType", deviceType(mContext));
			uri.appendQueryParameter("entityId", "" + me.getId());
			// objectType is fixed to CONTENT.
			uri.appendQueryParameter("objectType", "CONTENT");
	
			final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
			// Any non-OK status is only logged here, and the stream request below still goes
			// ahead.
			if (result.isOK()) {
				try {
					JsonNode json = mapper.readTree(result.getInputStream());
					// asDouble(0) covers a non-numeric value; a missing field makes findValue
					// return null and throws outside the caught types.
					watchPosition = json.findValue("watchPosition").asDouble(0);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				DebugLog.d("ServerAPI.getStream() - entity-start-player.json result code " + result.getResponseCode());
			} else {
				DebugLog.w("ServerAPI.getStream() - entity-start-player.json result code " + result.getResponseCode());
			}
		}

		// The streaming request uses the plain API URL.
		final Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/server/streaming/uris.json");

		if (me.channelKey != null) {
			// The channel key is added only when the item has one.
			uri.appendQueryParameter("channelKey", "" + me.channelKey);
		}
		// Ids of 0 or below are not sent as contentId.
		if (me.getId() > 0) {
			uri.appendQueryParameter("contentId", "" + me.getId());
		}
		// deviceType gives TABLET or MOBILE, depending on the feature flag and the screen.
		uri.appendQueryParameter("deviceType", deviceType(mContext));

		// For timeshift and NPVR the position from the recently watched list replaces any earlier
		// value. Only the first 200 entries are searched, and the last match wins.
		if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(serviceType) || MovieEntity.SERVICE_TYPE_VOD_NPVR.equals(serviceType)) {
			// take the watch position of this entity from the recently watched entities
			List<MovieEntity> recentItems = getMyRecentlyWatched(0, 200).getEntities();
			// The lookup above runs a full ApiExecutor request, and its parental filtering has
			// already removed entries the user may not list.
			if (recentItems != null) {
				Iterator<MovieEntity> iter = recentItems.iterator();
				while (iter.hasNext()) {
					MovieEntity entity = iter.next();
					// Entries are matched by id only, not by type.
					if (me.getId() == entity.entityId) {
						watchPosition = entity.watchPosition;
					}
				}
			}
			
		}
		if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(serviceType)) {
			// The item's own timestamps are used as the base window before any overlap is added.
			Long startTimestamp = me.startTimestamp;
			Long endTimestamp = me.endTimestamp;
			// Channel details come from ChannelInfoService by key.
			Channel channelInfo = SL.get(mContext, ChannelInfoService.class).getChannel(me.channelKey);
			if (channelInfo != null) {
				// Widen the EPG window by the channel's overlaps; with no channel info the raw EPG
				// timestamps are used.
				startTimestamp = startTimestamp - channelInfo.epgStartOverlap;
				endTimestamp = endTimestamp + channelInfo.epgEndOverlap;
			}
			// Clamp a timeshift window that ends within the last four minutes so it ends four
			// minutes ago, but keep it at least two minutes long. Example: start=10:00:00,
			// now=10:05:00 gives end=max(10:02:00, 10:01:00)=10:02:00.
			if (endTimestamp > System.currentTimeMillis() - 1000 * 60 * 4) {
				endTimestamp = Math.max(startTimestamp + 1000 * 60 * 2, System.currentTimeMillis() - 1000 * 60 * 4);
				DebugLog.d("Timeshift end trimmed from " + me.endTimestamp + " + " + (channelInfo == null ? 0 : channelInfo.epgEndOverlap));
				DebugLog.d("                        to " + endTimestamp);

				// The trimmed flag compares against the raw EPG end, without the end overlap, so a
				// window that only lost overlap time is not reported as trimmed.
				if (me.endTimestamp > endTimestamp) {
					timeshiftEndTrimmed = true;
				}
			}
			// Both bounds are sent as epoch milliseconds in decimal text.
			uri.appendQueryParameter("fromTimestamp",  "" + startTimestamp);
			uri.appendQueryParameter("toTimestamp", "" + endTimestamp);
		}
		// Start-over sends only the programme start, with no end and no overlap applied.
		if (MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(serviceType)) {
			uri.appendQueryParameter("fromTimestamp", "" + me.startTimestamp);
		}

		// The resolved service type is always sent, even if it is still null.
		uri.appendQueryParameter("serviceType", serviceType);
		// The subscription code comes from settings.
		uri.appendQueryParameter("subscriptionCode", SL.get(mContext,AppSettingsService.class).getSubscription());

		final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

		DebugLog.v("ServerAPI.getStream() result code " + result.getResponseCode());

		if (result.isOK()) {
			try {
				// parseUris throws NotSupportedException when no source can be played, and that
				// reaches the caller.
				StreamSource source = parseUris(result);
				// The resume position and the trim flag are attached to the chosen source.
				source.setWatchPosition(watchPosition);
				source.setTimeshiftEndTrimmed(timeshiftEndTrimmed);
				return source;
			} catch (JsonProcessingException e) {
				DebugLog.wtf("ServerApiService.getStream - JSON parsing failed", e);
			} catch (IOException e) {
				DebugLog.e("ServerApiService.getStream - IOException", e);

			}

		} else {
			if (result.getResponseCode() == 404) {
				// getServerResponseObject never returns null, so its toString can be checked at
				// once.
				final ServerErrorResponse erResponse = getServerResponseObject(result);
				DebugLog.d("ServerApiService", "getStream()  - 404 NOT FOUND status: " + erResponse.toString());
				// Matches "Purchase" or "purchase" by leaving out the first letter; any other 404
				// becomes NotFoundException.
				if (erResponse.toString().contains("urchase")) { //Purchase required
					throw new NotPurchasedException("ServerApiService.getStream() - Not purchased.");
				} else {
					throw new NotFoundException("ServerApiService.getStream() - Not found.");
				}
			}

			// The error body can be read once only, so it is read here for a 403 alone and errorDetect
			// reads it for the other codes (a 464 time-shift limit among them).
			if (result.getResponseCode() == 403) {
				ServerErrorResponse erResponse = getErrorResponse(result);
				// A 403 becomes ForbiddenAccessException only with this status message; everything
				// else goes to errorDetect.
				if ((result.getResponseCode() == 403) && ("country-not-permitted".equalsIgnoreCase(erResponse.statusMessage))) {
					throw new ForbiddenAccessException();
				}
			}
			// For a 403 whose message is not country-not-permitted, and for every other status,
			// errorDetect decides the exception. For 304 or 480 it returns, and the method ends
			// with null.
			errorDetect(result);
		}

		// Reached when parsing fails on an OK response, since those exceptions are only logged, or
		// when errorDetect returns without throwing.
		return null;
	}

	public StreamSource getLiveStream(final String channelKey) throws ApiException {

		// The live stream URL uses the plain API URL.
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/server/streaming/uris.json");

		StreamSource source = null;

		// A null channelKey sends no request and returns null.
		if (channelKey != null) {
			uri.appendQueryParameter("channelKey", "" + channelKey);
			uri.appendQueryParameter("deviceType", deviceType(mContext));
			// The service type is always live TV here.
			uri.appendQueryParameter("serviceType", MovieEntity.SERVICE_TYPE_LIVE_TV);
			uri.appendQueryParameter("subscriptionCode", SL.get(mContext, AppSettingsService.class).getSubscription());

			final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

			DebugLog.v("ServerAPI.getLiveStream() result code " + result.getResponseCode());

			if (result.isOK()){
				try {
					// A parse failure is only logged, and the method then returns null.
					source = parseUris(result);
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApiService.getStream - JSON parsing failed", e);
				} catch (IOException e) {
					DebugLog.e("ServerApiService.getStream - IOException", e);
				}
            } else {
                if (result.getResponseCode() == 404) { 
					// The same purchase check on the 404 body as in getStream.
					final ServerErrorResponse erResponse = getServerResponseObject(result);
					DebugLog.d("ServerApiService", "getStream()  - 404 NOT FOUND status: " + erResponse.toString());
					if (erResponse.toString().contains("urchase")) { //Purchase required
						throw new NotPurchasedException("ServerApiService.getStream() - Not purchased.");
					} else {
						throw new NotFoundException("ServerApiService.getStream() - Not found.");
					}
                }
                // Unlike getStream, a 403 country-not-permitted goes through errorDetect here,
                // which also posts the country message before throwing.
                errorDetect(result);
            }
		}

		// Null when no key was given or parsing failed.
		return source;
	}

	private Boolean streamIsSupported(String streamProtocol) {
		// Each candidate is compared against every listed protocol.
		for (String notSupportedStreamProtocol : STREAM_PROTOCOLS_NOT_SUPPORTED) {
			// The match is exact and case-sensitive, so "dash" would count as supported. A null
			// protocol throws here.
			if (streamProtocol.equals(notSupportedStreamProtocol)) {
				return false;
			}
		}
		return true;
	}

	private StreamSource parseUris(SimpleHTTP.HttpResult result) throws JsonProcessingException, IOException, NotSupportedException {
		// findValue searches the whole tree for the first "uris" field; a response without it
		// makes findValue return null before traverse is reached.
		JsonParser uris_parser = mapper.readTree(result.getInputStream()).findValue("uris").traverse();
		// The sources are mapped as an array, so their order follows the response.
		StreamSource[] sources = mapper.readValue(uris_parser, new TypeReference<StreamSource[]>() {});

		// An empty list and a list with only unsupported protocols both end in
		// NotSupportedException, with different messages.
		if (sources.length == 0) {
			throw new NotSupportedException("ServerApiService.getStream() - no uri in response - not playable on this device");
		}

		StreamSource stream= null;
		// Starts at the largest int, so any supported source with a lower priority is taken first.
		int streamPriority = Integer.MAX_VALUE;

		for (StreamSource source: sources) {
			// Strict less-than keeps the first source among equal priorities; lower priority
			// numbers win. Protocols listed in STREAM_PROTOCOLS_NOT_SUPPORTED are never chosen.
			if (streamIsSupported(source.getStreamingProtocol()) && (source.getPriority() < streamPriority)) {
				// Example: priorities DASH 1, HLS 2, HLS 2. DASH is skipped and the first HLS is
				// chosen.
				stream = source;
				streamPriority = stream.getPriority();
			}
		}

		if (stream == null) {
			throw new NotSupportedException("ServerApiService.getStream() - no supported stream in response - not playable on this device");
		}

		return stream;

	}

	/**
	 * errorDetect decides success from the status code alone; the body is closed without being
	 * read.
	 */
	public void rateVodEntity(int entityId, int rating) throws ApiException {
		// The rating is sent directly, not through ApiExecutor, so there is no relogin retry.
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/rate-entity.json");
		uri.appendQueryParameter("entityId", String.valueOf(entityId));
		uri.appendQueryParameter("rating", String.valueOf(rating));
		SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
		try {
			// On an OK status errorDetect returns at once. Otherwise it throws the matching
			// exception.
			errorDetect(result);
		} finally {
			// Closed in finally, so the connection is released even when errorDetect throws.
			IO.close(result);
		}
	}

	public int recordEpgAdd(int epgId) throws ApiException {
		// -2 means the response was OK but its body could not be read or parsed. A missing
		// pvrProgramId also gives -2 through asInt's default.
		int result = -2;
		// The path and epgId are appended by concatenation to the plain API URL.
		StringBuilder url = new StringBuilder(getApiUrl());
		url.append("/sws/subscription/vod/pvr-add-program.json?epgId=" + epgId);
		// Made directly, not through ApiExecutor, so an auth failure is not retried.
		HttpResult serverResult = SimpleHTTP.openUrl(url.toString());
		try {
			if (serverResult.isOK()) {
				try {
					JsonNode root = mapper.readTree(serverResult.getInputStream());
					// findValue searches the whole tree, so the first pvrProgramId at any depth is
					// used.
					Integer newAddedPvrId = root.findValue("pvrProgramId").asInt(-2);
					DebugLog.d("ServerApiService.recordEpgAdd(" + epgId + ") added, prvrProgramId is " + newAddedPvrId);
					// The parsed id, or -2, replaces the initial -2.
					result = newAddedPvrId;
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApiService.recordEpgAdd(" + epgId + ") failed because of JSON error" , e);
				} catch (IOException e) {
					DebugLog.e("ServerApiService.recordEpgAdd(" + epgId + ") failed because of IO error" , e);
				}
			} else {
				// Status 463 is reported as -1 instead of going to errorDetect. Any other non-OK
				// status goes to errorDetect.
				if (serverResult.getResponseCode() == 463) {
					result = -1;
				} else {
					errorDetect(serverResult);
				}
			}
		} finally {
			// Closed on every path, including the one where errorDetect throws.
			IO.close(serverResult);
		}
		return result;
	}

	public int recordEpgSeriesAdd(int epgId) throws ApiException {
		// -2 means an OK response whose body could not be read or parsed.
		int result = -2;
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/pvr-add-simple-pattern.json");
		uri.appendQueryParameter("epgId", String.valueOf(epgId));
		// The language is sent as a three-letter ISO code from the device locale.
		uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
		// One GET with epgId and language, made directly without retry.
		HttpResult serverResult = SimpleHTTP.openUrl(uri);
		try {
			if (serverResult.isOK()) {
				try {
					JsonNode root = mapper.readTree(serverResult.getInputStream());
					// A missing pvrPatternId gives -1, the same value as a non-OK response that
					// errorDetect lets through.
					Integer newAddedPvrId = root.findValue("pvrPatternId").asInt(-1);
					DebugLog.d("ServerApiService.recordEpgSeriesAdd(" + epgId + ") added, pvrPatternId is " + newAddedPvrId);
					result = newAddedPvrId;
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApiService.recordEpgSeriesAdd(" + epgId + ") failed because of JSON error" , e);
				} catch (IOException e) {
					DebugLog.e("ServerApiService.recordEpgSeriesAdd(" + epgId + ") failed because of IO error" , e);
				}
			} else {
				// If errorDetect returns without throwing, the caller receives -1.
				errorDetect(serverResult);
				result = -1;
			}
		} finally {
			IO.close(serverResult);
		}
		return result;
	}

	public void recordEpgRemove(int pvrProgramId) throws ApiException {
		// Logs the id before the request.
		DebugLog.d("ServerApiService.recordEpgRemove(" + pvrProgramId + ")");
		StringBuilder url = new StringBuilder(getApiUrl());
		url.append("/sws/subscription/vod/pvr-remove-program.json?pvrProgramId=" + pvrProgramId);
		HttpResult serverResult = SimpleHTTP.openUrl(url.toString());
		// Success is decided by status alone. An OK response makes errorDetect return at once.
		errorDetect(serverResult);
	}

	public void recordEpgSeriesRemove(int pvrPatternId, boolean removeAlreadyRecorderPVR) throws ApiException {
		DebugLog.d("ServerApiService.recordEpgSeriesRemove(" + pvrPatternId + ", " + removeAlreadyRecorderPVR + ")");
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/pvr-remove-pattern.json");
		// The server takes the literal strings "true" and "false".
		uri.appendQueryParameter("includePvrPrograms", removeAlreadyRecorderPVR ? "true" : "false");
		// The pattern id is sent as decimal text.
		uri.appendQueryParameter("pvrPatternId", "" + pvrPatternId);
		HttpResult serverResult = SimpleHTTP.openUrl(uri);
		// Made directly, so a failure throws straight to the caller.
		errorDetect(serverResult);
	}

	public void channgeRecordingPatternState(final int pvrPatternId, final boolean enabled) throws ApiException {
		DebugLog.d("ServerApiService.channgeRecordingPatternState(" + pvrPatternId + ", " + enabled + ")");
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("/sws/subscription/vod/pvr-change-pattern-state.json");
		uri.appendQueryParameter("pvrPatternId", "" + pvrPatternId);
		// The state is sent as the literal text "true" or "false".
		uri.appendQueryParameter("enabled", enabled ? "true" : "false");
		HttpResult serverResult = SimpleHTTP.openUrl(uri);
		// Status alone decides success, and no body is read.
		errorDetect(serverResult);
	}

	/**
	 * Filled by Jackson from the purchase response. On a non-OK response it holds only the status
	 * code.
	 */
	public static class PurchasedEntityInfo {
		public static final int ENTITY_NOT_AVAILABLE = 461;
		public static final int SUBSCRIPTION_HAS_INSUFFICIENT_CREDIT = 462;
		public static final int PURCHASE_PIN_DOESNT_MATCH = 474;
		public static final int PURCHASE_PIN_INVALID_DATA = 470;
		/**
		 * purchaseEntity sets this from the HTTP status.
		 */
		public int responseCode;

		public boolean isOK() {
			// Only status 200 counts as success. The class constants give the other codes a caller
			// can expect in responseCode.
			return responseCode == 200;
		}

		/**
		 * Remaining credit.
		 */
		public String remainingCredit;

		/* Expiration timestamp for the purchased entity.*/
		public long expirationTime;
	}

	public PurchasedEntityInfo purchaseEntity(final int id, final String pin) throws ApiException {
		DebugLog.v("ServerApiService.purchaseEntity(" + id + ")");
		// Runs through ApiExecutor, so an auth failure retries the purchase request.
		ApiExecutor<PurchasedEntityInfo> exec = new ApiExecutor<PurchasedEntityInfo>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				// Purchases use the secured API URL.
				Uri.Builder uri = Uri.parse(getApiUrlSecured()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/purchase-entity.json");
				uri.appendQueryParameter("deviceType", deviceType(ServerApiService.this.mContext));
				uri.appendQueryParameter("id", "" + id);
				// The PIN is sent as a query parameter on the secured API URL.
				uri.appendQueryParameter("pin", pin);
				HttpResult serverResult = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.purchaseEntity() result code " + serverResult.getResponseCode());
				if (serverResult.isOK()) {
					try {
						// The body is mapped straight into PurchasedEntityInfo.
						resultObject = mapper.readValue(serverResult.getInputStream(), PurchasedEntityInfo.class);
						// An empty body maps to null and is treated as a server error, not as
						// success.
						if (resultObject == null) {
							DebugLog.wtf("ServerApiService.purchaseEntity(" + id + ") server return NULL");
							throw new ServerError("Server return nothing for purchase request");
						}
						// Set after parsing, so the HTTP status replaces any responseCode field
						// that came in the body.
						resultObject.responseCode = serverResult.getResponseCode();
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.purchaseEntity(" + id + ")", e);
						throw new ServerError("ServerApi.purchaseEntity() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.purchaseEntity() failed", e);
						throw new ConnectionFailedException("ServerApi.purchaseEntity() failed", e);
					} finally {
						IO.close(serverResult);
					}
				} else {
					// A non-OK purchase does not throw here. The caller gets an object holding
					// only the status code and must compare it with the constants above.
					resultObject = new PurchasedEntityInfo();
					resultObject.responseCode = serverResult.getResponseCode();
				}
				return serverResult;
			}
		};
		return exec.execute();
	}

	/**
	 * Plain holder that Jackson fills from each element of the chapters array by matching field
	 * names.
	 */
	public static class EntityChapter {
		public String media;
		public int seconds;
		public String title;
	}

	public EntityChapter[] getEntityChapters(final int entityId) throws ApiException {
		ApiExecutor<EntityChapter[]> exec = new ApiExecutor<EntityChapter[]>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				// Settings are read inside executiveCode, so a retry reads them fresh.
				AppSettingsService appSettings = SL.get(mContext, AppSettingsService.class);
				// Chapters need a configured ISP. A null or empty value fails before any request.
				if(appSettings.getISP() == null || appSettings.getISP().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/server/vod/entity-chapters.json");
				uri.appendQueryParameter("entityId", "" + entityId);
				// Image size, ISP and language follow the usual listing parameters.
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("isp", appSettings.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				HttpResult serverResult = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getEntityChapters() result code " + serverResult.getResponseCode());
				// On a non-OK status resultObject is left unset, and the result is up to
				// ApiExecutor.
				if (serverResult.isOK()) {
					try {
						JsonNode node = mapper.readTree(serverResult.getInputStream());
						// Takes the first "entities" field at any depth and reads it as the
						// chapter array.
						node = node.findValue("entities");
						// The found node is streamed back through the mapper into a typed array.
						JsonParser parser = node.traverse();
						// An empty array gives an empty result array.
						resultObject = mapper.readValue(parser, new TypeReference<EntityChapter[]>() {});
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.getEntityChapters(" + entityId +")", e);
						throw new ServerError("ServerApi.getEntityChapters() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getEntityChapters() failed", e);
						throw new ConnectionFailedException("ServerApi.getEntityChapters() failed", e);
					} finally {
						IO.close(serverResult);
					}
				}
				return serverResult;
			}
		};
		return exec.execute();
	}

	public List<Device> getPairedDevices() throws ApiException {
		ApiExecutor<List<Device>> exec = new ApiExecutor<List<Device>>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				// Plain API URL with no query parameters.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/paired-devices.json");
				HttpResult serverResult = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getPairedDevices() result code " + serverResult.getResponseCode());
				if (serverResult.isOK()) {
					try {
						// The body is mapped into a LinkedList of Device.
						resultObject = mapper.readValue(serverResult.getInputStream(), new TypeReference<LinkedList<Device>>() {});
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.getPairedDevices()", e);
						throw new ServerError("ServerApi.getPairedDevices() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getPairedDevices() failed", e);
						throw new ConnectionFailedException("ServerApi.getPairedDevices() failed", e);
					} finally {
						IO.close(serverResult);
					}
				}
				return serverResult;
			}
		};
		return exec.execute();
	}

	public void removePairedDevice(final String deviceId) throws ApiException {
		ApiExecutor<LinkedList<Device>> exec = new ApiExecutor<LinkedList<Device>>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/remove-device.json");
				// The device id goes in the query string.
				uri.appendQueryParameter("deviceId", deviceId);
				HttpResult serverResult = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.removePairedDevice(" + deviceId + ") result code " + serverResult.getResponseCode());
				if (serverResult.isOK()) {
					try {
						// The returned device list is parsed but not given back by this method.
						resultObject = mapper.readValue(serverResult.getInputStream(), new TypeReference<LinkedList<Device>>() {});
						// device was removed, refresh settings
						GlobalHandlerService handler = SL.get(mContext, GlobalHandlerService.class);
						// Settings are refreshed only after the server accepted the removal and
						// its body parsed.
						handler.sendEmptyMessage(R.id.message_refresh_settings);
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.removePairedDevice()", e);
						throw new ServerError("ServerApi.removePairedDevice() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.removePairedDevice() failed", e);
						throw new ConnectionFailedException("ServerApi.removePairedDevice() failed", e);
					} finally {
						IO.close(serverResult);
					}
				}
				return serverResult;
			}
		};
		exec.execute();
	}

	public void setDeviceName(final String deviceIdOrStbCode, final String newDeviceName, final boolean stbDevice) throws ApiException {
		ApiExecutor<LinkedList<Device>> exec = new ApiExecutor<LinkedList<Device>>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				// Plain API URL, with the path added verbatim.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/set-device-name.json");
				// STB accounts are named by account code, other devices by device id.
				if (stbDevice) {
					uri.appendQueryParameter("deviceName", newDeviceName);
					uri.appendQueryParameter("subscriptionStbAccountCode", deviceIdOrStbCode);
				} else {
					uri.appendQueryParameter("deviceId", deviceIdOrStbCode);
					uri.appendQueryParameter("deviceName", newDeviceName);
				}

				HttpResult serverResult = SimpleHTTP.openUrl(uri);
				// The log shows the id or code together with the status.
				DebugLog.d("ServerAPI.setDeviceName(" + deviceIdOrStbCode + ") result code " + serverResult.getResponseCode());
				if (serverResult.isOK()) {
					try {
						// The returned device list is parsed but not given back by this method.
						resultObject = mapper.readValue(serverResult.getInputStream(), new TypeReference<LinkedList<Device>>() {});

						// update the name of the matching STB locally
						if (stbDevice) {
							// Walks the same list object that getStbsForEdit returns, so the new
							// name shows there at once.
							for (StbAccount item : mSTBs.getStbsForEdit()) {
								if (deviceIdOrStbCode.equals(item.code)) {
									item.deviceName = newDeviceName;
									// Only the first account with that code is renamed.
									break;
								}
							}
						}

						// deviceName was updated, refresh settings
						GlobalHandlerService handler = SL.get(mContext, GlobalHandlerService.class);
						handler.sendEmptyMessage(R.id.message_refresh_settings);
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.setDeviceName()", e);
						throw new ServerError("ServerApi.setDeviceName() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.setDeviceName() failed", e);
						throw new ConnectionFailedException("ServerApi.setDeviceName() failed", e);
					} finally {
						IO.close(serverResult);
					}
				}
				return serverResult;
			}
		};
		exec.execute();
	}

	/**
	 * Function selects all purchased channelKeys
	 * and calls loadEPGForChannel for each of them with the given day.
	 *
	 * @throws InterruptedException
	 */
	public void loadEPGs(Time selectedDate, boolean forceCheck) throws ApiException,
		InterruptedException {


		// Walks every purchased channel and loads one day of EPG for each.
		DebugLog.v("ServerApiService.loadEPGs() - started");

		DbService dbService = SL.get(mContext, DbService.class);

		int channelKeyColumnIndex;

		// The cursor comes straight from the database service.
		Cursor channelKeysCursor = dbService.getPurchasedChannels();
		// The column index is looked up once and reused for every row.
		channelKeyColumnIndex = channelKeysCursor.getColumnIndex(ChannelColumns.channelKey.toString());

		// Counts channels for the pause below.
		int ii=0;
		// The interrupt flag is checked before each channel. An interrupt stops the remaining
		// channels but not the one in progress.
		while (channelKeysCursor.moveToNext() && // There is still next key
			!Thread.currentThread().isInterrupted()) { // And thread wasn't interrupeted

			// The key is read from the current row.
			String channelKey = channelKeysCursor.getString(channelKeyColumnIndex);

			// forceCheck is passed through, so without it channels with stored data are skipped.
			loadEPGForChannel(channelKey, selectedDate, forceCheck);

			// Every 5th request sleep for 100ms
			if(ii%5 == 0) {
				Thread.currentThread().sleep(100);
			}
			// ii starts at 0, so the pause follows channels 1, 6, 11 and so on. An interrupt
			// during sleep throws InterruptedException out of loadEPGs.
			ii++;
		}

		DebugLog.v("ServerApiService.loadEPGs() - completed");
	}

	/**
	 * Function load epg for channel and store it in the DB
	 * @return true when EPG was refreshed or false if nothing was done - data are already
	 * in the DB
	 */
	public boolean loadEPGForChannel(final String channelKey, final Time date_, final boolean forceRefresh) throws ApiException {
		// Unless forced, the call skips the network when the DB already holds programmes for that
		// day and channel, and returns false.
		if(!forceRefresh) {
			// if refresh is not forced - check if this channel info already exist
			DbService dbService = SL.get(mContext, DbService.class);
			// A day that already holds programmes for this channel is not requested again.
			if(dbService.isProgramForDay(date_, channelKey)) {
				DebugLog.d("ServerApiService.loadEPGForChannel(" + channelKey + ","
					+ date_ + "," + forceRefresh + ") - stop, data exist and no"
					+ " forceRefresh requested");
				return false;
			}
		}
		// Runs through ApiExecutor, so an auth failure retries the EPG request.
		ApiExecutor<Void> exec = new ApiExecutor<Void>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				// Works on a copy so the caller's Time is left unchanged.
				Time date = new Time(date_);
				// The window starts at 22:00 of the given day and ends at 05:59:59 two days later,
				// about 32 hours. It covers the evening before and the early morning after the
				// next calendar day.
				date.hour = 22; // from 22:00 of the given day
				date.minute = 0;
				date.second = 0;
				// normalize fixes overflow such as monthDay past the end of the month. For
				// example, the 31st plus two becomes the 2nd of the next month.
				date.normalize(true);
				// Epoch milliseconds of 22:00:00 on the given day, in the Time's time zone.
				long fromTimestamp = date.toMillis(true);

				// Two separate increments add two days. normalize below rolls them into the next
				// month or year if needed.
				date.monthDay++;
				date.monthDay++;
				date.hour = 5; // till 5:59:59 two days later
				date.minute = 59;
				date.second = 59;
				date.normalize(true);
				// On a day without a DST change the window is 31 h 59 min 59 s, that is
				// 115,199,000 ms after fromTimestamp.
				long toTimestamp = date.toMillis(true);

				// Plain API URL, with the path added verbatim.
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/server/tv/channel-programs.json");
				uri.appendQueryParameter("channelKey", channelKey);
				// Both bounds are sent in milliseconds as decimal text.
				uri.appendQueryParameter("fromTimestamp", "" + fromTimestamp);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				// offer may repeat, one value for each configured offer.
				appendMultipleParam(uri, "offer", SL.get(mContext, AppSettingsService.class).getOffers());
				uri.appendQueryParameter("toTimestamp", "" + toTimestamp);

				// The window, channel and offers form the request.
				HttpResult serverResult = SimpleHTTP.openUrl(uri);
				try {
					if (serverResult.isOK()) {
						// A response served from cache is not parsed or stored again. The rows
						// written from it earlier stay as they are.
						if (!serverResult.isFromCache()) {
							JsonNode root = mapper.readTree(serverResult.getInputStream());

							storeEpgForOneDayAndOnedChannel(channelKey, fromTimestamp, toTimestamp, root);
						}
					}
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApi.loadEPGForChannel() failed", e);
					throw new ServerError("ServerApi.loadEPGForChannel() failed", e);
				} catch (IOException e) {
					DebugLog.e("ServerApi.loadEPGForChannel() failed", e);
					throw new ConnectionFailedException("ServerApi.loadEPGForChannel() failed", e);
				} finally {
					IO.close(serverResult);
				}
				// The finally block above has already closed the result.
				return serverResult;
			}
		};

		// Any ApiException from execute reaches the caller.
		exec.execute();
		// Returns true once the request has run. It does so even when the response was cached or
		// not OK and nothing was stored.
		return true;
	}

	/**
	 * Stores EPG data from json for one channel and one day.
	 * Channel KEY and Date is used to truncate epg store before load new one.
	 *
	 * @param channelKey
	 * @param epg
	 */
	private void storeEpgForOneDayAndOnedChannel(String channelKey, long fromTimestamp, long toTimeStamp, JsonNode epg) {
		// The stored date is one day after fromTimestamp. For 22:00 on the 10th, rows are keyed to
		// the 11th, the day the window is centred on.
		Time date = new Time();
		// The time is set from the window start in milliseconds.
		date.set(fromTimestamp);
		date.monthDay ++;
		date.normalize(true);

		// format3339(true) gives the date only, with no time part, and this string keys the rows.
		String dateString = date.format3339(true);

		// Database and channel info are read before the transaction opens.
		DbService dbService = SL.get(mContext, DbService.class);
		// trailer channels get no empty block when the server returns no EPG
		Channel channelFromDb = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);

		// Defaults to false when the channel is unknown.
		boolean isTrailerChannel = false;
		// A channel missing from ChannelInfoService is treated as a non-trailer channel.
		if (channelFromDb != null) {
			isTrailerChannel = channelFromDb.trailerChannel;
		}
		try {
			// Truncation and all inserts run in one transaction. Only commit marks them done. If
			// an exception skips commit, endTransaction still runs from finally.
			dbService.beginTransaction();

			// truncateEpg in area connected with this day
			dbService.truncateProgram(date, channelKey);

			// parse all entities
			Iterator<JsonNode> namesIterator = epg.elements();
			// -1 marks the first item as having no predecessor. Each later item gets the epgId of
			// the item before it.
			int prevEpgIdForNextBuffer = -1;
			// An empty array skips the loop and goes to the empty-block branch.
			if (namesIterator.hasNext()) {
				JsonNode currentNode = namesIterator.next();
				// Each row is written one step late. The loop first peeks at the following node to
				// fill nextName, nextTimestamp and nextEpgId. Only the last item is stored without
				// those fields.
				while (true) {
					// Start and end are read as longs in milliseconds.
					long currentItemStartTimestamp = currentNode.get("startTimestamp").asLong();
					long currentItemEndTimestamp = currentNode.get("endTimestamp").asLong();

					long durationOfBufferedEpg = 60*60*1000; // 1hour
					// Caps each end at toTimeStamp plus 54 minutes (one hour minus six). With the
					// window ending at 05:59:59, no stored item ends after 06:53:59 of that day,
					// so a long last programme is cut there.
					currentItemEndTimestamp = Math.min(toTimeStamp + durationOfBufferedEpg - (6*60*1000), currentItemEndTimestamp);


					ContentValues cvs = new ContentValues();
					// Every row of this window shares the same date key.
					cvs.put(ProgramColumns.date.toString(), dateString);
					cvs.put(ProgramColumns.channelKey.toString(), channelKey);
					// epgId and name come from the current node.
					cvs.put(ProgramColumns.epgId.toString(), currentNode.get("epgId").asInt());
					cvs.put(ProgramColumns.name.toString(), currentNode.get("name").asText());
					// A JSON null shortDescription is stored as an empty string, not the text
					// "null".
					cvs.put(ProgramColumns.shortDescription.toString(), currentNode.get("shortDescription").isNull() ?
							"" : currentNode.get("shortDescription").asText());
					// Server timestamps are in milliseconds and are stored as seconds.
					cvs.put(ProgramColumns.startTimestamp.toString(), String.valueOf(currentItemStartTimestamp / 1000));
					cvs.put(ProgramColumns.endTimestamp.toString(), String.valueOf(currentItemEndTimestamp / 1000));
					// A JSON null or true stores 1, and only a value read as false stores 0.
					// npvrEnabled below follows the same rule.
					cvs.put(ProgramColumns.timeShiftEnabled.toString(), (!currentNode.get("timeShiftEnabled").isNull()
							&& currentNode.get("timeShiftEnabled").asBoolean() == false) ? 0 : 1);
					cvs.put(ProgramColumns.npvrEnabled.toString(), (!currentNode.get("npvrEnabled").isNull()
							&& currentNode.get("npvrEnabled").asBoolean() == false) ? 0 : 1);
					// Example: for A (5) then B (9), A is stored with prevEpgId -1 and nextEpgId
					// "9", and B with prevEpgId 5 and no next fields.
					cvs.put(ProgramColumns.prevEpgId.toString(), prevEpgIdForNextBuffer);


					// Remembered for the next row's prevEpgId.
					prevEpgIdForNextBuffer = currentNode.get("epgId").asInt();

					// Last element: store it with no "next" fields and leave the loop.
					if (!namesIterator.hasNext()) {
						// The last row is stored without next fields.
						dbService.addNewProgramItem(cvs);
						break;
					}

					currentNode = namesIterator.next();

					// The next programme's name is stored on the current row.
					cvs.put(ProgramColumns.nextName.toString(), currentNode.get("name").asText());
					long nextItemStartTimestamp = currentNode.get("startTimestamp").asLong();
					// The next start is also divided by 1000 into seconds.
					cvs.put(ProgramColumns.nextTimestamp.toString(),String.valueOf(nextItemStartTimestamp / 1000));		// updating next information
					// nextEpgId is stored as text, while epgId above is stored as an int.
					cvs.put(ProgramColumns.nextEpgId.toString(), "" + currentNode.get("epgId").asInt());
					dbService.addNewProgramItem(cvs);

					// Yields between rows so a long EPG list does not hog the thread.
					Thread.yield();
				}
			}
			else if (!isTrailerChannel){
				// When server returns no value and the channel isn't a trailer channel,
				// create an empty 24 hour epg item
				storeEpgEmptyBlock(channelKey, dateString, fromTimestamp, fromTimestamp + PROGRAM_ONE_DAY_IN_IMS, ID_NO_PROGRAM_FOR_CHANNEL);
			}

			// Commit covers both the truncation and every insert.
			dbService.commit();
		}
		finally {
			dbService.endTransaction();
		}
	}

	/**
	 * Insert empty teleguide program blocks (16 blocks of two hours) to database
	 * @param id only the value -3 inserts anything
	 */
	private void storeEpgEmptyBlock(String channelKey, String dateString, long fromTimestamp, long toTimeStamp, int id) {
		// The database service is fetched before the id check.
		DbService db = SL.get(mContext, DbService.class);
		// Only the -3 marker inserts rows. Any other id returns before the loop, so nothing is
		// written.
		if (id != ID_NO_PROGRAM_FOR_CHANNEL) {
			return;
		}
		// Sixteen two-hour blocks.
		for (int i = 0; i < 16; i++) {
			ContentValues cv = new ContentValues();
			cv.put(ProgramColumns.epgId.toString(), id);
			cv.put(ProgramColumns.date.toString(), dateString);
			// The block name is a localized string resource.
			cv.put(ProgramColumns.name.toString(), mContext.getResources().getString(R.string.empty_no_epg));
			cv.put(ProgramColumns.channelKey.toString(), channelKey);
			// Timestamps are stored in seconds: fromTimestamp arrives in milliseconds and is
			// divided by 1000, then each block is offset by i * 7200 s. Example: fromTimestamp
			// 1000000000 ms gives block 0 as 1000000 to 1007200 and block 15 as 1108000 to
			// 1115200, so the 16 blocks cover 32 hours from the start. toTimeStamp is not used.
			cv.put(ProgramColumns.startTimestamp.toString(), String.valueOf((fromTimestamp / 1000) + i * 2 * 60 * 60));
			cv.put(ProgramColumns.endTimestamp.toString(), String.valueOf((fromTimestamp / 1000) + (i + 1) * 2 * 60 * 60));
			db.addNewProgramItem(cv);
		}
	}

	/**
	 * Store to database only subscribe channels for this user
	 * without any details and without data for teleguide
	 * @param sChannelsJson Json with all channels
	 */
	private void storeSubscribedChannels(JsonNode sChannelsJson) {
		// Writes or updates one row per subscription channel, then renumbers.
		DbService db = SL.get(mContext, DbService.class);
		DebugLog.v("ServerApiService.storeSubscribedChannels() - started");
		Iterator<JsonNode> sChannels = sChannelsJson.elements();
		// Counters for the totals that are stored in settings at the end.
		int lockedChannelsCount = 0;
		int allChannelsCount = 0;
		while (sChannels.hasNext()) {
			JsonNode channel = sChannels.next();
			ContentValues cv = new ContentValues();
			// textValue gives null when the key is missing or not text.
			String channelKey = channel.get("channelKey").textValue();
			// Entries with neither a channelKey nor the dvb flag have no key to store them under,
			// so they are skipped. They are also left out of both counters.
			if (channelKey == null && !channel.get("dvb").asBoolean()) {
				continue;
			}
			// The DVB name is read once and used both for the key and for the stored name.
			String dvbChannelName = channel.get("dvbChannelName").textValue();
			if (channel.get("dvb").asBoolean()) {
				// DVB channels are keyed as "DVB:" plus dvbChannelName, replacing any channelKey
				// sent with them. generateSubscriptionChannels builds the same key, so the two
				// must stay in step. A null name gives the key "DVB:null".
				channelKey = "DVB:" + channel.get("dvbChannelName").textValue();
				//extract DVB channel name without additional information (number of channel, www)
				if (dvbChannelName != null) {
					cv.put(ChannelColumns.channelName.toString(), dvbChannelName.replaceFirst("dvb://.*$","").trim());
				}
			}
			// The number comes from the subscription entry.
			cv.put(ChannelColumns.channelNumber.toString(), channel.get("channelNumber").asInt());

			// Locked channels count toward the locked total.
			cv.put(ChannelColumns.parentalControl.toString(), channel.get("parentalControl").asBoolean() ? 1 : 0);
			if (channel.get("parentalControl").asBoolean()) {
				lockedChannelsCount++;
			}
			allChannelsCount++;

			// The iptv and dvb flags are stored as 1 or 0.
			cv.put(ChannelColumns.iptv.toString(), channel.get("iptv").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.dvb.toString(), channel.get("dvb").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.dvbChannelName.toString(), dvbChannelName);
			// The DVB type is stored as text, or null when absent.
			cv.put(ChannelColumns.dvbChannelType.toString(), channel.get("dvbChannelType").textValue());

			// Every channel in this list is marked purchased. storeAllChannelsWithDetails sets the
			// flag only for keys found in the purchased map.
			cv.put(ChannelColumns.purchased.toString(), 1);

			// Updates the row when the key exists and adds it otherwise.
			db.updateOrAddChannelItem(channelKey, cv);
		}
		// Renumbering runs once, after all rows are written, so it sees the complete set.
		db.reindexChannelNumber();
		// Both totals replace the stored values.
		SL.get(mContext, AppSettingsService.class).setAllChannelsCount(allChannelsCount);
		SL.get(mContext, AppSettingsService.class).setLockedChannelsCount(lockedChannelsCount);
		DebugLog.v("ServerApiService.storeSubscribedChannels() - completed");
	}

	/**
	 * Store to database all available channels for application
	 * contains info about all channels
	 * @param channelsJson Json with all channels
	 * @param purchasedChannelsJson Json with all purchased channels for user
	 */
	private void storeAllChannelsWithDetails(JsonNode channelsJson, JsonNode purchasedChannelsJson) {
		// Writes one row per channel in the full channel list.
		DbService db = SL.get(mContext, DbService.class);
		DebugLog.v("ServerApiService.storeAllChannelsWithDetails() - started");
		Iterator<JsonNode> sChannels = channelsJson.elements();
		while (sChannels.hasNext()) {
			JsonNode channel = sChannels.next();
			// The key comes from asText, so a missing or null key becomes text.
			String channelKey = channel.get("channelKey").asText();
			ContentValues cv = new ContentValues();
			// Basic channel fields are copied as ints, text or 1 and 0.
			cv.put(ChannelColumns.channelId.toString(), channel.get("channelId").asInt());
			cv.put(ChannelColumns.channelName.toString(), channel.get("channelName").asText());
			cv.put(ChannelColumns.originalLanguage.toString(), channel.get("originalLanguage").asText());
			cv.put(ChannelColumns.weight.toString(), channel.get("weight").asInt());
			cv.put(ChannelColumns.trailer.toString(), channel.get("trailer").asBoolean() ? 1 : 0);
			// textValue keeps a JSON null logo as null.
			cv.put(ChannelColumns.logo.toString(), channel.get("logo").textValue());


			// Every channel in this list is stored as IPTV.
			cv.put(ChannelColumns.iptv.toString(), 1);
			// Playback capability flags are stored as 1 or 0.
			cv.put(ChannelColumns.timeShiftEnabled.toString(), channel.get("timeShiftEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.startOverTvEnabled.toString(), channel.get("startOverTvEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.pauseTvEnabled.toString(), channel.get("pauseTvEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.liveTvPlayable.toString(), channel.get("liveTvPlayable").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.recordTvPlayable.toString(), channel.get("recordTvPlayable").asBoolean() ? 1 : 0);

			cv.put(ChannelColumns.parentalControl.toString(), channel.get("parentalControl").asBoolean() ? 1 : 0);

			// A JSON null for npvrEnabled is treated as enabled. A missing field would fail on
			// get(), not on this check.
			cv.put(ChannelColumns.npvrEnabled.toString(), (channel.get("npvrEnabled").isNull() || channel.get("npvrEnabled").asBoolean()) ? 1 : 0);
			// The nPVR timing flags follow the plain asBoolean rule.
			cv.put(ChannelColumns.npvrForStartedProgram.toString(), channel.get("npvrForStartedProgram").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.npvrForEndedProgram.toString(), channel.get("npvrForEndedProgram").asBoolean() ? 1 : 0);

			// Stored media duration is copied as an int.
			cv.put(ChannelColumns.storedMediaDuration.toString(), channel.get("storedMediaDuration").asInt());
			// The overlap times are stored as the epgStartOverlap and epgEndOverlap columns that
			// getStream reads.
			cv.put(ChannelColumns.epgStartOverlap.toString(), channel.get("programStartOverlapTime").asInt());
			cv.put(ChannelColumns.epgEndOverlap.toString(), channel.get("programEndOverlapTime").asInt());

			// Categories are inserted each time this runs. Whether repeated calls add duplicate
			// rows depends on insertChannelCategories.
			JsonNode categories = channel.get("categories");
			Iterator<JsonNode> cs = categories.elements();
			while (cs.hasNext()) {
				JsonNode c = cs.next();
				// Each category id is stored against the channel key.
				db.insertChannelCategories(channelKey, c.asInt());
			}

			JsonNode sources = channel.get("liveTvSources");
			// Live sources are read as an array.
			Iterator<JsonNode> ss = sources.elements();
			// Only the first live source URI is kept. With an empty array, liveTvSource is left
			// out of the row.
			if (ss.hasNext()) {
				JsonNode s = ss.next();
				cv.put(ChannelColumns.liveTvSource.toString(), s.get("uri").asText());
			}

			// purchasedChannelsJson is looked up by field name, so it must be an object keyed by
			// channelKey, not an array.
			if (purchasedChannelsJson.has(channelKey)) {
				cv.put(ChannelColumns.purchased.toString(), 1);
			}

			// Updates the row when the key exists and adds it otherwise.
			db.updateOrAddChannelItem(channelKey, cv);
		}
		DebugLog.v("ServerApiService.storeAllChannelsWithDetails() - completed");
	}

	public void storeRecentItems(final Collection<MovieEntity> recentItems) throws ApiException {
		// The preference name and share=true travel in the path.
		storeItems(recentItems, "sws/subscription/settings/set-user-pref.json?name=recentlyVisitedEntities&share=true");
	}

	public void storeBookmarkItems(final Collection<MovieEntity> recentItems) throws ApiException {
		// Bookmarks also update the local table after the upload, in the finally block of
		// storeItems.
		storeItems(recentItems, "sws/subscription/settings/set-user-pref.json?name=bookmarks&share=true");
	}

	public void storeRemindersItems(final Collection<MovieEntity> recentItems) throws ApiException {
		// Reminders also update the local table after the upload, in the finally block of
		// storeItems.
		storeItems(recentItems, "sws/subscription/settings/set-user-pref.json?name=reminders&share=true");
	}

	public void storeItems(final Collection<MovieEntity> recentItems, final String savePath) throws ApiException {
		// size() is called on the collection, so a null collection fails here.
		DebugLog.d("ServerApiService.storeItems(" + savePath + ") | count: " + recentItems.size());
		@SuppressWarnings("ConstantConditions")
		final ApiExecutor<Void> e = new ApiExecutor<Void>() {
			@Override
			SimpleHTTP.HttpResult executiveCode() throws ApiException {
				// The array is rebuilt on every attempt.
				ArrayNode array = mapper.createArrayNode();
				for (MovieEntity me : recentItems) {
					// Null entries and entries with id -1 are left out of the upload. They are
					// still passed to setBookmarks or setReminders in the finally block.
					if (me != null && me.getId() != -1) {
						ObjectNode item = mapper.createObjectNode();
						// The type is written back onto the entity so the local copy matches the
						// uploaded value.
						me.setType(me.getEntityType());
						// The id is written as a number.
						item.put("entityId", me.getId());

						//normalize some types
						item.put("type", me.getEntityType());
						// A null title or cover is written as JSON null.
						item.put("title", me.title);
						item.put("coverImage", me.coverImage);
						// Timestamps are written only when set.
						if (me.createdTimestamp != null) {
							item.put("createdTimestamp", me.createdTimestamp);
						}
						if (me.startTimestamp != null) {
							item.put("startTimestamp", me.startTimestamp);
						}
						if (me.endTimestamp != null) {
							// duration is sent only when there is no endTimestamp.
							item.put("endTimestamp", me.endTimestamp);
						} else if (me.duration != null) {
							item.put("duration", me.duration);
						}
						if (me.year != null) {
							item.put("year", me.year);
						}
						if (me.channelKey != null) {
							item.put("channelKey", me.channelKey);
						}
						// genres is always present in the JSON, as an empty array when the entity
						// has none.
						ArrayNode genres = item.putArray("genres");
						if (me.genres != null) {
							for (String genre : me.genres) {
								genres.add(genre);
							}
						}
						if (me.audience != null) {
							item.put("audience", me.audience);
						}
						array.add(item);
					}
				}
				SimpleHTTP.HttpResult result = null;
				try {
					// The JSON array is written as compact text.
					String s = mapper.writeValueAsString(array);
					// Path and base are joined with a slash, so the path must not start with one.
					String localApiUrl = getApiUrl() + "/" + savePath;
					boolean repeat;
					// Automatic redirects are turned off, so 301 and 302 are followed by hand.
					// Each pass rebuilds the POST and sends the same body again to the Location
					// header. There is no limit on how many times this repeats.
					do {
						repeat = false;

						// A new connection is built for every hop.
						HttpURLConnection r = SimpleHTTP.makeRequest(localApiUrl);
						r.setRequestMethod("POST");
						r.setDoOutput(true);
						r.setInstanceFollowRedirects(false);
						r.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
						r.setUseCaches(false);
						r.setDoInput(true);
						DataOutputStream wr = new DataOutputStream(r.getOutputStream());
						// The JSON array is sent URL-encoded as a single form field named value.
						wr.writeBytes("value=" + URLEncoder.encode(s, "UTF-8"));
						wr.flush();
						wr.close();

						result = SimpleHTTP.openUrl(r);

						// workaround for getting around automatic following of redirects
						if (result.getResponseCode() == 302
								|| result.getResponseCode() == 301) {
							repeat = true;
							// The redirect target replaces the URL for the next pass.
							localApiUrl = result.getResponseHeader("Location");
						}
					} while (repeat);
					// Only the response after the last redirect is checked for errors.
					errorDetect(result);
				} catch (JsonGenerationException e) {
					DebugLog.wtf("ServerApiService.storeRecentItems() failed", e);
					throw new FatalException(e);
				} catch (JsonMappingException e) {
					DebugLog.wtf("ServerApiService.storeRecentItems() failed", e);
					throw new FatalException(e);
				} catch (IOException e) {
					DebugLog.e("ServerApiService.storeRecentItems() failed IOException:"+e.getLocalizedMessage(), e);
					throw new ServerError(e);
				} finally {
					// Runs in finally, so the local bookmarks are replaced even when the upload
					// threw.
					if ("sws/subscription/settings/set-user-pref.json?name=bookmarks&share=true".equals(savePath)) {
						SL.get(mContext, DbService.class).setBookmarks(recentItems);
						mContext.getContentResolver().notifyChange(Contract.getUriProgram(mContext), null);
					}
					if ("sws/subscription/settings/set-user-pref.json?name=reminders&share=true".equals(savePath)) {
						SL.get(mContext, DbService.class).setReminders(recentItems);
						mContext.getContentResolver().notifyChange(Contract.getUriProgram(mContext), null);
					}
				}
				// The last response is returned to ApiExecutor.
				return result;
			}
		};
		e.execute();
	}

	public void updateChannelsLocks() throws ApiException {
		try {
			// The body comes either from the server's subscription channels or from the local
			// database.
			String subscriptionChannels = this.generateSubscriptionChannels();
			// A null body means no channels came from the server or the database. In that case
			// nothing is posted and nothing is refreshed.
			if (subscriptionChannels != null) {
				// The plain API URL, with the path appended by concatenation.
				String url = getApiUrl() + "/sws/subscription/settings/set-subscription-channels.json";
				boolean repeat;
				SimpleHTTP.HttpResult result;
				do {
					repeat = false;
					/**
					 * The body is written directly because its parameters
					 * are already encoded
					 */
					HttpURLConnection r = SimpleHTTP.makeRequest(url);
					r.setRequestMethod("POST");
					r.setDoOutput(true);
					r.setInstanceFollowRedirects(false);
					r.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					r.setUseCaches(false);
					r.setDoInput(true);
					DataOutputStream wr = new DataOutputStream(r.getOutputStream());
					try {
						// The body is written as it is, because generateSubscriptionChannels
						// encodes it already.
						wr.writeBytes(subscriptionChannels);
						wr.flush();
						result = SimpleHTTP.openUrl(r);
					} finally {
						// Closed in finally, so the stream is released even when openUrl throws.
						IO.close(wr);
					}
					if (result.getResponseCode() == 302
							|| result.getResponseCode() == 301) {
						repeat = true;
						// The redirect target replaces the URL for the next pass.
						url = result.getResponseHeader("Location");
					}
				} while (repeat);
				// Any error status throws here, before the reload below.
				errorDetect(result);
				// Channels are reloaded and the settings refresh message is sent only after
				// errorDetect returns.
				SL.get(mContext, ChannelInfoService.class).preloadChannels();
				SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_refresh_settings);
			}
		} catch (JsonGenerationException e) {
			// JSON errors while building the body become FatalException.
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed", e);
			throw new FatalException(e);
		} catch (JsonMappingException e) {
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed", e);
			throw new FatalException(e);
		} catch (SQLiteException e) {
			// Database errors from the fallback path become FatalException.
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed - SQL", e);
			throw new FatalException(e);
		} catch (IOException e) {
			DebugLog.e("ServerApiService.updateChannelsConfiguration() failed IOException:"+e.getLocalizedMessage(), e);
			// Network errors become ServerError.
			throw new ServerError(e);
		}
	}

	private String generateSubscriptionChannels() throws ApiException, IOException {
		// Stays null only when neither source yields any channel.
		String result = null;

		// Channels are loaded first so the getChannel lookups below can find them.
		SL.get(mContext, ChannelInfoService.class).preloadChannels();
		// A separate GET made directly. Its I/O errors reach the caller.
		JsonNode subscriptionChannelsJson = this.getSubscriptionChannels();
		if ((subscriptionChannelsJson != null) && subscriptionChannelsJson.size() > 0) {
			Iterator<JsonNode> sChannels = subscriptionChannelsJson.elements();
			StringBuilder bodyRequest = new StringBuilder();
			while (sChannels.hasNext()) {
				JsonNode subscriptionChannel = sChannels.next();
				String channelKey;
				boolean parentalControl;
				// DVB entries are keyed by name, the same way storeSubscribedChannels keys them.
				if (subscriptionChannel.get("dvb").asBoolean()) {
					channelKey = "DVB:" + subscriptionChannel.get("dvbChannelName").textValue();
				} else {
					channelKey = subscriptionChannel.get("channelKey").textValue();
				}
				// The local channel is looked up by the same key.
				Channel channel = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);
				if (channel != null) {
					// A parental lock in the local channel data takes priority over the server
					// value. The server flag is used only for channels that are not known locally.
					parentalControl = channel.parentalControl;
				} else {
					parentalControl = subscriptionChannel.get("parentalControl").asBoolean();

				}

				// Each entry has the form subscriptionChannel=key;number;locked;type&. The type is
				// left empty for non-DVB channels. Here the separators are plain ";", while the
				// database path encodes them as "%3B".
				bodyRequest.append("subscriptionChannel=");
				// URL-encoded key, for example "DVB:Sport 1" becomes "DVB%3ASport+1".
				bodyRequest.append(URLEncoder.encode(channelKey, "UTF-8"));
				bodyRequest.append(";");
				// The channel number comes from the server entry.
				bodyRequest.append(subscriptionChannel.get("channelNumber").numberValue() + "");
				bodyRequest.append(";");
				bodyRequest.append(parentalControl ? "true" : "false");
				bodyRequest.append(";");
				// The DVB type is appended only when it is not empty.
				if (!TextUtils.isEmpty(subscriptionChannel.get("dvbChannelType").textValue())) {
					bodyRequest.append(subscriptionChannel.get("dvbChannelType").textValue());
				}
				bodyRequest.append("&");

			}
			// This removes the trailing "&". The list is known to be non-empty, so there is always
			// one to remove.
			bodyRequest.deleteCharAt(bodyRequest.length() - 1);
			result = bodyRequest.toString();
		} else {
			// The database path also stores the channel counts in settings.
			result = this.generateSubscriptionChannelsFromDb();
		}
		return result;
	}

	private JsonNode getSubscriptionChannels() throws ApiException, IOException {
		// Starts from the plain API URL.
		Uri.Builder uri = Uri.parse(this.getApiUrl()).buildUpon();
		uri.appendEncodedPath("/sws/subscription/settings/subscription-channels.json");
		// deviceType is fixed to STB for this request.
		uri.appendQueryParameter("deviceType", "STB");
		SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
		JsonNode subscriptionChannelsJson = null;
		// A cached response counts as no data, and the code then falls back to the database.
		if (result.isOK() && result.isFromCache() == false) {
			// Read into a tree, which the caller walks.
			subscriptionChannelsJson = mapper.readTree(result.getInputStream());
		}
		// The result is closed whether or not it was read.
		result.close();
		return subscriptionChannelsJson;
	}

	private String generateSubscriptionChannelsFromDb() {
		String result = null;
		StringBuilder requestIptv;
		StringBuilder requestDvb;
		DbService db = SL.get(mContext, DbService.class);
		try {
			// Null arguments ask for every purchased channel.
			Cursor c = db.getPurchasedChannels(null, null);
			// An empty cursor returns null.
			if (c.getCount() > 0) {
				// i starts at 1, so after the loop i - 1 is the number of rows. Example: 3 rows
				// leave i at 4, and 3 is stored as the channel count.
				int i = 1;
				int channelKeyIndex = c.getColumnIndex(ChannelColumns.channelKey.toString());
				int channelNumberIndex = c.getColumnIndex(ChannelColumns.channelNumber.toString());
				int iptvIndex = c.getColumnIndex(ChannelColumns.iptv.toString());
				int dvbIndex = c.getColumnIndex(ChannelColumns.dvb.toString());
				c.getColumnIndex(ChannelColumns.dvbChannelName.toString());
				int dvbChannelTypeIndex = c.getColumnIndex(ChannelColumns.dvbChannelType.toString());
				int parentalControlIndex = c.getColumnIndex(ChannelColumns.parentalControl.toString());
				boolean parentalControl;
				int channelNumber;
				requestIptv = new StringBuilder();
				requestDvb = new StringBuilder();
				int lockedChannels = 0;
				// This gives "%3B", an encoded ";".
				String separator = URLEncoder.encode(";", "UTF-8");
				while (c.moveToNext()) {
					// 1 means locked.
					parentalControl = (c.getInt(parentalControlIndex) == 1);
					channelNumber = c.getInt(channelNumberIndex);
					if (parentalControl) {
						lockedChannels++;
					}
					// A row marked both iptv and dvb appears in both lists. IPTV entries end with
					// an empty type field.
					if (c.getInt(iptvIndex) == 1) {
						requestIptv.append("subscriptionChannel=");
						// The key is URL-encoded.
						requestIptv.append(URLEncoder.encode(c.getString(channelKeyIndex), "UTF-8"));

						requestIptv.append(separator);
						requestIptv.append(channelNumber);
						requestIptv.append(separator);
						requestIptv.append(parentalControl ? "true" : "false");

						requestIptv.append(separator);
						// Example: key "ct1", number 5, unlocked gives
						// "subscriptionChannel=ct1%3B5%3Bfalse%3B&".
						requestIptv.append("&");
					}
					if (c.getInt(dvbIndex) == 1) {
						requestDvb.append("subscriptionChannel=");
						requestDvb.append(URLEncoder.encode(c.getString(channelKeyIndex), "UTF-8"));

						requestDvb.append(separator);
						requestDvb.append(channelNumber);
						requestDvb.append(separator);
						requestDvb.append(parentalControl ? "true" : "false");

						requestDvb.append(separator);
						// DVB entries append their type after the last separator.
						requestDvb.append(c.getString(dvbChannelTypeIndex));
						requestDvb.append("&");
					}
					i++;
				}
				AppSettingsService appSettingsService = SL.get(mContext, AppSettingsService.class);
				// The totals replace the stored counts.
				appSettingsService.setAllChannelsCount(i - 1);
				appSettingsService.setLockedChannelsCount(lockedChannels);
				// All IPTV entries come before all DVB entries. Then the final "&" is removed.
				requestIptv.append(requestDvb);
				requestIptv.deleteCharAt(requestIptv.length() -1);
				// The combined IPTV and DVB text becomes the body.
				result = requestIptv.toString();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Encoding errors are only printed, and the result is then null.
		return result;
	}

	public List<StbAccount> getStbsForRemote(Context context) {
		// Delegates to the STB holder, which applies the feature check.
		return mSTBs.getStbsForRemote(context);
	}

	public List<StbAccount> getStbsForEdit() {
		// Returns the live list, so edits through it change the stored accounts.
		return mSTBs.getStbsForEdit();
	}

	public String getLoginFromUrl(String pairingPin) {
		ConfigService config = SL.get(mContext, ConfigService.class);
		// The login URL is the OAuth base URL plus "auth".
		Uri.Builder uri = Uri.parse(config.getOAuthUrl()).buildUpon();
		uri.appendEncodedPath("auth");
		uri.appendQueryParameter("client_id", config.getOAuthClientId());
		// custom is sent only when configured.
		if (!TextUtils.isEmpty(config.getOAuthCustomName())) {
			uri.appendQueryParameter("custom", config.getOAuthCustomName());
		}
		if (!TextUtils.isEmpty(config.getIspId())) {
			uri.appendQueryParameter("isp_id", config.getIspId());
		}
		// The language comes from the device's default locale each time the URL is built.
		uri.appendQueryParameter("language", Locale.getDefault().getLanguage());
		// custom, isp_id and pairing_pin are added only when they are non-empty.
		if (!TextUtils.isEmpty(pairingPin)) {
			uri.appendQueryParameter("pairing_pin", pairingPin);
		}
		// The platform id is always sent.
		uri.appendQueryParameter("platform_id", config.getPlatformId());
		// The same redirect value as the OAUTH_REDIRECT_URL constant.
		uri.appendQueryParameter("redirect_uri", "nangutv://oauth");
		// Requests an authorization code, which getAccessToken(code) later exchanges for tokens.
		uri.appendQueryParameter("response_type", "code");
		DebugLog.v("ServerApiService.getLoginFromUrl(): " + uri.toString());
		return uri.toString();
	}

    public void getSectionsConfiguration() throws ApiException {
        // A string resource with this name overrides the server URL.
        final int config_sections_url = mContext.getResources().getIdentifier("config_dalbenia_custom_sections", "string", mContext.getPackageName());
        Uri.Builder uri;

        // custom client config
        if (config_sections_url != 0) {
            // The custom URL is absolute.
            uri = Uri.parse(mContext.getResources().getString(config_sections_url)).buildUpon();
        } else {
            // default config
            uri = Uri.parse(this.getApiUrl()).buildUpon();
            uri.appendEncodedPath("sws/server/settings/mobile-features-configuration-v35.json");
        }

        // Made directly, not through ApiExecutor, so there is no retry.
        HttpResult result = SimpleHTTP.openUrl(uri);
        DebugLog.d("ServerApiService.getSectionsConfiguration() result code:" + result.getResponseCode());
        try {
            if (result.isOK() && !result.isFromCache()) {
                // The body is copied into the file that SectionsConfigService reads.
                FileCopyStream.copy(result.getInputStream(), SL.get(mContext, SectionsConfigService.class).getConfigFile());
            }
        } catch (IOException e) {
            // Read errors are only logged.
            DebugLog.e("ServerApiService.getSectionsConfiguration() failed IOException:" + e.getLocalizedMessage(), e);
        } finally {
            IO.close(result);
        }

    }

    private abstract class ApiExecutor<D> {

        /**
         * Kept across retries, so a value written during a failed attempt remains if a later
         * attempt sets nothing.
         */
        protected D resultObject;

        public D execute() throws ApiException {
            // Each pass makes one request; at most three passes (the first plus two recoveries)
            // before the app is told to log out and NotLoggedInException is thrown.
            int repeat = 3;
            do {
                try {
                    // One attempt of the subclass request.
                    HttpResult result = executiveCode();
                    if (result == null) {
                        // A null result ends the loop with an ApiException and no retry.
                        throw new ApiException("Unknow API expception: result object is null");
                    } else if (!result.isOK()) {
                        // ApiExceptions other than the two caught below leave execute at once with
                        // no retry.
                        errorDetect(result);
                    }
                    // Reaching here means the request either succeeded or errorDetect returned
                    // without throwing (for example 304 or 480), so the loop ends and resultObject
                    // is returned as the subclass set it.
                    repeat = 0;

                } catch (NotLoggedInException e) {
                    DebugLog.w("ServerApiService.execute(): Not logged in, force to relogin");
                    // Pre-decrement: on the third consecutive auth failure repeat hits 0, so
                    // reLogin runs at most twice per execute call.
                    if (--repeat == 0) {
                        DebugLog.wtf("ServerApiService.execute(): authorization has no effect");
                        // Inform Application
                        Message msg = new Message();
                        // Asks the application to log out.
                        msg.what = R.id.message_logout;
                        msg.arg1 = 0;
                        SL.get(mContext, GlobalHandlerService.class).sendMessage(msg);
                        throw new NotLoggedInException("Login failed, unknown reason");
                    }
                    // An interrupt during the pause is ignored and the retry goes ahead at once.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                    }
                    // reLogin must finish before the loop repeats, otherwise executiveCode would
                    // resend the same rejected credentials.
                    reLogin();
                } catch (NotConfiguredExpcetion expcetion) {
                    DebugLog.w("ServerApiService.execute(): Not configured, force to reload");
                    // Shares the same counter as the not-logged-in branch, so a mix of both
                    // failures still stops after three passes.
                    if (--repeat == 0) {
                        DebugLog.wtf("ServerApiService.execute(): Still not configured, force relogin");
                        // Inform Application
                        Message msg = new Message();
                        msg.what = R.id.message_logout;
                        msg.arg1 = 0;
                        SL.get(mContext, GlobalHandlerService.class).sendMessage(msg);
                        throw new NotLoggedInException("Login failed, unknown reason");
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    // Order matters: the cookie is refreshed first, then subscribed configuration
                    // and channels are forced to reload, and only then the general configuration.
                    updateCookie();
                    // Each reload runs its own ApiExecutor with its own counter of three.
                    loadSubsribedConfigurationAndChannels(true);
                    loadConfiguration();
                }

            } while (repeat > 0);
            // Returns the value the last attempt left.
            return resultObject;
        }

        /**
         * Subclasses perform one HTTP call here, store any parsed data in resultObject and return
         * the raw result; returning null counts as an error, not a retry.
         */
        abstract HttpResult executiveCode() throws ApiException;

    }


    /**
     * Get tokens for an authorization code
     */
    public OAuthTokenResponse getAccessToken(String code) throws ApiException {
        // Exchanges an authorization code, with the parameter named code and grant type
        // authorization_code.
        return getAccessToken(code, "code", "authorization_code");
    }

    /**
     * Re-login user according to configuration
     *
     * @throws ApiException
     */
    public void refreshAccessToken() throws ApiException {
        // Only the first caller performs the refresh; any caller arriving while one is running
        // returns at once without waiting and without new tokens.
        synchronized (this) {
            if (this.tokenAlreadyRefreshing) {
                return;
            } else {
                tokenAlreadyRefreshing = true;
            }
        }

        boolean notLoggedIn = false;

        try {
            // Settings are read once for the whole refresh.
            AppSettingsService s = SL.get(mContext, AppSettingsService.class);
            OAuthTokenResponse tokens;
            try {
                // The anonymous path is taken only when there is no refresh token, the user is
                // marked anonymous and the build enables anonymous login; all other cases try the
                // refresh grant, even with an empty refresh token.
                if (TextUtils.isEmpty(s.getRefreshToken()) && s.isAnonymUser() && mContext.getResources().getBoolean(R.bool.anonym_enabled)) {
                    DebugLog.e("Refresh token is null -> cannot relogin");
                    // Anonymous login fetches fresh tokens rather than refreshing.
                    tokens = getAnonymAccessToken();

                    if (tokens != null) {
                        // Both new tokens replace the stored ones.
                        s.setAccessToken(tokens.access_token);
                        s.setRefreshToken(tokens.refresh_token);
                        // The user stays marked anonymous.
                        s.setAnonymUser(true);
                    } else {
                        notLoggedIn = true;
                        s.clearAccessTokens();
                    }
                } else {
                    // The refresh token is sent under the "refresh_token" parameter with grant
                    // type "refresh_token".
                    tokens = getAccessToken(s.getRefreshToken(), "refresh_token", "refresh_token");
                    if (tokens != null) {
                        s.setAccessToken(tokens.access_token);
                        // The server may rotate the refresh token, so the new one replaces the old
                        // even if it is unchanged.
                        s.setRefreshToken(tokens.refresh_token);
                        DebugLog.d("ServerApiService.refreshAccessToken() - access token refreshed");
                    } else {
                        notLoggedIn = true;
                        s.clearAccessTokens();
                    }
                }
            } catch (NotLoggedInException e) {
                // A rejected refresh clears the stored tokens, so the next refresh attempt cannot
                // reuse them.
                DebugLog.wtf("ServerApiService.refreshAccessToken() - failed -> clear refresh token and force to relogin");
                s.clearAccessTokens();
                notLoggedIn = true;
            }

            // Any failure to obtain tokens ends in the same way: a logout message to the
            // application and NotLoggedInException to the caller.
            if (notLoggedIn) {
                // The same logout message is posted as in ApiExecutor.
                DebugLog.wtf("ServerApiService.execute(): Still not configured, force relogin");
                // Inform Application
                Message msg = new Message();
                msg.what = R.id.message_logout;
                msg.arg1 = 0;
                SL.get(mContext, GlobalHandlerService.class).sendMessage(msg);
                throw new NotLoggedInException("Login failed, unknown reason");
            }

        } finally {
            // Reset without holding the lock; the flag is released whether the refresh succeeded
            // or threw.
            tokenAlreadyRefreshing = false;
            // The cookie is rebuilt even after a failed refresh, so it reflects whatever tokens
            // remain, possibly none after clearing.
            this.updateCookie();
        }
    }

    /**
     * Get tokens for first access or after refresh
     *
     * @throws ApiException
     */
    private OAuthTokenResponse getAccessToken(String token, String tokenName, String grantType) throws ApiException {
        // Config gives the client id, client secret and custom name.
        ConfigService config = SL.get(mContext, ConfigService.class);

        // An empty URI is used only as a builder for a form-encoded body; getEncodedQuery yields
        // for example "code=abc&client_id=...&grant_type=authorization_code".
        Uri.Builder uri = Uri.EMPTY.buildUpon();
        // The token goes under the name the caller chose, for example code or refresh_token.
        uri.appendQueryParameter(tokenName, token);
        uri.appendQueryParameter("client_id", config.getOAuthClientId());
        // The client secret is sent in the form body.
        uri.appendQueryParameter("client_secret", config.getOAuthClientSecret());
        uri.appendQueryParameter("grant_type", grantType);
        if (!TextUtils.isEmpty(config.getOAuthCustomName())) {
            uri.appendQueryParameter("custom", config.getOAuthCustomName());
        }
        // The redirect value matches the one used in getLoginFromUrl.
        uri.appendQueryParameter("redirect_uri", "nangutv://oauth");

        try {
            // The token endpoint is always the configured OAuth base URL with "/token" appended.
            HttpURLConnection r = SimpleHTTP.makeRequest(SL.get(mContext, ConfigService.class).getOAuthUrl() + "/token");
            r.setDoInput(true);
            r.setRequestMethod("POST");
            r.setDoOutput(true);
            r.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            r.setUseCaches(false);
            r.setDoInput(true);


            // For example
            // "refresh_token=abc&client_id=...&grant_type=refresh_token&redirect_uri=...".
            String s = uri.build().getEncodedQuery();
            DataOutputStream wr = new DataOutputStream(r.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is fine here because the
            // encoded query is pure ASCII.
            wr.writeBytes(s);
            wr.flush();
            wr.close();

            // openUrl reads the response of the connection that has already been written.
            HttpResult result = SimpleHTTP.openUrl(r);

            if (result.isOK()) {
                try {
                    // The response is mapped straight into OAuthTokenResponse.
                    return mapper.readValue(result.getInputStream(), OAuthTokenResponse.class);
                } catch (JsonProcessingException e) {
                    DebugLog.wtf("ServerApiService.getAccessToken - JSON parsing failed", e);
                } catch (IOException e) {
                    DebugLog.e("ServerApiService.getAccessToken - IOException", e);
                }
            } else {
                // A non-OK response throws from errorDetect in most cases; for 304 or 480 it
                // returns and the method falls through to null.
                errorDetect(result);
            }

        } catch (IOException e) {
            // I/O errors are logged, and the method returns null.
            DebugLog.wtf("ServerApiService.getAccessToken() failed", e);
        }

        // Null means the token could not be obtained or parsed; callers treat it as not logged in.
        return null;

    }

    /**
     * Asks the OAuth server about one access token.
     */
    public OAuthTokenInfoResponse getTokenInfo(String accessToken) throws ApiException {
        ConfigService config = SL.get(mContext, ConfigService.class);

        Uri.Builder uri = Uri.parse(config.getOAuthUrl()).buildUpon();
        // The token-info request is a plain GET with the access token in the query string.
        uri.appendEncodedPath("tokeninfo");
        // The token goes in the query string.
        uri.appendQueryParameter("access_token", accessToken);

        HttpResult result = SimpleHTTP.openUrl(uri);

        if (result.isOK()) {
            try {
                // The response is mapped into OAuthTokenInfoResponse.
                return mapper.readValue(result.getInputStream(), OAuthTokenInfoResponse.class);
            } catch (JsonProcessingException e) {
                DebugLog.wtf("ServerApiService.getTokenInfo - JSON parsing failed", e);
            } catch (IOException e) {
                DebugLog.e("ServerApiService.getTokenInfo - IOException", e);
            }
        } else {
            errorDetect(result);
        }
        // Null after a parse failure, or when errorDetect returns.
        return null;
    }

    /**
     * Get tokens for anonym user
     *
     * @throws ApiException
     */
    public OAuthTokenResponse getAnonymAccessToken() throws ApiException {
        // Config decides between a static token URL and a password grant.
        ConfigService config = SL.get(mContext, ConfigService.class);

        // An empty value selects the password grant below.
        String tokenUrl = config.getAnonymTokenUrl();
        // Remains null when a static anonymous token URL is configured, or when preparing the POST
        // failed; the null is what picks the GET branch below.
        HttpURLConnection connection = null;

        // Without a static token URL, anonymous tokens come from a password grant using
        // credentials fetched from the server first.
        if (TextUtils.isEmpty(tokenUrl)) {
            // The credentials come from a separate POST.
            LoginCredential cred = getAnonymCredential();
            if (cred == null) {
                // No credentials means no anonymous login; returning null makes refreshAccessToken
                // log the user out.
                return null;
            }

            Uri.Builder uri = Uri.EMPTY.buildUpon();
            // Password grant with the client id, the client secret and the fetched credentials.
            uri.appendQueryParameter("grant_type", "password");

            uri.appendQueryParameter("client_id", config.getOAuthClientId());
            uri.appendQueryParameter("client_secret", config.getOAuthClientSecret());

            uri.appendQueryParameter("username", cred.username);
            uri.appendQueryParameter("password", cred.password);

            // The platform id is sent with the grant.
            uri.appendQueryParameter("platform_id", config.getPlatformId());
            // The ISP id is sent as a fixed value of "1" on this path.
            uri.appendQueryParameter("isp_id", "1");
            try {
                // The token endpoint is the OAuth base URL plus "/token".
                connection = SimpleHTTP.makeRequest(config.getOAuthUrl() + "/token");
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                connection.setUseCaches(false);
                connection.setDoInput(true);

                String s = uri.build().getEncodedQuery();
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(s);
                wr.flush();
                wr.close();
            } catch (IOException e) {
                DebugLog.wtf("ServerApiService.getAnonymAccessToken() failed during preparation", e);
            }

        }

        HttpResult result;
        // If preparation threw, connection is still null and tokenUrl is empty, so this opens an
        // empty URL rather than the prepared request.
        if (connection == null) {
            // With a static URL the tokens are fetched by a plain GET.
            result = SimpleHTTP.openUrl(tokenUrl);
        } else {
            result = SimpleHTTP.openUrl(connection);
        }

        if (result.isOK()) {
            try {
                // refreshAccessToken reads access_token and refresh_token from this object.
                return mapper.readValue(result.getInputStream(), OAuthTokenResponse.class);
            } catch (JsonProcessingException e) {
                DebugLog.wtf("ServerApiService.getAnonymAccessToken - JSON parsing failed", e);
            } catch (IOException e) {
                DebugLog.e("ServerApiService.getAnonymAccessToken - IOException", e);
            }
        } else {
            errorDetect(result);
        }
        return null;

    }


    /**
     * Get credential for anonym user
     *
     * @throws ApiException
     */
    public LoginCredential getAnonymCredential() throws ApiException {
        // The form carries the app id and the device id.
        ConfigService config = SL.get(mContext, ConfigService.class);

        Uri.Builder uri = Uri.EMPTY.buildUpon();
        // The OAuth client id is sent as appId.
        uri.appendQueryParameter("appId", config.getOAuthClientId());
        uri.appendQueryParameter("hwId", Application.getDeviceID(mContext));

        try {
            // A string resource named "anonym_credentialsUri" overrides the endpoint;
            // getIdentifier returns 0 when it is absent.
            final int resId = mContext.getResources().getIdentifier("anonym_credentialsUri", "string", mContext.getPackageName());
            String registrationProxyUrl;
            if (resId > 0) {
                // The resource value is used as the endpoint URL.
                registrationProxyUrl = mContext.getString(resId);
            } else {
                // Uses the cached field directly rather than getApiUrl, so it is empty unless the
                // API URL was already resolved.
                registrationProxyUrl = this.mApiUrl + config.getAnonymCredentialSuffix();
            }

            // The credentials are requested with a form POST.
            HttpURLConnection r = SimpleHTTP.makeRequest(registrationProxyUrl);
            r.setDoInput(true);
            r.setRequestMethod("POST");
            r.setDoOutput(true);
            r.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            r.setUseCaches(false);
            r.setDoInput(true);

            String s = uri.build().getEncodedQuery();
            DataOutputStream wr = new DataOutputStream(r.getOutputStream());
            wr.writeBytes(s);
            wr.flush();
            wr.close();

            System.out.println(s);
            // openUrl reads the response of the connection that has already been written.
            HttpResult result = SimpleHTTP.openUrl(r);

            if (result.isOK()) {
                try {
                    // The response is mapped into LoginCredential.
                    return mapper.readValue(result.getInputStream(), LoginCredential.class);
                } catch (JsonProcessingException e) {
                    DebugLog.wtf("ServerApiService.getAnonymCredential() - JSON parsing failed", e);
                } catch (IOException e) {
                    DebugLog.e("ServerApiService.getAnonymCredential() - IOException", e);
                }
            } else {
                errorDetect(result);
            }

        } catch (IOException e) {
            DebugLog.wtf("ServerApiService.getAnonymCredential() failed", e);
        }
        // Null after a parse failure, an I/O error, or when errorDetect returns.
        return null;
    }


    /**
     * Stbs
     */
    public class STBs {
        /**
         * Starts empty, so the getters return an empty list before the first load.
         */
        List<StbAccount> stbs = new ArrayList<StbAccount>();

        public void setStbs(List<StbAccount> stbs) {
            // The caller's list object is stored, not a copy.
            this.stbs = stbs;
        }

        public List<StbAccount> getStbsForRemote(Context context) {
            // When the remote-control feature is off, callers get a new empty list instead of the
            // stored accounts.
            return (SL.get(context, SectionsConfigService.class).isFeatureEnabled("feature.remote_control")) ? stbs : new ArrayList<StbAccount>();

        }

        public List<StbAccount> getStbsForEdit() {
            // Returns the stored list without any feature check.
            return stbs;
        }
    }

    /**
     * Converts a failed HTTP result into a typed exception; a few statuses (304, 480) only log or
     * notify and return normally.
     */
    private void errorDetect(HttpResult result) throws ApiException {

        // A null result becomes ServerError.
        if (result == null) {
            DebugLog.e("ServerApi - server error, no result");
            throw new ServerError();
        }

        // OK results return at once without reading the body.
        if (!result.isOK()) {
            // The error body is parsed before the status checks because several branches depend on
            // statusMessage.
            ServerErrorResponse response = getErrorResponse(result);
            DebugLog.d("ServerApiService.errorDetect() - response:" + response.toString());

            // A 304 is not an error here: the caller falls back to cached data and no exception is
            // thrown.
            if (result.isNotModified()) {
                DebugLog.d("Memory|Cache", "ServerApi - item was not changed, cached data will be used");
            } else if (result.getResponseCode() == 404) {
                DebugLog.i("ServerApi - entity not found");
                throw new NotFoundException();
            } else if (result.getResponseCode() == 401 || (result.getResponseCode() == 403 && ("auth-token.invalid".equals(response.statusMessage) || "unauthorized-mac".equals(response.statusMessage)))) {
                DebugLog.d("ServerApi - unauthorized access");
                throw new NotLoggedInException();
            } else if (result.getResponseCode() == 403) {
                // An ISP IP range rejection is treated as a login problem, so it triggers the
                // relogin retry rather than a forbidden message.
                if ("invalid-isp-ip-range".equalsIgnoreCase(response.statusMessage)) {
                    throw new NotLoggedInException();
                } else if ("country-not-permitted".equalsIgnoreCase(response.statusMessage)) {
                    // The country message is posted after 200 ms, while the other 403 messages
                    // wait 500 ms.
                    SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_country_not_permitted, 200);
                    throw new ForbiddenAccessException();
                } else if ("devices-not-enabled".equalsIgnoreCase(response.statusMessage)) {
                    SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_devices_not_enabled, 500);
                    throw new ForbiddenAccessException();
                } else if ("devices-limit-exceeded".equalsIgnoreCase(response.statusMessage)) {
                    SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_devices_limit_exceeded, 500);
                    throw new ForbiddenAccessException();
                } else if ("devices-add-limit-exceeded".equalsIgnoreCase(response.statusMessage)) {
                    SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_devices_add_limit_exceeded, 500);
                    throw new ForbiddenAccessException();
                } else if ("device-replacement-not-allowed".equalsIgnoreCase(response.statusMessage)) {
                    SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_device_replacement_not_allowed, 500);
                    throw new ForbiddenAccessException();
                } else {
                    SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_forbidden, 500);
                    throw new ForbiddenAccessException();
                }
            } else if (result.isConnectionFailed()) {
                // Connection failure is checked only after the 404, 401 and 403 cases.
                throw new ConnectionFailedException();
            } else if (result.getResponseCode() == ERROR_SUBSCRIPTION_TIMESHIFT_LIMIT_EXCEEDED && "timeshift.operation-error".equals(response.statusMessage)) {
                // The server's error message is passed into the exception.
                throw new TimeshiftLimitExceededException(response.errorMessage);
            } else if (result.getResponseCode() == ERROR_APPLICATION_INCOMPATIBLE_VERSION) {
                // Incompatible-version errors notify the application but do not throw, so the
                // caller proceeds with the result as is.
                SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_application_incompatible_version);
            } else {
                DebugLog.e("ServerApi - server error " + result.getResponseCode());
                // Every remaining status becomes ServerError carrying the code.
                throw new ServerError(result.getResponseCode());
            }
        }
    }

    /**
     * Check error response
     */
    public ServerErrorResponse getErrorResponse(HttpResult result) {
        // Starts empty, so the result is never null.
        ServerErrorResponse response = new ServerErrorResponse();
        // Only 4xx bodies are parsed; other codes yield an empty response whose statusMessage
        // matches none of the checks in errorDetect.
        if (result.getResponseCode() >= 400 && result.getResponseCode() < 500) {
            response = getServerResponseObject(result);
        }
        return response;
    }

    /**
     * Parse Server Response for Error
     */
    private ServerErrorResponse getServerResponseObject(HttpResult result) {
        // Any parse failure gives an empty response.
        ServerErrorResponse response;
        try {
            // The body is mapped into ServerErrorResponse.
            response = mapper.readValue(result.getInputStream(), ServerErrorResponse.class);
        } catch (Exception e) {
            DebugLog.w("ServerApiService.getServerResponseObject() - parse error response failed: " + e.getMessage());
            // An empty body, a non-JSON body or a read error all end up here.
            response = new ServerErrorResponse();
        }
        return response;
    }

    /**
     * Handle multiple query parameters
     */
    private void appendMultipleParam(Uri.Builder uri, String parameterName, Collection<String> offers) {
        // Adds the parameter once per value, e.g. offers [a, b] gives "offer=a&offer=b".
        for (String offer : offers) {
            uri.appendQueryParameter(parameterName, offer);
        }
    }

    /**
     * Handle multiple query parameters
     */
    private void appendMultipleParam(Uri.Builder uri, String parameterName, String[] offers) {
        // Same as the Collection version, for arrays.
        for (String offer : offers) {
            uri.appendQueryParameter(parameterName, offer);
        }
    }

    /**
     * Static, so request builders can call it without an instance.
     */
    public static String deviceType(Context context) {
        // Reports TABLET only when the tablet feature is enabled and the device is a tablet; in
        // every other case it is MOBILE.
        return (SL.get(context, SectionsConfigService.class).isFeatureEnabled("feature.devicetype_tablet")) ? (UIUtils.isTablet(context) ? "TABLET" : "MOBILE") : "MOBILE";
    }

    /**
     * Get formated API URL string
     */
    public String getApiUrl() throws ApiException {
        // Settings and config are read on every call.
        final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
        final ConfigService config = SL.get(mContext, ConfigService.class);

        final String anonUrl = config.getStaticAnonymousApiUrl();

        // A static anonymous URL is returned on every call for anonymous users and is never cached
        // in mApiUrl.
        if (s.isAnonymUser() && !TextUtils.isEmpty(anonUrl)) {
            // The image domain follows the anonymous URL on every call.
            ImageLoaderService.setImageDomainUrl(anonUrl);
            return anonUrl;
        }

        // Resolution order: cached value, then stored settings, then static config, then loading
        // platform URLs; only an empty result after all of them throws.
        if (TextUtils.isEmpty(mApiUrl)) {
            // The stored URL is tried first.
            this.mApiUrl = s.getApiHttpUrl();
            if (TextUtils.isEmpty(mApiUrl)) {
                this.mApiUrl = config.getStaticApiUrl();
                if (TextUtils.isEmpty(mApiUrl)) {
                    // loadPlatformUrls is expected to fill mApiUrl, which is why it is checked
                    // again right after.
                    loadPlatformUrls();
                }
                if (TextUtils.isEmpty(mApiUrl)) {
                    throw new NotLoggedInException();
                }
            }
            // The image domain is updated only when the URL is newly resolved, not on cached
            // returns.
            ImageLoaderService.setImageDomainUrl(mApiUrl);
        }
        // Later calls return the cached value straight away.
        return mApiUrl;

    }


    /**
     * Get secured formated API URL
     *
     * @throws NotLoggedInException
     */
    public String getApiUrlSecured() throws ApiException {
        // Settings and config are read on every call.
        AppSettingsService s = SL.get(mContext, AppSettingsService.class);
        ConfigService config = SL.get(mContext, ConfigService.class);
        // An anonymous user with a static secured URL gets it on every call.
        if (s.isAnonymUser() && !TextUtils.isEmpty(config.getStaticAnonymousApiUrlSecured())) {
            return config.getStaticAnonymousApiUrlSecured();
        }
        // Same lookup order as getApiUrl, but the image domain is left unchanged.
        if (TextUtils.isEmpty(mApiUrlSecured)) {
            this.mApiUrlSecured = s.getApiHttpsUrl();
            if (TextUtils.isEmpty(mApiUrlSecured)) {
                this.mApiUrlSecured = config.getStaticApiUrlSecured();
                if (TextUtils.isEmpty(mApiUrlSecured)) {
                    loadPlatformUrls();
                }
                if (TextUtils.isEmpty(mApiUrlSecured)) {
                    throw new NotLoggedInException();
                }
            }
        }
        // Later calls return the cached value straight away.
        return mApiUrlSecured;
    }

    /**
     * Clear apiUrl from configuration
     */
    public void clearApiUrls() {
        // Both the cached fields and the stored settings are cleared, so the next getApiUrl call
        // resolves the URL from scratch.
        this.mApiUrl = "";
        // Both cached fields are emptied.
        this.mApiUrlSecured = "";
        SL.get(mContext, AppSettingsService.class).setApiHttpUrl(null);
        // The stored settings are cleared as well.
        SL.get(mContext, AppSettingsService.class).setApiHttpsUrl(null);
    }

    // Rethrows any throwable without declaring it as a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so any Throwable, checked or not, leaves the
        // method as is; the return type only lets callers write "throw rethrow$(e)".
        throw (T) thrown;
    }
}
