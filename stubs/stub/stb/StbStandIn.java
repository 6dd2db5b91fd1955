package stub.stb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import eu.inmite.android.utils.HashUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stub.backend.BackendServer;

/**
 * Stand-in for a set-top box (STB) that the app's remote control drives, which can't be had here: the box
 * that data.json lists for a subscriber (by default the first assigned one), with its messagingId and code.
 * <p>
 * It logs in to the RabbitMQ broker (.ci/broker) as the platform's user of messagingAmqpUrl, consumes the
 * JSON-RPC 2.0 commands the app publishes to the Out exchange with the key route_&lt;messagingId&gt; (its
 * queue is queue_&lt;Out&gt;_&lt;messagingId&gt;) and answers each on the In exchange under the message's
 * reply-to key and correlation id, with {"jsonrpc":"2.0","id":…,"result":{…}}, or "error" for what it
 * can't do. Its state follows from the commands: standby, channel, what plays and where (seconds, running
 * with the clock while playing), volume and mute, audio and subtitle track (its streams carry English and
 * German of both), and a parental lock.
 * <p>
 * It asks the backend stand-in what a box asks its platform: it signs in as its subscriber and looks up the
 * purchased channels, the programme on air, the entities it is told to play, and the subscriber's parental
 * PIN and playback audience. Content rated above that audience needs the PIN: a command carrying a wrong PIN
 * or the app's "{pin}" placeholder is refused with {"requiredPin":true,"parentalLock":true,"pinOk":false};
 * one carrying none plays locked (hidden) until "unlock" brings the PIN. It refuses a seek past what it can
 * play (the end, or the live point of a programme on air).
 */
public final class StbStandIn {

	private static final String DATA = "stubs/stub/backend/data.json";
	private static final String BACKEND = "http://127.0.0.1:" + BackendServer.PORT;
	private static final List<String> AUDIENCES = Arrays.asList("NOT_RATED", "OVER_12", "OVER_15", "OVER_18", "INDECENT");
	private static final String[] LANGUAGES = {"eng", "deu"};
	private static final List<String> PLAY_METHODS = Arrays.asList("wakeUp", "tvPlayLive", "tvChannelUp", "tvChannelDown",
			"switchToLive", "stop", "programPlay", "vodPlay", "opvrPlay", "npvrPlay");
	private static final ObjectMapper JSON = new ObjectMapper();

	private final String mMessagingId, mCode, mUsername, mPassword, mExchangeIn;
	private final JsonNode mClient;
	private Connection mConnection;
	private String mToken;

	private final List<String> mChannels = new ArrayList<>();
	private final Map<String, Integer> mResume = new HashMap<>();
	private int mChannelIndex;
	/** The backend's detail of what plays (EPG for live TV and programmes, else VOD, OPVR or NPVR); null before tuning. */
	private JsonNode mContent;
	private boolean mStandby, mLive, mLocked, mPlaying, mMuted;
	private int mPosition, mVolume = 50, mAudio = 1, mSubtitle;
	private long mSince;

	private static final class RpcError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		RpcError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private StbStandIn(JsonNode data, String messagingId) {
		JsonNode user = null, stb = null;
		for (JsonNode u : data.get("users")) {
			for (JsonNode s : u.path("stbs")) {
				if (stb == null && (messagingId == null ? s.path("stbAssigned").asBoolean() : messagingId.equals(s.path("messagingId").asText()))) {
					user = u;
					stb = s;
				}
			}
		}
		if (stb == null) {
			throw new IllegalArgumentException("data.json lists no set-top box " + messagingId);
		}
		mMessagingId = stb.get("messagingId").asText();
		mCode = stb.get("code").asText();
		mUsername = user.get("username").asText();
		mPassword = user.get("password").asText();
		mClient = data.get("client");
		mExchangeIn = data.get("configuration").get("remoteControlAppInMessagingExchangeName").asText();
	}

	/** Starts the first assigned set-top box of data.json. */
	public static StbStandIn start() throws IOException {
		return start(null);
	}

	/** Starts the set-top box with this messagingId, on; it tunes the first channel when first asked. */
	public static StbStandIn start(String messagingId) throws IOException {
		JsonNode data;
		try (InputStream in = new FileInputStream(DATA)) {
			data = JSON.readTree(in);
		}
		StbStandIn stb = new StbStandIn(data, messagingId);
		JsonNode c = data.get("configuration");
		try {
			ConnectionFactory factory = new ConnectionFactory();
			factory.setUri(c.get("messagingAmqpUrl").asText());
			stb.mConnection = factory.newConnection();
			Channel channel = stb.mConnection.createChannel();
			String queue = "queue_" + c.get("remoteControlAppOutMessagingExchangeName").asText() + "_" + stb.mMessagingId;
			channel.queueDeclare(queue, false, true, true, null);
			channel.queueBind(queue, c.get("remoteControlAppOutMessagingExchangeName").asText(), "route_" + stb.mMessagingId);
			channel.basicConsume(queue, true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) throws IOException {
					stb.answer(getChannel(), props, body);
				}
			});
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("broker: " + e, e);
		}
		return stb;
	}

	public void stop() {
		mConnection.abort();
	}

	public String messagingId() {
		return mMessagingId;
	}

	/** What the box would answer to getPlayerInfo2 now. */
	public synchronized ObjectNode state() {
		return playerInfo(System.currentTimeMillis());
	}

	/** Runs the box on its own until the process is ended; the argument picks its messagingId. */
	public static void main(String[] args) throws Exception {
		StbStandIn stb = start(args.length > 0 ? args[0] : null);
		System.out.println("Set-top box stand-in " + stb.mCode + " answering on route_" + stb.mMessagingId);
		new CountDownLatch(1).await();
	}

	// ---------------------------------------------------------------------------------------------
	// JSON-RPC over the broker

	private void answer(Channel channel, AMQP.BasicProperties props, byte[] body) throws IOException {
		ObjectNode reply = JSON.createObjectNode().put("jsonrpc", "2.0");
		int code = -32700;
		try {
			JsonNode call = JSON.readTree(body);
			reply.set("id", call.get("id"));
			code = -32603;
			List<String> params = new ArrayList<>();
			for (JsonNode p : call.path("params")) {
				params.add(p.asText());
			}
			reply.set("result", call(call.path("method").asText(), params));
		} catch (RpcError e) {
			reply.putObject("error").put("code", e.code).put("message", e.getMessage());
		} catch (IOException | RuntimeException e) {
			reply.putObject("error").put("code", code).put("message", String.valueOf(e));
		}
		String key = props.getReplyTo() != null ? props.getReplyTo() : "route_" + mMessagingId;
		channel.basicPublish(mExchangeIn, key, new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId())
				.contentType("application/json").build(), JSON.writeValueAsBytes(reply));
	}

	private synchronized JsonNode call(String method, List<String> p) throws IOException, RpcError {
		long now = System.currentTimeMillis();
		if (!method.startsWith("get")) {
			System.out.println("STB " + mMessagingId + ": " + method + " " + p);
		}
		if (mStandby && !PLAY_METHODS.contains(method) && !method.startsWith("get") && !"standby".equals(method)) {
			throw new RpcError(-32000, "In standby");
		}
		int last = p.size() - 1;
		switch (method) {
			case "getPlayerInfo2":
				return playerInfo(now);
			case "getAudioSubtitleTracks":
				return tracks();
			case "standby":
				pause(now);
				mStandby = true;
				return ok();
			case "wakeUp":
			case "switchToLive":
			case "stop":
				return live(mChannelIndex, pin(p), now);
			case "tvChannelUp":
				return live(mChannelIndex + 1, pin(p), now);
			case "tvChannelDown":
				return live(mChannelIndex - 1, pin(p), now);
			case "tvPlayLive":
				channels();
				if (p.isEmpty() || !mChannels.contains(p.get(0))) {
					throw new RpcError(-32602, "No channel " + p);
				}
				return live(mChannels.indexOf(p.get(0)), pin(p.subList(1, p.size())), now);
			case "programPlay":
				return open(get("/sws/server/tv/epg-detail.json?epgId=" + number(p, 0)), false, number(p, last), pin(p.subList(1, last)), now);
			case "vodPlay":
			case "opvrPlay":
				return open(get("/sws/server/vod/entity-detail.json?entityId=" + number(p, 0)), false, number(p, last), pin(p.subList(1, last)), now);
			case "npvrPlay":
				return open(get("/sws/subscription/vod/pvr-program-detail.json?pvrProgramId=" + number(p, 0)), false, number(p, last), pin(p.subList(1, last)), now);
			case "unlock":
				if (mLocked && !pinOk(pin(p))) {
					return refused();
				}
				mLocked = false;
				return ok();
			case "play":
				mPosition = position(now);
				mSince = now;
				mPlaying = true;
				return ok();
			case "pause":
				pause(now);
				return ok();
			case "seek":
				if (number(p, 0) < 0 || number(p, 0) > max(now)) {
					throw new RpcError(-32602, "Position " + p.get(0) + " out of 0.." + max(now));
				}
				mPosition = number(p, 0);
				mSince = now;
				return ok();
			case "setVolume":
				mVolume = Math.max(0, Math.min(number(p, 0), 100));
				return ok();
			case "mute":
				mMuted = Boolean.parseBoolean(p.get(0));
				return ok();
			case "setAudioTrack":
				mAudio = track(number(p, 0), 1);
				return ok();
			case "setSubtitleTrack":
				mSubtitle = number(p, 0) <= 0 ? 0 : track(number(p, 0), 1);
				return ok();
			case "showPlayer":
				// the box shows no menus of its own to hide
				return ok();
			default:
				throw new RpcError(-32601, "Method not found: " + method);
		}
	}

	private static ObjectNode ok() {
		return JSON.createObjectNode().put("ok", true);
	}

	private static ObjectNode refused() {
		return JSON.createObjectNode().put("requiredPin", true).put("parentalLock", true).put("pinOk", false);
	}

	/** Parameters come as JSON numbers or as text. */
	private static int number(List<String> p, int i) throws RpcError {
		try {
			return Integer.parseInt(p.get(i).trim());
		} catch (RuntimeException e) {
			throw new RpcError(-32602, "Parameter " + i + " is not a number: " + p);
		}
	}

	private static int track(int id, int min) throws RpcError {
		if (id < min || id > LANGUAGES.length) {
			throw new RpcError(-32602, "No track " + id);
		}
		return id;
	}

	/** The PIN among the given parameters: the app leaves a missing PIN out, so the others shift into its place. */
	private static String pin(List<String> p) {
		for (String s : p) {
			if ("{pin}".equals(s) || s.matches("\\d+")) {
				return s;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Playing

	/** Tunes the channel at the index of the purchased channels (wrapping round) to the programme on air. */
	private JsonNode live(int index, String pin, long now) throws IOException, RpcError {
		channels();
		String key = mChannels.get(Math.floorMod(index, mChannels.size()));
		JsonNode onAir = get("/sws/server/tv/channel-programs.json?channelKey=" + key + "&fromTimestamp=" + now + "&toTimestamp=" + (now + 1));
		return open(get("/sws/server/tv/epg-detail.json?epgId=" + onAir.get(0).get("epgId").asInt()), true, 0, pin, now);
	}

	/** Plays the content from the position (negative: where the box left it, else the start) unless the parental lock refuses. */
	private JsonNode open(JsonNode content, boolean live, int position, String pin, long now) throws IOException, RpcError {
		boolean locked = false;
		JsonNode settings = get("/sws/subscription/settings/subscription-configuration.json");
		if (AUDIENCES.indexOf(content.path("audience").asText()) > AUDIENCES.indexOf(settings.path("parentalPlaybackAudience").asText())) {
			if (pin != null && !pinOk(pin)) {
				return refused();
			}
			locked = pin == null;
		}
		if (mContent != null) {
			mResume.put(key(mContent), position(now));
		}
		Integer resume = mResume.get(key(content));
		mContent = content;
		mLive = live;
		mLocked = locked;
		mStandby = false;
		mPlaying = true;
		mSince = now;
		mPosition = live ? max(now) : position >= 0 ? position : resume != null ? resume : 0;
		mAudio = 1;
		mSubtitle = 0;
		if (content.has("channelKey") && mChannels.contains(content.get("channelKey").asText())) {
			mChannelIndex = mChannels.indexOf(content.get("channelKey").asText());
		}
		return ok();
	}

	private boolean pinOk(String pin) throws IOException, RpcError {
		return pin != null && HashUtils.md5(pin).equals(get("/sws/subscription/settings/subscription-configuration.json").path("parentalPinHash").asText());
	}

	private static String key(JsonNode content) {
		return content.get("type").asText() + ":" + content.path(content.has("pvrProgramId") ? "pvrProgramId" : content.has("epgId") ? "epgId" : "entityId").asInt();
	}

	private boolean tv() {
		return "EPG".equals(mContent.get("type").asText());
	}

	private void pause(long now) {
		mPosition = position(now);
		mPlaying = false;
	}

	/** Where it plays: the position runs with the clock while playing, up to max. */
	private int position(long now) {
		return mContent == null ? 0 : Math.min(mPosition + (mPlaying ? (int) ((now - mSince) / 1000) : 0), max(now));
	}

	/** How far it can play or seek: the end, or for a programme on air the live point. */
	private int max(long now) {
		int duration = mContent.get("duration").asInt();
		return tv() ? (int) Math.max(0, Math.min(duration, (now - mContent.get("startTimestamp").asLong()) / 1000)) : duration;
	}

	private ObjectNode playerInfo(long now) {
		try {
			if (mContent == null && !mStandby) {
				live(mChannelIndex, null, now);
			} else if (mContent != null && mLive && now >= mContent.get("endTimestamp").asLong()) {
				live(mChannelIndex, null, now);
			}
		} catch (IOException | RpcError e) {
			System.out.println("STB " + mMessagingId + ": cannot tune: " + e);
		}
		int position = position(now), duration = mContent == null ? 0 : mContent.get("duration").asInt();
		if (mPlaying && !mLive && mContent != null && position >= duration) {
			pause(now);
		}
		ObjectNode i = JSON.createObjectNode();
		i.put("standbyMode", mStandby);
		i.put("mode", mContent == null || tv() ? "TV" : "VOD");
		i.put("timestamp", now);
		i.putObject("capability").put("canPlay", true).put("canPause", true).put("canStop", true).put("canGetPosition", true)
				.put("canSeek", mContent != null && (!tv() || mContent.path("timeShiftEnabled").asBoolean()));
		i.putObject("state").put("playing", mPlaying && !mStandby).put("speed", mPlaying ? 1 : 0).put("position", position)
				.put("duration", duration).put("startTime", mContent != null && tv() ? mContent.get("startTimestamp").asLong() : 0);
		i.putObject("volume").put("isMuted", mMuted).put("level", mVolume);
		i.putObject("flags").put("background", false).put("audio_subtitle_tracks", mContent != null).put("hd", true)
				.put("teletext", false).put("chapters", false).put("aspect_ratio", "16:9");
		ObjectNode m = i.putObject("media");
		if (mContent != null) {
			if (tv()) {
				m.put("channelKey", mContent.get("channelKey").asText()).put("channelName", mContent.get("channelName").asText())
						.put("channelType", "IPTV").put("epgId", mContent.get("epgId").asText());
			} else {
				m.put("entityId", mContent.path(mContent.has("pvrProgramId") ? "pvrProgramId" : "entityId").asInt())
						.put("entityType", mContent.get("type").asText()).set("contentProvider", mContent.get("contentProviderCode"));
			}
			m.put("programName", mContent.get("title").asText()).put("dvb", false).put("audioTrackId", mAudio).put("subtitleTrackId", mSubtitle);
		}
		i.putObject("parentalControl").put("isLocked", mLocked).put("requiredPin", mLocked);
		i.putObject("info").putObject("seekLimits").put("min", 0).put("max", mContent == null ? 0 : max(now));
		return i;
	}

	private ObjectNode tracks() {
		ObjectNode t = JSON.createObjectNode().put("audio", mAudio).put("subtitle", mSubtitle);
		ArrayNode audio = t.putArray("audioTracks"), subtitles = t.putArray("subtitleTracks");
		for (int k = 0; k < LANGUAGES.length; k++) {
			audio.addObject().put("id", k + 1).put("language", LANGUAGES[k]).put("channels", "2.0");
			subtitles.addObject().put("id", k + 1).put("language", LANGUAGES[k]);
		}
		return t;
	}

	// ---------------------------------------------------------------------------------------------
	// The platform (backend stand-in)

	/** The subscriber's purchased channels, in the backend's order. */
	private void channels() throws IOException, RpcError {
		if (mChannels.isEmpty()) {
			JsonNode c = get("/sws/server/tv/channels.json");
			for (JsonNode channel : c.get("channels")) {
				if (c.get("purchasedChannels").has(channel.get("channelKey").asText())) {
					mChannels.add(channel.get("channelKey").asText());
				}
			}
		}
	}

	/** A GET as the subscriber; an expired token is renewed once. */
	private JsonNode get(String path) throws IOException, RpcError {
		for (int attempt = 0; ; attempt++) {
			if (mToken == null) {
				mToken = request("/oauth/token", "grant_type=password&client_id=" + encode(mClient.get("clientId").asText())
						+ "&client_secret=" + encode(mClient.get("clientSecret").asText()) + "&username=" + encode(mUsername)
						+ "&password=" + encode(mPassword)).get("access_token").asText();
			}
			HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
			c.setRequestProperty("Cookie", "access_token=" + mToken);
			if (c.getResponseCode() == 401 && attempt == 0) {
				mToken = null;
				continue;
			}
			return read(c);
		}
	}

	private static JsonNode request(String path, String form) throws IOException, RpcError {
		HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	private static JsonNode read(HttpURLConnection c) throws IOException, RpcError {
		if (c.getResponseCode() != 200) {
			throw new RpcError(-32001, "The platform answers " + c.getResponseCode() + " to " + c.getURL().getPath());
		}
		try (InputStream in = c.getInputStream()) {
			return JSON.readTree(in);
		}
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
