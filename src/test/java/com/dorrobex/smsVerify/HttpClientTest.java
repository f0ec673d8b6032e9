/*
 * Tests the shared HttpClient from getInstance against a local JDK HttpServer that echoes each
 * request body back after a "got: " prefix. The first test checks how one form parameter is
 * written into the body. The second test makes two posts from two threads at once on the same
 * client and checks that each listener gets its own reply. Both tests read the listener's result
 * right after post returns, so they rely on post calling the listener before it returns.
 */
package com.dorrobex.smsVerify;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpClientTest {

	/**
	 * A server on a free port that answers 200 with "got: " and the request's body, once the given
	 * number of requests have come in (or after 5 s).
	 */
	static HttpServer echoServer(int together) throws Exception {
		final CountDownLatch arrivals = new CountDownLatch(together);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without its own executor the server runs handlers on its single dispatcher thread, so a
		// handler waiting on the latch would hold back the next request until the 5 s timeout.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			arrivals.countDown();
			try {
				// The result of await is ignored, so after 5 s the reply goes out even if fewer
				// requests came in.
				arrivals.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching InterruptedException clears.
				Thread.currentThread().interrupt();
			}
			byte[] reply = ("got: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(reply);
			}
		});
		server.start();
		return server;
	}

	/** Posts code=value and puts what the listener gets into got[index]. */
	private static void post(HttpClient client, HttpServer server, String value, final String[] got, final int index)
			throws Exception {
		Map<String, Object> params = Collections.<String, Object>singletonMap("code", value);
		client.post("http://127.0.0.1:" + server.getAddress().getPort() + "/", params,
				new HttpClient.OnResponseListener() {
					public void onSuccess(String result) {
						got[index] = result;
					}

					public void onError(int errCode, String errMsg) {
						// Errors go into the same slot, so a failed post shows its code and
						// message in the assertion output.
						got[index] = errCode + " " + errMsg;
					}
				});
	}

	@Test
	public void postSendsFormParamsAsPlainTextAndHandsOnTheBody() throws Exception {
		HttpServer server = echoServer(1);
		final String[] got = new String[1];
		try {
			post(HttpClient.getInstance(), server, "1234", got, 0);
		} finally {
			server.stop(0);
		}
		// A single parameter code=1234 is expected to arrive as "&code=1234" followed by a
		// newline.
		assertEquals("got: &code=1234\n", got[0]);
	}

	@Test
	public void concurrentPostsEachGetTheirOwnReply() throws Exception {
		final HttpServer server = echoServer(2);
		final HttpClient client = HttpClient.getInstance();
		final String[] got = new String[2];
		Thread other = new Thread(() -> {
			try {
				post(client, server, "B", got, 1);
			} catch (Exception e) {
				// Stores the exception where the assertion will show it, instead of letting the
				// thread die silently.
				got[1] = e.toString();
			}
		});
		try {
			other.start();
			post(client, server, "A", got, 0);
			// The join makes the write to got[1] visible before it is asserted.
			other.join();
		} finally {
			server.stop(0);
		}
		assertEquals("got: &code=A\n", got[0]);
		assertEquals("got: &code=B\n", got[1]);
	}
}
