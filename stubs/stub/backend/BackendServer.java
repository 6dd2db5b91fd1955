/*
 * Serves the app's HTTP calls from one HttpServer whose cached daemon threads all run handle.
 * handle parses the request into a Req outside any lock, then runs dispatch under the server's
 * monitor. The test hooks take the same monitor, so the maps of users, tokens, codes, ratings and
 * purchases change one request at a time. dispatch routes by path prefix to images, generated HLS
 * media, the OAuth and broker endpoints, or api. api switches on the path after /sws/ and builds
 * Jackson trees from the Catalog and the caller's UserState. Any Fail thrown on the way becomes a
 * JSON error body with its code; other exceptions become a 500.
 */
package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.inmite.android.utils.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.backend.Catalog.Programme;
import stub.backend.UserState.Device;
import stub.backend.UserState.Pattern;
import stub.backend.UserState.Pvr;
import stub.backend.UserState.Visit;

/**
 * Stand-in for the IPTV backend server the app talks to over HTTP (the "sws/..." API, its platform
 * discovery and its OAuth sign-in), which can't be had here. It answers from the data in data.json
 * and from what the app changes, kept in memory per user. It listens on 127.0.0.1:18765, where the
 * app's configuration strings point.
 * <p>
 * Sign-in is a plain stand-in: the login page redirects at once with a code for the data's first user;
 * tokens expire after tokenLifetimeSeconds and any request with an unknown or expired access_token
 * cookie gets 401. Purchases always answer unpaid (461 or 462, or 470/474 for a bad PIN); only
 * {@link #markPaid(int)}, called by a test, makes an entity paid.
 */
public final class BackendServer {

	public static final int PORT = 18765;

	private static final String[] VOD_FIELDS = {"title", "originalTitle", "shortDescription", "longDescription", "duration",
			"year", "audience", "supportedDeviceTypes", "price", "expirationPeriod", "contentProviderCode", "trailer",
			"directors", "cast", "countries", "channelKey"};
	private static final String[] CHANNEL_FIELDS = {"channelKey", "channelId", "channelName", "originalLanguage", "weight",
			"trailer", "logo", "timeShiftEnabled", "startOverTvEnabled", "pauseTvEnabled", "liveTvPlayable",
			"recordTvPlayable", "npvrEnabled", "npvrForStartedProgram", "npvrForEndedProgram", "storedMediaDuration",
			"programStartOverlapTime", "programEndOverlapTime", "categories"};
	private static final String[] FACETS = {"type", "genre", "year", "channel"};

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Catalog mCatalog;
	private final JsonNode mAnonymousProfile;
	private final Map<String, UserState> mUsers = new LinkedHashMap<>();
	private final Map<String, Token> mTokens = new HashMap<>();
	private final Map<String, String> mRefreshTokens = new HashMap<>();
	private final Map<String, String> mCodes = new HashMap<>();
	/** entityId -> username -> stars. */
	private final Map<Integer, Map<String, Integer>> mRatings = new HashMap<>();
	/** entityId -> {purchaseTime, expirationTime}, set only by markPaid. */
	private final Map<Integer, long[]> mPaid = new HashMap<>();
	private boolean mPeoplemeterEnabled;
	/** Test hooks: the subscription's time-shift limit in minutes (0: the channel's storage), SecureMedia streams. */
	private int mTimeshiftLimit;
	private boolean mSecureMedia;
	/** Test hook: the streams every uris answer offers, as protocol:priority. */
	private String[] mStreams = {"HLS:1"};
	private int mNextId = 5001;
	/** Set by refuseApi: the error every sws call answers. */
	private Fail mRefusal;

	private static final class Token {
		final String user;
		long expires;

		Token(String user, long expires) {
			this.user = user;
			this.expires = expires;
		}
	}

	/** An error answer: the status code and the body fields of the app's ServerErrorResponse. */
	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final String status;
		final String[] errors;

		Fail(int code, String status, String message, String... errors) {
			super(message);
			this.code = code;
			this.status = status;
			this.errors = errors;
		}
	}

	private static final class Req {
		String path, body, base, ip;
		final Map<String, List<String>> query = new HashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		String deviceName;

		String q(String name) {
			List<String> v = query.get(name);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		/** Positions come formatted with the device locale ("#.#"), so a decimal comma is accepted. */
		double d(String name) throws Fail {
			try {
				return Double.parseDouble(q(name).trim().replace(',', '.'));
			} catch (RuntimeException e) {
				throw new Fail(400, "parameter.invalid", "Missing or invalid parameter " + name, name + ".invalid");
			}
		}

		int i(String name) throws Fail {
			return (int) d(name);
		}

		long l(String name) throws Fail {
			return (long) d(name);
		}
	}

	private static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		String location;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** One search candidate (a VOD entity, a programme of the guide or a recording) with its facet values and numbers. */
	private static final class Item {
		final Object source;
		final String title, text;
		final int audience;
		final Map<String, List<String>> facets = new HashMap<>();
		final Map<String, Double> numbers = new HashMap<>();

		Item(Object source, String type, String title, String text, String audience) {
			this.source = source;
			this.title = title;
			this.text = text.toLowerCase(Locale.ROOT);
			this.audience = Catalog.audience(audience);
			facet("type", type);
		}

		void facet(String facet, JsonNode values) {
			for (JsonNode v : values) {
				facet(facet, v.asText());
			}
		}

		void facet(String facet, String value) {
			facets.computeIfAbsent(facet, k -> new ArrayList<>()).add(value);
		}

		List<String> values(String facet) {
			return facets.containsKey(facet) ? facets.get(facet) : Collections.<String>emptyList();
		}
	}

	private BackendServer(Catalog catalog, int port) throws IOException {
		mCatalog = catalog;
		JsonNode anonymous = null;
		for (JsonNode profile : catalog.data.get("users")) {
			if (profile.path("anonymous").asBoolean(false)) {
				anonymous = profile;
			} else {
				String name = profile.get("username").asText();
				mUsers.put(name, new UserState(profile, name, profile.get("password").asText(), catalog));
			}
		}
		mAnonymousProfile = anonymous;
		mPeoplemeterEnabled = catalog.data.get("configuration").path("peoplemeterEnabled").asBoolean(false);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	/** Starts a server with fresh state on 127.0.0.1:{@link #PORT}. */
	public static BackendServer start() throws IOException {
		BackendServer server = new BackendServer(Catalog.load(), PORT);
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public String url() {
		return "http://127.0.0.1:" + PORT;
	}

	/** Test hook: the entity counts as bought by every user from now for its expirationPeriod. */
	public synchronized void markPaid(int entityId) {
		ObjectNode v = mCatalog.vod.get(entityId);
		if (v == null) {
			throw new IllegalArgumentException("no entity " + entityId);
		}
		long now = System.currentTimeMillis();
		mPaid.put(entityId, new long[]{now, now + v.get("expirationPeriod").asLong() * 1000});
	}

	/** Test hook: every access token issued so far expires, so the next call gets 401. */
	public synchronized void expireTokens() {
		for (Token t : mTokens.values()) {
			t.expires = 0;
		}
	}

	/** Test hook: the code the login page would hand out for the data's first user. */
	public synchronized String authCode() {
		return code(mUsers.values().iterator().next());
	}

	/**
	 * Test hook: every sws call answers this error (as a server refusing the device, the country
	 * or the app's version would), until called with code 0.
	 */
	public synchronized void refuseApi(int code, String status) {
		mRefusal = code == 0 ? null : new Fail(code, status, "Refused: " + status);
	}

	public synchronized void setPeoplemeterEnabled(boolean enabled) {
		mPeoplemeterEnabled = enabled;
	}

	/** Test hook: sets a feature of the sections configuration (e.g. "external_player") for both kinds of user. */
	public synchronized void setFeature(String feature, String state) {
		for (JsonNode s : mCatalog.data.get("sections")) {
			((ObjectNode) s.get("features")).put(feature, state);
		}
	}

	/** Test hook: the subscription allows time shift only this many minutes back, if less than a channel stores. */
	public synchronized void setTimeshiftLimit(int minutes) {
		mTimeshiftLimit = minutes;
	}

	/** Test hook: every stream answers as SecureMedia encrypted. */
	public synchronized void setSecureMedia(boolean encrypted) {
		mSecureMedia = encrypted;
	}

	/**
	 * Test hook: the streams every uris answer offers, as "protocol:priority"; with more than one, each uri's
	 * path starts with its protocol and priority (/media/HLS2/vod/...).
	 */
	public synchronized void setStreams(String... streams) {
		mStreams = streams;
	}

	/** Runs the stand-in on its own until the process is ended. */
	public static void main(String[] args) throws Exception {
		BackendServer server = start();
		System.out.println("Backend stand-in listening on " + server.url());
		new CountDownLatch(1).await();
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req r = request(ex);
			synchronized (this) {
				reply = dispatch(r);
			}
		} catch (Fail f) {
			reply = json(f.code, error(f));
		} catch (Exception e) {
			e.printStackTrace();
			reply = json(500, error(new Fail(500, "server.error", String.valueOf(e))));
		}
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		if (reply.type != null) {
			ex.getResponseHeaders().set("Content-Type", reply.type);
		}
		if (reply.location != null) {
			ex.getResponseHeaders().set("Location", reply.location);
		}
		byte[] body = reply.body == null ? new byte[0] : reply.body;
		ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private Req request(HttpExchange ex) throws IOException {
		Req r = new Req();
		URI uri = ex.getRequestURI();
		String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
		// A request target starting with "//" parses as an authority, so it is put back into the path.
		if (uri.getScheme() == null && uri.getRawAuthority() != null) {
			raw = "/" + uri.getRawAuthority() + raw;
		}
		String path = decode(raw.replace("+", "%2B"));
		// get-user-pref.json?name=... can arrive with its query inside the path.
		int q = path.indexOf('?');
		if (q >= 0) {
			parse(path.substring(q + 1), r.query);
			path = path.substring(0, q);
		}
		r.path = path.replaceAll("/{2,}", "/");
		parse(uri.getRawQuery(), r.query);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			body.write(buf, 0, n);
		}
		r.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
		// Form fields of a POST (set-user-pref value, OAuth token and credential requests) count as parameters.
		parse(r.body, r.query);
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String c : header.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0) {
						r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim().replace("\"", ""));
					}
				}
			}
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host == null ? "127.0.0.1:" + PORT : host);
		r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
		r.deviceName = ex.getRequestHeaders().getFirst("X-DalbeniaTv-Device-Name");
		return r;
	}

	private static void parse(String raw, Map<String, List<String>> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Reply json(int code, Object body) {
		try {
			byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : Catalog.JSON.writeValueAsBytes(body);
			return new Reply(code, "application/json;charset=UTF-8", bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ObjectNode error(Fail f) {
		ObjectNode o = obj();
		o.put("errorMessage", f.getMessage());
		o.put("statusCode", f.code);
		o.put("statusMessage", f.status);
		ArrayNode errors = o.putArray("errors");
		ArrayNode localized = o.putArray("localizedErrors");
		for (String e : f.errors) {
			errors.add(e);
			localized.add(e);
		}
		return o;
	}

	private static ObjectNode obj() {
		return Catalog.JSON.createObjectNode();
	}

	private static ArrayNode arr() {
		return Catalog.JSON.createArrayNode();
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/** The PIN hash as the app computes it. */
	private static String md5(String text) {
		return text == null ? null : HashUtils.md5(text);
	}

	private Reply dispatch(Req r) throws Fail {
		String p = r.path;
		if (p.startsWith("/images/") && p.endsWith(".png")) {
			return new Reply(200, "image/png", mCatalog.image(p));
		} else if (p.startsWith("/media/")) {
			return media(p);
		} else if (p.startsWith("/oauth/")) {
			return oauth(r);
		} else if (p.startsWith("/sws/")) {
			if (mRefusal != null) {
				throw mRefusal;
			}
			return json(200, api(r));
		} else if (p.startsWith("/rabbitmq/")) {
			return broker(r);
		}
		throw new Fail(404, "not-found", "No such path " + p);
	}

	/**
	 * What the broker's HTTP auth backend asks (.ci/broker): the app logs in as "oauth" with its access token
	 * as the password. The impersonator tag lets PeopleMeter set the user_id property to the user's OAuth id.
	 */
	private Reply broker(Req r) {
		boolean allow = "oauth".equals(r.q("username"));
		if ("/rabbitmq/user".equals(r.path)) {
			Token t = mTokens.get(String.valueOf(r.q("password")));
			allow &= t != null && t.expires > now();
		} else if ("/rabbitmq/vhost".equals(r.path)) {
			allow &= "/".equals(r.q("vhost"));
		} else {
			allow &= "/rabbitmq/resource".equals(r.path) || "/rabbitmq/topic".equals(r.path);
		}
		String answer = !allow ? "deny" : "/rabbitmq/user".equals(r.path) ? "allow impersonator" : "allow";
		return new Reply(200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------------------------------------
	// Sign-in (OAuth stand-in)

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private String code(UserState u) {
		String code = newToken();
		mCodes.put(code, u.username);
		return code;
	}

	private ObjectNode tokens(UserState u) {
		long lifetime = mCatalog.data.path("tokenLifetimeSeconds").asLong(3600);
		String access = newToken(), refresh = newToken();
		mTokens.put(access, new Token(u.username, now() + lifetime * 1000));
		mRefreshTokens.put(refresh, u.username);
		// OAuth 2.0 requires a token_type, such as Bearer, in a token answer; this one holds only
		// the two tokens and expires_in.
		ObjectNode o = obj();
		o.put("access_token", access);
		o.put("refresh_token", refresh);
		o.put("expires_in", lifetime);
		return o;
	}

	private Reply oauth(Req r) throws Fail {
		JsonNode client = mCatalog.data.get("client");
		String clientId = client.get("clientId").asText();
		switch (r.path) {
			case "/oauth/applicationUris": {
				ObjectNode as = obj();
				as.put("server_type", "AS");
				ArrayNode uris = as.putArray("server_uris");
				uris.addObject().put("protocol", "http").put("uri", r.base);
				uris.addObject().put("protocol", "https").put("uri", r.base);
				return json(200, arr().add(as));
			}
			case "/oauth/auth": {
				String redirect = r.q("redirect_uri");
				if (!clientId.equals(r.q("client_id")) || !"code".equals(r.q("response_type")) || redirect == null) {
					throw new Fail(400, "invalid_request", "client_id, response_type=code and redirect_uri are required");
				}
				String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code(mUsers.values().iterator().next())
						+ (r.q("state") == null ? "" : "&state=" + encode(r.q("state")));
				Reply reply = new Reply(302, "text/plain", null);
				reply.location = location;
				return reply;
			}
			case "/oauth/token": {
				if (!clientId.equals(r.q("client_id")) || !client.get("clientSecret").asText().equals(r.q("client_secret"))) {
					throw new Fail(401, "invalid_client", "Unknown client");
				}
				String grant = String.valueOf(r.q("grant_type"));
				UserState u;
				if ("authorization_code".equals(grant)) {
					u = mUsers.get(mCodes.remove(String.valueOf(r.q("code"))));
				} else if ("refresh_token".equals(grant)) {
					u = mUsers.get(mRefreshTokens.remove(String.valueOf(r.q("refresh_token"))));
				} else if ("password".equals(grant)) {
					u = mUsers.get(String.valueOf(r.q("username")));
					if (u != null && !u.password.equals(r.q("password"))) {
						u = null;
					}
				} else {
					throw new Fail(400, "unsupported_grant_type", "Unsupported grant_type " + grant);
				}
				if (u == null) {
					throw new Fail(401, "invalid_grant", "The code, refresh token or password is not valid");
				}
				return json(200, tokens(u));
			}
			case "/oauth/tokeninfo": {
				Token t = mTokens.get(String.valueOf(r.q("access_token")));
				if (t == null || t.expires <= now()) {
					throw new Fail(401, "invalid_token", "The access token is not valid");
				}
				UserState u = mUsers.get(t.user);
				ObjectNode o = obj();
				o.put("id", u.username);
				o.putArray("scopes").add("read").add("write");
				o.put("user_id", u.username);
				o.put("isp_id", u.profile.get("isp").asText());
				o.put("expires_in", (t.expires - now()) / 1000);
				o.put("audience", clientId);
				o.put("platform_id", client.get("platformId").asText());
				return json(200, o);
			}
			case "/oauth/anonymous-credentials": {
				String hwId = r.q("hwId");
				if (!clientId.equals(r.q("appId"))) {
					throw new Fail(401, "invalid_client", "Unknown application");
				}
				if (hwId == null || hwId.isEmpty()) {
					throw new Fail(400, "invalid_request", "hwId is required");
				}
				String name = "anonymous-" + hwId;
				UserState u = mUsers.get(name);
				if (u == null) {
					u = new UserState(mAnonymousProfile, name, newToken(), mCatalog);
					mUsers.put(name, u);
				}
				ObjectNode o = obj();
				o.put("username", u.username);
				o.put("password", u.password);
				return json(200, o);
			}
			default:
				throw new Fail(404, "not-found", "No such path " + r.path);
		}
	}

	/** The caller by the access_token cookie; a known device (deviceId cookie) is registered or refreshed. */
	private UserState user(Req r, boolean required) throws Fail {
		String token = r.cookies.get("access_token");
		if (token == null && !required) {
			return null;
		}
		Token t = token == null ? null : mTokens.get(token);
		if (t == null || t.expires <= now()) {
			throw new Fail(401, "auth-token.invalid", "Missing, unknown or expired access token");
		}
		UserState u = mUsers.get(t.user);
		String deviceId = r.cookies.get("deviceId");
		if (deviceId != null && !deviceId.isEmpty()) {
			Device d = u.devices.get(deviceId);
			if (d == null) {
				d = new Device(deviceId);
				d.name = r.deviceName == null ? deviceId : r.deviceName;
				u.devices.put(deviceId, d);
			}
			d.lastLogin = now();
			d.ip = r.ip;
		}
		return u;
	}

	// ---------------------------------------------------------------------------------------------
	// The API

	private Object api(Req r) throws Fail {
		String p = r.path.substring("/sws/".length());
		UserState u = p.startsWith("server/settings/") ? null : user(r, p.startsWith("subscription/"));
		switch (p) {
			// A. configuration
			case "server/settings/mobile-features-configuration-v35.json":
				return sections();
			case "server/settings/configuration.json": {
				ObjectNode c = ((ObjectNode) mCatalog.data.get("configuration")).deepCopy();
				c.put("peoplemeterEnabled", mPeoplemeterEnabled);
				return c;
			}
			case "subscription/settings/subscription-configuration.json":
				return subscriptionConfiguration(u);
			case "subscription/settings/identities.json": {
				ObjectNode o = obj();
				o.putArray("identities").addObject().put("username", u.username).put("identityId", u.identityId());
				return o;
			}
			case "subscription/irdeto/session.json": {
				ObjectNode o = obj();
				o.put("sessionId", "session-" + u.username);
				o.put("ticket", md5(u.username + r.cookies.get("access_token")));
				return o;
			}
			case "subscription/welcome-screen.json":
				return welcome(r, u);
			// B. channels and guide
			case "server/tv/channels.json":
				return channels(r, u);
			case "subscription/settings/subscription-channels.json":
				return subscriptionChannels(u);
			case "subscription/settings/set-subscription-channels.json":
				return setSubscriptionChannels(r, u);
			case "server/tv/channel-programs.json":
				return channelPrograms(r);
			case "server/tv/epg-detail.json":
				return epgEntity(programme(r.i("epgId")), u);
			// C. VOD and search
			case "subscription/search/search.json":
				return search(r, u);
			case "server/vod/genre-entries.json":
				return genres(r);
			case "server/vod/entity-detail.json": {
				ObjectNode v = vod(r.i("entityId"));
				return vodEntity(v, u, paid(v.get("entityId").asInt()));
			}
			case "subscription/vod/pvr-program-detail.json":
				syncPatterns(u);
				return pvrEntity(pvr(u, r.i("pvrProgramId")), u);
			case "server/vod/entity-chapters.json":
				return chapters(vod(r.i("entityId")));
			case "subscription/vod/rate-entity.json":
				return rate(r, u);
			// D. purchases
			case "subscription/vod/purchase-entity.json":
				return purchase(r, u);
			case "subscription/vod/purchased-entities.json":
				return purchased(r, u, false);
			case "subscription/vod/purchased-entities-history.json":
				return purchased(r, u, true);
			// E. playback
			case "subscription/vod/entity-start-player.json": {
				ObjectNode v = vod(r.i("entityId"));
				return obj().put("watchPosition", u.position(v.get("type").asText(), v.get("entityId").asInt()));
			}
			case "server/streaming/uris.json":
				return uris(r, u);
			// F. recordings
			case "subscription/vod/pvr-add-program.json":
				return obj().put("pvrProgramId", record(u, programme(r.i("epgId"))));
			case "subscription/vod/pvr-add-simple-pattern.json":
				return obj().put("pvrPatternId", recordSeries(u, programme(r.i("epgId"))));
			case "subscription/vod/pvr-remove-program.json": {
				Pvr pvr = pvr(u, r.i("pvrProgramId"));
				for (int id : pvr.patterns) {
					u.patterns.get(id).excluded.add(pvr.epgId);
				}
				u.pvrs.remove(pvr.id);
				return obj();
			}
			case "subscription/vod/pvr-remove-pattern.json":
				return removePattern(u, found(u.patterns.get(r.i("pvrPatternId")), "pvr-pattern.not-found", r.q("pvrPatternId")), Boolean.parseBoolean(r.q("includePvrPrograms")));
			case "subscription/vod/pvr-change-pattern-state.json":
				return changePattern(u, found(u.patterns.get(r.i("pvrPatternId")), "pvr-pattern.not-found", r.q("pvrPatternId")), Boolean.parseBoolean(r.q("enabled")));
			case "subscription/vod/pvr-lock-program.json":
				pvr(u, r.i("pvrProgramId")).locked = Boolean.parseBoolean(r.q("lockState"));
				return obj();
			case "subscription/vod/pvr-programs.json":
				return recordings(u);
			case "subscription/vod/pvr-patterns.json":
				return patterns(u);
			case "subscription/vod/pvr-time-used.json":
				syncPatterns(u);
				return timeUsed(u, obj());
			case "subscription/vod/pvr-save-position.json":
				u.watched("NPVR", pvr(u, r.i("pvrProgramId")).id, r.d("watchPosition"));
				return obj();
			// G. history, positions and preferences
			case "subscription/content/get-visited.json":
				return visited(r, u);
			case "subscription/content/add-visited.json":
				u.watched(r.q("contentDataType") == null ? "VOD" : r.q("contentDataType").trim().toUpperCase(Locale.ROOT),
						r.i("contentId"), r.d("watchPosition"));
				return obj();
			case "subscription/content/delete-visited.json":
				if (r.q("contentId") == null) {
					u.visits.clear();
				} else {
					u.visits.remove(String.valueOf(r.q("contentType")).toUpperCase(Locale.ROOT) + ":" + r.i("contentId"));
				}
				return arr();
			case "subscription/vod/entity-save-position.json": {
				ObjectNode v = vod(r.i("entityId"));
				u.watched(v.get("type").asText(), v.get("entityId").asInt(), r.d("watchPosition"));
				return obj();
			}
			case "subscription/settings/get-user-pref.json": {
				String value = u.prefs.get(required(r, "name"));
				return value == null ? "null" : value;
			}
			case "subscription/settings/set-user-pref.json":
				return setPref(r, u);
			// H. settings, PINs and devices
			case "subscription/settings/parental-pin-change.json":
				u.parentalPin = newPin(r, u.parentalPin, mCatalog.data.get("configuration").get("parentalPinLength").asInt());
				return obj();
			case "subscription/settings/purchase-pin-change.json":
				u.purchasePin = newPin(r, u.purchasePin, mCatalog.data.get("configuration").get("purchasePinLength").asInt());
				return obj();
			case "subscription/settings/set-parental-pin-control.json":
				u.listingAudience = audienceName(r, "parentalListingAudience");
				u.playbackAudience = audienceName(r, "parentalPlaybackAudience");
				return obj();
			case "subscription/settings/parental-pin-hash.json":
				return obj().put("parentalPinHash", u.parentalPin == null ? "" : md5(u.parentalPin));
			case "subscription/settings/parental-pin-requirements.json":
				return obj().put("pinLength", mCatalog.data.get("configuration").get("parentalPinLength").asInt());
			case "subscription/settings/paired-devices.json":
				return devices(r, u);
			case "subscription/settings/remove-device.json":
				found(u.devices.remove(String.valueOf(r.q("deviceId"))), "device.not-found", r.q("deviceId"));
				return devices(r, u);
			case "subscription/settings/set-device-name.json":
				return renameDevice(r, u);
			default:
				throw new Fail(404, "not-found", "No such path " + r.path);
		}
	}

	private static String required(Req r, String name) throws Fail {
		String value = r.q(name);
		if (value == null || value.isEmpty()) {
			throw new Fail(400, "parameter.invalid", "Missing parameter " + name, name + ".invalid");
		}
		return value;
	}

	/** The value, or a 404 answer when it is null. */
	private static <T> T found(T value, String status, Object id) throws Fail {
		if (value == null) {
			throw new Fail(404, status, "Not found: " + id);
		}
		return value;
	}

	private ObjectNode vod(int entityId) throws Fail {
		return found(mCatalog.vod.get(entityId), "entity.not-found", entityId);
	}

	private Programme programme(int epgId) throws Fail {
		return found(mCatalog.programme(epgId), "epg.not-found", epgId);
	}

	private static Pvr pvr(UserState u, int id) throws Fail {
		return found(u.pvrs.get(id), "pvr.not-found", id);
	}

	private long[] paid(int entityId) {
		long[] purchase = mPaid.get(entityId);
		return purchase != null && purchase[1] > now() ? purchase : null;
	}

	private int maxAudience(Req r) {
		return r.q("audience") == null ? Catalog.AUDIENCES.size() - 1 : Catalog.audience(r.q("audience"));
	}

	// A. configuration -----------------------------------------------------------------------------

	private ObjectNode sections() {
		ObjectNode o = obj();
		for (String type : new String[]{"anonymousUser", "user"}) {
			JsonNode s = mCatalog.data.get("sections").get(type);
			ObjectNode t = o.putObject(type);
			t.put("setting_start_section", s.get("start").asText());
			t.put("setting_start_section_tablet", s.get("start").asText());
			for (Map.Entry<String, JsonNode> feature : s.get("features").properties()) {
				t.put("feature_" + feature.getKey(), feature.getValue().asText());
			}
			for (String part : new String[]{"top", "bottom"}) {
				ArrayNode list = t.putArray(part);
				for (JsonNode item : s.get(part)) {
					String key = item.isTextual() ? item.asText() : item.fieldNames().next();
					ObjectNode section = list.addObject().put("key", key).put("state", s.get("states").path(key).asText("enabled"));
					if (!item.isTextual()) {
						ArrayNode subsections = section.putArray("subsections");
						for (JsonNode sub : item.get(key)) {
							subsections.addObject().put("key", sub.asText()).put("state", s.get("states").path(sub.asText()).asText("enabled"));
						}
					}
				}
			}
		}
		return o;
	}

	private ObjectNode subscriptionConfiguration(UserState u) {
		JsonNode p = u.profile;
		ObjectNode o = obj();
		// The app reads this with findValue (first match, depth first), so the scalars come before
		// identities.
		o.put("username", u.username);
		o.put("identityId", p.get("identityId").asInt());
		o.put("parentalPinHash", md5(u.parentalPin));
		o.put("parentalListingAudience", u.listingAudience);
		o.put("parentalPlaybackAudience", u.playbackAudience);
		for (String key : new String[]{"subscription", "locality", "isp", "tariff", "currency", "altCurrency", "tvodOrdered"}) {
			o.set(key, p.get(key));
		}
		o.set("offers", p.get("offers"));
		o.set("securemediaId", p.get("securemediaId"));
		o.set("securemediaPassword", p.get("securemediaPassword"));
		if (u.purchasePin != null) {
			o.put("purchasePinLength", u.purchasePin.length());
		}
		if (u.parentalPin != null) {
			o.put("parentalPinLength", u.parentalPin.length());
		}
		ObjectNode identity = o.putArray("identities").addObject();
		identity.put("identityId", p.get("identityId").asInt());
		identity.put("master", p.get("master").asBoolean());
		ArrayNode stbs = identity.putArray("subscriptionStbAccounts");
		for (ObjectNode stb : u.stbs) {
			stbs.add(stb);
		}
		return o;
	}

	private ArrayNode welcome(Req r, UserState u) {
		ArrayNode rows = arr();
		int audience = maxAudience(r);
		for (JsonNode row : mCatalog.data.get("welcome")) {
			ObjectNode o = obj();
			o.put("type", row.get("type").asText());
			o.put("title", row.path("title").asText(""));
			o.put("orientation", row.path("orientation").asText("VERTICAL"));
			o.set("placeholderType", row.get("placeholderType"));
			ArrayNode entities = o.putArray("entities");
			if (!"PLACEHOLDER".equals(row.get("type").asText())) {
				List<Item> items = new ArrayList<>();
				for (ObjectNode v : mCatalog.vod.values()) {
					Item item = vodItem(v);
					if (item.audience <= audience && (!row.has("genre") || item.values("genre").contains(row.get("genre").asText()))) {
						items.add(item);
					}
				}
				sort(items, row.path("sort").asText("title"), !"title".equals(row.path("sort").asText("title")));
				for (Item item : items.subList(0, Math.min(items.size(), row.path("limit").asInt(10)))) {
					entities.add(entity(item, u));
				}
				if (entities.size() == 0) {
					continue;
				}
			}
			rows.add(o);
		}
		return rows;
	}

	// B. channels and guide ------------------------------------------------------------------------

	private ObjectNode channels(Req r, UserState u) {
		ObjectNode o = obj();
		ArrayNode list = o.putArray("channels");
		ObjectNode purchased = o.putObject("purchasedChannels");
		List<String> offers = u != null ? new ArrayList<>(u.offers) : r.query.get("offer");
		for (ObjectNode c : mCatalog.channels) {
			String key = c.get("channelKey").asText();
			ObjectNode channel = list.addObject();
			for (String field : CHANNEL_FIELDS) {
				channel.set(field, c.get(field));
			}
			int[] subscribed = u == null ? null : u.subscriptionChannels.get(key);
			channel.put("parentalControl", subscribed != null ? subscribed[1] == 1 : c.get("parentalControl").asBoolean());
			channel.putArray("liveTvSources").addObject().put("uri", r.base + "/media/live/" + key + "/0.m3u8");
			for (JsonNode offer : c.get("offers")) {
				if (offers != null && offers.contains(offer.asText())) {
					purchased.put(key, offer.asText());
				}
			}
		}
		o.set("channelCategories", mCatalog.data.get("channelCategories"));
		return o;
	}

	private ArrayNode subscriptionChannels(UserState u) {
		ArrayNode list = arr();
		List<Map.Entry<String, int[]>> channels = new ArrayList<>(u.subscriptionChannels.entrySet());
		Collections.sort(channels, (a, b) -> Integer.compare(a.getValue()[0], b.getValue()[0]));
		for (Map.Entry<String, int[]> e : channels) {
			ObjectNode c = list.addObject();
			c.put("channelKey", e.getKey());
			c.put("dvb", false);
			c.putNull("dvbChannelName");
			c.put("channelNumber", e.getValue()[0]);
			c.put("parentalControl", e.getValue()[1] == 1);
			c.put("iptv", true);
			c.putNull("dvbChannelType");
		}
		return list;
	}

	/** Body: subscriptionChannel=key;number;locked;dvbType joined by '&', ';' plain or as %3B. */
	private ObjectNode setSubscriptionChannels(Req r, UserState u) throws Fail {
		for (String part : r.body.split("&")) {
			if (!part.startsWith("subscriptionChannel=")) {
				continue;
			}
			String[] fields = part.substring("subscriptionChannel=".length()).split(";|%3B|%3b", -1);
			int[] channel = u.subscriptionChannels.get(decode(fields[0]));
			if (channel != null && fields.length >= 3) {
				try {
					channel[0] = Integer.parseInt(decode(fields[1]).trim());
				} catch (NumberFormatException e) {
					throw new Fail(400, "parameter.invalid", "Bad channel number in " + part, "subscriptionChannel.invalid");
				}
				channel[1] = Boolean.parseBoolean(decode(fields[2]).trim()) ? 1 : 0;
			}
		}
		return obj();
	}

	private ArrayNode channelPrograms(Req r) throws Fail {
		int ch = found(mCatalog.channelIndex.get(String.valueOf(r.q("channelKey"))), "channel.not-found", r.q("channelKey"));
		ArrayNode list = arr();
		for (Programme p : mCatalog.programmes(ch, r.l("fromTimestamp"), r.l("toTimestamp"))) {
			ObjectNode e = list.addObject();
			e.put("epgId", p.epgId);
			e.put("name", p.name());
			e.put("shortDescription", p.template.path("description").asText(""));
			e.put("startTimestamp", p.start);
			e.put("endTimestamp", p.end);
			e.put("timeShiftEnabled", p.channel.get("timeShiftEnabled").asBoolean());
			e.put("npvrEnabled", npvrEnabled(p));
		}
		return list;
	}

	private static boolean npvrEnabled(Programme p) {
		return p.channel.get("npvrEnabled").asBoolean() && p.template.path("npvrEnabled").asBoolean(true);
	}

	// Entities --------------------------------------------------------------------------------------

	private float rating(JsonNode v) {
		double sum = v.path("baseRating").asDouble(0) * v.path("votes").asInt(0);
		int votes = v.path("votes").asInt(0);
		Map<String, Integer> ratings = mRatings.get(v.get("entityId").asInt());
		if (ratings != null) {
			for (int stars : ratings.values()) {
				sum += stars * 2;
				votes++;
			}
		}
		return votes == 0 ? 0 : Math.round(sum / votes * 10) / 10f;
	}

	/** A VOD or OPVR entity; purchase is the bought period to show, or null. */
	private ObjectNode vodEntity(ObjectNode v, UserState u, long[] purchase) {
		ObjectNode e = obj();
		int id = v.get("entityId").asInt();
		e.put("entityId", id);
		e.put("type", v.get("type").asText());
		for (String field : VOD_FIELDS) {
			if (v.has(field)) {
				e.set(field, v.get(field));
			}
		}
		if (!v.has("originalTitle")) {
			e.set("originalTitle", v.get("title"));
		}
		e.put("coverImage", "/images/poster/" + id + ".png");
		e.put("coverImageLandscape", "/images/landscape/" + id + ".png");
		ArrayNode genres = e.putArray("genres");
		for (String name : mCatalog.genreNames(v.get("genreIds"))) {
			genres.add(name);
		}
		e.put("startTimestamp", mCatalog.dayStart(mCatalog.today() - v.get("publishedDaysAgo").asLong()));
		e.put("rating", rating(v));
		e.put("chapterCount", v.get("chapters").asInt());
		if (v.path("price").asInt(0) > 0) {
			String currency = u == null ? "EUR" : u.profile.get("currency").asText();
			e.putArray("formattedPrices").add(String.format(Locale.US, "%.2f %s", v.get("price").asInt() / 100.0, currency));
		}
		if (purchase != null) {
			e.put("purchaseTime", purchase[0]);
			e.put("expirationTime", purchase[1]);
		}
		if (u != null) {
			e.put("watchPosition", (int) u.position(v.get("type").asText(), id));
		}
		return e;
	}

	private ObjectNode epgEntity(Programme p, UserState u) {
		ObjectNode e = obj();
		ObjectNode c = p.channel;
		e.put("type", "EPG");
		e.put("epgId", p.epgId);
		e.put("title", p.name());
		e.put("channelKey", p.channelKey());
		e.put("channelName", c.get("channelName").asText());
		e.put("shortDescription", p.template.path("description").asText(""));
		e.put("longDescription", p.template.path("description").asText("") + " " + c.get("channelName").asText() + ".");
		e.put("startTimestamp", p.start);
		e.put("endTimestamp", p.end);
		e.put("duration", (p.end - p.start) / 1000.0);
		ArrayNode genres = e.putArray("genres");
		for (String name : mCatalog.genreNames(p.template.path("genres"))) {
			genres.add(name);
		}
		e.put("audience", p.template.path("audience").asText("NOT_RATED"));
		String image = "/images/epg/" + p.channelKey() + "-" + p.templateIndex + ".png";
		e.put("coverImage", image);
		e.put("coverImageLandscape", image);
		e.put("npvrEnabled", npvrEnabled(p));
		e.put("timeShiftEnabled", c.get("timeShiftEnabled").asBoolean());
		e.put("series", p.template.path("series").asBoolean(false));
		if (u != null) {
			Pvr pvr = u.pvrForEpg(p.epgId);
			if (pvr != null) {
				e.put("pvrProgramId", pvr.id);
				e.put("recordingState", recordingState(pvr));
				e.set("pvrPatterns", patternIds(pvr));
			}
			e.put("watchPosition", (int) u.position("EPG", p.epgId));
		}
		return e;
	}

	private ObjectNode pvrEntity(Pvr pvr, UserState u) {
		Programme p = mCatalog.programme(pvr.epgId);
		ObjectNode e = epgEntity(p, null);
		long[] times = recordingTimes(p);
		e.put("type", "NPVR");
		e.put("pvrProgramId", pvr.id);
		e.put("startTimestamp", times[0]);
		e.put("endTimestamp", times[1]);
		e.put("duration", (times[1] - times[0]) / 1000.0);
		e.put("recordingState", recordingState(pvr));
		e.set("pvrPatterns", patternIds(pvr));
		e.putArray("supportedDeviceTypes").add("MOBILE").add("TABLET").add("STB");
		e.put("parentalControl", pvr.locked);
		e.put("watchPosition", (int) u.position("NPVR", pvr.id));
		return e;
	}

	private static ArrayNode patternIds(Pvr pvr) {
		ArrayNode ids = arr();
		for (int id : pvr.patterns) {
			ids.add(id);
		}
		return ids;
	}

	private ObjectNode chapters(ObjectNode v) {
		ObjectNode o = obj();
		ArrayNode list = o.putArray("entities");
		int n = v.get("chapters").asInt(), id = v.get("entityId").asInt();
		for (int i = 0; i < n; i++) {
			list.addObject().put("media", "/images/chapter/" + id + "-" + i + ".png")
					.put("seconds", v.get("duration").asInt() * i / n).put("title", "Chapter " + (i + 1));
		}
		return o;
	}

	private ObjectNode rate(Req r, UserState u) throws Fail {
		ObjectNode v = vod(r.i("entityId"));
		int stars = r.i("rating");
		if (stars < 0 || stars > 5) {
			throw new Fail(400, "rating.invalid", "Rating must be 0 to 5 stars", "rating.invalid");
		}
		mRatings.computeIfAbsent(v.get("entityId").asInt(), k -> new HashMap<>()).put(u.username, stars);
		return obj();
	}

	// C. search and genres ---------------------------------------------------------------------------

	private Item vodItem(ObjectNode v) {
		StringBuilder text = new StringBuilder(v.get("title").asText()).append(' ').append(v.path("originalTitle").asText(""))
				.append(' ').append(v.path("shortDescription").asText("")).append(' ').append(v.path("longDescription").asText(""));
		for (JsonNode name : v.path("cast")) {
			text.append(' ').append(name.asText());
		}
		for (JsonNode name : v.path("directors")) {
			text.append(' ').append(name.asText());
		}
		Item item = new Item(v, v.get("type").asText(), v.get("title").asText(), text.toString(), v.path("audience").asText());
		item.facet("genre", v.get("genreIds"));
		item.numbers.put("startTimestamp", (double) mCatalog.dayStart(mCatalog.today() - v.get("publishedDaysAgo").asLong()));
		item.numbers.put("rating", (double) rating(v));
		if (v.has("year")) {
			item.facet("year", v.get("year").asText());
			item.numbers.put("year", v.get("year").asDouble());
		}
		return item;
	}

	private Item programmeItem(Programme p, Object source, String type) {
		Item item = new Item(source, type, p.name(), p.name() + " " + p.template.path("description").asText(""), p.template.path("audience").asText());
		item.facet("genre", p.template.path("genres"));
		item.facet("channel", p.channelKey());
		item.numbers.put("startTimestamp", (double) p.start);
		return item;
	}

	private ObjectNode entity(Item item, UserState u) {
		if (item.source instanceof Programme) {
			return epgEntity((Programme) item.source, u);
		} else if (item.source instanceof Pvr) {
			return pvrEntity((Pvr) item.source, u);
		}
		ObjectNode v = (ObjectNode) item.source;
		return vodEntity(v, u, paid(v.get("entityId").asInt()));
	}

	private static void sort(List<Item> items, final String field, boolean descending) {
		final int sign = descending ? -1 : 1;
		Collections.sort(items, (a, b) -> {
			if ("title".equals(field)) {
				return sign * a.title.compareToIgnoreCase(b.title);
			}
			Double x = a.numbers.get(field), y = b.numbers.get(field);
			if (x == null || y == null) {
				return x == null ? (y == null ? 0 : 1) : -1;
			}
			return sign * Double.compare(x, y);
		});
	}

	/** "[a TO b]" with "*" for an open end. */
	private static boolean inRange(Double value, String range) {
		String[] ends = range.substring(1, range.length() - 1).split(" TO ");
		if (value == null || ends.length != 2) {
			return false;
		}
		try {
			return ("*".equals(ends[0].trim()) || value >= Double.parseDouble(ends[0].trim()))
					&& ("*".equals(ends[1].trim()) || value <= Double.parseDouble(ends[1].trim()));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean matches(Item item, String field, List<String> values) {
		List<String> have = item.values(field);
		for (String value : values) {
			String v = value.trim();
			if (v.startsWith("[") && v.endsWith("]") && v.contains(" TO ")) {
				if (inRange(item.numbers.get(field), v)) {
					return true;
				}
			} else {
				for (String h : have) {
					if (h.equalsIgnoreCase(v)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private ObjectNode search(Req r, UserState u) {
		syncPatterns(u);
		List<Item> all = new ArrayList<>();
		for (ObjectNode v : mCatalog.vod.values()) {
			all.add(vodItem(v));
		}
		for (Programme p : mCatalog.guide()) {
			all.add(programmeItem(p, p, "EPG"));
		}
		for (Pvr pvr : u.pvrs.values()) {
			all.add(programmeItem(mCatalog.programme(pvr.epgId), pvr, "NPVR"));
		}
		Map<String, List<String>> fields = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> q : r.query.entrySet()) {
			String field = q.getKey().startsWith("field.") ? q.getKey().substring("field.".length()) : null;
			// fields the stand-in does not know filter nothing
			if (field != null && (Arrays.asList(FACETS).contains(field) || "startTimestamp".equals(field) || "rating".equals(field))) {
				fields.put(field, q.getValue());
			}
		}
		String text = r.q("search") == null ? "" : r.q("search").trim().toLowerCase(Locale.ROOT);
		int audience = maxAudience(r);
		List<Item> found = new ArrayList<>();
		outer:
		for (Item item : all) {
			if (item.audience > audience || !item.text.contains(text)) {
				continue;
			}
			for (Map.Entry<String, List<String>> f : fields.entrySet()) {
				if (!matches(item, f.getKey(), f.getValue())) {
					continue outer;
				}
			}
			found.add(item);
		}
		if (r.q("sortField") != null) {
			sort(found, r.q("sortField"), "DESC".equalsIgnoreCase(r.q("sortOrder")));
		}
		ObjectNode o = obj();
		int offset = Math.max(0, r.query.containsKey("firstEntityOffset") ? intOr(r.q("firstEntityOffset"), 0) : 0);
		int count = intOr(r.q("entityCount"), 0);
		int end = count <= 0 ? found.size() : Math.min(found.size(), offset + count);
		o.put("totalCount", found.size());
		o.put("offset", offset);
		ArrayNode entities = o.putArray("entities");
		for (int i = offset; i < end; i++) {
			entities.add(entity(found.get(i), u));
		}
		ArrayNode available = o.putArray("availableFacetFields");
		ObjectNode counts = o.putObject("selectedFacetFields");
		ObjectNode selected = o.putObject("selectedFacetFieldsValues");
		for (String facet : FACETS) {
			available.add(facet);
			Map<String, Integer> values = new TreeMap<>();
			for (Item item : found) {
				for (String v : item.values(facet)) {
					values.merge(v, 1, Integer::sum);
				}
			}
			ObjectNode facetCounts = counts.putObject(facet);
			for (Map.Entry<String, Integer> v : values.entrySet()) {
				facetCounts.put(v.getKey(), v.getValue());
			}
			if (fields.containsKey(facet)) {
				ArrayNode chosen = selected.putArray(facet);
				for (String v : fields.get(facet)) {
					chosen.add(v);
				}
			}
		}
		o.putArray("availableSortFields").add("rating").add("startTimestamp");
		return o;
	}

	private static int intOr(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private ObjectNode genres(Req r) {
		int audience = maxAudience(r);
		ObjectNode o = obj();
		ArrayNode list = o.putArray("entities");
		for (Map.Entry<Integer, String> g : mCatalog.genres.entrySet()) {
			for (ObjectNode v : mCatalog.vod.values()) {
				Item item = vodItem(v);
				if (item.audience <= audience && item.values("genre").contains(String.valueOf(g.getKey()))) {
					list.addObject().put("id", g.getKey()).put("name", g.getValue());
					break;
				}
			}
		}
		return o;
	}

	// D. purchases ----------------------------------------------------------------------------------

	/** Never succeeds: the stand-in holds no credit (462); only markPaid records a purchase. */
	private ObjectNode purchase(Req r, UserState u) throws Fail {
		ObjectNode v = vod(r.i("id"));
		String pin = r.q("pin");
		if (pin == null || !pin.matches("\\d{1,16}")) {
			throw new Fail(470, "purchase-pin.invalid-data", "The purchase PIN is missing or malformed", "pin.invalid");
		}
		if (!pin.equals(u.purchasePin)) {
			throw new Fail(474, "purchase-pin.doesnt-match", "The purchase PIN does not match", "pin.wrong");
		}
		if (v.path("price").isNull() || v.path("price").asInt(0) <= 0 || paid(v.get("entityId").asInt()) != null) {
			throw new Fail(461, "entity.not-available", "The entity can not be bought");
		}
		throw new Fail(462, "subscription.insufficient-credit", "The subscription has insufficient credit");
	}

	private ObjectNode purchased(Req r, UserState u, boolean history) {
		int audience = maxAudience(r);
		List<Map.Entry<Integer, long[]>> list = new ArrayList<>(mPaid.entrySet());
		Collections.sort(list, (a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
		ObjectNode o = obj();
		ArrayNode entities = arr();
		for (Map.Entry<Integer, long[]> e : list) {
			ObjectNode v = mCatalog.vod.get(e.getKey());
			if ((e.getValue()[1] <= now()) == history && Catalog.audience(v.path("audience").asText()) <= audience) {
				entities.add(vodEntity(v, u, e.getValue()));
			}
		}
		o.put("totalCount", entities.size());
		o.put("offset", 0);
		o.set("entities", entities);
		return o;
	}

	// E. playback -----------------------------------------------------------------------------------

	private ObjectNode uris(Req r, UserState u) throws Fail {
		String service = required(r, "serviceType").trim();
		String path;
		if (service.endsWith("_TV")) {
			ObjectNode c = found(mCatalog.channel(r.q("channelKey")), "channel.not-found", r.q("channelKey"));
			String key = c.get("channelKey").asText();
			boolean bought = u != null ? u.hasChannel(c) : r.query.containsKey("offer") && offerOf(c, r.query.get("offer"));
			if (!bought) {
				throw new Fail(404, "purchase-required", "Purchase required for channel " + key);
			}
			if (!c.get("liveTvPlayable").asBoolean()) {
				throw new Fail(404, "stream.not-available", "The channel can not be played");
			}
			if ("LIVE_TV".equals(service)) {
				path = "/media/live/" + key + "/0.m3u8";
			} else {
				if (!c.get("STARTOVER_TV".equals(service) ? "startOverTvEnabled" : "timeShiftEnabled").asBoolean()) {
					throw new Fail(404, "stream.not-available", "No " + service + " on channel " + key);
				}
				long from = r.q("fromTimestamp") == null ? now() : r.l("fromTimestamp");
				long to = r.q("toTimestamp") == null ? now() : r.l("toTimestamp");
				int limit = c.get("storedMediaDuration").asInt();
				limit = mTimeshiftLimit > 0 ? Math.min(limit, mTimeshiftLimit) : limit;
				if (from < now() - limit * 60000L) {
					throw new Fail(464, "timeshift.operation-error", "Timeshift limit exceeded, limit [" + limit + "]");
				}
				path = "/media/tv/" + key + "-" + from + "/" + Math.max(60, (to - from) / 1000) + ".m3u8";
			}
		} else if ("NPVR".equals(service)) {
			Pvr pvr = found(u == null ? null : u.pvrs.get(r.i("contentId")), "pvr.not-found", r.q("contentId"));
			if (!"DONE".equals(recordingState(pvr))) {
				throw new Fail(404, "pvr.not-recorded", "The recording is not finished");
			}
			long[] times = recordingTimes(mCatalog.programme(pvr.epgId));
			path = "/media/npvr/" + pvr.id + "/" + (times[1] - times[0]) / 1000 + ".m3u8";
		} else if ("VOD_MOVIE".equals(service) || "VOD_TRAILER".equals(service)) {
			ObjectNode v = vod(r.i("contentId"));
			int id = v.get("entityId").asInt();
			if ("VOD_TRAILER".equals(service)) {
				if (!v.get("trailer").asBoolean()) {
					throw new Fail(404, "trailer.not-found", "No trailer for " + id);
				}
				path = "/media/trailer/" + id + "/120.m3u8";
			} else {
				boolean supported = r.q("deviceType") == null;
				for (JsonNode type : v.get("supportedDeviceTypes")) {
					supported |= type.asText().equalsIgnoreCase(r.q("deviceType"));
				}
				if (!supported) {
					throw new Fail(404, "device-type.not-supported", "Not playable on " + r.q("deviceType"));
				}
				if (v.path("price").isNull() || v.path("price").asInt(0) > 0 && paid(id) == null) {
					throw new Fail(404, "purchase-required", "Purchase required for entity " + id);
				}
				path = "/media/vod/" + id + "/" + v.get("duration").asInt() + ".m3u8";
			}
		} else {
			throw new Fail(400, "parameter.invalid", "Unknown serviceType " + service, "serviceType.invalid");
		}
		ObjectNode o = obj();
		ArrayNode uris = o.putArray("uris");
		for (String stream : mStreams) {
			String[] p = stream.split(":");
			uris.addObject().put("uri", r.base + (mStreams.length > 1 ? path.replace("/media/", "/media/" + p[0] + p[1] + "/") : path))
					.put("priority", Integer.parseInt(p[1])).put("streamingProtocol", p[0])
					.put("irdetoEncrypted", false).put("irdetoEncryptedOTT", false).put("verimatrixEncrypted", false)
					.put("securemediaEncrypted", mSecureMedia).putNull("playreadyCustomData");
		}
		return o;
	}

	private static boolean offerOf(JsonNode channel, List<String> offers) {
		for (JsonNode o : channel.get("offers")) {
			if (offers.contains(o.asText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An HLS playlist .../{seconds}.m3u8 of 10 s segments (0 seconds = a live window), and empty
	 * transport-stream segments (null packets) for it.
	 */
	private static Reply media(String path) throws Fail {
		String last = path.substring(path.lastIndexOf('/') + 1);
		if (last.endsWith(".ts")) {
			byte[] ts = new byte[188 * 7];
			Arrays.fill(ts, (byte) 0xff);
			for (int i = 0; i < ts.length; i += 188) {
				ts[i] = 0x47;
				ts[i + 1] = 0x1f;
				ts[i + 3] = 0x10;
			}
			return new Reply(200, "video/mp2t", ts);
		}
		if (!last.endsWith(".m3u8")) {
			throw new Fail(404, "not-found", "No such media " + path);
		}
		long seconds = intOr(last.substring(0, last.length() - 5), 0);
		boolean live = seconds <= 0;
		long first = live ? now() / 10000 : 0, count = live ? 3 : Math.min(2000, (seconds + 9) / 10);
		StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:")
				.append(first).append('\n');
		for (long i = first; i < first + count; i++) {
			m3u8.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
		}
		if (!live) {
			m3u8.append("#EXT-X-ENDLIST\n");
		}
		return new Reply(200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
	}

	// F. recordings ---------------------------------------------------------------------------------

	/** Start and end of a recording: the programme widened by the channel's overlaps. */
	private static long[] recordingTimes(Programme p) {
		return new long[]{p.start - p.channel.get("programStartOverlapTime").asLong(),
				p.end + p.channel.get("programEndOverlapTime").asLong()};
	}

	private String recordingState(Pvr pvr) {
		long[] times = recordingTimes(mCatalog.programme(pvr.epgId));
		return now() < times[0] ? "NEW" : now() < times[1] ? "RUNNING" : "DONE";
	}

	private long usedSeconds(UserState u) {
		long used = 0;
		for (Pvr pvr : u.pvrs.values()) {
			long[] times = recordingTimes(mCatalog.programme(pvr.epgId));
			used += (times[1] - times[0]) / 1000;
		}
		return used;
	}

	private ObjectNode timeUsed(UserState u, ObjectNode o) {
		long used = usedSeconds(u);
		o.put("permanentRecordingTimeUsed", 0);
		o.put("recordingTimeUsed", used);
		o.put("recordingTimeRemaining", Math.max(0, u.profile.get("recordingQuotaSeconds").asLong() - used));
		return o;
	}

	/** Why the programme can not be recorded for the user, or null. */
	private String refusal(UserState u, Programme p) {
		ObjectNode c = p.channel;
		long now = now();
		long[] times = recordingTimes(p);
		if (!u.hasChannel(c) || !npvrEnabled(p)) {
			return "npvr.not-allowed";
		} else if (p.start <= now && now < p.end && !c.get("npvrForStartedProgram").asBoolean()) {
			return "npvr.program-started";
		} else if (p.end <= now && (!c.get("npvrForEndedProgram").asBoolean() || p.start < now - c.get("storedMediaDuration").asLong() * 60000)) {
			return "npvr.program-ended";
		} else if (usedSeconds(u) + (times[1] - times[0]) / 1000 > u.profile.get("recordingQuotaSeconds").asLong()) {
			return "npvr.quota-exceeded";
		}
		return null;
	}

	private int record(UserState u, Programme p) throws Fail {
		Pvr pvr = u.pvrForEpg(p.epgId);
		if (pvr == null) {
			String refusal = refusal(u, p);
			if (refusal != null) {
				throw new Fail(463, refusal, "The programme can not be recorded: " + refusal);
			}
			pvr = new Pvr(mNextId++, p.epgId);
			u.pvrs.put(pvr.id, pvr);
		}
		return pvr.id;
	}

	private int recordSeries(UserState u, Programme p) throws Fail {
		// The chosen programme may have started or ended; the series still records what it can.
		String refusal = refusal(u, p);
		if (u.pvrForEpg(p.epgId) == null && refusal != null && !refusal.startsWith("npvr.program-")) {
			throw new Fail(463, refusal, "The programme can not be recorded: " + refusal);
		}
		Pattern pattern = new Pattern(mNextId++, p.channelKey(), p.name(), p.start, (p.end - p.start) / 1000.0, Math.min(now(), p.start));
		u.patterns.put(pattern.id, pattern);
		syncPatterns(u);
		return pattern.id;
	}

	/** Records, for every enabled series, the programmes of its name in the guide from its start on. */
	private void syncPatterns(UserState u) {
		int days = mCatalog.data.path("epgDays").asInt(7);
		for (Pattern pattern : u.patterns.values()) {
			if (!pattern.enabled) {
				continue;
			}
			int ch = mCatalog.channelIndex.get(pattern.channelKey);
			for (Programme p : mCatalog.programmes(ch, pattern.created, mCatalog.dayStart(mCatalog.today() + days + 1))) {
				if (!p.name().equals(pattern.name) || p.end <= pattern.created || pattern.excluded.contains(p.epgId)) {
					continue;
				}
				Pvr pvr = u.pvrForEpg(p.epgId);
				if (pvr == null && refusal(u, p) == null) {
					pvr = new Pvr(mNextId++, p.epgId);
					u.pvrs.put(pvr.id, pvr);
				}
				if (pvr != null && !pvr.patterns.contains(pattern.id)) {
					pvr.patterns.add(pattern.id);
				}
			}
		}
	}

	private ObjectNode removePattern(UserState u, Pattern pattern, boolean withRecordings) {
		u.patterns.remove(pattern.id);
		u.pvrs.values().removeIf(pvr -> pvr.patterns.remove(Integer.valueOf(pattern.id)) && withRecordings);
		return obj();
	}

	/** Disabling drops the series' recordings that have not started; finished ones stay. */
	private ObjectNode changePattern(UserState u, Pattern pattern, boolean enabled) {
		pattern.enabled = enabled;
		if (!enabled) {
			u.pvrs.values().removeIf(pvr -> pvr.patterns.contains(pattern.id) && "NEW".equals(recordingState(pvr)));
		}
		return obj();
	}

	private ObjectNode recordings(UserState u) {
		syncPatterns(u);
		List<Pvr> list = new ArrayList<>(u.pvrs.values());
		Collections.sort(list, Comparator.comparingLong(pvr -> mCatalog.programme(pvr.epgId).start));
		ObjectNode o = obj();
		o.put("totalCount", list.size());
		o.put("offset", 0);
		timeUsed(u, o);
		ArrayNode entities = o.putArray("entities");
		for (Pvr pvr : list) {
			entities.add(pvrEntity(pvr, u));
		}
		return o;
	}

	private ObjectNode patterns(UserState u) {
		syncPatterns(u);
		ObjectNode o = obj();
		o.put("totalCount", u.patterns.size());
		o.put("offset", 0);
		timeUsed(u, o);
		ArrayNode entities = o.putArray("entities");
		for (Pattern pattern : u.patterns.values()) {
			boolean locked = false;
			for (Pvr pvr : u.pvrs.values()) {
				locked |= pvr.patterns.contains(pattern.id) && pvr.locked;
			}
			entities.addObject().put("pvrPatternId", pattern.id).put("channelKey", pattern.channelKey)
					.put("title", pattern.name).put("namePattern", pattern.name).put("days", 127)
					.put("startTime", pattern.startTime).put("duration", pattern.duration).put("enabled", pattern.enabled)
					.put("mode", "SIMPLE").put("parentalControl", locked).put("startPeriodDate", pattern.created)
					.put("endPeriodDate", pattern.created + 365L * 24 * 3600 * 1000);
		}
		return o;
	}

	// G. history and preferences --------------------------------------------------------------------

	private ObjectNode visited(Req r, UserState u) {
		int audience = maxAudience(r);
		List<Visit> visits = new ArrayList<>(u.visits.values());
		Collections.reverse(visits);
		ArrayNode entities = arr();
		for (Visit visit : visits) {
			ObjectNode e = null;
			if ("EPG".equals(visit.type)) {
				Programme p = mCatalog.programme(visit.id);
				e = p == null ? null : epgEntity(p, u);
			} else if ("NPVR".equals(visit.type)) {
				e = u.pvrs.containsKey(visit.id) ? pvrEntity(u.pvrs.get(visit.id), u) : null;
			} else if (mCatalog.vod.containsKey(visit.id)) {
				e = vodEntity(mCatalog.vod.get(visit.id), u, paid(visit.id));
			}
			if (e != null && Catalog.audience(e.path("audience").asText()) <= audience) {
				e.put("entityId", visit.id);
				e.put("type", visit.type);
				e.put("watchPosition", (int) visit.position);
				e.put("lastWatchedTimestamp", visit.time);
				entities.add(e);
			}
		}
		int offset = Math.max(0, intOr(r.q("firstEntityOffset"), 0)), count = intOr(r.q("entityCount"), 0);
		ObjectNode o = obj();
		o.put("totalCount", entities.size());
		o.put("offset", offset);
		ArrayNode page = o.putArray("entities");
		for (int i = offset; i < entities.size() && (count <= 0 || i < offset + count); i++) {
			page.add(entities.get(i));
		}
		return o;
	}

	private ObjectNode setPref(Req r, UserState u) throws Fail {
		String name = required(r, "name");
		String value = r.q("value");
		try {
			if (value == null || Catalog.JSON.readTree(value) == null) {
				throw new IOException("no value");
			}
		} catch (IOException e) {
			throw new Fail(400, "parameter.invalid", "value must be JSON text", "value.invalid");
		}
		if ("null".equals(value.trim())) {
			u.prefs.remove(name);
		} else {
			u.prefs.put(name, value);
		}
		u.prefShare.put(name, String.valueOf(r.q("share")));
		return obj();
	}

	// H. settings -----------------------------------------------------------------------------------

	/** Checks the old PIN (4xx with "oldPin.wrong") and the new PIN's form; returns the new PIN. */
	private static String newPin(Req r, String current, int length) throws Fail {
		String pin = r.q("pin");
		if (current != null && !current.equals(r.q("oldPin"))) {
			throw new Fail(400, "validation.failed", "The old PIN does not match", "oldPin.wrong");
		}
		if (pin == null || !pin.matches("\\d{" + length + "}")) {
			throw new Fail(400, "validation.failed", "The PIN must have " + length + " digits", "pin.invalid");
		}
		return pin;
	}

	private static String audienceName(Req r, String name) throws Fail {
		String value = String.valueOf(r.q(name)).trim().toUpperCase(Locale.ROOT);
		if (!Catalog.AUDIENCES.contains(value)) {
			throw new Fail(400, "parameter.invalid", "Unknown audience " + r.q(name), name + ".invalid");
		}
		return value;
	}

	private static ArrayNode devices(Req r, UserState u) {
		ArrayNode list = arr();
		for (Device d : u.devices.values()) {
			list.addObject().put("deviceId", d.id).put("deviceName", d.name).put("isCurrentDevice", d.id.equals(r.cookies.get("deviceId")))
					.put("iSTBDevice", false).put("lastLoginTimestamp", d.lastLogin).put("lastLoginIpAddress", d.ip);
		}
		return list;
	}

	private static ArrayNode renameDevice(Req r, UserState u) throws Fail {
		String name = required(r, "deviceName");
		String stbCode = r.q("subscriptionStbAccountCode");
		if (stbCode != null) {
			for (ObjectNode stb : u.stbs) {
				if (stbCode.equals(stb.path("code").asText())) {
					stb.put("deviceName", name);
					return devices(r, u);
				}
			}
			throw new Fail(404, "device.not-found", "No set-top box " + stbCode);
		}
		found(u.devices.get(String.valueOf(r.q("deviceId"))), "device.not-found", r.q("deviceId")).name = name;
		return devices(r, u);
	}
}
