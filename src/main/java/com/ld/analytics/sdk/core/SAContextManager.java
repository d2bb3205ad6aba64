/*
 * Bundles the context with an InternalConfigOptions holder carrying the start options;
 * SensorsDataAPI builds one per start for the preset plugin.
 */
package com.ld.analytics.sdk.core;

import android.content.Context;

import com.ld.analytics.sdk.SAConfigOptions;

/**
 * The app's context and the configs SensorsDataAPI started with.
 */
public class SAContextManager {
    private final Context mContext;
    /**
     * One holder per manager, and getInternalConfigs returns that same object, so changes made
     * through it are seen by every later reader.
     */
    private final InternalConfigOptions mInternalConfigs = new InternalConfigOptions();

    public SAContextManager(Context context, SAConfigOptions saConfigOptions) {
        mContext = context;
        mInternalConfigs.saConfigOptions = saConfigOptions;
    }

    public Context getContext() {
        return mContext;
    }

    public InternalConfigOptions getInternalConfigs() {
        return mInternalConfigs;
    }

    public static class InternalConfigOptions {
        public SAConfigOptions saConfigOptions;
        public boolean isTrackDeviceId;
    }
}
