package com.dorrobex.smsVerify;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the engine's part for one script call, sendMessage(args, callback), with args from
 * -Dargs, and prints what the callback receives. Run under Robolectric, the Android host here.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMessageExample {

	@Test
	public void sendMessage() throws Exception {
		System.out.println("callback: " + send(new JSONObject(System.getProperty("args"))));
	}

	/** Calls sendMessage as the engine does and returns what the callback receives, or "no callback". */
	static Object send(JSONObject args) throws Exception {
		// The capacity is 1, so a second success call before the poll makes add throw.
		final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(1);
		UZModuleContext uzContext = new UZModuleContext(args) {
			@Override
			public void success(JSONObject ret, boolean delete) {
				// The queue rejects null, so a null result is stored as JSONObject.NULL.
				results.add(ret == null ? JSONObject.NULL : ret);
			}
		};
		new SmsVerifyModule(new UZWebView()).jsmethod_sendMessage(uzContext);
		// The callback may come from another thread after the call returns, so this waits up to 30
		// s.
		Object result = results.poll(30, TimeUnit.SECONDS);
		return result == null ? "no callback" : result;
	}
}
