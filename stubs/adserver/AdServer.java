/*
 * Stand-in for the ad service, for tests and tries only: a small HTTP server that answers each
 * /ad request with the next ad of its ads file in turn and serves the images in stubs/images/.
 * Run from the repository root: java stubs/adserver/AdServer.java [port] [ads file]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdServer {

	private static final Path IMAGES = Paths.get("stubs", "images");

	private final HttpServer server;
	private final List<String> ads;
	private final AtomicInteger nextAd = new AtomicInteger();
	/** Number of /ad requests answered so far. */
	public final AtomicInteger requests = new AtomicInteger();
	public volatile String lastQuery;
	public volatile String lastUserAgent;

	/** Listens on the loopback address; port 0 takes a free port. adsJson is a JSON array of ads. */
	public AdServer(int port, String adsJson) throws IOException {
		ads = splitObjects(adsJson);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ad", this::answerAd);
		server.createContext("/images/", this::answerImage);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answerAd(HttpExchange exchange) throws IOException {
		lastQuery = exchange.getRequestURI().getRawQuery();
		lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
		System.out.println("AdServer: query " + lastQuery + ", User-Agent " + lastUserAgent);
		if (ads.isEmpty()) {
			exchange.sendResponseHeaders(204, -1);
		} else {
			String ad = ads.get(nextAd.getAndIncrement() % ads.size());
			// Image paths that start with "/" become URLs on this server, under the name the
			// client used for it.
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			ad = ad.replaceAll("(\"(?:image|icon|actionIcon)\"\\s*:\\s*\")/", "$1" + base + "/");
			send(exchange, "application/json; charset=utf-8", ad.getBytes(StandardCharsets.UTF_8));
		}
		requests.incrementAndGet();
		exchange.close();
	}

	private void answerImage(HttpExchange exchange) throws IOException {
		Path file = IMAGES.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
		if (Files.isRegularFile(file)) {
			// Not image/*: on the JDK (as under Robolectric) URLConnection.getContent() turns an
			// image/* answer into an ImageProducer, and AdContainer.fetch's cast to InputStream would
			// fail. For other types it returns the stream, as Android does for all.
			send(exchange, "application/octet-stream", Files.readAllBytes(file));
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Splits a JSON array into the texts of its top-level objects. */
	static List<String> splitObjects(String json) {
		List<String> objects = new ArrayList<>();
		int depth = 0;
		int start = 0;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' && depth++ == 0) {
				start = i;
			} else if (c == '}' && --depth == 0) {
				objects.add(json.substring(start, i + 1));
			}
		}
		return objects;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path adsFile = Paths.get(args.length > 1 ? args[1] : "stubs/ads.json");
		AdServer server = new AdServer(port, new String(Files.readAllBytes(adsFile), StandardCharsets.UTF_8));
		System.out.println("AdServer: serving " + adsFile + " at http://127.0.0.1:" + server.getPort() + "/ad");
	}
}
