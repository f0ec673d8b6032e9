// Stand-in for the app engine that loads this module: one call from the app's script, holding its
// argument object. The engine hands success's result to the script's callback; here a caller
// overrides success to receive it.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

	private final JSONObject mArgs;

	public UZModuleContext(JSONObject args) {
		mArgs = args;
	}

	public String optString(String name) {
		return mArgs.optString(name);
	}

	public JSONObject optJSONObject(String name) {
		return mArgs.optJSONObject(name);
	}

	public void success(JSONObject ret, boolean delete) {
	}
}
