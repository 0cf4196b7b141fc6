/*
 * Serves scripted HTTP answers from a JDK HttpServer on a port the system chooses. Each request,
 * apart from /detect, must carry Basic credentials whose password part equals KEY, or it gets 401
 * and is not recorded. Accepted requests go into the requests queue with their decoded path, get
 * the reply with the longest matching prefix, and may be held back by slowPath and delayMillis.
 * The test thread and the server's threads share replies, requests, slowPath and delayMillis,
 * which is why these are concurrent or volatile.
 */
package com.telvevel.commandcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A scripted PC service on 127.0.0.1 for the tests: it records each request and answers as told. */
public class FakePc implements AutoCloseable {
	/**
	 * Only the text after the first colon of the decoded credentials is compared with it; the user
	 * name is ignored.
	 */
	public static final String KEY = "test-key";

	public static class Request {
		public final String method, path, body;

		Request(String method, String path, String body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}
	}

	private final HttpServer server;
	/**
	 * Maps a path prefix to a pair of status text and body; reply() may be called while server
	 * threads are reading it.
	 */
	private final Map<String, String[]> replies = new ConcurrentHashMap<>();
	public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
	/** Requests whose path starts with slowPath are answered after delayMillis. */
	public volatile String slowPath = "/";
	/**
	 * Starts at 0; since slowPath starts as "/", which every path starts with, setting only
	 * delayMillis delays every request.
	 */
	public volatile int delayMillis;

	public FakePc() throws IOException {
		// Port 0 lets the system choose a free port; address() reports the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		// The ping path answers ok by default, so the app sees the PC as reachable unless a test
		// scripts otherwise.
		reply("/detect", 200, message("ok"));
	}

	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public static String message(String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><info><message>" + text + "</message></info>";
	}

	/** Answers requests whose path starts with the prefix (the longest prefix wins). */
	public void reply(String prefix, int status, String body) {
		replies.put(prefix, new String[] {Integer.toString(status), body});
	}

	/** The next request for this (decoded) path, or null after five seconds. */
	public Request await(String path) throws InterruptedException {
		// Each poll waits only for the time left, at least 1 ms; requests for other paths are
		// taken out of the queue and dropped, so a later await no longer sees them.
		long end = System.currentTimeMillis() + 5000;
		Request r;
		while ((r = requests.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			if (r.path.equals(path)) return r;
		}
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// A missing or non-Basic header gives empty credentials; indexOf then returns -1, so the
		// whole empty string is compared with KEY and the request gets 401.
		String credentials = auth != null && auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Matching uses the raw path, so a prefix for text with a space must be written with %20.
		if (!path.equals("/detect") && !credentials.substring(credentials.indexOf(':') + 1).equals(KEY)) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"pc\"");
			send(ex, 401, "");
			return;
		}
		// The decoded path is what await compares, so a request sent as /@@STR@@hello%20world is
		// found as /@@STR@@hello world.
		requests.add(new Request(ex.getRequestMethod(), URLDecoder.decode(path, StandardCharsets.UTF_8), body));
		String[] reply = null;
		int best = -1;
		for (Map.Entry<String, String[]> e : replies.entrySet()) {
			// For /monitor, both "/" and "/monitor" would match; the longer key, 8 characters,
			// wins.
			if (path.startsWith(e.getKey()) && e.getKey().length() > best) {
				best = e.getKey().length();
				reply = e.getValue();
			}
		}
		// Unscripted paths get 200 with the message "done".
		if (reply == null) reply = new String[] {"200", message("done")};
		try {
			// The request is already queued before this delay, so await can return it while the
			// answer is still held back.
			if (path.startsWith(slowPath)) Thread.sleep(delayMillis);
		} catch (InterruptedException ignored) {
		}
		send(ex, Integer.parseInt(reply[0]), reply[1]);
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// An empty body is sent with length -1, which tells HttpServer there is no body at all.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
