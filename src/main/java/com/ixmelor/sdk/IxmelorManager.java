/*
 * Singleton that owns the SDK's runtime state and drives initialization. initialize checks the
 * environment and the hibernate window stored in shared preferences. It then either runs InitTask
 * passes or registers a NetworkChangeReceiver to wait for connectivity. With a valid cached
 * config, a pass using it runs on the caller's thread first, and a background pass then fetches a
 * fresh config and carries the cached pop. Each pass calls configureCProxy, then startProxy and
 * finally notifyInitialized; shutdown stops the started components and clears the flags.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.List;

import org.json.JSONObject;

public class IxmelorManager {
    public static final String CLASS_NAME = IxmelorManager.class.getSimpleName();

    /**
     * Created at class load; getInstance returns this one object.
     */
    private static IxmelorManager instance = new IxmelorManager();
    public NetworkStateCollector portalClient;
    public String apiKey;
    public Context context;
    public JSONObject rawConfig;
    public Runnable initCallback;
    public IxmelorConfig config;
    public boolean accelerated = false;
    /**
     * Set by InitTask once a pass gets past the config; initialize returns early while it is set,
     * until shutdown clears it.
     */
    public boolean authenticated = false;
    AppBackgroundTracker activityListener;
    ConnectivityReceiver connectivityReceiver;
    public RequestStatsDispatcher metricsReporter;
    public CProxyJNI nativeProxy = new CProxyJNI();
    NetworkChangeReceiver networkReceiver;
    public boolean initialized = false;
    public SslAccelerator sslManager = null;
    ProxyRouter proxySelector;
    LocalProxy localProxy;
    ProxyHealthCheck proxyHealthCheck;
    String packageName;
    String versionName;
    /**
     * Checked by InitTask right after it stores the config; once shutdown sets it, a pass stops
     * there.
     */
    boolean shutdownRequested = false;

    /**
     * InitTask writes hibernate state and the config cache under these names.
     */
    final String hibernateFileName = "com.ixmelor.NMHibernateFile";
    final String hibernateStartKey = "NMHibernateStartTime";
    final String hibernateDurationKey = "NMHibernateDuration";

    final String cachedConfigFileName = "com.ixmelor.CachedConfigFile";

    /**
     * Selects the branch in initialize that runs InitTask on the calling thread when no cached
     * config exists.
     */
    private boolean retryAllowed = false;


    public static IxmelorManager getInstance() {
        return instance;
    }

    /**
     * Returns without calling callback when already initialized or authenticated, when the context
     * is not an Application, on API levels above 25, or while hibernating. Every error is logged
     * and swallowed so the host app never sees it.
     */
    public final void initialize(Context initContext, String key, JSONObject initProperties, Runnable callback) {
        try {
            Logger.info("Initialization", "Starting Ixmelor initialization.");

            if (initialized) {
                Logger.info("Initialization", "Ixmelor is already initialized. Aborting initialize call.");
                return;
            }

            if (authenticated) {
                Logger.info("Initialization", "Ixmelor is already authenticated. Initialization in progress or failed. Aborting initialize call.");
                return;
            }

            if (!(initContext instanceof Application)) {
                Logger.info("Initialization", "Application context required. Please use getApplicationContext() to initialize Ixmelor");
                return;
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                Logger.info("Initialization", "Ixmelor does not yet support this Android OS version. Aborting initialize call.");
                return;
            }

            this.context = initContext;
            this.apiKey = key;
            this.rawConfig = initProperties;

            this.packageName = this.context.getPackageName();
            PackageManager packageManager = this.context.getPackageManager();
            try {
                // A failed version lookup does not abort; "?" is passed on to the collector and
                // metrics objects instead.
                PackageInfo packageInfo = packageManager.getPackageInfo(this.packageName, 0);
                this.versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException exception) {
                this.versionName = "?";
            }

            DeviceInfo.init(this.context);

            this.initCallback = callback;

            if (sslManager == null) {
                sslManager = new SslAccelerator(context);
            }
            Bootstrap.init(initContext);

            SharedPreferences hibernateFilePref = this.context.getSharedPreferences(hibernateFileName, Context.MODE_PRIVATE);

            // Hibernate Mode check
            boolean hibernate = false;

            long currentTime = Clock.now();
            long hibernateStart = hibernateFilePref.getLong(hibernateStartKey, -1);
            long hibernateDuration = hibernateFilePref.getLong(hibernateDurationKey, -1);

            // Example: a start of 1000000 and a duration of 86400000 keep initialize returning
            // here until Clock.now reaches 87400000; a start of -1 skips the check.
            if (hibernateStart != -1 && currentTime < (hibernateStart + hibernateDuration)) {
                hibernate = true;
            }

            if (hibernate) {
                Logger.info("Initialization", "Ixmelor SDK is currently in hibernate mode.");
                return;
            }

            if (NetworkUtils.isConnected(context)) {
                Logger.info("Initialization", "Starting Ixmelor init task in background. Time is: " + System.currentTimeMillis());

                // Null when the cache file is missing, unreadable or expired.
                IxmelorConfig cachedConfig = loadCachedConfig();

                InitTask initTask = new InitTask(this);

                Logger.info("Initialization", "startInitTask");
                // Without a cached config and with retries allowed, the config is fetched on this thread.
                if (cachedConfig == null && retryAllowed) {
                    initTask.run();
                    return;
                } else if (cachedConfig != null) {
                    // The cached pass runs on the caller's thread before the fresh fetch; its pop
                    // is then handed to the fetching pass so HostUpdateTask can detect a changed
                    // pop.
                    InitTask backgroundTask = new InitTask(this);
                    backgroundTask.config = cachedConfig;
                    backgroundTask.run();

                    initTask.pop = cachedConfig.actualPop;
                }

                // Only report timing metrics on a random sample
                InitStatsTask stats = null;
                // About 5% of starts get a timing report; tTime holds the negated start, so
                // InitTask can add the end time.
                if(Math.random() > 0.95) {
                    // The report reads the network state, so the collector must exist already.
                    if (this.portalClient == null) {
                        this.portalClient = new NetworkStateCollector(this.context, this.apiKey, this.versionName, this.packageName);
                    }
                    stats = new InitStatsTask(this.apiKey, this.versionName, this.portalClient);
                    stats.tTime = Clock.now() * (-1);
                    initTask.timeTask = stats;
                }

                // If the cached pass already initialized, this fetching pass takes the re-run
                // branches of InitTask and mostly refreshes settings.
                new Thread(initTask).start();
            } else {
                Logger.info("Initialization", "No connection. Ixmelor init task will startInitTime when connectivity is detected");
                // Init waits for a connectivity broadcast. This receiver is unregistered in
                // shutdown, or here when initialize is called again before it heard one.
                if (networkReceiver != null) {
                    this.context.unregisterReceiver(networkReceiver);
                }
                networkReceiver = new NetworkChangeReceiver(this);
                this.context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Throwable t) {
            // Unexpected errors in the initialization code shouldn't block the users app.
            Logger.error("Initialization", ("Error initializing Ixmelor: " + t.getMessage()));
        }
    }

    /**
     * Stops the health check and the local proxy, disables the selector, and clears initialized,
     * accelerated and authenticated, so initialize no longer returns early on them. It also
     * unregisters the lifecycle callbacks and both receivers. Synchronized with notifyInitialized;
     * an exception at any step is ignored and skips the steps after it.
     */
    public final synchronized void shutdown() {
        try {
            if (proxyHealthCheck != null) {
                proxyHealthCheck.stop();
                proxyHealthCheck.release();
            }

            if (proxySelector != null) {
                proxySelector.enabled = false;
            }

            if (localProxy != null) {
                localProxy.stop();
            }

            initialized = false;
            accelerated = false;
            authenticated = false;
            rawConfig = null;

            shutdownRequested = true;

            if(activityListener != null) {
                ((Application) context).unregisterActivityLifecycleCallbacks(activityListener);
            }

            if(connectivityReceiver != null) {
                context.unregisterReceiver(connectivityReceiver);
            }

            if(networkReceiver != null) {
                context.unregisterReceiver(networkReceiver);
            }

        } catch (Throwable exception) {
            //Failures on shutdown should be silent.
        }
    }

    /***
     * @return true if we can start acceleration or already accelerated, false if we can't accelerate.
     */
    final boolean startProxy(IxmelorConfig ixmelorConfiguration) {
        try {
            // A re-run keeps the existing selector and local proxy.
            if (initialized) {
                return true;
            }

            // The selector is built for the native proxy's port with the config's list mode and
            // hosts. Both objects are handed to nativeProxy before the start is attempted.
            this.proxySelector = (new ProxyStarter(CProxyJNI.getPort(), ixmelorConfiguration.listMode, ixmelorConfiguration.hostList)).createProxySelector();
            this.localProxy = new LocalProxy(context, nativeProxy, "127.0.0.1");
            nativeProxy.proxySelector = this.proxySelector;
            nativeProxy.localProxy = this.localProxy;

            // The selector is enabled only when at least one proxy exists and the local proxy
            // started; otherwise both objects stay assigned and false is returned.
            if (this.proxySelector.hasProxies() && this.localProxy.start()) {
                this.proxySelector.enabled = true;
                return true;
            }

            // proxies are not started, or they're not ready.
            return false;
        } catch (Throwable exception) {
            return false;
        }
    }

    /**
     * Pushes a config into the native proxy and returns whether it is running. On the first pass
     * it loads the library and sets the host list, and native init runs only while the proxy is
     * not running, with results 0 or 1 counting as running. A re-run only updates servers, TLS
     * proxies, client IP and the boolean options. It returns false for a config that did not load
     * or is disabled, and for an empty server list on the first pass.
     */
    final boolean configureCProxy(IxmelorConfig config) {
        if (!initialized) {
            try {
                // Library loading and the first native calls happen only while the proxy is not
                // running, and errors are swallowed so the list setup below still runs.
                if (!nativeProxy.running) {
                    System.loadLibrary("cproxy");
                    CProxyJNI.setClientKey(apiKey);
                    CProxyJNI.reportMetrics(Integer.MIN_VALUE, "sct", -1, "sct2", -1, -1, new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L},
                            new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L, 6L}, new long[]{-1L, 0L, 1L, 2L, 3L, 4L},
                            new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L}, "alpn2");
                    CProxyJNI.reportSuspended("SHOULD_CALL_THROUGH", "call_through");
                }
            } catch (Throwable exception) {
                // Failures loading the native library are ignored here.
            }

            int mode = config.listMode;
            List hostList = config.hostList;
            // Example: hosts [a.com, b.com] are joined as "a.com,b.com"; NONE mode sets no list.
            if (!nativeProxy.running && mode != ProxyMode.NONE) {
                String strList = TextUtils.join(",", hostList);
                if (mode == ProxyMode.BLACKLIST) {
                    CProxyJNI.setString(7/*bl*/, strList);
                } else {
                    CProxyJNI.setString(8/*wl*/, strList);
                }
            }
        }
        // nativeProxy is registered only when no JNI instance is set yet, so an existing one is
        // kept.
        if (CProxyJNI.getInstance() == null) {
            CProxyJNI.setInstance(nativeProxy);
        }
        if (!config.configLoaded) {
            return false;
        }

        if (!config.proxyEnabled) {
            Logger.info("Initialization", "Ixmelor is not enabled. Please check your portal configurations settings.");
            return false;
        }

        // An empty server list fails only the first pass; a re-run still calls setServers with it.
        if (config.nProxyList.length == 0 && !initialized) {
            return false;
        }

        CProxyJNI.setServers(config.nProxyList, config.epochTime);

        // Note: If there are TLS proxies in the config then we configure the list, but if they do
        // not exist then we don't do anything.
        if (config.tlsProxyList != null) {
            CProxyJNI.setTLSProxyList(config.tlsProxyList);
        }

        try {
            // These fields are handed to native code by the setValue calls below.
            nativeProxy.keepAlive = config.keepAlive;
            nativeProxy.dnsCacheEnabled = config.dnsCacheEnabled;
            nativeProxy.metricCallbackEnabled = config.metricCallbackEnabled;
            nativeProxy.useNp2StreamFastConnect = config.useNp2StreamFastConnect;

            if (!nativeProxy.running) {
                CProxyJNI.reportMetrics(Integer.MAX_VALUE, "ss", 0, "ss2", 0, 0, new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L},
                        new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L}, new long[]{0L, 1L, 2L, 3L, 4L, 5L},
                        new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L}, "alpn");
                CProxyJNI.reportSuspended("SHOULD_SETUP", "setup");
                int initResult = CProxyJNI.init();
                // Example: init returning 1 counts as running, while 2 or -1 does not and ends
                // configuration with false.
                nativeProxy.running = initResult == 0 || initResult == 1;
                if (!nativeProxy.running) {
                    return false;
                }

                // enabled starts as the inverse of passthrough, and the stored lock below can
                // override it.
                nativeProxy.enabled = !config.passthrough;
                int generation = config.acceleratedConfigGeneration;
                if (generation >= 0) {
                    // Keep the user's acceleration state for a given config generation.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
                    // Example: a stored generation of 3 and a config generation of 3 reuse the
                    // stored state, while a config generation of 4 stores the current state and
                    // locks it for 4. A negative generation skips the lock entirely.
                    if (sharedPreferences.getInt("com.ixmelor.keys.accelerated_config_generation", -1) >= generation) {
                        nativeProxy.enabled = sharedPreferences.getBoolean("com.ixmelor.keys.accelerated", nativeProxy.enabled);
                        Logger.info("Initialization", "User is locked to acceleration " + (nativeProxy.enabled ? "ON" : "OFF"));
                    } else {
                        sharedPreferences.edit().putInt("com.ixmelor.keys.accelerated_config_generation", generation)
                                .putBoolean("com.ixmelor.keys.accelerated", nativeProxy.enabled).apply();
                        Logger.info("Initialization", "User will be locked to acceleration " + (nativeProxy.enabled ? "ON" : "OFF"));
                    }
                }
                CProxyJNI.setValue(1, nativeProxy.enabled ? 0 : 1);
            }

            // These settings are pushed on every call, including re-runs while the proxy is
            // already running.
            CProxyJNI.setString(9/*clientIp*/, config.clientIp);
            CProxyJNI.setValue(2, (nativeProxy.keepAlive) ? 1 : 0);
            CProxyJNI.setValue(3, (nativeProxy.dnsCacheEnabled) ? 1 : 0);
            CProxyJNI.setValue(4, (nativeProxy.metricCallbackEnabled) ? 1 : 0);
            CProxyJNI.setValue(13, (nativeProxy.useNp2StreamFastConnect) ? 1 : 0);
        } catch (Exception exception) {
            // Any exception in these calls marks the proxy as not running, so the method returns
            // false.
            nativeProxy.running = false;
        }

        return nativeProxy.running;
    }   /* configureCProxy */

    /**
     * Starts the stored callback on a new thread and clears it, so the callback set by initialize
     * runs at most once. Being synchronized keeps two passes from both starting it.
     */
    final synchronized void notifyInitialized() {
        if (initCallback != null) {
            new Thread(initCallback).start();
            initCallback = null;
        }
    }

    /**
     * Reads the serialized config and returns it while it is unexpired, and deletes the file
     * otherwise. The expiry is cachingResponseTtl milliseconds after EpochTime; for example, a TTL
     * of 60000 and an EpochTime of 1000 s give 1060000 ms. Missing files and read or cast errors
     * return null without deleting the file.
     */
    private IxmelorConfig loadCachedConfig() {
        try {
            IxmelorConfig config;
            // Both streams are closed, also when reading fails.
            try (FileInputStream fileIn = context.openFileInput(cachedConfigFileName);
                 ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
                config = (IxmelorConfig)objectIn.readObject();
            }

            long expirationTime = config.cachingResponseTtl + config.epochTime * 1000L;
            if (expirationTime > Clock.now()) {
                return config;
            }
            context.deleteFile(cachedConfigFileName);
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        }

        return null;
    }
}
