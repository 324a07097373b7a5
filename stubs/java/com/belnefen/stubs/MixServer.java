// Stands in for the mix web API (mix sets, tags, play token, play, next, next mix, tracks played,
// report, single mixes; the cover and avatar images; the audio at each track url) and for the
// artist-info web API (artist.getinfo): an HTTP server on 127.0.0.1 at a free port, serving the
// catalogue in stubs/data/mixes.json. Mix sets are paged and sorted (all:popular by plays, all:hot
// by likes, all:recent newest first) or filtered (keyword:<text> in the name, description, tags or
// user); tags are searched by part of their name. Each play token keeps, per mix, the tracks handed
// out so far: play gives the first, next the following one and at_end after the last, tracks_played
// the ones before the current one, next_mix the first mix after the current one in the smart id's
// list that the token has not played. Images are solid-colour PNGs and tracks 2 s WAV tones, both
// made on request. start() points the app at the server (system properties xtz.api.base and
// xtz.artist.base) and registers each track url with the decoder stand-in.
package com.belnefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public final class MixServer {

	/** Reported plays, "mix id/track id", in the order they came. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

	private final HttpServer server;
	private final String base;
	private final List<JSONObject> mixes = new ArrayList<>();
	private final Map<Long, List<JSONObject>> tracks = new HashMap<>();
	private final Map<String, String> bios = new HashMap<>();
	/** Play token, then mix id, then the tracks handed out (the last one is current). */
	private final Map<String, Map<Long, List<JSONObject>>> sets = new HashMap<>();

	private MixServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/mixes.json").toPath()), StandardCharsets.UTF_8));
		Map<String, JSONObject> users = new HashMap<>();
		JSONArray list = data.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			users.put(u.getString("slug"), new JSONObject().put("id", i + 1).put("slug", u.getString("slug")).put("login", u.getString("login"))
					.put("avatar_urls", new JSONObject().put("max200", base + "avatars/" + u.getString("slug") + ".png")));
		}
		list = data.getJSONArray("artists");
		for (int i = 0; i < list.length(); i++) {
			bios.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getString("bio"));
		}
		list = data.getJSONArray("mixes");
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			long id = m.getLong("id");
			JSONArray t = m.getJSONArray("tracks");
			List<JSONObject> mixTracks = new ArrayList<>();
			for (int j = 0; j < t.length(); j++) {
				long trackId = id * 10 + j + 1;
				mixTracks.add(new JSONObject().put("id", trackId).put("name", t.getJSONArray(j).getString(0))
						.put("performer", t.getJSONArray(j).getString(1)).put("release_name", t.getJSONArray(j).getString(2))
						.put("url", base + "tracks/" + trackId + ".wav"));
			}
			tracks.put(id, mixTracks);
			mixes.add(new JSONObject().put("id", id).put("name", m.getString("name")).put("description", m.getString("description"))
					.put("tag_list_cache", m.getString("tags")).put("restful_url", base + "mixes/" + id).put("nsfw", m.getBoolean("nsfw"))
					.put("first_published_at", m.getString("published")).put("tracks_count", t.length())
					.put("likes_count", m.getInt("likes")).put("plays_count", m.getInt("plays")).put("duration", t.length() * 2)
					.put("cover_urls", new JSONObject().put("sq250", base + "covers/" + id + ".png"))
					.put("user", users.get(m.getString("user"))));
		}
		server.createContext("/", this::handle);
	}

	/** Starts a server, points the app at it and registers its tracks with the decoder stand-in. */
	public static MixServer start() {
		try {
			MixServer s = new MixServer();
			s.server.start();
			System.setProperty("xtz.api.base", s.base);
			System.setProperty("xtz.artist.base", s.base + "2.0/");
			for (List<JSONObject> mixTracks : s.tracks.values()) {
				for (JSONObject track : mixTracks) {
					DeviceDecoder.register(track.getString("url"));
				}
			}
			return s;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String[] p = path.split("/");
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			Object answer;
			synchronized (this) {
				answer = answer(p, path, q);
			}
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = p[0].equals("tracks") ? "audio/wav" : "image/png";
			} else if (answer != null) {
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				body = "{\"errors\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = ("{\"errors\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A JSONObject, the bytes of an image or a track, or null when there is no such thing. */
	private Object answer(String[] p, String path, Map<String, String> q) throws Exception {
		switch (p[0]) {
			case "mix_sets": {
				List<JSONObject> found = mixSet(path.substring(p[0].length() + 1));
				if (found == null) {
					return null;
				}
				int perPage = Integer.parseInt(q.getOrDefault("per_page", "20"));
				int from = Math.min(found.size(), (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * perPage);
				return new JSONObject().put("mixes", new JSONArray(found.subList(from, Math.min(found.size(), from + perPage))))
						.put("smart_id", path.substring(p[0].length() + 1));
			}
			case "mixes":
				return mix(Long.parseLong(p[1])) == null ? null : new JSONObject().put("mix", mix(Long.parseLong(p[1])));
			case "tags": {
				Map<String, Integer> counts = new TreeMap<>();
				for (JSONObject m : mixes) {
					for (String tag : m.getString("tag_list_cache").split(",")) {
						if (tag.contains(q.getOrDefault("q", "").toLowerCase(Locale.ROOT))) {
							counts.merge(tag, 1, Integer::sum);
						}
					}
				}
				List<String> names = new ArrayList<>(counts.keySet());
				names.sort(Comparator.comparing(counts::get).reversed());
				JSONArray tags = new JSONArray();
				for (String name : names) {
					tags.put(new JSONObject().put("name", name));
				}
				return new JSONObject().put("tags", tags);
			}
			case "sets":
				return set(p, q);
			case "covers":
			case "avatars":
			case "artists":
				return png(path, p[0].equals("covers") ? 250 : 200);
			case "tracks": {
				long trackId = Long.parseLong(p[1].replace(".wav", ""));
				return tracks.containsKey(trackId / 10) ? DeviceMedia.tone(220 * Math.pow(2, (trackId % 24) / 12.0)) : null;
			}
			case "2.0": {
				String name = q.get("artist");
				// Both a method other than artist.getinfo and an unknown artist get error 6 here,
				// and the api_key parameter is never read, unlike the real artist.getinfo API,
				// which answers an unknown method with error 3 and a missing or wrong api_key with
				// error 10.
				if (!"artist.getinfo".equals(q.get("method")) || !bios.containsKey(name)) {
					return new JSONObject().put("error", 6).put("message", "The artist you supplied could not be found");
				}
				String image = base + "artists/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
				return new JSONObject().put("artist", new JSONObject().put("name", name)
						.put("image", new JSONArray().put(new JSONObject().put("#text", image + "-small.png").put("size", "small"))
								.put(new JSONObject().put("#text", image + ".png").put("size", "extralarge")))
						.put("bio", new JSONObject().put("summary", bios.get(name))));
			}
			default:
				return null;
		}
	}

	/** sets/new, and sets/{token}/play, next, next_mix, tracks_played or report. */
	private Object set(String[] p, Map<String, String> q) throws Exception {
		if (p[1].equals("new")) {
			String token = Integer.toString(100000 + sets.size() + 1);
			sets.put(token, new LinkedHashMap<>());
			return new JSONObject().put("play_token", token);
		}
		Map<Long, List<JSONObject>> played = sets.computeIfAbsent(p[1], token -> new LinkedHashMap<>());
		long mixId = Long.parseLong(q.getOrDefault("mix_id", "0"));
		JSONObject mix = mix(mixId);
		if (mix == null) {
			return null;
		}
		List<JSONObject> handed = played.get(mixId);
		List<JSONObject> all = tracks.get(mixId);
		switch (p[2]) {
			case "play":
				handed = new ArrayList<>(all.subList(0, 1));
				played.put(mixId, handed);
				mix.put("plays_count", mix.getInt("plays_count") + 1);
				return new JSONObject().put("set", new JSONObject().put("at_end", false).put("track", handed.get(0)));
			case "next":
				if (handed == null) {
					return null;
				}
				if (handed.size() == all.size()) {
					return new JSONObject().put("set", new JSONObject().put("at_end", true));
				}
				handed.add(all.get(handed.size()));
				return new JSONObject().put("set", new JSONObject().put("at_end", false).put("track", handed.get(handed.size() - 1)));
			case "tracks_played":
				return new JSONObject().put("tracks", new JSONArray(handed == null ? new ArrayList<>() : handed.subList(0, handed.size() - 1)));
			case "next_mix": {
				List<JSONObject> list = mixSet(q.getOrDefault("smart_id", "all:popular"));
				int at = list.indexOf(mix);
				for (int i = 1; i <= list.size(); i++) {
					JSONObject next = list.get((at + i) % list.size());
					if (!played.containsKey(next.getLong("id"))) {
						return new JSONObject().put("next_mix", next);
					}
				}
				return new JSONObject();
			}
			case "report":
				reports.add(mixId + "/" + q.get("track_id"));
				return new JSONObject();
			default:
				return null;
		}
	}

	/** The mixes a smart id names, in its order; null for an unknown one. */
	private List<JSONObject> mixSet(String smartId) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		if (smartId.startsWith("keyword:")) {
			String word = smartId.substring(8).toLowerCase(Locale.ROOT);
			for (JSONObject m : mixes) {
				String text = m.getString("name") + " " + m.getString("description") + " " + m.getString("tag_list_cache") + " "
						+ m.getJSONObject("user").getString("login");
				if (text.toLowerCase(Locale.ROOT).contains(word)) {
					found.add(m);
				}
			}
			return found;
		}
		Comparator<JSONObject> order = smartId.equals("all:popular") ? Comparator.comparingInt(m -> m.optInt("plays_count"))
				: smartId.equals("all:hot") ? Comparator.comparingInt(m -> m.optInt("likes_count"))
				: smartId.equals("all:recent") ? Comparator.comparing(m -> m.optString("first_published_at")) : null;
		if (order == null) {
			return null;
		}
		found.addAll(mixes);
		found.sort(order.reversed());
		return found;
	}

	private JSONObject mix(long id) throws Exception {
		for (JSONObject m : mixes) {
			if (m.getLong("id") == id) {
				return m;
			}
		}
		return null;
	}

	/** A solid square in a colour of its own. */
	private static byte[] png(String path, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(path.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, size, size);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
