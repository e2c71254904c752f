/*
 * Checks how Drupal API calls end: in each encryption mode against the stub server, on HTTP error
 * statuses from a small local server, on an unreachable host during login, and on a server that
 * accepts but never answers. Each request's listener records exactly one event string, and run
 * waits for the expected event count.
 */
package rct.app.attend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.user.UserRequest;
import dli.core.app.api.drupal.DrupalApiResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;

public class ApiCallTest extends AppTestCase {

	/**
	 * Success becomes uid:<n> and failure fail:<messages>; an exception while reading the result
	 * is recorded in its place, so it shows up as a mismatched string.
	 */
	private DrupalApiRequest call(String action, int encrypt) {
		DrupalApiRequest request = new DrupalApiRequest(action, null, encrypt);
		request.setApiListener(new DrupalApiRequest.ApiListener() {
			@Override
			public void onResult(DrupalApiResult result) {
				try {
					events.add(result.isSuccess() ? "uid:" + result.getJsonObject().getInt("uid") : "fail:" + result.getMessages());
				} catch (Exception e) {
					events.add(e.toString());
				}
			}

			@Override
			public void onTimeout() {
				events.add("timeout");
			}
		});
		return request;
	}

	@Test
	public void eachEncryptionModeReachesTheServerAndDecodes() throws Exception {
		// Modes 0, 1 and 2 each add one event, so the third call waits for event 3 and the unknown
		// action waits for event 4.
		for (int mode = 0; mode <= 2; mode++)
			assertEquals("uid:0", run(call("user/loadClient", mode), mode + 1));
		assertEquals("fail:Connection failed [404]", run(call("no/such/action", 0), 4));
	}

	@Test
	public void httpErrorsEndInTheirMessages() throws Exception {
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "down for maintenance".getBytes("UTF-8");
				// The first path segment sets the status code: "/503/..." splits into "", "503",
				// ..., so a host ending in /503/ is answered with 503.
				exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().split("/")[1]), body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		failing.start();
		try {
			String[] expected = { "fail:Access denied.", "fail:Connection failed [500]", "fail:down for maintenance" };
			int[] statuses = { 403, 500, 503 };
			for (int i = 0; i < statuses.length; i++) {
				setHost("http://127.0.0.1:" + failing.getAddress().getPort() + "/" + statuses[i] + "/");
				assertEquals(expected[i], run(call("user/loadClient", 1), i + 1));
			}
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void anUnknownHostIsANetErrorOfTheLogin() throws Exception {
		setHost("http://unknown-host.invalid/");
		listenUser();
		assertEquals("net:The server cannot be reached.", run(new UserRequest("parent", "parent123"), 1));
	}

	@Test
	public void aSilentServerEndsInOnTimeoutAndItsLateResultIsDropped() throws Exception {
		ServerSocket silent = new ServerSocket(0);
		silent.setSoTimeout(10000);
		try {
			setHost("http://127.0.0.1:" + silent.getLocalPort() + "/");
			op.executeAction(call("user/loadClient", 0));
			silent.accept();
			// Advancing the main looper by the configured api_timeout fires the timeout; the sleep
			// and second idle then give a late result time to arrive, and the single recorded
			// event shows it was dropped.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.api_timeout)));
			await(1);
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("[timeout]", events.toString());
		} finally {
			silent.close();
		}
	}
}
