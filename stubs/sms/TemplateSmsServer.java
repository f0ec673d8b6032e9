// A small working replacement of the SMS REST service that the module calls, which can't be reached
// here: it serves the template SMS call on 127.0.0.1, checks its signature and body, and takes the
// message by printing it instead of sending it.
package sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSmsServer {

	public static final String OK = "000000";
	public static final String BAD_AUTHORIZATION = "100001";
	public static final String BAD_SIG = "100002";
	public static final String BAD_BODY = "100003";

	private static final Pattern PATH = Pattern.compile("/[^/]+/Accounts/([^/]+)/Messages/templateSMS");

	private final Map<String, String> mAccounts;
	private final HttpServer mServer;
	/** The templateSMS object of each message taken, in order. */
	public final List<JSONObject> messages = new CopyOnWriteArrayList<JSONObject>();

	/** accounts maps each accountSid to its accountToken; port 0 takes any free port. */
	public TemplateSmsServer(int port, Map<String, String> accounts) throws IOException {
		mAccounts = accounts;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher path = PATH.matcher(exchange.getRequestURI().getRawPath());
		if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()
				|| !mAccounts.containsKey(path.group(1))) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String accountSid = path.group(1);
		String timestamp = timestamp(accountSid, exchange.getRequestHeaders().getFirst("Authorization"));
		String respCode = OK;
		JSONObject templateSMS = null;
		if (timestamp == null) {
			respCode = BAD_AUTHORIZATION;
		} else if (!("sig=" + md5(accountSid + mAccounts.get(accountSid) + timestamp).toUpperCase())
				.equals(exchange.getRequestURI().getRawQuery())) {
			respCode = BAD_SIG;
		} else {
			try {
				templateSMS = new JSONObject(body).getJSONObject("templateSMS");
				for (String key : new String[] { "appId", "templateId", "to" }) {
					if (templateSMS.optString(key).isEmpty()) {
						respCode = BAD_BODY;
					}
				}
			} catch (JSONException e) {
				respCode = BAD_BODY;
			}
		}
		JSONObject resp = new JSONObject();
		try {
			resp.put("respCode", respCode);
			if (OK.equals(respCode)) {
				messages.add(templateSMS);
				System.out.println("SMS to " + templateSMS.optString("to") + ", template "
						+ templateSMS.optString("templateId") + ", param " + templateSMS.optString("param"));
				JSONObject sent = new JSONObject();
				sent.put("smsId", accountSid + "-" + messages.size());
				sent.put("createDate", timestamp);
				resp.put("templateSMS", sent);
			}
			byte[] out = new JSONObject().put("resp", resp).toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The timestamp of an Authorization header that is Base64 of accountSid:timestamp, else null. */
	private static String timestamp(String accountSid, String authorization) {
		if (authorization == null) {
			return null;
		}
		try {
			String auth = new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8);
			return auth.startsWith(accountSid + ":") ? auth.substring(accountSid.length() + 1) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Arguments: the port, then one or more accountSid:accountToken. */
	public static void main(String[] args) throws IOException {
		Map<String, String> accounts = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		TemplateSmsServer server = new TemplateSmsServer(Integer.parseInt(args[0]), accounts);
		System.out.println("Template SMS service on http://127.0.0.1:" + server.getPort() + "/ for " + accounts.keySet());
	}
}
