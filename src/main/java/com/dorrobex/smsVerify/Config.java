/*
 * Gathers the settings for one SMS send from a module call context. Account credentials and
 * version come from the top level, and the app, template, phone number and parameter come from a
 * nested "body" object; the sender fills in timestamp before it builds the URL and header.
 */
package com.dorrobex.smsVerify;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class Config {
	public String softVersion="";
	public String accountSid="";
	public String accountToken="";
	public String appId;
	public String templateId;
	public String phoneNumber;
	public String param;
	public String operate = "/Messages/templateSMS?sig=";
	/**
	 * The smsVerify.domain system property overrides this; otherwise the default API address is
	 * used.
	 */
	public String domain=System.getProperty("smsVerify.domain", "https://api.ucpaas.com/");
	// The one timestamp that both the sig and the Authorization header carry.
	public String timestamp;
	
	
	public Config(UZModuleContext uzContext) {
		softVersion = uzContext.optString("softVersion");
		accountSid = uzContext.optString("accountSid");	
		accountToken = uzContext.optString("accountToken");
		JSONObject bodyObj = uzContext.optJSONObject("body");
		// Without a body object the four template fields stay null; param is read from a key also
		// named "body" inside that object.
		if (bodyObj != null) {
			appId = bodyObj.optString("appId");
			templateId = bodyObj.optString("templateId");
			phoneNumber = bodyObj.optString("phoneNumber");
			param = bodyObj.optString("body");
		}
	}
}
