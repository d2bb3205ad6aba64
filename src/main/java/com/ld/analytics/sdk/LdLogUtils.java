/*
 * Writes debug lines under the LdAnalyticsSDK tag, reading isShowLog on every call so that turning
 * it on affects only later messages.
 */
package com.ld.analytics.sdk;

import android.util.Log;

/**
 * SDK log, shown only after LdAnalyticsSdkMgr.isShowLog(true).
 */
public class LdLogUtils {
    public static void d(String msg) {
        if (LdAnalyticsSdkMgr.getInstance().isShowLog()) {
            Log.d("LdAnalyticsSDK", msg);
        }
    }
}
