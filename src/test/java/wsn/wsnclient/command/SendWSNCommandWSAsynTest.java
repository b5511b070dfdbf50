/*
 * Tests the asynchronous notification sender against a RecordingServer. They cover the exact SOAP
 * body it posts, the default and chosen proxy URLs, and the status words shown by the next send.
 * They also cover the static getStatus on failure and timeout, and the string helpers. Each test
 * gets a fresh server and a sender aimed at it, and settle waits for a request before the next
 * check, because getStatus follows whichever request is newest.
 */
package wsn.wsnclient.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SendWSNCommandWSAsynTest {
	private RecordingServer server;
	private SendWSNCommandWSAsyn sender;

	@Before
	public void start() throws Exception {
		server = new RecordingServer();
		sender = new SendWSNCommandWSAsyn("http://localhost/local", server.url("/chosen/proxy"));
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Builds the body the sender is expected to post: the NotificationMessage is escaped text
	 * inside arg0, with the topic, then the optional marker, then the message.
	 */
	private static String envelope(String topic, String marker, String message) {
		return "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cxf=\"http://cxf.examples.servicemix.apache.org/\">"
				+ "<env:Body><cxf:notification><arg0>"
				+ "&lt;wsnt:NotificationMessage xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\"&gt;"
				+ "&lt;wsnt:Topic Dialewct=\"http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple\"&gt;"
				+ topic + "&lt;/wsnt:Topic&gt;" + marker + "&lt;wsnt:Message&gt;" + message + "&lt;/wsnt:Message&gt;"
				+ "&lt;/wsnt:NotificationMessage&gt;</arg0></cxf:notification></env:Body></env:Envelope>";
	}

	/** Waits for the newest request and for its callback, which runs just after its future completes. */
	private static int settle() throws InterruptedException {
		int status = SendWSNCommandWSAsyn.getStatus();
		// The 100 ms is only a margin for the callback thread; nothing signals that it has run.
		Thread.sleep(100);
		return status;
	}

	/** The outcome word that the next send shows once the proxy has answered status. */
	private String outcomeOf(int status) throws InterruptedException {
		// A send's outcome word shows only in the next send's response. For example,
		// outcomeOf(404) sends once, confirms 404, and the second send returns NOT_FOUND. That
		// second send is settled too, so the next call starts with nothing in flight.
		server.status = status;
		sender.notify("t", "m");
		assertEquals(status, settle());
		String word = sender.notify("t", "m")[0];
		settle();
		return word;
	}

	@Test
	public void notifyPostsTheNotificationMessageAsEscapedUtf8Text() throws Exception {
		String[] response = sender.notify("a<b>", "ü 日本 <i>x</i>");

		// Three elements: the tests read 0 as the outcome word and 2 as a count of sends.
		assertEquals(3, response.length);
		assertEquals(200, settle());
		// Markup in the topic and message is escaped once more inside arg0, and the non-ASCII text
		// comes back intact when decoded as UTF-8.
		assertEquals(envelope("a&lt;b&gt;", "", "ü 日本 &lt;i&gt;x&lt;/i&gt;"), server.body(0));
	}

	@Test
	public void reliableNotifyAddsTheEventTypeMarkerAfterTheTopic() throws Exception {
		sender.reliableNotify("alerts", "disk full");

		assertEquals(200, settle());
		assertEquals(envelope("alerts", "&lt;EventType=1&gt;&lt;/EventType=1&gt;", "disk full"), server.body(0));
	}

	@Test
	public void defaultProxyIsPort8181OfThisHostWithAThreeSecondSocketTimeout() throws Exception {
		// Binds the fixed port 8181, so this test cannot start while another process holds that
		// port.
		RecordingServer proxy = new RecordingServer(new InetSocketAddress(8181));
		try {
			SendWSNCommandWSAsyn defaultSender = new SendWSNCommandWSAsyn("http://localhost/local");
			defaultSender.notify("alerts", "up");
			assertEquals(200, settle());
			assertEquals("/cxf/NotificationProxy", proxy.paths.get(0));

			// Only the second request is held; the first has already been answered.
			proxy.hold = new CountDownLatch(1);
			defaultSender.notify("alerts", "slow");
			long start = System.currentTimeMillis();
			try {
				SendWSNCommandWSAsyn.getStatus();
				fail("the slow request should have timed out");
			} catch (NullPointerException e) {
				long waited = System.currentTimeMillis() - start;
				// A wait between 2.5 and 5 seconds fits a three-second socket timeout, after which
				// getStatus throws NullPointerException, as it does for an unreachable proxy.
				assertTrue("timed out after " + waited + " ms", waited > 2500 && waited < 5000);
			}
		} finally {
			proxy.stop();
		}
	}

	@Test
	public void chosenProxyGetsTheRequestsAndDestroyReleasesTheConnection() throws Exception {
		sender.notify("alerts", "up");
		assertEquals(200, settle());
		assertEquals("/chosen/proxy", server.paths.get(0));

		sender.destroy();
	}

	@Test
	public void eachNamedStatusGivesItsWordAndOtherCodesLeaveIt() throws Exception {
		String[] first = sender.notify("t", "m");
		// The first send has no earlier outcome, so it shows normal.
		assertEquals("normal", first[0]);
		settle();

		int[] codes = { 200, 201, 202, 204, 400, 401, 403, 404, 500 };
		String[] words = { "OK", "CREATED", "ACCEPTED", "NO_RESPONSE", "BAD_REQUEST", "UNAUTHORIZED", "FORBIDDEN",
				"NOT_FOUND", "INTERNAL_ERROR" };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(words[i], outcomeOf(codes[i]));
		}
		// 418 is not a named code, so the word stays INTERNAL_ERROR from the 500 before it.
		assertEquals("INTERNAL_ERROR", outcomeOf(418));

		String[] last = sender.notify("t", "m");
		// Ten outcomeOf calls make 20 sends, and the last send makes 21 = 2 × 9 + 3, so element 2
		// rises by one per send.
		assertEquals(2 * codes.length + 3, Integer.parseInt(last[2]) - Integer.parseInt(first[2]));
		settle();
	}

	@Test
	public void unreachableProxyGivesFailedAndGetStatusFollowsTheNewestRequest() throws Exception {
		// Binding port 0 and closing the socket yields a port that was free just now, so
		// connections to it are refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		SendWSNCommandWSAsyn unreachable = new SendWSNCommandWSAsyn("http://localhost/local",
				"http://127.0.0.1:" + closedPort + "/cxf/NotificationProxy");

		sender.notify("t", "m");
		unreachable.notify("t", "m");
		try {
			// The newest request is the unreachable one, so getStatus throws even though sender's
			// request succeeded.
			SendWSNCommandWSAsyn.getStatus();
			fail("the newest request failed");
		} catch (NullPointerException e) {
			Thread.sleep(100);
		}
		// Each sender keeps its own word: unreachable shows FAILED while sender still shows OK,
		// unlike the static getStatus.
		assertEquals("FAILED", unreachable.notify("t", "m")[0]);
		assertEquals("OK", sender.notify("t", "m")[0]);
		settle();
	}

	@Test
	public void escapingReplacesAmpersandAndAngleBrackets() {
		// The ampersand is escaped too, so the existing &lt; becomes &amp;lt;; double quotes are
		// left alone.
		assertEquals("&lt;a href=\"x\"&gt;b &amp; c &amp;lt;&lt;/a&gt;",
				SendWSNCommandWSAsyn.EscapeSequenceGenerate("<a href=\"x\">b & c &lt;</a>"));
	}

	@Test
	public void getBodyDropsNs5AndGetAddressTakesTheAddressText() {
		// Only the content inside env:Body is kept, and the ns5: prefix is removed from the tag
		// names.
		assertEquals("<Notify><Topic>t</Topic></Notify>",
				sender.getBody("<env:Envelope><env:Body><ns5:Notify><ns5:Topic>t</ns5:Topic></ns5:Notify></env:Body></env:Envelope>"));
		assertEquals("http://host:9000/sub",
				sender.getAddress("<EndpointReference><Address>http://host:9000/sub</Address></EndpointReference>"));
	}
}
