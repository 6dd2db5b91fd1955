package tv.dalbenia.android.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.IO;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.FatalException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.model.ProgramColumns;

/**
 * Handles communication with server backend
 */
public class ServerApiService {

	public static ObjectMapper mapper = new ObjectMapper();
	private final Context mContext;
	private STBs mSTBs = new STBs();

	/**
	 * Insert empty teleguide program blocks (16 blocks of two hours) to database
	 * @param id only the value -3 inserts anything
	 */
	private void storeEpgEmptyBlock(String channelKey, String dateString, long fromTimestamp, long toTimeStamp, int id) {
		DbService db = SL.get(mContext, DbService.class);
		// Only the -3 marker inserts rows. Any other id returns before the loop, so nothing is
		// written.
		if (id != -3) {
			return;
		}
		for (int i = 0; i < 16; i++) {
			ContentValues cv = new ContentValues();
			cv.put(ProgramColumns.epgId.toString(), id);
			cv.put(ProgramColumns.date.toString(), dateString);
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
		DbService db = SL.get(mContext, DbService.class);
		DebugLog.v("ServerApiService.storeSubscribedChannels() - started");
		Iterator<JsonNode> sChannels = sChannelsJson.elements();
		int lockedChannelsCount = 0;
		int allChannelsCount = 0;
		while (sChannels.hasNext()) {
			JsonNode channel = sChannels.next();
			ContentValues cv = new ContentValues();
			String channelKey = channel.get("channelKey").textValue();
			// Entries with neither a channelKey nor the dvb flag have no key to store them under,
			// so they are skipped. They are also left out of both counters.
			if (channelKey == null && !channel.get("dvb").asBoolean()) {
				continue;
			}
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
			cv.put(ChannelColumns.channelNumber.toString(), channel.get("channelNumber").asInt());

			cv.put(ChannelColumns.parentalControl.toString(), channel.get("parentalControl").asBoolean() ? 1 : 0);
			if (channel.get("parentalControl").asBoolean()) {
				lockedChannelsCount++;
			}
			allChannelsCount++;

			cv.put(ChannelColumns.iptv.toString(), channel.get("iptv").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.dvb.toString(), channel.get("dvb").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.dvbChannelName.toString(), dvbChannelName);
			cv.put(ChannelColumns.dvbChannelType.toString(), channel.get("dvbChannelType").textValue());

			// Every channel in this list is marked purchased. storeAllChannelsWithDetails sets the
			// flag only for keys found in the purchased map.
			cv.put(ChannelColumns.purchased.toString(), 1);

			db.updateOrAddChannelItem(channelKey, cv);
		}
		// Renumbering runs once, after all rows are written, so it sees the complete set.
		db.reindexChannelNumber();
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
		DbService db = SL.get(mContext, DbService.class);
		DebugLog.v("ServerApiService.storeAllChannelsWithDetails() - started");
		Iterator<JsonNode> sChannels = channelsJson.elements();
		while (sChannels.hasNext()) {
			JsonNode channel = sChannels.next();
			String channelKey = channel.get("channelKey").asText();
			ContentValues cv = new ContentValues();
			cv.put(ChannelColumns.channelId.toString(), channel.get("channelId").asInt());
			cv.put(ChannelColumns.channelName.toString(), channel.get("channelName").asText());
			cv.put(ChannelColumns.originalLanguage.toString(), channel.get("originalLanguage").asText());
			cv.put(ChannelColumns.weight.toString(), channel.get("weight").asInt());
			cv.put(ChannelColumns.trailer.toString(), channel.get("trailer").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.logo.toString(), channel.get("logo").textValue());


			cv.put(ChannelColumns.iptv.toString(), 1);
			cv.put(ChannelColumns.timeShiftEnabled.toString(), channel.get("timeShiftEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.startOverTvEnabled.toString(), channel.get("startOverTvEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.pauseTvEnabled.toString(), channel.get("pauseTvEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.liveTvPlayable.toString(), channel.get("liveTvPlayable").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.recordTvPlayable.toString(), channel.get("recordTvPlayable").asBoolean() ? 1 : 0);

			cv.put(ChannelColumns.parentalControl.toString(), channel.get("parentalControl").asBoolean() ? 1 : 0);

			// A JSON null for npvrEnabled is treated as enabled. A missing field would fail on
			// get(), not on this check.
			cv.put(ChannelColumns.npvrEnabled.toString(), (channel.get("npvrEnabled").isNull() || channel.get("npvrEnabled").asBoolean()) ? 1 : 0);
			cv.put(ChannelColumns.npvrForStartedProgram.toString(), channel.get("npvrForStartedProgram").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.npvrForEndedProgram.toString(), channel.get("npvrForEndedProgram").asBoolean() ? 1 : 0);

			cv.put(ChannelColumns.storedMediaDuration.toString(), channel.get("storedMediaDuration").asInt());
			cv.put(ChannelColumns.epgStartOverlap.toString(), channel.get("programStartOverlapTime").asInt());
			cv.put(ChannelColumns.epgEndOverlap.toString(), channel.get("programEndOverlapTime").asInt());

			// Categories are inserted each time this runs. Whether repeated calls add duplicate
			// rows depends on insertChannelCategories.
			JsonNode categories = channel.get("categories");
			Iterator<JsonNode> cs = categories.elements();
			while (cs.hasNext()) {
				JsonNode c = cs.next();
				db.insertChannelCategories(channelKey, c.asInt());
			}

			JsonNode sources = channel.get("liveTvSources");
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

			db.updateOrAddChannelItem(channelKey, cv);
		}
		DebugLog.v("ServerApiService.storeAllChannelsWithDetails() - completed");
	}

	public void storeRecentItems(final Collection<MovieEntity> recentItems) throws ApiException {
		storeItems(recentItems, "sws/subscription/settings/set-user-pref.json?name=recentlyVisitedEntities&share=true");
	}

	public void storeBookmarkItems(final Collection<MovieEntity> recentItems) throws ApiException {
		storeItems(recentItems, "sws/subscription/settings/set-user-pref.json?name=bookmarks&share=true");
	}

	public void storeRemindersItems(final Collection<MovieEntity> recentItems) throws ApiException {
		storeItems(recentItems, "sws/subscription/settings/set-user-pref.json?name=reminders&share=true");
	}

	public void storeItems(final Collection<MovieEntity> recentItems, final String savePath) throws ApiException {
		DebugLog.d("ServerApiService.storeItems(" + savePath + ") | count: " + recentItems.size());
		@SuppressWarnings("ConstantConditions")
		final ApiExecutor<Void> e = new ApiExecutor<Void>() {
			@Override
			SimpleHTTP.HttpResult executiveCode() throws ApiException {
				ArrayNode array = mapper.createArrayNode();
				for (MovieEntity me : recentItems) {
					// Null entries and entries with id -1 are left out of the upload. They are
					// still passed to setBookmarks or setReminders in the finally block.
					if (me != null && me.getId() != -1) {
						ObjectNode item = mapper.createObjectNode();
						// The type is written back onto the entity so the local copy matches the
						// uploaded value.
						me.setType(me.getEntityType());
						item.put("entityId", me.getId());

						//normalize some types
						item.put("type", me.getEntityType());
						item.put("title", me.title);
						item.put("coverImage", me.coverImage);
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
					String s = mapper.writeValueAsString(array);
					String localApiUrl = getApiUrl() + "/" + savePath;
					boolean repeat;
					// Automatic redirects are turned off, so 301 and 302 are followed by hand.
					// Each pass rebuilds the POST and sends the same body again to the Location
					// header. There is no limit on how many times this repeats.
					do {
						repeat = false;

						HttpURLConnection r = SimpleHTTP.makeRequest(localApiUrl);
						r.setRequestMethod("POST");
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
					if ("sws/subscription/settings/set-user-pref.json?name=bookmarks&share=true".equals(savePath)) {
						SL.get(mContext, DbService.class).setBookmarks(recentItems);
						mContext.getContentResolver().notifyChange(Contract.getUriProgram(mContext), null);
					}
					if ("sws/subscription/settings/set-user-pref.json?name=reminders&share=true".equals(savePath)) {
						SL.get(mContext, DbService.class).setReminders(recentItems);
						mContext.getContentResolver().notifyChange(Contract.getUriProgram(mContext), null);
					}
				}
				return result;
			}
		};
		e.execute();
	}

	public void updateChannelsLocks() throws ApiException {
		try {
			String subscriptionChannels = this.generateSubscriptionChannels();
			// A null body means no channels came from the server or the database. In that case
			// nothing is posted and nothing is refreshed.
			if (subscriptionChannels != null) {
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
					r.setInstanceFollowRedirects(false);
					r.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					r.setUseCaches(false);
					r.setDoInput(true);
					DataOutputStream wr = new DataOutputStream(r.getOutputStream());
					try {
						wr.writeBytes(subscriptionChannels);
						wr.flush();
						result = SimpleHTTP.openUrl(r);
					} finally {
						IO.close(wr);
					}
					if (result.getResponseCode() == 302
							|| result.getResponseCode() == 301) {
						repeat = true;
						url = result.getResponseHeader("Location");
					}
				} while (repeat);
				errorDetect(result);
				// Channels are reloaded and the settings refresh message is sent only after
				// errorDetect returns.
				SL.get(mContext, ChannelInfoService.class).preloadChannels();
				SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_refresh_settings);
			}
		} catch (JsonGenerationException e) {
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed", e);
			throw new FatalException(e);
		} catch (JsonMappingException e) {
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed", e);
			throw new FatalException(e);
		} catch (SQLiteException e) {
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed - SQL", e);
			throw new FatalException(e);
		} catch (IOException e) {
			DebugLog.e("ServerApiService.updateChannelsConfiguration() failed IOException:"+e.getLocalizedMessage(), e);
			throw new ServerError(e);
		}
	}

	private String generateSubscriptionChannels() throws ApiException, IOException {
		String result = null;

		// Channels are loaded first so the getChannel lookups below can find them.
		SL.get(mContext, ChannelInfoService.class).preloadChannels();
		JsonNode subscriptionChannelsJson = this.getSubscriptionChannels();
		if ((subscriptionChannelsJson != null) && subscriptionChannelsJson.size() > 0) {
			Iterator<JsonNode> sChannels = subscriptionChannelsJson.elements();
			StringBuilder bodyRequest = new StringBuilder();
			while (sChannels.hasNext()) {
				JsonNode subscriptionChannel = sChannels.next();
				String channelKey;
				boolean parentalControl;
				if (subscriptionChannel.get("dvb").asBoolean()) {
					channelKey = "DVB:" + subscriptionChannel.get("dvbChannelName").textValue();
				} else {
					channelKey = subscriptionChannel.get("channelKey").textValue();
				}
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
				bodyRequest.append(URLEncoder.encode(channelKey, "UTF-8"));
				bodyRequest.append(";");
				bodyRequest.append(subscriptionChannel.get("channelNumber").numberValue() + "");
				bodyRequest.append(";");
				bodyRequest.append(parentalControl ? "true" : "false");
				bodyRequest.append(";");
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
			result = this.generateSubscriptionChannelsFromDb();
		}
		return result;
	}

	private JsonNode getSubscriptionChannels() throws ApiException, IOException {
		Uri.Builder uri = Uri.parse(this.getApiUrl()).buildUpon();
		uri.appendEncodedPath("/sws/subscription/settings/subscription-channels.json");
		uri.appendQueryParameter("deviceType", "STB");
		SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(uri);
		JsonNode subscriptionChannelsJson = null;
		// A cached response counts as no data, and the code then falls back to the database.
		if (result.isOK() && result.isFromCache() == false) {
			subscriptionChannelsJson = mapper.readTree(result.getInputStream());
		}
		result.close();
		return subscriptionChannelsJson;
	}

	private String generateSubscriptionChannelsFromDb() {
		String result = null;
		StringBuilder requestIptv;
		StringBuilder requestDvb;
		DbService db = SL.get(mContext, DbService.class);
		try {
			Cursor c = db.getPurchasedChannels(null, null);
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
					parentalControl = (c.getInt(parentalControlIndex) == 1);
					channelNumber = c.getInt(channelNumberIndex);
					if (parentalControl) {
						lockedChannels++;
					}
					// A row marked both iptv and dvb appears in both lists. IPTV entries end with
					// an empty type field.
					if (c.getInt(iptvIndex) == 1) {
						requestIptv.append("subscriptionChannel=");
						requestIptv.append(URLEncoder.encode(c.getString(channelKeyIndex), "UTF-8"));

						requestIptv.append(separator);
						requestIptv.append(channelNumber);
						requestIptv.append(separator);
						requestIptv.append(parentalControl ? "true" : "false");

						requestIptv.append(separator);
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
						requestDvb.append(c.getString(dvbChannelTypeIndex));
						requestDvb.append("&");
					}
					i++;
				}
				AppSettingsService appSettingsService = SL.get(mContext, AppSettingsService.class);
				appSettingsService.setAllChannelsCount(i - 1);
				appSettingsService.setLockedChannelsCount(lockedChannels);
				// All IPTV entries come before all DVB entries. Then the final "&" is removed.
				requestIptv.append(requestDvb);
				requestIptv.deleteCharAt(requestIptv.length() -1);
				result = requestIptv.toString();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public List<StbAccount> getStbsForRemote(Context context) {
		return mSTBs.getStbsForRemote(context);
	}

	public List<StbAccount> getStbsForEdit() {
		return mSTBs.getStbsForEdit();
	}

	public String getLoginFromUrl(String pairingPin) {
		ConfigService config = SL.get(mContext, ConfigService.class);
		Uri.Builder uri = Uri.parse(config.getOAuthUrl()).buildUpon();
		uri.appendEncodedPath("auth");
		uri.appendQueryParameter("client_id", config.getOAuthClientId());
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
		uri.appendQueryParameter("platform_id", config.getPlatformId());
		uri.appendQueryParameter("redirect_uri", "nangutv://oauth");
		uri.appendQueryParameter("response_type", "code");
		DebugLog.v("ServerApiService.getLoginFromUrl(): " + uri.toString());
		return uri.toString();
	}
}
