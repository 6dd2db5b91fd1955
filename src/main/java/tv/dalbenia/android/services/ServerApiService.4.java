package tv.dalbenia.android.services;
import android.content.Context;
import android.net.Uri;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.http.SimpleHTTP.HttpResult;
import eu.inmite.android.utils.IO;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.NotConfiguredExpcetion;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.Device;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.api.model.MyRecordingStorageInfo;
import tv.dalbenia.android.api.model.PvrPatternsList;
import tv.dalbenia.android.core.ParentalControl;

public class ServerApiService {
	public static ObjectMapper mapper = new ObjectMapper();
	private ChannelListsNumbers	mFavoriteChannelsGroups = null;
	private String mImageSize = "";
	private final Context mContext;
	
	/**
	 * A JSONException while building the number string is only printed and nothing is posted. Only
	 * ApiException from the request reaches the caller.
	 */
	public void saveChannelListUserChannelNumbers(ChannelListsNumbers favoriteChannelsGroups) throws ApiException {
		try {
			String channelNumbers = favoriteChannelsGroups.getListUserChannelNumbersString();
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
		final String	val = value;
		// post data
		ApiExecutor<Void> e = new ApiExecutor<Void>() {

			@Override
			HttpResult executiveCode() throws ApiException {
				HttpResult result = null;
				String localApiUrl = getApiUrl() + "/" + path;

				try {
					DebugLog.i("" + val);
					boolean repeat;
					// Redirects are followed by hand because instance redirect following is turned
					// off below. Each 301 or 302 reposts the same form body to the Location
					// header. There is no limit on hops, so a redirect loop never ends.
					do { // it solve redirects
						repeat = false;
						HttpURLConnection connection = SimpleHTTP.makeRequest(localApiUrl);
						connection.setRequestMethod("POST");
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

						result = SimpleHTTP.openUrl(connection);

						if (result.getResponseCode() == 302
								|| result.getResponseCode() == 301) {
							repeat = true;
							localApiUrl = result.getResponseHeader("Location");
						}
					} while (repeat);
				} catch (IOException e) {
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
		MoviesListEntity rv = getPurchasedMovies();
		return rv.getEntities();
	}

	public List<MovieEntity> getPurchasedMoviesHistoryAsList() throws ApiException {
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
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-patterns.json");
				uri.appendQueryParameter("firstEntityOffset", "0");
				// Patterns are fetched in one page of at most 200 entries, starting at offset 0.
				// Any entries beyond 200 are not requested.
				uri.appendQueryParameter("entityCount", "200");

				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMyMovies() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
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
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-lock-program.json");
				// The server expects the literal strings "true" and "false".
				uri.appendQueryParameter("lockState", lockState ? "true" : "false");
				uri.appendQueryParameter("pvrProgramId", Integer.toString(prvProgramId));				
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.setMyRecordingParentalLock() - pvr-lock-program.json result code " + result.getResponseCode());
				// The body is never read, only closed. A success status alone yields true, and any
				// other status yields false.
				if (result.isOK()) {
					try {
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
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-programs.json");
				uri.appendQueryParameter("entityCount", "0");
				uri.appendQueryParameter("failed", "false");
				uri.appendQueryParameter("firstEntityOffset", "0");
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				DebugLog.d(uri.toString());

				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.getMyRecordings() result code " + result.getResponseCode());
				
				if (result.isOK()) {
					try {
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
				
				return result;
			}
		};
		
		return e.execute();
	}
	
	/**
	 * This stays null until getPvrs succeeds at least once.
	 */
	private MyRecordingStorageInfo	mMyRecordingsStorageInfo;
	public MyRecordingStorageInfo getMyRecordingsStorageInfo() {
		return mMyRecordingsStorageInfo;
	}
	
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
						DebugLog.wtf("ServerApi." + methodName + " failed", e);
						throw new ServerError("ServerApi." + methodName + " failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi." + methodName + " failed", e);
						throw new ConnectionFailedException("ServerApi." + methodName + " failed", e);
					} finally {
						IO.close(result);
					}
				}
				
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
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				// The offers are added as repeated "offer" parameters through appendMultipleParam.
				appendMultipleParam(uri, "offer", s.getOffers());
				uri.appendQueryParameter("tariff", s.getTariff());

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
		ApiExecutor<MoviesListEntity> e = new ApiExecutor<MoviesListEntity>() {
			@SuppressWarnings("unchecked")
			@Override
			HttpResult executiveCode() throws ApiException {
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/content/delete-visited.json");
				// When me is null, the request is still sent, with no contentId or contentType.
				if( me != null ) {
					uri.appendQueryParameter("contentId", String.valueOf(me.getId()));
					uri.appendQueryParameter("contentType", String.valueOf(me.getEntityType()));
				} 
				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.removeMyRecentlyWatched() result code " + result.getResponseCode());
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
			e.execute();
		} catch (ApiException e1) {
			e1.printStackTrace();
		}
	}
	
	public List<MovieEntity> getMyRecentlyVisited(boolean ignoreParentalControl) throws ApiException {
		return getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=recentlyVisitedEntities", ignoreParentalControl, "getMyRecentlyVisited()");
	}

	public List<MovieEntity> getMyBookmarks() throws ApiException {
		List<MovieEntity> bookmarks = getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=bookmarks", false, "getMyBookmarks()");
		
		// The result is written to the local database before returning. If that write throws, the
		// exception propagates after the log line.
		try {
			SL.get(mContext, DbService.class).setBookmarks(bookmarks);
		} finally {
			DebugLog.d("UpdateService.setBookmarks() - ended");
		}
		
		return bookmarks;
	}

	public List<MovieEntity> getMyReminders() throws ApiException {
		List<MovieEntity> reminders = getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=reminders", false, "getMyReminders()");
		
		try {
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
		Map<String, HashSet<String>> selectedFacetFields = new HashMap<String, HashSet<String>>();
		HashSet<String> type = new HashSet<String>();
		type.add(MovieEntity.TYPE_VOD);
		selectedFacetFields.put("field.type", type);
		if (genre != null) {
			HashSet<String> genres = new HashSet<String>();
			// Concatenating with "" turns the genre into a plain String and never yields null
			// here.
			genres.add(genre + "");
			selectedFacetFields.put("field.genre", genres);
		}
			
		return getSearchResult(null, selectedFacetFields, false, false, 0, 200);
	}
	
}
