/*
 * Runs one initialization pass for the shared manager. It uses a config preset from the cache or
 * fetches one through the network collector, stores it on the manager, records hibernate state,
 * and rewrites or deletes the cached copy. When the proxy is enabled, it configures the native
 * proxy, installs or starts the metrics dispatcher and starts the local proxy. On the first pass
 * it also registers the URL handler, health check, connectivity receiver and lifecycle tracker. It
 * then starts TLS acceleration or updates its certificates, and finishes an optional sampled
 * timing report. Every exit before the end, by early return or by exception, shuts the manager
 * down and still calls notifyInitialized.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.ixmelor.api.Ixmelor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class InitTask implements Runnable {
    /**
     * Set only on a sampled run; it holds tTime and cpTime as negated start times, to which end
     * times are added to give elapsed times.
     */
    InitStatsTask timeTask;
    /**
     * When left null, run fetches the config, and a null result ends the pass.
     */
    IxmelorConfig config;
    /**
     * The pop from a cached config; when set and a metrics listener already exists, HostUpdateTask
     * starts the dispatcher instead of this pass.
     */
    String pop;
    final IxmelorManager manager;

    protected InitTask(IxmelorManager ixmelorManager) {
        this.manager = ixmelorManager;
    }

    @Override
    public final void run() {
        // Stays true until the last step succeeds, so every return and exception before it
        // triggers the cleanup in finally.
        boolean mustClean = true;
        // A config set before run comes from the cache file.
        boolean cachedPass = (config != null);

        Logger.info("Initialization", "Running IxmelorInitTask");
        try {
            // The collector is shared through the manager and may already exist from the
            // sampled-stats setup in initialize.
            if (manager.portalClient == null) {
                manager.portalClient = new NetworkStateCollector(manager.context, manager.apiKey, manager.versionName, manager.packageName);
            }

            manager.portalClient.refreshNetworkState();
            if (config == null) {
                // The fetch uses the raw init properties, and get blocks this thread until the
                // request finishes.
                Future<IxmelorConfig> future = (Future<IxmelorConfig>) manager.portalClient.submitRequest(timeTask, manager.rawConfig);
                try {
                    config = future.get();
                    // A null, failed or interrupted fetch leaves mustClean set, so finally shuts
                    // the manager down.
                    if (this.config == null) {
                        return;
                    }
                } catch (ExecutionException executionException) {
                    return;
                } catch (InterruptedException interruptedException) {
                    return;
                }
            } else {
                // Setting the config's time to now.
                config.epochTime = Clock.now() / 1000L;
            }

            manager.config = config;
            manager.portalClient.localIp = config.clientIp;

            // initialize compares the stored start plus duration with Clock.now; writing -1 to
            // both keys when hibernateMode is off clears any earlier hibernate window.
            SharedPreferences hibernateFilePref = manager.context.getSharedPreferences(manager.hibernateFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = hibernateFilePref.edit();
            editor.putLong(manager.hibernateStartKey, (config.hibernateMode ? Clock.now() : -1));
            editor.putLong(manager.hibernateDurationKey, (config.hibernateMode ? config.hibernateFrequency : -1));
            editor.apply();

            // Only a freshly parsed config that has not been written yet is cached. cacheWritten
            // is set before serializing, so a copy read back from the file is not written again. A
            // negative TTL removes the old cache file instead.
            if (config.configLoaded && !config.cacheWritten) {

                if (config.cachingResponseTtl < 0) {
                    manager.context.deleteFile(manager.cachedConfigFileName);
                } else {
                    // Both streams are closed, also when writing fails.
                    try (FileOutputStream fileOut = manager.context.openFileOutput(manager.cachedConfigFileName, Context.MODE_PRIVATE);
                         ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {

                        config.cacheWritten = true;
                        objectOut.writeObject(config);
                    } catch (IOException exception) {
                    }
                }
            }

            // If shutdown has been requested, then we should stop here.
            if(manager.shutdownRequested) {
                return;
            }

            // authenticated makes later initialize calls return early while this pass runs;
            // shutdown clears it again.
            if (!manager.initialized) {
                manager.authenticated = true;
            }

            if (!config.proxyEnabled) {
                Logger.info("Initialization", "Ixmelor is not enabled. Check your portal configurations if this is in error.");
            }

            if (!config.proxyEnabled) {
                return;
            }

            // cpTime is measured like tTime: the negated start plus the end time.
            if (timeTask != null) {
                // Example: starting at 1000 ms makes cpTime -1000; if configureCProxy returns at
                // 1250 ms, it becomes 250.
                timeTask.cpTime = Clock.now() * (-1);
            }
            if (!manager.configureCProxy(config)) {
                return;
            }
            if (timeTask != null) {
                timeTask.cpTime = timeTask.cpTime + Clock.now();
            }

            // The first pass to get here installs a dispatcher but starts it only without a cached
            // config and without a pop. A later pass with a pop hands the start to HostUpdateTask,
            // and any other later pass starts the existing dispatcher.
            if (manager.nativeProxy.getMetricsListener() == null) {
                //Create and install metrics callback
                manager.metricsReporter = new RequestStatsDispatcher(config.metricFrequency, config.metricBatchSize, manager.apiKey, manager.versionName, manager.portalClient, manager.nativeProxy);
                manager.nativeProxy.setMetricsListener(manager.metricsReporter);

                if (pop == null && !cachedPass) {
                    manager.metricsReporter.start();
                }
            } else if (this.pop != null) {
                // The pop comparison and the dispatcher start run off this thread, so this pass
                // goes on to startProxy without waiting.
                Thread hostUpdateTask = new Thread(new HostUpdateTask(manager, config, pop));
                hostUpdateTask.start();
            } else {
                manager.metricsReporter.start();
            }

            // startProxy returns true at once when already initialized, so a re-run keeps the
            // existing local proxy.
            if (!manager.startProxy(config)) {
                return;
            }

            //Thread/Proxy is running
            if (!manager.initialized) {
                // The registrations below happen only on the first successful pass; a re-run with
                // initialized set reuses them.
                MetricsURLStreamHandlerFactory.install(manager);
            }

            if (!this.manager.initialized) {
                manager.proxyHealthCheck = new ProxyHealthCheck(config.healthCheckFrequency, manager.nativeProxy, manager.proxySelector, manager.localProxy);
            }

            // IntentFilter allows us to listen for specific intents.
            // We want Connectivity notifications.
            if (!manager.initialized) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                //This receiver will listen for all connectivity changes on the device.
                manager.connectivityReceiver = new ConnectivityReceiver(manager.nativeProxy, manager.portalClient, manager.proxyHealthCheck, manager.proxySelector, manager.localProxy);
                manager.context.registerReceiver(manager.connectivityReceiver, filter);

                manager.activityListener = new AppBackgroundTracker(manager.proxyHealthCheck, manager.proxySelector, manager.localProxy);
                ((Application) manager.context).registerActivityLifecycleCallbacks(manager.activityListener);
            }

            // If there is SSL acceleration configured then we have to initialize the SSL Acceleration.
            if (config.tlsHosts == null || config.tlsHosts.length == 0) {
                Logger.info("Initialization", "No SSL hosts are configured");
            } else if (!manager.initialized) {
                if (!manager.accelerated && manager.nativeProxy.isDisabled()) {
                    Logger.info("Initialization", "SSL Acceleration is not enabled since the traffic is not accelerated");
                } else {
                    Logger.info("SSLAccelerator", "Initializing and enabling SSL Acceleration");
                    new Thread(new SslInitTask(manager.sslManager, config.tlsConfigGeneration, config.tlsHosts)).start();
                }
            } else {
                Logger.info("Initialization", "SDK is initialized already, only updating SSL acceleration configuration");

                SslAccelerator sslAccelerator = manager.sslManager;
                synchronized (sslAccelerator) {
                    KeyManager keyManager = sslAccelerator.keyManager;
                    Logger.info("KeyManager", "Updating certificates");
                    // Certificates are only regenerated for a new configuration generation.
                    if (config.tlsConfigGeneration != keyManager.getGenNumber()) {
                        keyManager.generateCertificates(config.tlsConfigGeneration, config.tlsHosts);
                    }
                }
            }   /* ssl config ops */

            // we were able to make it through to here, do not need to run the cleanup block
            mustClean = false;
            // Finish the sampled timing report
            if (timeTask != null) {
                // A non-negative tTime is reported as -1 instead of an elapsed time. Example: a
                // start of 5000 gives -5000, and an end at 5600 gives 600.
                if (timeTask.tTime >= 0) {
                    timeTask.tTime = -1;
                } else {
                    timeTask.tTime = timeTask.tTime + Clock.now();
                }
                // The timing report runs on this thread before initialized is set.
                timeTask.run();
            }

            // accelerated records whether the native proxy ended up enabled, and a later
            // first-pass TLS check reads it.
            manager.initialized = true;
            manager.accelerated = !manager.nativeProxy.isDisabled();
            manager.notifyInitialized();

            Logger.info("Initialization", "Completed initialization for Ixmelor v" + Ixmelor.VERSION);
        } catch (Throwable exception) {
        } finally {
            if(mustClean) {
                // shutdown resets the flags and unregisters receivers, and notifyInitialized still
                // runs the app's callback, so the callback also fires on failure.
                manager.shutdown();
                manager.notifyInitialized();
            }
        }
    }
}
