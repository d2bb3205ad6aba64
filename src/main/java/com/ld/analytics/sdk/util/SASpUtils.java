/*
 * Reads the oaid stored by other code. A missing entry reads as empty, and checkOaidExist treats
 * an empty or null value as absent.
 */
package com.ld.analytics.sdk.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * The oaid stored in the SDK's SharedPreferences "ld_analytics_sdk" under "oaid".
 */
public class SASpUtils {
    public static String getOaid(Context context) {
        return context.getSharedPreferences("ld_analytics_sdk", Context.MODE_PRIVATE).getString("oaid", "");
    }

    public static boolean checkOaidExist(Context context) {
        return !TextUtils.isEmpty(getOaid(context));
    }
}
