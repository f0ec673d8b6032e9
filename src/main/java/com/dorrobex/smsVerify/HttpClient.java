/*
 * Sends HTTP POST requests through a lazily created shared instance and reports the outcome
 * through a callback rather than a return value. Both shorter post overloads pass into the full
 * post method. That method writes form parameters, a JSON string, or both one after the other, as
 * the UTF-8 body. On HTTP 200 it reads the response line by line and passes the text to onSuccess;
 * otherwise it passes the status code and message to onError. Each call blocks its thread until
 * the response is read.
 */
package com.dorrobex.smsVerify;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class HttpClient {

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	
	/**
	 * Created by the first getInstance call and returned on every later call.
	 */
	private static HttpClient mClient;
	
	private HttpClient() {
		
	}
	
	
	public static HttpClient getInstance() {	
		if (mClient == null) {
			mClient = new HttpClient();
		} 
		return mClient;
	}
	
	
	public void post(String url, Map<String, Object> params, OnResponseListener responseListener) throws IOException {
		post(url, null, params, null , responseListener);
	}
	
	public void postJson(String url, Map<String, String> reqHeaders, String json, OnResponseListener responseListener) throws IOException {
		post(url, reqHeaders, null, json, responseListener);
	}
	
	public void post(String url, Map<String, String> reqHeaders, Map<String, Object> params, String json, OnResponseListener responseListener) throws IOException {		
		URL mUrl = new URL(url);
		HttpURLConnection mConn = (HttpURLConnection)mUrl.openConnection();
		mConn.setRequestMethod(METHOD_POST);
		mConn.setUseCaches(false);
		mConn.setDoInput(true);
		mConn.setDoOutput(true);
		mConn.setInstanceFollowRedirects(true);
		// This is only a default: reqHeaders is applied afterwards, so a Content-Type entry there
		// replaces it.
		mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (reqHeaders != null) {
			setRequestHeaders(mConn, reqHeaders);
		}
		// Headers must be set before connect, because setRequestProperty throws
		// IllegalStateException on a connected HttpURLConnection.
		mConn.connect();
		DataOutputStream dataOut = new DataOutputStream(mConn.getOutputStream());
		if (params != null) {
			String parStr = combineParams(params);
			if (parStr != null) {
				// The body is the plain UTF-8 text, with no length before it.
				dataOut.write(parStr.getBytes("utf-8"));
			}
		}
		if (json != null) {
			dataOut.write(json.getBytes("utf-8"));
		}
		dataOut.flush();
		dataOut.close();
		
		StringBuilder result = new StringBuilder();
		// Any status other than 200, including other 2xx codes, goes to onError; with no listener
		// the result is dropped.
		if (mConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(mConn.getInputStream(),"utf-8"));
			String inputLine;
			// readLine strips line endings, so each line is re-joined with "\n", which leaves a
			// trailing newline on the result.
			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine);
				result.append("\n");
			}
			in.close();
			if (responseListener != null) {
				responseListener.onSuccess(result.toString());
			}
		} else {
			if (responseListener != null) {
				responseListener.onError(mConn.getResponseCode(), mConn.getResponseMessage());
			}
		}

		
	}
	
	public void get(String url) {		
	}
	
	private String combineParams(Map<String, Object> params) {
		if (params != null) {
			StringBuilder strBuilder = new StringBuilder();
			// Each pair gets an "&" prefix, so {a=1, b=2} yields "&a=1&b=2" in the map's iteration
			// order.
			for (String key : params.keySet()) {
				strBuilder.append("&" + key + "=" + params.get(key));
			}
			return strBuilder.toString();
		}
		return null;
	}
	
	private void setRequestHeaders(URLConnection conn, Map<String, String> headers) {
		if (headers != null) {
			for (String key : headers.keySet()) {
				conn.setRequestProperty(key, headers.get(key));
			}
		}
	}
	
	/**
	 * For a request that gets a response, exactly one of these is called; neither is called when
	 * post throws IOException.
	 */
	public interface OnResponseListener {
		public void onSuccess(String result);	
		public void onError(int errCode, String errMsg);
	}
}
