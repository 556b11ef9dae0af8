package ch.nortetia.androtagapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

// ServerProxy sends the requests to the AndroTag server (the answers are read by ASyncRequest) and keeps what it answered
public class ServerProxy {
	// Server addresses
	private final String SERVER_URL = "http://server.androtag.example/androtag";
	/**
	 * TIMEOUT is set on both the connect and the read, so a stalled request can wait up to 15 s
	 * for each of them.
	 */
	private final String LAB_SERVER_URL = "http://lab.androtag.example/androtag";
	private final int TIMEOUT = 15000;		// in milliseconds
	
	// Singleton
	private static ServerProxy instance = null;
	
	private AndroTag androTag = null;
	/**
	 * Requests made before a login go to the main server. init chooses the server again at each
	 * login.
	 */
	private String serverUrl = SERVER_URL;
	
	// Credentials of the last accepted login, sent with the posts
	private String username = "";
	/**
	 * These stay empty until a login is accepted, so a post made before that sends empty
	 * credentials.
	 */
	private String password = "";
	
	protected int networkStatus = AndroTag.NETWORK_STATUS_FREE;
	
	// Last answers of the server, with the point they were asked for (far away until the first request)
	protected ArrayList<Tag> tags = null;
	protected double latTags = Double.MAX_VALUE;
	protected double lonTags = Double.MAX_VALUE;
	protected ArrayList<Section> sections = null;
	protected double latSections = Double.MAX_VALUE;
	protected double lonSections = Double.MAX_VALUE;
	protected Section lastSectionSent = null;
	
	// true when the last request was answered from the offline files
	protected boolean lastTagRequestOffline = false;
	protected boolean lastSectionRequestOffline = false;
	
	private ServerProxy(AndroTag androTag) {
		this.androTag = androTag;
	}
	
	/**
	 * The argument is only used on the first call. Later calls return the existing instance
	 * whatever they pass.
	 */
	protected static ServerProxy getInstance(AndroTag androTag) {
		if (instance == null) {
			instance = new ServerProxy(androTag);
		}
		return instance;
	}
	/**
	 * This is null until getInstance(AndroTag) has run once.
	 */
	protected static ServerProxy getInstance() {
		return instance;
	}
	
	/*
	 * Login on the server (synchronous: not on the UI thread); true if the server accepted it
	 */
	public boolean init(String username, String password, String client, String version, String language, String platform, boolean lab) {
		serverUrl = lab ? LAB_SERVER_URL : SERVER_URL;
		boolean accepted = false;
		HttpURLConnection connection = null;
		try {
			connection = open(url("init", "username", username, "password", password, "client", client,
					"version", version, "language", language, "platform", platform));
			// Only a first line of exactly "OK" accepts the login. Case and trailing spaces count.
			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = br.readLine();
			accepted = "OK".equals(line);
			// the lines after the answer are messages for the user (ERR, INF, PUB, KO_VERSION)
			while ((line = br.readLine()) != null) {
				if (line.length() > 0) {
					int space = line.indexOf(' ');
					// The text after the first space goes with the code: "ERR Server in
					// maintenance" gives ("ERR", "Server in maintenance"). A line with no space,
					// such as "KO_VERSION", is passed whole with null text.
					if (space > 0) {
						androTag.fireMsgServer("init", line.substring(0, space), line.substring(space + 1));
					} else {
						androTag.fireMsgServer("init", line, null);
					}
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// A refused login keeps the credentials of the last accepted one for the posts.
		if (accepted) {
			this.username = username;
			this.password = password;
		}
		// Both flags are set on every outcome, so a caller waiting on gettingInit also ends after
		// a failure.
		androTag.initDone = accepted;
		androTag.gettingInit = false;
		return accepted;
	}
	
	/*
	 * Request the tags around a point (from the offline files when there is no connection)
	 */
	public boolean requestTags(double lat, double lon) {
		// The flag is raised for the online and the offline path alike.
		DataBuffer.gettingTags = true;
		lastTagRequestOffline = !hasConnection();
		if (lastTagRequestOffline) {
			latTags = lat;
			lonTags = lon;
		}
		return request("tagrequest", lat, lon, lastTagRequestOffline);
	}
	
	/*
	 * Request the sections around a point (from the offline files when there is no connection)
	 */
	public boolean requestSections(double lat, double lon) {
		DataBuffer.gettingSections = true;
		latSections = lat;
		lonSections = lon;
		lastSectionRequestOffline = !hasConnection();
		return request("sectionrequest", lat, lon, lastSectionRequestOffline);
	}
	
	// Sends the request, or answers it from the offline files when there is no connection
	private boolean request(String call, double lat, double lon, boolean offline) {
		// The offline answer ignores lat and lon and returns every tag and section in the files.
		// It answers both a tag and a section request, whichever one was asked.
		if (offline) {
			loadTags(androTag.client.getApplicationContext());
			// false tells the caller that no network request went out.
			return false;
		}
		networkStatus = AndroTag.NETWORK_STATUS_BUSY;
		new ASyncRequest(call).execute(url(call, "lat", String.valueOf(lat), "lon", String.valueOf(lon)));
		return true;
	}
	
	/*
	 * Post a tag (fixed or mobile) with the credentials of the login; AndroTag never sets confirmed, which the server doesn't take
	 */
	public boolean postTag(Tag tag, boolean confirmed) {
		// Only kind 3 is sent as "M". Every other kind is sent as "F", including the -1 of a tag
		// whose kind was never chosen. confirmed is not sent.
		networkStatus = AndroTag.NETWORK_STATUS_BUSY;
		new ASyncRequest("tagpost").execute(url("tagpost", "username", username, "password", password,
				"lat", String.valueOf(tag.lat), "lon", String.valueOf(tag.lon), "heading", String.valueOf(tag.heading),
				"kind", (tag.kind == 3) ? "M" : "F", "speed", String.valueOf(tag.speed)));
		return true;
	}
	
	/*
	 * Post a section with the credentials of the login
	 */
	public boolean postSection(Section section) {
		lastSectionSent = section;
		networkStatus = AndroTag.NETWORK_STATUS_BUSY;
		// Unlike a tag's kind, the section kind is sent as its number.
		new ASyncRequest("sectionpost").execute(url("sectionpost", "username", username, "password", password,
				"latEntry", String.valueOf(section.entryTag.lat), "lonEntry", String.valueOf(section.entryTag.lon),
				"headingEntry", String.valueOf(section.entryTag.heading), "latExit", String.valueOf(section.exitTag.lat),
				"lonExit", String.valueOf(section.exitTag.lon), "headingExit", String.valueOf(section.exitTag.heading),
				"speed", String.valueOf(section.speed), "kind", String.valueOf(section.kind)));
		return true;
	}
	
	
	// ******************** LOCAL FILE RESOURCES STUFF ********************
	
	/*
	 * Download an offline file and keep it in the private files of the app under the given name
	 */
	public boolean updateLocalTagsFile(Context context, String url, String name) throws IOException {
		// open throws on a refused status before the file is opened, so the old file stays. A
		// failure while copying leaves the file with only what was written so far.
		HttpURLConnection connection = open(url);
		OutputStream out = null;
		try {
			InputStream in = connection.getInputStream();
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			connection.disconnect();
		}
		// The method returns true or throws, never false.
		return true;
	}
	
	/*
	 * Read the offline files into tags and sections and hand them on as the answers to a tag and a section request
	 */
	public void loadTags(Context context) {
		ArrayList<Tag> tagsTemp = new ArrayList<Tag>();
		// readLines never returns null, so a missing file adds nothing. The gho.txt tags come
		// after the fsc.txt ones.
		ArrayList<String> lines = readLines(context, "fsc.txt");
		lines.addAll(readLines(context, "gho.txt"));
		for (String line : lines) {
			StringTokenizer st = new StringTokenizer(line);
			try {
				double lat = Double.parseDouble(st.nextToken());
				double lon = Double.parseDouble(st.nextToken());
				// An unknown letter gives indexOf -1, so kind is 0: "G" gives 0, which becomes
				// ghost 4.
				int kind = Arrays.asList("F", "FC", "M").indexOf(st.nextToken()) + 1;	// F 1, FC 2, M 3, else ghost 4
				// A tag is added only once all four tokens parse. Tokens after the fourth are
				// ignored.
				tagsTemp.add(new Tag(lat, lon, Integer.parseInt(st.nextToken()), (kind == 0) ? 4 : kind, true));
			} catch (NoSuchElementException | NumberFormatException e) {
				// a truncated or malformed line is skipped
			}
		}
		ArrayList<Section> sectionsTemp = new ArrayList<Section>();
		for (String line : readLines(context, "sct.txt")) {
			StringTokenizer st = new StringTokenizer(line);
			try {
				// Arguments are evaluated left to right, so the tokens are read in parameter
				// order: "46.5 6.6 0 46.518 6.6 0 100" gives entry lat, lon and heading, exit lat,
				// lon and heading, then 100.
				sectionsTemp.add(new Section(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Integer.parseInt(st.nextToken()),
						Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Integer.parseInt(st.nextToken()),
						Integer.parseInt(st.nextToken()), Section.KIND_FIXED, -1));
			} catch (NoSuchElementException | NumberFormatException e) {
				// a truncated or malformed line is skipped
			}
		}
		// The fields receive the lists only once both are filled. Missing files give empty lists,
		// never null.
		tags = tagsTemp;
		sections = sectionsTemp;
		// Both answers report true even when the files are missing or empty.
		androTag.fireServerAnswer(true, "tagrequest");
		androTag.fireServerAnswer(true, "sectionrequest");
	}
	
	// Non-empty lines of a private file (none if it was never downloaded)
	private ArrayList<String> readLines(Context context, String name) {
		ArrayList<String> lines = new ArrayList<String>();
		// FileNotFoundException is caught before IOException because it is a subclass of it.
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.openFileInput(name)));
			String line;
			while ((line = br.readLine()) != null) {
				// Blank lines are dropped. Kept lines are not trimmed, since StringTokenizer skips
				// the spaces around the tokens.
				if (line.trim().length() > 0) {
					lines.add(line);
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			// not downloaded yet
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}
	
	
	// ***************** TOOLS *****************
	
	// Request URL: the call and its values, URL-encoded
	private String url(String call, String... namesAndValues) {
		StringBuffer sBuff = new StringBuffer(serverUrl + "?cmd=" + call);
		try {
			// Names and values must come in pairs. An odd count throws
			// ArrayIndexOutOfBoundsException on the last name.
			for (int i=0; i<namesAndValues.length; i+=2) {
				// A null value is sent empty, as in "&username=".
				String value = (namesAndValues[i+1] == null) ? "" : namesAndValues[i+1];
				// Only values are encoded, with spaces as '+': "Road works" becomes "Road+works".
				// Names and the call are sent as they are.
				sBuff.append("&" + namesAndValues[i] + "=" + URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sBuff.toString();
	}
	
	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// getResponseCode sends the request and waits for the headers, so both timeouts must be
		// set before it.
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();	// the callers only get, and close, an accepted connection
			throw new IOException("HTTP " + status + " for " + url);
		}
		return connection;
	}
	
	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) androTag.client.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network (null) counts as offline.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
