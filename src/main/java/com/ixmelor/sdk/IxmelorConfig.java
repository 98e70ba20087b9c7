/*
 * Holds the settings parsed from a portal JSON response and is the object serialized as the cached
 * config. The constructor reads the required keys first, and a JSONException from any of them
 * stops parsing. The object then keeps its defaults plus the values read so far, with configLoaded
 * still false, which configureCProxy treats as failure and which prevents caching. Optional keys
 * are guarded by has checks or by local catches.
 */
package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxmelorConfig implements Serializable {
    public static final String CLASS_NAME = IxmelorConfig.class.getSimpleName();

    public boolean configLoaded = false;
    public boolean proxyEnabled = false;
    public boolean passthrough = false;
    public boolean keepAlive = true;
    public boolean dnsCacheEnabled = true;
    public boolean metricCallbackEnabled = true;
    public boolean useNp2StreamFastConnect = false;

    boolean hibernateMode = false;
    /**
     * Defaults to 24 hours in milliseconds; HibernateFrequency arrives in seconds and is
     * multiplied by 1000.
     */
    long hibernateFrequency = 24 * 3600 * 1000L;

    /**
     * Frequencies are kept in milliseconds; MetricFrequency and HealthCheckFrequency arrive in
     * seconds and are multiplied by 1000.
     */
    int metricFrequency = 10 * 1000;
    int metricBatchSize = 100;
    int healthCheckFrequency = 3 * 1000;

    /**
     * In milliseconds; the default -1 also applies when EnableCachingResponse or ActualPOP is
     * missing, and makes InitTask delete the cache file. Example: 300 gives 300000, so a cache
     * loaded 250 s after EpochTime is still valid.
     */
    int cachingResponseTtl = -1;

    /**
     * In seconds, from SessionInit.EpochTime, or reset to now when InitTask runs a cached pass.
     */
    long epochTime = -1;
    String actualPop;
    String[] nProxyList = {};
    int listMode = ProxyMode.NONE;
    List hostList = new ArrayList<String>();

    /**
     * Serialized with the object, so a config read back from the cache file is not written again.
     */
    boolean cacheWritten = false;

    public boolean disableIxmelorHeader = true; // default is to not send headers
    public int acceleratedConfigGeneration = -1;

    public String clientIp = "";

    String[] tlsProxyList = {};
    String[] tlsHosts = {};
    int tlsConfigGeneration = 1;

    public IxmelorConfig(JSONObject configuration) {
        try {
            proxyEnabled = configuration.getBoolean("IsProxyEnabled");
            passthrough = configuration.getBoolean("IsPassthrough");
            keepAlive = configuration.getBoolean("IsKeepAlive");
            dnsCacheEnabled = configuration.getBoolean("IsDNSCache");
            metricCallbackEnabled = configuration.getBoolean("IsMetricCallback");
            useNp2StreamFastConnect = configuration.getBoolean("UseNP2StreamFastConnect");

            metricFrequency = configuration.getInt("MetricFrequency") * 1000;
            metricBatchSize = configuration.getInt("MetricBatchSize");
            healthCheckFrequency = configuration.getInt("HealthCheckFrequency") * 1000;

            hibernateMode = configuration.getBoolean("HibernateMode");
            hibernateFrequency = configuration.getInt("HibernateFrequency") * 1000L;

            JSONObject sessionObject = configuration.getJSONObject("SessionInit");
            // A missing NProxyList aborts parsing, and an empty string splits into one empty
            // element rather than an empty array.
            nProxyList = sessionObject.getString("NProxyList").split(",");
            epochTime = sessionObject.getLong("EpochTime");

            if (sessionObject.has("ClientIP")) {
                clientIp = sessionObject.getString("ClientIP");
            }

            // The header flag is read only when a ClientIP was supplied; otherwise headers stay
            // disabled.
            if (configuration.has("DisableIxmelorRequestHeader") && clientIp.length() > 0) {
                disableIxmelorHeader = configuration.getBoolean("DisableIxmelorRequestHeader");
            }

            String configValue;
            if (sessionObject.has("TLSProxyList") && (configValue = sessionObject.getString("TLSProxyList")) != null) {
                tlsProxyList = configValue.split(",");
            }

            if (sessionObject.has("TLSHosts") && (configValue = sessionObject.getString("TLSHosts")) != null) {
                tlsHosts = configValue.split(",");
            }

            try {
                // A non-integer TLSConfigGeneration falls back to 1 instead of aborting the whole
                // parse.
                tlsConfigGeneration = (sessionObject.has("TLSConfigGeneration")) ? sessionObject.getInt("TLSConfigGeneration") : 1;
            } catch (JSONException e) {
                tlsConfigGeneration = 1;
            }

            if (sessionObject.has("AcceleratedConfigGeneration")) {
                acceleratedConfigGeneration = sessionObject.getInt("AcceleratedConfigGeneration");
            }

            try {
                // actualPop is read first, so a missing ActualPOP also skips EnableCachingResponse
                // and leaves caching off, while a missing EnableCachingResponse keeps actualPop.
                actualPop = configuration.getString("ActualPOP");
                cachingResponseTtl = configuration.getInt("EnableCachingResponse") * 1000;
            } catch (JSONException jsonException) {
                cachingResponseTtl = -1;
            }

            JSONArray listValues = null;
            // A non-empty Whitelist wins, and Blacklist is read only otherwise. getJSONArray
            // throws on a missing key, so Whitelist must always be present and Blacklist only when
            // Whitelist is empty.
            if (configuration.getJSONArray("Whitelist") != null && configuration.getJSONArray("Whitelist").length() > 0) {
                listValues = configuration.getJSONArray("Whitelist");
                listMode = ProxyMode.WHITELIST;
            } else if (configuration.getJSONArray("Blacklist") != null && configuration.getJSONArray("Blacklist").length() > 0) {
                listValues = configuration.getJSONArray("Blacklist");
                listMode = ProxyMode.BLACKLIST;
            } else {
                listMode = ProxyMode.NONE;
            }
            if (listValues != null) {
                for (int i = 0; i < listValues.length(); i++) {
                    hostList.add(listValues.getString(i));
                }
            }
            configLoaded = true;

        } catch (JSONException e) {
            Logger.error("Initialization", "Error parsing configuration: " + e.getMessage());
        }
    }

}
