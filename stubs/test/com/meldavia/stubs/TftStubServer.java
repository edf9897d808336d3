// Stand-in for the outside servers the app fetches from: the two weather forecast APIs and the map
// tile servers (base maps, seamarks, weather layers). Paths are /<original host>/<original path>, as
// com.meldavia.util.HostOverride writes them; every answer is computed from the request.
package com.meldavia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TftStubServer {

	private static final Pattern TILE = Pattern.compile("/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.png$");
	private static final DateTimeFormatter DT_TXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final int[] OWM_IDS = {800, 801, 802, 803, 804, 500, 501, 520};
	private static final int[] WWO_CODES = {113, 116, 119, 122, 176, 263, 296, 302, 353};
	private static final long SLOT = 3 * 3600;

	/** Every request as "path?query", in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	/** Starts serving on 127.0.0.1; port 0 takes a free port. */
	public TftStubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		TftStubServer stub = new TftStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("-Dtft.hosts.base=" + stub.base());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		long now = Instant.now().getEpochSecond();
		byte[] body = null;
		String type = "application/json";
		Matcher tile = TILE.matcher(path);
		// The real OpenWeatherMap forecast answers 401 without a valid appid key, but this branch
		// reads only lat and lon and ignores every other parameter. Each step carries just time,
		// temperature, pressure, wind and a weather id, far fewer fields than the real answer.
		if (path.endsWith("/data/2.5/forecast")) {
			body = openWeather(params.get("lat"), params.get("lon"), now).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/free/v1/marine.ashx")) {
			String[] q = params.get("q").split(",");
			body = marine(Double.parseDouble(q[0]), Double.parseDouble(q[1]), now).getBytes(StandardCharsets.UTF_8);
		} else if (tile.find()) {
			int z = Integer.parseInt(tile.group(1)), x = Integer.parseInt(tile.group(2)), y = Integer.parseInt(tile.group(3));
			if (z <= 22 && x < (1 << z) && y < (1 << z)) {
				// Real tile servers send rendered map imagery. Here every tile is a flat colour
				// built from its coordinates: a full fill for base maps, a small disc for seamark
				// and weather overlays.
				body = tile(z, x, y, path.contains("/seamark/") || path.contains("/map/"));
				type = "image/png";
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** A smooth, repeatable value in 0..1 for a place, an hour (daily cycle) and a quantity k. */
	private static double f(double lat, double lon, long hour, int k) {
		return (Math.sin(lat * 1.3 + lon * 0.7 + hour * Math.PI / 12 + k * 2.1) + 1) / 2;
	}

	private static double pressure(double lat, double lon, long hour) { return 995 + 35 * f(lat, lon, hour, 1); }
	private static double windSpeed(double lat, double lon, long hour) { return 1 + 14 * f(lat, lon, hour, 2); }
	private static double windDeg(double lat, double lon, long hour) { return 359 * f(lat, lon, hour, 3); }
	private static int code(int[] codes, double lat, double lon, long hour) { return codes[(int) (f(lat, lon, hour, 4) * (codes.length - 1) + 0.5)]; }

	/** 5-day forecast in 40 three-hour steps from the next step, station 0.05° north-east of the point. */
	private static String openWeather(String latText, String lonText, long now) {
		double lat = Double.parseDouble(latText), lon = Double.parseDouble(lonText);
		StringBuilder json = new StringBuilder(String.format(Locale.ROOT,
				"{\"city\":{\"name\":\"Stub %s,%s\",\"coord\":{\"lat\":%.4f,\"lon\":%.4f}},\"list\":[",
				latText, lonText, lat + 0.05, lon + 0.05));
		for (int i = 0; i < 40; i++) {
			long time = (now / SLOT + 1 + i) * SLOT, hour = time / 3600;
			json.append(String.format(Locale.ROOT,
					"%s{\"dt_txt\":\"%s\",\"main\":{\"temp\":%.2f,\"pressure\":%.1f},\"wind\":{\"speed\":%.2f,\"deg\":%.0f},\"weather\":[{\"id\":%d}]}",
					i == 0 ? "" : ",", DT_TXT.format(Instant.ofEpochSecond(time)), 280 + 15 * f(lat, lon, hour, 0),
					pressure(lat, lon, hour), windSpeed(lat, lon, hour), windDeg(lat, lon, hour), code(OWM_IDS, lat, lon, hour)));
		}
		return json.append("]}").toString();
	}

	/** Today's marine forecast (UTC) in 8 three-hour steps, numbers as strings like the real API. */
	private static String marine(double lat, double lon, long now) {
		double stationLat = lat + 0.05, stationLon = lon + 0.05;
		double dLat = Math.toRadians(stationLat - lat), dLon = Math.toRadians(stationLon - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(stationLat)) * Math.pow(Math.sin(dLon / 2), 2);
		double miles = 2 * 3958.8 * Math.asin(Math.sqrt(a));
		StringBuilder json = new StringBuilder(String.format(Locale.ROOT,
				"{\"data\":{\"nearest_area\":[{\"distance_miles\":\"%.1f\",\"latitude\":\"%.3f\",\"longitude\":\"%.3f\"}],\"weather\":[{\"hourly\":[",
				miles, stationLat, stationLon));
		for (int i = 0; i < 8; i++) {
			long hour = now / 86400 * 24 + 3 * i;
			json.append(String.format(Locale.ROOT,
					"%s{\"time\":\"%d\",\"winddirDegree\":\"%d\",\"windspeedKmph\":\"%d\",\"pressure\":\"%d\",\"weatherCode\":\"%d\"}",
					i == 0 ? "" : ",", 300 * i, Math.round(windDeg(lat, lon, hour)), Math.round(windSpeed(lat, lon, hour) * 3.6),
					Math.round(pressure(lat, lon, hour)), code(WWO_CODES, lat, lon, hour)));
		}
		return json.append("]}]}}").toString();
	}

	/** 256 px PNG in a colour from z/x/y: filled for base maps, a small disc on transparent for overlays. */
	private static byte[] tile(int z, int x, int y, boolean overlay) throws IOException {
		int argb = 0xFF000000 | ((x * 40 + z * 16) & 255) << 16 | ((y * 40 + z * 16) & 255) << 8 | (z * 11) & 255;
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {
				if (!overlay || (i - 128) * (i - 128) + (j - 128) * (j - 128) < 256) {
					image.setRGB(i, j, argb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
