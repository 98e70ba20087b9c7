/*
 * Captures the device's connectivity into public fields: network type and subtype, carrier name
 * and a fast/slow flag. It then submits a SessionInitTask built from those fields plus app and
 * device identifiers. submitRequest only reads the fields, so refreshNetworkState must run first
 * for a request to carry current values. Requests run one at a time on a lazily created
 * single-thread executor, and the returned Future yields the task's result.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class NetworkStateCollector {
    private static final String TAG = NetworkStateCollector.class.getSimpleName();
    private ExecutorService executor;
    private Context context;
    private String packageName;
    private String clientKey;
    private String appVersion;
    public NetworkSubType networkSubType;
    public NetworkType networkType;
    public String networkOperator;
    public boolean fastNetwork;
    /**
     * Starts empty and is never assigned in this class. Whatever a caller stores here is sent as
     * ClientLocalIP.
     */
    public String localIp = "";

    public NetworkStateCollector(Context context, String clientKey, String appVersion, String packageName) {
        this.context = context;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
    }

    /**
     * Also stores the carrier name in networkOperator. Any Throwable, such as a null service on a
     * device without telephony, yields an empty string.
     */
    private String fetchOperatorName(Context context) {
        try {
            this.networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            return this.networkOperator;
        } catch (Throwable t) {
            return "";
        }
    }

    public final void refreshNetworkState() {
        boolean fast;
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(this.context);
        // A null NetworkInfo, meaning no active network, maps both type and subtype to UNKNOWN
        // instead of going through fromValue.
        this.networkType = networkInfo == null ? NetworkType.UNKNOWN : NetworkType.fromValue(networkInfo.getType());
        this.networkSubType = networkInfo == null ? NetworkSubType.UNKNOWN : NetworkSubType.fromValue(networkInfo.getSubtype());
        // A network that is present but not connected counts as slow.
        if (networkInfo == null || !networkInfo.isConnected()) {
            fast = false;
        } else {
            int type = networkInfo.getType();
            int subtype = networkInfo.getSubtype();
            // Wi-Fi always counts as fast, and any type other than mobile never does.
            if (type == ConnectivityManager.TYPE_WIFI) {
                fast = true;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes that count as a fast connection. Codes such as GPRS and EDGE
                // fall to the default and count as slow.
                switch (subtype) {
                    // For example, a connected mobile network with subtype LTE sets fast to true,
                    // while one with subtype EDGE reaches the default and sets it to false.
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        fast = true;
                        break;
                    default:
                        fast = false;
                        break;
                }
            } else {
                fast = false;
            }
        }
        this.fastNetwork = fast;
        // The call has already set the field itself. Assigning its return value here also stores
        // the empty-string fallback when the lookup throws.
        this.networkOperator = fetchOperatorName(this.context);
    }

    /**
     * synchronized so that two concurrent first calls create only one executor.
     */
    public final synchronized Future submitRequest(InitStatsTask initStatsTask, JSONObject initProperties) {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        // The task gets the field values as they are at submission, so a later refreshNetworkState
        // does not change a request that is already queued.
        return this.executor.submit(new SessionInitTask(initProperties, initStatsTask, this.clientKey, this.appVersion, this.packageName, SdkConfig.getPlatform(),
                DeviceInfo.getDeviceId(), DeviceInfo.getModel(), DeviceInfo.getOsVersion(), this.networkType, this.networkSubType,
                this.networkOperator, this.fastNetwork, this.localIp));
    }
}
