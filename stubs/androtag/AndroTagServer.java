/*
 * STUB: a small working replacement of the AndroTag server and of the offline-data site, which
 * can't be had here. It is not the real server: it follows ../shared/PROTOCOL.md, keeps in memory
 * the tags and sections posted to it, answers the requests by distance from the point asked,
 * builds the offline files (/misc/fsc.txt, gho.txt, sct.txt) from what it holds, and checks the
 * logins against users.txt. Its data folder may hold users.txt ("username password" a line),
 * tags.txt ("lat lon kind heading" a line), sections.txt (as in sectionrequest) and messages.txt
 * (lines such as "INF text" added to each init answer).
 *
 * Start: java stubs/androtag/AndroTagServer.java [dataFolder [port]]   (stubs/data and 80 by default)
 * The app's host names reach it through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 */
package androtag;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroTagServer {
	private static final double TAG_RADIUS = 7250;		// in meters
	private static final double SECTION_RADIUS = 200000;

	private final HttpServer server;
	private final Map<String, String> users = new HashMap<String, String>();
	// what the server holds, a line each as in its answers, and the messages it adds to each init answer
	public final List<String> messages;
	public final List<String> tags;
	public final List<String> sections;

	private AndroTagServer(File data, int port) throws IOException {
		for (String line : read(new File(data, "users.txt"))) {
			String[] user = line.split("\\s+");
			users.put(user[0], user[1]);
		}
		tags = Collections.synchronizedList(read(new File(data, "tags.txt")));
		sections = Collections.synchronizedList(read(new File(data, "sections.txt")));
		messages = Collections.synchronizedList(read(new File(data, "messages.txt")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static AndroTagServer start(File data, int port) throws IOException {
		return new AndroTagServer(data, port);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(data, port);
		System.out.println("AndroTag stub server on 127.0.0.1:" + port + " with " + data);
	}

	private static List<String> read(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath())) {
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}
		}
		return lines;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		System.out.println(exchange.getRequestHeaders().getFirst("Host") + " " + path + " " + query.get("cmd"));
		String answer;
		int status = 200;
		if (path.equals("/androtag")) {
			answer = answer(query);
		} else if (path.equals("/misc/fsc.txt")) {
			answer = offline(tags, "F", "FC");
		} else if (path.equals("/misc/gho.txt")) {
			answer = offline(tags, "G");
		} else if (path.equals("/misc/sct.txt")) {
			answer = offline(sections);
		} else {
			status = 404;
			answer = "Not found\n";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(Map<String, String> query) {
		String cmd = String.valueOf(query.get("cmd"));
		try {
			switch (cmd) {
			case "init":
				String password = query.getOrDefault("password", "");
				boolean ok = password.isEmpty() || password.equals(users.get(query.get("username")));
				StringBuilder init = new StringBuilder(ok ? "OK\n" : "KO\n");
				for (String message : messages) {
					init.append(message).append('\n');
				}
				return init.toString();
			case "tagrequest":
				return near("TAG\n" + number(query, "lat") + " " + number(query, "lon") + "\n", tags, query, TAG_RADIUS, false);
			case "sectionrequest":
				return near("SECTION\n", sections, query, SECTION_RADIUS, true);
			case "tagpost":
				String kind = query.get("kind");
				if (!"F".equals(kind) && !"M".equals(kind)) {
					throw new IllegalArgumentException("kind F or M expected");
				}
				String tag = number(query, "lat") + " " + number(query, "lon") + " " + kind + " " + (int) number(query, "heading");
				number(query, "speed");
				return post("TAGPOST\n", query, tags, tag);
			case "sectionpost":
				double[] entry = { number(query, "latEntry"), number(query, "lonEntry"), number(query, "headingEntry") };
				double[] exit = { number(query, "latExit"), number(query, "lonExit"), number(query, "headingExit") };
				double speed = number(query, "speed");
				number(query, "kind");
				if (speed <= 0) {
					throw new IllegalArgumentException("speed expected");
				}
				long duration = Math.round(distance(entry[0], entry[1], exit[0], exit[1]) / (speed / 3.6));
				String section = entry[0] + " " + entry[1] + " " + (int) entry[2] + " " + exit[0] + " " + exit[1] + " " + (int) exit[2] + " " + duration;
				return post("SECTIONPOST\n", query, sections, section);
			default:
				return "MSG\nERR Unknown command " + cmd + "\n";
			}
		} catch (IllegalArgumentException e) {
			// missing or wrong value
			String header = cmd.equals("tagpost") ? "TAGPOST\n" : cmd.equals("sectionpost") ? "SECTIONPOST\n" : "MSG\n";
			return header + "ERR " + e.getMessage() + "\n";
		}
	}

	// the lines whose first point lies within the radius of the point asked, then an empty line
	private String near(String header, List<String> lines, Map<String, String> query, double radius, boolean count) {
		double lat = number(query, "lat");
		double lon = number(query, "lon");
		List<String> found = new ArrayList<String>();
		synchronized (lines) {
			for (String line : lines) {
				String[] fields = line.split(" ");
				if (distance(lat, lon, Double.parseDouble(fields[0]), Double.parseDouble(fields[1])) <= radius) {
					found.add(line + "\n");
				}
			}
		}
		return header + (count ? found.size() + "\n" : "") + String.join("", found) + "\n";
	}

	private String post(String header, Map<String, String> query, List<String> lines, String line) {
		String username = query.get("username");
		if (username == null || !users.containsKey(username)) {
			return header + "ERR Unknown user\n";
		}
		if (!users.get(username).equals(query.get("password"))) {
			return header + "ERR Wrong password\n";
		}
		lines.add(line);
		return header + "OK\n";
	}

	// the offline file: the lines held whose kind is one of those given (all when none is given)
	private static String offline(List<String> lines, String... kinds) {
		StringBuilder file = new StringBuilder();
		synchronized (lines) {
			for (String line : lines) {
				String[] fields = line.split(" ");
				if (kinds.length == 0 || List.of(kinds).contains(fields[2])) {
					file.append(line).append('\n');
				}
			}
		}
		return file.toString();
	}

	private static double number(Map<String, String> query, String name) {
		try {
			double value = Double.parseDouble(query.get(name));
			if (Double.isNaN(value)) {
				throw new NumberFormatException();
			}
			return value;
		} catch (NullPointerException | NumberFormatException e) {
			throw new IllegalArgumentException("Missing value " + name);
		}
	}

	// great-circle distance in meters
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
