package com.ixmelor.sdk;

final class PollingRunnable implements Runnable {
    final RequestStatsDispatcher controller;

    PollingRunnable(RequestStatsDispatcher controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.flush();
        // Reposts controller.starter after controller.metricFrequency; postDelayed reads that delay as
        // milliseconds.
        controller.handler.postDelayed(controller.starter, controller.metricFrequency);
    }
}
