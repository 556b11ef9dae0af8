/*
 * Checks that the options menu of the main screen has a Settings item, and that choosing Help
 * opens a screen with the help title and text. Null credentials are stored, so the app starts
 * without a saved login.
 */
package ch.nortetia.androtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.TextView;

import com.jalvavel.bobcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The menu opens the help (and the settings, see SettingsTest) */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		Host.server();
	}

	@Test
	public void menuOpensTheHelp() {
		MainActivity main = Host.start(null, null);
		Menu menu = shadowOf(main).getOptionsMenu();
		assertEquals("Settings", menu.findItem(R.id.settings).getTitle().toString());
		assertTrue(shadowOf(main).clickMenuItem(R.id.help));
		// Robolectric only records the intent that the menu click started, so the help activity is
		// built from that intent here.
		Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Help", ((TextView) help.findViewById(R.id.txtTitle)).getText().toString());
		assertTrue(((TextView) help.findViewById(R.id.txtTexte)).getText().toString().startsWith("The main screen shows your speed"));
	}
}
