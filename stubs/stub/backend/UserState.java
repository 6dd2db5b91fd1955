package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for one subscriber of the IPTV backend (part of {@link BackendServer}): the profile from
 * data.json and everything the user changes, kept in memory.
 */
final class UserState {

	/** An entry of the watch history, which is also the store of playback positions. */
	static final class Visit {
		final String type;
		final int id;
		double position;
		long time;

		Visit(String type, int id) {
			this.type = type;
			this.id = id;
		}
	}

	/** A network recording of one programme. */
	static final class Pvr {
		final int id, epgId;
		final List<Integer> patterns = new ArrayList<>();
		boolean locked;

		Pvr(int id, int epgId) {
			this.id = id;
			this.epgId = epgId;
		}
	}

	/** A series recording: every programme of one name on one channel. */
	static final class Pattern {
		final int id;
		final String channelKey, name;
		final long startTime, created;
		final double duration;
		boolean enabled = true;
		/** Programmes whose recording the user removed, so they are not recorded again. */
		final Set<Integer> excluded = new HashSet<>();

		Pattern(int id, String channelKey, String name, long startTime, double duration, long created) {
			this.id = id;
			this.channelKey = channelKey;
			this.name = name;
			this.startTime = startTime;
			this.duration = duration;
			this.created = created;
		}
	}

	static final class Device {
		final String id;
		String name, ip;
		long lastLogin;

		Device(String id) {
			this.id = id;
		}
	}

	final String username, password;
	final boolean anonymous;
	final JsonNode profile;
	final Set<String> offers = new HashSet<>();
	String parentalPin, purchasePin, listingAudience, playbackAudience;
	final Map<String, String> prefs = new HashMap<>();
	final Map<String, String> prefShare = new HashMap<>();
	/** Most recent last; the key is type + ":" + id. */
	final LinkedHashMap<String, Visit> visits = new LinkedHashMap<>();
	/** entityId -> {purchaseTime, expirationTime}. */
	final Map<Integer, long[]> purchases = new HashMap<>();
	final Map<Integer, Pvr> pvrs = new TreeMap<>();
	final Map<Integer, Pattern> patterns = new TreeMap<>();
	final Map<String, Device> devices = new LinkedHashMap<>();
	final List<ObjectNode> stbs = new ArrayList<>();
	/** channelKey -> {channelNumber, locked 0|1}. */
	final Map<String, int[]> subscriptionChannels = new LinkedHashMap<>();

	UserState(JsonNode profile, String username, String password, Catalog catalog) {
		this.profile = profile;
		this.username = username;
		this.password = password;
		anonymous = profile.path("anonymous").asBoolean(false);
		for (JsonNode o : profile.get("offers")) {
			offers.add(o.asText());
		}
		parentalPin = profile.path("parentalPin").textValue();
		purchasePin = profile.path("purchasePin").textValue();
		listingAudience = profile.get("parentalListingAudience").asText();
		playbackAudience = profile.get("parentalPlaybackAudience").asText();
		for (Map.Entry<String, JsonNode> pref : profile.get("prefs").properties()) {
			prefs.put(pref.getKey(), pref.getValue().toString());
		}
		for (JsonNode stb : profile.get("stbs")) {
			stbs.add(((ObjectNode) stb).deepCopy());
		}
		for (JsonNode d : profile.get("devices")) {
			Device device = new Device(d.get("deviceId").asText());
			device.name = d.get("deviceName").asText();
			device.ip = d.get("lastLoginIpAddress").asText();
			device.lastLogin = System.currentTimeMillis() - d.get("daysAgo").asLong() * 24 * 3600 * 1000;
			devices.put(device.id, device);
		}
		int number = 1;
		for (ObjectNode channel : catalog.channels) {
			if (hasChannel(channel)) {
				subscriptionChannels.put(channel.get("channelKey").asText(),
						new int[]{number++, channel.get("parentalControl").asBoolean() ? 1 : 0});
			}
		}
	}

	/** Whether one of the user's offers includes the channel. */
	boolean hasChannel(JsonNode channel) {
		return offerOf(channel) != null;
	}

	String offerOf(JsonNode channel) {
		for (JsonNode o : channel.get("offers")) {
			if (offers.contains(o.asText())) {
				return o.asText();
			}
		}
		return null;
	}

	Visit visit(String type, int id) {
		return visits.get(type + ":" + id);
	}

	/** Stores a position and moves the entry to the most recent place. */
	void watched(String type, int id, double position) {
		Visit v = visits.remove(type + ":" + id);
		if (v == null) {
			v = new Visit(type, id);
		}
		v.position = position;
		v.time = System.currentTimeMillis();
		visits.put(type + ":" + id, v);
	}

	double position(String type, int id) {
		Visit v = visit(type, id);
		return v == null ? 0 : v.position;
	}

	Pvr pvrForEpg(int epgId) {
		for (Pvr p : pvrs.values()) {
			if (p.epgId == epgId) {
				return p;
			}
		}
		return null;
	}

	String identityId() {
		return profile.get("identityId").asText();
	}
}
