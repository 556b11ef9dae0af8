package ch.nortetia.androtag;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androtag.AndroTagServer;

import ch.nortetia.androtagapi.AndroTag;
import ch.nortetia.androtagapi.AndroTagListener;
import ch.nortetia.androtagapi.SpeedCamsView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host side of the tests and of the start: a new start of the app, the stub server and the GPS of the device
 */
public class Host {

	private static AndroTagServer server;

	/** The stub server (started once, on the port 80 that stubs/hosts gives the app's host names), emptied; its one user is driver/secret */
	public static AndroTagServer server() throws IOException {
		// The server is started once per run and later calls only empty its lists. serverDown
		// forces a new start.
		if (server == null) {
			File data = Files.createTempDirectory("androtag").toFile();
			Files.write(new File(data, "users.txt").toPath(), "driver secret\n".getBytes());
			// Port 80, because the app's server URLs give no port.
			server = AndroTagServer.start(data, 80);
		}
		server.tags.clear();
		server.sections.clear();
		server.messages.clear();
		return server;
	}

	/** The stub server goes down (the next server() starts it again) */
	public static void serverDown() {
		server.stop();
		server = null;
	}

	/** What the app's listeners hear of the ends of the requests, such as "true tagrequest" or "false tagpost" */
	public static List<String> answers(MainActivity activity) {
		List<String> answers = new ArrayList<String>();
		AndroTag.getInstance(activity).addAndroTagListener(new AndroTagListener() {
			public void positionChanged() { }
			public void statusChanged() { }
			public void msgServer(String lastCall, String server_answerCode, String err) { }
			public void sectionUpdated(String speed, int timer) { }
			public void serverAnswer(boolean ok, String lastCall) {
				answers.add(ok + " " + lastCall);
			}
		});
		return answers;
	}

	/** A new start of the app: its singletons forget the test before */
	public static void newApp() throws Exception {
		// These names must match the classes and their fields. A rename fails here with an
		// exception instead of leaving state behind.
		for (String name : new String[] { "AndroTag", "ServerProxy", "HeartBeat", "DataBuffer", "SpeedCamsView" }) {
			setStatic("ch.nortetia.androtagapi." + name, "instance", null);
		}
		setStatic("ch.nortetia.androtagapi.DataBuffer", "gettingTags", false);
		setStatic("ch.nortetia.androtagapi.DataBuffer", "gettingSections", false);
		// Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not a negative
		// number.
		setStatic("ch.nortetia.androtagapi.HeartBeat", "lastTagUpdateTimeMillis", Double.MIN_VALUE);
		UiPictures.Table.clear();
		SettingsActivity.initSucessfull = false;
		SettingsActivity.loginSucessfull = false;
	}

	private static void setStatic(String className, String field, Object value) throws Exception {
		staticField(className, field).set(null, value);
	}

	private static Field staticField(String className, String field) throws ReflectiveOperationException {
		Field f = Class.forName(className).getDeclaredField(field);
		// Needed because fields such as ServerProxy.instance are private.
		f.setAccessible(true);
		return f;
	}

	/** The user starts the app with these stored credentials (null: none); the login finishes */
	public static MainActivity start(String username, String password) {
		// A null value removes the key, so start(null, null) clears any stored credentials.
		RuntimeEnvironment.getApplication().getSharedPreferences("AndroTag", 0).edit()
			.putString("username", username).putString("password", password).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This also ends after a refused login, since init clears gettingInit on every outcome.
		waitFor(() -> !AndroTag.getInstance(activity).gettingInit);
		return activity;
	}

	/** The device reads a position: speed in km/h, bearing in degrees, accuracy in meters */
	public static void drive(double lat, double lon, float kmh, float bearing, float accuracy) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Location speed is in m/s: 72 km/h gives 20 m/s.
		location.setSpeed(kmh / 3.6f);
		location.setBearing(bearing);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		ShadowGpsLocationManager gps = Shadow.extract(lm);
		gps.simulateLocation(location);
		// The location is handled on the main looper before the satellite status event arrives.
		idle();
		gps.simulateGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		// the tag and section requests that the position made are answered
		waitFor(() -> !(Boolean) getStatic("gettingTags") && !(Boolean) getStatic("gettingSections"));
	}

	private static Object getStatic(String field) {
		try {
			return staticField("ch.nortetia.androtagapi.DataBuffer", field).get(null);
		} catch (ReflectiveOperationException e) {
			// A renamed field fails the test instead of reading as false.
			throw new AssertionError(e);
		}
	}

	/** The device loses its network */
	public static void disconnect() {
		ShadowConnectivityManager cm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.clearAllNetworks();
		// ServerProxy.hasConnection then sees no active network and answers from the offline
		// files.
		cm.setActiveNetworkInfo(null);
	}

	/** Lets the UI thread and the background work run until the condition holds (10 s at most) */
	public static void waitFor(BooleanSupplier condition) {
		// 10 s is less than the app's 15 s timeout, so a request left hanging fails this wait
		// first.
		long end = System.currentTimeMillis() + 10000;
		// The looper runs at least once, even if the condition already holds.
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** red, orange or green */
	public static String colour(int color) {
		// Any other colour is returned as hex, e.g. "#ff0000ff", so a failed assertion shows it.
		return color == Color.GREEN ? "green" : color == Color.RED ? "red" : color == Color.rgb(255, 165, 0) ? "orange" : "#" + Integer.toHexString(color);
	}
}
