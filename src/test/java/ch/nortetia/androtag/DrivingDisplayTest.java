/*
 * Checks what the main screen shows as Host feeds it GPS positions: the speed text in km/h or mph,
 * the GPS text colour, which follows the accuracy given, and the data text colour once the stub
 * server has answered a tag request. Each test starts from a reset app and an emptied stub server.
 */
package ch.nortetia.androtag;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.TextView;

import ch.nortetia.androtagapi.AndroTag;

import com.jalvavel.bobcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The speed, the GPS colour from the accuracy, the data colour from the server answers */
@RunWith(RobolectricTestRunner.class)
public class DrivingDisplayTest {

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		Host.server();
	}

	@Test
	public void eachLocationUpdatesTheSpeedAndTheGpsAndDataColours() {
		MainActivity activity = Host.start("driver", "secret");
		TextView speed = (TextView) activity.findViewById(R.id.txtSpeed);
		TextView gps = (TextView) activity.findViewById(R.id.txtGPS);
		TextView data = (TextView) activity.findViewById(R.id.txtData);

		// Host turns 72 km/h into 20 m/s for the Location. Only the accuracy changes between the
		// GPS checks: 10 m gives green, 50 m orange and 100 m red, and at 100 m the speed text is
		// a blank space.
		Host.drive(46.5, 6.6, 72, 0, 10);
		assertEquals("72 km/h", speed.getText().toString());
		assertEquals("green", Host.colour(gps.getCurrentTextColor()));

		// the tag request that the next position makes is answered
		Host.drive(46.5001, 6.6, 72, 0, 10);
		Host.waitFor(() -> AndroTag.getInstance(activity).getTags() != null);
		assertEquals(Color.GREEN, data.getCurrentTextColor());

		Host.drive(46.5002, 6.6, 54, 0, 50);
		assertEquals("54 km/h", speed.getText().toString());
		assertEquals("orange", Host.colour(gps.getCurrentTextColor()));

		Host.drive(46.5003, 6.6, 54, 0, 100);
		assertEquals(" ", speed.getText().toString());
		assertEquals("red", Host.colour(gps.getCurrentTextColor()));
	}

	@Test
	public void speedInMphWhenSet() {
		// The preference is committed before start. 81 km/h is about 50.3 mph, shown as 50.
		RuntimeEnvironment.getApplication().getSharedPreferences("AndroTag", 0).edit().putBoolean("usingKmh", false).commit();
		MainActivity activity = Host.start("driver", "secret");
		Host.drive(46.5, 6.6, 81, 0, 10);
		assertEquals("50 mph", ((TextView) activity.findViewById(R.id.txtSpeed)).getText().toString());
	}
}
