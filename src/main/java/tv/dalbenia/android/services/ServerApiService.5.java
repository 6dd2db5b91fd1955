package tv.dalbenia.android.services;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.utils.IO;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.exception.NotConfiguredExpcetion;
import tv.dalbenia.android.api.exception.NotFoundException;
import tv.dalbenia.android.api.exception.NotPurchasedException;
import tv.dalbenia.android.api.exception.NotSupportedException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.api.model.ServerErrorResponse;
import tv.dalbenia.android.api.model.StreamSource;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.model.Channel;

public class ServerApiService {

	public static ObjectMapper mapper = new ObjectMapper();

	private String mImageSize = "";

	private final Context mContext;

	/** Stream protocols that can not be played*/
	public static final String[] STREAM_PROTOCOLS_NOT_SUPPORTED = {"DASH"};

	public MoviesListEntity getSearchResult(final String searchString, final Map<String, HashSet<String>> selectedFacetFields,
											final boolean onlyNew, final boolean orderByRating, final int offset, final int count) throws ApiException {

		ApiExecutor<MoviesListEntity> e = new ApiExecutor<MoviesListEntity>() {

			@Override
			SimpleHTTP.HttpResult executiveCode() throws ApiException {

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
				uri.appendQueryParameter("deviceType", deviceType(mContext));
				uri.appendQueryParameter("facetAll", "true");
				uri.appendQueryParameter("firstEntityOffset", "" + offset);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				appendMultipleParam(uri, "offer", s.getOffers());
				if (searchString != null) {
					uri.appendQueryParameter("search", searchString);
				}
				uri.appendQueryParameter("tariff", s.getTariff());

				if (onlyNew) {
					final Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					// Start of today in local time minus 365 days. Leap days are not counted, and
					// the milliseconds field is not reset, so the bound can be off by up to 999
					// ms.
					final long fromTimestamp = cal.getTimeInMillis() - 1000L * 3600 * 24 * 365;
					// Open-ended range syntax: everything from fromTimestamp onward.
					uri.appendQueryParameter("field.startTimestamp", "[" + fromTimestamp + " TO *]");
					uri.appendQueryParameter("field.type", MovieEntity.TYPE_VOD);
					// Repeating the parameter asks for both types.
					uri.appendQueryParameter("field.type", MovieEntity.TYPE_OPVR);
				}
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
					for (final Map.Entry<String, HashSet<String>> field : selectedFacetFields.entrySet()) {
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
				final AppSettingsService s = SL.get(mContext, AppSettingsService.class);

				// Checked even when the lock is off, where the stored audience is not sent.
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}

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

				final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getEntitiesGenres() result code " + result.getResponseCode());

				if (result.isOK()) {
					try {
						final JsonNode json = mapper.readTree(result.getInputStream());

						resultObject = new SparseArray<String>();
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
		DebugLog.v("ServerApiService.getEntityDetail(" + id + "," + type + ")");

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

					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/server/vod/entity-detail.json");

					if (!TextUtils.isEmpty(s.getAltCurrency())) {
						uri.appendQueryParameter("altCurrency", s.getAltCurrency());
					}
					uri.appendQueryParameter("currency", s.getCurrency());
					addParameterIfNotNull(uri, "deviceType", deviceType(mContext));
					uri.appendQueryParameter("entityId", "" + id);
					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("isp", s.getISP());
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
					appendMultipleParam(uri, "offer", s.getOffers());
					uri.appendQueryParameter("tvodOrdered", s.getTvOrdered());
				}
				if (MovieEntity.TYPE_EPG.equalsIgnoreCase(type)) {
					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/server/tv/epg-detail.json");
					uri.appendQueryParameter("epgId", "" + id);
					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				}
				if (MovieEntity.TYPE_NPVR.equalsIgnoreCase(type)) {
					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/subscription/vod/pvr-program-detail.json");

					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
					uri.appendQueryParameter("pvrProgramId", "" + id);
				}

				if (uri == null) throw new IllegalArgumentException("Unknown type " + type);

				final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

				DebugLog.d("ServerAPI.getMySimpleMovies() result code " + result.getResponseCode());

				if(result.isOK()){
					try {

                        resultObject = mapper.readValue(result.getInputStream(), MovieEntity.class);
                        // Keeps the type the caller asked for, not whatever the response held.
                        resultObject.setType(type);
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

		boolean timeshiftEndTrimmed = false;
		
		double watchPosition = 0.0;	
		if (serviceType == null) {
			// OPVR already matches this first branch, so the later OPVR branch that would pick
			// NPVR is never reached. An unknown type leaves serviceType null.
			if (MovieEntity.TYPE_VOD.equalsIgnoreCase(me.getEntityType()) || MovieEntity.TYPE_OPVR.equalsIgnoreCase(me.getEntityType())) {
				serviceType = MovieEntity.SERVICE_TYPE_VOD_MOVIE;
			} else if (MovieEntity.TYPE_NPVR.equalsIgnoreCase(me.getEntityType())) {
				serviceType = MovieEntity.SERVICE_TYPE_VOD_NPVR;
			} else if (MovieEntity.TYPE_EPG.equalsIgnoreCase(me.getEntityType())) {
				serviceType = MovieEntity.SERVICE_TYPE_LIVE_TV;
			} else if (MovieEntity.TYPE_OPVR.equalsIgnoreCase(me.getEntityType())) {
				serviceType = MovieEntity.SERVICE_TYPE_VOD_NPVR;
			}
		}
		
		// Only VOD movies ask entity-start-player for a resume position. A failure there is logged
		// and playback goes on with position 0.
		if(MovieEntity.SERVICE_TYPE_VOD_MOVIE.equalsIgnoreCase(serviceType)){

			final Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
			uri.appendEncodedPath("sws/subscription/vod/entity-start-player.json");
	
			uri.appendQueryParameter("deviceType", deviceType(mContext));
			uri.appendQueryParameter("entityId", "" + me.getId());
			uri.appendQueryParameter("objectType", "CONTENT");
	
			final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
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

		final Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/server/streaming/uris.json");

		if (me.channelKey != null) {
			uri.appendQueryParameter("channelKey", "" + me.channelKey);
		}
		// Ids of 0 or below are not sent as contentId.
		if (me.getId() > 0) {
			uri.appendQueryParameter("contentId", "" + me.getId());
		}
		uri.appendQueryParameter("deviceType", deviceType(mContext));

		// For timeshift and NPVR the position from the recently watched list replaces any earlier
		// value. Only the first 200 entries are searched, and the last match wins.
		if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(serviceType) || MovieEntity.SERVICE_TYPE_VOD_NPVR.equals(serviceType)) {
			// take the watch position of this entity from the recently watched entities
			List<MovieEntity> recentItems = getMyRecentlyWatched(0, 200).getEntities();
			if (recentItems != null) {
				Iterator<MovieEntity> iter = recentItems.iterator();
				while (iter.hasNext()) {
					MovieEntity entity = iter.next();
					if (me.getId() == entity.entityId) {
						watchPosition = entity.watchPosition;
					}
				}
			}
			
		}
		if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(serviceType)) {
			Long startTimestamp = me.startTimestamp;
			Long endTimestamp = me.endTimestamp;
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
			uri.appendQueryParameter("fromTimestamp",  "" + startTimestamp);
			uri.appendQueryParameter("toTimestamp", "" + endTimestamp);
		}
		// Start-over sends only the programme start, with no end and no overlap applied.
		if (MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(serviceType)) {
			uri.appendQueryParameter("fromTimestamp", "" + me.startTimestamp);
		}

		uri.appendQueryParameter("serviceType", serviceType);
		uri.appendQueryParameter("subscriptionCode", SL.get(mContext,AppSettingsService.class).getSubscription());

		final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

		DebugLog.v("ServerAPI.getStream() result code " + result.getResponseCode());

		if (result.isOK()) {
			try {
				StreamSource source = parseUris(result);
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

			if (result != null) {
				ServerErrorResponse erResponse = getErrorResponse(result);
				// A 403 becomes ForbiddenAccessException only with this status message; everything
				// else goes to errorDetect.
				if ((result.getResponseCode() == 403) && ("country-not-permitted".equalsIgnoreCase(erResponse.statusMessage))) {
					throw new ForbiddenAccessException();
				}
			}
			errorDetect(result);
		}

		// Reached when parsing fails on an OK response, since those exceptions are only logged, or
		// when errorDetect returns without throwing.
		return null;
	}

	public StreamSource getLiveStream(final String channelKey) throws ApiException {

		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/server/streaming/uris.json");

		StreamSource source = null;

		// A null channelKey sends no request and returns null.
		if (channelKey != null) {
			uri.appendQueryParameter("channelKey", "" + channelKey);
			uri.appendQueryParameter("deviceType", deviceType(mContext));
			uri.appendQueryParameter("serviceType", MovieEntity.SERVICE_TYPE_LIVE_TV);
			uri.appendQueryParameter("subscriptionCode", SL.get(mContext, AppSettingsService.class).getSubscription());

			final SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);

			DebugLog.v("ServerAPI.getLiveStream() result code " + result.getResponseCode());

			if (result.isOK()){
				try {
					source = parseUris(result);
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApiService.getStream - JSON parsing failed", e);
				} catch (IOException e) {
					DebugLog.e("ServerApiService.getStream - IOException", e);
				}
            } else {
                if (result.getResponseCode() == 404) { 
					final ServerErrorResponse erResponse = getServerResponseObject(result);
					DebugLog.d("ServerApiService", "getStream()  - 404 NOT FOUND status: " + erResponse.toString());
					if (erResponse.toString().contains("urchase")) { //Purchase required
						throw new NotPurchasedException("ServerApiService.getStream() - Not purchased.");
					} else {
						throw new NotFoundException("ServerApiService.getStream() - Not found.");
					}
                }
                errorDetect(result);
            }
		}

		return source;
	}

	private Boolean streamIsSupported(String streamProtocol) {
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
		StreamSource[] sources = mapper.readValue(uris_parser, new TypeReference<StreamSource[]>() {});

		// An empty list and a list with only unsupported protocols both end in
		// NotSupportedException, with different messages.
		if (sources.length == 0) {
			throw new NotSupportedException("ServerApiService.getStream() - no uri in response - not playable on this device");
		}

		StreamSource stream= null;
		int streamPriority = Integer.MAX_VALUE;

		for (StreamSource source: sources) {
			// Strict less-than keeps the first source among equal priorities; lower priority
			// numbers win. Protocols listed in STREAM_PROTOCOLS_NOT_SUPPORTED are never chosen.
			if (streamIsSupported(source.getStreamingProtocol()) && (source.getPriority() < streamPriority)) {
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
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/rate-entity.json");
		uri.appendQueryParameter("entityId", String.valueOf(entityId));
		uri.appendQueryParameter("rating", String.valueOf(rating));
		SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
		try {
			errorDetect(result);
		} finally {
			IO.close(result);
		}
	}
}
