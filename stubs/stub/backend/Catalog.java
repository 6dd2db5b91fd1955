package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the IPTV backend's catalogue (part of {@link BackendServer}): channels, genres and VOD
 * entities read from data.json, and a programme guide generated from each channel's programme list
 * relative to the current day, so that every channel has a programme on air at any time.
 */
final class Catalog {

	static final ObjectMapper JSON = new ObjectMapper();
	/** AudienceEnum names in ordinal order. */
	static final List<String> AUDIENCES = Arrays.asList("NOT_RATED", "OVER_12", "OVER_15", "OVER_18", "INDECENT");

	/** epgId = (day % DAY_MOD * CHANNELS + channel index) * SLOTS + slot; programmes last 30 minutes or more. */
	private static final int SLOTS = 64, CHANNELS = 8, DAY_MOD = 20000;

	final JsonNode data;
	final List<ObjectNode> channels = new ArrayList<>();
	final Map<String, Integer> channelIndex = new HashMap<>();
	final Map<Integer, String> genres = new LinkedHashMap<>();
	final Map<Integer, ObjectNode> vod = new LinkedHashMap<>();
	final ZoneId zone = ZoneId.systemDefault();
	private final Map<String, byte[]> mImages = new HashMap<>();

	/** One programme of the generated guide. */
	static final class Programme {
		final int epgId;
		final int templateIndex;
		final ObjectNode channel;
		final JsonNode template;
		final long start, end;

		Programme(int epgId, int templateIndex, ObjectNode channel, JsonNode template, long start, long end) {
			this.epgId = epgId;
			this.templateIndex = templateIndex;
			this.channel = channel;
			this.template = template;
			this.start = start;
			this.end = end;
		}

		String name() {
			return template.get("name").asText();
		}

		String channelKey() {
			return channel.get("channelKey").asText();
		}
	}

	Catalog(JsonNode data) {
		this.data = data;
		for (JsonNode c : data.get("channels")) {
			ObjectNode channel = ((ObjectNode) data.get("channelDefaults")).deepCopy();
			channel.setAll((ObjectNode) c);
			if (!channel.has("logo")) {
				channel.put("logo", "/images/logo/" + channel.get("channelKey").asText() + ".png");
			}
			channelIndex.put(channel.get("channelKey").asText(), channels.size());
			channels.add(channel);
		}
		if (channels.size() > CHANNELS) {
			throw new IllegalArgumentException("at most " + CHANNELS + " channels");
		}
		for (JsonNode g : data.get("genres")) {
			genres.put(g.get("id").asInt(), g.get("name").asText());
		}
		for (JsonNode v : data.get("vod")) {
			ObjectNode entity = ((ObjectNode) data.get("vodDefaults")).deepCopy();
			entity.setAll((ObjectNode) v);
			vod.put(entity.get("entityId").asInt(), entity);
		}
	}

	/** Reads data.json from the class path, or from stubs/ when run from the project folder. */
	static Catalog load() throws IOException {
		InputStream in = Catalog.class.getResourceAsStream("data.json");
		if (in == null) {
			in = new FileInputStream("stubs/stub/backend/data.json");
		}
		try {
			return new Catalog(JSON.readTree(in));
		} finally {
			in.close();
		}
	}

	ObjectNode channel(String channelKey) {
		Integer i = channelKey == null ? null : channelIndex.get(channelKey);
		return i == null ? null : channels.get(i);
	}

	static int audience(String audience) {
		int i = audience == null ? -1 : AUDIENCES.indexOf(audience.trim().toUpperCase());
		return i < 0 ? 0 : i;
	}

	long today() {
		return LocalDate.now(zone).toEpochDay();
	}

	long dayStart(long epochDay) {
		return LocalDate.ofEpochDay(epochDay).atStartOfDay(zone).toInstant().toEpochMilli();
	}

	/** The programmes of one channel on one day, from midnight to midnight; the list rotates from day to day. */
	List<Programme> day(int ch, long epochDay) {
		ObjectNode channel = channels.get(ch);
		JsonNode templates = channel.get("programmes");
		List<Programme> result = new ArrayList<>();
		long t = dayStart(epochDay), end = dayStart(epochDay + 1);
		int first = (int) Math.floorMod(epochDay * 3 + ch, (long) templates.size());
		for (int slot = 0; t < end && slot < SLOTS; slot++) {
			int ti = (first + slot) % templates.size();
			JsonNode template = templates.get(ti);
			long next = Math.min(end, t + Math.max(30, template.get("minutes").asLong()) * 60000L);
			result.add(new Programme((int) (((epochDay % DAY_MOD) * CHANNELS + ch) * SLOTS + slot), ti, channel, template, t, next));
			t = next;
		}
		return result;
	}

	/** Decodes an epgId; the day is the one nearest to today with the encoded remainder. */
	Programme programme(int epgId) {
		if (epgId < 0) {
			return null;
		}
		int slot = epgId % SLOTS, ch = epgId / SLOTS % CHANNELS;
		long today = today(), delta = ((epgId / SLOTS / CHANNELS - today % DAY_MOD) % DAY_MOD + DAY_MOD) % DAY_MOD;
		if (delta > DAY_MOD / 2) {
			delta -= DAY_MOD;
		}
		if (ch >= channels.size()) {
			return null;
		}
		List<Programme> day = day(ch, today + delta);
		return slot < day.size() ? day.get(slot) : null;
	}

	/** Programmes of one channel overlapping [from, to), ordered by start. */
	List<Programme> programmes(int ch, long from, long to) {
		List<Programme> result = new ArrayList<>();
		long firstDay = java.time.Instant.ofEpochMilli(from).atZone(zone).toLocalDate().toEpochDay();
		for (long d = firstDay - 1; dayStart(d) < to; d++) {
			for (Programme p : day(ch, d)) {
				if (p.end > from && p.start < to) {
					result.add(p);
				}
			}
		}
		return result;
	}

	/** The whole guide window: epgDays back and ahead of today, all channels. */
	List<Programme> guide() {
		int days = data.path("epgDays").asInt(7);
		List<Programme> result = new ArrayList<>();
		for (int ch = 0; ch < channels.size(); ch++) {
			result.addAll(programmes(ch, dayStart(today() - days), dayStart(today() + days + 1)));
		}
		Collections.sort(result, Comparator.comparingLong(p -> p.start));
		return result;
	}

	/** A plain placeholder PNG for an image path the data names, in a colour taken from the path. */
	synchronized byte[] image(String path) {
		byte[] png = mImages.get(path);
		if (png == null) {
			int w = 320, h = 180;
			if (path.startsWith("/images/poster/")) {
				w = 200;
				h = 300;
			} else if (path.startsWith("/images/logo/")) {
				w = 160;
				h = 90;
			}
			int hash = path.hashCode();
			int rgb = 0x404040 | (hash & 0x7f7f7f) | ((hash >>> 8) & 0x808080);
			png = png(w, h, rgb);
			mImages.put(path, png);
		}
		return png;
	}

	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < h; y++) {
				z.write(row);
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream hd = new DataOutputStream(header);
			hd.writeInt(w);
			hd.writeInt(h);
			hd.write(new byte[]{8, 2, 0, 0, 0});
			chunk(d, "IHDR", header.toByteArray());
			chunk(d, "IDAT", raw.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		d.writeInt(body.length);
		d.write(t);
		d.write(body);
		d.writeInt((int) crc.getValue());
	}

	/** Names of the genre ids in a JSON array. */
	List<String> genreNames(JsonNode ids) {
		List<String> names = new ArrayList<>();
		for (JsonNode id : ids) {
			String name = genres.get(id.asInt());
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}
}
