/*
 * Uploads one batch of per-request metrics. run() wraps the JSONArray passed in, together with
 * client, app and device fields, in a single JSON object. It gzips that object and POSTs it over
 * HTTPS with an Authorization header to the request-stats URL. A null or empty batch sends
 * nothing, and JSON, encoding and I/O errors end the run without telling the caller.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestStatsDispatchTask implements Runnable {
	private static final String TAG = RequestStatsDispatchTask.class.getSimpleName();
	
	/**
	 * The dispatcher hands over its pending array and then replaces it with a new one, so no later
	 * metric is added to the array this task sends.
	 */
	private JSONArray requests;
	private String clientKey;
	private String appVersion;
	private boolean passthru;
	private String deviceId;
	private String model;
	private int osVersion;
	private String clientIp;

	/**
	 * The device and network values are taken by the dispatcher when it submits the batch, so the
	 * upload reflects the state at that moment, not when the executor gets to run it.
	 */
	public RequestStatsDispatchTask(JSONArray requests, 
									String clientKey, 
									String appVersion, 
									String deviceId, 
									String model, 
									int osVersion, 
									String clientIp, 
									boolean passthru) {
		this.requests = requests;
		this.clientKey = clientKey;
		this.appVersion = appVersion;
		this.clientIp = clientIp;
		this.deviceId = deviceId;
		this.model = model;
		this.osVersion = osVersion;
		this.passthru = passthru;
	}
	
	@Override
	public void run() {
		if (this.requests == null || this.requests.length() == 0) {
			return;
		}
		
		JSONObject json = new JSONObject();
    	HttpsURLConnection conn = null;
    	try {
    		json.put("requests", this.requests);
    		json.put("clientkey", this.clientKey);
    		json.put("os", SdkConfig.getOsName());
    		json.put("os_ver", Integer.toString(this.osVersion));
    		// The model is URL-encoded inside the JSON, so a model "Model X" goes out as
    		// "Model+X".
    		json.put("model", URLEncoder.encode(this.model, "UTF-8"));
    		json.put("app_ver", this.appVersion);
    		json.put("sdk_ver", Ixmelor.VERSION);
    		json.put("device_id", this.deviceId);
    		json.put("clientip", this.clientIp);
    		json.put("passthru", this.passthru);
    		
    		try {
    			URL url = new URL(SdkConfig.getRequestStatsUrl());
    			String authHeaderValue = AuthHeaderProvider.getAuthHeader();
    			conn = (HttpsURLConnection) url.openConnection();
    			conn.setUseCaches(false);
    			conn.setRequestProperty("Authorization", authHeaderValue);
    			conn.setRequestProperty("Content-Type", "application/json");
    			conn.setRequestProperty("Content-Encoding", "gzip");
    			conn.setRequestMethod("POST");
    			conn.setDoOutput(true);
    			
    			// The gzip stream must be closed before the response code is read, because closing
    			// writes the gzip trailer that completes the body.
    			OutputStream out = conn.getOutputStream();
    			GZIPOutputStream gzipOut = new GZIPOutputStream(out);
    			gzipOut.write(json.toString().getBytes());
    			gzipOut.close();
    			out.close();
    			
    			// Reading the response code completes the post. A failed upload is not retried, and
    			// that batch of metrics is lost.
    			conn.getResponseCode();
    		} catch (IOException e) {
    		} finally {
    			// Disconnect runs even after an I/O failure, so the connection opened for this
    			// batch is always released.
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
