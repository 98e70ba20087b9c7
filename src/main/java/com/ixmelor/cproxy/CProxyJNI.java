package com.ixmelor.cproxy;

import com.ixmelor.sdk.LocalProxy;
import com.ixmelor.sdk.IxmelorManager;
import com.ixmelor.sdk.ProxyRouter;
import com.ixmelor.sdk.ProxyStarter;
import com.ixmelor.sdk.RequestStatsDispatcher;

/**
 * Java side of the cproxy native library: native entry points plus static callbacks invoked from
 * native code. The shared instance comes from setInstance, and getInstance returns null until that
 * has been called.
 */
public class CProxyJNI {

    public static final String TAG = CProxyJNI.class.getSimpleName();
    private final String LIBRARY_NAME = "cproxy";
    private final String LIBRARY_FILE_NAME = "libcproxy.so";
    private final String SYSLOG_NAME = "syslog";

    private final int stateZero = 0;
    private final int stateOne = 1;
    private final int stateTwo = 2;
    private final int stateThree = 3;
    private final int stateFour = 4;
    private final int stateFive = 5;
    private final int stateSix = 6;

    private final int modeZero = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;



    // Whether or not the proxy is enabled
    public boolean enabled = true;

    // Collector for HTTP metrics
    protected RequestStatsDispatcher metricsListener;

    // Proxy selector
    public ProxyRouter proxySelector;

    // Singleton instance
    private static CProxyJNI instance;

    // Notified when the proxy is stopped and started again
    public LocalProxy localProxy;


    //////////////////////////////////////////////////////
    //
    //  Static native methods
    //
    //////////////////////////////////////////////////////

    // Performs initialization
    public static native int init();


    // Notifies cproxy that the current metrics listener has changed
    public static native void refreshListener();

    /* Resets the Proxy */
    private static native int shutdown();

    public static native int setValue(int name, int value);

    public static native void setString(int name, String value);

    public native static void setClientKey(String propertyKey);

    public static native int getValueByString(int key, String value);

    // Returns the port of the local proxy
    public static native int getPort();


    public static native boolean setTLSProxyList(final String[] hostNames);

    // Sets the list of servers used by cproxy
    private static native boolean setServerList(String[] serverList);

    // Sets the server time
    private static native void setServerTime(long serverTime);

    private static native void setReportSuspendedInfo(String className, String methodName);

    private static native void setReportMetricsInfo(String className, String methodName);

    private native static void reportMetricsPlaceholder(int modeId, String hostName, int proxyId, String url,
                                                        int numRequests, int numCacheHits, long[] clientToProxyTimes, long[] sizes,
                                                        long[] statusCodes, long[] sslTimes, String optional);

    private native static void reportSuspendedPlaceholder(String event, String externalIp);

    public static native String [] genKeysAndCerts(String[] sans, String sslKey, String rootKey, String path, String rootCertificate);


    /* Enables SSL (TLS) with the server key and cert */
    public static native int enableSSL(String key, String certificate);
    public static native int disableSSL();

    //////////////////////////////////////////////////////
    //
    //  Callback methods from native
    //
    //////////////////////////////////////////////////////

    /* Reports metrics to the installed listener */
    public static void reportMetrics(int modeId, String hostName, int proxyId, String url,
                                      int numRequests, int numCacheHits, long[] clientToProxyTimes, long[]
                                              sizes, long[] statusCodes, long[] sslTimes, String optional) {

        // Call native code placeholder
        reportMetricsPlaceholder(modeId, hostName, proxyId, url, numRequests, numCacheHits, clientToProxyTimes, sizes, statusCodes, sslTimes, optional);

        // A modeId of Integer.MAX_VALUE carries no metrics. The method returns after the name
        // report below and never reaches the listener.
        if (modeId == Integer.MAX_VALUE) {
            // Tell native code the name of the method that made this call
            String currentClassPath = CProxyJNI.class.getName();
            // The first stack frame belonging to this class is this method itself, so its own name
            // is what gets sent.
            for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                if (ste.getClassName().equals(CProxyJNI.class.getName())) {
                    setReportMetricsInfo(currentClassPath, ste.getMethodName());
                    break;
                }
            }
            return;
        }

        // Needs setInstance to have run first; otherwise sInstance is null and the field reads
        // below throw.
        CProxyJNI sInstance = CProxyJNI.getInstance();
        // Metrics reach the listener only when metricCallbackEnabled is set and a listener is
        // installed; otherwise the report is dropped. The arrays must hold at least 7, 8, 12 and 6
        // entries, or the indexing below throws ArrayIndexOutOfBoundsException.
        if (sInstance.metricCallbackEnabled && sInstance.metricsListener != null) {
            // This section is for debugging the intake of metrics
            StringBuilder debugBuilder = new StringBuilder();
            debugBuilder.append("HOST: " + hostName + ", URL: " + url);
            debugBuilder.append("\nMETHOD: " + numRequests);
            debugBuilder.append("\nTMVALUES: " + clientToProxyTimes[0] + ", " + clientToProxyTimes[1] +
                                                ", " + clientToProxyTimes[2] + ", " + clientToProxyTimes[3] + ", " +
                                                clientToProxyTimes[4] + ", "
                                + clientToProxyTimes[5] + ", " + clientToProxyTimes[6]);
            debugBuilder.append("\nTRVALUES: "
                                + sizes[0] + ", " + sizes[1] + ", "
                                + sizes[2] + ", " + sizes[3] + ", "
                                + sizes[4] + ", " + sizes[5] + ", "
                                + sizes[6] + ", " + sizes[7]);
            debugBuilder.append("\nSSLVALUES: " + sslTimes[0] + ", " + sslTimes[1] + ", " + sslTimes[2] +
                                                ", " + sslTimes[3] + ", " + sslTimes[4] + ", "
                                + sslTimes[5] + ", " + sslTimes[6] + ", " + sslTimes[7] +
                                                ", " + sslTimes[8] + ", " + sslTimes[9] + ", "
                                + sslTimes[10] + ", " + sslTimes[11]);
            debugBuilder.append("\nSTATUS_CODES: " + statusCodes[0] + ", " + statusCodes[1] + ", " +
                                                statusCodes[2] + ", " + statusCodes[3] + ", " + statusCodes[4] + ", " + statusCodes[5]);
            debugBuilder.append("\n----------------");

            sInstance.metricsListener.addCProxyMetrics(hostName, url, numRequests, numCacheHits, clientToProxyTimes,
                                                       sizes, statusCodes, sslTimes, optional);
        }
    }

    /* Reports a suspend event */
    public static void reportSuspended(String event, String externalIp)
    {
        reportSuspendedPlaceholder(event, externalIp);
            // The two setup events report this method's name the same way reportMetrics does. Any
            // other event shuts the manager down. event must be non-null.
            if (event.equalsIgnoreCase("SHOULD_SETUP") | event.equalsIgnoreCase("SHOULD_CALL_THROUGH")) {
                // Tell native code the name of the method that made this call
                String currentClassPath = CProxyJNI.class.getName();
                for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                    if (ste.getClassName().equals(CProxyJNI.class.getName())) {
                        setReportSuspendedInfo(currentClassPath, ste.getMethodName());
                        break;
                    }
                }
            }
            else {
                IxmelorManager.getInstance().shutdown();
            }
    }


    //////////////////////////////////////////////////////
    //
    //  Static setup methods
    //
    //////////////////////////////////////////////////////


    public static void initFlags() {
        // Any Throwable, including UnsatisfiedLinkError when the native library is not loaded, is
        // swallowed, so this never fails for the caller.
        try {
            setValue(5, 1);
        } catch (Throwable e) {
                return;
        }

    }


    /* Starts the proxy and gives its port to the proxy selector */
    public final boolean start() {
        // The selector is switched off and listeners are told before shutdown, so nothing is
        // routed to the old port during the restart. If init fails, the selector stays off and
        // onProxyStopped is the last event sent.
        try {
            // Disable proxy while we setup
            proxySelector.enabled = false;
            localProxy.onProxyStopped();

            // Force the proxy into a known state
            CProxyJNI.shutdown();

            // Wake up the proxy
            int rc = CProxyJNI.init();
            // Return codes 0 and 1 both count as running; any other code leaves running false.
            running = (rc == 0 || rc == 1);
            if (running) {
                // Give the port to the proxy object
                proxySelector.setProxy(ProxyStarter.createProxy(CProxyJNI.getPort()));
                // Turn proxy selector back on
                proxySelector.enabled = true;
                localProxy.onProxyStarted();
            }
            return running;
        } catch (Exception e) {
            return false;
        }
    }


    /* Updates the proxy inventory with new servers */
    public static void setServers(final String[] serverList, long time) {
        // An empty list is ignored, keeping the previous servers and time; a null list throws. The
        // time is set before the list.
        if (serverList.length > 0) {
            setServerTime(time);
            setServerList(serverList);
        }
    }


    public static void setInstance(CProxyJNI instance_) {
        instance = instance_;
    }

    public static CProxyJNI getInstance() {
        return instance;
    }

    //////////////////////////////////////////////////////
    //
    //  Metrics listener management
    //
    //////////////////////////////////////////////////////

    /* Sets the current metrics listener */
    public final void setMetricsListener(RequestStatsDispatcher listener) {
        metricsListener = listener;
    }

    /* Returns the current metrics listener */
    public final RequestStatsDispatcher getMetricsListener() {
        return metricsListener;
    }


    //////////////////////////////////////////////////////
    //
    //  Status and control methods
    //
    //////////////////////////////////////////////////////

    public final boolean isDisabled() {
        return !enabled;
    }
    public boolean running = false;
    public boolean keepAlive = true;
    public boolean dnsCacheEnabled = true;
    public boolean metricCallbackEnabled = false;
    public boolean useNp2StreamFastConnect = false;

}
