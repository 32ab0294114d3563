/*
 * Stand-in for the servers the library calls, which cannot be reached from here: the ad switch,
 * video info, the ad list and ad files, ad view and click reports, and play stats. One HTTP server
 * on 127.0.0.1 port 80; stubs/hosts maps the code's host names to it. Every reply is JSON, as
 * AQuery wants, except the ad files. It keeps every hit for the example and the tests to read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class StandInServer {

	/** The switch server's answers. */
	public static volatile String adSwitch, downloadSwitch, sdkSwitch;
	/** Makes stat.gif answer a failure. */
	public static volatile boolean statFails;
	/** Makes every reply gzip-compressed. */
	public static volatile boolean gzip;
	/** Every hit, as host + path + "?" + query, then a space and the decoded form of a POST. */
	public static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;

	/** Starts the server once, and sets its switches and records back to their defaults. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", StandInServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		adSwitch = downloadSwitch = sdkSwitch = "1";
		statFails = gzip = false;
		hits.clear();
	}

	/** Stops the server, so that it cannot be reached until the next start(). */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** How many hits' texts contain part. */
	public static long count(String part) {
		synchronized (hits) {
			return hits.stream().filter(h -> h.contains(part)).count();
		}
	}

	/** Whether a hit's text contains part. */
	public static boolean hit(String part) {
		return count(part) > 0;
	}

	private static String file(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs", name)), StandardCharsets.UTF_8);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		hits.add(host + path + (query == null ? "" : "?" + query)
				+ (form.isEmpty() ? "" : " " + URLDecoder.decode(form, "UTF-8")));
		int code = 200;
		String body = "{}";
		try {
			if (path.equals("/api/api_switch_misdk.phtml")) {
				body = new JSONObject().put("data", new JSONObject().put("ad_switch", adSwitch)
						.put("download_switch", downloadSwitch).put("sdk_switch", sdkSwitch)).toString();
			} else if (path.startsWith("/sdk/")) {
				JSONObject info = new JSONObject(file("catalogue.json")).optJSONObject(path.split("/")[2]);
				body = info == null ? "{\"result56\":\"-404\"}" : new JSONObject().put("info", info).toString();
			} else if (path.matches("/api/\\d+/api\\.ad_245\\.json")) {
				body = "[{\"ad_list\":" + file("ads.json") + "}]";
			} else if (path.contains(".r.") && path.contains("m3u8")) {
				ex.getResponseHeaders().set("Location", "http://" + host + path.replace(".r.", "."));
				code = 302;
			} else if (path.startsWith("/ad/")) {
				body = String.join("", Collections.nCopies(64, "placeholder ad " + path + "\n"));
			} else if (path.equals("/stat.gif")) {
				code = statFails ? 500 : 200;
				body = "{\"code56\":\"" + code + "\"}";
			} else if (!path.startsWith("/video/") && !path.contains("view") && !path.contains("click")) {
				code = 404;
				body = "{\"result56\":\"-404\"}";
			}
		} catch (Exception e) {
			code = 500;
			body = "{\"result56\":\"-1\"}";
		}
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		if (gzip) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (OutputStream out = new GZIPOutputStream(bytes)) {
				out.write(data);
			}
			data = bytes.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}
}
