/*
 * Drives the tag flow from a tap on the main screen to the server's tagpost command. The driving
 * helper logs in, gives two fixes and waits until the network is free. The tap helper reports
 * which refusal dialog, if any, the tap opened. The kind screen is built by hand, and its buttons
 * post F or M tags that the server keeps in its tags list.
 */
package ch.nortetia.androtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import ch.nortetia.androtagapi.AndroTag;

import com.jalvavel.bobcam.R;

import androtag.AndroTagServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A tap on the screen, the kind screen, the tag sent and the server's answer */
@RunWith(RobolectricTestRunner.class)
public class TagCameraTest {

	private AndroTagServer server;

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		server = Host.server();
	}

	// logged in, driving north at the given speed with the given accuracy, the tag request answered
	private static MainActivity driving(String password, float kmh, float accuracy) {
		MainActivity activity = Host.start("driver", password);
		Host.drive(46.5, 6.6, kmh, 0, 10);
		// The second fix is 0.0001 degree, about 11 m, north of the first and carries the accuracy
		// under test. The wait lets the answer to the tag request end before any tap.
		Host.drive(46.5001, 6.6, kmh, 0, accuracy);
		Host.waitFor(() -> AndroTag.getInstance(activity).getNetworkStatus() == AndroTag.NETWORK_STATUS_FREE);
		return activity;
	}

	// the title of the dialog that the tap opens, if any
	private static String tap(MainActivity activity) {
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.frameLayout1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog stays the same object when the tap opens none, which returns null.
		return dialog == before ? null : shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void tapThenFixedSendsTheTagOfThePosition() {
		MainActivity activity = driving("secret", 72, 10);
		assertEquals(null, tap(activity));
		assertEquals("Position memorised", ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(KindActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(46.5001, intent.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(72, intent.getIntExtra("speed", 0));

		KindActivity kind = Robolectric.buildActivity(KindActivity.class, intent).setup().get();
		kind.findViewById(R.id.kind_fixed).performClick();
		assertTrue(kind.isFinishing());
		Host.waitFor(() -> "The server received the tag".equals(ShadowToast.getTextOfLatestToast()));
		// The server builds the tag as lat, lon, kind and the heading cast to int: 46.5001, 6.6, F
		// and 0 for the northward drive.
		assertEquals("[46.5001 6.6 F 0]", server.tags.toString());
	}

	@Test
	public void aTagThatDoesNotReachTheServerIsNotShownAsReceived() {
		MainActivity activity = driving("secret", 72, 10);
		List<String> answers = Host.answers(activity);
		// With the server down, the failed post shows in the answers list as false tagpost.
		Host.serverDown();
		KindActivity kind = Robolectric.buildActivity(KindActivity.class, new Intent(activity, KindActivity.class)).setup().get();
		kind.findViewById(R.id.kind_fixed).performClick();
		Host.waitFor(() -> !answers.isEmpty());
		assertEquals("[false tagpost]", answers.toString());
		assertFalse(ShadowToast.showedToast("The server received the tag"));
	}

	@Test
	public void mobileCancelAndNoTagWhenTheGpsIsLost() {
		MainActivity activity = driving("secret", 72, 10);
		Intent intent = new Intent(activity, KindActivity.class);
		KindActivity kind = Robolectric.buildActivity(KindActivity.class, intent).setup().get();
		kind.findViewById(R.id.kind_cancel).performClick();
		assertTrue(kind.isFinishing());

		// This intent carries no position, yet the mobile tag sent holds 46.5001, the last fix
		// given.
		kind = Robolectric.buildActivity(KindActivity.class, intent).setup().get();
		kind.findViewById(R.id.kind_mobile).performClick();
		Host.waitFor(() -> server.tags.size() == 1);
		assertEquals("46.5001 6.6 M 0", server.tags.get(0));

		Host.waitFor(() -> AndroTag.getInstance(activity).getNetworkStatus() == AndroTag.NETWORK_STATUS_FREE);
		// After a fix with accuracy 100, the fixed tag gets an error toast and the server still
		// holds only the mobile tag.
		Host.drive(46.5002, 6.6, 72, 0, 100);
		kind = Robolectric.buildActivity(KindActivity.class, intent).setup().get();
		kind.findViewById(R.id.kind_fixed).performClick();
		assertEquals("Problem while sending the tag", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.tags.size());
	}

	@Test
	public void tapIsRefusedUnregisteredTooSlowWeakGpsOrWithoutNetwork() throws Exception {
		MainActivity activity = Host.start(null, null);
		assertEquals("You need to register", tap(activity));

		Host.newApp();
		// Each refusal starts from a new app. 15 km/h gives Too slow and accuracy 50 gives Weak
		// GPS accuracy, whereas 72 km/h with accuracy 10 passes elsewhere.
		assertEquals("Too slow", tap(driving("secret", 15, 10)));

		Host.newApp();
		assertEquals("Weak GPS accuracy", tap(driving("secret", 72, 50)));

		Host.newApp();
		activity = driving("secret", 72, 10);
		Host.disconnect();
		assertEquals("No network", tap(activity));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
