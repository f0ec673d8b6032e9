/*
 * Exposes a sendMessage call to the app's script layer that sends a templated SMS through a REST
 * API and reports the reply through the call context. A background thread reads a Config and
 * stamps one timestamp. It then builds the JSON body, the URL signed with an MD5 sig and the
 * Base64 Authorization header from that timestamp, and posts them through HttpClient. HTTP errors,
 * IO errors and JSON parse failures all reach uzContext.success through failedCallback as a
 * failure object; a good reply passes on the server's resp object.
 */
package com.dorrobex.smsVerify;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerifyModule extends UZModule {

	public static final String TAG = "SmsVerifyModule";
	public SmsVerifyModule(UZWebView webView) {
		super(webView);
	}
	
	public void jsmethod_sendMessage(final UZModuleContext uzContext) {
		// The post blocks until the reply is read, so each call runs it on its own new thread.
		new Thread(new Runnable() {
			public void run() {
				Config config = new Config(uzContext);
				// Must be set before generateReqUrl and buildReqHeader run, since both read it.
				config.timestamp = getTimestamp();
				HttpClient client = HttpClient.getInstance();
				String reqJson = buildReqJson(config);
				String reqUrl = generateReqUrl(config);
				Log.i(TAG, "reqUrl : " + reqUrl);
				Map<String, String> header = buildReqHeader(config);
				try {
					client.post(reqUrl, header, null, reqJson, new ResponseListener(uzContext));
				} catch (IOException e) {
					// Failures while connecting, writing or reading end here and are reported with
					// code -1.
					failedCallback(uzContext, "io exception", -1);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Builds {"respCode":"<code>","failure":"1","message":{"msg":msg}} with the code as a string,
	 * so -1 becomes "-1".
	 */
	public void failedCallback(UZModuleContext uzContext, String msg, int code) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("respCode", code + "");
			ret.put("failure", "1");
			JSONObject msgObj = new JSONObject();
			msgObj.put("msg", msg);
			ret.put("message", msgObj);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces {"templateSMS":{"appId","param","templateId","to"}}; org.json drops a key whose
	 * value is null, so fields missing from Config are left out.
	 */
	public String buildReqJson(Config config) {
		JSONObject templateSMSObj = new JSONObject();
		JSONObject requestObj = new JSONObject();
		try {
			templateSMSObj.put("appId", config.appId);
			templateSMSObj.put("param", config.param);
			templateSMSObj.put("templateId", config.templateId);
			templateSMSObj.put("to", config.phoneNumber);	
			requestObj.put("templateSMS", templateSMSObj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return requestObj.toString();
	}
	
	public Map<String, String> buildReqHeader(Config config) {
		Map<String, String> headerInfo = new HashMap<String, String>();
		headerInfo.put("Accept", "application/json");
		// Replaces the form-encoded Content-Type default in HttpClient, because these headers are
		// applied after it.
		headerInfo.put("Content-Type", "application/json;charset=utf-8");
	    headerInfo.put("Authorization", generateAuthorization(config));			
		return headerInfo;
	}
	
	/**
	 * With domain D, softVersion V and sid S, the result is D + V + "/Accounts/" + S +
	 * "/Messages/templateSMS?sig=" + SIG.
	 */
	public String generateReqUrl(Config config) {
		// sig is the upper-case MD5 of accountSid + accountToken + timestamp
		String sigParam = md5(config.accountSid + config.accountToken + config.timestamp).toUpperCase(Locale.getDefault());
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(config.domain);
		strBuilder.append(config.softVersion);
		strBuilder.append("/Accounts/");
		strBuilder.append(config.accountSid);
		strBuilder.append(config.operate);
		strBuilder.append(sigParam);
		return strBuilder.toString();
	}
	
	
	/**
	 * Ties each request's callbacks to the context of the call that started it.
	 */
	private class ResponseListener implements HttpClient.OnResponseListener {
		private UZModuleContext uzContext;
		
		public ResponseListener(UZModuleContext ctx) {
			uzContext = ctx;
		}
		
		@Override
		public void onSuccess(String result) {
			try {
				// Only the resp member is passed back; if it is absent, optJSONObject returns null
				// and null is passed on.
				JSONObject success = new JSONObject(result).optJSONObject("resp");
				uzContext.success(success, false);
			} catch (JSONException e) {
				failedCallback(uzContext, "json parse error", -1);
				e.printStackTrace();
			}			
		}
		
		@Override
		public void onError(int errCode, String errMsg) {
			failedCallback(uzContext, errMsg, errCode);
		}
	}
	
	public static String md5(String string) {  
        // Returns null on empty input; generateReqUrl then throws NullPointerException on
        // toUpperCase.
        if (TextUtils.isEmpty(string)) {  
            return null;  
        }  
        MessageDigest digest;      
        try {  
            digest = MessageDigest.getInstance("MD5");  
            byte[] bytes = digest.digest(string.getBytes("UTF-8"));      
            StringBuilder hex = new StringBuilder(bytes.length * 2);      
            // Each byte is masked to 0–255 and padded to two lowercase hex digits, so 0x0A becomes
            // "0a"; the 16 digest bytes give 32 characters.
            for (byte b : bytes) {  
                if ((b & 0xFF) < 0x10)  
                    hex.append("0");  
                hex.append(Integer.toHexString(b & 0xFF));  
            }      
            return hex.toString();  
        } catch (NoSuchAlgorithmException e) {  
            e.printStackTrace();  
        } catch (UnsupportedEncodingException e) {  
            e.printStackTrace();  
        }
        // Reached only when MD5 or UTF-8 is unavailable.
        return null;  
    }
	
	public String getTimestamp() {
		// Local 24-hour time to the second, 14 digits; two calls within the same second return the
		// same value.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		return dateFormat.format(new Date());
	}
	
	public String generateAuthorization(Config config) {
		// Encodes "accountSid:timestamp" as Base64 on one line; getBytes uses the platform default
		// charset.
		String auth = config.accountSid + ":" + config.timestamp;
		return Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
	}
	
}
