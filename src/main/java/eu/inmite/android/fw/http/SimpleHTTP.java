/*
 * Static HTTP client built on HttpURLConnection. makeRequest builds the URL, appending shared
 * default query parameters and an optional cuid. openConnection applies the shared timeout and
 * default headers, and openUrl(HttpURLConnection) connects, optionally falls back to the response
 * cache when the connection fails, follows 301/302 redirects by recursion and wraps the outcome in
 * HttpResult. All configuration is static state, set through the setters and read by every later
 * request. Failures never leave openUrl as exceptions; they come back as an HttpResult with a null
 * connection and code -1 (or 401 for authentication challenge errors), and the caller must close
 * every result.
 */
package eu.inmite.android.fw.http;

import android.net.Uri;
import android.text.TextUtils;

import com.integralblue.httpresponsecache.HttpResponseCache;

import cool.graph.cuid.Cuid;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.http.compat.CookieManager;
import eu.inmite.android.utils.IO;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Helper class with static methods to open HTTP connection and load data.
 */
public class SimpleHTTP {

    public static String CACHE_CONTROL_NO_CACHE = "no-cache";
    public static String CACHE_CONTROL_MAX_AGE_0 = "max-age=0";
    /**
     * Prefix only; append seconds, e.g. CACHE_CONTROL_MAX_AGE_IN_S + 60 gives "max-age=60".
     */
    public static String CACHE_CONTROL_MAX_AGE_IN_S = "max-age=";
    public static String CACHE_CONTROL_ONLY_IF_CACHED = "only-if-cached";
    public static String CACHE_CONTROL_MAX_STALE_IN_S = "max-stale=";
    /**
     * Evaluates to "max-stale=300", i.e. a cached response up to five minutes stale is accepted.
     */
    public static String CACHE_CONTROL_MAX_STALE_5_MIN = CACHE_CONTROL_MAX_STALE_IN_S + 300;

    static {
        // Runs once when the class loads. It makes redirect following the default for new
        // connections, and installs a cookie manager only if no default handler exists, so a
        // handler the app set earlier is kept.
        HttpURLConnection.setFollowRedirects(true);
        if (CookieHandler.getDefault() == null) {
            CookieManager cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Wraps one finished request. The response code is read once in the constructor, so later
     * checks reuse it without touching the network again. A null connection stands for a failed
     * request, and every accessor then returns a neutral value (null, -1 or 0) instead of
     * throwing.
     */
    public static class HttpResult implements Closeable {

        public static final int CONNECTION_FAILED_STATE = -1;
        private final HttpURLConnection urlConnection;
        private BufferedInputStream inputStream = null;
        /**
         * MIN_VALUE only marks "not yet evaluated"; both constructors replace it through
         * evaluateResponseCode.
         */
        private int mResponseCode = Integer.MIN_VALUE;
        private boolean connectionTimeout = false;

        public HttpResult(HttpURLConnection urlConnection) {
            this.urlConnection = urlConnection;
            evaluateResponseCode();
        }

        public HttpResult(HttpURLConnection urlConnection, boolean connectionTimeout) {
            this.urlConnection = urlConnection;
            evaluateResponseCode();
            // Only openUrl's SocketTimeoutException path passes true, and it also passes a null
            // connection, so such a result reports both isConnectionTimeout and
            // isConnectionFailed.
            this.connectionTimeout = connectionTimeout;
        }

        private void evaluateResponseCode() {
            if (urlConnection == null) {
                mResponseCode = CONNECTION_FAILED_STATE;
                DebugLog.v("SimpleHTTP response code: " + mResponseCode + " (failed, no response from server)");
            }
            else {
                try {
                    mResponseCode = urlConnection.getResponseCode();
                }
                catch (IOException e) {
                    // This exact exception message is treated as an HTTP 401 rather than a network
                    // failure, so callers see HTTP_UNAUTHORIZED instead of -1.
                    if ("Received authentication challenge is null".equals(e.getMessage())) {
                        mResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    }
                    else {
                        DebugLog.e("SimpleHTTP.Connection failed: " + e.getMessage(), e);
                        mResponseCode = CONNECTION_FAILED_STATE;
                    }
                }
                String message;
                // The response message is read only for the log line; if reading it fails, the
                // code is still logged without it.
                try {
                    message = urlConnection.getResponseMessage();
                    DebugLog.v("SimpleHTTP response code: " + mResponseCode + " (" + message + "), method: " + urlConnection.getRequestMethod() + ", url: " + urlConnection.getURL()
                            .toString());
                }
                catch (IOException e) {
                    DebugLog.v("SimpleHTTP response code: " + mResponseCode + ", method:" + urlConnection.getRequestMethod() + ", url:" + urlConnection.getURL()
                            .toString());
                }
            }
        }

        /**
         * @return input stream for reading data (or error stream if input stream cannot be estabilished)
         */
        public BufferedInputStream getInputStream() {
            // Callers must keep the returned stream: the stream is only built while inputStream is
            // still null, so a second call returns null. The result also holds the stream so
            // close() can release it.
            if (inputStream == null && urlConnection != null) {

                InputStream stream = null;
                try {
                    stream = urlConnection.getInputStream();
                }
                catch (IOException e) {
                }

                if (stream == null) {
                    // HttpURLConnection.getInputStream throws for error statuses such as 404, so
                    // the error stream is used to give access to the error body.
                    stream = urlConnection.getErrorStream();
                }

                if (stream != null) {
                    inputStream = new BufferedInputStream(stream);
                    return inputStream;
                }
            }
            return null;
        }

        /**
         * Package-private so openUrl can force a code (401) onto a result that has no connection.
         */
        void setResponseCode(int rc) {
            this.mResponseCode = rc;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        /**
         * Returns "" when there is no connection or reading fails; the connection itself may still
         * report null.
         */
        public String getResponseMessage() {
            String s = "";
            try {
                if (urlConnection != null) {
                    s = urlConnection.getResponseMessage();
                }
            }
            catch (IOException e) {
            }
            return s;
        }

        /**
         * @return associative array of headers, param can null under 2 conditions: 1. There isn't one (as in the case of statusLine), 2. You disconnect and try to read from it.
         */
        public Map<java.lang.String, java.util.List<java.lang.String>> getResponseHeaders() {
            return urlConnection == null ? null : urlConnection.getHeaderFields();
        }

        public String getResponseHeader(String fieldName) {
            return urlConnection == null ? null : urlConnection.getHeaderField(fieldName);
        }

        public void logResponseHeaders() {
            Map<String, List<String>> headers = getResponseHeaders();
            if (getResponseHeaders() != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    // Only the first value of each header is logged; the status line appears under
                    // a null key.
                    DebugLog.d("SimpleHTTP response header: " + entry.getKey() + ": " + entry.getValue().get(0));
                }
            }
        }

        public int getContentLenght() {
            // -1 matches URLConnection's own value for an unknown length.
            return urlConnection == null ? -1 : urlConnection.getContentLength();
        }

        public String getContentType() {
            return urlConnection == null ? null : urlConnection.getContentType();
        }

        public String getContentEncoding() {
            return urlConnection == null ? null : urlConnection.getContentEncoding();
        }

        public long getDate() {
            // 0 matches URLConnection's value for a missing header, so callers can treat both
            // cases alike.
            return urlConnection == null ? 0 : urlConnection.getDate();
        }

        public long getLastModified() {
            return urlConnection == null ? 0 : urlConnection.getLastModified();
        }

        public long getExpiration() {
            return urlConnection == null ? 0 : urlConnection.getExpiration();
        }


        /**
         * Close all opened communication and streams that manage these
         */
        public void close() {
            // Closes the buffered stream first, then disconnects; both null cases are checked, so
            // this also works on failed results.
            IO.close(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        /**
         * @return true if HTTP operation was successful and response code was in range 200-299
         */
        public boolean isOK() {
            int rc = getResponseCode();
            // Example: 204 gives true, while 304, 401 and the failure code -1 give false.
            return rc >= HttpURLConnection.HTTP_OK && rc < HttpURLConnection.HTTP_MULT_CHOICE;
        }

        /**
         * Only 302 and 301 count. openUrl already follows these when the connection's follow flag
         * is set, so this is mostly seen when following is off.
         */
        public boolean isRedirect() {
            int rc = getResponseCode();
            return rc == HttpURLConnection.HTTP_MOVED_TEMP || rc == HttpURLConnection.HTTP_MOVED_PERM;
        }


        /**
         * @return true if data set received up to this time are from cache
         */
        public boolean isFromCache() {
            boolean isFromCache = false;
            return isFromCache;
        }

        /**
         * @return true if http goal finished with connection error
         */
        public boolean isConnectionFailed() {
            // True for null-connection results built by the constructor: timeouts, socket errors
            // and other IO failures. It is false for the authentication case, which is forced to
            // 401.
            return getResponseCode() == CONNECTION_FAILED_STATE;
        }

        /**
         * @return true if data was not modified since last call (eTag or IfModifiedSince)
         */
        public boolean isNotModified() {
            // A 304 arises when openUrl was given lastModified > 0 and the server reports the
            // content as unchanged since that time.
            return getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
        }

        public HttpURLConnection getHttpURLConnectionResult() {
            return this.urlConnection;
        }

        public boolean isConnectionTimeout() {
            return connectionTimeout;
        }
    }

    /**
     * Cache-Control value used by openUrl(Uri.Builder, String) when the caller passes a null or
     * empty type; null means no header is sent.
     */
    private static String sDefaultCacheControlType = null;

		/**
     * {@see setAutoUseCachedDataIfConnectionFail} {@see CACHE_CONTROL_ONLY_IF_CACHED}
     */
    public static void setDefaultCacheControlType(String defaultControlType) {
        sDefaultCacheControlType = defaultControlType;
    }

    /**
     * should by used in case if cache is used for example with
     * <code>HttpResponseCache.install(cacheDir, cachetLimitSize)</code>
     */
    public static void setAutoUseCachedDataIfConnectionFail(boolean allowToUse) {
        // Read by openUrl(HttpURLConnection) when connect() throws: if true, the request is
        // retried against the installed response cache with only-if-cached.
        sAllowToUseCachedData = allowToUse;
    }

    private static boolean sAllowToUseCachedData = false;

    /**
     * Opens the URL built by the given builder.
     */
    public static HttpResult openUrl(Uri.Builder urBuilder) {
        // Goes through openUrl(String), which parses the string again; default query parameters
        // and the cuid are appended later in makeRequest.
        return openUrl(urBuilder.build()
                .toString());
    }

    /**
     * Apply HTTP request in GET method to specified line and return HTTP
     * response description. Response can be retrieve with {@link HttpResult#getInputStream()}
     */
    public static HttpResult openUrl(String urlLine) {
        // 0 means no If-Modified-Since header and normal cache use.
        return openUrl(urlLine, 0);
    }

    /**
     * Important: urlConnection will be not close automatically! This object need to be manually released!
     *
     * @param lastModified - (ms) date when content was last changed
     */
    public static HttpResult openUrl(String urlLine, long lastModified) {

        // Parsing and then calling buildUpon keeps the existing query, so makeRequest can append
        // the default parameters after it.
        return openUrl(Uri.parse(urlLine).buildUpon(), lastModified);
    }

    /**
     * Important: urlConnection will be not close automatically! This object need to be manually released!
     *
     * @param cacheControlType {@see CACHE_CONTROL_* constant values }
     */
    public static HttpResult openUrl(String urlLine, String cacheControlType) {

        return openUrl(Uri.parse(urlLine).buildUpon(), cacheControlType);
    }

    /**
     * Important: urlConnection will be not close automatically! This object need to be manually released!
     *
     * @param lastModified - (ms) date when content was last changed
     */
    public static HttpResult openUrl(final Uri.Builder urBuilder, final long lastModified) {
        try {
            HttpURLConnection connection = makeRequest(urBuilder);
            // optimized data transfer, has meaning if resource is static
            if (lastModified > 0) {
                // With lastModified > 0, setUseCaches(false) keeps the local cache from answering,
                // so the server decides between 200 and 304 from the given time. Zero or negative
                // values skip both settings.
                connection.setIfModifiedSince(lastModified);
                connection.setUseCaches(false);
            }
            return openUrl(connection);
        }
        catch (IOException e) {
            DebugLog.e("SimpleHTTP.openUrl failed, " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            // Only makeRequest can throw here, for example on a malformed URL; the result then
            // reports a failed connection with code -1.
            return new HttpResult(null);
        }

    }

    /**
     * Important: urlConnection will be not close automatically! This object need to be manually released!
     *
     * @param cacheControlType {@see CACHE_CONTROL_* constant values }
     */
    public static HttpResult openUrl(final Uri.Builder urBuilder, final String cacheControlType) {
        try {
            HttpURLConnection connection = makeRequest(urBuilder);
            // An explicit type wins over the default; when both are empty, no Cache-Control header
            // is added. addRequestProperty adds to any value that a default header of the same
            // name already set.
            if (!TextUtils.isEmpty(cacheControlType)) {
                connection.addRequestProperty("Cache-Control", cacheControlType);
            }
            else if (sDefaultCacheControlType != null) {
                connection.addRequestProperty("Cache-Control", sDefaultCacheControlType);
            }

            return openUrl(connection);
        }
        catch (IOException e) {
            DebugLog.e("SimpleHTTP.openUrl failed, " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            return new HttpResult(null);
        }

    }

    /**
     * Important: urlConnection will be not close automatically! This object need to be manually released!
     *
     * @param urlConnection -prepared connection (with settings for caching etc.)
     */
    public static HttpResult openUrl(HttpURLConnection urlConnection) {

        try {
            // remember original request headers (there could be set and additional headers from outside of method)
            Map<String, List<String>> originalRequestProperties = null;
            try {
                // This must happen before connect, because after connect this call throws
                // IllegalStateException. The copy is needed to replay the headers on the cache
                // retry and on redirects.
                originalRequestProperties = urlConnection.getRequestProperties();
            } catch (IllegalStateException ise) {
                // this call can throw IllegalStateException if urlConnection.connect() was already called
            }

            try {
                // connect() only opens the connection. The response code is read later, and a
                // failure there also lands in the catch blocks below.
                urlConnection.connect();
            }
            catch (IOException connectionException) {
                // connection failed, fallback to use cache data (if allowed!)?
                if (sAllowToUseCachedData) {
                    DebugLog.i("SimpleHTTP.openUrl - connection failed, try to use data from cache...");
                    // the same URL, so no default query params or new cuid are appended again
                    HttpURLConnection cachedUrlConnection = copyRequest(openConnection(urlConnection.getURL()), urlConnection, originalRequestProperties);
                    cachedUrlConnection.setUseCaches(true);
                    cachedUrlConnection.setRequestProperty("Cache-Control", CACHE_CONTROL_ONLY_IF_CACHED);
                    cachedUrlConnection.connect();
                    // With only-if-cached, a cache miss is answered with 504; 502 is treated as a
                    // miss too. Any other code, for example a 200 served from the cache, replaces
                    // the failed connection for the rest of the method.
                    if (cachedUrlConnection.getResponseCode() != HttpURLConnection.HTTP_GATEWAY_TIMEOUT
                            && cachedUrlConnection.getResponseCode() != HttpURLConnection.HTTP_BAD_GATEWAY) {
                        DebugLog.i("SimpleHTTP.openUrl - connection failed, used data from cache (" + cachedUrlConnection
                                .getResponseCode() + ")");
                        urlConnection = cachedUrlConnection;
                    }
                    else { // no data in cache -> throw original exception
                        throw connectionException;
                    }
                }
                else { // not allowed to return values from cache -> throw original exception
                    throw connectionException;
                }

            }

            // Follow redirection ? (302 or 301)
            if (urlConnection.getInstanceFollowRedirects()
                    && (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                            || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)) {
                String newUrl = urlConnection.getHeaderField("Location");
                DebugLog.v("SimpleHTTP.OpenUrl() redirect to: " + newUrl);
                // open the new connection again
                HttpURLConnection redirectedUrlRequest = makeRequest(newUrl, urlConnection, originalRequestProperties);
                urlConnection.disconnect();
                // Recursion handles chains of redirects; each hop disconnects the previous
                // connection before the next one is opened.
                return openUrl(redirectedUrlRequest);
            }

            return new HttpResult(urlConnection);
        }
        catch (SocketTimeoutException e) {
            DebugLog.v("SimpleHTTP.OpenUrl() SocketTimeoutException opening url: " + urlConnection.getURL()
                    .toString());
            // A timeout gives a null connection, so the caller sees both isConnectionTimeout and
            // isConnectionFailed.
            return new HttpResult(null, true);
        }
        catch (SocketException ex) {
            DebugLog.e("SimpleHTTP.openUrl failed, " + ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        }
        catch (IOException e) {
            // Catches the same authentication challenge message as evaluateResponseCode when it
            // surfaces earlier, for example from connect or the redirect check. It becomes a 401
            // result with no connection.
            if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                HttpResult result = new HttpResult(null);
                result.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                return result;
            }

            DebugLog.e("SimpleHTTP.openUrl failed, " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }

        // Reached after a logged SocketException or another IOException; the caller gets a failed
        // result with code -1.
        return new HttpResult(null);
    }

    public static HttpURLConnection makeRequest(String url) throws IOException {
        // String convenience form; it still goes through the builder path, so defaults and the
        // cuid are appended.
        return makeRequest(Uri.parse(url).buildUpon());
    }

    /**
     * Important: urlConnection needs to be closed manually after use, e.g. {@link eu.inmite.android.fw.http.SimpleHTTP.HttpResult#close()}
     */
    public static HttpURLConnection makeRequest(Uri.Builder urlBuilder) throws IOException {

        // add query params global values
        if (sDefaultUrlQueryParams != null) {
            // HashMap iteration order, so the order of appended parameters is not fixed.
            // Parameters already in the URL are kept, so a key present in both appears twice.
            for (Map.Entry<String, String> entry : sDefaultUrlQueryParams.entrySet()) {
                urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        if (sCuid != null) {
            // A new cuid is created on every call, so each request and each redirect hop carries
            // its own value, appended as a query parameter named sCuidHeaderName.
            String cuidValue = sCuid.createCuid();
            DebugLog.d("SimpleHTTP init: cuid = " + cuidValue);
            urlBuilder.appendQueryParameter(sCuidHeaderName, cuidValue);
        }

        String tempUrl = urlBuilder.build()
                .toString();
        DebugLog.v("SimpleHTTP.makeRequest(): " + tempUrl);
        // URL construction can throw MalformedURLException, which the openUrl overloads catch as
        // IOException.
        return openConnection(new URL(tempUrl));
    }

    /**
     * Opens the URL as it is, with the default timeouts and headers
     */
    private static HttpURLConnection openConnection(URL urlLine) throws IOException {
        // The URL must use http or https: for other schemes the cast throws ClassCastException,
        // which is not an IOException and so is not caught by openUrl.
        HttpURLConnection con = (HttpURLConnection) urlLine.openConnection();
        // The same value (30000 ms unless changed) limits both connecting and each read.
        con.setConnectTimeout(sConnectionTimeOut);
        con.setReadTimeout(sConnectionTimeOut);
        if (sDefaultHttpHeaders != null) {
            for (Map.Entry<String, String> entry : sDefaultHttpHeaders.entrySet()) {
                con.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        return con;
    }

    /**
     * Make new HTTP request based on old one. This method copies the old request's method, properties and headers into the new one
     */
    public static HttpURLConnection makeRequest(String url, HttpURLConnection originalRequest, Map<String, List<String>> originalRequestProperties)
            throws IOException {
        // makeRequest(url) applies the default parameters, the timeouts and the default headers to
        // the new URL; copyRequest then overlays the original request's settings on top.
        return copyRequest(makeRequest(url), originalRequest, originalRequestProperties);
    }

    /**
     * Copies the original request's method, properties and headers into the new one
     */
    private static HttpURLConnection copyRequest(HttpURLConnection urlConnection, HttpURLConnection originalRequest, Map<String, List<String>> originalRequestProperties)
            throws IOException {
        // update basic properties
        urlConnection.setRequestMethod(originalRequest.getRequestMethod());
        urlConnection.setDefaultUseCaches(originalRequest.getDefaultUseCaches());
        urlConnection.setIfModifiedSince(originalRequest.getIfModifiedSince());
        urlConnection.setRequestMethod(originalRequest.getRequestMethod());
        urlConnection.setDoInput(originalRequest.getDoInput());
        urlConnection.setDoOutput(originalRequest.getDoOutput());

        //copi request headers
        if (originalRequestProperties != null) {
            for (Map.Entry<String, List<String>> nextHeader : originalRequestProperties.entrySet()) {
                // Only the first value of each header is copied. setRequestProperty replaces a
                // default header of the same name with the original request's value.
                urlConnection.setRequestProperty(nextHeader.getKey(), nextHeader.getValue()
                        .get(0));
            }
        }
        return urlConnection;
    }

    public static void disableSSLCertificateChecking() {
        try {
            // Builds a TLS context from the platform's default trust managers (a null KeyStore
            // selects the system default) and installs its socket factory for all later
            // HttpsURLConnections. Failures are only printed, and the previous factory stays in
            // place.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (KeyManagementException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs {@link NoSSLv3Factory} as the default HTTPS socket factory
     */
    public static void trustAllHosts() {

        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
             return new X509Certificate[0];
         }

		} };

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
        }
        catch (Exception e) {
            DebugLog.e("SimpleHTTP.trustAllHosts() failed", e);
        }
    }

    // stores values connected with HTTP communication
    private static Map<String, String> sDefaultHttpHeaders = null;
    /**
     * Query parameters appended to every URL built by makeRequest; null until the first
     * setDefaulUrlQueryParam call.
     */
    private static Map<String, String> sDefaultUrlQueryParams = null;
    private static Cuid sCuid = null;
    /**
     * Query parameter name that goes with sCuid; only read while sCuid is non-null.
     */
    private static String sCuidHeaderName;
    /**
     * Milliseconds, applied as both the connect and read timeout in openConnection.
     */
    private static int sConnectionTimeOut = 30000;

		public static void setCookieHandler(CookieHandler cookieHandler) {
        // Replaces the process-wide default, including the cookie manager the static initializer
        // may have installed.
        CookieHandler.setDefault(cookieHandler);
    }

    /**
     * @return current CookieHandler set as default
     */
    public static CookieHandler getCookieHandler() {
        CookieHandler ch = CookieHandler.getDefault();
        return ch;
    }

    public static void setFollowRedirects(boolean enable) {
        // Changes the default for connections created afterwards; openUrl only follows redirects
        // itself when a connection's own follow flag is set.
        HttpURLConnection.setFollowRedirects(enable);
    }

    public static void setDefaultHttpHeader(String headerName, String headerValue) {
        if (sDefaultHttpHeaders == null) {
            sDefaultHttpHeaders = new HashMap<String, String>();
        }
        // Setting the same name again overwrites the value; openConnection adds every entry to
        // each new connection.
        sDefaultHttpHeaders.put(headerName, headerValue);
    }

    public static void setDefaultCuidHeader(String name, Cuid cuid) {
        SimpleHTTP.sCuidHeaderName = name;
        // Passing a null cuid turns the parameter off; the name is then ignored.
        sCuid = cuid;
    }

    /**
     * Adds param that will be added to each query to given URL. Method requires adding to Builder. With this approach there is not query param elimination.
     */
    public static void setDefaulUrlQueryParam(String key, String value) {
        if (sDefaultUrlQueryParams == null) {
            sDefaultUrlQueryParams = new HashMap<String, String>();
        }
        // Setting the same key again overwrites the earlier value; there is no way to remove a
        // key.
        sDefaultUrlQueryParams.put(key, value);
    }

    public static void setTimeConnectionTimeout(int connectionTimeout) {
        // Milliseconds; only affects connections opened after this call.
        sConnectionTimeOut = connectionTimeout;
    }

	/**
	 * For each URL path, counts how often each query string was requested. recordUrlConnection
	 * fills it and profileCache prints it, and both lock on the map itself. A null query is a
	 * valid key in the inner HashMap.
	 */
	public static Map<String, Map<String, Integer>> httpOperationRecords;

    /**
     * Method for check if we are using cached data. For correct
     * work with cache must be setted
     * <code>HttpResponseCache.install(cacheDir, cachetLimitSize)</code>
     */
    public static void profileCache() {
        // Prints nothing, not even cache statistics, until recordUrlConnection has created the
        // map.
        if (httpOperationRecords != null) {
            synchronized (httpOperationRecords) {
                for (String item : httpOperationRecords.keySet()) {
                    int pathCount = 0;
                    DebugLog.v("Memory|Cache", item);
                    for (String part : httpOperationRecords.get(item)
                            .keySet()) {
                        int counter = httpOperationRecords.get(item)
                                .get(part);
                        pathCount += counter;
                        // Example: a counter of 7 prints as "007", followed by a tab and the query
                        // string.
                        DebugLog.v("Memory|Cache", String.format("%03d", counter) + "\t" + part);
                    }
                    // The total for the path is the sum of its per-query counters, e.g. queries
                    // counted 2 and 3 print "005".
                    DebugLog.v("Memory|Cache", String.format("%03d", pathCount));
                }
            }
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                // Sizes are divided by 1024 to show kB, with integer division dropping the
                // remainder.
                DebugLog.v("Memory|Cache", "SimpleHTTP.openUrl() - cache is installed!" + " Hit count: " + cache
                .getHitCount() + " Network count: " + cache.getNetworkCount() + ", " + (cache.size() / 1024)
                        + " from " + (cache.maxSize() / 1024) + " kB");
            }
        }

    }

    public static void recordUrlConnection(HttpURLConnection urlConnection) {
        // Only GET requests whose path does not contain "media" are counted, and only while an
        // HttpResponseCache is installed.
        if (HttpResponseCache.getInstalled() != null && urlConnection.getRequestMethod()
                .equalsIgnoreCase("GET") && !urlConnection.getURL()
                .getPath()
                .contains("media")) {
            if (httpOperationRecords == null) {
                httpOperationRecords = new HashMap<String, Map<String, Integer>>();
            }
            synchronized (httpOperationRecords) {
                String path = urlConnection.getURL()
                        .getPath();
                String query = urlConnection.getURL()
                        .getQuery();

                // The first request to a path creates its inner map; the query count starts at 1
                // below.
                if (!httpOperationRecords.containsKey(path)) {
                    httpOperationRecords.put(path, new HashMap<String, Integer>());
                }
                if (!httpOperationRecords.get(path)
                        .containsKey(query)) {
                    httpOperationRecords.get(path)
                            .put(query, 1);
                }
                else {
                    // Example: a second request to /a?x=1 raises the count stored under path "/a"
                    // and query "x=1" from 1 to 2.
                    httpOperationRecords.get(path)
                            .put(query, httpOperationRecords.get(path)
                                    .get(query) + 1);
                }
            }
        }
    }
}
