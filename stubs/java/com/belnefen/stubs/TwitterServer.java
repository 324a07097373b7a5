// Stands in for Twitter's sign-in (OAuth 1.0a: request token, the authenticate page, access token)
// and its status update API (statuses/update.json, statuses/update_with_media.json) as twitter4j
// 3.0.6 calls them: an HTTP server on 127.0.0.1 at a free port. Signatures are not checked. The
// authenticate page stands for a user who signs in at once: it redirects to the callback given with
// the request token, adding oauth_token and, last, oauth_verifier. An access token is issued only
// for an issued request token with its verifier, a post is accepted only with an issued access
// token, and each accepted post is recorded. refuseSignIn makes it refuse request tokens. start()
// points twitter4j at it with its own system properties (3.0.6 has no separate media upload URL:
// update_with_media goes under restBaseURL); as twitter4j reads them once per class loader, one
// server serves the class loader and start() returns it with its records cleared.
package com.belnefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class TwitterServer {

	/** An accepted post: its text and the attached image (null without one). */
	public static final class Post {
		public final String text;
		public final byte[] media;

		Post(String text, byte[] media) {
			this.text = text;
			this.media = media;
		}
	}

	private static TwitterServer running;

	public final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
	public volatile boolean refuseSignIn;

	private final HttpServer server;
	private final AtomicInteger serial = new AtomicInteger();
	/** Request token to its callback, and to its verifier once the user has signed in. */
	private final Map<String, String> callbacks = new ConcurrentHashMap<>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	private TwitterServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
	}

	public static synchronized TwitterServer start() {
		if (running == null) {
			try {
				running = new TwitterServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			running.server.start();
			String base = "http://127.0.0.1:" + running.server.getAddress().getPort() + "/";
			System.setProperty("twitter4j.restBaseURL", base + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
			System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		}
		running.posts.clear();
		running.refuseSignIn = false;
		return running;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> params = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), "&", params);
		if (!type.startsWith("multipart/")) {
			parse(new String(body, StandardCharsets.ISO_8859_1), "&", params);
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			parse(auth.substring(6).replace("\"", ""), ",", params);
		}
		String token = params.get("oauth_token");

		if (path.equals("/oauth/request_token")) {
			if (refuseSignIn || params.get("oauth_callback") == null) {
				reply(exchange, 401, "Request token refused.");
				return;
			}
			String requestToken = "rt" + serial.incrementAndGet();
			callbacks.put(requestToken, params.get("oauth_callback"));
			// The token secret is the token plus "s", where Twitter issues an unrelated random
			// secret.
			reply(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + requestToken
					+ "s&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
			String callback = token == null ? null : callbacks.get(token);
			if (callback == null) {
				reply(exchange, 403, "This page is no longer valid.");
				return;
			}
			String verifier = "v" + serial.incrementAndGet();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
			exchange.sendResponseHeaders(302, -1);
		} else if (path.equals("/oauth/access_token")) {
			String verifier = params.get("oauth_verifier");
			if (token == null || verifier == null || !verifier.equals(verifiers.get(token))) {
				reply(exchange, 401, "Invalid request token.");
				return;
			}
			callbacks.remove(token);
			verifiers.remove(token);
			String accessToken = "1-at" + serial.incrementAndGet();
			accessTokens.add(accessToken);
			reply(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + accessToken
					+ "s&user_id=1&screen_name=listener");
		} else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
			if (token == null || !accessTokens.contains(token)) {
				reply(exchange, 401, "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
				return;
			}
			byte[] media = null;
			if (type.startsWith("multipart/")) {
				// Parts: --boundary CRLF headers CRLF CRLF content CRLF, closed by --boundary--.
				String raw = new String(body, StandardCharsets.ISO_8859_1);
				String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
				for (String part : raw.split(Pattern.quote(boundary))) {
					int start = part.indexOf("\r\n\r\n");
					if (start < 0 || part.startsWith("--")) {
						continue;
					}
					String content = part.substring(start + 4, part.length() - 2);
					if (part.contains("name=\"status\"")) {
						params.put("status", new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
					} else if (part.contains("name=\"media[]\"")) {
						media = content.getBytes(StandardCharsets.ISO_8859_1);
					}
				}
			}
			String text = params.get("status");
			// Every post with a valid access token is accepted, including a missing or empty
			// status, a repeat of an earlier text or an over-long text, all of which Twitter's
			// update API refuses with an error.
			posts.add(new Post(text, media));
			// The id counts the posts accepted so far, and created_at is always the same fixed
			// time, unlike Twitter, which returns a unique large id and the real time the post was
			// made.
			reply(exchange, 200, "{\"id\":" + posts.size() + ",\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\",\"text\":"
					+ JSONObject.quote(text) + ",\"user\":{\"id\":1,\"screen_name\":\"listener\"}}");
		} else {
			reply(exchange, 404, "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
		}
	}

	/** Adds the name=value pairs of a form body, query or OAuth header, decoded. */
	private static void parse(String text, String separator, Map<String, String> into) throws IOException {
		for (String pair : text == null ? new String[0] : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq).trim(), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
