/*
 * Stand-in for the ad server, which can't be had here: not the real service, just enough for the
 * ad engine to run. On 127.0.0.1 it answers the ad API with the ad lines its caller gave for a zone
 * (an empty answer for other zones), serves stubs/ad.png as an ad image, and counts hits on every
 * other path as tracker pings.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer {
	private final HttpServer server;
	private final Map<String, String> ads = new ConcurrentHashMap<>();
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	private int requests = 0;
	public volatile String lastForm = null;
	public volatile String lastContext = null;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void ad(String zone, String... lines) {
		ads.put(zone, String.join("\n", lines));
	}

	public int hits(String path) {
		return hits.getOrDefault(path, 0);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = new byte[0];
		if (path.equals("/adapi")) {
			lastForm = new String(exchange.getRequestBody().readAllBytes());
			lastContext = exchange.getRequestHeaders().getFirst("X-CYLEREN-CONTEXT");
			String ad = ads.get(String.valueOf(exchange.getRequestURI().getQuery()));
			body = (ad == null ? "" : ad).getBytes();
			exchange.getResponseHeaders().set("X-CYLEREN-CONTEXT", "request-" + (++requests));
		} else if (path.equals("/ad.png")) {
			body = Files.readAllBytes(Paths.get("stubs/ad.png"));
		} else {
			hits.merge(path, 1, Integer::sum);
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
