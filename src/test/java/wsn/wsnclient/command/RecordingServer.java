/*
 * Runs a local HTTP server for the tests. It records each request's path and body in arrival order
 * and answers with the status the test set last, with no body. A test can make every handler wait
 * on the hold latch, keeping requests pending until it counts down; stop releases that latch
 * before closing the server.
 */
package wsn.wsnclient.command;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/** Test server: keeps the path and body of each request and answers the status a test asks for. */
class RecordingServer {
	final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * volatile, because tests write these fields while server threads read them.
	 */
	volatile int status = 200;
	/**
	 * A count of zero makes await return at once, so by default nothing is held.
	 */
	volatile CountDownLatch hold = new CountDownLatch(0);
	private final HttpServer server;

	RecordingServer(InetSocketAddress address) throws IOException {
		server = HttpServer.create(address, 0);
		server.createContext("/", exchange -> {
			// Path and body are stored before the wait, so a test can see a request even while it
			// is held.
			paths.add(exchange.getRequestURI().getPath());
			bodies.add(exchange.getRequestBody().readAllBytes());
			try {
				// The hold field is read per request, so a latch swapped in after construction
				// applies to every later request.
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		// A cached pool gives each held request its own thread; with a fixed pool, the 2000 held
		// requests in BackPressureTest would queue and never reach the handler.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	RecordingServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back.
		this(new InetSocketAddress("127.0.0.1", 0));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	String body(int index) {
		return new String(bodies.get(index), StandardCharsets.UTF_8);
	}

	void stop() {
		hold.countDown();
		server.stop(0);
	}
}
