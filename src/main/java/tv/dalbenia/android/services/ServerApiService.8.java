package tv.dalbenia.android.services;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.http.SimpleHTTP.HttpResult;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.FileCopyStream;
import eu.inmite.android.utils.IO;
import eu.inmite.android.utils.UIUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.exception.NotConfiguredExpcetion;
import tv.dalbenia.android.api.exception.NotFoundException;
import tv.dalbenia.android.api.exception.NotLoggedInException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.exception.TimeshiftLimitExceededException;
import tv.dalbenia.android.api.model.LoginCredential;
import tv.dalbenia.android.api.model.OAuthTokenInfoResponse;
import tv.dalbenia.android.api.model.OAuthTokenResponse;
import tv.dalbenia.android.api.model.ServerErrorResponse;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.core.Application;

public class ServerApiService {

    private final Context mContext;

    public static ObjectMapper mapper = new ObjectMapper();


    // apiUrl configured for current user
    private String mApiUrl = "";

    // apiUrlSecured configured for current user
    private String mApiUrlSecured = "";

    private boolean tokenAlreadyRefreshing = false;

    public void getSectionsConfiguration() throws ApiException {
        final int config_sections_url = mContext.getResources().getIdentifier("config_dalbenia_custom_sections", "string", mContext.getPackageName());
        Uri.Builder uri;

        // custom client config
        if (config_sections_url != 0) {
            uri = Uri.parse(mContext.getResources().getString(config_sections_url)).buildUpon();
        } else {
            // default config
            uri = Uri.parse(this.getApiUrl()).buildUpon();
            uri.appendEncodedPath("sws/server/settings/mobile-features-configuration-v35.json");
        }

        HttpResult result = SimpleHTTP.openUrl(uri);
        DebugLog.d("ServerApiService.getSectionsConfiguration() result code:" + result.getResponseCode());
        try {
            if (result.isOK() && !result.isFromCache()) {
                FileCopyStream.copy(result.getInputStream(), SL.get(mContext, SectionsConfigService.class).getConfigFile());
            }
        } catch (IOException e) {
            DebugLog.e("ServerApiService.getSectionsConfiguration() failed IOException:" + e.getLocalizedMessage(), e);
        } finally {
            IO.close(result);
        }

    }

    private abstract class ApiExecutor<D> {

        protected D resultObject;

        public D execute() throws ApiException {
            // Each pass makes one request; at most three passes (the first plus two recoveries)
            // before the app is told to log out and NotLoggedInException is thrown.
            int repeat = 3;
            do {
                try {
                    HttpResult result = executiveCode();
                    if (result == null) {
                        throw new ApiException("Unknow API expception: result object is null");
                    } else if (!result.isOK()) {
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
                    loadSubsribedConfigurationAndChannels(true);
                    loadConfiguration();
                }

            } while (repeat > 0);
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
            AppSettingsService s = SL.get(mContext, AppSettingsService.class);
            OAuthTokenResponse tokens;
            try {
                // The anonymous path is taken only when there is no refresh token, the user is
                // marked anonymous and the build enables anonymous login; all other cases try the
                // refresh grant, even with an empty refresh token.
                if (TextUtils.isEmpty(s.getRefreshToken()) && s.isAnonymUser() && mContext.getResources().getBoolean(R.bool.anonym_enabled)) {
                    DebugLog.e("Refresh token is null -> cannot relogin");
                    tokens = getAnonymAccessToken();

                    if (tokens != null) {
                        s.setAccessToken(tokens.access_token);
                        s.setRefreshToken(tokens.refresh_token);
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
        ConfigService config = SL.get(mContext, ConfigService.class);

        // An empty URI is used only as a builder for a form-encoded body; getEncodedQuery yields
        // for example "code=abc&client_id=...&grant_type=authorization_code".
        Uri.Builder uri = Uri.EMPTY.buildUpon();
        uri.appendQueryParameter(tokenName, token);
        uri.appendQueryParameter("client_id", config.getOAuthClientId());
        uri.appendQueryParameter("client_secret", config.getOAuthClientSecret());
        uri.appendQueryParameter("grant_type", grantType);
        if (!TextUtils.isEmpty(config.getOAuthCustomName())) {
            uri.appendQueryParameter("custom", config.getOAuthCustomName());
        }
        uri.appendQueryParameter("redirect_uri", "nangutv://oauth");

        try {
            // The token endpoint is always the configured OAuth base URL with "/token" appended.
            HttpURLConnection r = SimpleHTTP.makeRequest(SL.get(mContext, ConfigService.class).getOAuthUrl() + "/token");
            r.setDoInput(true);
            r.setRequestMethod("POST");
            r.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            r.setUseCaches(false);
            r.setDoInput(true);


            String s = uri.build().getEncodedQuery();
            DataOutputStream wr = new DataOutputStream(r.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is fine here because the
            // encoded query is pure ASCII.
            wr.writeBytes(s);
            wr.flush();
            wr.close();

            HttpResult result = SimpleHTTP.openUrl(r);

            if (result.isOK()) {
                try {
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
            DebugLog.wtf("ServerApiService.getAccessToken() failed", e);
        }

        // Null means the token could not be obtained or parsed; callers treat it as not logged in.
        return null;

    }

    public OAuthTokenInfoResponse getTokenInfo(String accessToken) throws ApiException {
        ConfigService config = SL.get(mContext, ConfigService.class);

        Uri.Builder uri = Uri.parse(config.getOAuthUrl()).buildUpon();
        // The token-info request is a plain GET with the access token in the query string.
        uri.appendEncodedPath("tokeninfo");
        uri.appendQueryParameter("access_token", accessToken);

        HttpResult result = SimpleHTTP.openUrl(uri);

        if (result.isOK()) {
            try {
                return mapper.readValue(result.getInputStream(), OAuthTokenInfoResponse.class);
            } catch (JsonProcessingException e) {
                DebugLog.wtf("ServerApiService.getTokenInfo - JSON parsing failed", e);
            } catch (IOException e) {
                DebugLog.e("ServerApiService.getTokenInfo - IOException", e);
            }
        } else {
            errorDetect(result);
        }
        return null;
    }

    /**
     * Get tokens for anonym user
     *
     * @throws ApiException
     */
    public OAuthTokenResponse getAnonymAccessToken() throws ApiException {
        ConfigService config = SL.get(mContext, ConfigService.class);

        String tokenUrl = config.getAnonymTokenUrl();
        // Remains null when a static anonymous token URL is configured, or when preparing the POST
        // failed; the null is what picks the GET branch below.
        HttpURLConnection connection = null;

        // Without a static token URL, anonymous tokens come from a password grant using
        // credentials fetched from the server first.
        if (TextUtils.isEmpty(tokenUrl)) {
            LoginCredential cred = getAnonymCredential();
            if (cred == null) {
                // No credentials means no anonymous login; returning null makes refreshAccessToken
                // log the user out.
                return null;
            }

            Uri.Builder uri = Uri.EMPTY.buildUpon();
            uri.appendQueryParameter("grant_type", "password");

            uri.appendQueryParameter("client_id", config.getOAuthClientId());
            uri.appendQueryParameter("client_secret", config.getOAuthClientSecret());

            uri.appendQueryParameter("username", cred.username);
            uri.appendQueryParameter("password", cred.password);

            uri.appendQueryParameter("platform_id", config.getPlatformId());
            // The ISP id is sent as a fixed value of "1" on this path.
            uri.appendQueryParameter("isp_id", "1");
            try {
                connection = SimpleHTTP.makeRequest(config.getOAuthUrl() + "/token");
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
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
            result = SimpleHTTP.openUrl(tokenUrl);
        } else {
            result = SimpleHTTP.openUrl(connection);
        }

        if (result.isOK()) {
            try {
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
        ConfigService config = SL.get(mContext, ConfigService.class);

        Uri.Builder uri = Uri.EMPTY.buildUpon();
        uri.appendQueryParameter("appId", config.getOAuthClientId());
        uri.appendQueryParameter("hwId", Application.getDeviceID(mContext));

        try {
            // A string resource named "anonym_credentialsUri" overrides the endpoint;
            // getIdentifier returns 0 when it is absent.
            final int resId = mContext.getResources().getIdentifier("anonym_credentialsUri", "string", mContext.getPackageName());
            String registrationProxyUrl;
            if (resId > 0) {
                registrationProxyUrl = mContext.getString(resId);
            } else {
                // Uses the cached field directly rather than getApiUrl, so it is empty unless the
                // API URL was already resolved.
                registrationProxyUrl = this.mApiUrl + config.getAnonymCredentialSuffix();
            }

            HttpURLConnection r = SimpleHTTP.makeRequest(registrationProxyUrl);
            r.setDoInput(true);
            r.setRequestMethod("POST");
            r.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            r.setUseCaches(false);
            r.setDoInput(true);

            String s = uri.build().getEncodedQuery();
            DataOutputStream wr = new DataOutputStream(r.getOutputStream());
            wr.writeBytes(s);
            wr.flush();
            wr.close();

            System.out.println(s);
            HttpResult result = SimpleHTTP.openUrl(r);

            if (result.isOK()) {
                try {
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
        return null;
    }


    /**
     * Stbs
     */
    public class STBs {
        List<StbAccount> stbs = new ArrayList<StbAccount>();

        public void setStbs(List<StbAccount> stbs) {
            this.stbs = stbs;
        }

        public List<StbAccount> getStbsForRemote(Context context) {
            // When the remote-control feature is off, callers get a new empty list instead of the
            // stored accounts.
            return (SL.get(context, SectionsConfigService.class).isFeatureEnabled("feature.remote_control")) ? stbs : new ArrayList<StbAccount>();

        }

        public List<StbAccount> getStbsForEdit() {
            return stbs;
        }
    }

    /**
     * Converts a failed HTTP result into a typed exception; a few statuses (304, 480) only log or
     * notify and return normally.
     */
    private void errorDetect(HttpResult result) throws ApiException {

        if (result == null) {
            DebugLog.e("ServerApi - server error, no result");
            throw new ServerError();
        }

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
                throw new ConnectionFailedException();
            } else if (result.getResponseCode() == 464 && "timeshift.operation-error".equals(response.statusMessage)) {
                throw new TimeshiftLimitExceededException(response.errorMessage);
            } else if (result.getResponseCode() == 480) {
                // Incompatible-version errors notify the application but do not throw, so the
                // caller proceeds with the result as is.
                SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_application_incompatible_version);
            } else {
                DebugLog.e("ServerApi - server error " + result.getResponseCode());
                throw new ServerError(result.getResponseCode());
            }
        }
    }

    /**
     * Check error response
     */
    public ServerErrorResponse getErrorResponse(HttpResult result) {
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
        ServerErrorResponse response;
        try {
            response = mapper.readValue(result.getInputStream(), ServerErrorResponse.class);
        } catch (Exception e) {
            DebugLog.w("ServerApiService.getServerResponseObject() - parse error response failed: " + e.getMessage());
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
        for (String offer : offers) {
            uri.appendQueryParameter(parameterName, offer);
        }
    }

    public static String deviceType(Context context) {
        // Reports TABLET only when the tablet feature is enabled and the device is a tablet; in
        // every other case it is MOBILE.
        return (SL.get(context, SectionsConfigService.class).isFeatureEnabled("feature.devicetype_tablet")) ? (UIUtils.isTablet(context) ? "TABLET" : "MOBILE") : "MOBILE";
    }

    /**
     * Get formated API URL string
     */
    public String getApiUrl() throws ApiException {
        final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
        final ConfigService config = SL.get(mContext, ConfigService.class);

        final String anonUrl = config.getStaticAnonymousApiUrl();

        // A static anonymous URL is returned on every call for anonymous users and is never cached
        // in mApiUrl.
        if (s.isAnonymUser() && !TextUtils.isEmpty(anonUrl)) {
            ImageLoaderService.setImageDomainUrl(anonUrl);
            return anonUrl;
        }

        // Resolution order: cached value, then stored settings, then static config, then loading
        // platform URLs; only an empty result after all of them throws.
        if (TextUtils.isEmpty(mApiUrl)) {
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
        return mApiUrl;

    }


    /**
     * Get secured formated API URL
     *
     * @throws NotLoggedInException
     */
    public String getApiUrlSecured() throws ApiException {
        AppSettingsService s = SL.get(mContext, AppSettingsService.class);
        ConfigService config = SL.get(mContext, ConfigService.class);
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
        return mApiUrlSecured;
    }

    /**
     * Clear apiUrl from configuration
     */
    public void clearApiUrls() {
        // Both the cached fields and the stored settings are cleared, so the next getApiUrl call
        // resolves the URL from scratch.
        this.mApiUrl = "";
        this.mApiUrlSecured = "";
        SL.get(mContext, AppSettingsService.class).setApiHttpUrl(null);
        SL.get(mContext, AppSettingsService.class).setApiHttpsUrl(null);
    }

    // Rethrows any throwable without declaring it as a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so any Throwable, checked or not, leaves the
        // method as is; the return type only lets callers write "throw rethrow$(e)".
        throw (T) thrown;
    }

    public static class EntityChapter {
        public String title;
        public int seconds;
        public String media;
    }

    public static class PurchasedEntityInfo {
        /**
         * Response codes that the server returns for purchase outcomes; only 200 counts as
         * success.
         */
        public static final int ENTITY_NOT_AVAILABLE = 461;
        public static final int SUBSCRIPTION_HAS_INSUFFICIENT_CREDIT = 462;
        public static final int PURCHASE_PIN_INVALID_DATA = 470;
        public static final int PURCHASE_PIN_DOESNT_MATCH = 474;

        public int responseCode;
        public long expirationTime;
        public String remainingCredit;

        public boolean isOK() {
            return responseCode == 200;
        }
    }


}
