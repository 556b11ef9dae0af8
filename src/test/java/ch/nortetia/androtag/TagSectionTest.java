/*
 * Follows a section from the kind screen's remove button through SectionSpeedActivity and
 * SectionExitActivity to the server's sectionpost. The server stores the entry, the exit and a
 * duration derived from their distance and the speed. The sectionSpeed helper gives the entry fix
 * at 46.5, 6.6 and returns the speed screen. The exit fix is given only just before the exit
 * button is pressed.
 */
package ch.nortetia.androtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import ch.nortetia.androtagapi.AndroTag;

import com.jalvavel.bobcam.R;

import androtag.AndroTagServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The kind screen, the section speed screen and the section exit screen send the section */
@RunWith(RobolectricTestRunner.class)
public class TagSectionTest {

	private AndroTagServer server;

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		server = Host.server();
	}

	// the driver taps the screen at the entry and chooses the section
	private static SectionSpeedActivity sectionSpeed() {
		MainActivity activity = Host.start("driver", "secret");
		Host.drive(46.4999, 6.6, 72, 0, 10);
		Host.drive(46.5, 6.6, 72, 0, 10);
		Host.waitFor(() -> AndroTag.getInstance(activity).getNetworkStatus() == AndroTag.NETWORK_STATUS_FREE);
		activity.findViewById(R.id.frameLayout1).performClick();
		KindActivity kind = Robolectric.buildActivity(KindActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		kind.findViewById(R.id.kind_remove).performClick();
		assertTrue(kind.isFinishing());
		Host.waitFor(() -> UiPictures.Table.containsKey("cancel"));
		return Robolectric.buildActivity(SectionSpeedActivity.class, shadowOf(kind).getNextStartedActivity()).setup().get();
	}

	@Test
	public void entrySpeedAndExitSendTheSection() {
		SectionSpeedActivity speed = sectionSpeed();
		Button speedButton = (Button) speed.findViewById(R.id.buttonSpeed);
		// The speed starts at 80 km/h; plus 5, then minus 5 twice, gives 75.
		assertEquals("80 km/h", speedButton.getText().toString());
		speed.findViewById(R.id.buttonPlus5).performClick();
		speed.findViewById(R.id.buttonMinus5).performClick();
		speed.findViewById(R.id.buttonMinus5).performClick();
		assertEquals("75 km/h", speedButton.getText().toString());
		speed.findViewById(R.id.ok).performClick();

		Intent exitIntent = shadowOf(speed).getNextStartedActivity();
		assertEquals(75, exitIntent.getIntExtra("speed", 0));
		Activity exit = Robolectric.buildActivity(SectionExitActivity.class, exitIntent).setup().get();
		Host.drive(46.518, 6.6, 72, 0, 10);
		exit.findViewById(R.id.nowButton).performClick();
		assertTrue(exit.isFinishing());
		// The server computes the duration as round(distance / (speed / 3.6)). 0.018 degree of
		// latitude is about 2001.5 m and 75 km/h is 20.83 m/s, giving 96.07, stored as 96.
		Host.waitFor(() -> "The server received the section".equals(ShadowToast.getTextOfLatestToast()));
		// 2 km at 75 km/h
		assertEquals("[46.5 6.6 0 46.518 6.6 0 96]", server.sections.toString());

		// Delivering RESULT_OK for the exit screen's intent makes the speed screen finish too.
		shadowOf(speed).receiveResult(exitIntent, Activity.RESULT_OK, null);
		assertTrue(speed.isFinishing());
	}

	@Test
	public void speedInMphAndCancel() {
		RuntimeEnvironment.getApplication().getSharedPreferences("AndroTag", 0).edit().putBoolean("usingKmh", false).commit();
		SectionSpeedActivity speed = sectionSpeed();
		// With usingKmh false the same start shows as 50 mph, while the intent still carries 80.
		// The speed passed on stays in km/h whichever unit is shown.
		assertEquals("50 mph", ((Button) speed.findViewById(R.id.buttonSpeed)).getText().toString());
		speed.findViewById(R.id.ok).performClick();
		assertEquals(80, shadowOf(speed).getNextStartedActivity().getIntExtra("speed", 0));

		speed.findViewById(R.id.cancel).performClick();
		assertTrue(speed.isFinishing());
	}
}
