/*
 * Logs an exception with its stack trace at error level under LdAnalyticsSDK, whatever isShowLog
 * says.
 */
package com.ld.analytics.sdk;

import android.util.Log;

public class SALog {
    public static void printStackTrace(Exception e) {
        Log.e("LdAnalyticsSDK", e.toString(), e);
    }
}
