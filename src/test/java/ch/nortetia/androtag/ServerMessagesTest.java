package ch.nortetia.androtag;

import static org.junit.Assert.assertTrue;

import androtag.AndroTagServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the server's messages show as toasts */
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
}
