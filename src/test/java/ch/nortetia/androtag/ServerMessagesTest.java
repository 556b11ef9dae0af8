/*
 * Checks that messages from AndroTagServer reach the driver as toasts. The first test puts lines
 * in the server's messages list before the start, because the init answer appends each of them.
 * Those lines use ERR, INF and PUB prefixes, plus KO_VERSION. The second test sends requests
 * without coordinates, so the server's number() check answers with an ERR line.
 */
package ch.nortetia.androtag;

import static org.junit.Assert.assertTrue;

import androtag.AndroTagServer;

import ch.nortetia.androtagapi.ASyncRequest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The server's messages show as toasts */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {

	private AndroTagServer server;

	@Before
	public void newApp() throws Exception {
		Host.newApp();
		server = Host.server();
	}

	@Test
	public void errInfPubAndKoVersionShowAsToasts() {
		server.messages.add("ERR Server in maintenance");
		// The literal holds a backslash followed by n, not a line break. The toast shows it as the
		// platform line separator.
		server.messages.add("INF Road works\\non the A1");
		server.messages.add("PUB Drive safely");
		server.messages.add("KO_VERSION");
		Host.start("driver", "secret");
		String nl = System.getProperty("line.separator");
		assertTrue(ShadowToast.showedToast("ERROR" + nl + "Server in maintenance"));
		assertTrue(ShadowToast.showedToast("INFORMATION" + nl + "Road works" + nl + "on the A1"));
		assertTrue(ShadowToast.showedToast("PUBLICITY" + nl + "Drive safely"));
		assertTrue(ShadowToast.showedToast("ERROR" + nl + "A new version of the app is needed: please update it."));
	}

	@Test
	public void anErrorAnswerToATagOrSectionRequestShowsItsMessageAndEndsTheRequest() {
		MainActivity activity = Host.start(null, null);
		List<String> answers = Host.answers(activity);
		// the server answers a request that lacks its position with an error
		new ASyncRequest("tagrequest").execute("http://server.androtag.example/androtag?cmd=tagrequest");
		new ASyncRequest("sectionrequest").execute("http://server.androtag.example/androtag?cmd=sectionrequest&lat=46.5");
		// tagrequest has no lat, so the server fails on lat first. sectionrequest has lat=46.5 but
		// no lon, so it fails on lon. Those give the two different ERR texts below, and both
		// requests still end as true.
		Host.waitFor(() -> answers.size() == 2);
		String nl = System.getProperty("line.separator");
		assertTrue(ShadowToast.showedToast("ERROR" + nl + "Missing value lat"));
		assertTrue(ShadowToast.showedToast("ERROR" + nl + "Missing value lon"));
		assertTrue(answers.contains("true tagrequest") && answers.contains("true sectionrequest"));
	}
}
