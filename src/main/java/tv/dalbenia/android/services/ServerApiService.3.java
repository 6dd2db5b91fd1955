package tv.dalbenia.android.services;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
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
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.FatalException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.Pair;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;

/**
 * Wraps the server's JSON API for channel playability, channel lists, user preferences, parental
 * and purchase PINs and playback positions. Most calls run through ApiExecutor, whose
 * executiveCode returns the raw HttpResult and stores the parsed value in resultObject.
 */
public class ServerApiService {

    private String mImageSize = "";
    private ChannelListsNumbers mFavoriteChannelsGroups = null;
    private boolean mForcedChannelListUpdate;
    /**
     * A single shared mapper serves every request in this class.
     */
    public static ObjectMapper mapper = new ObjectMapper();
    private final Context mContext;

    /**
     * Copies the STB time-shift and live-playability flags from the server onto channels already
     * in the DB. Channels that are not in the response keep their previous values. A non-OK
     * response changes nothing and throws nothing.
     */
    private void loadStbChannelsPlayability() throws ApiException {
        AppSettingsService appSettingsService = SL.get(mContext, AppSettingsService.class);

        Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();
        uri.appendEncodedPath("sws/server/tv/channels.json");
        uri.appendQueryParameter("deviceType", "STB");
        uri.appendQueryParameter("imageSize", mImageSize);
        uri.appendQueryParameter("isp", appSettingsService.getISP());
        uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
        uri.appendQueryParameter("locality", appSettingsService.getLocality());
        // Goes through appendMultipleParam rather than appendQueryParameter because the settings
        // can hold more than one offer.
        appendMultipleParam(uri, "offer", appSettingsService.getOffers());
        uri.appendQueryParameter("tariff", appSettingsService.getTariff());

        HttpResult result = SimpleHTTP.openUrl(uri);

        DebugLog.d("ServerAPI.channels - chanels.json result code " + result.getResponseCode());

        try {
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

                    Iterator<JsonNode> sChannels = chJson.findValue("channels").elements();
                    while (sChannels.hasNext()) {
                        JsonNode channel = sChannels.next();
                        String channelKey = channel.get("channelKey").asText();

                        ContentValues cv = new ContentValues();
                        // Booleans are stored as 1 or 0 because ContentValues columns here hold
                        // integers.
                        cv.put(ChannelColumns.stbTimeShiftEnabled.toString(), channel.get("timeShiftEnabled").asBoolean() ? 1 : 0);
                        cv.put(ChannelColumns.stbLiveTvPlayable.toString(), channel.get("liveTvPlayable").asBoolean() ? 1 : 0);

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

        AppSettingsService appSettingsService = SL.get(mContext, AppSettingsService.class);

        DbService service = SL.get(mContext, DbService.class);
        Set<Integer> categoriesKeys = channelCategories.keySet();
        for (int categoryKey : categoriesKeys) {
            appSettingsService.setChannelsCategoryName(categoryKey + "", channelCategories.get(categoryKey));
        }
    }

    /**
     * Odstrani vsetky kanaly co uz nie su verejne/dostupne.
     */
    public void cleanChannelLists(ChannelListsNumbers channelListsNumbers) throws ApiException {

        Map<String, Channel> allChannelsMap = SL.get(mContext, DbService.class).getPurchasedChannelsMap();

        // osetrit chybu v konfige moze byt stale null... aj ked je to chyba nemala by zhodit aplikaciu
        if (allChannelsMap != null) {
            Set<String> allChannels = allChannelsMap.keySet();
            List<String> channelListKeys = channelListsNumbers.getChannelListKeys(false, false);
            for (String channelListKey : channelListKeys) {
                Iterator<Pair> iterator = channelListsNumbers.getByKey(channelListKey).iterator();
                while (iterator.hasNext()) {
                    Pair pair = iterator.next();
                    if (!allChannels.contains(pair.getKey())) {
                        // Entries are removed through the iterator so that pruning while walking
                        // the list does not throw ConcurrentModificationException.
                        iterator.remove();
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
        boolean changed = false;

        Set<String> allChannels = SL.get(mContext, DbService.class).getPurchasedChannelsMap().keySet();

        ChannelList channelList = channelListsNumbers.getByKey("all::TV");
        if (channelList == null) {
            channelList = new ChannelList();
        }

        for (String channel : allChannels) {
            if (!channelList.containsKey(channel)) {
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
        LinkedHashMap<String, List<String>> favChannels = getFavoritedChannelsList();
        channelListsNumbers.importFavChannelLists(favChannels);
        setUserChannelListImported(true);
    }
    /**
     * Ulozi zoznamy a ak je prihlasny uzivatel tak aj na server.
     */
    public void saveChannelLists(ChannelListsNumbers channelListsNumbers) throws ApiException {
        if (SL.get(mContext,AppSettingsService.class).isNormalUser()) {

            saveChannelListUserChannelNumbers(channelListsNumbers);

        } else {
            mFavoriteChannelsGroups = channelListsNumbers;
        }
        SL.get(mContext,DbService.class).updateChannelNumbers(channelListsNumbers);
    }

    /** zisti, ci uz uzivatel importoval nastavenia kanalov. **/
    public boolean isUserChannelListImported() throws ApiException {
        // The result stays false when the response is not OK, when the field is missing, or when
        // the JSON is malformed. Only read errors throw.
        ApiExecutor<Boolean> e = new ApiExecutor<Boolean>() {
            @Override
            HttpResult executiveCode() throws ApiException {

                HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/get-user-pref.json?name=dalbenia.userChannelListImported");

                DebugLog.d("ServerAPI.isUserChannelListImported() - result code " + result.getResponseCode());

                this.resultObject = false;

                if (result.isOK()) {
                    try {
                        JsonNode json = mapper.readTree(result.getInputStream());
                        result.close();
                        JsonNode listNode = json.findValue("userChannelListImported");

                        if (listNode != null) {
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

                String isImportedArg = isImported ? "true" : "false";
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
                        HttpURLConnection conn = SimpleHTTP.makeRequest(urlStr);
                        conn.setRequestMethod("POST");
                        // Without this, HttpURLConnection would follow the redirect itself and
                        // could drop the POST body.
                        conn.setInstanceFollowRedirects( false );
                        conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8" );
                        conn.setUseCaches( false );
                        conn.setDoInput(true);
                        DataOutputStream wr = new DataOutputStream( conn.getOutputStream() );
                        wr.writeBytes("value=" + URLEncoder.encode("{\"userChannelListImported\":" + isImportedArg + "}", "UTF-8"));
                        wr.flush();
                        wr.close();
                        result = SimpleHTTP.openUrl(conn);

                        if (result.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || result.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                            isForwarding = true;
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
                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

                uri.appendEncodedPath("sws/subscription/settings/set-parental-pin-control.json");
                uri.appendQueryParameter("parentalListingAudience", parentalListingAudience);
                uri.appendQueryParameter("parentalPlaybackAudience", parentalPlaybackAudience);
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
                uri.appendQueryParameter("pin", newPIN);
                result = SimpleHTTP.openUrl(uri);

                DebugLog.d("ServerAPI.changeParentalPin() - parental-pin-change.json result code " + result.getResponseCode());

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
                    ServerErrorResponse response = getServerResponseObject(result);

                    if (response.errors != null && Arrays.toString(response.errors).contains("oldPin.wrong")) {
                        Toast.makeText(mContext, mContext.getString(R.string.pc_change_pin_wrong_old), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(mContext, mContext.getString(R.string.pc_change_pin_failed), Toast.LENGTH_LONG).show();
                    }
                }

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
                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

                // Positions are sent with at most one decimal place and no trailing zero. For
                // example, 12.34 is sent as "12.3" and 12.0 as "12". The default half-even
                // rounding sends 12.25 as "12.2".
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                uri.appendEncodedPath("sws/subscription/vod/entity-save-position.json");
                uri.appendQueryParameter("entityId", "" + entityId);
                uri.appendQueryParameter("watchPosition", "" + decimalFormat.format(watchPosition));
                HttpResult result = SimpleHTTP.openUrl(uri);
                DebugLog.d("ServerAPI.saveVodPlaybackPosition() - " + entityId + "/" + decimalFormat.format(watchPosition) + " result code " + result.getResponseCode());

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
                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                uri.appendEncodedPath("sws/subscription/vod/pvr-save-position.json");
                uri.appendQueryParameter("pvrProgramId", "" + pvrProgramId);
                uri.appendQueryParameter("watchPosition", "" + decimalFormat.format(watchPosition));
                // A long has no fraction, so this formats as plain digits with no grouping. For
                // example, 1500 is sent as "1500".
                uri.appendQueryParameter("lastWatchedTimestamp", "" + decimalFormat.format(lastWatchedTimestamp));
                HttpResult result = SimpleHTTP.openUrl(uri);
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
        ApiExecutor<Void> e = new ApiExecutor<Void>() {
            @Override
            HttpResult executiveCode() throws ApiException {
                Uri.Builder uri = Uri.parse(getApiUrl()).buildUpon();

                uri.appendEncodedPath("sws/subscription/content/add-visited.json");
                uri.appendQueryParameter("contentId", "" + entityId);
                uri.appendQueryParameter("contentDataType", "" + entityType);
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                uri.appendQueryParameter("watchPosition", "" + decimalFormat.format(watchPositionInS));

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
                            Iterator<Map.Entry<String,JsonNode>> favsFields =listNode.fields();
                            while (favsFields.hasNext()) {
                                Map.Entry<String,JsonNode> favItem = favsFields.next();

                                // Each list value must be a JSON array of strings, otherwise a
                                // JsonProcessingException is thrown and reported as a server
                                // error.
                                List<String> channelsKeys = mapper.readValue(favItem.getValue().traverse(), new TypeReference<List<String>>() {});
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
            if (mFavoriteChannelsGroups != null) {
                return mFavoriteChannelsGroups;
            }
        }
        ApiExecutor<ChannelListsNumbers> e = new ApiExecutor<ChannelListsNumbers>() {
            @Override
            HttpResult executiveCode() throws ApiException {

                HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/get-user-pref.json?name=dalbenia.channelListUserChannelNumbers");
                DebugLog.d("ServerAPI.getChannelsListNumbers() - result code " + result.getResponseCode());

                if (result.isOK()) {

                    ChannelListsNumbers.ListUserChannelNumbersModel channelNumbers = null;
                    ChannelListsNumbers channelLists = null;
                    try {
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
                                ChannelList allChannelList = SL.get(mContext, DbService.class).getAllChannelNumbers();

                                channelLists.putAllChannelsList(allChannelList);
                            }
                    resultObject = channelLists;
                }
                return result;
            }
        };
        return e.execute();
    }
}
