/*
 * Covers the app's start: the login toast or error dialog, the wake lock, the registration
 * reminder, the GPS-off dialog, and the back and volume keys. Each test begins with Host.newApp()
 * and Host.server(). Tests that call Host.disconnect() check the behaviour with no network. Tests
 * that need another start part-way call Host.newApp() again.
 */
package ch.nortetia.androtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvavel.bobcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The start (main screen, wake lock, login, GPS dialog, keys) */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		Host.server();
	}

	@Test
	public void startShowsTheMainScreenAndLogsInWithTheStoredCredentials() {
		MainActivity activity = Host.start("driver", "secret");
		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		assertTrue(SettingsActivity.loginSucessfull);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
		// No fix has been given yet, and both the GPS and data indicators are red.
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.txtGPS)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.txtData)).getCurrentTextColor());
	}

	@Test
	public void theScreenIsKeptAwakeOnlyWhileTheAppIsInFront() {
		Host.disconnect();
		// The activity is built directly rather than through Host.start, so the controller can
		// drive pause, stop, restart and resume. The wake lock must be released on stop and taken
		// again on resume.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		app.pause().stop();
		assertFalse(wakeLock.isHeld());
		app.restart().resume();
		assertTrue(wakeLock.isHeld());
	}

	@Test
	public void anonymousStartAndRefusedLogin() throws Exception {
		Host.start(null, null);
		assertEquals("Logged in anonymously", ShadowToast.getTextOfLatestToast());
		assertFalse(SettingsActivity.loginSucessfull);

		Host.newApp();
		// A wrong password makes init answer KO. The app shows that in a Connection error dialog
		// and leaves initSucessfull false.
		Host.start("driver", "wrong");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Connection error", shadowOf(dialog).getTitle());
		assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().startsWith("The login to the server failed"));
		assertFalse(SettingsActivity.initSucessfull);
	}

	@Test
	public void noLoginWithoutNetwork() {
		Host.disconnect();
		MainActivity activity = Host.start("driver", "secret");
		// Without network no login dialog opens and the AndroTag instance never completes its
		// init.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(ch.nortetia.androtagapi.AndroTag.getInstance(activity).initDone);
	}

	@Test
	public void unregisteredUsersAreRemindedToRegisterAfterFiveLaunches() throws Exception {
		Host.disconnect();
		MainActivity activity = null;
		// The test relies on launchCount outliving each Host.newApp(). It reaches 5 after the
		// fifth launch, still with no reminder.
		for (int launch = 1; launch <= 5; launch++) {
			Host.newApp();
			activity = Host.start(null, null);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, activity.getSharedPreferences("AndroTag", 0).getInt("launchCount", 0));
		// then one launch in five on average
		for (int launch = 6; launch < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; launch++) {
			Host.newApp();
			activity = Host.start(null, null);
		}
		// The loop above stops at the first reminder or after launch 99. At one chance in five per
		// launch, missing all 94 draws has a probability of 0.8^94, about 1e-9.
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Register for free", shadowOf(reminder).getTitle());
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("http://www.camtagger.example/fr/smsregistration/register.php", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void gpsOffAsksToEnableIt() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is off before the start, so the app asks to enable it. The positive
		// button opens the location source settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = Host.start("driver", "secret");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The GPS is off. Do you want to enable it?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void backKeyAsksToQuitAndVolumeKeysSetTheVolume() {
		MainActivity activity = Host.start("driver", "secret");
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 5 first, so a single volume-up step can be checked as 6.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The back key returns true and opens a quit confirmation.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Do you want to quit bobcam?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
