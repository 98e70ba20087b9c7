package com.ixmelor.sdk;

import android.content.Context;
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
    public String localIp = "";

    public NetworkStateCollector(Context context, String clientKey, String appVersion, String packageName) {
        this.context = context;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
    }

    /**
     * Returns "" if the telephony lookup throws. On success the name is also cached in
     * networkOperator.
     */
    private String fetchOperatorName(Context context) {
        String str = "";
        try {
            this.networkOperator = ((TelephonyManager) context.getSystemService("phone")).getNetworkOperatorName();
            return this.networkOperator;
        } catch (Throwable th) {
            return str;
        }
    }

    /**
     * submitRequest copies the network fields at submission time, so call this first to send
     * current values.
     */
    public final void refreshNetworkState() {
        boolean z;
        NetworkInfo a2 = NetworkUtils.getNetworkInfo(this.context);
        this.networkType = a2 == null ? NetworkType.UNKNOWN : NetworkType.fromValue(a2.getType());
        this.networkSubType = a2 == null ? NetworkSubType.UNKNOWN : NetworkSubType.fromValue(a2.getSubtype());
        if (a2 == null || !a2.isConnected()) {
            z = false;
        } else {
            int type = a2.getType();
            int subtype = a2.getSubtype();
            // Type 1 is ConnectivityManager.TYPE_WIFI and type 0 is TYPE_MOBILE. Wi-Fi always
            // counts as fast, and any other type never does.
            if (type == 1) {
                z = true;
            } else if (type == 0) {
                // Mobile subtypes that count as a fast connection
                switch (subtype) {
                    // These are TelephonyManager NETWORK_TYPE codes for UMTS, EVDO, the HSPA
                    // family, LTE and EHRPD. Codes such as GPRS and EDGE fall to the default and
                    // count as slow.
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        z = true;
                        break;
                    default:
                        z = false;
                        break;
                }
            } else {
                z = false;
            }
        }
        this.fastNetwork = z;
        this.networkOperator = fetchOperatorName(this.context);
    }

    /**
     * The executor is created lazily and is single-threaded, so init requests run one at a time in
     * submission order. Synchronization keeps two callers from creating two executors.
     */
    public final synchronized Future submitRequest(InitStatsTask initStatsTask, JSONObject jSONObject) {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        ExecutorService executorService = this.executor;
        String str = this.clientKey;
        String str2 = this.appVersion;
        String str3 = this.packageName;
        return executorService.submit(new SessionInitTask(jSONObject, initStatsTask, str, str2, str3, SdkConfig.getPlatform(),
                DeviceInfo.getDeviceId(), DeviceInfo.getModel(), DeviceInfo.getOsVersion(), this.networkType, this.networkSubType,
                this.networkOperator, this.fastNetwork, this.localIp));
    }
}
