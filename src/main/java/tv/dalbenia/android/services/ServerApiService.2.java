package tv.dalbenia.android.services;
import android.content.Context;
import android.net.Uri;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flurry.android.FlurryAgent;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.utils.IO;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.player.IPlayer;
import tv.dalbenia.android.player.PlayerFactory;

public class ServerApiService {
    /**
     * One mapper is shared by every request in the service.
     */
    public static ObjectMapper mapper = new ObjectMapper();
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
    private final Context mContext;

    public void loadConfiguration() throws ApiException {
        new ApiExecutor<Void>() {
            @Override
            SimpleHTTP.HttpResult executiveCode() throws ApiException {
                AppSettingsService s = SL.get(mContext, AppSettingsService.class);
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
                        String messagingAmqpUrl = json.findValue("messagingAmqpUrl").asText();
                        String remoteControlAppInMessagingExchangeName = json.findValue("remoteControlAppInMessagingExchangeName").asText();
                        String remoteControlAppOutMessagingExchangeName = json.findValue("remoteControlAppOutMessagingExchangeName").asText();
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
                        s.setMessagingAmqpUrl(messagingAmqpUrl);
                        s.setMessagingAmqpExchangeNames(remoteControlAppInMessagingExchangeName, remoteControlAppOutMessagingExchangeName);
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
                        Map<String, String> contentProviders = new HashMap<>();
                        while (contentProvidersJson.hasNext()) {
                            JsonNode cp = contentProvidersJson.next();
                            contentProviders.put(cp.findValue("code").asText(), cp.findValue("name").asText());
                        }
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
            try {
                new ApiExecutor<Void>() {
                    @Override
                    SimpleHTTP.HttpResult executiveCode() throws ApiException {
                        AppSettingsService s = SL.get(mContext, AppSettingsService.class);
                        // load irdeto session
                        SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(getApiUrlSecured() + "/sws/subscription/irdeto/session.json");
                        DebugLog.d("ServerAPI.loadDRMSessions() - irdeto/session.json result code " + result.getResponseCode());
                        if (result.isOK() && !result.isFromCache()) {
                            try {
                                JsonNode json = mapper.readTree(result.getInputStream());
                                result.close();
                                String irdetoSessionId = json.findValue("sessionId").asText();
                                String irdetoTicket = json.findValue("ticket").asText();
                                s.setIrdetoSessionId(irdetoSessionId);
                                s.setIrdetoTicket(irdetoTicket);
                            } catch (JsonProcessingException e) {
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
        new ApiExecutor<Void>() {
            @Override
            SimpleHTTP.HttpResult executiveCode() throws ApiException {
                SimpleHTTP.HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/identities.json");
                DebugLog.d("ServerAPI.loadIdentities() - identities.json result code " + result.getResponseCode());
                AppSettingsService config = SL.get(mContext, AppSettingsService.class);
                if (result.isOK() && !result.isFromCache()) {
                    try {
                        JsonNode json = mapper.readTree(result.getInputStream());
                        result.close();
                        Iterator<JsonNode> identities = json.findValue("identities").elements();
                        // Only the first identity is used, and the list is expected to have at
                        // least one entry.
                        JsonNode i = identities.next();
                        String username = i.findValue("username").asText();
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
                Uri.Builder uri = Uri.parse(SL.get(mContext, ConfigService.class).getOauthApplicationUris()).buildUpon();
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
                                    AppSettingsService s = SL.get(mContext, AppSettingsService.class);
                                    if (j.findValue("protocol").asText().equals("http")) {
                                        s.setApiHttpUrl(j.findValue("uri").asText());
                                        // The field is read back from the settings after the
                                        // write, so it holds whatever the settings service stores.
                                        // The http URL also becomes the image domain.
                                        mApiUrl = s.getApiHttpUrl();
                                        ImageLoaderService.setImageDomainUrl(mApiUrl);
                                    } else {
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
        new ApiExecutor<Void>() {
            @Override
            SimpleHTTP.HttpResult executiveCode() throws ApiException {
                // This URL and the channels URL below come from loadPlatformUrls, so that method
                // has to run first.
                final Uri.Builder uri2 = Uri.parse(getApiUrlSecured()).buildUpon();
                uri2.appendEncodedPath("sws/subscription/settings/subscription-configuration.json");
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
                        final String subscription = sConfigjson.findValue("subscription").asText();
                        final String locality = sConfigjson.findValue("locality").asText();
                        final String ispCode = sConfigjson.findValue("isp").asText();
                        final String tariff = sConfigjson.findValue("tariff").asText();
                        final String currency = sConfigjson.findValue("currency").asText();
                        final String altCurrency = sConfigjson.findValue("altCurrency").textValue();
                        final String tvodOrdered = sConfigjson.findValue("tvodOrdered").asText();
                        LinkedList<String> offers = mapper.readValue(sConfigjson.findValue("offers").traverse(), new TypeReference<LinkedList<String>>() {
                        });
                        // Sorting makes the order of the repeated offer parameters in the channels
                        // request independent of the server's order.
                        Collections.sort(offers);
                        final String securemediaId = sConfigjson.findValue("securemediaId").asText();
                        final String securemediaPassword = sConfigjson.findValue("securemediaPassword").asText();
                        // A pin length stays 0 when its key is absent or not numeric. Only lengths
                        // greater than 0 are stored, so 0 keeps the current length.
                        Integer purchasePinLength = 0;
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
                        FlurryAgent.setUserId(uId);
                        AppSettingsService s = SL.get(mContext, AppSettingsService.class);
                        s.setSubscription(subscription);
                        s.setTariff(tariff);
                        s.setLocality(locality);
                        // The comparison has to run before setUserName overwrites the stored name.
                        // It records true when the username changed, ignoring case.
                        s.setUsernameStatus(!s.getUserName().equalsIgnoreCase(username));

                        s.setUserName(username);
                        s.setISP(ispCode);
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
                            if (i.findValue("identityId").asInt() != identityId) {
                                continue;
                            }
                            boolean isIdentityMaster = i.findValue("master").asBoolean();
                            s.setIdentityMaster(isIdentityMaster);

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
                            mSTBs.setStbs(stbs);
                            break;
                        }
                        // Observers are told about the new configuration before the channel load.
                        // They are told even when the channel load is skipped.
                        mContext.getContentResolver().notifyChange(Contract.getUriConfigurationSubscribed(mContext), null);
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
                        uri.appendQueryParameter("isp", ispCode);
                        uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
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
                            JsonNode chJson = mapper.readTree(result.getInputStream());
                            result.close();
                            // update db
                            DbService db = SL.get(mContext, DbService.class);
                            JsonNode subscriptionChannels = getSubscriptionChannels();
                            // The truncation and the inserts run inside one transaction. Commit
                            // happens only when every step succeeds. An exception ends the
                            // transaction without commit, so the previous channels stay in place.
                            try {
                                db.beginTransaction();
                                db.truncateChannels();
                                db.truncateChannelCategories();
                                storeAllChannelsWithDetails(chJson.findValue("channels"), chJson.findValue("purchasedChannels"));
                                if (subscriptionChannels != null) {
                                    // Subscription channels that are not purchased are removed
                                    // from the JSON before the remaining ones are stored.
                                    cleanSubscriptionChannels(subscriptionChannels, chJson.findValue("purchasedChannels"));
                                    storeSubscribedChannels(subscriptionChannels);
                                }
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
                                 channelListsNumbers = getChannelListUserChannelNumbers();
                                // import the favourite channels if the user channel list was not imported yet
                                if (!isUserChannelListImported()) {
                                    mForcedChannelListUpdate = true;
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
                                setChannelListCategories(channelCategories);
                                for (int categoryId : channelCategories.keySet()) {
                                    ChannelList channelList = db.getCategoryChannelList(categoryId);
                                    // Keys have the form "predefined::" plus the category id, for
                                    // example "predefined::7". A category list is added only when
                                    // it is non-empty and not already present, and adding one
                                    // forces a full save.
                                    if (channelList.size() > 0 && channelListsNumbers.getByKey("predefined::" + categoryId) == null) {
                                        channelListsNumbers.putPredefinedChannelList("" + categoryId, channelList);
                                        mForcedChannelListUpdate = true;
                                    }
                                }
                            }
                            // A full save happens when a list was added or removed. Otherwise only
                            // the channel numbers are updated. The flag is reset after the full
                            // save so the next load does not repeat it.
                            if (mForcedChannelListUpdate || channelListRemoved) {
                                saveChannelLists(channelListsNumbers);
                                mForcedChannelListUpdate = false;
                            } else {
                                // save user channels only, unless we have flag for updating everything
                                SL.get(mContext, DbService.class).updateChannelNumbers(channelListsNumbers);
                            }
                            loadStbChannelsPlayability();
                        }
                    } catch (JsonProcessingException e) {
                        DebugLog.wtf("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
                        throw new ServerError("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
                    } catch (IOException e) {
                        DebugLog.e("ServerApi.loadConfig() failed", e);
                        throw new ConnectionFailedException("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
                    } finally {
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
        if (subscriptionChannelsJson != null && subscriptionChannelsJson.size() > 0) {
            // remove subscription channels that are not among the purchased channels
            Iterator<JsonNode> sChannels = subscriptionChannelsJson.elements();
            while (sChannels.hasNext()) {
                JsonNode c = sChannels.next();
                String channelKey = c.get("channelKey").textValue();
                Boolean channelIsPurchased = purchasedChannelsJson.has(channelKey);
                if (!channelIsPurchased) {
                    sChannels.remove();
                }

            }

        }
    }
}
