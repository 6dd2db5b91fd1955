package tv.dalbenia.android.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.http.SimpleHTTP.HttpResult;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.IO;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.NotConfiguredExpcetion;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.Device;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.model.ProgramColumns;

public class ServerApiService {
	public static ObjectMapper mapper = new ObjectMapper();
	private final Context mContext;
	private String mImageSize="";
	private STBs mSTBs = new STBs();


	public int recordEpgAdd(int epgId) throws ApiException {
		// -2 means the response was OK but its body could not be read or parsed. A missing
		// pvrProgramId also gives -2 through asInt's default.
		int result = -2;
		StringBuilder url = new StringBuilder(getApiUrl());
		url.append("/sws/subscription/vod/pvr-add-program.json?epgId=" + epgId);
		HttpResult serverResult = SimpleHTTP.openUrl(url.toString());
		try {
			if (serverResult.isOK()) {
				try {
					JsonNode root = mapper.readTree(serverResult.getInputStream());
					// findValue searches the whole tree, so the first pvrProgramId at any depth is
					// used.
					Integer newAddedPvrId = root.findValue("pvrProgramId").asInt(-2);
					DebugLog.d("ServerApiService.recordEpgAdd(" + epgId + ") added, prvrProgramId is " + newAddedPvrId);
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
			IO.close(serverResult);
		}
		return result;
	}

	public int recordEpgSeriesAdd(int epgId) throws ApiException {
		int result = -2;
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/pvr-add-simple-pattern.json");
		uri.appendQueryParameter("epgId", String.valueOf(epgId));
		// The language is sent as a three-letter ISO code from the device locale.
		uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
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
		DebugLog.d("ServerApiService.recordEpgRemove(" + pvrProgramId + ")");
		StringBuilder url = new StringBuilder(getApiUrl());
		url.append("/sws/subscription/vod/pvr-remove-program.json?pvrProgramId=" + pvrProgramId);
		HttpResult serverResult = SimpleHTTP.openUrl(url.toString());
		errorDetect(serverResult);
	}

	public void recordEpgSeriesRemove(int pvrPatternId, boolean removeAlreadyRecorderPVR) throws ApiException {
		DebugLog.d("ServerApiService.recordEpgSeriesRemove(" + pvrPatternId + ", " + removeAlreadyRecorderPVR + ")");
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/pvr-remove-pattern.json");
		// The server takes the literal strings "true" and "false".
		uri.appendQueryParameter("includePvrPrograms", removeAlreadyRecorderPVR ? "true" : "false");
		uri.appendQueryParameter("pvrPatternId", "" + pvrPatternId);
		HttpResult serverResult = SimpleHTTP.openUrl(uri);
		errorDetect(serverResult);
	}

	public void channgeRecordingPatternState(final int pvrPatternId, final boolean enabled) throws ApiException {
		DebugLog.d("ServerApiService.channgeRecordingPatternState(" + pvrPatternId + ", " + enabled + ")");
		Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("/sws/subscription/vod/pvr-change-pattern-state.json");
		uri.appendQueryParameter("pvrPatternId", "" + pvrPatternId);
		uri.appendQueryParameter("enabled", enabled ? "true" : "false");
		HttpResult serverResult = SimpleHTTP.openUrl(uri);
		errorDetect(serverResult);
	}

	public static class PurchasedEntityInfo {
		public static final int ENTITY_NOT_AVAILABLE = 461;
		public static final int SUBSCRIPTION_HAS_INSUFFICIENT_CREDIT = 462;
		public static final int PURCHASE_PIN_DOESNT_MATCH = 474;
		public static final int PURCHASE_PIN_INVALID_DATA = 470;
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
		ApiExecutor<PurchasedEntityInfo> exec = new ApiExecutor<PurchasedEntityInfo>() {
			@Override
			HttpResult executiveCode() throws ApiException {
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
						resultObject = mapper.readValue(serverResult.getInputStream(), PurchasedEntityInfo.class);
						// An empty body maps to null and is treated as a server error, not as
						// success.
						if (resultObject == null) {
							DebugLog.wtf("ServerApiService.purchaseEntity(" + id + ") server return NULL");
							throw new ServerError("Server return nothing for purchase request");
						}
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

	public static class EntityChapter {
		public String media;
		public int seconds;
		public String title;
	}

	public EntityChapter[] getEntityChapters(final int entityId) throws ApiException {
		ApiExecutor<EntityChapter[]> exec = new ApiExecutor<EntityChapter[]>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				AppSettingsService appSettings = SL.get(mContext, AppSettingsService.class);
				// Chapters need a configured ISP. A null or empty value fails before any request.
				if(appSettings.getISP() == null || appSettings.getISP().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/server/vod/entity-chapters.json");
				uri.appendQueryParameter("entityId", "" + entityId);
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
						JsonParser parser = node.traverse();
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
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/paired-devices.json");
				HttpResult serverResult = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getPairedDevices() result code " + serverResult.getResponseCode());
				if (serverResult.isOK()) {
					try {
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
		ApiExecutor<Void> exec = new ApiExecutor<Void>() {
			@Override
			HttpResult executiveCode() throws ApiException {
				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/remove-device.json");
				uri.appendQueryParameter("deviceId", deviceId);
				HttpResult serverResult = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.removePairedDevice(" + deviceId + ") result code " + serverResult.getResponseCode());
				if (serverResult.isOK()) {
					try {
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
		ApiExecutor<Void> exec = new ApiExecutor<Void>() {
			@Override
			HttpResult executiveCode() throws ApiException {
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
				DebugLog.d("ServerAPI.setDeviceName(" + deviceIdOrStbCode + ") result code " + serverResult.getResponseCode());
				if (serverResult.isOK()) {
					try {
						resultObject = mapper.readValue(serverResult.getInputStream(), new TypeReference<LinkedList<Device>>() {});

						// update the name of the matching STB locally
						if (stbDevice) {
							for (StbAccount item : mSTBs.getStbsForEdit()) {
								if (deviceIdOrStbCode.equals(item.code)) {
									item.deviceName = newDeviceName;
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


		DebugLog.v("ServerApiService.loadEPGs() - started");

		DbService dbService = SL.get(mContext, DbService.class);

		int channelKeyColumnIndex;

		Cursor channelKeysCursor = dbService.getPurchasedChannels();
		channelKeyColumnIndex = channelKeysCursor.getColumnIndex(ChannelColumns.channelKey.toString());

		int ii=0;
		// The interrupt flag is checked before each channel. An interrupt stops the remaining
		// channels but not the one in progress.
		while (channelKeysCursor.moveToNext() && // There is still next key
			!Thread.currentThread().isInterrupted()) { // And thread wasn't interrupeted

			String channelKey = channelKeysCursor.getString(channelKeyColumnIndex);

			// forceCheck is passed through, so without it channels with stored data are skipped.
			loadEPGForChannel(channelKey, selectedDate, forceCheck);

			// Every 5th request sleep for 100ms
			if(ii%5 == 0) {
				Thread.currentThread().sleep(100);
			}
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
			if(dbService.isProgramForDay(date_, channelKey)) {
				DebugLog.d("ServerApiService.loadEPGForChannel(" + channelKey + ","
					+ date_ + "," + forceRefresh + ") - stop, data exist and no"
					+ " forceRefresh requested");
				return false;
			}
		}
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
				long fromTimestamp = date.toMillis(true);

				// Two separate increments add two days. normalize below rolls them into the next
				// month or year if needed.
				date.monthDay++;
				date.monthDay++;
				date.hour = 5; // till 5:59:59 two days later
				date.minute = 59;
				date.second = 59;
				date.normalize(true);
				long toTimestamp = date.toMillis(true);

				Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/server/tv/channel-programs.json");
				uri.appendQueryParameter("channelKey", channelKey);
				uri.appendQueryParameter("fromTimestamp", "" + fromTimestamp);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				// offer may repeat, one value for each configured offer.
				appendMultipleParam(uri, "offer", SL.get(mContext, AppSettingsService.class).getOffers());
				uri.appendQueryParameter("toTimestamp", "" + toTimestamp);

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
				return serverResult;
			}
		};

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
		date.set(fromTimestamp);
		date.monthDay ++;
		date.normalize(true);

		String dateString = date.format3339(true);

		DbService dbService = SL.get(mContext, DbService.class);
		// trailer channels get no empty block when the server returns no EPG
		Channel channelFromDb = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);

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
			if (namesIterator.hasNext()) {
				JsonNode currentNode = namesIterator.next();
				// Each row is written one step late. The loop first peeks at the following node to
				// fill nextName, nextTimestamp and nextEpgId. Only the last item is stored without
				// those fields.
				while (true) {
					long currentItemStartTimestamp = currentNode.get("startTimestamp").asLong();
					long currentItemEndTimestamp = currentNode.get("endTimestamp").asLong();

					long durationOfBufferedEpg = 60*60*1000; // 1hour
					// Caps each end at toTimeStamp plus 54 minutes (one hour minus six). With the
					// window ending at 05:59:59, no stored item ends after 06:53:59 of that day,
					// so a long last programme is cut there.
					currentItemEndTimestamp = Math.min(toTimeStamp + durationOfBufferedEpg - (6*60*1000), currentItemEndTimestamp);


					ContentValues cvs = new ContentValues();
					cvs.put(ProgramColumns.date.toString(), dateString);
					cvs.put(ProgramColumns.channelKey.toString(), channelKey);
					cvs.put(ProgramColumns.epgId.toString(), currentNode.get("epgId").asInt());
					cvs.put(ProgramColumns.name.toString(), currentNode.get("name").asText());
					// A JSON null shortDescription is stored as an empty string, not the text
					// "null".
					cvs.put(ProgramColumns.shortDescription.toString(), currentNode.get("shortDescription").isNull() ?
							"" : currentNode.get("shortDescription").asText());
					// Server timestamps are in milliseconds and are stored as seconds.
					cvs.put(ProgramColumns.startTimestamp.toString(), String.valueOf(currentItemStartTimestamp / 1000));
					cvs.put(ProgramColumns.endTimestamp.toString(), String.valueOf(currentItemEndTimestamp / 1000));
					cvs.put(ProgramColumns.npvrEnabled.toString(), (!currentNode.get("timeShiftEnabled").isNull()
							&& currentNode.get("timeShiftEnabled").asBoolean() == false) ? 0 : 1);
					cvs.put(ProgramColumns.npvrEnabled.toString(), (!currentNode.get("npvrEnabled").isNull()
							&& currentNode.get("npvrEnabled").asBoolean() == false) ? 0 : 1);
					cvs.put(ProgramColumns.prevEpgId.toString(), prevEpgIdForNextBuffer);


					prevEpgIdForNextBuffer = currentNode.get("epgId").asInt();

					// Last element: store it with no "next" fields and leave the loop.
					if (!namesIterator.hasNext()) {
						dbService.addNewProgramItem(cvs);
						break;
					}

					currentNode = namesIterator.next();

					cvs.put(ProgramColumns.nextName.toString(), currentNode.get("name").asText());
					long nextItemStartTimestamp = currentNode.get("startTimestamp").asLong();
					cvs.put(ProgramColumns.nextTimestamp.toString(),String.valueOf(nextItemStartTimestamp / 1000));		// updating next information
					cvs.put(ProgramColumns.nextEpgId.toString(), "" + currentNode.get("epgId").asInt());
					dbService.addNewProgramItem(cvs);

					// Yields between rows so a long EPG list does not hog the thread.
					Thread.yield();
				}
			}
			else if (!isTrailerChannel){
				// When server returns no value and the channel isn't a trailer channel,
				// create an empty 24 hour epg item
				storeEpgEmptyBlock(channelKey, dateString, fromTimestamp, fromTimestamp + 24*3600*1000, -3);
			}

			dbService.commit();
		}
		finally {
			dbService.endTransaction();
		}
	}

}
