/*
 * Tests ProviderContentDownloader against a local HTTP server. A 302 answer is followed to an XML
 * page that echoes the User-Agent header, and a missing page or a malformed URL yields null.
 */
package cz.dorvezo.util;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import cz.dorvezo.ali.Xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ProviderContentDownloaderTest
{
	private HttpServer mServer;
	private String mBase;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port on loopback.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/moved", exchange -> {
			// The handler reads mBase when a request arrives, so the value set after start is
			// used.
			exchange.getResponseHeaders().add("Location", mBase + "/provider.xml");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		mServer.createContext("/provider.xml", exchange -> {
			// The User-Agent is echoed into an attribute, so the test can check that the header
			// was sent on the request after the redirect.
			byte[] body = ("<provider agent=\"" + exchange.getRequestHeaders().getFirst("User-Agent") + "\"><name>Demo</name></provider>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		mServer.stop(0);
	}

	@Test
	public void followsARedirectToTheXmlAndAnswersNullForAMissingPage()
	{
		Xml xml = new ProviderContentDownloader(mBase + "/moved", "Softphone/1").downloadXml();
		assertEquals("Softphone/1", xml.getAttribute("agent"));
		assertEquals("Demo", xml.getChildValue("name"));

		// No context serves "/missing", so the server answers 404 and downloadXml returns null.
		assertNull(new ProviderContentDownloader(mBase + "/missing", "Softphone/1").downloadXml());
		assertNull(new ProviderContentDownloader("not a url", "Softphone/1").downloadXml());
	}
}
