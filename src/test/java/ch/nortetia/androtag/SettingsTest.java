/*
 * Exercises the settings screen opened from the main screen's menu: login through the server's
 * init command, the download of the offline files, the stored alarm delay and speed unit, and the
 * buttons that open other screens. SettingsActivity is built by hand from the intent the menu
 * click started. The main activity stays alive to receive results and to give the AndroTag
 * instance. The answers come back asynchronously, so tests wait on visible effects, such as a
 * closed dialog or a toast.
 */
package ch.nortetia.androtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.nortetia.androtagapi.AndroTag;
import ch.nortetia.androtagapi.SpeedCamsView;

import com.jalvavel.bobcam.R;

import androtag.AndroTagServer;

import java.nio.file.Files;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings (login, register, instructions, offline tags, rate, share, alarm delay, speed unit) */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private AndroTagServer server;
	private MainActivity main;
	private Intent settingsIntent;
	private SettingsActivity settings;

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		server = Host.server();
		main = Host.start(null, null);
		// opened from the menu of the main screen
		shadowOf(main).clickMenuItem(R.id.settings);
		settingsIntent = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
	}

	/**
	 * Types the credentials, clicks login and returns the result text. The progress dialog is
	 * taken right after the click, before waiting, so the wait watches the dialog of this login
	 * and not a later one.
	 */
	private String login(String username, String password) {
		((EditText) settings.findViewById(R.id.ediUser)).setText(username);
		((EditText) settings.findViewById(R.id.ediPass)).setText(password);
		settings.findViewById(R.id.btnLogin).performClick();
		// the click opens the progress dialog, the answer of this login closes it
		Dialog progress = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !progress.isShowing());
		return ((TextView) settings.findViewById(R.id.txtSucceed)).getText().toString();
	}

	@Test
	public void loginStoresTheCredentialsAsksForTagsAndSectionsAndShowsTheInstructions() throws Exception {
		// A position is given first, since the server answers tag and section requests only when
		// lat and lon are present. With password wrong, init answers KO.
		Host.drive(46.5, 6.6, 72, 0, 10);
		assertEquals("Identification problem: check your username and your password.\n", login("driver", "wrong"));
		assertFalse(SettingsActivity.initSucessfull);

		assertEquals("Login successful\n", login("driver", "secret"));
		SharedPreferences prefs = settings.getSharedPreferences("AndroTag", 0);
		assertEquals("driver", prefs.getString("username", null));
		assertEquals("secret", prefs.getString("password", null));
		AndroTag controller = AndroTag.getInstance(main);
		Host.waitFor(() -> controller.getTags() != null && controller.getSections() != null);

		// Robolectric does not launch started activities, so the instructions intent is taken from
		// the application's shadow and built by hand.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity information = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
		assertEquals("Instructions", ((TextView) information.findViewById(R.id.txtTitle)).getText().toString());
		assertTrue(((TextView) information.findViewById(R.id.txtTexte)).getText().toString().startsWith("bobcam warns you"));
	}

	@Test
	public void updateDownloadsTheOfflineTagsAndShowsTheDate() throws Exception {
		// fsc.txt gets only F or FC lines and gho.txt only G lines, so the M tag lands in neither
		// file and two tags are loaded below. The section's last field, 100, fits about 2001 m at
		// 20 m/s, that is 72 km/h.
		server.tags.add("46.5 6.6 F 0");
		server.tags.add("46.6 6.6 G 90");
		server.tags.add("46.7 6.6 M 180");
		server.sections.add("46.5 6.6 0 46.518 6.6 0 100");
		settings.findViewById(R.id.btnUpdate).performClick();
		Host.waitFor(() -> "Offline tags updated".equals(ShadowToast.getTextOfLatestToast()));
		// Only the start is checked, since the rest depends on when the test runs.
		assertTrue(((TextView) settings.findViewById(R.id.dateTextView)).getText().toString().startsWith("Last update: 20"));
		File files = main.getFilesDir();
		assertEquals("46.5 6.6 F 0\n", new String(Files.readAllBytes(new File(files, "fsc.txt").toPath())));
		assertEquals("46.6 6.6 G 90\n", new String(Files.readAllBytes(new File(files, "gho.txt").toPath())));
		assertEquals("46.5 6.6 0 46.518 6.6 0 100\n", new String(Files.readAllBytes(new File(files, "sct.txt").toPath())));
		assertEquals(2, AndroTag.getInstance(main).getTags().size());
		assertEquals(1, AndroTag.getInstance(main).getSections().size());

		// Without network the click answers at once, so the toast is read without waiting.
		Host.disconnect();
		settings.findViewById(R.id.btnUpdate).performClick();
		assertEquals("No network", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmDelayAndSpeedUnitAreStored() {
		((Spinner) settings.findViewById(R.id.spinTimer)).setSelection(1);
		((Spinner) settings.findViewById(R.id.spinDistanceUnit)).setSelection(1);
		// The preferences are read after Host.idle(). Selection 1 of each spinner stores 3 seconds
		// and turns km/h off.
		Host.idle();
		SharedPreferences prefs = settings.getSharedPreferences("AndroTag", 0);
		assertEquals(3, prefs.getInt("SecondsToBuzz", 0));
		assertFalse(prefs.getBoolean("usingKmh", true));
		settings.finish();
		// The result with request code 10 reaches the main activity, after which
		// SpeedCamsView.timeBeforeBuzz holds the stored 3 seconds.
		shadowOf(main).receiveResult(settingsIntent, 10, null);
		assertEquals(3, SpeedCamsView.timeBeforeBuzz);
	}

	@Test
	public void registerInstructionsRateAndShareOpenTheirScreens() {
		// Each click starts one intent, read in order from the settings shadow. The share intent
		// is wrapped in another, whose EXTRA_INTENT holds the text.
		settings.findViewById(R.id.btnRegister).performClick();
		assertEquals("http://www.speedtags.example/fr/smsregistration/register.php", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.btnInstr).performClick();
		assertEquals("Instructions", shadowOf(settings).getNextStartedActivity().getStringExtra("title"));
		settings.findViewById(R.id.btnRate).performClick();
		assertEquals("market://details?id=com.jalvavel.bobcam", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.btnShare).performClick();
		Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.jalvavel.bobcam"));
	}
}
