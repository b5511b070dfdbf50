// Stand-in for the notification proxy, which can't be had here: it is not the real proxy.
// Run: java stubs/NotificationProxy.java [port]   (default 8181, path /cxf/NotificationProxy)
// Prints one line a notification and answers 200; a body with no arg0 or no topic gets 400.

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NotificationProxy {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/cxf/NotificationProxy", NotificationProxy::handle);
		server.start();
		System.out.println("Notification proxy stand-in on port " + port + " at /cxf/NotificationProxy");
	}

	static void handle(HttpExchange exchange) throws IOException {
		// The class writes UTF-8 bytes, whatever charset its header names.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String arg0 = textOf(body, "<arg0>", "</arg0>");
		String topic = null;
		if (arg0 != null) {
			String message = arg0.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			topic = textOf(message, "<wsnt:Topic", "</wsnt:Topic>");
			if (topic != null) {
				topic = topic.substring(topic.indexOf('>') + 1);
				boolean reliable = message.contains("<EventType=1>");
				String text = textOf(message, "<wsnt:Message>", "</wsnt:Message>");
				System.out.println("notification topic=" + topic + " reliable=" + reliable + " message=" + text);
			}
		}
		int status = topic == null ? 400 : 200;
		byte[] answer = (status == 200 ? "<env:Envelope><env:Body/></env:Envelope>" : "no arg0 or topic")
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	static String textOf(String s, String open, String close) {
		int start = s.indexOf(open);
		int end = start < 0 ? -1 : s.indexOf(close, start);
		return end < 0 ? null : s.substring(start + open.length(), end);
	}
}
