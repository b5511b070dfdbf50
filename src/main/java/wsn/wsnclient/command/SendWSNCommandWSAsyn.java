/*
 * Wraps a WS-Notification message as escaped text inside a SOAP envelope and posts it
 * asynchronously through an Apache HttpAsyncClient to a proxy URL. notify and reliableNotify build
 * the envelope, call send, then report the latest status text and two callback counters. send and
 * the callbacks, which run on the client's own threads, update static counters shared by every
 * instance, and send blocks on a latch when too many requests are pending. A constructor must run
 * first, since it starts the client and creates the single HttpPost that each send reuses.
 */
package wsn.wsnclient.command;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.nio.client.DefaultHttpAsyncClient;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.reactor.IOReactorException;

public class SendWSNCommandWSAsyn {
	private String wsProxyAddress;
	private String endpointAddr;
	private String localServiceAddr;
	private String subscriptionAddr;

	private HttpClient client;
	private HttpAsyncClient asyncClient;
	private HttpPost httpPost;
	private String url;
	private HttpResponse httpResponse;

	/**
	 * Static, so it holds only the future of the most recent send from any instance; getStatus
	 * waits on it.
	 */
	private static Future<HttpResponse> future = null;

	/**
	 * Each callback overwrites this, and notify reads it right after send returns, so the value
	 * may come from an earlier request than the one just posted.
	 */
	private volatile String sendResponse = "normal";
	/**
	 * callBackCounter counts every finished callback (completed, failed or cancelled),
	 * callBackCompletedCounter only completed ones, and sendCounter every send call.
	 */
	private static volatile int callBackCounter = 0;
	private static volatile int callBackCompletedCounter = 0;
	private static volatile int sendCounter = 0;

	/**
	 * When the backlog passes limit, send waits for enough completions to bring it down to about
	 * threshold.
	 */
	private static final int threshold = 200;
	private static final int limit = 2000;

	private volatile CountDownLatch latch = null;
	private volatile boolean beyondLimit = false;

	/**
	 * Starts the client with its default parameters; the other constructor sets timeouts first.
	 */
	public SendWSNCommandWSAsyn(String localServiceAddr, String wsProxyAddress) {
		this.wsProxyAddress = wsProxyAddress;
		this.localServiceAddr = localServiceAddr;
		this.endpointAddr = null;

		url = this.wsProxyAddress;
		client = new DefaultHttpClient();

		try {
			asyncClient = new DefaultHttpAsyncClient();
		} catch (IOReactorException e) {
			e.printStackTrace();
		}
		asyncClient.start();

		httpPost = new HttpPost(url);
	}

	public SendWSNCommandWSAsyn(String localServiceAddr) {

		try {
			this.wsProxyAddress = "http://" + InetAddress.getLocalHost().getHostAddress() + ":8181/cxf/NotificationProxy";
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		this.localServiceAddr = localServiceAddr;
		this.endpointAddr = null;

		url = this.wsProxyAddress;
		client = new DefaultHttpClient();

		try {
			asyncClient = new DefaultHttpAsyncClient();
		} catch (IOReactorException e) {
			e.printStackTrace();
		}

		// Parameters are set before start so the reactor uses them: 3000 ms socket and connect
		// timeouts, an 8192-byte buffer and no Nagle delay.
		asyncClient.getParams().setIntParameter("http.socket.timeout", 3000)
				.setIntParameter("http.connection.timeout", 3000)
				.setIntParameter("http.socket.buffer-size", 8192)
				.setBooleanParameter("http.tcp.nodelay", true);

		asyncClient.start();

		// url is null only when the host lookup failed, and then httpPost stays null.
		if (url != null) {
			httpPost = new HttpPost(url);
		}
	}

	public void destroy() {
		httpPost.releaseConnection();
	}

	protected String send(String content) throws InterruptedException {

		// Callbacks on the reactor threads change the counters too.
		synchronized (SendWSNCommandWSAsyn.class) {
			sendCounter++;
		}

		try {
			// UTF-8 bytes are read back as ISO-8859-1, one char per byte; StringEntity's default
			// ISO-8859-1 charset writes the same bytes, so the body goes out as UTF-8, e.g. é
			// becomes two chars and two bytes.
			content = new String(content.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		StringEntity entity = null;
		try {
			entity = new StringEntity(content);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// The entity replaces the previous one on the shared HttpPost object.
		httpPost.setEntity(entity);

		content = null;
		entity = null;

		// Failed and cancelled requests are not subtracted, so they stay in the backlog; e.g. 2500
		// sends and 400 completions give 2100.
		int backlog = sendCounter - callBackCompletedCounter;

		// Too many requests still pending: wait below until the backlog shrinks
		if (backlog > limit) {
			// With a backlog of 2100 the count is 1900, so send waits until 1900 more completions
			// leave about 200 pending.
			latch = new CountDownLatch(backlog - threshold);
			beyondLimit = true;
			System.out.println("Beyond the limit!!!");
		} else {
			beyondLimit = false;
		}
		// execute returns at once; the callback below runs later on the client's threads.
		future = asyncClient.execute(httpPost,
				new FutureCallback<HttpResponse>() {

					public void cancelled() {

						synchronized (SendWSNCommandWSAsyn.class) {
							callBackCounter += 1;
						}

						System.out.println("enter cancelled function!!!");

						sendResponse = "CANCELLED";
					}

					public void completed(HttpResponse response) {

						// Once beyondLimit is set, completions of earlier requests also count down the
						// new latch.
						if (beyondLimit == true) {
							latch.countDown();
						}

						synchronized (SendWSNCommandWSAsyn.class) {
							callBackCounter += 1;
							callBackCompletedCounter += 1;
						}

						int statusCode = response.getStatusLine().getStatusCode();

						// Codes not listed leave sendResponse at its previous value.
						switch (statusCode) {
						case 200:
							sendResponse = "OK";
							break;
						case 201:
							sendResponse = "CREATED";
							break;
						case 202:
							sendResponse = "ACCEPTED";
							break;
						case 204:
							sendResponse = "NO_RESPONSE";
							break;
						case 400:
							sendResponse = "BAD_REQUEST";
							break;
						case 401:
							sendResponse = "UNAUTHORIZED";
							break;
						case 403:
							sendResponse = "FORBIDDEN";
							break;
						case 404:
							sendResponse = "NOT_FOUND";
							break;
						case 500:
							sendResponse = "INTERNAL_ERROR";
							break;
						default:
							break;
						}
					}

					// Only callBackCounter rises here, so a failed request never leaves the
					// backlog.
					public void failed(Exception e) {
						synchronized (SendWSNCommandWSAsyn.class) {
							callBackCounter += 1;
						}

						System.out.println("enter failed function!!!");

						sendResponse = "FAILED";
					}

				});

			// await gives up after 30 seconds and its result is ignored, so send continues either
			// way.
			if (beyondLimit == true) {
				latch.await(30, TimeUnit.SECONDS);
			}
		
		// The return value is fixed; notify and reliableNotify ignore it and read sendResponse
		// instead.
		return "ss";
	}

	/**
	 * Returns the text between the env:Body tags; if the closing tag is absent, indexOf gives -1
	 * and substring throws StringIndexOutOfBoundsException.
	 */
	protected String getBody(String soapMessage) {
		int indexOpenTag = soapMessage.indexOf("<env:Body>");
		int indexEnd = soapMessage.indexOf("</env:Body>");
		int indexStart = indexOpenTag + "<env:Body>".length();

		String bodyMessage = soapMessage.substring(indexStart, indexEnd);
		// take off the wrong ns prefix
		bodyMessage = bodyMessage.replaceAll("ns5:", "");

		return bodyMessage;
	}

	/**
	 * Same slicing as getBody, between the Address tags; the "<Address>" length of 9 skips the
	 * opening tag.
	 */
	protected String getAddress(String endpointRef) {
		int indexOpenTag = endpointRef.indexOf("<Address>");
		int indexEnd = endpointRef.indexOf("</Address>");
		int indexStart = indexOpenTag + "<Address>".length();
		String endpointAddr = endpointRef.substring(indexStart, indexEnd);
		return endpointAddr;
	}

	public String[] notify(String topicName, String notification)
			throws InterruptedException {

		StringBuilder sb = new StringBuilder();

		sb.append("<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cxf=\"http://cxf.examples.servicemix.apache.org/\">");
		sb.append("<env:Body>");
		sb.append("<cxf:notification>");
		sb.append("<arg0>");
		// Everything inside arg0 is escaped, so the whole NotificationMessage travels as text;
		// topicName and notification are escaped too, so callers pass them unescaped.
		sb.append(EscapeSequenceGenerate("<wsnt:NotificationMessage xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\">"));
		sb.append(EscapeSequenceGenerate("<wsnt:Topic Dialewct=\"http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple\">"));
		sb.append(EscapeSequenceGenerate(topicName));
		sb.append(EscapeSequenceGenerate("</wsnt:Topic>"));
		sb.append(EscapeSequenceGenerate("<wsnt:Message>"));
		sb.append(EscapeSequenceGenerate(notification));
		sb.append(EscapeSequenceGenerate("</wsnt:Message>"));
		sb.append(EscapeSequenceGenerate("</wsnt:NotificationMessage>"));
		sb.append("</arg0>");
		sb.append("</cxf:notification>");
		sb.append("</env:Body>");
		sb.append("</env:Envelope>");

		send(sb.toString().trim());

		// The counters are read without the lock, so they are a snapshot that callbacks may
		// already have moved past.
		String[] notifyResponse = { sendResponse,
				new Integer(callBackCounter).toString(),
				new Integer(callBackCompletedCounter).toString() };

		return notifyResponse;
	}

	/**
	 * Same envelope as notify, with one extra escaped EventType element after the topic.
	 */
	public String[] reliableNotify(String topicName, String notification)
			throws InterruptedException {

		StringBuilder sb = new StringBuilder();

		sb.append("<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cxf=\"http://cxf.examples.servicemix.apache.org/\">");
		sb.append("<env:Body>");
		sb.append("<cxf:notification>");
		sb.append("<arg0>");
		sb.append(EscapeSequenceGenerate("<wsnt:NotificationMessage xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\">"));
		sb.append(EscapeSequenceGenerate("<wsnt:Topic Dialewct=\"http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple\">"));
		sb.append(EscapeSequenceGenerate(topicName));
		sb.append(EscapeSequenceGenerate("</wsnt:Topic>"));
		sb.append(EscapeSequenceGenerate("<EventType=1></EventType=1>"));
		sb.append(EscapeSequenceGenerate("<wsnt:Message>"));
		sb.append(EscapeSequenceGenerate(notification));
		sb.append(EscapeSequenceGenerate("</wsnt:Message>"));
		sb.append(EscapeSequenceGenerate("</wsnt:NotificationMessage>"));
		sb.append("</arg0>");
		sb.append("</cxf:notification>");
		sb.append("</env:Body>");
		sb.append("</env:Envelope>");

		send(sb.toString().trim());

		String[] notifyResponse = { sendResponse,
				new Integer(callBackCounter).toString(),
				new Integer(callBackCompletedCounter).toString() };

		return notifyResponse;
	}

	/**
	 * Example: a<b&c becomes a&lt;b&amp;c; quotes are left as they are.
	 */
	public static String EscapeSequenceGenerate(String string) {

		// & is replaced first, so that the &lt; and &gt; added after it stay as they are.
		String afterReplaceLess = string.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
		String afterReplaceGreater = afterReplaceLess.replaceAll(">", "&gt;");

		return afterReplaceGreater;
	}

	/**
	 * Blocks until the most recent request from any instance finishes, then returns its HTTP
	 * status code.
	 */
	public static int getStatus() {
		int status = 0;
		HttpResponse responseAsync = null;

		try {
			responseAsync = future.get();
		} catch (InterruptedException e) {

			e.printStackTrace();
		} catch (ExecutionException e) {

			e.printStackTrace();
		}
		status = responseAsync.getStatusLine().getStatusCode();

		return status;
	}

}
