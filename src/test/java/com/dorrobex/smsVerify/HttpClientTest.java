package com.dorrobex.smsVerify;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class HttpClientTest {

	/** A server on a free port that answers 200 with "got: " and the request's body. */
	static HttpServer echoServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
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

	@Test
	public void postSendsFormParamsAsPlainTextAndHandsOnTheBody() throws Exception {
		HttpServer server = echoServer();
		final String[] got = new String[1];
		try {
			Map<String, Object> params = Collections.<String, Object>singletonMap("code", "1234");
			HttpClient.getInstance().post("http://127.0.0.1:" + server.getAddress().getPort() + "/", params,
					new HttpClient.OnResponseListener() {
						public void onSuccess(String result) {
							got[0] = result;
						}

						public void onError(int errCode, String errMsg) {
							got[0] = errCode + " " + errMsg;
						}
					});
		} finally {
			server.stop(0);
		}
		assertEquals("got: &code=1234\n", got[0]);
	}
}
