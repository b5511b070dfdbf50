/*
 * Checks that the sender stops taking new sends once 2000 requests are pending. A server that
 * holds every answer lets 2000 notifications pile up, and a 2001st send from another thread must
 * block. Releasing the server must then free that send, which prints a warning that is caught by
 * swapping System.out.
 */
package wsn.wsnclient.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** Its own test class, so its own JVM: no failed request of another test stays counted as pending. */
public class BackPressureTest {

	@Test
	public void sendBeyond2000PendingWaitsUntilTheBacklogIsDownTo200() throws Exception {
		RecordingServer server = new RecordingServer();
		// With the latch at one, every handler waits, so no request completes and all of them stay
		// pending until countDown.
		server.hold = new CountDownLatch(1);
		final SendWSNCommandWSAsyn sender = new SendWSNCommandWSAsyn("http://localhost/local",
				server.url("/cxf/NotificationProxy"));
		final String[][] response = new String[1][];
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Element 2 of the response grows with each send, so keeping it lets the check at the
			// end measure progress from this first send.
			int before = Integer.parseInt(sender.notify("t", "m")[2]);
			for (int i = 1; i < 2000; i++) {
				sender.notify("t", "m " + i);
			}
			// System.out is swapped only after the first 2000 sends, so only output from the
			// over-limit send is captured; the true argument flushes each println.
			System.setOut(new PrintStream(printed, true));
			Thread blocked = new Thread() {
				public void run() {
					try {
						response[0] = sender.notify("t", "one too many");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			blocked.start();
			blocked.join(2000);
			// If the thread is still alive after two seconds, the send is blocked rather than
			// slow.
			assertTrue("the send after 2000 pending ones should wait", blocked.isAlive());

			server.hold.countDown();
			blocked.join(20000);
			assertFalse("completions should have released the send", blocked.isAlive());
			// 1800 is the 2000 pending minus the backlog of 200 at which the test name says the
			// send is released.
			assertTrue(Integer.parseInt(response[0][2]) - before >= 1800);
			assertTrue(printed.toString().contains("Beyond the limit!!!"));
		} finally {
			System.setOut(out);
			server.stop();
		}
	}
}
