/*
 * Runs the module's sendMessage end to end through SendMessageExample.send and checks the JSON its
 * callback receives. Each test points the module at a local server through the smsVerify.domain
 * system property. The four cases are a message that is accepted, an HTTP error status, a port
 * where nothing listens, and a reply that is not JSON.
 */
package com.dorrobex.smsVerify;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sms.TemplateSmsServer;

@RunWith(RobolectricTestRunner.class)
public class SmsVerifyModuleTest {

	/**
	 * The accountSid and accountToken match the account registered in the success test. The inner
	 * body's phoneNumber, templateId and body are expected to arrive as the service's to,
	 * templateId and param.
	 */
	private static final String ARGS = "{\"softVersion\":\"2014-06-30\",\"accountSid\":\"sid1\",\"accountToken\":\"token1\","
			+ "\"body\":{\"appId\":\"app1\",\"templateId\":\"42\",\"phoneNumber\":\"13800000000\",\"body\":\"1234,5\"}}";

	/**
	 * The tests rely on the module taking its base URL from this property.
	 */
	private static void useDomain(int port) {
		System.setProperty("smsVerify.domain", "http://127.0.0.1:" + port + "/");
	}

	/**
	 * Clearing the property after each test stops a later test from reaching a server that has
	 * already stopped.
	 */
	@After
	public void clearDomain() {
		System.clearProperty("smsVerify.domain");
	}

	@Test
	public void sentMessageComesBackAsResp() throws Exception {
		TemplateSmsServer server = new TemplateSmsServer(0, Collections.singletonMap("sid1", "token1"));
		try {
			useDomain(server.getPort());
			JSONObject resp = (JSONObject) SendMessageExample.send(new JSONObject(ARGS));
			assertEquals("000000", resp.getString("respCode"));
			assertEquals(1, server.messages.size());
			JSONObject seen = server.messages.get(0);
			assertEquals("13800000000", seen.getString("to"));
			assertEquals("42", seen.getString("templateId"));
			assertEquals("1234,5", seen.getString("param"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void httpErrorGivesItsStatusAndMessage() throws Exception {
		// Only "other" is registered, so the request path for sid1 gets a 404. The callback then
		// carries that status and its reason phrase.
		TemplateSmsServer server = new TemplateSmsServer(0, Collections.singletonMap("other", "token1"));
		try {
			useDomain(server.getPort());
			assertEquals("{\"respCode\":\"404\",\"failure\":\"1\",\"message\":{\"msg\":\"Not Found\"}}",
					SendMessageExample.send(new JSONObject(ARGS)).toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void unreachableDomainGivesIoException() throws Exception {
		int port;
		// The socket is opened and closed at once only to find a port where nothing listens, so
		// the connection attempt fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		useDomain(port);
		assertEquals("{\"respCode\":\"-1\",\"failure\":\"1\",\"message\":{\"msg\":\"io exception\"}}",
				SendMessageExample.send(new JSONObject(ARGS)).toString());
	}

	@Test
	public void replyThatIsNotJsonGivesParseError() throws Exception {
		// The echo server answers with "got: " and the request body, which is not JSON.
		HttpServer server = HttpClientTest.echoServer(1);
		try {
			useDomain(server.getAddress().getPort());
			assertEquals("{\"respCode\":\"-1\",\"failure\":\"1\",\"message\":{\"msg\":\"json parse error\"}}",
					SendMessageExample.send(new JSONObject(ARGS)).toString());
		} finally {
			server.stop(0);
		}
	}
}
