/*
 * Holds the settings startWithConfigOptions reads: the upload interval and batch size, the
 * auto-track bits and the crash flag.
 */
package com.ld.analytics.sdk;

/**
 * What initSdk sets for SensorsDataAPI.
 */
public class SAConfigOptions {
    final String serverUrl;
    int autoTrackEventType;
    boolean enableTrackAppCrash;
    /**
     * Milliseconds, used as both the delay and the period of the upload timer, so it must be above
     * zero or scheduling throws.
     */
    int flushInterval;
    /**
     * Queue length at which track uploads at once, so a value of 1 or less uploads after every
     * event.
     */
    int flushBulkSize;
    private boolean disableDeviceId;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * 1: $AppStart, 2: $AppEnd
     */
    public void setAutoTrackEventType(int autoTrackEventType) {
        this.autoTrackEventType = autoTrackEventType;
    }

    public void enableTrackAppCrash() {
        enableTrackAppCrash = true;
    }

    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    public void setFlushBulkSize(int flushBulkSize) {
        this.flushBulkSize = flushBulkSize;
    }

    public boolean isDisableDeviceId() {
        return disableDeviceId;
    }
}
