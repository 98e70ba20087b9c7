/*
 * Collects per-request metrics into one pending JSONArray and uploads them in batches through
 * RequestStatsDispatchTask on a single-thread executor. Entries come from RequestMetrics objects
 * or from the arrays passed to addCProxyMetrics, and both go through queueMetric, which adds the
 * current network state. A batch is submitted when it reaches batchSize after start() has run, or
 * when flush() is called. Each submission hands over the array and starts a new one. Every method
 * that touches pendingStats is synchronized on the dispatcher.
 */
package com.ixmelor.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestStatsDispatcher {
	public static final String TAG = RequestStatsDispatcher.class.getSimpleName();

	private String clientKey;
	private String appVersion;
	private NetworkStateCollector networkState;
	/**
	 * This array is only read or replaced while the dispatcher's lock is held, since each method
	 * that touches it is synchronized.
	 */
	private JSONArray pendingStats;
	private CProxyJNI proxyJni;
	Handler handler;
	Runnable starter = new PollingRunnable(this);
	private ExecutorService executor;
	private boolean started = false;
	private int batchSize;
	int metricFrequency;
	
	public RequestStatsDispatcher() {}
	
	public RequestStatsDispatcher(int metricFrequency,
								  int batchSize,
								  String clientKey,
								  String appVersion,
								  NetworkStateCollector networkState,
								  CProxyJNI proxyJni) {
		this.metricFrequency = metricFrequency;
		this.batchSize = batchSize;
		this.clientKey = clientKey;
		this.appVersion = appVersion;
		this.networkState = networkState;
		this.proxyJni = proxyJni;
		pendingStats = new JSONArray();
	}
	
	/**
	 * The handler thread and the executor are created together whenever either is null, so callers
	 * can rely on both existing afterward.
	 */
	private void ensureWorker() {
		if (handler == null || executor == null) {
			final HandlerThread handlerThread = new HandlerThread("NMRequestStatsDispatcher");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
			// single worker thread for sending the stats
			executor = Executors.newSingleThreadExecutor();
		}
	}
	
	/**
	 * The starter runs on the calling thread, and only on the first call. Setting started also
	 * lets queueMetric submit full batches from then on.
	 */
	public final synchronized void start()
	{
		ensureWorker();
		if (!started) {
			starter.run();
			started = true;
		}
	}

	/**
	 * A metric is dropped while the manager is not initialized. Batches are only submitted once
	 * start() has run. For example, with batchSize 10 and 15 metrics queued before start(), the
	 * 16th metric queued afterward submits all 16 together.
	 */
	private synchronized void queueMetric(JSONObject metrics) {
		if (!IxmelorManager.getInstance().initialized) {
			return;
		}
		
		ensureWorker();

		// get the network stats at this moment (may have changed since last request stats)
		NetworkType net_type = this.networkState.networkType;
		NetworkSubType net_subtype = this.networkState.networkSubType;
		String net_sub_type = net_subtype.label;
		String clientIp = this.networkState.localIp;
	    Boolean is_fast = this.networkState.fastNetwork;
	    try {
			metrics.put("net_type", net_type.value);
			metrics.put("net_sub_type", (net_type == NetworkType.WIFI) ? "WIFI" : net_sub_type);
			metrics.put("net_op", URLEncoder.encode(this.networkState.networkOperator, "UTF-8"));
			// This sends a JSON boolean, while the init-stats report sends the string "1" or "0"
			// for the same key.
			metrics.put("is_fast", is_fast);
			metrics.put("clientip", clientIp);
	    } catch (JSONException e) {
			Logger.warn(TAG, "Failed to process request metrics", e);
			return;
	    } catch (UnsupportedEncodingException e) {
	    	Logger.warn(TAG, "Failed to process request metrics", e);
	    	return;
	    }

	    pendingStats.put(metrics);
	    if (pendingStats.length() >= this.batchSize && this.started) {
    		executor.submit(new RequestStatsDispatchTask(pendingStats,
    				this.clientKey,
    				this.appVersion,
    				DeviceInfo.getDeviceId(),
    				DeviceInfo.getModel(),
    				DeviceInfo.getOsVersion(),
    				this.networkState.localIp,
    				this.proxyJni.isDisabled()));
    		// A new array is needed here because the submitted task keeps a reference to the old
    		// one.
    		pendingStats = new JSONArray();
	    }
	}

	/**
	 * The keys from optional are copied first, so the fixed keys put afterward overwrite any key
	 * with the same name. optional must be JSON object text; if parsing fails the whole metric is
	 * dropped with a warning. The arrays need at least 9, 8, 6 and 12 elements. For example,
	 * sizes[6]=300 and sizes[7]=1200 give inbytes 1500.
	 */
	public final synchronized void addCProxyMetrics(String host, String path, int cached, int pop_changed, long[] times, long[] sizes, long[] httperrs, long[] ssl, String optional) {
		try {
			JSONObject metrics = new JSONObject();
			JSONObject optData = new JSONObject(optional.trim());
			@SuppressWarnings("unchecked")
			Iterator<String> i = optData.keys();
			while (i.hasNext()) {
				String key = i.next();
				Object val = optData.get(key);
				if (val != null) {
					metrics.put(key, val);
				}
			}
			
			metrics.put("cproxy_metric", true);
			metrics.put("host", host);
			metrics.put("timestamp", times[0]);
			metrics.put("method", cached);
			metrics.put("flag", pop_changed);
			
			metrics.put("treqheader", times[1]);
			metrics.put("tdns", times[2]);
			metrics.put("tconnect", times[3]);
			metrics.put("tttfb", (times[4] + times[5]));
			metrics.put("tcontent", times[6]);
			metrics.put("treqbody", times[7]);
			metrics.put("ttotal", times[8]);
			
			metrics.put("inbytes", (sizes[6] + sizes[7]));
			metrics.put("outbytes", (sizes[4] + sizes[5]));
			metrics.put("header_in_size", sizes[6]);
			metrics.put("body_in_size", sizes[7]);
			metrics.put("header_out_size", sizes[4]);
			metrics.put("body_out_size", sizes[5]);
			
			metrics.put("nm_status", httperrs[0]);
			metrics.put("error_sys", httperrs[1]);
			metrics.put("error_aux", httperrs[2]);
			metrics.put("error_timeout", httperrs[3]);
			metrics.put("rc_client", httperrs[4]);
			metrics.put("rc_server", httperrs[5]);

			metrics.put("ssl_status", ssl[0]);
			metrics.put("ssl_aux", ssl[1]);
			metrics.put("ssl_version", ssl[2]);
			metrics.put("ssl_cipher", ssl[3]);
			metrics.put("ssl_tm_total", ssl[4]);
			metrics.put("ssl_req_count", ssl[5]);
			metrics.put("ssl_tm_start", ssl[6]);
			metrics.put("ssl_tm_nego", ssl[7]);
			metrics.put("ssl_tm_ttfb", ssl[8]);
			metrics.put("ssl_tm_ttlb", ssl[9]);
			metrics.put("ssl_tr_data_inb", ssl[10]);
			metrics.put("ssl_tr_data_outb", ssl[11]);
			
			metrics.put("path", path);
			
			queueMetric(metrics);
		} catch (JSONException e) {
			Logger.warn(TAG, "Failed to process request metrics", e);
		}
	}

	/**
	 * Maps a RequestMetrics onto the same key set as the other metric source, putting 0 for phases
	 * it does not measure. It assumes markStart and finish ran. For example, start 1000, first
	 * byte 1250 and end 1600 give tttfb 250 and ttotal 600, and tttfb stays 0 if no first byte was
	 * stamped.
	 */
	public final synchronized void addRequestMetrics(RequestMetrics rm) {
		try {
			JSONObject metrics = new JSONObject();
			
			metrics.put("cproxy_metric", false);
			metrics.put("host", rm.host);
			metrics.put("timestamp", rm.startTime); // NOTE: Epoch time (in milliseconds)
			metrics.put("method", rm.method);
			metrics.put("flag", 0);
			
			metrics.put("treqheader", 0);
			metrics.put("tdns", 0);
			metrics.put("tconnect", 0);
			metrics.put("tttfb", (rm.firstByteTime == 0) ? (0) : (rm.firstByteTime - rm.startTime));
			metrics.put("tcontent", 0);
			metrics.put("treqbody", 0);
			metrics.put("ttotal", (rm.endTime - rm.startTime));
			
			metrics.put("inbytes", rm.inBytes);
			metrics.put("outbytes", rm.outBytes);
			metrics.put("header_in_size", 0);
			metrics.put("body_in_size", rm.inBytes);
			metrics.put("header_out_size", 0);
			metrics.put("body_out_size", rm.outBytes);
			
			metrics.put("nm_status", 0);
			metrics.put("sdk_error_code", rm.sdkErrorCode);
			metrics.put("error_sys", 0);
			metrics.put("error_aux", 0);
			metrics.put("error_timeout", 0);
			metrics.put("rc_client", rm.clientReturnCode);
			metrics.put("rc_server", 0);

			metrics.put("ssl_status", 0);
			metrics.put("ssl_aux", 0);
			metrics.put("ssl_version", 0);
			metrics.put("ssl_cipher", 0);
			metrics.put("ssl_tm_total", 0);
			metrics.put("ssl_req_count", 0);
			metrics.put("ssl_tm_start", 0);
			metrics.put("ssl_tm_nego", 0);
			metrics.put("ssl_tm_ttfb", 0);
			metrics.put("ssl_tm_ttlb", 0);
			metrics.put("ssl_tr_data_inb", 0);
			metrics.put("ssl_tr_data_outb", 0);
			metrics.put("ssl_alpn", "");

			metrics.put("metric_source", rm.metricSource);
			
			metrics.put("req_type", rm.requestType);
			metrics.put("https", rm.https);
			metrics.put("path", rm.path);
			
			queueMetric(metrics);
		} catch (JSONException e) {
			Logger.warn(TAG, "Failed to process request metrics", e);
		}
	}
	
	/**
	 * Sends whatever is pending, regardless of batchSize or started, and does nothing when the
	 * batch is empty. It uses the executor that start() or the first queued metric created.
	 */
	public final synchronized void flush() {
		if (pendingStats.length() > 0) {
			executor.submit(new RequestStatsDispatchTask(pendingStats,
					this.clientKey,
					this.appVersion,
					DeviceInfo.getDeviceId(),
					DeviceInfo.getModel(),
					DeviceInfo.getOsVersion(),
					this.networkState.localIp,
					this.proxyJni.isDisabled()));
			pendingStats = new JSONArray();
		}
	}
	
	/**
	 * Sets "host:new_host", such as "a.example:b.example", on every metric still waiting in the
	 * current batch. Batches already submitted are left as they are, and a later call overwrites
	 * the value.
	 */
	public final synchronized void markPopChange(String host, String new_host) {
		try {
			String pop_change = host + ":" + new_host;
	        for (int i = 0; i < pendingStats.length(); i++) {
                JSONObject obj = pendingStats.getJSONObject(i);
                obj.put("pop_change", pop_change);
	        }
		} catch (JSONException e) {
		}
	}
}
