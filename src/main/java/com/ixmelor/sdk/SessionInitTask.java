/*
 * Performs the session-initialisation call as a Callable whose result is an IxmelorConfig.
 * Caller-supplied init properties, minus the reserved names, are merged with fixed app, device and
 * network parameters into one encoded body. The body is sent as an HTTPS POST with an
 * Authorization header and timeouts taken from SdkConfig. The round trip is also timed into
 * InitStatsTask.porTime: a negated start time is stored first, and the end time is added to it
 * afterwards.
 */
package com.ixmelor.sdk;

import android.net.Uri;

import com.ixmelor.api.Ixmelor;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts app, device and network parameters as a form-encoded body to the init URL. Returns the
 * parsed IxmelorConfig, or null on a non-200 response, an I/O or JSON error, or once inactive.
 */
public class SessionInitTask implements Callable {
    public static final String TAG = SessionInitTask.class.getSimpleName();
    /**
     * Parameter names the task sets itself. Init properties with these names are dropped so they
     * cannot duplicate or override the built-in values.
     */
    private static HashSet reservedParams;
    private final Runnable onComplete = null;
    private boolean active = true;
    private IxmelorConfig response;
    private JSONObject initProperties;
    private String model;
    private String platform;
    private String deviceId;
    private String clientKey;
    private String appVersion;
    private String packageName;
    private InitStatsTask timeTask;
    private NetworkType networkType;
    private NetworkSubType networkSubType;
    private String networkOperator;
    private boolean fastNetwork;
    private int osVersion;
    private String localIp;

    static {
        reservedParams = new HashSet();
        reservedParams.add("AppVersion");
        reservedParams.add("PackageName");
        reservedParams.add("Platform");
        reservedParams.add("ClientKey");
        reservedParams.add("DeviceID");
        reservedParams.add("Model");
        reservedParams.add("OSVersion");
        reservedParams.add("NetworkType");
        reservedParams.add("NetworkSubType");
        reservedParams.add("NetworkOperator");
        reservedParams.add("SDKVersion");
        reservedParams.add("IsFastNetwork");
        reservedParams.add("ClientLocalIP");
    }

    public SessionInitTask(JSONObject initProperties, InitStatsTask initStatsTask, String clientKey, String appVersion, String packageName,
                           String platform, String deviceId, String model, int osVersion, NetworkType networkType, NetworkSubType networkSubType,
                           String networkOperator, boolean fastNetwork, String localIp) {
        this.initProperties = initProperties;
        this.timeTask = initStatsTask;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
        this.platform = platform;
        this.deviceId = deviceId;
        this.model = model;
        this.osVersion = osVersion;
        this.networkType = networkType;
        this.networkSubType = networkSubType;
        this.networkOperator = networkOperator;
        this.fastNetwork = fastNetwork;
        this.localIp = localIp;
    }

    private IxmelorConfig executeRequest() {
        if (!this.active) {
            return null;
        }
        if (this.timeTask != null) {
            // Stores the negated start time. For example, a start of 1000 is stored as -1000, and
            // adding an end reading of 1250 later leaves 250, the elapsed time.
            this.timeTask.porTime = Clock.now() * -1;
        }
        HttpsURLConnection httpsURLConnection = null;
        // Leaving this block early skips the request but still records the timing below
        sendRequest:
        try {
            // The header is fetched before the connection is opened. Any IOException from here on
            // is logged, and the method returns null after the timing step.
            String authorization = AuthHeaderProvider.getAuthHeader();
            httpsURLConnection = (HttpsURLConnection) new URL(SdkConfig.getInitUrl()).openConnection();
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setRequestProperty("Authorization", authorization);
            httpsURLConnection.setReadTimeout(SdkConfig.getReadTimeout());
            httpsURLConnection.setConnectTimeout(SdkConfig.getConnectTimeout());
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            String key;
            Uri.Builder builder = new Uri.Builder();
            if (this.active) {
                if (this.initProperties != null) {
                    Iterator keys = this.initProperties.keys();
                    while (keys.hasNext()) {
                        key = (String) keys.next();
                        try {
                            // A JSONException on any one key abandons the whole request and not
                            // just that key. No body is sent, and the method returns the
                            // still-null response.
                            String value = this.initProperties.getString(key);
                            if (!reservedParams.contains(key)) {
                                builder.appendQueryParameter(key, value);
                            }
                        } catch (JSONException e) {
                            Logger.error(TAG, new StringBuilder("Invalid init property: ").append(key).toString());
                            break sendRequest;
                        }
                    }
                }
                // Uri.Builder percent-encodes every name and value. getEncodedQuery below then
                // yields them joined as name=value pairs separated by '&', without a leading '?'.
                builder.appendQueryParameter("AppVersion", this.appVersion).appendQueryParameter("PackageName", this.packageName).appendQueryParameter("Platform", this.platform).appendQueryParameter("ClientKey", this.clientKey).appendQueryParameter("DeviceID", this.deviceId).appendQueryParameter("Model", this.model).appendQueryParameter("OSVersion", Integer.toString(this.osVersion)).appendQueryParameter("NetworkType", this.networkType.toString());
                String subType;
                // On Wi-Fi the subtype is sent as the literal WIFI instead of the mobile subtype's
                // name.
                if (this.networkType == NetworkType.WIFI) {
                    subType = "WIFI";
                } else {
                    subType = this.networkSubType.toString();
                }
                // IsFastNetwork is sent as "1" or "0".
                String encodedQuery = builder.appendQueryParameter("NetworkSubType", subType).appendQueryParameter("NetworkOperator", this.networkOperator).appendQueryParameter("SDKVersion", Ixmelor.VERSION).appendQueryParameter("IsFastNetwork", this.fastNetwork ? "1" : "0").appendQueryParameter("ClientLocalIP", this.localIp).build().getEncodedQuery();
                OutputStream outputStream = httpsURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(encodedQuery);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // getResponseCode completes the exchange and blocks for up to the configured read
                // timeout. Any code other than 200 is logged, and response stays null.
                int responseCode = httpsURLConnection.getResponseCode();
                if (responseCode == 200) {
                    InputStream bufferedInputStream = new BufferedInputStream(httpsURLConnection.getInputStream());
                    try {
                        // The body text is parsed as JSON. A parse error is caught below and
                        // leaves response null.
                        JSONObject json = new JSONObject(SdkConfig.readStream(bufferedInputStream));
                        if (this.active) {
                            this.response = new IxmelorConfig(json);
                            // A config whose configLoaded flag is false is discarded, so the
                            // caller receives null just as it would on an HTTP error.
                            if (this.response.configLoaded) {
                                if (this.response.proxyEnabled) {
                                    bufferedInputStream.close();
                                }
                            } else {
                                this.response = null;
                            }
                        } else {
                            bufferedInputStream.close();
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, "Invalid JSON error: " + e.getMessage());
                    }
                } else {
                    Logger.error(TAG, "Unknown error. Response code: " + responseCode + ", msg: " + httpsURLConnection.getResponseMessage());
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "IOException (NMSessionInitTask): " + e.getMessage());
        } finally {
            // Runs on every path, including a bad property or an IOException, so the connection is
            // always released before timing is recorded.
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
        if (!this.active) {
            return null;
        }
        if (this.active && this.timeTask != null) {
            // A negative porTime still holds the negated start, so adding now gives the elapsed
            // time. A non-negative value at this point is replaced with -1.
            if (this.timeTask.porTime >= 0) {
                this.timeTask.porTime = -1;
            } else {
                this.timeTask.porTime += Clock.now();
            }
        }
        if (this.onComplete != null) {
            this.onComplete.run();
        }
        // Returns null unless a 200 response parsed into a config with configLoaded set.
        return this.response;
    }

    @Override
    public Object call() {
        return executeRequest();
    }
}
