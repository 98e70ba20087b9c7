/*
 * Runs on its own thread during a later init pass that carried a pop value in host. If the
 * config's actualPop differs from host (ignoring case), it reports the change to the metrics
 * dispatcher. It then starts that dispatcher, and any exception is dropped.
 */
package com.ixmelor.sdk;

final class HostUpdateTask implements Runnable {
    final IxmelorManager manager;
    final IxmelorConfig config;
    final String host;

    HostUpdateTask(IxmelorManager manager, IxmelorConfig ixmelorConfiguration, String currentHost) {
        this.manager = manager;
        this.config = ixmelorConfiguration;
        this.host = currentHost;
    }

    @Override
    public final void run() {
        try {
            RequestStatsDispatcher metricsListener = this.manager.nativeProxy.getMetricsListener();

            if (this.config.actualPop != null && !this.config.actualPop.equalsIgnoreCase(this.host)) {
                metricsListener.markPopChange(this.host, this.config.actualPop);
            }
            this.manager.nativeProxy.getMetricsListener().start();
        } catch (Exception exception) {
            // Silently drop errors
        }
    }
}
