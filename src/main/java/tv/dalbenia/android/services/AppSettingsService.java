/*
 * Stores the app's account, server, parental-control and UI settings as key/value entries in the
 * two SharedPreferences stores reached through getPrefs() and getUserPrefs(), mostly through
 * setter/getter pairs keyed by string literals. Each write opens an editor and calls commit(),
 * which writes synchronously on the calling thread; multi-value setters such as setCurrency or
 * setIdleWatcher put all their entries into one editor and commit once. Parental methods work
 * together: the PIN is kept only as an MD5 hash, the first audience setting also sets the lock
 * flag, and lock changes post message_parental_control_lock_changed to GlobalHandlerService. Two
 * values also live in memory: the last PIN entered and a lazily loaded content-provider map.
 * clearAll keeps three parental settings across the base-class reset.
 */
package tv.dalbenia.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.fw.services.BasicSettingsService;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.HashUtils;
import eu.inmite.android.utils.UIUtils;

import java.io.IOException;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.AudienceEnum;

public class AppSettingsService extends BasicSettingsService implements IService {

	/**
	 * Parental-control keys are public constants because several methods below, including clearAll
	 * and setParentalAudienceLevel, read and write the same entries by these names.
	 */
	public static final String CFG_PARENTAL_LISTING_AUDIENCE = "cfg_parentalListingAudience";
	public static final String CFG_PARENTAL_HIDE_ENTIRELY = "cfg_parentalHideAdultContent";
	public static final String CFG_PARENTAL_LOCK_LOCKED = "cfg_parentalLockLocked";
	public static final String CFG_PARENTAL_PLAYBACK_AUDIENCE = "cfg_parentalPlaybackAudience";
	public static final String CFG_PARENTAL_AUTOLOCK = "cfg_parentalAutoLockInt";
	public static final String CFG_USER_SETTINGS_CONNECTION_CHANGE = "cfg_connectionChangedStatus";
	public static final String CFG_USER_SETTINGS_EXTERNAL_PLAYER_WARNING = "cfg_externalPlayerWarning";
	public static final String CFG_USER_SETTINGS_EXTERNAL_PLAYER = "cfg_externalPlayerChosen";
	public static final String CFG_USER_SETTINGS_IRDETO_SESSION_ID = "cfg_irdetoSessionId";
	public static final String CFG_USER_SETTINGS_IRDETO_TICKET = "cfg_irdetoTicket";
	/**
	 * Prefix for the per-category name keys; for example, category id "42" is stored under
	 * "cfg_category42".
	 */
	public static final String CHANNELS_CATEGORY_PREFIX = "cfg_category";
	public static final String PREFIX_ENTITIES_COUNT = "entitiesCount";
	/**
	 * Last PIN passed to verifyParentalPin, held only in memory and never persisted, whether or
	 * not it matched.
	 */
	private String mCurrentPin;
	/**
	 * In-memory copy of the content-provider map, filled by setContentProviders or loaded once by
	 * getContentProviders.
	 */
	private Map<String, String> mContentProviders;

	public AppSettingsService(Context context) {
		super(context);
	}

	public void setMigrationConfig(Boolean useMigrationConfig) {
		getPrefs().edit().putBoolean("cfg_migrationConfig", useMigrationConfig).commit();
	}

	public boolean useMigrationConfig() {
		return getPrefs().getBoolean("cfg_migrationConfig", false);
	}

	public void setSubscription(String subscription) {
		getPrefs().edit().putString("cfg_subscription", subscription).commit();
	}

	public String getSubscription() {
		return getPrefs().getString("cfg_subscription", null);
	}

	public void setTariff(String tariff) {
		getPrefs().edit().putString("cfg_tariff", tariff).commit();
	}

	public String getTariff() {
		return getPrefs().getString("cfg_tariff", null);
	}

	public void setLocality(String locality) {
		getPrefs().edit().putString("cfg_locality", locality).commit();
	}

	public String getLocality() {
		return getPrefs().getString("cfg_locality", null);
	}

	public void setISP(String isp) {
		getPrefs().edit().putString("cfg_isp", isp).commit();
	}

	public String getISP() {
		return getPrefs().getString("cfg_isp", null);
	}

	public String getApiHttpUrl() {
		return getPrefs().getString("cfg_api_http_url", "");
	}

	public void setApiHttpUrl(String apiHttpUrl) {
		getPrefs().edit().putString("cfg_api_http_url", apiHttpUrl).commit();
	}

	public String getApiHttpsUrl() {
		return getPrefs().getString("cfg_api_https_url", "");
	}

	public void setApiHttpsUrl(String apiHttpsUrl) {
		getPrefs().edit().putString("cfg_api_https_url", apiHttpsUrl).commit();
	}

	public void setOffers(List<String> offers) {
		// Offers are stored as one comma-joined string, so ["a","b"] becomes "a,b", and getOffers
		// splits it back on commas.
		String jOffers = TextUtils.join(",", offers);
		getPrefs().edit().putString("cfg_offers", jOffers).commit();
	}

	public String[] getOffers() {
		return getPrefs().getString("cfg_offers", "").split(",");
	}

	public void setCurrency(String currency, String altCurrency) {
		SharedPreferences.Editor e = getPrefs().edit();
		// An empty or null argument leaves that stored currency unchanged instead of clearing it,
		// so either value can be updated on its own.
		if (!TextUtils.isEmpty(currency)) {
			e.putString("cfg_currency", currency);
		}
		if (!TextUtils.isEmpty(altCurrency)) {
			e.putString("cfg_altCurrency", altCurrency);
		}
		e.commit();
	}

	public String getCurrency() {
		// With nothing stored, the currency code of the default locale is returned, so the result
		// depends on device settings until a value is saved.
		return getPrefs().getString("cfg_currency", Currency.getInstance(Locale.getDefault()).getCurrencyCode());
	}

	public String getAltCurrency() {
		return getPrefs().getString("cfg_altCurrency", null);
	}

	public void setTvOrdered(String tvodOrdered) {
		// Empty input is ignored, so this setter cannot clear a stored value.
		if (!TextUtils.isEmpty(tvodOrdered)) {
			getPrefs().edit().putString("cfg_tvodOrdered", tvodOrdered).commit();
		}
	}

	public String getTvOrdered() {
		return getPrefs().getString("cfg_tvodOrdered", null);
	}

	public void setEpgZoom(float epgZoom) {
		getUserPrefs().edit().putFloat("epgZoom", epgZoom).commit();
	}

	public float getEpgZoom() {
		return getUserPrefs().getFloat("epgZoom", 1.0f);
	}

	public void setLastFavoriteChannelsGroupName(String groupName) {
		// An empty or null name removes the entry, so the getter returns null again rather than an
		// empty string.
		if (!TextUtils.isEmpty(groupName)) {
			getPrefs().edit().putString("cfg_lastFavGroup", groupName).commit();
		} else {
			getPrefs().edit().remove("cfg_lastFavGroup").commit();
		}
	}

	public void setGuideScreenShowed(String guideScreenName) {
		// Each guide screen gets its own flag in the user prefs under "guideScreen" plus the
		// screen name, and the flag only ever gets set to true.
		getUserPrefs().edit().putBoolean("guideScreen" + guideScreenName, true).commit();
	}

	public boolean wasGuideScreenShowed(String guideScreenName) {
		return getUserPrefs().getBoolean("guideScreen" + guideScreenName, false);
	}

	public String getLastFavoriteChannelsGroupName() {
		return getPrefs().getString("cfg_lastFavGroup", null);
	}

	public void setAllChannelsCount(int count) {
		getPrefs().edit().putInt("cfg_allChannelsCount", count).commit();
	}

	public int getAllChannelsCount() {
		return getPrefs().getInt("cfg_allChannelsCount", 0);
	}

	public void setLockedChannelsCount(int count) {
		getPrefs().edit().putInt("cfg_lockedChannelsCount", count).commit();
	}

	public int getLockedChannelsCount() {
		return getPrefs().getInt("cfg_lockedChannelsCount", 0);
	}

	public void setAccessToken(String accessToken) {
		// Empty tokens are ignored, so the stored token can only be removed through
		// clearAccessToken or clearAccessTokens.
		if (!TextUtils.isEmpty(accessToken)) {
			getPrefs().edit().putString("cfg_accessToken", accessToken).commit();
		}
	}

	public String getAccessToken() {
		return getPrefs().getString("cfg_accessToken", null);
	}

	public void clearAccessToken() {
		getPrefs().edit().remove("cfg_accessToken").commit();
	}

	public void setRefreshToken(String refreshToken) {
		if (!TextUtils.isEmpty(refreshToken)) {
			getPrefs().edit().putString("cfg_refreshToken", refreshToken).commit();
		}
	}

	public String getRefreshToken() {
		return getPrefs().getString("cfg_refreshToken", null);
	}

	public void clearAccessTokens() {
		// Removes both tokens in one commit; isAnonymUserNotLoggedIn and isNormalUser depend on
		// the refresh token removed here.
		getPrefs().edit().remove("cfg_accessToken").remove("cfg_refreshToken").commit();
	}

	public void setMessagingAmqpUrl(String messagingAmqpUrl) {
		if (!TextUtils.isEmpty(messagingAmqpUrl)) {
			getPrefs().edit().putString("cfg_messagingAmqpUrl", messagingAmqpUrl).commit();
		}
	}

	public int getRequestedParentalPinLength() {
		return getPrefs().getInt("cfg_requestedParentalPinLength", 4);
	}
	public void setRequestedParentalPinLength(int length) {
		getPrefs().edit().putInt("cfg_requestedParentalPinLength", length).commit();
	}

	public int getCurrentParentalPinLength() {
		return getPrefs().getInt("cfg_currentParentalPinLength", 4);
	}

	public void setCurrentParentalPinLength(int length) {
		getPrefs().edit().putInt("cfg_currentParentalPinLength", length).commit();
	}
	public int getCurrentPurchasePinLength() {
		return getPrefs().getInt("cfg_currentPurchasePinLength", 0);
	}

	public void setCurrentPurchasePinLength(int length) {
		getPrefs().edit().putInt("cfg_currentPurchasePinLength", length).commit();
	}

	public void setRequestedPurchasePinLength(int purchasePinLength) {
		getPrefs().edit().putInt("cfg_purchasePinLength", purchasePinLength).commit();
	}

	public int getRequestedPurchasePinLength() {
		return getPrefs().getInt("cfg_purchasePinLength", 4);
	}

	public String getMessagingAmqpUrl() {
		return getPrefs().getString("cfg_messagingAmqpUrl", null);
	}

	public int getEpgHistoryDays() {
		// A stored value of zero or less counts as unset and falls back to the
		// behavior_epgPastDays integer resource; for example, a stored 7 returns 7 and a stored 0
		// returns the resource value.
		int epgHistoryDays = getPrefs().getInt("cfg_epgHistoryDays", 0);
		return epgHistoryDays > 0 ? epgHistoryDays : mContext.getResources().getInteger(R.integer.behavior_epgPastDays);
	}

	public void setEpgHistoryDays(int epgHistoryDays) {
		getPrefs().edit().putInt("cfg_epgHistoryDays", epgHistoryDays).commit();
	}

	public void setChannelsCategoryName(String categoryId, String name) {
		// Keys are built from CHANNELS_CATEGORY_PREFIX plus the id, so each category id gets its
		// own entry and an unknown id reads back as null.
		getPrefs().edit().putString(CHANNELS_CATEGORY_PREFIX + categoryId, name).commit();
	}

	public String getChannelsCategoryName(String categoryId) {
		return getPrefs().getString(CHANNELS_CATEGORY_PREFIX + categoryId, null);
	}

	public void setMessagingAmqpExchangeNames(String remoteControlAppInMessagingExchangeName,
			String remoteControlAppOutMessagingExchangeName) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putString("cfg_remoteControlAppInMessagingExchangeName", remoteControlAppInMessagingExchangeName);
		e.putString("cfg_remoteControlAppOutMessagingExchangeName", remoteControlAppOutMessagingExchangeName);
		e.commit();
	}

	public String getMessagingInExchangeName() {
		return getPrefs().getString("cfg_remoteControlAppInMessagingExchangeName", null);
	}

	public String getMessagingOutExchangeName() {
		return getPrefs().getString("cfg_remoteControlAppOutMessagingExchangeName", null);
	}

	public void saveLastusedStbMessagingId(String messagingId) {
		// An empty id is ignored so that the last id that was set stays stored.
		if (!TextUtils.isEmpty(messagingId)) {
			getPrefs().edit().putString("cfg_lastusedStbMessagingId", messagingId).commit();
		}
	}

	public String getLastusedStbMessagingId() {
		return getPrefs().getString("cfg_lastusedStbMessagingId", null);
	}

	public void setParentalPin(String parentalPin) {
		// Only the MD5 hash of the PIN is stored; verifyParentalPin hashes its input the same way
		// to compare.
		setParentalPinHash(HashUtils.md5(parentalPin));
	}

	public void setParentalPinHash(String parentalPinHash) {
		SharedPreferences.Editor e = getPrefs().edit();
		// An empty or null hash removes the entry, after which verifyParentalPin returns false for
		// any PIN because equals against null is false.
		if (!TextUtils.isEmpty(parentalPinHash)) {
			e.putString("cfg_parentalPinHash", parentalPinHash);
		} else {
			e.remove("cfg_parentalPinHash");
		}
		e.commit();
	}

	public String getParentalPinHash() {
		return getPrefs().getString("cfg_parentalPinHash", null);
	}

	/**
	 * Check input pin hash.
	 * 
	 * @param pin user entered PIN number
	 * @return true if PIN hash is same as stored one
	 */
	public boolean verifyParentalPin(String pin) {
		// The entered PIN is kept even when it does not match, so getParentalPin returns the last
		// attempt rather than a verified PIN.
		mCurrentPin = pin;
		return HashUtils.md5(pin).equals(getParentalPinHash());
	}

	public String getParentalPin() {
		return mCurrentPin;
	}

	public void setParentalAudienceLevel(String parentalListingAudience, String parentalPlaybackAudience) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putString(CFG_PARENTAL_LISTING_AUDIENCE, parentalListingAudience);
		e.putString(CFG_PARENTAL_PLAYBACK_AUDIENCE, parentalPlaybackAudience);
		// if parental lock was not yet set, set it according audience enum
		if (!getPrefs().contains(CFG_PARENTAL_LOCK_LOCKED)) {
			e.putBoolean(CFG_PARENTAL_LOCK_LOCKED, !AudienceEnum.NOT_RATED.toString().equals(parentalListingAudience)
					|| !AudienceEnum.NOT_RATED.toString().equals(parentalPlaybackAudience));
			// The lock-changed message is posted here, inside the first-time branch and before
			// commit() writes the audience and lock values.
			SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_parental_control_lock_changed);
		}
		e.commit();
	}

	public String getParentalListingAudience() {
		return getParentalListingAudience(false);
	}

	public String getParentalListingAudience(boolean indecentEnable) {
		String listingAudience = getPrefs().getString(CFG_PARENTAL_LISTING_AUDIENCE, null);
		// Unless indecentEnable is true, a stored INDECENT level (compared ignoring case) is
		// reported as OVER_18; any other value, or null, is returned as stored.
		if (!indecentEnable && listingAudience != null
				&& AudienceEnum.INDECENT.toString().equalsIgnoreCase(listingAudience)) {
			listingAudience = AudienceEnum.OVER_18.toString();
		}
		return listingAudience;
	}

	public AudienceEnum getParentalListingAudienceEnum() {
		// Returns null when no listing audience is stored; otherwise the string is upper-cased and
		// passed to valueOf, which throws IllegalArgumentException for a name that is not an
		// AudienceEnum constant.
		return getParentalListingAudience() != null ? AudienceEnum.valueOf(getParentalListingAudience().toUpperCase())
				: null;
	}

	public String getParentalPlaybackAudience() {
		return getParentalPlaybackAudience(false);
	}

	public String getParentalPlaybackAudience(boolean indecentEnable) {
		// Unlike the listing audience, the playback audience falls back to NOT_RATED when unset,
		// and INDECENT is mapped to OVER_18 the same way unless indecentEnable is true.
		String playbackAudience = getPrefs().getString(CFG_PARENTAL_PLAYBACK_AUDIENCE, AudienceEnum.NOT_RATED.name());
		if (!indecentEnable && playbackAudience != null
				&& AudienceEnum.INDECENT.toString().equalsIgnoreCase(playbackAudience)) {
			playbackAudience = AudienceEnum.OVER_18.toString();
		}
		return playbackAudience;
	}

	public AudienceEnum getParentalPlaybackAudienceEnum() {
		// Upper-cases the string from getParentalPlaybackAudience() before valueOf; a stored name
		// that is not an AudienceEnum constant makes valueOf throw IllegalArgumentException.
		return AudienceEnum.valueOf(getParentalPlaybackAudience().toUpperCase());
	}

	public void setParentalDontShowLocksHideEntirely(boolean state) {
		getPrefs().edit().putBoolean(CFG_PARENTAL_HIDE_ENTIRELY, state).commit();
	}

	public boolean getParentalDontShowLocksHideEntirely() {
		return getPrefs().getBoolean(CFG_PARENTAL_HIDE_ENTIRELY, false);
	}

	public void setPurchasePinSet(boolean isPurchasePinSet) {
		getPrefs().edit().putBoolean("cfg_isPurchasePinSet", isPurchasePinSet).commit();
	}

	public boolean isParentalLockLocked() {
		return getPrefs().getBoolean(CFG_PARENTAL_LOCK_LOCKED, false);
	}

	public void setParentLockStatus(boolean isLocked) {
		// Uses the two-argument form with sendInternalMessage = true, so the lock-changed message
		// is always posted.
		setParentLockStatus(isLocked, true);
	}

	public void setParentLockStatus(boolean isLocked, boolean sendInternalMessage) {
		// Every call logs two analytics events, a general change event and a locked or unlocked
		// one, even when the stored value does not change.
		FlurryHelper.logEvent("parental-changed");
		FlurryHelper.logEvent(isLocked ? "parental-locked" : "parental-unlocked");
		DebugLog.d("AppSettingsService.setParentLockStatus(" + isLocked + ")");
		getPrefs().edit().putBoolean(CFG_PARENTAL_LOCK_LOCKED, isLocked).commit();
		// Pass false to update the stored flag without posting
		// message_parental_control_lock_changed to GlobalHandlerService.
		if (sendInternalMessage) {
			SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_parental_control_lock_changed);
		}
	}

	public int getParentalAutoLock() {
		// The auto-lock value is in minutes and defaults to 10.
		int autoLock = getPrefs().getInt(CFG_PARENTAL_AUTOLOCK, 10);
		return autoLock;
	}

	public void setParentAutoLock(int autoLock) {
		getPrefs().edit().putInt(CFG_PARENTAL_AUTOLOCK, autoLock).commit();
	}

	public int getParentalAutoLockTimeInMs() {
		int autoLock = getParentalAutoLock();
		// Converts minutes to milliseconds, so the default 10 gives 10 * 60 * 1000 = 600000; zero
		// or a negative value returns -1.
		return autoLock > 0 ? autoLock * 60 * 1000 : -1;
	}

	public void setLastAppUseTimestamp() {
		getPrefs().edit().putLong("cfg_lastUseTimestamp", System.currentTimeMillis()).commit();
	}

	public long getLastAppUseTimestamp() {
		return getPrefs().getLong("cfg_lastUseTimestamp", 0);
	}

	public void setSecureMediaURL(String securemediaUrl) {
		getPrefs().edit().putString("cfg_securemediaUrl", securemediaUrl).commit();
	}

	public String getSecueMediaURL() {
		return getPrefs().getString("cfg_securemediaUrl", "");
	}

	public void setSecureMediaId(String secureMediaId, String secureMediaPassword) {
		// When the id is empty nothing is written, including the password, so the id and password
		// are only ever stored together.
		if (!TextUtils.isEmpty(secureMediaId)) {
			SharedPreferences.Editor e = getPrefs().edit();
			e.putString("cfg_secureMediaId", secureMediaId);
			e.putString("cfg_secureMediaPassword", secureMediaPassword);
			e.commit();
		}
	}

	public String getSecureMediaId() {
		return getPrefs().getString("cfg_secureMediaId", null);
	}

	public String getSecureMediaPassword() {
		return getPrefs().getString("cfg_secureMediaPassword", null);
	}

	public void setSecureMediaIdUsedForRegistration(String smId) {
		getPrefs().edit().putString("cfg_secureMediaIdUsedForRegistration", smId).commit();
	}

	public String getSecureMediaIdUsedForRegistration() {
		return getPrefs().getString("cfg_secureMediaIdUsedForRegistration", "");
	}

	public void setAllowRecording(boolean customizationFeatureNpvr) {
		getPrefs().edit().putBoolean("cfg_customizationFeatureNpvr", customizationFeatureNpvr).commit();
	}

	public boolean isRecordingAllowed() {
		return getPrefs().getBoolean("cfg_customizationFeatureNpvr", false);
	}

	public void setAnonymUser(boolean isAnonymUser) {
		getPrefs().edit().putBoolean("cfg_anonymUser", isAnonymUser).commit();
	}

	public boolean isAnonymUser() {
		// With no stored value the user counts as anonymous.
		return getPrefs().getBoolean("cfg_anonymUser", true);
	}

	public boolean isAnonymUserNotLoggedIn() {
		// True when the user is not anonymous or a non-empty refresh token exists; it is false
		// only for an anonymous user with no refresh token.
		return !isAnonymUser() || !TextUtils.isEmpty(getRefreshToken());
	}

	public boolean isNormalUser() {
		// Requires both a stored refresh token (any non-null value, including empty) and a
		// non-anonymous user.
		return getRefreshToken() != null && !isAnonymUser();
	}

	public void setConnectionChangedWarning(boolean turnOnProtection) {
		getUserPrefs().edit().putBoolean(CFG_USER_SETTINGS_CONNECTION_CHANGE, turnOnProtection).commit();
	}

	public boolean getConnectionChangedWarning() {
		return getUserPrefs().getBoolean(CFG_USER_SETTINGS_CONNECTION_CHANGE, true);
	}

	public void setUserName(String username) {
		getPrefs().edit().putString("cfg_username", username).commit();
		// The usernameStatus flag defaults to true, so the first real username (not empty and not
		// the literal "null") flips it to false and posts message_username_changed; later names
		// post nothing until setUsernameStatus(true) is called again.
		if (isNewUsername() && !TextUtils.isEmpty(username) && !username.equals("null")) {
			setUsernameStatus(false);
			SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_username_changed);
		}
	}

	public String getUserName() {
		return getPrefs().getString("cfg_username", "");
	}

	public void setIdentityMaster(boolean isIdentityMaster) {
		getUserPrefs().edit().putBoolean("identityMaster", isIdentityMaster).commit();
	}

	public boolean isIdentityMaster() {
		return getUserPrefs().getBoolean("identityMaster", false);
	}

	public void setUsernameStatus(boolean newUsername) {
		getUserPrefs().edit().putBoolean("usernameStatus", newUsername).commit();
	}

	public boolean isNewUsername() {
		return getUserPrefs().getBoolean("usernameStatus", true);
	}

	public void setIdleWatcher(String cancelPeriodInSeconds, String minIdleTimeInMinutes) {
		SharedPreferences.Editor e = getPrefs().edit();
		// Both idle values are stored as strings, and their getters return "0" when nothing is
		// stored.
		e.putString("cfg_cancelPeriodInSeconds", cancelPeriodInSeconds);
		e.putString("cfg_minIdleTimeInMinutes", minIdleTimeInMinutes);
		e.commit();
	}

	public String getCancelPeriodInSeconds() {
		return getPrefs().getString("cfg_cancelPeriodInSeconds", "0");
	}

	public String getMinIdleTimeInMinutes() {
		return getPrefs().getString("cfg_minIdleTimeInMinutes", "0");
	}

	public void setContentProviders(Map<String, String> contentProviders) {
		// The cache is replaced before serialization, so it holds the new map even if writing it
		// as JSON fails and the stored string keeps its old value.
		mContentProviders = contentProviders;
		try {
			String contentProvidersString = ServerApiService.mapper.writeValueAsString(contentProviders);
			getPrefs().edit().putString("cfg_contentProviders", contentProvidersString).commit();
		} catch (IOException e) {
			DebugLog.wtf("AppSettingsService.setContentProviders()- failed", e);
		}
	}

	public Map<String, String> getContentProviders() {
		// Once loaded, the cached map is returned directly on each later call without reading
		// prefs again.
		if (mContentProviders != null) return mContentProviders;
		String contentProvidersString = getPrefs().getString("cfg_contentProviders", null);
		mContentProviders = new HashMap<String, String>();
		if (contentProvidersString != null) {
			try {
				// Reads the stored JSON into a plain HashMap; if parsing fails the cache stays as
				// an empty HashMap, and if nothing is stored an empty map is returned and cached.
				mContentProviders = ServerApiService.mapper.readValue(contentProvidersString, mContentProviders.getClass());
			} catch (IOException e) {
				DebugLog.wtf("AppSettingsService.getContentProviders()- failed", e);
			}
		}
		return mContentProviders;
	}

	public void setPeoplemeterEnabled(boolean peoplemeterEnabled) {
		getPrefs().edit().putBoolean("cfg_peoplemeterEnabled", peoplemeterEnabled).commit();
	}

	public boolean isPeoplemeterEnabled() {
		return getPrefs().getBoolean("cfg_peoplemeterEnabled", false);
	}

	public void setPeoplemeterWatchingMinimumDuration(int durationInMs) {
		getPrefs().edit().putInt("cfg_peoplemeterWatchingMinimumDuration", durationInMs).commit();
	}

	public int getPeoplemeterWatchingMinimumDuration() {
		// Defaults to 120 * 1000 = 120000 ms when no duration is stored.
		return getPrefs().getInt("cfg_peoplemeterWatchingMinimumDuration", 120 * 1000);
	}

	public void setCustomizationFeatureOpvrEnabled(boolean customizationFeatureOpvrEnabled) {
		getPrefs().edit().putBoolean("cfg_customizationFeatureOpvr", customizationFeatureOpvrEnabled).commit();
	}

	public boolean isCustomizationFeatureOpvrEnabled() {
		return getPrefs().getBoolean("cfg_customizationFeatureOpvr", true);
	}

	public void setCustomizationFeatureVodEnabled(boolean customizationFeatureVodEnabled) {
		getPrefs().edit().putBoolean("cfg_customizationFeatureVod", customizationFeatureVodEnabled).commit();
	}

	public boolean isCustomizationFeatureVodEnabled() {
		return getPrefs().getBoolean("cfg_customizationFeatureVod", true);
	}

	public void setEpgOrientationState(int orinetationCode) {
		getPrefs().edit().putInt("cfg_epgOrientation", orinetationCode).commit();
	}

	public int getEpgOrientationState() {
		return getPrefs().getInt("cfg_epgOrientation", 0);
	}

	public void setGridItemWidth(int itemWidth) {
		getPrefs().edit().putInt("cfg_gridItemWidth", itemWidth).commit();
	}

	public int getGridItemWidth() {
		return getPrefs().getInt("cfg_gridItemWidth", 0);
	}

	public void setGridItemWidthLandscape(int itemWidth) {
		getPrefs().edit().putInt("cfg_gridItemWidthLandscape", itemWidth).commit();
	}

	public int getGridItemWidthLandscape() {
		return getPrefs().getInt("cfg_gridItemWidthLandscape", 0);
	}

	public void setRecentChannelsItemWidth(int itemWidth) {
		getPrefs().edit().putInt("cfg_setRecentChannelsItemWidth", itemWidth).commit();
	}

	public int getRecentChannelsItemWidth() {
		return getPrefs().getInt("cfg_setRecentChannelsItemWidth", 0);
	}

	public int getEpgOrientation() {
		int orientation;
		// Devices for which isTabletAndHasHoneycomb is false always get landscape, whatever state
		// is stored.
		if (!UIUtils.isTabletAndHasHoneycomb(mContext)) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			orientation = getEpgOrientationState();
			// no stored state: follow the current device orientation
			if (orientation == 0) {
				orientation = mContext.getResources().getConfiguration().orientation;
			}
		}
		return orientation;
	}

	public void setLastSectionKey(String sectionKey) {
		getPrefs().edit().putString("lastSectionKey", sectionKey).commit();
	}

	public String getLastSectionKey() {
		return getPrefs().getString("lastSectionKey", null);
	}

	public void setChannelsCarouselEnabled(boolean isEnabled) {
		getUserPrefs().edit().putBoolean("isChannelsCarouselEnabled", isEnabled).commit();
	}

	public boolean isChannelsCarouselEnabled() {
		return getUserPrefs().getBoolean("isChannelsCarouselEnabled", false);
	}

	public void storeRecentChannelsOrder(List<String> channels) {
		// Stored as a JSON array string so getRecentChannelsOrder can read it back into a
		// LinkedList with the shared mapper.
		getUserPrefs().edit().putString("recentChannelsOrder", new JSONArray(channels).toString()).commit();
	}

	public LinkedList<String> getRecentChannelsOrder() {
		LinkedList<String> list = null;
		try {
			String recentChannels = getUserPrefs().getString("recentChannelsOrder", null);
			// Reads the JSON array written by storeRecentChannelsOrder into a LinkedList in the
			// same order.
			list = ServerApiService.mapper.readValue(recentChannels, new TypeReference<LinkedList<String>>() {
			});
		} catch (JsonProcessingException e) {
			throw new ServerError("ServerApi.getWelComeScreen() failed", e);
		} catch (IOException e) {
			throw new ConnectionFailedException("ServerApi.getWelComeScreen() failed", e);
		} finally {
			return list;
		}
	}

	public void changeRecentChannelsPosition(String channelKey, int position) {
		LinkedList<String> recentChannels = getRecentChannelsOrder();
		// A null list means no order could be read, and in that case nothing is written.
		if (recentChannels != null) {
			int index = recentChannels.indexOf(channelKey);
			if (index >= 0) {
				// The key is removed before reinserting it, so position counts within the
				// shortened list; for example, [a, b, c] with c moved to 0 gives [c, a, b].
				recentChannels.remove(index);
				recentChannels.add(position, channelKey);
			} else {
				// A key not yet in the list is appended at the end and the position argument is
				// not used.
				recentChannels.add(channelKey);
			}
			storeRecentChannelsOrder(recentChannels);
		}
	}

	public void setIrdetoSessionId(String irdetoSessionId) {
		getPrefs().edit().putString(CFG_USER_SETTINGS_IRDETO_SESSION_ID, irdetoSessionId).commit();
	}

	public String getIrdetoSessionId() {
		return getPrefs().getString(CFG_USER_SETTINGS_IRDETO_SESSION_ID, "");
	}

	public void setIrdetoTicket(String irdetoTicket) {
		getPrefs().edit().putString(CFG_USER_SETTINGS_IRDETO_TICKET, irdetoTicket).commit();
	}

	public String getIrdetoTicket() {
		return getPrefs().getString(CFG_USER_SETTINGS_IRDETO_TICKET, "");
	}

	@Override
	public void clearAll() {
		// The three parental values are read before super.clearAll() and written back afterwards,
		// so they stay the same after the reset.
		boolean locked = isParentalLockLocked();
		int autoLock = getParentalAutoLock();
		boolean hideAdult = getParentalDontShowLocksHideEntirely();
		super.clearAll();
		setParentAutoLock(autoLock);
		// This restore goes through setParentLockStatus, so it also logs the analytics events and
		// posts message_parental_control_lock_changed.
		setParentLockStatus(locked);
		setParentalDontShowLocksHideEntirely(hideAdult);
	}
}
