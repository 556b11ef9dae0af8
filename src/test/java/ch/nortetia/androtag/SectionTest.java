package ch.nortetia.androtag;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import ch.nortetia.androtagapi.AndroTag;

import com.jalvavel.bobcam.R;

import androtag.AndroTagServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inside a section, the distance to its exit and the speed to keep */
@RunWith(RobolectricTestRunner.class)
public class SectionTest {

	private AndroTagServer server;

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		server = Host.server();
	}

	@Test
	public void insideASectionTheDistanceToItsExitAndTheSpeedToKeepAreShown() {
		server.sections.add("46.5 6.6 0 46.518 6.6 0 100");	// 2 km north in 100 s: 72 km/h, shown as 70
		MainActivity activity = Host.start("driver", "secret");
		AndroTag controller = AndroTag.getInstance(activity);
		View sectionInfo = activity.findViewById(R.id.sectionInfo);
		TextView speed = (TextView) activity.findViewById(R.id.speedSectionText);
		// Starting 0.001 degrees, about 111 m, south of the entry, outside the section.
		Host.drive(46.499, 6.6, 72, 0, 10);
		Host.drive(46.4991, 6.6, 72, 0, 10);
		Host.waitFor(() -> controller.getSections() != null);
		Host.drive(46.4992, 6.6, 72, 0, 10);
		assertEquals(View.GONE, sectionInfo.getVisibility());

		Host.drive(46.5, 6.6, 72, 0, 10);
		assertEquals(View.VISIBLE, sectionInfo.getVisibility());
		// 0.018 degrees of latitude is about 2.0 km.
		assertEquals("2.0 km", ((TextView) activity.findViewById(R.id.distanceSectionText)).getText().toString());
		assertEquals("70 km/h", speed.getText().toString());
		assertEquals(Color.GREEN, speed.getCurrentTextColor());

		// half-way at once: the speed to keep to reach the exit on time is lower
		Host.drive(46.509, 6.6, 72, 0, 10);
		// The jump takes almost no time: 1 km left with about 100 s to go is 36 km/h, and driving
		// at 72 turns the speed red.
		assertEquals("1.0 km", ((TextView) activity.findViewById(R.id.distanceSectionText)).getText().toString());
		assertEquals("36 km/h", speed.getText().toString());
		assertEquals(Color.RED, speed.getCurrentTextColor());

		// at the exit the section ends
		Host.drive(46.518, 6.6, 72, 0, 10);
		// This position is on the exit's latitude.
		assertEquals(View.GONE, sectionInfo.getVisibility());
	}
}
