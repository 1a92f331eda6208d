package com.calterel.android.windsea.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement for the weather server that the app calls (http://api.weather.example/android-app.php),
 * which can't be had here: a small HTTP server on a free loopback port, reached through the JVM's
 * http.proxyHost and http.proxyPort. Its answers are built from weather.txt (places, their hourly
 * values for five days from today, texts, webcams, maps) and the map images in maps/.
 */
public class WeatherServer {
	private static final String HOST = "http://api.weather.example";
	private static final String[] COMPASS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
	// place|id|type|name|lat|lon|lid|pid|water
	private static final int TYPE = 2, NAME = 3, LAT = 4, LON = 5, LID = 6, PID = 7, WATER = 8;
	// hour|id|day|hour|symbol|flag|temperature|wind km/h|wind degrees|wave|period|humidity
	private static final int DAY = 2, HOUR = 3, SYMBOL = 4, FLAG = 5, TEMP = 6, WIND = 7, DEGREES = 8, WAVE = 9,
			PERIOD = 10, HUMIDITY = 11;

	private final Map<String, String[]> places = new LinkedHashMap<String, String[]>();
	private final Map<String, List<String[]>> hours = new HashMap<String, List<String[]>>();
	private final Map<String, Map<String, String>> texts = new HashMap<String, Map<String, String>>();
	private final List<String[]> webcams = new ArrayList<String[]>();
	private final List<String[]> maps = new ArrayList<String[]>();
	private final HttpServer server;
	/**
	 * Day of month the signature is checked against; 0 takes today's, as the real server does.
	 */
	public int signatureDay;

	public WeatherServer() throws IOException {
		BufferedReader data = new BufferedReader(new InputStreamReader(resource("weather.txt"), StandardCharsets.UTF_8));
		for (String line; (line = data.readLine()) != null;) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("place")) places.put(f[1], f);
			else if (f[0].equals("hour")) hours.computeIfAbsent(f[1], k -> new ArrayList<String[]>()).add(f);
			else if (f[0].equals("text")) texts.computeIfAbsent(f[1], k -> new LinkedHashMap<String, String>()).put(f[2], f[3]);
			else if (f[0].equals("webcam")) webcams.add(f);
			else if (f[0].equals("map")) maps.add(f);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/android-app.php", this::api);
		server.createContext("/maps/", this::image);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void api(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String method = String.valueOf(q.get("method"));
		int day = signatureDay > 0 ? signatureDay : Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		if (!md5(method + "#AndroidApp#" + String.format("%02d", day)).equals(q.get("x"))) {
			send(exchange, 403, "text/plain", "wrong signature".getBytes());
			return;
		}
		String xml = null;
		if (method.equals("nearbyLocationsForCoords")) {
			xml = nearby(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
		} else if (method.equals("mapsWindSea")) {
			xml = maps();
		} else if (method.equals("situationAndForecast") && "8".equals(q.get("type"))) {
			xml = webcams(q.get("id"));
		} else if (method.equals("situationAndForecast")) {
			xml = situation(q.get("id"), q.get("lang"));
		}
		if (xml == null) send(exchange, 404, "text/plain", "not found".getBytes());
		else send(exchange, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<calteRel version=\"2\">"
				+ xml + "</calteRel>\n").getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange exchange) throws IOException {
		InputStream in = resource(exchange.getRequestURI().getPath().substring(1));
		if (in == null) send(exchange, 404, "text/plain", "not found".getBytes());
		else send(exchange, 200, "image/png", in.readAllBytes());
	}

	/**
	 * Places (types 0 and 1) by distance from the position, nearest first.
	 */
	private String nearby(double lat, double lon) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : places.values()) {
			if (p[TYPE].equals("0") || p[TYPE].equals("1")) found.add(p);
		}
		found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p)));
		StringBuilder xml = new StringBuilder();
		for (String[] p : found) {
			xml.append(element("localita", "id", p[1], "type", p[TYPE], "nome", p[NAME], "distanza",
					String.format(Locale.ROOT, "%.1f", distance(lat, lon, p))));
		}
		return xml.toString();
	}

	/**
	 * Kilometres on the sphere between a position and a place.
	 */
	private static double distance(double lat, double lon, String[] p) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(p[LAT]));
		double dlo = Math.toRadians(Double.parseDouble(p[LON]) - lon);
		return 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dlo)));
	}

	private String situation(String id, String lang) {
		String[] place = places.get(id);
		if (place == null) return null;
		Map<String, String> text = texts.getOrDefault(lang, texts.get("en"));
		List<String[]> rows = hours.get(id);
		// the situation is the last hour of today that has begun
		String now = String.format("%02d:00", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		String[] s = rows.get(0);
		for (String[] r : rows) {
			if (r[DAY].equals("0") && r[HOUR].compareTo(now) <= 0) s = r;
		}
		int kmh = Integer.parseInt(s[WIND]);
		double wave = Double.parseDouble(s[WAVE]);
		StringBuilder xml = new StringBuilder(element("localita", "id", id, "type", place[TYPE], "nome", place[NAME],
				"lid", place[LID], "pid", place[PID]));
		xml.append(element("situazione", "simbolo", s[SYMBOL], "flag", s[FLAG], "temperatura",
				s[TEMP].replace('.', ',') + "°C", "temperaturaF", fahrenheit(s[TEMP]) + "°F"));
		xml.append("<descrizione>").append(escape(text.get(s[SYMBOL]))).append("</descrizione>");
		xml.append("<lastUpdate>").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Calendar.getInstance().getTime()))
				.append("</lastUpdate>");
		xml.append(element("vento", "descrizione", text.get("wind" + windLevel(kmh)), "direzione", compass(s[DEGREES]),
				"velocita", knots(kmh) + " kn", "velocitaKM", kmh + " km/h", "rotazione", kmh == 0 ? "" : s[DEGREES],
				"icona", kmh == 0 ? "" : "vento" + windLevel(kmh)));
		String mare = element("mare", "descrizione", text.get("sea" + seaLevel(wave)), "altezzaOnda", s[WAVE] + " m",
				"icona", "mare" + seaLevel(wave));
		// only surf spots carry the wave period
		if (place[TYPE].equals("3")) mare = mare.replace("/>", " periodo_onda=\"" + s[PERIOD] + " s\"/>");
		xml.append(mare);
		xml.append(element("acqua", "temperatura", place[WATER] + "°C"));
		for (int day = 0; day < 5; day++) {
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DATE, day);
			xml.append("<previsione day=\"").append(day + 1).append("\">");
			for (String[] r : rows) {
				if (!r[DAY].equals(String.valueOf(day))) continue;
				int w = Integer.parseInt(r[WIND]);
				double h = Double.parseDouble(r[WAVE]);
				xml.append(element("riga", "giorno", new SimpleDateFormat("dd/MM/yy").format(date.getTime()), "ora", r[HOUR],
						"simbolo", r[SYMBOL], "flag", r[FLAG], "temperatura", Math.round(Double.parseDouble(r[TEMP])) + "°C",
						"temperaturaF", fahrenheit(r[TEMP]) + "°F", "wind", w == 0 ? "n/d" : String.valueOf(knots(w)),
						"windKM", w == 0 ? "n/d" : String.valueOf(w), "wind_rotation", w == 0 ? "" : r[DEGREES],
						"wind_ico", w == 0 ? "" : "ventoDet" + windLevel(w), "sea_ico", "mareDet" + seaLevel(h),
						"altezza_onda", r[WAVE] + " m", "periodo_onda", r[PERIOD] + " s", "umidita", r[HUMIDITY] + "%"));
			}
			xml.append("</previsione>");
		}
		xml.append("<testi>");
		for (Map.Entry<String, String> t : text.entrySet()) {
			String kind = Character.isDigit(t.getKey().charAt(0)) ? "simbolo" : t.getKey().length() == 1 ? "flag" : null;
			if (kind != null) xml.append("<" + kind + " id=\"" + t.getKey() + "\">" + escape(t.getValue()) + "</" + kind + ">");
		}
		return xml.append("</testi>").toString();
	}

	private String webcams(String region) {
		StringBuilder xml = new StringBuilder();
		for (String[] w : webcams) {
			if (w[1].equals(region)) xml.append(element("webcam", "nome", w[2], "url", w[3]));
		}
		return xml.toString();
	}

	/**
	 * Sections, their map groups and maps, in the order of the data, each map served here.
	 */
	private String maps() {
		StringBuilder xml = new StringBuilder();
		String section = null, group = null;
		for (String[] m : maps) {
			if (!m[1].equals(section) || !m[2].equals(group)) {
				if (group != null) xml.append("</mappe>");
				if (!m[1].equals(section)) {
					if (section != null) xml.append("</sezione>");
					xml.append("<sezione titolo=\"").append(escape(m[1])).append("\">");
				}
				xml.append("<mappe titolo=\"").append(escape(m[2])).append("\">");
				section = m[1];
				group = m[2];
			}
			xml.append(element("mappa", "ora", m[3], "url", HOST + "/maps/" + m[4]));
		}
		return section == null ? "" : xml.append("</mappe></sezione>").toString();
	}

	private static int windLevel(int kmh) {
		int[] limits = { 1, 12, 20, 29, 39, 50 };
		int level = 0;
		while (level < limits.length && kmh >= limits[level]) level++;
		return level;
	}

	private static int seaLevel(double metres) {
		double[] limits = { 0.1, 0.5, 1.25, 2.5, 4 };
		int level = 0;
		while (level < limits.length && metres >= limits[level]) level++;
		return level;
	}

	private static long knots(int kmh) {
		return Math.round(kmh / 1.852);
	}

	private static long fahrenheit(String celsius) {
		return Math.round(Double.parseDouble(celsius) * 9 / 5 + 32);
	}

	private static String compass(String degrees) {
		return COMPASS[(int) Math.round(Integer.parseInt(degrees) / 45.0) % 8];
	}

	private static String element(String name, String... attributes) {
		StringBuilder xml = new StringBuilder("<").append(name);
		for (int i = 0; i < attributes.length; i += 2) {
			xml.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
		}
		return xml.append("/>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static InputStream resource(String name) {
		return WeatherServer.class.getClassLoader().getResourceAsStream(name);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
