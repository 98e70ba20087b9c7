/*
 * Sends one startup-timing report. A caller sets the three public timing fields after
 * construction. run() then builds a JSON object from those timings, the collector's current
 * network state, device info and SDK config. It gzips that object and POSTs it over HTTPS with an
 * Authorization header to the init-stats URL. JSON, encoding and I/O errors end the run quietly,
 * so the report is either sent once or dropped.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.Ixmelor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InitStatsTask implements Runnable {
	private static final String TAG = InitStatsTask.class.getSimpleName();

	/**
	 * These timings are filled in by the caller after construction, and run() sends nothing unless
	 * all three are positive.
	 */
	public long porTime;
	public long cpTime;
	public long tTime;
	private String clientKey;
	private String appVersion;
	private NetworkStateCollector networkState;
	private boolean passthru;
	
	public InitStatsTask(String clientKey, String appVersion, NetworkStateCollector networkState) {
		this.clientKey = clientKey;
		this.appVersion = appVersion;
		this.networkState = networkState;
	}
	
	@Override
	public void run() {
		// A field still at its default of 0 counts as unset, so the report is skipped rather than
		// sent with a missing timing.
		if ((cpTime <= 0) || (porTime <= 0) || (tTime <= 0)) {
			return;
		}
		
		// Send initial stats
		NetworkType net_type = this.networkState.networkType;
    	String net_sub_type = this.networkState.networkSubType.label;
    	String net_op = this.networkState.networkOperator;
    	Boolean is_fast = this.networkState.fastNetwork;
    	
    	JSONObject json = new JSONObject();
    	// Declared outside the inner try so the finally block can disconnect whatever was opened,
    	// even when writing the body throws.
    	HttpsURLConnection conn = null;
    	try {
    		json.put("timestamp", Clock.currentTimestamp());
    		json.put("por_time", porTime);
    		json.put("cp_time", cpTime);
    		json.put("t_time", tTime);
    		json.put("net_type", net_type.value);
    		// On Wi-Fi the literal "WIFI" replaces the collector's sub-type label, so Wi-Fi
    		// reports never carry a cellular sub-type.
    		json.put("net_sub_type", (net_type == NetworkType.WIFI) ? "WIFI" : net_sub_type);
    		// The operator and the model are URL-encoded inside the JSON, so a model "Model X" is
    		// sent as "Model+X".
    		json.put("net_op", URLEncoder.encode(net_op, "UTF-8"));
    		json.put("is_fast", is_fast ? "1" : "0");
    		json.put("clientkey", this.clientKey);
    		json.put("os", SdkConfig.getOsName());
    		json.put("os_ver", Integer.toString(DeviceInfo.getOsVersion()));
    		json.put("app_ver", this.appVersion);
    		json.put("sdk_ver", Ixmelor.VERSION);
    		json.put("model", URLEncoder.encode(DeviceInfo.getModel(), "UTF-8"));
    		json.put("device_id", DeviceInfo.getDeviceId());
    		json.put("passthru", this.passthru);
    		
    		try {
    			URL url = new URL(SdkConfig.getInitStatsUrl());
    			String authHeaderValue = AuthHeaderProvider.getAuthHeader();
    			conn = (HttpsURLConnection) url.openConnection();
    			conn.setUseCaches(false);
    			conn.setRequestProperty("Authorization", authHeaderValue);
    			conn.setRequestProperty("Content-Type", "application/json");
    			conn.setRequestProperty("Content-Encoding", "gzip");
    			conn.setRequestMethod("POST");
    			conn.setDoOutput(true);
    			
    			OutputStream out = conn.getOutputStream();
    			// Closing the gzip stream flushes it and writes the gzip trailer, and that has to
    			// happen before the response is read. getBytes() uses the platform default
    			// charset, which is UTF-8 on Android.
    			GZIPOutputStream gzipOut = new GZIPOutputStream(out);
    			gzipOut.write(json.toString().getBytes());
    			gzipOut.close();
    			out.close();
    			
    			// Reading the response code completes the post. Any status other than 200 or 204,
    			// and any IOException, drops the report; there is no retry.
    			conn.getResponseCode();
    		} catch (IOException e) {
    		} finally {
    			if (conn != null) {
    				conn.disconnect();
    			}
    		}
    	} catch (JSONException e) {
    		// This should never happen
    	} catch (UnsupportedEncodingException e) {
    		// This should never happen
    	}
	}

}
