/*
 * Drives the app past tags and sections held by the stub server and checks what the radar view
 * SpeedCamsView keeps. It covers when a camera is marked buzzed, how tags further ahead are asked
 * for again, and that a truncated server line fails the request. It also checks that the offline
 * files are read when there is no network, and that a camera at a section entry gives way to the
 * section. Each test waits on the answers to the request made by the second drive.
 */
package ch.nortetia.androtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ch.nortetia.androtagapi.AndroTag;
import ch.nortetia.androtagapi.SpeedCamsView;
import ch.nortetia.androtagapi.Tag;

import com.jalvavel.bobcam.R;

import androtag.AndroTagServer;

import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The radar shows the tags near the position and the alarm sounds before a camera */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {

	private AndroTagServer server;

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		server = Host.server();
		// Gives the siren resource a length of 1000 ms with no preparation delay, so the shadowed
		// MediaPlayer can play it when the alarm sounds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.jalvavel.bobcam/" + R.raw.siren1), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	// the host draws the radar
	private static void draw(View view) {
		// Drawing onto an off-screen 320 by 320 bitmap runs the view's drawing, and the buzzed
		// checks below depend on it.
		view.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void camerasAheadAreShownAndTheAlarmSoundsWhenOneIsCloserThanTheDelay() {
		server.tags.add("46.5040 6.6 F 0");		// 445 m ahead, in the same direction
		server.tags.add("46.4990 6.6 M 180");	// behind
		MainActivity activity = Host.start("driver", "secret");
		AndroTag controller = AndroTag.getInstance(activity);
		SpeedCamsView radar = (SpeedCamsView) activity.findViewById(R.id.myScan1);
		Host.drive(46.5, 6.6, 72, 0, 10);
		Host.drive(46.5001, 6.6, 72, 0, 10);
		Host.waitFor(() -> controller.getTags() != null);
		Host.drive(46.5002, 6.6, 72, 0, 10);
		assertEquals(View.VISIBLE, radar.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main).getVisibility());
		assertEquals(2, controller.getSpeedCamsViewTags().size());

		// 423 m at 20 m/s: 21 s, more than the 15 s set
		draw(radar);
		Tag camera = controller.getSpeedCamsViewTags().get(0);
		assertEquals(1, camera.kind);
		assertTrue(camera.displayOnTheWholeSpeedCamsView && !camera.buzzed);
		// At 46.5015 the camera at 46.5040 is about 278 m ahead, or 13.9 s at 20 m/s. That is
		// under the 15 s delay, so the next draw marks it buzzed.
		Host.drive(46.5015, 6.6, 72, 0, 10);
		draw(radar);
		assertTrue(camera.buzzed);
		// The other of the two tags is the mobile camera behind, and it never sounds.
		assertTrue(!controller.getSpeedCamsViewTags().get(1).buzzed);
	}

	@Test
	public void drivingOnTheTagsAheadAreAskedAgain() {
		server.tags.add("46.57 6.6 F 0");		// 7.8 km ahead, out of the first request's 7.25 km
		MainActivity activity = Host.start("driver", "secret");
		AndroTag controller = AndroTag.getInstance(activity);
		Host.drive(46.5, 6.6, 72, 0, 10);
		Host.drive(46.5001, 6.6, 72, 0, 10);
		// The request from near 46.5 does not reach the camera at 46.57. At 46.56 the camera is
		// about 1.1 km ahead and is brought in by the new request.
		assertEquals(0, controller.getTags().size());
		Host.drive(46.56, 6.6, 72, 0, 10);
		assertEquals(1, controller.getTags().size());
		Host.drive(46.5675, 6.6, 72, 0, 10);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myScan1).getVisibility());
	}

	@Test
	public void aTruncatedAnswerIsAFailedRequestThatIsAskedAgain() {
		server.tags.add("46.5030 6.6 F");		// its heading lost
		MainActivity activity = Host.start("driver", "secret");
		List<String> answers = Host.answers(activity);
		Host.drive(46.5, 6.6, 72, 0, 10);
		Host.drive(46.5001, 6.6, 72, 0, 10);
		// The line without a heading makes the listeners hear a failed tag request and no
		// successful one. Once the server line is complete, the request of the next position
		// brings the tag.
		assertEquals("false tagrequest", answers.get(0));
		assertFalse(answers.contains("true tagrequest"));
		server.tags.set(0, "46.5030 6.6 F 0");
		Host.drive(46.5002, 6.6, 72, 0, 10);
		assertEquals(1, AndroTag.getInstance(activity).getTags().size());
	}

	@Test
	public void withoutNetworkTheOfflineFilesAreShown() throws Exception {
		// With no active network the requests are answered from the private files fsc.txt, gho.txt
		// and sct.txt. fsc.txt is written after start and before the first drive.
		Host.disconnect();
		MainActivity activity = Host.start(null, null);
		OutputStream out = activity.openFileOutput("fsc.txt", 0);
		out.write("46.5030 6.6 FC 0\n".getBytes());
		out.close();
		Host.drive(46.5, 6.6, 72, 0, 10);
		Host.drive(46.5001, 6.6, 72, 0, 10);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myScan1).getVisibility());
		// In the offline files FC is the second code, so the kind read from it is 2.
		assertEquals(2, AndroTag.getInstance(activity).getSpeedCamsViewTags().get(0).kind);
	}

	@Test
	public void aCameraOnASectionEntryGivesWayToTheSection() {
		server.tags.add("46.5030 6.6 F 10");
		// The section entry lies about 11 m north of the camera. Only one tag remains on the
		// radar, and its kind 6 is the section entry.
		server.sections.add("46.5031 6.6 0 46.52 6.6 0 100");
		MainActivity activity = Host.start("driver", "secret");
		Host.drive(46.5, 6.6, 72, 0, 10);
		Host.drive(46.5001, 6.6, 72, 0, 10);
		AndroTag controller = AndroTag.getInstance(activity);
		Host.waitFor(() -> controller.getTags() != null && controller.getSections() != null);
		Host.drive(46.5002, 6.6, 72, 0, 10);
		assertEquals(1, controller.getSpeedCamsViewTags().size());
		assertEquals(6, controller.getSpeedCamsViewTags().get(0).kind);
	}
}
