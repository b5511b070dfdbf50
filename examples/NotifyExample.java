// The library's example: sends one notification and one reliable notification to the proxy.
// Arguments: topic message [proxyUrl]; without proxyUrl it uses the default proxy on this host.

import java.util.Arrays;

import wsn.wsnclient.command.SendWSNCommandWSAsyn;

public class NotifyExample {

	public static void main(String[] args) throws InterruptedException {
		SendWSNCommandWSAsyn sender;
		// With a third argument that argument is passed as the proxy URL; otherwise the
		// one-argument constructor sends to the default proxy, which the tests show is port 8181
		// of this host.
		if (args.length > 2) {
			sender = new SendWSNCommandWSAsyn("http://localhost/example", args[2]);
		} else {
			sender = new SendWSNCommandWSAsyn("http://localhost/example");
		}

		System.out.println("notify: " + Arrays.toString(sender.notify(args[0], args[1])));
		// getStatus is static, so it reports the newest request from any sender. The tests show it
		// waits for that request and throws NullPointerException if the request failed or timed
		// out.
		System.out.println("status: " + SendWSNCommandWSAsyn.getStatus());
		System.out.println("reliableNotify: " + Arrays.toString(sender.reliableNotify(args[0], args[1])));
		System.out.println("status: " + SendWSNCommandWSAsyn.getStatus());

		sender.destroy();
		// The async client's I/O threads would keep the JVM running.
		System.exit(0);
	}
}
