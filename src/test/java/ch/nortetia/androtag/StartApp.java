package ch.nortetia.androtag;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.jalvavel.bobcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app on its host, Robolectric (not a test: run it with mvn test -Dtest=StartApp, the stub
 * server started as the README says). It logs in with -Dbobcam.username and -Dbobcam.password when given,
 * and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Runs as a JUnit test only so that Robolectric supplies the Android host. It asserts nothing
	 * and only prints.
	 */
	@Test
	public void start() throws Exception {
		Host.newApp();
		// An unset property gives null, so without them the app logs in anonymously, as in
		// StartTest.
		MainActivity activity = Host.start(System.getProperty("bobcam.username"), System.getProperty("bobcam.password"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView txtGPS = (TextView) activity.findViewById(R.id.txtGPS);
		TextView txtData = (TextView) activity.findViewById(R.id.txtData);
		System.out.println("==== bobcam main screen ====");
		System.out.println("speed: " + ((TextView) activity.findViewById(R.id.txtSpeed)).getText());
		System.out.println(txtGPS.getText() + ": " + Host.colour(txtGPS.getCurrentTextColor()));
		System.out.println(txtData.getText() + ": " + Host.colour(txtData.getCurrentTextColor()));
		System.out.println("logo shown: " + (activity.findViewById(R.id.main).getVisibility() == View.VISIBLE));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// The latest dialog may already be dismissed, so only one that is still showing is
		// printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.text)).getText());
		}
	}
}
